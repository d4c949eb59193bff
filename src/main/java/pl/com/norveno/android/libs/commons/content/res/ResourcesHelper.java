package pl.com.norveno.android.libs.commons.content.res;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

public class ResourcesHelper {

//------------------------------------------------------------------------------------------------/
// STATIC METHODS     
//------------------------------------------------------------------------------------------------/

	/**
	 * Gets a resources ID of according type and pathname of application resources. Requested
	 * resources must be placed under same application package
	 * @param ctx Application context.
	 * @param resourceType Type of requested resource. The resource type must be according to
	 * directory names and names of file subentries. The examples are
	 * <ul>
	 * 	<li><b>drawable</b> - for resources from /res/drawable folder
	 * 	<li><b>values/style</b> - for resources from style.xml file
	 * </ul>
	 * @param resourceKey Absolute pathname of resources inside type class. A possible strings for
	 * resource type are dependent on resource type. The examples are (omitting resource type)
	 * <ul>
	 * 	<li><b>drawable</b>
	 * 	<ul><li> button_ok.png - file
	 * 		<li> layout_xxx - group subfolder
	 * 		<li> layout_xxx/arrow_left.png - single file in group subfolder
	 * 	</ul>
	 * 	<li><b>values/style</b>Typ. 
	 * 	<ul><li> "app_name" - then <code>@/style/app_name</code> will be returned
	 * 	</ul>
	 * </ul>
	 * @return A resource ID that equals to query resource key parameters.
	 */
	public static int getResourceId(Context ctx, String resourceType, String resourceKey) {
		// Resolves the name within the context's own package.
		return getResourceId(ctx.getResources(), ctx.getPackageName(), resourceType, resourceKey);
	}
	
	/**
	 * Gets a resources ID of according type and pathname of application resources. Requested
	 * resources must be placed under same application package
	 * @param ctx Application context.
	 * @param resourceType Type of requested resource. The resource type must be according to
	 * directory names and names of file subentries. The examples are
	 * <ul>
	 * 	<li><b>drawable</b> - for resources from /res/drawable folder
	 * 	<li><b>values/style</b> - for resources from style.xml file
	 * </ul>
	 * @param resourceKey Absolute pathname of resources inside type class. A possible strings for
	 * resource type are dependent on resource type. The examples are (omitting resource type)
	 * <ul>
	 * 	<li><b>drawable</b>
	 * 	<ul><li> button_ok.png - file
	 * 		<li> layout_xxx - group subfolder
	 * 		<li> layout_xxx/arrow_left.png - single file in group subfolder
	 * 	</ul>
	 * 	<li><b>values/style</b>
	 * 	<ul><li> "app_name" - then <code>@/style/app_name</code> will be returned
	 * 	</ul>
	 * </ul>
	 * @return A resource ID that equals to query resource key parameters.
	 */
	
	public static int getResourceId(Context ctx, ResourceType resourceType, String resourceKey) {
		// For ResourceType.NULL the type string passed on is null.
		return getResourceId(ctx.getResources(), ctx.getPackageName(), resourceType.type, resourceKey);
	}
	
	/**
	 * Gets a resources ID of according type and pathname of application resources. Requested
	 * resources must be placed under same application package
	 * @param resources Application resources container which should be used for searching operation.
	 * @param resourceType Type of requested resource. The resource type must be according to
	 * directory names and names of file subentries. The examples are
	 * <ul>
	 * 	<li><b>drawable</b> - for resources from /res/drawable folder
	 * 	<li><b>values/style</b> - for resources from style.xml file
	 * </ul>
	 * @param resourceKey Absolute pathname of resources inside type class. A possible strings for
	 * resource type are dependent on resource type. The examples are (omitting resource type)
	 * <ul>
	 * 	<li><b>drawable</b>
	 * 	<ul><li> button_ok.png - file
	 * 		<li> layout_xxx - group subfolder
	 * 		<li> layout_xxx/arrow_left.png - single file in group subfolder
	 * 	</ul>
	 * 	<li><b>values/style</b>Typ. 
	 * 	<ul><li> "app_name" - then <code>@/style/app_name</code> will be returned
	 * 	</ul>
	 * </ul>
	 * @return A resource ID that equals to query resource key parameters.
	 */
	public static int getResourceId(
			Resources resources, String packageName, String resourceType, String resourceKey) {
		// Resources.getIdentifier returns 0 when no resource matches the name, type and package.
		return resources.getIdentifier(resourceKey, resourceType, packageName);
	}

	/**
	 * Build string resources key for query enum value. The parts of the key are connected by
	 * dot symbol.<br/>
	 * The string format is
	 * <code><b>&lt;parent_namespace&gt;.&lt;enum_namespace&gt;.&lt;enum_value_name&gt;</b></code>
	 * where 
	 * <i>parent_namespace</i> is built from the simple names of the classes declaring the enum
	 * class, if Enum class is declared as inner class.<br/>
	 * The <i>enum_namespace</i> is enum class name.<br/>
	 * The <i>enum_value_name</i> is name of single enum value - can be fully uppercase or
	 * or non-compliant <i>camelCase</i> naming.
	 * 
	 * @param enumValue Query enum value.
	 * @return A resource strinf key for getting according string from default resources
	 * container (on root application).
	 * @throws IllegalArgumentException if input parameter is a null value.
	 */
	public static String getStringKeyForEnum(Enum enumValue) {
		return getStringKeyForEnum(enumValue,true,true);
	}
	
	/**
	 * Build string resources key for query enum value. The parts of the key are connected by
	 * dot symbol.<br/>
	 * The string format is
	 * <code><b>&lt;parent_namespace&gt;.&lt;enum_namespace&gt;.&lt;enum_value_name&gt;</b></code>
	 * where 
	 * <i>parent_namespace</i> is built from the simple names of the classes declaring the enum
	 * class, if Enum class is declared as inner class.<br/>
	 * The <i>enum_namespace</i> is enum class name.<br/>
	 * The <i>enum_value_name</i> is name of single enum value - can be fully uppercase or
	 * or non-compliant <i>camelCase</i> naming.
	 * 
	 * @param enumValue Query enum value.
	 * @param onlyLowercase <b>True</b> for forcing building only-lowercase key. <b>False</b>
	 * for keeping same compilance naming like used in enum declaration.
	 * @param allHierarchyContainer <b>True</b> for building of enum key with name of all parent
	 * classes. <b>False</b> for storing only enum class name and value name in string key. 
	 * @return A resource string key for getting according string from default resources
	 * container (on root application).
	 * @throws IllegalArgumentException if input parameter is a null value.
	 */
	public static String getStringKeyForEnum(Enum enumValue, boolean onlyLowercase, boolean allHierarchyContainer) {
		String result;
		
		if (enumValue == null)
			throw new IllegalArgumentException("Enum value cannot be a null value.");
		
		// getDeclaringClass returns the enum type itself, even for an enum constant with its own
		// body, so the key always uses the enum's name.
		Class<?> enumClass = enumValue.getDeclaringClass();
		
		// - standard frame for string resources 
		result = String.format("%s.%s",enumClass.getSimpleName(),enumValue.name());
		
		if (allHierarchyContainer) {
			// - add define of higher class namespaces for enum
			String namespaceId = "";
			// Each pass adds the next enclosing class in front. For Outer.Inner.Color the prefix
			// becomes "Outer.Inner.".
			Class<?> declaringNamespace = enumClass.getDeclaringClass();
			while (declaringNamespace != null) {
				namespaceId = declaringNamespace.getSimpleName() + "." + namespaceId;
			
				declaringNamespace = declaringNamespace.getDeclaringClass(); 
			}
			result = namespaceId + result;
		}
		
		if (onlyLowercase)
			result = result.toLowerCase(Locale.ENGLISH);
		
		return result;
	}
	
	/**
	 * Get a localized string from default (passed to app's root) resources container for query
	 * enum value.
	 * @param context Execution context.
	 * @param enumValue Query enum value.
	 * @return String object loaded from <b>strings.xml</b> for query enum value or a null value if
	 * key for according enum value is missed in strings.xml.
	 */
	public static String getStringForEnum(Context context, Enum enumValue) {
		// Uses the default form: all lowercase and with every enclosing class. Example:
		// "outer.color.red".
		String stringKey = getStringKeyForEnum(enumValue);
		
		String result = getString(context, stringKey); 
		
		return result;
	}

	/**
	 * Returns localized string for according key from string resources of root application
	 * component. 
	 * @param context
	 * @param stringKey
	 * @return String object from string resources application component given by query key name.
	 * If query key is missed in string resources file then a null value is returned.
	 */
	public static String getString(Context context, String stringKey) {
		Resources res = context.getResources();

		// - zero id means the key does not exist
		int stringEnumNameId = getResourceId(res, context.getPackageName(), ResourceType.STRING.type, stringKey);
		
		// An ID of 0 is turned into null here, because getString would throw for an ID that does
		// not exist.
		return (stringEnumNameId == 0) ? null : res.getString(stringEnumNameId);
	}
	
//------------------------------------------------------------------------------------------------/
// STATIC NESTED CLASSES     
//------------------------------------------------------------------------------------------------/
	
	public enum ResourceType {
		/** Resource file is a default single file into root resources directory. */
		NULL(null),
		/** Resource of drawable graphics images.Refer to R.java.drawable */
		DRAWABLE("drawable"),
		/**
		 * Inner resource of strings.xml file (does not have any dedicated resource to any file).
		 * Refer to R.java.string
		 */
		STRING("string");
		
		/** Name of resource. */
		public final String type;
		
		/**
		 * Constructor.
		 * @param type 
		 */
		private ResourceType(String type) {
			// Only NULL stores a null type.
			this.type = type;
		}
	}
}

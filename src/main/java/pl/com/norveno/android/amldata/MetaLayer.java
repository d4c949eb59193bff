/*
 * Holds one layer's name, type, description, CRS and attribute list, and can travel through an
 * Android Parcel. The constructor and getAttributes each copy the list, so callers cannot add or
 * remove entries in the stored one. In a Parcel, the four strings go as one array followed by a
 * typed MetaAttribute list, and the Parcel constructor reads them back in the same order.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Class which stores AML layer data.
 */
public class MetaLayer implements Parcelable {

	public final String layerName;

	public final String layerType;

	public final String description;
	
	public final String crs;

	private final ArrayList<MetaAttribute> attributes;
	
	public MetaLayer(String layerName, String layerType, String description, String crs, List<MetaAttribute> attributes) {
		super();
		this.layerName = layerName;
		this.layerType = layerType;
		this.description = description;
		this.crs = crs;
		this.attributes = (attributes == null ? null : new ArrayList<MetaAttribute>(attributes));
	}

	/**
	 * Returns the first attribute whose name matches, ignoring case when ignoreCase is true.
	 * Returns null when nothing matches or the list is null.
	 */
	public MetaAttribute findAttribute(String name, boolean ignoreCase) {
		if(this.attributes != null) {
			for(MetaAttribute attribute : this.attributes) {
				if(StringUtils.equals(attribute.attrName, name, ignoreCase)) {
					return attribute;
				}
			}
		}
		return null;
	}

	public ArrayList<MetaAttribute> getAttributes() {
		return attributes == null ? null : new ArrayList<MetaAttribute>(this.attributes);
	}
	
	/* Parcelable implementation */
	
	/**
	 * {@link Parcelable.Creator} object, must implement for whole {@link Parcelable} object
	 */
	public static final Parcelable.Creator<MetaLayer> CREATOR = new Parcelable.Creator<MetaLayer>() {
		@Override
		public MetaLayer createFromParcel(Parcel in) {
			return new MetaLayer(in);
		}

		@Override
		public MetaLayer[] newArray(int size) {
			return new MetaLayer[size];
		}
	};

	/**
	 * Parcel contents description, only special objects are needed to describe
	 * 
	 * @return always 0, no special objects are contained
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read in exactly the order writeToParcel writes, with the same four-string array. Here
	 * attributes is always a list, even though the other constructor allows null.
	 */
	public MetaLayer(Parcel in) {
		String[] strings = new String[4];
		in.readStringArray(strings);
		this.layerName = strings[0];
		this.layerType = strings[1];
		this.description = strings[2];
		this.crs = strings[3];
		this.attributes = new ArrayList<MetaAttribute>();
		in.readTypedList(this.attributes, MetaAttribute.CREATOR); 
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		String[] strings = new String[] {this.layerName, this.layerType, this.description, this.crs};
		dest.writeStringArray(strings);
		dest.writeTypedList(this.attributes);
	}
}

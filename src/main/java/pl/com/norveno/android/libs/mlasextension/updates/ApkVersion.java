package pl.com.norveno.android.libs.mlasextension.updates;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Klasa reprezentująca wersje aplikacji
 */
public class ApkVersion implements Parcelable {
	public static final String TAG = ApkVersion.class.getSimpleName();
	
	//Kod wersji
	public final int versionCode;
	//Nazwa wersji
	public final String appVersion;
	//Kod idetyfikujący aplikację
	public final String appCode;
	//Adres strony z plikiem apk
	public final String apkUrl;
	
	
	public ApkVersion(final int versionCode, final String appVersion,
			final String appCode, final String apkUrl) {
		this.versionCode = versionCode;
		this.appVersion = appVersion;
		this.appCode = appCode;
		this.apkUrl = apkUrl;
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them: the int first, then a three-element
	 * string array. Changing one side means changing the other.
	 */
	public ApkVersion(final Parcel sourceParcel) {
		versionCode = sourceParcel.readInt();
		// The array length must equal the number of strings writeToParcel writes, which is three.
		String[] strings = new String[3];
		sourceParcel.readStringArray(strings);
		appVersion = strings[0];
		appCode = strings[1];
		apkUrl = strings[2];
	}

	
	/**
	 * Porównuje aktualną wersje aplikacji z wersją parametru {@param compare}
	 * 
	 * @return {@link UpdateResult#VERSION_NOT_MATCH} wersje różnią się polem
	 * 														appVersion lub appCode
	 * @return {@link UpdateResult#UPDATE_AVAILABLE} parametr {@param compare}
	 * 											    	zawiera wersję nowszą
	 * @return {@link UpdateResult#UPDATE_NOT_AVAILABLE} parametr {@param compare}
	 * 											    	zawiera wersję nie nowszą
	 * @throws NullPointerException w przypadku, gdy {@param compare} jest nullem
	 */
	public UpdateResult compareVersion(final ApkVersion compare) {
		// versionCode decides the result only when both appVersion and appCode are equal. An equal
		// versionCode gives UPDATE_NOT_AVAILABLE. A null appVersion or appCode on this object
		// throws NullPointerException.
		if(appVersion.equals(compare.appVersion) && appCode.equals(compare.appCode))
			if(compare.versionCode > versionCode)
				return UpdateResult.UPDATE_AVAILABLE;
			else
				return UpdateResult.UPDATE_NOT_AVAILABLE;
		else
			return UpdateResult.VERSION_NOT_MATCH;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, int flags) {
		out.writeInt(versionCode);
		String[] strings = new String[] {
			appVersion,
			appCode,
			apkUrl
		};
		out.writeStringArray(strings);
		
	}
	
	
	/**
	 * Required by Parcelable so the object can travel as an Intent extra between UpdateCheck and
	 * its callers.
	 */
	public static final Parcelable.Creator<ApkVersion> CREATOR
        = new Parcelable.Creator<ApkVersion>() {
		
	    public ApkVersion createFromParcel(final Parcel in) {
	        return new ApkVersion(in);
	    }
	
	    public ApkVersion[] newArray(final int size) {
	        return new ApkVersion[size];
	    }
	    
	};

	@Override
	public String toString() {
		
		return "versionCode: " + versionCode + '\n' + 
			   "appVersion: " + appVersion + '\n' +
			   "appCode: " + appCode + '\n' +
			   "apkUrl: " + apkUrl + '\n';
	}
}

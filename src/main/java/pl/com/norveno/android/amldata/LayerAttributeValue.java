/*
 * Holds an attribute name and its text value so they can pass through an Android Parcel.
 * writeToParcel and the Parcel constructor both use a two-element string array with the name
 * first, so the order must stay the same in both.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

public class LayerAttributeValue implements Parcelable {

	private String attrName;
	private String attrTextValue;
	
	public String getAttrName() {
		return attrName;
	}

	public String getAttrTextValue() {
		return attrTextValue;
	}

	public LayerAttributeValue(String attrName, String attrTextValue) {
		super();
		this.attrName = attrName;
		this.attrTextValue = attrTextValue;
	}
	
	/** Deserialize from parcel */
	public LayerAttributeValue(Parcel in) {
		// The array size must match the two strings written by writeToParcel.
		String[] props = new String[2];
		in.readStringArray(props);
		this.attrName = props[0];
		this.attrTextValue = props[1];
	}

	@Override
	public int describeContents() {
		return  0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] {this.attrName, this.attrTextValue});		
	}
	
	/**
	 * Android finds this static field by name to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<LayerAttributeValue> CREATOR = new Parcelable.Creator<LayerAttributeValue>() {
		@Override
		public LayerAttributeValue createFromParcel(Parcel in) {
			return new LayerAttributeValue(in);
		}

		@Override
		public LayerAttributeValue[] newArray(int size) {
			return new LayerAttributeValue[size];
		}
	};


}

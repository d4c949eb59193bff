/*
 * Holds the description of one attribute and lets it be passed through a Parcel. It stores a name,
 * a description, a type, a nillable value kept as a string, a list of values and a visibility
 * flag. writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MetaAttribute implements Parcelable {
	public final String attrName;
	public final String attrDescription;
	public final String nillable;
	public final AttributeTypes attrType;
	public final List<String> attributeValues;
	public final boolean visible;
	
	public MetaAttribute(String attrName, String attrDescription, AttributeTypes attrTypes, String nillable, List<String> attributeValues, boolean visible){
		this.attrName = attrName;
		this.attrDescription = attrDescription;
		this.attrType = attrTypes;
		this.nillable = nillable;
		this.attributeValues = attributeValues;
		this.visible = visible;
	}
	
	
	public MetaAttribute(Parcel in){
		
		// 0 - name, 1 - description, 2 - nillable
		String[] data = new String[3];
		// The order is type, the three strings, the value list, then visibility. It must match
		// writeToParcel exactly, or every later field is read wrong.
		this.attrType = (AttributeTypes) in.readSerializable();
		in.readStringArray(data);
		this.attributeValues = new ArrayList<String>();
		// The values are read into a new ArrayList, not the list instance that was written.
		in.readList(this.attributeValues, null);
		this.attrName = data[0];
		this.attrDescription = data[1];
		this.nillable = data[2];

		// visible travels as a one-element boolean array, so the array read back has length 1.
		boolean[] booleans = new boolean[1];
		in.readBooleanArray(booleans);
		this.visible = booleans[0];
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(attrType);
		dest.writeStringArray(new String[]{attrName, attrDescription, nillable});
		dest.writeList(attributeValues);
		dest.writeBooleanArray(new boolean[]{visible});
	}
	
	public static final Parcelable.Creator<MetaAttribute> CREATOR = new Parcelable.Creator<MetaAttribute>(){

		@Override
		public MetaAttribute createFromParcel(Parcel source) {
			return new MetaAttribute(source);
		}

		@Override
		public MetaAttribute[] newArray(int size) {
			return new MetaAttribute[size];
		}
	};
	
	
}

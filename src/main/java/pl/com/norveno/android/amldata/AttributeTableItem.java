/*
 * Carries one attribute row across Parcels: a table name, an id, and three parallel lists of
 * column names, values and types. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order. Types travel as their numeric index values.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AttributeTableItem implements Parcelable
{
	private final String tableName;
	private final long columnId;
	private final List<String> columns;
	private final List<String> values;
	private final List<AttributeTypes> types;

	public String getTableName()
	{
		return this.tableName;
	}

	public long getColumnId()
	{
		return this.columnId;
	}

	public List<String> getColumns()
	{
		return this.columns;
	}

	public List<String> getValues()
	{
		return this.values;
	}

	public List<AttributeTypes> getTypes()
	{
		return this.types;
	}

	public AttributeTableItem(String tableName, long columnId, List<String> columns, List<String> values, List<AttributeTypes> types)
	{
		this.tableName = tableName;
		this.columnId = columnId;
		this.columns = columns;
		this.values = values;
		this.types = types;
	}

	/**
	 * Reads must follow the exact order of writeToParcel. The int array is sized from the column
	 * count, so columns and types must have equal length when written, otherwise readIntArray
	 * fails on the length mismatch.
	 */
	public AttributeTableItem(Parcel in)
	{
		this.columns = new ArrayList<String>();
		this.values = new ArrayList<String>();
		in.readStringList(this.columns);
		in.readList(this.values, null);
		int[] enums = new int[this.columns.size()];
		in.readIntArray(enums);
		this.types = new ArrayList<AttributeTypes>();
		for (int i = 0; i < enums.length; i++)
		{
			// Each stored index goes back through getAttibuteType, which throws for an index no
			// constant has.
			this.types.add(AttributeTypes.getAttibuteType(enums[i]));
		}
		this.tableName = in.readString();
		this.columnId = in.readLong();
	}

	@Override
	public int describeContents()
	{
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeStringList(this.columns);
		dest.writeList(this.values);
		// Each type is stored as its index field, not its ordinal, so reordering the enum
		// constants does not change what gets written.
		int[] enums = new int[this.types.size()];
		for (int i = 0; i < this.types.size(); i++)
		{
			enums[i] = this.types.get(i).index;
		}
		dest.writeIntArray(enums);
		dest.writeString(this.tableName);
		dest.writeLong(this.columnId);
	}

	public static final Parcelable.Creator<AttributeTableItem> CREATOR = new Parcelable.Creator<AttributeTableItem>()
	{
		@Override
		public AttributeTableItem createFromParcel(Parcel in)
		{
			return new AttributeTableItem(in);
		}

		@Override
		public AttributeTableItem[] newArray(int size)
		{
			return new AttributeTableItem[size];
		}
	};
}

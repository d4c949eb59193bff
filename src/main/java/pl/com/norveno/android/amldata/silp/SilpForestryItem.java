package pl.com.norveno.android.amldata.silp;

/**
 * An object of this type is used to hold a details of forestry units: name and address
 */
public class SilpForestryItem {
	public final String forestryAddress;
	public final String forestryName;

	public SilpForestryItem(String forestryAddress, String forestryName) {
		this.forestryAddress = forestryAddress;
		this.forestryName = forestryName;
	}
}

/*
 * Maps numeric fix types 0 to 3 to named constants.
 */
package pl.com.norveno.android.libs.gps.nmea;

public enum NmeaFixTypes {

	INVALID(0), NO_FIX(1), FIX_2D(2), FIX_3D(3);

	public final int id;

	private NmeaFixTypes(int id) {
		this.id = id;
	}

	/**
	 * Overloads Enum.valueOf(String) with a search by id; an unknown id such as 4 throws.
	 */
	public static NmeaFixTypes valueOf(int id) {
		for (NmeaFixTypes nft : NmeaFixTypes.values())
			if (nft.id == id)
				return nft;
		throw new IllegalArgumentException("NmeaFixTypes - no such id");
	}
}

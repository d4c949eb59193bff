/*
 * Maps each tile image format to the integer code that the native raster calls expect.
 */
package dorvoza;

public enum TileImageType {
	GIF(1), PNG(2), JPEG(3), TIFF(9);
	
	private int type;
	
	private TileImageType(int type) {
		this.type = type;
	}
	
	public int getUnderlayingType () {
		return type;
	}
	
	
}

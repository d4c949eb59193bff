package pl.com.norveno.android.mapschema;

/**
 * One maplayer row of a map group. Equality is identity: schema lists hold the loaded instances.
 */
public class MapLayer {

	/**
	 * Filled by setters from a maplayer row; type is kept as the enum, not as its code.
	 */
	private int mapLayerId;
	private MapLayerType type;
	private String name;
	private String description;
	private String style;
	private boolean visible;
	private int scale;

	public void setMapLayerId(int mapLayerId) {
		this.mapLayerId = mapLayerId;
	}

	public MapLayerType getType() {
		return type;
	}

	/**
	 * Takes the maplayer_type_cd code, which must be one of the MapLayerType codes.
	 */
	public void setType(String code) {
		// The code is turned into the enum once, here, and getType returns that enum.
		this.type = MapLayerType.valueByCode(code);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}

package pl.com.norveno.android.settings;

/**
 * One row of the settings list: its id, the kind of row view (simple, checkbox, single line),
 * icon, title, description and, for a checkbox row, its state ({@code null} when the row has none).
 */
public class SettingsAdapterItem {
	
	private final int id;
	private int itemViewType;
	private final int iconResId;
	private final String title;
	private String description;
	private Boolean checked;
	
	public SettingsAdapterItem(int id, int itemViewType, int iconResId, String title, String description, Boolean checked) {
		this.id = id;
		this.itemViewType = itemViewType;
		this.iconResId = iconResId;
		this.title = title;
		this.description = description;
		this.checked = checked;
	}
	
	public int getId() {
		return id;
	}
	
	public int getItemViewType() {
		return itemViewType;
	}
	
	public void setItemViewType(int itemViewType) {
		this.itemViewType = itemViewType;
	}
	
	public int getIconRes() {
		return iconResId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Boolean getChecked() {
		return checked;
	}
	
	/**
	 * The primitive parameter means that, once set, the state is never null, even for a row that
	 * had no checkbox.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public boolean isChecked() {
		// A null state, meaning no checkbox, reads as unchecked.
		return checked != null && checked;
	}
}

/*
 * Map toolbar view with three section buttons that open a grid of tool items for one section at a
 * time, keeping its settings in AppProperties. The constructor restores the frozen flag, opened
 * section, single-column and title preferences before it inflates the layout. setMapView hooks a
 * touch listener on the map and builds the grid adapter from ToolbarItemListFactory.
 * setOpenedSection is the one path that opens or closes a section: it persists the choice,
 * rebuilds the adapter, restyles the buttons, shows or hides the grid and fires an OpenedSection
 * change. After recycle the grid stops rebuilding and setMapView throws.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.mapview.MapView;

public class ToolbarView extends FrameLayout implements Recyclable {
	
	private static final String TAG = ToolbarView.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Always null, so the open/close buttons of a frozen toolbar get no background at all (see
	 * getOpenCloseBackgroundDrawable).
	 */
	private final Drawable frozenBackgroundDefault = null;
	
	/**
	 * Dip sizes used by updateGridViewColumnProperties: the left margin is taken off the screen
	 * width before columns are fitted, and the spacing is added to every column.
	 */
	private static final int LEFT_SIDE_MARGIN_DIP = 40;
	private static final int IMAGE_ONLY_COLUMN_WIDTH_DIP = 48;
	private static final int TITLE_VISIBLE_COLUMN_WIDTH_DIP = 136;
	private static final int SINGLE_COLUMN_WITH_TITLE_COLUMN_WIDTH_DIP = 212;
	private static final int HORIZONTAL_SPACING_DIP = 2;
	
	/**
	 * Shared settings store; each setter below writes its new value back here, so the state is
	 * restored the next time this view is constructed.
	 */
	private final AppProperties appProperties;
	private final PropertyChangeSupport propertyChangeSupport;
    
	private final ToolbarItemListFactory toolbarItemListFactory;
	
    private ImageButton forestTools;
    private ImageButton commonTools;
    private ImageButton selectionTools;
    

    private GridView gridView;
    private ToolbarGridDataAdapter gridDataAdapter;
    
    private MapView mapView = null;
    
    /**
     * Persisted state: a null openedSection means the toolbar is closed, and frozen stops the
     * buttons and map touches from opening or closing it.
     */
    private boolean frozen;
    private ToolbarViewSection openedSection;
    private boolean preferSingleColumn;
    private boolean showTitles;
    

    /**
     * Set once by recycle and never cleared.
     */
    private boolean recycled = false;
    /**
     * Kept so that a second long press, or recycle, can dismiss the dialog that is already
     * showing.
     */
    private ToolbarSettingsDialog settingsDialog = null;
    
	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.appProperties = AppProperties.getInstance();
		this.propertyChangeSupport = new PropertyChangeSupport(this);
		
		this.toolbarItemListFactory = ToolbarItemListFactory.getInstance();
		
		// Read before initializeView because the initial button images, grid size and grid
		// visibility all depend on these values.
		this.frozen = appProperties.getToolbarFrozen();
		// An empty stored string maps back to null, meaning closed, which matches what
		// setOpenedSection writes.
		this.openedSection = ToolbarViewSection.valueOfOrNull(appProperties.getToolbarOpenedSection());
		this.preferSingleColumn = appProperties.getToolbarPreferSingleColumn();
		this.showTitles = appProperties.getToolbarShowTitles();
		
		// The listener fields further down are field initializers, which Java runs before this
		// body, so they are already non-null when initializeView attaches them. No adapter exists
		// yet; setMapView builds it.
		initializeView();
	}
	
    /*
     * Public methods
     */
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}
		
	public boolean getPreferSingleColumn() {
		return this.preferSingleColumn;
	}
	
	public boolean getShowTitles() {
		return this.showTitles;
	}
	
	public boolean isFrozen() {
		return this.frozen;
	}
	
	public boolean isOpened() {
		return this.openedSection != null;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}
	
	@Override
	public void recycle() {
		// Marking recycled first turns later rebuildToolbarGridAdapter calls into no-ops and makes
		// setMapView throw.
		this.recycled = true;
		if (settingsDialog != null) {
			settingsDialog.dismiss();
		}
		
		// The adapter is cleared only when a map was attached, because only the rebuild done by
		// setMapView creates it.
		if (mapView != null) {
			mapView.removeOnTouchListener(this.mapViewOnTouchListener);
			mapView = null;
			gridDataAdapter.clear();
		}
	}
	
	public void rebuildToolbarGridAdapter() {
		// Builds a fresh adapter from the items of the current section, then recomputes the grid
		// width, which depends on the item count.
		if (!isRecycled()) {
			List<ToolbarItem> mapToolbarItems = toolbarItemListFactory.getMapToolbarItems(this.openedSection);
			this.gridDataAdapter = new ToolbarGridDataAdapter(this.getContext(), mapToolbarItems);
			this.gridView.setAdapter(gridDataAdapter);
			
			this.updateGridViewColumnProperties();
			// Button visibility depends on the opened section and on which sections have items.
			this.updateOpenCloseButtonsVisibility();
		}
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	public void setPreferSingleColumn(boolean singleColumn) {
		// Changes are applied only when the value differs, so the fired event always carries
		// distinct old and new values.
		if (this.preferSingleColumn != singleColumn) {
			this.preferSingleColumn = singleColumn;
			appProperties.setToolbarPreferSingleColumn(this.preferSingleColumn);
			
			updateGridViewColumnProperties();
			// The items are rebound so that getView picks up the new setting; the adapter is null
			// until a map view is set.
			if (this.gridDataAdapter != null) {
				this.gridDataAdapter.notifyDataSetChanged();
			}
			propertyChangeSupport.firePropertyChange(PropertyName.PreferSingleColumn, !singleColumn, singleColumn);
		}
	}
	
	public void setMapView(MapView mapView) {
		if (isRecycled()) {
			throw new IllegalStateException("This operation is forbidden in recycled state.");
		}

		// Setting the same map again does nothing. Switching maps moves the touch listener from
		// the old map to the new one. Passing null detaches the listener but still rebuilds the
		// grid.
		if (this.mapView != mapView) {
			if (this.mapView != null) {
				this.mapView.removeOnTouchListener(this.mapViewOnTouchListener);
			}
			
			this.mapView = mapView;
			
			if (this.mapView != null) {
				this.mapView.addOnTouchListener(mapViewOnTouchListener);
			}
			
			this.rebuildToolbarGridAdapter();
		}
	}
	
	public void setShowTitles(boolean show) {
		if (this.showTitles != show) {
			this.showTitles = show;
			appProperties.setToolbarShowTitles(this.showTitles);
			updateGridViewColumnProperties();
			if (this.gridDataAdapter != null) {
				this.gridDataAdapter.notifyDataSetChanged();
			}
			propertyChangeSupport.firePropertyChange(PropertyName.ShowTitles, !show, show);
		}
	}
	
	
	/*
	 * Private methods
	 */
	private void updateGridViewColumnProperties() {
		// Works out the column width and count, then sets the grid width to fit only the columns
		// actually used.
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		int columnWidthInDips;
		// Cells without titles need only the image width; with titles a cell needs 136 dip, or 212
		// dip when a single column is preferred.
		if (this.showTitles == false) {
			columnWidthInDips = IMAGE_ONLY_COLUMN_WIDTH_DIP;
		}
		else {
			if (this.preferSingleColumn == true) {
				columnWidthInDips = SINGLE_COLUMN_WITH_TITLE_COLUMN_WIDTH_DIP;
			}
			else {
				columnWidthInDips = TITLE_VISIBLE_COLUMN_WIDTH_DIP;
			}
		}
		// Example at density 2.0: 136 dip gives 272 px.
		final int columnWidthInPix = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, columnWidthInDips, metrics);
		gridView.setColumnWidth(columnWidthInPix);
		
		// Continuing the example on a screen 1080 px wide: the margin is 80 px, the usable width
		// 1000 px and the spacing 4 px.
		final int leftMarginInPix = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_SIDE_MARGIN_DIP, metrics));
		final int maxWidthInPix = metrics.widthPixels - leftMarginInPix;
		
		final int hSpacingInPix = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HORIZONTAL_SPACING_DIP, metrics));
		
		int numColumns;
		if (this.preferSingleColumn) {
			numColumns = 1;
		}
		else {
			// 1000 / (272 + 4) = 3 columns by integer division; a screen narrower than one column
			// plus the margin yields 0.
			numColumns = maxWidthInPix / (columnWidthInPix + hSpacingInPix);
		}
		gridView.setNumColumns(numColumns);
		
		// Before any adapter exists one column is assumed; otherwise there is one column per item,
		// capped at numColumns.
		int visibleColumns = 1;
		if (this.gridDataAdapter != null) {
			visibleColumns = this.gridDataAdapter.getCount();
		}
		if (visibleColumns > numColumns) {
			visibleColumns = numColumns;
		}
		
		// With 5 items and 3 columns the width is (272 + 4) * 3 = 828 px; with 0 items it is 0.
		final int gridWidth = (columnWidthInPix + hSpacingInPix) * visibleColumns;
		// The existing params are copied so the height is kept and only the width is replaced.
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gridView.getLayoutParams());
		layoutParams.width = gridWidth;
		gridView.setLayoutParams(layoutParams);
	}
	
	/*
	 * Private local classes
	 */
	private static class ToolbarGridItemView {
		/**
		 * View holder stored in each cell's tag, so reused cells skip the findViewById lookups.
		 */
		public final ImageView image;
		public final TextView title;
		public final TextView titleShadow;
		
		
		public ToolbarGridItemView(ImageView image, TextView title, TextView titleShadow) {
			this.image = image;
			this.title = title;
			this.titleShadow = titleShadow;
		}
	}
	
	/**
	 * Adapter over the current section's items; each cell shows the item's image and, when titles
	 * are on, its title twice, once as text and once as a shadow copy.
	 */
	private class ToolbarGridDataAdapter extends ArrayAdapter<ToolbarItem> {

		public ToolbarGridDataAdapter(Context context, List<ToolbarItem> items) {
			super(context, R.layout.toolbar_grid_item, R.id.toolbar_grid_item_title, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ToolbarItem item = this.getItem(position);
			
			ToolbarGridItemView gridItem;
			// A null convertView means a new cell must be inflated; otherwise the holder is read
			// back from the cell's tag.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.toolbar_grid_item, parent, false);
				
				ImageView image = (ImageView)convertView.findViewById(R.id.toolbar_grid_item_image);
				TextView title = (TextView)convertView.findViewById(R.id.toolbar_grid_item_title);
				TextView titleShadow = (TextView)convertView.findViewById(R.id.toolbar_grid_item_title_shadow);
				gridItem = new ToolbarGridItemView(image, title, titleShadow);
				convertView.setTag(gridItem);
			}
			else {
				gridItem = (ToolbarGridItemView) convertView.getTag();
			}
			
			gridItem.image.setImageResource(item.imageResId);
			// Text is set only when titles are shown; a reused cell may keep its old text, but its
			// container is hidden below.
			if (getShowTitles() == true) {
				gridItem.title.setText(item.titleResId);
				gridItem.titleShadow.setText(item.titleResId);
			}

			// The title and its shadow share one parent, so hiding that parent hides both.
			final ViewGroup titleAndShadowContainer = ((ViewGroup)gridItem.title.getParent());
			titleAndShadowContainer.setVisibility( getShowTitles() == true ? View.VISIBLE : View.GONE);
			
			return convertView;
		}
	}
	
	/**
	 * One instance handles both plain and long clicks on grid items; both do nothing until a map
	 * view is set.
	 */
	private class OnItemAnyClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mapView != null) {
				ToolbarItem toolbarItem = (ToolbarItem) parent.getItemAtPosition(position);
				
				// The toolbar is closed before the tool starts unless it is frozen, so a frozen
				// toolbar stays open after a tool is picked.
				boolean closedToolbarViewAfterAction = isFrozen() == false && isOpened() == true;
				if (closedToolbarViewAfterAction) {
					closeToolbarView();
				}
				
				// Every item in the grid must implement MapToolStarter; any other item throws
				// here, after the toolbar may already have been closed.
				if (toolbarItem instanceof MapToolStarter) {
					MapToolStarter mapToolStarter = (MapToolStarter)toolbarItem;
					mapToolStarter.startMapTool(mapView.getMapComponent());
				}
				else {
					throw new IllegalStateException(String.format("Toolbar item (%s) hasn't MapToolStarter implementation.", toolbarItem.getToolName()));
				}
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean handled = false;
			if (mapView != null) {
				// With titles hidden, a long press shows the item title as a short toast and
				// consumes the press; with titles shown it returns false.
				if (showTitles == false) {
					ToolbarItem toobarItem = (ToolbarItem) parent.getItemAtPosition(position);
					Toast.makeText( getContext(), toobarItem.titleResId, Toast.LENGTH_SHORT ).show();
					handled = true;
				}
			}
			return handled;
		}
	}
	
	/*
	 * Private fields
	 */
	private final OnItemAnyClickListener gridViewOnItemClickListener = new OnItemAnyClickListener();
	
	/**
	 * Attached to the map by setMapView: ACTION_DOWN on the map closes an open, unfrozen toolbar
	 * and reports the touch as handled; other actions and other states are reported as not
	 * handled.
	 */
	private final OnTouchListener mapViewOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			if ( isFrozen() == false && isOpened() == true ) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					closeToolbarView();
					handled = true;
					break;
				}
			}
			return handled;
		}
	};
	
    // OnClickListener for forestTools, commonTools and selectionTools
    private OnClickListener openCloseOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Clicks are ignored when there is no map or the toolbar is frozen. While the toolbar
        	// is open any button closes it; while it is closed, the id of the clicked button picks
        	// the section to open.
        	if (mapView != null && isFrozen() == false) {
        		if (isOpened() == true) {
        			closeToolbarView();
        		}
        		else {
        			final int buttonId = v.getId();
        			if (buttonId == R.id.toolbar_open_close_forest_tools) {
        				setOpenedSection(ToolbarViewSection.FOREST_TOOLS);
        			}
        			else if (buttonId == R.id.toolbar_open_close_common_tools) {
        				setOpenedSection(ToolbarViewSection.COMMON_TOOLS);
        			}
        			else if (buttonId == R.id.toolbar_open_close_selection_tools) {
        				setOpenedSection(ToolbarViewSection.SELECTION_TOOLS);
        			}
        		}
        	}
        }
    };

    /**
     * A long press on any section button opens the settings dialog once a map is set, and the
     * press is always reported as consumed.
     */
    private OnLongClickListener openCloseOnLongClickListener = new OnLongClickListener() {
    	@Override
    	public boolean onLongClick(View v) {
    		if (mapView != null) {
    			showToolbarSettingsDialog();
    		}
    		return true;
    	}
    };
    
    /**
     * Flips and persists the frozen flag, then restyles the buttons; unfreezing an open toolbar
     * also closes it.
     */
    void toggleIsFrozen() {
    	this.frozen = !this.frozen;
    	
    	appProperties.setToolbarFrozen(this.frozen);

    	// Freezing leaves the current section open or closed and only swaps the button
    	// backgrounds.
    	if (this.frozen == true) {
    		updateOpenCloseButtons(); // set frozen buttons style
    	}
    	else {
    		// closeToolbarView reaches updateOpenCloseButtons through setOpenedSection, so each
    		// branch restyles the buttons exactly once.
    		if (isOpened() == true) {
    			closeToolbarView(); // isOpened=false, set openCloseButtonsState (updates frozen buttons style - closed)
    		}
    		else {
    			updateOpenCloseButtons(); // set openCloseButtonsState
    		}
    	}
    }
    
	private void initializeView() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this FrameLayout as the root, then attaches the same click and long-click
		// listeners to all three section buttons.
		View view = inflater.inflate(R.layout.toolbar_layout, this);
		
		forestTools = (ImageButton) view.findViewById(R.id.toolbar_open_close_forest_tools);
		forestTools.setOnClickListener(this.openCloseOnClickListener);
		forestTools.setOnLongClickListener(this.openCloseOnLongClickListener);
		
		commonTools = (ImageButton) view.findViewById(R.id.toolbar_open_close_common_tools);
		commonTools.setOnClickListener(this.openCloseOnClickListener);
		commonTools.setOnLongClickListener(this.openCloseOnLongClickListener);
		
		selectionTools = (ImageButton) view.findViewById(R.id.toolbar_open_close_selection_tools);
		selectionTools.setOnClickListener(this.openCloseOnClickListener);
		selectionTools.setOnLongClickListener(this.openCloseOnLongClickListener);
		
		gridView = (GridView) view.findViewById(R.id.toolbar_grid_view);
		gridView.setOnItemClickListener(this.gridViewOnItemClickListener);
		gridView.setOnItemLongClickListener(this.gridViewOnItemClickListener);
		
		// The grid starts out shown only if a section was restored as open.
		updateOpenCloseButtons();
		updateGridViewColumnProperties();
		updateToolbarGridVisibility();
	}
    
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateOpenCloseButtons() {
		
		// The arrow images point down while a section is open and up while the toolbar is closed.
		if (isOpened() == true) {
	    	forestTools.setImageResource(R.drawable.toolbar_forest_tools_down);
	    	commonTools.setImageResource(R.drawable.toolbar_common_tools_down);
	    	selectionTools.setImageResource(R.drawable.toolbar_selection_tools_down);
    	}
    	else {
			forestTools.setImageResource(R.drawable.toolbar_forest_tools_up);
			commonTools.setImageResource(R.drawable.toolbar_common_tools_up);
			selectionTools.setImageResource(R.drawable.toolbar_selection_tools_up);
    	}
		
		// setBackground exists from API 16 on; older versions use the deprecated
		// setBackgroundDrawable. Each button gets its drawable from a separate call.
		if (Build.VERSION.SDK_INT >= 16) {
			forestTools.setBackground(getOpenCloseBackgroundDrawable());
			commonTools.setBackground(getOpenCloseBackgroundDrawable());
			selectionTools.setBackground(getOpenCloseBackgroundDrawable());
		}
		else {
			forestTools.setBackgroundDrawable(getOpenCloseBackgroundDrawable());
			commonTools.setBackgroundDrawable(getOpenCloseBackgroundDrawable());
			selectionTools.setBackgroundDrawable(getOpenCloseBackgroundDrawable());
		}
    	
		updateOpenCloseButtonsVisibility();
    }
	
	private void updateOpenCloseButtonsVisibility() {
    	// While a section is open only that section's button stays visible, so it serves as the
    	// close button; while closed, a button is hidden when its section has no items.
    	if (isOpened() == true) {
    		forestTools.setVisibility(toVisibility(this.openedSection == ToolbarViewSection.FOREST_TOOLS));
    		commonTools.setVisibility(toVisibility(this.openedSection == ToolbarViewSection.COMMON_TOOLS));
    		selectionTools.setVisibility(toVisibility(this.openedSection == ToolbarViewSection.SELECTION_TOOLS));
    	}
    	else {
    		forestTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.FOREST_TOOLS)));
    		commonTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.COMMON_TOOLS)));
    		selectionTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.SELECTION_TOOLS)));
    	}
	}
	
	private static int toVisibility(boolean state) {
		return state == true ? View.VISIBLE : View.GONE;
	}
	
	/**
	 * Asks the factory for the section's items on every call.
	 */
	private boolean hasItemsInSection(ToolbarViewSection section) {
		final List<ToolbarItem> items = toolbarItemListFactory.getMapToolbarItems(section);
		return items.size() > 0;
	}

	private void updateToolbarGridVisibility() {
		gridView.setVisibility( isOpened() == true ? View.VISIBLE : View.GONE );
	}
	
	private Drawable getOpenCloseBackgroundDrawable() {
		final Drawable backgroundDrawable;
		// Frozen buttons get frozenBackgroundDefault, which is null and so removes the background;
		// otherwise they get the layer-list drawable from resources.
		if (isFrozen() == true) {
			backgroundDrawable = frozenBackgroundDefault;
		}
		else {
			backgroundDrawable = getResources().getDrawable(R.drawable.toolbar_openclose_background_layerlist);
		}
		return backgroundDrawable;
	}

	private void showToolbarSettingsDialog() {
		// Any dialog that is already showing is dismissed first, so at most one is tracked.
		if (settingsDialog != null) {
			settingsDialog.dismiss();
		}
		settingsDialog = new ToolbarSettingsDialog(this);
		settingsDialog.showDialog();
	}
    
    
	/**
	 * Closes the toolbar; does nothing when it is already closed.
	 */
	public void closeToolbarView() {
		this.setOpenedSection(null);
	}
	
	private void setOpenedSection(ToolbarViewSection section) {
		// Only real changes are persisted, applied and announced.
		if (this.openedSection != section) {
			final ToolbarViewSection oldValue = this.openedSection;
			this.openedSection = section;
			// A closed toolbar is stored as an empty string and an open one as the enum name,
			// which valueOfOrNull reads back in the constructor.
			appProperties.setToolbarOpenedSection(( section == null ? "" : section.toString() ) );
			
			// The adapter is rebuilt first so the grid holds the new section's items before it
			// becomes visible, and the event fires last so listeners see the view already updated.
			this.rebuildToolbarGridAdapter();
			this.updateOpenCloseButtons();
			this.updateToolbarGridVisibility();
			this.propertyChangeSupport.firePropertyChange(PropertyName.OpenedSection, oldValue, this.openedSection);
		}
	}

	/**
	 * Names for the property change events; listeners compare the event's property name against
	 * these.
	 */
	public static class PropertyName {
		public static final String Frozen = "Frozen";
		public static final String OpenedSection = "OpenedSection";
		public static final String PreferSingleColumn = "PreferSingleColumn";
		public static final String ShowTitles = "ShowTitles";
	}
}

package pl.com.norveno.android.mapview.drawings;

import android.content.res.Resources;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.view.ActionBarHelper;

public class MapViewInfoPanelsContainer implements MapViewDrawing {

	private float actionBarHeightPix = 0; // units: pixels
	
	private float panelsGapPix = 0; // units: pixels
	private float panelsOffsetVerticalPix = 0; // units: pixels
	private float panelsWidthDefaultPix = 0; // units: pixels
	private MapComponent mapComponent;
	
	private final MapComponent.OnMapViewChangeListener onMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {
		@Override
		public void onMapViewChange(MapView newMapView) {
			// A null view leaves the previous pixel sizes in place.
			if (newMapView != null) {
				updatePixSizeProperties(newMapView);
			}
		}
	};

	private List<OnScreenInfoPanel> panelsToDraw = 
			new ArrayList<OnScreenInfoPanel>();

	public MapViewInfoPanelsContainer(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		// Until a map view exists all sizes stay 0 and panels are placed at the top right corner.
		if (mapComponent.getMapView() != null)
			updatePixSizeProperties(mapComponent.getMapView());
		mapComponent.registerOnMapViewChangeListener(onMapViewChangeListener);
	}

	/**
	 * Ustawia parametry wyliczone automatycznie i związane
	 * z wielkością obszaru roboczego.
	 */
	private void updatePixSizeProperties(MapView mapView) {		
		actionBarHeightPix = 
				ActionBarHelper.getActionBarHeight(mapView.getContext());
		Resources res = mapView.getResources();	
		panelsGapPix = 
				res.getDimensionPixelSize(R.dimen.info_panels_gap);
		panelsOffsetVerticalPix = 
				res.getDimensionPixelSize(R.dimen.info_panels_offset_vertical);
		panelsWidthDefaultPix =
				res.getDimensionPixelSize(R.dimen.info_panels_width_default);
	}

	/**
	 * Tworzy nowy panel, do którego można za chwilę wpisać treść 
	 * 
	 * @return nowo stworzony panel do ewentualnego dalszego dostrojenia
	 */
	public OnScreenInfoPanel newPanel() {
		// Needs a map view to be attached; the panel is drawn from the next draw call in creation
		// order.
		OnScreenInfoPanel result =
				new OnScreenInfoPanel(mapComponent.getMapView().getContext());
		panelsToDraw.add(result);
		return result;
	}

	public void removeAllPanels() {
		// Iterates over a copy because removePanel changes the list during the loop.
		for(OnScreenInfoPanel panelToRemove : new ArrayList<OnScreenInfoPanel>(panelsToDraw))
			removePanel(panelToRemove);
	}

	public void removePanel(OnScreenInfoPanel panelToRemove) {
		panelsToDraw.remove(panelToRemove);
		// Widths are zeroed so the next draw recomputes them from the panels left, letting the
		// shared width shrink.
		resetPanelsWidth();
	}

	private void resetPanelsWidth() {
		for(OnScreenInfoPanel panel : panelsToDraw)
			panel.setPanelWidth(0);
		
	}

	/**
	 * Returns width of the widest panel
	 * If the panel's width is undetermined it uses the default panel 
	 * width from resources.
	 * 
	 * @return width in pixels
	 */
	private float getWidth(){
		float returnWidth=0; 
		for(OnScreenInfoPanel panel:panelsToDraw){
			// A panel with width 0 counts as the default width; if no panel has a width, or the
			// list is empty, the default is returned.
			if(panel.getWidth() >= returnWidth){
				if(panel.getWidth() == 0 )
					returnWidth = panelsWidthDefaultPix;
				else 
					returnWidth = panel.getWidth();
			}
		}
		if (returnWidth == 0 )
			returnWidth = panelsWidthDefaultPix;
		return returnWidth;
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		float width = getWidth();
		// Every panel is given the same width, the widest one, so their right edges line up at one
		// gap from the canvas edge.
		for (int i = 0; i < panelsToDraw.size(); i++){
			OnScreenInfoPanel panel = panelsToDraw.get(i);
			panel.setPanelWidth(width);

			if (i == 0 ) {
				panel.drawOnScreen(canvas, 
					new MapPoint(canvas.getWidth() - width - panelsGapPix, 
							actionBarHeightPix + panelsOffsetVerticalPix + panelsGapPix));
			}
			else{
				float before = getBeforePanelBottom(i);
				panel.drawOnScreen(canvas, 
						new MapPoint(canvas.getWidth() - width - panelsGapPix, 
						before == 0 ? panelsOffsetVerticalPix + actionBarHeightPix + panelsGapPix : before + panelsGapPix));
			}
		}
	}

	private float getBeforePanelBottom(int i) {
		// draw next item just below the last drawn item with some gap
		//... if the panel is not visible (has no bottom) iterate backwards
		float before = 0; 
		// Walks back past panels whose bottom is 0, taken as not drawn, until a drawn one is found
		// or the list start is reached.
		while (before == 0 && i > 0)
			before = panelsToDraw.get(--i).getBottom();
		// ... if there is no item, draw on from the top 
		if (before == 0 ) 
			before = panelsOffsetVerticalPix + panelsGapPix;
		return before;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

}

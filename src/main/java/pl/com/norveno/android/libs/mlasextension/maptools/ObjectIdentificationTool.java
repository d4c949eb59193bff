/*
 * Identifies map objects under a touched screen point and shows their attributes. A touch in
 * identification mode, or a direct call to showScreenPositionInfo, starts a background search: the
 * touch is turned into a square map extent, each identifiable layer is queried, and the hits are
 * filtered and ordered. Back on the UI thread the first hit is drawn on a temporary selection
 * layer, blinked off and on by a second background task, and then all hits are shown in a dialog.
 * The showStarted flag blocks new touches until one identification ends, and singleShowMode makes
 * the tool finish after one attempt.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.annotation.TargetApi;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.GeometryWithDataRowList;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapLayerType;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.StyleSet;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;

/**
 * Acts as both a map tool and the touch listener, so the mode, the selection layer and the
 * showStarted flag are shared between touch handling and the two AsyncTask callbacks.
 */
public class ObjectIdentificationTool extends CustomMapToolBase implements View.OnTouchListener{
	
	static final boolean DEBUG = false;
	static final String TAG = ObjectIdentificationTool.class.getSimpleName();

	/**
	 * IDENTIFICATION makes onTouch start searches and blocks the PAN navigation tool; PAN leaves
	 * touches to navigation.
	 */
	private enum ToolMode{
		IDENTIFICATION,
		PAN
	}

	private static final String selectionColorDefault = "#FFA040";//select object color [HEX]
	private static final int selectionFillOpacityDefault = 128;//treansparent fill
	private static final int selectionStrokeWidthDefault = 2;//select object border width
	/**
	 * Converted to pixels through the display metrics in initStyles, via setPointSize.
	 */
	private static final float selectionCircleSizeDefault = 30;//[DIP]
	/**
	 * Half the side of the square search area, in dip; calcFingerOffset turns it into map units.
	 */
	private static final int fingerOffset = 15;//selection rectangle size [DIP]
	
	/**
	 * Starts in PAN. Only executeTool and the toolbar buttons change it, and both run only when
	 * singleShowMode is false, so in single mode onTouch never starts a search.
	 */
	private ToolMode toolMode = ToolMode.PAN;
	private ImageButton identifyObjectButton = null;
	private ImageButton panImageButton = null;
	/**
	 * Set in executeTool; initStyles and calcFingerOffset read it, so both need executeTool to
	 * have run first.
	 */
	private DisplayMetrics metrics = null;//dpi

	private LineSymbolizer selectionStyleLine;
	private PointSymbolizer selectionStylePoint;
	private PolygonSymbolizer selectionStylePolygon;
	
	/**
	 * Geometry type the current selection layer was created for; showSelectedRecord compares it to
	 * decide whether the layer can be reused.
	 */
	private GeometryType selectionLayerGeometryType = null;
	private MemoryMapLayer<Geometry, Object> selectionMemoryLayer = null; 

	private boolean singleShowMode = false;
	/**
	 * True from an accepted touch until showResult or finishIdentification ends that attempt;
	 * while true, onTouch ignores further touches.
	 */
	private boolean showStarted = false;
	/**
	 * Last dialog created by showResult; each new result replaces it.
	 */
	IdentifiedObjectsInfoDialog objectDialog;
	
	/**
	 * @param singleMode narzędzie kończy działanie po pojedynczej identyfikacji
	 */
	public ObjectIdentificationTool(boolean singleMode) {
		// With singleMode set, no toolbar buttons are added and the tool finishes after the first
		// result or the first empty search.
		singleShowMode = singleMode;
	}
	
	// ---------------------------------------------
	//ustawienie stylów geometri zaznaczonych obiektów 
	 private void initStyles(){
		 
		 //styl poligonu
		 selectionStylePolygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		 // All three symbolizers use the same colour and the same 0 to Float.MAX_VALUE arguments,
		 // so every selection looks alike at any scale.
		 Fill fill = new Fill();
		 fill.setFillColor(selectionColorDefault);
		 fill.setFillOpacity(selectionFillOpacityDefault);
		 selectionStylePolygon.setFill(fill);
		 Stroke stroke = new Stroke();
		 stroke.setStrokeColor(selectionColorDefault);
		 stroke.setStrokeWidth(selectionStrokeWidthDefault);
		 selectionStylePolygon.setStroke(stroke);
		 
		 //styl linii
		 selectionStyleLine = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		 // The line style reuses the polygon's Stroke object, so a change to that stroke affects
		 // both styles.
		 selectionStyleLine.setStroke(stroke);
		 
		 //styl punktu
		 selectionStylePoint = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		 selectionStylePoint.setPointColor(selectionColorDefault);
		 selectionStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		 selectionStylePoint.setPointOpacity(selectionFillOpacityDefault);
		 // Needs metrics, so this must run after metrics is set in executeTool.
		 selectionStylePoint.setPointSize(selectionCircleSizeDefault, metrics);
	 }
	 
	//obliczenie rozmiaru zaznaczenia dot. (fingeroffset położone na mapie dip=>m. w jednostce mapy)
	private float calcFingerOffset(MapViewSettings currentViewSettings){
		double fingerOffset; //w mapowych jednostkach
		double scaleResolution; // m/dip (mapa/pps)
		
		// Map units per pixel at the current zoom index.
		scaleResolution = currentViewSettings.getMapReferenceSystem().getScaleResolution(currentViewSettings.getScaleIndex());
		
		// Converts 15 dip to pixels; at a display density of 2.0 this gives 30 px.
		fingerOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				(float)ObjectIdentificationTool.fingerOffset, metrics);
		
		// Pixels times map units per pixel gives map units; 30 px at 0.5 units per pixel is 15
		// units, so the search square is 30 by 30 units.
		fingerOffset *= scaleResolution;
		
		return (float) fingerOffset;
	}
	
	private double calcMapScale(MapViewSettings currentViewSettings){
		// Builds an extent exactly one tile wide in map units (tileSize times resolution, for
		// example 256 × 2 = 512) so countScale can derive the scale denominator that the style
		// conditions are keyed by.
		double tileSize = currentViewSettings.tileSize;
		double scaleResolution = currentViewSettings.getMapReferenceSystem().getScaleResolution(currentViewSettings.getScaleIndex());
		double mapSize = tileSize * scaleResolution;
		MapExtent extent = new MapExtent(0.0, 0.0, mapSize, 0.0);
		// The resulting scale is cast to int by getGeometryList before it is passed to StyleSet.
		double mapScale = AMLTileRenderer.countScale(
				currentViewSettings.tileSize, 
				currentViewSettings.xdpi, 
				extent);
		return mapScale;
	}
	
	/**
	 * Wyszukuje w tle geometrie w otoczeniu wskazanego punktu ekranu i przekazuje wynik do identyfikacji.
	 * @param x
	 * @param y
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)//wymóg budowania AsyncTask.executeOnExecutor(...)
	public void searchForObject(final float x, final float y) {

		// The database queries run in doInBackground off the UI thread; onPostExecute returns to
		// the UI thread, where the map and dialogs may be touched.
		AsyncTask <PointF, Void, GeometryWithDataRowList> searchTask = new AsyncTask<PointF, Void, GeometryWithDataRowList>() {

			//do wykonania w nowym wątku
			@Override
			protected GeometryWithDataRowList doInBackground(PointF... params) {
				GeometryWithDataRowList geometriesToShow = new GeometryWithDataRowList();

				// Settings are read inside the background thread, so they reflect the view at the
				// time the task runs rather than at the time of the touch.
				MapViewSettings currentViewSettings = MapComponent.getInstance().getMapViewSettings();
				MapSchema mapSchema = MapComponent.getInstance().getMapSchema();
				
				// The screen position travels in as a PointF parameter and is converted to map
				// coordinates here.
				MapPoint searchPoint = currentViewSettings.mapCoordsFromScreenCoords(params[0].x, params[0].y);
				float fingerCircleSizeMap = calcFingerOffset(currentViewSettings);
				double mapScale = calcMapScale(currentViewSettings);
				
				//budowanie zapytania do bazy na iteresujących layerach
				MapExtent fingerExtent = 
						new MapExtent(
								searchPoint.x - fingerCircleSizeMap,
								searchPoint.y - fingerCircleSizeMap,
								searchPoint.x + fingerCircleSizeMap,
								searchPoint.y + fingerCircleSizeMap);
				
				// Two passes are made, first with true and then with false; each pass is filtered
				// and sorted on its own, so all hits from the first pass come before those from
				// the second.
				List<MapLayer> pointLayersToSearch = mapSchema.getPointLayersForIdentification(true);
				List<MapLayer> lineLayersToSearch = mapSchema.getLineLayersForIdentification(true);
				List<MapLayer> polygonLayersToSearch = mapSchema.getPoligonLayersForIdentification(true);
				geometriesToShow.addAll(getGeometryList(pointLayersToSearch, lineLayersToSearch, polygonLayersToSearch,
						currentViewSettings, mapSchema, mapScale, searchPoint, fingerExtent));
				
				pointLayersToSearch = mapSchema.getPointLayersForIdentification(false);
				lineLayersToSearch = mapSchema.getLineLayersForIdentification(false);
				polygonLayersToSearch = mapSchema.getPoligonLayersForIdentification(false);
				geometriesToShow.addAll(getGeometryList(pointLayersToSearch, lineLayersToSearch, polygonLayersToSearch,
						currentViewSettings, mapSchema, mapScale, searchPoint, fingerExtent));
				
				return geometriesToShow;
			}

			//wykonane po wykonaniu watku, w tym samym wątku co ui
			@Override
			protected void onPostExecute(GeometryWithDataRowList result) {
				finishIdentification(result);
				super.onPostExecute(result);
			}
		};

		// On API 11 and above the task runs on the thread pool, so it does not wait behind other
		// AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= 11) {
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PointF(x, y));
		} else {
			searchTask.execute(new PointF(x, y));
		}
	}

	/**
	 * Queries one group of layers and returns hits in order: point and line hits, then filled
	 * polygon hits, then unfilled polygon hits. Polygon hits are then sorted by ascending area,
	 * and any non-point hit farther than the finger radius is dropped.
	 */
	private GeometryWithDataRowList getGeometryList(List<MapLayer> pointLayersToSearch, List<MapLayer> lineLayersToSearch,
			List<MapLayer> polygonLayersToSearch, MapViewSettings currentViewSettings, 
			MapSchema mapSchema, double mapScale, MapPoint searchPoint, MapExtent fingerExtent) {
		/*
		 * Interesujące layery ułożyć w następującej kolejności:
		 * 1) warstwy punktowe, liniowe i wieloliniowe
		 * 2) warstwy poligonowe z wypełnieniem
		 * 3) warstwy poligonowe bez wypełnienia
		 */
		List<MapLayer> pointsAndLinesToSearch = new ArrayList<MapLayer>();
		// Point and line layers are kept together; polygon layers are split later by the fill flag
		// of their first style condition.
		List<MapLayer> polygonsToSearch = new ArrayList<MapLayer>();
		
		if(pointLayersToSearch != null) {
			pointsAndLinesToSearch.addAll(pointLayersToSearch);
		}
		if(lineLayersToSearch != null) {
			pointsAndLinesToSearch.addAll(lineLayersToSearch);
		}
		if(polygonLayersToSearch != null) {
			polygonsToSearch.addAll(polygonLayersToSearch);
		}
		
		List<MapLayerToIdentify> PointsAndLinesToIdentify = new ArrayList<MapLayerToIdentify>();
		List<MapLayerToIdentify> polygonsToIdentifyWithoutFill = new ArrayList<MapLayerToIdentify>();//styl bez wypełnienia
		List<MapLayerToIdentify> polygonsToIdentifyWithFill = new ArrayList<MapLayerToIdentify>();//styl z wypełnieniem
		
		int i;
		for(i = 0; i < pointsAndLinesToSearch.size(); i++) {
			// Style conditions valid at the current scale; a layer with none (null or empty) is
			// skipped entirely, so layers not drawn at this scale are not searched.
			List<WhereCondition> conditions = StyleSet.getInstance().getWhereConditionsForObjectIdentification(pointsAndLinesToSearch.get(i).getStyle(), (int)mapScale);
			if(conditions != null && !conditions.isEmpty()) {
				// The fill flag is taken only from the first condition, even when the layer has
				// several.
				MapLayerToIdentify mapLayerToIdentify = new MapLayerToIdentify(pointsAndLinesToSearch.get(i), 
						conditions, conditions.get(0).styleWithoutFill);
				PointsAndLinesToIdentify.add(mapLayerToIdentify);
			}
		}
		
		for(i = 0; i < polygonsToSearch.size(); i++) {
			List<WhereCondition> conditions = StyleSet.getInstance().getWhereConditionsForObjectIdentification(polygonsToSearch.get(i).getStyle(), (int)mapScale);
			if(conditions != null && !conditions.isEmpty()) {
				MapLayerToIdentify mapLayerToIdentify = new MapLayerToIdentify(polygonsToSearch.get(i), 
						conditions, conditions.get(0).styleWithoutFill);
				// Unfilled polygons are selectable only near their outline, so they go last, below
				// points, lines and filled areas.
				if(conditions.get(0).styleWithoutFill == true) {
						polygonsToIdentifyWithoutFill.add(mapLayerToIdentify);
				}
				else {
					polygonsToIdentifyWithFill.add(mapLayerToIdentify);
				}
			}
		}
		
		//kolejność warstw poligonowych bez wypełnienia jest odwracana
		if(polygonsToIdentifyWithoutFill.size() > 0) {
			// Reverses the unfilled layers, so those returned later by the schema are queried
			// first.
			Collections.reverse(polygonsToIdentifyWithoutFill);
		}
		
		GeometryWithDataRowList geometriesToShow =  new GeometryWithDataRowList();
		GeometryWithDataRowList geometriesToShowWithoutFill = new GeometryWithDataRowList();
		
		geometriesToShow.addAll(searchForGeometries(PointsAndLinesToIdentify, mapSchema, fingerExtent));
		geometriesToShow.addAll(searchForGeometries(polygonsToIdentifyWithFill, mapSchema, fingerExtent));
		// Unfilled polygon hits are kept apart so the size filter below applies only to them.
		geometriesToShowWithoutFill.addAll(searchForGeometries(polygonsToIdentifyWithoutFill, mapSchema, fingerExtent));
		/*
		 * Z geometrii bez wypełnienia usuwamy poligony, których obwiednia jest zarówno szersza,
		 * jak i wyższa niż obecny widok mapy.
		 */
		filterResultWithSize(geometriesToShowWithoutFill, currentViewSettings.getMapExtent());
		// Surviving unfilled hits are appended after everything else, before the distance filter
		// and sort run over the combined list.
		geometriesToShow.addAll(geometriesToShowWithoutFill);
		
		//filtrownie wyników wyszukiwania geometri względem wskazanego punktu
		filterResultsWithDistance(geometriesToShow, searchPoint,  
				calcFingerOffset(currentViewSettings));
		
		//sortowanie rosnąco względem powierzchni(pole I Area) [nie dotyczy punktu ani linii]
		sortBySize(geometriesToShow);
		
		return geometriesToShow;
	}
	
	/**
	 * Queries each layer in turn within the finger extent, requesting that layer's attribute
	 * columns and filtering by its style conditions. A polygon layer contributes only its first
	 * returned row; other layers contribute every row.
	 */
	private GeometryWithDataRowList searchForGeometries(List<MapLayerToIdentify> layersToSearch, MapSchema mapSchema, MapExtent fingerExtent) {
		GeometryWithDataRowList geometriesToShow =  new GeometryWithDataRowList();
		for (int i = 0; i < layersToSearch.size(); i++) {
			ArrayList<MetaAttribute> attrs;
			// When the schema lists no attributes, attributeColumns stays null and the query gets
			// null for the column list.
			attrs = mapSchema.getAmlLayersAttributes(layersToSearch.get(i).mapLayer.getName());
			String[] attributeColumns = null;
			if (attrs != null && !attrs.isEmpty()) {
				attributeColumns = new String[attrs.size()];
				for (int j = 0; j < attrs.size(); j++) {
					attributeColumns[j] = attrs.get(j).attrName;
				}
			}

			GeometryWithDataRowList geometryWithData =  AMLDatabase.getInstance().getObjectsForIdentification(
					mapSchema.getMapSrid(), fingerExtent, attributeColumns,	
					layersToSearch.get(i).mapLayer.getName(), 
					layersToSearch.get(i).whereCondition,
					true);
			if(geometryWithData != null && !geometryWithData.isEmpty()){
				// For polygon layers only the first row is kept, so overlapping shapes on one
				// layer yield one hit.
				if (layersToSearch.get(i).mapLayer.getType() == MapLayerType.poly_layer) {
					//pobierać od razu tylko pierwszą geometrie  
					geometriesToShow.add(geometryWithData.get(0));
				}
				else {
					geometriesToShow.addAll(geometryWithData);
				}
			}
		}
		return geometriesToShow;		
	}

	//---------------------------------------------------------------------------------------------------------
	private void finishIdentification(GeometryWithDataRowList searchedGeometries) {
		
		// Any hit refreshes the map and starts the highlight; an empty list shows a toast and
		// releases the touch lock straight away.
		if (searchedGeometries.size() >= 1) {//gdy znaleziono geometrię
			invalidateMapView();
			showSelectedRecord(searchedGeometries);//blikniecie geometrii i wyświetlenie okna dialog
		} 
		else {//wyświetlanie informacji o braku geometrii w miejscu dotknięcia
			Toast.makeText(MapComponent.getInstance().getAppContext(),R.string.object_identification_no_gemetry, 
					Toast.LENGTH_SHORT).show();
			
			// In single mode an empty search also ends the tool.
			if(singleShowMode) {
				finish();
			}
			showStarted = false;
		}
	}
	
	/**
	 * Reorders polygons by area while keeping non-polygon rows in front. Every row from the first
	 * polygon's index to the end is removed, and the collected polygons are appended in ascending
	 * area. For areas 50, 10 and 30 after two points, the result is the two points followed by the
	 * polygons with areas 10, 30 and 50.
	 */
	private void sortBySize(GeometryWithDataRowList rows) {
		Integer firstPoly = null;
		ArrayList<ComparableGeometry> sortedPolygons = new ArrayList<ComparableGeometry>();
		for(int i = 0; i < rows.size(); i++) {
			// Polygons are recognised by the JTS type name, in any letter case.
			String geometryType = rows.get(i).geometry.getGeometryType();
			if(geometryType.equalsIgnoreCase("MULTIPOLYGON") || geometryType.equalsIgnoreCase("POLYGON")){
				if(firstPoly == null){
					firstPoly = i;
				}
				double area = rows.get(i).geometry.getArea();
				sortedPolygons.add(new ComparableGeometry(area, rows.get(i)));
			}
		}
		// Collections.sort is stable, so polygons with equal area keep their earlier relative
		// order.
		Collections.sort(sortedPolygons);
		
		if(sortedPolygons.size() > 0) {
			// firstPoly is non-null here because at least one polygon was collected.
			while(rows.size() > firstPoly) {
				rows.remove(rows.size() - 1) ;
			}
			for(ComparableGeometry comparedGeometry:sortedPolygons) {
				rows.add(comparedGeometry.getGeometry());
			}
		}
	}
	
	/**
	 * Pairs a row with its precomputed area so sorting does not recompute getArea on each
	 * comparison.
	 */
	public class ComparableGeometry implements Comparable<ComparableGeometry> {
		private double area;
		private GeometryWithDataRow geometry;
		
		public ComparableGeometry(double area, GeometryWithDataRow geometry ) {
			this.area = area;
			this.geometry = geometry;
		}
		
		public GeometryWithDataRow getGeometry(){
			return this.geometry;
		}

		@Override
		public int compareTo(ComparableGeometry another) {
			// Ascending by area; equal areas compare as 0.
			return this.area > another.area ? 1 : this.area < another.area ? -1 : 0;
		}
	}
	
	/**
	 * Keeps every non-polygon row and drops a polygon only when its bounding box is both wider and
	 * taller than the current view. A box 2000 wide and 100 high in a 1000 by 800 view is kept,
	 * because its height fits.
	 */
	private void filterResultWithSize(GeometryWithDataRowList rows, MapExtent screenExtent) {
		GeometryWithDataRowList tempRows = new GeometryWithDataRowList();
		for(int i = 0; i < rows.size(); i++) {
			String geometryType = rows.get(i).geometry.getGeometryType();
			if(!geometryType.equalsIgnoreCase("MULTIPOLYGON") && !geometryType.equalsIgnoreCase("POLYGON")){
				tempRows.add(rows.get(i));//zawsze dodawaj obiekt który nie jest obiektem wielokątowym
			}
			else {
				// For a JTS Polygon envelope the ring is minx,miny, then minx,maxy, then
				// maxx,maxy, which the indexes below rely on.
				Polygon envelope = (Polygon)rows.get(i).geometry.getEnvelope();
				Coordinate envelopeCoordinates[] = envelope.getCoordinates();
				double width = envelopeCoordinates[2].x - envelopeCoordinates[0].x;
				double height = envelopeCoordinates[1].y - envelopeCoordinates[0].y;
				if(screenExtent.getWidth() >= width || screenExtent.getHeight() >= height) {
					tempRows.add(rows.get(i));//gdy rozmiary wybranej geometri są mieszczą się w zakresie obecnego widoku
				}
			}
		}
		// The list is refilled in place, so the caller's reference sees the filtered rows.
		rows.clear();
		rows.addAll(tempRows);
	}
	
	/**
	 * Keeps every point and keeps other geometries only if their JTS distance to the search point
	 * is at most searchRadius. A polygon containing the point has distance 0 and is kept.
	 */
	private void filterResultsWithDistance(GeometryWithDataRowList rows, MapPoint searchPoint, double searchRadius) {
		GeometryWithDataRowList tempRows = new GeometryWithDataRowList();
		Point realPoint = JtsGeometryHelper.createPoint(searchPoint);
		
		for(int i = 0; i < rows.size(); i++) {
			// Only the exact type POINT skips the check; MultiPoint rows are still
			// distance-filtered.
			if(rows.get(i).geometry.getGeometryType().equalsIgnoreCase("POINT")) {
				tempRows.add(rows.get(i));//zawsze dodawaj obiekt punktowy
			}
			else {
				double distance = rows.get(i).geometry.distance(realPoint);
				if(distance <= searchRadius) {
					tempRows.add(rows.get(i));//gdy geometria leży w promieniu wyszukiwania
				}
			}
		}
		rows.clear();
		rows.addAll(tempRows);
	}

	//wyświetlenie okna dialog z informacjami o wybranej geometrii i jej wartościemi atrybutów
	private void showResult(GeometryWithDataRowList searchResult) {
		// An empty list or a recycled tool shows no dialog; in the recycled case the method
		// returns before the single mode finish and before showStarted is reset.
		if (searchResult.size() > 0) {
			if(isRecycled()) {
				return;
			}
			MapView mapView = MapComponent.getInstance().getMapView();
			// A missing map view throws instead of silently dropping the result.
			if (mapView == null)
				throw new IllegalStateException("MapView cannot be a null reference.");
			FragmentTransaction fm =mapView.getSupportFragmentManager().beginTransaction();
			objectDialog = new IdentifiedObjectsInfoDialog();
			objectDialog.setItems(searchResult, MapComponent.getInstance().getMapSchema());
			fm.add(objectDialog, "dialog"); 			
			// commitAllowingStateLoss lets the dialog be added even if the activity state has
			// already been saved.
			fm.commitAllowingStateLoss(); 
		} 
		// Ends the tool after the dialog is queued when it identifies only once.
		if(singleShowMode){
			finish();
		}
		showStarted = false;
	}
	
	/**
	 * One layer queued for search, with the style conditions used as its query filter and the fill
	 * flag that decided its place in the search order.
	 */
	public class MapLayerToIdentify {
		public final MapLayer mapLayer;
		public final List<WhereCondition> whereCondition;
		public final boolean styleWithoutFill;
		
		public MapLayerToIdentify(MapLayer mapLayer, List<WhereCondition> whereCondition, boolean styleWithoutFill) {
			this.mapLayer = mapLayer;
			this.whereCondition = whereCondition;
			this.styleWithoutFill = styleWithoutFill;
		}
	}

	@Override
	public boolean addMapToolbarItems(MapView mapView) {
		// In single mode no buttons are created and false is returned, so the mode stays PAN.
		if(!singleShowMode) {
			identifyObjectButton = 
					addImageButtonToMapToolbar(mapView, null, R.drawable.object_identification, true, 
						new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setOperationMode(ToolMode.IDENTIFICATION);
						}
					}, null);
		
			panImageButton = 
					addImageButtonToMapToolbar(mapView, null, R.drawable.pan_hand, true, 
						new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setOperationMode(ToolMode.PAN);
						}
					}, null);
			
			// Marks the button for the current mode as selected immediately after both buttons
			// exist.
			updateMapToolbarItems();
			
			return super.addMapToolbarItems(mapView);
		}
		return false;
	}

	@Override
	protected void executeTool() {
		super.executeTool();
		
		// Metrics are loaded before initStyles, which needs them for the point size.
		metrics = MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();
		initStyles();//ustawienia stylów dla geometrii zaznaczonych obiektów

		// In multi mode, starting the tool switches straight into identification so the next touch
		// searches.
		if(!singleShowMode) {
			setOperationMode(ToolMode.IDENTIFICATION);
		}
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		// Blocks only the PAN navigation tool, and only while in IDENTIFICATION mode, so a drag
		// cannot pan the map while identifying.
		return (toolMode == ToolMode.PAN) || (toolType != MapToolType.PAN);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

		boolean recognized = false;
		
		// Accepts only a single-finger ACTION_DOWN while no identification is running and the tool
		// is not recycled; multi-touch gestures and later move events pass through.
		if (toolMode == ToolMode.IDENTIFICATION && (!isRecycled()) && 
			(!showStarted) && motionEvent.getAction() == MotionEvent.ACTION_DOWN && motionEvent.getPointerCount() == 1) {
			// Set before the search starts so any touch arriving during the background work is
			// ignored.
			showStarted = true;
			showScreenPositionInfo(motionEvent.getX(), motionEvent.getY());
			// Returning true consumes the touch so it is not handled elsewhere.
			recognized = true;
		}
		return recognized;
	}

	@Override
	protected void recycleTool() {
		super.recycleTool();
		
		// Removes the temporary highlight layer from the map when the tool is recycled.
		removeSelectionMemoryLayer();
	}

	private void removeSelectionMemoryLayer() {
		if (selectionMemoryLayer != null) {
			// Detaches the layer from the map's temporary layers before recycling it, so nothing
			// draws a recycled layer; the field still holds the old reference afterwards.
			MapComponent.getInstance().getTemporalLayers().removeLayer(selectionMemoryLayer);
			selectionMemoryLayer.recycle();
		}
	}
	
	private void setOperationMode(ToolMode mode){
		// Redraws the toolbar only when the mode really changes.
		if(toolMode != mode){
			toolMode = mode;
			updateMapToolbarItems();
		}
	}

	/**
	 * Metoda odpalająca proces wyszukiwania geometrii dla obszaru wskazanego w punkcie x,y
	 * @param x
	 * @param y	 
	 */
	public void showScreenPositionInfo(float x, float y) {
		// Public entry point for identifying at screen coordinates without a touch, which is the
		// path available in single mode.
		searchForObject(x, y);
	}

	
	//budowanie geometrii zaznaczonego obiektu
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)//wymóg budowania AsyncTask.executeOnExecutor(...)
	private void showSelectedRecord(GeometryWithDataRowList geometryListWithData){
		// The highlight shows only the first row; after sorting that is a point or line if any
		// matched, otherwise the smallest polygon.
		GeometryType geoType = JtsGeometryHelper.getGeometryType(geometryListWithData.get(0).geometry);
		
		// The layer's style is fixed at creation by geometry type, so a change of type needs a new
		// layer; the same type reuses the layer after clearing it.
		if (selectionMemoryLayer == null || geoType != selectionLayerGeometryType) {
			removeSelectionMemoryLayer();
			selectionLayerGeometryType = geoType;
			addSelectionMemoryLayer();
		} else {
			selectionMemoryLayer.clear();
		}
		
		// Each geometry type casts the row to its JTS class; any other type adds nothing to the
		// layer.
		switch (geoType) {
		case POLYGON:
			addGeometryToSelectionLayer((Polygon) geometryListWithData.get(0).geometry);
			break;
		case MULTIPOLYGON:
			addGeometryToSelectionLayer((MultiPolygon) geometryListWithData.get(0).geometry);
			break;
		case LINESTRING:
			addGeometryToSelectionLayer((LineString) geometryListWithData.get(0).geometry);
			break;
		case MULTILINESTRING:
			addGeometryToSelectionLayer((MultiLineString) geometryListWithData.get(0).geometry);
			break;
		case POINT:
			addGeometryToSelectionLayer((Point) geometryListWithData.get(0).geometry);
			break;
		case MULTIPOINT:
			addGeometryToSelectionLayer((MultiPoint) geometryListWithData.get(0).geometry);
			break;
		default:
			break;
		}

		//blikniecie zaznaczonego obiektu na mapie, realizowane w nowym wątku
		if(!isRecycled()){

			// The blink sleeps, so it runs in the background; the dialog appears only after the
			// blink ends, about 900 ms later, in onPostExecute on the UI thread.
			AsyncTask<GeometryWithDataRowList, Void, GeometryWithDataRowList> showSelectionTask = 
				new AsyncTask<GeometryWithDataRowList, Void, GeometryWithDataRowList>() {
				
				@Override
				protected GeometryWithDataRowList doInBackground(GeometryWithDataRowList... params) {
					blinkSelectionLayer();
					return params[0];
				}
				
				@Override
				protected void onPostExecute(GeometryWithDataRowList result) {
					// showResult also resets showStarted, which releases the touch lock.
					showResult(result);
				}
			};
			
			if (Build.VERSION.SDK_INT >= 11) {
				showSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, geometryListWithData);
			} 
			else {
				showSelectionTask.execute(geometryListWithData);
			}
		}
	}
	
	/**
	 * Hides the highlight for 300 ms, shows it for 300 ms, then clears it after another 300 ms,
	 * invalidating the map after each step so each change is drawn.
	 */
	private void blinkSelectionLayer() {
		if (!isRecycled()){	
			try {
				Thread.sleep(300);
				selectionMemoryLayer.setVisible(false);
				invalidateMapView();
				
				Thread.sleep(300);
				selectionMemoryLayer.setVisible(true);
				invalidateMapView();
				
				Thread.sleep(300);
				selectionMemoryLayer.clear();
				invalidateMapView();
			    
			} catch (InterruptedException ex) {
				// On interruption the sequence stops where it is and only a warning is logged, so
				// the layer may stay hidden or visible.
				Log.w(tag, "InterruptedException: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Redraws at once so the highlight appears before the blink task starts.
	 */
	private void addGeometryToSelectionLayer(Geometry geometry) {
		selectionMemoryLayer.addGeometry(geometry);
		invalidateMapView();
	}
	
	private BaseSymbolizer getStyleForSelectionLayer() {
		BaseSymbolizer result;
		// Maps single and multi variants to the same symbolizer; an unknown type throws, because a
		// memory layer cannot be created without a style.
		switch (selectionLayerGeometryType) {
		case POLYGON:
		case MULTIPOLYGON:
			result = selectionStylePolygon;
			break;
		case LINESTRING:
		case MULTILINESTRING:
			result = selectionStyleLine;
			break;
		case POINT:
		case MULTIPOINT:
			result = selectionStylePoint;
			break;
		default:
			throw new IllegalStateException(String.format("Unsupported geometry type: %s.", selectionLayerGeometryType));
		}
		return result;
	}

	private <T extends Geometry> void addSelectionMemoryLayer() {
		// Creates the layer for selectionLayerGeometryType, so that field must be set before this
		// call, as showSelectedRecord does.
		selectionMemoryLayer = MapComponent.getInstance().getTemporalLayers().addMemoryLayer(selectionLayerGeometryType, getStyleForSelectionLayer());
	}
	
	/**
	 * Reads both buttons, which are created only in addMapToolbarItems when singleShowMode is
	 * false.
	 */
	private void updateMapToolbarItems() {
		if(!isRecycled()) {
			identifyObjectButton.setSelected(toolMode == ToolMode.IDENTIFICATION);
			panImageButton.setSelected(toolMode == ToolMode.PAN);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The back button stops the tool instead of being passed on.
		stopCustomTool();
	}
}

/*
 * Prepares a map for display on a background thread. It sets the app version on both databases,
 * then, only when the shared StyleSet is flagged for refresh, parses the SLD text stored in the
 * meta database into rule lists, once per distinct layer style. It then initializes the schema's
 * layers, marks styles loaded and not needing refresh, and waits out what remains of the splash
 * time. Finally it hands the schema and an initial extent to the listener, which is called on this
 * thread.
 */
package pl.com.norveno.android.amldata;

import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;
import pl.com.norveno.android.sld.StyleSet;

public class MapLoader extends Thread {
	static final String TAG = MapLoader.class.getSimpleName();
	static final boolean DEBUG = false;
	static final boolean LOAD_STYLES_FROM_SD = false;
	
	private MapSchema mapSchema;
	
	private OnLoadFinishListener loadFinishListener;
	private DisplayMetrics metrics; //potrzebne do parsowania SLD
	private int dbVersion;
	
	private long startTime;
	/**
	 * Minimum time in milliseconds from the start of run until the listener is called, taken from
	 * splashTime.
	 */
	private long startupTime = 0;
	
	public MapLoader(MapSchema mapSchema, OnLoadFinishListener loadFinishListener, DisplayMetrics metrics, int splashTime ,int dbVersion) {
		this.mapSchema = mapSchema;
		this.loadFinishListener = loadFinishListener;
		this.metrics = metrics;
		this.dbVersion = dbVersion;
		this.startupTime = splashTime;
		
	}

	@Override
	public void run() {
		// Recorded before any work, so the time spent loading counts against the splash time.
		startTime = System.currentTimeMillis();
		StyleSet styleSet = StyleSet.getInstance();
		
		// inicjalizacja bazy danych
		initDb();
		
		// STYLES
		if (styleSet.isStylesNeedsRefresh()) {
			// Old rules are dropped before re-parsing, so rules from an earlier load don't remain.
			if (styleSet.isStylesLoaded()) {
				styleSet.clearStyleSet();
			}
			// Names of styles already handled in this pass; layers that share a style cause only
			// one parse.
			List<String> loadedStyles = new ArrayList<String>();

			MetaDatabase mDB = MetaDatabase.getInstance(); 
			
			//pobranie warstw uwzględniając schowane
			List<MapLayer> mapLayers = mapSchema.getAllLayers(true);
			
			for(int j = 0; j < mapLayers.size(); j++ ){
				if (!loadedStyles.contains(mapLayers.get(j).getStyle()))
				{
					String style = mapLayers.get(j).getStyle();
					
					if(style == null){
						Log.w(TAG, String.format("Map layer (%s) has a null style",mapLayers.get(j).getName()));
						continue;
					}
				
					InputStream is = null;
					Stmt stmt = null;
					
					try {
						stmt = mDB.prepare("SELECT style_text FROM style WHERE style_name = ?;");
						stmt.bind(1, style);
						// step moves to the matching row; its text is encoded as UTF-8 bytes for
						// the parser.
						stmt.step();
						is = new ByteArrayInputStream(stmt.column_string(0).getBytes("UTF-8"));
						
						try {
							SldParser parser = new SldParser();
							
							List<Rule> ruleList = new ArrayList<Rule>();
							
							parser.parserStyle(is, mapLayers.get(j).getStyle(), ruleList,metrics);
							styleSet.addListOfRules(mapLayers.get(j).getStyle(), ruleList);
						} finally {
							// Runs whether parsing succeeds or throws; any exception then reaches
							// the catches below.
							is.close();
							stmt.close();
						}
						
					} catch (XmlPullParserException e) {
						// The failure is logged and the loop moves on; this style gets no rules in
						// the StyleSet.
						Log.e(TAG, mapLayers.get(j).getStyle() + ".sld");
						Log.e(TAG, e.toString());
						e.printStackTrace();
					} catch (IOException e) {
						Log.e(TAG, mapLayers.get(j).getStyle() + ".sld");
						Log.e(TAG, e.toString());
						e.printStackTrace();
					} catch (dorvoza.Exception e) {
						Log.e(TAG, mapLayers.get(j).getStyle() + ".sld");
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
					// Recorded even when loading failed, so later layers with the same style don't
					// retry it.
					loadedStyles.add(mapLayers.get(j).getStyle());
				}
			}
		}
		
		// Runs whether or not styles were refreshed.
		mapSchema.initializeAMLLayers();
		
		styleSet.setStylesLoaded(true);
		styleSet.setStylesNeedsRefresh(false);

		//czas startupTime milisekund na splashScreen
		long pauseTime = startupTime - (System.currentTimeMillis() - startTime); 
		// For example, startupTime 3000 and a 1200 ms load give a 1800 ms sleep; a load of 3000 ms
		// or more gives no sleep.
		if(pauseTime > 0) {
			try {
				Thread.sleep(pauseTime);
			} catch (InterruptedException e) {
				// An interrupt only ends the wait early; the listener is still called.
				e.printStackTrace();
			}
		}

		// ustawienie widoku który zap. w pamięci lub zasięgu mapy
		loadFinishListener.onLoadFinish(new OnLoadFinishArgs(mapSchema, getInitExtent()));
	}
	
	/**
	 * Sets the app version on the meta database first; the AML database is created with that
	 * version and opened read-only when its file is missing, otherwise only its version is set.
	 */
	private void initDb(){
		// metadane
		MetaDatabase.getInstance().setAppVersion(this.dbVersion);
		
		// baza danych aml
		AMLDatabase amlDB = AMLDatabase.getInstance();
		if (!amlDB.dbFileExist()) {
			amlDB.createDbIfNotExist(this.dbVersion);
			amlDB.openDb(AMLDatabase.OPEN_MODE_READONLY);
		} else {
			amlDB.setAppVersion(this.dbVersion);
		}
	}
	
	//ustawienie widoku ostatnio wybranego, lub pełnego zasięgu
	private MapExtent getInitExtent() {
		MapPoint center = AppProperties.getInstance().getLastMapCenter();
		float scale = AppProperties.getInstance().getLastMapScale();
		int currSrid = mapSchema.getMapSrid();
		MapExtent mapExtent = null;
		// A saved scale of -1 selects the full extent; the database's stored full extent is
		// cleared before it is read in the schema's SRID.
		if (scale == -1 ) {
				AMLDatabase.getInstance().clearFullExtentOfDb();
				mapExtent = AMLDatabase.getInstance().getFullExtent( currSrid );
		} else {
			int lastSrid = AppProperties.getInstance().getLastMapSrid();
			// The saved center is reprojected from the SRID it was stored in to the schema's SRID.
			if ( lastSrid != currSrid ) {
				SRSTransformation srsTransform = new SRSTransformation(pickSRS(lastSrid), pickSRS(currSrid));
				center = srsTransform.transform(center);
			}
			
			// A 2x2-unit box around the center, e.g. center (500, 300) gives (499, 299) to (501,
			// 301); the saved scale isn't used here.
			mapExtent = new MapExtent( center.x - 1, center.y - 1, center.x + 1, center.y + 1 );
		}
		return mapExtent;
	}

	/**
	 * The OpenStreetMap and Google SRIDs both map to OpenStreetMap; any SRID other than these and
	 * PL1992 gives null.
	 */
	private SpatialReferenceSystem pickSRS(int srid){
		if(srid == SpatialReferenceSystem.PL1992.getSRID()){
			return SpatialReferenceSystem.PL1992;
		}else if(srid == SpatialReferenceSystem.OpenStreetMap.getSRID() || srid == SpatialReferenceSystem.Google.getSRID()){
			return SpatialReferenceSystem.OpenStreetMap;
		}else{
			return null;
		}
	}

	/**
	 * Carries the schema and the initial extent to the listener.
	 */
	public static class OnLoadFinishArgs {
		public final MapExtent mapExtent;
		public final MapSchema mapSchema;
		
		public OnLoadFinishArgs(MapSchema schema, MapExtent extent) {
			mapExtent = extent;
			mapSchema = schema;
		}
	}
	
	public interface OnLoadFinishListener{
		public void onLoadFinish(OnLoadFinishArgs args);
	}
	
}

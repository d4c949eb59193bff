/*
 * Renders measurement-layer tiles on the executor inherited from BaseTileProvider. addWorkerTask
 * turns a requested tile URL into its map extent, registers the extent's URL string as the
 * pending-task key and submits a MeasureWorkerTask. The task draws the visible measure layers onto
 * a pooled bitmap, caches the PNG bytes under the same tile's MAP-type URL, posts a callback and
 * then frees the extent key.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapViewSettings;

public class MeasurementProvider extends BaseTileProvider {

	static final boolean DEBUG = false;
	
	private MapSchema mapSchema;
	private MapViewSettings mapViewSettings;
	/**
	 * Screen density copied once at construction and handed to the renderer by every task.
	 */
	private float xdpi;


	protected MeasurementProvider(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler, MapSchema mapSchema, MapViewSettings mapViewSetttings, TileProviderCallbackHandler callbackHandler, int layerCacheSize) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, callbackHandler, layerCacheSize);
		this.mapSchema = mapSchema;
		this.mapViewSettings = mapViewSetttings;
		this.xdpi = mapViewSetttings.xdpi;

	}

	@Override
	protected void recycleProvider() {
		super.recycleProvider();
		
		mapViewSettings = null;
		mapSchema = null;
	}
	
	@Override
	protected boolean addWorkerTask(UrlParser tileUrl) {
		boolean result = false;
		
		if(!isRecycled()) {
			
			// Deduplication is by extent, not by tile URL: while a request for the same extent
			// string is pending, a second one is rejected and no task is submitted.
			MapExtent extent = mapViewSettings.calculateExtentOfTile(tileUrl.getUrlString());
			String extentUrl = extent.toUrlString();
			result = putTaskIfNotInQueue(extentUrl);

			if(result) {
				execute(new MeasureWorkerTask(tileUrl, extent));	
			}
		}
		return result;

	}
	
	@Override
	protected TreeMap<String, byte[]> getTilesFromDbCache(List<String> toGetFromDb) {
		// Measurement tiles are never read from a database cache, so this provider always returns
		// null here.
		return null;
	}
	
	@Override
	protected String getUrlMapType() {
		return "AML_MEASURE";
	}
	
	class MeasureWorkerTask implements Runnable {
		
		private UrlParser tileUrl;
		private MapExtent extent;
		private final int mapSrid;
		private final List<MapLayer> geoLayers;
		private final int tileSize;

		public MeasureWorkerTask(UrlParser tileUrl, MapExtent extent) {
			this.tileUrl = tileUrl;
			this.extent = extent;
			
			// The SRID, visible layers and tile size are captured on the calling thread so the task
			// still has them after recycleProvider nulls mapSchema and mapViewSettings.
			mapSrid = mapSchema.getMapSrid();
			geoLayers = mapSchema.getVisibleMeasureLayers();
			tileSize = mapViewSettings.tileSize;
		}


		@Override
		public void run() {
			if(isRecycled()) {
				return;
			}
			
			try {
				if(geoLayers == null || geoLayers.size()==0) {
					// No visible measure layers: cache an empty marker tile
					String mapTileUrlString = tileUrl.changeMapType("MAP").getUrlString();
					// No callback is sent on this path, and the outer finally still removes the
					// extent key.
					putByteArrayInCache(mapTileUrlString, new byte[]{0});
					return;
				}

				
				int tileSize = this.tileSize;

				AMLTileRenderer renderer = new AMLTileRenderer();
				TemporaryBitmapPool pool = TemporaryBitmapPool.getInstance();
				Bitmap bmpTile = null;
				
				try{
					// The bitmap comes from the shared TemporaryBitmapPool and goes back to it in
					// the finally below, including when drawing throws or the provider is recycled
					// mid-render.
					bmpTile = pool.pullOrCreateBitmap(tileSize, tileSize);
					renderer.drawGeoOnBitmap(bmpTile, extent, xdpi, mapSrid, geoLayers);
					
					// Recycling can happen while drawing; returning here skips caching and the
					// callback, but both finally blocks still run, returning the bitmap and
					// removing the task key.
					if(isRecycled()) {
						return;
					}
					
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					
					try {
						try {
							String mapTileUrlString = tileUrl.changeMapType("MAP").getUrlString();
							// The bytes go into the cache before the callback is sent, so the tile
							// is already stored when the message goes out.
							bmpTile.compress(Bitmap.CompressFormat.PNG, 100, outStream);
							byte[] tileImageData = outStream.toByteArray();
							putByteArrayInCache(mapTileUrlString, tileImageData);
							sendCallbackUrlMessage(mapTileUrlString);
							
						} finally {
							outStream.close();
						}
					} catch (IOException e) {
						Log.e(tag, "IOException - " + e.toString()); 
						e.printStackTrace();
					}
				} finally {
					if(bmpTile != null) {
						pool.pushBitmap(bmpTile);
					}
				}
				
			} finally {
				// Uses the same extent URL string that addWorkerTask registered, so a later
				// request for this extent can be queued again.
				removeTask(extent.toUrlString());
			}

		}
		


	}

}

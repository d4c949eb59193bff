/*
 * Downloads raster tiles from a templated server URL on the inherited executor and keeps them
 * persistently in OSMDatabaseCache. The constructor resolves the map's meta id once, which also
 * creates its tile table on first use, and getTilesFromDbCache reads batches from that table.
 * addWorkerTask queues one WorkerTask per tile URL string; the task downloads the image, caches it
 * in memory under the MAP URL, sends a callback, stores the PNG in the database and removes the
 * queue key.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.commons.graphics.BitmapDownloader;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapViewSettings;

public class OSMProvider extends BaseTileProvider {
	
	private static final boolean DEBUG = false;
	private final static int MAX_DOWNLOAD_TRIALS_COUNT = 2; 
	private MapSchema mapSchema;
	private final int mapMetaId;
	private final int serverId;


	protected OSMProvider(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, MapSchema mapSchema, MapViewSettings mapViewSettings, RejectedExecutionHandler handler, TileProviderCallbackHandler callbackHandler, int mapID, int serverId, int layerCacheSize) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, callbackHandler, layerCacheSize);

		if(mapSchema == null)
			throw new IllegalArgumentException("MapSchema cannot be a null value!");
		
		this.mapSchema = mapSchema;
	    // Needs mapSchema assigned first, since its SRID is the CRS half of the meta key.
	    mapMetaId = getMapMetaID(mapID);
	    this.serverId = serverId;

	}
	
	@Override
	protected TreeMap<String, byte[]> getTilesFromDbCache(List<String> toGetFromDb) {
		
		OSMDatabaseCache cacheDb = OSMDatabaseCache.getInstance();
		
		TreeMap<String, byte[]> map = cacheDb.getTilesArray(toGetFromDb, mapMetaId);
		
		return map;
	}
	
	@Override
	protected String getUrlMapType() {
		
		return "OSM";
	}
	
	@Override
	protected boolean addWorkerTask(UrlParser tileUrl) {
		boolean result = false;
		
		if(!isRecycled()) {
			
			String urlString = tileUrl.getUrlString();
			result = putTaskIfNotInQueue(urlString);

			if(result) {
				execute(new WorkerTask(tileUrl));
			}
		}
		return result;

	}
	
	@Override
	protected void recycleProvider() {
		super.recycleProvider();
	}
	
	private int getMapMetaID(int mapID) {
		int mapCrs = mapSchema.getMapSrid();
		return OSMDatabaseCache.getInstance().getMapMeta(mapID, mapCrs);
	}
	
	class WorkerTask implements Runnable {
		
		private UrlParser tileUrl;

		public WorkerTask(UrlParser tileUrl) {
			this.tileUrl = tileUrl;
		}

		@Override
		public void run() {
			if(isRecycled()) {
				return;
			}

			String tileUrlString = tileUrl.getUrlString();
			
			// In offline mode nothing is downloaded or cached: the task counts the attempt, frees
			// the queue key and still sends the MAP callback.
			if(isOfflineMode()) {
				if(!isRecycled()) {
					incrementOfflineConnectionTries();
					
					removeTask(tileUrlString);
					sendCallbackUrlMessage(tileUrl.changeMapType("MAP").getUrlString());
				}

			} else if (!isRecycled()){
				String serverUrl = mapSchema.getServerUrl(serverId);
				String geoUrl = prepareUrl(serverUrl, tileUrl.getZoom(), tileUrl.getTileX(), tileUrl.getTileY());
				
				BitmapDownloader bmpDownloader = new BitmapDownloader();
				bmpDownloader.setRecyclableParent(OSMProvider.this);
				
				Bitmap bmp = null;
				
				// A failed first attempt raises trialNr to 2, which passes the check and retries;
				// a second failure raises it to 3 and ends the loop.
				int trialNr = 1;
				do {
					bmp = bmpDownloader.fromURL(geoUrl);
					
				} while(bmp == null && ++trialNr <= MAX_DOWNLOAD_TRIALS_COUNT);
				
				if(bmp != null) {

					try {
						if(!isRecycled()) {
							putBitmapInCache(tileUrl.changeMapType("MAP").getUrlString(), bmp);
							sendCallbackUrlMessage(tileUrl.changeMapType("MAP").getUrlString());
							
							// Stored under the tile's own URL rather than the MAP one; the
							// database key keeps only its zoom, x and y.
							OSMDatabaseCache.getInstance().addTileToDB(tileUrl.getUrlString(), mapMetaId, bmp);
							removeTask(tileUrlString);
							return;
						}
						
					} finally {
						
						// Runs on every path out of this block, so the cache and database writes
						// above must be finished with the bitmap by then.
						bmp.recycle();
					}
				
				}
					
				// Reached after failed downloads or when recycling stopped the store, freeing the
				// key so the tile can be requested again.
				removeTask(tileUrlString);
			}
		}
		
		private String prepareUrl(String serverUrl, int z, int x, int y) {
			String geoUrl = serverUrl;
			// E.g. a template ending /${z}/${x}/${y}.png with z=3, x=5, y=2 becomes one ending
			// /3/5/2.png.
			geoUrl = geoUrl.replace("${z}", String.valueOf(z));
			geoUrl = geoUrl.replace("${x}", String.valueOf(x));
			geoUrl = geoUrl.replace("${y}", String.valueOf(y));
			
			return geoUrl;
		}

	}
}

package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.graphics.BitmapDownloader;
import pl.com.norveno.android.mapschema.MapSchema;

/**
 * <p>
 * Tile Provider for ARS Web service.<br/>
 * <br>
 * <b>Note:</b> Extra tile chopping is used to emulate higher scale levels.
 * </p>
 * 
 */
public class ARSProvider extends BaseTileProvider{
	final static boolean DEBUG=false;
	/** Time in ms. */
	private final static int CONNECTION_TIMEOUT_DEFAULT = 15000;
	private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;
	
	private final int serverId;
	private final String mapServerType;
	private final MapReferenceSystem mapRefSystem;
	private final MapSchema mapSchema;

	private CountDownLatch clearLatch = new CountDownLatch(0);
	private final Object clearLatchLock = new Object();
	
	/**
	 * Creates <code>ARSProvider</code>.
	 * 
	 * @param corePoolSize
	 * @param maximumPoolSize
	 * @param keepAliveTime
	 * @param timeUnit
	 * @param workQueue
	 * @param handler
	 * @param mapSchema
	 * @param mapRefSystem
	 * @param callbackHandler handler for newly loaded tiles
	 * @param serverId index of this map server on <code>mapSchema</code>
	 * @param mapServerType
	 * @param layerCacheSize
	 * 
	 */
	public ARSProvider(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit timeUnit, BlockingQueue<Runnable> workQueue,
			RejectedExecutionHandler handler, MapSchema mapSchema,
			MapReferenceSystem mapRefSystem, TileProviderCallbackHandler callbackHandler, 
			int serverId, String mapServerType, int layerCacheSize) {
		// Tasks run on the executor configured by these pool arguments; serverId selects this
		// server's URL and SRID in mapSchema.
		super(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue, handler, callbackHandler, layerCacheSize);
		this.serverId = serverId;
		this.mapServerType = mapServerType;
		this.mapRefSystem = mapRefSystem;
		this.mapSchema = mapSchema;
	}

	@Override
	protected void recycleProvider() {
		// wait for all clear tasks to be finished
        try {
        	// Chopping tasks replace clearLatch and count the old one down to zero, so await can
        	// return while a newer latch is still open. The loop re-reads the field until the
        	// current latch is zero. An interrupt ends the wait early and recycling goes ahead.
        	do{
        		this.clearLatch.await(); // wait for clear listener to countdown
        	}while(this.clearLatch.getCount()>0);
        } catch (InterruptedException e) {
        }
		super.recycleProvider();
	};
	
	@Override
	protected TreeMap<String, byte[]> getTilesFromDbCache(List<String> toGetFromDb){
		ARSDatabaseCache cacheDb = ARSDatabaseCache.getInstance();
		return cacheDb.getTilesArray(toGetFromDb, mapServerType);
	}
	
	@Override
	protected String getUrlMapType() {
		return mapServerType;
	}
	
	@Override
	public boolean addWorkerTask(UrlParser tileUrl) {
		if(isRecycled()){
			return false;
		}
		UrlParser baseTileUrl=tileUrl;
		UrlParser virtualTileUrl = null;
		
		UrlParser bigScaleUrl = tileUrl; // url for queue checking
		if(mapRefSystem.isVirtualScale(tileUrl.getZoom())){
			virtualTileUrl = tileUrl;
			baseTileUrl = getBaseTileUrl(tileUrl);
			bigScaleUrl = getFirstVirtualTileUrl(baseTileUrl, virtualTileUrl);
		}
		String taskUrl=bigScaleUrl.getUrlString();
		// A URL already queued is not scheduled again and false is returned.
		boolean taskWasAdded = putTaskIfNotInQueue(taskUrl);
		if(taskWasAdded){
			Runnable worker = new ARSWorkerTask(baseTileUrl, virtualTileUrl, taskUrl);
			execute(worker);
		}
		return taskWasAdded;
	}
	
	private UrlParser getBaseTileUrl(UrlParser virtualUrl){
		// Virtual levels sit above the last real server level. Example: max index 20 with 2
		// virtual levels gives base scale 18, and zoom 20 then gives baseSizeTimes 4.
		int baseScale = mapRefSystem.getMaxScaleIndex()-mapRefSystem.getVirtualLevels();
		int baseSizeTimes = (int)Math.pow(2, virtualUrl.getZoom()-baseScale);
		int baseX = calcBaseX(virtualUrl.getTileX(), baseSizeTimes);
		int baseY = calcBaseY(virtualUrl.getTileY(), baseSizeTimes);
		UrlParser baseTileParser = new UrlParser(virtualUrl.getMapType(), baseScale, baseX, baseY);
		return baseTileParser;
	}
	
	private UrlParser getFirstVirtualTileUrl(
			UrlParser baseUrl, UrlParser virtualUrl) {
		// Rounds the position down to the first virtual tile inside the same base tile. Example:
		// factor 4 maps X 13 to 12. All 16 siblings then share one queue key, so a base tile is
		// chopped only once at a time.
		int sizeFactor = (int)Math.pow(2, virtualUrl.getZoom()-baseUrl.getZoom());
		int newX = sizeFactor*(virtualUrl.getTileX() / sizeFactor);
		int newY = sizeFactor*(virtualUrl.getTileY() / sizeFactor);
		return virtualUrl.changeTilePosition(newX, newY);
	}

	private int calcBaseX(int xTile, int baseSize) {
		return xTile / baseSize;
	}

	private int calcBaseY(int yTile, int baseSize) {
		// When tiles are not vertically aligned, the base row is shifted by one. Example: Y 13
		// with size 4 gives 3 when aligned and 4 otherwise.
		return mapRefSystem.getVerticalTilesAlignment() 
				? yTile / baseSize 
				: yTile/baseSize+1;
	}

	/**
	 * Worker that downloads tile and adds to cache.
	 * The task url is removed from queue when work
	 * is finished, so downloading of the same tile
	 * will not happen twice at once.
	 */
	private class ARSWorkerTask implements Runnable {

		private UrlParser baseTileUrl;
		private UrlParser virtualTileUrl;
		private String taskUrl;

		public ARSWorkerTask(UrlParser baseTileUrl, UrlParser virtualTileUrl,
				String taskUrl){
			this.baseTileUrl = baseTileUrl;
			this.virtualTileUrl = virtualTileUrl;
			this.taskUrl = taskUrl;
		}
		
		@Override
		public void run() {
			try{
				if(isRecycled()){
					return;
				}
				ArrayList<String> tilesToRefresh = new ArrayList<String>();
				// In offline mode nothing is downloaded. The callback still fires so the tile is
				// re-read from whatever is cached.
				if(isOfflineMode()){
					if(isRecycled()){return;}
					incrementOfflineConnectionTries();
					sendCallbackUrlMessage(baseTileUrl.changeMapType("MAP").getUrlString());
				}else{
					Bitmap bmp = null;
					try{
						ARSDatabaseCache cacheDb = ARSDatabaseCache.getInstance();
						String baseUrl = baseTileUrl.getUrlString();
						if(virtualTileUrl!=null){
							// we have to download and transform tile before putting to cache
							if(cacheDb.isTileInDB(baseUrl)){
								bmp = cacheDb.getTileFromDB(baseUrl);
							}else{
								bmp = downloadTile(baseTileUrl);
							}
							if(bmp!=null){// put base fetched tile into cache and chop it
								tilesToRefresh = getVirtualTilesOrChop(baseUrl, bmp, cacheDb);
							}
						}else{ // normal processing of request
							bmp = downloadTile(baseTileUrl);
							if(bmp!=null && !isRecycled()){
								putBitmapInCache(baseUrl, bmp);
								// The check and the insert share one lock so two workers fetching
								// the same tile add it to the DB only once.
								synchronized(cacheDb.getCacheDbLock()){
									// synchronize on db to minimise risk of duplication in db
									if(cacheDb.isTileInDB(baseUrl)==false){
										cacheDb.addTileToDB(baseUrl, bmp);
									}
								}
							}
						}
					}finally{
						// The bitmap is released once the cache and DB writes are done. Callbacks
						// therefore carry only URLs, and listeners read tiles back from the cache.
						if(bmp!=null){bmp.recycle();}
					}
					
					// Send urls to refresh
					if(virtualTileUrl==null){
						sendCallbackUrlMessage(baseTileUrl.changeMapType("MAP").getUrlString());
					}else{
						for(String subUrl: tilesToRefresh){
							sendCallbackUrlMessage(subUrl);
						}
					}
				}
			}finally{
				// Runs on every path, including early returns and exceptions, so the queue key is
				// freed and the tile can be requested again.
				removeTask(taskUrl);
			}
		}

		private ArrayList<String> getVirtualTilesOrChop(String baseUrl,
				Bitmap baseBmp, ARSDatabaseCache cacheDb) {
			// put base tile to cache and DB
			putBitmapInCache(baseUrl, baseBmp);
			synchronized(cacheDb.getCacheDbLock()){
				// check if other thread was not fired at same base tile and put
				// it into DB already
				if(cacheDb.isTileInDB(baseUrl)==false){
					cacheDb.addTileToDB(baseUrl, baseBmp);
				}
			}
			// Increments clear latch so clearing is postponed until this
			// cropping is finished
			CountDownLatch prevLatch;
			// The new latch carries the old count plus one for this chop. It is swapped under
			// clearLatchLock so two chops cannot both read the same count.
			synchronized(ARSProvider.this.clearLatchLock){
				prevLatch=ARSProvider.this.clearLatch;
				ARSProvider.this.clearLatch = new CountDownLatch((int)prevLatch.getCount()+1);
			}
			// Releases anyone waiting on the old latch. recycleProvider then re-reads the field
			// and waits on the new one.
			while(prevLatch.getCount()>0){prevLatch.countDown();}
			//chop and putInCache and send messages to update
			try{
				return chopBitmap(cacheDb, baseBmp, baseTileUrl, virtualTileUrl);
	        } finally {
				// Counts down the current latch, not the one created above, because another chop
				// may have replaced it meanwhile. The count still balances because each swap
				// carries the pending count forward.
				synchronized(ARSProvider.this.clearLatchLock){
					ARSProvider.this.clearLatch.countDown();
		        }
			}
		}

		/**
		 * Chops base image in number of small images.
		 * @param cacheDb 
		 * @param mainBmp image to chop
		 * @param baseTileUrl 
		 * @param virtualTileUrl
		 * @return list of virtual tiles processed
		 */
		private ArrayList<String> chopBitmap(ARSDatabaseCache cacheDb, Bitmap mainBmp, UrlParser baseTileUrl, UrlParser virtualTileUrl) {
			// Example: virtual zoom 20 over base zoom 18 gives scaleSize 4. A 256 px base tile
			// gives cropSize 64 and yields 16 virtual tiles.
			int scaleSize = (int)Math.pow(2, virtualTileUrl.getZoom()-baseTileUrl.getZoom());
			int cropSize = mainBmp.getWidth()/scaleSize;
			ArrayList<String> tilesToRefresh = new ArrayList<String>();
			Rect srcRect = new Rect();
			// Each crop is scaled back up to the full base tile size, so virtual tiles keep the
			// normal tile dimensions.
			Rect dstRect = new Rect(0, 0, mainBmp.getWidth(), mainBmp.getHeight());
			for(int i=0;i<scaleSize;i++){// columns (left->right)
				int newX = baseTileUrl.getTileX()*scaleSize+i;
				for(int j=0;j<scaleSize;j++){// rows
					// virtual tile index counts from top while bitmap rows count from bottom
					int newY = baseTileUrl.getTileY()*scaleSize+(scaleSize-(j+1));
					UrlParser croppedTileUrl=virtualTileUrl.changeTilePosition(newX, newY);
					// Bitmap crop rect
					int srcLeft = i*cropSize;
					int srcTop = j*cropSize;
					int srcRight = srcLeft+cropSize;
					int srcBottom = srcTop+cropSize;
					srcRect.set(srcLeft, srcTop, srcRight, srcBottom);
					createVirtualTile(cacheDb, mainBmp, croppedTileUrl, virtualTileUrl, srcRect, dstRect);
					// add to refresh list, bitmap is up to date only after reading from cache async
					tilesToRefresh.add(croppedTileUrl.changeMapType("MAP").getUrlString());
				}
			}
			return tilesToRefresh;
		}

		private boolean createVirtualTile(ARSDatabaseCache cacheDb,
				Bitmap sourceBmp, UrlParser croppedUrl, UrlParser virtualUrl,
				Rect srcRect, Rect dstRect) {
			String cacheTileUrl=croppedUrl.changeMapType(mapServerType).getUrlString();
			// Returns false without drawing when the virtual tile is already stored. The lock is
			// released before drawing, so the insert below does not repeat the check.
			synchronized(cacheDb.getCacheDbLock()){
				if(cacheDb.isTileInDB(cacheTileUrl)){
					return false;
				}
			}
			TemporaryBitmapPool tempBmpPool = TemporaryBitmapPool.getInstance();
			// The pooled bitmap is always pushed back in finally, even if drawing or storing
			// throws.
			Bitmap bCrp=tempBmpPool.pullOrCreateBitmap(sourceBmp.getWidth(), sourceBmp.getHeight());
			try{
				Canvas canvas = new Canvas(bCrp);
				canvas.drawBitmap(sourceBmp, srcRect, dstRect, null);
				putBitmapInCache(cacheTileUrl, bCrp);
				synchronized(cacheDb.getCacheDbLock()){
					cacheDb.addTileToDB(cacheTileUrl, bCrp);
				}
			} finally {
				tempBmpPool.pushBitmap(bCrp);
			}
			return true;
		}

		
		/**
		 * Downloads tile using <code>fromUrl</code> method
		 * and retries it (if fail) at most <code>roundRobinLimit</code>
		 * times in total. Bitmap returned by this method wraps file returned
		 * in the last trial.
		 * 
		 * @param url encoded Url of tile to download
		 * @return bitmap wrapping downloaded file
		 */
		private Bitmap downloadTile(UrlParser url){
			BitmapDownloader bmpDownloader=new BitmapDownloader(CONNECTION_TIMEOUT_DEFAULT);
			bmpDownloader.setRecyclableParent(ARSProvider.this);
			if(isRecycled()){
				return null;
			}
			else{
				// At most MAX_DOWNLOAD_TRIALS_COUNT attempts are made. Null is returned when all
				// fail or the provider is recycled.
				final int roundRobinLimit = MAX_DOWNLOAD_TRIALS_COUNT;

				Bitmap bmp=null;
				String geoUrl = prepareGeoUrl(url);
				int trialNr=1;
				while(!isRecycled()){
					bmp = bmpDownloader.fromURL(geoUrl);
					if(bmp==null){
						trialNr++;
						if(trialNr>roundRobinLimit){
							return bmp;
						}
					}
					else{
						return bmp; // downloaded
					}
				}
				return bmp;
			}
		}
		
		private String prepareGeoUrl(UrlParser tileUrl){
			String geoURL=null;
			int index=-1;
			int mapCrs = mapSchema.getServerSrid(serverId);
			String serverUrl = mapSchema.getServerUrl(serverId);
			
			if (tileUrl.getMapType().equals("ARS_ORTO")){
				// index ends at the last layer whose maxRes is still at least the current
				// resolution, given that maxRes falls along the array. Example: resolution 10 in
				// TOPO matches 1600 and 25, so index is 1 (VMAP).
				for(int j=0;j<ORTO.maxRes.length;j++){
					if(ORTO.maxRes[j] >= mapRefSystem.getScaleResolution(tileUrl.getZoom())){
			 			index++;
			 		}
				}
				geoURL = serverUrl + "?service=" + ORTO.layers[index] + "&cs=EPSG" +mapCrs+ "&fileIDX=L" + String.valueOf(calculateLevel(tileUrl.getZoom(), ORTO.maxRes[index])) + "X" + String.valueOf(tileUrl.getTileX()) + "Y" + String.valueOf(tileUrl.getTileY()) + "." + ORTO.formats[index];
			}else if (tileUrl.getMapType().equals("ARS_VMAP")){
				for(int j=0;j<TOPO.maxRes.length;j++){
					if(TOPO.maxRes[j] >= mapRefSystem.getScaleResolution(tileUrl.getZoom())){
			 			index++;
			 		}
				}
				geoURL = serverUrl + "?service=" + TOPO.layers[index] + "&cs=EPSG" +mapCrs+ "&fileIDX=L" + String.valueOf(calculateLevel(tileUrl.getZoom(), TOPO.maxRes[index])) + "X" + String.valueOf(tileUrl.getTileX()) + "Y" + String.valueOf(tileUrl.getTileY()) + "." + TOPO.formats[index];
			}else if (tileUrl.getMapType().equals("ARS_TOPO")){
				for(int j=0;j<SKAN.maxRes.length;j++){
					if(SKAN.maxRes[j] >= mapRefSystem.getScaleResolution(tileUrl.getZoom())){
			 			index++;
			 		}
				}
				geoURL = serverUrl + "?service=" + SKAN.layers[index] + "&cs=EPSG" +mapCrs+ "&fileIDX=L" + calculateLevel(tileUrl.getZoom(), SKAN.maxRes[index]) + "X" + String.valueOf(tileUrl.getTileX()) + "Y" + String.valueOf(tileUrl.getTileY()) + "." + SKAN.formats[index];
			}else{
				throw new IllegalStateException(String.format("Unsupported map type: %s ", tileUrl.getMapType()));
			}
			
			return geoURL;
		}
		

		private int calculateLevel(int curRes, double maxRes){
			int level = 0;
			int i;
			// counts levels between current resolution and max. resolution of layer
			for(i=curRes;mapRefSystem.getScaleResolution(i) < maxRes; i--, level++){}
			return level;
		}
		
	};
		
	/**
	 * Class initializes parameters of tile provider
	 * and places them in classes named by layer id. 
	 */
	private static class SKAN{
		/**
		 * Request parameter value
		 */
		private static final String[] layers =  {
				 "RASTER_TOPO"
		 };
		/**
		 * Image formats for respective layers
		 */
		private static final String[] formats =  {
				 "jpg"
		 };
		
		/**
		 * Max. Resolution at that respective layer is still available(level of resolution)
		 */
		private static final double[] maxRes =  {
				 1600
		 };
	}
	
	/**
	 * Class initializes parameters of tile provider
	 * and places them in classes named by layer id. 
	 */
	private static class ORTO{
		/**
		 * Request parameter value
		 */
		private static final String[] layers =  {
				"ORTO_SAT", 
				"ORTOFOTO"
		 };
		/**
		 * Image formats for respective layers
		 */
		private static final String[] formats =  {
				 "jpg", 
				 "jpg"
		 };
		
		/**
		 * Max. Resolution at that respective layer is still available(level of resolution)
		 */
		private static final double[] maxRes =  {
				 1600, // small resolution
				 25 // big resolution
		 };
	}
	
	/**
	 * Class initializes parameters of tile provider
	 * and places them in classes named by layer id. 
	 */
	private static class TOPO{
		/**
		 * Request parameter value
		 */
		private static final String[] layers =  {
				 "BDO", 
				 "VMAP",
				 "TBD"
		 };
		/**
		 * Image formats for respective layers
		 */
		private static final String[] formats =  {
				 "png", 
				 "png",
				 "png"
		 };
		
		/**
		 * Max. Resolution at that respective layer is still available(level of resolution)
		 */
		private static final double[] maxRes =  {
				 1600, 
				 25,
				 3.125
		 };	
		
	}

}

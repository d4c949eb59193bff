/*
 * Fetches map tiles from WMS servers on a thread pool, either one GetMap request per tile or one
 * request per metatile that is then sliced into tiles. Tasks are deduplicated by URL through
 * putTaskIfNotInQueue before execution, and workers check isRecycled at several points so
 * recycling can stop them part way. Images go to the bitmap cache and the WMSDatabaseCache under a
 * map meta id derived from the server's layers, styles and SRID, and finished tiles are announced
 * through sendCallbackUrlMessage. A latch shared by metatile workers and recycleProvider makes
 * recycling wait for slicing in progress.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.graphics.BitmapDownloader;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapViewSettings;

public class WMSProvider extends BaseTileProvider {
	static final boolean DEBUG = false;
	
	private static final int CONNECTION_TIMEOUT_DEFAULT = 12000; //12 secs
	/**
	 * Total attempts per download, including the first; the do-while loops stop at the first
	 * non-null bitmap.
	 */
	private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2; //2 trials

	private final String mapServerType;
	private final int serverId;
	private MapSchema mapSchema;
	private final MapReferenceSystem mapRefSys;
	private final int tileSize;
	/**
	 * Fixed at construction, or -1 if no schema was given; used for database lookups in
	 * getTilesFromDbCache, while workers recompute their own id from the current schema.
	 */
	private final int mapMetaId; 
	
	public WMSProvider(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, MapSchema mapSchema, 
			MapViewSettings mapViewSettings, 
			RejectedExecutionHandler handler,
			TileProviderCallbackHandler callbackHandler, 
			String mapServerType, int mapId, int serverId, int layerCacheSize) {
		
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				handler, callbackHandler, layerCacheSize);
		this.mapServerType = mapServerType;
		this.mapSchema = mapSchema;
		this.mapRefSys = mapViewSettings.getMapReferenceSystem();
		this.tileSize  = mapViewSettings.tileSize;
		// Must follow the mapSchema assignment, because getMapMetaID reads that field and returns
		// -1 when it is null.
		this.mapMetaId = getMapMetaID(serverId, mapId);
		this.serverId = serverId;
	}
	
	// Do not straight clear variables! trying to clear variables is done after 
	// request completion so no null pointer exceptions will occur.
	private CountDownLatch clearLatch = new CountDownLatch(0);
	/**
	 * Guards replacing and counting down clearLatch; the field itself is reassigned, so
	 * recycleProvider reads whichever latch is current on each pass.
	 */
	private final Object clearLatchLock = new Object();
	
	@Override
	protected void recycleProvider() {
		super.recycleProvider();
		
		// Awaits the current latch and repeats while the field then holds a latch with a nonzero
		// count, since a metatile worker may have swapped in a new one. An interrupt ends the wait
		// and the schema is still cleared.
		try {
			do {
				clearLatch.await();
			} while (clearLatch.getCount() > 0);
		} 
		catch (InterruptedException e) 
		{}
		
		// Cleared only after the wait; WMSWorkerTask copies the field to a local and returns when
		// it finds null.
		mapSchema = null;
	}

	@Override
	protected boolean addWorkerTask(UrlParser tileUrl) {

		// Returns false when recycled or when the same URL string is already registered; only a
		// newly registered URL gets a worker.
		if(isRecycled())
			return false;
		
		boolean hasBeenAdded = false;
		
		// 1. Check if there is the same url in work queue:
		hasBeenAdded = putTaskIfNotInQueue(tileUrl.getUrlString());
		
		if(hasBeenAdded) {
			execute(new WMSWorkerTask(tileUrl));
		}
		
		return hasBeenAdded;
	}
	
	/**
	 * Queues one download per metatile rather than per tile. The deduplication key appends the
	 * server id, so the same metatile from different servers is queued separately. Example:
	 * metaTileSize 4 and tile (9, 6) give metatile (2, 1).
	 */
	void addUntiledTask(UrlParser parser, int serverID, int metaTileSize){
		UrlParser untiledUrl = parser.changeTilePosition(
				metaTileOfTileX(parser.getTileX(), metaTileSize),
				metaTileOfTileY(parser.getTileY(), metaTileSize));
		String tileUrl = untiledUrl.getUrlString() + "/" + String.valueOf(serverID);

		boolean hasBeenAdded = false;
		hasBeenAdded = putTaskIfNotInQueue(tileUrl);
		
		if(hasBeenAdded) 
			execute(new WMSWorkerTaskUntiled(untiledUrl, serverID, metaTileSize));
	}

	private int metaTileOfTileX(int x, int metaTileSize) {
		return x / metaTileSize;
	}

	/**
	 * Integer division truncates toward zero; without vertical alignment the result is shifted up
	 * by one, e.g. y 6 with size 4 gives 2 instead of 1.
	 */
	private int metaTileOfTileY(int y, int metaTileSize) {
		int metaY = y / metaTileSize;
		if (!mapRefSys.getVerticalTilesAlignment())
			metaY++;
		return metaY;
	}

	/**
	 * Returns the id WMSDatabaseCache assigns to this combination of map, SRID, layers and styles.
	 */
	private int getMapMetaID(int serverID, int mapID) {
		int mapCrs;
		
		if(mapSchema == null)
			return -1;		
		
		String layers = mapSchema.getWMSLayersString(serverID);
		String styles = mapSchema.getWMSStylesString(serverID);					
		mapCrs = mapSchema.getServerSrid(serverID);
		
		return WMSDatabaseCache.getInstance().getMapMeta(mapID, mapCrs, layers, styles);
	}
	
	@Override
	protected TreeMap<String, byte[]> getTilesFromDbCache(List<String> toGetFromDb) {
		WMSDatabaseCache cacheDb = WMSDatabaseCache.getInstance();
		TreeMap<String, byte[]> arrays = cacheDb.getTilesArray(toGetFromDb, mapMetaId);
		return arrays;
	}
	
	@Override
	protected String getUrlMapType() {
		return mapServerType;
	}

	/**
	 * Downloads a single tile of tileSize pixels square, or in offline mode only reports its URL.
	 */
	class WMSWorkerTask implements Runnable {

		private final UrlParser tileUrl;

		public WMSWorkerTask(UrlParser tileUrl) {
			this.tileUrl = tileUrl;
		}

		@Override
		public void run() {
			if (isRecycled())
				return;
			
			Bitmap bmp;
			String url = tileUrl.getUrlString();
			// Local copy so that recycleProvider setting the field to null cannot fail the later
			// calls after this check.
			final MapSchema schema = mapSchema;
			if (schema == null)
				return;
			String layers = schema.getWMSLayersString(serverId);
			String styles = schema.getWMSStylesString(serverId);
			int mapCrs = schema.getServerSrid(serverId);
			// Recomputed from the live schema rather than taken from mapMetaId, so the tile is
			// stored under the current schema's map id.
			int mapMetaID = WMSDatabaseCache.getInstance().getMapMeta(schema.getMapID(), mapCrs, layers, styles);
			
			// check if we are in offline mode
			// send url with tile_type set to "MAP" if it is available
			if (isOfflineMode()) {
				if (isRecycled())
					return;

				// Offline: nothing is downloaded; the try is counted and the tile's URL with map
				// type MAP is reported.
				incrementOfflineConnectionTries();
				sendCallbackUrlMessage(tileUrl.changeMapType("MAP").getUrlString());
			}
			// no - so we can try download the tile
			else {
				
				if (isRecycled())
					return;
				
				String serverUrl = schema.getServerUrl(serverId);
				// WMS 1.1.1 GetMap for a transparent PNG; the slash in the format and the colon in
				// the EPSG code are percent-encoded.
				String geoUrl = serverUrl + 
						  "?" +
						  "TRANSPARENT=TRUE&" +
						  "FORMAT=image%2Fpng&" +
						  "EXCEPTIONS=&" +
						  "SERVICE=WMS&"+
						  "VERSION=1.1.1&" +
						  "REQUEST=GetMap&"+
						  "STYLES="+ styles + "&" +
						  "LAYERS="+ layers + "&" + 
						  "SRS=EPSG%3A" + mapCrs + "&" +
						  "BBOX="+ calculateBBOXStringOfTile(tileUrl) + "&" +
						  "WIDTH=" + String.valueOf(tileSize) + "&" +
						  "HEIGHT=" + String.valueOf(tileSize);
				
				
				BitmapDownloader bmpDownloader = new BitmapDownloader(CONNECTION_TIMEOUT_DEFAULT);
				bmpDownloader.setRecyclableParent(WMSProvider.this); // required by instant recycling

				int trialNr = 1;
				
				// try to download bitmap - maximum 2 times
				do {
					bmp = bmpDownloader.fromURL(geoUrl);
				} while (bmp == null && (++trialNr <= MAX_DOWNLOAD_TRIALS_COUNT));
		
				// The outer finally runs on every path, including the return after caching, so the
				// task is removed and a callback sent whether or not the download worked; the
				// inner finally recycles the bitmap after it has been cached and written to the
				// database.
				try
				{
					if (bmp != null) {
						try 
						{
							if (!isRecycled())
							{
								putBitmapInCache(tileUrl.changeMapType("MAP").getUrlString(), bmp);
								
								WMSDatabaseCache.getInstance()
								.addTileToDB(url, mapMetaID, bmp);
								return;
							}
						}
						finally 
						{
							bmp.recycle();
						}
					}
				}
				finally
				{
					removeTask(url);
					sendCallbackUrlMessage(tileUrl.changeMapType("MAP").getUrlString());
				}

			} // end else from if(offlineMode)
			// remove task
			removeTask(url);

		}

		/**
		 * One tile spans tileSize times the zoom's resolution in map units. Example: tileSize 256,
		 * resolution 2, tile x 3 and full-extent minX -1000 give minX 536 and maxX 1048. With
		 * vertical alignment minY is tileY times the span; otherwise tileY is negated and the
		 * full-extent minY subtracted.
		 */
		private String calculateBBOXStringOfTile(UrlParser parser) {
			int zoom = parser.getZoom();
			double scale = mapRefSys.getScaleResolution(zoom);
			double tileSize2 = tileSize * scale;
			double tminX, tminY, tmaxX, tmaxY;
			if (mapRefSys.getVerticalTilesAlignment())
				tminY = parser.getTileY() * tileSize * mapRefSys.getScaleResolution(tileUrl.getZoom());
			else
				tminY = parser.getTileY() * -1 * tileSize	* mapRefSys.getScaleResolution(tileUrl.getZoom()) 
				 - mapRefSys.getFullExtent().getMinY();

			tminX = parser.getTileX() * tileSize * mapRefSys.getScaleResolution(tileUrl.getZoom())
					+ mapRefSys.getFullExtent().getMinX();

			tmaxX = tminX + tileSize2;
			tmaxY = tminY + tileSize2;

			// Ordered minX,minY,maxX,maxY as the WMS 1.1.1 BBOX parameter expects.
			return String.valueOf(tminX) + "," + String.valueOf(tminY) + ","
					+ String.valueOf(tmaxX) + "," + String.valueOf(tmaxY);
		}
	}

	/**
	 * Downloads one metatile of metaTileSize by metaTileSize tiles in a single request and slices
	 * it; tileUrl holds the metatile position, not a tile position.
	 */
	class WMSWorkerTaskUntiled implements Runnable {
		
		private final UrlParser tileUrl;
		private final int id;
		private final int metaTileSize;

		public WMSWorkerTaskUntiled(UrlParser tileUrl, int serverID, int metaTileSize){
			this.tileUrl = tileUrl;
			id = serverID;
			this.metaTileSize = metaTileSize;
		}

		@Override
		public void run() {
			
			if (isRecycled())
				return;
			
			Bitmap bmp;
			String layers = mapSchema.getWMSLayersString(id);
			String styles = mapSchema.getWMSStylesString(id);					
			int mapCrs = mapSchema.getServerSrid(id);		
			int mapMetaID = WMSDatabaseCache.getInstance().getMapMeta(mapSchema.getMapID(), mapCrs, layers, styles);					
	
			//check if we are not on offline mode and first tile of metatile is not in database
			String url = tileUrl.getUrlString() + "/" + String.valueOf(id);
			// Only the tile at offset (0, 0) is checked, as a marker for the whole metatile.
			String cacheUrl = getUrlStringForTileInMetatile(tileUrl, 0, 0);
			
			// metatile already cached or offline mode: notify about every tile of the metatile
			if (WMSDatabaseCache.getInstance().isTileInDB(cacheUrl,mapMetaID) || isOfflineMode()){
				
				if (isRecycled())
					return;

				incrementOfflineConnectionTries();
				
				// Reports each of the metaTileSize squared tile URLs, e.g. 16 callbacks for size
				// 4.
				removeTask(url);
				for (int i=0; i < metaTileSize; i++)
					for (int j=0; j < metaTileSize; j++) {
						String tUrl = getUrlStringForTileInMetatile(tileUrl, i, j);
						sendCallbackUrlMessage(tUrl);
					}	
				
			} else {
				if (isRecycled())
					return;

				MapExtent BBOX = calculateExtentOfMetaTile(tileUrl, metaTileSize);
				String serverUrl = mapSchema.getServerUrl(id);
				// The image is tileSize times metaTileSize pixels square, e.g. 1024 for 256-pixel
				// tiles and size 4.
				String geoURL = serverUrl + 
						  "?" +
						  "TRANSPARENT=TRUE&" +
						  "FORMAT=image%2Fpng&" +
						  "EXCEPTIONS=&" +
						  "SERVICE=WMS&"+
						  "VERSION=1.1.1&" +
						  "REQUEST=GetMap&"+
						  "STYLES="+ styles + "&" +
						  "LAYERS="+ layers + "&" +
						  "SRS=EPSG%3A" + mapCrs + "&" + 
						  "BBOX="+ BBOX.toUrlString() + "&" +
						  "WIDTH=" + String.valueOf(tileSize * metaTileSize) + "&" +
						  "HEIGHT=" + String.valueOf(tileSize * metaTileSize);
				
				BitmapDownloader bmpDownloader = new BitmapDownloader(CONNECTION_TIMEOUT_DEFAULT);
				bmpDownloader.setRecyclableParent(WMSProvider.this); // required by instant recycling

				int trialNumber = 1;
				
				// try to download bitmap - maximum 2 times
				do {
					bmp = bmpDownloader.fromURL(geoURL);
				} while (bmp == null && (++trialNumber <= MAX_DOWNLOAD_TRIALS_COUNT));
		
				if (bmp != null) {
					try 
					{
						if (!isRecycled())
						{
							removeTask(url);
							
							// cancel previous calls
							final CountDownLatch prevLatch;
							// Installs a latch whose count is one above the old count, then drains
							// the old one, so a recycleProvider blocked on it wakes, rereads the
							// field and waits on the new latch. Example: old count 1 with another
							// slicer running gives count 2; each slicer counts down the
							// then-current latch when done, bringing it to 0.
							synchronized (clearLatchLock)
							{
								prevLatch = clearLatch;
								clearLatch = new CountDownLatch((int)clearLatch.getCount() + 1);	
							}
							try
							{
								while (prevLatch.getCount() > 0)
									prevLatch.countDown();
								
								// Perform affective work here
								sliceBitmapAndStoreInCache(tileUrl, mapMetaID, bmp);
							}
							finally
							{
								synchronized (clearLatchLock)
								{
									// Counts down whichever latch is current at finish, which may
									// have been installed by a later worker.
									clearLatch.countDown();
								}
							}
							return;
						}
					}
					finally 
					{
						bmp.recycle();
					}
				}
			}
			// Reached when the download failed or the provider was recycled; unlike the tiled
			// worker, no callback is sent here.
			removeTask(url);
		}
		
		/**
		 * Cuts cell (i, j) at pixel offset (i*tileSize, j*tileSize), stores it and reports its
		 * URL, stopping before the next cell once recycled.
		 */
		private void sliceBitmapAndStoreInCache(UrlParser inParser, int mapMetaID, Bitmap bmp) {
			
			for(int i = 0; i < metaTileSize; i++)
				for(int j = 0; j < metaTileSize; j++)
				{
					if(isRecycled())
						return;
					
					String urlString = getUrlStringForTileInMetatile(inParser, i, j);
					Bitmap croppedBitmap = Bitmap.createBitmap(bmp, 
							i*tileSize, 
							j*tileSize, 
							tileSize, 
							tileSize);
					try {
						WMSDatabaseCache.getInstance().addTileToDB(urlString, mapMetaID, croppedBitmap);
						sendCallbackUrlMessage(urlString);
					}
					finally
					{
						croppedBitmap.recycle();
					}
				}
		}

		/**
		 * Image row j counts down from the top. With vertical alignment it maps to tile y
		 * metaY*size + size-1-j, e.g. size 4, metaY 2, j 0 gives 11; otherwise to metaY*size + j -
		 * size, giving 4.
		 */
		private String getUrlStringForTileInMetatile(UrlParser inParser, int i, int j) {
			UrlParser outParser;
			if(mapRefSys.getVerticalTilesAlignment())
				outParser = tileUrl.changeTilePosition(inParser.getTileX()*metaTileSize + i, inParser.getTileY()*metaTileSize + (metaTileSize-(j+1)));
			else
				outParser = tileUrl.changeTilePosition(inParser.getTileX()*metaTileSize + i, inParser.getTileY()*metaTileSize + (j-metaTileSize));
			return outParser.getUrlString();
		}
		
		/**
		 * Same arithmetic as the single-tile BBOX, with the span multiplied by metaTileSize.
		 */
		private MapExtent calculateExtentOfMetaTile(UrlParser urlParser, int metaTileSize){
			MapExtent metaTileExtent = new MapExtent();
			int metaX = urlParser.getTileX();
			int metaY = urlParser.getTileY();
			if(mapRefSys.getVerticalTilesAlignment())
				metaTileExtent.setMinY((tileSize * metaY) * metaTileSize * mapRefSys.getScaleResolution(tileUrl.getZoom()));
			else
				metaTileExtent.setMinY(metaY * -1 * tileSize * metaTileSize * mapRefSys.getScaleResolution(tileUrl.getZoom()) - 
				 mapRefSys.getFullExtent().getMinY());
			metaTileExtent.setMinX(tileSize * metaX * metaTileSize * mapRefSys.getScaleResolution(tileUrl.getZoom())
					+ mapRefSys.getFullExtent().getMinX());

			metaTileExtent.setMaxX(metaTileExtent.getMinX() + tileSize * metaTileSize * mapRefSys.getScaleResolution(tileUrl.getZoom()));
			metaTileExtent.setMaxY(metaTileExtent.getMinY() + tileSize * metaTileSize * mapRefSys.getScaleResolution(tileUrl.getZoom()));
			return metaTileExtent;
		}
		
	}
	

}

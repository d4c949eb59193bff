/*
 * Renders AML vector layers into square meta tiles, cuts each one into map tiles, and hands those
 * tiles to the memory cache, the AML database cache and the callback handler. addWorkerTask turns
 * a tile URL into its meta-tile extent, queues at most one AMLWorkerTask per extent key, and runs
 * it on the inherited thread pool. A worker either reports tiles already stored in the database,
 * or draws, chops and stores them. Workers and recycleProvider share clearLatch, so that recycling
 * waits while any worker is chopping.
 */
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

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapViewSettings;

public class AMLProvider extends BaseTileProvider {
	static final boolean DEBUG = false;	
	
	/**
	 * Database key for this map's layer and style combination; -1 when there was no schema. Tile
	 * lookups and stores use it.
	 */
	private final int mapMetaId;
	private MapSchema mapSchema;
	private MapViewSettings mapViewSettings;
	private float xdpi;
	private int metaTileSize;
	/**
	 * Starts at count zero, so recycleProvider does not block when no worker has ever chopped.
	 */
	private CountDownLatch clearLatch = new CountDownLatch(0);
	private final Object clearLatchLock = new Object();	
		
	public AMLProvider(int corePoolSize, int maximumPoolSize, 
			long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, 
			RejectedExecutionHandler handler, MapSchema mapSchema, 
			MapViewSettings mapViewSettings, TileProviderCallbackHandler callbackHandler,
			int mapID, int layerCacheSize) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, callbackHandler, layerCacheSize);
		this.mapSchema = mapSchema;
		this.mapViewSettings = mapViewSettings;
		this.metaTileSize = mapViewSettings.metaTileSize;
		this.xdpi = mapViewSettings.xdpi;
		// Runs after mapSchema is assigned, because getMapMetaID reads that field.
		this.mapMetaId = getMapMetaID(mapID);		
	}	

	/**
	 * Looks up the map meta row by map id, SRID, layers string and styles string, so a change to
	 * any of these gives a different key.
	 */
	private int getMapMetaID(int mapID){
		final int mapMetaId;
		if(mapSchema == null){
			mapMetaId = -1;
		}else{
			final String layers = mapSchema.getAMLLayersString();
			final String styles = mapSchema.getAMLStylesString();
			final int mapCrs = mapSchema.getMapSrid();			
			final AMLDatabaseCache cacheDb = AMLDatabaseCache.getInstance();
			mapMetaId = cacheDb.getMapMeta(mapID, mapCrs, layers, styles);
		}
		return mapMetaId;
	}
	
	@Override
	protected TreeMap<String, byte[]> getTilesFromDbCache(
			List<String> toGetFromDb) {
		final TreeMap<String, byte[]> tilesArray;
		// Returns null, rather than an empty map, when there is no schema or the default AML layer
		// is hidden.
		if(mapSchema != null && mapSchema.isDefaultAMLVisible())
		{
			final AMLDatabaseCache cacheDb = AMLDatabaseCache.getInstance();
			tilesArray = cacheDb.getTilesArray(toGetFromDb, this.mapMetaId);		
		}else{
			tilesArray = null;
		}
		return tilesArray;
	}

	@Override
	protected void recycleProvider(){
		// Wait until no worker is chopping a meta tile
		try {
			// A chopping worker can swap in a new latch and drain the old one, which wakes this
			// wait. Re-reading clearLatch then makes this loop wait on the newer latch until its
			// count is zero.
			do{
				clearLatch.await();
			}while(clearLatch.getCount() > 0); 
		} catch (InterruptedException e) {
		}
		
		super.recycleProvider();
		this.mapViewSettings = null;
		this.mapSchema = null;		
	}
	
	@Override
	public boolean addWorkerTask(UrlParser tileUrl){
		if(isRecycled()){			
			return false;
		}
		// Each tile inside one meta tile maps to the same extent string, so requests for
		// neighbouring tiles add only one task.
		MapExtent extent = mapViewSettings.calculateExtentOfMetaTile(tileUrl);
		final String extentUrl = extent.toUrlString();
		boolean addedToQueue = putTaskIfNotInQueue(extentUrl);
		if(addedToQueue){
			execute(new AMLWorkerTask(tileUrl, extent));
		}
		
		return addedToQueue;
	}
	
	@Override
	protected String getUrlMapType() {
		return "AML";
	}

	class AMLWorkerTask implements Runnable {
		private UrlParser tileUrl;
		private MapExtent extent;
		private final List<MapLayer> geoLayers;
		private final boolean isDefaultAMLVisible;
		private int mapSrid;
		private final MapViewSettings mapViewSettings;

		public AMLWorkerTask(UrlParser tileUrl, MapExtent extent) {
			this.tileUrl = tileUrl;
			this.extent = extent;
			// Schema values and the view settings are captured at construction, because
			// recycleProvider later nulls mapSchema and mapViewSettings.
			this.isDefaultAMLVisible = mapSchema.isDefaultAMLVisible();
			this.geoLayers = mapSchema.getVisibleAmlVectorGeometries();
			this.mapSrid = mapSchema.getMapSrid();
			this.mapViewSettings = AMLProvider.this.mapViewSettings;
		}
		
		@Override
		public void run() {			
			try{
				// isRecycled is checked again between stages, so a worker stops early after the
				// provider is recycled.
				if (isRecycled())
					return;
				
				boolean hasBitmapInDB = false;
				
				if (isDefaultAMLVisible) {
					String tileUrlString = tileUrl.getUrlString();
					AMLDatabaseCache cacheDb = AMLDatabaseCache.getInstance();
					hasBitmapInDB = cacheDb.isTileInDB(tileUrlString, mapMetaId);
					
					if (hasBitmapInDB) {
						if (isRecycled()) 
							return;
						
						for (int i = 0; i < metaTileSize; i++) {
							for (int j = 0; j < metaTileSize; j++) {
								// Sends a callback for all metaTileSize² tile URLs under the "MAP"
								// type. The row is inverted: with metaTileSize 2, j = 0 gives row
								// offset 1.
								final String mapTileUrlString = tileUrl
										.changeTilePosition(mapViewSettings.metaTileOfTileX(tileUrl.getTileX()) * metaTileSize + i,
												mapViewSettings.metaTileOfTileY(tileUrl.getTileY()) * metaTileSize + (metaTileSize - j - 1))
										.changeMapType("MAP")
										.getUrlString();
								sendCallbackUrlMessage(mapTileUrlString);
							}
						}						
					}
				}

				if (!hasBitmapInDB){					
					if (isRecycled()) 
						return;
											
					final int tileSize = mapViewSettings.tileSize;
					// For example, a tileSize of 256 and a metaTileSize of 2 give a 512×512 meta
					// bitmap.
					int metaBmpSize = tileSize * metaTileSize;
					
					AMLTileRenderer tileRenderer = new AMLTileRenderer();
					TemporaryBitmapPool tempBmpPool = TemporaryBitmapPool.getInstance();
					Bitmap bmpTile = tempBmpPool.pullOrCreateBitmap(metaBmpSize, metaBmpSize);
					try{					
						tileRenderer.drawGeoOnBitmap(bmpTile, extent, xdpi, mapSrid, geoLayers);
						if (isRecycled()) 
							return;
						
						// Each chopping worker swaps in a new latch whose count is the old count
						// plus one. The read of clearLatch and the swap happen together under
						// clearLatchLock.
						CountDownLatch prevLatch;
						synchronized (clearLatchLock) {
							prevLatch = clearLatch;
							// Example: one worker is already chopping, so the count is 1. A second
							// worker installs a latch of 2 and drains the old one. Each worker's
							// finally block counts down the current latch, and recycling resumes
							// at 0.
							clearLatch = new CountDownLatch((int)prevLatch.getCount() + 1);
						}
						while(prevLatch.getCount() > 0){
							prevLatch.countDown();
						}
								
						
						ArrayList<String> tilesToInvalidate;
						
						try {	
						
							tilesToInvalidate = chopMetaTile(tempBmpPool, bmpTile, tileSize);
						
						} finally {					
													
							synchronized(clearLatchLock){
								clearLatch.countDown();	
							}	
						}
										
						// Callbacks are sent only after the countdown, so recycling is no longer
						// held up by message delivery.
						for(String s : tilesToInvalidate){
							sendCallbackUrlMessage(s);
						}
					} finally{
						if(bmpTile != null)
							tempBmpPool.pushBitmap(bmpTile);
					}
				}
			}finally{
				// Runs on every exit path, including the early returns. This frees the extent key
				// so that the same meta tile can be queued again.
				removeTask(extent.toUrlString());
			}
		}

		private ArrayList<String> chopMetaTile(TemporaryBitmapPool tempBmpPool,
				Bitmap metaTile, int tileSize) {
			
			ArrayList<String> tilesToInvalidate = new ArrayList<String>();
			
			Rect srcRect = new Rect();
			// The destination is always the full chopped tile. The source rectangle moves in steps
			// of tileSize: split_i = 1 and split_j = 0 give (256, 0, 512, 256) for a tileSize of
			// 256.
			Rect dstRect = new Rect(0,0,tileSize,tileSize);
			for (int split_i = 0; split_i < metaTileSize; split_i++) {	
				
				for (int split_j = 0; split_j < metaTileSize; split_j++) {
					Bitmap choppedBmp = tempBmpPool.pullOrCreateBitmap(tileSize, tileSize);
					try{
						Canvas tileCanvas = new Canvas(choppedBmp);
						if (metaTileSize != 1) {
							int tileLeft = split_i * tileSize;
							int tileTop = split_j * tileSize;
							srcRect.set(tileLeft, tileTop, tileLeft + tileSize, tileTop + tileSize);	
							
							tileCanvas.drawBitmap(metaTile, srcRect, dstRect, null);
						} else
							tileCanvas.drawBitmap(metaTile, 0, 0, null);

						final UrlParser amlTileUrl;
						
						// Vertical alignment flips the row, so split_j = 0 of 2 gives offset 1.
						// Otherwise the row offset is split_j − metaTileSize, which gives −2 and
						// −1 for metaTileSize 2.
						if(mapViewSettings.getMapReferenceSystem().getVerticalTilesAlignment()){
							amlTileUrl = tileUrl.changeTilePosition(mapViewSettings.metaTileOfTileX(tileUrl.getTileX()) * metaTileSize + split_i,
									mapViewSettings.metaTileOfTileY(tileUrl.getTileY()) * metaTileSize + (metaTileSize - split_j - 1));
						}else{
							amlTileUrl = tileUrl.changeTilePosition(mapViewSettings.metaTileOfTileX(tileUrl.getTileX()) * metaTileSize + split_i,
									mapViewSettings.metaTileOfTileY(tileUrl.getTileY()) * metaTileSize + (split_j - metaTileSize));
						}
						
						final String mapTileUrlString = amlTileUrl 
								.changeMapType("MAP")
								.getUrlString();
						
						// The memory cache key uses the "MAP" type, while the database key keeps
						// the URL's own type.
						putBitmapInCache(mapTileUrlString, choppedBmp);
						tilesToInvalidate.add(mapTileUrlString);
					
						if (isDefaultAMLVisible) {
							AMLDatabaseCache cacheDb = AMLDatabaseCache.getInstance();
							cacheDb.addTileToDB(amlTileUrl.getUrlString(), mapMetaId, choppedBmp);
						}
						
					} finally {
						// The chopped bitmap goes back to the pool even when caching or the
						// database write throws.
						tempBmpPool.pushBitmap(choppedBmp);
					}
				}
			}	
			
			return tilesToInvalidate;
		}
	}
}

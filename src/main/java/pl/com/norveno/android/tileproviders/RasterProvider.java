/*
 * Tile provider backed by a raster database that is opened from the configured raster path at
 * construction and closed by recycleProvider. addWorkerTask converts each tile URL to its map
 * extent and uses the extent's URL string as the pending-task key, so requests that share an
 * extent run once. Each RasterWorkerTask writes a one-byte marker under the tile's MAP URL and
 * then frees the extent key.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import dorvoza.RasterDatabase;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class RasterProvider extends BaseTileProvider {

    private final MapViewSettings mapViewSettings;
    private final RasterDatabase db;

    protected RasterProvider(int corePoolSize, int maximumPoolSize, long keepAliveTime, 
                TimeUnit unit, 
                BlockingQueue<Runnable> workQueue, 
                RejectedExecutionHandler handler, 
                MapViewSettings mapViewSettings, 
                TileProviderCallbackHandler callbackHandler, int layerCacheSize) {
        
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, callbackHandler, layerCacheSize);

        this.mapViewSettings = mapViewSettings;
        this.db = new dorvoza.RasterDatabase();
        try {
            // open read-only
            db.open(AppProperties.getInstance().getRasterDbPath(), 1);

        } catch (dorvoza.Exception e) {
            // A failed open becomes an unchecked IllegalStateException, so construction fails
            // rather than yielding a provider without a database.
            throw new IllegalStateException("Cannot initialize RasterProvider due to database connection error");
        } 
    }

    @Override
    protected boolean addWorkerTask(UrlParser tileUrl) {
        MapExtent extent = mapViewSettings.calculateExtentOfTile(tileUrl.getUrlString());

        String extentUrl = extent.toUrlString();
        // When the extent key is already pending, false is returned and no second task is
        // submitted.
        boolean result = putTaskIfNotInQueue(extentUrl);

        if(result) {
            execute(new RasterWorkerTask(tileUrl, extent));
        }
        return result;
    }

    @Override
    protected String getUrlMapType() {
        return "RASTER";
    }

    @Override
    protected void recycleProvider() {
        super.recycleProvider();
        try {
            db.close();
        } catch (dorvoza.Exception e) {
            // A close failure is logged and otherwise ignored, so recycleProvider does not throw
            // because of it.
            Log.e(tag, "Cannot close database connection");
        }
    }
    
    class RasterWorkerTask implements Runnable {
        private UrlParser tileUrl;
        private MapExtent extent;

        public RasterWorkerTask(UrlParser tileUrl, MapExtent extent) {
            this.tileUrl = tileUrl;
            this.extent = extent;
        }

        @Override
        public void run() {
            if(isRecycled()) {
                return;
            }

            int tileSize = mapViewSettings.tileSize;

            boolean renderFromRaster = false;            

            byte[] rasterData = null;

            if(isRecycled()) {
                return;
            }

            String mapUrlString = tileUrl.changeMapType("MAP").getUrlString();
            
            if (renderFromRaster) {
                Bitmap bmpTile = BitmapFactory.decodeByteArray(rasterData, 0, rasterData.length);
                putBitmapInCache(mapUrlString, bmpTile);
                sendCallbackUrlMessage(mapUrlString);

                if(bmpTile != null) {
                    bmpTile.recycle();
                }
             
            } else {
                // The same one-byte empty-tile marker MeasurementProvider stores when it has
                // nothing to draw; no callback message is sent on this path.
                putByteArrayInCache(mapUrlString, new byte[]{0});
            }

            // tasks are queued under the extent url
            removeTask(extent.toUrlString());
        }
    }
}

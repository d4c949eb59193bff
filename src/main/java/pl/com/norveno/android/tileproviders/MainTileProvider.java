/*
 * Combines several layer-specific tile providers into one map tile source. The constructor builds
 * a sub-provider for each server entry of the map schema. Each sub-provider gets its own small
 * thread pool and the same callback handler. Tile requests are queued here first and then
 * forwarded to every sub-provider. When a sub-provider reports back, a worker stacks the cached
 * layer bitmaps in server-list order onto a white pooled bitmap and stores the result in a
 * process-wide LRU bitmap cache. Pause, resume, cancel, cache clearing, offline mode and recycling
 * are all passed on from this object to the sub-providers.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapschema.MapServer;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public class MainTileProvider extends BaseTileProvider {

    final static String TAG = MainTileProvider.class.getSimpleName();
    final static boolean DEBUG = false;

    /**
     * Static, so every MainTileProvider shares one cache; composed tiles are read and written here
     * while holding the provider's synchronization lock.
     */
    private static BitmapLruCache bitmapCacheInstance = BitmapLruCache.getInstance();

    private final MapSchema mapSchema;
    private MapViewSettings mapViewSettings;
    /**
     * Each typed field holds the last provider built for its server type; the worker reads these
     * fields and ends its run early when the one it needs is null.
     */
    private ARSProvider arsProvider; // arcreader tile provider
    private AMLProvider amlProvider; // aml from rws tile provider
    private WMSProvider wmsProvider; // WMS tile provider
    private RasterProvider rasterProvider;
    private OSMProvider osmProvider; // OSM tile provider
    private MeasurementProvider measureProvider; // measurements tile provider

    private List<MapServer> serverList;
    /**
     * Sub-providers in construction order. A server type listed twice gives two entries here, but
     * only the later one stays in its typed field.
     */
    private ArrayList<BaseTileProvider> tileProviders;

    public MainTileProvider(int corePoolSize, int maxPoolSize, long keepAlive,
            TimeUnit timeUnit, BlockingQueue<Runnable> queueType,
            RejectedExecutionHandler handlerType, MapSchema mapSchema,
            MapViewSettings mapViewSettings,
            TileProviderCallbackHandler tileProviderCallback) {
        super(corePoolSize, maxPoolSize, keepAlive, timeUnit, queueType, handlerType,
                tileProviderCallback, 0);

        this.mapSchema = mapSchema;
        this.mapViewSettings = mapViewSettings;
        tileProviders = new ArrayList<BaseTileProvider>();

        // The order of this list is the order in which the worker draws layers, so later servers
        // are painted over earlier ones.
        serverList = mapSchema.getServerList();

        Context appContext = MapComponent.getInstance().getAppContext();

        final int layerCacheMemoryClassPercent = appContext.getResources().getInteger(
                R.integer.aml_layer_bmp_cache_memory_class_percent);

        // One cache budget, taken as a resource-defined percentage of the device memory class, is
        // given to every sub-provider.
        final int layerCacheSizeKB = DeviceMemoryClass.getInstance().getPercentageCacheSize(
                layerCacheMemoryClassPercent);

        // Zgromadzenie w jednej strukturze referencji do wszystkich użytych dostawców kafelków
        for (int i = 0; i < serverList.size(); i++) {
            // RWS, WMS, OSM, RWS_MEASURE and RASTER must match exactly, while any type containing
            // "ARS" gets an ARS provider built with that type string; other types, WMS_UNTILED
            // among them, get no provider here.
            if (serverList.get(i).getMapServerType().equals("RWS")) {
                // A single thread with a 45-slot queue. DiscardOldestPolicy drops the oldest
                // waiting request when the queue is full, so the newest tiles are kept.
                // tileFromProvidersHandle is already set at this point because field initializers
                // run after super() and before the constructor body.
                amlProvider = new AMLProvider(1, 1, 1L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(45),
                        new ThreadPoolExecutor.DiscardOldestPolicy(), mapSchema, mapViewSettings,
                        tileFromProvidersHandle, mapSchema.getMapID(), layerCacheSizeKB);
                tileProviders.add(amlProvider);
            } else if (serverList.get(i).getMapServerType().indexOf("ARS") != -1) {
                arsProvider = new ARSProvider(1, 2, 1L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(135),
                        new ThreadPoolExecutor.DiscardOldestPolicy(), mapSchema,
                        mapViewSettings.getMapReferenceSystem(), tileFromProvidersHandle,
                        serverList.get(i).getMapServerID(), serverList.get(i).getMapServerType(),
                        layerCacheSizeKB);
                tileProviders.add(arsProvider);
            } else if (serverList.get(i).getMapServerType().equals("WMS")) {
                wmsProvider = new WMSProvider(1, 2, 1L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(150),
                        mapSchema, mapViewSettings, new ThreadPoolExecutor.DiscardOldestPolicy(),
                        tileFromProvidersHandle, serverList.get(i).getMapServerType(),
                        mapSchema.getMapID(), serverList.get(i).getMapServerID(), layerCacheSizeKB);
                tileProviders.add(wmsProvider);
            } else if (serverList.get(i).getMapServerType().equals("OSM")) {
                osmProvider = new OSMProvider(1, 2, 1L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(150), mapSchema,
                        mapViewSettings, new ThreadPoolExecutor.DiscardOldestPolicy(),
                        tileFromProvidersHandle, mapSchema.getMapID(),
                        serverList.get(i).getMapServerID(), layerCacheSizeKB);
                tileProviders.add(osmProvider);
            } else if (serverList.get(i).getMapServerType().equals("RWS_MEASURE")) {
                measureProvider = new MeasurementProvider(1, 1, 1L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(45),
                        new ThreadPoolExecutor.DiscardOldestPolicy(), mapSchema, mapViewSettings,
                        tileFromProvidersHandle, layerCacheSizeKB);
                tileProviders.add(measureProvider);
            } else if (serverList.get(i).getMapServerType().equals("RASTER")) {
                try {
                    // If this throws IllegalStateException, rasterProvider stays null and the
                    // worker returns early whenever it reaches a RASTER server entry.
                    rasterProvider = new RasterProvider(
                            1,
                            2,
                            1L,
                            TimeUnit.MILLISECONDS,
                            new ArrayBlockingQueue<Runnable>(120),
                            new ThreadPoolExecutor.DiscardOldestPolicy(), mapViewSettings,
                            tileFromProvidersHandle, layerCacheSizeKB);

                    tileProviders.add(rasterProvider);
                } catch (IllegalStateException e) {
                    Log.e(tag, "Could not initialize RasterProvider, skipping");
                }
            }

        }// end for.

    }

    /**
     * metoda anulująca zadania i czyszcząca kolejki dostawców kafelków po
     * zmianie dostępnych lub włączonych warstw
     */
    public void layersUpdated() {
        // Order matters: queued work is cancelled everywhere, running workers here are waited out,
        // and only then are the task lists cleared.
        cancelTasks();
        // Polls every 100 ms until no worker of this provider is running; an interrupt is only
        // logged and the loop keeps waiting.
        while (getActiveCount() != 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(tag, e.getMessage());
            }
        }
        for (BaseTileProvider provider : tileProviders) {
            // Each sub-provider is paused while its lists are cleared and resumed afterwards, so
            // it keeps running with empty queues.
            provider.pause();
            provider.clearTasks();
            provider.clearWorkQueue();
            provider.resume();
        }
        synchronized (getSynchronizationLock()) {
            clearTasks();
            clearWorkQueue();
        }
        // Only the server list is re-read; tileProviders and the typed fields keep the providers
        // built in the constructor.
        serverList = mapSchema.getServerList();

    }

    @Override
    protected void recycleProvider() {
        // After the typed fields below are nulled, any worker still running hits its null checks
        // and returns without caching.
        super.recycleProvider();
        synchronized (getSynchronizationLock()) {
            clearWorkQueue();
            cancelTasks();
        }
        for (BaseTileProvider provider : tileProviders) {
            provider.recycle();
        }
        tileProviders.clear();
        amlProvider = null;
        arsProvider = null;
        wmsProvider = null;
        osmProvider = null;
        rasterProvider = null;
        measureProvider = null;
    }

    public void printCacheSize() {
        StringBuilder cacheSize = new StringBuilder();
        for (BaseTileProvider provider : tileProviders) {
            cacheSize.append(provider.tag).append(" : ").append(provider.getLayerCacheSize())
                    .append("\n");
        }
        // Toast.makeText needs a thread with a Looper, so this must be called from such a thread,
        // normally the main thread.
        Toast.makeText(MapComponent.getInstance().getAppContext(), cacheSize.toString(),
                Toast.LENGTH_LONG).show();
    }

    public void resumeQueue() {
        // State is checked first so providers that are already running or already paused are left
        // as they are.
        if (this.isPaused())
            this.resume();
        for (BaseTileProvider provider : tileProviders) {
            if (provider.isPaused())
                provider.resume();
        }
    }

    public void pauseQueue() {
        if (!this.isPaused())
            this.pause();
        for (BaseTileProvider provider : tileProviders) {
            if (!provider.isPaused())
                provider.pause();
        }
    }

    public void cancelTasks() {
        // Sub-providers are cleared before this provider; purge() also removes cancelled entries
        // from each pool's queue.
        for (BaseTileProvider provider : tileProviders) {
            provider.removeTasksFromWorkQueue();
            provider.purge();
        }
        removeTasksFromWorkQueue();
        purge();
    }

    @Override
    public void requestMissingTiles(String[] tiles) {
        if (!isRecycled()) {
            // Collects only the URLs this provider newly accepted, so a tile that is already
            // queued is not requested again from the sub-providers.
            ArrayList<String> addedTask = new ArrayList<String>();
            synchronized (getSynchronizationLock()) {
                for (String tileUrl : tiles) {

                    if (addWorkerTask(new UrlParser(tileUrl)))
                        addedTask.add(tileUrl);
                }
            }
            // Forwarding happens outside the lock. For example, with tiles [a, b] and a already
            // queued, every sub-provider receives only [b]; with no new tiles each one receives an
            // empty array.
            for (BaseTileProvider provider : tileProviders) {
                provider.requestMissingTiles(addedTask.toArray(new String[addedTask.size()]));
            }
        }
    }

    public Bitmap getTileFromBitmapCache(UrlParser url) {
        if (isRecycled())
            return null;
        else {
            String bitmapCacheUrl = url.getUrlString();
            synchronized (getSynchronizationLock()) {
                // The lookup key is the URL string exactly as given, so the caller's map type
                // decides whether the complete or the incomplete entry is found.
                Bitmap bmp = bitmapCacheInstance.get(bitmapCacheUrl);
                if (DEBUG) {
                    if (bmp != null)
                        Log.e(tag, "map tile " + bitmapCacheUrl + " is in bitmapCache");
                }
                if (bmp == null)
                    return null;
                return bmp;
            }
        }
    }

    @Override
    protected boolean addWorkerTask(UrlParser url) {
        if (isRecycled())
            return false;
        // Returns whatever putTaskIfNotInQueue reports, keyed by the full URL string;
        // requestMissingTiles uses that result to decide what to forward.
        boolean putTaskIfNotInQueue = putTaskIfNotInQueue(url.getUrlString());
        return putTaskIfNotInQueue;
    }

    public void clearAmlCache() {
        // A null check is needed because no AML provider exists when the schema has no RWS server.
        if (!isRecycled() && amlProvider != null)
            amlProvider.clearLayerCache();
    }

    public void clearMeasurementCache() {
        if (!isRecycled() && measureProvider != null) {
            measureProvider.clearLayerCache();
        }
    }

    public void clearCacheInProviders() {
        if (!isRecycled()) {
            for (BaseTileProvider provider : tileProviders) {
                provider.clearLayerCache();
            }
        }
    }

    @Override
    public void setOfflineMode(boolean offlineMode) {
        // Offline mode matters to the worker: while it is on, a missing ARS, WMS or OSM layer does
        // not mark the composed tile incomplete.
        super.setOfflineMode(offlineMode);
        for (BaseTileProvider tileProvider : tileProviders) {
            tileProvider.setOfflineMode(offlineMode);
        }
    }

    @Override
    public int getAllTasksSize() {
        // Sums pending tasks of this provider and of all sub-providers; for example 2 here, 1 in
        // one sub-provider and 0 in another gives 3.
        int taskCount = 0;
        for (BaseTileProvider provider : tileProviders) {
            taskCount += provider.getTasksSize();
        }
        return getTasksSize() + taskCount;
    }

    /**
     * Builds one composed tile for a URL reported by a sub-provider. It runs on this provider's
     * own pool.
     */
    private class MainWorkerTask implements Runnable {
        private String url;

        public MainWorkerTask(final String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // Missing layers always count as incomplete for RWS, RWS_MEASURE and RASTER; for ARS,
            // WMS and OSM they count only when offline mode is off.
            boolean tileComplete = true;
            TemporaryBitmapPool temporaryBitmapPool = TemporaryBitmapPool.getInstance();
            // The bitmap is filled white so that areas no layer covers have a defined background
            // before overlays are drawn.
            Bitmap multiTile = temporaryBitmapPool.pullOrCreateBitmap(mapViewSettings.tileSize,
                    mapViewSettings.tileSize);
            Canvas canvas = new Canvas(multiTile);

            canvas.drawColor(Color.WHITE);

            UrlParser urlParser = new UrlParser(url);

            int i = 0;

            // Recycling is re-checked on every server entry so a recycled provider stops
            // compositing partway through.
            while (i < serverList.size() && isRecycled() == false) {
                final MapServer mapServer = serverList.get(i++);

                if (mapServer.getMapServerType().equals("RWS_MEASURE")) {
                        // Returning here skips the caching and removeTask steps below, so the task
                        // stays registered.
                        if (isRecycled() || measureProvider == null) return;
                        final String measureUrl = urlParser.changeMapType("MAP").getUrlString();

                        // A measurement layer is drawn only when its provider says the tile needs
                        // it; otherwise tileComplete is not affected.
                        if (measureProvider.isTileToDraw(measureUrl)) {
                            Bitmap measureBmp = measureProvider.getTileFromLayerCache(measureUrl);
                            try {
                                if (!putOverlayOnBitmap(multiTile, measureBmp))
                                    tileComplete = false;
                            } finally {
                                if (measureBmp != null) {
                                    measureBmp.recycle();
                                    measureBmp = null;
                                }
                            }
                        }

                } else if (mapServer.getMapServerType().indexOf("ARS") != -1) {
                    String arUrlStr = urlParser.changeMapType(mapServer.getMapServerType()).getUrlString();
                    /*
                     * Loading ARS tile ...
                     */
                    if (isRecycled() || arsProvider == null) return;
                    Bitmap arsImageBmp = arsProvider.getTileFromLayerCache(arUrlStr);
                    try {
                        if (!putOverlayOnBitmap(multiTile, arsImageBmp) && !isOfflineMode())
                            tileComplete = false;
                    } finally {
                        // Recycling is done in finally so the fetched layer bitmap is released
                        // even if drawing throws.
                        if (arsImageBmp != null) {
                            arsImageBmp.recycle();
                            arsImageBmp = null;
                        }
                    }
                }

                if (mapServer.getMapServerType().equals("WMS")) {
                    final String wmsUrlString = urlParser.changeMapType("WMS").getUrlString();
                    if (isRecycled() || wmsProvider == null) return;
                    Bitmap bmp = wmsProvider.getTileFromLayerCache(urlParser.toString());
                    try {
                        if (!putOverlayOnBitmap(multiTile, bmp) && !isOfflineMode())
                            tileComplete = false;
                    } finally {
                        if (bmp != null) {
                            bmp.recycle();
                            bmp = null;
                        }
                    }

                }

                // WMS_UNTILED uses the provider built for a WMS entry; without one, the null check
                // returns early.
                if (mapServer.getMapServerType().equals("WMS_UNTILED")) {
                    final String wmsUrlStr = urlParser.changeMapType("WMS_UNTILED").getUrlString();
                    if (isRecycled() || wmsProvider == null) return;
                    Bitmap wmsUntiledBmp = wmsProvider.getTileFromLayerCache(wmsUrlStr);
                    try {
                        if (!putOverlayOnBitmap(multiTile, wmsUntiledBmp) && !isOfflineMode())
                            tileComplete = false;
                    } finally {
                        if (wmsUntiledBmp != null) {
                            wmsUntiledBmp.recycle();
                            wmsUntiledBmp = null;
                        }
                    }
                }

                if (mapServer.getMapServerType().equals("RWS")) {
                    String parsedUrl = urlParser.changeMapType("MAP").getUrlString();
                    Bitmap tile = null;
                    try {
                        // The checks sit inside the try block here, which is harmless because tile
                        // is still null if they return.
                        if (isRecycled() || amlProvider == null) return;
                        tile = amlProvider.getTileFromLayerCache(parsedUrl);
                        if (!putOverlayOnBitmap(multiTile, tile)) tileComplete = false;
                    } finally {
                        if (tile != null) {
                            tile.recycle();
                            tile = null;
                        }
                    }
                }

                if (mapServer.getMapServerType().equals("OSM")) {
                    final String strUrl = urlParser.changeMapType("MAP").getUrlString();
                    if (isRecycled() || osmProvider == null) return;
                    Bitmap tile = osmProvider.getTileFromLayerCache(strUrl);
                    try {
                        if (!putOverlayOnBitmap(multiTile, tile) && !isOfflineMode())
                            tileComplete = false;
                    } finally {
                        if (tile != null) {
                            tile.recycle();
                            tile = null;
                        }
                    }
                }

                if (mapServer.getMapServerType().equals("RASTER")) {
                        final String rasterImageStr = urlParser.changeMapType("MAP").getUrlString();

                        if (isRecycled() || rasterProvider == null) {
                            return;
                        }

                        // Like the measurement layer, a raster layer is fetched and counted only
                        // when isTileToDraw accepts it.
                        if (rasterProvider.isTileToDraw(rasterImageStr)) {
                            Bitmap tile = rasterProvider.getTileFromLayerCache(rasterImageStr);
                            try {
                                if (!putOverlayOnBitmap(multiTile, tile)) {
                                    tileComplete = false;
                                }
                            } finally {
                                if (tile != null) {
                                    tile.recycle();
                                    tile = null;
                                }
                            }
                        }
                }
            }// End of loop.

            if (!isRecycled()) {
                // A complete tile is stored under the "MAP" key and an incomplete one under the
                // "MA" key.
                final String multiTileUrl = urlParser.changeMapType("MA").getUrlString();

                synchronized (getSynchronizationLock()) {
                    // The old incomplete entry is always dropped first. A tile that is now
                    // complete replaces it under "MAP", and one that is still incomplete is stored
                    // under "MA" again.
                    bitmapCacheInstance.remove(multiTileUrl);

                    if (tileComplete) {
                        final String mapUrl = urlParser.changeMapType("MAP").getUrlString();
                        bitmapCacheInstance.put(mapUrl, multiTile);
                    } else {
                        bitmapCacheInstance.put(multiTileUrl, multiTile);
                    }
                }

                // Tasks are keyed by the "MAP" form of the URL, which matches getUrlMapType and
                // the keys queued by addWorkerTask.
                removeTask(urlParser.changeMapType("MAP").getUrlString());

                sendCallbackEmptyMessage(3);
            }

        }

        /**
         * Returns false when the provider is recycled or the overlay is null or recycled, and the
         * caller uses that to mark the tile incomplete. The overlay is drawn at its top-left
         * corner without scaling.
         */
        private boolean putOverlayOnBitmap(final Bitmap target, final Bitmap overlay) {
            boolean result = false;
            if (isRecycled() == false) {
                if (overlay != null && overlay.isRecycled() == false) {
                    final Canvas canvas = new Canvas(target);
                    canvas.drawBitmap(overlay, 0, 0, null);
                    result = true;
                }
            }
            return result;
        }
    }

    @Override
    protected String getUrlMapType() {
        // Gives the map type used for this provider's task keys and complete cache entries.
        return "MAP";
    }

    /**
     * All sub-providers share this handler. Each message carries the tile URL and the reporting
     * provider's tag in its Bundle.
     */
    private TileProviderCallbackHandler tileFromProvidersHandle = new TileProviderCallbackHandler() {

        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            final String url = bundle.getString("url");
            final String tag = bundle.getString("tag");
            if (DEBUG) {
                Log.e(TAG, "getTileFromProvider - url:" + url + " tag:" + tag
                        + ", waiting tags: " + dumpAllProvidersTaskInfo());
            }
            // Callback 1 is passed on only when no task is pending in this provider or any
            // sub-provider.
            if (msg.what == 1 && getAllTasksSize() == 0) {
                sendCallbackEmptyMessage(1);
            }

            if (url != null) {
                // Every message with a URL starts a new composition, so a tile is recomposed each
                // time any of its layers reports.
                execute(new MainWorkerTask(url));

            }
        }
    };

    /**
     * Produces text such as "tagA: taskSize=2, { tagB: taskSize=1, tagC: taskSize=0 }", where the
     * part before the braces is this provider and the braces list the sub-providers in order.
     */
    public String dumpAllProvidersTaskInfo() {
        final StringBuilder strBld = new StringBuilder();
        strBld.append(getProviderTaskInfo(MainTileProvider.this));
        strBld.append(", ");
        strBld.append("{ ");

        boolean first = true;
        for (BaseTileProvider provider : tileProviders) {
            if (!first) {
                strBld.append(", ");
            }
            strBld.append(getProviderTaskInfo(provider));
            first = false;
        }
        strBld.append(" }");
        return strBld.toString();
    }

    private static String getProviderTaskInfo(BaseTileProvider provider) {
        // Locale.ENGLISH keeps digit formatting the same whatever the device locale is.
        return String.format(Locale.ENGLISH, "%s: taskSize=%d", provider.tag,
                provider.getTasksSize());
    }
}

/*
 * Runs tile-loading jobs on a thread pool that can be paused, and keeps a set of pending tile
 * URLs, an optional byte-based tile cache and a handler that receives callbacks. Missing tiles go
 * through requestMissingTiles into a background MissingTilesTask. That task reports tiles already
 * in the layer cache or found by getTilesFromDbCache, and hands the rest to the subclass's
 * addWorkerTask on the UI thread. Subclasses record each job with putTaskIfNotInQueue and drop it
 * with removeTask. pause and resume gate every task in beforeExecute, and recycle tears everything
 * down once, after which callbacks and new tasks are refused.
 */
package pl.com.norveno.android.tileproviders;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.Recyclable;

abstract public class BaseTileProvider extends ThreadPoolExecutor implements Recyclable {
    
    static final boolean DEBUG = false;

    /**
     * Looks up missing tiles in the layer cache and the db cache, then schedules generation of the rest.
     */
    protected class MissingTilesTask extends AsyncTask<String, String, ArrayList<String>> {

        /**
         * Worked case: for URLs A, B and C, where A is already in the layer cache, the db returns
         * only B and C is nowhere, B is stored in the layer cache, callbacks go out for A and B,
         * and [C] is returned for generation. With the default getTilesFromDbCache returning null,
         * every URL not in the layer cache is returned.
         */
        @Override
        protected ArrayList<String> doInBackground(String... params) {
            List<String> missingTileUrls = Arrays.asList(params);
            ArrayList<String> toGetFromDb = new ArrayList<String>();

            for (String tileUrl : missingTileUrls) {
                if (!isTileInLayerCache(tileUrl))
                    toGetFromDb.add(tileUrl);
            }
            ArrayList<String> tileUrlsToRefresh = new ArrayList<String>(missingTileUrls);
            ArrayList<String> toGenerate = new ArrayList<String>(toGetFromDb);
            // Only URLs absent from the layer cache are asked for; the result may be null or
            // empty, and each returned entry is cached and struck from toGenerate.
            TreeMap<String, byte[]> tilesFromCacheDb = getTilesFromDbCache(toGetFromDb);
            if (tilesFromCacheDb != null && tilesFromCacheDb.size() > 0) {
                for (String tileUrl : tilesFromCacheDb.keySet()) {
                    putByteArrayInCache(tileUrl, tilesFromCacheDb.get(tileUrl));
                    toGenerate.remove(tileUrl);
                }
            }
            // What remains is the set of tiles that were already cached or were just loaded from
            // the db, and each of them gets a URL callback.
            tileUrlsToRefresh.removeAll(toGenerate);
            for (String tileUrl : tileUrlsToRefresh) {
                sendCallbackUrlMessage(tileUrl);
            }
            return toGenerate;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Runs on the UI thread after the lookup and is skipped once recycled, so no work is
            // queued on a shut-down pool. Each URL is switched to this provider's map type before
            // being handed to the subclass.
            if (!recycled) {
                for (String tileUrl : result) {
                    final UrlParser tmp = new UrlParser(tileUrl).changeMapType(getUrlMapType());
                    addWorkerTask(tmp);
                }
            }
        }

    }

    /**
     * The latest lookup started by requestMissingTiles; it is kept only so recycleProvider can
     * cancel it.
     */
    private MissingTilesTask missingTilesTask;
    /**
     * Counts tries only while offline mode is on, and is reset whenever the mode flips.
     */
    private int offlineConnectionTriesCounter;
    /**
     * Set once by recycle; several methods read it without a lock as a quick check.
     */
    private boolean recycled = false;

    /**
     * Guards taskUrls for steps that check and then change it.
     */
    protected final Object taskUrlsLock = new Object();
    private final Object missingTilesTaskLock = new Object();

    protected final String tag = this.getClass().getSimpleName();

    private TileProviderCallbackHandler callbackHandler;

    private BlockingQueue<Runnable> workQueue;

    /**
     * Created only on Honeycomb and later. It runs at most one lookup at a time, and when 20
     * lookups are already waiting, a new one makes the oldest waiting one be discarded.
     */
    private final ThreadPoolExecutor missingTilesThreadExecutor;
    /**
     * Null when the constructor got a size of 0; every cache method then does nothing or returns a
     * default.
     */
    private LayerCache layerCache;
    private boolean offlineModeFlag;
    private ReentrantLock pauseLock;

    private Condition unpaused;
    private boolean pausedFlag;

    /**
     * Pending tile URLs, used as a set: key and value are the same URL.
     */
    private final Map<String, String> taskUrls;

    protected BaseTileProvider(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler,
            TileProviderCallbackHandler callbackHandler, int layerCacheSize) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        this.callbackHandler = callbackHandler;
        this.workQueue = workQueue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.missingTilesThreadExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(20), new ThreadPoolExecutor.DiscardOldestPolicy());
        } else {
            this.missingTilesThreadExecutor = null;
        }
        if (layerCacheSize != 0)
            this.layerCache = new LayerCache(layerCacheSize);
        this.offlineModeFlag = false;
        this.pauseLock = new ReentrantLock();
        this.unpaused = pauseLock.newCondition();
        this.pausedFlag = false;
        this.taskUrls = new Hashtable<String, String>();
    }

    /**
     * Clears taskUrls collection
     */
    public void clearTasks() {
        // Status 1 is sent only if entries were cleared and getAllTasksSize then reports zero,
        // which a subclass override may not.
        boolean wasAnyTaskRemoved = false;
        synchronized (taskUrlsLock) {
            if (taskUrls.size() > 0) {
                taskUrls.clear();
                wasAnyTaskRemoved = getAllTasksSize() == 0;
            }
        }
        if (wasAnyTaskRemoved)
            sendCallbackEmptyMessage(1);
    }

    /**
     * Clears working queue
     */
    public void clearWorkQueue() {
        synchronized (getSynchronizationLock()) {
            workQueue.clear();
        }
    }

    /**
     * Helper method. You should override it (without calling inheritance)
     */
    public int getAllTasksSize() {
        return getTasksSize();
    }

    /**
     * @return The size of internal tasks collection
     */
    public int getTasksSize() {
        return taskUrls.size();
    }

    /**
     * Each call starts a new lookup and replaces the stored reference, while earlier lookups keep
     * running. On older platforms AsyncTask.execute is used because the private executor is null
     * there.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public void requestMissingTiles(String[] missingTiles) {
        synchronized (missingTilesTaskLock) {
            missingTilesTask = new MissingTilesTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                missingTilesTask.executeOnExecutor(missingTilesThreadExecutor, missingTiles);
            else
                missingTilesTask.execute(missingTiles);
        }
    }

    /**
     * @param url
     * @return True if tile is on offline cache
     */
    public boolean isTileInLayerCache(String url) {
        return layerCache != null ? layerCache.isTileInCache(url) : false;
    }

    /**
     * @param url
     * @return Bitmap from offline cache or null otherwise
     */
    public Bitmap getTileFromLayerCache(String url) {
        return layerCache != null ? layerCache.get(url) : null;
    }

    /**
     * @param url
     * @return True if tile should be displayed. Some tiles (lack of map tab data) should not be drawn.
     */
    public boolean isTileToDraw(String url) {
        // Without a layer cache this returns false, so no tile is drawn.
        return layerCache != null ? layerCache.isTileToDraw(url) : false;
    }

    /**
     * @param url
     * @param bmp
     */
    public void putBitmapInCache(String url, Bitmap bmp) {
        if (layerCache != null)
            layerCache.putBitmap(url, bmp);
    }

    /**
     * @param url
     * @param bytes
     */
    public void putByteArrayInCache(String url, byte[] bytes) {
        if (layerCache != null)
            layerCache.putByteArray(url, bytes);
    }

    /**
     * @return The size (in bytes) of tiles inside offline cache or -1 otherwise
     */
    public double getLayerCacheSize() {
        return layerCache != null ? layerCache.getSize() : -1;
    }

    /**
     * Clears offline cache 
     */
    public void clearLayerCache() {
        if (layerCache != null)
            layerCache.clear();
    }

    /**
     * @return An object responsible for synchronization within inherited class. You should use synchronized (getSynchronizationLock())
     * in inherited class before operation on layers collection within beforeExecute method!
     */
    protected Object getSynchronizationLock() {
        // Subclasses may return another object; recycle, setOfflineMode,
        // incrementOfflineConnectionTries and clearWorkQueue all lock on it.
        return this;
    }

    /**
     * Increment offline connection tries counter
     */
    public void incrementOfflineConnectionTries() {
        synchronized (getSynchronizationLock()) {
            if (offlineModeFlag) offlineConnectionTriesCounter++;
        }
    }

    public boolean isOfflineMode() {
        return this.offlineModeFlag;
    }

    public boolean isPaused() {
        return pausedFlag;
    }

    /**
     * Return true if Recycled method was called for this instance, false otherwise
     */
    @Override
    public boolean isRecycled() {
        return this.recycled;
    }

    public boolean isTaskInQueue(String url) {
        return taskUrls.containsKey(url);
    }

    /**
     * Helper method. Check if added task url is unique in taskUrls collection.
     * 
     * @param url Task url
     * @return True if task url was added to queue
     */
    protected boolean putTaskIfNotInQueue(String url) {
        // Returns false if the provider is recycled or the URL is already pending, and status 2 is
        // sent only when a URL is added.
        boolean added = false;

        if (!recycled) {
            synchronized (taskUrlsLock) {
                // recycled is checked again inside the lock because recycleProvider clears
                // taskUrls under this same lock, so a recycle that finished while this thread
                // waited is seen.
                if (recycled || taskUrls.containsKey(url))
                    return added;
                else
                    taskUrls.put(url, url);
            }
            sendCallbackEmptyMessage(2);
            added = true;
        }
        return added;
    }

    @Override
    public final void recycle() {
        boolean recycled = this.recycled;

        // The old flag is read and the new one set in one locked step, so recycleProvider runs
        // only for the first of several calls, even concurrent ones.
        synchronized (this.getSynchronizationLock()) {
            recycled = this.recycled;

            this.recycled = true;
        }
        if (!recycled) {
            recycleProvider();
        }
    }

    /**
     * Method for cleanup inheriting class during recycling phase.
     */
    protected void recycleProvider() {
        // Interrupts running workers and drops queued ones. Clearing callbackHandler afterward
        // makes every send method do nothing.
        shutdownNow();
        clearLayerCache();
        callbackHandler = null;

        synchronized (missingTilesTaskLock) {
            if (missingTilesTask != null) {
                // Cancelled with interruption only if the lookup is still pending or running.
                if (missingTilesTask.getStatus() != AsyncTask.Status.FINISHED && !missingTilesTask.isCancelled())
                    missingTilesTask.cancel(true);
                missingTilesTask = null;
            }
            if (missingTilesThreadExecutor != null) {
                missingTilesThreadExecutor.shutdown();
            }
        }
        synchronized (taskUrlsLock) {
            taskUrls.clear();
        }
        workQueue.clear();
    }

    /**
     * Removes tasks from working queue.
     */
    public void removeTasksFromWorkQueue() {
        // getQueue returns the same queue given to the constructor, so every queued runnable is
        // removed before taskUrls is emptied.
        getQueue().removeAll(workQueue);
        clearTasks();
    }

    public void removeTask(String url) {
        // The unlocked check avoids taking the lock for unknown URLs. It is repeated under the
        // lock because another thread may remove the URL in between. Status 1 is sent only when
        // this removal leaves no tasks at all.
        if (taskUrls.containsKey(url)) {
            boolean wasLastTaskRemoved = false;
            synchronized (taskUrlsLock) {
                if (taskUrls.containsKey(url)) {
                    taskUrls.remove(url);
                    wasLastTaskRemoved = getAllTasksSize() == 0;
                }
            }
            if (wasLastTaskRemoved)
                sendCallbackEmptyMessage(1);
        }
    }

    /**
     * Sets offline mode flag and resets offline connection tries counter when the mode changes.
     */
    public void setOfflineMode(boolean offlineMode) {
        synchronized (getSynchronizationLock()) {
            if (offlineModeFlag != offlineMode) {
                offlineConnectionTriesCounter = 0;
                offlineModeFlag = offlineMode;
            }
        }
    }

    /**
     * Before running its task, each worker blocks here while the pool is paused; tasks already
     * running are not stopped. If the wait is interrupted, the thread's interrupt flag is set
     * again and the task proceeds.
     */
    @Override protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        pauseLock.lock();
        try {
            while (pausedFlag)
                unpaused.await();
        } catch (InterruptedException ie) {
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }

    }

    public void pause() {
        pauseLock.lock();
        try {
            pausedFlag = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            pausedFlag = false;
            // Wakes every worker blocked in beforeExecute.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * All three send methods drop the message once the provider is recycled or after the handler
     * has been cleared.
     */
    protected void sendCallbackBitmapMessage(String url, Bitmap bmp) {
        if (this.callbackHandler != null && !isRecycled())
            this.callbackHandler.sendMessage(TileProviderCallbackHandler.createMessage(url, bmp));
    }

    protected void sendCallbackUrlMessage(String url) {
        if (this.callbackHandler != null && !isRecycled())
            this.callbackHandler.sendMessage(TileProviderCallbackHandler.createMessage(url, tag));
    }

    protected void sendCallbackEmptyMessage(int status) {
        if (this.callbackHandler != null && !isRecycled())
            this.callbackHandler.sendEmptyMessage(status);
    }

    /**
     * Read without the lock; true only if tries have been counted since the last mode change.
     */
    public boolean wereAnyOfflineConnectionTries() {
        return offlineConnectionTriesCounter > 0;
    }

    /**
     * Called from onPostExecute for each tile that must be generated; the returned flag is ignored
     * there.
     */
    protected abstract boolean addWorkerTask(UrlParser url);

    /**
     * The default has no db cache. An override lets MissingTilesTask fill the layer cache and skip
     * generation for the tiles it returns, provided the keys equal the requested URLs.
     */
    protected TreeMap<String, byte[]> getTilesFromDbCache(List<String> toGetFromDb) {
        return null;
    }

    /**
     * The map type applied to every URL before it reaches addWorkerTask.
     */
    protected abstract String getUrlMapType();
}

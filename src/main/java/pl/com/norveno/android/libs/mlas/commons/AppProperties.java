/*
 * Stores the application's settings in the shared preferences obtained from AppPreferences, with
 * typed getters and setters for each setting. A single instance is built by initInstance from the
 * application context and then read through getInstance. initProperties fills in first-run
 * defaults and rewrites the database, raster, metadata and cache file paths under the storage
 * root. Getters go through private getX helpers that fall back to -1, -1f, false or an empty
 * string when a key is absent. Setters go through putX helpers that commit only when the value
 * differs from what a read would return, and string lists are stored as one semicolon-joined
 * string.
 */
package pl.com.norveno.android.libs.mlas.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.text.format.DateUtils;

import java.io.File;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;

public final class AppProperties {

    /**
     * Names under which each setting is stored; changing a string here changes the stored key, so
     * values saved under the old name are no longer read.
     */
    private final class Key {
        private static final String appPath = "appPath";
        private static final String dbPath = "dbPath";
        private static final String rasterDbPath = "rasterDbPath";
        private static final String cachePath = "cachePath";
        private static final String metaDbPath = "metaDbPath";
        private static final String offlineMode = "offlineMode";
        private static final String positionTracking = "positionTracking";
        private static final String localizationEnabled = "localizationEnabled";
        private static final String backButtonMode = "backButtonMode";
        private static final String selectedMapId = "selectedMapId";
        private static final String mapCenterX = "mapCenterX";
        private static final String mapCenterY = "mapCenterY";
        private static final String mapScale = "mapScale";
        private static final String mapExtentSrid = "mapExtentSrid";
        private static final String gpsSource = "gpsSource";
        private static final String screenOrientation = "screenOrientation";
        private static final String magnifierMagnification = "magnifierMagnification";
        private static final String magnifierVisibilityMode = "magnifierVisibilityMode";
        private static final String lastTimeStampOfUpdateCheck = "lastTimeStampOfUpdateCheck";
        private static final String timeOfUpdateCheck = "timeOfUpdateCheck";
        private static final String autoUpdateCheck = "autoUpdateCheck";
        private static final String newVersionAvailable = "newVersionAvailable";
        private static final String colorFilter = "colorFilter";
        private static final String toolbarFrozen = "toolbarFrozen";
        private static final String toolbarOpenedSection = "toolbarOpenedSection";
        private static final String toolbarPreferSingleColumn = "toolbarPreferSingleColumn";
        private static final String toolbarShowTitles = "toolbarShowTitles";
        private static final String measurementToolGpsIntervalTime = "measurementToolGpsIntervalTime";
        private static final String measurementToolGpsPointsToAverage = "measurementToolGpsPointsToAverage";
        private static final String measurementToolGpsPdop = "measurementToolGpsPdop";
        private static final String measurementToolVisibleInfoPanels = "measurementToolVisibleInfoPanels";
        private static final String measurementToolNotifications = "measurementToolNotifications";
        private static final String measurementToolLastRangeFinderAddress = "measurementToolLastRangeFinderAddress";
        private static final String lastAppManualSourceUrl = "lastAppManualSourceUrl";
        private static final String shapePath = "shapePath";
        private static final String importDataDoNotShowHelpDialog = "importDataDoNotShowHelpDialog";
        private static final String startupNoDataDoNotShowHelpDialog = "startupNoDataDoNotShowHelpDialog";
        private static final String silpLogin = "silpLogin";
        private static final String silpAddress = "silpAddress";
        private static final String silpPort = "silpPort";
        private static final String silpRdlp = "silpRdlp";
        private static final String silpInspectorate = "silpInspectorate";
        private static final String silpDbName = "silpDbName";
        private static final String silpLastImportedProject = "silpLastImportedProject";
    }
    
    /**
     * Fallbacks for absent keys: getString, getLong and getStringSet use these, while getBoolean,
     * getInt and getFloat pass their own literal false, -1 and -1f; defStringValue also replaces
     * the trailing separator in putStringSet.
     */
    private static final String defStringValue = "";
    private static final int defIntValue = -1;
    private static final long defLongValue = -1l;
    private static final boolean defBooleanValue = false;
    
    /**
     * Set once by initInstance; getInstance returns null until then.
     */
    private static AppProperties instance = null;
    
    private AppPreferences appPreferences;
    
    /**
     * Private so that initInstance is the only way to build the instance; the context it receives
     * is already the application context.
     */
    private AppProperties(Context appCtx) {
        appPreferences = AppPreferences.getInstance(appCtx);
    }
    
    public static AppProperties getInstance() {
        return instance;
    }
    
    /**
     * Must run once, before any getInstance call. Synchronized so two concurrent first calls
     * cannot both pass the null check, and a second call throws IllegalStateException instead of
     * replacing the instance other code already holds. Keeping the application context stops the
     * singleton from holding a shorter-lived activity context.
     */
    public static synchronized void initInstance(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context cannot be a null value");
        }
        if (instance != null) {
            throw new IllegalStateException("Instance was already initialized");
        }
        
        instance = new AppProperties(ctx.getApplicationContext());
    }
    
    /**
     * Reads 1 after initProperties has seeded it, and -1 if read before that.
     */
    public int getBackButtonMode() {
        return getInt(Key.backButtonMode);
    }
    
    public String getCachePath() {
        return getString(Key.cachePath);
    }
    
    public String getDbPath() {
        return getString(Key.dbPath);
    }
    
    public String getRasterDbPath() {
        return getString(Key.rasterDbPath);
    }
    
    public int getGpsSource() {
        return getInt(Key.gpsSource);
    }
    
    public boolean getLocalizationEnabled() {
        return getBoolean(Key.localizationEnabled);
    }
    
    public String getMetaDbPath() {
        return getString(Key.metaDbPath);
    }
    
    public boolean getOfflineMode() {
        return getBoolean(Key.offlineMode);
    }
    
    public boolean getPositionTracking() {
        return getBoolean(Key.positionTracking);
    }
    
    /**
     * Absent keys read as false; initProperties seeds several booleans so they read true on a
     * fresh install.
     */
    private boolean getBoolean(String key) {
        return appPreferences.getShared().getBoolean(key, false);
    }
    
    /**
     * Absent keys read as -1, which a caller cannot tell apart from a stored -1.
     */
    private int getInt(String key) {
        return appPreferences.getShared().getInt(key, -1);
    }

    private float getFloat(String key) {
        return appPreferences.getShared().getFloat(key, -1f);
    }

    public int getScreenOrientation() {
        return getInt(Key.screenOrientation);
    }
    
    /**
     * No default is seeded for this key, so it reads -1 until a map id is saved.
     */
    public int getSelectedMapId() {
        return getInt(Key.selectedMapId);
    }
    private String getString(String key) {
        return appPreferences.getShared().getString(key, defStringValue);
    }
    
    private long getLong(String key) {
        return appPreferences.getShared().getLong(key, defLongValue);
    }
    
    /**
     * Reads a list saved by putStringSet by splitting on ';', so "VIBRATE;SOUND" gives {"VIBRATE",
     * "SOUND"}. A stored value of exactly "null" yields null. An absent key or an empty string
     * yields a one-element array holding an empty string, because String.split returns the whole
     * input when no separator occurs.
     */
    private String[] getStringSet(String key) {
        String[] returnValues = appPreferences.getShared().getString(key, defStringValue).split(";");
        
        if (returnValues.length == 1 && returnValues[0].equals("null")) {
            returnValues = null;
        }
        
        return returnValues;
    }
    
    public String getAppPath() {
        return getString(Key.appPath);
    }
    
    /**
     * Coordinates are read back from float preferences; before any placement is saved both read
     * -1, the same values setLastMapPlacement stores for a null center.
     */
    public MapPoint getLastMapCenter() {
        MapPoint center = new MapPoint(getFloat(Key.mapCenterX), getFloat(Key.mapCenterY));
        return center;
    }
    
    public float getLastMapScale() {
        return getFloat(Key.mapScale);
    }
    
    public int getLastMapSrid() {
        return getInt(Key.mapExtentSrid);
    }
    
    public int getMagnifierMagnification() {
        return getInt(Key.magnifierMagnification);
    }
    
    public int getMagnifierVisibilityMode() {
        return getInt(Key.magnifierVisibilityMode);
    }
    
    /**
     * Not seeded by initProperties, so it reads -1 until set.
     */
    public int getColorFilter() {
        return getInt(Key.colorFilter);
    }
    
    public boolean getToolbarFrozen() {
        return getBoolean(Key.toolbarFrozen);
    }
    
    /**
     * Not seeded by initProperties, so it reads an empty string until a section is saved.
     */
    public String getToolbarOpenedSection() {
        return getString(Key.toolbarOpenedSection);
    }
    
    public boolean getToolbarPreferSingleColumn() {
        return getBoolean(Key.toolbarPreferSingleColumn);
    }
    
    public boolean getToolbarShowTitles() {
        return getBoolean(Key.toolbarShowTitles);
    }
    
    public boolean getImportDataDoNotShowHelpDialog() {
        return getBoolean(Key.importDataDoNotShowHelpDialog);
    }
    
    public boolean getstartupNoDataDoNotShowHelpDialog() {
        return getBoolean(Key.startupNoDataDoNotShowHelpDialog);
    }
    
    public int getMeasurementToolGpsIntervalTime() {
        return getInt(Key.measurementToolGpsIntervalTime);
    }
    
    public int getMeasurementToolGpsPointsToAverage() {
        return getInt(Key.measurementToolGpsPointsToAverage);
    }
    
    public float getMeasurementToolGpsPdop() {
        return getFloat(Key.measurementToolGpsPdop);
    }
    
    public String[] getMeasurementToolVisibleInfoPanels() {
        return getStringSet(Key.measurementToolVisibleInfoPanels);
    }
    
    /**
     * initProperties seeds VIBRATE and SOUND, so a fresh install reads {"VIBRATE", "SOUND"}.
     */
    public String[] getMeasurementToolNotifications() {
        return getStringSet(Key.measurementToolNotifications);
    }
    
    public String getmeasurementToolLastRangeFinderAddress() {
        return getString(Key.measurementToolLastRangeFinderAddress);
    }
    
    public String getLastAppManualSourceUrl() {
        return getString(Key.lastAppManualSourceUrl);
    }
    
    /**
     * Writes the shape path on every call, and seeds each remaining default only when its key is
     * absent, so choices the user made survive later calls. The two list defaults are written and
     * committed at once by putStringSet through its own editor, ahead of the batched commit below.
     * The file paths are then derived from the storage root and stored through the private
     * setters.
     */
    public void initProperties(Context ctx) {
        SharedPreferences sharedPrefs = appPreferences.getShared();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        
        // Overwritten on every call, unlike the defaults below, and built from the external
        // storage root plus a fixed subpath.
        editor.putString(Key.shapePath, Environment.getExternalStorageDirectory() + "/shape/shape/");
        
        // The default GPS source is stored as the resource id of the default component's name; the
        // factory is consulted only when no source has been saved yet.
        if (!sharedPrefs.contains(Key.gpsSource)) {
            editor.putInt(Key.gpsSource, GpsComponentFactory.getInstance().getDefaultGpsComponent().getNameResId());
        }
        if (!sharedPrefs.contains(Key.localizationEnabled)) {
            editor.putBoolean(Key.localizationEnabled, false);
        }
        if (!sharedPrefs.contains(Key.positionTracking)) {
            editor.putBoolean(Key.positionTracking, true);
        }
        if (!sharedPrefs.contains(Key.backButtonMode)) {
            editor.putInt(Key.backButtonMode, 1);
        }
        if (!sharedPrefs.contains(Key.screenOrientation)) {
            editor.putInt(Key.screenOrientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (!sharedPrefs.contains(Key.magnifierMagnification)) {
            editor.putInt(Key.magnifierMagnification, 2);
        }
        // Both an absent key and a stored 0 end up as 1, so a mode of 0 set earlier through
        // setMagnifierVisibilityMode does not survive this call.
        if (!sharedPrefs.contains(Key.magnifierVisibilityMode)) {
            editor.putInt(Key.magnifierVisibilityMode, 1);
        } else
        if (sharedPrefs.getInt(Key.magnifierVisibilityMode, -1) == 0) {
            editor.putInt(Key.magnifierVisibilityMode, 1);
        }
        if (!sharedPrefs.contains(Key.lastTimeStampOfUpdateCheck)) {
            editor.putLong(Key.lastTimeStampOfUpdateCheck, -1);
        }
        if (!sharedPrefs.contains(Key.autoUpdateCheck)) {
            editor.putBoolean(Key.autoUpdateCheck, true);
        }
        if (!sharedPrefs.contains(Key.timeOfUpdateCheck)) {
            // The update check interval defaults to one week in milliseconds, 604800000.
            editor.putLong(Key.timeOfUpdateCheck, DateUtils.WEEK_IN_MILLIS);
        }
        if (!sharedPrefs.contains(Key.toolbarPreferSingleColumn)) {
            editor.putBoolean(Key.toolbarPreferSingleColumn, true);
        }
        if (!sharedPrefs.contains(Key.toolbarShowTitles)) {
            editor.putBoolean(Key.toolbarShowTitles, true);
        }
        if (!sharedPrefs.contains(Key.measurementToolGpsIntervalTime)) {
            editor.putInt(Key.measurementToolGpsIntervalTime, 3);
        }
        if (!sharedPrefs.contains(Key.measurementToolGpsPointsToAverage)) {
            editor.putInt(Key.measurementToolGpsPointsToAverage, 10);
        }
        if (!sharedPrefs.contains(Key.measurementToolGpsPdop)) {
            editor.putFloat(Key.measurementToolGpsPdop, 5.0f);
        }
        if (!sharedPrefs.contains(Key.measurementToolNotifications)) {
            putStringSet(Key.measurementToolNotifications, new String[] {"VIBRATE", "SOUND"});
        }
        if (!sharedPrefs.contains(Key.measurementToolVisibleInfoPanels)) {
            putStringSet(Key.measurementToolVisibleInfoPanels, new String[] {"COORDINATES_IN_PL"});
        }

        // commit blocks until the batched defaults are persisted, unlike apply.
        editor.commit();
        
        // Paths are recomputed from the storage root on each call, so a different root replaces
        // the stored paths. For a root of /r this stores /r/data_db.sqlite, /r/data_db_test.sqlite
        // and /r/meta/meta_db.sqlite, and passes /r/data_db.cache to setCachePath.
        File extRootDir = ContextFileHelper.getRootDir(ctx, true);
        String dbPath = extRootDir.getAbsolutePath();
        
        File metaDbFile = new File(dbPath, "meta/meta_db.sqlite");
        File dbFile = new File(dbPath, "data_db.sqlite");
        File rasterFile = new File(dbPath, "data_db_test.sqlite");
        setDbPath(dbFile.getAbsolutePath());
        setRasterDbPath(rasterFile.getAbsolutePath());
        String cachePath = dbFile.getAbsolutePath().replace(".sqlite", ".cache");
        setCachePath(cachePath);
        setMetaDbPath(metaDbFile.getAbsolutePath());
        
    }

    /**
     * Each of these putX helpers reads the current value first and commits only on a change.
     * Because the read falls back to a default, writing that default to an absent key stores
     * nothing: putBoolean(key, false), putInt(key, -1), putString(key, "") and the like leave the
     * key missing, and contains() in initProperties still treats it as absent.
     */
    private void putBoolean(String key, boolean value) {
        if (getBoolean(key) != value) {
            SharedPreferences.Editor editor = appPreferences.getShared().edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    private void putInt(String key, int value) {
        if (getInt(key) != value) {
            SharedPreferences.Editor editor = appPreferences.getShared().edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    private void putFloat(String key, float value) {
        if (getFloat(key) != value) {
            SharedPreferences.Editor editor = appPreferences.getShared().edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }
    
    private void putString(String key, String value) {
        if (!StringUtils.equals(getString(key), value)) {
            SharedPreferences.Editor editor = appPreferences.getShared().edit();
            editor.putString(key, value);
            editor.commit();
        }
    }
    
    private void putLong(String key, long value) {
        if (getLong(key) != value) {
            SharedPreferences.Editor editor = appPreferences.getShared().edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }
    
    /**
     * Unlike the other put helpers, this one writes and commits on every call. Parts rejected by
     * StringUtils.isNullOrEmpty are dropped and the rest are joined with ';', so {"VIBRATE", null,
     * "SOUND"} becomes "VIBRATE;SOUND". A null or empty array, or one holding only empty parts, is
     * stored as an empty string. Parts must not contain ';', since getStringSet splits on it when
     * reading them back.
     */
    private void putStringSet(String key, String[] values) {
        String stringToPrefs = defStringValue;
        
        if (values != null && values.length > 0) {
            StringBuilder builder = new StringBuilder();
            
            for (String part : values) {
                if (!StringUtils.isNullOrEmpty(part)) {
                    builder.append(part).append(";");
                }
            }
            
            // Removes only the final separator; the length check keeps input whose parts were all
            // dropped from indexing at -1.
            if (builder.length() > 0) {
                builder.replace(builder.length() - 1, builder.length(), defStringValue);
            }
            
            stringToPrefs = builder.toString();
        }
        
        SharedPreferences.Editor editor = appPreferences.getShared().edit();
        editor.putString(key, stringToPrefs);
        editor.commit();
    }
    
    /**
     * None of the SILP settings is seeded by initProperties, so they read as an empty string or -1
     * until set.
     */
    public String getSilpAddress() {
        return getString(Key.silpAddress);
    }
    
    public int getSilpPort() {
        return getInt(Key.silpPort);
    }
    
    public String getSilpLogin() {
        return getString(Key.silpLogin);
    }
    
    public int getSilpRdlp() {
        return getInt(Key.silpRdlp);
    }
    
    public int getSilpInspectorate() {
        return getInt(Key.silpInspectorate);
    }
    
    public String getSilpDbName() {
        return getString(Key.silpDbName);
    }
    
    public String getSilpLastImportedProject() {
        return getString(Key.silpLastImportedProject);
    }
    
    /**
     * -1 means no check has been recorded, both when the key is absent and after initProperties
     * seeds it.
     */
    public long getLastTimeStampOfUpdateCheck() {
        return getLong(Key.lastTimeStampOfUpdateCheck);
    }
    
    public void setLastTimeStampOfUpdateCheck(long value) {
        putLong(Key.lastTimeStampOfUpdateCheck, value);
    }
    
    public long getTimeOfUpdateCheck() {
        return getLong(Key.timeOfUpdateCheck);
    }
    
    public void setTimeOfUpdateCheck(long value) {
        putLong(Key.timeOfUpdateCheck, value);
    }
    
    public boolean getAutoUpdateCheck() {
        return getBoolean(Key.autoUpdateCheck);
    }
    
    public void setAutoUpdateCheck(boolean value) {
        putBoolean(Key.autoUpdateCheck, value);
    }
    
    /**
     * Not seeded, so it reads false until setNewVersionAvailable stores true.
     */
    public boolean getNewVersionAvailable() {
        return getBoolean(Key.newVersionAvailable);
    }
    
    public void setNewVersionAvailable(boolean value) {
        putBoolean(Key.newVersionAvailable, value);
    }
    
    public void setAppPath(String appPath) {
        putString(Key.appPath, appPath);
    }
    
    public void setBackButtonMode(int mode) {
        putInt(Key.backButtonMode, mode);
    }
    
    /**
     * Private: only initProperties sets these paths, and it rewrites them on every call.
     */
    private void setDbPath(String dbPath) {
        putString(Key.dbPath, dbPath);
    }
    
    private void setRasterDbPath(String rasterDbPath) {
        putString(Key.rasterDbPath, rasterDbPath);
    }
    
    private void setCachePath(String cachePath) {
        putString(Key.cachePath, cachePath.substring(0, cachePath.length() - 6)  + "cache");
    }
    
    public void setOfflineMode(boolean offlineMode) {
        putBoolean(Key.offlineMode, offlineMode);
    }
    
    public void setPositionTracking(boolean positionTracking) {
        putBoolean(Key.positionTracking, positionTracking);
    }
    
    private void setMetaDbPath(String metaPath) {
        putString(Key.metaDbPath, metaPath);
    }

    public void setLocalizationEnabled(boolean localizationEnabled) {
        putBoolean(Key.localizationEnabled, localizationEnabled);
    }

    public void setGpsSource(int gpsSource) {
        putInt(Key.gpsSource, gpsSource);
    }
    
    public void setSelectedMapId(int mapId) {
        putInt(Key.selectedMapId, mapId);
    }
    
    /**
     * Writes all four values through one editor and one commit, and always commits, unlike the
     * putX helpers. A null center is stored as (-1, -1), matching the read fallback. Doubles are
     * narrowed to float, so values keep only about seven significant digits; a coordinate of
     * 1234567.891 comes back close to 1234567.9.
     */
    public void setLastMapPlacement(MapPoint center, double scale, int srid) {
        if (center == null) {
            center = new MapPoint(-1.0, -1.0);
        }
        
        SharedPreferences.Editor editor = appPreferences.getShared().edit();
        editor.putFloat(Key.mapCenterX, (float) center.x);
        editor.putFloat(Key.mapCenterY, (float) center.y);
        editor.putFloat(Key.mapScale, (float) scale);
        editor.putInt(Key.mapExtentSrid, srid);
        editor.commit();
    }
    
    public void setScreenOrientation(int orientation) {
        putInt(Key.screenOrientation, orientation);
    }

    public void setMagnifierMagnification(int factor) {
        putInt(Key.magnifierMagnification, factor);
    }

    public void setMagnifierVisibilityMode(int mode) {
        putInt(Key.magnifierVisibilityMode, mode);
    }

    public void setColorFilter(int colorFilter) {
        putInt(Key.colorFilter, colorFilter);
    }
    
    public void setToolbarFrozen(boolean frozen) {
        putBoolean(Key.toolbarFrozen, frozen);
    }
    
    public void setToolbarOpenedSection(String section) {
        putString(Key.toolbarOpenedSection, section);
    }
    
    public void setToolbarPreferSingleColumn(boolean singleColumn) {
        putBoolean(Key.toolbarPreferSingleColumn, singleColumn);
    }
    
    public void setToolbarShowTitles(boolean show) {
        putBoolean(Key.toolbarShowTitles, show);
    }
    
    public void setImportDataDoNotShowHelpDialog(boolean doNotShow) {
        putBoolean(Key.importDataDoNotShowHelpDialog, doNotShow);
    }
    
    public void setStartupNoDataDoNotShowHelpDialog(boolean doNotShow) {
        putBoolean(Key.startupNoDataDoNotShowHelpDialog, doNotShow);
    }
    
    public void setMeasurementToolGpsIntervalTime(int timeInterval) {
        putInt(Key.measurementToolGpsIntervalTime, timeInterval);
    }
    
    public void setMeasurementToolGpsPointsToAverage(int pointsToAverage) {
        putInt(Key.measurementToolGpsPointsToAverage, pointsToAverage);
    }
    
    public void setMeasurementToolGpsPdop(float maxPdop) {
        putFloat(Key.measurementToolGpsPdop, maxPdop);
    }
    
    public void setMeasurementToolVisibleInfoPanels(String[] measurementToolVisibleInfoPanels) {
        putStringSet(Key.measurementToolVisibleInfoPanels, measurementToolVisibleInfoPanels);
    }
    
    public void setMeasurementToolNotifications(String[] measurementToolNotifications) {
        putStringSet(Key.measurementToolNotifications, measurementToolNotifications);
    }

    public void setMeasurementToolLastRangeFinderAddress(String measurementToolLastRangeFinderAddress) {
        putString(Key.measurementToolLastRangeFinderAddress, measurementToolLastRangeFinderAddress);
    }
    
    public void setLastAppManualSourceUrl(String url) {
        putString(Key.lastAppManualSourceUrl, url);
    }
    
    public void setSilpAddress(String silpAddress) {
        putString(Key.silpAddress, silpAddress);
    }
    
    public void setSilpPort(int silpPort) {
        putInt(Key.silpPort, silpPort);
    }
    
    public void setSilpLogin(String silpLogin) {
        putString(Key.silpLogin, silpLogin);
    }
    
    public void setSilpRdlp(int silpRdlp) {
        putInt(Key.silpRdlp, silpRdlp);
    }
    
    public void setSilpInspectorate(int silpInspectorate) {
        putInt(Key.silpInspectorate, silpInspectorate);
    }
    
    public void setSilpDbName(String silpDbName) {
        putString(Key.silpDbName, silpDbName);
    }
    
    public void setSilpLastImportedProject(String projectPath) {
        putString(Key.silpLastImportedProject, projectPath);
    }
}

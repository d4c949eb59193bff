/*
 * Draws a magnifier overlay for a MapView: it computes which square of the map is enlarged and
 * where the enlarged square sits, draws a crosshair and bevelled frame over it, and lets the user
 * pan the map by dragging inside it. setMapView attaches a touch listener to the map view; in
 * touch-point mode that listener moves the preview point, while in map-centre mode the point is
 * the canvas centre. Changes to magnification, preview point or map view only mark the cached
 * drawing data dirty, and getDrawingData recomputes it lazily. Magnification, preview source and
 * visibility mode changes are reported to PropertyChangeListeners after the state is updated.
 */
package pl.com.norveno.android.mapview.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.view.ActionBarHelper;

public class MapViewMagnifier extends FrameLayout implements Recyclable {

    static final boolean DEBUG = false;
    static final String TAG = MapViewMagnifier.class.getSimpleName();

    /**
     * Half-length in pixels of each crosshair arm, so each line is 20 px long.
     */
    private static final float CROSSHAIR_RADIUS = 10;
    /**
     * Milliseconds between each on/off step of the flash; four steps with three pauses take about
     * 600 ms.
     */
    private static final int FLASH_SLEEP_TIME = 200;
    /**
     * Fraction of the map view's shorter side used as the nominal magnifier size before it is
     * rounded to a multiple of the factor.
     */
    private static final double VIEW_SIZE_FACTOR = 0.38;

    // Atrybuty widoku
    private boolean drawFlashRect = false;
    /**
     * Cached geometry, overwritten in place by prepareDrawingData rather than replaced, so this
     * field is never null.
     */
    private final MagnifierDrawingData drawingData = new MagnifierDrawingData();
    /**
     * Dirty flag: true forces getDrawingData to recompute even when the canvas size has not
     * changed.
     */
    private boolean drawingDataNeedsRefresh = true;
    private boolean drawMagnificationArea = true;
    /**
     * Non-null while a flash is running; used to keep a second flash from starting.
     */
    private AsyncTask<Void, Boolean, Void> flashRectTask = null;
    /**
     * Scratch rectangle reused by drawMagnifierFrame on every draw.
     */
    private final Rect frameRect = new Rect();
    private PreviewSource previewSource = PreviewSource.MAP_CENTER;
    /**
     * Centre of the enlarged area, in map view pixels.
     */
    private final Point previewPoint = new Point();
    private Magnification magnification = Magnification.TWO_TIMES;
    private MapView mapView = null;
    /**
     * Pan tool created when a drag inside the magnifier starts; it receives every later event from
     * the magnifier zone.
     */
    private PanScreenTool panTool = null;
    private boolean recycled = false;
    // Potrzebny do obsługi przesuwania
    private Point touchDownPoint = null;
    private PropertyChangeSupport propertyChangeSupport;
    private VisibilityMode visibilityMode = VisibilityMode.MINIMIZED;

    // Obiekty skladowe
    private final Paint crosshairPaint;
    private final Paint frameLightPaint;
    private final Paint frameDarkPaint;
    private final RelativeLayout magnifierZone;
    private final ImageButton magnifierButton;

    /**
     * Turns drags inside the magnifier zone into map pans. A press records the start point; once
     * the finger moves 6 or more pixels away, a PanScreenTool is built from the start point, the
     * current point and the magnification factor and handed to the map's tool executor.
     */
    private View.OnTouchListener magnifierZoneTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Forwarding happens before any filtering, so a running pan tool also sees
            // multi-pointer and release events.
            if (panTool != null) {
                panTool.onTouch(v, event);
            }
            if (event.getPointerCount() != 1) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A second press without a release is ignored and not consumed.
                    if (touchDownPoint != null) {
                        return false;
                    } else {
                        touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                        return true;
                    }
                case MotionEvent.ACTION_MOVE:
                    if (touchDownPoint != null
                            && GeometryUtility.distance(event.getX(), event.getY(), touchDownPoint.x, touchDownPoint.y) >= 6) {
                        panTool = new PanScreenTool(touchDownPoint, new Point((int) event.getX(), (int) event.getY()), magnification.factor);
                        // Cleared right after the tool is built, so later move events in the same
                        // drag go only to the running pan tool and build no new one.
                        touchDownPoint = null;
                        mapView.getMapComponent().getToolExecutor().executeNavigationTool(panTool);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only a press that has not turned into a pan is ended here; it is consumed
                    // and both fields are cleared.
                    if (touchDownPoint == null) {
                        return false;
                    } else {
                        touchDownPoint = null;
                        panTool = null;
                        return true;
                    }
                default:
                    return false;
            }
        }
    };

    /**
     * The button toggles between VISIBLE and MINIMIZED and does nothing without a map view or
     * while HIDDEN.
     */
    private final OnClickListener magnifierButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mapView != null) {
                if (visibilityMode != VisibilityMode.HIDDEN) {
                    toggleVisibilityMinimized();
                }
            }
        }
    };

    /**
     * Moves the preview point with the finger on the map view; active only when the magnifier is
     * VISIBLE and in TOUCH_POINT mode, otherwise the event is left to other listeners.
     */
    private final OnTouchListener mapViewOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if ((visibilityMode != VisibilityMode.VISIBLE) || (previewSource != PreviewSource.TOUCH_POINT)) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    setPreviewPoint((int) event.getX(), (int) event.getY());
                // DOWN and MOVE fall through to here, so every action in touch-point mode is
                // consumed, including release.
                default:
                    return true;
            }
        }
    };

    /**
     * Wyliczeniowy typ współczynnika powiększenia
     */
    public static enum Magnification {
        TWO_TIMES(2),
        THREE_TIMES(3);

        public final int factor;

        Magnification(int factor) {
            this.factor = factor;
        }

        /**
         * Overloads the generated valueOf(String) to look up by factor, e.g. 3 gives THREE_TIMES
         * and 4 throws IllegalArgumentException.
         */
        public static Magnification valueOf(int factor){
            for (Magnification m : values()){
                if(m.factor == factor){
                    return m;
                }
            }
            throw new IllegalArgumentException(String.format("Unsupported factor (%d) in Magnification.",factor));
        }
    }

    /**
     * Typ źródła miejsca podglądu
     */
    public enum PreviewSource {
        MAP_CENTER(0x1),
        TOUCH_POINT(0x2);

        public final int sourceId;

        PreviewSource(int sourceId) {
            this.sourceId = sourceId;
        }

        /**
         * Looks up by numeric id, e.g. 0x2 gives TOUCH_POINT; unknown ids throw
         * IllegalArgumentException.
         */
        public static PreviewSource valueOf(int sourceId){
            for (PreviewSource ps : values()){
                if(ps.sourceId == sourceId){
                    return ps;
                }
            }
            throw new IllegalArgumentException(String.format("Unsupported source id (%d) in PreviewSource.",sourceId));
        }
    }

    /**
     * Typ stanu widoku
     */
    public enum VisibilityMode {
        /**
         * MapViewMagnifier jest niewidoczny a miejsce w którym się znajduje zajęte.
         */
        @Deprecated
        HIDDEN(0x0),
        /**
         * MapViewMagnifier jest zminimalizowany do przyciku
         */
        MINIMIZED(0x1),
        /**
         * MapViewMagnifier jest widoczny
         */
        VISIBLE(0x2);

        public final int mode;

        VisibilityMode(int mode) {
            this.mode = mode;
        }

        /**
         * Maps a stored mode number back to its constant; 0 still yields the deprecated HIDDEN.
         */
        public static VisibilityMode valueOf(int mode) {
            for (VisibilityMode vm : values()) {
                if (vm.mode == mode) {
                    return vm;
                }
            }
            throw new IllegalArgumentException(String.format("Unsupported mode (%d) in VisibilityMode.", mode));
        }

        /**
         * Deprecated on a constant is read from its declared field, since the enum value object
         * carries no annotations; with the constants shown this returns MINIMIZED and VISIBLE.
         */
        public static VisibilityMode[] valuesNotDeprecated(){
            ArrayList<VisibilityMode> results = new ArrayList<VisibilityMode>();
            for (Field field : VisibilityMode.class.getDeclaredFields()) {
                // The synthetic values array is also a static field, but isEnumConstant excludes
                // it.
                if (field.isEnumConstant()
                        && ((field.getModifiers() & Modifier.STATIC) == Modifier.STATIC)
                        && field.getAnnotation(Deprecated.class) == null){
                    try {
                        results.add((VisibilityMode) field.get(null));
                    } catch (IllegalAccessException ex) {
                        Log.e(TAG, "IllegalAccessException: " + ex.toString());
                    }
                }
            }
            return results.toArray(new VisibilityMode[results.size()]);
        }
    }

    /**
     * Event names passed to listeners registered through addPropertyChangeListener.
     */
    public static class PropertyName {
        public static final String Magnification = "Magnification";
        public static final String PreviewSource = "PreviewSource";
        public static final String VisibilityMode = "VisibilityMode";
    }

    /**
     * Runs before any map view is attached, so updateMagnifierLayoutParams gets no drawing data
     * and leaves the zone at wrap-content size.
     */
    public MapViewMagnifier(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.map_view_magnifier, this);

        crosshairPaint = new Paint();
        crosshairPaint.setColor(Color.BLACK);
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setStrokeWidth(3);
        crosshairPaint.setAlpha(160);

        frameLightPaint = new Paint();
        frameLightPaint.setColor(Color.LTGRAY);
        frameLightPaint.setStyle(Paint.Style.STROKE);
        frameLightPaint.setStrokeWidth(3);
        // Copies the stroke settings of the light paint, then adds a grey colour and an offset
        // shadow for the lower-right edge of the bevel.
        frameDarkPaint = new Paint(frameLightPaint);
        frameDarkPaint.setColor(Color.GRAY);
        frameDarkPaint.setShadowLayer(3, 2, 2, Color.DKGRAY);

        magnifierZone = (RelativeLayout) findViewById(R.id.map_view_magnifier_magnifier_zone);
        magnifierZone.setOnTouchListener(magnifierZoneTouchListener);
        magnifierButton = (ImageButton) findViewById(R.id.map_view_magnifier_magnifier_button);
        magnifierButton.setOnClickListener(magnifierButtonOnClickListener);

        propertyChangeSupport = new PropertyChangeSupport(this);

        updateMagnifierLayoutParams();

        // Wymusza wywoływanie onDraw() dla tego widoku.
        setWillNotDraw(false);

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The child button is disabled too, so the toggle cannot be used while this view is
        // disabled.
        magnifierButton.setEnabled(enabled);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }


    /**
     * Returns null when no map view is attached or it is not measured yet (zero width or height).
     * Otherwise the cached data is recomputed if it is dirty or the map view size changed, e.g.
     * after a resize.
     */
    public MagnifierDrawingData getDrawingData() {
        if (mapView == null) {
            return null;
        }

        int canvasWidth = mapView.getWidth();
        int canvasHeight = mapView.getHeight();
        if ((canvasWidth == 0) || (canvasHeight == 0)) {
            return null;
        }

        if ((drawingDataNeedsRefresh) || (!drawingData.canvasSize.equals(canvasWidth, canvasHeight))) {
            prepareDrawingData(canvasWidth, canvasHeight);
        }
        return drawingData;
    }

    public boolean getDrawFlashRect() {
        return drawFlashRect;
    }

    public boolean getDrawMagnificationArea() {
        return drawMagnificationArea;
    }

    public PreviewSource getPreviewSource() {
        return previewSource;
    }

    public Magnification getMagnification() {
        return magnification;
    }

    public MapView getMapView() {
        return mapView;
    }

    public VisibilityMode getVisibilityMode() {
        return visibilityMode;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Only redraws the map view; onDraw here does not read this flag, which is exposed through its
     * getter.
     */
    private void setDrawFlashRect(boolean value) {
        if (drawFlashRect != value) {
            drawFlashRect = value;
            if (mapView != null) {
                mapView.invalidateView();
            }
        }
    }

    /**
     * Marks the data dirty and redraws when visible; onDraw here does not read this flag either.
     */
    public void setDrawMagnificationArea(boolean value) {
        if (drawMagnificationArea != value) {
            drawMagnificationArea = value;
            updateAfterDrawMagnificationAreaChange();
        }
    }

    /**
     * Metoda ustawia współczynnik powiększenia.
     *
     * @param value
     * @return zwraca true jeśli współczynnik zmienił się jako wynik wywołania metody
     */
    public boolean setMagnification(Magnification value) {
        // State and derived data are updated before listeners are notified, so a listener calling
        // getDrawingData sees the new factor.
        if (magnification != value) {
            Magnification oldValue = magnification;
            magnification = value;
            updateAfterMagnificationChange();
            propertyChangeSupport.firePropertyChange(PropertyName.Magnification, oldValue, magnification);
            return true;
        }
        return false;
    }

    /**
     * Metoda przypisuje nową instancję obiektu MapView.
     *
     * @param mapView
     */
    public void setMapView(MapView mapView) {
        // The old map view loses the touch listener before the field changes; passing the same
        // instance does nothing, and null only detaches.
        if (this.mapView != mapView) {
            unregisterMapViewComponents();
            this.mapView = mapView;
            resetDrawingData();
            registerMapViewComponents();
        }
    }

    /**
     * Called from the map view's touch listener, so x and y are map view pixels.
     */
    private void setPreviewPoint(int x, int y) {
        // Skipping an equal point avoids recomputing and redrawing on move events that stay on the
        // same pixel.
        if (!previewPoint.equals(x, y)) {
            previewPoint.set(x, y);
            resetDrawingData();
            if (visibilityMode == VisibilityMode.VISIBLE){
                mapView.invalidateView();
            }
        }
    }

    public void setPreviewSource(PreviewSource value) {
        if (previewSource != value) {
            PreviewSource oldValue = previewSource;
            previewSource = value;
            // Recentres the point in MAP_CENTER mode; switching to TOUCH_POINT keeps the current
            // point until the next touch.
            updateAfterLocationModeChange(); 
            propertyChangeSupport.firePropertyChange(PropertyName.PreviewSource, oldValue, previewSource);
        }
    }

    /**
     * Metoda ustawia stan widoku.
     *
     * @param value
     * @return zwraca true jeśli stan zmienił się jako wynik wywołania metody
     */
    public boolean setVisibilityMode(VisibilityMode value) {
        if (visibilityMode != value) {
            VisibilityMode oldValue = visibilityMode;
            visibilityMode = value;
            // Listeners are notified only after the view's visibility and layout are updated.
            updateAfterVisibilityModeChange();
            propertyChangeSupport.firePropertyChange(PropertyName.VisibilityMode, oldValue, visibilityMode);
            if (value == VisibilityMode.VISIBLE) {
                // Entering VISIBLE blinks the flash flag on and off twice.
                flashMagnificationRect();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public void recycle() {
        // Set first; setMapView(null) then removes this magnifier's touch listener from the map
        // view.
        recycled = true;
        if (magnifierButton != null) {
            magnifierButton.setOnLongClickListener(null);
        }
        setMapView(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // MINIMIZED and HIDDEN draw nothing here; the button is a child view and draws itself.
        if (visibilityMode != VisibilityMode.VISIBLE) {
            return;
        }

        // Dostęp do danych rysunkowych jesli tylko MapView jest dostępny
        MagnifierDrawingData drawingData = getDrawingData();
        if (drawingData == null)
            return;
        // Rysuj celownik i ramkę
        drawMagnifierCrosshair(canvas, drawingData.magnifierRect);
        drawMagnifierFrame(canvas, drawingData.magnifierRect);
    }

    /**
     * Draws a bevel from two frames inset by 1 px, the dark one shifted down-right and the light
     * one up-left. For a magnifierRect of (0,0,412,412) the inset is (1,1,411,411), the dark frame
     * (2,2,412,412) and the light frame (0,0,410,410).
     */
    private void drawMagnifierFrame(Canvas canvas, Rect magnifierRect) {
        frameRect.set(
                magnifierRect.left + 1,
                magnifierRect.top + 1,
                magnifierRect.right - 1,
                magnifierRect.bottom - 1);
        frameRect.offset(1, 1);
        canvas.drawRect(frameRect, frameDarkPaint);
        frameRect.offset(-2, -2);
        canvas.drawRect(frameRect, frameLightPaint);
    }

    /**
     * Two 20 px lines crossing at the square's centre, e.g. (206,206) for a 412 px magnifier.
     */
    private void drawMagnifierCrosshair(Canvas canvas, Rect magnifierRect) {
        float xCenter = magnifierRect.centerX();
        float yCenter = magnifierRect.centerY();
        canvas.drawLine(xCenter, yCenter - CROSSHAIR_RADIUS, xCenter, yCenter + CROSSHAIR_RADIUS, crosshairPaint);
        canvas.drawLine(xCenter - CROSSHAIR_RADIUS, yCenter, xCenter + CROSSHAIR_RADIUS, yCenter, crosshairPaint);
    }

    /**
     * TargetApi silences the lint warning for executeOnExecutor; the runtime SDK check below sends
     * older devices to execute().
     */
    @TargetApi(11)
    private void flashMagnificationRect() {
        // Returns early while a flash is running, so repeated toggles do not stack tasks.
        if ((visibilityMode != VisibilityMode.VISIBLE) || (flashRectTask != null)) {
            return;
        }

        flashRectTask = new AsyncTask<Void, Boolean, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Published values arrive in onProgressUpdate on the UI thread, where
                // setDrawFlashRect and the redraw run.
                publishProgress(true);
                try {
                    Thread.sleep(FLASH_SLEEP_TIME);
                    publishProgress(false);
                    Thread.sleep(FLASH_SLEEP_TIME);
                    publishProgress(true);
                    Thread.sleep(FLASH_SLEEP_TIME);
                    publishProgress(false);
                } catch (InterruptedException ex) {
                    Log.d(TAG, "InterruptedException: " + ex.toString());
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                setDrawFlashRect(values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Cleared on the UI thread so a later switch to VISIBLE can flash again.
                flashRectTask = null;
            }
        };
        // From API 11 plain execute() runs tasks one at a time, so the thread pool keeps the flash
        // from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            flashRectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            flashRectTask.execute();
        }
    }

    /**
     * Sizes the magnifier as a multiple of the factor so the map square scales exactly. Example: a
     * 1080x1920 view with TWO_TIMES gives nominal 1080*0.38=410.4, mapRectSize ceil(205.2)=206,
     * magnifierSize 412 and half 103; with the preview point at (540,960) the map square is
     * (437,857,643,1063) and the magnifier square (0,0,412,412).
     */
    private void prepareDrawingData(int canvasWidth, int canvasHeight) {
        int canvasMinSize = Math.min(canvasWidth, canvasHeight);
        drawingData.setCanvasSize(canvasWidth,canvasHeight);

        double nominalMagnifierSize = canvasMinSize * VIEW_SIZE_FACTOR;

        int zoomFactor = getMagnification().factor;
        int mapRectSize = (int) Math.ceil(nominalMagnifierSize / zoomFactor);
        int magnifierSize = zoomFactor * mapRectSize;
        // Rounded up, so for an odd size such as 137 (THREE_TIMES on the same view) the point lies
        // 69 px from the left edge and 68 px from the right.
        int halfRectSize = (int) Math.ceil(mapRectSize / 2.0);

        int xStart = previewPoint.x - halfRectSize;
        int yStart = previewPoint.y - halfRectSize;

        // Not clamped to the canvas; a point near an edge gives coordinates outside it, e.g. a
        // negative xStart.
        drawingData.setMapViewRect(xStart, yStart, xStart + mapRectSize, yStart + mapRectSize);
        drawingData.setMagnifierRect(0, 0, magnifierSize, magnifierSize);

        // The map copy of the square is moved below the action bar, e.g. a 168 px bar gives
        // (0,168,412,580).
        int top = ActionBarHelper.getActionBarHeight(getContext());
        drawingData.setMagnifierMapRect(0, top, magnifierSize, top + magnifierSize);

        drawingDataNeedsRefresh = false;
    }

    /**
     * Applies the current modes to the new map view: recentres the preview point if needed,
     * re-lays out the button and zone, and redraws.
     */
    private void registerMapViewComponents() {
        if (mapView != null) {
            mapView.addOnTouchListener(mapViewOnTouchListener);
            updateAfterLocationModeChange();
            updateAfterVisibilityModeChange();
            resetDrawingData();
        }
    }

    private void toggleVisibilityMinimized() {
        setVisibilityMode(visibilityMode == VisibilityMode.VISIBLE ? VisibilityMode.MINIMIZED : VisibilityMode.VISIBLE);
    }

    private void unregisterMapViewComponents() {
        if (mapView != null) {
            mapView.removeOnTouchListener(mapViewOnTouchListener);
        }
    }

    private void updateAfterDrawMagnificationAreaChange() {
        resetDrawingData();
        if (visibilityMode == VisibilityMode.VISIBLE) {
            mapView.invalidateView();
        }
    }

    private void updateAfterLocationModeChange() {
        if (mapView != null) {
            if (previewPoint == null || previewSource == PreviewSource.MAP_CENTER) {
                MapViewSettings mvSettings = mapView.getMapComponent().getMapViewSettings();
                // Integer halves of the settings' canvas size, e.g. 1081x1920 gives (540,960).
                previewPoint.set(mvSettings.canvasWidth / 2, mvSettings.canvasHeight / 2);
            }
            resetDrawingData();
            mapView.invalidateView();
        }
    }

    private void resetDrawingData() {
        drawingDataNeedsRefresh = true;
    }

    private void updateAfterMagnificationChange() {
        // Drawing data is always marked dirty; the map view is redrawn only when visible.
        resetDrawingData();
        if (visibilityMode == VisibilityMode.VISIBLE) {
            mapView.invalidateView();
        }
    }

    private void updateAfterVisibilityModeChange() {
        // Only the deprecated HIDDEN mode hides this view; MINIMIZED stays visible so the button
        // can still be tapped.
        setVisibility(visibilityMode != VisibilityMode.HIDDEN ? View.VISIBLE : View.INVISIBLE);
        updateMagnifierLayoutParams();
        if (mapView != null) {
            mapView.invalidateView();
        }
    }

    /**
     * Places the toggle button bottom-right when VISIBLE and top-left otherwise, and sizes the
     * touch zone to the magnifier square so drags are caught only over it.
     */
    private void updateMagnifierLayoutParams() {
        // Ustaw pozycję przycisku zależnie od widoczności
        boolean isVisible = visibilityMode == VisibilityMode.VISIBLE;
        MagnifierDrawingData drawingData = getDrawingData();

        RelativeLayout.LayoutParams viParams = new RelativeLayout.LayoutParams(magnifierButton.getLayoutParams());
        RelativeLayout.LayoutParams rawsParams = new RelativeLayout.LayoutParams(magnifierZone.getLayoutParams());

        // Every alignment is cleared first so rules from the other mode cannot combine with the
        // new ones.
        viParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        viParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        viParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        viParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

        rawsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        rawsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        // Wrap-content stays as the fallback when there is no drawing data yet.
        rawsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rawsParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (isVisible) {
            viParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // Ustaw wymiary strefy powiększacza wartości wysokości i szerokości powinny być takie same jak pola rysunku w MagnifierDrawingData ich metoda getDrawingData() może zwrócić NULL.
            if (drawingData != null) {
                rawsParams.height = drawingData.magnifierRect.height();
                rawsParams.width = drawingData.magnifierRect.width();
            }
        } else {
            viParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }
        // W każdym przypadku obszar powiększacza jest wyrównany do góry.
        rawsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        if (isVisible) {
            viParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        } else {
            viParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        }

        magnifierButton.setLayoutParams(viParams);
        magnifierZone.setLayoutParams(rawsParams);
    }


}

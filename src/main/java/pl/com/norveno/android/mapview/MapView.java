/*
 * Shows the map held by the MapComponent singleton and turns touches into map tools. The
 * constructor inflates the controls, wires the zoom and GPS buttons, and hands the view to the
 * magnifier, both toolbars and the component. Drawing goes through MapComponent.drawMap unless the
 * view is paused. A touch passes in turn through the added listeners, the component's map view
 * components, the tool executor and pinch detection, and finally the GestureDetector, whose
 * callbacks start pan, fling and double-tap zoom tools. MapComponent.initInstance must have run
 * before a view is built, because the constructor calls methods on the instance.
 */
package pl.com.norveno.android.mapview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ActionBarProgressDisplay;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolbarView;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarView;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.maptools.FlingScrollTool;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.PinchingZoomTool;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.mapview.maptools.ZoomButtonScreenTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;
import pl.com.norveno.android.mapview.views.MapViewLicenceText;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * The view of the map of {@link MapComponent}: draws it, turns gestures into navigation tools and
 * hosts the map's controls (magnifier, licence text, tool buttons, toolbars, GPS and zoom buttons).
 */
public class MapView extends RelativeLayout implements MapComponentCallbackEvent {

	/**
	 * Only one listener is held and each set replaces it; it gets the raw event of a long press
	 * that the gesture detector reports.
	 */
	public interface OnLongPressPointListener {
		void onLongPress(MotionEvent ev);
	}

	private final MapComponent mapComponent;
	/**
	 * Set only by lateInitialization; isInitialized also needs the component to have a schema.
	 */
	private boolean initialized = false;
	/**
	 * While true, onDraw draws nothing, not even the white background; resume clears it and asks
	 * for a redraw.
	 */
	private boolean paused = false;
	private boolean zoomButtonsDefaultState = true;

	/**
	 * Handed to drawMap for the buffer and the executing tools, so the filter set by
	 * setColorFilter applies to everything drawn with it.
	 */
	private final Paint mapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * The first to see each touch; addOnTouchListener refuses duplicates.
	 */
	private final ArrayList<View.OnTouchListener> touchListeners = new ArrayList<View.OnTouchListener>();
	private OnLongPressPointListener longPressListener;
	private final GestureDetector gestureDetector;

	private MapViewMagnifier magnifier;
	private MapViewLicenceText licenceText;
	private MapToolbarLayout mapToolbarLayout;
	private ToolbarView toolbarView;
	private ContextToolbarView contextToolbarView;
	private ImageButton gpsButton;
	private View zoomInButton;
	private View zoomOutButton;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A RelativeLayout, being a ViewGroup, skips onDraw by default; without this the map would
		// never be drawn.
		setWillNotDraw(false);
		mapComponent = MapComponent.getInstance();
		gestureDetector = new GestureDetector(context, gestureListener);

		// With attachToRoot true the layout's children become children of this view, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.map_view, this, true);
		magnifier = (MapViewMagnifier) findViewById(R.id.map_view_magnifier);
		licenceText = (MapViewLicenceText) findViewById(R.id.map_view_licence);
		mapToolbarLayout = (MapToolbarLayout) findViewById(R.id.map_view_map_toolbar);
		toolbarView = (ToolbarView) findViewById(R.id.map_view_toolbar);
		contextToolbarView = (ContextToolbarView) findViewById(R.id.map_view_context_toolbar);
		gpsButton = (ImageButton) findViewById(R.id.map_view_gps_button);
		zoomInButton = findViewById(R.id.map_view_zoom_in);
		zoomOutButton = findViewById(R.id.map_view_zoom_out);

		// The zoom buttons start a ZoomButtonScreenTool one scale level in (1) or out (-1).
		zoomInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mapComponent.getToolExecutor().executeNavigationTool(new ZoomButtonScreenTool(1));
			}
		});
		zoomOutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mapComponent.getToolExecutor().executeNavigationTool(new ZoomButtonScreenTool(-1));
			}
		});
		gpsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// off -> localisation following the position; not following (moved away) -> following
				// again; following -> off
				GpsMapComponent gps = mapComponent.getGpsComponent();
				if (!gps.isLocalizationEnabled()) {
					gps.setLocalizationEnabled(true);
					gps.setTrackingEnabled(true);
				} else if (!gps.isTrackingEnabled()) {
					gps.setTrackingEnabled(true);
				} else {
					gps.setTrackingEnabled(false);
					gps.setLocalizationEnabled(false);
				}
			}
		});

		// At this point the view has no size, so the component's updateCanvasSize ignores the zero
		// width and height; the real size arrives later from onSizeChanged or lateInitialization.
		magnifier.setMapView(this);
		toolbarView.setMapView(this);
		contextToolbarView.setMapView(this);
		mapComponent.setMapView(this);
		// the toolbar's selection section follows the selection
		mapComponent.getSelectionLayerManager().setOnSelectionChangeListener(new SelectionLayerManager.OnSelectionChangeListener() {
			@Override
			public void onSelectionChange(SelectionLayerManager selectionLayerManager) {
				// post queues the rebuild on the UI thread, so it runs there whatever thread
				// reports the selection change.
				post(new Runnable() {
					@Override
					public void run() {
						toolbarView.rebuildToolbarGridAdapter();
					}
				});
			}
		});
	}

	/* -------------------------------------------------------------------------------------------
	 * Map
	 */

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	/** True once the view is laid out and its map has a schema. */
	public boolean isInitialized() {
		return initialized && mapComponent.isInitialized();
	}

	/** Called after the first layout, when the size of the view is known. */
	public void lateInitialization() {
		initialized = true;
		// Repeats the size from onSizeChanged; updateCanvasSize does nothing when the size is
		// unchanged.
		mapComponent.updateCanvasSize(getWidth(), getHeight());
		invalidateView();
	}

	public void setMapSchema(MapSchema schema, MapExtent extent) {
		mapComponent.setMapSchema(schema, extent);
	}

	/** Called by the map component when its schema changes. */
	void onMapSchemaChange(MapSchema schema) {
		// A null schema clears the licence text.
		licenceText.setLicenceText(schema != null ? schema.getLicenceText() : null);
	}

	public void pause() {
		paused = true;
		// The tile queue is paused, not cancelled, so the tasks continue after resume.
		mapComponent.pauseTasksFromQueue();
	}

	public void resume() {
		paused = false;
		mapComponent.resumeTasksFromQueue();
		// A paused onDraw drew nothing, so the view must be drawn again.
		invalidateView();
	}

	public void recycle() {
		magnifier.recycle();
		toolbarView.recycle();
		contextToolbarView.recycle();
		// Detaches only if the component still points at this view, so recycling an old view
		// leaves a newer one in place.
		if (mapComponent.getMapView() == this) {
			mapComponent.setMapView(null);
		}
	}

	/** Redraws the view, from any thread. */
	public void invalidateView() {
		// postInvalidate can be called from any thread, so the tile provider callbacks can ask for
		// a redraw through it.
		postInvalidate();
	}

	@Override
	public void onMapInvalidateNeeded() {
		invalidateView();
	}

	@Override
	public void onMapProgressUpdate(final boolean inProgress) {
		// getActivity can return null, and instanceof is false for null, so without a
		// progress-displaying activity nothing is shown.
		final Activity activity = getActivity();
		if (activity instanceof ActionBarProgressDisplay) {
			post(new Runnable() {
				@Override
				public void run() {
					((ActionBarProgressDisplay) activity).setProgressBarVisibility(
							ActionBarProgressDisplay.MAP_UPDATE_FLAG, inProgress);
				}
			});
		}
	}

	public void setColorFilter(MapViewColorFilter filter) {
		ColorMatrix matrix = null;
		if (filter == MapViewColorFilter.GRAY_SCALE) {
			matrix = new ColorMatrix();
			matrix.setSaturation(0);
		} else if (filter == MapViewColorFilter.HIGH_CONTRAST) {
			// Each colour channel v becomes 1.5v - 63.75, so 127.5 stays 127.5, 200 becomes 236.25
			// and 50 becomes 11.25, which spreads values away from the middle; alpha is unchanged
			// and the results are clamped to 0–255.
			float c = 1.5f, t = -0.25f * 255;
			matrix = new ColorMatrix(new float[] { c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0 });
		}
		// Any other filter value clears the filter.
		mapPaint.setColorFilter(matrix != null ? new ColorMatrixColorFilter(matrix) : null);
		invalidateView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The component gets the new size first, so the map buffer is rebuilt at that size on the
		// next draw.
		mapComponent.updateCanvasSize(w, h);
		// both take the view's size (long-press area, preview point) when the view is handed to them
		contextToolbarView.setMapView(null);
		contextToolbarView.setMapView(this);
		// after this layout pass: the magnifier sets its views' layout params, which a running layout would lose
		post(new Runnable() {
			@Override
			public void run() {
				magnifier.setMapView(null);
				magnifier.setMapView(MapView.this);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// When paused, no drawing happens at all.
		if (!paused) {
			mapComponent.drawMap(canvas, mapPaint);
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * Hosted views
	 */

	public MapViewMagnifier getMagnifier() {
		return magnifier;
	}

	public CustomMapToolbar getMapToolbarLayout() {
		return mapToolbarLayout;
	}

	public ToolbarView getToolbarView() {
		return toolbarView;
	}

	public ImageButton getGpsButton() {
		return gpsButton;
	}

	/** Shows (true, the default) or hides the zoom buttons. */
	public void setZoomButtonsState(boolean state) {
		zoomButtonsDefaultState = state;
		// GONE also removes the buttons from the layout, rather than only hiding them.
		int visibility = state ? View.VISIBLE : View.GONE;
		zoomInButton.setVisibility(visibility);
		zoomOutButton.setVisibility(visibility);
	}

	public boolean isZoomButtonsDefaultState() {
		return zoomButtonsDefaultState;
	}

	/* -------------------------------------------------------------------------------------------
	 * Activity
	 */

	private Activity getActivity() {
		Context ctx = getContext();
		// Unwraps the chain of ContextWrappers until it reaches an Activity or a context that is
		// not a wrapper; a context with no activity behind it yields null.
		while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
			ctx = ((ContextWrapper) ctx).getBaseContext();
		}
		return (ctx instanceof Activity) ? (Activity) ctx : null;
	}

	public android.app.FragmentManager getFragmentManager() {
		return getActivity().getFragmentManager();
	}

	public android.support.v4.app.FragmentManager getSupportFragmentManager() {
		// Requires the view to be inside a FragmentActivity, because of the cast.
		return ((FragmentActivity) getActivity()).getSupportFragmentManager();
	}

	public void runOnUiThread(Runnable action) {
		getActivity().runOnUiThread(action);
	}

	/* -------------------------------------------------------------------------------------------
	 * Touch
	 */

	public void addOnTouchListener(View.OnTouchListener listener) {
		if (!touchListeners.contains(listener)) {
			touchListeners.add(listener);
		}
	}

	public void removeOnTouchListener(View.OnTouchListener listener) {
		touchListeners.remove(listener);
	}

	public void setOnLongPressPointListener(OnLongPressPointListener listener) {
		longPressListener = listener;
	}

	/**
	 * A touch goes to the added listeners, the map view components and the executing tools; the
	 * gestures none of them takes start navigation tools.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The |= makes every listener see the event, even after one has taken it.
		boolean handled = false;
		for (View.OnTouchListener l : new ArrayList<View.OnTouchListener>(touchListeners)) {
			handled |= l.onTouch(this, event);
		}
		if (handled) {
			// the magnifier following the finger keeps the map still; the active tool still gets the touch
			if (mapComponent.isInitialized() && magnifier.getPreviewSource() == MapViewMagnifier.PreviewSource.TOUCH_POINT) {
				mapComponent.getToolExecutor().onTouch(this, event);
			}
			return true;
		}
		// The map view components come next; if one of them takes the touch, nothing below runs.
		if (mapComponent.getMapViewComponents().touchHandle(this, event)) {
			return true;
		}
		// Without a schema the touch is consumed, but no tool starts.
		if (!mapComponent.isInitialized()) {
			return true;
		}
		handled = mapComponent.getToolExecutor().onTouch(this, event);
		// A second finger going down starts a pinch with the fingers' distance and the current
		// scale; fingers at (100,100) and (400,500) give hypot(300,400) = 500. The same event is
		// then passed to the tool so that it sees the start of the gesture.
		if ((event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) && event.getPointerCount() == 2
				&& mapComponent.getToolExecutor().isToolTypeEnabled(MapToolType.ZOOM_TOUCH)) {
			double distance = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			PinchingZoomTool pinch = new PinchingZoomTool(distance, mapComponent.getScaleIndex());
			if (mapComponent.getToolExecutor().executeNavigationTool(pinch)) {
				pinch.onTouch(this, event);
			}
			return true;
		}
		// The detector gets the event when no tool took it, or while a pan runs, so that the moves
		// of the running gesture can still end in a fling.
		if (!handled || mapComponent.getToolExecutor().getExecutingNavigationTool() instanceof PanScreenTool) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scrolls with more than one finger are left to the pinch tool.
			if (e2.getPointerCount() > 1 || !mapComponent.getToolExecutor().isToolTypeEnabled(MapToolType.PAN)) {
				return false;
			}
			// one pan a gesture: it takes the finger's next moves from the tool executor
			if (mapComponent.getToolExecutor().getExecutingNavigationTool() instanceof PanScreenTool) {
				return true;
			}
			// GestureDetector gives distanceX as the previous x minus the current x, so adding it
			// back yields the previous point: a finger moving from 120 to 100 gives a distanceX of
			// 20 and a from.x of 120.
			Point from = new Point((int) (e2.getX() + distanceX), (int) (e2.getY() + distanceY));
			return mapComponent.getToolExecutor().executeNavigationTool(new PanScreenTool(from,
					new Point((int) e2.getX(), (int) e2.getY()), PanScreenTool.NO_SLOW_DOWN_FACTOR));
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!mapComponent.getToolExecutor().isToolTypeEnabled(MapToolType.PAN)) {
				return false;
			}
			// the map follows the finger: the view port moves against it
			return mapComponent.getToolExecutor().executeNavigationTool(
					new FlingScrollTool(new Point((int) -velocityX, (int) -velocityY)));
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!mapComponent.getToolExecutor().isToolTypeEnabled(MapToolType.ZOOM_TOUCH)) {
				return false;
			}
			// A double tap zooms in by one scale level.
			return mapComponent.getToolExecutor().executeNavigationTool(new ZoomTouchScreenTool(1));
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (longPressListener != null) {
				longPressListener.onLongPress(e);
			}
		}
	};
}

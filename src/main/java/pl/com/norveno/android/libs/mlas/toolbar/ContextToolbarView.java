/*
 * Shows a ring of context toolbar buttons around the point where the user long-pressed the map.
 * setMapView registers a long-press listener on the map view and records the press area. A
 * qualifying long press calls showToolbar, which rebuilds one ImageButton per item from
 * ToolbarItemListFactory, places each by angle on the ring and scrolls the inner layout toward the
 * touch point. onDraw paints a small touch circle and the ring behind the buttons, any touch on
 * this view hides it, and a button click hands the shared touchPoint to the item's
 * ContextToolStarter.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.view.ActionBarHelper;

/**
 * ContextToolbarView displays context toolbar item buttons on a ring around a long-pressed map point.
 *
 */
public class ContextToolbarView extends FrameLayout implements Recyclable {

    @SuppressWarnings("unused")
    private final static boolean DEBUG = false;
    @SuppressWarnings("unused")
    private final static String TAG = ContextToolbarView.class.getSimpleName();

    /**
     * Sizes in density-independent pixels, converted once to pixels in initializeView.
     */
    private final static float TOUCH_CIRCLE_RADIUS_DIP = 8f;
    private final static float TOUCH_CIRCLE_WIDTH_DIP = 3f;
    /**
     * Stroke width of the background ring; the stroke is centred on the 64 dip radius, so the ring
     * covers about 37 to 91 dip from the touch point.
     */
    private final static float TOOLBAR_RING_CIRCLE_WIDTH_DIP = 54f;
    /**
     * Used three ways: radius of the drawn ring, distance of each button centre from the ring
     * centre, and the distance to a press-area edge below which buttons fill only a half ring.
     */
    private final static float TOOLBAR_RING_RADIUS_MIN_DIP = 64f;

    private DisplayMetrics displayMetrics;
    private FrameLayout mainLayout;
    /**
     * Area of the map view where a long press opens the toolbar: the map's full size minus the
     * action bar height at the top; zeroed when the map view is detached.
     */
    private RectF longPressAreaRect = new RectF();
    private float touchCircleRadius;
    private float toolbarRingRadiusMin;

    private boolean recycled = false;
    private MapView mapView = null;

    private final Paint toolbarBackgroundPaint = new Paint();
    /**
     * Last long-press position; the same instance is passed to
     * ContextToolStarter.startContextTool, so a later showToolbar changes the values a started
     * tool still holds.
     */
    private PointF touchPoint = new PointF();
    private final Paint touchCirclePaint = new Paint();

    /**
     * One listener shared by all buttons; it finds the item through the button tag.
     */
    private OnAnyClickListener toolbarButtonAnyClickListener = new OnAnyClickListener();

    private MapView.OnLongPressPointListener mapViewLongPressPointListener = new MapView.OnLongPressPointListener() {
        @Override
        public void onLongPress(MotionEvent ev) {
            // Presses are ignored until the map view reports it is initialized, and while they
            // fall outside longPressAreaRect, for example on the action bar strip.
            if (mapView.isInitialized()) {
                if (isInsideToolbarLongPressArea(ev.getX(), ev.getY())) {
                    showToolbar(ev.getX(), ev.getY());
                } 
            }
        }
    };

    public ContextToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    /**
     * INVISIBLE keeps the view in layout while it stops drawing, and isVisible then returns false
     * so onDraw paints nothing.
     */
    public void hideToolbar() {
        if (isVisible()) {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Runs only because initializeView calls setWillNotDraw(false); a ViewGroup draws itself
     * before its children, so the buttons appear on top of the ring.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isVisible()) {
            // first draw touch point (circle)
            canvas.drawCircle(touchPoint.x, touchPoint.y, touchCircleRadius, touchCirclePaint);
            // and then background ring
            canvas.drawCircle(touchPoint.x, touchPoint.y, toolbarRingRadiusMin, toolbarBackgroundPaint);
        }
    }

    /**
     * Any touch reaching this view closes the toolbar; returning false leaves the event
     * unconsumed, so this view gets no further events of that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isVisible()) {
            hideToolbar();
        }
        // pass event to underlying View
        return false;
    }

    /**
     * Marks the view as recycled, hides it and detaches it from the map view, which also removes
     * the long-press listener. Nothing resets the recycled flag.
     */
    @Override
    public void recycle() {
        recycled = true;
        hideToolbar();
        setMapView(null);
    }

    /**
     * Switching map views unregisters the listener from the old view before registering on the new
     * one; passing the current view again does nothing, and passing null only detaches.
     */
    public void setMapView(MapView mapView) {
        if (this.mapView != mapView) {
            if (this.mapView != null) {
                longPressAreaRect.set(0, 0, 0, 0);
                this.mapView.setOnLongPressPointListener(null);
            }
            this.mapView = mapView;
            if (this.mapView != null) {
            	// Width and height are read at this moment; a map view not yet laid out has zero
            	// size, giving an empty rectangle that contains no point, so no long press opens
            	// the toolbar until a different map view is set.
            	int actionBarHeight = ActionBarHelper.getActionBarHeight(getContext());
                longPressAreaRect.set(0, actionBarHeight, mapView.getWidth(), mapView.getHeight());
                this.mapView.setOnLongPressPointListener(this.mapViewLongPressPointListener);
            }
        }
    }

    /**
     * Needs an attached map view, since it reads the map view settings; hiding first lets a
     * repeated long press move the toolbar to the new point.
     */
    public void showToolbar(float xTouch, float yTouch) {
        if (isVisible()) {
            hideToolbar();
        }
        
        // touchPoint must be set before prepareToolbarItems, because the angle choice compares it
        // with the press-area edges.
        touchPoint.set(xTouch, yTouch);
        prepareToolbarItems();
        
        // Buttons are laid out around the centre of mainLayout; scrolling the layout by the offset
        // that getOffsetFromScreenCenter returns for the touch point moves that ring off the
        // centre toward the press position.
        PointF layoutOffset = mapView.getMapComponent().getMapViewSettings().getOffsetFromScreenCenter(touchPoint.x, touchPoint.y);
        mainLayout.scrollTo((int)layoutOffset.x, (int)layoutOffset.y);
        
        setVisibility(VISIBLE);
    }

    private void initializeView(Context context) {
        View toolbarView = inflate(context, R.layout.context_toolbar_layout, this);
        // displayMetrics must be set before the dip conversions below, which read it.
        displayMetrics = getContext().getResources().getDisplayMetrics();
        
        mainLayout = (FrameLayout) toolbarView.findViewById(R.id.context_toolbar_main_layout);
        
        // initialize toolbarBackgroundPaint
        int toolbarBgColor = context.getResources().getColor(R.color.toolbar_background_color);
        toolbarBackgroundPaint.setColor(toolbarBgColor);
        toolbarBackgroundPaint.setStyle(Style.STROKE);
        float toolbarRingWidth = getPixelSizeFromDip(TOOLBAR_RING_CIRCLE_WIDTH_DIP);
        toolbarBackgroundPaint.setStrokeWidth(toolbarRingWidth);
        toolbarBackgroundPaint.setAntiAlias(true);
        
        // initialize touchPointPaint
        int touchPointColor = context.getResources().getColor(R.color.pressed_background_color);
        touchCirclePaint.setColor(touchPointColor);
        touchCirclePaint.setStyle(Style.STROKE);
        touchCirclePaint.setStrokeWidth(getPixelSizeFromDip(TOUCH_CIRCLE_WIDTH_DIP));
        touchCirclePaint.setAntiAlias(true);
        
        touchCircleRadius = getPixelSizeFromDip(TOUCH_CIRCLE_RADIUS_DIP); 
        toolbarRingRadiusMin = getPixelSizeFromDip(TOOLBAR_RING_RADIUS_MIN_DIP);
        
        // initial state
        setVisibility(View.INVISIBLE);
        // ViewGroups skip onDraw by default; clearing this flag makes onDraw run.
        setWillNotDraw(false);
    }
    
    /**
     * Converts dip to pixels with the screen density, e.g. 64 dip at density 2.0 gives 128 px.
     */
    private float getPixelSizeFromDip(float sizeInDip) {
        float toolbarRingWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, displayMetrics);
        return toolbarRingWidth;
    }
    
    /**
     * Builds a small map button for one item, centred in mainLayout and shifted by margins to its
     * point on the ring; the item is stored as the tag so the shared click listener can find it.
     */
    private View createViewFromToolbarItem(ToolbarItem toolbarItem, float ringAngleInDeg) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(toolbarItem.imageResId);
        button.setBackgroundResource(R.drawable.tool_button_background_selector);
        
        int mapButtonSizePix = getResources().getDimensionPixelSize(R.dimen.map_button_size_small);
        LayoutParams layoutParams = new LayoutParams(mapButtonSizePix, mapButtonSizePix);
        layoutParams.gravity = Gravity.CENTER;
        
        // Degrees to radians, e.g. 90 becomes about 1.571.
        double ringAngleInRad = Math.PI * ringAngleInDeg / 180; 
        setLayoutMarginForAngle(layoutParams, ringAngleInRad, toolbarRingRadiusMin);
        button.setLayoutParams(layoutParams);
        
        button.setTag(toolbarItem);
        button.setOnClickListener(toolbarButtonAnyClickListener);
        button.setOnLongClickListener(toolbarButtonAnyClickListener);
        
        return button;
    }
    
    /**
     * Method evaluates start angle and step angle for toolbar buttons layout algorithm 
     * @param toolbarItemsCount -  count of buttons
     * @return - array of two values: 0 - start angle, 1 - step angle 
     */
    private float[] evaluateStartAngleAndStepAngle(int toolbarItemsCount) {
        // Angles are in degrees counterclockwise from the right: 0 right, 90 up, 180 left, 270
        // down, matching setLayoutMarginForAngle. Edges are tested in the order left, top, right,
        // bottom, so a press near a corner follows the first edge that matches.
        float startAngle;
        float angleStep;
        
        if (Math.abs(touchPoint.x - longPressAreaRect.left) < toolbarRingRadiusMin) {
            // left edge
            startAngle = 270f;
            // Near an edge the buttons fill the half ring facing away from it: near the left edge
            // three items sit at 270, 360 and 450 degrees (down, right, up). With one item this
            // divides by zero, giving an infinite step that is added only after the single button
            // is placed.
            angleStep = 180f / (toolbarItemsCount-1);
        } else if (Math.abs(touchPoint.y - longPressAreaRect.top) < toolbarRingRadiusMin) {
            // top edge
            startAngle = 180f;
            angleStep = 180f / (toolbarItemsCount-1);
        } else if (Math.abs(touchPoint.x - (longPressAreaRect.right)) < toolbarRingRadiusMin) {
            // right edge
            startAngle = 90f;
            angleStep = 180f / (toolbarItemsCount-1);
        } else if (Math.abs(touchPoint.y - (longPressAreaRect.bottom)) < toolbarRingRadiusMin) {
            // bottom edge
            startAngle = 0f;
            angleStep = 180f / (toolbarItemsCount-1);
        } else {
            // regular
            angleStep = 360 / toolbarItemsCount;
            // Integer division; four items give step 90 and start 360, placing buttons right, up,
            // left and down. An empty list throws ArithmeticException here.
            startAngle = 270f + angleStep;
        }
        
        return new float[] {startAngle, angleStep};
    }
    
    private boolean isInsideToolbarLongPressArea(float x, float y) {
        return longPressAreaRect.contains(x, y);
    }

    /**
     * Calculate view margin values depending from ringAngleInRad and ringRadius.
     * 
     * @param layoutParams - view layout parameters
     * @param ringAngleInRad - in rad
     * @param ringRadius - in pixels
     */
    private void setLayoutMarginForAngle(LayoutParams layoutParams, double ringAngleInRad, float ringRadius) {
        // compute topMargin = -sin(alpha) * radius; 
        double yOffset = -Math.sin(ringAngleInRad) * ringRadius;
        // compute leftMargin = cos(alpha) * radius;
        double xOffset = Math.cos(ringAngleInRad) * ringRadius;
        
        // Only one margin per axis is set, because centre gravity shifts the button by leftMargin
        // minus rightMargin and by topMargin minus bottomMargin. At 45 degrees and radius 128 px,
        // xOffset is about 90.5 and yOffset about -90.5, so leftMargin 90 and bottomMargin 90 move
        // the button right and up; the int cast truncates.
        if (xOffset >= 0) {
            layoutParams.leftMargin = (int)xOffset;
        } else {
            layoutParams.rightMargin = (int)-xOffset;
        }
        
        if (yOffset >= 0) {
            layoutParams.topMargin = (int)yOffset;
        } else {
            layoutParams.bottomMargin = (int)-yOffset;
        }
    }
    
    /**
     * Reads the item list again on each show and replaces all buttons; needs a factory registered
     * through ToolbarItemListFactory.registerInstance.
     */
    private void prepareToolbarItems() {
        mainLayout.removeAllViews();
        
        List<ToolbarItem> toolbarItems = ToolbarItemListFactory.getInstance().getContextToolbarItems();
        
        float[] angleArray = evaluateStartAngleAndStepAngle(toolbarItems.size());
        float currentAngle = angleArray[0];
        for (ToolbarItem item : toolbarItems) {
            mainLayout.addView(createViewFromToolbarItem(item, currentAngle));
            // Angles past 360 need no wrapping, since only sin and cos use them.
            currentAngle += angleArray[1];
        }
    }
    
    /**
     * Handles taps and long taps for every ring button; both read the ToolbarItem from the tag set
     * in createViewFromToolbarItem.
     */
    private class OnAnyClickListener implements OnClickListener, OnLongClickListener {

        @Override
        public void onClick(View v) {
            final ToolbarItem toolbarItem = (ToolbarItem) v.getTag();
            if (toolbarItem instanceof ContextToolStarter) {
                ((ContextToolStarter)toolbarItem).startContextTool(mapView.getMapComponent(), touchPoint);
                hideToolbar();
            } else {
                // An item in the context list without ContextToolStarter fails with
                // IllegalStateException naming the item's class.
                throw new IllegalStateException(
                        String.format("Toobar item (%s) hasn't implemented MapToolbarItemStarter",
                                toolbarItem.getToolName()));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            final ToolbarItem toolbarItem = (ToolbarItem)v.getTag();
            // A tagged button shows its title as a toast, and returning true keeps the click from
            // also firing.
            if (toolbarItem != null) {
                Toast.makeText(getContext(), toolbarItem.titleResId, Toast.LENGTH_SHORT).show();
                handled = true;
            }
            return handled;
        }
        
    }
}

/*
 * Provides a base for map tools that place their own image buttons on the map toolbar, plus a
 * small stop button that ends the tool. Every view added goes into lists and maps held by the
 * instance, so removeMapToolbarItems or clearToolbar can later take off exactly those views and
 * reset the state. Multi-buttons are groups of buttons in which only the chosen member sits on the
 * toolbar; a long click opens a dialog to pick another member. executeTool adds the toolbar items
 * and sets the scale bar for the screen orientation. finishTool restores any magnifier settings
 * saved by showMapMagnifier, removes the items and shows the scale bar again.
 */
package pl.com.norveno.android.mapview.maptools;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * Base for simple tools with custom button|buttons (with {@link View.OnClickListener} onClick 
 * event) on MapToolbarView. A stop button is added by default.
 */
public abstract class CustomMapToolBase 
extends MapToolBase
implements CustomMapTool {

    private static final String TAG = CustomMapToolBase.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Magnifier settings saved by showMapMagnifier so they can be restored when the tool finishes;
     * null means nothing was saved.
     */
    private MapViewMagnifier.PreviewSource originalPreviewSource = null;
    private MapViewMagnifier.VisibilityMode originalVisibilityMode = null;
    
    /**
     * Every single view this tool put on the toolbar, kept so the same views can be removed later.
     */
    private final ArrayList<View> mapToolbarViews = new ArrayList<View>();
	/**
	 * Group key, counted from 1 in insertion order, mapped to all buttons of that multi-button
	 * group, including the ones not shown.
	 */
	private final LinkedHashMap<Integer ,ImageButton[]> mapToolbarMultiViews = new LinkedHashMap<Integer,ImageButton[]>();
	/**
	 * Icons for each group, read by position so they must line up with the group's buttons.
	 */
	private final LinkedHashMap<Integer ,Integer[]> mapToolbarMultiViewDrawings = new LinkedHashMap<Integer,Integer[]>();
	/**
	 * Group key mapped to the position of the button currently shown; defaults to 0 and is updated
	 * on each pick.
	 */
	private final LinkedHashMap<Integer, Integer> mapToolbarMultiButtonSelected = new LinkedHashMap<Integer, Integer>();
    

    protected CustomMapToolBase() {
    }

    @Override
    public void onParentActivityResult(int requestCode, int resultCode,
        Intent data) {
        //default do nothing
    }
    
    /**
     * Returns false only when the other tool has exactly the same runtime class; subclasses are
     * not treated as equal. A null tool throws.
     */
    @Override
    public boolean canBeReplacedByCustomTool(CustomMapTool tool) {
        if (tool == null) {
            throw new IllegalArgumentException("Tool cannot be a null value.");
        }
        return !this.getClass().equals(tool.getClass());
    }

    protected ImageButton addImageButtonToMapToolbar(final MapView mapView,
    		Integer backgroundRes,final int iconResId, final boolean isSmall,
    		final View.OnClickListener onClick, final View.OnLongClickListener onLongClickListener) {
    	// The button is recorded right away, but it is attached on the UI thread because Android
    	// views may only be changed there.
    	final ImageButton imageButton = createImageButtonForMapToolbar(mapView, backgroundRes, iconResId, isSmall, onClick, onLongClickListener);
    	mapToolbarViews.add(imageButton);
        mapView.runOnUiThread(new RunnableWithParam<ImageView>(imageButton) {
        	
        	@Override
        	public void run() {
        		mapView.getMapToolbarLayout().addItem(param);
        	}
        });
        return imageButton;
    }

	/**
	 * Builds a square button without attaching it: a null backgroundRes falls back to the default
	 * selector, isSmall picks between the small and big size dimensions, and the same margin is
	 * set on all four sides.
	 */
	protected ImageButton createImageButtonForMapToolbar(final MapView mapView,
			Integer backgroundRes, final int iconResId, final boolean isSmall,
			final View.OnClickListener onClick, final View.OnLongClickListener onLongClickListener) {
		final ImageButton imageButton = new ImageButton(mapView.getContext());
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageButton.setBackgroundResource(backgroundRes == null ? R.drawable.tool_button_background_selector : backgroundRes);
		imageButton.setImageResource(iconResId);
		
		final Resources res = mapView.getResources();
		final int mapButtonSizePix = res.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small
				: R.dimen.map_button_size_big);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				mapButtonSizePix, mapButtonSizePix);
		final int marginPix = res
				.getDimensionPixelSize(R.dimen.map_view_button_margin);
		layoutParams.setMargins(marginPix, marginPix, marginPix, marginPix);
		imageButton.setLayoutParams(layoutParams);
		imageButton.setOnClickListener(onClick);
		// The long-click listener is set only when one is given, so a null argument leaves the
		// button's default long-click handling in place.
		if(onLongClickListener != null) {
			imageButton.setOnLongClickListener(onLongClickListener);
		}
		return imageButton;
	}

	/**
	 * Registers a group of interchangeable buttons and shows one of them. A null or empty array
	 * adds nothing and returns null. Returns the button that was shown.
	 */
	protected ImageButton addMultiImageButtonToMapToolbar(final MapView mapView, 
			Integer backgroundRes, final ImageButton[] imageButtons,
			final boolean selectable, Integer[] buttonsDrawings, final boolean isSmall, 
			final boolean horizontal, final boolean blockIfAnySelected) {
		if (imageButtons == null || imageButtons.length == 0) {
			return null;
		}
		// Keys start at 1, so the first group gets key 1 and the second gets key 2.
		final int index = mapToolbarMultiViews.size() + 1;
		int id = 1;
		for (ImageButton imageButton : imageButtons) {
			// Buttons with no id get ids 1, 2, 3 in turn. switchMultiButtonItem turns an id back
			// into a list position with id - 1, so ids must equal position + 1.
			if (imageButton.getId() == View.NO_ID) {
				imageButton.setId(id);
				id++;
			}
			imageButton.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					boolean block = false;
					for(ImageButton button : imageButtons) {
						if(button.isSelected()) {
							block = true;
							break;
						}
					}
					// When blockIfAnySelected is set and any member of the group is in the
					// selected state, the mode change is refused with a toast. Otherwise the
					// picker dialog opens.
					if(block && blockIfAnySelected) {
						Toast.makeText(getMapView(false).getContext(), R.string.layerMeasurementTool_cant_change_mode, Toast.LENGTH_SHORT).show();
					} else {
						switchMultiButtonItem(mapView, backgroundRes, (ImageButton) v, index, selectable, isSmall, horizontal);
					}
					// Returning true consumes the long click, so no ordinary click follows it.
					return true;
				}
			});
		}
		mapToolbarMultiViews.put(index, imageButtons);
		mapToolbarMultiViewDrawings.put(index, buttonsDrawings);
		
		// A selection saved earlier under the same key is reused. If there is none, position 0 is
		// shown and recorded.
		Integer suggestedMultiButton = mapToolbarMultiButtonSelected.get(index);
		if (suggestedMultiButton == null) {
			suggestedMultiButton = 0;
			mapToolbarMultiButtonSelected.put(index, 0);
		}
		mapToolbarViews.add(imageButtons[suggestedMultiButton]);
		
		mapView.runOnUiThread(new RunnableWithParam<ImageView>(imageButtons[suggestedMultiButton]) {
        	
        	@Override
        	public void run() {
        		mapView.getMapToolbarLayout().addItem(param);
        	}
        });
		
		return imageButtons[suggestedMultiButton];
	}
	
	/**
	 * Shows a dialog listing copies of every group member except the pressed one (matched by id).
	 * Picking a copy swaps that member into the toolbar in place of the pressed button.
	 */
	public void switchMultiButtonItem(final MapView mapview, Integer backgroundRes, final ImageButton button, final Integer index, final boolean selectable, final boolean isSmall, final boolean horizontal) {
		final ArrayList<ImageButton> btns = new ArrayList<ImageButton>(Arrays.asList(mapToolbarMultiViews.get(index)));
		final Integer[] drawings = mapToolbarMultiViewDrawings.get(index);
		final Context ctx = getMapView(false).getContext();
		final LinearLayout layout = new LinearLayout(ctx);
		layout.setBackgroundColor(Color.WHITE);
		layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		Resources res = getMapView(false).getResources();
		
		final int mapButtonSizePix = res.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small
				: R.dimen.map_button_size_big);
		
		final MultibuttonDialogFragment fragg = new MultibuttonDialogFragment();
		for (int i = 0;i<btns.size();i++) {
			if(btns.get(i).getId()!=button.getId()){
				final ImageButton imageButton = new ImageButton(getMapView(false).getContext());
				imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageButton.setBackgroundResource(backgroundRes == null ? R.drawable.tool_button_background_selector : backgroundRes);
				// Icons come from the drawings array by position, so it needs at least as many
				// entries as the group has buttons.
				imageButton.setImageResource(drawings[i]);
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						mapButtonSizePix, mapButtonSizePix);
				final int marginPix = res
						.getDimensionPixelSize(R.dimen.map_view_button_margin);
				layoutParams.setMargins(marginPix, marginPix, marginPix, marginPix);
				imageButton.setLayoutParams(layoutParams);
				// The copy takes the real button's id, so the click handler can find the real
				// button again through id - 1.
				imageButton.setId(btns.get(i).getId());
				imageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						fragg.dismissAllowingStateLoss();
						layout.removeAllViews();
						// For example, picking the copy with id 3 stores position 2 and puts
						// btns.get(2) in place of the pressed button.
						setPickedMultiButton(index,v.getId()-1,button, btns.get(v.getId() - 1));
						// For non-selectable groups, the pick also runs the chosen button's own
						// click action right away.
						if(!selectable){
							btns.get(v.getId()-1).performClick();
						}
					}
				});
				layout.addView(imageButton);
			}
		}
		fragg.setDialogParameters(layout,btns.size(), button, horizontal, isSmall);
		// The dialog is committed allowing state loss, so it does not throw if the activity has
		// already saved its state. The fragment manager comes from the MapComponent singleton's
		// map view, not from the mapview parameter.
		FragmentTransaction trans = MapComponent.getInstance().getMapView().getFragmentManager().beginTransaction();
		trans.add(fragg, MultibuttonDialogFragment.TAG);
		trans.commitAllowingStateLoss();
	}
	
	/**
	 * Records the picked position under the group key, so a later addMultiImageButtonToMapToolbar
	 * for the same key shows this button. It then swaps the views in the toolbar, all while
	 * holding the lock on this tool.
	 */
	protected void setPickedMultiButton(int index,int pickedIndex,ImageButton button,ImageButton picked){
		synchronized (this) {
			mapToolbarMultiButtonSelected.put(index, pickedIndex);
			getMapView(false).getMapToolbarLayout().replaceItem(button, picked);
		}
	}
	
	/**
	 * Runs on the calling thread, unlike removeMapToolbarItems. Views are removed only when a map
	 * view exists, but all four collections are cleared either way.
	 */
	protected void clearToolbar(){
		MapView mapView = getMapView(true);
		if(mapView != null){
			for (View toolbarView : mapToolbarViews) {
				mapView.getMapToolbarLayout().removeItem(toolbarView);
			}
			// Every button of each group is removed, not only the shown one, because picks may
			// have swapped a different member into the toolbar.
			for (int index : mapToolbarMultiViews.keySet()) {
				ImageButton[] buttons = mapToolbarMultiViews.get(index);
				for (View v : buttons) {
					mapView.getMapToolbarLayout().removeItem(v);
				}
			}
		}
		
		mapToolbarViews.clear();
		mapToolbarMultiViews.clear();
		mapToolbarMultiViewDrawings.clear();
		mapToolbarMultiButtonSelected.clear();
	}
    
    @Override
    public boolean addMapToolbarItems(MapView mapView) {
    	
    	// The scale bar is shown only in landscape and hidden in portrait while the tool is
    	// active.
    	if(mapView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		setVisibilityOfScaleBar(true);
    	} else {
    		setVisibilityOfScaleBar(false);
    	}
    	
        // Adds the small stop button with the default background and no long-click action.
        addImageButtonToMapToolbar(mapView, null, R.drawable.stop, true, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View image) {
                stopCustomTool();
            }

        }, null);
        
        return true;
    }

    /**
     * Rozszerzony applyTool
     */
    @Override
    protected void executeTool() {
        MapView mapView = getMapView(true);
        
        if (mapView != null) {
        	addMapToolbarItems(mapView);
        
        	if(mapView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			setVisibilityOfScaleBar(true);
    		} else {
    			setVisibilityOfScaleBar(false);
    		}
        }
    }
    
    /**
     * Does nothing once the tool is recycled, since the map component is not used after that.
     */
    private void setVisibilityOfScaleBar(boolean visible) {
    	if(!isRecycled()) {
    		getMapComponent().setVisibilityOfScaleBar(visible);
    	}
    }
    
    /**
     * Efekty końcowe tego toola
     */
    @Override
    protected void finishTool() {
    	// The parent's finishing runs first; then the magnifier and toolbar are restored, and only
    	// if a map view is still available.
    	super.finishTool();
        MapView mapView = getMapView(true);
        if(mapView != null){
        	restoreMapMagnifier(mapView);
	        removeMapToolbarItems(mapView);
        }
        
        setVisibilityOfScaleBar(true);
    }

    protected void removeMapToolbarItems(final MapView mapView) {
        // Both the removal and the clearing of the collections run on the UI thread, so the lists
        // are emptied only after their views are gone.
        mapView.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	for (View toolbarView : mapToolbarViews) {
            		mapView.getMapToolbarLayout().removeItem(toolbarView);
            	}
            	for (int index : mapToolbarMultiViews.keySet()) {
            		ImageButton[] buttons = mapToolbarMultiViews.get(index);
            		for (View v : buttons) {
            			mapView.getMapToolbarLayout().removeItem(v);
            		}
            	}
            	mapToolbarViews.clear();
            	mapToolbarMultiViews.clear();
            	mapToolbarMultiViewDrawings.clear();
            	mapToolbarMultiButtonSelected.clear();
            }
        });
    }
    
    
    protected void restoreMapMagnifier(MapView mapView) {
    	// Restores only when both values were saved. The fields are reset afterwards in every
    	// case, so a second call changes nothing.
    	if (originalVisibilityMode != null &&
    		originalPreviewSource != null)
    	{
    		MapViewMagnifier magnifier = mapView.getMagnifier();
            magnifier.setVisibilityMode(originalVisibilityMode);
            magnifier.setPreviewSource(originalPreviewSource);
    	}
        
        originalVisibilityMode = null;
        originalPreviewSource = null;
    }
    
    
    /**
     * Show map magnifier on map screen while tool works.
     * @param mapView
     */
    protected final void showMapMagnifier(MapView mapView) {
    	MapViewMagnifier magnifier = mapView.getMagnifier();
    	// The current settings are saved before they are overridden, so restoreMapMagnifier can
    	// put them back.
    	originalPreviewSource = magnifier.getPreviewSource();
    	originalVisibilityMode = magnifier.getVisibilityMode();
        magnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
        magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.VISIBLE);
    }

    /**
     * This is the stop button's action; it ends the tool through finish().
     */
    protected void stopCustomTool() {
        finish();
    }

}

/*
 * Shows a list dialog for the measurement tool that is currently running, listing either the
 * measure methods or the layers of type "measure", and passes a picked layer back to that tool
 * through LayerMeasurementToolDialogFeedback. The caller must call setDialogContent before the
 * dialog is shown. onCreateDialog then finds the running tool, restores any saved state and builds
 * the rows with getItems. Picking a method row does nothing, and cancelling shows a toast and asks
 * the tool to dismiss the dialog.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.List;

import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.amldata.MetaLayer;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

public class LayerMeasurementToolDialog extends SherlockDialogFragment {
	
	private static final String EDIT_MODE = "EditMode";
	private static final String DIALOG_CONTENT = "DialogContent";
	private static final String measureLayerType = "measure";
	/**
	 * Set only in onCreateDialog, so the click handler and onCancel depend on a dialog having been
	 * created first.
	 */
	private LayerMeasurementToolDialogFeedback dialogFeedback;
	
	private LayerMeasurementDialogContent dialogType;
	private boolean editMode = false;
	
    public enum LayerMeasurementDialogContent {
    	PICK_METHOD(0), PICK_LAYER(1);
    	public final int dialogId;
    	
    	private LayerMeasurementDialogContent(int dialogId) {
    		this.dialogId = dialogId;
    	}
    	
    	/**
    	 * This is a linear search over the constants. An id with no match, such as 2, throws
    	 * IllegalArgumentException, which also happens if a saved bundle holds a bad id.
    	 */
    	public static LayerMeasurementDialogContent valueOf(int dialogId) {
    		for (LayerMeasurementDialogContent dialog : LayerMeasurementDialogContent.values()) {
    			if (dialog.dialogId == dialogId)
    				return dialog;
    		}
    		throw new IllegalArgumentException(String.format("Unknown dialog contetnt with dialogId=%d.", dialogId));
    	}
    }
    
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	// A missing tool throws, and so does a tool that does not implement the feedback
    	// interface, so this dialog can only be opened while such a tool is running.
    	final CustomMapTool executingTool = MapComponent.getInstance().getToolExecutor().getExecutingCustomTool();
    	if (executingTool != null
    			&& executingTool instanceof LayerMeasurementToolDialogFeedback) {
    		dialogFeedback = (LayerMeasurementToolDialogFeedback) executingTool;
    	} else {
    		throw new IllegalArgumentException("Cannot get LayerMeasurementTool reference.");
    	}
    	
    	// When the dialog is recreated, the saved content replaces the one given to
    	// setDialogContent. This must happen before getItems, which switches on dialogType.
    	if (savedInstanceState != null) {
			editMode = savedInstanceState.getBoolean(EDIT_MODE);
			dialogType = LayerMeasurementDialogContent.valueOf(savedInstanceState.getInt(DIALOG_CONTENT));
    	}
    	
		String[] items = getItems();

    	Context context = MapComponent.getInstance().getMapView().getContext();
        
        final AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.gps_measurment_pick_layer_dialog_title)
            .setItems(items, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
                    switch (dialogType) {
                    case PICK_METHOD:
                        break;
                    case PICK_LAYER:
                    {
    					// The tapped row index is looked up in a fresh query, so this relies on
    					// the database returning the same layers in the same order as when
    					// getItems built the labels. For example, tapping the third row picks
    					// layers.get(2).
    					List<MetaLayer> layers = MetaDatabase.getInstance().getLayersOfType(measureLayerType);
                        dialogFeedback.onPickMeasurementLayers(layers.get(which));
                    }
                        break;
                    }
            	}
            })
			.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	        })
			.create();
        return dialog;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        Toast.makeText(MapComponent.getInstance().getMapView().getContext(), 
        		R.string.gps_measurment_pick_method_dismiss, Toast.LENGTH_SHORT).show();

        dialogFeedback.dismissDialog();
        
        super.onCancel(dialog);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// The content is saved as its int id and decoded with valueOf(int) on restore. A null
    	// dialogType throws here.
    	outState.putInt(DIALOG_CONTENT, dialogType.dialogId);
    	outState.putBoolean(EDIT_MODE, editMode);

    	super.onSaveInstanceState(outState);
    }
    
    private String[] getItems() {
		String[] items = null;
		// A null dialogType makes this switch throw NullPointerException.
		switch (dialogType) {
		case PICK_METHOD:
		{
    		LayerMeasurementTool.MeasureMethod[] methodValues = LayerMeasurementTool.MeasureMethod.values();
    		items = new String[methodValues.length];
    		for (int i = 0; i < methodValues.length; i++) {
    			items[i] = getEnumNameFromResources(methodValues[i]); 
    		}
		}
    		break;
    	case PICK_LAYER:
    	{
			List<MetaLayer> layers = MetaDatabase.getInstance().getLayersOfType(measureLayerType);
			
			int i = 0;
			// Rows are the layer descriptions in database order, and an empty layer list gives a
			// dialog with no rows.
			items = new String[layers.size()];
			for (MetaLayer lay : layers) {
				items[i++] = lay.description;
			}
		}
			break;
    	}
		return items;
    }
    
    public void setEditMode(boolean editMode) {
    	this.editMode = editMode;
    }
    
    public void setDialogContent(LayerMeasurementDialogContent dialogContent) {
    	this.dialogType = dialogContent;
    }
    
    private String getEnumNameFromResources(Enum<?> enumValue) {
		String name = ResourcesHelper.getStringForEnum(MapComponent.getInstance().getAppContext(), enumValue);
		
		// Falls back to the constant's name when no resource string exists for it.
		if (name == null) {			
			name = enumValue.name();
		}
		
		return name;
    }
    
}

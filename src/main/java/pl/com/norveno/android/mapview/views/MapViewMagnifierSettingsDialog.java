/*
 * Shows a two-item menu dialog for magnifier settings, and each item opens a single-choice
 * sub-dialog for visibility mode or for magnification. The constructor reads the current values
 * from AppProperties. A choice that differs from the current one is written back to AppProperties
 * at once and marks the magnifier as changed. Dismissing either sub-dialog, whether by a choice,
 * the Close button or a touch outside, reopens the menu through one shared dismiss listener, so
 * the user returns to the menu until the menu itself is closed.
 */
package pl.com.norveno.android.mapview.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class MapViewMagnifierSettingsDialog { 
	
	private static final String TAG = MapViewMagnifierSettingsDialog.class.getSimpleName();
	
	//-------------------------------------------------------------------------
	// Attributes
	//-------------------------------------------------------------------------

	private final Context context;
	private AppProperties appProperties = null;
	
	/**
	 * Becomes true after the first saved change of either setting and nothing resets it, so it
	 * reports whether anything changed during this object's whole lifetime.
	 */
	private boolean magnifierChangedFlag = false;

	/**
	 * Current values, shown as the checked rows in the sub-dialogs and kept equal to what was last
	 * written to AppProperties.
	 */
	private MapViewMagnifier.Magnification magnification;

	private MapViewMagnifier.VisibilityMode visibilityMode;
	/**
	 * Each array is filled on the first use of its sub-dialog and reused afterwards; a row's index
	 * in the dialog equals its index in the array.
	 */
	private MapViewMagnifier.Magnification[] magnificationValues = null;
	private MapViewMagnifier.VisibilityMode[] visibilityModes = null;
	
	
	//-------------------------------------------------------------------------
	// Logic
	//-------------------------------------------------------------------------
	

	public MapViewMagnifierSettingsDialog (Context ctx) {
		this.context = ctx;
		appProperties = AppProperties.getInstance();
		// Stored settings are turned back into enum constants through each enum's valueOf, while
		// the sub-dialogs save magnification as its factor field and visibility mode as its mode
		// field.
		magnification = MapViewMagnifier.Magnification.valueOf(appProperties.getMagnifierMagnification());
		visibilityMode = MapViewMagnifier.VisibilityMode.valueOf(appProperties.getMagnifierVisibilityMode());
	}
	
	public boolean isMagnifierChanged() {
		return magnifierChangedFlag;
	}


	public void showDialog() {
		String[] magnifierOptions = {context.getString(R.string.mapviewmagnifiersettings_visibilitymode),
				context.getString(R.string.mapviewmagnifiersettings_magnification)};

		AlertDialog dialog = new AlertDialog.Builder(context)
        	.setTitle(R.string.mapviewmagnifiersettings_title)
        	.setNeutralButton(R.string.close, null)
        	.setItems(magnifierOptions, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// The index follows the order of magnifierOptions: 0 opens visibility mode and
    				// 1 opens magnification.
    				switch(which){
    				case 0:
    					showVisibilityModeSettingsDialog();
    					break;
    				case 1:
    					showMagnificationSettingsDialog();
    					break;
    				}

    			}
        	})
        	.create();

		dialog.show();	
	}

	/**
	 * Returns the resource label for the constant, or the constant's name when the helper returns
	 * null, or the name with ":0" appended when the lookup throws, after logging the exception.
	 */
	private String getEnumNameFromResources(Enum<?> enumValue) {
		String name;
		try {
    		name = ResourcesHelper.getStringForEnum(context, enumValue);
    		if (name == null) {
    			name = enumValue.name();
    		}
    	} catch(Exception ex) {
    		Log.d(TAG, ex.toString());
    		name = enumValue.name()+":0";
    	}
		return name;
	}



	//-------------------------------------------------------------------------
	// Magnification
	//-------------------------------------------------------------------------
	

	private DialogInterface.OnDismissListener subDialogDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Builds and shows a new menu dialog each time a sub-dialog closes, for any reason.
			showDialog();
		}
	};
	
	private void    showMagnificationSettingsDialog() {

		if (magnificationValues == null) {
			magnificationValues = MapViewMagnifier.Magnification.values();
		}

		// Stays -1 when the current value is not in the array, and with -1 the dialog shows no
		// checked row.
		int selectedRadioButtonIndex = -1;
		String[] dialogOptions = new String[magnificationValues.length];

		for (int index=0; index<magnificationValues.length; index++) {
			dialogOptions[index] = getEnumNameFromResources(magnificationValues[index]);
			if (magnificationValues[index] == magnification ) {
				selectedRadioButtonIndex = index;
			}
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
        	.setTitle(R.string.mapviewmagnifiersettings_magnification)
        	.setNeutralButton(R.string.close, null)
        	.setSingleChoiceItems(dialogOptions, selectedRadioButtonIndex, 
        			new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Tapping the row that is already checked does nothing and leaves the dialog
    				// open; only a real change is saved and closes the dialog, which then reopens
    				// the menu.
    				if (magnification != magnificationValues[which]) {
    					magnification = magnificationValues[which];
    					appProperties.setMagnifierMagnification(magnification.factor);
    					magnifierChangedFlag = true;
    					dialog.dismiss();
    				}
    			}
        	})
        	.create();

		// A touch outside dismisses the dialog just like Close, so it also leads back to the menu.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(subDialogDismissListener );

		dialog.show();	
	}

	private void showVisibilityModeSettingsDialog() {
		
		if (visibilityModes == null) {
			// Only modes from valuesNotDeprecated are offered, so a stored mode outside that set
			// leaves no row checked.
			visibilityModes = MapViewMagnifier.VisibilityMode.valuesNotDeprecated();
		}
		
		int selectedRadioButtonIndex = -1;
		String[] dialogOptions = new String[visibilityModes.length];

		for (int index=0; index<visibilityModes.length; index++) {
			dialogOptions[index] = getEnumNameFromResources(visibilityModes[index]);
			if (visibilityModes[index] == visibilityMode ) {
				selectedRadioButtonIndex = index;
			}
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
        	.setTitle(R.string.mapviewmagnifiersettings_visibilitymode)
        	.setNeutralButton(R.string.close, null)
        	.setSingleChoiceItems(dialogOptions, selectedRadioButtonIndex, 
        			new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Same rule as for magnification: only a different mode is saved, flags the
    				// change and closes the dialog.
    				if (visibilityMode != visibilityModes[which]) {
    					visibilityMode = visibilityModes[which];
    					appProperties.setMagnifierVisibilityMode(visibilityMode.mode);
    					magnifierChangedFlag = true;
    					dialog.dismiss();
    				}
    			}
        	})
        	.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(subDialogDismissListener );

		dialog.show();	
		
	}

	
}

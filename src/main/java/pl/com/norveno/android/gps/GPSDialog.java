/*
 * Shows a dialog that lists each registered GPS component as a radio button, with a position
 * tracking checkbox and a module config button, and passes every choice on to a GpsMapComponent.
 * Choosing a source makes it the localization source and, if it needs configuration it lacks,
 * opens its config dialog. That dialog reports back through onDismissConfigDialog, which falls
 * back to the default component when the choice is still unconfigured and not an internal source.
 * updateUi shows the config button only for sources that have a config.
 */
package pl.com.norveno.android.gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponent;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class GPSDialog extends DialogFragment implements GpsComponentConfigDialogFeedback {
    static final boolean DEBUG = false;
    static final String TAG = GPSDialog.class.getSimpleName();
    private static final String GPS_CONFIG_DIALOG_TAG = "gpsConfigDialogTag";
    
    /**
     * Every listener here dereferences this, so it must be non-null by the time onCreateDialog
     * reaches the source check.
     */
    private GpsMapComponent gpsMapComponent = null;
    private CheckBox positionTracking;
    
    /**
     * One button per registered component, in registry order. A button's view id is its
     * component's name resource id, which is how a checked id maps back to a component, so those
     * ids must be distinct.
     */
    private RadioButton[] radioButtons;
    private RadioGroup gpsMode;
    
    private Button configButton;
    
    public void setGpsComponent(GpsMapComponent gpsComponent) {
    	gpsMapComponent = gpsComponent;
    }

    /**
     * Runs only after onShow attaches it. The new source is set before the config check, so
     * hasConfig and isConfigured are asked of the component just chosen.
     */
    private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            
            gpsMapComponent.setLocalizationSource(GpsComponentFactory.getInstance().getGpsComponentByResId(checkedId));
            
            if (gpsMapComponent.hasConfig() && ! gpsMapComponent.isConfigured()) {
                showGpsConfig();
            }
            updateUi();
        }
    };
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	LayoutInflater inflater = getActivity().getLayoutInflater();
    	// Inflated with no parent; the radio group, the checkbox and the button are added to its
    	// linear layout in that order.
    	View view = inflater.inflate(R.layout.gps_settings1,
    	        null);
    	
    	ArrayList<GpsComponent> components = GpsComponentFactory.getInstance().getRegisteredGpsComponents();
    	LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.gps_settings_linearLayout);
    	
    	radioButtons = new RadioButton[components.size()];
    	gpsMode = new RadioGroup(getActivity());
    	gpsMode.setOrientation(RadioGroup.VERTICAL);
    	
    	for(int i = 0; i < radioButtons.length; i++) {
    		
    		radioButtons[i] = new RadioButton(getActivity());
    		radioButtons[i].setId(components.get(i).getNameResId());
    		radioButtons[i].setText(components.get(i).getNameResId());
    	
    		gpsMode.addView(radioButtons[i]);
    	}
    	linearLayout.addView(gpsMode);

    	// Runs before the change listener is attached, so checking the current source here does
    	// not reopen its config dialog. A dialog that the framework recreates has not been handed
    	// the component, so it takes the map's, as the settings screen does.
    	if (gpsMapComponent == null) {
    		gpsMapComponent = MapComponent.getInstance().getGpsComponent();
    	}
    	checkGpsSource(gpsMapComponent.getGpsComponent());    	
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.gps_localization_title);

        positionTracking = new CheckBox(getActivity());
        positionTracking.setText(R.string.positionTracking);
        positionTracking.setOnClickListener(positionTrackingListener);
        // Shows the stored tracking state; setChecked does not fire click listeners, so nothing is
        // written back here.
        positionTracking.setChecked(gpsMapComponent.isTrackingEnabled());
        
        linearLayout.addView(positionTracking);
        
        configButton = new Button(getActivity());
        configButton.setText(R.string.gps_module_config);
        configButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (gpsMapComponent.hasConfig()) {
                    showGpsConfig();
                }
                
            }
        });
        
        linearLayout.addView(configButton);
        
        builder.setView(view);
        builder.setNeutralButton(R.string.close, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        
        // The listener is attached only once shown, so the initial check above does not trigger it
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog) {
                gpsMode.setOnCheckedChangeListener(changeListener);
                updateUi();   
            }
            
        });
        
        return dialog;
    }
    
    
    
    /**
     * Checks the button whose id equals the component's name resource id; if none matches, nothing
     * is checked but the source is still set. Once the change listener is attached, checking a
     * button that was not already checked also runs onCheckedChanged.
     */
    private void checkGpsSource(GpsComponent gpsComponent) {
        for(RadioButton rb : radioButtons) {
            if (gpsComponent.getNameResId() == rb.getId()) {
                rb.setChecked(true);
                break;
            }
        }
        
        gpsMapComponent.setLocalizationSource(gpsComponent);
        updateUi();
    }

    @Override
    public void onDismissConfigDialog() {
        // Only non-internal sources fall back: an unconfigured internal API or NMEA source is
        // kept. Otherwise the default component replaces it and its button is checked, which, with
        // the listener attached, may open the default's config dialog if that one is unconfigured
        // too.
        if (!gpsMapComponent.isConfigured() && 
                gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSapi && 
                gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSnmea) {
            Toast.makeText(getActivity(), R.string.gps_not_configured, Toast.LENGTH_LONG).show();
            gpsMapComponent.setLocalizationSource(GpsComponentFactory.getInstance().getDefaultGpsComponent());
            checkGpsSource(GpsComponentFactory.getInstance().getDefaultGpsComponent());
        }
        
        updateUi();
        
    }
    
    View.OnClickListener positionTrackingListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Runs after the checkbox has toggled, so isChecked gives the new state.
            addTrackingToPrefs(positionTracking.isChecked());
        }
    };
    
    private void updateUi() {

        // configButton is still null when checkGpsSource runs from onCreateDialog, so that call
        // does nothing and onShow sets the visibility instead.
        if (gpsMapComponent != null && configButton != null) {
            if (gpsMapComponent.hasConfig()) {
                configButton.setVisibility(View.VISIBLE);
            } else {
                configButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void showGpsConfig() {
        
        // This dialog is the dismiss feedback, so onDismissConfigDialog runs when the config
        // dialog closes.
        DialogFragment dialog = gpsMapComponent.getConfigDialog(GPSDialog.this);
        
        FragmentManager fm = GPSDialog.this.getActivity().getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        // Removing any config dialog under the tag in the same transaction leaves at most one
        // under it. commitAllowingStateLoss lets the commit go through even after the activity
        // state is saved, though the change may then not be restored.
        Fragment dlgFragment = fm.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
        if (dlgFragment != null) {
            trans.remove(dlgFragment);
        }

        trans.add(dialog, GPS_CONFIG_DIALOG_TAG);
        trans.commitAllowingStateLoss();
    }

    private void addTrackingToPrefs(boolean isChecked) {
        gpsMapComponent.setTrackingEnabled(isChecked);
    }
}

/*
 * Builds a three-tab dialog for entering a target point and hands it to the map's
 * GotoPointMapComponent. The tabs take WGS84 values as decimals or degree-marked text, as separate
 * degree, minute and second fields, or as PL1992 x and y values. onShow rewires the positive
 * button so that pressing it runs addNewCoords without closing the dialog. The dialog closes only
 * when the current tab's addNewCoords returns true. Each tab collects all its validation messages
 * into one StringBuilder and shows them together in a single error alert. That alert is kept in
 * lastDialog, replaced on each new error, and closed when the view is destroyed.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotopoint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;

import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

public class GotoPointAddCoordsDialog extends SherlockDialogFragment {

    /**
     * When set to true, parse failures in parseDoubleValue and degreesToDecimal are logged under
     * TAG.
     */
    private static final boolean DEBUG = false;

    public static final String TAG = GotoPointAddCoordsDialog.class.getSimpleName();

    /**
     * These tags only name the tabs in the TabHost; addNewCoords picks the tab by its index (0, 1,
     * 2 in the order added), not by these strings.
     */
    private static class TabTag {
        public static final String WGS_84 = "WGS_84";
        public static final String WGS_84_DEG = "WGS_84_DEG";
        public static final String PUWG_1992 = "PUWG_1992";
    }

    private GotoPointMapComponent gotoComponent;
    private TabHost tabHost = null;
    private Wgs84TabView wgs84View = null;
    private Wgs84DegTabView wgs84DegView = null;
    private U1992TabView u1992View = null;
    /**
     * The validation error alert currently shown, or null; kept so a new error replaces the old
     * one and onDestroyView can close it.
     */
    private Dialog lastDialog = null;

    /**
     * Shared by both buttons. Once onShow installs its own click handler on the positive button,
     * taps on it no longer reach this listener's positive branch. The negative branch dismisses
     * the whole fragment.
     */
    private final DialogInterface.OnClickListener buttonOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                addNewCoords();
            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                dismiss();
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.goto_point_add_coords_dialog, null);

        // Looked up from the MapComponent singleton each time the dialog is created; every tab's
        // addNewCoords sends its result to this component.
        gotoComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class);

        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup() must be called before adding tabs when the TabHost is found by id in an inflated
        // layout rather than hosted by a TabActivity.
        tabHost.setup();

        // The order of these three calls sets the tab indexes 0, 1 and 2 that addNewCoords
        // switches on; reordering them changes which parser handles which tab.
        addNewTabSpec(
                TabTag.WGS_84,
                getString(R.string.goto_point_add_coords_wgs84_tab),
                R.id.goto_point_add_coords_wgs84_tab);
        addNewTabSpec(
                TabTag.WGS_84_DEG,
                getString(R.string.goto_point_add_coords_wgs84_deg_tab),
                R.id.goto_point_add_coords_wgs84_deg_tab);
        addNewTabSpec(
                TabTag.PUWG_1992,
                getString(R.string.goto_point_add_coords_u1992_tab),
                R.id.goto_point_add_coords_u1992_tab);

        // Shows the WGS84 decimal tab first.
        tabHost.setCurrentTab(0);

        // Each tab view looks up its EditTexts once, here; their text is read only when OK is
        // pressed.
        wgs84View = new Wgs84TabView(view.findViewById(R.id.goto_point_add_coords_wgs84_tab));
        wgs84DegView = new Wgs84DegTabView(
                view.findViewById(R.id.goto_point_add_coords_wgs84_deg_tab));
        u1992View = new U1992TabView(view.findViewById(R.id.goto_point_add_coords_u1992_tab));

        builder.setPositiveButton(R.string.ok, buttonOnClickListener);
        builder.setNegativeButton(R.string.cancel, buttonOnClickListener);

        builder.setTitle(R.string.goto_point_add_coords_title);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        // Without this, AlertDialog closes on any button press, so invalid input would close the
        // dialog. Replacing the button's own handler keeps it open until a tab reports success.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        addNewCoords();
                    }
                });
            }
        });
        // Touching outside cancels the dialog, the same as the negative button.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // The error alert is a separate dialog that the fragment does not manage, so it is closed
        // here before the fragment's view goes away.
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
        super.onDestroyView();
    }

    private TabHost.TabSpec addNewTabSpec(String tag, String indicatorLabel, int contentViewId) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(indicatorLabel);
        tabSpec.setContent(contentViewId);
        tabHost.addTab(tabSpec);
        return tabSpec;
    }

    /**
     * Sends the press to the tab view for the current index. When the tab returns false, the
     * dialog stays open, either with an error alert shown or with addRealCoords having refused the
     * point.
     */
    private void addNewCoords() {
        if (tabHost.getCurrentTab() == 0) {
            if (wgs84View.addNewCoords()) {
                dismiss();
            }
        } else if (tabHost.getCurrentTab() == 1) {
            if (wgs84DegView.addNewCoords()) {
                dismiss();
            }
        } else if (tabHost.getCurrentTab() == 2) {
            if (u1992View.addNewCoords()) {
                dismiss();
            }
        }
    }

    /**
     * Returns null for null, empty or unparsable text. Otherwise it trims the text and turns a
     * comma into a dot, so " 52,25 " gives 52.25. Double.valueOf also accepts forms such as "1e3",
     * which gives 1000.0.
     */
    private Double parseDoubleValue(String doubleStr) {
        Double d = null;
        if (!StringUtils.isNullOrEmpty(doubleStr)) {
            String s = doubleStr.trim().replace(',', '.');
            try {
                d = Double.valueOf(s);
            } catch (NumberFormatException e) {
                if (DEBUG) {
                    Log.d(TAG, "parseDoubleValue() error parsing double value '" + s + "'");
                }
            }
        }
        return d;
    }

    /**
     * Takes each WGS84 value either as a plain decimal or as text with a degree sign, chosen
     * separately for N and E.
     */
    private class Wgs84TabView {

        public final EditText nCoord;
        public final EditText eCoord;

        public Wgs84TabView(View tabContent) {
            nCoord = (EditText) tabContent.findViewById(R.id.goto_point_add_coords_wgs84_n);
            eCoord = (EditText) tabContent.findViewById(R.id.goto_point_add_coords_wgs84_e);
        }

        /**
         * A degree sign (U+00B0) anywhere in the text switches that value to degree parsing.
         */
        private boolean isCoordInDegrees(String coordStr) {
            return (coordStr.indexOf('\u00B0') >= 0);
        }

        private Double getCoordDecimalValue(String coordStr) {
            if (isCoordInDegrees(coordStr)) {
                return degreesToDecimal(coordStr);
            } else {
                return parseDoubleValue(coordStr);
            }
        }

        /**
         * Splits the text into runs of digits, with any other character as a separator.
         * "52°15'30"" gives ["52","15","30"], and "-52.5°" gives ["52","5"], so signs and decimal
         * points are dropped. Text with no digits gives an empty array.
         */
        public String[] splitToNumberParts(String str) {
            ArrayList<String> partList = new ArrayList<String>();
            char[] chars = str.toCharArray();
            String part = "";
            for (char chr : chars) {
                if (chr >= '0' && chr <= '9') {
                    part += chr;
                } else {
                    if (part.length() > 0) {
                        partList.add(part);
                    }
                    part = "";
                }
            }
            if (part.length() > 0) {
                partList.add(part);
            }
            return partList.toArray(new String[partList.size()]);
        }

        /**
         * Reads the first three digit runs as degrees, minutes and seconds and ignores any further
         * runs. "52°15'30"" gives 52 + 15/60 + 30/3600 ≈ 52.2583. It returns null when there are
         * no digits or when a run overflows int, in which case Integer.valueOf throws
         * NumberFormatException.
         */
        private Double degreesToDecimal(String coord) {
            Double d = null;
            double decimalVal;
            String[] parts = splitToNumberParts(coord);
            if (parts.length != 0) {
                decimalVal = 0;
                try {
                    // Seconds are assigned with = and the other parts are added to them, so the
                    // parts can be checked from last to first.
                    if (parts.length > 2) {
                        decimalVal = Integer.valueOf(parts[2]) / 3600.0;
                    }
                    if (parts.length > 1) {
                        decimalVal += Integer.valueOf(parts[1]) / 60.0;
                    }
                    decimalVal += Integer.valueOf(parts[0]) * 1.0;
                    // The sign is taken only from the first character and applied to the whole
                    // sum, so "-52°30'" gives -52.5, not -51.5. This relies on the caller trimming
                    // the text first.
                    if (coord.charAt(0) == '-') {
                        decimalVal = -decimalVal;
                    }
                    d = decimalVal;
                } catch (NumberFormatException e) {
                    if (DEBUG) {
                        Log.d(TAG, "degreesToDecimal() error parsing degree value '" + coord + "'");
                    }
                }
            }
            return d;
        }

        /**
         * Appends a formatted message naming the field when its text is empty or fails to parse in
         * the way isCoordInDegrees selects. addNewCoords checks the message length, not this
         * return value.
         */
        private boolean validateCoordValue(String coordStr, String fieldName,
                                           StringBuilder validationMessage) {
            boolean isValueValid = false;
            if (coordStr.length() == 0) {
                String message = String.format(
                        getString(R.string.goto_point_add_coords_error_empty_value_format), fieldName);
                validationMessage.append(message);
            } else if (isCoordInDegrees(coordStr)) {
                if (degreesToDecimal(coordStr) != null) {
                    isValueValid = true;
                } else {
                    String message = String
                            .format(
                                    getString(R.string.goto_point_add_coords_error_invalid_value_format),
                                    fieldName);
                    validationMessage.append(message);
                }
            } else {
                if (parseDoubleValue(coordStr) != null) {
                    isValueValid = true;
                } else {
                    String message = String
                            .format(
                                    getString(R.string.goto_point_add_coords_error_invalid_value_format),
                                    fieldName);
                    validationMessage.append(message);
                }
            }
            return isValueValid;
        }

        public boolean addNewCoords() {
            boolean coordsAdded = false;
            // Both fields are trimmed and checked before anything is sent, so errors for N and E
            // appear together in one alert.
            String nStr = nCoord.getText().toString().trim();
            String eStr = eCoord.getText().toString().trim();
            StringBuilder validationMessage = new StringBuilder();
            validateCoordValue(nStr, getString(R.string.goto_point_add_coords_wgs84_n), validationMessage);
            validateCoordValue(eStr, getString(R.string.goto_point_add_coords_wgs84_e), validationMessage);

            if (validationMessage.length() > 0) {
                showValidationError(validationMessage.toString());
            } else {
                // East is passed as x and north as y. A true result from addRealCoords makes the
                // outer dialog close.
                Double e = getCoordDecimalValue(eStr);
                Double n = getCoordDecimalValue(nStr);
                coordsAdded = gotoComponent.addRealCoords(SpatialReferenceSystem.WGS84, e, n);
            }
            return coordsAdded;
        }
    }

    /**
     * Takes each WGS84 value as three separate fields; degrees are required, while minutes and
     * seconds may be left empty.
     */
    private class Wgs84DegTabView {

        private final EditText nDegCoord;
        private final EditText nDegMinCoord;
        private final EditText nDegSecCoord;

        private final EditText eDegCoord;
        private final EditText eDegMinCoord;
        private final EditText eDegSecCoord;

        public Wgs84DegTabView(View tabContainer) {
            nDegCoord = (EditText) tabContainer
                    .findViewById(R.id.goto_point_add_coords_wgs84_n_deg);
            nDegMinCoord = (EditText) tabContainer
                    .findViewById(R.id.goto_point_add_coords_wgs84_n_min);
            nDegSecCoord = (EditText) tabContainer
                    .findViewById(R.id.goto_point_add_coords_wgs84_n_sec);

            eDegCoord = (EditText) tabContainer
                    .findViewById(R.id.goto_point_add_coords_wgs84_e_deg);
            eDegMinCoord = (EditText) tabContainer
                    .findViewById(R.id.goto_point_add_coords_wgs84_e_min);
            eDegSecCoord = (EditText) tabContainer
                    .findViewById(R.id.goto_point_add_coords_wgs84_e_sec);
        }

        /**
         * Degrees must parse; minutes and seconds must be empty or parse. Values are not range
         * checked, so 75 minutes passes and adds 1.25 degrees.
         */
        private boolean validateCoordValue(String fieldName, String degStr, String minStr,
                                           String secStr,
                                           StringBuilder validationMessage) {
            boolean isValueValid = false;
            if (degStr.length() == 0) {
                String message = String.format(
                        getString(R.string.goto_point_add_coords_error_empty_value_format), fieldName);
                validationMessage.append(message);
            } else if (parseDoubleValue(degStr) != null
                    && (minStr.length() <= 0 || parseDoubleValue(minStr) != null)
                    && (secStr.length() <= 0 || parseDoubleValue(secStr) != null)) {
                isValueValid = true;
            } else {
                String message = String
                        .format(
                                getString(R.string.goto_point_add_coords_error_invalid_value_format),
                                fieldName);
                validationMessage.append(message);
            }
            return isValueValid;
        }

        /**
         * This expects validated input: degrees must parse, and minutes and seconds are used only
         * when not empty. A null from parseDoubleValue here would throw when unboxed.
         */
        private double degreePartsToDecimalCoord(String deg, String min, String sec) {
            double coordVal = parseDoubleValue(deg);
            // Double.compare keeps the sign of "-0" degrees for the minutes and seconds
            double coefficient = (Double.compare(coordVal, 0.0) >= 0 ? 1 : -1);
            // Minutes and seconds take the sign of the degrees: "-52", "30", "36" gives -52 - 0.5
            // - 0.01 = -52.51.
            if (min.length() > 0) {
                coordVal += ((parseDoubleValue(min) * coefficient) / 60);
            }
            if (sec.length() > 0) {
                coordVal += ((parseDoubleValue(sec) * coefficient) / 3600);
            }
            return coordVal;
        }

        /**
         * Reads and trims all six fields, validates N and E into one message, and returns what
         * addRealCoords reports, or false after showing an error.
         */
        public boolean addNewCoords() {
            boolean isValueValid = false;
            StringBuilder validationMessage = new StringBuilder();
            String nDeg = nDegCoord.getText().toString().trim();
            String nMin = nDegMinCoord.getText().toString().trim();
            String nSec = nDegSecCoord.getText().toString().trim();
            String eDeg = eDegCoord.getText().toString().trim();
            String eMin = eDegMinCoord.getText().toString().trim();
            String eSec = eDegSecCoord.getText().toString().trim();
            validateCoordValue(getString(R.string.goto_point_add_coords_wgs84_n), nDeg, nMin, nSec,
                    validationMessage);
            validateCoordValue(getString(R.string.goto_point_add_coords_wgs84_e), eDeg, eMin, eSec,
                    validationMessage);

            if (validationMessage.length() > 0) {
                showValidationError(validationMessage.toString());
            } else {
                // East becomes x and north becomes y, the same order as the decimal WGS84 tab.
                double newX = degreePartsToDecimalCoord(eDeg, eMin, eSec);
                double newY = degreePartsToDecimalCoord(nDeg, nMin, nSec);
                isValueValid = gotoComponent.addRealCoords(SpatialReferenceSystem.WGS84, newX, newY);
            }
            return isValueValid;
        }
    }

    /**
     * Takes PL1992 values as plain decimals only; there is no degree parsing on this tab.
     */
    private class U1992TabView {

        private final EditText yCoord;
        private final EditText xCoord;

        public U1992TabView(View tabContainer) {
            yCoord = (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_u1992_x);
            xCoord = (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_u1992_y);
        }

        /**
         * Same checks as the decimal WGS84 tab without the degree branch: empty and unparsable
         * values each append their own message.
         */
        private boolean validateCoordValue(String coordStr, String fieldName,
                                           StringBuilder validationMessage) {
            boolean isValueValid = false;
            if (coordStr.length() == 0) {
                String message = String.format(
                        getString(R.string.goto_point_add_coords_error_empty_value_format), fieldName);
                validationMessage.append(message);
            } else if (parseDoubleValue(coordStr) == null) {
                String message = String
                        .format(
                                getString(R.string.goto_point_add_coords_error_invalid_value_format),
                                fieldName);
                validationMessage.append(message);
            } else {
                isValueValid = true;
            }
            return isValueValid;
        }

        public boolean addNewCoords() {
            boolean coordsAdded = false;
            String xStr = xCoord.getText().toString().trim();
            String yStr = yCoord.getText().toString().trim();
            StringBuilder validationMessage = new StringBuilder();
            // Each value is labelled with the string named like the resource id its EditText was
            // found by.
            validateCoordValue(xStr, getString(R.string.goto_point_add_coords_u1992_y),
                    validationMessage);
            validateCoordValue(yStr, getString(R.string.goto_point_add_coords_u1992_x),
                    validationMessage);
            if (validationMessage.length() > 0) {
                showValidationError(validationMessage.toString());
            } else {
                Double x = parseDoubleValue(xStr);
                Double y = parseDoubleValue(yStr);
                // Parsing cannot return null here, because both strings passed validation just
                // above.
                coordsAdded = gotoComponent.addRealCoords(SpatialReferenceSystem.PL1992, x, y);
            }
            return coordsAdded;
        }
    }

    /**
     * Closes any earlier error alert first, so only one is open at a time. The close button has a
     * null listener, so it only dismisses the alert. The new alert is stored for onDestroyView.
     */
    private void showValidationError(String message) {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder.setTitle(R.string.dialog_title_error)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(message)
                .setNeutralButton(R.string.close, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        lastDialog = dialog;
    }
}

/*
 * Builds the connection form for a SILP server and pre-fills it from the stored app settings. When
 * the user taps Connect, the form is checked and turned into a SilpConfiguration. The address,
 * port, login and the two database numbers are saved to AppProperties, and the password is
 * required. If all of that passes, the configuration, with the password, is handed to
 * SilpImportActivity. The Connect button gets its own click handler once the dialog is shown, so a
 * failed check leaves the dialog open.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public class SilpConnectionDialog extends SherlockDialogFragment
{
  public static final String TAG = SilpConnectionDialog.class.getSimpleName();

  private static final String HTTP_PREFIX = "http://";
  private static final String HTTPS_PREFIX = "https://";

  private EditText addressEdit;
  private EditText portEdit;
  private EditText loginEdit;
  private EditText passEdit;

  private EditText nrRdlpEdit;
  private EditText nrInspectorate;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Get the layout inflater
    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The view is inflated with no parent because the AlertDialog takes ownership of it through
    // setView.
    View view = inflater.inflate(R.layout.silp_config_dialog, null);
    addressEdit = (EditText)view.findViewById(R.id.silp_config_address);
    portEdit = (EditText)view.findViewById(R.id.silp_config_port);
    loginEdit = (EditText)view.findViewById(R.id.silp_config_login);
    passEdit = (EditText)view.findViewById(R.id.silp_config_pass);
    nrRdlpEdit = (EditText)view.findViewById(R.id.silp_config_base_nr_rdlp);
    nrInspectorate = (EditText)view.findViewById(R.id.silp_config_base_nr_inspectorate);

    // Build the dialog
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.silp_config_dialog_silp_title).setView(view)
        .setPositiveButton(R.string.connect, null).setNegativeButton(R.string.cancel, null).create();
    // The button's view exists only once the dialog is shown, so the click handler is attached
    // here. This replaces the builder's default handler, which would close the dialog on every
    // tap.
    dialog.setOnShowListener(new OnShowListener() {
      @Override
      public void onShow(final DialogInterface dialog)
      {
        Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view)
          {

            // Yields null after showing an error when the form is invalid; putSilpConfigToPrefs
            // then returns false and the password check is skipped.
            SilpConfiguration silpConfig = getSilpConfigFromForm();

            // Settings are stored before the password is checked, so an empty password still saves
            // the other fields, shows a warning and keeps the dialog open. The password itself is
            // never written to preferences.
            if (putSilpConfigToPrefs(silpConfig) && isPassCorrect())
            {
              silpConfig.setPass(passEdit.getText().toString()); // save the pass into the configuration only temporarily
              dialog.dismiss();
              Intent intent = new Intent(getActivity(), SilpImportActivity.class);
              // The import screen receives the whole configuration, including the password, under
              // the key silpConfig.
              intent.putExtra("silpConfig", silpConfig);

              startActivity(intent);
            }
          }
        });
      }
    });

    // configuration from preferences loading into the form

    SilpConfiguration silpConfig = getSilpConfigFromPrefs();
    // Runs after the edit fields are looked up, since loading writes into them.
    loadSilpConfigToForm(silpConfig);

    // dialog is not dismissed by touching outside of it

    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // resize the dialog when the soft keyboard is shown

    return dialog;
  }

  private boolean isPassCorrect()
  {
    if (!StringUtils.isNullOrEmpty(passEdit.getText().toString()))
    {
      return true;
    }
    else
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setIcon(R.drawable.ic_action_warning).setTitle(R.string.dialog_title_error) //
          .setMessage(R.string.silp_config_dialog_pass_warning_message) //
          .setNeutralButton(R.string.ok, null).show();
      return false;
    }
  }

  private SilpConfiguration getSilpConfigFromForm()
  {

    // The prefix is added before validation, so the prefix check in validateForm and the port
    // default both see the corrected address.
    prepareAddress();

    SilpConfiguration retVal = null;
    if (validateForm())
    {
      retVal = new SilpConfiguration( //
          addressEdit.getText().toString(), //
          getPortFromForm(), //
          loginEdit.getText().toString(), //
          Integer.valueOf(nrRdlpEdit.getText().toString()), //
          Integer.valueOf(nrInspectorate.getText().toString()));
    }
    else
    {

      showInvalidFormMessage();
    }
    return retVal;
  }

  private void prepareAddress()
  {
    String addressContent = addressEdit.getText().toString();
    if (!addressContent.contains(HTTPS_PREFIX) && !addressContent.contains(HTTP_PREFIX))
    {
      addressEdit.setText(HTTPS_PREFIX + addressContent);
    }
  }

  private int getPortFromForm()
  {
    if (StringUtils.isNullOrEmpty(portEdit.getText().toString()))
    {
      if (addressEdit.getText().toString().contains(HTTPS_PREFIX))
      {
        return 443;
      }
      else
      {
        return 80;
      }
    }
    else
    {
      return Integer.valueOf(portEdit.getText().toString());
    }
  }

  private void loadSilpConfigToForm(SilpConfiguration silpConfiguration)
  {
    if (silpConfiguration != null)
    {
      addressEdit.setText(silpConfiguration.getAddress());
      // A stored port of -1 means unset and is shown as an empty field, which getPortFromForm
      // later turns into the scheme default.
      portEdit.setText(String.valueOf(silpConfiguration.getPort() == -1 ? "" : silpConfiguration.getPort()));

      loginEdit.setText(silpConfiguration.getLogin());
      // Numbers are zero-padded to two digits, so 5 is shown as "05"; -1 again means unset.
      nrRdlpEdit.setText(String.valueOf(silpConfiguration.getDbNrRdlp() == -1 ? "" : String.format("%02d", silpConfiguration.getDbNrRdlp())));
      nrInspectorate.setText(String.valueOf(silpConfiguration.getDbNrInspectorate() == -1 ? "" : String.format("%02d", silpConfiguration.getDbNrInspectorate())));

      // When the stored settings already make a valid form, focus jumps to the password, the only
      // field that is never pre-filled.
      if (validateForm())
      {
        passEdit.requestFocus();
      }
    }
  }

  private void showInvalidFormMessage()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_warning) //
        .setMessage(getText(R.string.silp_config_dialog_invalid_form_message)) //
        .setTitle(R.string.dialog_title_error) //
        .setNeutralButton(R.string.ok, null);
    builder.create();
    builder.show();
  }

  private boolean validateForm()
  {
    return !StringUtils.isNullOrEmpty(addressEdit.getText().toString()) //
        && (addressEdit.getText().toString().contains(HTTP_PREFIX) || addressEdit.getText().toString().contains(HTTPS_PREFIX)) //
        && !StringUtils.isNullOrEmpty(nrRdlpEdit.getText().toString()) //
        && !StringUtils.isNullOrEmpty(nrInspectorate.getText().toString());
  }

  private SilpConfiguration getSilpConfigFromPrefs()
  {
    AppProperties prefs = AppProperties.getInstance();
    // No stored address means nothing was saved yet, and the form keeps its layout defaults.
    if (StringUtils.isNullOrEmpty(prefs.getSilpAddress()))
    {
      return null;
    }
    else if (StringUtils.isNullOrEmpty(prefs.getSilpDbName()))
    {
      // Without a stored database name, the configuration is built from the separate RDLP and
      // inspectorate numbers.
      return new SilpConfiguration(prefs.getSilpAddress(), prefs.getSilpPort(), prefs.getSilpLogin(), prefs.getSilpRdlp(), prefs.getSilpInspectorate());
    }
    else
      // as a backward compatible
      return new SilpConfiguration(prefs.getSilpAddress(), prefs.getSilpPort(), prefs.getSilpLogin(), prefs.getSilpDbName());
  }

  private boolean putSilpConfigToPrefs(SilpConfiguration silpConfig)
  {
    boolean retValue = true;
    // A null configuration comes from an invalid form, and nothing is written in that case.
    if (silpConfig == null)
    {
      retValue = false;
    }
    else
    {
      AppProperties prefs = AppProperties.getInstance();
      prefs.setSilpAddress(silpConfig.getAddress());
      prefs.setSilpPort(silpConfig.getPort());
      prefs.setSilpLogin(silpConfig.getLogin());
      prefs.setSilpRdlp(silpConfig.getDbNrRdlp());
      prefs.setSilpInspectorate(silpConfig.getDbNrInspectorate());
    }

    return retValue;
  }
}

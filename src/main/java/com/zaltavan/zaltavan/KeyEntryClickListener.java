/*
 * Checks the text from the activation prompt when OK is pressed by passing it to the fragment
 * listener's getIntSetting; a result of zero counts as accepted. Acceptance shows an information
 * dialog. Any other result shows an alert dialog whose message ends with a line of diagnostic
 * numbers. Each dialog's OK button goes to KeyAcceptedClickListener or KeyRejectedClickListener.
 * Cancel does nothing here.
 */
package com.zaltavan.zaltavan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zaltavan.cvtz50demo.R;

import java.util.Locale;

class KeyEntryClickListener
    implements DialogInterface.OnClickListener
{
    /**
     * Gives access to the fragment and to the key stored when the prompt was built.
     */
    final ActivationDialogListener activationDialogListener;
    final EditText keyInput;

    KeyEntryClickListener(ActivationDialogListener activationDialogListener,
            EditText keyInput)
    {
        this.activationDialogListener = activationDialogListener;
        this.keyInput = keyInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The negative button shares this listener but skips the whole block, so its dialog is not
        // dismissed here.
        if(DialogInterface.BUTTON_POSITIVE == which)
        {
            // The full field text, line breaks included, goes to getIntSetting untrimmed.
            String key = keyInput.getText().toString();
            int result = activationDialogListener.fragment
               .listener.getIntSetting(key);

            if(0 == result)
            {
                new AlertDialog.Builder(activationDialogListener
                       .fragment.getActivity())
                   .setTitle(activationDialogListener.fragment
                       .getString(R.string.license_protection_offline_activation_title))
                   .setMessage(activationDialogListener.fragment
                       .getString(R.string.license_protection_offline_activation_key_accepted))
                   .setIcon(android.R.drawable.ic_dialog_info)
                   .setPositiveButton(activationDialogListener.fragment
                       .getString(R.string.button_ok),
                       new KeyAcceptedClickListener(this)).show();
            }
            else
            {
                // Diagnostic codes appended to the rejection message
                String details = String.format(Locale.US, "\n(%d, %d, %d, %d)",
                    result,
                    activationDialogListener.fragment
                           .listener.getLongSetting(
                               activationDialogListener.key),
                    activationDialogListener.fragment
                           .listener.getLongSetting(
                               activationDialogListener.fragment
                                      .listener.getLastResponse()),
                    54);

                // The details go after the rejection text, so a result of 3 adds a new line
                // reading "(3, x, y, 54)", where x and y are the long settings for the stored key
                // and the last response.
                new AlertDialog.Builder(activationDialogListener
                       .fragment.getActivity())
                   .setTitle(activationDialogListener.fragment
                       .getString(R.string.license_protection_offline_activation_title))
                   .setMessage(activationDialogListener.fragment
                       .getString(R.string.license_protection_offline_activation_key_rejected)
                       + details)
                   .setIcon(android.R.drawable.ic_dialog_alert)
                   .setPositiveButton(activationDialogListener.fragment
                       .getString(R.string.button_ok),
                       new KeyRejectedClickListener(this)).show();
            }

            // The prompt is dismissed only after the result dialog has been shown.
            dialog.dismiss();
        }
    }
}

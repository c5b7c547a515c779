/*
 * Replaces the clicked dialog with an offline activation prompt: a multi-line text field prefilled
 * with the fragment listener's last response, and OK and Cancel buttons. The prompt is shown
 * before the clicked dialog is dismissed. The key given at construction is not used here;
 * KeyEntryClickListener reads it when it builds the rejection details.
 */
package com.zaltavan.zaltavan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.zaltavan.cvtz50demo.R;

class ActivationDialogListener
    implements AlertDialog.OnClickListener
{
    final Cvtz50Fragment fragment;
    final String key;

    ActivationDialogListener(Cvtz50Fragment cvtz50Fragment, String key)
    {
        fragment = cvtz50Fragment;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(
            fragment.getView().getContext());

        EditText input = new EditText(fragment.getView().getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Prefilling lets the user edit the last response rather than type it again.
        input.setText(fragment.listener.getLastResponse());

        alert.setTitle(fragment.getString(
            R.string.license_protection_offline_activation_title));
        alert.setMessage(fragment.getString(
            R.string.license_protection_offline_activation_key));
        alert.setView(input);

        // One listener serves both buttons, and it checks input only for the positive button, so
        // Cancel runs no check.
        KeyEntryClickListener keyListener = new KeyEntryClickListener(this,
            input);

        alert.setPositiveButton(fragment.getString(R.string.button_ok),
            keyListener);
        alert.setNegativeButton(fragment.getString(R.string.button_cancel),
            keyListener);

        alert.show();
        dialog.dismiss();
    }
}

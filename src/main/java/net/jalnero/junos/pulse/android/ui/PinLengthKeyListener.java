/*
 * Key listener that enables the PIN dialog's positive button only for accepted PIN lengths and
 * lets every key pass on.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

final class PinLengthKeyListener implements View.OnKeyListener {
    final RSASecurIDActivity activity;
    final EditText pinField;
    final AlertDialog dialog;
    PinLengthKeyListener(RSASecurIDActivity activity,
            EditText pinField,
            AlertDialog dialog) {
        this.activity = activity;
        this.pinField = pinField;
        this.dialog = dialog;
    }
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        int length = pinField.getText().toString().length();
        // Empty text is accepted along with 4 to 8 characters; for example, 0 enables the button,
        // 3 disables it, 4 and 8 enable it, and 9 disables it.
        boolean pinValid = length == 0 ? true : (length >= 4 && length <= 8);
        // AlertDialog.getButton returns the button only after the dialog has been shown, so this
        // listener relies on keys arriving after show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(pinValid);
        /* Let system handle the event */
        return false;
    }
}

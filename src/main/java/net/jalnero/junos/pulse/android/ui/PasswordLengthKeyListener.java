/*
 * Enables the dialog's positive button only while the password field is empty or holds 4 to 8
 * characters, checked again on each key event.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

final class PasswordLengthKeyListener implements View.OnKeyListener {
    private final SignInActivity activity;
    private final AlertDialog dialog;
    private final EditText passwordField;
    PasswordLengthKeyListener(SignInActivity activity,
                              EditText passwordField, AlertDialog dialog) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.dialog = dialog;
    }
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        final int length = passwordField.getText().toString().length();

        // For example, 3 or 9 characters disable the button, while 0, 4 or 8 enable it.
        final boolean enable = ((length == 0) ||
                ((length >= 4) && (length <= 8))) ? true : false;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
        // Returning false leaves the key event unconsumed, so the field still handles it.
        return false;
    }
}

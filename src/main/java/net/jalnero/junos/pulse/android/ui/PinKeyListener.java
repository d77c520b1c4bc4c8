package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Enables OK of the new-PIN dialog only while the PIN has 4 to 8 characters.
 */
final class PinKeyListener implements View.OnKeyListener {
    final ParseHtmlPageJSInterface host;
    final EditText pinField;
    final AlertDialog dialog;

    PinKeyListener(ParseHtmlPageJSInterface host, EditText pinField, AlertDialog dialog) {
        this.host = host;
        this.pinField = pinField;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        int length = pinField.getText().toString().length();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(length >= 4 && length <= 8);
        return false;
    }
}

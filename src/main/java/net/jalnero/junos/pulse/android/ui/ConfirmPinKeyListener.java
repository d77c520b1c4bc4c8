package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Enables OK of the new-PIN dialog only while the confirmation (the field it listens to) equals
 * the PIN.
 */
final class ConfirmPinKeyListener implements View.OnKeyListener {
    final ParseHtmlPageJSInterface host;
    final EditText pinField;
    final AlertDialog dialog;

    ConfirmPinKeyListener(ParseHtmlPageJSInterface host, EditText pinField, AlertDialog dialog) {
        this.host = host;
        this.pinField = pinField;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        String confirm = ((EditText) v).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(confirm.equals(pinField.getText().toString()));
        return false;
    }
}

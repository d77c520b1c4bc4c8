package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK of the new-PIN dialog: a PIN entered twice alike becomes the token PIN and the login form is
 * sent with it; a mismatch is dropped.
 */
final class PinConfirmClickListener implements DialogInterface.OnClickListener {
    final ParseHtmlPageJSInterface host;
    final EditText pinField;
    final EditText confirmField;

    PinConfirmClickListener(ParseHtmlPageJSInterface host, EditText pinField, EditText confirmField) {
        this.host = host;
        this.pinField = pinField;
        this.confirmField = confirmField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String pin = pinField.getText().toString();
        if (pin.equals(confirmField.getText().toString())) {
            host.mHost.tokenPin = pin;
            host.loginActionWithJavaScript();
        }
    }
}

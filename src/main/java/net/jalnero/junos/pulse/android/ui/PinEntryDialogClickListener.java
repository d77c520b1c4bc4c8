/*
 * OK handler for the PIN prompt that copies the typed PIN into the SecurID activity and then asks
 * it to show the current token.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;
import android.widget.EditText;

final class PinEntryDialogClickListener implements DialogInterface.OnClickListener {
    final RSASecurIDActivity activity;
    final EditText pinField;
    PinEntryDialogClickListener(RSASecurIDActivity activity, EditText pinField) {
        this.activity = activity;
        this.pinField = pinField;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        /*
         * Store the PIN we gathered.
         */
        activity.pin = pinField.getText().toString();
        // The PIN is stored first, so showCurrentToken already sees the new value.
        activity.showCurrentToken();
    }
}

/*
 * Text watcher that enables a button only while the activity's first input field holds at least
 * one character.
 */
package net.jalnero.junos.pulse.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

final class NonEmptyTextWatcher implements TextWatcher {
    final RSAImportTokenActivity activity;
    final Button button;
    NonEmptyTextWatcher(RSAImportTokenActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }
    @Override
    public final void afterTextChanged(Editable s) {
        return;
    }
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        return;
    }
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads firstInputField itself rather than s, so the result follows that field even if
        // this watcher is attached to another one; for example, empty text gives length 0 and
        // disables the button, while a single space gives 1 and enables it.
        int length = activity.firstInputField.getText().toString().length();
        button.setEnabled(length > 0);
    }
}

/*
 * Fills the token spinner with every token nickname plus a final import entry, then simulates a
 * tap on it and calls loadTokenList.
 */
package net.jalnero.junos.pulse.android.ui;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class TokenSpinnerRunnable implements Runnable {
    final RSASecurIDActivity activity;
    TokenSpinnerRunnable(RSASecurIDActivity activity) {this.activity = activity;}
    @Override
    public final void run() {
        ArrayList<CharSequence> tokenList = activity.tokenManager.getTokenNicknameList();
        // Appending the entry last puts it at an index equal to the nickname count, the position
        // that TokenSelectionListener compares with getTokenNicknameList().size() to detect the
        // import choice.
        tokenList.add(activity.getString(R.string.importTokenMenuText));
        final ArrayAdapter<CharSequence> adapter =
            new ArrayAdapter<CharSequence>(activity.context,
                    android.R.layout.simple_spinner_dropdown_item,
                    tokenList);
        activity.tokenSpinner.setAdapter(adapter);
        // The click happens after setAdapter, so the opened list already holds the new entries.
        activity.tokenSpinner.performClick();
        activity.loadTokenList();
    }
}

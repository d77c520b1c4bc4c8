/*
 * Item click handler for the SecurID activity that returns early while pinValidated is false and
 * takes no further action when it is true.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerItemClickListener implements AdapterView.OnItemClickListener {
    final RSASecurIDActivity activity;
    /**
     * The constructor is private, so only code inside this class can create an instance.
     */
    private SpinnerItemClickListener(RSASecurIDActivity activity) {this.activity = activity;}
    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Check if the user has already entered the PIN
        if (!activity.pinValidated) {
            return;
        }
    }
    
}

/*
 * Button handler for the update dialog whose behaviour depends on the action code given at
 * construction. Every click sets RESULT_OK first. Code 0 opens wireless settings and leaves the
 * dialog open, while codes 1 and 2 save the dialog checkbox's choice and close it. Any other code
 * only sets the result.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class UpdateDialogButtonListener implements View.OnClickListener {

    final UpdateDialogActivity activity;
    final int action;

    UpdateDialogButtonListener(UpdateDialogActivity updateDialogActivity, int type) {
        this.activity = updateDialogActivity;
        this.action = type;
    }

    @Override
    public final void onClick(View view) {
        this.activity.setResult(Activity.RESULT_OK);
        switch (action) {
        case 0:
	        Intent wifiIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
	        this.activity.startActivity(wifiIntent);
	        break; 
        case 1:
        	CheckBox labelDialog1 = (CheckBox) this.activity.findViewById(R.id.checkBoxDialog);
        	// The checkbox is saved only when it is visible. A checked box stores false, so
        	// ticking it switches the reminder prompt off.
        	if (labelDialog1.getVisibility() == View.VISIBLE) {
        		PreferenceStore.setReminderPrompt(!labelDialog1.isChecked());  
        	}
        	this.activity.finish();
        	break;
        case 2:
            CheckBox labelDialog2 = (CheckBox) this.activity.findViewById(R.id.checkBoxDialog);
            if (labelDialog2.getVisibility() == View.VISIBLE) {
            	// This uses the same inverted checkbox logic as action 1, but it writes the scan
            	// prompt preference.
            	PreferenceStore.setScanPrompt(!labelDialog2.isChecked());
            }
        	this.activity.finish();
        	break;
	        }
    }
}

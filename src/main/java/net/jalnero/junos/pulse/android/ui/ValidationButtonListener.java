/*
 * Click handler for the validation status screen, which picks its action from the Integer tag on
 * the clicked view. Only tag 1 does anything.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

final class ValidationButtonListener implements View.OnClickListener {
    final ValidationStatusActivity activity;

    ValidationButtonListener(ValidationStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A view whose tag is not an Integer throws here.
        int id = ((Integer)view.getTag()).intValue();
        FileLogger.logDebug2("morgan Test: Button TAG "+ String.valueOf(id));
        switch (id) {
            case 1:
             	int enablePhoneValidation = PreferenceStore.getEnablePhoneValidation();
            	// For stored values 0, 1 and 2, the session data is cleared first. Any other value
            	// leaves the session data untouched.
            	if(enablePhoneValidation == 0 || enablePhoneValidation == 2 ||
						  enablePhoneValidation == 1)
							this.activity.clearSessionData();
            	// Values 0 and 2 become 5, and every other value, including 1, becomes 4. The
            	// screen then returns to launch.
            	if (enablePhoneValidation == 0 || enablePhoneValidation == 2){
    				PreferenceStore.setEnablePhoneValidation(5);
    			} else {
    				PreferenceStore.setEnablePhoneValidation(4);
    			}
            	this.activity.returnToLaunch();  
                break;
            default:
                break;
        }
    }
}

/*
 * Broadcast receiver tied to an AntiVirusActivity. On a detection-info broadcast it adds the four
 * per-category detection counts from the intent extras, passes the total to the activity and then
 * resets the activity's whitelist tab.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AntiVirusReceiver  extends BroadcastReceiver {
    AntiVirusActivity activity;
    AntiVirusReceiver(AntiVirusActivity activity){
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Only the DETECTIONINFO action is handled; any other action has no effect.
        if(action.equals("net.jalnero.junos.pulse.android.DETECTIONINFO"))
        {
            int nNumberViruses = 0;
            int nNumberMalware = 0;
            int nNumberProhibited = 0;
            int nNumberSuspicious = 0;

            nNumberMalware = intent.getIntExtra("Malware", 0);
            nNumberSuspicious = intent.getIntExtra("Suspicious", 0);
            nNumberProhibited = intent.getIntExtra("Prohibited", 0);
            nNumberViruses = intent.getIntExtra("Virus", 0);
            /* Group of detection numbers to be processed */
            int numCount = nNumberMalware + nNumberSuspicious + nNumberProhibited + nNumberViruses;
            // Each absent extra counts as 0, so Malware=2 and Virus=1 with no Suspicious or
            // Prohibited extras updates the count to 3.
            activity.updateDetectionCount(numCount);
            activity.resetWhitelistTab();
        }
    }
}

/*
 * Lists the applications found in the map from ThreatDatabase.emptyMap(), each shown with its
 * label, its icon, and the message and category of its first rule. Tapping an item's detail button
 * opens a detail screen. Each map key carries a status and a package name, and entries with status
 * 3 or no package name are skipped. onResume rebuilds the list and registers a receiver for
 * detection info broadcasts. onPause unregisters the receiver, detaches the icon callbacks and
 * empties the list, so the data exists only while the screen is in front.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.jalnero.junos.pulse.android.scan2.MalwareRule;
import net.jalnero.junos.pulse.android.scan2.RuleScore;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Displays detections
 *
 */
public class WhitelistActivity extends ListActivity implements View.OnClickListener {

    /*************************************************************************
     ** Internal members *****************************************************
     *************************************************************************/

    /**
     * Detail view type passed to DetectionDetailActivity.
     */
    private final int listMode = 0;

    /**
     * Receiver of detection update events.
     */
    private BroadcastReceiver detectionReceiver;

    /**
     * ListAdapter for the active detections
     */
    private WhitelistAdapter adapter;

    /**
     * List of detections displayed
     */
    List detections = new Vector();


    /**
     * Loads the current detections from the threat database
     * and puts them in our detections vector.
     */
    final void loadDetections() {
        Map<String, ?> whitelist = ThreatDatabase.emptyMap();
        // Cleared first so a reload replaces the list instead of adding to it. The adapter is
        // notified at the end even when the map is empty.
        detections.clear();
        if (!whitelist.isEmpty()) 
        {
            PackageManager packageManager = getPackageManager();
            Set<String> keyset = whitelist.keySet();
            Iterator<String> iter = keyset.iterator();
            while (iter.hasNext()) 
            {

                String key = iter.next();

                int status = -1;
                int idx;
                String statusString;
                String pkgName = null;

                // Get status & pkgname from key itself
                if( key.startsWith( "status=") &&
                    (idx = key.indexOf( ":")) > 0) {
                    // Keys look like status=n:package. For "status=2:com.example.app", idx is 8,
                    // the status text is "2" and the package is "com.example.app". A key without
                    // the prefix or the colon keeps status -1 and a null package, so the
                    // empty-package check below skips it.
                    statusString = key.substring( "status=".length(), idx);
                    try {
                        // A non-numeric status leaves status at -1, so the entry is still listed
                        // when the package part is present.
                        status = Integer.parseInt( statusString);
                    } catch (NumberFormatException e) {
                        FileLogger.logError2( "ParseInt failed for statusString=" + statusString);
                    }
                    pkgName = key.substring( idx + 1);
                }

                // Entries with status 3 are not listed
                if (status == 3) {
                    continue;
                }

                if (TextUtils.isEmpty( pkgName)) {
                    FileLogger.logError2( "pkgName is empty for key=" + key);
                    continue;
                }

                try {

                    // Throws NameNotFoundException for a package that is not installed; the outer
                    // catch logs it and moves on to the next key.
                    ApplicationInfo appInfo = packageManager.getApplicationInfo
                        (pkgName, PackageManager.GET_META_DATA);

                    String appDetection = (packageManager.getApplicationLabel
                                           (appInfo)).toString();

                    Drawable appIcon = packageManager.getApplicationIcon(appInfo);
                    try {
                        // The map value must be a List whose first element is a MalwareRule whose
                        // actions hold at least one RuleScore. Any other shape, or an empty list,
                        // throws, and the inner catch drops only this entry.
                        MalwareRule s0txt = (MalwareRule) ((List) whitelist.get(key)).get(0);

                        RuleScore rs =  (RuleScore)  s0txt.getActions().getScores().get(0);


                        DetectedAppInfo threat = new DetectedAppInfo(
                                                                     appIcon,
                                                                     appDetection,
                                                                     pkgName,
                                                                     s0txt.getMessage(),
                                                                     rs.getCategory(),
                                                                     -1);

                        //add the new detection to our list of detections.
                        detections.add(threat);

                    } catch (Exception e) {
                        FileLogger.logErrorWithThrowable("Failed to add the detection", e);
                    }

                } catch (Exception e) {
                    FileLogger.logErrorWithThrowable("Failed to process the detection", e);
                }
            }
        }
        // Runs after every load, so the adapter always sees the freshly rebuilt list.
        adapter.notifyDataSetChanged();
    }

    /*************************************************************************
     ** Public interface implementation **************************************
     *************************************************************************/

    /**
     * Handles button presses -- detail views only.
     */
    @Override
    public void onClick(View v) {
        // Needs Integer tags on both the button and its parent row. Only tag 0, the detail button,
        // does anything, and the row tag gives the index into detections.
        Integer buttonId = (Integer) v.getTag();
        switch (buttonId) {
            case 0:
                //clicked on the detail button.  Open up a detail activity.
                int position = ((Integer) ((View) v.getParent()).getTag()).intValue();
                DetectedAppInfo item = (DetectedAppInfo) detections.get(position);
                Intent i = new Intent(this, DetectionDetailActivity .class);
                // listMode is 0, and it is sent as the detail type along with the application
                // name.
                i.putExtra("type", listMode);
                i.putExtra("name", item.name);
                startActivity(i);
                break;
            default:
                break;
        }
    }


    /*************************************************************************
     ** Activity overrides ***************************************************/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist);

        adapter = new WhitelistAdapter (this);
        setListAdapter(adapter);
        // The receiver is only created here. onResume registers it and onPause unregisters it, so
        // those two calls must stay paired.
        detectionReceiver = new DetectionInfoReceiver(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver (detectionReceiver);

        //suppress image listeners.
        Iterator<DetectedAppInfo> listItr = detections.iterator ();
        while (listItr.hasNext ()) {
            // Detaching each icon's callback stops the drawables from pointing back at this
            // screen's views once the list is emptied.
            listItr.next ().icon.setCallback (null);
        }
        detections.clear();

        //suggest a garbage collection, since we're done with the big list.
        System.gc();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume because onPause empties the list.
        loadDetections();

        //register to listen for detection info updates.
        registerReceiver(detectionReceiver, new IntentFilter("net.jalnero.junos.pulse.android.DETECTIONINFO"));
    }
}

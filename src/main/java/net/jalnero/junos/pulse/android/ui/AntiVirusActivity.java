/*
 * Hosts the scan-result tabs: a detections tab that is always present, and an allowed-list tab
 * that is present only when the UI mode is below 2. A broadcast receiver is registered in onResume
 * and unregistered in onPause, and it is given this activity. Each resume re-reads the UI mode and
 * the threat total, so the detections tab title shows the current count.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class AntiVirusActivity extends TabActivity
{
    private BroadcastReceiver detectionReceiver;
    private static final String DETECTIONS_TAB_TAG = "detections";
    private static final String WHITELIST_TAB_TAG = "whitelist";
    /**
     * Set from the UI mode in onResume. resetWhitelistTab uses it to decide whether the second tab
     * exists.
     */
    private int scanMode;

    private View createTabIndicator(String tabTitle, int tabIcon)
    {
        // Passing false with the tab widget as parent lets the layout params resolve without
        // attaching the view, because TabHost adds the indicator itself.
        View tabView = LayoutInflater.from(this).inflate(R.layout.detection_tab_indicator,
                getTabWidget(), false);
        TextView tv = (TextView) tabView.findViewById(R.id.tab_title);
        tv.setText(tabTitle);
        ImageView img = (ImageView) tabView.findViewById(R.id.tab_icon);
        img.setBackgroundResource(tabIcon);
        return tabView;
    }

    private void setupTabs() {
        PreferenceStore.initialize(getApplicationContext());

        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        // In UI mode 2 the header shows the app name, and the whitelist tab below is also skipped.
        if (PreferenceStore.getUiMode() == 2)
        {
            headerTitle.setText(R.string.app_name);
        } else {
            headerTitle.setText(R.string.vg_scan_result);
        }        
        headerTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.av_icon_small,
                0, 0, 0);
        TabHost tHost = getTabHost();

        // add Detection tab
        Intent intent = new Intent(this, DetectionsActivity.class);
        TabHost.TabSpec detectionTab = tHost.newTabSpec(DETECTIONS_TAB_TAG)
                .setIndicator(createTabIndicator(getString(R.string.vg_detections), R.drawable.detections_icon))
                .setContent(intent);
        tHost.addTab(detectionTab);

        // add Whitelist tab		
        if (PreferenceStore.getUiMode() < 2)
        {
            intent = new Intent(this, WhitelistActivity.class);
            TabHost.TabSpec whitelistTab = tHost.newTabSpec(WHITELIST_TAB_TAG)
                    .setIndicator(createTabIndicator(getString(R.string.vg_allowed), R.drawable.whitelist_icon))
                    .setContent(intent);
            tHost.addTab(whitelistTab);
        }
    }

    /**
     * Titles tab 0 with the count when it is positive, and with the plain title when the count is
     * 0 or less. The null check covers the case where the tab view does not exist.
     */
    final void updateDetectionCount(int detectionCount)
    {
        View view;

        view = getTabWidget().getChildTabViewAt(0);
        if (null != view)
        {
            TextView tabTitleText = (TextView) view.findViewById(R.id.tab_title);
            if (detectionCount > 0)
                tabTitleText.setText(getString(R.string.vg_detections_count, detectionCount));
            else tabTitleText.setText(getString(R.string.vg_detections));
        }
    }

    private void refreshDetectionCount()
    {
        int detectionCount = ThreatDatabase.getThreatTotal(this);
        updateDetectionCount(detectionCount);
    }

    final void resetWhitelistTab()
    {
        View view;

        // Tab 1 exists only when the mode is below 2, which matches the condition in setupTabs.
        if (scanMode < 2)
        {
            ThreatDatabase.getDefaultCount();
            view = getTabWidget().getChildTabViewAt(1);
            if (null != view)
            {
                TextView tv = (TextView) view.findViewById(R.id.tab_title);
                tv.setText(getString(R.string.vg_allowed));
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.anti_virus_screen);
        detectionReceiver=new AntiVirusReceiver(this);
        PreferenceStore.initialize(getApplicationContext());
        setupTabs();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the values 0 and 1 switch tabs. A missing extra gives -1, which leaves the current
        // tab unchanged.
        int tab = intent.getIntExtra("tab", -1);
        switch (tab) {
        case 0:
        case 1:
            getTabHost().setCurrentTab(tab);
            break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter iFilter=new IntentFilter("net.jalnero.junos.pulse.android.DETECTIONINFO");
        // Registered here and unregistered in onPause, so detection broadcasts are received only
        // while the activity is in the foreground.
        this.registerReceiver(detectionReceiver, iFilter);

        scanMode = PreferenceStore.getUiMode();

        this.refreshDetectionCount();
        this.resetWhitelistTab();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(detectionReceiver);
    }

    /**
     * Without the super call, the framework saves no view or tab state, so a recreated activity
     * starts from setupTabs defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // do nothing; do not call super
    }
}

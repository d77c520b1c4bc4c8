package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;

import net.jalnero.junos.pulse.android.util.SpanClickListener;

/**
 * A tap on a rule's link in the detection details: the page opens in the app's small browser.
 */
final class MiniBrowserLaunchListener implements SpanClickListener {
    final DetectionDetailActivity activity;
    final String url;

    MiniBrowserLaunchListener(DetectionDetailActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClicked() {
        Intent page = new Intent(activity, UpsellWebActivity.class);
        page.putExtra(UpsellWebActivity.EXTRA_UPSELL_URL, url);
        activity.startActivity(page);
    }
}

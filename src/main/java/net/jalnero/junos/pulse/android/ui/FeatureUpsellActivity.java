package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The upsell page of a security feature the licence does not cover ("securityFeatureName": 0
 * antivirus, 1 monitor and control, 2 backup, 3 URL filtering): its sub-features, and a button
 * that opens the purchase page.
 */
public class FeatureUpsellActivity extends Activity {

    private static final int[][] FEATURE_ARRAYS = {
            {R.array.vg_sub_feature_names, R.array.vg_sub_feature_summaries},
            {R.array.rm_sub_feature_names, R.array.rm_sub_feature_summaries},
            {R.array.br_sub_feature_names, R.array.br_sub_feature_summaries},
            {R.array.url_sub_feature_names, R.array.url_sub_feature_summaries}};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_upsell);
        int feature = getIntent().getIntExtra("securityFeatureName", 0);
        if (feature < 0 || feature >= FEATURE_ARRAYS.length) {
            feature = 0;
        }
        String[] names = getResources().getStringArray(FEATURE_ARRAYS[feature][0]);
        String[] summaries = getResources().getStringArray(FEATURE_ARRAYS[feature][1]);
        LinearLayout list = (LinearLayout) findViewById(R.id.features_list_section);
        for (int i = 0; i < names.length; i++) {
            View item = LayoutInflater.from(this).inflate(i < names.length - 1
                    ? R.layout.feature_upsell_item : R.layout.feature_upsell_item_noline, list, false);
            ((TextView) item.findViewById(R.id.feature_upsell_item_summary)).setText(
                    names[i] + (i < summaries.length ? "\n" + summaries[i] : ""));
            list.addView(item);
        }

        final String udid = PreferenceStore.getDeviceUuid();
        View button = findViewById(R.id.upgrade_button);
        if (TextUtils.isEmpty(udid) || PreferenceStore.isHideUpsellButton()) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent page = new Intent(FeatureUpsellActivity.this, UpsellWebActivity.class);
                    page.putExtra(UpsellWebActivity.EXTRA_UPSELL_URL, getString(R.string.feature_upsell_url, udid));
                    page.putExtra(UpsellWebActivity.EXTRA_HEADER_TEXT, getString(R.string.feature_upsell_webpage_header));
                    startActivity(page);
                }
            });
        }
    }
}

/*
 * Shows a read-only summary of the monitoring settings held in PreferenceStore. The header is set
 * once in onCreate, while the status rows are rebuilt on every resume. Each of the picture, SMS
 * and voice rows shows a detail string when its flag is on and a "disabled" string when it is off.
 * The GPS row turns the stored period in hours into one of six fixed labels.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class MonitorAndControlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_and_control);

        setHeader();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing in onResume rather than onCreate means settings changed while this screen was
        // in the background appear when the user returns.
        updateStatus();
    }

    private void setHeader() {
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(R.string.monitor_and_control);
        // The icon goes on the left at its own size, and the other three sides are given 0,
        // meaning no drawable.
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mc_icon_small, 0,
                0, 0);
    }

    private void updateStatus() {
        TextView picture = (TextView) findViewById(R.id.picture);
        TextView sms = (TextView) findViewById(R.id.sms);
        TextView voice = (TextView) findViewById(R.id.voice);
        TextView gps = (TextView) findViewById(R.id.gps);

        if (PreferenceStore.isLogImages()) {
            picture.setText(getString(R.string.monitor_and_control_picture_detail));
        } else {
            picture.setText(getString(R.string.disabled_capitalized));
        }

        if (PreferenceStore.isLogSms()) {
            sms.setText(getString(R.string.monitor_and_control_message_detail));
        } else {
            sms.setText(getString(R.string.disabled_capitalized));
        }

        if (PreferenceStore.isLogVoice()) {
            voice.setText(getString(R.string.monitor_and_control_voice_detail));
        } else {
            voice.setText(getString(R.string.disabled_capitalized));
        }

        // GPS update period in hours
        double gpsVal = PreferenceStore.getGpsPeriod();

        // Double.compare(...) == 0 tests for an exact match, so only 0.25, 0.5, 1, 4, 12 and 24
        // get a label. For example, 0.25 hours shows the 15-minute label. Any other value, such as
        // 0 or 2.0, falls through to "disabled".
        if (Double.compare(gpsVal, 0.25) == 0) {
            gps.setText(R.string.monitor_and_control_gps_upd_every_15_minutes);
        } else if (Double.compare(gpsVal, 0.5) == 0) {
            gps.setText(R.string.monitor_and_control_gps_upd_every_30_minutes);
        } else if (Double.compare(gpsVal, 1.0) == 0) {
            gps.setText(R.string.monitor_and_control_gps_upd_hourly);
        } else if (Double.compare(gpsVal, 4.0) == 0) {
            gps.setText(R.string.monitor_and_control_gps_upd_every_4_hours);
        } else if (Double.compare(gpsVal, 12.0) == 0) {
            gps.setText(R.string.monitor_and_control_gps_upd_every_12_hours);
        } else if (Double.compare(gpsVal, 24.0) == 0) {
            gps.setText(R.string.monitor_and_control_gps_upd_once_a_day);
        } else {
            gps.setText(R.string.disabled_capitalized);
        }
    }
}

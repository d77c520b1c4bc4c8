package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * OK of the period dialog: the chosen period (hours) is the result as "period"; in mode 0 the
 * scan-on-charge box is stored too.
 */
final class PeriodicDialogOkListener implements View.OnClickListener {
    final PeriodicDialogActivity activity;

    PeriodicDialogOkListener(PeriodicDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (PeriodicDialogActivity.mode == 0) {
            PreferenceStore.setScanOnCharging(((CheckBox) activity.findViewById(R.id.checkBoxDialog)).isChecked());
        }
        Intent result = new Intent();
        result.putExtra("period", activity.periodValues[activity.selectedIndex]);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}

/*
 * Lets the user pick a scan interval from radio buttons built at runtime. onCreate reads the
 * "period", "mode", "checkBox" and "title" extras and loads the interval values and labels for
 * that mode from DeviceUtils. It creates one button per value, using the array index as the view
 * id, and preselects the entry equal to the passed period. onCheckedChanged records the chosen
 * index, and separate listener objects, each given this activity, handle OK and Cancel. mode is
 * static, so all instances share the last mode read.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class PeriodicDialogActivity extends Activity implements OnCheckedChangeListener {

    private static final int DEFAULT_INDEX = 1;
    /**
     * Stays null until onCreate builds the buttons, which happens only when the value and label
     * arrays match.
     */
    private RadioButton[] periodButtons = null;
    int[] periodValues;
    /**
     * Starts at -1 and is overwritten by each onCreate. Being static, it holds the mode of the
     * most recently created instance.
     */
    static int mode = -1;
    /**
     * Holds an index into periodValues and periodButtons. It stays 0 when no value equals the
     * passed period.
     */
    int selectedIndex = 0;

    @Override
    public void onCheckedChanged(RadioGroup arg0, int selected) {
        // Each button's id was set to its array index, so the checked id is also the index of the
        // chosen value.
        selectedIndex = selected;

        // uncheck the checkbox when the third entry is chosen
        if (getResources().getBoolean(R.bool.detections_homescreen)) {
            // The labels are always fetched for mode 0, whatever the current mode is. The match
            // uses the third label (index 2), so that list needs at least three entries.
            String[] periodSummaries = DeviceUtils.getSettingEntries(this, 0, true);
            if (periodButtons[selected].getText().equals(periodSummaries[2])) {
                ((CheckBox) findViewById(R.id.checkBoxDialog)).setChecked(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.period_dialog);
        RadioGroup group = (RadioGroup) findViewById(R.id.periodOptions);

        int period = getIntent().getIntExtra("period", 0);
        mode = getIntent().getIntExtra("mode", 0);

        periodValues = DeviceUtils.getScanIntervals(mode);
        String[] periodEntries = DeviceUtils.getSettingEntries(this, mode, false);
        int values[] = periodValues;
        String entries[] = periodEntries;
        // Buttons and OK/Cancel listeners are set up only when both arrays are non-null and the
        // same length. Otherwise the dialog opens with no options.
        if (values != null && entries != null && values.length == entries.length) {
            // A negative period keeps the first entry. The loop below still moves the selection if
            // some value equals the period.
            if (period < 0) {
                selectedIndex = 0;
            }
            periodButtons = new RadioButton[values.length];

            for (int i = 0; i < values.length; i++) {
                // If several values equal the period, the last one wins. For example, values {15,
                // 30, 60} with period 30 give selectedIndex 1.
                if (period == values[i]) {
                    selectedIndex = i;
                }
                periodButtons[i] = new RadioButton(this);
                periodButtons[i].setText(entries[i]);
                periodButtons[i].setId(i);
                periodButtons[i].setTextColor(getResources().getColor(R.color.popup_text));
                periodButtons[i].setButtonDrawable(R.drawable.radio_button);
                group.addView(periodButtons[i]);
            }

            // The group is checked before the listener is attached, so this first selection does
            // not run onCheckedChanged.
            group.check(selectedIndex);
            group.setOnCheckedChangeListener(this);

            String checkBoxText = getIntent().getStringExtra("checkBox");
            // The checkbox is shown only when a non-empty "checkBox" extra is given; otherwise it
            // keeps the layout's visibility.
            if (!TextUtils.isEmpty(checkBoxText)) {
                CheckBox checkBoxDialog = (CheckBox) findViewById(R.id.checkBoxDialog);
                checkBoxDialog.setVisibility(View.VISIBLE);
                checkBoxDialog.setText(checkBoxText);
                // restore the saved checkbox value in mode 0
                if (mode == 0) {
                    // In any other mode the checkbox keeps its layout default checked state.
                    checkBoxDialog.setChecked(PreferenceStore.isScanOnCharging());
                }
            }
            // Add listeners
            ((Button) findViewById(R.id.cancel)).setOnClickListener(new PeriodicDialogCancelListener(this));
            ((Button) findViewById(R.id.ok)).setOnClickListener(new PeriodicDialogOkListener(this));
        }

        // Set the dialog width to match_parent
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setTitle(getIntent().getStringExtra("title"));
    }
}

/*
 * Warning popup shown before a file scan. The path to scan arrives as the EXTRA_PATH string extra.
 * Both buttons carry integer tags and share onClick: OK may turn off future warnings through
 * PreferenceStore, starts ScanManager's file scan on that path and closes the popup, while Cancel
 * only closes it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;

import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class ScanDialogWarningActivity extends Activity implements View.OnClickListener {
	
	public static final String EXTRA_PATH = "path";

	private static final int OK_TAG = 1;
	private static final int CANCEL_TAG = 2;

	private static int getLayoutId() {
		return R.layout.scan_dialog_warning_popup;
	}
	
	@Override
		public void onClick(View view) {
			Intent intent;

			// Every clicked view must carry an Integer tag because it is unboxed here; OK falls
			// through into CANCEL_TAG, so both paths finish.
			switch((Integer)view.getTag()) {
							  
			case OK_TAG:
				intent = getIntent();
				String path = intent.getStringExtra(EXTRA_PATH);
				// The checkbox is read only on OK, so ticking it and then cancelling keeps the
				// warning.
				if(((CheckBox)findViewById(R.id.dont_show_check)).isChecked()) {
					PreferenceStore.dismissScanWarning();
				}
				
				ScanManager.startFileScan(getApplicationContext(), null, path);
				
				//fall through
				
			case CANCEL_TAG:
				finish();
				break;

			default:
				break;
			}
		}
	
	private void setupButtons() {
		((Button)findViewById(R.id.ok)).setTag(OK_TAG);
		((Button)findViewById(R.id.ok)).setOnClickListener(this);
		
		((Button)findViewById(R.id.cancel)).setTag(CANCEL_TAG);
		((Button)findViewById(R.id.cancel)).setOnClickListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		
		// Width matches the parent and height wraps the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setTitle(R.string.battery_usage_warning);
		
		((Button)findViewById(R.id.ok)).setTag(OK_TAG);
		((Button)findViewById(R.id.ok)).setOnClickListener(this);
		
		((Button)findViewById(R.id.cancel)).setTag(CANCEL_TAG);
		((Button)findViewById(R.id.cancel)).setOnClickListener(this);
	}
}

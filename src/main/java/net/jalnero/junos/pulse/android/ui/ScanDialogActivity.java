/*
 * Popup offering scan choices, with its layout and icon given to PopupBaseActivity through the two
 * resource-id overrides. Each choice view gets an integer tag: cancel -1, app 1, full 2, and SD 3
 * only when the allow_sd_scan resource is true. All of them share one ScanResultClickListener, so
 * the tag is what tells the options apart.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class ScanDialogActivity extends PopupBaseActivity {
	
	/**
	 * Negative so it cannot match any of the option tags 1 to 3.
	 */
	private static final int CANCEL_TAG = -1;

	private View.OnClickListener scanClickListener = new ScanResultClickListener(this);
	
	private void bindScanOptions() {
		((Button)findViewById(R.id.scan_cancel)).setTag(CANCEL_TAG);
		((Button)findViewById(R.id.scan_cancel)).setOnClickListener(scanClickListener);
		
		findViewById(R.id.app_scan_layout).setTag(1);
		findViewById(R.id.app_scan_layout).setOnClickListener(scanClickListener);
		View view_sd_scan_layout = findViewById(R.id.sd_scan_layout);
		if (getResources().getBoolean(R.bool.allow_sd_scan)) {
			view_sd_scan_layout.setTag(3);
			view_sd_scan_layout.setOnClickListener(scanClickListener);
		} else {
			// Hidden with GONE, so the SD option takes no space and, having no tag or listener,
			// cannot be clicked.
			view_sd_scan_layout.setVisibility(View.GONE);
		}
		findViewById(R.id.full_scan_layout).setTag(2);
		findViewById(R.id.full_scan_layout).setOnClickListener(scanClickListener);
	}	
	
	/**
	 * returns the layout resource id of this popup
	 */
	@Override
	protected final int getLayoutResId() {
		return R.layout.scan_dialog;
	}
	
	/**
	 * returns the icon resource id shown in this popup
	 */
	@Override
	protected final int getFeatureIconResId() {
		return R.drawable.scan_icon_popup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Need to initialize PreferenceStore
		PreferenceStore.initialize(getApplicationContext());
		
		((Button)findViewById(R.id.scan_cancel)).setTag(CANCEL_TAG);
		((Button)findViewById(R.id.scan_cancel)).setOnClickListener(scanClickListener);
		
		findViewById(R.id.app_scan_layout).setTag(1);
		findViewById(R.id.app_scan_layout).setOnClickListener(scanClickListener);
		View view_sd_scan_layout = findViewById(R.id.sd_scan_layout);
		if (getResources().getBoolean(R.bool.allow_sd_scan)) {
			view_sd_scan_layout.setTag(3);
			view_sd_scan_layout.setOnClickListener(scanClickListener);
		} else {
			view_sd_scan_layout.setVisibility(View.GONE);
		}
		findViewById(R.id.full_scan_layout).setTag(2);
		findViewById(R.id.full_scan_layout).setOnClickListener(scanClickListener);
	}
}

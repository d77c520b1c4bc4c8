/*
 * Popup asking the user to accept a detection warning, with its layout and icon supplied by
 * overriding getLayoutResId and getFeatureIconResId. OK and Cancel each return the launching
 * intent as the result and close the popup, while the checkbox writes its state through
 * PreferenceStore.setAllowApp.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class DetectionsAllowPopupActivity extends PopupBaseActivity {
	
	protected static final String EXTRA_PKG_NAME = "pkgName";
	protected static final String EXTRA_ID_TAG = "idTag";

	@Override
	protected final int getLayoutResId() {
		return R.layout.detection_accept_warning_popup;
	}
	
	@Override
	protected final int getFeatureIconResId() {
		return R.drawable.scan_icon_popup;
	}

	public void onCancelClicked(View view) {
		// When the popup is hosted in a parent activity, the result is set on the parent so that
		// it reaches the caller.
		if (getParent() == null) {
			setResult(RESULT_CANCELED, getIntent());	
		} else {
			getParent().setResult(RESULT_CANCELED, getIntent());	
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onDontShowClicked(View view) {
		CheckBox dontShowCheck = (CheckBox)findViewById(R.id.dont_show_check);
		boolean checked = dontShowCheck.isChecked();

		if (checked) {
			PreferenceStore.setAllowApp(true);
		} else {
			PreferenceStore.setAllowApp(false);
		}
	}

	public void onOkClicked(View view) {		
		if (getParent() == null) {
			setResult(RESULT_OK, getIntent());
		} else {
			getParent().setResult(RESULT_OK, getIntent());
		}
		finish();
	}

}

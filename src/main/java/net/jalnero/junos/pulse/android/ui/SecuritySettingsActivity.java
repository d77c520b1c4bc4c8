/*
 * Shows the security settings screen and keeps its rows in step with a remote service reached
 * through the inherited controller field. setupViews reads preference flags and controller state
 * to hide, grey out or check each row, and tags each clickable view with one of the integer tags;
 * it runs when the service connects and on every resume. onClick dispatches on that tag: check
 * boxes push their new state straight to the controller, while the auto scan and virus update rows
 * open PeriodicDialogActivity for a result. onActivityResult writes the chosen period back through
 * the controller, asks for confirmation before auto scan is turned off, and refreshes the affected
 * row.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The Class SecuritySettingsActivity.
 */
public class SecuritySettingsActivity extends RemoteServiceActivity implements
		View.OnClickListener {

	/** scan tags to handle click events */
	private static final int APP_SCAN_TAG = 1;
	private static final int SD_SCAN_TAG = 2;
	private static final int ARCHIVE_SCAN_TAG = 3;
	private static final int SCHEDULER_TAG = 4;
	private static final int DEFAULT_SECTION_TAG = 5;
	private static final int HEADER_TAG = 6;
	private static final int AUTO_MALWARE_TAG = 7;

	/**
	 * These two tags mark whole rows rather than check boxes; onClick answers them by opening a
	 * period dialog instead of toggling a setting.
	 */
	private static final int AUTOSCAN_TAG = 8;
	private static final int UPDATE_VIRUS_TAG = 9;

	private JunosDbAdapter errorHandler;

	/**
	 * get the status string for the auto scan (type 0) or the virus
	 * definition update (type 1)
	 * 
	 * @param sType
	 *            Type of the scan
	 * @return the scan status
	 */
	private String getScanStatus(final int sType) {
		// Null is returned when the service is not bound, when the label and interval arrays
		// differ in length, or when a controller call throws, because result is only assigned
		// after the remote calls succeed.
		String result = null;
		if (!isServiceReady()) {
			return result;
		}
		String[] settings = DeviceUtils.getSettingEntries(this, sType, false);
		int[] intervals = DeviceUtils.getScanIntervals(sType);
		if (intervals.length != settings.length) {
			return result;
		}
		// For a type other than 0 or 1, status stays 0 and is matched like any other value.
		int status = 0;
		try {

			if (sType == 0) {
				status = controller.getMode();
			} else if (sType == 1) {
				status = controller.getState();
			}

			// The current value is matched against the interval table to pick the label at the
			// same position, and with no match the first label is used; for example intervals {0,
			// 1, 7} with status 7 give index 2, so settings[2] is shown.
			int index = 0;
			for (int i = 0; i < intervals.length; i++) {
				if (status == intervals[i]) {
					index = i;
					break;
				}
			}

			if (index < settings.length && sType == 0) {
				String autoscanText = getString(R.string.scan_period_status);
				// A separating space is added only when the prefix string is non-empty, so an
				// empty prefix leaves the label unchanged.
				if (!TextUtils.isEmpty(autoscanText)) {
					autoscanText += " ";
				}
				// The charging note is appended only while auto scan is on (status not 0) and scan
				// on charging is set, so an auto scan that is off never shows it.
				if (status != 0 && PreferenceStore.isScanOnCharging()) {
					result = autoscanText + settings[index] + " "
							+ getString(R.string.scan_on_charge_message);
				} else {
					result = autoscanText + settings[index];
				}
			} else {
				// Type 1, and any other type, returns the bare label without the period prefix.
				result = settings[index];
			}

		} catch (RemoteException e) {

		}
		return result;
	}

	/**
	 * Sets up the headers, check boxes and scheduler rows.
	 */
	private void setupViews() {

		// UI mode 2 starts HomeActivity, but the rest of this method still runs for this activity.
		if (PreferenceStore.getUiMode() == 2)
			startActivity(new Intent(getApplicationContext(), HomeActivity.class));

		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		View defaultsView = findViewById(R.id.settings_default_section);
		View schedulerView = findViewById(R.id.settings_scheduler_section);
		TextView schedulerSectionTitle = (TextView) schedulerView
				.findViewById(R.id.section_title);
		TextView defaultsSectionTitle = (TextView) defaultsView
				.findViewById(R.id.section_title);

		// Under detections_homescreen branding the header icon is shown and both section blocks
		// are hidden, so their titles are left unset.
		if (getResources().getBoolean(R.bool.detections_homescreen)) {
			((ImageView) findViewById(R.id.header_icon)).setVisibility(View.VISIBLE);
			schedulerView.setVisibility(View.GONE);
			defaultsView.setVisibility(View.GONE);
		} else {
			schedulerSectionTitle
					.setText(getString(R.string.security_settings_scheduler_section));
			headerTitle.setText(getString(R.string.security_settings));
			headerTitle.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.settings_icon_small, 0, 0, 0);
			defaultsSectionTitle
				.setText(getString(R.string.security_settings_default_section));
		}

		CheckBox appScanCheck = (CheckBox) findViewById(R.id.settings_app_scan_check);
		appScanCheck.setTag(SecuritySettingsActivity.APP_SCAN_TAG);
		appScanCheck.setClickable(true);
		appScanCheck.setOnClickListener(this);

		// VG lock disables the check box and greys its row; the box still gets its listener and
		// its checked state below.
		appScanCheck.setEnabled(!PreferenceStore.isVgLock());
		if (PreferenceStore.isVgLock()) {
			LinearLayout appScanLayout = (LinearLayout) findViewById(R.id.security_settings_app_scan_layout);
			appScanLayout
					.setBackgroundResource(R.color.settings_item_disable_background);
			TextView textView = (TextView) findViewById(R.id.settings_app_scan_text);
			textView.setTextColor(Color.GRAY);
		}

		// The checked state comes from the controller only while bound; otherwise the layout
		// default stays until onServiceConnected runs setupViews again.
		try {
			if (isServiceReady()) {
				appScanCheck.setChecked(controller.isRunning());
			}
		} catch (RemoteException e) {

			// Remote failures are turned into a message and reported through ErrorReporter instead
			// of being thrown, so the remaining rows are still built.
			final String navTitle = ErrorReporter.getErrorMessage(e,
					R.string.junos_application_exception_toast, this);
			ErrorReporter.reportError(navTitle,
					1, this,
					(VpnAppState) getApplicationContext());
		}

		CheckBox sdScanCheck = (CheckBox) findViewById(R.id.settings_sd_scan_check);
		sdScanCheck.setTag(SecuritySettingsActivity.SD_SCAN_TAG);
		sdScanCheck.setClickable(true);
		sdScanCheck.setOnClickListener(this);

		sdScanCheck.setEnabled(!PreferenceStore.isVgLock());
		if (PreferenceStore.isVgLock()) {
			LinearLayout sdScanLayout = (LinearLayout) findViewById(R.id.security_settings_sd_scan_layout);
			sdScanLayout
					.setBackgroundResource(R.color.settings_item_disable_background);
			TextView textView = (TextView) findViewById(R.id.settings_sd_scan_text);
			textView.setTextColor(Color.GRAY);
		}

		try {
			if (isServiceReady()) {
				sdScanCheck.setChecked(controller.isEnabled());
			}
		} catch (RemoteException e) {
			final String navTitle = ErrorReporter.getErrorMessage(e,
					R.string.junos_application_exception_toast, this);
			ErrorReporter.reportError(navTitle,
					1, this,
					(VpnAppState) getApplicationContext());
		}

		CheckBox archiveScanCheck = (CheckBox) findViewById(R.id.settings_archive_scan_check);
		archiveScanCheck.setTag(SecuritySettingsActivity.ARCHIVE_SCAN_TAG);
		archiveScanCheck.setClickable(true);
		archiveScanCheck.setOnClickListener(this);

		archiveScanCheck.setEnabled(!PreferenceStore.isVgLock());
		if (PreferenceStore.isVgLock()) {
			LinearLayout zipScanLayout = (LinearLayout) findViewById(R.id.security_settings_archive_scan_layout);
			zipScanLayout
					.setBackgroundResource(R.color.settings_item_disable_background);
			TextView textView = (TextView) findViewById(R.id.settings_archive_scan_text);
			textView.setTextColor(Color.GRAY);
		}

		try {
			if (isServiceReady()) {
				archiveScanCheck.setChecked(controller.isBusy());
			}
		} catch (RemoteException e) {
			final String navTitle = ErrorReporter.getErrorMessage(e,
					R.string.junos_application_exception_toast, this);
			ErrorReporter.reportError(navTitle,
					1, this,
					(VpnAppState) getApplicationContext());
		}

		// Both rows take their status text from getScanStatus, so they show empty text until the
		// service is bound.
		updateVirusUpdateRow();
		updateAutoScanRow();

		LinearLayout autoMalwareLayout = (LinearLayout) findViewById(R.id.security_settings_auto_malware_layout);
		// The auto malware row is hidden under homescreen branding, when
		// DeviceUtils.isSamsungApiAvailable(234) is false, or without MDM permission; otherwise it
		// is wired like the other check boxes.
		if (getResources().getBoolean(R.bool.detections_homescreen) ||
			!DeviceUtils.isSamsungApiAvailable(234) ||
			!DeviceUtils.hasMdmPermission(getApplicationContext())) {
			autoMalwareLayout.setVisibility(View.GONE);
		} else {
			CheckBox autoMalwareCheck = (CheckBox) findViewById(R.id.settings_auto_malware_check);
			autoMalwareCheck
					.setTag(SecuritySettingsActivity.AUTO_MALWARE_TAG);
			autoMalwareCheck.setClickable(true);
			autoMalwareCheck.setOnClickListener(this);
			if (isServiceReady()) {
				try {
					autoMalwareCheck.setChecked(controller.isConnecting());
				} catch (RemoteException e) {
					// A remote failure on this row is only printed, while the other rows report
					// theirs through ErrorReporter.
					e.printStackTrace();
				}
			}
			// A disabled virus guard only greys this row; unlike the VG lock case the check box
			// stays enabled.
			if (!PreferenceStore.isVirusguardEnabled()) {
				TextView textView = (TextView) findViewById(R.id.settings_auto_malware_text);
				textView.setTextColor(Color.GRAY);
				autoMalwareLayout
						.setBackgroundResource(R.color.settings_item_disable_background);
			}
		}
	}

	/**
	 * Configure the auto malware scan row
	 */
	private void updateAutoMalwareRow() {
		// Applies the same visibility and wiring rules as the auto malware block in setupViews.
		LinearLayout autoMalwareLayout = (LinearLayout) findViewById(R.id.security_settings_auto_malware_layout);
		if (getResources().getBoolean(R.bool.detections_homescreen) ||
			!DeviceUtils.isSamsungApiAvailable(234) ||
			!DeviceUtils.hasMdmPermission(getApplicationContext())) {
			autoMalwareLayout.setVisibility(View.GONE);
		} else {
			CheckBox autoMalwareCheck = (CheckBox) findViewById(R.id.settings_auto_malware_check);
			autoMalwareCheck
					.setTag(SecuritySettingsActivity.AUTO_MALWARE_TAG);
			autoMalwareCheck.setClickable(true);
			autoMalwareCheck.setOnClickListener(this);
			if (isServiceReady()) {
				try {
					autoMalwareCheck.setChecked(controller.isConnecting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			if (!PreferenceStore.isVirusguardEnabled()) {
				TextView textView = (TextView) findViewById(R.id.settings_auto_malware_text);
				textView.setTextColor(Color.GRAY);
				autoMalwareLayout
						.setBackgroundResource(R.color.settings_item_disable_background);
			}
		}
	}

	/**
	 * update the section titles so that its visibility set according to the
	 * branding for home screen
	 */
	private void updateSectionTitles() {
		// Same branding rule as setupViews: homescreen branding hides both sections and shows the
		// header icon, otherwise the section titles, header text and small settings icon are set.
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		View defaultsView = findViewById(R.id.settings_default_section);
		View schedulerView = findViewById(R.id.settings_scheduler_section);
		TextView schedulerSectionTitle = (TextView) schedulerView
				.findViewById(R.id.section_title);
		TextView defaultsSectionTitle = (TextView) defaultsView
				.findViewById(R.id.section_title);

		if (getResources().getBoolean(R.bool.detections_homescreen)) {
			((ImageView) findViewById(R.id.header_icon)).setVisibility(View.VISIBLE);
			schedulerView.setVisibility(View.GONE);
			defaultsView.setVisibility(View.GONE);
		} else {
			schedulerSectionTitle
					.setText(getString(R.string.security_settings_scheduler_section));
			headerTitle.setText(getString(R.string.security_settings));
			headerTitle.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.settings_icon_small, 0, 0, 0);

			defaultsSectionTitle
				.setText(getString(R.string.security_settings_default_section));
		}
	}

	/**
	 * configure the check box for App scan
	 */
	private void setupAppScanCheck() {
		// The box mirrors controller.isRunning(), and its clicks reach onClick under APP_SCAN_TAG,
		// which calls setRoaming.
		CheckBox appScanCheck = (CheckBox) findViewById(R.id.settings_app_scan_check);
		appScanCheck.setTag(SecuritySettingsActivity.APP_SCAN_TAG);
		appScanCheck.setClickable(true);
		appScanCheck.setOnClickListener(this);

		appScanCheck.setEnabled(!PreferenceStore.isVgLock());
		if (PreferenceStore.isVgLock()) {
			LinearLayout appScanLayout = (LinearLayout) findViewById(R.id.security_settings_app_scan_layout);
			appScanLayout
					.setBackgroundResource(R.color.settings_item_disable_background);
			TextView textView = (TextView) findViewById(R.id.settings_app_scan_text);
			textView.setTextColor(Color.GRAY);
		}

		try {
			if (isServiceReady()) {
				appScanCheck.setChecked(controller.isRunning());
			}
		} catch (RemoteException e) {

			final String navTitle = ErrorReporter.getErrorMessage(e,
					R.string.junos_application_exception_toast, this);
			ErrorReporter.reportError(navTitle,
					1, this,
					(VpnAppState) getApplicationContext());
		}
	}

	/**
	 * Configure the check box for SD card scan
	 */
	private void setupSdScanCheck() {
		// The box mirrors controller.isEnabled(), and its clicks reach onClick under SD_SCAN_TAG,
		// which calls setAutoConnect.
		CheckBox sdScanCheck = (CheckBox) findViewById(R.id.settings_sd_scan_check);
		sdScanCheck.setTag(SecuritySettingsActivity.SD_SCAN_TAG);
		sdScanCheck.setClickable(true);
		sdScanCheck.setOnClickListener(this);

		sdScanCheck.setEnabled(!PreferenceStore.isVgLock());
		if (PreferenceStore.isVgLock()) {
			LinearLayout sdScanLayout = (LinearLayout) findViewById(R.id.security_settings_sd_scan_layout);
			sdScanLayout
					.setBackgroundResource(R.color.settings_item_disable_background);
			TextView textView = (TextView) findViewById(R.id.settings_sd_scan_text);
			textView.setTextColor(Color.GRAY);
		}

		try {
			if (isServiceReady()) {
				sdScanCheck.setChecked(controller.isEnabled());
			}
		} catch (RemoteException e) {
			final String navTitle = ErrorReporter.getErrorMessage(e,
					R.string.junos_application_exception_toast, this);
			ErrorReporter.reportError(navTitle,
					1, this,
					(VpnAppState) getApplicationContext());
		}
	}

	/**
	 * Configure the check box for archive file scan
	 */
	private void setupArchiveScanCheck() {
		// The box mirrors controller.isBusy(), and its clicks reach onClick under
		// ARCHIVE_SCAN_TAG, which calls setDebug.
		CheckBox archiveScanCheck = (CheckBox) findViewById(R.id.settings_archive_scan_check);
		archiveScanCheck.setTag(SecuritySettingsActivity.ARCHIVE_SCAN_TAG);
		archiveScanCheck.setClickable(true);
		archiveScanCheck.setOnClickListener(this);

		archiveScanCheck.setEnabled(!PreferenceStore.isVgLock());
		if (PreferenceStore.isVgLock()) {
			LinearLayout zipScanLayout = (LinearLayout) findViewById(R.id.security_settings_archive_scan_layout);
			zipScanLayout
					.setBackgroundResource(R.color.settings_item_disable_background);
			TextView textView = (TextView) findViewById(R.id.settings_archive_scan_text);
			textView.setTextColor(Color.GRAY);
		}

		try {
			if (isServiceReady()) {
				archiveScanCheck.setChecked(controller.isBusy());
			}
		} catch (RemoteException e) {
			final String navTitle = ErrorReporter.getErrorMessage(e,
					R.string.junos_application_exception_toast, this);
			ErrorReporter.reportError(navTitle,
					1, this,
					(VpnAppState) getApplicationContext());
		}

	}

	/**
	 * Configure the virus definition update for its schedule setting
	 */
	private void updateVirusUpdateRow() {
		RelativeLayout updateVirus = (RelativeLayout) findViewById(R.id.settings_update_virus_layout);
		// The row exists only when show_update_settings is true; with virus guard off it is greyed
		// and given no click listener here, and with it on the status comes from getScanStatus(1)
		// and the row is tagged for onClick.
		if (getResources().getBoolean(R.bool.show_update_settings)) {
			if (!PreferenceStore.isVirusguardEnabled()) {
				updateVirus
						.setBackgroundResource(R.color.settings_item_disable_background);
				TextView textView = (TextView) findViewById(R.id.settings_update_virus_text);
				textView.setTextColor(Color.GRAY);
			} else {
				TextView textView = (TextView) findViewById(R.id.settings_update_virus_desc);
				textView.setText(getScanStatus(1));
				updateVirus.setTag(SecuritySettingsActivity.UPDATE_VIRUS_TAG);
				updateVirus.setOnClickListener(this);
			}
		} else {
			updateVirus.setVisibility(View.GONE);
		}

	}

	/**
	 * Configure the update row for the auto scan
	 */
	private void updateAutoScanRow() {
		RelativeLayout autoScan = (RelativeLayout) findViewById(R.id.settings_autoscan_layout);
		// Unlike the update row, this row is shown whatever the resources say; with virus guard
		// off it is greyed and given no listener here, otherwise it is labelled from
		// getScanStatus(0) and tagged AUTOSCAN_TAG.
		if (!PreferenceStore.isVirusguardEnabled()) {
			autoScan.setBackgroundResource(R.color.settings_item_disable_background);
			TextView textView = (TextView) findViewById(R.id.settings_autoscan_text);
			textView.setTextColor(Color.GRAY);
		} else {
			TextView textView = (TextView) findViewById(R.id.settings_autoscan_desc);
			textView.setText(getScanStatus(0));
			autoScan.setTag(SecuritySettingsActivity.AUTOSCAN_TAG);
			autoScan.setOnClickListener(this);
		}
	}

	/**
	 * Returns the Pulse VPN Application object.
	 * 
	 * @return the Pulse VPN Application object
	 */
	private VpnAppState getPulseApplication() {
		return (VpnAppState) getApplicationContext();
	}

	/**
	 * Checks if is service ready.
	 * 
	 * @return true, if is service ready
	 */
	private boolean isServiceReady() {
		// A null controller means the remote service is not bound yet; the remote calls in
		// setupViews and onClick all check this first.
		boolean status = (controller != null);
		if (status == false) {
			FileLogger.logDebug("Remote service has not been initialized");
		}
		return status;
	}

	@Override
	protected final void onServiceConnected() {
		// Rebuilds the views once the controller exists, because the setupViews call from onResume
		// may have run before binding and left check states and status texts unset.
		super.onServiceConnected();
		setupViews();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		// A cancelled dialog changes nothing.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		// The dialog returns its choice in the period extra; -1 stands for missing data or a
		// missing extra and is ignored below.
		int newInterval = (data != null) ? data.getIntExtra("period", -1) : -1;
		// turning the auto scan off may ask for confirmation first
		if (requestCode == 0 && newInterval == 0) {
			// With scan prompt on, choosing 0 for auto scan opens UpdateDialogActivity under
			// request code 3 and stops, and its answer comes back here; with the prompt off, the 0
			// is applied at once.
			if (PreferenceStore.isScanPrompt()) {
				Intent intent = new Intent(getApplicationContext(),
						UpdateDialogActivity.class);
				intent.putExtra("title",
						getString(R.string.turn_off_autoscan));
				intent.putExtra("mode",
						2);
				intent.putExtra("checkBox",
						getString(R.string.dont_show_again_popup));
				startActivityForResult(intent,
						3);
				return;
			}
		} else if (requestCode == 3) {
			// A non-cancelled confirmation means auto scan goes off, so the period is forced to 0
			// whatever that dialog returned.
			newInterval = 0;
		}
		if (newInterval == -1) {
			return;
		}
		try {
			// Requests 0 and 3 go to setTimeout; request 1 is written through setMode only when it
			// differs from the stored auto update period, after markProfileUpdateSchedule. Each
			// branch then refreshes only its own row.
			if (requestCode == 0
					|| requestCode == 3) {
				controller.setTimeout(newInterval);
				updateAutoScanRow();
			} else if (requestCode == 1
					&& newInterval != PreferenceStore.getAutoUpdatePeriod()) {
				PreferenceStore.markProfileUpdateSchedule();
				controller.setMode(newInterval);
				updateVirusUpdateRow();
			}
		} catch (RemoteException e) {
			FileLogger
					.logErrorWithThrowable("error in saving the setting", e);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(final View view) {
		// Dispatches on the Integer tag set in setupViews; a check box's isChecked() already holds
		// the state after this click toggled it, and that value goes to the matching controller
		// setter.
		switch ((Integer) view.getTag()) {
		case APP_SCAN_TAG:
			try {

				if (isServiceReady()) {
					// The mark is stored before the remote call, so it stays recorded even if
					// setRoaming throws.
					PreferenceStore.markScanOnInstall();
					controller.setRoaming(((CheckBox) view).isChecked());
				}

			} catch (RemoteException e) {
				final String navTitle = ErrorReporter.getErrorMessage(e,
						R.string.junos_application_exception_toast, this);
				ErrorReporter.reportError(navTitle,
						1, this,
						(VpnAppState) getApplicationContext());

			}

			break;

		case SD_SCAN_TAG:
			try {

				if (isServiceReady()) {
					PreferenceStore.markSdCardOnInsert();
					controller.setAutoConnect(((CheckBox) view).isChecked());
				}
			} catch (RemoteException e) {
				final String navTitle = ErrorReporter.getErrorMessage(e,
						R.string.junos_application_exception_toast, this);
				ErrorReporter.reportError(navTitle,
						1, this,
						(VpnAppState) getApplicationContext());
			}
			break;

		case ARCHIVE_SCAN_TAG:
			try {

				if (isServiceReady()) {
					controller.setDebug(((CheckBox) view).isChecked());
				}
			} catch (RemoteException e) {
				final String navTitle = ErrorReporter.getErrorMessage(e,
						R.string.junos_application_exception_toast, this);
				ErrorReporter.reportError(navTitle,
						1, this,
						(VpnAppState) getApplicationContext());
			}
			break;

		case AUTO_MALWARE_TAG:
			try {
				if (isServiceReady()) {
					controller.setSecure(((CheckBox) view).isChecked());
				}
			} catch (RemoteException e) {
				final String navTitle = ErrorReporter.getErrorMessage(e,
						R.string.junos_application_exception_toast, this);
				ErrorReporter.reportError(navTitle,
						1, this,
						(VpnAppState) getApplicationContext());
			}
			break;

		case SCHEDULER_TAG:
			try {
				if (isServiceReady()) {
					controller.setNotifications(((CheckBox) view).isChecked());
				}
			} catch (RemoteException e) {
				final String navTitle = ErrorReporter.getErrorMessage(e,
						R.string.junos_application_exception_toast, this);
				ErrorReporter.reportError(navTitle,
						1, this,
						(VpnAppState) getApplicationContext());
			}
			break;

		case AUTOSCAN_TAG:

			try {
				if (isServiceReady()) {
					Intent intent = new Intent(this,
							PeriodicDialogActivity.class);
					intent.putExtra("title",
							getString(R.string.scan_period_title));
					intent.putExtra("mode", 0);
					// The current mode becomes the preselected period, and request code 0 sends
					// the result to the auto scan branch of onActivityResult.
					intent.putExtra("period", controller.getMode());
					intent.putExtra("checkBox",
							getString(R.string.scan_on_charge));
					startActivityForResult(intent, 0);
				}
			} catch (RemoteException e) {
				final String navTitle = ErrorReporter.getErrorMessage(e,
						R.string.junos_application_exception_toast, this);
				ErrorReporter.reportError(navTitle,
						1, this,
						(VpnAppState) getApplicationContext());
			}
			break;
		case UPDATE_VIRUS_TAG:

			try {
				if (isServiceReady()) {
					Intent intent = new Intent(this,
							PeriodicDialogActivity.class);
					intent.putExtra("title",
							getString(R.string.update_period_title));
					intent.putExtra("mode", 1);
					// Request code 1 sends the result to the virus update branch; this dialog gets
					// no check box text.
					intent.putExtra("period", controller.getState());
					startActivityForResult(intent, 1);
				}
			} catch (RemoteException e) {
				final String navTitle = ErrorReporter.getErrorMessage(e,
						R.string.junos_application_exception_toast, this);
				ErrorReporter.reportError(navTitle,
						1, this,
						(VpnAppState) getApplicationContext());
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PreferenceStore is initialised before the UI mode is read here and before setupViews
		// reads it from onResume.
		PreferenceStore.initialize(getApplicationContext());
		// finish() does not return from onCreate, so the layout below is still set.
		if (PreferenceStore.getUiMode() == 2)
			finish();
		setContentView(R.layout.security_settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every row is refreshed on each return to the screen, for example after a period dialog
		// has closed.
		setupViews();
	}

	/**
	 * Handles the click event of the back button in the title bar.
	 * 
	 * @param view
	 *            the view
	 */
	public void onTitleBarUpClicked(View view) {
		finish();
	}
}

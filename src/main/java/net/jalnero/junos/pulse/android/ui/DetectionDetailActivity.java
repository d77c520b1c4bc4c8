/*
 * Shows one detection (a virus file, a spyware file or a spyware application) named by the
 * launching intent's extras, and lets the user remove it or set a reminder for it. onCreate fills
 * the header, name, icon, category and rule rows from ThreatDatabase and RuleDatabase, and the
 * threatCategory it sets later chooses the reminder dialog mode. Removal first tries deleting the
 * file or DeviceUtils.removeApp and otherwise opens the system app settings screen.
 * onActivityResult handles the reminder dialog (request 2), the turn-off confirmation (request 3)
 * and the return from settings, where it checks whether the package is gone. Each successful path
 * updates the database, calls NotificationHelper.sendDetectionsInfo and finishes.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import net.jalnero.junos.pulse.android.scan2.MalwareRule;
import net.jalnero.junos.pulse.android.scan2.RuleRecord;
import net.jalnero.junos.pulse.android.scan2.RuleDatabase;
import net.jalnero.junos.pulse.android.scan2.SpywareRecord;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.CallbackClickableSpan;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.SpanClickListener;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class DetectionDetailActivity extends Activity {	

	/**
	 * Values of the "status" extra; only STATUS_REMOVE is compared in this class, and it selects
	 * the file-deletion path for spyware.
	 */
	private static final int STATUS_NONE    = 0;
	private static final int STATUS_ACTIVE  = 1;
	private static final int STATUS_PENDING = 2;
	private static final int STATUS_REMOVE = 3;
	private static final int STATUS_IGNORED = 4;

	/**
	 * From the "type" extra: 1 is a virus file whose targetName is a file path, and any other
	 * value takes the spyware branches; onResume treats 0 as an installed spyware app.
	 */
	private int threatType;
	/**
	 * A file path for virus and removable spyware files, a package name for spyware apps; it is
	 * the key for every database call here.
	 */
	private String targetName;
	/**
	 * Set by the detail setup: 1 for a virus, then 3, 2 or 4 from the first spyware score that
	 * reaches 1.0; stays 0 if none does. onRemindMeClicked tests for 3 and 4.
	 */
	private int threatCategory = 0;
	/**
	 * Hours currently stored for this item, passed to the period dialog as its starting value.
	 */
	private int reminderPeriod;
	private int status;
	private boolean homescreenMode;
	SpywareRecord threatReport;
	/**
	 * Differs from the 2 and 3 used for the reminder dialogs, so onActivityResult can tell the
	 * settings return apart.
	 */
	private final int REQUEST_CODE_SETTINGS = 532322;
	
	private static final String SETTINGS_PKG_NAME_EXTRA = "com.android.settings.ApplicationPkgName";
	private static final String PKG_EXTRA = "pkg";
	
	private static final String PACKAGE_SCHEME = "package";
	
	/**
	 * Fills the header and detail views with the same steps as onCreate; it needs the
	 * detection_details layout already set, since every findViewById here looks up its ids.
	 */
	private void populateViews() {
		// set titlebar properties
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		// In homescreen mode the header shows the up icon and a small detection icon in place of
		// the title text.
		if (homescreenMode) {
			((ImageView) findViewById(R.id.up_icon)).setVisibility(View.VISIBLE);
			ImageView headerIcon = ((ImageView) findViewById(R.id.header_icon));
			headerIcon.setImageResource(R.drawable.detection_icon_small);
			headerIcon.setVisibility(View.VISIBLE);
			headerTitle.setVisibility(View.GONE);
		} else {
			headerTitle.setText(getString(R.string.detection_detail_label));
			headerTitle.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.av_icon_small, 0, 0, 0);
		}
		
		// Get App Profile Icon & Name
		ImageView appProfileIcon = (ImageView) findViewById(R.id.detail_app_icon);
		ImageView threatImage = (ImageView) findViewById(R.id.detail_threat_level);
		TextView appProfileName = (TextView) findViewById(R.id.detail_app_name);
		appProfileName.setSelected(true);
		TextView appProfileDesc = (TextView) findViewById(R.id.detail_app_type);
		Button uninstallButton = (Button) findViewById(R.id.uninstall_button);
		
		if (threatType == 1) {
			//Virus found
			uninstallButton.setText(R.string.remove);
			threatImage.setImageResource(R.drawable.threat_critical);
			appProfileIcon.setImageResource(R.drawable.file_detection_icon);
			appProfileDesc.setText(R.string.virus);
			threatCategory = 1;
			appProfileName.setText(targetName);
			// The virus record's version and expression become a single rule row with no link.
			RuleRecord r = ThreatDatabase.getVirusDetails(getApplicationContext(), targetName);
			addRuleView(r.getVersion(),r.getExpression(), null);
		} else {
			if (status == STATUS_REMOVE) {
				//Spyware file to be removed
				uninstallButton.setText(R.string.remove);
				appProfileName.setText(targetName);
				appProfileIcon.setImageResource(R.drawable.launchericon);
			} else {
				//Spyware application to be uninstalled
				uninstallButton.setText(R.string.uninstall);
				PackageManager pm = getPackageManager();
				try {
					ApplicationInfo pi = pm.getApplicationInfo(targetName, PackageManager.GET_META_DATA);
					appProfileName.setText(pm.getApplicationLabel(pi).toString());
					appProfileIcon.setImageDrawable(pm.getApplicationIcon(pi));
				} catch (PackageManager.NameNotFoundException e) {
					//No such application found
					appProfileName.setText(targetName);
					appProfileIcon.setImageResource(R.drawable.launchericon);
				}
			}
			
			threatReport = ThreatDatabase.getApplicationDetails(getApplicationContext(), targetName);
			List<MalwareRule> l = RuleDatabase.getRulesForPackage(getApplicationContext(), targetName);
			for(MalwareRule r : l) {
				addRuleView(r.getDescription(),r.getMessage(),r.getUrl());
			}
			if(threatReport.getSuspiciousScore() >= 1.0){
				threatImage.setImageResource(R.drawable.threat_critical);
				appProfileDesc.setText(getString(R.string.vg_blacklisted_apps));
				threatCategory = 3;
			} else if(threatReport.getMalwareScore() >= 1.0){
				threatImage.setImageResource(R.drawable.threat_critical);
				appProfileDesc.setText(getString(R.string.vg_spyware));
				threatCategory = 2;
			} else if(threatReport.getBlackListScore() >= 1.0){
				threatImage.setImageResource(R.drawable.threat_severe);
				appProfileDesc.setText(getString(R.string.vg_suspicious_apps));
				threatCategory = 4;
			}
		}
		if (!getResources().getBoolean(R.bool.show_detections_threat_level)) {
			threatImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores and schedules the reminder. A period of zero or below stores time 0; otherwise the
	 * time is now plus that many hours, e.g. period 24 at 10:00 gives 10:00 the next day. The
	 * screen closes only when both the store and the id lookup succeed; other failures are only
	 * logged.
	 */
	private void scheduleReminder(int reminderPeriod) {
		long reminderTimeMs = 0;
		
		if (reminderPeriod > 0) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.HOUR, reminderPeriod);
			reminderTimeMs = cal.getTimeInMillis();
		}
		
		if (!ThreatDatabase.setReminderValue(getApplicationContext(),
				targetName, reminderTimeMs, reminderPeriod, threatType)) {
			FileLogger.logError2("Setting Reminder Failed for" + targetName);
		} else {
			// The database row id is handed to DeviceUtils.scheduleReminder; a negative id means
			// the item was not found, so nothing is scheduled.
			int id_ = ThreatDatabase.getSpywareId(getApplicationContext(), targetName, threatType);
			if (id_ < 0) {
				FileLogger.logError2("Item not found in DB: Setting Reminder Failed for" + targetName);
			} else {
				DeviceUtils.scheduleReminder(getApplicationContext(), targetName, threatType, id_, reminderTimeMs);
				NotificationHelper.sendDetectionsInfo(getApplicationContext());				
				finish();
			}
		}
	}
	
	/**
	 * Add clickable text to a TextView. 
	 * @param tv The view containing the text
	 * @param clickableText Text to be clickable
	 * @param clickListener SpanClickListener that is notified when text is clicked.
	 */
	private static void addClickableText(TextView tv, String clickableText,
			SpanClickListener clickListener) {
		CharSequence text = tv.getText();
		String longStr = text.toString();
		CallbackClickableSpan c = new CallbackClickableSpan(clickListener);
		// Only the first occurrence is linked; when the text is absent start is -1 and the method
		// returns before end is used.
		int start = longStr.indexOf(clickableText);
		int end = start + clickableText.length();
		
		if (start == -1) {
			//String not found
			return;
		}
		
		// Existing Spannable text is changed in place; plain text is copied into a SpannableString
		// and set back on the view, because a span can only be attached to spannable text.
		if (text instanceof Spannable) {
			((Spannable) text).setSpan(c, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString sp = SpannableString.valueOf(text);
			sp.setSpan(c, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(sp);
		}
		
		// Spans receive clicks only under LinkMovementMethod, so it is installed unless the view
		// already uses it.
		MovementMethod m = tv.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	/**
	 * Opens the system details screen for a package so the user can uninstall it by hand; the
	 * result comes back to onActivityResult under REQUEST_CODE_SETTINGS. API 9 and later use the
	 * application-details action with a package URI, while older releases target the settings
	 * component directly and pass the name under both extra keys.
	 */
	private void openAppSettings(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(PACKAGE_SCHEME, packageName, null);
			intent.setData(uri);
		} else {
			// For Android versions before 2.3
			intent.setClassName("com.android.settings",
						"com.android.settings.InstalledAppDetails");
			intent.putExtra(SETTINGS_PKG_NAME_EXTRA, packageName);
		    intent.putExtra(PKG_EXTRA, packageName);
	    }

		startActivityForResult(intent, REQUEST_CODE_SETTINGS);
	}
	
	/**
	 * Inflates one detection_rule row, fills its name and description, and appends it to
	 * detection_detail_layout. A non-empty url shows the URL row and makes the URL text open
	 * MiniBrowserLaunchListener, using the same span steps as addClickableText; a null or empty
	 * url leaves the URL row untouched.
	 */
	private void addRuleView(String rulename,String desc,String url) {
		LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated with no parent, so the row is attached only by the addView at the end.
        View ruleview = layoutInflater.inflate(R.layout.detection_rule, null);
        TextView ruleNameTv = (TextView)ruleview.findViewById(R.id.rule_name);
        ruleNameTv.setText(rulename);
        TextView ruleDescTv = (TextView)ruleview.findViewById(R.id.rule_description);
        ruleDescTv.setText(desc);
        if(!TextUtils.isEmpty(url)){
        	TextView ruleUrlTv = (TextView)ruleview.findViewById(R.id.rule_url);
        	View urlView = ruleview.findViewById(R.id.rule_url_layout);
        	urlView.setVisibility(View.VISIBLE);
        	ruleUrlTv.setText(url);
        	SpanClickListener clickListener = new MiniBrowserLaunchListener(DetectionDetailActivity.this, url);
    		CharSequence text = ruleUrlTv.getText();
    		String longStr = text.toString();
    		CallbackClickableSpan c = new CallbackClickableSpan(clickListener);
    		// url was just set as the whole text, so start is normally 0 and end is url.length().
    		int start = longStr.indexOf(url);
    		int end = start + url.length();
    		if (start != -1) {
    			if (text instanceof Spannable) {
    				((Spannable) text).setSpan(c, start, end,
    						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			} else {
    				SpannableString sp = SpannableString.valueOf(text);
    				sp.setSpan(c, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    				ruleUrlTv.setText(sp);
    			}
    			MovementMethod m = ruleUrlTv.getMovementMethod();
    			if ((m == null) || !(m instanceof LinkMovementMethod)) {
    				ruleUrlTv.setMovementMethod(LinkMovementMethod.getInstance());
    			}
    		}
        }
        LinearLayout ll = (LinearLayout)findViewById(R.id.detection_detail_layout);
		ll.addView(ruleview);
	}
	
	/**
	 * Request 2 is the reminder-period dialog, 3 is the turn-off confirmation, and
	 * REQUEST_CODE_SETTINGS is the return from app settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			if (resultCode != Activity.RESULT_CANCELED) {
				if (resultCode == Activity.RESULT_OK) {
					// A missing period gives -1, which scheduleReminder stores with time 0.
					int period = data.getIntExtra("period", -1);
					// Choosing period 0 asks for confirmation through UpdateDialogActivity while
					// PreferenceStore.isReminderPrompt() is true; the answer returns as request 3.
					if (period == 0 && PreferenceStore.isReminderPrompt()) {
						Intent in = new Intent(getApplicationContext(), UpdateDialogActivity.class);
						in.putExtra("title", getString(R.string.turn_off_reminder));
						in.putExtra("mode", 1);
						in.putExtra("checkBox",getString(R.string.dont_show_again_popup));	
						startActivityForResult(in,3);
					} else {
						scheduleReminder(period);
					}
				}
			}
		} else if(requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				// Confirmed, so period 0 is stored with time 0.
				scheduleReminder(0);
			}
		} else if (requestCode == REQUEST_CODE_SETTINGS) {
			if (TextUtils.isEmpty(targetName)) {
				return;
			}
			PackageManager pm = getPackageManager();
			if (pm == null) {
				return;
			}
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			if (packages == null || packages.size() <= 0) {
				return;
			}
			// Counts as removed until some installed package's sourceDir equals targetName,
			// ignoring case; an empty or null package list has already returned, so it never marks
			// removal.
			boolean uninstalled = true;
			ApplicationInfo ai;
			for (PackageInfo pi : packages) {
				ai = pi.applicationInfo;
				if (ai == null) {
					continue;
				}
				String sd = ai.sourceDir;
				
				// Match package by its install location
				if (TextUtils.isEmpty(sd)) {
					continue;
				}
				if (sd.equalsIgnoreCase(targetName)) {
					uninstalled = false;
					break;
				}
			}
			// Only a confirmed absence marks the virus removed and closes; otherwise the screen
			// stays open for another attempt.
			if (uninstalled) { //app was uninstalled
				FileLogger.logDebug("User has uninstalled virus app " + targetName);
				ThreatDatabase.markVirusRemoved(DetectionDetailActivity.this, targetName);
				NotificationHelper.sendDetectionsInfo(getApplicationContext());				
				finish();
			}
			
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detection_details);

		// getExtras() is null when the intent carries no extras, so the launcher must supply type,
		// status and name.
		Bundle extras = getIntent().getExtras();
		threatType = extras.getInt("type");
		status = extras.getInt("status");
		targetName = extras.getString("name");
		
		homescreenMode = getResources().getBoolean(R.bool.detections_homescreen);

		// set titlebar properties
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		if (homescreenMode) {
			((ImageView) findViewById(R.id.up_icon)).setVisibility(View.VISIBLE);
			ImageView headerIcon = ((ImageView) findViewById(R.id.header_icon));
			headerIcon.setImageResource(R.drawable.detection_icon_small);
			headerIcon.setVisibility(View.VISIBLE);
			headerTitle.setVisibility(View.GONE);
		} else {
			headerTitle.setText(getString(R.string.detection_detail_label));
			headerTitle.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.av_icon_small, 0, 0, 0);
		}

		// Get App Profile Icon & Name
		ImageView appProfileIcon = (ImageView) findViewById(R.id.detail_app_icon);
		ImageView threatImage = (ImageView) findViewById(R.id.detail_threat_level);
		TextView appProfileName = (TextView) findViewById(R.id.detail_app_name);
		appProfileName.setSelected(true);
		TextView appProfileDesc = (TextView) findViewById(R.id.detail_app_type);
		Button uninstallButton = (Button) findViewById(R.id.uninstall_button);
		
		// A virus always shows as critical with the file icon, and its record is looked up by file
		// path.
		if (threatType == 1) {
			//Virus found
			uninstallButton.setText(R.string.remove);
			threatImage.setImageResource(R.drawable.threat_critical);
			appProfileIcon.setImageResource(R.drawable.file_detection_icon);
			appProfileDesc.setText(R.string.virus);
			threatCategory = 1;
			appProfileName.setText(targetName);
			RuleRecord r = ThreatDatabase.getVirusDetails(getApplicationContext(), targetName);
			addRuleView(r.getVersion(),r.getExpression(), null);
		} else {
			// A spyware file is shown by its path; otherwise targetName is a package, and the
			// installed app's label and icon are used, falling back to the raw name and default
			// icon when the package is not found.
			if (status == STATUS_REMOVE) {
				//Spyware file to be removed
				uninstallButton.setText(R.string.remove);
				appProfileName.setText(targetName);
				appProfileIcon.setImageResource(R.drawable.launchericon);
			} else {
				//Spyware application to be uninstalled
				uninstallButton.setText(R.string.uninstall);
				PackageManager pm = getPackageManager();
				try {
					ApplicationInfo pi = pm.getApplicationInfo(targetName, PackageManager.GET_META_DATA);
					appProfileName.setText(pm.getApplicationLabel(pi).toString());
					appProfileIcon.setImageDrawable(pm.getApplicationIcon(pi));
				} catch (PackageManager.NameNotFoundException e) {
					//No such application found
					appProfileName.setText(targetName);
					appProfileIcon.setImageResource(R.drawable.launchericon);
				}
			}
			
			// Each rule RuleDatabase returns for this name becomes one row with its own optional
			// link.
			threatReport = ThreatDatabase.getApplicationDetails(getApplicationContext(), targetName);
			List<MalwareRule> l = RuleDatabase.getRulesForPackage(getApplicationContext(), targetName);
			for(MalwareRule r : l) {
				addRuleView(r.getDescription(),r.getMessage(),r.getUrl());
			}
			// The checks run in order and the first score of at least 1.0 wins. E.g. suspicious
			// 0.5, malware 1.0 and blacklist 1.0 gives category 2 with the critical image. If none
			// reaches 1.0, the image and type text keep their layout values.
			if(threatReport.getSuspiciousScore() >= 1.0){
				threatImage.setImageResource(R.drawable.threat_critical);
				appProfileDesc.setText(getString(R.string.vg_blacklisted_apps));
				threatCategory = 3;
			} else if(threatReport.getMalwareScore() >= 1.0){
				threatImage.setImageResource(R.drawable.threat_critical);
				appProfileDesc.setText(getString(R.string.vg_spyware));
				threatCategory = 2;
			} else if(threatReport.getBlackListScore() >= 1.0){
				threatImage.setImageResource(R.drawable.threat_severe);
				appProfileDesc.setText(getString(R.string.vg_suspicious_apps));
				threatCategory = 4;
			}
		}
		// A resource flag can hide the threat image whatever level was set above.
		if (!getResources().getBoolean(R.bool.show_detections_threat_level)) {
			threatImage.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes the screen when the spyware app (type 0, not a file) is no longer installed when
		// the activity resumes.
		if (threatType == 0 && status != STATUS_REMOVE) {
			PackageManager pm = getPackageManager();
			try {
				pm.getApplicationInfo(targetName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				finish();
			}
		}
	}

	public void onTitleBarUpClicked(View view) {
		finish();
	}

	/**
	 * Opens PeriodicDialogActivity prefilled with the stored hours, and its result returns as
	 * request 2. Mode 2 is sent for categories 3 and 4 or when the show_remindme_never resource
	 * flag is set, mode 4 otherwise.
	 */
	public void onRemindMeClicked(View view) {		
		reminderPeriod = ThreatDatabase.getReminderHoursForPackage(getApplicationContext(),
				targetName, threatType);
		
		Intent commandIntent = new Intent(
			DetectionDetailActivity.this,
			PeriodicDialogActivity.class);
		commandIntent.putExtra("title",
			getString(R.string.reminder_period_title));
		if (threatCategory == 3 || threatCategory == 4 || getResources().getBoolean(R.bool.show_remindme_never_for_virus_and_spyware)) {
			commandIntent.putExtra("mode", 2);
		} else {
			commandIntent.putExtra("mode", 4);
		}
		commandIntent.putExtra("period",
			reminderPeriod);
		startActivityForResult(commandIntent,2);
	}
	
	/**
	 * Removal depends on the kind. A virus file is deleted, or, if it matches an installed
	 * package's sourceDir, that package is removed. A spyware file is deleted, and a spyware app
	 * is removed by package name. When direct removal of a package fails, the settings screen is
	 * opened instead.
	 */
	public void onUninstallClicked(View view) {
		if (threatType == 1) {
			//This is a virus file.
			File fileToRemove = new File(targetName);
			// Success if the delete worked or the file is already gone; in both cases the record
			// is marked removed.
			if (fileToRemove.delete() || !fileToRemove.exists()) {
				ThreatDatabase.markVirusRemoved(DetectionDetailActivity.this, targetName);
				NotificationHelper.sendDetectionsInfo(getApplicationContext());				
				finish();
				return;
			}
			PackageManager pm = getPackageManager();
			if (pm == null) {
				return;
			}
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			if (packages == null || packages.size() <= 0) {
				return;
			}
			for (PackageInfo pi : packages) {
				ApplicationInfo ai = pi.applicationInfo;
				if (ai == null) {
					continue;
				}
				String sd = ai.sourceDir;
				
				// Match package by its install location
				if (TextUtils.isEmpty(sd)) {
					continue;
				}
				// On a sourceDir match removeApp is tried first; if it returns false, the next
				// check opens settings for the same package. Only the first match is acted on.
				if (sd.equalsIgnoreCase(targetName) &&
					//package name is found
					DeviceUtils.removeApp(ai.packageName, getApplicationContext())) {
					FileLogger.logDebug("Successfully uninstalled virus app " + targetName);
					ThreatDatabase.markVirusRemoved(DetectionDetailActivity.this, targetName);
					NotificationHelper.sendDetectionsInfo(getApplicationContext());					
					finish();
					return;
				}
				if (sd.equalsIgnoreCase(targetName)) {
					openAppSettings(ai.packageName);
					return;
				}
			}			
		} else if (status == STATUS_REMOVE) {
			//This is spyware file
			File fileToRemove = new File(targetName);
			// If the file can't be deleted and still exists, nothing changes and the screen stays
			// open.
			if (fileToRemove.delete() || !fileToRemove.exists()) {
				ThreatDatabase.markSpywareRemoved(DetectionDetailActivity.this, targetName);
				NotificationHelper.sendDetectionsInfo(getApplicationContext());				
				finish();
			}	
		} else {
			//This is spyware application
			if (DeviceUtils.removeApp(targetName, getApplicationContext()) ==  true) {
				NotificationHelper.sendDetectionsInfo(getApplicationContext());
				finish();				
			} else {
				openAppSettings(targetName);
			}
		}
	}
}

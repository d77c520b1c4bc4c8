/*
 * Builds a screen that lists pending security items in two sections, alerts and notifications,
 * from a list of notification ids and details kept by NotificationHelper. populateNotifications
 * sorts each id by its priority, calls setNotificationInfoFromId to fill a set of instance fields
 * with a title, text and target intent, and reads those fields right away to inflate one row per
 * item with addNotificationItem. The screen is rebuilt in onResume, and a broadcast receiver is
 * registered there and unregistered in onPause, so the two calls stay paired across the activity's
 * lifecycle. If there are no alerts or notifications, the activity finishes itself unless the
 * helper's notification option is 1.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import net.jalnero.junos.pulse.android.receiver.EDMAppAdmin;
import net.jalnero.junos.pulse.android.receiver.PulseReceiver;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class PulseNotificationActivity extends Activity {
	/**
	 * Static, so a value passed to setEmailAddress is shared by every instance and is later put
	 * into the start-email intent built for id 10.
	 */
	private static String emailAddress = null;
	/**
	 * This field and the four below it hold the result of the last setNotificationInfoFromId call
	 * and are read straight after it. They are overwritten for each id.
	 */
	private Intent targetIntent = null;
	private String notificationTitle = "";
	private String notificationText = "";
	private int extraTextResId = 0;
	boolean dismissOnClick = false;
	
	/**
	 * Created once in onCreate, then registered in onResume and unregistered in onPause, so each
	 * unregister call matches an earlier register call.
	 */
	private BroadcastReceiver notificationReceiver = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulse_notification);
		
		notificationReceiver = new PulseNotificationReceiver(this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(notificationReceiver);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateNotifications();
		
		//register receiver
		registerReceiver(notificationReceiver, new IntentFilter("net.jalnero.junos.pulse.android.PULSENOTIFICATION"));
	}
	
	/**
	 * Reads the notification list twice: once to count alerts and notifications, then once per
	 * section to add the rows. The counts are needed first because they appear in the section
	 * headers and decide which alert row gets the layout without a separator line.
	 */
	final void populateNotifications() {
		
		TextView tv;		
		LinearLayout subPanel;
        
		//set header title
		tv = (TextView) findViewById(R.id.header_title);
		tv.setText(getString(R.string.alerts_and_notifications, getString(R.string.app_name)));
		
		//set header title text
		tv = (TextView) findViewById(R.id.header_title_text);
		tv.setText(getString(R.string.notification_screen_summary));
		
		// The first 15 entries hold ids, and a negative id ends the list. Entry i+15 holds the
		// detail value that matches id i.
		int[] notificationIdList = NotificationHelper.getListNotifications(getApplicationContext());
		// The priority is cached per slot so the two section loops don't have to query it again. A
		// priority above 2 makes the item an alert, and 1 or 2 makes it a notification.
		int[] priorityLevel = new int [15];
		int numItems = 0;
		int numAlerts = 0;
		int numNotifications = 0;
		
		for (int i=0; i<15; i++) {
			int notificationId = notificationIdList[i];
			if (notificationId >= 0) {
				numItems++;
				priorityLevel[i] = NotificationHelper.getNotificationPriority(notificationId);
				if (priorityLevel[i] > 2) {
					numAlerts++;
				} else if (priorityLevel[i] > 0) {
					numNotifications++;
				} else {
					//we should never get here..
					FileLogger.logError("priorityLevel="+priorityLevel[i]+" for id="+notificationId);
				}
			} else {
				// Ids are packed from the front, so the first negative id means no valid entries
				// follow.
				break;
			}
		}
		FileLogger.logDebug("PulseNotificationActivity: numItems="+numItems+" numAlerts="+numAlerts+" numNotifications="+numNotifications);

		//if nothing to be displayed the exit
		if (numAlerts == 0 && numNotifications == 0 && NotificationHelper.getNotificationOption() != 1) {
			// The code returns right after finish() so no rows are built. onResume still goes on
			// to register the receiver.
			finish();
			return;
		}
		
		LinearLayout notificationSection = (LinearLayout) findViewById(R.id.notification_section);
		// The rows from an earlier onResume are removed first. Without this, each resume would add
		// duplicate rows under the header.
		clearNotificationItems(notificationSection);		
		subPanel = notificationSection;
		//set header subtitle
		tv = (TextView) subPanel.findViewById(R.id.subheader_title);
		tv.setText( getString(R.string.active_alerts, numAlerts));
		int count = 0;
		// The loop stops as soon as numAlerts rows are shown. An item with no title, text or
		// intent is skipped and does not raise the count.
		for (int i=0; count < numAlerts && i<15; i++) {
			int notificationId = notificationIdList[i];
			if (notificationId < 0) {
				break;
			}
			//dont process non-alerts
			if (priorityLevel[i] > 2) {
				int desc = notificationIdList[i+15];
				setNotificationInfoFromId(notificationId, desc);
				// An id is shown only if setNotificationInfoFromId produced something. For
				// example, id 5 with the admin already active leaves all three empty, so no row is
				// added.
				if (!TextUtils.isEmpty(notificationTitle) || !TextUtils.isEmpty(notificationText) || targetIntent != null) {
					//Check if the notification should be dismissable:
					if (notificationId != 4 && 
						notificationId != 3 &&
						notificationId != 10 &&
						notificationId != 6 &&
						!(notificationId == 9 && getResources().getBoolean(R.bool.license_expired_notification_dismissable)) &&
						!(notificationId == 12 && getResources().getBoolean(R.bool.application_not_registered_notification_dismissable))) {
						// Only ids 4, 3, 10 and 6, plus 9 and 12 when their dismissable resource
						// flag is true, keep their id. All others are passed as -1, so their row
						// is clickable only if it has an intent.
						notificationId = -1;
					}
					String title = notificationTitle!=null?notificationTitle:"";
					String text = notificationText!=null?notificationText:"";
					if (extraTextResId!=0) {
						// Adds a sentence from a resource to the text. Ids 9 and 12 set this when
						// they are dismissable, in place of a target intent.
						text = text + ". "+getResources().getString(extraTextResId);
					}
					count++;
					// The row that brings count up to numAlerts uses the layout without a
					// separator line, so the last alert row has no line under it.
					if (count < numAlerts) {
						addNotificationItem(notificationId, subPanel, R.layout.notification_item, title, text, targetIntent, dismissOnClick);
					} else {
						addNotificationItem(notificationId, subPanel, R.layout.notification_item_noline, title, text, targetIntent, dismissOnClick);
					}
				}
			}
		}
		
		if (count == 0) {
			// A placeholder row with id -1 and no intent, so it is shown in the colour for items
			// that can't be clicked.
			addNotificationItem(-1, subPanel, R.layout.notification_item_noline, getResources().getString(R.string.no_active_alert_title), getResources().getString(R.string.no_active_alert_text), null, false);
		}
		
		LinearLayout notificationSection2 = (LinearLayout) findViewById(R.id.notification_section2);
		clearNotificationItems(notificationSection2);
		subPanel = notificationSection2;
		//set header subtitle
		tv = (TextView) subPanel.findViewById(R.id.subheader_title);
		tv.setText( getString(R.string.active_notifications, numNotifications));
		count = 0;
		// Uses the same walk as the alert loop but keeps only priorities 1 and 2. Every row here
		// uses the layout with a line, including the placeholder row.
		for (int i=0; count < numNotifications && i<15; i++) {
			int notificationId = notificationIdList[i];
			if (notificationId < 0) {
				break;
			}
			//dont process alerts
			if (priorityLevel[i] > 0 &&
				priorityLevel[i] <= 2) {
				int desc = notificationIdList[i+15];
				setNotificationInfoFromId(notificationId, desc);
				if (!TextUtils.isEmpty(notificationTitle) || !TextUtils.isEmpty(notificationText) || targetIntent != null) {
					//Check if the notification should be dismissable:
					if (notificationId != 4 && 
						notificationId != 3 &&
						notificationId != 10 &&
						notificationId != 6 &&
						!(notificationId == 9 && getResources().getBoolean(R.bool.license_expired_notification_dismissable)) &&
						!(notificationId == 12 && getResources().getBoolean(R.bool.application_not_registered_notification_dismissable))) {
						notificationId = -1;
					}
					count++;
					String title = notificationTitle!=null?notificationTitle:"";
					String text = notificationText!=null?notificationText:"";
					if (extraTextResId!=0) {
						text = text + ". "+getResources().getString(extraTextResId);
					}
					addNotificationItem(notificationId, subPanel, R.layout.notification_item, title, text, targetIntent, dismissOnClick);
				}
			}
		}
		
		if (count == 0) {
			addNotificationItem(-1, subPanel, R.layout.notification_item, getResources().getString(R.string.no_active_notification_title), getResources().getString(R.string.no_active_notification_text), null, false);
		}
	}
	
	/**
	 * Sets the output fields back to empty first, so an id that matches no case, or a case that
	 * fills nothing, leaves no values from the previous call.
	 */
	private void setNotificationInfoFromId(int notificationId, int desc) {
		notificationTitle = "";
		notificationText = "";
		extraTextResId = 0;
		targetIntent = null;
		dismissOnClick = false;
		String str;
		
		Context ctx = getApplicationContext();
	
		switch (notificationId) {
		
		case 0: { // antivirus detection
			notificationTitle = ctx.getResources().getString(R.string.detection_notification_title);
			notificationText = ctx.getResources().getString(R.string.scan_alert);
			targetIntent = new Intent(ctx,DetectionsActivity.class); 
			break;
		}
		case 1: { // scan notification
			notificationTitle = ctx.getResources().getString(R.string.scan_notification_title);
			notificationText = ctx.getResources().getString(R.string.scan_notification_content);
			targetIntent = new Intent(ctx,DetectionsActivity.class); 
			break;
		}
		case 2: { // sign out because of security issues
			notificationTitle = ctx.getResources().getString(R.string.signout_notification_title);
			notificationText = ctx.getResources().getString(R.string.security_issues_detected);
			targetIntent = new Intent(ctx,HomeActivity.class); 
			targetIntent.putExtra("tabId", 1);
			break;
		}
		case 11: { // antivirus scan overdue
			notificationTitle = ctx.getResources().getString(R.string.scan_overdue_notification_title);
			// The text changes depending on whether the device is on external power.
			if (DeviceUtils.isPowerConnected(ctx)) {
				notificationText = ctx.getResources().getString(R.string.scan_overdue_notification_content_charger_connected);
			} else {
				notificationText = ctx.getResources().getString(R.string.scan_overdue_notification_content);				
			}
			if (getResources().getBoolean(R.bool.detections_homescreen)) {
				targetIntent = new Intent(ctx,DetectionsActivity.class); 				
			} else {
				targetIntent = new Intent(ctx,HomeActivity.class); 
				targetIntent.putExtra("tabId", 2);
			}  	
			// CLEAR_TASK is added with CLEAR_TOP, so the target screen is opened as the root of a
			// new task stack.
			targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			break;
		}
		case 14: { // antivirus scan skipped
			notificationTitle = ctx.getResources().getString(R.string.scan_skipped_notification_title);
			notificationText = ctx.getResources().getString(R.string.scan_skipped_notification_content);
			targetIntent = new Intent(ctx,DetectionsActivity.class); 				
			break;
		}
		case 6: { // security app alarm
					notificationTitle = ctx.getResources().getString(R.string.alarm_notification_title);
					notificationText = ctx.getResources().getString(R.string.alarm_disable);
					targetIntent = new Intent(ctx, PulseReceiver.class);
					targetIntent.setAction("AlarmDismiss");
					dismissOnClick = true;
					break;
				}
		case 4: { // security app update available
			notificationTitle = ctx.getResources().getString(R.string.app_update_notification_title);
			notificationText = ctx.getResources().getString(R.string.update_app_update_available);
			targetIntent = new Intent(ctx,UpdateActivity.class); 	
			break;
		} 
		case 5: { // application activation as device admin
			// Besides possibly building a row, this case saves a compliance value for the admin
			// state: 1 when active, 2 when a prompt is built, 0 when the SDK is not supported.
			// Nothing is saved if the application is not enabled.
			if (PreferenceStore.isApplicationEnabled()) {
				if (DeviceUtils.isSupportedSdk()) {
					ComponentName dpmReceiver = new ComponentName(ctx, EDMAppAdmin.class);
					DevicePolicyManager dpmgr = (DevicePolicyManager) ctx.getSystemService(DEVICE_POLICY_SERVICE);
					boolean isActive = dpmgr.isAdminActive(dpmReceiver);
					if (isActive) {
						PreferenceStore.setComplianceValue(1, 1, true);
					} else {
						notificationTitle = ctx.getResources().getString(R.string.admin_notification_title);
						notificationText = ctx.getResources().getString(R.string.admin_alert);
						// The standard add-device-admin intent names the EDMAppAdmin receiver and
						// shows a prompt that includes the app name.
						targetIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
						targetIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, dpmReceiver);
						str = getString(R.string.admin_prompt, ctx.getString(R.string.app_name));
						targetIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, str);
						PreferenceStore.setComplianceValue(1, 2, true);
					}
				} else {
					PreferenceStore.setComplianceValue(1, 0, true);
				}
			}
			break;
		}
		case 3: { // antivirus app revocation
			if (DeviceUtils.isSupportedSdk()) {
				notificationTitle = ctx.getResources().getString(R.string.av_apprevocation_notification_title);
				notificationText = ctx.getResources().getString(R.string.scan_app_removed_msg);
				targetIntent = new Intent(ctx, LogsActivity.class); 
				targetIntent.putExtra("prohibited", "prohibited");
			}
			break;
		}
		case 7: { // password policy
			notificationTitle = ctx.getResources().getString(R.string.password_policy_notification_title);
			notificationText = ctx.getResources().getString(R.string.password_policy_alert);
			targetIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		}
		case 8: { // storage encryption
			if (DeviceUtils.isSupportedSdk() && PreferenceStore.isApplicationEnabled()) {
				ComponentName dpmReceiver = new ComponentName(ctx, EDMAppAdmin.class);
				DevicePolicyManager dpmgr = (DevicePolicyManager) ctx.getSystemService(DEVICE_POLICY_SERVICE);
				boolean isActive = dpmgr.isAdminActive(dpmReceiver);
				if (isActive) {
					notificationTitle = ctx.getResources().getString(R.string.storage_encryption_notification_title);
					notificationText = ctx.getResources().getString(R.string.storage_encryption_alert);
					// Bit 0 of the detail value decides the target. When it is set, encryption
					// starts through AntiTheftActivity; when it is clear, the platform's
					// start-encryption screen is opened.
					if ((desc & 0x01) != 0) {
						targetIntent = new Intent(ctx, AntiTheftActivity.class);
						targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						targetIntent.setAction("start_storage_encryption");
					} else {
						targetIntent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
						targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
				}
			}
			break;
		}		
		case 12: { // application not registered
			notificationTitle = ctx.getResources().getString(R.string.application_not_registered_notification_title);
			notificationText = ctx.getResources().getString(R.string.application_not_registered_notification);
			// When the flag is false, a tap opens registration. When it is true, no intent is set,
			// and the id is kept in populateNotifications so that the dismiss hint is added and
			// the row stays clickable.
			if (!getResources().getBoolean(R.bool.application_not_registered_notification_dismissable)) {
				targetIntent = new Intent(ctx, SecurityRegisterActivity.class);
				targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				extraTextResId = R.string.click_to_dismiss_this_message;
			}
			break;
		}		
		case 9: { // license expired
			notificationTitle = ctx.getResources().getString(R.string.application_expire_notification_title);
			notificationText = ctx.getResources().getString(R.string.application_expire_notification);
			if (!getResources().getBoolean(R.bool.license_expired_notification_dismissable)) {
				targetIntent = new Intent(ctx, SecurityRegisterActivity.class);
				targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				extraTextResId = R.string.click_to_dismiss_this_message;
			}
			break;
		}		
		case 13: { // in-app message event
			notificationTitle = ctx.getResources().getString(R.string.in_app_msg_notification_title, ctx.getString(R.string.app_name));
			// For this id the detail value is an integer that is formatted into the text resource.
			notificationText = ctx.getResources().getString(R.string.in_app_msg_notification_text, desc);
			targetIntent = new Intent(ctx, IAMHistoryActivity.class);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		}		
		case 10: { // exchange server alert, start the email app
				notificationTitle = ctx.getResources().getString(R.string.start_email_app_notification_title);
				notificationText = ctx.getResources().getString(R.string.eas_start_email_app);
				// These intents target PulseReceiver and set dismissOnClick, which
				// addNotificationItem passes to the listener as its broadcast argument.
				targetIntent = new Intent(ctx, PulseReceiver.class);
				targetIntent.setAction("StartEmail");
				targetIntent.putExtra("email", emailAddress);
				dismissOnClick = true;
				break;
		}
		default:
			break;
		}
		// Logs when the id matched no case or a case produced nothing. For example, id 3 on an
		// unsupported SDK leaves all three fields empty.
		if (TextUtils.isEmpty(notificationTitle) && TextUtils.isEmpty(notificationText) && targetIntent == null) {
			FileLogger.logError("populateNotificationInfoFromId: No match for id="+notificationId);
		}
		return;
	}

	/**
	 * The id is passed to the click listener along with the intent. A row can be clicked when the
	 * id is positive or an intent exists, so a -1 row with no intent shows only as text.
	 */
	private void addNotificationItem(int id, LinearLayout subPanel, int layout, String title, String text, Intent intent, boolean broadcast) {
		LinearLayout l = (LinearLayout) getLayoutInflater().inflate(layout, null);
        TextView tv = (TextView) l.findViewById(R.id.notification_item_summary);
        // SPANNABLE is asked for so the stored text can be cast to Spannable. The display text is
        // "title - text".
        tv.setText(title + " - " + text, BufferType.SPANNABLE);
        Spannable str = (Spannable) tv.getText();
        // Only the title part is made bold. An empty title gives a zero-length span, so nothing is
        // bold.
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				if (id > 0 || intent != null) {
					tv.setTextColor(getResources().getColor(R.color.notification_textcolor_clickable));
					l.setClickable(true);
					l.setOnClickListener(new NotificationActionListener( this, intent, broadcast,this,id));
				} else {
					tv.setTextColor(getResources().getColor(R.color.notification_textcolor_non_clickable));
				}
        subPanel.addView(l);
	}


	/**
	 * static method that clears all previous active notifications
	 * @param subPanel
	 */
	private static void clearNotificationItems(LinearLayout subPanel) {
		LinearLayout l;
		// findViewById returns only the first match, so the loop repeats until no view with the
		// item id is left.
		do {
			l = (LinearLayout) subPanel.findViewById(R.id.notification_item_id);
			if(l != null) {
				subPanel.removeView(l);
			}
	   } while (l != null);
	   // Only one row without a line is ever added per section, so a single lookup is enough.
	   l = (LinearLayout) subPanel.findViewById(R.id.notification_item_noline_id);
	   if(l != null) {
			subPanel.removeView(l);
	   }
	}

	/**
	 * Stores the address in the static field, so it has to be set before a screen is built for the
	 * id 10 intent to carry it.
	 */
	public static void setEmailAddress(String emailAddr) {
		emailAddress = emailAddr;

	}

}

/*
 * Keeps a lock-guarded table of the app's active alerts and folds it into one ongoing status-bar
 * summary whose icon shows the highest priority present. addPulseNotification and
 * removePulseNotification change the table under NOTIFICATION_LOCK and tally high and medium
 * entries and the top level. They then call showPulseNotification outside the lock, which cancels
 * the summary, hands its content to RemoteService while a scan runs, or posts it and broadcasts a
 * refresh. The first call that touches the table loads the display option and the per-alert
 * priority levels. The VPN status and EULA notifications use their own fixed platform IDs and
 * never enter the table.
 */
package net.jalnero.junos.pulse.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.iam.InAppMessageDb;
import net.jalnero.junos.pulse.android.receiver.EDMAppAdmin;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.ui.DetectionsActivity;
import net.jalnero.junos.pulse.android.ui.IAMHistoryActivity;
import net.jalnero.junos.pulse.android.ui.LaunchActivity;
import net.jalnero.junos.pulse.android.ui.PulseNotificationActivity;
import net.jalnero.junos.pulse.android.ui.StatusActivity;
import net.jalnero.junos.pulse.android.ui.UpdateActivity;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * All state is static, so every instance shares one table; an instance serves only as a
 * view-selection listener.
 */
public final class NotificationHelper implements OnViewSelectedListener
{
	// Note that the following IDs are used as indexes into the notification priority
	// tables and priority name resources, which imply an order dependency!
    public static final int DETECTION_ID = 0;
    public static final int SCAN_ID = 1;
    public static final int SIGNOUT_ID = 2;
    public static final int AV_REVOCATION_ID = 3;
    public static final int APP_UPDATE_ID = 4;

    public static final int DEVICE_ADMIN_ID = 5;
    /**
     * Preference key whose value is the string form of a boolean, written by
     * setAdminRequestDeclined and read by isAdminRequestDeclined.
     */
    private static final String KEY_ADMIN_REQUEST_DECLINED = "adminRequestDeclined";
    public static final int ALARM_ID = 6;
    public static final int PASSWORD_POLICY_ID = 7;
    public static final int STORAGE_ENCRYPTION_ID = 8;

    public static final int LICENSE_EXPIRED_ID = 9;
    public static final int START_EMAIL_APP_ID = 10;
    public static final int SCAN_OVERDUE_ID = 11;
    public static final int APP_NOT_REGISTERED_ID = 12;
    public static final int IN_APP_MESSAGE_ID = 13;
    public static final int SCAN_SKIPPED_ID = 14;

    /**
     * Sizes the three slot arrays and bounds the valid table IDs 0 to 14; a new alert ID below it
     * also needs an entry in both DEFAULT_PRIORITIES and PRIORITY_NAME_RESOURCES.
     */
    public static final int MAX_NOTIFICATIONS = 15;

    /**
     * As applied in showPulseNotification, ENABLED keeps the summary up even with no alerts,
     * ON_DEMAND shows it only when at least one counted alert exists, and DISABLED hides it.
     */
    public static final int OPTION_ENABLED = 1;
    public static final int OPTION_ON_DEMAND = 2;
    public static final int OPTION_DISABLED = 3;

    public static final int PRIORITY_LOW_DEFAULT = 1;
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MEDIUM = 2;

    /**
     * Platform notification IDs, far above MAX_NOTIFICATIONS, so STATUS_NOTIFICATION_ID and
     * EULA_NOTIFICATION_ID can be caught as special cases before the table range check.
     */
    public static final int NOTIFICATION_ID = 574135;
    public static final int STATUS_NOTIFICATION_ID = 574136;
    public static final int VPN_NOTIFICATION_ID = 574137;
    public static final int DEVICE_NOTIFICATION_ID = 574138;
    public static final int EULA_NOTIFICATION_ID = 574139;

    /**
     * Levels index PRIORITY_ICONS; anything above MEDIUM counts as high, levels 1 and 2 count as
     * medium, and PRIORITY_NONE is not counted at all.
     */
    public static final int PRIORITY_NONE = 0;
    public static final int PRIORITY_LOW_LEVEL = 1;
    public static final int PRIORITY_MEDIUM_LEVEL = 2;
    public static final int PRIORITY_HIGH_LEVEL = 3;
    public static final int PRIORITY_CRITICAL_LEVEL = 4;

    /**
     * Guards initialized, notificationCount and the id, parameter and priority arrays.
     */
    public static final Object NOTIFICATION_LOCK = new Object();

    /**
     * Stays ON_DEMAND until initializePulseNotification applies the stored or resource setting.
     */
    private static volatile int notificationOption = OPTION_ON_DEMAND;
    private static volatile boolean eulaAccepted = false;

    /**
     * Indexed by table ID and used when that ID's resource name is empty or unparsable, e.g.
     * DETECTION_ID 0 gets HIGH and DEVICE_ADMIN_ID 5 gets CRITICAL.
     */
    private static int[] DEFAULT_PRIORITIES = { PRIORITY_HIGH_LEVEL,
        PRIORITY_LOW_LEVEL, PRIORITY_LOW_LEVEL, PRIORITY_LOW_LEVEL, PRIORITY_MEDIUM_LEVEL,
        PRIORITY_CRITICAL_LEVEL, PRIORITY_HIGH_LEVEL, PRIORITY_HIGH_LEVEL, PRIORITY_HIGH_LEVEL,
        PRIORITY_HIGH_LEVEL, PRIORITY_LOW_LEVEL, PRIORITY_LOW_LEVEL, PRIORITY_HIGH_LEVEL,
        PRIORITY_MEDIUM_LEVEL, PRIORITY_LOW_LEVEL };

    /**
     * Indexed by table ID; each string should read Low, Medium, High or Critical, and the length
     * must stay in step with MAX_NOTIFICATIONS because initialization fills notificationPriorities
     * by this index.
     */
    private static int[] PRIORITY_NAME_RESOURCES = { R.string.detection_alert_priority_level,
        R.string.scan_alert_priority_level,
        R.string.signout_alert_priority_level,
        R.string.av_app_revocation_alert_priority_level,
        R.string.app_update_alert_priority_level,
        R.string.device_admin_alert_priority_level,
        R.string.alarm_alert_priority_level,
        R.string.password_policy_alert_priority_level,
        R.string.storage_encrypton_alert_priority_level,
        R.string.license_expired_alert_priority_level,
        R.string.start_email_app_priority_level,
        R.string.scan_overdue_priority_level,
        R.string.application_not_registered_alert_priority_level,
        R.string.in_app_message_priority_level,
        R.string.scan_skipped_files_priority_level };

    /**
     * Set to true inside the lock before initializePulseNotification runs, so only the first
     * caller loads the table settings.
     */
    private static boolean initialized = false;
    /**
     * True from a successful SCAN_ID add until its removal; while true the summary goes to
     * RemoteService and new detection alerts are dropped.
     */
    private static boolean scanInProgress = false;
    /**
     * Number of occupied slots at the front of notificationIds and notificationParams; slot order
     * is not kept because removal moves the last entry into the gap.
     */
    private static int notificationCount = 0;
    /**
     * Table IDs of active alerts, one slot each; the add path checks for an existing slot, so an
     * ID appears at most once.
     */
    private static int[] notificationIds = new int[MAX_NOTIFICATIONS];
    /**
     * Per-slot value given at add time; for IN_APP_MESSAGE_ID it is the unviewed message count.
     */
    private static int[] notificationParams = new int[MAX_NOTIFICATIONS];
    /**
     * Indexed by table ID, not by slot; all zero until initialization fills it.
     */
    private static int[] notificationPriorities = new int[MAX_NOTIFICATIONS];

    /**
     * Indexed by priority level 0 to 4, so the summary icon follows the highest active level.
     */
    private static int[] PRIORITY_ICONS = {
              R.drawable.notification_priority_none,
              R.drawable.notification_priority_low,
              R.drawable.notification_priority_medium,
              R.drawable.notification_priority_high,
              R.drawable.notification_priority_critical };

    public static int getNotificationOption() {
        return notificationOption;
    }

    /**
     * Reads without the lock and returns PRIORITY_NONE for out-of-range IDs or before
     * initialization, since the array starts zeroed.
     */
    public static int getNotificationPriority(int id) {
        int priority = PRIORITY_NONE;
        if (0 <= id && id < MAX_NOTIFICATIONS)
            priority = notificationPriorities[id];
        else
            AppLog.logError2("Notification ID out of range: "+ id);

        return priority;
    }

    /**
     * Case-insensitive; an unknown name yields PRIORITY_NONE so the caller falls back to the
     * default level, and the caller screens out empty names first.
     */
    private static int parsePriorityName(String name) {
        int priority = PRIORITY_NONE;
        if (name.equalsIgnoreCase("Low"))
            priority = PRIORITY_LOW_LEVEL;
        else if (name.equalsIgnoreCase("Medium"))
            priority = PRIORITY_MEDIUM_LEVEL;
        else if (name.equalsIgnoreCase("High"))
            priority = PRIORITY_HIGH_LEVEL;
        else if (name.equalsIgnoreCase("Critical"))
            priority = PRIORITY_CRITICAL_LEVEL;
        else
            AppLog.logError2("Notification priority name unexpected: " + name);
        return priority;
    }

    /**
     * Sent after the summary is posted or cancelled so listeners can refresh their view of the
     * alerts.
     */
    public static void broadcastPulseNotification(Context ctx) {
        ctx.sendBroadcast(new Intent("net.jalnero.junos.pulse.android.PULSENOTIFICATION"));
    }

    /**
     * STATUS_NOTIFICATION_ID only cancels the VPN notification; other IDs must be table IDs.
     */
    public static void removePulseNotification(Context ctx, int id) {
        if (id == STATUS_NOTIFICATION_ID) {
            cancelStatusNotification(ctx);
            return;

		} else if (id < 0 || id >= MAX_NOTIFICATIONS) {
            // Covers every non-table ID except STATUS, including EULA_NOTIFICATION_ID.
            AppLog.logError2("Notification number out of range: " + id);
            return;
        }

        // Tallies are filled under the lock and used after it is released, so the display work
        // runs without holding NOTIFICATION_LOCK.
        boolean removedNotification = false;
        int newPriority = 0;
        int newMediumCount = 0;
        int newHighCount = 0;
        synchronized (NOTIFICATION_LOCK) {
            if (!initialized) {
                initialized = true;
                initializePulseNotification(ctx);
            }

            // Linear search; i equals notificationCount when the ID is not present, and then
            // nothing is changed or shown.
            int i = 0;
            while (i < notificationCount) {
                if (notificationIds[i] == id)
                    break;

                i++;
            }

            // Removal by moving the last slot into the gap, e.g. ids [0, 4, 13] removing 0 gives
            // count 2 and ids [13, 4].
            if (i < notificationCount) {
                notificationCount--;
                if (i < notificationCount) {
                    notificationIds[i] = notificationIds[notificationCount];
                    notificationParams[i] = notificationParams[notificationCount];
                }
                removedNotification = true;

                // Update all the counters
                for (i = 0; i < notificationCount; i++) {
                    // Recounts the remaining entries by their table priority, e.g. remaining
                    // levels 3 and 2 give high 1, medium 1 and newPriority 3.
                    int level = notificationPriorities[notificationIds[i]];
                    if (newPriority < level)
                        newPriority = level;
                    if (level > PRIORITY_MEDIUM_LEVEL)
                        newHighCount++;
                    else if (level > PRIORITY_NONE)
                        newMediumCount++;
                }
            }
        }

        // Service start and display happen only when an entry really left the table.
        if (removedNotification) {
            if (id == SCAN_ID) {
                if (scanInProgress) {
                    // Cleared before showPulseNotification so the refreshed summary is posted
                    // normally rather than routed to RemoteService.
                    scanInProgress = false;
                    Intent iScannerService = new Intent(ctx, RemoteService.class);
                    iScannerService.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION |
                            Intent.FLAG_EXCLUDE_STOPPED_PACKAGES |
                            Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    // change the icon to default
                    iScannerService.putExtra("iconId", -1);
                    ctx.startService(iScannerService);
                } else {
                    // The scan entry is still removed and the summary refreshed below; only the
                    // service call is skipped.
                    AppLog.logError2("removePulseNotification foreground=false for SCAN is not expected!");
                }
            } else if (id == APP_UPDATE_ID) {
                // Both adding and removing the update alert drop the event queued under ID 3.
                EventQueue.removeById(3);
            }

            // Passes the tallies from the lock so showPulseNotification does not recount.
            showPulseNotification(ctx, newHighCount, newMediumCount, newPriority);
            AppLog.logDebug("removePulseNotification id=" + id + " numNotifications=" +
                    (newMediumCount + newHighCount));
        }
    }

    /**
     * The meaning of param depends on id: a nonzero value picks the FIPS text for
     * STATUS_NOTIFICATION_ID, and for IN_APP_MESSAGE_ID it is the unviewed count.
     */
    public static void addPulseNotification(Context ctx, int id, int param){
        if (id == STATUS_NOTIFICATION_ID) {
            String ticker = ctx.getString(R.string.app_name);
            String title = ctx.getString(R.string.vpn_notification_title);
            String msg;

            // Any nonzero param selects the FIPS connected text.
            if (param != 0)
                msg = ctx.getString(R.string.vpnconnected_fips);
            else
                msg = ctx.getString(R.string.vpnconnected);

            Notification notification = new Notification(R.drawable.status_icon, ticker, System.currentTimeMillis());
            // Ongoing, so the user cannot swipe it away; only a cancel by ID clears it.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            Intent notificationIntent = new Intent(ctx, StatusActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(ctx, title, msg, contentIntent);

            ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(STATUS_NOTIFICATION_ID);
            ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(STATUS_NOTIFICATION_ID, notification);
			return;

		} else if (id == EULA_NOTIFICATION_ID){
            // EULA prompt is posted directly and opens LaunchActivity when tapped; the table is
            // not touched.
            String ticker = ctx.getString(R.string.app_name);
            String title = ctx.getString(R.string.eula_notification,ctx.getString(R.string.app_name));
            String msg = ctx.getString(R.string.view_and_accept_eula,ctx.getString(R.string.app_name));

            Notification notification = new Notification(R.drawable.notification_priority_low, ticker,
                    System.currentTimeMillis());
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            Intent notificationIntent = new Intent(ctx, LaunchActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(ctx, title, msg, contentIntent);

			// Cancelled first so the prompt is posted afresh instead of updated in place.
			cancelEulaNotification(ctx);
            ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(EULA_NOTIFICATION_ID, notification);
			return;
        }

        // Runs after the special IDs are handled, since those lie above MAX_NOTIFICATIONS.
        if (id < 0 || id >= MAX_NOTIFICATIONS) {
            AppLog.logError2("Notification number out of range: " + id);
            return;
        }

        // Device admin alerts are dropped when the detections home screen is configured, the SDK
        // is unsupported or the application is disabled.
        if (id == DEVICE_ADMIN_ID &&
				(ctx.getResources().getBoolean(R.bool.detections_homescreen) ||
				!DeviceUtils.isSupportedSdk() ||
				!PreferenceStore.isApplicationEnabled())) {
            AppLog.logError2("Admin Notification ignored as device is non-MDM-capable"
					+ " or license has expired");
            return;	
        }

		// The detection removal takes and releases the lock on its own and refreshes the display
		// before the scan entry is added below.
		if (id == SCAN_ID) {
			removePulseNotification(ctx, DETECTION_ID);
		} else if (id == DETECTION_ID) {
			/* Way of handling scan-detection scenario but choosing scan notification instead of
			 * detection notification to show in the status bar, as soon as scan is started */
			if (scanInProgress) {
				AppLog.logDebug("Scan in progress, detection notification ignored");
				return;
			}
		}

        // These stay at their starting values unless an entry is added; on a duplicate they hold
        // only a partial tally and are not used.
        boolean addedNotification = false;
        int newPriority = 0;
        int newMediumCount = 0;
        int newHighCount = 0;
        synchronized (NOTIFICATION_LOCK) {
            if (!initialized) {
                initialized = true;
                initializePulseNotification(ctx);
            }

            // Not registered and license expired are exclusive to all other notifications
            for (int i = 0; i < notificationCount; i++) {
                // While either exclusive alert is present, any add is refused, including a repeat
                // of the same exclusive ID, and the return releases the lock.
                if (notificationIds[i] == APP_NOT_REGISTERED_ID ||
                    notificationIds[i] == LICENSE_EXPIRED_ID) {
                    AppLog.logError2("Not registered or license expired, ignoring notification id=" + id);
                    return;
                }
            }

            // One pass both looks for an existing slot and tallies the other entries, so on a miss
            // the tallies already cover every current entry.
            int i = 0;
            while (i < notificationCount) {
                if (notificationIds[i] == id) {
                    // Only the in-app message entry takes a new parameter in place, so readers
                    // such as getListNotifications see the latest count.
                    if (id == IN_APP_MESSAGE_ID) {
                        notificationParams[i] = param;
                    }
                    break;
                } else {
                    int priority = notificationPriorities[notificationIds[i]];
                    if (newPriority < priority)
                        newPriority = priority;
                    if (priority > PRIORITY_MEDIUM_LEVEL)
                        newHighCount++;
                    else if (priority > PRIORITY_NONE)
                        newMediumCount++;
                }
                i++;
            }

            // Reached only when the ID was not found; a duplicate leaves addedNotification false.
            if (i == notificationCount) {
                // Not registered or license expired replace all other notifications
                if (id == APP_NOT_REGISTERED_ID || id == LICENSE_EXPIRED_ID) {
                    // Setting the count to zero discards every other alert; the old slot contents
                    // are simply overwritten or left beyond the count.
                    notificationCount = 0;

                    // Now insert the new notification at the first slot
                    notificationCount++;
                    notificationIds[0] = id;
                    notificationParams[0] = param;

                    // Tallies restart from this one entry, e.g. LICENSE_EXPIRED_ID with default
                    // HIGH gives high 1, medium 0 and newPriority 3.
                    int priority = notificationPriorities[id];
                    if (priority > PRIORITY_MEDIUM_LEVEL) {
                        newHighCount = 1;
                        newMediumCount = 0;
                    } else if (priority > PRIORITY_NONE) {
                        newHighCount = 0;
                        newMediumCount = 1;
                    } else {
                        newHighCount = 0;
                        newMediumCount = 0;
                    }
                    newPriority = priority;
                    addedNotification = true;
                } else if (notificationCount < MAX_NOTIFICATIONS) {
                    // Appends at the end; the full pass above already tallied every existing
                    // entry.
                    notificationIds[notificationCount] = id;
                    notificationParams[notificationCount] = param;
                    notificationCount++;
                    addedNotification = true;

                    // Folds the new entry into the tallies, e.g. existing DETECTION at level 3
                    // plus APP_UPDATE at level 2 gives high 1, medium 1 and newPriority 3.
                    int priority = notificationPriorities[id];
                    if (newPriority < priority)
                        newPriority = priority;
                    if (priority > PRIORITY_MEDIUM_LEVEL)
                        newHighCount++;
                    else if (priority > PRIORITY_NONE)
                        newMediumCount++;
                    else
                        AppLog.logError2("Priority level = " + priority + " for id " + id);
                } else {
                    // Table full: the alert is dropped and nothing is shown.
                    AppLog.logError2("numNotifications=" + notificationCount +
                            " exceeds MAX=" + MAX_NOTIFICATIONS);
                }
            }
        }

        if (addedNotification) {
            // A scan entry cancels the regular summary and sets scanInProgress, so
            // showPulseNotification below hands its content to RemoteService.
            if (id == SCAN_ID) {
                // Cancel any non-foreground notification
                cancelPulseNotification(ctx);
                scanInProgress = true;
            } else if (id == APP_UPDATE_ID) {
                // Same queued event removal as in removePulseNotification.
                EventQueue.removeById(3);
            }

            // Runs outside the lock with the tallies from the table update.
            showPulseNotification(ctx, newHighCount, newMediumCount, newPriority);
            AppLog.logDebug("addPulseNotification id=" + id + " numNotifications=" +
                    (newHighCount + newMediumCount));
        }
    }

    // Negative counts make this recount the current notifications
    private static void showPulseNotification(Context ctx, int highCount, int mediumCount, int newPriority) {
        // Callers that pass -1 for both counts get a sum of -2, which triggers a full recount
        // under the lock, including newPriority.
        int totalNotifications = highCount + mediumCount;
        if (totalNotifications < 0) {
            synchronized (NOTIFICATION_LOCK) {
                newPriority = PRIORITY_NONE;
                mediumCount = 0;
                highCount = 0;
                for (int i = 0; i < notificationCount; i++) {
                    int priority = notificationPriorities[notificationIds[i]];
                    if (newPriority < priority)
                        newPriority = priority;
                    if (priority > PRIORITY_MEDIUM_LEVEL)
                        highCount++;
                    else if (priority > PRIORITY_NONE)
                        mediumCount++;
                }
                totalNotifications = highCount + mediumCount;
            }
        }

        // needsEula is checked on every refresh, so the EULA prompt goes away on the first refresh
        // after the EULA no longer needs accepting.
        if (!PreferenceStore.needsEula())
            cancelEulaNotification(ctx);

        // The summary is hidden while the EULA is pending, when disabled, or on demand with no
        // counted alerts; listeners are still told to refresh.
        if (PreferenceStore.needsEula() || notificationOption == OPTION_DISABLED ||
                (notificationOption == OPTION_ON_DEMAND && totalNotifications == 0)) {
            AppLog.logDebug("showPulseNotification: cancelPulseNotification");
            cancelPulseNotification(ctx);
            broadcastPulseNotification(ctx);
            return;
        }

        // For detections homescreen we need the type of notifications as well
        int detectionsNotify = -1;
        // With the detections home screen, detectionsNotify becomes DETECTION_ID if any detection
        // entry exists, else SCAN_ID or SCAN_OVERDUE_ID from the latest such entry, and -1 as soon
        // as any other ID is found.
        if (ctx.getResources().getBoolean(R.bool.detections_homescreen)) {
            // Only detection, scan and scan overdue notifications map to a detections type
            synchronized (NOTIFICATION_LOCK) {
                for (int i = 0; i < notificationCount; i++) {
                    if (notificationIds[i] == DETECTION_ID) {
                        detectionsNotify = DETECTION_ID;
                    } else if (notificationIds[i] == SCAN_ID) {
                        if (detectionsNotify != DETECTION_ID)
                            detectionsNotify = SCAN_ID;
                    } else if (notificationIds[i] == SCAN_OVERDUE_ID) {
                        if (detectionsNotify != DETECTION_ID)
                            detectionsNotify = SCAN_OVERDUE_ID;
                    } else {
                        // e.g. [DETECTION, APP_UPDATE] resets to -1 and stops, so mixed alerts use
                        // the generic counts message.
                        detectionsNotify = -1;
                        break;
                    }
                }
            }
        }

        // Title and ticker both come from the app name.
        String ticker = ctx.getString(R.string.app_name);
        String title = ctx.getString(R.string.notification_alert,
                ctx.getString(R.string.app_name));
        String msg;
        // Zero alerts reach here only under OPTION_ENABLED, because the other options return
        // above.
        if (totalNotifications == 0) {
            msg = ctx.getResources().getString(R.string.zero_notification);
        } else if (detectionsNotify >= 0) {
            // The scan overdue text varies with whether the device is on a charger.
            if (detectionsNotify == DETECTION_ID)
                msg = ctx.getResources().getString(R.string.scan_alert);
            else if (detectionsNotify == SCAN_ID)
                msg = ctx.getResources().getString(R.string.scan_notification_content);
            else if (detectionsNotify == SCAN_SKIPPED_ID)
                msg = ctx.getResources().getString(R.string.scan_skipped_notification_content);
            else
                msg = DeviceUtils.isPowerConnected(ctx) ?
                        ctx.getResources().getString(R.string.scan_overdue_notification_content_charger_connected) :
                        ctx.getResources().getString(R.string.scan_overdue_notification_content);
        } else {
            // Generic message built from the high and medium counts, e.g. 1 high and 2 medium.
            msg = ctx.getResources().getString(R.string.view_alerts_notifications, highCount, mediumCount);
        }

        // newPriority stays within 0 to 4, the PRIORITY_ICONS range, when it comes from configured
        // levels.
        int iconId = PRIORITY_ICONS[newPriority];
        // During a scan RemoteService receives icon, ticker, title, content and the detections
        // type, and this method returns without posting or broadcasting.
        if (scanInProgress) {
            Intent iScannerService = new Intent(ctx, RemoteService.class);
            iScannerService.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION |
                    Intent.FLAG_EXCLUDE_STOPPED_PACKAGES |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            iScannerService.putExtra("iconId", iconId);
            iScannerService.putExtra("ticker", ticker);
            iScannerService.putExtra("title", (CharSequence) title);
            iScannerService.putExtra("content", (CharSequence) msg);
            iScannerService.putExtra("detectionId", detectionsNotify);
            ctx.startService(iScannerService);
            return;
        }

        // The old summary is cancelled before the new one is posted under the same
        // NOTIFICATION_ID.
        cancelPulseNotification(ctx);

        Notification notification = new Notification(iconId, ticker, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Asks for a short LED blink, 100 ms on and 5000 ms off.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 100;
        notification.ledOffMS = 5000;

        Intent notificationIntent;
        // Single-type detection, scan or overdue alerts open the detections screen; anything else
        // opens the alert list.
        if (detectionsNotify >= 0) {
            notificationIntent = new Intent(ctx, DetectionsActivity.class);
        } else {
            notificationIntent = new Intent(ctx, PulseNotificationActivity.class);
        }
        // NEW_TASK lets the activity start from the notification, outside any existing task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(ctx, title, msg, contentIntent);

        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        broadcastPulseNotification(ctx);
    }

    /**
     * The value is matched case-insensitively; an empty or unknown value leaves the current option
     * unchanged.
     */
    public static void setNotificationOption(Context ctx, String value, boolean disableRefresh) {
        int oldOption = notificationOption;

        // The option changes before the refresh check, so a call with disableRefresh true still
        // updates it.
        if (TextUtils.isEmpty(value))
            AppLog.logError2("Empty notification option seen");
        else if (value.equalsIgnoreCase("Enabled"))
            notificationOption = OPTION_ENABLED;
        else if (value.equalsIgnoreCase("On-Demand"))
            notificationOption = OPTION_ON_DEMAND;
        else if (value.equalsIgnoreCase("Disabled"))
            notificationOption = OPTION_DISABLED;
        else
            AppLog.logError2("Notification option unexpected: " + value);

        // If no changes, return
        if (disableRefresh || notificationOption == oldOption)
            return;

        // Reached only when the option really changed and a refresh was requested.
        AppLog.logDebug("notificationOption changed from " + oldOption + " to "
                + notificationOption);

        // Makes sure the priority table is loaded before the recount below reads it.
        synchronized (NOTIFICATION_LOCK) {
            if (!initialized) {
                initialized = true;
                initializePulseNotification(ctx);
            }
        }
        // The negative counts force showPulseNotification to recount the current table.
        showPulseNotification(ctx, -1, -1, -1);
    }

    /**
     * The refresh reads needsEula from PreferenceStore; state itself appears only in the log line.
     */
    public static void setEulaState(Context ctx, boolean state) {
        AppLog.logDebug("setEULAState state=" + state);

        synchronized (NOTIFICATION_LOCK) {
            if (!initialized) {
                initialized = true;
                initializePulseNotification(ctx);
            }
        }
		
        showPulseNotification(ctx, -1, -1, -1);
    }

    /**
     * Plain flag, separate from PreferenceStore.needsEula, which the display logic uses.
     */
    public static void setEulaAccepted(boolean state) {
        eulaAccepted = state;
    }

    /**
     * Read under the lock so a caller never sees a count midway through an add or remove.
     */
    public static int getNotificationCount() {
        synchronized (NOTIFICATION_LOCK) {
            return notificationCount;
        }
    }

    /**
     * Cancels only the summary; VPN status and EULA notifications stay.
     */
    public static void cancelPulseNotification(Context ctx) {
        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Builds the same VPN connected notification as the STATUS branch of addPulseNotification.
     */
    private static void showVpnConnectedNotification(Context ctx, int param)
    {
        String ticker = ctx.getString(R.string.app_name);
        String title = ctx.getString(R.string.vpn_notification_title);
        String msg;

        if (param != 0)
            msg = ctx.getString(R.string.vpnconnected_fips);
        else
            msg = ctx.getString(R.string.vpnconnected);

        Notification notification = new Notification(R.drawable.status_icon, ticker, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent notificationIntent = new Intent(ctx, StatusActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(ctx, title, msg, contentIntent);

        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(STATUS_NOTIFICATION_ID);
        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(STATUS_NOTIFICATION_ID, notification);
    }

    public static boolean isEulaAccepted() {
        return eulaAccepted;
    }

    /*
     * Returns the notification IDs in the first half of the array and their
     * parameters in the second half; a -1 marks the end of the list.
     */
    public static final int[] getListNotifications(Context ctx) {
        // Layout example: ids [13, 4] with params [5, 0] give list[0]=13, list[1]=4, list[2]=-1,
        // list[15]=5, list[16]=0, list[17]=-1.
        int i = 0;
        int[] notificationList = new int[2 * MAX_NOTIFICATIONS];
        int total;

        // Atomically get the legitimate list of notifications
        synchronized (NOTIFICATION_LOCK) {
            int k = MAX_NOTIFICATIONS;
            while (i < notificationCount) {
                notificationList[i] = notificationIds[i];
                notificationList[k] = notificationParams[i];
                i++;
                k++;
            }
            // With all 15 slots in use there is no -1 marker, so readers must also stop at
            // MAX_NOTIFICATIONS.
            if (i < MAX_NOTIFICATIONS) {
                notificationList[i] = -1;
                notificationList[k] = -1;
            }
            total = notificationCount;
        }

        // An empty table also clears any stale summary unless the option is ENABLED.
        if (i == 0)
        {
            if (notificationOption == OPTION_DISABLED ||
                notificationOption == OPTION_ON_DEMAND) {
                cancelPulseNotification(ctx);
            }
        } else if (PreferenceStore.needsEula()) {
            // cancel all notifications
            AppLog.logDebug("getListNotifications: cancelPulseNotification");
            // While the EULA is pending, the returned list is emptied by marking both halves at
            // their start; the table itself is kept.
            notificationList[0] = -1;
            notificationList[MAX_NOTIFICATIONS] = -1;
            cancelPulseNotification(ctx);
        }

        AppLog.logDebug("getListNotifications: i="+ i + " numNotifications=" + total);
        return notificationList;
    }

    /** True once the user cancelled the device administrator request. */
    public static boolean isAdminRequestDeclined() {
        // Only the exact string true counts; a missing preference reads as not declined.
        return "true".equals(PreferenceStore.getStringPref(KEY_ADMIN_REQUEST_DECLINED));
    }

    /**
     * Stored as the string true or false, matching the check in isAdminRequestDeclined.
     */
    public static void setAdminRequestDeclined(boolean declined) {
        PreferenceStore.putStringPref(KEY_ADMIN_REQUEST_DECLINED, String.valueOf(declined));
    }

    /**
     * Adds the device admin alert only when EDMAppAdmin is not an active administrator;
     * addPulseNotification checks SDK and enabled state again, plus the home screen flag.
     */
    public static void showAdminNotification(Context context) {
        if (!DeviceUtils.isSupportedSdk() || !PreferenceStore.isApplicationEnabled())
            return;

        ComponentName device = new ComponentName(context, EDMAppAdmin.class);
        DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isAdminActive(device)) {
            AppLog.logError2("showAdminNotification: admin is active!");
        } else {
            // else add notification to enable device admin for this app
            addPulseNotification(context, DEVICE_ADMIN_ID, 0);
        }
    }

    /**
     * Counts come from the ThreatDatabase bundle; missing keys read as 0 through Bundle.getInt.
     */
    public static void sendDetectionsInfo(Context ctx) {
        Bundle bData = ThreatDatabase.getThreatCounts(ctx);

        int nMalwares = bData.getInt("malware");
        int nBlackList = bData.getInt("blacklist");
        int nSuspicious = bData.getInt("suspicious");
        int nVirus = bData.getInt("virus");
        int count = nMalwares + nBlackList + nSuspicious + nVirus;
        // A disabled application clears the detection alert whatever the counts are.
        if (PreferenceStore.isApplicationEnabled()) {
            if (PreferenceStore.isVirusguardEnabled()) {
                // With virus guard on, any of the four counts raises the detection alert.
                if (count > 0) {
                    addPulseNotification(ctx, DETECTION_ID, 0);
                    // The sign-out alert is added, after startService, only while connected,
                    // synchronizing and with a bookmark manager present.
                    if (getPulseApplication(ctx).getConfig().isConnected() &&
                            getPulseApplication(ctx).isSynchronizing() &&
                            getPulseApplication(ctx).getBookmarkManager() != null) {
                        getPulseApplication(ctx).startService();
                        addPulseNotification(ctx, SIGNOUT_ID, 0);
                    }
                } else {
                    // No detections
                    removePulseNotification(ctx, SIGNOUT_ID);
                    removePulseNotification(ctx, DETECTION_ID);
                }
            } else {
                // With virus guard off, only blacklisted apps raise the detection alert.
                if (nBlackList > 0) {
                    addPulseNotification(ctx, DETECTION_ID, 0);
                } else {
                    removePulseNotification(ctx, DETECTION_ID);
                }
            }
        } else
            removePulseNotification(ctx, DETECTION_ID);

        // Sent in every branch as a sticky broadcast, so receivers registered later still get the
        // latest counts.
        Intent i = new Intent("net.jalnero.junos.pulse.android.DETECTIONINFO");
        i.putExtra("Malware", nMalwares);
        i.putExtra("Suspicious", nSuspicious);
        i.putExtra("Prohibited", nBlackList);
        i.putExtra("Virus", nVirus);
        ctx.sendStickyBroadcast(i);
    }

    /**
     * The unviewed count rides along as the alert parameter, and zero removes the alert.
     */
    public static void showInAppMessageNotification(Context ctx) {
        int count = InAppMessageDb.countUnviewed(ctx);
        if (count > 0)
            addPulseNotification(ctx, IN_APP_MESSAGE_ID, count);
        else
            removePulseNotification(ctx, IN_APP_MESSAGE_ID);
        // Drops the event queued under ID 2 after each refresh of the in-app message alert.
        EventQueue.removeById(2);
    }

    /**
     * Callers hold NOTIFICATION_LOCK and have already set initialized; the order is option, then
     * priorities, then clearing the table and any stale summary.
     */
    private static void initializePulseNotification(Context ctx) {
        AppLog.logDebug("initializePulseNotification pid=" + android.os.Process.myPid());
        String optionStr = PreferenceStore.getAppIconSetting();

        // use the notification option value from before, if exists;
        // Otherwise, fetch it from resources
        String value = TextUtils.isEmpty(optionStr) ?
                        ctx.getResources().getString(R.string.notification_option) : optionStr;
        // disableRefresh is true so no recount runs while the priority table is still unloaded.
        setNotificationOption(ctx, value, true);

        // Fills notificationPriorities for each table ID from its resource name.
        for (int i = 0; i < PRIORITY_NAME_RESOURCES.length; i++) {
            String name = ctx.getResources().getString(PRIORITY_NAME_RESOURCES[i]);
            // -1 marks a missing name so the default check below applies.
            int priority = -1;

            if (!TextUtils.isEmpty(name))
                priority = parsePriorityName(name);

            // e.g. a resource reading Medium for APP_UPDATE_ID gives 2; an empty or unknown name
            // falls back to DEFAULT_PRIORITIES.
            if (priority <= PRIORITY_NONE)
                priority = DEFAULT_PRIORITIES[i];

            notificationPriorities[i] = priority;
        }

        // The table starts empty at each initialization, so alerts must be added again afterwards.
        notificationCount = 0;

        // Removes any summary left showing, so what is displayed matches the empty table.
        cancelPulseNotification(ctx);
    }

    /**
     * Relies on the application context being a VpnAppState.
     */
    private static VpnAppState getPulseApplication(Context ctx) {
        return (VpnAppState)ctx.getApplicationContext();
    }

    private static void cancelStatusNotification(Context ctx) {
        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(STATUS_NOTIFICATION_ID);
    }

    /**
     * Builds the same EULA prompt as the EULA branch of addPulseNotification.
     */
    private static void showEulaNotification(Context ctx) {
        String ticker = ctx.getString(R.string.app_name);
        String title = ctx.getString(R.string.eula_notification, ctx.getString(R.string.app_name));
        String msg = ctx.getString(R.string.view_and_accept_eula, ctx.getString(R.string.app_name));

        Notification notification = new Notification(R.drawable.notification_priority_low, ticker, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent notificationIntent = new Intent(ctx, LaunchActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(ctx, title, msg, contentIntent);

        cancelEulaNotification(ctx);
        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(EULA_NOTIFICATION_ID, notification);
    }

    /**
     * Cancels only the EULA prompt, by its fixed ID.
     */
    private static void cancelEulaNotification(Context ctx) {
        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(EULA_NOTIFICATION_ID);
    }

    /**
     * Position 1 opens UpdateActivity, position 2 opens the in-app message history, and other
     * positions do nothing; NEW_TASK is needed because the activity is started from the
     * application context.
     */
    @Override
    public final void onViewSelected(View view, int position) {
        if (position == 1) {
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            Context ctx = JunosApplication.getInstance().getApplicationContext();
            Intent iUpdate = new Intent(ctx, UpdateActivity.class);
            iUpdate.setFlags(flags);
            ctx.startActivity(iUpdate);
        } else if (position == 2) {
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            Context ctx = JunosApplication.getInstance().getApplicationContext();

            Intent iInAppMsgList = new Intent(ctx, IAMHistoryActivity.class);
            iInAppMsgList.setFlags(flags);
            ctx.startActivity(iInAppMsgList);
        }
    }
}

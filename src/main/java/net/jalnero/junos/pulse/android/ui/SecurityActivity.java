/*
 * Builds a security dashboard screen whose rows (antivirus, backup, anti-theft, URL filtering,
 * custom link, monitor) and top alert bar are shown, hidden, labelled and given icons from flags
 * read through PreferenceStore. onResume rebuilds every row through refreshAllItems and then calls
 * refreshStatusText, which also schedules a delayed runnable to keep "time ago" texts current.
 * onPause cancels that runnable and detaches the service callback. Each clickable row carries an
 * integer tag that onClick switches on to open the matching screen, an upsell screen or the
 * registration flow. onStart may prompt for device administrator rights, and the answer comes back
 * through onActivityResult under the same request code.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Calendar;

import net.jalnero.junos.pulse.android.aidl.ScanListener;
import net.jalnero.junos.pulse.android.http.SoapClient;
import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Activity backed by a remote service connection from its superclass; it is also the click
 * listener for every dashboard row it configures.
 */
public class SecurityActivity extends RemoteServiceActivity implements
		View.OnClickListener {
	
	/**
	 * Tag values stored on row views with setTag and read back in onClick; they must stay
	 * distinct, since onClick picks the action from the tag alone.
	 */
	private static final int TAG_ANTIVIRUS     = 1;
	private static final int TAG_BACKUP        = 2;
	private static final int TAG_MONITOR       = 3;	
	private static final int TAG_UPDATE        = 4;
	private static final int TAG_ANTI_THEFT    = 5;
	private static final int TAG_CUSTOM_BUTTON = 6;
	private static final int TAG_URL           = 7;

	/**
	 * Link for the custom button, taken from a string resource with any "_UUID_" placeholder
	 * replaced by the device UUID; when null or empty the custom button row is hidden and its
	 * click does nothing.
	 */
	String customizableUrl = null;

	/**
	 * Copied from PreferenceStore.getUiMode() at the start of refreshAllItems; while it equals 2
	 * the antivirus, backup and monitor rows are hidden.
	 */
	private int uiMode = 2;
	/**
	 * Registered in onServiceConnected for the app update check action and unregistered in
	 * onDestroy.
	 */
	UpdateCheckReceiver appUpdateReceiver = new UpdateCheckReceiver(this, (byte) 0);
	/**
	 * Set only after registerReceiver has run, so onDestroy unregisters only a registered
	 * receiver; Android throws IllegalArgumentException when unregistering one that was never
	 * registered.
	 */
	boolean receiverRegistered = false;

	/**
	 * The same instance is passed to connectWithProfile when the service connects and to
	 * disconnectProfile in onPause.
	 */
	private ScanListener serviceCallback = new SecurityCallbackAdapter(this);
	Handler handler = new SecurityHandler(this);

	// ---------- helpers -----------

	private static void shrinkTextToFit(TextView textView) {
        // Shrinks the font one pixel at a time until the measured text fits the view width or the
        // size drops under 15 px. Example: in a 200 px wide view, text that measures 230 px at 18
        // px goes to 17, 16, 15 and then 14 unless it fits earlier, and stops at 14 because only
        // sizes of 15 or more are shrunk. A width of 0, as before layout, leaves the size
        // unchanged.
        float textSize;
        float textWidth;
		float viewWidth;
		while (true) {
			viewWidth = textView.getWidth();
			textWidth = textView.getPaint().measureText(textView.getText().toString());
			textSize = textView.getTextSize();
            // All three conditions must hold to shrink again; the text is measured again on each
            // pass because setTextSize changes the paint used by measureText.
            if ((viewWidth > 0) && (textWidth > viewWidth) && (textSize >= 15)) {
				textSize = textSize - 1;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			} else {
				break;
			}
		}
	}

	/**
	 * Opens GenericPopupActivity with the given title and message as "title" and "message" extras;
	 * used for the no-network cases.
	 */
	private void showPopup(String title, String text) {
		Intent intent = new Intent(this, GenericPopupActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("message", text);
		startActivity(intent);
	}

	/**
	 * Recomputes customizableUrl the same way onCreate does: resource string first, then the
	 * "_UUID_" substitution only when a device UUID is stored, so without a UUID the placeholder
	 * text stays in the link.
	 */
	private void getPulseApplication() {
		customizableUrl = getString(R.string.customizable_url);
		if (customizableUrl != null && 
				!TextUtils.isEmpty(PreferenceStore.getDeviceUuid())) {
			customizableUrl = customizableUrl.replace("_UUID_", PreferenceStore.getDeviceUuid());			
		}
	}

	/**
	 * Prompts for device administrator rights only when the user has not declined before and
	 * DeviceUtils.checkLicense returns false. On a supported SDK it either launches the system
	 * add-admin screen or, if the admin component is already active, calls setComplianceValue(1,
	 * 1, true); on an unsupported SDK it calls setComplianceValue(1, 0, true).
	 */
	private void requestDeviceAdmin() {
		if (!NotificationHelper.isAdminRequestDeclined()
				&& !DeviceUtils.checkLicense(getApplicationContext())) {
			Context context = getApplicationContext();
			boolean supported = DeviceUtils.isSupportedSdk();
			if (supported) {
				ComponentName adminName = PreferenceStore
						.getAdminComponent();
				DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				boolean active = devicePolicy
						.isAdminActive(adminName);
				if (!active) {
					Intent intent = new Intent(
							DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					// REORDER_TO_FRONT brings an already running admin screen to the front instead
					// of stacking another copy when onStart runs again.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra(
							DevicePolicyManager.EXTRA_DEVICE_ADMIN,
							adminName);
					intent.putExtra(
							DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							getString(R.string.admin_prompt,
									getString(R.string.app_name)));
					// The request code must match the one checked in onActivityResult, where a
					// cancel is recorded as declined and stops later prompts.
					startActivityForResult(
							intent,
							48879);
				} else {
					PreferenceStore.setComplianceValue(1, 1, true);
				}
			} else {
				PreferenceStore.setComplianceValue(1, 0, true);
			}

		}
	}

	/**
	 * Rebuilds every dashboard row in one pass, following the same rules as the single-row update
	 * methods. PreferenceStore is initialised and uiMode read before any row checks them.
	 */
	private void refreshAllItems() {
		PreferenceStore.initialize(getApplicationContext());
        uiMode = PreferenceStore.getUiMode();		
		
       	// The alert bar appears only when the show_alert_bar resource is true and either the virus
       	// guard is both visible and enabled or in-app updating is on; otherwise it is removed from
       	// layout with GONE.
       	FrameLayout frameLayout = (FrameLayout) findViewById(R.id.security_info_layout);
      	if (getResources().getBoolean(R.bool.show_alert_bar) && 
				((PreferenceStore.isVirusguardVisible() && PreferenceStore.isVirusguardEnabled()) ||
        		        PreferenceStore.isInAppUpdating()))	{
      		frameLayout.setVisibility(View.VISIBLE);
      		frameLayout.setTag(TAG_UPDATE);
      		frameLayout.setOnClickListener(this);
        	TextView updateSettingsText = (TextView) findViewById(R.id.security_update_settings_text);
            // Child 0 of the flipper is shown for the virus guard update status, child 1 when only
            // in-app updating keeps the bar visible.
            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
            if (PreferenceStore.isVirusguardVisible() && PreferenceStore.isVirusguardEnabled()) {
                flipper.setDisplayedChild(0);        		
        		// When an update is due the red marker is used, and a stored auto-update period of
        		// 0 selects the "disabled" text instead of the "overdue" one.
        		if (DeviceUtils.isUpdateDue(this)) {
        			updateSettingsText.setCompoundDrawablesWithIntrinsicBounds(
        					R.drawable.alert_bar_red, 0, 0, 0);
        			if (PreferenceStore.getAutoUpdatePeriod() == 0) {
        				updateSettingsText
        					.setText(R.string.vg_update_disabled);
        			} else {
        				updateSettingsText
        					.setText(R.string.vg_update_overdue);
        			}
        		} else { 
        			updateSettingsText.setText(R.string.vg_update_enabled);
        			updateSettingsText.setCompoundDrawablesWithIntrinsicBounds(
        					R.drawable.alert_bar_green, 0, 0, 0);
        		}
                if (PreferenceStore.isInAppUpdating()) {
                	FileLogger.log("useInAppUpdating calling updateAppUpdate");

                	// Lets updateAppUpdateStatus write the app update line and decide whether the
                	// flipper keeps switching between its children.
                	updateAppUpdateStatus();
                }
            } else {
        		flipper.setDisplayedChild(1);        		
                updateSettingsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // Any status other than UP_TO_DATE or OUT_OF_DATE falls to the overdue text.
                switch (DeviceUtils.getAvUpdateStatus(this)) {
                case UP_TO_DATE:
                    updateSettingsText.setText(getString(R.string.update_app_up_to_date_text));
                    break;
                case OUT_OF_DATE:
                    updateSettingsText.setText(getString(R.string.update_app_out_of_date_text));
                    break;
                default:
                    updateSettingsText.setText(getString(R.string.update_app_overdue_text));
                    break;
                }
            }        		
      	} else {
      		frameLayout.setVisibility(View.GONE);
      	}

		// Builds the antivirus row through the shared method, which also handles the scan-due
		// notification and the threat count.
		updateAntivirusSection();

		LinearLayout backupAndRestoreLayout = (LinearLayout) findViewById(R.id.security_backup_layout);
		// Backup row: shown when uiMode is not 2 and backup is visible. While backup is active, a
		// missing date or one at or before the epoch asks for a first backup with the alert icon.
		// A date older than 30 days shows "last backup" with the alert icon, and a newer one uses
		// the normal icon.
		if ((uiMode != 2) &&
				                                PreferenceStore.isBackupVisible()) {
			backupAndRestoreLayout.setVisibility(View.VISIBLE);
			String headerText = getString(R.string.br_backup);				
			String msgText;	
			int resId = 0;
	        if (PreferenceStore.isBackupActive()) {
				backupAndRestoreLayout.setEnabled(true);
	        	Calendar lastBkTime = PreferenceStore.getLastBackupDate();
	        	if (lastBkTime == null || 
	        			lastBkTime.getTimeInMillis() <= 0) {
	        		msgText = getString(R.string.br_backup_data_msg);
					resId = R.drawable.backup_icon_alert;
				} else {
					long diff = System.currentTimeMillis()
							- lastBkTime.getTimeInMillis();
					// The long literal 1000L keeps the product at 2,592,000,000 ms (30 days); as
					// int arithmetic it would exceed Integer.MAX_VALUE and wrap negative, making
					// every backup look overdue.
					if (diff > (1000L * 60 * 60 * 24 * 30)) {
						msgText = getString(R.string.br_last_backup,
								DeviceUtils.formatTimeAgo(lastBkTime,
										getApplicationContext()));
						resId = R.drawable.backup_icon_alert;
					} else {
						msgText = getString(R.string.br_last_backup,
								DeviceUtils.formatTimeAgo(lastBkTime,
										getApplicationContext()));
						resId = R.drawable.backup_icon_normal;
					}
				}	
	        } else if (!PreferenceStore.isApplicationEnabled()) {
				msgText = getString(R.string.br_backup_disabled);
				resId = R.drawable.backup_icon_inactive;
	        } else {
				msgText = getString(R.string.br_backup_and_restore_disabled);
				resId = R.drawable.backup_icon_inactive;
	        }
	        
			backupAndRestoreLayout.setTag(TAG_BACKUP);
			backupAndRestoreLayout.setClickable(true);
			backupAndRestoreLayout.setOnClickListener(this);
			
			TextView headerView = (TextView) backupAndRestoreLayout.findViewById(R.id.security_item_header);
			headerView.setText(headerText);
			
			TextView msgView = (TextView) backupAndRestoreLayout.findViewById(R.id.security_item_msg);						
			msgView.setText(msgText);
			// Shrinks after setting the text, since the fit check measures the current text.
			shrinkTextToFit(msgView);			

			ImageView iconView = (ImageView) backupAndRestoreLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(resId);
		} else {
			FileLogger.log(
					"uiMode=" + uiMode
							+ " bkVisible=" + PreferenceStore.isBackupVisible());
			backupAndRestoreLayout.setVisibility(View.GONE);
		}
		
		// Anti-theft counters: each of lock, wipe, scream and locate adds one to the total when
		// visible and one to enabled when also active. Once any of them counts, device lock adds
		// another item. A final item depends on the SDK: on a supported SDK it counts as both
		// present and enabled unless the enforcement status is 10, while on an unsupported SDK at
		// Honeycomb or later it counts only toward the total.
		int totalFeaturesAtForSafe = 0;
		int enabledFeaturesAtForSafe = 0;
		if (!PreferenceStore.isAlwaysHideAntiTheftButton()) {
			if (PreferenceStore.isAntiTheftLockVisible()) {
				totalFeaturesAtForSafe++;
				if (PreferenceStore.isAntiTheftLockActive()) {
					enabledFeaturesAtForSafe++;
				}
			}
	
			if (PreferenceStore.isAntiTheftWipeVisible()) {
				totalFeaturesAtForSafe++;
				if (PreferenceStore.isAntiTheftWipeActive()) {
					enabledFeaturesAtForSafe++;
				}
			}
	
			if (PreferenceStore.isAntiTheftScreamVisible()) {
				totalFeaturesAtForSafe++;
				if (PreferenceStore.isAntiTheftScreamActive()) {
					enabledFeaturesAtForSafe++;
				}
			}
			if (PreferenceStore.isAntiTheftLocateVisible()) {
				totalFeaturesAtForSafe++;
				if (PreferenceStore.isAntiTheftLocateActive()) {
					enabledFeaturesAtForSafe++;
				}
			}
	
			// Example: lock and wipe visible, only lock active, device lock set, supported SDK
			// with enforcement status 3: total = 2 + 1 + 1 = 4 and enabled = 1 + 1 + 1 = 3.
			if (totalFeaturesAtForSafe > 0) {
				//additional items counted once any anti-theft feature is present
				totalFeaturesAtForSafe++;
				if (PreferenceStore.isDeviceLock()) {
					enabledFeaturesAtForSafe++;
				}
				
				if (DeviceUtils.isSupportedSdk()) {
					if (PreferenceStore.getPpEnforcementStatus() != 10) {
						totalFeaturesAtForSafe++;
						enabledFeaturesAtForSafe++;
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					totalFeaturesAtForSafe++;
				}
			}
        }
		
		LinearLayout atfsLayout = (LinearLayout) findViewById(R.id.anti_theft_layout);
		// With nothing counted, including when isAlwaysHideAntiTheftButton is set, the row is
		// hidden entirely.
		if (totalFeaturesAtForSafe == 0) {
			atfsLayout.setVisibility(View.GONE);
		} else {
			atfsLayout.setVisibility(View.VISIBLE);
			atfsLayout.setTag(TAG_ANTI_THEFT);
			atfsLayout.setClickable(true);
			atfsLayout.setOnClickListener(this);
			TextView headerView = (TextView) atfsLayout.findViewById(R.id.security_item_header);
			headerView.setText(getString(R.string.anti_theft));
			TextView msgView = (TextView) atfsLayout.findViewById(R.id.security_item_msg);						
			
			String msgText;
			int resId = R.drawable.at_icon_inactive;			
			
			// Six is the largest possible count (four features plus the two extra items), so the
			// normal icon needs every item enabled; any smaller positive count gives the alert
			// icon and zero keeps the inactive one.
			if (enabledFeaturesAtForSafe == 6) {
				resId = R.drawable.at_icon_normal;
			} else if (enabledFeaturesAtForSafe > 0) {
				resId = R.drawable.at_icon_alert;				
			}
			
			if (enabledFeaturesAtForSafe > 0) {
				// The subtitle is formatted with the enabled count first and the total second,
				// e.g. 3 and 4 from the example above.
				msgText = getString(R.string.anti_theft_subtitle, 
						enabledFeaturesAtForSafe, totalFeaturesAtForSafe);
			} else {
				msgText = getString(R.string.anti_theft_disabled);		
			}					
				
            msgView.setText(msgText);
            shrinkTextToFit(msgView);
			
			ImageView iconView = (ImageView) atfsLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(resId);			
		}
		
		FrameLayout urlLayout = (FrameLayout) findViewById(R.id.url_info_layout);								
		LinearLayout  urlUpsellLayout = (LinearLayout) findViewById(R.id.url_upsell_layout);
		// The URL row has three states. When it is not visible, both views are hidden. When
		// visible and active, the status bar shows a green or red marker chosen by isUrlEnabled.
		// When visible but not active, the clickable upsell row tagged TAG_URL is shown.
		if (!PreferenceStore.isAntiTheftUrlVisible()) {
			//url filtering feature is not enabled
			urlUpsellLayout.setVisibility(View.GONE);
			urlLayout.setVisibility(View.GONE);
		} else if (PreferenceStore.isAntiTheftUrlActive()) {
			//Url feature is upsold so the upsell view is not needed
			urlUpsellLayout.setVisibility(View.GONE);
			urlLayout.setVisibility(View.VISIBLE);
			TextView urlText = (TextView) findViewById(R.id.security_url_text);
            if (PreferenceStore.isUrlEnabled()) {
            	urlText.setText(R.string.url_enabled);
            	urlText.setCompoundDrawablesWithIntrinsicBounds(
            			R.drawable.alert_bar_green, 0, 0, 0);
            } else {
            	urlText.setCompoundDrawablesWithIntrinsicBounds(
            			R.drawable.alert_bar_red, 0, 0, 0);
            	urlText.setText(R.string.url_disabled);
            }					
		} else {
			//urlFiltering is on but not if license upsold.
			urlLayout.setVisibility(View.GONE);
			urlUpsellLayout.setTag(TAG_URL);
			urlUpsellLayout.setVisibility(View.VISIBLE);	
			urlUpsellLayout.setClickable(true);
			urlUpsellLayout.setOnClickListener(this);
			String urlHeaderText = getString(R.string.url_heading);				
			String urlMsgText =    getString(R.string.url_disabled);		
			int iconResId =        R.drawable.url_icon_inactive;
			
			TextView headerView = (TextView) urlUpsellLayout.findViewById(R.id.security_item_header);
			headerView.setText(urlHeaderText);
			TextView msgView = (TextView) urlUpsellLayout.findViewById(R.id.security_item_msg);						
			msgView.setText(urlMsgText);
            shrinkTextToFit(msgView);
			
			ImageView iconView = (ImageView) urlUpsellLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(iconResId);
		}

		// The custom button is hidden when it is not visible or when customizableUrl is null or
		// empty, since a click would have nothing to open.
		boolean customButtonDisabled = !PreferenceStore.isCustomButtonVisible();
		
		if (customButtonDisabled || TextUtils.isEmpty(customizableUrl)) {
			customButtonDisabled = true;
		}
		
		LinearLayout customButtonLayout = (LinearLayout) 
					findViewById(R.id.customizable_button);
		
		if (customButtonDisabled) {
			customButtonLayout.setVisibility(View.GONE);
		} else {
			customButtonLayout.setVisibility(View.VISIBLE);
		    customButtonLayout.setTag(TAG_CUSTOM_BUTTON);		    
		    int iconId;
		    
		    // An inactive button stays visible with the inactive icon but is made non-clickable.
		    if (PreferenceStore.isCustomButtonActive()) {
		    	iconId = R.drawable.custom_icon_normal;
		    	customButtonLayout.setClickable(true);
			    customButtonLayout.setOnClickListener(this);
		    } else {
		    	iconId = R.drawable.custom_icon_inactive;
		    	customButtonLayout.setClickable(false);
		    }
			
			TextView headerView = (TextView) customButtonLayout.
									findViewById(R.id.security_item_header);
			headerView.setText(getString(R.string.customizable_button_header));
			TextView msgView = (TextView) customButtonLayout.
								findViewById(R.id.security_item_msg);						
			msgView.setText(getString(R.string.customizable_button_text));
            shrinkTextToFit(msgView);
			
			ImageView iconView = (ImageView) customButtonLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(iconId);			
		}
		
		LinearLayout monitorLayout = (LinearLayout) findViewById(R.id.security_monitor_layout);
		// Monitor row: shown when uiMode is not 2 and the monitor is visible. Its status text
		// embeds the lowercase enabled or disabled word, and it is clickable in both states so
		// onClick can route to the feature or its upsell.
		if ((uiMode != 2) &&
				                      PreferenceStore.isMonitorVisible()) {
			monitorLayout.setVisibility(View.VISIBLE);
			TextView headerView = (TextView) monitorLayout.findViewById(R.id.security_item_header);			
			TextView msgView = (TextView) monitorLayout.findViewById(R.id.security_item_msg);
			headerView.setText(getString(R.string.monitor_and_control));
			String msgText;		
			int resId = 0;
			if (PreferenceStore.isMonitorEnabled()) {
				msgText = getString(R.string.monitor_and_control_status,
		                   getString(R.string.enabled_lowercase));
				monitorLayout.setEnabled(true);
				resId = R.drawable.mc_icon_normal;
			} else {
				msgText = getString(R.string.monitor_and_control_status,
		                   getString(R.string.disabled_lowercase));
				resId = R.drawable.mc_icon_inactive;				
			}
			msgView.setText(msgText);
            shrinkTextToFit(msgView);
			
			ImageView iconView = (ImageView) monitorLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(resId);			
			monitorLayout.setTag(TAG_MONITOR);
			monitorLayout.setClickable(true);
			monitorLayout.setOnClickListener(this);
		} else {
			FileLogger.log(
					"uiMode=" + uiMode + " mcVisible=" + PreferenceStore.isMonitorVisible());
			monitorLayout.setVisibility(View.GONE);
		}		
	}

	/**
	 * Sets the alert bar status for updates.
	 */
	private void updateAlertBar() {
		// Applies the same alert bar rules as the start of refreshAllItems, refreshing only the
		// bar.
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.security_info_layout);
		if (getResources().getBoolean(R.bool.show_alert_bar) && 
				((PreferenceStore.isVirusguardVisible() && PreferenceStore.isVirusguardEnabled()) || 
        		        PreferenceStore.isInAppUpdating())) {
	    	frameLayout.setVisibility(View.VISIBLE);
	    	frameLayout.setTag(TAG_UPDATE);
	    	frameLayout.setOnClickListener(this);
	    	TextView updateSettingsText = (TextView) findViewById(R.id.security_update_settings_text);
            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
            if (PreferenceStore.isVirusguardVisible() && PreferenceStore.isVirusguardEnabled()) {
	            flipper.setDisplayedChild(0);
	    		if (DeviceUtils.isUpdateDue(this)) {
	    			updateSettingsText.setCompoundDrawablesWithIntrinsicBounds(
	    					R.drawable.alert_bar_red, 0, 0, 0);
	    			if (PreferenceStore.getAutoUpdatePeriod() == 0) {
	    				updateSettingsText.setText(R.string.vg_update_disabled);
	    			} else {
	    				updateSettingsText.setText(R.string.vg_update_overdue);
	    			}
	    		}
	    		else {
	    			updateSettingsText.setText(R.string.vg_update_enabled);
	    			updateSettingsText.setCompoundDrawablesWithIntrinsicBounds(
	    					R.drawable.alert_bar_green, 0, 0, 0);
	    		}
                
                if (PreferenceStore.isInAppUpdating()) {
                	FileLogger.log("useInAppUpdating calling updateAppUpdate");

                	updateAppUpdateStatus();
                }
            } else {
            	flipper.setDisplayedChild(1);        		
                updateSettingsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                switch (DeviceUtils.getAvUpdateStatus(this)) {
                    case UP_TO_DATE:
                        updateSettingsText.setText(getString(R.string.update_app_up_to_date_text));
                        break;
                    case OUT_OF_DATE:
                        updateSettingsText.setText(getString(R.string.update_app_out_of_date_text));
                        break;
                    default:
                        updateSettingsText.setText(getString(R.string.update_app_overdue_text));
                        break;
                }
            }
		} else
			frameLayout.setVisibility(View.GONE);

	}

	/**
	 * Rebuilds only the URL filtering row, with the same three-state rules as in refreshAllItems.
	 */
	private void updateUrlSection() {
		FrameLayout urlLayout = (FrameLayout) findViewById(R.id.url_info_layout);								
		LinearLayout  urlUpsellLayout = (LinearLayout) findViewById(R.id.url_upsell_layout);
		if (!PreferenceStore.isAntiTheftUrlVisible()) {
			//url filtering feature is not enabled
			urlUpsellLayout.setVisibility(View.GONE);
			urlLayout.setVisibility(View.GONE);
		} else if (PreferenceStore.isAntiTheftUrlActive()) {
			//Url feature is upsold so the upsell view is not needed
			urlUpsellLayout.setVisibility(View.GONE);
			urlLayout.setVisibility(View.VISIBLE);
			TextView urlText = (TextView) findViewById(R.id.security_url_text);
            if (PreferenceStore.isUrlEnabled()) {
            	urlText.setText(R.string.url_enabled);
            	urlText.setCompoundDrawablesWithIntrinsicBounds(
            			R.drawable.alert_bar_green, 0, 0, 0);
            } else {
            	urlText.setCompoundDrawablesWithIntrinsicBounds(
            			R.drawable.alert_bar_red, 0, 0, 0);
            	urlText.setText(R.string.url_disabled);
            }					
		} else {
			//urlFiltering is on but not if license upsold.
			urlLayout.setVisibility(View.GONE);
			urlUpsellLayout.setTag(TAG_URL);
			urlUpsellLayout.setVisibility(View.VISIBLE);	
			urlUpsellLayout.setClickable(true);
			urlUpsellLayout.setOnClickListener(this);
			String urlHeaderText = getString(R.string.url_heading);				
			String urlMsgText =    getString(R.string.url_disabled);		
			int iconResId =        R.drawable.url_icon_inactive;
			
			TextView headerView = (TextView) urlUpsellLayout.findViewById(R.id.security_item_header);
			headerView.setText(urlHeaderText);
			TextView msgView = (TextView) urlUpsellLayout.findViewById(R.id.security_item_msg);						
			msgView.setText(urlMsgText);
            shrinkTextToFit(msgView);
			
			ImageView iconView = (ImageView) urlUpsellLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(iconResId);
		}
	}
		
	/**
	 * Builds the antivirus row, starting from the alert icon. With the virus guard enabled and no
	 * scan date, only the header and message are chosen, so the alert icon stays. With a date, a
	 * due periodic scan shows the overdue message and posts notification 11 when no scan is
	 * running, scanning is not suppressed and scan-on-charging is set. A scan that is not due
	 * removes notification 11. The threat count then picks a plural header, or the normal icon
	 * when it is zero.
	 */
	final void updateAntivirusSection() {
        int resId = R.drawable.av_icon_alert;
		LinearLayout virusScanLayout = (LinearLayout) findViewById(R.id.security_av_layout);
		if ((uiMode != 2) &&
				                       PreferenceStore.isVirusguardVisible()) {
			virusScanLayout.setVisibility(View.VISIBLE);
	        String headerText;
	        String msgText;

        	if (PreferenceStore.isVirusguardEnabled()) {
	   			virusScanLayout.setEnabled(true);	        	
	        	Calendar lastAVTime = PreferenceStore.getLastScanDate();
	        	if (lastAVTime == null) {
	        		headerText = getString(R.string.av_scan);
	        		if (DeviceUtils.isPeriodicScanDue()) {
	                	msgText = getString(R.string.av_scan_overdue);
	        		} else {
		        		msgText = getString(R.string.application_scan_device);
	        		}
	        	} else {
		        	if (DeviceUtils.isPeriodicScanDue()) {
		        		msgText = getString(R.string.av_scan_overdue);
		        		if (!ScanManager.isScanning() && !DeviceUtils.isScanSuppressed(getApplicationContext())
		        				   && PreferenceStore.isScanOnCharging()) {
		        			NotificationHelper.addPulseNotification(getApplicationContext(),
		        				                         11, 0);
		        		}
		        	} else {
		        		NotificationHelper.removePulseNotification(getApplicationContext(),
                                                       11);
		        		// A scan date at or before the epoch is treated as no scan.
		        		if (lastAVTime.getTimeInMillis() <= 0) {
		        			msgText = getString(R.string.application_scan_device);
				        } else {
			        		msgText = getString(R.string.antivirus_last_scan, 
				   					DeviceUtils.formatTimeAgo(lastAVTime, getApplicationContext()));
				        }
		        	}
		        	
		        	// NotificationHelper.sendDetectionsInfo is called on every build of this row
		        	// whenever a scan date exists.
		        	int numThreats = ThreatDatabase.getThreatCount(getApplicationContext());
		        	NotificationHelper.sendDetectionsInfo(this);
		        	if (numThreats > 0) {
		        	  headerText = getResources().getQuantityString(R.plurals.scan_virus_detected, numThreats, numThreats);
		        	} else {
		          	  resId = R.drawable.av_icon_normal;
		        		headerText = getString(R.string.av_scan);
		        	}
	        	}
			} else {
				// A disabled virus guard keeps the row enabled and clickable so onClick can open
				// the upsell screen.
				resId = R.drawable.av_icon_inactive;
        		headerText = getString(R.string.av_scan_header);
                msgText = getString(R.string.scan_disabled);           			
      			virusScanLayout.setEnabled(true);	        	
			}
			virusScanLayout.setTag(TAG_ANTIVIRUS);
			virusScanLayout.setClickable(true);
			virusScanLayout.setOnClickListener(this);
			
			TextView headerView = (TextView) virusScanLayout.findViewById(R.id.security_item_header);
			headerView.setText(headerText);
			
			TextView msgView = (TextView) virusScanLayout.findViewById(R.id.security_item_msg);
			
			// A running scan overrides whatever message was chosen above.
			if (ScanManager.isScanning())
				msgText = getString(R.string.scan_in_progress);
			
			msgView.setText(msgText);
			shrinkTextToFit(msgView);
			
			ImageView iconView = (ImageView) virusScanLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(resId);			
		} else {
			FileLogger.log(
					"uiMode=" + uiMode + " avVisible=" + PreferenceStore.isVirusguardVisible());
			virusScanLayout.setVisibility(View.GONE);

		}		
	}
	
	/**
	 * Rebuilds only the backup row with the same rules as in refreshAllItems, including the 30-day
	 * alert threshold.
	 */
	private void updateBackupSection() {
        int resId = R.drawable.backup_icon_alert;
		LinearLayout backupLayout = (LinearLayout) findViewById(R.id.security_backup_layout);
		if ((uiMode != 2) &&
				                     PreferenceStore.isBackupVisible()) {
			backupLayout.setVisibility(View.VISIBLE);
			String headerText = getString(R.string.br_backup);				
			String msgText;	
	        if (PreferenceStore.isBackupActive()) {
   	   			backupLayout.setEnabled(true);	        	
	        	Calendar lastBkTime = PreferenceStore.getLastBackupDate();
	        	if (lastBkTime == null || 
	        			lastBkTime.getTimeInMillis() <= 0) {
	        		msgText = getString(R.string.br_backup_data_msg);
					resId = R.drawable.backup_icon_alert;
				} else {
					long diff = System.currentTimeMillis()
							- lastBkTime.getTimeInMillis();
					if (diff > (1000L * 60 * 60 * 24 * 30)) {
						msgText = getString(R.string.br_last_backup,
								DeviceUtils.formatTimeAgo(lastBkTime,
										getApplicationContext()));
						resId = R.drawable.backup_icon_alert;
					} else {
						msgText = getString(R.string.br_last_backup,
								DeviceUtils.formatTimeAgo(lastBkTime,
										getApplicationContext()));
						resId = R.drawable.backup_icon_normal;
					}
				}	
	        } else if (!PreferenceStore.isApplicationEnabled()) {
				msgText = getString(R.string.br_backup_disabled);
				resId = R.drawable.backup_icon_inactive;
	        } else {
				msgText = getString(R.string.br_backup_and_restore_disabled);
				resId = R.drawable.backup_icon_inactive;
	        }
	        
			backupLayout.setTag(TAG_BACKUP);
			backupLayout.setClickable(true);
			backupLayout.setOnClickListener(this);
			
			TextView headerView = (TextView) backupLayout.findViewById(R.id.security_item_header);
			headerView.setText(headerText);
			
			TextView msgView = (TextView) backupLayout.findViewById(R.id.security_item_msg);						
			msgView.setText(msgText);
			shrinkTextToFit(msgView);
			ImageView iconView = (ImageView) backupLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(resId);			
		} else {
			FileLogger.log(
					"uiMode=" + uiMode
							+ " bkVisible=" + PreferenceStore.isBackupVisible());
			backupLayout.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Recounts anti-theft items as refreshAllItems does and redraws only that row; the maximum of
	 * six still maps to the normal icon.
	 */
	private void updateAntiTheftSection() {
		int totalFeaturesAtForSafe = 0;
		int enabledFeaturesAtForSafe = 0;
		if (!PreferenceStore.isAlwaysHideAntiTheftButton()) {
			if (PreferenceStore.isAntiTheftLockVisible()) {
				++totalFeaturesAtForSafe;
				if (PreferenceStore.isAntiTheftLockActive()) {
					++enabledFeaturesAtForSafe;
				}
			}
	
			if (PreferenceStore.isAntiTheftWipeVisible()) {
				++totalFeaturesAtForSafe;
				if (PreferenceStore.isAntiTheftWipeActive()) {
					++enabledFeaturesAtForSafe;
				}
			}
	
			if (PreferenceStore.isAntiTheftScreamVisible()) {
				++totalFeaturesAtForSafe;
				if (PreferenceStore.isAntiTheftScreamActive()) {
					++enabledFeaturesAtForSafe;
				}
			}
			if (PreferenceStore.isAntiTheftLocateVisible()) {
				++totalFeaturesAtForSafe;
				if (PreferenceStore.isAntiTheftLocateActive()) {
					++enabledFeaturesAtForSafe;
				}
			}
	
			if (totalFeaturesAtForSafe > 0) {
				//additional items counted once any anti-theft feature is present
				++totalFeaturesAtForSafe;
				if (PreferenceStore.isDeviceLock()) {
					++enabledFeaturesAtForSafe;
				}
				
				if (DeviceUtils.isSupportedSdk()) {
					if (PreferenceStore.getPpEnforcementStatus() != 10) {
						++totalFeaturesAtForSafe;
						++enabledFeaturesAtForSafe;
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					++totalFeaturesAtForSafe;
				}
			}		
        }
		LinearLayout atfsLayout = (LinearLayout) findViewById(R.id.anti_theft_layout);
		if (totalFeaturesAtForSafe == 0) {
			atfsLayout.setVisibility(View.GONE);
		} else {
			atfsLayout.setVisibility(View.VISIBLE);
			atfsLayout.setTag(TAG_ANTI_THEFT);
			atfsLayout.setClickable(true);
			atfsLayout.setOnClickListener(this);
			TextView headerView = (TextView) atfsLayout.findViewById(R.id.security_item_header);
			headerView.setText(getString(R.string.anti_theft));
			TextView msgView = (TextView) atfsLayout.findViewById(R.id.security_item_msg);						
			
			String msgText;
			int resId = R.drawable.at_icon_inactive;			
			
			if (enabledFeaturesAtForSafe == 6) {
				resId = R.drawable.at_icon_normal;
			} else if (enabledFeaturesAtForSafe > 0) {
				resId = R.drawable.at_icon_alert;				
			}
			
			if (enabledFeaturesAtForSafe > 0) {
				msgText = getString(R.string.anti_theft_subtitle, 
						enabledFeaturesAtForSafe, totalFeaturesAtForSafe);
			} else {
				msgText = getString(R.string.anti_theft_disabled);		
			}					
				
           msgView.setText(msgText);
           shrinkTextToFit(msgView);
			
			ImageView iconView = (ImageView) atfsLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(resId);			
		}		
	}
	
	/**
	 * Redraws only the custom button; customizableUrl must already be set, as onCreate does, or
	 * the button stays hidden.
	 */
	private void updateCustomButton() {
		boolean customButtonDisabled = !PreferenceStore.isCustomButtonVisible();
		
		if (customButtonDisabled || TextUtils.isEmpty(customizableUrl)) {
			customButtonDisabled = true;
		}
		
		LinearLayout customButtonLayout = (LinearLayout) 
					findViewById(R.id.customizable_button);
		
		if (customButtonDisabled) {
			customButtonLayout.setVisibility(View.GONE);
		} else {
			customButtonLayout.setVisibility(View.VISIBLE);
		    customButtonLayout.setTag(TAG_CUSTOM_BUTTON);		    
		    int iconId;
		    
		    if (PreferenceStore.isCustomButtonActive()) {
		    	iconId = R.drawable.custom_icon_normal;
		    	customButtonLayout.setClickable(true);
			    customButtonLayout.setOnClickListener(this);
		    } else {
		    	iconId = R.drawable.custom_icon_inactive;
		    	customButtonLayout.setClickable(false);
		    }
			
			TextView headerView = (TextView) customButtonLayout.
									findViewById(R.id.security_item_header);
			headerView.setText(getString(R.string.customizable_button_header));
			TextView msgView = (TextView) customButtonLayout.
								findViewById(R.id.security_item_msg);						
			msgView.setText(getString(R.string.customizable_button_text));
            shrinkTextToFit(msgView);
			
			ImageView iconView = (ImageView) customButtonLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(iconId);			
		} 
	}
	
	/**
	 * Redraws only the monitor row under the same uiMode and visibility checks.
	 */
	private void updateMonitorSection() {
		LinearLayout monitorLayout = (LinearLayout) findViewById(R.id.security_monitor_layout);
		if ((uiMode != 2) &&
				PreferenceStore.isMonitorVisible()) {
			monitorLayout.setVisibility(View.VISIBLE);
			TextView headerView = (TextView) monitorLayout.findViewById(R.id.security_item_header);			
			TextView msgView = (TextView) monitorLayout.findViewById(R.id.security_item_msg);
			headerView.setText(getString(R.string.monitor_and_control));
			String msgText;		
			int resId = 0;
			if (PreferenceStore.isMonitorEnabled()) {
				msgText = getString(R.string.monitor_and_control_status,
		                   getString(R.string.enabled_lowercase));
				monitorLayout.setEnabled(true);
				resId = R.drawable.mc_icon_normal;
			} else {
				msgText = getString(R.string.monitor_and_control_status,
		                   getString(R.string.disabled_lowercase));
				resId = R.drawable.mc_icon_inactive;				
			}
			msgView.setText(msgText);
           shrinkTextToFit(msgView);			
			ImageView iconView = (ImageView) monitorLayout.findViewById(R.id.security_item_icon);						
			iconView.setImageResource(resId);			
			monitorLayout.setTag(TAG_MONITOR);
			monitorLayout.setClickable(true);
			monitorLayout.setOnClickListener(this);
		} else {
			FileLogger.log(
					"uiMode=" + uiMode + " mcVisible=" + PreferenceStore.isMonitorVisible());
			monitorLayout.setVisibility(View.GONE);
		}				
	}

	/**
	 * Update the UI with the application update text, based on current status
	 */
	final void updateAppUpdateStatus() 
	{
		// Writes the app update line and drives the flipper. When up to date, flipping stops and,
		// with the virus guard enabled, child 0 is shown. An available or overdue update sets a
		// red marker and starts flipping only while the virus guard is enabled, so the bar
		// alternates between the virus guard and app update texts.
		TextView appUpdateText = (TextView) findViewById(R.id.security_update_app_text);
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
		switch (DeviceUtils.getAvUpdateStatus(this)) {
		case UP_TO_DATE:
			appUpdateText.setText(getString(R.string.update_app_up_to_date_text));
			appUpdateText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.alert_bar_green, 0, 0, 0);
			flipper.stopFlipping();
			if (PreferenceStore.isVirusguardEnabled()) {
				flipper.setDisplayedChild(0);				
			}
			break;
		case OUT_OF_DATE:
			appUpdateText.setText(getString(R.string.update_app_update_available));
			appUpdateText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.alert_bar_red, 0, 0, 0);
			
			if (PreferenceStore.isVirusguardEnabled()) {
				flipper.startFlipping();
			}
			break;
		default:
			appUpdateText.setText(getString(R.string.update_app_overdue_text));
			appUpdateText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.alert_bar_red, 0, 0, 0);
			
			if (PreferenceStore.isVirusguardEnabled()) {
				flipper.startFlipping();
			}
			break;
		}
	}

	/**
	 * Update the anti-virus and backup status text.
	 */
	private Handler  refreshHandler = new Handler();
	/**
	 * Posted on refreshHandler by refreshStatusText and removed in onPause.
	 */
	private Runnable refreshRunnable = new SecurityRunnable(this);
	/**
	 * Refreshes only the antivirus and backup message texts and re-arms the refresh runnable. Ages
	 * are taken in whole minutes: under 60 re-posts after 1 minute, 60 to 1440 after 60 minutes,
	 * and older dates post nothing. Example: a scan 45 minutes old re-posts in 60,000 ms, while
	 * one two days old (2880 minutes) posts nothing from this section.
	 */
	final void refreshStatusText() 
	{

		LinearLayout avScanLayout = (LinearLayout) findViewById(R.id.security_av_layout);
		TextView avStatusView = (TextView) avScanLayout.findViewById(R.id.security_item_msg);
		
		Calendar lastAVTime = PreferenceStore.getLastScanDate();
		// Tags and listeners are applied here whatever visibility refreshAllItems chose for these
		// rows.
		avScanLayout.setTag(TAG_ANTIVIRUS);
		avScanLayout.setClickable(true);		
		avScanLayout.setOnClickListener(this);
		
		LinearLayout backupLayout = (LinearLayout) findViewById(R.id.security_backup_layout);
		TextView backupStatusView = (TextView) backupLayout.findViewById(R.id.security_item_msg);
		
		Calendar lastBackTime = PreferenceStore.getLastBackupDate();
		backupLayout.setTag(TAG_BACKUP);
		backupLayout.setClickable(true);		
		backupLayout.setOnClickListener(this);
		
		if (PreferenceStore.isVirusguardEnabled()) {
			//see if we see the scan is overdue
			if (DeviceUtils.isPeriodicScanDue()) {
				getString(R.string.av_scan_overdue);
			} else if (lastAVTime == null || 
					lastAVTime.getTimeInMillis() <= 0) {
				// With no usable scan date, the text shows the in-progress message while a scan
				// runs and the prompt to scan otherwise.
				avStatusView.setText(ScanManager.isScanning()
						? getString(R.string.scan_in_progress)
						: getString(R.string.application_scan_device));
			} else {
				String avStatus;
				if (ScanManager.isScanning())
				   avStatus = getString(R.string.scan_in_progress);
				else
				   avStatus = getString(
						R.string.antivirus_last_scan,
						DeviceUtils.formatTimeAgo(
								lastAVTime, getApplicationContext()));

				avStatusView.setText(avStatus);
				shrinkTextToFit(avStatusView);
				
				// Update status text and set timer to
				// refresh the text appropriately
				long diff = (System.currentTimeMillis() - lastAVTime
						.getTimeInMillis()) / 60000L;
				if (diff < 60) {
					// Less than one hour: update in 1 min
					refreshHandler.removeCallbacks(refreshRunnable);
					refreshHandler.postDelayed(refreshRunnable,
							60 * 1000);
				} else if (diff >= 60 && diff <= 60 * 24) {
					// less than 1 day, update in 60 min
					refreshHandler.removeCallbacks(refreshRunnable);
					refreshHandler.postDelayed(refreshRunnable,
						60 * 60 * 1000);
				}
			}
		}
		
		// Stays null when the backup date path writes its text directly, so the null check below
		// avoids overwriting it.
		String backupMsgText = null;
        if (PreferenceStore.isBackupActive()) {
        	if (lastBackTime == null || 
        			lastBackTime.getTimeInMillis() <= 0) {
        		backupMsgText = getString(R.string.br_backup_data_msg);
			} else {
				backupStatusView.setText(getString(R.string.br_last_backup,
								DeviceUtils.formatTimeAgo(lastBackTime,
										getApplicationContext())));
				
				// Update status text and set timer to
				// refresh the text appropriately
				long diff = (System.currentTimeMillis() - lastBackTime
						.getTimeInMillis()) / 60000L;
				// Runs after the antivirus block, so when both dates are recent the backup
				// schedule replaces the antivirus one. For example, a scan 30 minutes old posts a
				// 1-minute refresh, then a backup 3 hours old (180 minutes) removes it and posts a
				// 60-minute one.
				if (diff < 60) {
					// Less than one hour: update in 1 min
					refreshHandler.removeCallbacks(refreshRunnable);
					refreshHandler.postDelayed(refreshRunnable, 60 * 1000);
				} else if (diff >= 60 && diff <= 60 * 24) {
					// less than 1 day, update in 60 min
					refreshHandler.removeCallbacks(refreshRunnable);
					refreshHandler.postDelayed(refreshRunnable,60 * 60 * 1000);
				}				
			}	
        } else if (!PreferenceStore.isApplicationEnabled()) {
			backupMsgText = getString(R.string.br_backup_disabled);
        } else {
			backupMsgText = getString(R.string.br_backup_and_restore_disabled);
        }
		
        if (backupMsgText != null) {
        	backupStatusView.setText(backupMsgText);
        }
        // Shrinks the backup text in every branch, including when the date path set it directly.
        shrinkTextToFit(backupStatusView);	
	}	
	
	
	/**
	 * Starts registration when a network is connected. With auto-register app check on and no web
	 * registration URL, it only shows a toast: the stored auto-registration message if present,
	 * otherwise a text chosen by the auto-registration state. A stored web URL opens
	 * SecurityRegisterWebActivity; without the auto-register check, SecurityRegisterActivity
	 * opens; with no network, a popup is shown.
	 */
	private void startRegistration() {
		if (DeviceUtils.isNetworkConnected(this)) {
			if (PreferenceStore.isAutoRegisterAppCheck()) {
				if (TextUtils.isEmpty(PreferenceStore.getWebRegistrationUrl())) {
					String toast = PreferenceStore.getAutoRegistrationMessage();
	                if (toast == null || toast.length() == 0) {
	         			switch (PreferenceStore.getAutoRegistrationState())
	        			{
	        			// States 1 and 3 have their own texts; every other state falls to the
	        			// default branch, where error code "131" selects a different text from the
	        			// retry one.
	        			case 1: // Forbidden
	        				toast = getString(
	        						R.string.autoregister_forbidden);
	        				break;
	        			case 3: // No more retry
	        				toast = getString(
	        						R.string.autoregister_noretry);	
	        				break;
	        			default: // Retry
							if ("131".equals(PreferenceStore.getErrorCode())) {
								toast = getString(
										R.string.application_expire_notification);
								break;
							}
	        				toast = getString(
	        						R.string.autoregister_retry);		        				
	        				break;
	        			}
						
	                }
	                Toast.makeText(
							this,
							toast,
							Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(
							this,
							SecurityRegisterWebActivity.class));
				}
			} else {
				startActivity(
						new Intent(this,
								SecurityRegisterActivity.class));
			}
		} else {
			showPopup(getString(R.string.app_name),
					getString(R.string.err_data));
		}
		
	}

	// --------- override methods ------------
	
	@Override
	protected final void onServiceConnected() {
		// The receiver is registered before the service calls, so a RemoteException from them,
		// shown through showExceptionToast, still leaves it registered for onDestroy to remove.
		super.onServiceConnected();
        IntentFilter filter = new IntentFilter("net.jalnero.junos.pulse.android.ui.APP_UPDATE_CHECK");
        registerReceiver(appUpdateReceiver, filter);
        receiverRegistered = true;
		try {
			// controller.connect() runs only while in-app updating is on; connectWithProfile runs
			// afterwards with serviceCallback unless connect throws.
			if (PreferenceStore.isInAppUpdating())
				controller.connect();				
			
			controller.connectWithProfile(serviceCallback);
		} catch (RemoteException e) {
			showExceptionToast(e, this);
		}
	}	
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the device admin request is handled. A cancel sets the declined flag so
		// requestDeviceAdmin stops prompting, shows the admin notification and calls
		// setComplianceValue(1, 2, true); an accepted request changes nothing here.
		if (requestCode == 48879) {
			if (resultCode == RESULT_CANCELED) {
				NotificationHelper.setAdminRequestDeclined(true);
				NotificationHelper
						.showAdminNotification(getApplicationContext());
				PreferenceStore.setComplianceValue(1, 2, true);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// With the application enabled, the row tag picks the action. Otherwise every click goes
		// to registration when the reply error code is 4 or 5, or to ValidationStatusActivity for
		// any other code.
		if (PreferenceStore.isApplicationEnabled()) {
			// The unboxing cast needs an Integer tag; every view given this listener in this class
			// gets one of the TAG constants first.
			switch ((Integer) v.getTag()) {
			case TAG_ANTIVIRUS:
				if (PreferenceStore.isVirusguardEnabled()) {
					startActivity(new Intent(this, AntiVirusActivity.class));
				} else {
					// Disabled features open FeatureUpsellActivity with a "securityFeatureName"
					// number: 0 for antivirus, 2 for backup, 1 for monitor and 3 for URL
					// filtering.
					Intent intent = new Intent(this,
							FeatureUpsellActivity.class);
					intent.putExtra("securityFeatureName",
							0);
					startActivity(intent);
				}
				break;
			case TAG_BACKUP:
				if (PreferenceStore.isBackupActive()) {
					Intent revertIntent = new Intent(
						this,
						BackupAndRestoreActivity.class);
					startActivity(revertIntent);
				} else {
					Intent intent = new Intent(this,
							FeatureUpsellActivity.class);
					intent.putExtra("securityFeatureName",
							2);
					startActivity(intent);
				}				
				break;
			case TAG_MONITOR:
				if (PreferenceStore.isMonitorEnabled()) {
					startActivity(new Intent(this,
							MonitorAndControlActivity.class));
				} else {
					Intent intent = new Intent(this,
							FeatureUpsellActivity.class);
					intent.putExtra("securityFeatureName",
							1);
					startActivity(intent);
				}				
				break;
			// The alert bar and the anti-theft row open their screens without any feature check.
			case TAG_UPDATE:
				startActivity(new Intent(this, UpdateActivity.class));
				break;
			case TAG_ANTI_THEFT:
				startActivity(new Intent(this, AntiTheftActivity.class));
				break;
			case TAG_CUSTOM_BUTTON:
				// An empty link makes the click do nothing. With a network, the
				// append_token_for_custom_button_url flag decides between a background SoapClient
				// request, given the link and the web view flag in a Bundle, and opening the link
				// directly.
				if (!TextUtils.isEmpty(customizableUrl)) {
					if (DeviceUtils.isNetworkConnected(this)) {
						if (getResources().getBoolean(R.bool.append_token_for_custom_button_url)) {
							Bundle b = new Bundle();
							b.putString("url", customizableUrl);
							b.putBoolean("useWebView", getApplicationContext().
									                     getResources().
									                     getBoolean(R.bool.use_web_view_for_custom_url));
							SoapClient client = new SoapClient(this, null, 
									 54, b);
			                // The SoapClient runs on its own minimum-priority thread, keeping its
			                // work off the UI thread.
			                Thread t = new Thread(client);
			                t.setPriority(Thread.MIN_PRIORITY);		                
		                	t.start();
						} else {
							Intent viewIntent;
							// use_web_view_for_custom_url chooses the in-app UpsellWebActivity,
							// which takes the link as "upsellUrl", over an ACTION_VIEW intent
							// handled by whichever app opens the URI.
							if (getApplicationContext().getResources().getBoolean(R.bool.use_web_view_for_custom_url)) {
			                    viewIntent = new Intent(this, UpsellWebActivity.class);
				                viewIntent.putExtra("upsellUrl", customizableUrl);
				                viewIntent.putExtra("headerText", getApplicationContext().getString(R.string.feature_upsell_webpage_header));
				            } else {
			                    viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customizableUrl));
				            }               			     		                
			                startActivity(viewIntent);							
						}
					} else {
			            // Without a network the user gets a popup instead.
			            showPopup(getString(R.string.no_network_connection_title), 
			            		  getString(R.string.no_network_connection_message));							
					}
            	}
            	break;
			case TAG_URL:
				Intent intent = new Intent(this, FeatureUpsellActivity.class);
				intent.putExtra("securityFeatureName", 3);
	    		startActivity(intent);  
	    		break;
			}
		} else {
			int err = PreferenceStore.getMsgReplyErrorCode();
			if (err == 4 || err == 5) {
				startRegistration();
			} else { 
				Intent lic_intent = new Intent(this,
				                     ValidationStatusActivity.class);				
				startActivity(lic_intent);		
			}	
		}
	}		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call made later by the row builders.
		setContentView(R.layout.security_layout);		

		//get customizable url
		customizableUrl = getString(R.string.customizable_url);
		// The "_UUID_" placeholder is replaced only when a device UUID is stored.
		if (customizableUrl != null && 
				                     !TextUtils.isEmpty(PreferenceStore.getDeviceUuid())) {
			customizableUrl = customizableUrl.replace("_UUID_", 
					                             PreferenceStore.getDeviceUuid());			
		}

		// When checkLicense returns true, the caller can skip the registration flow by passing
		// "showRegistration" as false; the default is true.
		if (DeviceUtils.checkLicense(getApplicationContext())) {
			boolean requestRegistration = getIntent().getBooleanExtra("showRegistration", true);
			if (requestRegistration) {
				// Same routing as a click while the application is disabled: codes 4 and 5 start
				// registration, and other codes show the validation status screen.
				int err = PreferenceStore.getMsgReplyErrorCode();
				if (err == 4 || err == 5) {
					startRegistration();
				} else { 
					Intent lic_intent = new Intent(this,
					                     ValidationStatusActivity.class);				
					startActivity(lic_intent);		
				}
			}
		}
	}	

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by receiverRegistered because the receiver is registered only once the service
        // connects.
        if (receiverRegistered) {
            unregisterReceiver(appUpdateReceiver);
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();

		// Cancels any pending status refresh so the runnable does not fire while the screen is
		// paused.
		refreshHandler.removeCallbacks(refreshRunnable);
		// controller can be null when the service never connected; a RemoteException on disconnect
		// is ignored.
		if (controller != null) {
			try {
				controller.disconnectProfile(serviceCallback);
			} catch (RemoteException e) {}
		}
	}

	@Override
	protected void onResume() {
		FileLogger.log("onResume");		
		
		// finish if the manual registration was aborted
		String tempString = PreferenceStore.getStringPref(
				"abortManualRegistration");
		// A stored "1" means manual registration was aborted. It is changed to "2" so the next
		// resume does not finish again, and the activity finishes. finish() does not return early,
		// so the rows are still rebuilt below.
		if (!TextUtils.isEmpty(tempString) && 
			tempString.equals(
					"1")) {
			PreferenceStore.putStringPref(
					"abortManualRegistration",
					"2");				
			finish();
		}
		
		super.onResume();

		// Rows are rebuilt first; refreshStatusText then rewrites the antivirus and backup texts
		// and schedules the refresh runnable.
		refreshAllItems();
		
		refreshStatusText(); 
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the admin prompt can return until rights are granted, the
		// request is declined, or checkLicense returns true.
		requestDeviceAdmin();
	}
}

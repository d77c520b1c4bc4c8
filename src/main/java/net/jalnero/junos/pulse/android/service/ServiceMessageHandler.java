/*
 * Runs on the looper given at construction and turns result messages into listener callbacks,
 * preference updates, activity starts and system broadcasts for the remote service. handleMessage
 * dispatches on msg.what while holding the static RemoteService.lock, and restarts the service
 * timer after every message. Results travel in the message's Bundle under keys such as error,
 * result, faultcode and action. Each listener group is walked from the last item down between
 * beginBroadcast and finishBroadcast. A RemoteException from one listener is logged and the walk
 * goes on to the next.
 */
package net.jalnero.junos.pulse.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.Date;

import net.jalnero.junos.pulse.android.backup.BackupRestoreTask;
import net.jalnero.junos.pulse.android.sessions.ActiveSessionIds;
import net.jalnero.junos.pulse.android.ui.UnregisterHomeScreen;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class ServiceMessageHandler extends Handler {

	/**
	 * The owning service; every handler method reads its listener lists, timer, strings or
	 * actions.
	 */
	final RemoteService service;
	
	/**
	 * Every handleMessage call runs on the thread of the looper passed in here.
	 */
	public ServiceMessageHandler (RemoteService service, Looper looper) {
		super (looper);
		this.service = service;
	}
	
    @Override
    public final void handleMessage(Message msg) {
		// Every branch runs under RemoteService.lock, so other code holding the same lock cannot
		// interleave with a result being handled.
		synchronized (RemoteService.lock) {
			switch (msg.what) {
			// These four codes feed the scan listeners: prepare text, current file, running counts
			// and final counts.
			case -559038737:
				onScanPrepare();
				break;
			case -559038736:
				onScanProgress(msg);
				break;
			case -559038734:
				onScanResult(msg);
				break;
			case -559038733:
				onScanFinished(msg);
				break;
			case 2:
				onScanError();
				break;
			// Starts the timer and then falls through, so code 5 is handled as code 4 plus the
			// timer start.
			case 5:
				service.timer.start();
				// falls through to the register result
			case 4:
				// Runs before onRegisterResult, so the validation state and fault code are stored
				// before the feedback listeners hear the result.
				onHeldRegistrationResult(msg);
				onRegisterResult(msg);
				break;
			case 6:
				service.timer.cancel();
				// the auto-registration's outcome reaches its callers like a registration's
				onRegisterResult(msg);
				service.restartRegistration(); // the attempt is over: the next one follows its outcome
				break;
			case 7:
				// State 0 is set only when the request succeeded, and before the feedback goes
				// out.
				awaitValidationSms(msg);
				onValidatePhoneResult(msg);
				break;
			case 8:
				awaitValidationSms(msg);
				onValidatePhoneResultAlt(msg);
				break;
			case 11:
				// Code 11 only starts action 10 on the service; no listener is told anything here.
				service.runAction(10);
				break;
			case 12:
				onUpdateProfileResult(msg);
				break;
			case 15:
				onBackupComplete(msg);
				break;
			case 16:
				onImport(msg);
				break;
			case 37:
				onAppUpdateCheck(msg);
				break;
			case 38:
				onAppUpdateGet(msg);
				break;
			case 64237:
				onBackupOrRestoreAction(msg);
				break;
			case 64238:
				onBackupOrRestoreSend(msg);
				break;
			case 64239:
				onBackupOrRestoreComplete(msg);
				break;
			// Unknown codes do nothing here but still reach the timer start below.
			default:
				break;
			}
			// Runs after every message whatever its code, so each handled message restarts the
			// service timer.
			service.timer.start();
		} //sync			
    }

	private void onScanPrepare() {
		// beginBroadcast returns the listener count; counting i down from count-1 to 0 visits each
		// listener once. The text sent comes from the scan_prepare string resource.
		int i = service.scanListeners.beginBroadcast();
		while (i > 0) {
			i--;
			try {
				service.scanListeners.getBroadcastItem(i).onFound(
						service.getString(R.string.scan_prepare));
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Scan Update Handler", e);
			}
		}
		service.scanListeners.finishBroadcast();
	}

	/**
	 * Tells each feedback listener the outcome, then may start enforcer messages and open the
	 * unregister screen. Example: error true with faultcode 12 and either home-screen flag on:
	 * listeners get the result text, and the screen opens with error true and errCode 12.
	 */
	private void onRegisterResult(Message msg) {
                
		int i = service.feedbackListeners.beginBroadcast();
		while (i > 0) {
			i--;
			try {
				if(msg.getData().getBoolean("error")) {
					// Failures pass the server's result text; a success passes null, so null is
					// the success signal for these listeners.
					service.feedbackListeners.getBroadcastItem(i).onFeedback(msg.getData().getString("result"));
				} else {
					service.feedbackListeners.getBroadcastItem(i).onFeedback(null);
				}
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Register Handler", e);
			}
		}
		// Every beginBroadcast is paired with this call after the loop, even when a listener
		// threw, because the exception is caught inside the loop.
		service.feedbackListeners.finishBroadcast();

		//start processing enforcer messages
		if (PreferenceStore.isApplicationEnabled()) {
			if(!PreferenceStore.getRegType())
			{
				service.startEnforcerMessages();
			}
			
		}

        Context ctx = service.getApplicationContext();
        // Either resource flag enables the error screen; with both off, errors reach only the
        // listeners and no screen opens.
        if (ctx.getResources().getBoolean(R.bool.detections_homescreen) || ctx.getResources().getBoolean(R.bool.use_unregister_home_screen)) {
            if (msg.getData().getBoolean("error")) {
                AppLog.logError(msg.getData().getString("result"));
                // show the unregister screen with the error that occurred
                Intent intent = new Intent(ctx, UnregisterHomeScreen.class);
                // Needed because ctx is the application context, not an Activity, and starting an
                // activity from it without a new task fails.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error", true);
                // getInt returns 0 when the bundle holds no faultcode.
                intent.putExtra("errCode", msg.getData().getInt("faultcode"));
                ctx.startActivity(intent);
            }
        }
	}

	/** An accepted validation request waits for the server's SMS (state 0). */
	private void awaitValidationSms(Message msg) {
		if (!msg.getData().getBoolean("error")) {
			PreferenceStore.setEnablePhoneValidation(0);
		}
	}

	/**
	 * The registration held for the phone validation (state 2) ends it: 4 once registered, 3 with
	 * the server's fault code when refused; the status screen shows which.
	 */
	private void onHeldRegistrationResult(Message msg) {
		// In any other state the stored validation state and error code are left as they are.
		if (PreferenceStore.getEnablePhoneValidation() == 2) {
			boolean refused = msg.getData().getBoolean("error");
			if (refused) {
				// Example: state 2 with error true and faultcode 403 stores "403" here and then
				// moves to state 3.
				PreferenceStore.setErrorCode(String.valueOf(msg.getData().getInt("faultcode")));
			}
			PreferenceStore.setEnablePhoneValidation(refused ? 3 : 4);
			service.showValidationStatus();
		}
	}

	/**
	 * Every scan listener gets onLost with the fixed text "Test Error"; the message itself is not
	 * read.
	 */
	private void onScanError() {
		int i = service.scanListeners.beginBroadcast();
		while (i > 0) {
			i--;
			try {
				service.scanListeners.getBroadcastItem(i).onLost("Test Error");
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Scan Error Handler", e);
			}
		}
		service.scanListeners.finishBroadcast();
	}

	/**
	 * Same outcome shape as registration, null on success and the result text on error, with no
	 * preference or screen change.
	 */
	private void onValidatePhoneResult(Message msg) {
		int i = service.feedbackListeners.beginBroadcast();
		while (i > 0) {
			i--;
			try {
				if(msg.getData().getBoolean("error")) {
					service.feedbackListeners.getBroadcastItem(i).onFeedback(msg.getData().getString("result"));
				} else {
					service.feedbackListeners.getBroadcastItem(i).onFeedback(null);
				}
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Validate Phone Handler", e);
			}
		}
		service.feedbackListeners.finishBroadcast();

	}
	
	/**
	 * Reports to the same feedback listeners in the same way as onValidatePhoneResult; code 8
	 * leads here instead of code 7.
	 */
	private void onValidatePhoneResultAlt(Message msg) {
		int i = service.feedbackListeners.beginBroadcast();
		while (i > 0) {
			i--;
			try {
				if(msg.getData().getBoolean("error")) {
					service.feedbackListeners.getBroadcastItem(i).onFeedback(msg.getData().getString("result"));
				} else {
					service.feedbackListeners.getBroadcastItem(i).onFeedback(null);
				}
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Validate Phone Handler", e);
			}
		}
		service.feedbackListeners.finishBroadcast();
	}

	/**
	 * Final counts go out through each listener's onError, apps first and files second; a missing
	 * count is sent as 0.
	 */
	private void onScanFinished(Message msg) {
		int i = service.scanListeners.beginBroadcast();
		int filesInfected = msg.getData().getInt("filesInfected", 0);
		int appsInfected = msg.getData().getInt("appsInfected", 0);
		while (i > 0) {
			i--;
			try {
				service.scanListeners.getBroadcastItem(i).onError(appsInfected,
						filesInfected);
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Scan Finish Handler", e);
			}
		}
		service.scanListeners.finishBroadcast();
	}
	
	/**
	 * Running counts go out through onProgress in the same apps-then-files order, with 0 for a
	 * missing key.
	 */
	private void onScanResult(Message msg) {
		int i = service.scanListeners.beginBroadcast();
		int filesInfected = msg.getData().getInt("filesInfected", 0);
		int appsInfected = msg.getData().getInt("appsInfected", 0);
		while (i > 0) {
			i--;
			try {
				service.scanListeners.getBroadcastItem(i).onProgress(appsInfected,
						filesInfected);
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Scan Finish Handler", e);
			}
		}
		service.scanListeners.finishBroadcast();
	}

	/**
	 * Sends the currentFile value to each onFound; getString gives null when the key is absent.
	 */
	private void onScanProgress(Message msg) {
		int i = service.scanListeners.beginBroadcast();
		while (i > 0) {
			i--;
			try {
				service.scanListeners.getBroadcastItem(i).onFound(
						msg.getData().getString("currentFile"));
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Scan Update Handler", e);
			}
		}
		service.scanListeners.finishBroadcast();
	}

	/**
	 * Stores the failure flag first, then tells each profile listener the result: null on success,
	 * and also null when an error carries an empty or missing result text.
	 */
	private void onUpdateProfileResult(Message msg) {
		PreferenceStore.setProfileUpdateFailed(msg.getData().getBoolean("error")); // retried on reconnect
		int i = service.profileFeedbackListeners.beginBroadcast();
		while (i > 0) {
			i--;
			try {
				String result = null;
				if (msg.getData().getBoolean("error") == true) {
					result = msg.getData().getString("result"); 
					// Example: error true with result "" sends null, the same as a success.
					if (TextUtils.isEmpty(result)) {
						result = null;
					}
				}
				service.profileFeedbackListeners.getBroadcastItem(i).onFeedback(result);
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Update Profile Handler", e);
			}
		}
		service.profileFeedbackListeners.finishBroadcast();
	}

	/**
	 * Picks one status by testing in order: canceled, error with a fault code other than 501,
	 * fault code 501, then no error. Together the four tests cover every combination, so the
	 * broadcast always carries a status.
	 */
	private void onAppUpdateCheck(Message msg) {
		AppLog.logDebug("actionAppUpdateCheck");
		Intent webappIntent = new Intent("net.jalnero.junos.pulse.android.ui.APP_UPDATE_CHECK");
		int faultcode = msg.getData().getInt("faultcode");                
		if (msg.getData().getBoolean("canceled")) {
			webappIntent.putExtra("updateCheckStatus", UpdateCheckStatus.UPDATE_CANCELED);
		}
		else if (msg.getData().getBoolean("error") && faultcode != 501) {
			webappIntent.putExtra("updateCheckStatus", UpdateCheckStatus.UPDATE_ERROR);
		}
		else if (faultcode == 501) {
			webappIntent.putExtra("updateCheckStatus", UpdateCheckStatus.UP_TO_DATE);
			PreferenceStore.setAppUpdateDate(new Date().getTime());
			NotificationHelper.removePulseNotification(service.getApplicationContext(),
												4);
		}
		else if (!msg.getData().getBoolean("error")) {
			webappIntent.putExtra("updateCheckStatus", UpdateCheckStatus.UPDATE_AVAILABLE);
			PreferenceStore.setAppUpdateDate(new Date().getTime());
			NotificationHelper.addPulseNotification(service.getApplicationContext(),
												4, 0);
		}
		// Sent in every case, so the listening screen always learns the check ended.
		service.sendBroadcast(webappIntent);
	}

	private void onAppUpdateGet(Message msg) {
		AppLog.logDebug("actionAppUpdateGet");
		Intent webappIntent = new Intent("net.jalnero.junos.pulse.android.ui.APP_INSTALL_GET");
		if (msg.getData().getBoolean("canceled")) {
			webappIntent.putExtra("updateGetStatus", UpdateGetStatus.GET_CANCELED);
		}
		else if (msg.getData().getBoolean("result") == false) {
			webappIntent.putExtra("updateGetStatus", UpdateGetStatus.GET_ERROR);
		}
		else {
			webappIntent.putExtra("updateGetStatus", UpdateGetStatus.GET_SUCCESS);
		}
		service.sendBroadcast(webappIntent);
	}
	
	/**
	 * Passes the whole bundle to onStateChanged, on the restore listeners for action 16 and the
	 * backup listeners for action 15. Any other action, including a missing one read as 0, sends
	 * nothing.
	 */
	private void onBackupOrRestoreSend(Message msg) {
		
		int action = msg.getData().getInt("action");
		
		if (action == 16) {
			int i = service.restoreListeners.beginBroadcast();
			while (i > 0) {
				i--;
				try {
					service.restoreListeners.getBroadcastItem(i).onStateChanged(msg.getData());
				} catch (RemoteException e) {
					AppLog.logErrorWithThrowable("Failed to send the restore broadcast", e);
				}
			}
			service.restoreListeners.finishBroadcast();
		} else if (action == 15) {
			int i = service.backupListeners.beginBroadcast();
			while (i > 0) {
				i--;
				try {
					service.backupListeners.getBroadcastItem(i).onStateChanged(msg.getData());
				} catch (RemoteException e) {
					AppLog.logErrorWithThrowable("Failed to send the backup broadcast", e);
				}
			}
			service.backupListeners.finishBroadcast();
		} //if-else backup
		
	}

	/**
	 * Restore listeners get onProgress for action 16. For action 15 the roaming check decides: if
	 * allowed, backup listeners get onStateChanged and the service then runs action 15; if not, 15
	 * is added to ActiveSessionIds and listeners get onProgress, with no action started here.
	 */
	private void onBackupOrRestoreAction(Message msg) {
		
		int action = msg.getData().getInt("action");
		
		if (action == 16) {
			int i = service.restoreListeners.beginBroadcast();
			while (i > 0) {
				i--;
				try {
					service.restoreListeners.getBroadcastItem(i).onProgress(msg.getData());
				} catch (RemoteException e) {
					AppLog.logErrorWithThrowable("Failed to send the restore broadcast", e);
				}
			}
			service.restoreListeners.finishBroadcast();
		} else if (action == 15) {
			if (DeviceUtils.isRoamingAllowed(service)) {
				int i = service.backupListeners.beginBroadcast();
				while (i > 0) {
					i--;
					try {
						service.backupListeners.getBroadcastItem(i).onStateChanged(msg.getData());
					} catch (RemoteException e) {
						AppLog.logErrorWithThrowable("Failed to send the backup broadcast", e);
					}
				}
				service.backupListeners.finishBroadcast();

				// Called after finishBroadcast, so the listeners have the state change before the
				// action starts.
				service.runAction(action);
			} else {
				ActiveSessionIds.addId(action);
				int i = service.backupListeners.beginBroadcast();
				while (i > 0) {
					i--;
					try {
						service.backupListeners.getBroadcastItem(i).onProgress(msg.getData());
					} catch (RemoteException e) {
						AppLog.logErrorWithThrowable("Failed to send the backup broadcast", e);
					}
				}
				service.backupListeners.finishBroadcast();
			}
		} // if-else backup
		
	}
	
	/**
	 * Both actions report completion through onProgress, to restore listeners for 16 and backup
	 * listeners for 15; other actions send nothing.
	 */
	private void onBackupOrRestoreComplete(Message msg) {

		int action = msg.getData().getInt("action");
		
		if (action == 16) {
			int i = service.restoreListeners.beginBroadcast();
			while (i > 0) {
				i--;
				try {
					service.restoreListeners.getBroadcastItem(i).onProgress(msg.getData());
				} catch (RemoteException e) {
					AppLog.logErrorWithThrowable("Failed to send the restore broadcast", e);
				}
			}
			service.restoreListeners.finishBroadcast();
		}	else if (action == 15) {
			int i = service.backupListeners.beginBroadcast();
			while (i > 0) {
				i--;
				try {
					service.backupListeners.getBroadcastItem(i).onProgress(msg.getData());
				} catch (RemoteException e) {
					AppLog.logErrorWithThrowable("Failed to send the backup broadcast", e);
				}
			} //while
			service.backupListeners.finishBroadcast();
		} //if-else backup
		
	}

	/**
	 * On error, restore listeners get the bundle through onProgress; on success the restore itself
	 * runs as a BackupRestoreTask for action 16.
	 */
	private void onImport(Message msg) {
		
		if (msg.getData().getBoolean("error")) {
			// the server's reason for refusing the restore code is what the user is shown
			if (!TextUtils.isEmpty(msg.getData().getString("result"))) {
				// Writes into the message's own bundle, so listeners find the result under message
				// as well; an empty result leaves any existing message value in place.
				msg.getData().putString("message", msg.getData().getString("result"));
			}
			int i = service.restoreListeners.beginBroadcast();
			while (i > 0) {
				i--;
				try {
					service.restoreListeners.getBroadcastItem(i).onProgress(msg.getData());
				} catch (RemoteException e) {
					AppLog.logErrorWithThrowable(
							"Failed to send the restore broadcast", e);
				}
			}
			service.restoreListeners.finishBroadcast();
		} else {
			BackupRestoreTask brRunnable = new BackupRestoreTask(service.getApplicationContext(),
					this, 16);
			// A separate thread lets handleMessage return and release RemoteService.lock while the
			// task runs; the task is given this handler.
			new Thread(brRunnable, "BRRunnable - Import").start();
		}

	}

	/**
	 * Counts and date are saved only on success, but backup listeners get onProgress with the
	 * bundle either way.
	 */
	private void onBackupComplete(Message msg) {
		// the server has the backup: the backup screen shows what it holds and when it was made
		if (!msg.getData().getBoolean("error")) {
			// The current counts become the stored backup counts, so both match the state at the
			// moment the server confirmed the backup.
			PreferenceStore.setContactsCount(PreferenceStore.getCurrentContactsCount());
			PreferenceStore.setEventsCount(PreferenceStore.getCurrentEventsCount());
			PreferenceStore.setLastBackupDate(System.currentTimeMillis());
		}

		int i = service.backupListeners.beginBroadcast();
		while (i > 0) {
			i--;
			try {
				service.backupListeners.getBroadcastItem(i).onProgress(msg.getData());
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable("Failed to send the backup broadcast", e);
			}
		} //while
		service.backupListeners.finishBroadcast();
	}	

}

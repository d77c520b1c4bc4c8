/*
 * Implements the remote service interface by forwarding each call to RemoteService,
 * PreferenceStore, UpdateManager, ScanController, ScanManager, ThreatDatabase or ActivityLog. Many
 * getters and setters use a preference whose name differs from the interface method's, so the
 * PreferenceStore call, not the method name, tells what a value means; several setters pair with a
 * getter reading the same preference back. Listener arguments are added to or removed from one of
 * the service's callback lists (export, import, feedback, registration, scan). Longer work is
 * posted to the service handler, run on a new thread, or passed to runSoapRequest with a numeric
 * request code.
 */
package net.jalnero.junos.pulse.android.service;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;

import net.jalnero.junos.pulse.android.aidl.BRListener;
import net.jalnero.junos.pulse.android.aidl.FeedbackListener;
import net.jalnero.junos.pulse.android.aidl.JuniperServiceStub;
import net.jalnero.junos.pulse.android.aidl.ScanListener;
import net.jalnero.junos.pulse.android.backup.BackupRestoreTask;
import net.jalnero.junos.pulse.android.download.UpdateManager;
import net.jalnero.junos.pulse.android.monitor.SmsObserver;
import net.jalnero.junos.pulse.android.scan.ScanController;
import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.ActivityLog;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class RemoteServiceStub extends JuniperServiceStub {
    /**
     * Package-visible so GpsUpdateThread can reach the service and its handler.
     */
    final RemoteService service;

    RemoteServiceStub(RemoteService remoteService) {
        this.service = remoteService;
    }

    @Override
    public final boolean isRoaming() {
        return PreferenceStore.isLogSms();
    }

    @Override
    public final boolean isSessionActive() {
        return PreferenceStore.isVoiceDisabled();
    }

    @Override
    public final boolean isActive() {
        return PreferenceStore.isLogImages();
    }

    @Override
    public final String getUserName() {
        // Log event limit as a decimal string, e.g. a limit of 500 becomes "500".
        return String.valueOf(PreferenceStore.getLogEventLimit());
    }

    @Override
    public final String getServerUrl() {
        // Integer division truncates: a stored limit of 1536 gives "1", and any limit under 1024
        // gives "0".
        return (String.valueOf(PreferenceStore.getLogSizeLimit() / 1024));
    }

    @Override
    public final float getSignalStrength() {
        return (PreferenceStore.getGpsPeriod());
    }

    @Override
    public final String getStatus() {
        // Formats the fix time that GpsLocationListener stores with setLastGpsDate.
        return (DeviceUtils.formatTimestamp(PreferenceStore.getLastGpsDate()));
    }

    @Override
    public final void disconnect() {
        // run() executes on the service's handler, whose looper the location updates and their
        // timeout need; a binder thread has none.
        Thread thread = new GpsUpdateThread(this, "SubmitGPSLocation");
        service.handler.post(thread);

    }

    @Override
    public final void connect() {
        UpdateManager.startUpdateCheck(service, service.handler);
    }

    @Override
    public final void reconnect() {
        UpdateManager.startDownload(service, service.handler, PreferenceStore.getAppUpdateUrl());
    }

    @Override
    public final void start3() {
        ScanController.stop();
    }

    @Override
    public final boolean isSuspended() {
        return (UpdateManager.isCheckRunning() ? true : false);
    }

    @Override
    public final boolean isReady() {
        return (UpdateManager.isDownloading() ? true : false);
    }

    /**
     * @param autoUpdatePeriod the new auto update period
     */
    @Override
    public final void setMode(int autoUpdatePeriod) {
        // Change-only: an equal value neither writes nor reschedules; getState reads this same
        // period back.
        if (autoUpdatePeriod != PreferenceStore.getAutoUpdatePeriod()) {
            PreferenceStore.setAutoUpdatePeriod(autoUpdatePeriod);
            service.scheduleAutoUpdate();
        }
    }


    /**
     * @param timeOutInHours the new malware period
     */
    @Override
    public final void setPort(int timeOutInHours) {
        // Same change-only rule for the malware period, which then reschedules the malware update.
        if (timeOutInHours != PreferenceStore.getMalwarePeriod()) {
            PreferenceStore.setMalwarePeriod(timeOutInHours);
            service.scheduleMalwareUpdate();
        }
    }

    @Override
	public final void pause() {
		UpdateManager.stopUpdateCheck();
	}
    /**
     * @param phoneNumber the phone number to store
     */
    @Override
	public final void setServer(String phoneNumber) {
		// getVersion reads this stored number back; AutoRegistrationRunnable empties it when it
		// resets registration.
		PreferenceStore.setStoredMsisd(phoneNumber);
	}

	@Override
	public final void resume() {
		UpdateManager.cancelDownload();
	}

	/**
     * Methods involved with session export and import and validation
     */
    @Override
	public final void addBrListener(BRListener brListener) {
		// A null listener only skips registration; the export task is still started.
		if (brListener != null) {
			service.exportListeners.register(brListener);
		}
		// Code 15 is passed through to BackupRestoreTask, which runs on its own named thread so
		// this call returns without waiting for it.
		BackupRestoreTask snapshot = new BackupRestoreTask(
				service.getApplicationContext(), service.handler,
				15);
		Thread thread = new Thread(snapshot, "BRRunnable - Export");
		thread.start();
	}

    @Override
	public final void removeBrListener(BRListener brListener) {
		if (brListener != null) {
			service.exportListeners.unregister(brListener);
			service.importListeners.unregister(brListener); // a restore's progress screen leaves the same way
		}
	}

    @Override
	public final void setTimeout(int port) {
		// Change-only as in setMode; getMode returns this scan period.
		if (port != PreferenceStore.getScanPeriod()) {
			PreferenceStore.setScanPeriod(port);
			service.scheduleScan();
		}
	}

    @Override
	public final void setProxy(String username) {
		// The stored code, like the user and original password set by setCertificate and setRealm,
		// is emptied by AutoRegistrationRunnable on reset.
		PreferenceStore.setStoredCode(username);
	}

    @Override
	public final void setCertificate(String alternateRealm) {
		PreferenceStore.setStoredUser(alternateRealm);
	}

    @Override
	public final void registerBrListener(String code, BRListener brListener)
			throws RemoteException {
		if (brListener != null) {
			service.importListeners.register(brListener);
		}
		// The listener is registered before this check, so an empty code throws RemoteException to
		// the caller but leaves the listener in importListeners.
		if (TextUtils.isEmpty(code))
			throw new android.os.RemoteException();
		// beginBroadcast and finishBroadcast bracket the access; only item 0, the first import
		// listener, gets the download message, and a RemoteException from it is ignored so the
		// restore request still goes out.
		service.importListeners.beginBroadcast();
		try {
			String message = service
					.getString(R.string.br_import_download);
			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			BRListener listener = service.importListeners
					.getBroadcastItem(0);
			listener.onStateChanged(bundle);
		} catch (RemoteException e) {
		}
		service.importListeners.finishBroadcast();
		PreferenceStore.setRestoreToken(code);
		// the reply is the backup file to restore
		Bundle params = new Bundle();
		params.putString("restoreCode", code);
		service.runSoapRequest(16, params);
	}

	@Override
	public final void setAutoConnect(boolean autoconnect) {
		// isEnabled reads this same scan-card setting back.
		PreferenceStore.setScanCard(autoconnect);
	}

    @Override
	public final void setNotifications(boolean notify) {
		// isAvailable reads this scan-media setting back.
		PreferenceStore.setScanMedia(notify);
	}

	@Override
	public final void startSignatureUpdate(FeedbackListener feedbackListener) {
		if (feedbackListener != null)
			service.feedbackListeners.register(feedbackListener);
		// A null listener only skips registration; the signature update still starts on the
		// service handler.
		ScanController.start2(service, service.handler);
	}

	@Override
	public final void registerFeedbackListener(FeedbackListener feedbackListener) {
		if (feedbackListener != null)
			service.feedbackListeners.register(feedbackListener);
	}

	@Override
	public final void connectWithProfileAndFlags(ScanListener scanListener,
                                              int scanType) {
		if (scanListener != null)
			service.scanListeners.register(scanListener);
		// Type 4 scans from "/", 3 scans external storage, 5 scans prohibited apps; any other type
		// only registers the listener.
		switch (scanType) {
			case 4:
				if (PreferenceStore.isVirusguardEnabled()) {
					service.scanPath("/");
				}
				break;
			case 3:
				if (PreferenceStore.isVirusguardEnabled()) {
					String storagePath;
					// /mnt/extSdCard is used when hasFiles reports content there; otherwise
					// /sdcard.
					if (DeviceUtils.hasFiles("/mnt/extSdCard"))
						storagePath = "/mnt/extSdCard";
					else
						storagePath = "/sdcard";
					service.scanPath(storagePath);
				}
				break;
			case 5:
				// for prohibited app scan only
				if (PreferenceStore.isVirusguardEnabled() || service.getResources().getBoolean(R.bool.always_scan_prohibited_app)) {
					service.scanProhibitedApps("");
				}

				break;
			default:
				break;
		}
	}

	@Override
	public final void unregisterFeedbackListener(FeedbackListener feedbackListener) {
		if (feedbackListener != null)
			service.feedbackListeners.unregister(feedbackListener);
	}

	@Override
	public final void unregisterRegistrationListener(FeedbackListener feedbackListener) {
		if (feedbackListener != null)
			service.registrationListeners.unregister(feedbackListener);
	}

	@Override
	public final void requestPhoneValidation(FeedbackListener feedbackListener) {
		service.prepareRegistration();
		SmsObserver.register(service);
		service.registrationListeners.register(feedbackListener);
		// The failed flag is cleared before request 7; AutoRegistrationRunnable sets it back to
		// true when it restarts registration.
		PreferenceStore.setValidateFailed(false);
		service.runSoapRequest(7);
		service.keepAlive();
	}

	@Override
	public final void connectWithProfile(ScanListener scanListener) {
		if (scanListener != null)
			service.scanListeners.register(scanListener);
	}

	@Override
	public final void disconnectProfile(ScanListener scanListener) {
		if (scanListener != null)
			service.scanListeners.unregister(scanListener);
	}

	@Override
	public final void connectProfile(String scanSource,
                                           ScanListener scanListener) {
        if (scanListener != null)
            service.scanListeners.register(scanListener);
        // The listener is registered even with the virus guard off; only the scan is skipped.
        if (PreferenceStore.isVirusguardEnabled()) {
            service.scanPath(scanSource);
        }
	}

	@Override
	public final void unregisterBrListener(BRListener brListener) {
		if (brListener != null) {
			// Registers into exportListeners, the same list addBrListener fills.
			service.exportListeners.register(brListener);
		}
	}

	@Override
	public final boolean sendFeedback(FeedbackListener feedbackListener,
                                      String code, String username, String password) {
		service.registrationListeners.register(feedbackListener);
		Bundle params = new Bundle();
		params.putString("license", code);
		params.putString("user", username);
		params.putString("pass", password);
		// Request 4 receives the license, user and pass values, and the method returns true in
		// every case.
		service.runSoapRequest(4, params);
		return true;
	}

	@Override
	public final void submitFeedback(FeedbackListener feedbackListener,
                                     String url, String guid, String key) {
		service.registrationListeners.register(feedbackListener);
		Bundle params = new Bundle();
		params.putString("url", url);
		params.putString("saml", guid);
		params.putString("registrationId", key);
		// Passes url, saml and registrationId to request 5 without storing them, unlike
		// sendReport.
		service.runSoapRequest(5, params);
	}

	@Override
	public final void sendReport(FeedbackListener feedbackListener,
                                 String sms, String guid, String key) {
		service.prepareRegistration();
		SmsObserver.register(service);
		// The sms argument is stored as the IP-address preference and guid and key as SAML and
		// registration id; AutoRegistrationRunnable clears those two only when getRegType is true.
		PreferenceStore.setIpAddress(sms);
		PreferenceStore.setSamlRegistration(guid);
		PreferenceStore.enableRegType();
		PreferenceStore.setRegId(key);
		service.registrationListeners.register(feedbackListener);
		PreferenceStore.setValidateFailed(false);
		Bundle params = new Bundle();
		params.putString("saml", guid);
		params.putString("registrationId", key);
		service.runSoapRequest(8, params);
		service.keepAlive();
	}

    @Override
	public final void setRoaming(boolean autostart) {
		// isRunning reads this scan-file setting back.
		PreferenceStore.setScanFile(autostart);
	}

    @Override
	public final void setDebug(boolean logging) {
		// isBusy reads this scan-archive setting back.
		PreferenceStore.setScanArchive(logging);
	}

    @Override
	public final void setRealm(String origPassword) {
		PreferenceStore.setStoredOrigPassword(origPassword);
	}

	@Override
	public final String getVersion() {
		return PreferenceStore.getStoredMsisd();
	}

	@Override
	public final void setSecure(boolean secure) {
		// isConnecting reads this auto-malware setting back, while isSecure reports the separate
		// virus-guard setting.
		PreferenceStore.setAutoMalware(secure);
	}

	@Override
	public final boolean isSecure() {
		return PreferenceStore.isVirusguardEnabled();
	}

	@Override
	public final boolean isStarted() {
		// Negation of the license check: true exactly when checkLicense returns false.
		return (DeviceUtils.checkLicense(service) == false);
	}

	@Override
	public final boolean isAvailable() {
		return (PreferenceStore.isScanMedia() ? true : false);
	}

	@Override
	public final boolean isLoggedIn() {
		return (PreferenceStore.isMonitorEnabled() ? true : false);
	}

	@Override
	public final int getState() {
		return PreferenceStore.getAutoUpdatePeriod();
	}
    @Override
	public final void logout() {
	    ScanManager.cancelScan();
	}

    @Override
	public final int getMode() {
		return (PreferenceStore.getScanPeriod());
	}

	@Override
	public final boolean isEnabled() {
		return (PreferenceStore.isScanCard() ? true : false);
	}

	@Override
	public final boolean isRunning() {
		return (PreferenceStore.isScanFile() ? true : false);
	}

	@Override
	public final boolean isBusy() {
		return (PreferenceStore.isScanArchive() ? true : false);
	}

	@Override
	public final boolean isPaused() {
		return (PreferenceStore.isLogVoice() ? true : false);
	}

	@Override
	public final String getHost() {
		return PreferenceStore.getVgDbVersion();
	}

	@Override
	public final String getRegion() {
		return DeviceUtils.formatTimestamp(PreferenceStore.getLastScanDate());
	}

	@Override
	public final String getLastError() {
		return DeviceUtils.formatTimestamp(PreferenceStore.getLastUpdateDate());
	}

	@Override
	public final int getRetryCount() {
		// Virus count from ThreatDatabase; getPort returns the spyware count the same way.
		return ThreatDatabase.getVirusCount(service);
	}

	@Override
	public final boolean hasConnection() {
		// Inverted: true when the VG lock flag is off.
		return (PreferenceStore.isVgLock() ? false : true);
	}

	@Override
	public final int getPort() {
		return ThreatDatabase.getSpywareCount(service);
	}

	@Override
	public final String getLog() {
		return PreferenceStore.getDbVirusList();
	}

	@Override
	public final String getToken() {
		// Fixed file names, not read from preferences; getProfileName returns the other.
		return "AutoRemove.txt";
	}

	@Override
	public final String getProfileName() {
		return "JunosPulseActivityLog.txt";
	}

	@Override
	public final boolean isConnecting() {
		return PreferenceStore.isAutoMalware();
	}

	@Override
	public final void restore() {
		service.reportDetections();
	}

	@Override
	public final void clearCache() {
		// An IOException while deleting auto-remove logs is ignored; save does the same for
		// activity logs, so neither reports a failure.
		try {
			ActivityLog.deleteAutoRemoveLogs(service);
		} catch (IOException e) {
		}
	}

	@Override
	public final void save() {
		try {
			ActivityLog.deleteActivityLogs(service);
		} catch (IOException e) {
		}
	}
}

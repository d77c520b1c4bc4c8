package net.jalnero.junos.pulse.android.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;

import net.jalnero.junos.pulse.android.aidl.FeedbackListener;
import net.jalnero.junos.pulse.android.scan.ScanController;
import net.jalnero.junos.pulse.android.download.UpdateManager;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Update screen for any update initiated by the user.
 */
public class UpdateActivity extends RemoteServiceActivity
  implements OnClickListener
{
  /* Tags used to identify which button was clicked. */
  private static final int VIRUS_LIST_TAG = 1;
  /**
   * Stored as view tags and read back in onClick().
   */
  private static final int APP_UPDATE_TAG = 2;

  /* MIME type of APK files. */
  private static final String APK_MIME_TYPE =
    "application/vnd.android.package-archive";

  /* Receives and handles broadcast events specific to the update screen. */
  private UpdateResultReceiver updateReceiver = new UpdateResultReceiver(this);

  /* Set once the service is connected; commands issued before that are
   * deferred until then.
   */
  private boolean resumed = false;
  /**
   * Each pending flag records a press made before the service connected. onServiceConnected()
   * replays the command and clears the flag.
   */
  private boolean pendingAppCheck = false;
  private boolean pendingAppInstall = false;
  private boolean pendingVirusCheck = false;

  /* Whether or not the receiver is registered. */
  private boolean receiverRegistered = false;

  /* Whether or not an app install was started. */
  boolean appInstallStarted = false;

  /* Track whether the callback is registered with the service. */
  private boolean callbackRegistered = false;

  /* Whether a virus list update is in progress or not. */
  Object stateLock = new Object();
  /**
   * Read and written under stateLock by the click handler and the redraw code.
   */
  boolean virusUpdateInProgress = false;

  /* Callback to the service to show update status/progress. */
  FeedbackListener serviceCallback = new UpdateStatusCallback(this);

  /* Refreshes every section of the screen. */
  final void getPulseApplication() {
    // Order matters: updateProfileSection() may call finish(), but the other sections are still
    // drawn.
    updateHeader();
    updateProfileSection();
    updateAppSection();
  } /* getPulseApplication() */

  /* Sets the header capton for the screen. */
  private void updateHeader() {
    TextView titleView = (TextView)findViewById(R.id.header_title);
    titleView.setText(getString(R.string.update));
    titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.update_icon_small, 0, 0, 0);
  } /* updateHeader() */

  /* Updates the UI with virus list update status. */
  private void updateProfileSection() {
    /* Show profile button unless the application is disabled. */
    View v = findViewById(R.id.update_profile_layout);
    // finish() only schedules the close, so the rest of the refresh still runs. That is why the
    // method returns without touching the section's widgets.
    if (PreferenceStore.isApplicationEnabled() == false) {
      /* Application disabled: close the screen. */
      finish();

    } else {
      /* Handle Virus List update UI. */
      v.setVisibility(View.VISIBLE);
      Button button = (Button) findViewById(R.id.update_virus_list_button);
      button.setTag(VIRUS_LIST_TAG);
      button.setClickable(true);
      button.setOnClickListener(this);

      // The lock keeps virusUpdateInProgress steady while the section is redrawn. The
      // stop-requested view is drawn first and is then overwritten by the progress view, because
      // both branches run when the flag is set.
      synchronized (stateLock) {
        if (ScanController.isStopRequested() && virusUpdateInProgress) {
          showVirusUpdateInProgress();
        }

        /* Restore progress display as appropriate. */
        if (virusUpdateInProgress) {
          showVirusUpdateProgress();
        } else {
          showVirusUpdateIdle();
        }
      }
    }
  } /* updateProfileSection() */

  /* Message virus list update UI if one was in progress and stop was
   * requested.
   */
  private void showVirusUpdateInProgress() {
    ImageView icon = (ImageView)findViewById(R.id.update_virus_list_icon);
    TextView title = (TextView)findViewById(R.id.update_virus_list_text);
    TextView message = (TextView)findViewById(R.id.update_virus_list_desc);
    Button button = (Button)findViewById(R.id.update_virus_list_button);
    ProgressBar progress =
      (ProgressBar)findViewById(R.id.virus_update_progress);

    /* Set appearance based on current status. */
    if (PreferenceStore.isVirusguardVisible() == false) {
      /* Virus guard hidden. */
      icon.setImageResource(R.drawable.tick);
      title.setText(getString(R.string.update_virus_hidden));

    } else if (PreferenceStore.isVirusguardEnabled() == false) {
      /* Profile has AV disabled. */
      icon.setImageResource(R.drawable.tick);
      title.setText(getString(R.string.update_virus_disabled));

    } else if (PreferenceStore.getAutoUpdatePeriod() == 0) {
      /* No period given. */
      icon.setImageResource(R.drawable.alert_large);
      title.setText(getString(R.string.update_virus_disabled_text));

    } else if (DeviceUtils.isUpdateDue(this)) {
      /* Virus list needs updating. */
      icon.setImageResource(R.drawable.alert_large);
      title.setText(getString(R.string.update_virus_out_of_date_text));

    } else {
      /* Virus list is up to date. */
      icon.setImageResource(R.drawable.tick);
      title.setText(getString(R.string.update_virus_up_to_date_text));
    }

    /* Set details. */
    message.setText(getString(R.string.update_virus_update_cancel_desc));
    button.setText(getString(R.string.update_cancel));
    progress.setVisibility(View.VISIBLE);

  } /* showVirusUpdateInProgress() */


  /* Message virus list update UI if one is in progress. */
  private void showVirusUpdateProgress() {
    ImageView icon = (ImageView)findViewById(R.id.update_virus_list_icon);
    TextView title = (TextView)findViewById(R.id.update_virus_list_text);
    TextView message = (TextView)findViewById(R.id.update_virus_list_desc);
    Button button = (Button)findViewById(R.id.update_virus_list_button);
    ProgressBar progress =
      (ProgressBar)findViewById(R.id.virus_update_progress);

    /* Set appearance based on current status. */
    if (PreferenceStore.getAutoUpdatePeriod() == 0) {
      /* No period given. */
      icon.setImageResource(R.drawable.alert_large);
      title.setText(getString(R.string.update_virus_disabled_text));
      message.setText(getString(R.string.update_virus_update_progress_desc));

    } else if (DeviceUtils.isUpdateDue(this)) {
      /* Virus list needs updating. */
      icon.setImageResource(R.drawable.alert_large);
      title.setText(getString(R.string.update_virus_out_of_date_text));
      message.setText(getString(R.string.update_virus_update_progress_desc));

    } else {
      /* Virus list is up to date. */
      icon.setImageResource(R.drawable.tick);
      title.setText(getString(R.string.update_virus_up_to_date_text));
      message.setText(getString(R.string.update_virus_update_progress_desc));
    }

    /* Set details. */
    button.setText(getString(R.string.update_cancel));
    progress.setVisibility(View.VISIBLE);

  } /* showVirusUpdateProgress() */


  /* Message virus list update UI if there is no update in progress. */
  private void showVirusUpdateIdle() {
    ImageView icon = (ImageView)findViewById(R.id.update_virus_list_icon);
    TextView title = (TextView)findViewById(R.id.update_virus_list_text);
    TextView message = (TextView)findViewById(R.id.update_virus_list_desc);
    Button button = (Button)findViewById(R.id.update_virus_list_button);
    ProgressBar progress =
      (ProgressBar)findViewById(R.id.virus_update_progress);

    /* Set appearance based on current status. */
    if (PreferenceStore.isVirusguardVisible() == false) {
      /* Virus guard hidden. */
      icon.setImageResource(R.drawable.tick);
      title.setText(getString(R.string.update_virus_hidden));

    } else if (PreferenceStore.isVirusguardEnabled() == false) {
      /* Profile has AV disabled. */
      icon.setImageResource(R.drawable.tick);
      title.setText(getString(R.string.update_virus_disabled));

    } else if (PreferenceStore.getAutoUpdatePeriod() == 0) {
      /* No period given. */
      icon.setImageResource(R.drawable.alert_large);
      title.setText(getString(R.string.update_virus_disabled_text));

    } else if (DeviceUtils.isUpdateDue(this)) {
      /* Virus list needs updating. */
      icon.setImageResource(R.drawable.alert_large);
      title.setText(getString(R.string.update_virus_out_of_date_text));

    } else {
      /* Virus list is up to date. */
      icon.setImageResource(R.drawable.tick);
      title.setText(getString(R.string.update_virus_up_to_date_text));
    }

    /* Set details. */
    Calendar lastUpdate = PreferenceStore.getLastUpdateDate();
    // A hidden or disabled virus guard takes precedence over the last-update date, so the date is
    // shown only when the guard is active.
    if ((PreferenceStore.isVirusguardVisible() == false)
        || (PreferenceStore.isVirusguardEnabled() == false)) {
      message.setText(getString(R.string.update_check_for_profile_updates));

    } else if ((lastUpdate == null)
               || (DeviceUtils.millisSince(lastUpdate) < 0)) {
      /* Never updated. */
      message.setText(getString(R.string.update_virus_first_update_desc));

    } else {
      message.setText(getString(R.string.update_virus_last_update_desc_fmt,
                    DeviceUtils.formatTimeAgo(lastUpdate, this)));
    }

    button.setText(getString(R.string.update));
    progress.setVisibility(View.GONE);

  } /* showVirusUpdateIdle() */


  /* Updates the application update section. */
  private void updateAppSection() {
    View v = this.findViewById(R.id.update_application_layout);
    if (PreferenceStore.isInAppUpdating()) {
      v.setVisibility(View.VISIBLE);
      Button button = (Button) findViewById(R.id.update_app_button);
      button.setTag(APP_UPDATE_TAG);
      button.setClickable(true);
      button.setOnClickListener(this);

      /* Refresh details. */
      if (UpdateManager.isCheckRunning()
          || UpdateManager.isDownloading()) {
        /* Update in progress. */
        showAppUpdateProgress();

      } else {
        ImageView icon = (ImageView)findViewById(R.id.update_app_icon);
        TextView title = (TextView)findViewById(R.id.update_app_text);
        TextView message = (TextView)findViewById(R.id.update_app_desc);
        Button updateButton = (Button)findViewById(R.id.update_app_button);
        ProgressBar progress =
          (ProgressBar)findViewById(R.id.app_update_progress);

        /* Determine text details. */
        Calendar lastUpdate = PreferenceStore.getAppUpdateDate();
        String subtitle;
        // A missing or future check date shows the first-update text instead of a relative time.
        if ((lastUpdate == null)
            || (DeviceUtils.millisSince(lastUpdate) < 0)) {
          /* Never updated. */
          subtitle = getString(R.string.update_app_first_update_desc);

        } else {
          subtitle = getString(R.string.update_last_check_desc_fmt,
                               DeviceUtils.formatTimeAgo(lastUpdate, this));
        }
        
        // OVERDUE and any unlisted status share the same appearance and offer a check. Only
        // OUT_OF_DATE offers a direct update.
        switch (DeviceUtils.getAvUpdateStatus(this)) {
          case UP_TO_DATE: {
            icon.setImageResource(R.drawable.tick);
            title.setText(getString(R.string.update_app_up_to_date_text));
            message.setText(subtitle);
            updateButton.setText(R.string.update_check);
            break;
          }

          case OUT_OF_DATE: {
            icon.setImageResource(R.drawable.alert_large);
            title.setText(getString(R.string.update_app_out_of_date_text));
            message.setText(subtitle);
            updateButton.setText(R.string.update);
            break;
          }

          case OVERDUE: {
            icon.setImageResource(R.drawable.alert_large);
            title.setText(getString(R.string.update_app_overdue_text));
            message.setText(subtitle);
            updateButton.setText(R.string.update_check);
            break;
          }

          default: {
            icon.setImageResource(R.drawable.alert_large);
            title.setText(getString(R.string.update_app_overdue_text));
            message.setText(subtitle);
            updateButton.setText(R.string.update_check);
            break;
          }
        } /* switch status */

        progress.setVisibility(View.GONE);
      }

    } else {
      /* Application update section hidden. */
      v.setVisibility(View.GONE);
    }

  } /* updateAppSection() */


  /* Refresh UI with the status of any application update in progress
   * as indicated by conditions in UpdateManager.
   */
  private void showAppUpdateProgress() {
    ImageView icon = (ImageView)findViewById(R.id.update_app_icon);
    TextView title = (TextView)findViewById(R.id.update_app_text);
    TextView message = (TextView)findViewById(R.id.update_app_desc);
    Button updateButton = (Button)findViewById(R.id.update_app_button);
    ProgressBar progress =
      (ProgressBar)findViewById(R.id.app_update_progress);

    /* Determine current status.. */
    switch (DeviceUtils.getAvUpdateStatus(this)) {
      case UP_TO_DATE: {
        icon.setImageResource(R.drawable.tick);
        title.setText(getString(R.string.update_app_up_to_date_text));
        break;
      }

      case OUT_OF_DATE: {
        icon.setImageResource(R.drawable.alert_large);
        title.setText(getString(R.string.update_app_out_of_date_text));
        break;
      }

      default: {
        icon.setImageResource(R.drawable.alert_large);
        title.setText(getString(R.string.update_app_overdue_text));
        break;
      }
    } /* switch status */

    // A check and a download can't be told apart by the status switch, so the message is picked
    // from UpdateManager's own state.
    if (UpdateManager.isCheckRunning()) {
      message.setText(R.string.update_app_check_progress);
    } else {
      message.setText(R.string.update_app_download_progress);
    }
    updateButton.setText(R.string.update_cancel);
    progress.setVisibility(View.VISIBLE);

  } /* showAppUpdateProgress() */


  /* Shows the application update status when no update is running. */
  void updateAppStatus() {
    ImageView icon = (ImageView)findViewById(R.id.update_app_icon);
    TextView title = (TextView)findViewById(R.id.update_app_text);
    TextView message = (TextView)findViewById(R.id.update_app_desc);
    Button button = (Button)findViewById(R.id.update_app_button);
    ProgressBar progress =
      (ProgressBar)findViewById(R.id.app_update_progress);

    /* Determine text details. */
    Calendar lastUpdate = PreferenceStore.getAppUpdateDate();
    String subtitle;
    if ((lastUpdate == null)
        || (DeviceUtils.millisSince(lastUpdate) < 0)) {
      /* Never updated. */
      subtitle = getString(R.string.update_app_first_update_desc);

    } else {
      subtitle = getString(R.string.update_last_check_desc_fmt,
                           DeviceUtils.formatTimeAgo(lastUpdate, this));
    }
    
    switch (DeviceUtils.getAvUpdateStatus(this)) {
      case UP_TO_DATE: {
        icon.setImageResource(R.drawable.tick);
        title.setText(getString(R.string.update_app_up_to_date_text));
        message.setText(subtitle);
        button.setText(R.string.update_check);
        break;
      }
  
      case OUT_OF_DATE: {
        icon.setImageResource(R.drawable.alert_large);
        title.setText(getString(R.string.update_app_out_of_date_text));
        message.setText(subtitle);
        button.setText(R.string.update);
        break;
      }
  
      case OVERDUE: {
        icon.setImageResource(R.drawable.alert_large);
        title.setText(getString(R.string.update_app_overdue_text));
        message.setText(subtitle);
        button.setText(R.string.update_check);
        break;
      }
  
      default: {
        icon.setImageResource(R.drawable.alert_large);
        title.setText(getString(R.string.update_app_overdue_text));
        message.setText(subtitle);
        button.setText(R.string.update_check);
        break;
      }

    } /* switch status */

    progress.setVisibility(View.GONE);
    
  } /* updateAppStatus() */


  /* Asks the service to start a virus list update. */
  private void startVirusUpdate() {
    try {
      // The flag is set only after the remote call returns. If the call throws, the screen stays
      // idle and a toast reports the error.
      controller.startSignatureUpdate(null);
      virusUpdateInProgress = true;
      showVirusUpdateProgress();

    } catch (RemoteException e) {
      showExceptionToast(e, this);
    }
  } /* startVirusUpdate() */


  /* Cancels a running virus list update, or shows the idle state. */
  void refreshVirusUpdate() {
    // Callers already hold stateLock. The lock is re-entrant, so entering it again here is
    // harmless.
    try {
      synchronized (stateLock) {
        /* Restore progress display as appropriate. */
        if (virusUpdateInProgress) {
          // The flag is left set after cancelling. It is cleared elsewhere once the service
          // reports the update has ended, and meanwhile the cancel message is shown.
          controller.start3();
          showVirusUpdateInProgress();
        } else {
          showVirusUpdateIdle();
        }
      }

    } catch (RemoteException e) {
      showExceptionToast(e, this);
    }
  } /* refreshVirusUpdate() */


  /* Asks the service to download the application update from its known address (the install). */
  final void startAppUpdateCheck() {
    try {
      controller.reconnect();
      showAppUpdateProgress();

    } catch (RemoteException e) {
      showExceptionToast(e, this);
    }
  } /* startAppUpdateCheck() */


  /* Asks the service to check for an application update, the start of an install. */
  private void startAppInstall() {
    try {
      // appInstallStarted is set only if the service accepted the request without a
      // RemoteException.
      controller.connect();
      appInstallStarted = true;

      /* Update the update UI to show something is in progress. */
      showAppUpdateProgress();

    } catch (RemoteException e) {
      showExceptionToast(e, this);
    }
  } /* startAppInstall() */


  /* Called to cancel any application update progress. */
  private void cancelAppOperation() {
    // Only one operation is cancelled per call, and a check is preferred over a download. If
    // neither is running, nothing is sent.
    try {
      if (UpdateManager.isCheckRunning()) {
        controller.pause();

      } else if (UpdateManager.isDownloading()) {
        controller.resume();
      }

    } catch (RemoteException e) {
      showExceptionToast(e, this);
    }
  } /* cancelAppOperation() */


  /* Actions to perform once the service is attached to the UI. */
  @Override
  protected final void onServiceConnected() {
    super.onServiceConnected();
    // Set before replaying deferred commands so that they, and later clicks, talk to the service
    // directly.
    resumed = true;

    /* Attach callback for status information from service. */
    if (callbackRegistered == false) {
      try {
        controller.registerFeedbackListener(serviceCallback);

      } catch (RemoteException e) {
        showExceptionToast(e, this);
      }
      // Set even when registration threw, so no retry is made on a later connection.
      callbackRegistered = true;
    }

    /* Resume any command deferred because we were detached. */
    if (pendingAppCheck) {
      startAppInstall();
      pendingAppCheck = false;
    }
    if (pendingAppInstall) {
      startAppUpdateCheck();
      pendingAppInstall = false;
    }
    if (pendingVirusCheck) {
      startVirusUpdate();
      pendingVirusCheck = false;
    }
  } /* onServiceConnected() */


  /* Handles clicks to the UI buttons exposed on this screen. */
  @Override
  public void onClick(View v) {
    // Every clickable button on this screen gets an Integer tag before its listener is set, so the
    // cast only holds for views configured in updateProfileSection() or updateAppSection(). A view
    // with no tag would give null and fail on unboxing.
    switch ((Integer)v.getTag()) {
      case APP_UPDATE_TAG: {
        // A running check or download takes priority. A second press while either is active
        // cancels it rather than starting another operation.
        if (UpdateManager.isCheckRunning()
            || UpdateManager.isDownloading()) {
          /* Cancel the current operation. */
          cancelAppOperation();

        } else if (PreferenceStore.hasAppUpdateUrl()) {
          if (resumed) {
            startAppUpdateCheck();
          } else {
            pendingAppInstall = true;
          }
  
        } else if (resumed) {
          /* Start a new app install. */
          startAppInstall();
  
        } else {
          /* Detached: delay the operation. */
          pendingAppCheck = true;
        }
        break;
      }

      case VIRUS_LIST_TAG: {
        /* Virus list clicked. */
        synchronized (stateLock) {
          // The flag is read under stateLock so a click can't race the service callback that
          // clears it when an update ends.
          if (virusUpdateInProgress) {
            /* A virus list update was in progress. */
            refreshVirusUpdate();

          } else if (resumed) {
            /* Start a virus list update. */
            startVirusUpdate();
  
          } else {
            /* Detached: delay the operation. */
            pendingVirusCheck = true;
          }
        }
        break;
      }

      default: {
        break;
      }
    } /* switch */

  } /* onClick() */

  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The receivers are registered here and removed in onDestroy(), so they stay active while the
    // activity is paused.
    super.onCreate(savedInstanceState);

    /* Setup the view for later manipulation. */
    setContentView(R.layout.update_layout);

    /* Register filters for important events occurring reflected in this
     * UI.
     */
    IntentFilter checkIntent =
      new IntentFilter("net.jalnero.junos.pulse.android.ui.APP_UPDATE_CHECK");
    IntentFilter installIntent =
      new IntentFilter("net.jalnero.junos.pulse.android.ui.APP_INSTALL_GET");
    registerReceiver(updateReceiver, checkIntent);
    registerReceiver(updateReceiver, installIntent);
    // Set right after registering so onDestroy() never unregisters a receiver that was never
    // registered, which would throw.
    receiverRegistered = true;

    /* Show a virus list update in progress if one is running. */
    virusUpdateInProgress = ScanController.isRunning();

  } /* onCreate() */

  /**
   * Teardown is the reverse of onCreate() and onServiceConnected().
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    /* Unregister the broadcast receiver. */
    if (receiverRegistered) {
      unregisterReceiver(this.updateReceiver);
    }

    /* Remove the callback if attached. */
    if (callbackRegistered) {
      // The listener is removed only if the service connected at least once, since controller is
      // only known to be usable after that.
      if (resumed) {
        try {
          controller.unregisterRegistrationListener(serviceCallback);

        } catch (RemoteException e) {
          showExceptionToast(e, this);
        }
      }
    }

  } /* onDestroy() */

  /* Refresh the UI in response to the view being loaded. */
  @Override
  protected void onResume() {
    // Redrawing on every resume picks up preference and update changes made while the screen was
    // hidden.
    super.onResume();

    /* Refresh UI. */
    getPulseApplication();
  } /* onResume() */

} /* class UpdateActivity() */

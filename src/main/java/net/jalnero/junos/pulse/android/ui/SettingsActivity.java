/*
 * Builds the settings screen, hides or shows its sections from PreferenceStore flags, and shows
 * the state of the virus signatures with a button to update them. onCreate inflates the layout and
 * binds the status views through initViews, and each onResume rebuilds visibility and status. A
 * signature update goes through the inherited controller, so a click that arrives before
 * onServiceConnected is saved in updatePending and started there. onServiceConnected also
 * registers statusListener once, and onDestroy unregisters it only if the service connected.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;

import net.jalnero.junos.pulse.android.aidl.FeedbackListener;
import net.jalnero.junos.pulse.android.download.UpdateManager;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class SettingsActivity extends RemoteServiceActivity
{
	/**
	 * Set after the first registration attempt in onServiceConnected, even when that attempt
	 * threw, so a later reconnect does not register again; onDestroy checks it before
	 * unregistering.
	 */
	private boolean listenerRegistered = false;
	/**
	 * Records an update click made before the service connected; onServiceConnected starts the
	 * update and clears it.
	 */
	private boolean updatePending = false;
	/**
	 * Becomes true in onServiceConnected; until then onUpdateClicked defers to updatePending
	 * instead of calling the controller.
	 */
	private boolean started = false;
	
	/**
	 * Held by onUpdateClicked so the check of updateInProgress and the start or deferral that
	 * follows happen as one step.
	 */
	Object updateLock = new Object();
	
	/**
	 * Must run after setContentView; the four update views cached here are used by
	 * applyVirusStatus and showVirusUpdateProgress on every resume.
	 */
	private void initViews()
	{
		// set the header title
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText(getString(R.string.scan_settings));
		headerTitle.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.security_settings_icon_small, 0, 0, 0);

		// The header icon is shown only when this resource flag is true; otherwise it keeps the
		// visibility set in the layout.
		if (getResources().getBoolean(R.bool.detections_homescreen))
		{
			ImageView headerImage = (ImageView) findViewById(R.id.header_icon);
			headerImage.setVisibility(View.VISIBLE);
		}

		// for update UI
		updateVirusListIcon = (ImageView) findViewById(R.id.update_virus_list_icon);
		updateVirusListText = (TextView) findViewById(R.id.update_virus_list_text);					
		updateVirusListDesc = (TextView) findViewById(R.id.update_virus_list_desc);
		virusUpdateProgress = (ProgressBar) findViewById(R.id.virus_update_progress);
	}

	
	/**
	 * Called on every resume, and later rules override earlier ones, so the UI mode checks at the
	 * end win over the branches above.
	 */
	final void updateSectionVisibility()
	{
		// Set the visibility of the update sections
		if (!PreferenceStore.isVirusguardVisible())
		{
			findViewById(R.id.settings_update).setVisibility(View.GONE);
			findViewById(R.id.settings_update2).setVisibility(View.GONE);
		}
		else
		{
			if (!PreferenceStore.isInAppUpdating())
			{
				findViewById(R.id.settings_update).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.settings_update2).setVisibility(View.GONE);
			}
		}		

		// Set the visibility of the security section
		Button appUpdateButton = (Button) findViewById(R.id.app_update_button);		
		Button avSettingsButton = (Button) findViewById(R.id.av_settings_button);
		View updateSection = findViewById(R.id.security_section);
		// The AV settings button needs virusguard both visible and enabled, while the app update
		// button only needs it visible.
		if (PreferenceStore.isVirusguardVisible())
		{
			updateSection.setVisibility(View.VISIBLE);			
			appUpdateButton.setEnabled(true);
			avSettingsButton.setEnabled(PreferenceStore.isVirusguardEnabled());			
		}
		else
		{
			updateSection.setVisibility(View.GONE);
			appUpdateButton.setEnabled(false);
			avSettingsButton.setEnabled(false);			
		}
		
		LinearLayout tokenMgmtLayout = (LinearLayout) findViewById(R.id.soft_token_mgm_layout);
		tokenMgmtLayout.setVisibility(View.VISIBLE); 

		// Set the visibility of uninstall settings
		View uninstallLayout = findViewById(R.id.uninstall_layout);
		if (PreferenceStore.isUninstall())
			uninstallLayout.setVisibility(View.VISIBLE);
		else
			uninstallLayout.setVisibility(View.GONE);
		
	    LinearLayout certToKeyChainLayout = (LinearLayout) findViewById(R.id.add_cert_to_key_chain);
		// Installing a certificate into the KeyChain is offered only from API level 14 up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			certToKeyChainLayout.setVisibility(View.GONE);
		else
		{
			certToKeyChainLayout.setVisibility(View.VISIBLE);
			Button btn = (Button)certToKeyChainLayout.findViewById(R.id.add_cert_to_key_chain_button);
			btn.setOnClickListener(new InstallCertificateClickListener(this));
		}
		// removal modes 1 and 2 hide token management and certificate install
		if(PreferenceStore.getUiMode() == 1|| PreferenceStore.getUiMode() == 2)
		{
			// This runs after the API level branch, so it hides the certificate layout even when
			// that branch just showed it.
			tokenMgmtLayout.setVisibility(View.GONE);
			certToKeyChainLayout.setVisibility(View.GONE);		 
		}
		// removal mode 2 also hides the update and uninstall sections
		if(PreferenceStore.getUiMode() == 2)
		{
			findViewById(R.id.settings_update).setVisibility(View.GONE);
			findViewById(R.id.settings_update2).setVisibility(View.GONE);
			uninstallLayout.setVisibility(View.GONE);
		}
	}
	
	ImageView updateVirusListIcon;
	TextView updateVirusListText;					
	TextView updateVirusListDesc;
	ProgressBar virusUpdateProgress;
	
	/**
	 * Visibility is rebuilt before the status, because preferences may have changed while another
	 * screen was on top.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reset content based on visibility
		updateSectionVisibility();
		
		// Refresh anti-virus update status
		refreshVirusStatus();
	}
	
	public void onAvClicked(View view)
	{
		Intent intent = new Intent(this, SecuritySettingsActivity.class);
		startActivity(intent);
	}

	public void onTokenManagementClicked(View view)
	{
		Intent intent = new Intent(this, SoftTokenManagementActivity.class);      
		startActivity(intent);
	}

	/**
	 * With the warning preference on, the user goes to a confirmation screen; without it, device
	 * admin is turned off first, since Android will not uninstall an active device administrator,
	 * and then the system app settings page for this package opens.
	 */
	public void onUninstallClicked(View view)
	{
		if (PreferenceStore.isUninstallWarning())
		{
			Intent intent = new Intent(this, UninstallConfirmationActivity.class);
			startActivity(intent);
		}
		else
		{
			// Deactivate device admin
			DeviceUtils.deactivateAdmin(getApplicationContext());
	
			startActivity(DeviceUtils.buildAppSettingsIntent(getPackageName()));
		}
	}

	public void onSupportClicked(View view)
	{
		Intent intent = new Intent(this, SupportInfoActivity.class);      
		startActivity(intent);
	}
	
    public void onTitleBarUpClicked(View view)
    {
    	finish();
    }
    
	/**
	 * The view tag must be a numeric string: "0" opens UpdateActivity, "1" starts a signature
	 * update, and other numbers do nothing; a null or non-numeric tag makes parseInt throw
	 * NumberFormatException.
	 */
	public void onUpdateClicked(View view)
	{
		String viewTag = (String) view.getTag();
		switch (Integer.parseInt(viewTag))
		{
		case 0: 
			startActivity(new Intent(this, UpdateActivity.class));
			break;
			
		case 1: 			
			// launch virus update.   Or show an alert.
			if (DeviceUtils.isNetworkConnected(this))
			{
				synchronized (updateLock) {				
					// While an update is in progress further clicks are ignored; before the
					// service connects the request is only remembered.
					if (!updateInProgress)
					{
						if (started)
							startVirusUpdate();
						else
							updatePending = true;
					}
				}
			}
			else
			{
				// With no connection a dialog activity explains this instead of trying the update.
				Intent noNetworkIntent = new Intent(this, UpdateDialogActivity.class);
				noNetworkIntent.putExtra("title", getString(R.string.string_update_no_connection));
				noNetworkIntent.putExtra("mode", 0);
				startActivity(noNetworkIntent);				
			}			
		}
	}
	
	/**
	 * Task which actually launches the update
	 */
	private void startVirusUpdate()
	{
		// The flag is set and progress shown only if the remote call returns; on RemoteException a
		// toast shows and updateInProgress stays false, so the user can click again.
		try {
			controller.startSignatureUpdate(null);
			updateInProgress = true;
			showVirusUpdateProgress();
		} catch (RemoteException e) {
			showExceptionToast(e, this);
		}
	}
	
	/**
	 * Set true when startVirusUpdate succeeds and checked under updateLock; it is package-visible,
	 * so other classes in the package can reach it.
	 */
	boolean updateInProgress = false;
    /**
     * Created with this activity, registered with the controller on service connection and
     * unregistered in onDestroy.
     */
    FeedbackListener statusListener = new SettingsCallback(this);

	/**
	 * Swaps the progress bar for the icon and takes the first matching case: hidden, disabled, no
	 * signatures, up to date, otherwise out of date. For example, a visible and enabled guard with
	 * signatures but a null last update date falls through to out of date.
	 */
	private void applyVirusStatus()
	{
		virusUpdateProgress.setVisibility(View.GONE);
		updateVirusListIcon.setVisibility(View.VISIBLE);			
		Calendar lastUpdate = PreferenceStore.getLastUpdateDate();
		                    
		if (!PreferenceStore.isVirusguardVisible())
		{
			updateVirusListIcon.setImageResource(R.drawable.tick);
			updateVirusListText.setText(getString(R.string.update_virus_hidden));
			updateVirusListDesc.setText(getString(R.string.update_check_for_profile_updates));			
		}
		else if (!PreferenceStore.isVirusguardEnabled())
		{
			updateVirusListIcon.setImageResource(R.drawable.tick);
			updateVirusListText.setText(getString(R.string.update_virus_disabled));
			updateVirusListDesc.setText(getString(R.string.update_check_for_profile_updates));
		} else if (!PreferenceStore.hasVirusSignatures())
		{
			updateVirusListIcon.setImageResource(R.drawable.alert_large);
			updateVirusListText.setText(getString(R.string.update_virus_disabled_text));
			updateVirusListDesc.setText(getString(R.string.update_virus_first_update_desc));
		} 
		else if (lastUpdate != null && !DeviceUtils.isUpdateDue(this))
		{
			updateVirusListIcon.setImageResource(R.drawable.tick);
			updateVirusListText.setText(getString(R.string.update_virus_up_to_date_text));
			// The last update date is shown with its year.
			updateVirusListDesc.setText(getString(R.string.update_virus_last_update_desc_static,
					DateUtils.formatDateTime(this,
							lastUpdate.getTimeInMillis(),
							DateUtils.FORMAT_SHOW_YEAR)));
		}
		else
		{
			updateVirusListIcon.setImageResource(R.drawable.alert_large);
			updateVirusListText.setText(getString(R.string.update_virus_out_of_date_text));
			updateVirusListDesc.setText(getString(R.string.update_virus_first_update_desc));
		}		
	}
	
	/**
	 * Refresh the anti-virus status
	 */
	final void refreshVirusStatus()
	{
		// While UpdateManager reports a running check the progress view is kept, so a resume
		// during an update does not replace it with static status.
		if (UpdateManager.isCheckRunning())
			showVirusUpdateProgress();
		else
			applyVirusStatus();
	}

	/**
	 * Show update progress bar
	 */
	private void showVirusUpdateProgress()
	{
		// The icon is hidden behind the progress bar, and its resource is only changed while
		// hidden; the title reflects signature presence and whether an update is due, and the
		// description always says an update is running.
		virusUpdateProgress.setVisibility(View.VISIBLE);
		updateVirusListIcon.setVisibility(View.GONE);
		if (!PreferenceStore.hasVirusSignatures())
		{
			updateVirusListIcon.setImageResource(R.drawable.alert_large);
			updateVirusListText.setText(getString(R.string.update_virus_disabled_text));
			updateVirusListDesc.setText(getString(R.string.update_virus_update_progress_desc));
		}
		else
		{
			if (DeviceUtils.isUpdateDue(this))
			{
				updateVirusListIcon.setImageResource(R.drawable.alert_large);
				updateVirusListText.setText(getString(R.string.update_virus_out_of_date_text));
				updateVirusListDesc.setText(getString(R.string.update_virus_update_progress_desc));							
			}
			else
			{
				updateVirusListIcon.setImageResource(R.drawable.tick);
				updateVirusListText.setText(getString(R.string.update_virus_up_to_date_text));
				updateVirusListDesc.setText(getString(R.string.update_virus_update_progress_desc));
			}			
		}
		
	}
	
	@Override
	protected final void onServiceConnected()
	{
		// The parent class is set up first; then the listener is registered before any pending
		// update starts, so it is already in place when that update begins.
		super.onServiceConnected();

		started = true;
		
		if (!listenerRegistered)
		{
		    try {
				controller.registerFeedbackListener(statusListener);
			} catch (RemoteException e) {
				showExceptionToast(e, this);
			}
		    listenerRegistered = true;			
		}		
		
		if (updatePending)
		{
			startVirusUpdate();
			// Cleared after the start attempt, whether or not that attempt succeeded.
			updatePending = false;
		}
	}
		


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout must be inflated before initViews looks up its views.
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.settings_layout);
		
		initViews();
	}
	
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();

    	// started means the service connected, so the controller was used to register; both flags
    	// must hold before unregistering.
    	if (listenerRegistered && started)
    	{
		    try {
				controller.unregisterFeedbackListener(statusListener);
			} catch (RemoteException e) {
				showExceptionToast(e, this);
			}    		
    	}
    	
    }

}

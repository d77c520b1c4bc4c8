/*
 * Backup screen. It shows the stored contact and event counts, a backup button whose label carries
 * the time since the last backup, and a prompt for a restore code. The label is rescheduled
 * through refreshRunnable on handler: every minute for the first hour after a backup, hourly up to
 * a day, and not after that. onPause drops the pending refresh, and onResume recomputes the counts
 * and schedules again. UI mode 2 closes the screen in both onCreate and onResume.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class BackupAndRestoreActivity extends Activity {
	/**
	 * This is created with the activity on the main thread, so posted runnables run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * It is posted by updateBackupButton and removed in onPause.
	 */
	private Runnable refreshRunnable = new BackupRestoreRunnable(this);

	private void setupViews() { 
		TextView headerTitle = (TextView)findViewById(R.id.header_title);
		headerTitle.setText(getString(R.string.br_backup));
		headerTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.backup_icon_small,0,0,0);
		
		final String dashboardUrl = this.getString(R.string.dashboard_url);

        final String supportNumber = this.getString(R.string.support_phone);
        // The details text is replaced only when both resources are non-empty; otherwise the
        // layout's own text stays.
        if (!TextUtils.isEmpty(dashboardUrl) && !TextUtils.isEmpty(supportNumber)){
		    TextView detailsTextView = (TextView)findViewById(R.id.backup_restore_text);
		    detailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		    // Html.fromHtml, together with LinkMovementMethod set above, makes links in the
		    // message tappable.
		    detailsTextView.setText(
				    Html.fromHtml(this.getString (R.string.backup_restore_msg_2, dashboardUrl, supportNumber)));
        }

		Button backupButton = (Button)findViewById(R.id.backup_button);
		backupButton.setOnClickListener(new BackupButtonClickListener(this));
	}
	
	private void updateCounts() {		
		// Contacts count
		TextView backupContactsCount = (TextView)findViewById(R.id.backup_contact_count);
		backupContactsCount.setText(String.valueOf(PreferenceStore.getContactsCount()));
		
		// Calendar count
		TextView backupCalendarCount = (TextView)findViewById(R.id.backup_calendar_count);
		backupCalendarCount.setText(String.valueOf(PreferenceStore.getEventsCount()));
		
		updateBackupButton();
	}
	
	final void updateBackupButton() {
		Button backupButton = (Button)findViewById(R.id.backup_button);
        Calendar backupCal = PreferenceStore.getLastBackupDate();
        // A null date or a zero time means no backup has been made, which selects the fallback
        // label.
        if(backupCal != null && backupCal.getTimeInMillis() > 0){
	        String lastBackupTime;
	        lastBackupTime = getString(R.string.br_backup_button,
	        		getString(R.string.br_last_backup, DeviceUtils.formatTimeAgo(backupCal, getApplicationContext()))
	        		);
	        
	        backupButton.setText(lastBackupTime, TextView.BufferType.SPANNABLE);
	        long diff = System.currentTimeMillis() - backupCal.getTimeInMillis();
	        // This converts to whole minutes. A backup 90 minutes ago gives diff 90 and an hourly
	        // refresh; 2000 minutes exceeds 1440, so no refresh is scheduled.
	        diff = diff / 60000;
	        // Update last backup time every minute if diff < 60 minutes
	        if(diff < 60){
	        	// Removing before posting keeps at most one pending refresh across repeated calls.
	        	handler.removeCallbacks(refreshRunnable);
	        	handler.postDelayed(refreshRunnable, 60000);
	        }
	        // If diff is >= 60 minutes && <= 24 hours then update after an hour
	        else if (diff >= 60 && diff <= 24 * 60){
	        	handler.removeCallbacks(refreshRunnable);
	        	handler.postDelayed(refreshRunnable, 3600000);
	        }
        }
        else {
        	backupButton.setText(getString(R.string.br_backup_button,
                getString(R.string.br_backup_data_msg)), TextView.BufferType.SPANNABLE);
        }
        
        // The cast holds because both setText calls use BufferType.SPANNABLE. The label must
        // contain a newline: the second line, from the newline to the end, gets the TimeCount
        // style.
        Spannable deviceText = (Spannable) backupButton.getText();
		String tempString = deviceText.toString();
		int start = tempString.indexOf("\n");
		int end = deviceText.length();

		deviceText.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance_TimeCount), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/** Asks for the restore code that the server gave for a backup, then restores it. */
	public void onRestoreClicked(View view) {
		// The entered code is trimmed and passed on even when it is empty.
		final EditText code = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.br_restore).setView(code)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(BackupAndRestoreActivity.this, BackupProgress.class)
								.putExtra("restoreCode", code.getText().toString().trim()));
					}
				}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(PreferenceStore.getUiMode() == 2){
			// finish() only schedules the close, so the layout below is still set up.
			finish();
		}
		setContentView(R.layout.backup_and_restore_layout);
        setupViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // This stops label refreshes while the screen is not visible.
        handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(PreferenceStore.getUiMode() == 2)
	    {
	       finish();
	    }
        // updateCounts also calls updateBackupButton, which restarts the refresh schedule.
        updateCounts();
	}
}

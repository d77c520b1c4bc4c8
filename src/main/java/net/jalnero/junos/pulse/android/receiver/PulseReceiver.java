/*
 * Dispatches the app's own broadcast actions by action string. Scheduled update actions become
 * numeric task codes passed to ServiceStarterThread, one new thread per task. The rest are handled
 * inline: raising the music volume, stopping the alarm, opening the email popup, clearing a
 * detection reminder and resetting the auto-lock time. Strings that match no branch are ignored.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.ui.EASPopupActivity;
import net.jalnero.junos.pulse.android.ui.PulseNotificationActivity;
import net.jalnero.junos.pulse.android.util.AlarmSoundManager;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

public class PulseReceiver  extends BroadcastReceiver
{	
	
	/**
	 * Acts only when the music stream is below its maximum; it then sets the ringer mode to normal
	 * and raises STREAM_MUSIC, not the ring stream, to the maximum with the volume UI shown.
	 */
	private static void setRingerToMaxVolume(Context context){
		 int streamMaxVolume;
		 AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		 streamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		 
		 if(audio.getStreamVolume(AudioManager.STREAM_MUSIC)
					!= streamMaxVolume)
			{
				// set ringer mode
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				
				// set ringer level
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, 
					audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
					AudioManager.FLAG_SHOW_UI);
			}
	}
	 
	 /**
	  * Each call starts its own thread, so two calls for one broadcast run with no order between
	  * them.
	  */
	 private void startTask(final Context context, final int task) {
		  
		  ServiceStarterThread t = new ServiceStarterThread(this,context,task);
		  
		  t.start();
	  }
	 
		/**
		 * This is called whenever one of the scheduled or notification
		 * actions is broadcast, and dispatches it.
		 */
		@Override
		public void onReceive( Context context,Intent intent ) {
			
			//get the action from intent
			String action = intent.getAction();
			if(action.equals("GPSUpdate")) {
				
				AppLog.logDebug("auto update gps receiver called:");
				startTask(context,10 );
				
			} else if(action.equals("AutoUpdate")) {
				
				AppLog.logDebug("auto update profile receiver called:" );
				startTask(context,12 );
				// The app-list task is added only when both monitoring and app-list retrieval are
				// enabled; otherwise AutoUpdate starts task 12 alone.
				if(PreferenceStore.isMonitorEnabled() && PreferenceStore.isRetrieveAppList()) {
					AppLog.logDebug( "invoking retrieve app list" );
					startTask(context,20 );
				}
			} else if (action.equals("ScanUpdate")) {
				
				AppLog.logDebug("auto update scan receiver called:" );
				startTask(context,53);
			} else if (action.equals("MalwareUpdate")) {				
				
				AppLog.logDebug("auto update malware receiver called:" );
				startTask(context,14);
			} else if(action.equals("reportURLUpdate")) {
				
				startTask(context,47);
				
			}else if (action.equals("VolumeChange")){
				
				// Same check and volume change as setRingerToMaxVolume, written inline.
				AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int streamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				
				if (audio.getStreamVolume(AudioManager.STREAM_MUSIC)
						!= streamMaxVolume) {
					// set ringer mode
					audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

					// set ringer level
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
							AudioManager.FLAG_SHOW_UI);
				}				
			} else if (action.equals("AlarmDismiss")) {
				AlarmSoundManager.stopAlarm(context);
			} else if (action.equals("StartEmail")) {

				try {
					Intent popupIntent = new Intent(context, EASPopupActivity.class);

					// All extras of the incoming broadcast are carried over to the popup activity.
					popupIntent.putExtras(intent.getExtras());

					// A receiver's context is not an Activity, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(popupIntent);

					// The stored email address is cleared only after the popup starts; any failure
					// is logged with its message and the address is left as it was.
					PulseNotificationActivity.setEmailAddress(null);

				} catch (Exception e) {
					AppLog.logError2(e.getMessage());
				}
			} else if (action.equals("RemindMe")) {
				String name = intent.getStringExtra("itemName");
				// The type defaults to -1 when the extra is absent.
				int id = intent.getIntExtra("type", -1);
				
				ThreatDatabase.clearReminder(context, name, id);
				NotificationHelper.removePulseNotification(context, 0);
				NotificationHelper.sendDetectionsInfo(context);
				
				// Notify the list of reminders to update
				Intent updatelist = new Intent("net.jalnero.junos.pulse.android.DETECTIONREMINDERUPDATE");
				// After the reminder is cleared and notification 0 removed, this broadcast tells
				// the reminder list to refresh.
				context.sendBroadcast(updatelist);
			} else if (action.equals("resetAutoLockMs")) {
				AppLog.logDebug("onReceive calling resetAutoLockMs");
				DeviceLockManager.resetAutoLockMs(context);
			}
		}
}

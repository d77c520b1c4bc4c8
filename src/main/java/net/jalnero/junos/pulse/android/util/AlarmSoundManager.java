package net.jalnero.junos.pulse.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import net.jalnero.junos.pulse.android.receiver.PulseReceiver;

/**
 * All state is static, so only one alarm can sound per process.
 */
public final class AlarmSoundManager {

  private static AlarmManager alarmManager;
  private static PendingIntent alarmIntent;
  private static MediaPlayer player = null;
  private static AudioManager audioManager = null;
  private static int savedVolume = 0;
  private static int savedRingerMode = 0;

  public static void startAlarm(final Context context) {
    // The original volume and ringer mode are captured only on the first start. A repeated start
    // therefore cannot overwrite them with the forced maximum.
    if (audioManager == null) {
      audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      savedRingerMode = audioManager.getRingerMode();
    }

    if (player == null) {
      player = MediaPlayer.create(context, context.getResources().getIdentifier("alarm", "raw", context.getPackageName())); 
      player.setLooping(true);
    }

    // Forces normal ringer mode and maximum music volume only when playback begins. Calls made
    // while it is already playing leave the audio settings as they are.
    if (!player.isPlaying()) {
      audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      audioManager.setStreamVolume(
          AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
      player.start();
    }

    // Cancels any earlier repeating broadcast so that repeated starts leave just one schedule.
    if (alarmManager != null) {
      alarmManager.cancel(alarmIntent);
    }

    Intent alarmIntent = new Intent(context, PulseReceiver.class);
    alarmIntent.setAction("VolumeChange");
    AlarmSoundManager.alarmIntent =
        PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // Trigger the alarm every second
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
        0L, 1000L, AlarmSoundManager.alarmIntent);
    // Notification id 6 must match the id that stopAlarm removes.
    NotificationHelper.addPulseNotification(context, 6, 0);
  }

  public static void stopAlarm(Context context) {
    NotificationHelper.removePulseNotification(context, 6);
    // A null audioManager means no alarm was started, so there is nothing to restore. Only the
    // notification is removed.
    if (audioManager == null) {
      return;
    }
    if (alarmManager != null) {
      alarmManager.cancel(alarmIntent);
    }
    // Restores the values captured at the first start. Clearing audioManager afterwards lets the
    // next start capture fresh ones.
    audioManager.setRingerMode(savedRingerMode);
    audioManager.setStreamVolume(
        AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI);
    if (player.isPlaying()) {
      player.stop();
    }
    player.release();
    audioManager = null;
    player = null;
    savedVolume = 0;

  }
}

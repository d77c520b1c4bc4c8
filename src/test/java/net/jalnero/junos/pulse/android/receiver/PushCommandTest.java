package net.jalnero.junos.pulse.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.iam.InAppMessage;
import net.jalnero.junos.pulse.android.iam.InAppMessageDb;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.ui.IAMHistoryActivity;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 24 and 27: the push service delivers the management server's commands as its receive
 * broadcast: a lock with a key, an unlock, the scream alarm (dismissed from its notification), a
 * wipe and in-app messages (a form message shows its content and buttons); a message from another
 * sender is ignored, and so is a command while the app is unlicensed or its feature is off.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCommandTest {

    private Application app;
    private DevicePolicyManager dpm;

    @Before
    public void licensedDeviceAdmin() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true);
        PreferenceStore.setGcmSender("4711"); // the server's sender id, from its settings
        for (int feature = 0; feature < 3; feature++) { // lock, wipe and scream on, as the settings turn them on
            featureOn(feature, true);
        }
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, EDMAppAdmin.class));
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    private static void featureOn(int feature, boolean on) {
        if (feature == 0) {
            PreferenceStore.setAntiTheftLockVisible(true);
            PreferenceStore.setAntiTheftLockActive(on);
        } else if (feature == 1) {
            PreferenceStore.setAntiTheftWipeVisible(true);
            PreferenceStore.setAntiTheftWipeActive(on);
        } else {
            PreferenceStore.setAntiTheftScreamVisible(true);
            PreferenceStore.setAntiTheftScreamActive(on);
        }
    }

    private void push(String from, String command, String extraName, String extra) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("from", from).putExtra("command", command);
        if (extraName != null) {
            message.putExtra(extraName, extra);
        }
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockWithAKeyThenUnlock() {
        push("4711", "lock", "key", "8642");
        assertEquals("8642", shadowOf(dpm).getLastSetPassword());

        push("4711", "unlock", "key", "");
        assertEquals("", shadowOf(dpm).getLastSetPassword());
        assertFalse(PreferenceStore.isDeviceLock());

        push("9999", "lock", "key", "1111"); // not the server's sender
        assertEquals("", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void commandsWaitForTheLicenceAndTheirFeature() {
        PreferenceStore.setApplicationEnabled(false);
        push("4711", "lock", "key", "1357");
        assertNull(shadowOf(dpm).getLastSetPassword());

        PreferenceStore.setApplicationEnabled(true);
        featureOn(1, false); // wipe off in the server's settings
        push("4711", "wipe", null, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screamAlarmSoundsUntilDismissed() {
        // the device's media player knows the app's alarm sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.alarm), new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        push("4711", "alarm", null, null);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        app.sendBroadcast(new Intent("AlarmDismiss").setClass(app, PulseReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void wipeGoesThroughTheService() throws Exception {
        push("4711", "wipe", null, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RemoteService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(RemoteService.class, start).create().startCommand(0, 1);
        Gateway.until(() -> shadowOf(dpm).getWipeCalledTimes() > 0);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void inAppMessageLandsInTheHistory() {
        InAppMessageDb.clearAll(app);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "4711").putExtra("command", "iam").putExtra("message", "30|Patch your phone today")
                .putExtra("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        List<?> history = InAppMessageDb.getMessages(app);
        assertEquals(1, history.size());
        assertEquals("Patch your phone today", ((InAppMessage) history.get(0)).getMessage());

        // a form message: its HTML shows in the web view, and its link button opens the link
        InAppMessageDb.clearAll(app);
        java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
        app.sendBroadcast(new Intent(message).putExtra("message", "Update|0|"
                + base64.encodeToString("<b>Version 2 is out</b>".getBytes()) + "|3,Get it,"
                + base64.encodeToString("http://localhost/v2".getBytes()) + "|1,Later"));
        shadowOf(Looper.getMainLooper()).idle();
        IAMHistoryActivity messages = Robolectric.buildActivity(IAMHistoryActivity.class).setup().get();
        ListView list = messages.getListView();
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("<b>Version 2 is out</b>",
                shadowOf((WebView) form.findViewById(R.id.iam_webview)).getLastLoadData().data);
        Button later = (Button) form.findViewById(R.id.msg_right_button);
        assertEquals("Later", later.getText().toString());
        form.findViewById(R.id.msg_left_button).performClick();
        assertEquals("http://localhost/v2", shadowOf(messages).getNextStartedActivity().getDataString());
    }
}

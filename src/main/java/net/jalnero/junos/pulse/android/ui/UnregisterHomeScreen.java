/*
 * Registration status screen. onCreate binds to the remote service; once connected, an
 * UnregisterStatusCallback is registered as a feedback listener, and onPause unregisters it.
 * refreshView derives a state from the launching intent's extras, the stored reply error code,
 * network availability and stored registration settings. It then shows either the progress layout
 * or a dialog layout whose two buttons are relabelled and rewired for that state. The registered
 * state closes the screen, optionally opening DetectionsActivity first. retryAutoRegistration
 * resets the stored registration, broadcasts a retry and redraws.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.aidl.FeedbackListener;
import net.jalnero.junos.pulse.android.aidl.PulseService;
import net.jalnero.junos.pulse.android.receiver.AutoRegRetryReceiver;
import net.jalnero.junos.pulse.android.service.ConnectionListener;
import net.jalnero.junos.pulse.android.service.RemoteServiceConnection;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * This class is the entry activity for launching the Registration view. It is
 * shown when Pulse client is launched for the first time, or if the previous
 * registration attempt failed, or, the registration has expired.
 */
public class UnregisterHomeScreen extends Activity implements
		ConnectionListener {

	/**
	 * Private codes for the state field; within this class only their distinctness matters.
	 */
	private final int STATE_REGISTERED = 15;
	private final int STATE_REGISTERING = 16;
	private final int STATE_FAILED = 17;
	private final int STATE_EXPIRED = 18;
	private final int STATE_NO_NETWORK = 19;
	private final int STATE_AUTO_REGISTERING = 20;

	/** State of device registration */
	int state = -1;

	/**
	 * Created in onCreate; onConnected depends on it being set before the service connects.
	 */
	private RemoteServiceConnection connector = null;

	/**
	 * Null until onConnected and again after onDisconnected, so onPause checks it before calling
	 * the service.
	 */
	PulseService remoteRegistrar = null;
	Object lock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.unregister_home_screen);

		connector = new RemoteServiceConnection(getApplicationContext());

		// The listener is set before bind() so onConnected has a target when the connection is
		// reported.
		connector.setListener(UnregisterHomeScreen.this);

		connector.bind();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes refreshView read the new error, errCode and
		// autoRegister extras instead of the ones from the first launch.
		setIntent(intent);
		refreshView(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A failed unregister call is ignored and the pause continues.
		if (remoteRegistrar != null) {
			try {
				remoteRegistrar.unregisterRegistrationListener(serviceCallback);
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The state is recomputed on every resume unless it is already registered.
		refreshView(false);
	}

	/**
	 * Set the attributes of UI elements based on current device registration
	 * state.
	 */
	final void refreshView(boolean retry) {
		
		// Once state equals STATE_REGISTERED it is never recomputed. If none of the branches below
		// applies (connected, no retry, no auto URL, an expiration date stored, checkLicense
		// false), state keeps its previous value, and the initial -1 matches no switch case.
		if (state != STATE_REGISTERED) {

			int error = PreferenceStore.getMsgReplyErrorCode();
			// An error extra on the intent takes priority over the stored code: errCode 0x83 gives
			// expired, and any other value, including a missing one read as 0, gives failed.
			if (getIntent().getBooleanExtra("error", false)) {
				if (getIntent().getIntExtra("errCode", 0) == 0x83) {
					state = STATE_EXPIRED;
				} else {
					state = STATE_FAILED;
				}

			} else if (error == 0x83) {
				// With no error extra, a stored code of 0x83 gives expired, any other positive
				// code gives failed, and 0 or below falls through to the later checks.
				state = STATE_EXPIRED;

			} else if (error > 0) {
				state = STATE_FAILED;

			} else if (getIntent().getBooleanExtra("autoRegister", false)) {

				state = STATE_AUTO_REGISTERING;
				// This writes header_title_text, a different view from the header_title set after
				// the state checks.
				TextView headerText = (TextView) findViewById(R.id.header_title_text);
				headerText.setText(getString(R.string.autoregister_preparing));

			} else if (!DeviceUtils.isNetworkConnected(this)) {
				state = STATE_NO_NETWORK;

			} else if (retry
					|| (PreferenceStore.hasAutoRegistrationUrl() && !TextUtils
							.isEmpty(PreferenceStore.getWebRegistrationUrl()))) {
				// retry forces registering. Without it, both the auto-registration flag and a
				// non-empty web registration URL are needed.
				state = STATE_REGISTERING;

			} else if (PreferenceStore.getExpirationDate() == null) {
				// No stored expiration date counts as a failed registration.
				state = STATE_FAILED;

			} else if (DeviceUtils.checkLicense(getApplicationContext())) {
				// A false license check leaves state unchanged.
				state = STATE_EXPIRED;
			}
		}

		// Do UI updates
		TextView headerText = (TextView) findViewById(R.id.header_title);
		// header_title is reset on every call, whatever the state.
		headerText.setText(getString(R.string.registration_header));

		// With the flag set, the icon appears as its own view and the header text is hidden;
		// otherwise the icon is drawn left of the text.
		if (getResources().getBoolean(R.bool.detections_homescreen)) {
			ImageView headerIcon = (ImageView) findViewById(R.id.header_icon);
			headerIcon.setImageResource(R.drawable.registration_icon_small);
			headerIcon.setVisibility(View.VISIBLE);
			headerText.setVisibility(View.GONE);

		} else {

			headerText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.registration_icon_small, 0, 0, 0);
		}

		TextView dialogText = (TextView) findViewById(R.id.unregister_header);
		TextView deviceIdText = (TextView) findViewById(R.id.unregister_title_text);

		// leftButton refers to the view with id btn_right and rightButton to btn_left; the code
		// below goes by the variable names.
		Button rightButton = (Button) findViewById(R.id.btn_left);
		Button leftButton = (Button) findViewById(R.id.btn_right);

		View registeringLayout = findViewById(R.id.registering_layout);
		View dialogLayout = findViewById(R.id.unregister_layout);

		switch (state) {

		case STATE_REGISTERED:
			// CLEAR_TOP removes any activities above an existing DetectionsActivity; this screen
			// finishes either way.
			if (getResources().getBoolean(R.bool.detections_homescreen)) {
				Intent detectionsIntent = new Intent(this,
						DetectionsActivity.class);
				detectionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(detectionsIntent);
			}
			finish();
			break;

		case STATE_AUTO_REGISTERING:
		// No button changes are needed here; the progress layout is made visible after the switch.
		case STATE_REGISTERING:
			// Nothing to do
			break;

		case STATE_EXPIRED:
			// The flag chooses the trial-expired text with a single Google Play button, or the
			// registration-expired text with try-again and close buttons.
			if (getResources().getBoolean(R.bool.detections_homescreen)) {
				dialogText.setText(R.string.beta_trial_has_expired);
				deviceIdText.setText(R.string.beta_trial_expired_footer);
				leftButton.setText(R.string.google_play);
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setClickable(true);
				leftButton.setOnClickListener(new GooglePlayListener(
						(UnregisterHomeScreen) this));

				rightButton.setVisibility(View.INVISIBLE);
			} else {
				dialogText.setText(R.string.registration_expired);
				deviceIdText.setText(R.string.registration_expired_footer);
				leftButton.setText(R.string.try_again);
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setClickable(true);
				leftButton
						.setOnClickListener(new UnregisterRetryListener(
								(UnregisterHomeScreen) UnregisterHomeScreen.this));

				rightButton.setText(R.string.close);
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setClickable(true);
				rightButton
						.setOnClickListener(new UnregisterCancelListener(
								(UnregisterHomeScreen) UnregisterHomeScreen.this));
			}
			break;

		case STATE_FAILED:
			dialogText.setText(R.string.registration_failed);
			deviceIdText.setText(R.string.registration_failed_footer);
			leftButton.setText(R.string.try_again);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setClickable(true);

			// The failed state retries with UnregisterRefreshListener, while the expired state
			// uses UnregisterRetryListener.
			leftButton
					.setOnClickListener(new UnregisterRefreshListener(
							(UnregisterHomeScreen) UnregisterHomeScreen.this));

			rightButton.setText(R.string.close);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setClickable(true);

			rightButton
					.setOnClickListener(new UnregisterConfirmListener(
							(UnregisterHomeScreen) UnregisterHomeScreen.this));
			break;

		case STATE_NO_NETWORK:
			dialogText.setText(R.string.no_internet_connection);
			deviceIdText.setText(R.string.check_connection);
			leftButton.setText(R.string.try_again);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setClickable(true);

			leftButton
					.setOnClickListener(new UnregisterReloadListener(
							(UnregisterHomeScreen) UnregisterHomeScreen.this));

			// Only the text and listener change here; the button's visibility and clickability
			// keep their values from the layout or an earlier pass.
			rightButton.setText(R.string.settings);
			rightButton.setOnClickListener(new WirelessSettingsListener(
					(UnregisterHomeScreen) UnregisterHomeScreen.this));
			break;
		}

		// Registering shows only the progress layout, registered hides both layouts while the
		// screen finishes, and any other state, including -1, shows the dialog.
		if (state == STATE_REGISTERING || state == STATE_AUTO_REGISTERING) {

			registeringLayout.setVisibility(View.VISIBLE);
			dialogLayout.setVisibility(View.GONE);

		} else if (state == STATE_REGISTERED) {

			registeringLayout.setVisibility(View.GONE);
			dialogLayout.setVisibility(View.GONE);

		} else {

			registeringLayout.setVisibility(View.GONE);
			dialogLayout.setVisibility(View.VISIBLE);
		}
	}
	
	void retryAutoRegistration() {
		
		// The retry timestamp and the stored registration are reset before the broadcast, so the
		// receiver starts from a cleared state.
		PreferenceStore.setAutoRegistrationRetry(0L);
		PreferenceStore.resetRegistration();
		// Sent with a receiver permission, so only receivers holding that permission get it.
		UnregisterHomeScreen.this.sendBroadcast(new Intent(
				(UnregisterHomeScreen) this,
				AutoRegRetryReceiver.class),
				this.getString(R.string.permission_auto_registration_retry));
		// If a web registration URL is stored and the screen was not opened for an error, the view
		// is recomputed normally. Otherwise the result is set and refreshView runs with retry
		// true.
		if (!TextUtils.isEmpty(PreferenceStore
				.getWebRegistrationUrl())
				&& !UnregisterHomeScreen.this.getIntent()
						.getBooleanExtra("error", false)) {

			refreshView(false);

		} else {

			Intent resultIntent = new Intent();
			resultIntent.putExtra("retryAutoReg", true);
			// The result only reaches a caller that started this activity for a result.
			UnregisterHomeScreen.this.setResult(
					RESULT_FIRST_USER, resultIntent);
			// retry forces registering only when no earlier branch applies. If the intent still
			// carries the error extra, the state stays failed or expired.
			refreshView(true);
		}
	}

	/**
	 * Once connected to the pulse service, sets a feedback listener to
	 * receive registration events.
	 */
	@Override
	public final void onConnected() {
		if (connector == null) {
			// Without a connector, no listener is registered and remoteRegistrar stays null.
			FileLogger.logError2("conn=null");
		} else {
			remoteRegistrar = connector.getService();
			// A new callback is made on each connection, and onPause later unregisters that same
			// reference.
			serviceCallback = new UnregisterStatusCallback(this);
			try {
				remoteRegistrar.registerFeedbackListener(serviceCallback);
			} catch (RemoteException e) {
				// On failure remoteRegistrar stays set, so onPause will still try to unregister.
				Toast.makeText(getApplicationContext(), "Failed to listen",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void onDisconnected() {
		// Clearing the reference makes onPause skip the unregister call; serviceCallback is kept.
		remoteRegistrar = null;
	}

	/** Callback reference */
	FeedbackListener serviceCallback = null;
}

/*
 * Shows the VPN tunnel's status: state text, server, traffic counters, duration and assigned IP,
 * plus the session line, username and a logo that switches between active and inactive images.
 * updateStatus reads the tunnel's SessionInfo from the VpnAppState application object and shows or
 * hides each label/value pair. It runs on every service text update, on each resume, and with a
 * forced inactive view when the countdown ends. In full UI mode a CountdownTimer is created once,
 * started on each resume while connected, and stopped on pause or when the connection drops. The
 * stored UI mode decides the screen: 0 full, 1 hides the footer, 2 closes the activity.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.countdown.CountdownListener;
import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;
import net.jalnero.junos.pulse.android.vpn.SessionInfo;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/*
 * Class represents the Status Activity. Contains the counter and status
 *  fields
 */
public class StatusActivity extends RemoteServiceActivity
  implements CountdownListener

{
  /**
   * Created with the activity on the main thread, so work posted from onFinished runs on that
   * thread's looper.
   */
  private Handler           handler = new Handler();
  TextView                  sessionText;
  TextView                  usernameView;
  private TextView          bytesSentView;
  private TextView          bytesReceivedView;
  private TextView          serverView;
  private TextView          durationView;
  private TextView          statusView;
  private TextView          ipAddrView;
  ImageView                 logoView;
  /**
   * Stays null until the first resume in full UI mode while connected, which is why every use is
   * null-checked.
   */
  private  CountdownTimer   burstHelper;
  /**
   * Null at start, so the first updateStatus call always logs; after that a line is logged only
   * when the state text changes.
   */
  private String            lastVpnState = null;


  /**
   * Refreshes the status fields from the current tunnel state. The
   * connection details are only shown while the tunnel is connected
   * and the inactive state is not requested.
   */
  private void updateStatus(boolean showInactiveState)
  {

    SessionInfo tunnel = getPulseApplication().getTunnel();

    // tunnel.state must be non-null here and below, since contentEquals is called on it directly.
    if (lastVpnState == null || !lastVpnState.contentEquals(tunnel.state)) {
        this.getPackageName();
        FileLogger.logDebug("VPN state changed to " + tunnel.state);

        lastVpnState = tunnel.state;
    }

    statusView.setText(tunnel.state);
    // Both the plain and FIPS connected strings count as connected. A true showInactiveState, as
    // passed by onFinished, takes the hidden branch even while connected.
    if ((tunnel.state.contentEquals(this.getResources().getString(R.string.vpnconnected)) ||
         tunnel.state.contentEquals(this.getResources().getString(R.string.vpnconnected_fips))) && !showInactiveState) {
      findViewById(R.id.bsentt).setVisibility(View.VISIBLE);
      findViewById(R.id.brecvdt).setVisibility(View.VISIBLE);
      findViewById(R.id.durationt).setVisibility(View.VISIBLE);
      findViewById(R.id.ipaddrt).setVisibility(View.VISIBLE);
      bytesSentView.setVisibility(View.VISIBLE);
      bytesReceivedView.setVisibility(View.VISIBLE);
      durationView.setVisibility(View.VISIBLE);
      ipAddrView.setVisibility(View.VISIBLE);
      // The counters are ints and are shown as plain decimal numbers.
      bytesSentView.setText(Integer.toString(tunnel.bytesSent));
      bytesReceivedView.setText(Integer.toString(tunnel.bytesReceived));
      ipAddrView.setText(tunnel.ipAddress);
      durationView.setText(tunnel.duration);
    } else {
      bytesSentView.setVisibility(View.GONE);
      bytesReceivedView.setVisibility(View.GONE);
      durationView.setVisibility(View.GONE);
      ipAddrView.setVisibility(View.GONE);
      this.findViewById(R.id.bsentt).setVisibility(View.GONE);
      this.findViewById(R.id.brecvdt).setVisibility(View.GONE);
      this.findViewById(R.id.durationt).setVisibility(View.GONE);
      this.findViewById(R.id.ipaddrt).setVisibility(View.GONE);
    }

    // The server row does not depend on the connected state: it is shown whenever the tunnel
    // reports a non-empty server.
    if (TextUtils.isEmpty(tunnel.server)) {
      this.findViewById(R.id.servert).setVisibility(View.GONE);
      serverView.setVisibility(View.GONE);
    } else {
      this.findViewById(R.id.servert).setVisibility(View.VISIBLE);
      serverView.setVisibility(View.VISIBLE);
      serverView.setText(tunnel.server);
    }

    // This uses the config's connected flag, not the tunnel state text, and overrides whatever
    // session text displayText just set.
    if (!getPulseApplication().getConfig().isConnected()) {
      sessionText.setText(R.string.no_session);
      usernameView.setVisibility(View.GONE);
      logoView.setImageResource(R.drawable.inactive_burst);
      if (burstHelper != null) {
        burstHelper.stop();
      }
    }

    // While initializing, control moves to HomeActivity with tabId 1 and this screen closes. This
    // check runs after all fields above are updated.
    if (tunnel.state.contentEquals(this.getResources().getString(R.string.vpn_initializing))) {
      Intent intent = new Intent(this, HomeActivity.class);
      intent.putExtra("tabId", 1);
      startActivity(intent);
      finish();
    }
  }

  /**
   * Requires the manifest's application class to be VpnAppState; otherwise the cast throws
   * ClassCastException.
   */
  private VpnAppState getPulseApplication() {
      return (VpnAppState) getApplicationContext();
  }

  /**
   * Binds the same header and field views that onCreate binds.
   */
  private void initViews(boolean hasTitleBar) {
    TextView headerText = (TextView) findViewById(R.id.header_title);
    if (hasTitleBar && headerText != null) {
      headerText.setText(getString(R.string.status));
    }
    sessionText = (TextView) findViewById(R.id.username_session);
    usernameView = (TextView) findViewById(R.id.username_view);
    logoView = (ImageView) findViewById(R.id.juniper_logo_id);

    bytesSentView = (TextView) findViewById(R.id.bsent);
    bytesReceivedView = (TextView) findViewById(R.id.brecvd);
    serverView = (TextView) findViewById(R.id.server);
    durationView = (TextView) findViewById(R.id.duration);
    statusView = (TextView) findViewById(R.id.status);
    ipAddrView = (TextView) findViewById(R.id.ipaddr);
  }

  /**
  * Displays the current vpn state
  * @param text textual description of the Session State
  * received from service
  */
  @Override
  public final void displayText(final String text) {
    sessionText.setText(text);
    // updateStatus can replace the text just set with no_session when the config reports no
    // connection.
    updateStatus(false);
  }

  /**
   * Called when the timer has finished; refreshes the application
   * state and shows the inactive state.
   */
  @Override
  public final void onFinished() {
    // Refresh comes first so updateStatus below reads fresh tunnel data. The posted reset runs
    // only after this method returns, so the inactive view is drawn first.
    getPulseApplication().refresh();

    handler.post(new StatusResetRunnable(this));

    updateStatus(true);
  }

  /*
   * Called when the activity is created for the first time
   * */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PreferenceStore.initialize(getApplicationContext());

    // 2 = minimal UI mode
    if (PreferenceStore.getUiMode() == 2) {
      // finish() does not end onCreate, so the views below are still bound before the activity
      // closes.
      this.finish();
    }
    // Must come before setContentView; requesting a window feature after content is set throws.
    // Its result decides whether the header text is set.
    boolean hasTitleBar = requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.status_layout);

    TextView headerText = (TextView) findViewById(R.id.header_title);
    if (hasTitleBar && headerText != null) {
      headerText.setText(getString(R.string.status));
    }

    sessionText = (TextView) findViewById(R.id.username_session);
    usernameView = (TextView) findViewById(R.id.username_view);
    logoView = (ImageView) findViewById(R.id.juniper_logo_id);

    bytesSentView = (TextView) findViewById(R.id.bsent);
    bytesReceivedView = (TextView) findViewById(R.id.brecvd);
    serverView = (TextView) findViewById(R.id.server);
    durationView = (TextView) findViewById(R.id.duration);
    statusView = (TextView) findViewById(R.id.status);
    ipAddrView = (TextView) findViewById(R.id.ipaddr);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Called when the activity goes to the background; stops the
   * running timer.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (burstHelper != null) {
      // Stops the countdown while hidden; onResume starts it again if still connected.
      burstHelper.stop();
    }
  }

  /**
   * Called when activity returns from a paused state. Refreshes the
   * tunnel condition and adjusts the screen to the UI mode.
   */
  @Override
  protected void onResume() {
    super.onResume();

    // Runs before the mode switch, so in full mode the connected branch can then override the logo
    // and username.
    updateStatus(false);
    int uiMode = PreferenceStore.getUiMode();
    
    LinearLayout footer = (LinearLayout)findViewById(R.id.footer_id);
    
    switch (uiMode) {
      case 0: // full UI
        footer.setVisibility(View.VISIBLE);
        if (getPulseApplication().getConfig().isConnected()) {

          // The same timer is reused across resumes instead of being created each time.
          if (burstHelper == null) {
            burstHelper = new CountdownTimer(this, getPulseApplication());
          }
          burstHelper.start();
          // Sets the active image first; BurstIconHelper may then replace it based on application
          // state.
          logoView.setImageResource(R.drawable.active_burst);
          BurstIconHelper.setBurstIcon(getPulseApplication(), logoView);
          String username = getPulseApplication().getUserNameValue();
          if (username != null) {
            usernameView.setText(username);
            usernameView.setVisibility(View.VISIBLE);
          }
        } else {
          sessionText.setText(R.string.no_session);
          usernameView.setVisibility(View.GONE);
          logoView.setImageResource(R.drawable.inactive_burst);
        }
        break;
      case 1: // security UI
        // Security mode hides only the footer and leaves the logo and username as updateStatus set
        // them.
        footer.setVisibility(View.GONE);
        break;
        
      case 2: // minimal UI
        // Minimal mode closes the screen on every resume, matching the check in onCreate.
        this.finish();
        break;
    }
  }
}

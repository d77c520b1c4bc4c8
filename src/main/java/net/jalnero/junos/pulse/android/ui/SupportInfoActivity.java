/*
 * Fills a read-only support screen with device identifiers, build and engine/database versions,
 * server endpoints, device model, UI mode and MDM profile details. onCreate sets the layout and
 * initializes PreferenceStore before populateInfo, which needs both to look up views and read
 * stored values. Most rows follow one rule: read a value from PreferenceStore, DeviceUtils or
 * resources, and if it is empty or its feature is off, hide the whole row layout, else write the
 * value into the row's text view. Boolean resources gate optional sections, and the last step
 * makes the view-logs row clickable.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.mdm.exchange.EasProfile;
import net.jalnero.junos.pulse.android.mdm.exchange.EasProfileStore;
import net.jalnero.junos.pulse.android.mdm.restrictions.DeviceRestrictions;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class SupportInfoActivity extends Activity {

  /**
   * Method to get Support Info data and populate it in the support_info view
   */
  private void populateInfo()
  {
    TextView headerView = (TextView) findViewById(R.id.header_title);
    headerView.setText(R.string.support_info);

    // This resource flag can only reveal the header icon; when false the icon keeps its layout
    // visibility.
    boolean signatures = getResources().getBoolean(R.bool.detections_homescreen);

    if (signatures)
    {
      ImageView headerIcon = (ImageView) findViewById(R.id.header_icon);
      headerIcon.setVisibility(View.VISIBLE);
    }
    
    String devId = PreferenceStore.getStoredDid();
    // For example, an empty or null stored device id hides device_id_layout, so no blank row
    // appears.
    if (TextUtils.isEmpty(devId))
    {
      findViewById(R.id.device_id_layout).setVisibility(View.GONE);
    } else
    {
      TextView devIdValue = (TextView) findViewById(R.id.device_id_value);
      devIdValue.setText(devId);
    }

    String imei = DeviceUtils.getImei(this);
    if (TextUtils.isEmpty(imei)) {
      findViewById(R.id.imei_layout).setVisibility(View.GONE);
    } else {
      TextView imeiValue = (TextView) findViewById(R.id.imei_value);
      imeiValue.setText(imei);
    }

    // The stored msisd value is shown in the msisdn row.
    String assetId = PreferenceStore.getStoredMsisd();
    if (TextUtils.isEmpty(assetId))
    {
      findViewById(R.id.msisdn_layout).setVisibility(View.GONE);
    } else
    {
      TextView assetValue = (TextView) findViewById(R.id.msisdn_value);
      assetValue.setText(assetId);
    }

    // The build text comes from a string resource, not from the device.
    String build = getString(R.string.build);
    if (TextUtils.isEmpty(build))
    {
      findViewById(R.id.build_id_layout).setVisibility(View.GONE);
    } else
    {
      TextView buildValue = (TextView) findViewById(R.id.build_id_value);
      buildValue.setText(build);
    }

    View toolkitLayout = findViewById(R.id.toolkit_version_layout);
    // Only hides the toolkit row; no version text is written here, so the row shows whatever the
    // layout holds.
    if (!getResources().getBoolean(R.bool.showToolkitVersion))
      toolkitLayout.setVisibility(View.GONE);

    View malwareDb = findViewById(R.id.malware_version_layout);
    String malwareDbVersion = PreferenceStore.getMalwareDbVersion();
    // Virus guard off hides the row whatever the version is; with virus guard on, an empty version
    // hides it too. The AV database, AV engine and malware engine rows below follow the same rule.
    if (! PreferenceStore.isVirusguardEnabled() || TextUtils.isEmpty(malwareDbVersion)) {
      malwareDb.setVisibility(View.GONE);
    } else {
      TextView malwareValue = (TextView) findViewById(R.id.malware_version_value);
      malwareValue.setText(malwareDbVersion);
    }
    
    View sigDbVersionLayout = findViewById(R.id.av_db_version_layout);
    String sigDbVersion = PreferenceStore.getVgDbVersion();
    if (! PreferenceStore.isVirusguardEnabled() || TextUtils.isEmpty(sigDbVersion)) {
      sigDbVersionLayout.setVisibility(View.GONE);
    } else {
      TextView avDbVerValue = (TextView) findViewById(R.id.av_db_version_value);
      avDbVerValue.setText(sigDbVersion);
    }

    String ostDbVersion = PreferenceStore.getProhibitedDbVersion();
    // The license check hides the prohibited database row when it returns true, the reverse of the
    // virus guard checks.
    if (DeviceUtils.checkLicense(this) || TextUtils.isEmpty(ostDbVersion)) {
      findViewById(R.id.prohibited_version_layout).setVisibility(View.GONE);
    } else {
      TextView ostValue = (TextView) findViewById(R.id.prohibited_version_value);
      ostValue.setText(ostDbVersion);
    }

    View sigEngineVersionLayout = findViewById(R.id.av_engine_layout);
    String sigEngineVersion = PreferenceStore.getAvEngineVersion();
    if (! PreferenceStore.isVirusguardEnabled() || TextUtils.isEmpty(sigEngineVersion)) {
      sigEngineVersionLayout.setVisibility(View.GONE);
    } else {
      TextView avEngineValue = (TextView) findViewById(R.id.av_engine_value);
      avEngineValue.setText(sigEngineVersion);
    }

    View malwareEngineVersionLayout = findViewById(R.id.malware_engine_layout);
    String malwareEngineVersion = PreferenceStore.getMalwareEngineVersion();
    if (! PreferenceStore.isVirusguardEnabled() || TextUtils.isEmpty(malwareEngineVersion)) {
      malwareEngineVersionLayout.setVisibility(View.GONE);
    } else {
      TextView malwareEngineValue = (TextView) findViewById(R.id.malware_engine_value);
      malwareEngineValue.setText(malwareEngineVersion);
    }

    String licenseKey = PreferenceStore.getLicenseKey();
    if (TextUtils.isEmpty(licenseKey)) {
      findViewById(R.id.license_key_layout).setVisibility(View.GONE);
    } else
    {
      TextView licenseKeyValue = (TextView) findViewById(R.id.license_key_value);
      licenseKeyValue.setText(licenseKey);
    }

      // if security is enabled show the message server host
      // and the discovery server URL, if one is given
      boolean sec = getResources().getBoolean(R.bool.use_security);
      String disUrl = PreferenceStore.getAutoRegistrationUrl();
      // With security off, both the message server and discovery server rows are hidden.
      if (sec) {
        // Message Server
        TextView msgServerValue = (TextView) findViewById(R.id.msg_server_value);
        String value = null;
        try {
          URL url = new URL(PreferenceStore.getIpAddress());
          value = url.getHost();
        } catch (MalformedURLException ex) {
          value = PreferenceStore.getIpAddress();
        }
        msgServerValue.setText(value);

        // The discovery row appears only when an auto-registration URL is stored.
        if (!TextUtils.isEmpty(disUrl)) {
          // Discovery Server
          TextView disServerValue = (TextView) findViewById(R.id.dis_server_value);
          disServerValue.setText(disUrl);
        } else {
          findViewById(R.id.dis_server_layout).setVisibility(View.GONE);
        }
      } else {
        findViewById(R.id.msg_server_layout).setVisibility(View.GONE);
        findViewById(R.id.dis_server_layout).setVisibility(View.GONE);
      }
        
    // The OS version, model, time zone and country code rows have no emptiness check and are
    // always shown.
    final TextView osVersionValue = (TextView) findViewById(R.id.os_version_value);
    osVersionValue.setText(PreferenceStore.getOsVersion());

    final TextView deviceModelValue = (TextView) findViewById(R.id.device_model_value);
    // Brand and device name are joined with one space, for example "brand device".
    deviceModelValue.setText(PreferenceStore.getBrand() + " " + PreferenceStore.getBuildDevice());

    final TextView deviceModelIdValue = (TextView) findViewById(R.id.device_model_id_value);
    String id = PreferenceStore.getModel();
    deviceModelIdValue.setText(id);

    TextView timezoneVal = (TextView) findViewById(R.id.tzone_value);
    timezoneVal.setText(PreferenceStore.getTimeZoneOffset());

    TextView ccvalue = (TextView) findViewById(R.id.cc_code_value);
    ccvalue.setText(PreferenceStore.getCountryCode());

    String device_name = PreferenceStore.getDeviceName();
    if (TextUtils.isEmpty(device_name)) {
      findViewById(R.id.device_name_layout).setVisibility(View.GONE);
    } else {
      TextView dnameVal = (TextView) findViewById(R.id.device_name_value);
      dnameVal.setText(PreferenceStore.getDeviceName());
    }
    
    // Modes 0, 2 and 1 map to the full, minimal and security labels; any other value leaves the
    // layout's text unchanged.
    if (getResources().getBoolean(R.bool.showUIMode)) {
      TextView uimodeValue = (TextView) findViewById(R.id.ui_mode_value);
      int uimode = PreferenceStore.getUiMode();
      if (uimode == 0) {
        uimodeValue.setText(getString(R.string.full_ui_mode));
      } else if (uimode == 2) {
        uimodeValue.setText(getString(R.string.minimal_ui_mode));
      } else if (uimode == 1) {
        uimodeValue.setText(getString(R.string.security_ui_mode));
      }
    } else {
      findViewById(R.id.ui_mode_layout).setVisibility(View.GONE);
    }
      
    TextView build_value = (TextView) findViewById(R.id.device_build_value);
    build_value.setText(PreferenceStore.getOsVersionProperty());

    // MDM profile details
    String policy = PreferenceStore.getMdmProfileName();
    // The whole MDM section needs both a non-empty profile name and the showMDMProfile flag;
    // otherwise it is hidden at once.
    if (!TextUtils.isEmpty(policy) && getResources().getBoolean(R.bool.showMDMProfile)) {

      TextView policy_name_val = (TextView) findViewById(R.id.mdm_policy_name_value);
      policy_name_val.setText(policy);

      int policy_version = PreferenceStore.getMdmProfileVersion();
      TextView policy_version_val = (TextView) findViewById(R.id.mdm_policy_version_value);
      policy_version_val.setText(String.valueOf(policy_version));

      DeviceRestrictions dr = PreferenceStore.getDevicePolicy();
      // Restrictions are loaded before the camera, Wi-Fi and Bluetooth queries below read them.
      dr.loadRestrictions(getApplicationContext());
      int sdkVer = Build.VERSION.SDK_INT;
      // ICS or above new Samsung APIs required to check restriction
      TextView wifi = (TextView) findViewById(R.id.wifi_not_restricted_id);
      TextView bt = (TextView) findViewById(R.id.BT_not_restricted_id);
      TextView camera = (TextView) findViewById(R.id.camera_not_restricted_id);

      View restriction_layout = (View) findViewById(R.id.restrictions);
      // The container and its three entries start hidden; each restricted item reveals its entry
      // and the container.
      restriction_layout.setVisibility(View.GONE);
      camera.setVisibility(View.GONE);
      wifi.setVisibility(View.GONE);
      bt.setVisibility(View.GONE);
      final boolean secNewApiExists = DeviceUtils.isSamsungApiAvailable(238);
      // The camera is checked when the Samsung API check passes or on Ice Cream Sandwich and
      // later; Wi-Fi and Bluetooth are checked only when the Samsung API check passes.
      if (secNewApiExists || sdkVer >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

        if (!dr.isCameraAllowed()) {
          restriction_layout.setVisibility(View.VISIBLE);
          camera.setVisibility(View.VISIBLE);
          camera.setText(this.getString(R.string.camera_restricted));
        }

        if (secNewApiExists) {

          if (!dr.isWifiAllowed()) {
            restriction_layout.setVisibility(View.VISIBLE);
            wifi.setVisibility(View.VISIBLE);
            wifi.setText(this.getString(R.string.wifi_restricted));
          }

          if (!dr.isBluetoothAllowed()) {
            restriction_layout.setVisibility(View.VISIBLE);
            bt.setVisibility(View.VISIBLE);
            bt.setText(this.getString(R.string.BT_restricted));
          }
        }
      }

      // The store is built with this activity and not kept; profiles are then read through the
      // static loadProfiles under the key "managedEASes".
      new EasProfileStore(SupportInfoActivity.this);
      List<EasProfile> easProfileList = EasProfileStore.loadProfiles("managedEASes");
      final int count = easProfileList.size();

      // set text with each EAS profile name
      if (count > 0) {
        // Every pass writes into the same exchange_id view, so with profiles A then B the view
        // ends showing B's email.
        for (int index = 0; index < count; index++) {
          TextView exchange = (TextView) findViewById(R.id.exchange_id);
          exchange.setText(easProfileList.get(index).getEmail());
        }

      } else {

        // With no managed profiles, the exchanges block is hidden.
        findViewById(R.id.exchanges).setVisibility(View.GONE);
      }

    } else {
      findViewById(R.id.mdm_policy_layout).setVisibility(View.GONE);
    }

    //view logs layout
    final LinearLayout view_logs = (LinearLayout) findViewById(R.id.view_logs_layout);
    // Taps on the view-logs row go to an OpenLogsClickListener built with this activity.
    view_logs.setClickable(true);
    view_logs.setOnClickListener(new OpenLogsClickListener(this));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.support_info);

    // Runs after setContentView and before populateInfo, because populateInfo both finds views and
    // reads stored preferences.
    PreferenceStore.initialize(this);
    populateInfo();
  }

  /**
   * Closes the screen; its public method with a View parameter has the form that android:onClick
   * layout handlers need.
   */
  public void onTitleBarUpClicked(View view) {
    finish();
  }
}

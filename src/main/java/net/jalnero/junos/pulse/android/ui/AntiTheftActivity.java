/*
 * Builds the anti-theft screen, which sorts six features into an enabled section and a disabled
 * section and adds an upgrade button that leads to an upsell page. The same index, 0 to 5, runs
 * through the name and summary arrays and the enable and disable flags: lock, wipe, scream,
 * locate, password policy, then storage encryption. onCreate fills the header and the name arrays.
 * Each onResume rebuilds both sections from PreferenceStore, so those arrays must exist before the
 * first refresh. When started with the storage-encryption action, the activity enforces encryption
 * and closes without showing any UI.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.http.SoapClient;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class AntiTheftActivity extends Activity implements View.OnClickListener {

    private String[] featureNames;
    private String[] featureSummaries;
    /**
     * Stays null when the stored device UUID is empty. onClick uses that case to show a
     * contact-provider popup instead of the upsell flow.
     */
    private String upsellUrl = null;
    /**
     * Number of features. refreshFeatures and clearItemViews loop over this many entries, so it
     * must match the lengths of the four per-feature arrays.
     */
    public static final int ITEM_COUNT = 6;
    /**
     * Passed to the row toggle listener for the clickable password-policy row.
     */
    private static final int FEATURE_STATE_ON = 1;
    private static final int FEATURE_STATE_OFF = 2;

    private void setupHeader()
    {
        // The upsell URL is built only from a non-empty UUID.
        String udid = PreferenceStore.getDeviceUuid();
        if (!TextUtils.isEmpty(udid))
            upsellUrl = getString(R.string.feature_upsell_url, udid);

        featureNames= new String[] {
                getString(R.string.anti_theft_lock_name),
                getString(R.string.anti_theft_wipe_name),
                getString(R.string.anti_theft_scream_name),
                getString(R.string.anti_theft_locate_name),
                getString(R.string.anti_theft_password_policy_name),
                getString(R.string.anti_theft_storage_encryption_name)
        };

        featureSummaries = new String[] {
                getString(R.string.anti_theft_lock_summary),
                getString(R.string.anti_theft_wipe_summary),
                getString(R.string.anti_theft_scream_summary),
                getString(R.string.anti_theft_locate_summary),
                getString(R.string.anti_theft_password_policy_summary),
                getString(R.string.anti_theft_storage_encryption_summary)
        };

        TextView header = (TextView) findViewById(R.id.header_title);
        header.setText(R.string.anti_theft);
        if (!PreferenceStore.isHideAtUpsellIcon())
            header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.at_icon_small, 0, 0, 0);
        header = (TextView) findViewById(R.id.header_title_text);
        header.setText(getString(R.string.anti_theft_features));
     }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        String action = getIntent().getAction();

        // Reads as: the action is present and equals "start_storage_encryption". On that path the
        // content view is never set, so the method returns before setupHeader runs.
        if (!(TextUtils.isEmpty(action) || !action.equals("start_storage_encryption")) ){
            DeviceLockManager.enforceStorageEncryption(getApplicationContext(), true);
            DeviceLockManager.postPolicyComplianceStatus(getApplicationContext());
            finish();
            return;
        }

        setContentView(R.layout.anti_theft);
        setupHeader();
    }

    /**
     * Removes the rows added by an earlier refresh so that a rebuild does not duplicate them.
     * findViewById returns the first matching child, so each removal exposes the next row with the
     * same id. The loop stops at the first miss or after ITEM_COUNT removals. At most one no-line
     * row is then removed.
     */
    private static void clearItemViews(LinearLayout section)
    {
        LinearLayout layout;
        for (int i=0; i<ITEM_COUNT; i++)
        {
            if ((layout = (LinearLayout) section.findViewById(R.id.anti_theft_item_id)) != null)
                section.removeView(layout);
            else break;
        }
        if ((layout = (LinearLayout) section.findViewById(R.id.anti_theft_item_noline_id)) != null)
            section.removeView(layout);
    }

    /**
     * Inflates one row with the text name + " " + summary + statusMsg and styles it through the
     * Spannable that the SPANNABLE buffer type returns. Bold runs from index 0 up to
     * name.length()-1. For a clickable row, italic and the clickable colour run from two
     * characters past the start of statusMsg up to, but not including, its last character. With a
     * 4-character name and a 3-character summary, statusMsg starts at index 8 and the styled range
     * starts at 10.
     */
    private void addFeatureItem(LinearLayout section, int idLayout, String featureName, String featureSummary,
            String statusMsg, int clickAction)
    {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(idLayout, null);
        TextView view2 = (TextView) layout.findViewById(R.id.anti_theft_item_summary);
        String span = featureName + " " + featureSummary + statusMsg;
        view2.setText(span, TextView.BufferType.SPANNABLE);
        Spannable s = (Spannable) view2.getText();
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, featureName.length()-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Only a positive clickAction makes the row clickable and styles its status text. Disabled
        // rows always pass 0.
        if( (0 < clickAction) )
        {
            layout.setClickable(true);
            layout.setOnClickListener(new AntiTheftToggleListener(this, clickAction));
            s.setSpan(new StyleSpan(Typeface.ITALIC),
                    featureName.length()+1+featureSummary.length()+2,
                    span.length()-1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.notification_textcolor_clickable)),
                    featureName.length()+1+featureSummary.length()+2,
                    span.length()-1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        section.addView(layout);
    }

    private void showPopup(String title, String msg) {
        Intent intent = new Intent(this, GenericPopupActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", msg);
        startActivity(intent);
    }

    private void refreshFeatures()
    {
        // Both arrays are indexed like featureNames. A feature appears in at most one of them,
        // because each pair splits on the same active or required flag.
        boolean enable[] = null;
        boolean disable[] = null;

        // Storage encryption is hidden when it is required and the status is 10,
        // or when it is not required on API levels below 11
        boolean encryptionAvailable = PreferenceStore.isAntiTheftLockVisible() ||
                PreferenceStore.isAntiTheftWipeVisible() ||
                PreferenceStore.isAntiTheftScreamVisible() ||
                PreferenceStore.isAntiTheftLocateVisible();
        if (PreferenceStore.isRequireEncryption()) {
            if (PreferenceStore.getStorageEncryptionStatus() == 10)
                encryptionAvailable = false;
        } else if (Build.VERSION.SDK_INT < 11)
            encryptionAvailable = false;

        // Populate enabled features
        enable = new boolean[] {
                PreferenceStore.isAntiTheftLockVisible() && PreferenceStore.isAntiTheftLockActive(),
                PreferenceStore.isAntiTheftWipeVisible() && PreferenceStore.isAntiTheftWipeActive(),
                PreferenceStore.isAntiTheftScreamVisible() && PreferenceStore.isAntiTheftScreamActive(),
                PreferenceStore.isAntiTheftLocateVisible() && PreferenceStore.isAntiTheftLocateActive(),
                (PreferenceStore.isAntiTheftLockVisible() || 
                        PreferenceStore.isAntiTheftWipeVisible() ||
                        PreferenceStore.isAntiTheftScreamVisible() ||
                        PreferenceStore.isAntiTheftLocateVisible() ) && 
                        PreferenceStore.isRequirePasscode(),
                encryptionAvailable && PreferenceStore.isRequireEncryption()
        };

        // Populate disabled features
        disable = new boolean[] {
                PreferenceStore.isAntiTheftLockVisible() && !PreferenceStore.isAntiTheftLockActive(),
                PreferenceStore.isAntiTheftWipeVisible() && !PreferenceStore.isAntiTheftWipeActive(),
                PreferenceStore.isAntiTheftScreamVisible() && !PreferenceStore.isAntiTheftScreamActive(),
                PreferenceStore.isAntiTheftLocateVisible() && !PreferenceStore.isAntiTheftLocateActive(),
                (PreferenceStore.isAntiTheftLockVisible() || 
                        PreferenceStore.isAntiTheftWipeVisible() ||
                        PreferenceStore.isAntiTheftScreamVisible() ||
                        PreferenceStore.isAntiTheftLocateVisible() ) && 
                        !PreferenceStore.isRequirePasscode(),
                encryptionAvailable && !PreferenceStore.isRequireEncryption()
        };

        // enableCount lets the row loop below recognise the last enabled row.
        int enableCount = 0;
        for (int i = 0; i < ITEM_COUNT; i++)
            enableCount = enable[i]? enableCount+1 : enableCount;

        // areAllDisabled is true when no feature is in the disabled list. It then hides the
        // disabled section and the upgrade button.
        boolean areAllDisabled = true;
        for (int i = 0; i < ITEM_COUNT; i++)
        {
            if (disable[i])
            {
                areAllDisabled = false;
                break;
            }
        }

        LinearLayout section = (LinearLayout) findViewById(R.id.anti_theft_section);
        clearItemViews(section);
        // With no enabled rows the section is hidden; it is shown again on a later refresh that
        // finds enabled rows.
        if (enableCount == 0)
            section.setVisibility(View.GONE);
        else
        {
            section.setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.subheader_title);
            tv.setText(getString(R.string.enabled_features));
            // The separator line is dropped only on the last enabled row, and only when a disabled
            // section follows. With three enabled rows and some disabled ones, rows 1 and 2 use
            // anti_theft_item and row 3 uses anti_theft_item_noline.
            int enableProcessed = 0;

            for(int i=0; i<ITEM_COUNT; i++)
            {
                if (enable[i])
                {
                    enableProcessed++;
                    int idLayout = (enableProcessed<enableCount || areAllDisabled)?
                            R.layout.anti_theft_item : R.layout.anti_theft_item_noline;

                    int clickAction = 0;
                    String statusMsg = "";

                    if (i == 4) // Password Policy
                    {
                        //refresh pp status
                        DeviceLockManager.checkPasswordPolicy(getApplicationContext());
                        DeviceLockManager.postPolicyComplianceStatus(getApplicationContext());
                        int status = PreferenceStore.getPpEnforcementStatus();
                        // A status of 14 means the requirement is met. A status of 6 or 7 gives a
                        // clickable "not met" row. Any other value gives a "not met" row with no
                        // action.
                        if (status == 14)
                        {
                            statusMsg = getString(R.string.password_requirement_is_met);

                        }else if( (status != 6) &&
                                (status != 7)){

                            statusMsg = getString(R.string.password_requirement_not_met_no_action);
                        }else {

                            statusMsg = getString(R.string.password_requirement_not_met);
                            clickAction = FEATURE_STATE_ON;
                        }
                    }
                    else if (i == 5) // Storage Encryption
                    {
                        // Passes false here, whereas onCreate passes true when started with the
                        // encryption action.
                        DeviceLockManager.enforceStorageEncryption(getApplicationContext(), false);
                        DeviceLockManager.postPolicyComplianceStatus(getApplicationContext());
                        int status = PreferenceStore.getStorageEncryptionStatus();
                        // A status of 4 or 2 shows the storage as already encrypted. A status of 6
                        // or 7 makes the row clickable with action 2, the same value as
                        // FEATURE_STATE_OFF. Any other value shows "not yet encrypted" with no
                        // action.
                        if( (status == 4) ||
                                (status == 2) ){
                            statusMsg = getString(R.string.storage_already_encrypted);
                        }else if( (status != 6) &&
                                (status != 7) ){
                            statusMsg = getString(R.string.storage_not_yet_encrypted_no_action);
                        }else{
                            statusMsg = getString(R.string.storage_not_yet_encrypted);
                            clickAction = 2;
                        }
                    }

                    addFeatureItem(section, idLayout, featureNames[i], featureSummaries[i], statusMsg, clickAction);
                }
            }
        }

        // Disabled rows always use the lined layout, have an empty status and are not clickable.
        LinearLayout section2 = (LinearLayout) findViewById(R.id.anti_theft_section2);
        clearItemViews(section2);
        if (areAllDisabled)
            section2.setVisibility(View.GONE);
        else
        {
            section2.setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.subheader_title2);
            tv.setText(getString(R.string.disabled_features));

            for(int i=0; i<ITEM_COUNT; i++)
            {
                if (disable[i])
                {
                    addFeatureItem(section2, R.layout.anti_theft_item, featureNames[i], featureSummaries[i], "", 0);
                }
             }
        }

        Button button = (Button) findViewById(R.id.upgrade_button);
        if (areAllDisabled || PreferenceStore.isHideUpsellButton())
            button.setVisibility(View.GONE);
        else
        {
            // The button reads "manage" when any of the four anti-theft features is active, and
            // "purchase" otherwise.
            if (PreferenceStore.isAntiTheftLockActive() ||
                    PreferenceStore.isAntiTheftWipeActive() ||
                    PreferenceStore.isAntiTheftScreamActive() ||
                    PreferenceStore.isAntiTheftLocateActive())
                button.setText(getString(R.string.anti_theft_manage_features));
            else button.setText(getString(R.string.anti_theft_purchase));

            button.setVisibility(View.VISIBLE);
            button.setClickable(true);
            button.setOnClickListener(this);
        }
    }

    /**
     * A resource flag decides whether a yes/no dialog that names upsellUrl comes before the page
     * is opened. Without the flag, the page opens directly.
     */
    private void showUpsellDialog() {
        Context context = getApplicationContext();
        if(context.getResources().getBoolean(R.bool.confirm_before_upsell_webview)) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.feature_not_purchased_and_upgrade, upsellUrl));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new AntiTheftDialogClickListener(this));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new AntiTheftDialogListener(this));
            dialog.show();
        } else {
            openUpsellPage();
        }
    }

    /**
     * Runs a SoapClient request on a new minimum-priority thread, with the URL and the web-view
     * choice passed in a Bundle, so the request stays off the UI thread. With no network
     * connection, a popup is shown instead.
     */
    final void openUpsellPage() {
        if (DeviceUtils.isNetworkConnected(this)) {
            Bundle b = new Bundle();
            b.putString("url", upsellUrl);
            boolean useWebView = getApplicationContext().getResources().getBoolean(R.bool.use_web_view_for_upsell);
            b.putBoolean("useWebView", useWebView);
            Thread thread = new Thread(new SoapClient(this, null, 54, b));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        else showPopup(getString(R.string.no_network_connection_title), getString(R.string.no_network_connection_message));
    }

    @Override
    public void onClick(View v) {
        // Pop up a generic message dialog if service provider does not support
        // upsell page feature
        if (TextUtils.isEmpty(upsellUrl))
            showPopup(getString(R.string.feature_not_purchased), getString(R.string.contact_service_provider_to_enable_feature));
        else showUpsellDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuild the feature lists
        refreshFeatures();
    }
}

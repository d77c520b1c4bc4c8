package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point for other apps: the extra "Junos Pulse Vpn Command" is 1 to connect (with "Url" and
 * the credentials the VPN screen reads) or 2 to disconnect. The command is handed to the VPN tab,
 * which marks the result pending and sets its code; the caller gets that code back as this
 * activity's result once it finishes.
 */
public class ExplicitIntentActivity extends Activity {

    public static final String EXTRA_COMMAND = "Junos Pulse Vpn Command";

    private static volatile boolean resultPending = false;
    private static volatile int resultCode = 0;

    static void setPendingResult() {
        resultPending = true;
    }

    static boolean isResultPending() {
        return resultPending;
    }

    static void setResultCode(int code) {
        resultCode = code;
    }

    static boolean isValidCommand(int command) {
        return command == 1 || command == 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null || !isValidCommand(extras.getInt(EXTRA_COMMAND))) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        resultPending = false;
        resultCode = 0;
        Intent vpn = new Intent(this, HomeActivity.class);
        vpn.putExtras(extras);
        vpn.putExtra("tabId", 1);
        startActivity(vpn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resultPending && resultCode != 0) {
            resultPending = false;
            setResult(resultCode);
            finish();
        }
    }
}

/*
 * Handles the WebView's file upload hook. The one- and two-argument openFileChooser overloads fill
 * in empty accept and capture values and pass through to the three-argument form. That form stores
 * the WebView's callback on the activity and opens a system chooser for any openable content.
 * WebActivity.onActivityResult then delivers the picked Uri, or null, to that callback.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import net.jalnero.junos.pulse.android.util.FileLogger;

class WebActivity$PulseChromeClient extends WebChromeClient {

    final WebActivity activity;

    WebActivity$PulseChromeClient(WebActivity activity) {
        this.activity = activity;
    }


    public void openFileChooser(ValueCallback uploadMsg) {
        openFileChooser(uploadMsg, "");
    }


    public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
        FileLogger.logDebug("calling openFileChooser for 3.0+");
        openFileChooser(uploadMsg, acceptType, "");
    }


    public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
        FileLogger.logDebug("calling openFileChooser for 4.1+");
        activity.fileCallback = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // request code handled in WebActivity.onActivityResult
        activity.startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                1);
    }
}

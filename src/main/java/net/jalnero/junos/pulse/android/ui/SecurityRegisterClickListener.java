/*
 * On a dialog click, whichever button fired, opens SecurityRegisterActivity with
 * is_connect_requested set to true. It then clears the sign-in session cookies.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

final class SecurityRegisterClickListener implements DialogInterface.OnClickListener {
    private final SignInActivity activity;
    SecurityRegisterClickListener(SignInActivity activity) {
        this.activity = activity;
    }
    public final void onClick(DialogInterface dialog, int which) {

        Intent cpsialIntent = new Intent(activity, SecurityRegisterActivity.class);
        cpsialIntent.putExtra("is_connect_requested", true);
        activity.startActivity(cpsialIntent);
        //Clear session cookies.
        activity.clearSessionCookies();
    }
}

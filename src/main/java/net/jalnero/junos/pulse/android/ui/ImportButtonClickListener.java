/*
 * Click handler that calls the token-import activity's updateImportFields on every press,
 * whichever view was clicked.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class ImportButtonClickListener implements View.OnClickListener {
    final RSAImportTokenActivity activity;
    ImportButtonClickListener(RSAImportTokenActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View v) {
        activity.updateImportFields();
    }
}

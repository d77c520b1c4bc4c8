/*
 * Cancel handler for the certificate selection screen; it only finishes the
 * SelectCertificateActivity and sets no result of its own.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class CancelCertificateClickListener implements View.OnClickListener {

    SelectCertificateActivity activity;

    CancelCertificateClickListener(SelectCertificateActivity activity){
        this.activity = activity;
    }
  public void onClick(View v) {
      activity.finish();
  }
}

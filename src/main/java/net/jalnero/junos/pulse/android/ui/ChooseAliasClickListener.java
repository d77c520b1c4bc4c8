package net.jalnero.junos.pulse.android.ui;

import android.security.KeyChain;
import android.text.TextUtils;
import android.view.View;

final class ChooseAliasClickListener implements View.OnClickListener {

   SelectCertificateActivity activity;

    ChooseAliasClickListener(SelectCertificateActivity activity){
        this.activity = activity;
    }

  public void onClick(View v) {
      // A blank field becomes null, so the system picker preselects nothing rather than an empty
      // alias.
      activity.chosenAlias = activity.aliasNameField.getText().toString().trim();
      if(TextUtils.isEmpty(activity.chosenAlias)) {
          activity.chosenAlias = null;
      }
    // The activity serves both as the calling activity and as the alias callback.
    KeyChain.choosePrivateKeyAlias(
            activity,
            activity,
        new String[]{},  // List of acceptable key types
        null,            // issuers, null for any
            activity.certificateUrl,             // host requesting the certificate
        -1,              // port, -1 for any
            activity.chosenAlias);           // alias to preselect, null if unavailable
  }
}

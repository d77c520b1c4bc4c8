package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Handles selection of a Token nick name from the spinner.  Also prompts the
 * user for a PIN number here when a token is selected.
 */
public final class TokenSelectionListener implements AdapterView.OnItemSelectedListener {
    final RSASecurIDActivity activity;
    public TokenSelectionListener(RSASecurIDActivity activity) {this.activity = activity;}
    @Override
    public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Check if the user has already entered the PIN
        if (!activity.pinDialogShown) {
            activity.showPinDialog();
            return;
        }
        // User has already entered PIN; this is a token selection
        else if(position == activity.tokenManager.getTokenNicknameList().size()) {
            // User selected "Import Token" option
            Intent importTokenIntent = new Intent(activity.context,
                    RSAImportTokenActivity.class);
            // Request code 1 identifies the import-token result.
            activity.startActivityForResult(importTokenIntent, 1);
        }
        else {
            // User has already entered PIN; this is a token selection
            String tokenSelected = parent.getItemAtPosition(position).toString();
            Intent tokenResponse = new Intent();
            // Returns the chosen name under the ImportedTokenSerialNumber key and finishes with
            // RESULT_OK.
            tokenResponse.putExtra("ImportedTokenSerialNumber", tokenSelected);
            ((RSASecurIDActivity) activity.context).setResult(Activity.RESULT_OK, tokenResponse);
            ((RSASecurIDActivity) activity.context).finish();
        }
    }
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        
    }
}

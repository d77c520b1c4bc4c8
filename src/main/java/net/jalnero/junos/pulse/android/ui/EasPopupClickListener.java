package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.view.View;

import net.jalnero.junos.pulse.android.mdm.exchange.EasProfileStore;

/**
 * Handles the buttons of EASPopupActivity, told apart by an Integer view tag. Tag 0 adds managed
 * accounts with the typed password, tag 1 adds them with null, and any other tag adds nothing.
 */
final class EasPopupClickListener implements View.OnClickListener {
  final EASPopupActivity activity;


  EasPopupClickListener(EASPopupActivity activity) {
	  this.activity = activity;
  }
  
  
  public final void onClick(View view) {
	new EasProfileStore(activity.getApplicationContext());
	int id = (Integer) view.getTag();
	switch (id) {
	  case 0: {
		  EasProfileStore.addManagedAccounts(activity.passwordField.getText().toString());
		  break;
      }
	  case 1: {
		  EasProfileStore.addManagedAccounts(null);
		  break;
      }
	}
	// The email app is opened only if it is installed, but the popup closes either way.
	Intent launchIntent = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.android.email");
	// without an email app there is nothing to open
	if (launchIntent != null) {
		activity.startActivity(launchIntent);
	}

	activity.finish();
	  
  }

}

/*
 * Makes the eula_buttons view visible each time the EULA WebView reports a new picture, so the
 * buttons appear once content has been drawn. Repeat calls change nothing.
 */
package net.jalnero.junos.pulse.android.ui;

import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class EulaPictureListener implements WebView.PictureListener {
	final EulaActivity activity;


	EulaPictureListener(EulaActivity activity) {
		this.activity = activity;
	}
	
	
	public final void onNewPicture(WebView webView, Picture picture) {
  		View buttons = activity.findViewById(R.id.eula_buttons);
  		buttons.setVisibility(View.VISIBLE);
	}

}

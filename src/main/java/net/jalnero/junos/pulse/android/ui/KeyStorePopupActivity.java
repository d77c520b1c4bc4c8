package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Asks the user to grant the app access to its KeyChain certificate again ("aliasNameAIDL" for the
 * gateway "url"); the chosen alias is the activity's result.
 */
public class KeyStorePopupActivity extends PopupBaseActivity implements KeyChainAliasCallback {

	@Override
	protected final int getLayoutResId() {
		return R.layout.generic_popup;
	}

	@Override
	protected final int getFeatureIconResId() {
		return R.drawable.alert_icon_popup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("message"));
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = getIntent().getStringExtra("url");
				Uri uri = url != null ? Uri.parse(url) : null;
				KeyChain.choosePrivateKeyAlias(KeyStorePopupActivity.this, KeyStorePopupActivity.this,
						null, null, uri != null ? uri.getHost() : null, -1,
						getIntent().getStringExtra("aliasNameAIDL"));
			}
		});
	}

	@Override
	public void alias(String alias) {
		if (alias == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("alias", alias));
		}
		finish();
	}
}

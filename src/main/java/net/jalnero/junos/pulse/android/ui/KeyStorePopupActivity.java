package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.View;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Asks the user to grant the app access to its KeyChain certificate again ("aliasNameAIDL" for the
 * gateway "url"); the chosen alias is the activity's result.
 */
public class KeyStorePopupActivity extends GenericPopupActivity implements KeyChainAliasCallback {

	/** The popup of GenericPopupActivity, whose OK opens the KeyChain alias chooser. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
			setResult(RESULT_OK, new Intent().putExtra("aliasSelected", alias));
		}
		finish();
	}
}

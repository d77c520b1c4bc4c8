package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * A popup with the "title" and "message" extras of its intent and an OK button that closes it.
 */
public class GenericPopupActivity extends PopupBaseActivity {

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
				finish();
			}
		});
	}
}

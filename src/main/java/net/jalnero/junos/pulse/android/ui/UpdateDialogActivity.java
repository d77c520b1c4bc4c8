/*
 * Shows a dialog-style screen whose title, optional checkbox and message come from the launching
 * intent's extras. The integer mode extra picks the message and the OK button label, and it is
 * also passed to the OK button's listener.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Dialog asking user whether to update detected definitions/software.
 */
public class UpdateDialogActivity extends Activity {

  /* Different configurations for the dialog. */
  private static final int MODE_NO_CONNECTION = 0;
  private static final int MODE_DEFAULT = 1;
  private static final int MODE_AUTOSCAN_OFF = 2;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.update_dialog);
    // Width fills the parent and height wraps the content, so the dialog spans the screen width.
    getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    setTitle(getIntent().getStringExtra("title"));

    // A missing mode extra yields -1, which matches neither branch below, so the layout's own
    // message and OK label stay.
    int mode = getIntent().getIntExtra("mode", -1);
    String checkboxText = getIntent().getStringExtra("checkBox");
    // TextUtils.isEmpty treats null and empty alike, so the checkbox is only shown when real text
    // was supplied.
    if (!TextUtils.isEmpty(checkboxText)) {
      CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxDialog);
      checkbox.setVisibility(View.VISIBLE);
      checkbox.setText(checkboxText);
    }

    Button cancel = (Button) findViewById(R.id.cancel);
    cancel.setOnClickListener(new UpdateDialogCancelListener(this));

    Button ok = (Button) findViewById(R.id.ok);
    // Mode 0 relabels OK to the settings string and shows the no-connection message; mode 2 only
    // swaps the message.
    if (mode == MODE_NO_CONNECTION) {
      ok.setText(getString(R.string.settings));
      TextView message = (TextView) findViewById(R.id.message);
      message.setText(getString(R.string.update_no_connection));

    } else if (mode == MODE_AUTOSCAN_OFF) {
      TextView message = (TextView) findViewById(R.id.message);
      message.setText(getString(R.string.turn_off_autoscan_message));
    }
    ok.setOnClickListener(new UpdateDialogButtonListener(this, mode));
  } /* onCreate() */
}

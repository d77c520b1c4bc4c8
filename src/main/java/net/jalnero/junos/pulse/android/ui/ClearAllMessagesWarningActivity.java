/*
 * Confirmation popup for removing in-app messages. The mode comes from the launching intent's
 * flags. 1 means clear all messages, with a "don't show again" checkbox; any other value deletes
 * the one message whose id is in "message_db_id". OK performs the removal through InAppMessageDb
 * and closes the popup, and Cancel just closes it. Both buttons share onClick and are told apart
 * by the Integer tags set on them.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.iam.InAppMessageDb;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Implements the confirmation dialog for clearing messages
 */
public class ClearAllMessagesWarningActivity extends Activity implements
		View.OnClickListener {
	private int mode ; //Mode tells if we are clearing all the messages (1) or only one 
				//message
	private int messageId; //Only valid if we are clearing one message 
	private static final int OK_TAG = 1;
	private static final int CANCEL_TAG = 2;
	
	private void setupViews() {
		CheckBox checkBox = (CheckBox)findViewById(R.id.dont_show_check);
		TextView heading = (TextView) findViewById(R.id.message);
		if (mode == 1) {
			checkBox.setVisibility(View.VISIBLE);
			setTitle(R.string.clear_all_messages);
			heading.setText(R.string.clear_all_messages_warning);
		}
		else {
			//We are showing dialog for deleting one message
			checkBox.setVisibility(View.GONE);
			setTitle(R.string.delete_this_message);
			heading.setText(R.string.delete_this_message_warning);
		}
		Button button = (Button) findViewById(R.id.ok);
		button.setTag(OK_TAG);
		button.setOnClickListener(this);
		
		button = (Button) findViewById(R.id.cancel);
		button.setTag(CANCEL_TAG);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The tag is unboxed from the Integer set on each button.
		switch ((Integer)v.getTag()) {
		case OK_TAG:
			if (mode == 1) {
				CheckBox checkBox = (CheckBox)findViewById(R.id.dont_show_check);
				// The checkbox is honored only on OK; Cancel leaves the warning enabled.
				if (checkBox.isChecked()) {
					PreferenceStore.dismissClearAllMessagesWarning();
				}
				InAppMessageDb.clearAll(this);
			}
			else {
				// messageId is -1 when the intent had no "message_db_id", and it is passed on
				// unchanged.
				InAppMessageDb.deleteById(this, messageId);
			}
			finish();
			break;
		case CANCEL_TAG:
			finish();
			break;			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole flags value must equal exactly 1 for clear-all mode, so any other flag bit on
		// the intent selects single-message mode.
		mode = getIntent().getFlags();
		messageId = getIntent().getIntExtra("message_db_id", -1);
		setContentView(R.layout.clear_all_messages_warning_popup);
		// This comes after setContentView and makes the popup full width, with height sized to its
		// content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		CheckBox checkBox = (CheckBox)findViewById(R.id.dont_show_check);
		TextView heading = (TextView) findViewById(R.id.message);
		// This view setup is the same as in setupViews.
		if (mode == 1) {
			checkBox.setVisibility(View.VISIBLE);
			setTitle(R.string.clear_all_messages);
			heading.setText(R.string.clear_all_messages_warning);
		}
		else {
			//We are showing dialog for deleting one message
			checkBox.setVisibility(View.GONE);
			setTitle(R.string.delete_this_message);
			heading.setText(R.string.delete_this_message_warning);
		}
		Button button = (Button) findViewById(R.id.ok);
		button.setTag(OK_TAG);
		button.setOnClickListener(this);
		
		button = (Button) findViewById(R.id.cancel);
		button.setTag(CANCEL_TAG);
		button.setOnClickListener(this);
	}
}

package net.jalnero.junos.pulse.android.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.jalnero.junos.pulse.android.iam.InAppMessage;
import net.jalnero.junos.pulse.android.iam.InAppMessageDb;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The history of the in-app messages, newest first. A tap marks a message read and shows a form
 * message's content and buttons, or opens a plain message's link; a long tap asks whether to
 * delete it; the clear button asks whether to delete them all.
 */
public class IAMHistoryActivity extends ListActivity {

    private List messages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_message_history);
        findViewById(R.id.clear_all_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PreferenceStore.isClearAllMessagesWarning()) {
                    Intent confirm = new Intent(IAMHistoryActivity.this, ClearAllMessagesWarningActivity.class);
                    confirm.setFlags(1);
                    startActivity(confirm);
                } else {
                    InAppMessageDb.clearAll(IAMHistoryActivity.this);
                    refresh();
                }
            }
        });
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent confirm = new Intent(IAMHistoryActivity.this, ClearAllMessagesWarningActivity.class);
                confirm.putExtra("message_db_id", ((InAppMessage) messages.get(position)).getId());
                startActivity(confirm);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        messages = InAppMessageDb.getMessages(this);
        setListAdapter(new ArrayAdapter<Object>(this, R.layout.in_app_message_item, R.id.msg_title, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                InAppMessage message = (InAppMessage) getItem(position);
                ((TextView) row.findViewById(R.id.msg_title)).setText(message.getTitle());
                ((TextView) row.findViewById(R.id.iam_message)).setText(message.getMessage());
                return row;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        InAppMessage message = (InAppMessage) messages.get(position);
        InAppMessageDb.markViewed(this, message);
        if (!TextUtils.isEmpty(message.getHtmlContent())) {
            showForm(message);
        } else if (!TextUtils.isEmpty(message.getLink())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLink())));
        }
        refresh();
    }

    /** A form message: its HTML content in the web view, and its buttons. */
    private void showForm(InAppMessage message) {
        Dialog form = new Dialog(this);
        form.setContentView(R.layout.in_app_message_with_webview);
        ((TextView) form.findViewById(R.id.msg_title)).setText(message.getTitle());
        ((WebView) form.findViewById(R.id.iam_webview)).loadData(message.getHtmlContent(), "text/html", "UTF-8");
        offer(form, R.id.msg_left_button, message.getLeftButtonId(), message.getLeftButtonLabel(),
                message.getLeftButtonUrl());
        offer(form, R.id.msg_right_button, message.getRightButtonId(), message.getRightButtonLabel(),
                message.getRightButtonUrl());
        form.show();
    }

    /**
     * A button shows when it has a label; the types that carry a URL (3 to 5) open it, the others
     * close the message.
     */
    private void offer(final Dialog form, int id, final int type, String label, final String url) {
        Button button = (Button) form.findViewById(id);
        button.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (type >= InAppMessage.TYPE_3 && type <= InAppMessage.TYPE_5) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                form.dismiss();
            }
        });
    }
}

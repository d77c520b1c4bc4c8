/*
 * Browses external storage for a file of the type chosen by the "extension" extra. Choosing a file
 * ends the activity with RESULT_OK and the path in EXTRA_FILE_NAME. The list starts at the storage
 * root and lists only directories plus files whose names fit that type; tapping a directory loads
 * its filtered contents into the shared adapter. A header view holding the prompt, the current
 * path, go-up and cancel buttons is added as the list's first row, so file rows are offset by one.
 * While the VPN is connected, a CountdownTimer started in onResume and stopped in onPause reports
 * through displayText and onFinished.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.bookmarks.FileListAdapter;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.countdown.CountdownListener;
import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class PickFileActivity extends ListActivity implements CountdownListener {

    /**
     * Key for an int that picks one of the TYPE_ constants. With no key or an unknown value, only
     * directories are listed.
     */
    public static final String EXTRA_EXTENSION = "extension";
    public static final int TYPE_CERTIFICATE = 0;
    public static final int TYPE_KEY = 1;
    public static final int TYPE_RSA_TOKEN = 2;
    public static final int TYPE_CERT_ALIAS = 3;

    public static final String EXTRA_FILE_NAME = "file_name";

    /**
     * These are matched against the end of file names, except SDTID, which is matched anywhere in
     * the name.
     */
    public static String P12_EXTENSION = ".p12";
    public static String PFX_EXTENSION = ".pfx";
    public static String PEM_EXTENSION = ".pem";
    public static String DER_EXTENSION = ".der";
    public static String SDTID_EXTENSION = ".sdtid";
    public static String CER_EXTENSION = ".cer";
    public static String CERT_EXTENSION = ".cert";
    public static String CRT_EXTENSION = ".crt";

    File storageRoot;
    File currentDirectory;
    /**
     * Mirrors the adapter's rows, without the header row, and is replaced on each directory
     * change.
     */
    File[] currentFiles;

    FileListAdapter adapter;

    private CountdownTimer sessionPoller;

    Button goUpButton;
    private Button cancelButton;

    TextView sessionStatusView;
    TextView usernameView;
    ImageView juniperLogoView;
    TextView currentLocationView;
    private ListView listView;

    private int extensionType = -1;

    private final String logTag = getClass().getName();

    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper,
     * where views may be touched.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not end onCreate, so the setup below still runs before the activity
        // closes.
        if (PreferenceStore.getUiMode() != 0) {
            finish();
        }

        // Must be requested before setContentView. The result decides below whether the header
        // title is set.
        boolean setupHeaderCorrectly = requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intranet);

        Bundle bundle = getIntent().getExtras();
        String messagePrompt = getString(R.string.message_prompt);

        if (bundle != null) {
            extensionType = bundle.getInt(EXTRA_EXTENSION, -1);
            FileLogger.logDebug("" + extensionType);

            if (extensionType == TYPE_CERTIFICATE) {
                messagePrompt = getString(R.string.certificate_prompt);
            } else if (extensionType == TYPE_KEY) {
                messagePrompt = getString(R.string.key_prompt);
            } else if (extensionType == TYPE_RSA_TOKEN) {
                messagePrompt = getString(R.string.rsa_token_prompt);
            } else if (extensionType == TYPE_CERT_ALIAS) {
                messagePrompt = getString(R.string.cert_alias_prompt);
            }
        }

        storageRoot = new File(Environment.getExternalStorageDirectory().toString());

        // listFiles may return null, for example for an unreadable directory. filterFiles turns
        // that into an empty array.
        currentFiles = filterFiles(storageRoot.listFiles());

        currentDirectory = storageRoot;
        adapter = new FileListAdapter(this, currentFiles);

        TextView title = (TextView) findViewById(R.id.header_title);
        if (setupHeaderCorrectly && title != null) {
            title.setText(getString(R.string.pick_file_title));
        }

        sessionStatusView = (TextView) findViewById(R.id.username_session);
        usernameView = (TextView) findViewById(R.id.username_view);
        juniperLogoView = (ImageView) findViewById(R.id.juniper_logo_id);
        RelativeLayout header_layout = (RelativeLayout) findViewById(R.id.intranet_header);
        // The layout's own header is hidden; the inflated pick-file header added to the list takes
        // its place.
        header_layout.setVisibility(View.GONE);

        View headerView = LayoutInflater.from(this).inflate(R.layout.pick_file_screen_header,
                null);
        TextView messageTextPrompt = (TextView) headerView.findViewById(R.id.message_prompt);
        messageTextPrompt.setText(messagePrompt);

        currentLocationView = (TextView) headerView.findViewById(R.id.current_loaction);
        currentLocationView.setText(storageRoot.getPath());
        goUpButton = (Button) headerView.findViewById(R.id.go_up);
        cancelButton = (Button) headerView.findViewById(R.id.cancel);

        // Hidden at the root and made visible once the user enters a subdirectory.
        goUpButton.setVisibility(View.GONE);

        goUpButton.setOnClickListener(new ParentDirectoryClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));

        listView = getListView();
        // The header is added before setListAdapter, an order older platform versions require.
        listView.addHeaderView(headerView);

        setListAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileLogger.logDebug("onDestroy()");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        FileLogger.logDebug("onListItemClick position=" + position + " length="
                + currentFiles.length);

        // Position 0 is the header row, so files sit at positions 1 through length. For example,
        // position 3 maps to currentFiles[2].
        if (position <= 0 || position > currentFiles.length) {
            return;
        }

        File file = currentFiles[position - 1];

        if (file.isFile()) {
            // The path is built from the shown location text, so that label must always hold the
            // current directory's path.
            String selectedFile = currentLocationView.getText().toString() + "/"
                    + file.getName();

            Intent data = new Intent();
            data.putExtra(EXTRA_FILE_NAME, selectedFile);

            // Check to see if we can read the file as a X.509 formatted
            // certificate.
            try {
                FileInputStream fileInputStream = new FileInputStream(selectedFile);
                CertificateFactory certificateFactory = CertificateFactory
                        .getInstance("X.509");
                certificateFactory.generateCertificate(fileInputStream);
                fileInputStream.close();
            } catch (Exception e) {
            }
            // Reached for every selected regular file once the read attempt above has finished or
            // failed.
            setResult(RESULT_OK, data);
            finish();

        } else if (file.isDirectory()) {
            // Moving into a directory updates the array, the current directory, the go-up button,
            // the path label and the adapter together, so they stay in step.
            currentFiles = filterFiles(file.listFiles());
            currentDirectory = file;
            goUpButton.setVisibility(View.VISIBLE);
            currentLocationView.setText(file.getPath());
            adapter.setFiles(currentFiles);
        }
    }

    /**
     * Keeps every directory, then keeps a file only if its name fits the current type, and
     * preserves the input order. For example, with TYPE_CERT_ALIAS, "id.p12" is kept and "id.pem"
     * is dropped. With TYPE_RSA_TOKEN, "a.sdtid.bak" is kept because that check uses contains. A
     * null input gives an empty array.
     */
    File[] filterFiles(File[] fileList) {
        ArrayList<File> filteredFiles = new ArrayList<File>();

        if (fileList != null) {
            for (File file : fileList) {

                if (file.isDirectory()) {
                    FileLogger.logDebug(file.getName());
                    filteredFiles.add(file);
                } else if (extensionType == TYPE_RSA_TOKEN
                        && file.getName().contains(SDTID_EXTENSION)) {
                    FileLogger.logDebug(file.getName());
                    filteredFiles.add(file);
                } else if (extensionType == TYPE_CERT_ALIAS
                        && (file.getName().endsWith(PFX_EXTENSION)
                                || file.getName().endsWith(P12_EXTENSION))) {
                    FileLogger.logDebug(file.getName());
                    filteredFiles.add(file);
                } else if ((extensionType == TYPE_CERTIFICATE || extensionType == TYPE_KEY) &&
                           (file.getName().endsWith(DER_EXTENSION) || file.getName()
                           .endsWith(PEM_EXTENSION) || file.getName().endsWith(CER_EXTENSION) ||
                           file.getName().endsWith(CRT_EXTENSION) || file.getName()
                           .endsWith(CERT_EXTENSION))) {
                    FileLogger.logDebug(file.getName());
                    filteredFiles.add(file);
                }
            }
        }

        return filteredFiles.toArray(new File[filteredFiles.size()]);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (PreferenceStore.getUiMode() != 0) {
            finish();
            return;
        }

        if (((VpnAppState) getApplicationContext()).getConfig().isConnected()) {
            // The poller is created once and reused, and is started again on each resume while the
            // VPN is connected.
            if (sessionPoller == null) {
                sessionPoller = new CountdownTimer(this, getAppContext());
            }
            sessionPoller.start();
            juniperLogoView.setImageResource(R.drawable.active_burst);
            BurstIconHelper.setBurstIcon(getAppContext(), juniperLogoView);

            String username = ((VpnAppState) getApplicationContext()).getUserNameValue();
            if (username != null) {
                usernameView.setText(username);
                usernameView.setVisibility(View.VISIBLE);
            }

        } else {
            // When not connected, the no-session text and inactive icon are shown. The poller is
            // left as it is; onPause already stopped it.
            sessionStatusView.setText(getResources().getString(R.string.no_session));
            usernameView.setVisibility(View.GONE);
            juniperLogoView.setImageResource(R.drawable.inactive_burst);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The poller is null if the VPN was never connected while this activity was resumed.
        if (sessionPoller != null) {
            sessionPoller.stop();
        }
    }

    private VpnAppState getAppContext() {
        return (VpnAppState) getApplicationContext();
    }

    @Override
    public final void displayText(String text) {
        // Called by the countdown timer with text to show in the session status view.
        sessionStatusView.setText(text);
        FileLogger.logDebug("Updating time : " + text);
    }

    @Override
    public final void onFinished() {
        ((VpnAppState) getAppContext()).refresh();
        handler.post(new NoSessionRunnable(this));
    }
}

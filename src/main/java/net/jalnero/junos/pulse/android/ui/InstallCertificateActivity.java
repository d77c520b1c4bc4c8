package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.apache.commons.io.FileUtils;

/**
 * Installs a certificate from a file: the user picks a PKCS#12 (.p12, .pfx) or an X.509
 * certificate file, which goes to the system's certificate installer.
 */
public class InstallCertificateActivity extends Activity {
    private static final int PICK_FILE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_certificate_layout);
        // the picker lists the key stores (.p12, .pfx) that the key chain installs
        startActivityForResult(new Intent(this, PickFileActivity.class)
                .putExtra(PickFileActivity.EXTRA_EXTENSION, PickFileActivity.TYPE_CERT_ALIAS), PICK_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE && resultCode == RESULT_OK) {
            String path = data.getStringExtra("file_name").trim();
            try {
                File file = new File(path);
                byte[] bytes = FileUtils.readFileToByteArray(file);
                String lower = path.toLowerCase();
                Intent install = KeyChain.createInstallIntent();
                install.putExtra(lower.endsWith(".p12") || lower.endsWith(".pfx")
                        ? KeyChain.EXTRA_PKCS12 : KeyChain.EXTRA_CERTIFICATE, bytes);
                install.putExtra(KeyChain.EXTRA_NAME, file.getName());
                startActivity(install);
            } catch (IOException e) {
                FileLogger.logErrorWithThrowable("Failed to read the certificate file", e);
                Toast.makeText(this, getString(R.string.cert_file_is_required), Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}

package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.security.KeyChain;
import android.widget.ListView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A PKCS#12 file picked from storage is handed to the system's certificate installer. */
@RunWith(RobolectricTestRunner.class)
public class InstallCertificateTest {

    @Test
    public void pickedFileGoesToTheCertificateInstaller() throws Exception {
        byte[] keystore = {0x30, (byte) 0x82, 0x01, 0x02, 0x03};
        File picked = new File(Environment.getExternalStorageDirectory(), "alice.p12");
        FileUtils.writeByteArrayToFile(picked, keystore);

        InstallCertificateActivity install = Robolectric.buildActivity(InstallCertificateActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(install).getNextStartedActivityForResult();
        PickFileActivity files = Robolectric.buildActivity(PickFileActivity.class, pick.intent).setup().get();
        ListView list = files.getListView();
        assertEquals(2, list.getAdapter().getCount()); // the header row and the key store
        shadowOf(list).performItemClick(1);
        shadowOf(install).receiveResult(pick.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());

        Intent installer = shadowOf(install).getNextStartedActivity();
        while (installer != null && !KeyChain.createInstallIntent().getAction().equals(installer.getAction())) {
            installer = shadowOf(install).getNextStartedActivity(); // the file picker came first
        }
        assertArrayEquals(keystore, installer.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
        assertEquals("alice.p12", installer.getStringExtra(KeyChain.EXTRA_NAME));
    }
}

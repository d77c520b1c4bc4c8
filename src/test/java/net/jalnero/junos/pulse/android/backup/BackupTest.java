package net.jalnero.junos.pulse.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.ManagementServer;
import net.jalnero.junos.pulse.android.StoreProvider;
import net.jalnero.junos.pulse.android.aidl.BRListenerStub;
import net.jalnero.junos.pulse.android.aidl.PulseService;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.ui.BackupAndRestoreActivity;
import net.jalnero.junos.pulse.android.ui.BackupProgress;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Through the background service and the management server, a backup uploads the device's
 * contacts, as the contacts store gives their vCards, and the backup screen shows what it holds; a
 * restore code entered on the backup screen brings the server's backup file back into empty stores.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** The device's contacts: one person, and the vCard the store makes of her. */
    public static class Contacts extends StoreProvider {
        static final String VCARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lovelace;Ada;;;\r\nFN:Ada Lovelace\r\n"
                + "TEL;CELL:+44 20 7946 0000\r\nNOTE:N\u00e9e Byron\r\nEND:VCARD\r\n";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY});
            rows.addRow(new Object[] {1, "Ada Lovelace", "ada"});
            return rows;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            try {
                File card = File.createTempFile("ada", ".vcf");
                FileUtils.writeStringToFile(card, VCARD, "UTF-8");
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY),
                        0, card.length());
            } catch (java.io.IOException e) {
                return null;
            }
        }
    }

    /** A calendar store with no calendars. */
    public static class Calendars extends StoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[] {"_id"});
        }
    }

    /** The background service's binder, as the backup screens reach it. */
    private static PulseService service() {
        return (PulseService) Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent());
    }

    private static final BRListenerStub PROGRESS = new BRListenerStub() {
        @Override
        public void onProgress(Bundle bundle) {
        }

        @Override
        public void onStateChanged(Bundle bundle) {
        }
    };

    @Test
    public void backupOfTheContactsIsUploadedAndShownOnTheBackupScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.result(""))) {
            service().addBrListener(PROGRESS);
            Gateway.until(() -> server.request(15) != null && PreferenceStore.getLastBackupDate() != null);

            String upload = server.request(15);
            assertTrue(upload, upload.contains("FN:Ada Lovelace") && upload.contains("TEL;CELL:+44 20 7946 0000")
                    && upload.contains("NOTE:N\u00e9e Byron"));
            BackupAndRestoreActivity screen = Robolectric.buildActivity(BackupAndRestoreActivity.class).setup().get();
            assertEquals("1", ((TextView) screen.findViewById(R.id.backup_contact_count)).getText().toString());
            assertEquals("0", ((TextView) screen.findViewById(R.id.backup_calendar_count)).getText().toString());
        }
    }

    /** An empty contacts store that keeps what is added to it. */
    public static class EmptyContacts extends Calendars {
        static final java.util.List<ContentValues> added = new java.util.ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            return android.content.ContentUris.withAppendedId(uri, added.size());
        }
    }

    @Test
    public void restoreCodeBringsTheBackupIntoEmptyStores() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        Robolectric.setupContentProvider(EmptyContacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        // a device with no contact sync accounts
        org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[0]);
        try (ManagementServer server = new ManagementServer(request -> request.contains("RC-00")
                ? ManagementServer.fault(7, "Code unknown")
                : ManagementServer.result(request.contains("RC-77") ? "<restoreFile>" + TextUtils.htmlEncode(Contacts.VCARD) + "</restoreFile>" : ""))) {
            // the backup screen's restore asks for the code and opens the progress screen on it
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                    Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
            BackupAndRestoreActivity screen = Robolectric.buildActivity(BackupAndRestoreActivity.class).setup().get();
            screen.onRestoreClicked(null);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText("RC-77");
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            BackupProgress first = Robolectric.buildActivity(BackupProgress.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            Gateway.until(() -> first.isFinishing() && !EmptyContacts.added.isEmpty() && !new File(app.getFilesDir(), "RestoreFile").exists());

            assertTrue(server.request(16).contains("RC-77"));
            boolean named = false;
            boolean phoned = false;
            for (ContentValues row : EmptyContacts.added) {
                named |= "Ada Lovelace".equals(row.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                        || "Ada".equals(row.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                phoned |= "+44 20 7946 0000".equals(row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            assertTrue(EmptyContacts.added.toString(), named && phoned);

            // a code the server refuses, and an empty one, end the progress screen with the reason;
            // each outcome reaches only the screen of its own restore
            int toasts = ShadowToast.shownToastCount();
            BackupProgress refused = Robolectric.buildActivity(BackupProgress.class,
                    new Intent(app, BackupProgress.class).putExtra("restoreCode", "RC-00")).setup().get();
            Gateway.until(refused::isFinishing);
            assertEquals("Code unknown", ShadowToast.getTextOfLatestToast());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            BackupProgress empty = Robolectric.buildActivity(BackupProgress.class,
                    new Intent(app, BackupProgress.class).putExtra("restoreCode", "")).setup().get();
            Gateway.until(empty::isFinishing);
            assertEquals(app.getString(R.string.br_import_failed), ShadowToast.getTextOfLatestToast());
        }
    }
}

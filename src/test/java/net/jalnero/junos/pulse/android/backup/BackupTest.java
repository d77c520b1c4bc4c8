package net.jalnero.junos.pulse.android.backup;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;

import net.jalnero.junos.pulse.android.StoreProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 23: a backup writes the device's contacts, as the contacts store gives their vCards, to the
 * backup file; a restore adds the contacts of a backup file to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** The device's contacts: one person, and the vCard the store makes of her. */
    public static class Contacts extends StoreProvider {
        static final String VCARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lovelace;Ada;;;\r\nFN:Ada Lovelace\r\n"
                + "TEL;CELL:+44 20 7946 0000\r\nEND:VCARD\r\n";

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
                FileUtils.writeStringToFile(card, VCARD, "US-ASCII");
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

    @Test
    public void contactsGoToTheBackupFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");

        new BackupRestoreTask(app).run();

        String backup = FileUtils.readFileToString(new File(app.getFilesDir(), "BackupFile"), "US-ASCII");
        assertTrue(backup, backup.contains("FN:Ada Lovelace") && backup.contains("TEL;CELL:+44 20 7946 0000"));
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
    public void restoredVCardBecomesAContactWithItsPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmptyContacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "RestoreFile"), Contacts.VCARD, "US-ASCII");
        // a device with no contact sync accounts
        org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[0]);

        new BackupRestoreTask(app, null, 16).run();

        boolean named = false;
        boolean phoned = false;
        for (ContentValues row : EmptyContacts.added) {
            named |= "Ada Lovelace".equals(row.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                    || "Ada".equals(row.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            phoned |= "+44 20 7946 0000".equals(row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        assertTrue(EmptyContacts.added.toString(), named && phoned);
        assertTrue(!new File(app.getFilesDir(), "RestoreFile").exists());
    }
}

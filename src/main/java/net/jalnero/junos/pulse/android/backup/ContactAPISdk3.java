/*
 * Reads and writes the device address book through the legacy Contacts provider for BackupManager.
 * getContacts and exportContacts walk every People row and copy its id, display name and notes
 * onto a CalendarEvent. They then call loadPhones, loadContactMethods and loadOrganizations, which
 * each query their own table by PERSON_ID and append model objects to that event. restoreContact
 * goes the other way: it inserts the person, stores the new row id back as the event title, and
 * only then inserts phones, organizations and contact methods, because each build*Values helper
 * copies the title into PERSON_ID. getContactEventsXml flattens each name and phone pair into an
 * XML fragment.
 */
package net.jalnero.junos.pulse.android.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;

import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.Attachment;
import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.InstantMessage;
import net.jalnero.junos.pulse.android.backup.model.PersonName;
import net.jalnero.junos.pulse.android.backup.model.Phone;
import net.jalnero.junos.pulse.android.backup.model.Reminder;
import net.jalnero.junos.pulse.android.util.FileLogger;

public class ContactAPISdk3 extends BackupManager {
    /**
     * Maps a PersonName onto a ContactMethods row of kind postal: the full name is the address
     * text, the name order is the type code, preferred becomes ISPRIMARY 1 or 0, and the display
     * name is the label. PERSON_ID comes from the event title, so the title must already hold the
     * inserted person's id.
     */
    private static ContentValues buildPostalValues(
            final CalendarEvent contact, final PersonName postal) {
        ContentValues values = new ContentValues();
        values.put(
                Contacts.ContactMethodsColumns.DATA, postal.getFullName());
        values.put(Contacts.ContactMethodsColumns.TYPE,
                postal.getNameOrder());
        values.put(Contacts.ContactMethodsColumns.KIND,
                Contacts.KIND_POSTAL);
        values.put(Contacts.ContactMethodsColumns.ISPRIMARY,
                postal.isPreferred() ? 1 : 0);
        values.put(Contacts.ContactMethods.PERSON_ID,
                contact.getTitle());
        // A null display name leaves LABEL out of the values instead of storing null.
        if (postal.getDisplayName() != null) {
            values.put(Contacts.ContactMethodsColumns.LABEL,
                    postal.getDisplayName());
        }
        return values;
    }

    /**
     * Uses the same ContactMethods layout as the postal builder but with kind email: the
     * Reminder's action is the address, minutes the type code, enabled the primary flag and
     * message the label. loadContactMethods reads the columns back into the same constructor
     * positions.
     */
    private static ContentValues buildEmailValues(
            final CalendarEvent contact, final Reminder email) {
        ContentValues values = new ContentValues();
        values.put(
                Contacts.ContactMethodsColumns.DATA, email.getAction());
        values.put(Contacts.ContactMethodsColumns.TYPE,
                email.getMinutes());
        values.put(Contacts.ContactMethodsColumns.KIND,
                Contacts.KIND_EMAIL);
        values.put(Contacts.ContactMethodsColumns.ISPRIMARY,
                email.isEnabled() ? 1 : 0);
        values.put(Contacts.ContactMethods.PERSON_ID,
                contact.getTitle());
        if (email.getMessage() != null) {
            values.put(Contacts.ContactMethodsColumns.LABEL,
                    email.getMessage());
        }
        return values;
    }

    /**
     * Builds an IM ContactMethods row from the shared columns and also encodes the protocol into
     * AUX_DATA, which loadContactMethods decodes again.
     */
    private static ContentValues buildImValues(
            final CalendarEvent contact, final InstantMessage im) {
        ContentValues values = new ContentValues();
        values.put(
                Contacts.ContactMethodsColumns.DATA, im.getData());
        values.put(Contacts.ContactMethodsColumns.TYPE, im.getType());
        values.put(Contacts.ContactMethodsColumns.KIND,
                Contacts.KIND_IM);
        values.put(Contacts.ContactMethodsColumns.ISPRIMARY,
                im.isPrimary() ? 1 : 0);
        values.put(Contacts.ContactMethods.PERSON_ID,
                contact.getTitle());
        if (im.getLabel() != null) {
            values.put(Contacts.ContactMethodsColumns.LABEL,
                    im.getLabel());
        }
        // Known protocols are stored by their index, others by name.
        if (im.getProtocol() != null) {
            // -1 means no match; the comparison ignores case and stops at the first equal entry.
            // If imProtocols[2] equals the protocol ignoring case, AUX_DATA becomes pre:2, while
            // an unlisted protocol P becomes custom:P.
            int imProtoType = -1;
            for (int i = 0; i < imProtocols.length; ++i) {
                if (im.getProtocol().equalsIgnoreCase(imProtocols[i])) {
                    imProtoType = i;
                    break;
                }
            }
            if (imProtoType >= 0) {
                values.put(Contacts.ContactMethodsColumns.AUX_DATA, "pre:" + imProtoType);
            } else {
                values.put(Contacts.ContactMethodsColumns.AUX_DATA,
                        "custom" + ":" + im.getProtocol());
            }
        }
        return values;
    }

    /**
     * Returns null when both the Attachment's uri and mime type are null or empty, and insert
     * treats null as nothing to write. Otherwise uri goes to COMPANY and mime type to TITLE, and
     * the row is typed as work whatever type the Attachment carried.
     */
    private static ContentValues buildOrganizationValues(
            final CalendarEvent contact, final Attachment org) {
        ContentValues orgValues = null;
        if (!TextUtils.isEmpty(org.getUri())
                || !TextUtils.isEmpty(org.getMimeType())) {
            orgValues = new ContentValues();
            orgValues.put(Contacts.OrganizationColumns.COMPANY, org.getUri());
            orgValues.put(Contacts.OrganizationColumns.TITLE, org.getMimeType());
            orgValues.put(Contacts.OrganizationColumns.TYPE,
                    Contacts.Organizations.TYPE_WORK);
            orgValues.put(Contacts.OrganizationColumns.PERSON_ID,
                    contact.getTitle());
        }
        return orgValues;
    }

    /**
     * Builds a Phones row from the number, the type code, the primary flag as 1 or 0 and the owner
     * id from the event title. The label is added only when present.
     */
    private static ContentValues buildPhoneValues(
            final CalendarEvent contact, final Phone phone) {
        ContentValues phoneValues = new ContentValues();
        phoneValues.put(Contacts.PhonesColumns.NUMBER, phone.getNumber());
        phoneValues.put(Contacts.PhonesColumns.TYPE, phone.getType());
        phoneValues.put(Contacts.ContactMethodsColumns.ISPRIMARY,
                phone.isPrimary() ? 1 : 0);
        phoneValues.put(Contacts.Phones.PERSON_ID,
                contact.getTitle());
        if (phone.getLabel() != null) {
            phoneValues.put(Contacts.PhonesColumns.LABEL, phone.getLabel());
        }
        return phoneValues;
    }

    /**
     * Lets callers pass the organization builder's result straight through. Null values skip the
     * provider call and return a null Uri.
     */
    private static Uri insert(ContentResolver cr, Uri uri,
            ContentValues values) {
        if (values != null) {
            return cr.insert(uri, values);
        }
        return null;
    }

    /**
     * Adds every Phones row whose PERSON_ID equals the event title as a Phone through addNote, so
     * restoreContact later finds these phones in getNotes.
     */
    private void loadPhones(final CalendarEvent contact) {
        Cursor cursor = context.getContentResolver().query(
                Contacts.Phones.CONTENT_URI,
                null,
                Contacts.Phones.PERSON_ID + " = ?",
                new String[] { contact.getTitle() }, null);
        while (cursor.moveToNext()) {
            final String numberFld = Contacts.PhonesColumns.NUMBER;
            final String typeFld = Contacts.PhonesColumns.TYPE;
            final String labelFld = Contacts.PhonesColumns.LABEL;
            final String isPrimaryFld = Contacts.PhonesColumns.ISPRIMARY;
            String number = cursor.getString(cursor.getColumnIndex(numberFld));
            int type = cursor.getInt(cursor.getColumnIndex(typeFld));
            String label = null;
            boolean isPrimary = cursor.getInt(cursor.getColumnIndex(isPrimaryFld)) != 0;
            // Type 0 is the custom phone type and the only case whose label is read. Other types
            // keep a null label, so writePhone emits no LABEL for them.
            if (type == 0) {
                label = cursor.getString(cursor.getColumnIndex(labelFld));
            }
            contact.addNote(new Phone(type, number, label, isPrimary));
        }
        cursor.close();
    }

    /**
     * Sorts this person's ContactMethods rows by KIND into three lists on the event. Email rows
     * become Reminders through addReminder, postal rows become PersonNames through addName, and IM
     * rows become InstantMessages through addContact; rows of any other kind are dropped.
     */
    private void loadContactMethods(final CalendarEvent contact) {
        Cursor cursor = context.getContentResolver().query(
                Contacts.ContactMethods.CONTENT_URI,
                null,
                Contacts.ContactMethods.PERSON_ID + " = ?",
                new String[] { contact.getTitle() }, null);
        while (cursor.moveToNext()) {
            final String dataFld = Contacts.ContactMethodsColumns.DATA;
            final String typeFld = Contacts.ContactMethodsColumns.TYPE;
            final String kindFld = Contacts.ContactMethodsColumns.KIND;
            final String labelFld = Contacts.ContactMethodsColumns.LABEL;
            final String isPrimaryFld = Contacts.ContactMethodsColumns.ISPRIMARY;
            int kind = cursor.getInt(cursor.getColumnIndex(kindFld));
            int type = cursor.getInt(cursor.getColumnIndex(typeFld));
            String data = cursor.getString(cursor.getColumnIndex(dataFld));
            boolean isPrimary = cursor.getInt(cursor.getColumnIndex(isPrimaryFld)) != 0;
            String label = null;
            // As with phones, only type 0 reads its custom label.
            if (type == 0) {
                label = cursor.getString(cursor.getColumnIndex(labelFld));
            }
            switch (kind) {
                case Contacts.KIND_EMAIL:
                    Reminder email = new Reminder(type, isPrimary, data, label);
                    contact.addReminder(email);
                    break;
                case Contacts.KIND_POSTAL:
                    PersonName postal = new PersonName(type, isPrimary, data, label);
                    contact.addName(postal);
                    break;
                case Contacts.KIND_IM:
                    final String auxDataFld = Contacts.ContactMethodsColumns.AUX_DATA;
                    String aux = cursor.getString(cursor.getColumnIndex(auxDataFld));
                    if (aux != null) {
                        // Decodes what buildImValues wrote. pre:2 splits into pre and 2 and
                        // becomes imProtocols[2], and custom:Foo becomes Foo. A value without a
                        // colon, or with any other prefix, is kept unchanged as the protocol.
                        String[] parts = aux.split(":");
                        if (parts.length > 1) {
                            final int IM_PREFIX_IDX = 0;
                            if (parts[IM_PREFIX_IDX].equalsIgnoreCase("pre")) {
                                // An unparsable or out-of-range index falls back to 0, so a bad
                                // pre value yields the first protocol instead of an exception.
                                // Integer.decode also accepts forms such as 0x1.
                                int py = 0;
                                try {
                                    py = Integer.decode(parts[1]);
                                } catch (NumberFormatException e) {
                                }
                                if (py < 0 || py >= imProtocols.length)
                                    py = 0;
                                aux = imProtocols[py];
                            } else if (parts[0].equalsIgnoreCase("custom")) {
                                aux = parts[1];
                            }
                        }
                    }
                    InstantMessage im
                            = new InstantMessage(type, isPrimary, data, aux, label);
                    contact.addContact(im);
                    break;
                default:
                    break;
            }
        }
        cursor.close();
    }

    /**
     * Loads this person's Organizations rows and reads the label only for the custom type. Rows
     * with a null or empty company are skipped even if they carry a title. The company becomes the
     * Attachment's last constructor argument and the title the one before it.
     */
    private void loadOrganizations(final CalendarEvent contact) {
        String contactName = contact.getTitle();
        String[] selectionArgs =
                new String[] { contactName };
        Cursor cursor =
                context.getContentResolver().query(
                        Contacts.Organizations.CONTENT_URI,
                        null,
                        Contacts.OrganizationColumns.PERSON_ID + " = ?",
                        selectionArgs, null);
        while (cursor.moveToNext()) {
            final String typeFld = Contacts.OrganizationColumns.TYPE;
            final String labelFld = Contacts.OrganizationColumns.LABEL;
            final String companyFld = Contacts.OrganizationColumns.COMPANY;
            final String titleFld = Contacts.OrganizationColumns.TITLE;
            int type = cursor.getInt(cursor.getColumnIndex(typeFld));
            String label = null;
            if (type == Contacts.Organizations.TYPE_CUSTOM) {
                label = cursor.getString(cursor.getColumnIndex(labelFld));
            }
            String company = cursor.getString(cursor.getColumnIndex(companyFld));
            String title = cursor.getString(cursor.getColumnIndex(titleFld));
            if (company != null && company.length() > 0) {
                Attachment org = new Attachment(type, label, title, company);
                contact.addAttachment(org);
            }
        }
        cursor.close();
    }

    /**
     * Builds the People row. NAME is the comment, description, url, location and organizer joined
     * in that order, skipping nulls, each followed by a space (two after location, none after
     * organizer). For example, a comment A and url B give "A B ". Only when all five are null does
     * the summary, the display name loaded by getContacts, become NAME.
     */
    private static ContentValues buildContactValues(
            final CalendarEvent contact) {
        ContentValues values = new ContentValues();
        StringBuffer comments = new StringBuffer();
        comments.append(contact.getComment() != null ? contact.getComment() + " " : "");
        comments.append(contact.getDescription() != null ? contact.getDescription() + " " : "");
        comments.append(contact.getUrl() != null ? contact.getUrl() + " " : "");
        comments.append(contact.getLocation() != null ? contact.getLocation() + "  " : "");
        comments.append(contact.getOrganizer() != null ? contact.getOrganizer() : "");
        if (comments.length() > 0) {
            values.put(Contacts.PeopleColumns.NAME, comments.toString());
        } else {
            if (contact.getSummary() != null) {
                values.put(Contacts.PeopleColumns.NAME, contact.getSummary());
            }
        }
        // A non-empty title is sent as the People _ID, and the timezone field carries NOTES.
        if (!TextUtils.isEmpty(contact.getTitle())) {
            values.put(Contacts.People._ID, contact.getTitle());
        }
        if (contact.getTimezone() != null) {
            values.put(Contacts.PeopleColumns.NOTES, contact.getTimezone());
        }
        return values;
    }

    /**
     * Builds one CalendarEvent per People row, with no filter or sort order. A null
     * PRIMARY_PHONE_ID skips the phone lookup, and a non-numeric one makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public final List getContacts() {
        List contacts = new Vector();
        Cursor cursor = context.getContentResolver().
                query(Contacts.People.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            CalendarEvent contact = new CalendarEvent();
            final String id = Contacts.People._ID;
            final String named = Contacts.PeopleColumns.DISPLAY_NAME;
            final String notes = Contacts.PeopleColumns.NOTES;
            final String haveNumber = Contacts.People.PRIMARY_PHONE_ID;
            // The People _ID becomes the title, which the load helpers use as their PERSON_ID
            // filter, so it must be set before they run.
            contact.setTitle(cursor.getString(cursor.getColumnIndex(id)));
            contact.setSummary(cursor.getString(cursor.getColumnIndex(named)));
            String have = cursor.getString(cursor.getColumnIndex(haveNumber));
            if (have != null && Integer.parseInt(have) > 0) {
                loadPhones(contact);
            }
            // The notes column is kept in the timezone field, and buildContactValues writes it
            // back to NOTES.
            contact.setTimezone(cursor.getString(cursor.getColumnIndex(notes)));
            loadContactMethods(contact);
            loadOrganizations(contact);
            contacts.add(contact);
        }
        cursor.close();
        return contacts;
    }

    /**
     * Writes the event as a new person first and its child rows after that, since the children
     * need the new person id.
     */
    @Override
    public final void restoreContact(final CalendarEvent contact) {
        final ContentResolver resolver = context.getContentResolver();
        Uri personUri = null;
        long personId = 0;
        ContentValues values = buildContactValues(contact);
        if (personId > 0) {
            personUri = ContentUris.withAppendedId(
                    Contacts.People.CONTENT_URI, personId);
            Cursor cursor = resolver.query(personUri, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                values.put(Contacts.People._ID, personId);
                personUri = null;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // If the People insert returns null, nothing else is written and the event gets no child
        // rows.
        if (personUri == null) {
            personUri = insert(resolver, Contacts.People.CONTENT_URI, values);
            if (personUri != null) {
                // The new row id replaces the title before any child values are built, because
                // every builder copies the title into PERSON_ID. Moving this below the loops would
                // attach the children to the old id.
                contact.setTitle(personUri.getLastPathSegment());
                // Group membership errors are ignored so they cannot stop the phone, organization
                // and contact method inserts.
                try {
                    Contacts.People.addToMyContactsGroup(resolver, ContentUris.parseId(personUri));
                } catch (Exception e) {
                }
                // Each cast assumes the list holds only the type the matching load helper put
                // there; any other object throws ClassCastException.
                for (Object o : contact.getNotes()) {
                    Phone phone = (Phone) o;
                    insert(resolver, Contacts.Phones.CONTENT_URI, buildPhoneValues(
                            contact, phone));
                }
                // buildOrganizationValues may return null, which insert turns into a skipped row.
                for (Object o : contact.getAttachments()) {
                    Attachment org = (Attachment) o;
                    insert(resolver, Contacts.Organizations.CONTENT_URI,
                            buildOrganizationValues(contact, org));
                }
                // Contact methods are posted to the new person's URI with the ContactMethods
                // content path appended. The builder is reused, and build is called again for each
                // insert.
                Uri.Builder builder = personUri.buildUpon();
                builder.appendEncodedPath(Contacts.ContactMethods.CONTENT_URI
                        .getPath());
                for (Object o : contact.getReminders()) {
                    Reminder email = (Reminder) o;
                    insert(resolver, builder.build(),
                            buildEmailValues(contact, email));
                }
                for (Object o : contact.getNames()) {
                    PersonName postal = (PersonName) o;
                    insert(resolver, builder.build(),
                            buildPostalValues(contact, postal));
                }
                for (Object o : contact.getContacts()) {
                    InstantMessage im = (InstantMessage) o;
                    insert(resolver, builder.build(), buildImValues(contact, im));
                }
            }
        }
    }

    /**
     * Deletes all People rows in one provider call and logs how many were removed. Any exception
     * is logged instead of thrown, so callers see no failure.
     */
    @Override
    public final void deleteAllContacts() {
        try {
            int i = context.getContentResolver().
                    delete(Contacts.People.CONTENT_URI, null, null);
            FileLogger.logDebug("Deleted " + i + " contacts.");
        } catch (Exception e) {
            FileLogger.logErrorWithThrowable("Failed to delete the contacts.", e);
        }
    }

    /**
     * Emits one event element per phone of each person, so a person without phones adds nothing
     * and one with three phones adds three. No root element wraps the fragments, and an empty
     * address book yields an empty string.
     */
    @Override
    protected final String getContactEventsXml() {
        ContentResolver cr = context.getContentResolver();
        Cursor people = cr.query(Contacts.People.CONTENT_URI,
                new String[] { Contacts.People._ID,
                        Contacts.People.DISPLAY_NAME, }, null, null, null);
        String xml = "";
        StringBuilder xmlSB = new StringBuilder();
        while (people.moveToNext()) {
            String contactId = people.getString(people
                    .getColumnIndex(Contacts.People._ID));
            String contactName = people.getString(people
                    .getColumnIndex(Contacts.People.DISPLAY_NAME));
            Cursor phones = cr.query(Contacts.Phones.CONTENT_URI,
                    new String[] { Contacts.Phones.NUMBER, },
                    Contacts.Phones.PERSON_ID + " = ?",
                    new String[] { contactId }, null);
            while (phones.moveToNext()) {
                // String.valueOf turns a null name or number into the text null instead of
                // throwing. For example, the name a]]>b becomes a]]]]><![CDATA[>b: the first
                // section closes after ]] and a new one holds the >.
                String phoneNumber = phones.getString(0);
                // Split any CDATA terminator in the name and escape the number.
                xmlSB.append("<event><name><![CDATA[" +
                        String.valueOf(contactName).replace("]]>", "]]]]><![CDATA[>")
                        + "]]></name><number>" + TextUtils.htmlEncode(String.valueOf(phoneNumber))
                        + "</number></event>");
            }
            // Each person's phone cursor is closed before the next person is read, so only one
            // phone cursor is open at a time.
            phones.close();
        }
        people.close();
        xml = xmlSB.toString();
        return xml;
    }

    /**
     * Collects the same CalendarEvent list as getContacts, using the same loading rules for each
     * row.
     */
    @Override
    public final List exportContacts(Appendable vcardData)
    {
        List contacts = new Vector();
        Cursor cursor = context.getContentResolver().
                query(Contacts.People.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            CalendarEvent contact = new CalendarEvent();
            final String id = Contacts.People._ID;
            final String named = Contacts.PeopleColumns.DISPLAY_NAME;
            final String notes = Contacts.PeopleColumns.NOTES;
            final String haveNumber = Contacts.People.PRIMARY_PHONE_ID;
            contact.setTitle(cursor.getString(cursor.getColumnIndex(id)));
            contact.setSummary(cursor.getString(cursor.getColumnIndex(named)));
            String have = cursor.getString(cursor.getColumnIndex(haveNumber));
            if (have != null && Integer.parseInt(have) > 0) {
                loadPhones(contact);

            }
            contact.setTimezone(cursor.getString(cursor.getColumnIndex(notes)));
            loadContactMethods(contact);
            loadOrganizations(contact);
            contacts.add(contact);
        }
        cursor.close();
        return contacts;
    }

}

/*
 * Backs up and restores the device's contacts through the ContactsContract provider.
 * exportContacts copies each contact's id and display name into CalendarEvent objects and streams
 * every contact's vCard into an Appendable. getContactEventsXml renders name and phone pairs as
 * XML, and deleteAllContacts removes raw contacts. restoreContact takes one CalendarEvent and
 * looks for a matching existing contact. It runs the is*Valid queries and puts inserts for the
 * rows not found into one ContentProviderOperation batch. The rawContactId field carries the
 * matched raw contact id from isStructuredNamePresent to restoreContact; without it, rows point at
 * a new raw contact queued at index 0.
 */
package net.jalnero.junos.pulse.android.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.backup.model.Attachment;
import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.InstantMessage;
import net.jalnero.junos.pulse.android.backup.model.PersonName;
import net.jalnero.junos.pulse.android.backup.model.Phone;
import net.jalnero.junos.pulse.android.backup.model.Reminder;
import net.jalnero.junos.pulse.android.backup.model.Tag;
import net.jalnero.junos.pulse.android.util.FileLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads context and imProtocols from BackupManager. Contact data travels in CalendarEvent and the
 * model objects, whose getters are reused for contact fields; each method below maps them to
 * provider columns as its code shows.
 */
public class ContactAPISdk5 extends BackupManager {

    /**
     * Holds the raw contact id of the contact found by isStructuredNamePresent, or -1 when none
     * was found. restoreContact resets it and then reads it to choose between writing
     * RAW_CONTACT_ID directly and a back reference to operation 0. Because it is instance state
     * shared between calls, two restores running at once on one object would overwrite each
     * other's value.
     */
    int rawContactId = -1;

    /**
     * Queues a raw contact insert only when isCalenderPresent is true and isInsert is false.
     * Callers pass !isRawContactAdded as isCalenderPresent, so at most one raw contact insert is
     * queued per restoreContact call, and none when the contact already exists. The list passed in is
     * changed in place and also returned.
     */
    private static ArrayList addRawContactOperation(
            ArrayList opearationsList, String accountType,
            String accountName, boolean isCalenderPresent, boolean isInsert ) {

        // Example for a new contact with one phone, one email and no name data. The phone call
        // passes true and false, so the raw contact goes in at index 0 and the phone at index 1.
        // The email call then passes false, so nothing is added here and the email lands at index
        // 2. Both rows point back to index 0.
        if(isCalenderPresent) {
            if(! isInsert) {
                // Insert a new raw contact for the chosen account.
                opearationsList.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                        .withValue(RawContacts.ACCOUNT_NAME, accountName)
                        .build());
            }
        }

        return opearationsList;
    }

    /**
     * Reports whether the contact whose id is in getTitle already has a postal address row equal
     * on every non-empty field of addressDTO. restoreContact inserts the address only when this
     * returns false.
     */
    private boolean isAddressValid(CalendarEvent contactDTO, PersonName addressDTO) {
        boolean addressExists = false;

        // With no contact id there is nothing to match against, so false is returned and the
        // caller queues an insert.
        if (TextUtils.isEmpty( contactDTO.getTitle())) {
            return addressExists;
        }

        // Each condition appended below adds one "=?" placeholder and one value in the same order,
        // which keeps the positional selection arguments aligned. For example, an address with
        // only a street gives three placeholders (mimetype, contact id and street) and three
        // values in that order.
        StringBuffer where = new StringBuffer(ContactsContract.Data.MIMETYPE + " = ? ");
        List<String> values = new Vector<String>();
        values.add(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

        // The contact id is always part of the selection.
        where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID) + "=? ");
        values.add(contactDTO.getTitle());

        // A preferred address must match IS_PRIMARY 1. A non-preferred one leaves IS_PRIMARY
        // unconstrained, so it also matches a stored primary row.
        if (addressDTO.isPreferred()) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY + "=? ");
            values.add(String.valueOf(1));
        }

        // PersonName fields are reused for postal parts: prefix as PO box, first name as street,
        // middle name as city, last name as region, suffix as postcode, nickname as country and
        // display name as label. Empty fields add no condition, so a stored row with extra fields
        // filled in still counts as a match.
        if (!TextUtils.isEmpty(addressDTO.getPrefix())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredPostal.POBOX + "=? ");
            values.add(addressDTO.getPrefix());
        }

        if (!TextUtils.isEmpty(addressDTO.getFirstName())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredPostal.STREET + "=? ");
            values.add(addressDTO.getFirstName());
        }

        if (!TextUtils.isEmpty(addressDTO.getMiddleName())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredPostal.CITY + "=? ");
            values.add(addressDTO.getMiddleName());
        }

        if (!TextUtils.isEmpty(addressDTO.getLastName())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredPostal.REGION + "=? ");
            values.add(addressDTO.getLastName());
        }

        if (!TextUtils.isEmpty(addressDTO.getSuffix())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE + "=? ");
            values.add(addressDTO.getSuffix());
        }

        if (!TextUtils.isEmpty(addressDTO.getNickname())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY + "=? ");
            values.add(addressDTO.getNickname());
        }

        if (!TextUtils.isEmpty(addressDTO.getDisplayName())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredPostal.LABEL + "=? ");
            values.add(addressDTO.getDisplayName());
        }

        // The query runs on the generic data table, and the mimetype condition built above limits
        // it to postal rows.
        try {
            // query for existing address
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, new String(where),
                                                    values.toArray(new String[values.size()]), null);
            // Any returned row counts as a match; how many rows came back and what they hold are
            // not checked.
            if ( c != null && c.moveToFirst()) {
                addressExists = true;
            }
            // A null cursor makes this close throw. The catch logs it and false is returned, the
            // same result as no match.
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isAddressValid Exception:" + e);
        }

        return addressExists;
    }

    /**
     * Unlike the other checks, there is no early return on a missing contact id. With an empty
     * getTitle the id condition is simply left out, so an equal email on any contact counts as
     * present.
     */
    private boolean isEmailValid(CalendarEvent contactDTO, Reminder emailDTO) {
        StringBuffer where = new StringBuffer(ContactsContract.Data.MIMETYPE + " = ? ");
        List<String> values = new Vector<String>();
        values.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

        if (!TextUtils.isEmpty(contactDTO.getTitle())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Email.CONTACT_ID) + "=? ");
            values.add(contactDTO.getTitle());
        }

        // isEnabled is read as the primary flag. False leaves IS_PRIMARY unconstrained, so a
        // stored primary email with the same address still matches.
        if (emailDTO.isEnabled()) {
            where.append("AND " + ContactsContract.CommonDataKinds.Email.IS_PRIMARY + "=? ");
            values.add(String.valueOf(1));
        }

        if (!TextUtils.isEmpty(emailDTO.getAction())) {
            where.append("AND " + ContactsContract.CommonDataKinds.Email.DATA + "=? ");
            values.add(emailDTO.getAction());
        }

        if (!TextUtils.isEmpty(emailDTO.getMessage())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Email.LABEL) + "=? ");
            values.add(emailDTO.getMessage());
        }

        boolean emailExists = false;

        // Queries the email-specific content URI rather than the generic data table, and still
        // keeps the mimetype condition in the selection.
        try {
            // query for existing emails
            Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                                    new String(where), values.toArray(new String[values.size()]), null);
            if ( c != null && c.moveToFirst()) {
                emailExists = true;
            }
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isEmailAddressValid Exception:" + e);
        }

        return emailExists;
    }

    /**
     * Checks the contact id in getTitle for an instant messenger row matching the address, the
     * primary flag when set, and the protocol. It returns false without querying when the id is
     * empty.
     */
    private boolean isImValid(CalendarEvent contactDTO, InstantMessage imDTO) {
        boolean isMImExists = false;

        if (TextUtils.isEmpty( contactDTO.getTitle())) {
            return isMImExists;
        }

        StringBuffer where = new StringBuffer(ContactsContract.Data.MIMETYPE + " = ? ");
        List<String> values = new Vector<String>();
        values.add(String.valueOf(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE));

        // Contact must have a contact id.
        where.append("AND " + String.valueOf(ContactsContract.Data.CONTACT_ID) + "=? ");
        values.add(contactDTO.getTitle());

        if (imDTO.isPrimary()) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Im.IS_PRIMARY) + "=? ");
            values.add(String.valueOf(1));
        }

        if (!TextUtils.isEmpty(imDTO.getAddress())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Im.DATA1) + "=? ");
            values.add(imDTO.getAddress());
        }

        // The protocol name is turned into its position in imProtocols, compared ignoring case,
        // and that position is matched as a string against DATA5. For example, a protocol equal to
        // imProtocols[2] gives the argument "2". The DATA5 condition is added whenever a protocol
        // is given.
        if( !TextUtils.isEmpty(imDTO.getProtocol()) ) {

            // Index of the protocol in the known protocol list, -1 if it is unknown.
            int imNum = -1;
            for(int i = 0; i < imProtocols.length; i++) {
                if(imDTO.getProtocol().equalsIgnoreCase(imProtocols[i])) {
                    imNum = i;
                    break;
                }
            }

            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Im.DATA5) + "=? ");
            values.add(String.valueOf(imNum));

            // An unknown protocol is still compared as "-1". When the custom protocol text is not
            // null, it is then also matched against DATA3.
            if(imNum == -1){
                if( imDTO.getCustomProtocol() != null) {
                    where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Im.DATA3) + "=? ");
                    values.add(imDTO.getCustomProtocol());
                }
            }
        }

        try {
            // query for existing immessengers
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                                    new String(where), values.toArray(new String[values.size()]), null);
            if ( c != null && c.moveToFirst()) {
                isMImExists = true;
            }
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isInstantMessengerValid Exception:" + e);
        }

        return isMImExists;
    }
    /*
     * Look for an contact by id so just to be sure that
     * there is no dup organization exists.
     */
    private boolean isOrganizationValid(CalendarEvent contactDTO, Attachment organizationDTO) {

        // Follows the same pattern as the other checks. It returns false without querying when the
        // contact id is empty; otherwise it matches on the contact id plus each non-empty
        // organization field.
        boolean organizationExists = false;

        if ( TextUtils.isEmpty( contactDTO.getTitle())) {
            return organizationExists;
        }

        StringBuffer where = new StringBuffer(ContactsContract.Data.MIMETYPE + " = ? ");
        List<String> values = new Vector<String>();
        values.add(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

        /*
         * The condition below should be always true.
         */
        where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Organization.CONTACT_ID) + "=? ");
        values.add(contactDTO.getTitle());

        // Attachment fields are reused for organization parts: file name as label, URI as company
        // and MIME type as job title. Empty fields add no condition.
        if (!TextUtils.isEmpty( organizationDTO.getFileName())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Organization.LABEL) + "=? ");
            values.add(organizationDTO.getFileName());
        }

        if (!TextUtils.isEmpty( organizationDTO.getUri())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Organization.COMPANY) + "=? ");
            values.add(organizationDTO.getUri());
        }

        if (!TextUtils.isEmpty( organizationDTO.getMimeType())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Organization.TITLE) + "=? ");
            values.add(organizationDTO.getMimeType());
        }

        try {
            // query for existing organizations
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                                   new String(where), values.toArray(new String[values.size()]), null);
            if ( c != null && c.moveToFirst()) {
                organizationExists = true;
            }
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isOrganizationValid Exception:" + e);
        }

        return organizationExists;
    }

    /**
     * Checks for a phone row equal to phoneDTO on the primary flag when set, the number and the
     * label. The search is scoped to the contact id when one is present.
     */
    private boolean isPhoneValid(CalendarEvent contactDTO, Phone phoneDTO) {

        boolean phoneExists = false;

        // The early return needs both an empty id and a non-empty display name. Example: id null
        // and display name "" pass through. Since the id is null, no contact id condition is
        // added, and a matching number on any contact counts as present.
        if ( TextUtils.isEmpty( contactDTO.getTitle()) && ! TextUtils.isEmpty(contactDTO.getSummary()))  {
            return phoneExists;
        }

        StringBuffer where = new StringBuffer(ContactsContract.Data.MIMETYPE + " = ? ");
        List<String> values = new Vector<String>();
        values.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

        // This is a null check, not an emptiness check. An id of "" adds a contact_id condition
        // with an empty value instead of dropping the condition.
        if( contactDTO.getTitle() != null ) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) + "=? ");
            values.add(contactDTO.getTitle());
        }

        if (phoneDTO.isPrimary()) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY) + "=? ");
            values.add("1");
        }

        // Numbers are compared as exact strings, so "555-1234" and "5551234" differ, and the
        // second would be inserted beside the first.
        if (!TextUtils.isEmpty(phoneDTO.getNumber())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Phone.NUMBER) + "=? ");
            values.add(phoneDTO.getNumber());
        }

        if (!TextUtils.isEmpty(phoneDTO.getLabel())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Phone.LABEL) + "=? ");
            values.add(phoneDTO.getLabel());
        }

        try {
            // query for existing phone numbers
            Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                                   new String(where), values.toArray(new String[values.size()]), null);
            if ( c != null && c.moveToFirst()) {
                phoneExists = true;
            }
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isPhoneNumberValid Exception:" + e);
        }

        return phoneExists;
    }

    /**
     * Checks only the website URL, taken from getLabel, under the contact id. The label and type
     * that restoreContact stores are not part of the match.
     */
    private boolean isWebsiteValid(CalendarEvent contactDTO, Tag websiteDTO) {
        boolean isWebSiteExists = false;

        if ( TextUtils.isEmpty( contactDTO.getTitle()))  {
            return isWebSiteExists;
        }

        StringBuffer where = new StringBuffer(ContactsContract.Data.MIMETYPE + " = ? ");
        List<String> values = new Vector<String>();
        values.add(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

        where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Website.CONTACT_ID) + "=? ");
        values.add(contactDTO.getTitle());

        /*
         *  At present we are just checking has the website been present or not.
         */
        if (!TextUtils.isEmpty( websiteDTO.getLabel())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.Website.URL) + "=? ");
            values.add(websiteDTO.getLabel());
        }

        try {
            // query for existing websites
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                                   new String(where), values.toArray(new String[values.size()]), null);
            if ( c != null && c.moveToFirst()) {
                isWebSiteExists = true;
            }
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isWebsiteValid Exception:" + e);
        }

        return isWebSiteExists;
    }

    /**
     * Appends each contact's vCard to the Appendable, one character at a time, decoding the
     * stream as UTF-8.
     */
    private void writeVCards(Appendable vcards) throws IOException {
        try {

            // get all contacts
            Cursor contactsCursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            // A null cursor throws here, and the catch below logs and rethrows it. Each contact's
            // LOOKUP_KEY is appended to CONTENT_VCARD_URI, so the provider returns that one
            // contact as vCard text.
            while (contactsCursor.moveToNext()) {
                String lookupKey = contactsCursor.getString(contactsCursor
                        .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                AssetFileDescriptor fd = context.getContentResolver()
                        .openAssetFileDescriptor(uri, "r");
                FileInputStream fis = fd.createInputStream();
                InputStreamReader reader = new InputStreamReader(fis, "UTF-8");

                int i;
                // Characters are copied one at a time. The output is all vCards joined in cursor
                // order, with nothing added between them.
                while ((i = reader.read()) != -1) {
                    vcards.append((char) i);
                }
                reader.close();
                fd.close();
            }

        } catch (Exception e) {
            FileLogger.logError2("Error while generating a VCARD FILE: " + e);
            // The exception is rethrown after logging, so exportContacts returns null and the list
            // built so far is lost.
            throw e;
        }
    }

    /**
     * Looks for a structured name row on the contact id in getTitle whose non-empty name parts all
     * match. As a side effect, it stores the raw contact id of the first matching row in
     * rawContactId.
     */
    private boolean isStructuredNamePresent(CalendarEvent contactDTO) {

        boolean isStructureNamePresent = false;

        if ( TextUtils.isEmpty(contactDTO.getTitle())) {
            FileLogger.logDebug("ContactDTO Id is null contact is not present.");
            return isStructureNamePresent;
        }

        // Reset before the query so that a miss leaves -1 rather than the id of a previous
        // candidate checked in restoreContact's lookup loop.
        rawContactId = -1; // Initialize the raw contact id.

        StringBuffer where = new StringBuffer(ContactsContract.Data.MIMETYPE + " = ? ");
        List<String> values = new Vector<String>();
        values.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        // The contact id should always be exist
        where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID) + "=? ");
        values.add(contactDTO.getTitle());

        // CalendarEvent fields are reused for name parts: comment as prefix, description as given
        // name, URL as middle name, location as family name and organizer as suffix. The display
        // name is not compared here, because restoreContact selects candidates by display name
        // before calling this.
        if (!TextUtils.isEmpty(contactDTO.getComment())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.StructuredName.PREFIX) + "=? ");
            values.add(contactDTO.getComment());
        }

        if (!TextUtils.isEmpty(contactDTO.getDescription())) {
            where.append("AND " + String.valueOf(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) + "=? ");
            values.add(contactDTO.getDescription());
        }

        if (!TextUtils.isEmpty(contactDTO.getUrl())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME + "=? ");
            values.add(contactDTO.getUrl());
        }

        if (!TextUtils.isEmpty(contactDTO.getLocation())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + "=? ");
            values.add(contactDTO.getLocation());
        }

        if (!TextUtils.isEmpty(contactDTO.getOrganizer())) {
            where.append("AND " + ContactsContract.CommonDataKinds.StructuredName.SUFFIX + "=? ");
            values.add(contactDTO.getOrganizer());
        }

        try {
            // query for existing name
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                                   new String(where), values.toArray(new String[values.size()]), null);
            if ( c != null && c.moveToFirst()) {
                isStructureNamePresent = true;
                // When several raw contacts of the contact have matching names, the raw contact id
                // of the first row returned is kept.
                int rawId = c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                rawContactId = c.getInt(rawId);
            }
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isStructureNamePresent Exception:" + e);
        }

        return isStructureNamePresent;
    }

    /**
     * Returns true when any name field is non-empty, including the display name in getSummary. A
     * contact with only a given name returns true; one with every name field null or "" returns
     * false.
     */
    private static boolean hasNameData(CalendarEvent contactDTO) {

        /*
         * We will check has any element
         * from ContactDTO is present which is stored as name-value tuple.
         */
        if (!TextUtils.isEmpty(contactDTO.getSummary()) || !TextUtils.isEmpty(contactDTO.getComment())
                || !TextUtils.isEmpty(contactDTO.getDescription()) || !TextUtils.isEmpty(contactDTO.getUrl())
                || !TextUtils.isEmpty(contactDTO.getLocation()) || !TextUtils.isEmpty(contactDTO.getOrganizer()) ) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether the contact in getTitle already has a birthday whose date text equals
     * getCategory exactly. restoreContact calls it only when getCategory is not null.
     */
    private boolean isBirthdayValid(CalendarEvent contactDTO) {

        boolean isBDExists = false;

        if ( TextUtils.isEmpty(contactDTO.getTitle())) {
            return isBDExists;
        }

        // The mimetype is written as a literal and the event type is fixed to TYPE_BIRTHDAY, so
        // other event types with the same date do not count.
        try {
            // query for existing event
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                                   "contact_id=? AND " + ContactsContract.Data.MIMETYPE
                                                   + "= 'vnd.android.cursor.item/contact_event' AND "
                                                   + ContactsContract.CommonDataKinds.Event.DATA2
                                                   + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                                                   + " AND " + ContactsContract.CommonDataKinds.Event.DATA1 + "=?",
                                                   new String[]{contactDTO.getTitle(), contactDTO.getCategory()},
                                                   ContactsContract.Data.DISPLAY_NAME);
            if ( c != null && c.moveToFirst()) {
                isBDExists = true;
            }
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isBirthdayValid Exception:" + e);
        }

        return isBDExists;
    }

    /**
     * Returns the _ID of the group titled "System Group: My Contacts". If there are several, the
     * last row wins. Returns null on no match or any error, and that null also removes the account
     * choice in restoreContact.
     */
    private String getMyContactsGroupId() {
        String groupId = null;

        try {
            // "==" is SQLite's equality operator. The title is written into the selection as a
            // literal, so no selection arguments are passed.
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.Groups.CONTENT_URI,
                    null,
                    ContactsContract.Groups.TITLE + "=='System Group: My Contacts'",
                    null, null);
            while (cursor.moveToNext()) {
                groupId =
                        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Groups._ID));
            }
            cursor.close();
        } catch (Exception e) {
        }

        return groupId;
    }

    /**
     * Checks for a note row on the contact id whose text equals getTimezone, the field where
     * CalendarEvent keeps the note. restoreContact calls it only when that value is not null.
     */
    private boolean isNotesValid(CalendarEvent contactDTO) {

        boolean isNotesExists = false;

        if ( TextUtils.isEmpty(contactDTO.getTitle())) {
            return isNotesExists;
        }

        try {
            // query for existing notes
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                                   ContactsContract.Data.CONTACT_ID + " = ?"
                                                   + " AND " 
                                                   +ContactsContract.Data.MIMETYPE + " = ? "
                                                   +"AND "+ContactsContract.CommonDataKinds.Note.NOTE+"=?",
                                                   new String[]{contactDTO.getTitle(),ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,contactDTO.getTimezone()}, null);
            if ( c != null && c.moveToFirst()) {
                isNotesExists = true;
            }
            c.close();
        } catch (Exception e) {
            FileLogger.logDebug("isNotesValid Exception:" + e);
        }

        return isNotesExists;
    }

    /**
     * Always returns null. This class works through exportContacts instead.
     */
    @Override
    public final List getContacts()
    {
        return null;
    }

    @Override
    public final List exportContacts( Appendable vcards) {
        // The list is built from this cursor only; the vCards come from a second, separate query
        // in writeVCards.
        List contactsList = new Vector();

        // get all contacts
        Cursor c = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        // A null cursor is reported as null, not as an empty list. A device with no contacts
        // instead gets an empty list and no vCard text.
        if ( c == null) {
            FileLogger.logDebug("Cursor returned null value: No Contacts to Backup");
            return null;
        }
        else {

            while (c.moveToNext()) {
                CalendarEvent contactDTO = new CalendarEvent();

                // Only the id and the display name are copied, into getTitle and getSummary. These
                // are the same fields restoreContact later reads for its lookup.
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                contactDTO.setTitle(id);

                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contactDTO.setSummary(name);

                contactsList.add(contactDTO);
            }

            // Closed before the vCard pass, which opens and reads its own contacts cursor.
            c.close();

            // Any failure while writing vCards makes the method return null even though the list
            // is complete. Text already appended to vcards stays there.
            try {			
                writeVCards(vcards);
            } catch (Exception e) {
                FileLogger.logDebug("getContactList createBackup exception: " + e);
                return null;
            }
        }

        return contactsList;
    }

    /**
     * Restores one contact in several steps: it picks an account, finds an existing contact,
     * queues inserts for missing name and data rows, adds group membership and applies the batch.
     * The CalendarEvent's getTitle is overwritten during the lookup.
     */
    @Override
    public final void restoreContact( CalendarEvent contactDTO ) {
        // Cleared first so that an id left from an earlier restore is not reused when this contact
        // has no display name and the lookup is skipped.
        rawContactId = -1;
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();

        // Collects the account types whose sync adapter serves the contacts authority and supports
        // uploading changes.
        List<String> syncAdapems = new Vector<String>();
        SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType sa : syncAdapters) {
            if ( ContactsContract.AUTHORITY.equals(sa.authority)
                    && sa.supportsUploading()) {
                syncAdapems.add(sa.accountType);
            }
        }

        // Prefer accounts whose contacts sync adapter supports uploading
        List<Account> preferredAccounts = new Vector<Account>();
        // Keeps the device accounts of those types, in the order AccountManager returned them.
        for (Account a : accounts) {
            if (syncAdapems.contains(a.type))
                preferredAccounts.add(a);
        }

        String accountType = null;
        String accountName = null;
        // The first preferred account wins. With none, type and name stay null and the raw contact
        // is created without an account.
        if (!preferredAccounts.isEmpty()) {
            accountType = preferredAccounts.get(0).type;
            accountName = preferredAccounts.get(0).name;
        }

        // Without a My Contacts group the raw contact is created without an account.
        String myContactsGroupId = getMyContactsGroupId();
        // A null group id also turns off the group membership insert near the end of this method.
        if(myContactsGroupId == null) {

            accountType = null;
            accountName = null;
        }


        // Every insert for this contact goes into this list. Index 0 holds the raw contact insert
        // whenever a new raw contact is needed, and every back reference relies on that.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        boolean isContactPresent = false;
        // Without a display name no lookup is made, and getTitle keeps whatever id the caller put
        // in it.
        if (!TextUtils.isEmpty(contactDTO.getSummary())) {
            Cursor c = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts._ID}, // projection
                    ContactsContract.Contacts.DISPLAY_NAME + "=?", // selection
                    new String[]{ contactDTO.getSummary() }, // selectionArgs
                    null
            );

            if ( c != null)	{
                /*
                 * Look for an existing contact with the same display name
                 * whose structured name matches.
                 */
                while (c.moveToNext()) {
                    // Each candidate's id is written into getTitle. If no candidate matches,
                    // getTitle is left holding the last candidate's id, and the later existence
                    // checks are scoped to that contact.
                    String contactId = c.getString(0);
                    contactDTO.setTitle(contactId);
                    // The first candidate whose structured name matches is taken, and its raw
                    // contact id stays in rawContactId.
                    if ( isStructuredNamePresent(contactDTO) ) {
                        isContactPresent = true;
                        break;
                    }
                }
            }
            c.close();
        }

        /*
         * If the contact is present with a known raw contact id, or there is no name data
         * to restore, then don't add the structured name.
         */
        boolean hasNameData = ( ! (isContactPresent && rawContactId != -1) && hasNameData(contactDTO) );

        // Example: a match with raw contact id 42 sets the flag to false, so no name row is
        // written and later rows use 42 directly. No match with display name "Ann Lee" sets it to
        // true, which queues a new raw contact and its name row. The local flag shares its name
        // with the static method it calls.
        if ( hasNameData ) {

            // isCalenderPresent is true here, so a raw contact insert is queued at index 0 unless
            // a contact was found.
            addRawContactOperation(operationList, accountType, accountName, true, isContactPresent);

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            // Back reference 0 fills RAW_CONTACT_ID with the id produced by the raw contact insert
            // at index 0 when the batch runs.
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                              ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            // Fields are written when they are not null, so an empty string is stored as an empty
            // value, while hasNameData ignores empty strings.
            if (contactDTO.getSummary() != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                  contactDTO.getSummary());
            }
            if (contactDTO.getComment() != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                                  contactDTO.getComment());
            }
            if (contactDTO.getDescription() != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                  contactDTO.getDescription());
            }
            if (contactDTO.getUrl() != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                  contactDTO.getUrl());
            }
            if (contactDTO.getLocation() != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                  contactDTO.getLocation());
            }
            if (contactDTO.getOrganizer() != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                                  contactDTO.getOrganizer());
            }
            operationList.add(builder.build());
        }

        // Set once a raw contact insert has been queued for this contact.
        boolean isRawContactAdded = hasNameData;
        // Set once any data other than the structured name has been queued.
        boolean hasInsertedData = false;

        boolean hasBirthdayData = false;
        // The birthday date is in getCategory. Null means there is no birthday, and an existing
        // equal birthday means no insert is made.
        if(contactDTO.getCategory() != null) {

            hasBirthdayData = ! isBirthdayValid(contactDTO);

            if(hasBirthdayData) {
                addRawContactOperation(operationList, accountType, accountName, !isRawContactAdded, isContactPresent);

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // A known raw contact id is written directly; otherwise the row points back to the
                // raw contact insert at index 0. Every data insert below makes the same choice.
                if( rawContactId != -1)
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                else
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                                  ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                  ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                builder.withValue(ContactsContract.CommonDataKinds.Event.DATA1,
                                  contactDTO.getCategory());
                operationList.add(builder.build());
                // Marks that a raw contact now exists, so later rows pass false to
                // addRawContactOperation. It also records real data for the group and batch
                // checks.
                isRawContactAdded = true;
                hasInsertedData = true;
            }
        }

        boolean hasNotesData = false;
        // The note text is in getTimezone. It follows the same flow as the birthday: a null value
        // skips it, and an existing equal note means no insert.
        if(contactDTO.getTimezone() != null) {
         hasNotesData = ! isNotesValid(contactDTO);
            if(hasNotesData) {
                addRawContactOperation(operationList, accountType, accountName, !isRawContactAdded, isContactPresent);

                 
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                if( rawContactId != -1)
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                else
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);

                builder.withValue(ContactsContract.Data.MIMETYPE,
                                  ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                                  contactDTO.getTimezone());
                operationList.add(builder.build());
                isRawContactAdded = true;
                hasInsertedData = true;
            }
        }

        // Phones come from getNotes. Each phone not already present becomes an insert, and null
        // entries are skipped.
        for (Phone phoneDTO : (List<Phone>) contactDTO.getNotes()) {

            if (phoneDTO != null) {
                /* If all the fields are same then we don't insert the data again.
                 * If any one of them is different then we must insert the data to keep user's data
                 * proper.
                 */
                boolean isPhoneNumberPresent = isPhoneValid(contactDTO, phoneDTO);

                if (! isPhoneNumberPresent) {

                    addRawContactOperation(operationList, accountType, accountName, !isRawContactAdded, isContactPresent);

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    if( rawContactId != -1)
                        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    else
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);

                    builder.withValue(ContactsContract.Data.MIMETYPE,
                                      ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

                    // getType supplies the phone type code stored as Phone.TYPE.
                    int mimeType = phoneDTO.getType();
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, mimeType);

                    // The primary flag is written only when true; otherwise the column is left
                    // unset.
                    if (phoneDTO.isPrimary())
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 1);

                    if (phoneDTO.getNumber() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneDTO.getNumber());

                    if (phoneDTO.getLabel() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phoneDTO.getLabel());

                    operationList.add(builder.build());
                    isRawContactAdded = true;
                    hasInsertedData = true;
                }
            }
        }

        // Organizations come from getAttachments, and getSize supplies the organization type code.
        for (Attachment organizationDTO : (List<Attachment>) contactDTO.getAttachments()) {

            if (organizationDTO != null) {
                /*
                 * Check first does  organization exists or not.
                 * If not exists then insert it.
                 */
                boolean isOrganizationPresent = isOrganizationValid(contactDTO, organizationDTO);

                if (! isOrganizationPresent) {

                    addRawContactOperation(operationList, accountType, accountName, !isRawContactAdded, isContactPresent);

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    if( rawContactId != -1)
                        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    else
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);

                    builder.withValue(ContactsContract.Data.MIMETYPE,
                                      ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

                    int mimeType = organizationDTO.getSize();
                    builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, mimeType);

                    if (organizationDTO.getFileName() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, organizationDTO.getFileName());

                    // Company and title are written only when non-empty, while the label is
                    // written whenever it is not null.
                    if (!TextUtils.isEmpty( organizationDTO.getUri() ))
                        builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationDTO.getUri());

                    if (!TextUtils.isEmpty( organizationDTO.getMimeType() ))
                        builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, organizationDTO.getMimeType());

                    operationList.add(builder.build());
                    isRawContactAdded = true;
                    hasInsertedData = true;
                }

            }

        }


        // Emails come from getReminders. getMinutes supplies the email type, isEnabled the primary
        // flag, getAction the address and getMessage the label.
        for (Reminder emailDTO : (List<Reminder>) contactDTO.getReminders()) {

            if (emailDTO != null) {
                /*
                 * We just keep check that does email exist or not.
                 * If other details of contact vary then we don't have to check here.
                 */
                boolean isEmailAddressPresent = isEmailValid(contactDTO, emailDTO);

                if (! isEmailAddressPresent) {

                    addRawContactOperation(operationList, accountType, accountName, !isRawContactAdded, isContactPresent);

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    if( rawContactId != -1)
                        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    else
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);

                    builder.withValue(ContactsContract.Data.MIMETYPE,
                                      ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

                    int mimeType = emailDTO.getMinutes();
                    builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, mimeType);

                    if (emailDTO.isEnabled())
                        builder.withValue(ContactsContract.CommonDataKinds.Email.IS_PRIMARY, 1);

                    if (emailDTO.getAction() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, emailDTO.getAction());

                    if (emailDTO.getMessage() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, emailDTO.getMessage());

                    operationList.add(builder.build());
                    isRawContactAdded = true;
                    hasInsertedData = true;
                }

            }
        }

        // Websites come from getTags. getWeight supplies the type, getColor the label and getLabel
        // the URL.
        for (Tag tagInfo : (List<Tag>) contactDTO.getTags()) {

            if (tagInfo != null) {
                /*
                 * At present just keep the check that if website is present in side the contact
                 * then don't insert.
                 */
                boolean isWebsitePresent = isWebsiteValid(contactDTO, tagInfo);

                if (! isWebsitePresent) {

                    addRawContactOperation(operationList, accountType, accountName, !isRawContactAdded, isContactPresent);

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    if( rawContactId != -1)
                        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    else
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);

                    builder.withValue(ContactsContract.Data.MIMETYPE,
                                      ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

                    int mimeType = tagInfo.getWeight();
                    builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, mimeType);

                    if (tagInfo.getColor() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, tagInfo.getColor());

                    if (tagInfo.getLabel() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.Website.URL, tagInfo.getLabel());

                    operationList.add(builder.build());
                    isRawContactAdded = true;
                    hasInsertedData = true;
                }
            }
        }

        // Addresses come from getNames, using the same field mapping as isAddressValid, with
        // getNameOrder as the address type.
        for (PersonName addressDTO : (List<PersonName>)contactDTO.getNames()) {

            if (addressDTO != null) {
                /*
                 * Insert the address only if no matching one exists.
                 */
                boolean isAddressPresent = isAddressValid(contactDTO, addressDTO);

                if (! isAddressPresent) {

                    addRawContactOperation(operationList, accountType, accountName, !isRawContactAdded, isContactPresent);

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    if( rawContactId != -1)
                        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    else
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);

                    builder.withValue(ContactsContract.Data.MIMETYPE,
                                      ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                    int mimeType = addressDTO.getNameOrder();
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, mimeType);

                    if (addressDTO.isPreferred())
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY, 1);

                    if (addressDTO.getPrefix() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, addressDTO.getPrefix());

                    if (addressDTO.getFirstName() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addressDTO.getFirstName());

                    if (addressDTO.getMiddleName() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addressDTO.getMiddleName());

                    if (addressDTO.getLastName() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addressDTO.getLastName());

                    if (addressDTO.getSuffix() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addressDTO.getSuffix());

                    if (addressDTO.getNickname() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addressDTO.getNickname());

                    if (addressDTO.getDisplayName() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addressDTO.getDisplayName());

                    operationList.add(builder.build());
                    isRawContactAdded = true;
                    hasInsertedData = true;
                }
            }
        }

        // Instant messengers come from getContacts. A null entry is skipped, and an IM that
        // isValid finds is not inserted again.
        for (InstantMessage instantDTO : (List<InstantMessage>)contactDTO.getContacts()) {

            if (instantDTO != null) {

                boolean isInstantMessengerPresent = isImValid(contactDTO, instantDTO);

                if (! isInstantMessengerPresent) {

                    addRawContactOperation(operationList, accountType, accountName, !isRawContactAdded, isContactPresent);

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    if( rawContactId != -1)
                        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    else
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);

                    builder.withValue(ContactsContract.Data.MIMETYPE,
                                      ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

                    if (instantDTO.getAddress() != null)
                        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, instantDTO.getAddress());

                    // Only the address and the protocol index are written; an unknown protocol is
                    // stored as -1.
                    if (instantDTO.getProtocol() != null) {

                        // Index of the protocol in the known protocol list, -1 if it is unknown.
                        int imNum = -1;
                        for(int i = 0; i < imProtocols.length; i++) {
                            if(instantDTO.getProtocol().equalsIgnoreCase(imProtocols[i])) {
                                imNum = i;
                                break;
                            }
                        }

                        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA5, imNum);
                    }

                    operationList.add(builder.build());
                    isRawContactAdded = true;
                    hasInsertedData = true;
                }
            }
        }

        /*
         * Add the restored contact to the My Contacts group.
         */
        if((myContactsGroupId != null) && isRawContactAdded && hasInsertedData) {
            // Membership is added only when a group was found and at least one non-name data row
            // was queued. A contact restored with only a name gets no group row.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

            if( rawContactId != -1)
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            else
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);

            builder.withValue(ContactsContract.Data.MIMETYPE,
                              ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            // Uses the _ID string returned by getMyContactsGroupId as the group row id.
            builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, myContactsGroupId);
            operationList.add(builder.build());
        }

        try {
            // Example: an existing contact whose rows all already exist queues nothing, so no
            // batch is sent. Remote and operation failures are caught without logging, and
            // restoreContact returns normally either way.
            if (! operationList.isEmpty() && (hasInsertedData || hasNameData)) {
                ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                // Prints the result array to standard output; the per-operation results are not
                // otherwise used.
                System.out.println(results);
            }
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }

    }

    /**
     * Inserts go into one ContentProviderOperation batch per contact, applied when a new name or
     * at least one non-name data row was queued.
     */
    @Override
    public final void deleteAllContacts() {

        try {
            int deleteCount = 0;
            // A null selection with no arguments targets every raw contact, not only the ones
            // restored here. The returned count is only logged.
            deleteCount
                    = context.getContentResolver().delete(
                            RawContacts.CONTENT_URI, null, null
                            );
            FileLogger.logDebug("Deleted " + deleteCount + " contacts.");
        }
        catch (Exception e) {
            // Exceptions from the provider are logged here and are not passed to the caller.
            FileLogger.logDebugWithThrowable("Failed to delete the contacts.", e);
        }
    }

    /**
     * Builds one event element per phone number, with the name in CDATA and the number
     * HTML-encoded. Contacts without phones produce nothing, and a contact with two numbers yields
     * two events that repeat the name. The result is the elements joined together, without a root
     * element.
     */
    @Override
    protected final String getContactEventsXml()
    {
        ContentResolver cr = context.getContentResolver();
        Cursor contactCursor = cr
                .query(ContactsContract.Contacts.CONTENT_URI,
                        new String[] {
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts._ID
                        },
                        null, null, null);

        StringBuilder contactString = new StringBuilder();
        while (contactCursor.moveToNext())
        {
            String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
            String displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            // The mimetype is inlined in quotes, while the contact id goes through a placeholder.
            // Only this contact's phone rows are returned.
            Cursor phoneCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?"+
                        " AND " + ContactsContract.Data.MIMETYPE + "='"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                    new String[] { contactId },
                    null);

            while (phoneCursor.moveToNext()) {
                // Example: the name "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>, which parses
                // back to a]]>b. String.valueOf turns a null name into the text "null".
                contactString.append("<event>");
                // A "]]>" inside the name is split so it cannot end the CDATA section.
                contactString.append("<name><![CDATA[" + String.valueOf(displayName).replace("]]>", "]]]]><![CDATA[>") + "]]></name>");
                String number = phoneCursor.getString(1);
                // htmlEncode escapes characters such as & and < in the number. A null number is
                // written as the text "null".
                contactString.append("<number>" + TextUtils.htmlEncode(String.valueOf(number)) + "</number>");
                contactString.append("</event>");
            }

            // Each phone cursor is closed before the next contact is read.
            phoneCursor.close();
        }

        contactCursor.close();
        return contactString.toString();
    }
};

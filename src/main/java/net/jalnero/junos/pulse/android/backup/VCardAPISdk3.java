/*
 * Maps vCard properties to and from the legacy Contacts type codes. The constructor registers
 * handlers by property name in HANDLERS: one NameFieldHandler instance serves six name and
 * identity properties, and one TitleOrgHandler serves ORG and TITLE. Each write method emits one
 * property line ending in CRLF, built from the property name, optional PREF and LABEL parameters,
 * a type parameter chosen from the model's type code, then the value.
 */
package net.jalnero.junos.pulse.android.backup;

import android.provider.Contacts;

import java.io.IOException;

import net.jalnero.junos.pulse.android.backup.model.InstantMessage;
import net.jalnero.junos.pulse.android.backup.model.PersonName;
import net.jalnero.junos.pulse.android.backup.model.Phone;
import net.jalnero.junos.pulse.android.backup.model.Reminder;
import net.jalnero.junos.pulse.android.util.StringUtils;

public class VCardAPISdk3 extends VCardFormat {
    /**
     * Every handler receives this instance, so the handlers work against this format object.
     */
    public VCardAPISdk3() {
        NameFieldHandler nameFieldHandler = new NameFieldHandler(this);
        HANDLERS.put("FN", nameFieldHandler);
        HANDLERS.put("NOTE", nameFieldHandler);
        HANDLERS.put("BDAY", nameFieldHandler);
        HANDLERS.put("X-IRMC-LUID", nameFieldHandler);
        HANDLERS.put("UID", nameFieldHandler);
        HANDLERS.put("N", nameFieldHandler);
        TitleOrgHandler titleOrgHandler = new TitleOrgHandler(this);
        HANDLERS.put("ORG", titleOrgHandler);
        HANDLERS.put("TITLE", titleOrgHandler);
        HANDLERS.put("TEL", new PhoneHandler(this));
        HANDLERS.put("ADR", new AddressHandler(this));
        HANDLERS.put("EMAIL", new EmailHandler(this));
        HANDLERS.put("X-IM-NICK", new ImPropertyHandler(this));
    }

    /**
     * A preferred home address labelled Flat with text 1 Main St gives ADR;PREF;LABEL=Flat;HOME:1
     * Main St; and then CRLF. Unlike the other writers, it ends the value with a semicolon and
     * adds no charset marker, and replaceNewlines turns line breaks in the address into a comma
     * and a space.
     */
    @Override
    protected final void writeAddress(
            final Appendable vcardData, final PersonName postal)
            throws IOException {
        vcardData.append("ADR");
        if (postal.isPreferred())
            vcardData.append(";PREF");
        if (postal.getDisplayName() != null) {
            vcardData.append(";LABEL=");
            vcardData.append(postal.getDisplayName());
        }
        // Custom and other unmatched codes add no type parameter, so they survive only through
        // LABEL.
        switch (postal.getNameOrder()) {
            case Contacts.ContactMethods.TYPE_HOME:
                vcardData.append(";HOME");
                break;
            case Contacts.ContactMethods.TYPE_WORK:
                vcardData.append(";WORK");
                break;
            case Contacts.ContactMethods.TYPE_OTHER:
                vcardData.append(";OTHER");
                break;
            default:
                break;
        }
        vcardData.append(":");
        vcardData.append(replaceNewlines(postal.getFullName(), ", "));
        vcardData.append(";\r\n");
    }

    /**
     * Reads the Reminder fields as ContactAPISdk3 stores them: enabled is the preferred flag,
     * message the label, minutes the type code and action the address. A preferred work address
     * gives EMAIL;INTERNET;PREF;WORK: followed by the address.
     */
    @Override
    protected final void writeEmail(
            final Appendable vcardData, final Reminder email)
            throws IOException {
        vcardData.append("EMAIL;INTERNET");
        if (email.isEnabled())
            vcardData.append(";PREF");
        if (email.getMessage() != null) {
            vcardData.append(";LABEL=");
            vcardData.append(email.getMessage());
        }
        switch (email.getMinutes()) {
            case Contacts.ContactMethods.TYPE_HOME:
                vcardData.append(";HOME");
                break;
            case Contacts.ContactMethods.TYPE_WORK:
                vcardData.append(";WORK");
                break;
            case Contacts.ContactMethods.TYPE_OTHER:
                vcardData.append(";OTHER");
                break;
            default:
                break;
        }
        // The ASCII test runs on the untrimmed address, while the value written after the colon is
        // trimmed.
        if (!StringUtils.isAscii(email.getAction()))
            vcardData.append(";CHARSET=UTF-8");
        vcardData.append(":").append(email.getAction().trim()).
                append("\r\n");
    }

    /**
     * PROTO carries the protocol name that loadContactMethods decoded, so a primary entry gives
     * X-IM-NICK;PREF;PROTO= followed by that name and then the handle.
     */
    @Override
    protected final void writeInstantMessage(
            final Appendable vcardData, final InstantMessage im)
            throws IOException {
        vcardData.append("X-IM-NICK");
        if (im.isPrimary()) {
            vcardData.append(";PREF");
        }
        if (im.getLabel() != null) {
            vcardData.append(";LABEL=");
            vcardData.append(im.getLabel());
        }
        // The type code is compared only against two Phones constants, and any other code adds no
        // type parameter.
        switch (im.getType()) {
            case Contacts.Phones.TYPE_HOME:
                vcardData.append(";HOME");
                break;
            case Contacts.Phones.TYPE_MOBILE:
                vcardData.append(";WORK");
                break;

            default:
                break;
        }
        if (im.getProtocol() != null) {
            vcardData.append(";").append("PROTO").append("=").
                    append(im.getProtocol());
        }
        if (!StringUtils.isAscii(im.getData())) {
            vcardData.append(";CHARSET=UTF-8");
        }
        vcardData.append(":").append(im.getData().trim()).
                append("\r\n");
    }

    /**
     * A primary mobile number gives TEL;PREF;CELL: and then the trimmed number and CRLF. The fax
     * types emit two parameters, such as FAX;WORK.
     */
    @Override
    protected final void writePhone(
            final Appendable vcardData, final Phone phone)
            throws IOException {
        vcardData.append("TEL");
        if (phone.isPrimary())
            vcardData.append(";PREF");
        if (phone.getLabel() != null) {
            vcardData.append(";LABEL=");
            vcardData.append(phone.getLabel());
        }
        switch (phone.getType()) {
            case Contacts.Phones.TYPE_HOME:
                vcardData.append(";HOME");
                break;
            case Contacts.Phones.TYPE_MOBILE:
                vcardData.append(";CELL");
                break;
            case Contacts.Phones.TYPE_WORK:
                vcardData.append(";WORK");
                break;
            case Contacts.Phones.TYPE_FAX_WORK:
                vcardData.append(";FAX;WORK");
                break;
            case Contacts.Phones.TYPE_FAX_HOME:
                vcardData.append(";FAX;HOME");
                break;
            case Contacts.Phones.TYPE_PAGER:
                vcardData.append(";PAGER");
                break;
            default:
                break;
        }
        // A non-ASCII number adds the UTF-8 charset parameter before the colon.
        if (!StringUtils.isAscii(phone.getNumber())) {
            vcardData.append(";CHARSET=UTF-8");
        }
        vcardData.append(":").append(phone.getNumber().trim()).
                append("\r\n");
    }

}

/*
 * Writes contact details as vCard property lines and fills HANDLERS with a handler for each
 * property name. Each write method overrides a VCardFormat hook and emits one line of the form
 * NAME;params:value, ended by CRLF. The static helpers turn contact fields into numeric positions
 * and back: addressFieldIndex finds the last filled component of the ADR value that writeAddress
 * lays out, while contactFieldIndex and setContactField share one numbering of five CalendarEvent
 * fields.
 */
package net.jalnero.junos.pulse.android.backup;

import java.io.IOException;
import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.InstantMessage;
import net.jalnero.junos.pulse.android.backup.model.PersonName;
import net.jalnero.junos.pulse.android.backup.model.Phone;
import net.jalnero.junos.pulse.android.backup.model.Reminder;
import net.jalnero.junos.pulse.android.util.QuotedPrintable;
import net.jalnero.junos.pulse.android.util.StringUtils;

public class VCardAPISdk5 extends VCardFormat {
        /**
         * Returns the position of the last non-empty component in the ADR value that writeAddress
         * builds: prefix 0, first name 2, middle 3, last 4, suffix 5, nickname 6. Position 1 is
         * the slot writeAddress always leaves empty, so it is never returned. Null or all-empty
         * input gives -1; only first and last name set gives 4.
         */
        public static int addressFieldIndex(PersonName addr) {
                if (addr != null) {
                        if (!android.text.TextUtils.isEmpty(addr.getNickname())) {
                                return 6;
                        } else if (!android.text.TextUtils.isEmpty(addr.getSuffix())) {
                                return 5;
                        } else if (!android.text.TextUtils.isEmpty(addr.getLastName())) {
                                return 4;
                        } else if (!android.text.TextUtils.isEmpty(addr.getMiddleName())) {
                                return 3;
                        } else if (!android.text.TextUtils.isEmpty(addr.getFirstName())) {
                                return 2;
                        } else if (!android.text.TextUtils.isEmpty(addr.getPrefix())) {
                                return 0;
                        }
                }
                return -1;
        }
        
        /**
         * Same search from the top over organizer 4, comment 3, url 2, description 1 and location
         * 0, but it tests for null rather than emptiness. So an empty string counts as set; only
         * url and location set gives 2.
         */
        public static int contactFieldIndex(CalendarEvent contact) {
                if (contact.getOrganizer() != null) {
                        return 4;
                } else if (contact.getComment() != null) {
                        return 3;
                } else if (contact.getUrl() != null) {
                        return 2;
                } else if (contact.getDescription() != null) {
                        return 1;
                } else if (contact.getLocation() != null) {
                        return 0;
                }
                
                return -1;
        }
        
        /**
         * Reverses contactFieldIndex's numbering and stores the quoted-printable-decoded value in
         * that field. Any other index, including -1, changes nothing.
         */
        public static void setContactField(CalendarEvent contact, int fieldIndex, String value) {
                switch (fieldIndex) {
       
                case 0:
                        contact.setLocation(QuotedPrintable.decode(value));
                        break;
                case 1:
                        contact.setDescription(QuotedPrintable.decode(value));
                        break;
                case 2:
                        contact.setUrl(QuotedPrintable.decode(value));
                        break;
                case 3:
                        contact.setComment(QuotedPrintable.decode(value));
                        break;
                case 4:
                        contact.setOrganizer(QuotedPrintable.decode(value));
                        break;
                }
        }
        
        public VCardAPISdk5() {
                final Vector imTypes = new Vector();
                imTypes.add("X-GOOGLE-TALK"); 
                imTypes.add("X-AIM");
                imTypes.add("X-MSN");
                imTypes.add("X-YAHOO");
                imTypes.add("X-SKYPE-USERNAME");
                imTypes.add("X-QQ");
                imTypes.add("X-JABBER");
                imTypes.add("X-ICQ");
                imTypes.add("X-NETMEETING");
               
                final ImPropertyWriter imWriter = new ImPropertyWriter(this, imTypes);
                
                // One ImPropertyWriter instance serves every name below, including FN, NOTE, BDAY,
                // UID, N and URL.
                HANDLERS.put("FN", imWriter);      
                HANDLERS.put("NOTE", imWriter);               
                HANDLERS.put("BDAY", imWriter);           
                HANDLERS.put("X-IRMC-LUID", imWriter);         
                HANDLERS.put("UID", imWriter);     
                HANDLERS.put("N", imWriter);   
                HANDLERS.put("URL", imWriter);   
                HANDLERS.put("X-GOOGLE-TALK", imWriter);
                HANDLERS.put("X-AIM", imWriter);        
                HANDLERS.put("X-MSN", imWriter);        
                HANDLERS.put("X-YAHOO", imWriter);      
                HANDLERS.put("X-SKYPE-USERNAME", imWriter); 
                HANDLERS.put("X-QQ", imWriter);                
                HANDLERS.put("X-JABBER", imWriter);            
                HANDLERS.put("X-ICQ", imWriter);               
                HANDLERS.put("X-NETMEETING", imWriter);        
                                    
                
                // ORG and TITLE share one TitleOrgHandler; TEL, ADR, EMAIL and X-IM-NICK each get
                // their own. X-IM-NICK is also the name writeInstantMessage emits.
                final TitleOrgHandler orgTitleWriter = new TitleOrgHandler(this); 
                HANDLERS.put("ORG", orgTitleWriter);          
                HANDLERS.put("TITLE", orgTitleWriter); 
                
                HANDLERS.put("TEL", new PhoneHandler(this));     
                HANDLERS.put("ADR", new AddressHandler(this));
                HANDLERS.put("EMAIL", new EmailHandler(this));
                HANDLERS.put("X-IM-NICK", new ImPropertyHandler(this));
                
        }
        /**
         * Adds PREF for a primary number and LABEL with the label as given. getType picks the
         * type: 1 HOME, 2 CELL, 3 WORK, 4 FAX;WORK, 5 FAX;HOME, 6 PAGER, others none. A primary
         * type-2 number 12345 gives TEL;PREF;CELL:12345 then CRLF. The ASCII check sees the
         * untrimmed number, but only the trimmed one is written.
         */
        @Override
        protected final void writePhone(final Appendable writer, final Phone phone) throws IOException {
        	writer.append("TEL");
            if (phone.isPrimary()) {
                writer.append(";PREF");
            }
            if (phone.getLabel() != null) {
              writer.append(";LABEL=");
              writer.append(phone.getLabel());
            }
            switch (phone.getType()) { 
                case 1:
                    writer.append(";HOME");
                    break;
                case 2:
                    writer.append(";CELL");
                    break;
                case 3:
                    writer.append(";WORK");
                    break;
           
                case 4:
                    writer.append(";FAX;WORK");
                    break;
                case 5:
                    writer.append(";FAX;HOME");
                    break;
                case 6:
                    writer.append(";PAGER");
                    break;
                default:
                    break;
    		}
            if (!StringUtils.isAscii(phone.getNumber())) {
            	writer.append(";CHARSET=UTF-8");
            }
            writer.append(":")
            	.append(phone.getNumber().trim()).append("\r\n");
        }      
        /**
         * Same layout as writePhone under X-IM-NICK. Type 1 is HOME, 2 is WORK, and any other adds
         * nothing. A non-null protocol adds PROTO=protocol before the charset check on the
         * nickname.
         */
        @Override
        protected final void writeInstantMessage(final Appendable writer, final InstantMessage instantMessage) throws IOException
        {
        	writer.append("X-IM-NICK");
            if (instantMessage.isPrimary()) {
            	writer.append(";PREF");
            }
            if (instantMessage.getLabel() != null) {
              writer.append(";LABEL=");
              writer.append(instantMessage.getLabel());
            }
            switch (instantMessage.getType()) {
            	case 1:
            		writer.append(";HOME");
            		break;
			     case 2:
			            writer.append(";WORK");
			            break;
            }
            if (instantMessage.getProtocol() != null) {
            	writer.append(";").append(
        	                "PROTO").append("=").append(instantMessage.getProtocol());
        	}
            if (!StringUtils.isAscii(instantMessage.getNickname())) {
            	writer.append(";CHARSET=UTF-8");
            }
            writer.append(":")
            	.append(instantMessage.getNickname().trim()).append("\r\n");
        }
        /**
         * EMAIL is always followed by INTERNET. The reminder's enabled flag gives PREF and its
         * message gives LABEL. Its minutes value picks the type: 1 HOME, 2 WORK, 3 OTHER. Its
         * action is the trimmed address value and also decides CHARSET=UTF-8.
         */
        @Override
        protected final void writeEmail(final Appendable writer, final Reminder reminder) throws IOException {
        	writer.append("EMAIL");
            writer.append(";INTERNET");
            if (reminder.isEnabled()) {
                writer.append(";PREF");
            }
            if (reminder.getMessage() != null) {
              writer.append(";LABEL=");
              writer.append(reminder.getMessage());
            }
            switch (reminder.getMinutes()) { 
                case 1:
                    writer.append(";HOME");
                    break;
                case 2:
                    writer.append(";WORK");
                    break;
                case 3:
                    writer.append(";OTHER");
                    break;
                default:
                    break;
    		}
            if (!StringUtils.isAscii(reminder.getAction())) {
            	writer.append(";CHARSET=UTF-8");
            }
            writer.append(":")
            	.append(reminder.getAction().trim()).append("\r\n");
        }
        /**
         * PREF comes from isPreferred, LABEL from the display name, and the type from
         * getNameOrder: 1 HOME, 2 WORK, 3 OTHER.
         */
        @Override
        protected final void writeAddress(final Appendable writer, final PersonName address) throws IOException {
        	writer.append("ADR");
            if (address.isPreferred()) {
                writer.append(";PREF");
            }
            if (address.getDisplayName() != null) {
              writer.append(";LABEL=");
              writer.append(address.getDisplayName());
            }
            switch (address.getNameOrder()) { 
                case 1:
                    writer.append(";HOME");
                    break;
                case 2:
                    writer.append(";WORK");
                    break;
                case 3:
                    writer.append(";OTHER");
                    break;
                default:
                    break;
    		}
            // The value always holds six separating semicolons: prefix, an empty slot, first,
            // middle, last, suffix, nickname. Empty parts stay blank, and each part goes through
            // replaceNewlines with a comma separator. First A and last B give ADR:;;A;;B;; then
            // CRLF.
            writer.append(":");
            if (!android.text.TextUtils.isEmpty(address.getPrefix())) {
                writer.append(replaceNewlines(address.getPrefix(),", "));
            }
            writer.append(";;");
            if (!android.text.TextUtils.isEmpty(address.getFirstName())) {
                writer.append(replaceNewlines(address.getFirstName(), ", "));
            }
            writer.append(";");
            if (!android.text.TextUtils.isEmpty(address.getMiddleName())) {
                writer.append(replaceNewlines(address.getMiddleName(), ", "));
            }
            writer.append(";");
            if (!android.text.TextUtils.isEmpty(address.getLastName())) {
                writer.append(replaceNewlines(address.getLastName(), ", "));
            }
            writer.append(";");
            if (!android.text.TextUtils.isEmpty(address.getSuffix())) {
                writer.append(replaceNewlines(address.getSuffix(), ", "));
            }   
            writer.append(";");
             // Only a present nickname is followed by a further semicolon.
             if (!android.text.TextUtils.isEmpty(address.getNickname())) {
            	 writer.append(replaceNewlines(address.getNickname(), ", ") + ";");
        	}
            writer.append("\r\n");
        }
}

package net.jalnero.junos.pulse.android.backup;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.List;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * The device address book as a backup source and restore target. The implementation is picked by
 * API level: the android.provider.Contacts tables below 5, ContactsContract from 5 on.
 */
public abstract class BackupManager {
    private static BackupManager instance = null;
    protected Context context;
    /** IM protocol names by the platform's protocol number (AIM is 0, NETMEETING is 8). */
    protected static final String[] imProtocols = {
            "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE_TALK", "ICQ", "JABBER", "NETMEETING"};

    public static synchronized BackupManager getInstance(Context context) {
        if (instance == null) {
            instance = Build.VERSION.SDK_INT < 5 ? new ContactAPISdk3() : new ContactAPISdk5();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public abstract List getContacts();

    /**
     * Reads every contact. Implementations that write the vCards themselves write them to
     * vcardData; null means the contacts could not be read.
     */
    public abstract List<CalendarEvent> exportContacts(Appendable vcardData);

    public abstract void restoreContact(CalendarEvent contact);

    public abstract void deleteAllContacts();

    /** One &lt;event&gt; element with name and number per telephone number of each contact. */
    protected abstract String getContactEventsXml();

    /**
     * Writes the contact log document that the send-contact-log action uploads, in the same form
     * as the application log.
     */
    public final void prepareReport() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<!DOCTYPE log SYSTEM \"logDTD_1_0.dtd\">");
        buffer.append("<log><header>").append(DeviceUtils.getDeviceInfoHeader(context));
        buffer.append("<date>").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date())).append("</date><logtype>3</logtype></header><body>");
        buffer.append("<events type=\"3\">").append(getContactEventsXml()).append("</events>");
        buffer.append("</body></log>");
        try {
            DeviceUtils.writeFileText(context, DeviceUtils.CONTACT_LOG, buffer.toString());
        } catch (IOException e) {
            FileLogger.logErrorWithThrowable("Failed to write the contact log", e);
        }
    }
}

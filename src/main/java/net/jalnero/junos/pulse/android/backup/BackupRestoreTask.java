/*
 * Runs either a backup or a restore of contacts and calendar data, chosen by the mode given at
 * construction: 15 backs up, 16 restores, and any other value does nothing. Backup first writes
 * exported contact entries and calendar schedules into one in-memory text stream, then saves that
 * text as the private file BackupFile. Restore parses the private file RestoreFile, re-creates its
 * contacts and schedules, and then deletes the file. All progress, completion and failure goes
 * through one reused Bundle handed to sendStatus, which forwards it to the optional Handler.
 */
package net.jalnero.junos.pulse.android.backup;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.Participant;
import net.jalnero.junos.pulse.android.backup.model.Schedule;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class BackupRestoreTask implements Runnable 
{
	public static final int MSG_DONE = 0xFAED;
    public static final int MSG_PROGRESS = 0xFAEE;
    public static final int MSG_ERROR = 0xFAEF;
    public static final int MODE_IDLE = 0;
    public static final int MODE_ACTIVE = 1;	
	
	/**
	 * Static, so they serialize runs across every instance: two backups never overlap, and neither
	 * do two restores. A backup and a restore take different locks, so they can still run at once.
	 */
	static Object BACKUP_LOCK = new Object();
	static Object RESTORE_LOCK = new Object();
	
	/**
	 * Set once by the constructor. run() switches on it, and sendStatus copies it into every
	 * bundle under the action key.
	 */
	private int mode = MODE_IDLE;
	 
	final static String SYNC_TYPE = "sync";
	final static String SYNC2_TYPE = "sync2";
	final static String PERSON_TYPE = "person";
	final static String CALENDAR_TYPE = "calendar";
	final static String SYNC_DB_NAME = "syncdata.db";
	final static String SYNCID_KEY = "syncid";
	
	private Handler handler;
    private Context context;
    public BackupRestoreTask(Context context)
	{
            this(context, null, 15);
    }
	public BackupRestoreTask(final Context c, final Handler h, final int action)
	{
		handler = h;
		context = c;
		mode = action;
	}
	
	/**
	 * Logs the bundle's message. If a handler exists, it stamps the caller's own bundle with the
	 * mode and status and sends it as the data of a Message whose what is the status, so keys put
	 * in earlier calls travel with later messages.
	 */
	private void sendStatus(final int status, final Bundle bundle)
	{
            Handler h;
            FileLogger.logDebug(bundle.getString("message"));
            if ((h = handler) != null) {
                Message message = h.obtainMessage(status);
                bundle.putInt("action", mode);
                bundle.putInt("status", status);
                message.setData(bundle);
                h.sendMessage(message);
            }
	}
	private void runBackup()
	{
		final Bundle b = new Bundle();
		final ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// Everything is first written to memory; BackupFile is written only after all items are
		// processed, and no failure path in this method touches it.
		final BufferedWriter w = new BufferedWriter(new OutputStreamWriter(bs));
		try {        
			int totalContacts = 0, totalEvents = 0, contactProcessed = 0, eventProcessed = 0;
			b.putString("message", context.getString(R.string.br_export_contacts));
			sendStatus(MSG_PROGRESS, b);
			List<CalendarEvent> contactList = BackupManager.getInstance(context).exportContacts(w);

			// A null list from exportContacts counts as a failed export, and the backup ends with
			// MSG_ERROR before any schedule is read.
			if (contactList == null) 
			{
			    FileLogger.logError2("Backup Failed: contactList is null");
			    b.putString("message", context.getString(R.string.br_export_failed));
			    b.putBoolean("err", true);
                            sendStatus(MSG_ERROR, b);
			} 
			else
			{
			    totalContacts = contactList.size();
			    b.putInt("contactCount", totalContacts);
			    
			    List<Schedule> scheduleList = CalendarApi.getInstance(context).getSchedules();
			    int total = 0;
			    // eventCount is the number of participants over all schedules, because each
			    // participant is written below as one event; schedules with 3 and 2 participants
			    // give 5.
			    for (Iterator iterator = scheduleList.iterator(); iterator.hasNext();)
			    {
			        Schedule s = (Schedule)iterator.next();
			        total += s.getParticipants().size();
			    }
	
			    totalEvents = total;
	            b.putInt("eventCount", total);
	            final VCardFormat n = VCardFormat.getInstance();
	            
	            b.putString("message", context.getString(R.string.br_export_calendars));
	            sendStatus(MSG_PROGRESS, b);
	            
	            b.putInt("itemType", 1);
	            // The returned entries are written here through VCardFormat only below SDK level
	            // 5. On later levels they count as fully processed, so contactProcessed equals the
	            // list size.
	            if(Build.VERSION.SDK_INT < 5)
	            {
                        contactProcessed = 0;
                        b.putInt("contactProcessed", contactProcessed);
                        for (Iterator iterator = contactList.iterator(); iterator.hasNext();)
                        {
                            CalendarEvent cal = (CalendarEvent)iterator.next();
                            // The count is put before the write, so each progress message shows
                            // how many items are finished while itemName names the one being
                            // written now.
                            b.putInt("contactProcessed", contactProcessed);
                            b.putString("itemName", cal.getSummary());
                            sendStatus(MSG_PROGRESS, b);
	        
				    
                            n.writeVCard(cal, w);
                            contactProcessed++;
                            b.putInt("contactProcessed", contactProcessed);
                        }
	            }
	            else
                {
                    contactProcessed = totalContacts;
                }
	            
				b.putInt("itemType", 0);
	            eventProcessed = 0;	        
	        
                b.putInt("eventProcessed", eventProcessed);
                Schedule s;
                // The update clause runs after each schedule's body, so writeCalendar opens every
                // schedule and writeCalendarEnd closes it, with its participants' events in
                // between.
                for (Iterator iterator1 = scheduleList.iterator(); iterator1.hasNext(); VCalendarIo.writeCalendarEnd(w))
                {
                    s = (Schedule)iterator1.next();
                    VCalendarIo.writeCalendar(s, w);
                    Iterator iterator = s.getParticipants().iterator();
                    while (iterator.hasNext()) 
                    {
                        Participant p = (Participant)iterator.next();
                        b.putString("itemName", p.getRole());
                        sendStatus(MSG_PROGRESS, b);
    
                        VCalendarIo.writeEvent(p, w);
                        eventProcessed++;
                        b.putInt("eventProcessed", eventProcessed);
                    }
                }
	            
                // Closing flushes the BufferedWriter into bs; without it, the last buffered
                // characters would be missing from toByteArray.
                w.close();            
                final byte[] contents = bs.toByteArray();
                // The backup counts as empty only when no contact and no event was processed, e.g.
                // an empty entry list on SDK 5 or later plus schedules with no participants.
                if(contactProcessed <= 0 && eventProcessed <= 0)
                {
                    b.putString("message", context.getString(R.string.br_export_failed_no_data));
                    b.putBoolean("err", true);
                    sendStatus(MSG_ERROR, b);                
                }
                else
                {
                    // new String(contents) decodes with the platform default charset, the same one
                    // the OutputStreamWriter used to encode.
                    DeviceUtils.writeFileText(context, "BackupFile", new String(contents));
                    PreferenceStore.initialize(context);
                    PreferenceStore.setCurrentContactsCount(totalContacts);
                    PreferenceStore.setCurrentEventsCount(totalEvents);
                    // message is removed, so MSG_DONE carries only the counts, action, status and
                    // item keys left from progress.
                    b.remove("message");
                    sendStatus(MSG_DONE, b);
                }    
			}	
		} catch (Exception e) {
            b.putString("message", context.getString(R.string.br_export_failed));
            b.putBoolean("err", true);
            sendStatus(MSG_ERROR, b);
			FileLogger.logError2("Backup Failed: " + e);
		}	
	}
	private void runRestore() {
		BufferedReader b = null;
		final Bundle bundle = new Bundle();
		try {
        	// openFileInput reads from the app's private file area; a missing RestoreFile throws
        	// and is reported as an import failure.
        	b = new BufferedReader(new InputStreamReader(context.openFileInput("RestoreFile")));
			VCardReader r = new VCardReader();
	    	BackupManager contactsHelper = BackupManager.getInstance(context);
	        CalendarApi calendarApi = CalendarApi.getInstance(context);
			// The whole file is parsed before anything is restored, so a parse error restores
			// nothing.
			r.read(b);
			//contacts
			bundle.putString("message", context.getString(R.string.br_import_contacts));
            sendStatus(MSG_PROGRESS, bundle);
			// Contacts are restored before schedules. An exception partway through leaves already
			// restored items in place and skips the rest.
			for (CalendarEvent contact : r.getContacts()) {
				contactsHelper.restoreContact(contact);
			}
			//calendar
			bundle.putString("message", context.getString(R.string.br_import_calendars));
            sendStatus(MSG_PROGRESS, bundle);
			for (Schedule schedule : r.getSchedules()) {
				calendarApi.restoreSchedule(schedule);
			}
			bundle.remove("message");
	        sendStatus(MSG_DONE, bundle);
        } catch (Exception e) {
        	FileLogger.logErrorWithThrowable("Failed to restore the data",e);
            bundle.putString("message", context.getString(R.string.br_import_failed));
            bundle.putBoolean("err", true);
            sendStatus(MSG_ERROR, bundle);
        }
		finally
		{
			try
	        {
				if(b != null)
	        	b.close();
	        }
	        catch (IOException e)
	        {
	        	FileLogger.logErrorWithThrowable("Failed to close the vcfbuffer", e);
	        }
			// RestoreFile is deleted whether the restore succeeded or not, so each file is used at
			// most once.
			File f = context.getFileStreamPath("RestoreFile");
			if(f.exists())
			{
				f.delete();
			}
		}
	}
	@Override
	public final void run() {
		// Backup and restore are matched on the literal codes 15 and 16; any other mode returns
		// without sending a status.
		switch (mode) {
		case 15:
			synchronized (BACKUP_LOCK) {
				runBackup();
			}
		break;
		case 16:
			synchronized (RESTORE_LOCK) {
				runRestore();
			}
		break;
		default:
		break;
		}
    }
}

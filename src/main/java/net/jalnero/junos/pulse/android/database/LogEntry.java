package net.jalnero.junos.pulse.android.database;

import android.app.ActivityManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * A single log entry. It holds the length prefix of the message, the code,
 * date, time, log type, local user, process name, process and thread ids,
 * the message itself and the application name.
 */
public final class LogEntry
{

    private String             prefix;
    private String             code;
    private String             processName;
    private SimpleDateFormat   dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat   timeFormat = new SimpleDateFormat("HH:mm:ss");
    private String             date;
    private String             time;
    private String             pid;
    private String             tid;
    private String             type;
    private String             message;
    private String             user;
    private String             appName;
    private long               timestamp;

    /**
     * Create a LOG Entry; the descriptors are filled in by populate.
     * 
     * @param pm
     */
    public LogEntry(VpnAppState pm)
    {
        // Only the profile manager and the fixed code are set here; every other field stays null
        // until populate is called.
        this.profileManager = pm;
        code = "09";
    }

    /**
     * Returns the name of the running process whose pid matches this one, or a single space when
     * none matches.
     */
    private static String findProcessName(Context ctx)
    {
        ActivityManager am = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo procEntry;
        String pname = " ";
        int pid = android.os.Process.myPid();

        // Stops at the first match; if the process list holds no entry for this pid, the default
        // space is kept.
        for (int i = 0; i < procInfo.size(); i++)
        {
            procEntry = procInfo.get(i);
            if (procEntry.pid == pid)
            {
                pname = procEntry.processName;
                break;
            }
        }
        return pname;
    }

    private void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * Fills every descriptor from the current state: type from entryType, user from the active
     * profile, a length prefix, the current date and time, the process and thread ids and the app
     * name.
     */
    public void populate(String message, int entryType, Context localCtx)
    {
        this.message = message;

        // Any entryType other than 0 or 1 leaves type unchanged, so it may still be null.
        if (entryType == 0)
            type = "General Log";
        else if (entryType == 1)
            type = "Exception Log";

        /* Find the profile description. */
        int pid = profileManager.getStatus();
        // A status of -1 means no profile is in use; any other value is taken as an index into the
        // history list.
        if ( pid == -1 )
            user = "Anonymous";
        else
            user = ((VpnProfile) profileManager.getHistory().get(pid)).getDisplayName();
        
        // Builds the message length zero-padded to five digits and followed by a comma, e.g. a
        // 42-character message gives "00042,".
        StringBuffer presinceStr = new StringBuffer();
        String processedStr = "" + message.length();
        // A length of five digits or more gets no padding, so the prefix then grows past six
        // characters.
        while (processedStr.length() + presinceStr.length() < 5)
        {
            presinceStr.append("0");
        }
        presinceStr.append(processedStr + ",");
        this.prefix = presinceStr.toString();

        /* Update Date */
        timestamp = System.currentTimeMillis();
        // The date and time strings are both formatted from this one instant, so they always agree
        // with getTimestamp.
        Date date = new Date(timestamp);
        this.date = dateFormat.format(date);

        /* Update Time */
        time = timeFormat.format(date);

        /* Update Process ID / tread details */
        this.pid = "" + android.os.Process.myPid();
        processName = findProcessName(localCtx);
        tid = "" + android.os.Process.myTid();

        // Application Name
        appName = localCtx.getResources().getString(R.string.app_name);
    }

    /**
     * @return the prefix
     */
    public String getPrefix()
    {
        return prefix;
    }

    /**
     * @return the code
     */
    public String getCode()
    {
        return code;
    }

    /**
     * @return the date
     */
    public String getDate()
    {
        return date;
    }

    /**
     * @return the time
     */
    public String getTime()
    {
        return time;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the user
     */
    public String getUser()
    {
        return user;
    }

    /**
     * @return the processName
     */
    public String getProcessName()
    {
        return processName;
    }

    /**
     * @return the pid
     */
    public String getPid()
    {
        return pid;
    }

    /**
     * @return the tid
     */
    public String getTid()
    {
        return tid;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @return the appName
     */
    public String getAppName()
    {
        return appName;
    }

    private VpnAppState profileManager;
}

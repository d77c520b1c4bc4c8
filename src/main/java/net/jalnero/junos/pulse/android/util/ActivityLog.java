/*
 * Appends timestamped lines to two app-private files, an activity log and an auto-remove log,
 * through static streams shared by every caller. open must run first, because every log method
 * formats its line with the stored context. Writes to the activity log roll it over to a .old copy
 * once it nears 2 MB, and readLogContents returns the .old contents followed by the current file.
 * closeStreams and the delete methods close the matching stream before its files go, and the next
 * write reopens it.
 */
package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The ActivityLog is used to write messages to the activity log and auto-remove log files.
 *
 */
public final class ActivityLog {

    /**
     * Suffix of the rolled-over copy; the read and delete methods look for both the plain and the
     * suffixed name.
     */
    protected final static String OLD_SUFFIX = ".old";
    /**
     * Rollover threshold of 2 * 1024 * 1024 = 2097152, compared against the file length plus the
     * message's character count.
     */
    private final static long MAX_LOG_SIZE = 2 * 1024 * 1024; // 2 Mb.
    /**
     * Streams the logs are written to
     */
    private static FileOutputStream activityStream = null;
    /**
     * Set by open and null until then, so calling a log method before open throws a
     * NullPointerException outside any try block.
     */
    private static Context context = null;
    /**
     * A SimpleDateFormat used to format the date of each log line.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static FileOutputStream autoRemoveStream = null;

    /**
     * Each stream is nulled after closing, so the next write reopens it in append mode rather than
     * writing to a closed stream.
     */
    public static void closeStreams() throws IOException {
        if (activityStream != null) {
            activityStream.close();
            activityStream = null;
        }
        if (autoRemoveStream != null) {
            autoRemoveStream.close();
            autoRemoveStream = null;
        }
    }

    public static void open(Context ctx) throws FileNotFoundException {
        // Stores the application context, which lives as long as the process, in the static field
        // that every log method reads.
        context = ctx.getApplicationContext();

        // open up the streams for writing
        activityStream = context.openFileOutput("JunosPulseActivityLog.txt", Context.MODE_APPEND);
        // MODE_APPEND keeps earlier entries across restarts, and openFileOutput creates either
        // file when it is absent.
        autoRemoveStream = context.openFileOutput("AutoRemove.txt", Context.MODE_APPEND);
    }

    /**
     * Logs a warning message to the activity log.
     *
     * @param message the message to log to activity log.
     */
    private static void logWarning(String message) {
        Date date = new Date(System.currentTimeMillis());
        // getString fills the log_warn format with the timestamp first and the message second,
        // which is the same argument order every log method uses.
        String output = context.getString(R.string.log_warn,
                dateFormat.format(date), message);

        ActivityLog.appendToLog("JunosPulseActivityLog.txt", output);
    }

    /**
     * Logs a message to the auto-remove log and to the activity log.
     *
     * @param message the message to log to auto-remove log.
     */
    public static void logAutoRemove(String message) {
        Date date = new Date(System.currentTimeMillis());

        // The same message goes to both files: first in the log_removal format to AutoRemove.txt,
        // which is never rolled over, then in the log_info format to the activity log.
        String output2 = context.getString(R.string.log_removal,
                dateFormat.format(date), message);
        try {
            // Reopens the stream when closeStreams or deleteAutoRemoveLogs has closed it since
            // open.
            if (autoRemoveStream == null) {
                autoRemoveStream = context.openFileOutput("AutoRemove.txt", Context.MODE_APPEND);
            }
            autoRemoveStream.write(output2.getBytes());

        } catch (Exception e) {
            AppLog.logErrorWithThrowable("Failed to log the message", e);
        }
        String output = context.getString(R.string.log_info,
                dateFormat.format(date), message);
        ActivityLog.appendToLog("JunosPulseActivityLog.txt", output);
    }

    private static void logError(String message) {
        Date date = new Date(System.currentTimeMillis());

        String output = context.getString(R.string.log_error,
                dateFormat.format(date), message);

        ActivityLog.appendToLog("JunosPulseActivityLog.txt", output);
    }

    public static void logInfo(String message) {
        Date date = new Date(System.currentTimeMillis());

        String output = context.getString(R.string.log_info,
                dateFormat.format(date), message);
        ActivityLog.appendToLog("JunosPulseActivityLog.txt", output);
    }

    /**
     * Appends a line to the activity log
     *
     * @param logLine the line to append
     */
    private static void appendLine(String logLine) {
        String newline = "\n";
        String output = "";
        String activityOutput = logLine + newline;
        output = activityOutput;

        ActivityLog.appendToLog("JunosPulseActivityLog.txt", output);
    }

    /**
     * Rolls the file over when this message would take it to MAX_LOG_SIZE, then writes, reopening
     * activityStream if needed. Example: a 2097000-byte log and a 200-character message give
     * 2097200 >= 2097152, so the writer is closed and the file is renamed to the .old name before
     * a fresh file is started. The write always goes through activityStream, which is opened on
     * filePath. Failures are logged, not thrown.
     */
    private static void appendToLog(String filePath, String msg) {
        try {
            File activityLogFile = context.getFileStreamPath(filePath);
            if (activityLogFile.exists()) {
                long checkSize = activityLogFile.length();
                int calculateSize = msg.length();
                if ((checkSize + calculateSize) >= MAX_LOG_SIZE) {
                    File activitySaveFile = new File(activityLogFile.getAbsolutePath() + OLD_SUFFIX);
                    // the writer follows the renamed file, so it is reopened on the new one
                    if (activityStream != null) {
                        activityStream.close();
                        activityStream = null;
                    }
                    if (activityLogFile.renameTo(activitySaveFile)) {
                        //Do Nothing
                    } else {
                        Log.e(context.getPackageName(), "Unable to make a copy of smobile.log");
                    }
                    // Runs even when the rename failed, so the live log starts over either way.
                    activityLogFile.delete();
                }
            }
            if (activityStream == null) {
                activityStream = context.openFileOutput(filePath, Context.MODE_APPEND);
            }
            activityStream.write(msg.getBytes());

        } catch (Exception e) {
            AppLog.logErrorWithThrowable("Failed to log the message", e);
        }
    }

    /**
     * Closes the writer, if open has run and a writer is open, so that the whole file can be read,
     * then reopens it at the end. Returns the .old contents followed by the current log, decoded
     * with the platform charset. Throws FileNotFoundException when the current log does not exist.
     */
    public static String readLogContents(Context ctx) throws IOException {
        boolean isContinousLoggingEnabled = false;
        if (activityStream != null && context != null) {
            isContinousLoggingEnabled = true;
            activityStream.close();
            activityStream = null;
        }
        FileInputStream fileFInput = ctx.openFileInput("JunosPulseActivityLog.txt");
        // The .old file exists only once the log has rolled over.
        FileInputStream fileSInput = ctx.getFileStreamPath("JunosPulseActivityLog.txt" + OLD_SUFFIX).exists()
                ? ctx.openFileInput("JunosPulseActivityLog.txt" + OLD_SUFFIX) : null;
        int avaFSize = fileFInput.available();
        int avaSSize = fileSInput != null ? fileSInput.available() : 0;
        // Example: a 300-byte .old file and a 50-byte log give a 350-byte buffer, with the log
        // copied in at offset 300.
        byte[] byteArr = new byte[avaSSize + avaFSize];
        if (fileSInput != null) {
            fileSInput.read(byteArr);
            fileSInput.close();
        }

        fileFInput.read(byteArr, avaSSize, avaFSize);
        fileFInput.close();
        // Reopens the writer only if one was closed above, so a read made before any logging
        // leaves no stream open.
        if (isContinousLoggingEnabled) {
            activityStream = context.openFileOutput("JunosPulseActivityLog.txt", Context.MODE_APPEND);
        }

        return new String(byteArr);

    }

    public static void deleteAutoRemoveLogs(Context ctx) throws IOException {
        if (autoRemoveStream != null) {
            autoRemoveStream.close();
            autoRemoveStream = null;
        }
        // The rolled-over copy is removed too; deleteFile returns false, without throwing, for a
        // file that is absent.
        ctx.deleteFile("AutoRemove.txt");
        ctx.deleteFile("AutoRemove.txt" + OLD_SUFFIX);
    }

    public static void deleteActivityLogs(Context ctx) throws IOException {
        if (activityStream != null) {
            activityStream.close();
            activityStream = null;
        }
        ctx.deleteFile("JunosPulseActivityLog.txt" + OLD_SUFFIX);
        ctx.deleteFile("JunosPulseActivityLog.txt");
    }
}

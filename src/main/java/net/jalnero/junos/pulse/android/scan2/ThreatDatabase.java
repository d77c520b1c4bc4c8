/*
 * Static data-access layer over an SQLite threat store: a virus table looked up by file path, a
 * spyware table looked up by package name or file path, the av_rules and rules lookup tables, and
 * a spywareLink table tying each spyware name to malware ids. Each method that opens the database
 * does so while holding VirusDatabaseHelper.DB_LOCK, opens its own handle, and closes it before
 * returning, so no handle outlives a call. Writers that touch many rows wrap them in one
 * transaction, and most failures are logged and turned into an empty, null, zero or -1 result
 * rather than thrown. The volatile dbBusy flag is raised during the longer operations so
 * getThreatCountSafe can fall back to a saved count instead of waiting on the lock. Readers and
 * validators that find a stored file whose size or modification time no longer match ask
 * RemoteService to rescan that path.
 */
package net.jalnero.junos.pulse.android.scan2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;

/**
 * All members are static and dbBusy is the only field, so every method works from its arguments,
 * the database and the file system alone.
 */
public final class ThreatDatabase {
    /**
     * Set to true by the longer readers and writers while they hold the database and cleared in
     * their finally blocks; it is volatile because getThreatCountSafe reads it without taking
     * DB_LOCK. It is a plain flag, not a counter, and not every method raises it: getVirusDetails,
     * the reminder methods and the single-row deletes leave it alone.
     */
    private static volatile boolean dbBusy = false;

    /**
     * Builds one RuleRecord per virus row whose active column is 1: malware id from fileName,
     * version from virusName, the stored modification time and length, and an expression taken
     * from the av_rules description whose name equals the virus name. Returns an empty Vector when
     * the database cannot be opened; after a failure midway it returns the records built before
     * the error.
     */
    public static List getVirusList(Context context) {
        List virusList = new Vector();
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return virusList;
            }
            dbBusy = true;
            try {
                // Rows with active other than 1 are left out here; validateVirusReport is what
                // sets active from whether the file at fileName still exists.
                Cursor virusListCursor = db.query("virus", new String[]{"fileName", "virusName", "lastModified", "fileLength"}, "active == ?", new String[]{String.valueOf(1)}, null, null, null);
                if (virusListCursor.getCount() > 0) {
                    while (virusListCursor.moveToNext()) {
                        RuleRecord ruleRecord = new RuleRecord();
                        ruleRecord.setMalwareId(virusListCursor.getString(0));
                        ruleRecord.setVersion(virusListCursor.getString(1));
                        long lastModified = virusListCursor.getLong(2);
                        long fileLength = virusListCursor.getLong(3);
                        ruleRecord.setLastModified(lastModified);
                        ruleRecord.setFileLength(fileLength);
                        boolean scanIsRequired = false;
                        // A zero stored time or length means no fingerprint was recorded, so no
                        // rescan is judged for that row. Example: stored time T and length 52
                        // against a file now at T and 60 bytes differ, so a rescan is requested; a
                        // file that no longer exists never triggers one here.
                        if (!(lastModified == 0 || fileLength == 0)) {
                            File file = new File(ruleRecord.getMalwareId());
                            if (file.exists()) {
                                long lastModifiedFile = file.lastModified();
                                long fileSize = file.length();
                                if (!(lastModified == lastModifiedFile && fileLength == fileSize)) {
                                    scanIsRequired = true;
                                }
                            }
                        }
                        if (scanIsRequired) {
                            // The rescan is handed to RemoteService with action 1 and the path as
                            // scanPath; the record is still added to the result with the data
                            // stored in the table.
                            Intent intentRemoteServiceScanOld = new Intent(context, RemoteService.class);
                            intentRemoteServiceScanOld.setFlags(29);
                            intentRemoteServiceScanOld.putExtra("action", 1);
                            intentRemoteServiceScanOld.putExtra("scanPath", ruleRecord.getMalwareId());
                            context.startService(intentRemoteServiceScanOld);
                        }
                        // A second query runs for each row to find the rule text; when no av_rules
                        // row has this name, the expression stays unset on the record.
                        Cursor avRuleCursor = db.query("av_rules", new String[]{"description"}, "name == ?", new String[]{ruleRecord.getVersion()}, null, null, null);
                        if (avRuleCursor.moveToFirst()) {
                            ruleRecord.setExpression(avRuleCursor.getString(0));
                        }
                        avRuleCursor.close();
                        virusList.add(ruleRecord);
                    }
                }
                virusListCursor.close();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("getVirusList: " + e.getMessage(), e);
            } finally {
                db.close();
                dbBusy = false;
            }
        }
        return virusList;
    }

    /**
     * Selects live spyware rows (removed not 1, active 1, no certRule) filtered by category: 0
     * needs a blackList score of at least 1.0, 1 a malware score, 2 a suspicious score, and any
     * other value any of the three. Each surviving row becomes a map entry keyed "status=" +
     * removed + ":" + pkgName, for example "status=0:com.example.app", whose value is what
     * RuleDatabase.queryRulesForPackage returns for that name on the same open handle. A null
     * removed argument throws while unboxing inside the try and so yields an empty map.
     */
    public static Map getInstalledSpywareDetections(Context context, Integer removed) {
        boolean isAppInstalled;
        Cursor installedSpywareCursor;
        Map spywareList = new HashMap();
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return spywareList;
            }
            dbBusy = true;
            try {
                switch (removed) {
                    case 0:
                        installedSpywareCursor = db.query("spyware", new String[]{"pkgName", "removed", "lastModified", "fileLength"}, "blackList >= 1.0 AND removed<>? AND active=? AND certRule IS NULL", new String[]{String.valueOf(1), String.valueOf(1)}, null, null, null);
                        break;
                    case 1:
                        installedSpywareCursor = db.query("spyware", new String[]{"pkgName", "removed", "lastModified", "fileLength"}, "malware >= 1.0 AND removed<>? AND active=? AND certRule IS NULL", new String[]{String.valueOf(1), String.valueOf(1)}, null, null, null);
                        break;
                    case 2:
                        installedSpywareCursor = db.query("spyware", new String[]{"pkgName", "removed", "lastModified", "fileLength"}, "suspicious >= 1.0 AND removed<>? AND active=? AND certRule IS NULL", new String[]{String.valueOf(1), String.valueOf(1)}, null, null, null);
                        break;
                    default:
                        installedSpywareCursor = db.query("spyware", new String[]{"pkgName", "removed", "lastModified", "fileLength"}, "removed<>? AND (blackList >= 1.0 OR malware >= 1.0 OR suspicious >= 1.0)AND active=? AND certRule IS NULL", new String[]{String.valueOf(1), String.valueOf(1)}, null, null, null);
                        break;
                }
                if (installedSpywareCursor.getCount() > 0) {
                    while (installedSpywareCursor.moveToNext()) {
                        isAppInstalled = true;
                        String pkgName = installedSpywareCursor.getString(installedSpywareCursor.getColumnIndex("pkgName"));
                        int id = installedSpywareCursor.getInt(installedSpywareCursor.getColumnIndex("removed"));
                        // Only rows with removed 3 are treated as file paths and checked on disk;
                        // rows with any other status are included without a disk check. A
                        // removed-3 row whose file is gone is left out of the map, while one whose
                        // file exists with a changed time or length and a nonzero stored
                        // fingerprint gets a rescan request and is still included.
                        if (id == 3) {
                            long lastModified = installedSpywareCursor.getLong(installedSpywareCursor.getColumnIndex("lastModified"));
                            long fileLength = installedSpywareCursor.getLong(installedSpywareCursor.getColumnIndex("fileLength"));
                            File file = new File(pkgName);
                            if (file.exists()) {
                                long lastModifiedFile = file.lastModified();
                                long fileSize = file.length();
                                if (!(lastModified == 0 || fileLength == 0 || (lastModified == lastModifiedFile && fileLength == fileSize))) {
                                    Intent intentRemoteServiceScanOld = new Intent(context, RemoteService.class);
                                    intentRemoteServiceScanOld.setFlags(29);
                                    intentRemoteServiceScanOld.putExtra("action", 1);
                                    intentRemoteServiceScanOld.putExtra("scanPath", pkgName);
                                    context.startService(intentRemoteServiceScanOld);
                                }
                            } else {
                                isAppInstalled = false;
                            }
                        }
                        if (isAppInstalled) {
                            // Because the key joins status and name, two rows with the same name
                            // and the same status would collapse into a single entry, the later
                            // row replacing the earlier one.
                            spywareList.put("status=" + id + ":" + pkgName, RuleDatabase.queryRulesForPackage(db, pkgName));
                        }
                    }
                }
                installedSpywareCursor.close();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("getInstalledSpywareDetections: " + e.getMessage(), e);
            } finally {
                db.close();
                dbBusy = false;
            }
        }
        return spywareList;
    }

    /**
     * Returns a RuleRecord for the first virus row whose fileName equals malwareId, with the virus
     * name as version and the matching av_rules description as expression, or null when the
     * database cannot be opened, no row matches or the outer query fails. Unlike getVirusList it
     * does not filter on active and does not look at the file on disk, so it also finds rows that
     * validateVirusReport has set inactive.
     */
    public static RuleRecord getVirusDetails(Context context, String malwareId) {
        RuleRecord ruleRecord = null;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return null;
            }
            try {
                Cursor virusDetailsCursor = db.query("virus", new String[]{"virusName"}, "fileName == ?", new String[]{malwareId}, null, null, null);
                if (virusDetailsCursor.moveToFirst()) {
                    RuleRecord ruleRecord2 = new RuleRecord();
                    try {
                        ruleRecord2.setMalwareId(malwareId);
                        ruleRecord2.setVersion(virusDetailsCursor.getString(0));
                        Cursor avRuleCursor = db.query("av_rules", new String[]{"description"}, "name == ?", new String[]{ruleRecord2.getVersion()}, null, null, null);
                        if (avRuleCursor.moveToFirst()) {
                            ruleRecord2.setExpression(avRuleCursor.getString(0));
                        }
                        avRuleCursor.close();
                        ruleRecord = ruleRecord2;
                    } catch (Exception e) {
                        ruleRecord = ruleRecord2;
                        FileLogger.logErrorWithThrowable("getVirusDetails: " + e.getMessage(), e);
                        return ruleRecord;
                    }
                }
                virusDetailsCursor.close();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("getVirusDetails: " + e.getMessage(), e);
            } finally {
                db.close();
            }
            return ruleRecord;
        }
    }

    /**
     * Sets the removed column of every spyware row with this pkgName and, when the first row
     * without a certRule carries reported 2, also sets reported to 1. The read and the update
     * share one transaction, so both take effect or neither does. The update matches by pkgName
     * alone, so rows with a certRule are changed too. NotificationHelper.sendDetectionsInfo runs
     * in the finally block whether or not the update worked, but not when the database could not
     * be opened.
     */
    public static void updateSpywareInstallStatus(Context context, String pkgName, int removed) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            try {
                int reportedStatus = 0;
                db.beginTransaction();
                Cursor reportCursor = db.rawQuery("SELECT reported FROM spyware WHERE pkgName=? AND certRule IS NULL", new String[]{pkgName});
                if (reportCursor.moveToFirst()) {
                    reportedStatus = reportCursor.getInt(reportCursor.getColumnIndex("reported"));
                }
                reportCursor.close();
                ContentValues args = new ContentValues();
                args.put("removed", Integer.valueOf(removed));
                // Example: a row at reported 2 updated to removed 0 ends with removed 0 and
                // reported 1, which makes it match getUnreportedSpywareRemovals; a row at reported
                // 0 keeps reported 0 and stays among the unreported detections.
                if (reportedStatus == 2) {
                    args.put("reported", 1);
                }
                db.update("spyware", args, "pkgName=?", new String[]{pkgName});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("updateSpywareInstallStatus: " + e.getMessage(), e);
            } finally {
                db.endTransaction();
                db.close();
                NotificationHelper.sendDetectionsInfo(context);
            }
        }
    }

    /**
     * Gives callers a fresh, mutable container of the same type the list readers return, so an
     * empty result can be handled like a real one.
     */
    public static List emptyList() {
        return new Vector();
    }

    /**
     * Map counterpart of emptyList, matching the HashMap type getInstalledSpywareDetections
     * returns.
     */
    public static Map emptyMap() {
        return new HashMap();
    }

    /**
     * Deletes the virus rows for this exact path instead of flagging them. The path must equal the
     * stored fileName, which addVirusDetections2 writes after canonicalPath, so a non-canonical
     * alias of the same file matches nothing.
     */
    public static void markVirusRemoved(Context context, String malwareId) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            try {
                db.delete("virus", "fileName=?", new String[]{malwareId});
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("markVirusRemoved: " + e.getMessage(), e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Upserts each RuleRecord into the virus table under its canonical path, all in one
     * transaction. An existing row is rewritten only when its virus name, stored time or stored
     * length differ from the record, and the rewrite keeps that row's active flag and reminder
     * settings. A new path is written with active 1, reminder -1 and 0 reminder hours. Any
     * exception rolls back the whole batch, so records earlier in the list are not kept either.
     */
    public static void addVirusDetections2(Context context, List newVirusList) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            dbBusy = true;
            try {
                db.beginTransaction();
                for (int i = 0; i < newVirusList.size(); i++) {
                    RuleRecord ruleRecord = (RuleRecord) newVirusList.get(i);
                    String name = canonicalPath(ruleRecord.getMalwareId());
                    Cursor virusInfoCursor = db.query("virus", new String[]{"virusName, active, reminder, reminderInHours, lastModified, fileLength"}, "fileName = ?", new String[]{name}, null, null, null);
                    boolean updateRecord = false;
                    int active = 1;
                    long reminder = -1;
                    int reminderHours = 0;
                    if (virusInfoCursor.moveToFirst()) {
                        String virusName = virusInfoCursor.getString(virusInfoCursor.getColumnIndex("virusName"));
                        // A null stored virus name alone does not count as a change; only a
                        // differing non-null name, time or length does. Example: stored name W,
                        // time T, length 52 against a record W, T, 52 leaves the row untouched,
                        // while a record with length 60 rewrites it.
                        if ((virusName != null && !virusName.equals(ruleRecord.getVersion())) || ruleRecord.getLastModified() != virusInfoCursor.getLong(virusInfoCursor.getColumnIndex("lastModified")) || ruleRecord.getFileLength() != virusInfoCursor.getLong(virusInfoCursor.getColumnIndex("fileLength"))) {
                            updateRecord = true;
                            FileLogger.logDebug("DB update needed for virus file " + name);
                        }
                        active = virusInfoCursor.getInt(virusInfoCursor.getColumnIndex("active"));
                        reminderHours = virusInfoCursor.getInt(virusInfoCursor.getColumnIndex("reminderInHours"));
                        reminder = virusInfoCursor.getLong(virusInfoCursor.getColumnIndex("reminder"));
                    } else {
                        updateRecord = true;
                        FileLogger.logDebug("DB new entry needed for virus file " + name);
                    }
                    virusInfoCursor.close();
                    if (updateRecord) {
                        ContentValues args = new ContentValues();
                        args.put("fileName", name);
                        args.put("virusName", ruleRecord.getVersion());
                        args.put("active", Integer.valueOf(active));
                        args.put("reminder", Long.valueOf(reminder));
                        args.put("reminderInHours", Integer.valueOf(reminderHours));
                        args.put("lastModified", Long.valueOf(ruleRecord.getLastModified()));
                        args.put("fileLength", Long.valueOf(ruleRecord.getFileLength()));
                        // replace resolves a constraint conflict by removing the conflicting row
                        // before inserting, which is why active and both reminder fields read
                        // above are written back explicitly rather than left out.
                        db.replace("virus", null, args);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                FileLogger.logError2("addVirusDetections2 exception: " + e);
            } finally {
                db.endTransaction();
                db.close();
                dbBusy = false;
            }
        }
    }

    /**
     * Writes the same reported value to every spyware row whose pkgName matches each SpywareRecord
     * in the list, all in one transaction. An empty list changes nothing, a repeated name just
     * repeats the update, and any failure rolls back every update in the call.
     */
    public static void updateSpywareReportStatus(Context context, List spywareList, int reported) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            dbBusy = true;
            try {
                db.beginTransaction();
                ContentValues args = new ContentValues();
                args.put("reported", Integer.valueOf(reported));
                Iterator spywareIterator = spywareList.iterator();
                while (spywareIterator.hasNext()) {
                    db.update("spyware", args, "pkgName=?", new String[]{((SpywareRecord) spywareIterator.next()).getPkgName()});
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("updateSpywareReportStatus: " + e.getMessage(), e);
            } finally {
                db.endTransaction();
                db.close();
                dbBusy = false;
            }
        }
    }

    /**
     * type selects the table: 0 means spyware matched by pkgName, 1 means virus matched by
     * fileName, and any other value touches nothing and returns false. The select on _id first
     * makes the return value say whether a matching row existed; the update then applies to every
     * row with that key. Returns false when the database cannot be opened or the work fails.
     */
    public static boolean setReminderValue(Context context, String id, long reminder, int reminderHours, int type) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return false;
            }
            boolean updated = false;
            try {
                Cursor idCursor = null;
                if (type == 0) {
                    idCursor = db.rawQuery("SELECT _id FROM spyware WHERE pkgName=?", new String[]{id});
                    if (idCursor.moveToFirst()) {
                        ContentValues args = new ContentValues();
                        args.put("reminder", Long.valueOf(reminder));
                        args.put("reminderInHours", Integer.valueOf(reminderHours));
                        db.update("spyware", args, "pkgName=?", new String[]{id});
                        updated = true;
                    }
                } else if (type == 1) {
                    idCursor = db.rawQuery("SELECT _id FROM virus WHERE fileName=?", new String[]{id});
                    if (idCursor.moveToFirst()) {
                        ContentValues args2 = new ContentValues();
                        args2.put("reminder", Long.valueOf(reminder));
                        args2.put("reminderInHours", Integer.valueOf(reminderHours));
                        db.update("virus", args2, "fileName=?", new String[]{id});
                        updated = true;
                    }
                }
                if (idCursor != null) {
                    idCursor.close();
                }
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("setReminderValue: " + e.getMessage(), e);
            } finally {
                db.close();
            }
            return updated;
        }
    }

    /**
     * Resets reminder to -1 and reminderInHours to 0, the same values addVirusDetections2 and
     * addSpywareDetections write for rows with no reminder, so the row counts again in the
     * reminder-free figures of getThreatCounts. type and the return value work as in
     * setReminderValue.
     */
    public static boolean clearReminder(Context context, String id, int type) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return false;
            }
            boolean index = false;
            try {
                Cursor idCursor = null;
                if (type == 0) {
                    idCursor = db.rawQuery("SELECT _id FROM spyware WHERE pkgName=?", new String[]{id});
                    if (idCursor.moveToFirst()) {
                        ContentValues args = new ContentValues();
                        args.put("reminder", -1);
                        args.put("reminderInHours", 0);
                        db.update("spyware", args, "pkgName=?", new String[]{id});
                        index = true;
                    }
                } else if (type == 1) {
                    idCursor = db.rawQuery("SELECT _id FROM virus WHERE fileName=?", new String[]{id});
                    if (idCursor.moveToFirst()) {
                        ContentValues args2 = new ContentValues();
                        args2.put("reminder", -1);
                        args2.put("reminderInHours", 0);
                        db.update("virus", args2, "fileName=?", new String[]{id});
                        index = true;
                    }
                }
                if (idCursor != null) {
                    idCursor.close();
                }
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("setReminderValue: " + e.getMessage(), e);
            } finally {
                db.close();
            }
            return index;
        }
    }

    /**
     * Returns the _id of the first row with this key, type 0 searching spyware by pkgName and 1
     * virus by fileName. -1 stands for no database, no matching row, an unknown type or a failure
     * alike, so callers cannot tell these cases apart.
     */
    public static int getSpywareId(Context context, String id, int type) {
        int spywareId = -1;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                FileLogger.logDebug("DB is null");
                return spywareId;
            }
            try {
                Cursor idCursor = null;
                if (type == 0) {
                    idCursor = db.rawQuery("SELECT _id FROM spyware WHERE pkgName=?", new String[]{id});
                    if (idCursor.moveToFirst()) {
                        spywareId = idCursor.getInt(0);
                    }
                } else if (type == 1) {
                    idCursor = db.rawQuery("SELECT _id FROM virus WHERE fileName=?", new String[]{id});
                    if (idCursor.moveToFirst()) {
                        spywareId = idCursor.getInt(0);
                    }
                }
                if (idCursor != null) {
                    idCursor.close();
                }
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("getSpywareId: " + e.getMessage(), e);
            } finally {
                db.close();
            }
        }
        return spywareId;
    }

    /**
     * Returns 0 when the database cannot be opened, but -1 when it opens and no row matches or the
     * type is unknown, because getReminder starts from -1.
     */
    public static long getReminderValue(Context context, String id, int type) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return 0;
            }
            long reminderValue = getReminder(db, id, type);
            db.close();
            return reminderValue;
        }
    }

    /**
     * Returns 0 when the database cannot be opened; otherwise the stored hours, or -1 from
     * getReminderHours when no row with this key has a reminder set.
     */
    public static int getReminderHoursForPackage(Context context, String id, int type) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return 0;
            }
            int reminderHours = getReminderHours(db, id, type);
            db.close();
            return reminderHours;
        }
    }

    /**
     * Builds a SpywareRecord from the first spyware row whose pkgName equals id, filling the app
     * id, time and the three scores; removed, active and the malware id list are not filled.
     * Returns null when the database is missing, no row matches or the query fails.
     */
    public static SpywareRecord getApplicationDetails(Context context, String id) {
        SpywareRecord spywareRecord = null;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                FileLogger.logDebug("DB is null");
                return null;
            }
            try {
                Cursor spywareCursor = db.query("spyware", new String[]{"appId", "time", "malware", "suspicious", "blackList"}, "pkgName=?", new String[]{id}, null, null, null);
                if (spywareCursor.moveToFirst()) {
                    SpywareRecord spywareRecord2 = new SpywareRecord();
                    try {
                        spywareRecord2.setPkgName(id);
                        spywareRecord2.setAppId(spywareCursor.getString(spywareCursor.getColumnIndex("appId")));
                        spywareRecord2.setTime(spywareCursor.getLong(spywareCursor.getColumnIndex("time")));
                        spywareRecord2.setMalwareScore(spywareCursor.getDouble(spywareCursor.getColumnIndex("malware")));
                        spywareRecord2.setBlackListScore(spywareCursor.getDouble(spywareCursor.getColumnIndex("suspicious")));
                        spywareRecord2.setSuspiciousScore(spywareCursor.getDouble(spywareCursor.getColumnIndex("blackList")));
                        spywareRecord = spywareRecord2;
                    } catch (Exception e) {
                        spywareRecord = spywareRecord2;
                        FileLogger.logErrorWithThrowable("getApplicationDetails: " + e.getMessage(), e);
                        return spywareRecord;
                    }
                }
                spywareCursor.close();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("getApplicationDetails: " + e.getMessage(), e);
            } finally {
                db.close();
            }
            return spywareRecord;
        }
    }

    /**
     * Writes each SpywareRecord into the spyware table and rebuilds its spywareLink rows, all in
     * one transaction. A record with removed 3 and a nonempty name is stored under the canonical
     * file path, with appId recomputed from that path by DeviceUtils.md5Hex when the path changed.
     * A row that already has a reminder keeps its reminder and hours; otherwise they are written
     * as -1 and 0. Any failure rolls back the whole list.
     */
    public static void addSpywareDetections(Context context, List spywareList) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            dbBusy = true;
            try {
                List existsPkgNamesList = new Vector();
                db.beginTransaction();
                Iterator spywareIterator = spywareList.iterator();
                while (spywareIterator.hasNext()) {
                    SpywareRecord spywareRecord = (SpywareRecord) spywareIterator.next();
                    String pkgName = spywareRecord.getPkgName();
                    String appId = spywareRecord.getAppId();
                    if (spywareRecord.getRemoved() == 3 && !TextUtils.isEmpty(pkgName)) {
                        // Only when the canonical form differs is appId recomputed, so a path that
                        // is already canonical, or whose file is gone (canonicalPath then returns
                        // it unchanged), keeps the caller's appId.
                        String canonicalPath = canonicalPath(pkgName);
                        if (!canonicalPath.equals(pkgName)) {
                            pkgName = canonicalPath;
                            appId = DeviceUtils.md5Hex(pkgName);
                        }
                    }
                    if (!existsPkgNamesList.contains(pkgName) || !(spywareRecord.getBlackListScore() >= 1.0)) {
                        // The reminder is read before replace rewrites the row, because replace
                        // writes every column afresh from args; reading first carries a set
                        // reminder across repeated detections of the same name.
                        boolean remindMe = isRemindMeEnabled(db, pkgName);
                        int removed = spywareRecord.getRemoved();
                        long reminder = -1;
                        int reminderHours = 0;
                        if (remindMe) {
                            reminder = getReminder(db, pkgName, 0);
                            reminderHours = getReminderHours(db, pkgName, 0);
                        }
                        ContentValues args = new ContentValues();
                        args.put("pkgName", pkgName);
                        args.put("appId", appId);
                        args.put("time", Long.valueOf(spywareRecord.getTime()));
                        args.put("removed", Integer.valueOf(removed));
                        args.put("reminder", Long.valueOf(reminder));
                        args.put("reminderInHours", Integer.valueOf(reminderHours));
                        args.put("malware", Double.valueOf(spywareRecord.getMalwareScore()));
                        args.put("suspicious", Double.valueOf(spywareRecord.getBlackListScore()));
                        args.put("blacklist", Double.valueOf(spywareRecord.getSuspiciousScore()));
                        args.put("active", Integer.valueOf(spywareRecord.getActive()));
                        args.put("certRule", spywareRecord.getCertRule());
                        args.put("lastModified", Long.valueOf(spywareRecord.getLastModified()));
                        args.put("fileLength", Long.valueOf(spywareRecord.getFileLength()));
                        // Looks up the existing row with removed other than 1 to decide reported.
                        // If any score changed, reported goes back to 0 so the row is reported
                        // again; if all match, the old reported value is kept; if no such row
                        // exists, reported is not in args and is left to the table's default.
                        // Example: stored malware 1.0 against a record with malware 2.0 gives
                        // reported 0.
                        Cursor alreadyReportedCursor = db.query("spyware", new String[]{"reported, malware, suspicious, blackList"}, "pkgName = ? AND removed <> ?", new String[]{pkgName, String.valueOf(1)}, null, null, null);
                        if (alreadyReportedCursor.moveToFirst()) {
                            double malware = alreadyReportedCursor.getDouble(alreadyReportedCursor.getColumnIndex("malware"));
                            double suspicious = alreadyReportedCursor.getDouble(alreadyReportedCursor.getColumnIndex("suspicious"));
                            double blacklist = alreadyReportedCursor.getDouble(alreadyReportedCursor.getColumnIndex("blackList"));
                            if (malware != spywareRecord.getMalwareScore() || suspicious != spywareRecord.getBlackListScore() || blacklist != spywareRecord.getSuspiciousScore()) {
                                args.put("reported", 0);
                            } else {
                                args.put("reported", Integer.valueOf(alreadyReportedCursor.getInt(alreadyReportedCursor.getColumnIndex("reported"))));
                            }
                        }
                        alreadyReportedCursor.close();
                        db.replace("spyware", null, args);
                        // Links are deleted and reinserted so the links for this name always equal
                        // the record's current malware ids; an empty id list leaves the name with
                        // no links at all.
                        db.delete("spywareLink", "pkgName = ?", new String[]{pkgName});
                        Iterator malwareIdIterator = spywareRecord.getMalwareIds().iterator();
                        while (malwareIdIterator.hasNext()) {
                            String malwareId = (String) malwareIdIterator.next();
                            ContentValues linkArgs = new ContentValues();
                            linkArgs.put("malwareId", malwareId);
                            linkArgs.put("pkgName", pkgName);
                            db.insert("spywareLink", null, linkArgs);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                FileLogger.logError2("addSpywareDetections exception: " + e);
            } finally {
                db.endTransaction();
                db.close();
                dbBusy = false;
            }
        }
    }

    /**
     * Returns every flagged spyware row (any score at least 1.0, no certRule) with reported 0,
     * whatever its active or removed value, each with its linked malware ids. Returns null when
     * the database cannot be opened; after a failure midway it returns the records built before
     * the error.
     */
    public static List getUnreportedSpywareDetections(Context context) {
        List result = null;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return null;
            }
            dbBusy = true;
            try {
                result = new Vector();
                Cursor detectionsCursor = db.query("spyware", new String[]{"pkgName", "appId", "time", "malware", "suspicious", "blackList", "reported", "active", "removed"}, "reported=? AND (blackList >= 1.0 OR malware >= 1.0 OR suspicious >= 1.0) AND certRule IS NULL", new String[]{String.valueOf(0)}, null, null, null);
                while (detectionsCursor.moveToNext()) {
                    SpywareRecord spywareRecord = new SpywareRecord();
                    spywareRecord.setPkgName(detectionsCursor.getString(detectionsCursor.getColumnIndex("pkgName")));
                    spywareRecord.setAppId(detectionsCursor.getString(detectionsCursor.getColumnIndex("appId")));
                    spywareRecord.setTime(detectionsCursor.getLong(detectionsCursor.getColumnIndex("time")));
                    spywareRecord.setMalwareScore(detectionsCursor.getDouble(detectionsCursor.getColumnIndex("malware")));
                    spywareRecord.setBlackListScore(detectionsCursor.getDouble(detectionsCursor.getColumnIndex("suspicious")));
                    spywareRecord.setSuspiciousScore(detectionsCursor.getDouble(detectionsCursor.getColumnIndex("blackList")));
                    spywareRecord.setActive(detectionsCursor.getInt(detectionsCursor.getColumnIndex("active")));
                    spywareRecord.setRemoved(detectionsCursor.getInt(detectionsCursor.getColumnIndex("removed")));
                    List malwareIds = new Vector();
                    // The subquery keeps only ids that spywareLink ties to this name and that also
                    // exist in the rules table, so an id linked in spywareLink but absent from
                    // rules is dropped from the record.
                    Cursor repRulesCursor = db.query("rules", new String[]{"malwareId"}, "malwareId IN (SELECT malwareId FROM spywareLink WHERE pkgName = ?)", new String[]{spywareRecord.getPkgName()}, null, null, null);
                    while (repRulesCursor.moveToNext()) {
                        malwareIds.add(repRulesCursor.getString(repRulesCursor.getColumnIndex("malwareId")));
                    }
                    repRulesCursor.close();
                    spywareRecord.setMalwareIds(malwareIds);
                    result.add(spywareRecord);
                }
                detectionsCursor.close();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("getUnreportedSpywareDetections: " + e.getMessage(), e);
            } finally {
                db.close();
                dbBusy = false;
            }
        }
        return result;
    }

    /**
     * Same shape as getUnreportedSpywareDetections but selects flagged rows at reported 1, the
     * value updateSpywareInstallStatus moves rows to from 2; each record carries removed and
     * active so the caller can see the row's install state.
     */
    public static List getUnreportedSpywareRemovals(Context context) {
        List result = null;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return null;
            }
            dbBusy = true;
            try {
                result = new Vector();
                Cursor removalsCursor = db.query("spyware", new String[]{"pkgName", "appId", "time", "malware", "suspicious", "blackList", "removed", "active"}, "reported=? AND (blackList >= 1.0 OR malware >= 1.0 OR suspicious >= 1.0) AND certRule IS NULL", new String[]{String.valueOf(1)}, null, null, null);
                while (removalsCursor.moveToNext()) {
                    SpywareRecord spywareRecord = new SpywareRecord();
                    spywareRecord.setPkgName(removalsCursor.getString(removalsCursor.getColumnIndex("pkgName")));
                    spywareRecord.setAppId(removalsCursor.getString(removalsCursor.getColumnIndex("appId")));
                    spywareRecord.setTime(removalsCursor.getLong(removalsCursor.getColumnIndex("time")));
                    spywareRecord.setMalwareScore(removalsCursor.getDouble(removalsCursor.getColumnIndex("malware")));
                    spywareRecord.setBlackListScore(removalsCursor.getDouble(removalsCursor.getColumnIndex("suspicious")));
                    spywareRecord.setSuspiciousScore(removalsCursor.getDouble(removalsCursor.getColumnIndex("blackList")));
                    spywareRecord.setRemoved(removalsCursor.getInt(removalsCursor.getColumnIndex("removed")));
                    spywareRecord.setActive(removalsCursor.getInt(removalsCursor.getColumnIndex("active")));
                    List malwareIds = new Vector();
                    Cursor spywareCursor = db.query("rules", new String[]{"malwareId"}, "malwareId IN (SELECT malwareId FROM spywareLink WHERE pkgName = ?)", new String[]{spywareRecord.getPkgName()}, null, null, null);
                    while (spywareCursor.moveToNext()) {
                        malwareIds.add(spywareCursor.getString(spywareCursor.getColumnIndex("malwareId")));
                    }
                    spywareCursor.close();
                    spywareRecord.setMalwareIds(malwareIds);
                    result.add(spywareRecord);
                }
                removalsCursor.close();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("getUnreportedSpywareRemovals: " + e.getMessage(), e);
            } finally {
                db.close();
                dbBusy = false;
            }
        }
        return result;
    }

    /**
     * Returns a Bundle of four counts of active threats with no reminder (reminder -1), spyware
     * limited to removed 0 or 3 and no certRule, and when nothing failed saves the totals of the
     * same categories without the reminder filter through PreferenceStore. The spyware categories
     * are exclusive: blacklist needs blackList at least 1.0; malware needs malware at least 1.0
     * with blackList below 1.0; suspicious needs suspicious at least 1.0 with both others below
     * 1.0. Example: a row scored blackList 0, malware 1.5, suspicious 2.0 counts only as malware.
     */
    public static Bundle getThreatCounts(Context context) {
        Bundle bundle = new Bundle();
        boolean failed = false;
        int suspicious = -1;
        int virusTotal = 0;
        int malwareTotal = 0;
        int suspiciousTotal = 0;
        int blacklistTotal = 0;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db != null) {
                dbBusy = true;
                try {
                    int malware = -1;
                    // This query is the same filter as countMalwareNoReminder; the total read next
                    // drops only the reminder condition.
                    Cursor spywareCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (reminder=-1) AND (removed=? OR removed=?) AND blackList < 1.0 AND malware >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
                    if (spywareCursor.moveToFirst()) {
                        malware = spywareCursor.getInt(0);
                    }
                    spywareCursor.close();
                    malwareTotal = countMalwareOnly(db);
                    int blacklist = -1;
                    Cursor blackListCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (reminder=-1) AND (removed=? OR removed=?) AND blackList >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
                    if (blackListCursor.moveToFirst()) {
                        blacklist = blackListCursor.getInt(0);
                    }
                    blackListCursor.close();
                    blacklistTotal = countBlacklisted(db);
                    Cursor suspiciousCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (reminder=-1) AND (removed=? OR removed=?) AND blackList < 1.0 AND malware < 1.0 AND suspicious >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
                    if (suspiciousCursor.moveToFirst()) {
                        suspicious = suspiciousCursor.getInt(0);
                    }
                    suspiciousCursor.close();
                    suspiciousTotal = countSuspiciousOnly(db);
                    // Viruses are filtered only by active and reminder; virusTotal counts every
                    // active virus row, reminders included.
                    int virus = countVirusNoReminder(db);
                    virusTotal = countActiveVirus(db);
                    // the bundle holds only the threats without a pending reminder
                    bundle.putInt("malware", malware);
                    bundle.putInt("blacklist", blacklist);
                    bundle.putInt("suspicious", suspicious);
                    bundle.putInt("virus", virus);
                } catch (Exception e) {
                    FileLogger.logError2("getThreatCounts exception: " + e);
                    // The keys are put only after every query has run, so a failure leaves the
                    // Bundle empty and skips saving the totals.
                    failed = true;
                } finally {
                    db.close();
                    dbBusy = false;
                }
            }
        }
        // When the database could not be opened, failed stays false, so totals of zero are saved
        // and the Bundle returned is empty.
        if (!failed) {
            PreferenceStore.saveThreatCounts(virusTotal, malwareTotal, suspiciousTotal, blacklistTotal);
        }
        return bundle;
    }

    /**
     * Reconciles every virus row with the file system in one transaction: active becomes 1 when
     * the file at fileName exists and 0 when it does not, and the statement runs only when the
     * stored value differs, so an already correct row is not rewritten. Existing files whose
     * nonzero stored time or length no longer match also get a rescan request, which is sent at
     * once even if the transaction later rolls back.
     */
    public static void validateVirusReport(Context context) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            dbBusy = true;
            try {
                db.beginTransaction();
                Cursor virusCursor = db.query("virus", new String[]{"fileName", "active", "lastModified", "fileLength"}, null, null, null, null, null);
                // One compiled statement is reused for every row, rebinding both parameters each
                // time before it is executed.
                SQLiteStatement stmt = db.compileStatement("UPDATE virus SET active=?1 WHERE fileName = ?2");
                while (virusCursor.moveToNext()) {
                    String malwareId = new String(virusCursor.getString(virusCursor.getColumnIndex("fileName")));
                    long lastModified = virusCursor.getLong(virusCursor.getColumnIndex("lastModified"));
                    long fileSize = virusCursor.getLong(virusCursor.getColumnIndex("fileLength"));
                    boolean fileExist = false;
                    File fileToBeScanned = new File(malwareId);
                    if (fileToBeScanned.exists()) {
                        fileExist = true;
                        long lastModifiedFile = fileToBeScanned.lastModified();
                        long sizeFile = fileToBeScanned.length();
                        if (!(lastModified == 0 || fileSize == 0 || (lastModified == lastModifiedFile && fileSize == sizeFile))) {
                            Intent intentRemoteServiceScanOld = new Intent(context, RemoteService.class);
                            intentRemoteServiceScanOld.setFlags(29);
                            intentRemoteServiceScanOld.putExtra("action", 1);
                            intentRemoteServiceScanOld.putExtra("scanPath", malwareId);
                            context.startService(intentRemoteServiceScanOld);
                        }
                    }
                    if (fileExist && virusCursor.getInt(virusCursor.getColumnIndex("active")) != 1) {
                        stmt.bindDouble(1, 1.0d);
                        stmt.bindString(2, malwareId);
                        stmt.execute();
                    } else if (!fileExist && virusCursor.getInt(virusCursor.getColumnIndex("active")) != 0) {
                        stmt.bindDouble(1, 0.0d);
                        stmt.bindString(2, malwareId);
                        stmt.execute();
                    }
                }
                virusCursor.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("validateVirusReport: " + e.getMessage(), e);
            } finally {
                db.endTransaction();
                db.close();
                dbBusy = false;
            }
        }
    }

    /**
     * Recomputes active for each flagged spyware row that is not removed 1 and has no certRule, in
     * one transaction. Rows with removed other than 3 hold package names and become active when
     * PackageManager lists an installed application with that package name; rows with removed 3
     * hold file paths and become active when the file exists, with a rescan requested when its
     * nonzero stored time or length changed. Every selected row is updated, even when active does
     * not change.
     */
    public static void updateInstalledSpywareState(Context context) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            dbBusy = true;
            try {
                db.beginTransaction();
                Cursor spywareCursor = db.rawQuery("SELECT pkgName, active, removed, lastModified, fileLength FROM spyware WHERE removed<>? AND (blackList >= 1.0 OR malware >= 1.0 OR suspicious >= 1.0) AND certRule IS NULL", new String[]{String.valueOf(1)});
                // The installed list is read once before the loop, so a package installed or
                // removed while the loop runs is not seen; each name is then found by a linear
                // search of the Vector.
                List installedApps = context.getPackageManager().getInstalledApplications(128);
                List installPackageNames = new Vector();
                Iterator appIterator = installedApps.iterator();
                while (appIterator.hasNext()) {
                    installPackageNames.add(((ApplicationInfo) appIterator.next()).packageName);
                }
                // The loop ends only through the return once the cursor is exhausted; the commit
                // happens there, and the finally block still ends the transaction, closes the
                // database and clears dbBusy.
                while (true) {
                    if (spywareCursor.moveToNext()) {
                        if (spywareCursor.getInt(spywareCursor.getColumnIndex("removed")) != 3) {
                            String pkgName = spywareCursor.getString(spywareCursor.getColumnIndex("pkgName"));
                            if (installPackageNames.contains(pkgName)) {
                                ContentValues args = new ContentValues();
                                args.put("active", 1);
                                db.update("spyware", args, "pkgName=?", new String[]{pkgName});
                            } else {
                                ContentValues args2 = new ContentValues();
                                args2.put("active", 0);
                                db.update("spyware", args2, "pkgName=?", new String[]{pkgName});
                            }
                        } else {
                            String malwareId = spywareCursor.getString(spywareCursor.getColumnIndex("pkgName"));
                            long lastModified = spywareCursor.getLong(spywareCursor.getColumnIndex("lastModified"));
                            long fileSize = spywareCursor.getLong(spywareCursor.getColumnIndex("fileLength"));
                            boolean fileExist = false;
                            File fileToBeScanned = new File(malwareId);
                            if (fileToBeScanned.exists()) {
                                fileExist = true;
                                long lastModifiedFile = fileToBeScanned.lastModified();
                                long sizeFile = fileToBeScanned.length();
                                if (!(lastModified == 0 || fileSize == 0 || (lastModified == lastModifiedFile && fileSize == sizeFile))) {
                                    Intent intentRemoteServiceScanOld = new Intent(context, RemoteService.class);
                                    intentRemoteServiceScanOld.setFlags(29);
                                    intentRemoteServiceScanOld.putExtra("action", 1);
                                    intentRemoteServiceScanOld.putExtra("scanPath", malwareId);
                                    context.startService(intentRemoteServiceScanOld);
                                }
                            }
                            // active is written as 1 when the file exists and 0 when it is
                            // missing; the update matches by name, so every row with this path
                            // gets the value.
                            if (fileExist) {
                                ContentValues args3 = new ContentValues();
                                args3.put("active", Integer.valueOf(fileExist ? 1 : 0));
                                db.update("spyware", args3, "pkgName=?", new String[]{malwareId});
                            } else {
                                ContentValues args4 = new ContentValues();
                                args4.put("active", Integer.valueOf(fileExist ? 1 : 0));
                                db.update("spyware", args4, "pkgName=?", new String[]{malwareId});
                            }
                        }
                    } else {
                        spywareCursor.close();
                        db.setTransactionSuccessful();
                        return;
                    }
                }
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("updateInstalledSpywareState: " + e.getMessage(), e);
            } finally {
                db.endTransaction();
                db.close();
                dbBusy = false;
            }
        }
    }

    /**
     * Reads dbBusy without taking DB_LOCK, so the answer can already be out of date when the
     * caller acts on it.
     */
    private static boolean isBusy() {
        return dbBusy;
    }

    /**
     * Counts live flagged spyware in any category: active 1, removed not 1, no certRule and any
     * score at least 1.0. The -1 start value is returned only if the cursor has no first row.
     */
    private static int countSpyware(SQLiteDatabase db) {
        int spywareCount = -1;
        Cursor spywareCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE removed<>? AND (blackList >= 1.0 OR malware >= 1.0 OR suspicious >= 1.0) AND active=? AND certRule IS NULL", new String[]{String.valueOf(1), String.valueOf(1)});
        if (spywareCursor.moveToFirst()) {
            spywareCount = spywareCursor.getInt(0);
        }
        spywareCursor.close();
        return spywareCount;
    }

    /**
     * Counts active virus rows with reminder -1, the figure getThreatCounts puts under the virus
     * key.
     */
    private static int countVirusNoReminder(SQLiteDatabase db) {
        int reminder = -1;
        Cursor removedCursor = db.rawQuery("SELECT COUNT(*) FROM virus WHERE active=? and reminder=-1", new String[]{String.valueOf(1)});
        if (removedCursor.moveToFirst()) {
            reminder = removedCursor.getInt(0);
        }
        removedCursor.close();
        return reminder;
    }

    /**
     * Malware-only total for active rows with removed 0 or 3 and no certRule: malware at least 1.0
     * and blackList below 1.0, whatever the reminder.
     */
    private static int countMalwareOnly(SQLiteDatabase db) {
        int malware = -1;
        Cursor malwareCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (removed=? OR removed=?) AND blackList < 1.0 AND malware >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
        if (malwareCursor.moveToFirst()) {
            malware = malwareCursor.getInt(0);
        }
        malwareCursor.close();
        return malware;
    }

    /**
     * Suspicious-only count restricted to rows with reminder -1; getThreatCounts runs the same
     * query inline.
     */
    private static int countSuspiciousNoReminder(SQLiteDatabase db) {
        int suspiciousNoReminder = -1;
        Cursor suspCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (reminder=-1) AND (removed=? OR removed=?) AND blackList < 1.0 AND malware < 1.0 AND suspicious >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
        if (suspCursor.moveToFirst()) {
            suspiciousNoReminder = suspCursor.getInt(0);
        }
        suspCursor.close();
        return suspiciousNoReminder;
    }

    /**
     * Suspicious-only total, excluding rows that also score at least 1.0 on blackList or malware,
     * so it never overlaps countMalwareOnly or countBlacklisted and the three can be summed
     * without counting a row twice.
     */
    private static int countSuspiciousOnly(SQLiteDatabase db) {
        int suspiciousOnly = -1;
        Cursor susCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (removed=? OR removed=?) AND blackList < 1.0 AND malware < 1.0 AND suspicious >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
        if (susCursor.moveToFirst()) {
            suspiciousOnly = susCursor.getInt(0);
        }
        susCursor.close();
        return suspiciousOnly;
    }

    /**
     * Blacklist total; a blackList score of at least 1.0 takes precedence over the other scores,
     * so a row scoring high on all three counts here only.
     */
    private static int countBlacklisted(SQLiteDatabase db) {
        int blacklisted = -1;
        Cursor blCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (removed=? OR removed=?) AND blackList >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
        if (blCursor.moveToFirst()) {
            blacklisted = blCursor.getInt(0);
        }
        blCursor.close();
        return blacklisted;
    }

    /**
     * Blacklist count limited to rows with reminder -1; getThreatCounts runs the same query
     * inline.
     */
    private static int countBlacklistedNoReminder(SQLiteDatabase db) {
        int blacklisted = -1;
        Cursor spywareCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (reminder=-1) AND (removed=? OR removed=?) AND blackList >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
        if (spywareCursor.moveToFirst()) {
            blacklisted = spywareCursor.getInt(0);
        }
        spywareCursor.close();
        return blacklisted;
    }

    /**
     * Counts every virus row with active 1, reminders included; it is the virus figure in the
     * saved totals and in getThreatCount.
     */
    private static int countActiveVirus(SQLiteDatabase db) {
        int virus = -1;
        Cursor removedCursor = db.rawQuery("SELECT COUNT(*) FROM virus WHERE active=?", new String[]{String.valueOf(1)});
        if (removedCursor.moveToFirst()) {
            virus = removedCursor.getInt(0);
        }
        removedCursor.close();
        return virus;
    }

    /**
     * True when at least one spyware row with this pkgName has a reminder other than -1; false
     * when no row matches or the query fails.
     */
    private static boolean isRemindMeEnabled(SQLiteDatabase sqLiteDatabase, String id) {
        boolean dataExist = false;
        try {
            Cursor spywareCursor = sqLiteDatabase.query("spyware", new String[]{"pkgName"}, "pkgName=? AND reminder<>-1", new String[]{id}, null, null, null);
            if (spywareCursor.getCount() > 0) {
                dataExist = true;
            }
            spywareCursor.close();
        } catch (Exception e) {
            FileLogger.logError2("isRemindMEEnabled exception: " + e);
        }
        return dataExist;
    }

    /**
     * Reads the reminder of the first row with this key, type 0 searching spyware by pkgName and 1
     * virus by fileName. Returns -1 for no row, an unknown type or a failure, which is also the
     * value clearReminder writes for no reminder.
     */
    private static long getReminder(SQLiteDatabase sqLiteDatabase, String id, int type) {
        long reminder = -1;
        Cursor idCursor = null;
        try {
            if (type == 0) {
                idCursor = sqLiteDatabase.rawQuery("SELECT reminder FROM spyware WHERE pkgName=?", new String[]{id});
                if (idCursor.moveToFirst()) {
                    reminder = idCursor.getLong(0);
                }
                if (idCursor != null) {
                    idCursor.close();
                }
            } else if (type == 1) {
                idCursor = sqLiteDatabase.rawQuery("SELECT reminder FROM virus WHERE fileName=?", new String[]{id});
                if (idCursor.moveToFirst()) {
                    reminder = idCursor.getLong(0);
                }
                if (idCursor != null) {
                    idCursor.close();
                }
            }
        } catch (Exception e) {
            FileLogger.logError2("getReminderValue exception: " + e);
        }
        return reminder;
    }

    /**
     * Unlike getReminder, only rows with a reminder set qualify, so a row whose reminder is -1
     * yields -1 rather than its stored hours.
     */
    private static int getReminderHours(SQLiteDatabase sqLiteDatabase, String id, int type) {
        int reminderInHours = -1;
        Cursor idCursor = null;
        try {
            if (type == 0) {
                idCursor = sqLiteDatabase.rawQuery("SELECT reminderInHours FROM spyware WHERE pkgName=? and reminder<>-1", new String[]{id});
                if (idCursor.moveToFirst()) {
                    reminderInHours = idCursor.getInt(0);
                }
                if (idCursor != null) {
                    idCursor.close();
                }
            } else if (type == 1) {
                idCursor = sqLiteDatabase.rawQuery("SELECT reminderInHours FROM virus WHERE fileName=? and reminder<>-1", new String[]{id});
                if (idCursor.moveToFirst()) {
                    reminderInHours = idCursor.getInt(0);
                }
                if (idCursor != null) {
                    idCursor.close();
                }
            }
        } catch (Exception e) {
            FileLogger.logError2("getReminderValueInHours exception: " + e);
        }
        return reminderInHours;
    }

    /**
     * Deletes every spyware row with this name, including any with a certRule, instead of setting
     * removed; only the spyware table is touched.
     */
    public static void markSpywareRemoved(Context context, String id) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            try {
                db.delete("spyware", "pkgName=?", new String[]{id});
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("markVirusRemoved: " + e.getMessage(), e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Sets removed to 2 through updateSpywareInstallStatus, so it takes the lock itself and also
     * sends the detection notification.
     */
    private static void markStatusRemoved(Context context, String id) {
        updateSpywareInstallStatus(context, id, 2);
    }

    /**
     * Calls updateSpywareInstallStatus with removed 0 once per name, so each name takes the lock,
     * opens the database, commits and notifies on its own; a failure on one name is logged there
     * and the loop goes on.
     */
    private static void markPackagesInstalled(Context context, List pkgNames) {
        for (String pkgName : (List<String>) pkgNames) {
            updateSpywareInstallStatus(context, pkgName, 0);
        }
    }

    public static int getDefaultCount() {
        return 0;
    }

    /**
     * Inserts each record only when no virus row has its canonical path yet, all in one
     * transaction; the insert fills nine columns by position, so it depends on the table's column
     * order. When the path already exists the select yields no row, executeInsert returns a
     * negative value, and the record is marked reported. Example: a list holding the same path
     * twice inserts it once and marks the second record.
     */
    private static void addVirusDetections(Context context, List virusList) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            dbBusy = true;
            try {
                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement("INSERT INTO virus SELECT NULL,?1,?2,1,NULL,0,NULL,?3,?4 WHERE NOT EXISTS (SELECT 1 FROM virus WHERE fileName = ?1)");
                for (int i = 0; i < virusList.size(); i++) {
                    RuleRecord ruleRecord = (RuleRecord) virusList.get(i);
                    stmt.bindString(1, canonicalPath(ruleRecord.getMalwareId()));
                    stmt.bindString(2, ruleRecord.getVersion());
                    stmt.bindLong(3, ruleRecord.getLastModified());
                    stmt.bindLong(4, ruleRecord.getFileLength());
                    if (stmt.executeInsert() < 0) {
                        ruleRecord.markReported();
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                FileLogger.logError2("addVirusDetections exception: " + e);
            } finally {
                db.endTransaction();
                db.close();
                dbBusy = false;
            }
        }
    }

    /**
     * Malware-only count limited to rows with reminder -1; getThreatCounts runs the same query
     * inline.
     */
    private static int countMalwareNoReminder(SQLiteDatabase db) {
        int malware = -1;
        Cursor spywareCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE (reminder=-1) AND (removed=? OR removed=?) AND blackList < 1.0 AND malware >= 1.0 AND active=? AND certRule IS NULL", new String[]{String.valueOf(0), String.valueOf(3), String.valueOf(1)});
        if (spywareCursor.moveToFirst()) {
            malware = spywareCursor.getInt(0);
        }
        spywareCursor.close();
        return malware;
    }

    /**
     * Takes the lock and opens its own handle around isRemindMeEnabled for callers that have no
     * open database; false when the database cannot be opened.
     */
    private static boolean isRemindMe(Context context, String id) {
        boolean isRemindMeEnabled;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return false;
            }
            isRemindMeEnabled = isRemindMeEnabled(db, id);
            db.close();
        }
        return isRemindMeEnabled;
    }

    private static boolean isNeverEnabled() {
        return false;
    }

    /**
     * Active viruses with no reminder; 0 when the database is unavailable or the count fails.
     */
    private static int getVirusAlertCount(Context context) {
        int i;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            i = 0;
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db != null) {
                try {
                    i = countVirusNoReminder(db);
                } catch (Exception e) {
                    FileLogger.logErrorWithThrowable("getVirusAlertCount: " + e.getMessage(), e);
                } finally {
                    db.close();
                }
            }
        }
        return i;
    }

    /**
     * Same filter as countSpyware, written inline. Returns 0 when the database is unavailable or
     * the count fails, and -1 only if the count returns no row.
     */
    public static int getSpywareCount(Context context) {
        int spywareCount = 0;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db != null) {
                try {
                    spywareCount = -1;
                    Cursor spywareCursor = db.rawQuery("SELECT COUNT(*) FROM spyware WHERE removed<>? AND (blackList >= 1.0 OR malware >= 1.0 OR suspicious >= 1.0) AND active=? AND certRule IS NULL", new String[]{String.valueOf(1), String.valueOf(1)});
                    if (spywareCursor.moveToFirst()) {
                        spywareCount = spywareCursor.getInt(0);
                    }
                    spywareCursor.close();
                } catch (Exception e) {
                    FileLogger.logError2("getSpywareCount exception: " + e);
                    spywareCount = 0;
                } finally {
                    db.close();
                }
            }
        }
        return spywareCount;
    }

    /**
     * Counts active virus rows through countActiveVirus; 0 when the database is unavailable or the
     * count fails.
     */
    public static int getVirusCount(Context context) {
        int virusCount = 0;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db != null) {
                try {
                    virusCount = countActiveVirus(db);
                } catch (Exception e) {
                    FileLogger.logErrorWithThrowable("getVirusCount: " + e.getMessage(), e);
                } finally {
                    db.close();
                }
            }
        }
        return virusCount;
    }

    /**
     * Runs validateVirusReport and updateInstalledSpywareState first so active reflects the disk
     * and the installed packages, then sums the four exclusive totals and saves them. Each of
     * those steps takes and releases DB_LOCK itself, so other callers can run between them.
     * Example: 2 active viruses, 1 malware-only, 0 suspicious-only and 3 blacklisted rows give 6.
     */
    public static int getThreatCount(Context context) {
        int virus = 0;
        int malware = 0;
        int suspicious = 0;
        int blacklist = 0;
        validateVirusReport(context);
        updateInstalledSpywareState(context);
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db != null) {
                try {
                    virus = countActiveVirus(db);
                    malware = countMalwareOnly(db);
                    suspicious = countSuspiciousOnly(db);
                    blacklist = countBlacklisted(db);
                } catch (Exception e) {
                    FileLogger.logError2("getThreatCount: " + e.getMessage());
                } finally {
                    db.close();
                }
            }
        }
        PreferenceStore.saveThreatCounts(virus, malware, suspicious, blacklist);
        return virus + malware + suspicious + blacklist;
    }

    /**
     * Same sum and save as getThreatCount without the two refresh passes, so it counts the active
     * flags as they were last stored.
     */
    public static int getThreatTotal(Context context) {
        int virus = 0;
        int malware = 0;
        int suspicious = 0;
        int blacklist = 0;
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db != null) {
                try {
                    virus = countActiveVirus(db);
                    malware = countMalwareOnly(db);
                    suspicious = countSuspiciousOnly(db);
                    blacklist = countBlacklisted(db);
                } catch (Exception e) {
                    FileLogger.logError2("getThreatCount: " + e.getMessage());
                } finally {
                    db.close();
                }
            }
        }
        PreferenceStore.saveThreatCounts(virus, malware, suspicious, blacklist);
        return virus + malware + suspicious + blacklist;
    }

    /**
     * Returns the saved count while RuleDatabase is loading or dbBusy is raised, instead of
     * starting a full refresh that would wait on DB_LOCK; otherwise refreshes through
     * getThreatCount. The flag is read without the lock, so it can change before getThreatCount
     * runs.
     */
    public static int getThreatCountSafe(Context context) {
        if (RuleDatabase.isLoading() || dbBusy) {
            return PreferenceStore.getSavedThreatCount();
        }
        return getThreatCount(context);
    }

    /**
     * Returns the canonical form only for an existing regular file; directories, missing paths, an
     * empty canonical result and failures return the input unchanged. Example: a path through a
     * symbolic link resolves to its target while the file exists, but the same path after the file
     * is deleted comes back as given, so two calls for one file can yield different names.
     */
    public static String canonicalPath(String path) {
        File f = new File(path);
        if (!f.isFile() || !f.exists()) {
            return path;
        }
        try {
            String canonicalPathString = f.getCanonicalPath();
            return !TextUtils.isEmpty(canonicalPathString) ? canonicalPathString : path;
        } catch (IOException e) {
            FileLogger.logError2("getCanonicalPath IO exception: " + e);
            return path;
        } catch (Exception e1) {
            FileLogger.logError2("getCanonicalPath exception: " + e1);
            return path;
        }
    }
}

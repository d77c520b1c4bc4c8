package net.jalnero.junos.pulse.android.scan2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * The detection rules of the signature database (table rules), loaded once and kept by type.
 * A rule's scores are stored as "category:type:score" entries joined by ';'.
 */
public final class RuleDatabase {

    private static final String[] COLUMNS = {"malwareId", "type", "expression", "scores", "stop",
            "message", "description", "url"};

    private static Map<Integer, List<MalwareRule>> rulesByType = null;
    private static volatile boolean loading = false;

    private RuleDatabase() {
    }

    /** The loaded rules of the type, or null before a load. */
    public static synchronized List getRulesByType(int type) {
        if (rulesByType == null) {
            return null;
        }
        List<MalwareRule> rules = rulesByType.get(Integer.valueOf(type));
        return rules != null ? rules : new ArrayList<MalwareRule>();
    }

    public static boolean isLoading() {
        return loading;
    }

    /** Reads every rule; false where the database can't be read. */
    public static synchronized boolean loadRules(Context context) {
        loading = true;
        try {
            synchronized (VirusDatabaseHelper.DB_LOCK) {
                SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
                if (db == null) {
                    return false;
                }
                Map<Integer, List<MalwareRule>> loaded = new HashMap<Integer, List<MalwareRule>>();
                for (MalwareRule rule : query(db, null, null)) {
                    Integer type = Integer.valueOf(rule.getType());
                    if (!loaded.containsKey(type)) {
                        loaded.put(type, new ArrayList<MalwareRule>());
                    }
                    loaded.get(type).add(rule);
                }
                db.close();
                rulesByType = loaded;
                return true;
            }
        } finally {
            loading = false;
        }
    }

    /** The rules that matched the package at its last scan (table spywareLink). */
    public static List queryRulesForPackage(SQLiteDatabase db, String packageName) {
        return query(db, "malwareId IN (SELECT malwareId FROM spywareLink WHERE pkgName = ?)",
                new String[] {packageName});
    }

    public static List<MalwareRule> getRulesForPackage(Context context, String packageName) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openReadableDatabase(context);
            if (db == null) {
                return new ArrayList<MalwareRule>();
            }
            List<MalwareRule> rules = query(db, "malwareId IN (SELECT malwareId FROM spywareLink WHERE pkgName = ?)",
                    new String[] {packageName});
            db.close();
            return rules;
        }
    }

    private static List<MalwareRule> query(SQLiteDatabase db, String selection, String[] args) {
        List<MalwareRule> rules = new ArrayList<MalwareRule>();
        Cursor cursor = db.query("rules", COLUMNS, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                try {
                    RuleActions actions = new RuleActions();
                    String scores = cursor.getString(3);
                    if (scores != null) {
                        for (String entry : scores.split(";")) {
                            String[] parts = entry.trim().split(":");
                            if (parts.length == 3) {
                                actions.scores.add(new RuleScore(Integer.parseInt(parts[0]),
                                        Integer.parseInt(parts[1]), Double.parseDouble(parts[2])));
                            }
                        }
                    }
                    actions.stop = cursor.getInt(4) != 0;
                    rules.add(new MalwareRule(cursor.getString(0), cursor.getInt(1),
                            new RuleExpression(cursor.getString(2)), actions, cursor.getString(5),
                            cursor.getString(6), cursor.getString(7)));
                } catch (Exception e) {
                    FileLogger.logErrorWithThrowable("Skipping rule " + cursor.getString(0), e);
                }
            }
        } finally {
            cursor.close();
        }
        return rules;
    }
}

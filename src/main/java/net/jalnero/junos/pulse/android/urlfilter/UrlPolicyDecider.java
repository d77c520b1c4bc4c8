package net.jalnero.junos.pulse.android.urlfilter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.http.CategoryRequest;
import net.jalnero.junos.pulse.android.http.HttpMethod;
import net.jalnero.junos.pulse.android.util.EncryptedPreferences;
import net.jalnero.junos.pulse.android.util.FileLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides from the policy that UrlPolicyLoader stored in the "urlPolicy" preferences: the admin
 * allow and block lists first, then the user's, then the url's categories from the gateway's
 * category service ({"categories":[ids]}): a category of the policy takes the category action,
 * no category the uncategorized action, any other the default action. Actions are the
 * UrlLogOpenHelper codes; each decision is logged in urlLog.db.
 */
final class UrlPolicyDecider implements UrlBlockDecider {

    private final Context context;

    private List adminWhiteList = new ArrayList();
    private List adminBlackList = new ArrayList();
    private List whiteList = new ArrayList();
    private List blackList = new ArrayList();
    private List categoryRules = new ArrayList();
    private int categoryAction;
    private int defaultAction;
    private int uncategorizedAction;

    private int msgId = 0;

    UrlPolicyDecider(Context context) {
        this.context = context;
        reset();
    }

    private static List readList(SharedPreferences prefs, String name) {
        List list = new ArrayList();
        for (int i = 0; i < prefs.getInt(name + ".size", 0); i++) {
            list.add(prefs.getString(name + "URL[" + i + "]", ""));
        }
        return list;
    }

    /** Reloads the stored policy. */
    @Override
    public synchronized void reset() {
        SharedPreferences prefs = new EncryptedPreferences(context,
                context.getSharedPreferences("urlPolicy", 0));
        adminWhiteList = readList(prefs, "adminWhiteList");
        adminBlackList = readList(prefs, "adminBlackList");
        whiteList = readList(prefs, "whiteList");
        blackList = readList(prefs, "blackList");
        categoryRules = new ArrayList();
        for (int i = 0; i < prefs.getInt("catRules.size", 0); i++) {
            categoryRules.add(Integer.valueOf(prefs.getInt("categoryId[" + i + "]", 0)));
        }
        categoryAction = prefs.getInt("catAction", 0);
        defaultAction = prefs.getInt("defaultAction", 0);
        uncategorizedAction = prefs.getInt("uncat", 0);
    }

    private static Uri toUri(String url) {
        return Uri.parse(url.contains("://") ? url : "http://" + url);
    }

    /** A rule names a host (its subdomains included) and, optionally, a path prefix. */
    private static boolean matches(String url, String rule) {
        Uri target = toUri(url);
        Uri pattern = toUri(rule);
        if (target.getHost() == null || pattern.getHost() == null) {
            return false;
        }
        String host = target.getHost().toLowerCase();
        String ruleHost = pattern.getHost().toLowerCase();
        if (!host.equals(ruleHost) && !host.endsWith("." + ruleHost)) {
            return false;
        }
        String path = pattern.getPath();
        return TextUtils.isEmpty(path) || path.equals("/")
                || String.valueOf(target.getPath()).startsWith(path);
    }

    private static boolean listed(List rules, String url) {
        for (int i = 0; i < rules.size(); i++) {
            if (matches(url, (String) rules.get(i))) {
                return true;
            }
        }
        return false;
    }

    /** The action the lists give, or -1 when no list names the url. */
    private synchronized int listAction(String url) {
        if (listed(adminWhiteList, url)) {
            return UrlLogOpenHelper.ACTION_ALLOW;
        } else if (listed(adminBlackList, url)) {
            return UrlLogOpenHelper.ACTION_BLOCK;
        } else if (listed(whiteList, url)) {
            return UrlLogOpenHelper.ACTION_ALLOW;
        } else if (listed(blackList, url)) {
            return UrlLogOpenHelper.ACTION_BLOCK;
        }
        return -1;
    }

    private synchronized int categoryAction(JSONArray categories) throws Exception {
        if (categories.length() == 0) {
            return uncategorizedAction;
        }
        for (int i = 0; i < categories.length(); i++) {
            if (categoryRules.contains(Integer.valueOf(categories.getInt(i)))) {
                return categoryAction;
            }
        }
        return defaultAction;
    }

    @Override
    public Boolean isBlocked(String url) {
        int action = listAction(url);
        String categories = null;
        if (action < 0) {
            try {
                CategoryRequest request = new CategoryRequest(url, ++msgId, context);
                request.sendRequest(HttpMethod.GET);
                if (request.getStatusCode() != 200 || request.getResponseBody() == null) {
                    return null;
                }
                JSONArray found = new JSONObject(request.getResponseBody()).getJSONArray("categories");
                categories = found.toString();
                action = categoryAction(found);
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("Category look-up failed for " + url, e);
                return null;
            }
        }
        log(url, action, categories);
        return Boolean.valueOf(action == UrlLogOpenHelper.ACTION_BLOCK);
    }

    private void log(String url, int action, String categories) {
        SQLiteDatabase db = UrlLogOpenHelper.openWritableDatabase(context);
        if (db == null) {
            return;
        }
        ContentValues row = new ContentValues();
        row.put("urlName", url);
        row.put("actionCode", Integer.valueOf(action));
        row.put("categories", categories);
        row.put("time", Long.valueOf(System.currentTimeMillis()));
        db.insert("urlHistory", null, row);
        db.close();
    }
}

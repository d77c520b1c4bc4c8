package net.jalnero.junos.pulse.android.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.mdm.MdmPolicyParser;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyManager;
import net.jalnero.junos.pulse.android.scan2.RuleDatabase;
import net.jalnero.junos.pulse.android.scan2.VirusDatabaseHelper;
import net.jalnero.junos.pulse.android.urlfilter.UrlPolicyLoader;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PolicySettings;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * One request to the management server (the SOAP end point in the preferences), run on its own
 * thread. The request carries the operation code, the device information header and the given
 * parameters; the outcome goes to the handler as a message whose "what" is the operation code and
 * whose data holds "error", "result" and "faultcode" (0 where the server gave none). Policies that
 * a reply carries (the MDM profile, the URL filter policy) are applied before it is reported, and
 * so are an auto-registration's outcome and a fault that gives the licence's status.
 */
public class SoapClient implements Runnable {

    private static final Pattern FAULT_CODE = Pattern.compile("<faultcode>\\s*(\\d+)\\s*</faultcode>");
    private static final Pattern FAULT_STRING = Pattern.compile("<faultstring>(.*?)</faultstring>", Pattern.DOTALL);
    private static final Pattern RESULT = Pattern.compile("<result>(.*?)</result>", Pattern.DOTALL);

    private final Context context;
    private final Handler handler;
    private final int action;
    private final Bundle params;
    private volatile boolean cancelled = false;

    public SoapClient(Context context, int action) {
        this(context, null, action, null);
    }

    public SoapClient(Context context, Handler handler, int action, Bundle params) {
        this.context = context;
        this.handler = handler;
        this.action = action;
        this.params = params;
    }

    /** The outcome is still reported, marked "canceled". */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Bundle data = new Bundle();
        try {
            String response = post(buildRequest());
            if (action == 6) {
                applyAutoRegistration(response);
            }
            Matcher fault = FAULT_CODE.matcher(response);
            if (fault.find()) {
                int code = Integer.parseInt(fault.group(1));
                data.putBoolean("error", true);
                data.putInt("faultcode", code);
                Matcher text = FAULT_STRING.matcher(response);
                data.putString("result", text.find() ? text.group(1).trim() : "");
                if (code == 4 || code == 5 || code == 131) {
                    // a licence status (4 and 5 ask for a registration, 131 an expired licence)
                    DeviceUtils.resetAppState(code, context);
                }
            } else {
                Matcher result = RESULT.matcher(response);
                data.putBoolean("error", false);
                data.putString("result", result.find() ? result.group(1).trim() : "");
                // the settings first: they license what the policies then turn on
                applyReply(data.getString("result"));
                applyPolicies(data.getString("result"));
            }
        } catch (Exception e) {
            FileLogger.logErrorWithThrowable("SOAP request " + action + " failed", e);
            data.putBoolean("error", true);
            data.putString("result", String.valueOf(e.getMessage()));
        }
        data.putBoolean("canceled", cancelled);
        if (handler != null) {
            Message msg = handler.obtainMessage(action);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /** The named element of the reply, from its start tag to its end tag, or null. */
    private static String element(String reply, String name) {
        int start = reply.indexOf("<" + name);
        int end = reply.indexOf("</" + name + ">");
        return start >= 0 && end > start ? reply.substring(start, end + name.length() + 3) : null;
    }

    /** A reply that carries the device's policies applies them: the MDM profile and the URL filter policy. */
    final void applyPolicies(String reply) {
        String mdmProfile = element(reply, "mdmProfile");
        if (mdmProfile != null) {
            MdmPolicyParser parser = new MdmPolicyParser();
            parser.setListener(new WifiPolicyManager());
            parser.parsePolicy(context, mdmProfile);
            PreferenceStore.markHaveDeviceProfile();
        }
        String urlPolicy = element(reply, "urlPolicy");
        if (urlPolicy != null) {
            UrlPolicyLoader.applyUrlPolicy(context, new StringReader(urlPolicy));
        }
    }

    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
    private static final Pattern RULE = Pattern.compile("<rule ([^>]*)>([^<]*)</rule>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** The text of the named element, its XML entities decoded, or null. */
    private static String text(String reply, String name) {
        String element = element(reply, name);
        if (element == null) {
            return null;
        }
        return unescape(element.substring(element.indexOf('>') + 1, element.length() - name.length() - 3));
    }

    /** The text with its XML entities decoded, &amp;amp; last so that an escaped entity stays text. */
    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * What else a reply carries lands where the app reads it: the device's settings (one element
     * per field of PolicySettings) and the licence they give, the restore file, the signature file
     * with its rules, version and update date, and the app update's address.
     */
    final void applyReply(String reply) throws Exception {
        String settings = element(reply, "settings");
        if (settings != null) {
            PolicySettings policy = new PolicySettings();
            for (Matcher field = FIELD.matcher(settings); field.find(); ) {
                setField(policy, field.group(1), field.group(2).trim());
            }
            policy.applySettings(context);
            DeviceUtils.checkLicense(context);
        }
        String restore = text(reply, "restoreFile");
        if (restore != null) {
            DeviceUtils.writeFileText(context, DeviceUtils.RESTORE_FILE, restore);
        }
        String signatures = text(reply, "signatures");
        if (signatures != null) {
            DeviceUtils.writeFileText(context, DeviceUtils.FILE_DB_DUMP, signatures);
            storeRules(reply);
            String version = text(reply, "signatureVersion");
            if (version != null) {
                PreferenceStore.setVgDbVersion(version);
            }
            PreferenceStore.setLastUpdateDate(System.currentTimeMillis());
            PreferenceStore.markHaveVirusSignatures();
        }
        String appUpdateUrl = text(reply, "appUpdateUrl");
        if (appUpdateUrl != null) {
            PreferenceStore.setAppUpdateUrl(appUpdateUrl);
        }
    }

    /**
     * The auto-registration's outcome, in a result or a fault: its state, its message, the time of
     * its next try (ms since 1970) and the web registration page, each where the reply names it.
     */
    private static void applyAutoRegistration(String reply) {
        String state = text(reply, "autoRegistrationState");
        if (state != null) {
            PreferenceStore.setAutoRegistrationState(Integer.parseInt(state.trim()));
        }
        String message = text(reply, "autoRegistrationMessage");
        if (message != null) {
            PreferenceStore.setAutoRegistrationMessage(message);
        }
        String retry = text(reply, "autoRegistrationRetry");
        if (retry != null) {
            PreferenceStore.setAutoRegistrationRetry(Long.parseLong(retry.trim()));
        }
        String page = text(reply, "webRegistrationUrl");
        if (page != null) {
            PreferenceStore.setWebRegistrationUrl(page);
        }
    }

    private static void setField(PolicySettings policy, String name, String value) {
        try {
            Field field = PolicySettings.class.getField(name);
            Class<?> type = field.getType();
            if (type == boolean.class) {
                field.setBoolean(policy, Boolean.parseBoolean(value));
            } else if (type == int.class) {
                field.setInt(policy, Integer.parseInt(value));
            } else if (type == float.class) {
                field.setFloat(policy, Float.parseFloat(value));
            } else {
                field.set(policy, value);
            }
        } catch (NoSuchFieldException e) {
            FileLogger.logDebug("Setting " + name + " is not one of the device's");
        } catch (IllegalAccessException e) {
            FileLogger.logDebug("Setting " + name + " cannot be set");
        }
    }

    /** The rules that come with the signatures replace those of the same id. */
    private void storeRules(String reply) {
        synchronized (VirusDatabaseHelper.DB_LOCK) {
            SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(context);
            if (db == null) {
                return;
            }
            for (Matcher rule = RULE.matcher(reply); rule.find(); ) {
                // each attribute fills the column of its name: malwareId, type, scores, stop,
                // description, message and url
                ContentValues values = new ContentValues();
                for (Matcher attribute = ATTRIBUTE.matcher(rule.group(1)); attribute.find(); ) {
                    values.put(attribute.group(1), unescape(attribute.group(2)));
                }
                values.put("expression", unescape(rule.group(2)));
                db.replace("rules", null, values);
            }
            db.close();
        }
        RuleDatabase.loadRules(context);
    }

    final String buildRequest() {
        StringBuilder xml = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        xml.append("<request action=\"").append(action).append("\">");
        xml.append(DeviceUtils.getDeviceInfoHeader(context));
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                xml.append("<param name=\"").append(TextUtils.htmlEncode(key)).append("\">")
                        .append(TextUtils.htmlEncode(String.valueOf(value))).append("</param>");
            }
        }
        return xml.append("</request></soap:Body></soap:Envelope>").toString();
    }

    private static String post(String request) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(PreferenceStore.getIpAddress()).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        OutputStream out = conn.getOutputStream();
        out.write(request.getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        conn.disconnect();
        return body.toString("UTF-8");
    }
}

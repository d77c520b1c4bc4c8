package net.jalnero.junos.pulse.android.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.mdm.MdmPolicyParser;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyManager;
import net.jalnero.junos.pulse.android.urlfilter.UrlPolicyLoader;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * One request to the management server (the SOAP end point in the preferences), run on its own
 * thread. The request carries the operation code, the device information header and the given
 * parameters; the outcome goes to the handler as a message whose "what" is the operation code and
 * whose data holds "error", "result" and "faultcode" (0 where the server gave none). Policies that
 * a reply carries (the MDM profile, the URL filter policy) are applied before it is reported.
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
            Matcher fault = FAULT_CODE.matcher(response);
            if (fault.find()) {
                data.putBoolean("error", true);
                data.putInt("faultcode", Integer.parseInt(fault.group(1)));
                Matcher text = FAULT_STRING.matcher(response);
                data.putString("result", text.find() ? text.group(1).trim() : "");
            } else {
                Matcher result = RESULT.matcher(response);
                data.putBoolean("error", false);
                data.putString("result", result.find() ? result.group(1).trim() : "");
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
        }
        String urlPolicy = element(reply, "urlPolicy");
        if (urlPolicy != null) {
            UrlPolicyLoader.applyUrlPolicy(context, new StringReader(urlPolicy));
        }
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

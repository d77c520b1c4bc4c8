/*
 * Reads the starter page, which MobileParamsTask queues when mobile parameters are not found, to
 * learn which page the session starts on. parseStartPath takes the path from the body's onload
 * call, or failing that from the preStartFunc script. onResponse queues IndexPageTask for the full
 * index path and MobileIndexTask for every other path, first storing a launch.cgi path as the
 * start URL. A missing path or a non-200 or empty reply aborts the session.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.htmlparse.HtmlCleanerParser;
import net.jalnero.junos.pulse.android.util.AppLog;

import org.htmlcleaner.TagNode;

/**
 * 
 * Session Task that fetches the starter page for the current session.
 *
 */
public final class StarterPageTask extends SessionTask {

    private static final String SESSION_TAG4 = "Session";

    /**
     * Constructs a session task to fetch the starter page.
     *
     * @param session - the <code>Session</code> for the operation
     */
    public StarterPageTask(Session session) {
        super(session, STARTER_PATH);
    }

    /**
     * Returns null when the body has no single onload attribute, when neither source yields a
     * path, or when parsing throws.
     */
    private static String parseStartPath(String body) {
        String startPath = null;
        HtmlCleanerParser htmlParser = new HtmlCleanerParser();

        try {
            TagNode root = htmlParser.cleanHtml(body);
            if (root != null) {
                Object[] nodes = htmlParser.evaluateXPath(root, "/body/@onload");

                if ((nodes != null) && (nodes.length == 1)) {
                    String onloadText = (String) nodes[0];
                    if (onloadText != null) {
                        // try extracting start page path from onload attribute
                        Pattern p = Pattern.compile("^startFunc\\(.+, '(.+)', '.*'\\);$");
                        Matcher m = p.matcher(onloadText);
                        boolean startFuncFound = m.find();
                        if (startFuncFound) {
                            startPath = m.group(1);
                        } else {
                            // Try parsing preStartFunc() function
                            int preFuncStart = body.indexOf("preStartFunc()");
                            if (preFuncStart >= 0) {
                                int preFuncEnd = body.indexOf("}", preFuncStart);
                                if (preFuncEnd > preFuncStart) {
                                    String preFuncText = body.substring(preFuncStart, preFuncEnd+1);
                                    String key = "var redPage = ";
                                    int keyIdx = preFuncText.indexOf(key);
                                    if (keyIdx < 0) {
                                        // Look for value directly
                                        key = "'/dana/home/";
                                        keyIdx = preFuncText.indexOf(key);
                                    }
                                    // keyIdx cannot be 0 here, because the snippet starts with
                                    // preStartFunc(), so a positive index means a key was found.
                                    // From "var redPage = '/dana/home/index.cgi';" the text
                                    // between the first quote and the closing quote-semicolon is
                                    // /dana/home/index.cgi.
                                    if (keyIdx > 0) {

                                        int endIdx = preFuncText.indexOf("';", keyIdx);
                                        if (endIdx > keyIdx) {
                                            startPath = preFuncText.substring(preFuncText.indexOf('\'', keyIdx) + 1, endIdx);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        AppLog.logDebug("parseStartPathFromPage onloadText is null");
                    }
                } else {
                    AppLog.logDebug("parseStartPathFromPage onloadAttributes is null or length not 1");
                }
            }
        } catch (Exception e) {
            AppLog.logDebugWithThrowable(e.getMessage(), e);
        }
        return startPath;
    }

    /*
     * Parse the starter.cgi page for the start path and queue the matching
     * task.
     */
    @Override
    public final void onResponse(int status, byte[] data) {
        if ((status != HttpURLConnection.HTTP_OK) || (data.length == 0)) {
            session.abort(2);
        } else {
            String response_body = new String(data);

            String startPath = parseStartPath(response_body);
            if (startPath != null) {
                if (startPath.equals(INDEX_MOBILE_PATH)) {
                    session.addTask(new MobileIndexTask(session));
                } else if (startPath.equals(INDEX_PATH)) {
                    session.addTask(new IndexPageTask(session));
                } else if (startPath.indexOf("launch.cgi") >= 0) {
                    session.getSessionParameters().setStartURL(startPath);

                    // Continue with the mobile index page
                    session.addTask(new MobileIndexTask(session));
                } else {
                    // Fall back to the mobile index page
                    session.addTask(new MobileIndexTask(session));
                }
            } else {
                session.abort(2);
            }
        }
    }
}

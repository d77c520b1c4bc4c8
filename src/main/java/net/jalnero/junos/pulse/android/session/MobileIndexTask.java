/*
 * Reads the mobile index page to get the session's time values and whether web bookmarks are
 * offered, then queues the next step. That step is BookmarksTask when bookmarks are offered, or
 * IndexPageTask when the page is not found. parseSessionTimes is shared with IndexPageTask, and
 * cancel lets a caller suppress both follow-ups.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

import net.jalnero.junos.pulse.android.htmlparse.HtmlCleanerParser;
import net.jalnero.junos.pulse.android.util.AppLog;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public final class MobileIndexTask extends SessionTask {

	private static final String SESSION_TAG3 = "Session";
	private boolean cancelled;

	/*
	 * Gets the welcome page from the current session
	 */
	public MobileIndexTask(Session session) {
		super(session, INDEX_MOBILE_PATH);
		this.cancelled = false;
	}

	/**
	 * Returns the integer between "parameter = " and the next space, or 0 when the key is missing
	 * or the value is empty or not a number. For "top.DSmaxTimeout = 600 ;" it gives 600. For "=
	 * 600;" the read runs on to a later space, fails to parse and gives 0; values beyond int range
	 * also give 0.
	 */
	private static long parseLongParam(String parameter, String script) {

		String key = parameter + " = ";
		int keyIndex = script.indexOf(key, 0);
		if (keyIndex >= 0) {
			int endIndex = keyIndex + key.length();
			int valIdx = script.indexOf(' ', endIndex);
			if (valIdx > endIndex) {
				try {
					String val = script.substring(endIndex, valIdx);
					Integer value = Integer.parseInt(val);
					return value.longValue();
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Uses the first script whose first-access and max-timeout values are both positive; the time
	 * difference may be zero or absent. Returns false when no script qualifies or XPath fails,
	 * leaving the stored times unchanged.
	 */
	public static boolean parseSessionTimes(TagNode root,
			HtmlCleanerParser parser, Session session, long now) {

		boolean parsed = false;

		try {
			Object[] nodes = parser.evaluateXPath(root, "//script");
			int i = 0;
			while (i < nodes.length) {
				TagNode node = (TagNode) nodes[i];
				String script = node.getText().toString();

				if (script != null) {
					long diff = parseLongParam("top.DStimediff", script);
					long first = parseLongParam("top.DSfirstAccess", script);
					long max = parseLongParam("top.DSmaxTimeout", script);

                    if ((first > 0) && (max > 0)) { //diff can be 0
						session.getSessionParameters().setTimeDiff((int) (diff-now));
						session.getSessionParameters().setFirstAccess(first);
						session.getSessionParameters().setMaxTimeout(max);
						parsed = true;
						break;
					}
				}
				i++;
			}
		} catch (XPatherException e) {
			AppLog.logDebugWithThrowable(e.getMessage(), e);
			return false;
		}
		return parsed;

	}

	@Override
	public final void onResponse(int status, byte[] data) {
		// fetch reports a missing page as 404 with empty data, so this falls back to the full
		// index page. A cancelled task, queued by IndexPageTask, skips it so the two cannot keep
		// queuing each other.
		if (status == HttpURLConnection.HTTP_NOT_FOUND) {
			if (!this.cancelled)
				this.session.addTask(new IndexPageTask(this.session));
		} else if ((status != HttpURLConnection.HTTP_OK) || (data.length == 0)) {
			this.session.abort(2);
		} else {
			long now = System.currentTimeMillis() / 1000;
			String response_body = new String(data);
			HtmlCleanerParser parser = new HtmlCleanerParser();

			try {
				TagNode root = parser.cleanHtml(response_body);
				if (root != null) {
					// Use session start times retrieved from script.
					parseSessionTimes(root, parser, this.session, now);
					// Look for web bookmarks link in the response.
					Object[] nodes = parser
							.evaluateXPath(
									root,
									"//a[@href=\"/dana/home/webbookmarks_mobile_webkit.cgi\"][1]");
					if (nodes != null && nodes.length > 0) {
						this.session.getSessionParameters().setWebEnabled(true);
					} else {
						this.session.getSessionParameters()
								.setWebEnabled(false);
					}
				}
			} catch (Exception e) {
				AppLog.logDebugWithThrowable(e.getMessage(), e);
			}
			// Checked after the try, so if parsing threw, whatever web flag was stored before
			// decides.
			if (this.session.getSessionParameters().getWebEnabled()
					&& !this.cancelled) {
				this.session.addTask(new BookmarksTask(this.session));
			}
		}
	}

	public final void cancel() {
		this.cancelled = true;
	}
}

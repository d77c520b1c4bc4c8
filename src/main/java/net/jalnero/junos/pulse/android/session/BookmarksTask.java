/*
 * Turns the mobile web-bookmarks page into session bookmarks. A non-200 or empty reply aborts the
 * session. Otherwise the HTML is cleaned, both bookmark lists are emptied, and parseBookmarks runs
 * twice: the user list goes into custom bookmarks and the system list into role bookmarks.
 * MobileIndexTask queues this task when its page shows a web-bookmarks link.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

import net.jalnero.junos.pulse.android.htmlparse.HtmlCleanerParser;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.xplatform.SessionWebBookmark;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * 
 * Session Task that fetches the web bookmarks for the current session.
 *
 */
public final class BookmarksTask extends SessionTask {
	private static final String SESSION_TAG5 = "Session";

    /**
     * Constructs a session task to get the web bookmarks.
     *
     * @param session - the <code>Session</code> for which the operation is
     *        performed
     */
	public BookmarksTask(Session session) {
		super(session, WEBBOOKMARKS_MOBILE_PATH);
	}

	/**
	 * Adds one bookmark per anchor under the ul with the given id, keeping only anchors whose href
	 * contains launch.cgi. An XPath failure is logged and adds nothing.
	 */
	private void parseBookmarks(String tableId, HtmlCleanerParser parser,
			TagNode parent, boolean user) {
		String xpath = "//ul[@id=\"" + tableId + "\"]//a";
		Object[] nodes;

		try {
			nodes = parser.evaluateXPath(parent, xpath);
		} catch (XPatherException e) {
			AppLog.logDebugWithThrowable(e.getMessage(), e);
			return;
		}

		for (int i = 0; i < nodes.length; i++) {
			TagNode link = (TagNode) nodes[i];
			String name = link.getText().toString().trim();
			String href = link.getAttributeByName("href");
			if ((href != null) && (href.contains("launch.cgi"))
					&& (name != null)) {
				// Only the name and href are kept; the other two fields are empty strings.
				SessionWebBookmark bookmark = new SessionWebBookmark(name, "", href, "");
				if (user) {
					this.session.getSessionParameters().addCustomBookmark(
							bookmark);
				} else {
					this.session.getSessionParameters().addRoleBookmark(
							bookmark);
				}
			}
		}
	}

	/*
	 * Parse the page for the role bookmarks and store into corresponding lists
	 */
	@Override
	public final void onResponse(int status, byte[] data) {
		if ((status != HttpURLConnection.HTTP_OK) || (data.length == 0)) {
			this.session.abort(2);
		} else {
			String response_body = new String(data);
			HtmlCleanerParser parser = new HtmlCleanerParser();

			try {
				TagNode root = parser.cleanHtml(response_body);
				// The lists are cleared only after the page has parsed, so a failed parse leaves
				// earlier bookmarks in place. An exception is only logged, and fetch still removes
				// the task as usual.
				if (root != null) {
					this.session.getSessionParameters().getRoleBookmarks()
							.clear();
					this.session.getSessionParameters().getCustomBookmarks()
							.clear();

					parseBookmarks("userbmTable", parser, root, true);
					parseBookmarks("systembmTable", parser, root, false);
				}
			} catch (Exception e) {
				AppLog.logDebugWithThrowable(e.getMessage(), e);

			}
		}
	}
}

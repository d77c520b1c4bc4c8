/*
 * Reads the full index page, used when the mobile index page is not found or the starter page
 * points here. If the page has a webContentDiv, web access is turned on and the user and system
 * sections are re-read into custom and role bookmarks; otherwise web access is turned off. Session
 * times are then read from the page's scripts. If none are found, a cancelled MobileIndexTask is
 * queued to read them from the mobile page.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

import net.jalnero.junos.pulse.android.htmlparse.HtmlCleanerParser;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.xplatform.SessionWebBookmark;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public final class IndexPageTask extends SessionTask {

	private static final String SESSION_TAG2 = "Session";

	/*
	 * Gets the index page from the current session
	 */
	public IndexPageTask(Session session) {
		super(session, INDEX_PATH);
	}

	/**
	 * A link becomes a bookmark only if its href contains launch.cgi and a name is found. If the
	 * link has child tags, only the text of a leading b element counts, so a link whose first
	 * child is an img is skipped. Without child tags, its non-empty text is used.
	 */
	private void parseBookmarkSection(String tableId,
			HtmlCleanerParser parser, TagNode parent, boolean user) {

		String xpath = "//div[@id=\"" + tableId + "\"]//a";
		Object[] nodes;
		try {
			nodes = parser.evaluateXPath(parent, xpath);
		} catch (XPatherException e1) {
			AppLog.logDebugWithThrowable(e1.getMessage(), e1);
			return;
		}
		for (int i = 0; i < nodes.length; i++) {
			TagNode link = (TagNode) nodes[i];
			String href = null;
			String name = null;
			href = link.getAttributeByName("href");
			if ((href != null) && (href.contains("launch.cgi"))) {
				TagNode children[] = link.getChildTags();
				if ((children != null) && (children.length > 0)) {
					if (children[0].getName().equals("b")) {
						name = children[0].getText().toString().trim();
					}
				} else {
					if ((link.getText() != null)
							&& (link.getText().length() > 0)) {
						name = link.getText().toString().trim();
					}
				}
			}
			if ((href != null) && (name != null)) {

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
     * Retrieve the session start time from the response body. Query the mobile
     * session for the role bookmarks.
     */     
	@Override
	public final void onResponse(int status, byte[] data) {
        if ((status != HttpURLConnection.HTTP_OK) || (data.length == 0)) {
            this.session.abort(2);
        } else {
        	// Seconds since the epoch, handed to parseSessionTimes, which subtracts it from the
        	// script's time difference before storing it.
        	long now = System.currentTimeMillis() / 1000;
			String response_body = new String(data);
			HtmlCleanerParser parser = new HtmlCleanerParser();

			try {
                TagNode root = parser.cleanHtml(response_body);
                if (root != null) {
                    //Look for web bookmarks div in the response.
                    Object[] nodes = parser.evaluateXPath(root, "//div[@id=\"webContentDiv\"]");
                    if (nodes != null && nodes.length > 0) {
                        this.session.getSessionParameters().setWebEnabled(true);
						this.session.getSessionParameters().getRoleBookmarks()
								.clear();
						this.session.getSessionParameters().getCustomBookmarks()
								.clear();
						parseBookmarkSection("webUserDiv", parser, root, true);
						parseBookmarkSection("webSystemDiv", parser, root, false);
					} else {
						this.session.getSessionParameters()
								.setWebEnabled(false);
					}

					// Attempt to retrieve session times
					if (!MobileIndexTask.parseSessionTimes(root, parser,
							this.session, now)) {
						MobileIndexTask sessionTask = new MobileIndexTask(
								this.session);
						this.session.addTask(sessionTask);
						// Cancelling before it runs stops that task from queuing an IndexPageTask
						// on a 404, which would lead back here, or a BookmarksTask. It then only
						// reads the times and the web flag.
						sessionTask.cancel();
					}

				}
            } catch (Exception e) {
            	AppLog.logDebugWithThrowable(e.getMessage(), e);                
            }
        }
	}
}

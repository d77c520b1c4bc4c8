/*
 * Implements HtmlParser with an HtmlCleaner set to drop comments. Raw HTML is cleaned into a
 * TagNode tree and XPath is evaluated against it. Attributes are read from a node or from the
 * first element of a result array, and each value read is logged.
 */
package net.jalnero.junos.pulse.android.htmlparse;

import java.io.IOException;

import net.jalnero.junos.pulse.android.util.FileLogger;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public final class HtmlCleanerParser implements HtmlParser {


	private HtmlCleaner cleaner = null;
	private CleanerProperties props;

	public HtmlCleanerParser() {
		cleaner = new HtmlCleaner();
		props = cleaner.getProperties();
		props.setOmitComments(true);
	}

	private static boolean hasNode(TagNode node) {
		return node != null;
	}

	@Override
	public String getNodeAttribute(Object[] nodes, String attrName) {
		// Callers check hasNodes first; an empty array makes this index throw.
		TagNode tn = (TagNode) nodes[0];
		String attrVal = null;
		if (hasNode(tn)) {
			attrVal = tn.getAttributeByName(attrName);
			FileLogger.logInfo2(attrVal);
		}
		return attrVal;
	}

	@Override
	public synchronized TagNode cleanHtml(String htmlData) throws IOException {
		return cleaner.clean(htmlData);
	}

	@Override
	public boolean hasNodes(Object[] nodes) {
		return nodes.length > 0;
	}

	@Override
	public Object[] evaluateXPath(TagNode tn, String xPath)
			throws XPatherException {
		// A null node or empty expression returns an empty array without evaluating, which
		// hasNodes then reports as false.
		if (tn != null && xPath.length() > 0) {
			Object[] inputNodes = tn.evaluateXPath(xPath);
			return inputNodes;
		} else
			return new Object[0];

	}

	@Override
	public String getAttribute(TagNode tn, String attrName) {
		String attrVal = null;
		if (hasNode(tn)) {
			attrVal = tn.getAttributeByName(attrName);

			FileLogger.logInfo2(attrVal);
		}
		return attrVal;
	}






}

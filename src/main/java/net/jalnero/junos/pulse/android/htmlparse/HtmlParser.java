/*
 * Declares the parsing steps callers use: cleaning HTML into a TagNode tree, running XPath over
 * it, testing results for emptiness and reading attributes.
 */
package net.jalnero.junos.pulse.android.htmlparse;

import java.io.IOException;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public interface HtmlParser {
	public TagNode cleanHtml(String htmlData)throws IOException;
	
	public boolean hasNodes(Object[] nodes);
	public String getNodeAttribute(Object[] nodes, String attrName);

	public Object[] evaluateXPath(TagNode tn, String xPath) throws XPatherException;
	public String getAttribute(TagNode tn, String attrName);
	

}

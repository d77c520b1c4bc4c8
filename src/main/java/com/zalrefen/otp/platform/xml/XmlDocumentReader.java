/*
 * Parses XML bytes into a DOM document and answers tag-name queries against it. parse must succeed
 * first, and until then lookup, getElementText and getFirstAttribute return null. The encoding
 * starts as UTF-8 or the constructor's value, and each parse replaces it with the one declared in
 * the prolog, when there is one, before handing it to the parser. listEntries flattens subtrees
 * into HeaderEntry records whose path is the dot-joined names of the enclosing elements, and it
 * can skip elements whose names end in "MAC".
 */
package com.zalrefen.otp.platform.xml;

import com.norvarix.client.TokenSession;
import com.b.c.exception.InputException;
import com.b.c.exception.VersionException;
import com.zalrefen.store.TokenInfoSource;
import com.b.c.session.EntryStore;
import com.b.c.session.HeaderEntry;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XmlDocumentReader implements TokenSession, TokenInfoSource, EntryStore {

    /**
     * Replaced only when a parse succeeds; a failed parse leaves the previous document in place.
     */
    protected Document document = null;
    protected String encoding = "UTF-8";

    public XmlDocumentReader() {
    }

    /**
     * A null or empty name keeps UTF-8.
     */
    public XmlDocumentReader(String encoding) {
        if (encoding != null && !encoding.equals("")) {
            this.encoding = encoding;
        }
    }

    /**
     * Walks elements depth first. An element whose only child is a text node becomes one
     * HeaderEntry holding its ancestors' path, its own name and the text. Any other element
     * extends the path with its name and recurses into every child, and non-element children are
     * dropped there. Example: path "" at <a><b>x</b></a> gives one entry ("a", "b", "x").
     */
    private void collectLeafValues(String path, Node node, boolean includeMac, Vector result) throws InputException {
        if (path == null || node == null) {
            throw new InputException();
        }

        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        String nodeName = node.getNodeName();
        // The MAC filter prunes the whole subtree of a matching element, not just its own text.
        if (nodeName.endsWith("MAC") && !includeMac) {
            return;
        }

        NodeList children = node.getChildNodes();
        int childCount = children.getLength();
        Node firstChild = (Node) children.item(0);

        // The count is tested first, so for an element with no children the null first child is
        // never dereferenced and no entry is produced.
        if (childCount == 1 && firstChild.getNodeType() == Node.TEXT_NODE) {
            String value = firstChild.getNodeValue();
            try {
                // The text is encoded and decoded in the same charset, and an unsupported charset
                // name leaves it unchanged.
                byte[] bytes = value.getBytes(this.encoding);
                value = new String(bytes, this.encoding);
            } catch (UnsupportedEncodingException ex) {
            }
            result.add(new HeaderEntry(path, node.getNodeName(), value));
            return;
        }

        String childPath;
        if (path.length() > 0) {
            childPath = path + "." + node.getNodeName();
        } else {
            childPath = node.getNodeName();
        }

        for (int i = 0; i < childCount; i++) {
            collectLeafValues(childPath, (Node) children.item(i), includeMac, result);
        }
    }

    /**
     * The index is zero-based in document order; a negative or out-of-range index, or the absence
     * of a document, gives null.
     */
    private Element findElement(String name, int index) {
        if (this.document == null || index < 0) {
            return null;
        }

        NodeList nodes = this.document.getElementsByTagName(name);
        if (nodes != null && index < nodes.getLength()) {
            return (Element) nodes.item(index);
        }
        return null;
    }

    // Reads the encoding declared in the XML prolog, if any.
    private void detectEncoding(byte[] data) {
        if (data == null) {
            return;
        }

        // Only the first 128 bytes are searched, and they are decoded with the platform default
        // charset.
        String header = new String(data, 0, Math.min(data.length, 128));
        int encodingIndex = header.indexOf("encoding=");
        if (encodingIndex < 0) {
            return;
        }

        // Skips the 9 characters of "encoding=" and the opening quote, then reads up to the next
        // matching quote. Example: encoding="ISO-8859-1" sets ISO-8859-1, and single quotes work
        // the same way.
        encodingIndex = encodingIndex + 9 + 1;
        String remainder = header.substring(encodingIndex);
        char quoteChar = header.substring(encodingIndex - 1, encodingIndex).charAt(0);
        int endIndex = remainder.indexOf(quoteChar);
        this.encoding = remainder.substring(0, endIndex);
    }

    @Override
    public final String getEncoding() {
        return this.encoding;
    }

    @Override
    public final String getFirstAttribute(String tagName) {
        String digest = null;
        if (this.document == null) {
            return digest;
        }

        Element element = findElement(tagName, 0);
        if (element == null) {
            return digest;
        }

        // Attribute 0 of the first element with this tag is returned; which attribute that is
        // depends on the DOM implementation, since a NamedNodeMap has no defined order.
        NamedNodeMap attributes = element.getAttributes();
        if (attributes != null && attributes.getLength() > 0) {
            Node attrNode = attributes.item(0);
            if (attrNode != null) {
                digest = attrNode.getNodeValue();
            }
        }

        return digest;
    }

    @Override
    public final String getElementText(String tagName, int index) {
        String result = null;
        if (this.document == null) {
            return result;
        }

        Element element = findElement(tagName, index);
        if (element == null) {
            return result;
        }

        NodeList children = element.getChildNodes();
        int count = children.getLength();
        if (count <= 0) {
            return result;
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = (Node) children.item(i);
            // Type 3 is Node.TEXT_NODE, so only direct text children are joined. CDATA sections
            // and text inside child elements are left out, and an element with only element
            // children yields an empty string.
            if (3 == child.getNodeType()) {
                buffer.append(child.getNodeValue());
            }
        }

        result = buffer.toString();
        return result;
    }

    @Override
    public final Vector listEntries(String path, String[] tags, boolean includeMac) throws InputException {
        if (tags == null) {
            throw new InputException();
        }

        int tagCount = tags.length;
        Vector entries = new Vector();

        for (int i = 0; i < tagCount; i++) {
            String tag = tags[i];
            if (tag == null) {
                continue;
            }

            NodeList nodes = this.document.getElementsByTagName(tag);
            int nodeCount = nodes.getLength();
            int length = nodes.getLength();

            if (length > 0) {
                // Without includeMac only the first element for each tag is flattened; with it
                // every element carrying the tag is. Null tags are skipped.
                if (!includeMac) {
                    Node node = (Node) nodes.item(0);
                    collectLeafValues(path, node, includeMac, entries);
                } else {
                    for (int j = 0; j < nodeCount; j++) {
                        Node node = (Node) nodes.item(j);
                        collectLeafValues(path, node, includeMac, entries);
                    }
                }
            }
        }

        return entries;
    }

    @Override
    public final void parse(byte[] data) throws InputException, VersionException {
        // detectEncoding runs before the InputSource is built, so the declared charset is the one
        // handed to the parser.
        if (data == null || data.length == 0) {
            throw new InputException();
        }

        detectEncoding(data);

        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        InputSource source = new InputSource(stream);
        source.setEncoding(this.encoding);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Keep external entities out where the parser supports it
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any failure, from factory setup through parsing, is reported as VersionException.
            this.document = builder.parse(source);
        } catch (Exception ex) {
            throw new VersionException();
        }
    }

    @Override
    public final String lookup(String tagName) {
        String value = null;
        if (this.document == null) {
            return value;
        }

        NodeList nodes = this.document.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            Node node = (Node) nodes.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NodeList children = node.getChildNodes();
                int childCount = children.getLength();
                Node firstChild = (Node) children.item(0);

                // Returns the trimmed text only when the first element with this tag has a single
                // text child; mixed or nested content gives null.
                if (childCount == 1 && firstChild.getNodeType() == Node.TEXT_NODE) {
                    value = firstChild.getNodeValue().trim();
                }
            }
        }

        return value;
    }
}

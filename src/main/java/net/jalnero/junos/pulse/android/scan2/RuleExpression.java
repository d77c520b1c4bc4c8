package net.jalnero.junos.pulse.android.scan2;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * A rule's XPath test on an app's manifest document.
 */
public final class RuleExpression {

    private final XPathExpression expression;

    RuleExpression(String xpath) throws XPathExpressionException {
        expression = XPathFactory.newInstance().newXPath().compile(xpath);
    }

    /**
     * The first node the expression selects, or for an expression that selects no nodes its
     * boolean value.
     */
    public Object selectSingleNode(Object document) throws XPathExpressionException {
        try {
            return expression.evaluate(document, XPathConstants.NODE);
        } catch (XPathExpressionException notANodeSet) {
            return evaluate(document, XPathConstants.BOOLEAN);
        }
    }

    private Object evaluate(Object document, QName type) throws XPathExpressionException {
        return expression.evaluate(document, type);
    }
}

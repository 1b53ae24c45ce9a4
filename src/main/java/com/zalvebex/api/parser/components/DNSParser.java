/*
 * Reads each /xml/dns/d element's name and value attributes and adds the pair to the builder as a
 * DNS entry, in document order. Elements lacking either attribute are skipped.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the /xml/dns/d tags
 */

public class DNSParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + DNSParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public DNSParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // Matches only d elements under dns directly beneath the root xml element.
        xPathExpression = mXPath.compile("/xml/dns/d");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList dnsNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < dnsNodes.getLength(); i++) {
                Node dnsNode = dnsNodes.item(i);
                // Example: <d name="a" value="b"/> adds the entry a to b.
                HashMap<String, String> attrs = getAttributes(dnsNode);
                String name = attrs.get("name");
                String value = attrs.get("value");

                // Either attribute missing or empty skips the element without logging.
                if (!StringUtil.isNullOrEmpty(name) && !StringUtil.isNullOrEmpty(value)) {
                    builder.addDNSEntry(name, value);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse DNSParser", e);
        }
    }
}

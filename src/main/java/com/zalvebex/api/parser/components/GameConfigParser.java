/*
 * Reads every v element under /xml/game_config and hands each one that has a key to the
 * ResponseBuilder as a game config value, keyed by its k attribute. The XPath is compiled once in
 * compileExpressions and kept in a field that parse evaluates against each response Document. An
 * XPath failure is logged and adds nothing.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the /xml/game_config/v tags, e.g. &lt;v k="level_cap"&gt;50&lt;/v&gt;
 */

public class GameConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + GameConfigParser.class.getSimpleName();
    /**
     * Set by compileExpressions; parse relies on that having run first.
     */
    private XPathExpression xPathExpression;

    public GameConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/game_config/v");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // NODESET returns all matches in document order, so a key that appears twice is passed
            // to the builder twice, earlier one first.
            NodeList valueNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < valueNodes.getLength(); i++) {
                Node valueNode = valueNodes.item(i);
                // A missing k gives null from the attribute map, and k="" gives an empty string;
                // the check below rejects both.
                String key = getAttributes(valueNode).get("k");
                // The text is kept as sent; a v without a key is skipped.
                if (!StringUtil.isNullOrEmpty(key)) {
                    builder.addGameConfigValue(key, valueNode.getTextContent());
                }
            }
        } catch (XPathExpressionException e) {
            // Only XPath evaluation errors are caught here, and FuseLog.e writes the message only
            // once internal logging is on.
            FuseLog.e(TAG, "Could not parse GameConfigParser", e);
        }
    }
}

/*
 * Turns each message element under /xml/messages into a Message and adds it to the ResponseBuilder
 * in document order. The values of a message come from getChildValues on its element, and
 * Message.createFromValues decides whether they form a message. The expression is compiled once by
 * compileExpressions and reused by every parse call; an XPath error is logged and adds no
 * messages.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.Message;
import com.zalvebex.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parses the /xml/messages/message tags; each message's child elements are its values
 */

public class MessagesParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + MessagesParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public MessagesParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/messages/message");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList messageNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < messageNodes.getLength(); i++) {
                // Each message element is converted on its own, so one rejected message does not
                // stop the ones after it.
                Message message = Message.createFromValues(getChildValues(messageNodes.item(i)));
                // createFromValues gives null for a message missing its id or a text; it is skipped.
                if (message != null) {
                    builder.addMessage(message);
                }
            }
        } catch (XPathExpressionException e) {
            // Goes through FuseLog.e, which stays silent unless internal logging has been turned
            // on.
            FuseLog.e(TAG, "Could not parse MessagesParser", e);
        }
    }
}

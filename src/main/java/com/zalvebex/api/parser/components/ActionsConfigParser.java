/*
 * Reads /xml/actions: a comma-separated rta attribute becomes an int array on the builder, and
 * each element child becomes an action id with an enabled flag. A missing actions element leaves
 * the builder untouched.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the /xml/actions tag
 */

public class ActionsConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + ActionsConfigParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public ActionsConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/actions");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // NODE returns only the first /xml/actions match, or null when there is none.
            Node actionsNode = (Node) xPathExpression.evaluate(document, XPathConstants.NODE);
            if (actionsNode == null) {
                return;
            }

            // Parse the RTA actions
            String rtaActions = getAttributes(actionsNode).get("rta");
            if (rtaActions != null) {
                // Example: rta="3,7" gives [3, 7]. Each piece must be a bare integer, since
                // parseInt does not trim, so "3, 7" throws; the NumberFormatException leaves parse
                // and is logged by ResponseParser's component loop.
                String[] rtaActionIdTexts = rtaActions.split(",");
                int[] rtaActionIds = new int[rtaActionIdTexts.length];

                for (int i = 0; i < rtaActionIdTexts.length; i++) {
                    rtaActionIds[i] = Integer.parseInt(rtaActionIdTexts[i]);
                }

                // RTA ids are set before the action loop, so they survive a failure among the
                // actions below.
                builder.setRTAActions(rtaActionIds);
            }


            // Parse each action
            NodeList actionNodes = actionsNode.getChildNodes();
            for (int i = 0; i < actionNodes.getLength(); i++) {
                Node actionNode = actionNodes.item(i);
                // Skips the whitespace text nodes between action elements.
                if (actionNode.getNodeType() == Node.ELEMENT_NODE) {
                    HashMap<String, String> attrs = getAttributes(actionNode);

                    // Each action element is expected to carry both enabled and id; a missing one
                    // throws out of parse and stops the remaining actions. Only enabled="1" counts
                    // as enabled.
                    boolean enabled = attrs.get("enabled").equals("1");
                    int id = Integer.parseInt(attrs.get("id"));
                    builder.addAction(id, enabled);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse ActionsConfigParser", e);
        }
    }
}

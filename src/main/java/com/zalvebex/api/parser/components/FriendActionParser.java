/*
 * Collects per-friend action errors from /xml/friend_action elements: each element's error
 * attribute is mapped to a FuseError, and only failures are passed to the builder along with the
 * element's fuse_id and action_id.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.HashMapCaster;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FriendActionParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + FriendActionParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public FriendActionParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // Matches only friend_action elements directly under the root xml element.
        xPathExpression = mXPath.compile("/xml/friend_action");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList friendActionNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < friendActionNodes.getLength(); i++) {
                Node friendActionNode = friendActionNodes.item(i);
                HashMap<String, String> actionAttributes = getAttributes(friendActionNode);

                // Parse error; a missing or non-numeric one reads as none
                FuseError error = FuseError.fromValue(new HashMapCaster(actionAttributes).getInt("error"));

                // Keep only error instances
                if (error != FuseError.NONE) {
                    // These ids are passed on as found; an absent attribute arrives at the builder
                    // as null.
                    String fuseId = actionAttributes.get("fuse_id");
                    String actionId = actionAttributes.get("action_id");

                    builder.addFriendActionError(fuseId, actionId, error);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse FriendActionParser", e);
        }
    }
}

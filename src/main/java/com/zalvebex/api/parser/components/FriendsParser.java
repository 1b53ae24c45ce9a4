/*
 * Reads the friends element of an answer into the ResponseBuilder. A nonzero error attribute
 * records a GET_FRIENDS_LIST error and skips the list. Otherwise each friend child becomes a
 * Player built from its attributes. parse uses the expressions made in compileExpressions, so that
 * must have run first. An XPath failure is logged and leaves in the builder whatever had already
 * been added.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.login.AccountType;
import com.zalvebex.player.Player;
import com.zalvebex.util.HashMapCaster;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the &lt;friends&gt; tag: an error for GET_FRIENDS_LIST, or the friends list as Players
 */

public class FriendsParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + FriendsParser.class.getSimpleName();
    /**
     * Both expressions are null until compileExpressions runs.
     */
    private XPathExpression xPathExpression;
    private XPathExpression friendXPathExpression;

    public FriendsParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // An absolute path, so only a friends element directly under the root xml element is
        // found.
        xPathExpression = mXPath.compile("/xml/friends");
        // Relative path, evaluated against the friends node.
        friendXPathExpression = mXPath.compile("friend");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            Node friendsNode = (Node) xPathExpression.evaluate(document, XPathConstants.NODE);
            // With no friends element nothing is added, and Response.friends stays null.
            if (friendsNode == null) {
                return;
            }

            // A missing error attribute defaults to 0, meaning no error. For example, error="5"
            // records FuseError.fromValue(5) for GET_FRIENDS_LIST and adds no list.
            int error = new HashMapCaster(getAttributes(friendsNode)).getInt("error", 0);
            if (error != 0) {
                builder.addError(ActionType.GET_FRIENDS_LIST, FuseError.fromValue(error));
                return;
            }

            // An answer with a friends tag but no friends still counts as a (empty) list.
            builder.setHasFriendsList();
            // Only direct friend children of the friends element are matched.
            NodeList friendNodes = (NodeList) friendXPathExpression.evaluate(friendsNode, XPathConstants.NODESET);
            for (int i = 0; i < friendNodes.getLength(); i++) {
                HashMapCaster friend = new HashMapCaster(getAttributes(friendNodes.item(i)));
                // Missing string attributes become "". pending is true only for the exact string
                // "1", so "true" or "yes" count as false.
                builder.addFriend(new Player(
                        orEmpty(friend.get("fuse_id")),
                        orEmpty(friend.get("alias")),
                        AccountType.fromValue(friend.getInt("type")),
                        orEmpty(friend.get("account_id")),
                        friend.getInt("level"),
                        "1".equals(friend.get("pending"))));
            }
        } catch (XPathExpressionException e) {
            // A failure partway through leaves the friends added before it in the builder.
            FuseLog.e(TAG, "Could not parse FriendsParser", e);
        }
    }

    @NonNull
    private static String orEmpty(@Nullable String value) {
        return value == null ? "" : value;
    }
}

/*
 * Builds the Reward of each ad zone from the reward elements under /xml/zones/zone. Each Reward
 * joins the reward element's attributes (item, item_id, amount) with values from its child
 * elements (the preroll and postroll messages and scripts). Each is passed to setZoneReward under
 * the id of its parent zone, in document order, so a zone with two reward elements has both passed
 * on. Messages are trimmed of surrounding whitespace; scripts are not.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.Reward;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.HashMapCaster;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the /xml/zones/zone/reward tags into the Reward of their zone
 */

public class RewardParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + RewardParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public RewardParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/zones/zone/reward");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList rewardNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < rewardNodes.getLength(); i++) {
                Node rewardNode = rewardNodes.item(i);
                // The zone id is read as AdZone.createFromValues reads it, so the two match.
                int zoneId = new HashMapCaster(getAttributes(rewardNode.getParentNode())).getInt("id");
                HashMapCaster attributes = new HashMapCaster(getAttributes(rewardNode));
                // Scripts marked encoded="1" come back Base64-decoded; other scripts as sent.
                HashMapCaster children = new HashMapCaster(
                        getChildValues(rewardNode, "preroll_script", "postroll_script"));

                // Trimming keeps the whitespace around the text in the XML out of the messages, so
                // "\n  Watch a video!\n" becomes "Watch a video!"; the scripts are handed over
                // untouched, as any change would alter their content.
                builder.setZoneReward(zoneId, new Reward(
                        trim(children.get("preroll")),
                        trim(children.get("postroll")),
                        children.get("preroll_script"),
                        children.get("postroll_script"),
                        attributes.get("item"),
                        attributes.getInt("item_id"),
                        attributes.getInt("amount")));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse RewardParser", e);
        }
    }

    @Nullable
    private static String trim(@Nullable String value) {
        // Null passes straight through, so a missing preroll or postroll child stays null instead
        // of throwing on trim.
        return value == null ? null : value.trim();
    }
}

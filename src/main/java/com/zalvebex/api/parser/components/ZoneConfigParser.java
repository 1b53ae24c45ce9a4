/*
 * Turns each zone element under /xml/zones into an AdZone built from that element's attributes
 * alone and adds it to the builder in document order. RewardParser and OffersParser read the same
 * id attribute from the parent of a reward or offer, and that shared id is what ties them to a
 * zone. The compiled expression is reused for every response.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parses the attributes of the /xml/zones/zone tags into AdZones. Rewards and offers inside a zone
 * are read by RewardParser and OffersParser.
 */

public class ZoneConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + ZoneConfigParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public ZoneConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/zones/zone");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList zoneNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < zoneNodes.getLength(); i++) {
                // Only the attributes are passed, so child elements such as reward and the offers
                // take no part in building the AdZone.
                builder.addAdZone(AdZone.createFromValues(getAttributes(zoneNodes.item(i))));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse ZoneConfigParser", e);
        }
    }
}

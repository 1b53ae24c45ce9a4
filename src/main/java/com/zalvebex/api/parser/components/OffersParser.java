/*
 * Collects the purchase offers attached to ad zones: first every iap_offer under /xml/zones/zone,
 * then every vg_offer, each turned into an Offer and filed under the id of its enclosing zone.
 * parse evaluates both compiled expressions and passes each node list to parseOffers with a flag
 * for the offer kind, which decides which extra attributes are read. An invalid offer is dropped
 * on its own, while an XPath error ends the whole parse; if the vg_offer evaluation fails, the iap
 * offers already added stay in the builder.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.Offer;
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

/**
 * Parses the /xml/zones/zone/iap_offer and vg_offer tags into the offers of their zone
 */

public class OffersParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + OffersParser.class.getSimpleName();
    private XPathExpression iapOfferExpression;
    private XPathExpression vgOfferExpression;

    public OffersParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        iapOfferExpression = mXPath.compile("/xml/zones/zone/iap_offer");
        vgOfferExpression = mXPath.compile("/xml/zones/zone/vg_offer");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // In-app offers are added to the builder before virtual goods offers, whatever their
            // order in the document.
            parseOffers((NodeList) iapOfferExpression.evaluate(document, XPathConstants.NODESET), true, builder);
            parseOffers((NodeList) vgOfferExpression.evaluate(document, XPathConstants.NODESET), false, builder);
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse OffersParser", e);
        }
    }

    /**
     * isIAP picks the fields: an iap offer takes product_id and currency 0, while a vg offer has
     * no product id and needs a numeric currency.
     */
    private void parseOffers(@NonNull NodeList offerNodes, boolean isIAP, @NonNull ResponseBuilder builder) {
        for (int i = 0; i < offerNodes.getLength(); i++) {
            try {
                Node offerNode = offerNodes.item(i);
                // The zone id is read as AdZone.createFromValues reads it, so the two match.
                int zoneId = new HashMapCaster(getAttributes(offerNode.getParentNode())).getInt("id");
                HashMap<String, String> values = getAttributes(offerNode);

                // The numbers are required: a missing or non-numeric one throws
                // NumberFormatException (Float.parseFloat(null) a NullPointerException), which
                // drops only this offer.
                int id = Integer.parseInt(values.get("id"));
                int contentId = Integer.parseInt(values.get("content_id"));
                float price = Float.parseFloat(values.get("price"));
                int amount = Integer.parseInt(values.get("amount"));
                String productId = isIAP ? values.get("product_id") : null;
                // Example: a vg_offer with price="2.5" and currency="abc" throws here and is
                // skipped; an iap_offer never reads currency at all.
                int currency = isIAP ? 0 : Integer.parseInt(values.get("currency"));

                // item is optional and is passed as read, possibly null.
                builder.addZoneOffer(zoneId, new Offer(id, contentId, isIAP, productId, currency,
                        price, values.get("item"), amount));
            } catch (NumberFormatException | NullPointerException e) {
                // The catch sits inside the loop, so a bad offer ends only its own iteration and
                // the loop goes on with the next one.
                FuseLog.e(TAG, "Skipped an invalid " + (isIAP ? "iap_offer" : "vg_offer"), e);
            }
        }
    }
}

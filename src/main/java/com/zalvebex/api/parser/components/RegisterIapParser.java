/*
 * Reads the server's verdict on a registered in-app purchase from the /xml/purchase element and
 * stores it in the builder as a VerificationResponse. The attributes verified, transaction_id and
 * original_transaction_id are read through a HashMapCaster over the element's attribute map.
 * Without a purchase element the builder is left untouched, and an XPath error is logged instead.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.HashMapCaster;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Parses the &lt;purchase&gt; tag, the server's verification of an in-app purchase
 */

public class RegisterIapParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + RegisterIapParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public RegisterIapParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/purchase");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // NODE returns only the first match, so any further purchase elements are ignored.
            Node purchaseNode = (Node) xPathExpression.evaluate(document, XPathConstants.NODE);
            if (purchaseNode == null) {
                return;
            }

            // A missing or non-numeric verified reads as 0.
            HashMapCaster values = new HashMapCaster(getAttributes(purchaseNode));
            // At most one verification response is set per parse, and only when the element
            // exists.
            builder.setPurchaseVerification(new VerifiedPurchase.VerificationResponse(
                    values.getInt("verified"),
                    values.get("transaction_id"),
                    values.get("original_transaction_id")));
        } catch (XPathExpressionException e) {
            // FuseLog.e writes this only when internal logging is on.
            FuseLog.e(TAG, "Could not parse RegisterIapParser", e);
        }
    }
}

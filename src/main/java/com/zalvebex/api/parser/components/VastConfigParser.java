/*
 * Reads the expiry_days attribute of /xml/vast as an integer and sets it on the builder. string()
 * turns a missing element or attribute into an empty string, and Integer.parseInt rejects that
 * along with any text that is not a whole number, so only a valid integer reaches
 * setVastExpiryDays.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

/**
 * Parses the expiry_days attribute of the &lt;vast&gt; tag, how long cached VAST content lives
 */

public class VastConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + VastConfigParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public VastConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("string(/xml/vast/@expiry_days)");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            String value = (String) xPathExpression.evaluate(document, XPathConstants.STRING);
            // A missing or non-numeric value leaves the builder's value unset.
            try {
                // Example: " 7 " is trimmed to "7" and sets 7; "7.5" and "" throw
                // NumberFormatException and are ignored. A negative value such as "-1" parses and
                // is passed on as it is.
                builder.setVastExpiryDays(Integer.parseInt(value.trim()));
            } catch (NumberFormatException ignored) {
            }
        } catch (XPathExpressionException e) {
            // Reached only on an XPath evaluation error, logged only when internal logging is on.
            FuseLog.e(TAG, "Could not parse VastConfigParser", e);
        }
    }
}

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
 * Parses the attributes of the root &lt;xml&gt; tag: t (server time spent, in seconds) and
 * fetch_delay (ms before the ad bodies are fetched).
 */

public class RootAttributesParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + RootAttributesParser.class.getSimpleName();
    private XPathExpression responseTimeExpression;
    private XPathExpression fetchDelayExpression;

    public RootAttributesParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // string() gives "" for a missing attribute, which then fails to parse and is skipped.
        responseTimeExpression = mXPath.compile("string(/xml/@t)");
        fetchDelayExpression = mXPath.compile("string(/xml/@fetch_delay)");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // t is read as a float, e.g. t="0.25" gives 0.25.
            String value = (String) responseTimeExpression.evaluate(document, XPathConstants.STRING);
            // Each value has its own try, so a bad t does not stop fetch_delay from being read.
            try {
                builder.setServerResponseTime(Float.parseFloat(value.trim()));
            } catch (NumberFormatException ignored) {
            }

            value = (String) fetchDelayExpression.evaluate(document, XPathConstants.STRING);
            try {
                // fetch_delay must be a whole number. " 500 " gives 500, but "500.0" fails and is
                // ignored.
                builder.setAutoFetchAdsDelay(Integer.parseInt(value.trim()));
            } catch (NumberFormatException ignored) {
            }
        } catch (XPathExpressionException e) {
            // Only XPath failures are logged here. Values that fail to parse are dropped silently.
            FuseLog.e(TAG, "Could not parse RootAttributesParser", e);
        }
    }
}

/*
 * Reads the text of /xml/utc_time as a whole number and gives it to the builder as the server
 * time. Evaluating with STRING gives the first matching text node, or the empty string when there
 * is none, so a missing tag ends in the same failed parse as a malformed one. The XPath is
 * compiled once and reused for every response.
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
 * Parses the &lt;utc_time&gt; tag, the server time in seconds
 */

public class UTCTimeParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + UTCTimeParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public UTCTimeParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/utc_time/text()");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            String value = (String) xPathExpression.evaluate(document, XPathConstants.STRING);
            // A missing or non-numeric time leaves the builder's default (-1).
            try {
                // trim lets a padded value such as " 42\n" parse to 42; a decimal such as "15.5"
                // still fails, because Long.parseLong accepts only whole numbers.
                builder.setServerTime(Long.parseLong(value.trim()));
            } catch (NumberFormatException ignored) {
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse UTCTimeParser", e);
        }
    }
}

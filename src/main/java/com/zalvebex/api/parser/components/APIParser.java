/*
 * Reads the welcome message and the latest version string from /xml/bootstrap/api and stores each
 * on the builder.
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
 * Parses the &lt;api&gt; tag
 */

public class APIParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + APIParser.class.getSimpleName();
    private XPathExpression welcomeMessageExpression;
    private XPathExpression latestVersionExpression;

    public APIParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // text() paired with XPathConstants.STRING yields the first matching text node, or an
        // empty string when the element is absent.
        welcomeMessageExpression = mXPath.compile("/xml/bootstrap/api/welcome/text()");
        latestVersionExpression = mXPath.compile("/xml/bootstrap/api/latest/text()");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // An empty result means the tag is missing or blank, so the builder keeps whatever it
            // already held; for example <welcome>Hi</welcome> sets "Hi".
            String value = (String) welcomeMessageExpression.evaluate(document, XPathConstants.STRING);
            if (value != null && value.length() > 0) {
                builder.setWelcomeMessage(value);
            }

            // Both evaluations share one try, so an XPath failure on the welcome message also
            // skips the version.
            value = (String) latestVersionExpression.evaluate(document, XPathConstants.STRING);
            if (value != null && value.length() > 0) {
                builder.setLatestVersion(value);
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse API", e);
        }
    }
}

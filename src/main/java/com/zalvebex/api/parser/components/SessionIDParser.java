/*
 * Copies the id attribute of /xml/session into the builder as the session id. The path is wrapped
 * in XPath's string(), so evaluation never yields a node: a missing session element or id
 * attribute gives the empty string, which parse treats as absent. compileExpressions must run
 * before parse.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

/**
 * Parses the id attribute of the &lt;session&gt; tag
 */

public class SessionIDParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + SessionIDParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public SessionIDParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // With several session elements, string() takes the id of the first one in document order.
        xPathExpression = mXPath.compile("string(/xml/session/@id)");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            String sessionID = (String) xPathExpression.evaluate(document, XPathConstants.STRING);
            // An answer without a session id leaves the builder's id unset.
            if (!StringUtil.isNullOrEmpty(sessionID)) {
                builder.setSessionID(sessionID);
            }
        } catch (XPathExpressionException e) {
            // Only evaluation errors reach here, and the builder is left as it was.
            FuseLog.e(TAG, "Could not parse SessionIDParser", e);
        }
    }
}

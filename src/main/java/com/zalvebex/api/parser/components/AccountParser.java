/*
 * Reads each /xml/account_registered element's attributes into an Account (ids, account type,
 * error code) and adds it to the builder. Elements missing either id or holding an unusable type
 * or error are skipped one by one.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.login.Account;
import com.zalvebex.login.AccountType;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses &lt;account_registered&gt; tags for account created/found successful
 */

public class AccountParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AccountParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public AccountParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // Matches only account_registered elements sitting directly under the root xml element.
        xPathExpression = mXPath.compile("/xml/account_registered");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList accountNodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < accountNodes.getLength(); i++) {
                // The try sits inside the loop, so one bad element skips only that account and the
                // loop goes on to the next.
                try {
                    Node accountNode = accountNodes.item(i);
                    HashMap<String, String> values = getAttributes(accountNode);

                    String accountID = values.get("account");
                    String fuseID = values.get("fuse_id");
                    // Integer.parseInt throws NumberFormatException on both null and non-numeric
                    // text, so a missing or malformed type or error attribute (for example
                    // type="abc") drops the account through the catch below.
                    int type = Integer.parseInt(values.get("type"));
                    int error = Integer.parseInt(values.get("error"));

                    // Both the account and fuse_id attributes must be non-empty before the account
                    // is added.
                    if (!StringUtil.isNullOrEmpty(accountID) && !StringUtil.isNullOrEmpty(fuseID)) {
                        builder.addAccount(new Account(accountID, fuseID, AccountType.fromValue(type), FuseError.fromValue(error)));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse AccountParser", e);
        }
    }
}

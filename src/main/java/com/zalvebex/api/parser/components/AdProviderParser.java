/*
 * Reads the ad_providers section: a global provider timeout and an autoload flag from its
 * attributes, then one AdAdapterConfig per p child built from that element's attributes plus a
 * name-to-id map from its ids/id children. Global settings are applied before the provider list,
 * and all XPath work shares one try.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the &lt;ad_providers&gt; tag for provider data
 */

public class AdProviderParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdProviderParser.class.getSimpleName();
    private XPathExpression xPathExpression;
    private XPathExpression idsXPathExpression;
    private XPathExpression globalTimeoutXPathExpression;
    private XPathExpression disableAutoloadXPathExpression;

    public AdProviderParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        /*
         * <ad_providers global_to="X" disable_autoload="X">
         *
         *  <p>
         *      <ids>
         *          <id name="X">Value</id>
         *      </ids>
         *  </p>
         *
         * </ad_providers>
         */

        xPathExpression = mXPath.compile("//ad_providers/p");
        // A relative path, evaluated with each p element as the context node rather than the
        // document.
        idsXPathExpression = mXPath.compile("ids/id");
        // The string() wrapper makes a missing attribute evaluate to an empty string rather than
        // fail.
        globalTimeoutXPathExpression = mXPath.compile("string(//ad_providers/@global_to)");
        disableAutoloadXPathExpression = mXPath.compile("string(//ad_providers/@disable_autoload)");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // grab the global timeout and make sure it's a parsable int
            String globalTimeout = (String) globalTimeoutXPathExpression.evaluate(document, XPathConstants.STRING);
            if (globalTimeout != null) {
                try {
                    // Example: global_to="30" sets 30; an empty or non-numeric value throws
                    // NumberFormatException, which is ignored so the builder keeps its current
                    // timeout.
                    builder.setGlobalProviderTimeout(Integer.parseInt(globalTimeout));
                } catch (NumberFormatException ignored) {
                }
            }
            // grab the disable autoload flag and set the builder
            String disableAutoLoad = (String) disableAutoloadXPathExpression.evaluate(document, XPathConstants.STRING);
            if (!StringUtil.isNullOrEmpty(disableAutoLoad)) {
                // Set only when the attribute is present and non-empty; "1" disables autoload and
                // any other value, such as "0", enables it.
                builder.setDisableAutoLoad(disableAutoLoad.equals("1"));
            }

            // //ad_providers/p matches p elements under any ad_providers element anywhere in the
            // document, not only under the root.
            NodeList configs = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < configs.getLength(); i++) {
                Node adapterConfig = configs.item(i);
                HashMap<String, String> values = getAttributes(adapterConfig);

                NodeList idNodes = (NodeList) idsXPathExpression.evaluate(adapterConfig, XPathConstants.NODESET);
                HashMap<String, String> ids = getIdMap(idNodes);

                // Any exception from createFromValues is not caught here and ends the loop,
                // leaving the remaining providers unparsed.
                builder.addAdAdapterConfig(AdAdapterConfig.createFromValues(values, ids));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse AdProviderParser", e);
        }
    }

    /**
     * Builds the ids map for one provider. An id needs a non-null attribute map, a name attribute
     * and, by StringUtil.isNullOrEmpty, a non-empty name and value; others are skipped. Example:
     * <id name="app"> abc </id> gives {app=abc}, and a repeated name keeps the last value.
     */
    private HashMap<String, String> getIdMap(NodeList idNodes) {
        HashMap<String, String> ids = new HashMap<>();
        for (int j = 0; j < idNodes.getLength(); j++) {
            // <id>
            // name = getText(name)
            // get(name) = getText(id)
            Node idNode = idNodes.item(j);
            NamedNodeMap attributes = idNode.getAttributes();
            if (attributes != null) {
                Node nameNode = attributes.getNamedItem("name");
                if (nameNode != null) {
                    String idName = nameNode.getTextContent();
                    if (!StringUtil.isNullOrEmpty(idName)) {
                        String value = idNode.getTextContent();
                        if (!StringUtil.isNullOrEmpty(value)) {
                            ids.put(idName, value.trim());
                        }
                    }
                }
            }
        }
        return ids;
    }
}

/*
 * Turns each /xml/ads/ad element into AdAdapterParameters for the builder. The ad's attributes
 * seed a value map; child elements add more values, a beacons child fills a type-to-URL map, and
 * an endcard child fills a map holding its script. script elements marked encoded="1" are
 * Base64-decoded. Ads that throw while parsing are counted and reported in one log line.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdAdapterParametersParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdAdapterParametersParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public AdAdapterParametersParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/ads/ad");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            NodeList adList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            int failedCount = 0;
            for (int i = 0; i < adList.getLength(); i++) {
                // Per-ad try: an exception from one ad, including a Base64 or createFromValues
                // failure, increments failedCount and the loop continues with the next ad.
                try {
                    Node ad = adList.item(i);
                    HashMap<String, String> values = getAttributes(ad);
                    HashMap<String, String> beacons = new HashMap<>();
                    HashMap<String, String> endcard = new HashMap<>();

                    // Name checks come before the element-type check, so beacons and endcard are
                    // matched by name; other non-element children, such as whitespace text, fall
                    // through to nothing.
                    NodeList children = ad.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);
                        String nodeName = child.getNodeName();

                        if (nodeName.equals("beacons")) {
                            NodeList beaconNodes = child.getChildNodes();

                            // handle beacons
                            for (int b = 0; b < beaconNodes.getLength(); b++) {
                                Node beacon = beaconNodes.item(b);

                                if (beacon.getNodeType() == Node.ELEMENT_NODE) {

                                    // A beacon without a type attribute is stored under a null
                                    // key, which HashMap accepts; repeated types keep the last
                                    // URL.
                                    String type = getAttributes(beacon).get("type");
                                    String url = beacon.getTextContent().trim();

                                    beacons.put(type, url);
                                }
                            }
                        } else if (nodeName.equals("endcard")) {
                            NodeList endCardChildren = child.getChildNodes();

                            // Only children named script are read; with several, the last one wins
                            // under the single "script" key.
                            for (int b = 0; b < endCardChildren.getLength(); b++) {
                                Node endCardChild = endCardChildren.item(b);

                                if (endCardChild.getNodeName().equals("script")) {
                                    // Here the text is trimmed before decoding, while the
                                    // top-level script below is decoded first and trimmed
                                    // afterwards.
                                    String nodeValue = endCardChild.getTextContent().trim();
                                    String encodedAttr = getAttributes(endCardChild).get("encoded");
                                    boolean isEncoded = encodedAttr != null &&
                                            encodedAttr.equals("1");

                                    if (isEncoded) {
                                        nodeValue = new String(android.util.Base64.decode(nodeValue, android.util.Base64.DEFAULT));
                                    }

                                    endcard.put("script", nodeValue);
                                }
                            }
                        } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                            // Any other element's full text content becomes a value under its
                            // element name, overwriting an ad attribute with the same name.
                            String nodeValue = child.getTextContent();

                            if (nodeName.equals("script")) {
                                String encodedAttr = getAttributes(child).get("encoded");
                                boolean isEncoded = encodedAttr != null &&
                                        encodedAttr.equals("1");

                                if (isEncoded) {
                                    nodeValue = new String(android.util.Base64.decode(nodeValue, android.util.Base64.DEFAULT));
                                }
                            }

                            // Trim runs after decoding, so whitespace around decoded text is
                            // removed too.
                            values.put(nodeName, nodeValue.trim());
                        }
                    }

                    builder.addAdAdapterParameters(AdAdapterParameters.createFromValues(values, beacons, endcard));
                } catch (Exception ex) {
                    ++failedCount;
                }
            }

            // One summary line rather than a log per failed ad; for example 2 failures out of 5
            // ads logs the count 2.
            if (failedCount > 0) {
                FuseLog.e(TAG, "Failed to parse " + failedCount + "<ad> elements");
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse AdAdapterParametersParser", e);
        }
    }
}

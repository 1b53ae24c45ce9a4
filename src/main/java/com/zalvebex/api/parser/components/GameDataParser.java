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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the &lt;game_data&gt; tag, e.g. &lt;d k="hp"&gt;10&lt;/d&gt; gives hp=10
 */

public class GameDataParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + GameDataParser.class.getSimpleName();
    private XPathExpression xPathExpression;
    private XPathExpression dataXPathExpression;

    public GameDataParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/game_data");
        // Relative path, evaluated against the game_data node.
        dataXPathExpression = mXPath.compile("d");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        try {
            // NODE gives only the first game_data in document order; any later game_data tag is
            // ignored.
            Node gameDataNode = (Node) xPathExpression.evaluate(document, XPathConstants.NODE);
            // With no game_data tag, setHasGameData is never called, which is how a missing block
            // differs from an empty one.
            if (gameDataNode == null) {
                return;
            }

            // Present but empty game data still gives an (empty) map.
            builder.setHasGameData();
            // The relative path reaches only direct d children of game_data; d tags nested deeper
            // are not read.
            NodeList dataNodes = (NodeList) dataXPathExpression.evaluate(gameDataNode, XPathConstants.NODESET);
            for (int i = 0; i < dataNodes.getLength(); i++) {
                Node dataNode = dataNodes.item(i);
                // Unlike GameConfigParser, an empty k (k="") is not skipped here; only a missing k
                // is.
                String key = getAttributes(dataNode).get("k");
                // A d without a k attribute has no key to store under and is skipped.
                if (key != null) {
                    builder.addGameData(key, dataNode.getTextContent());
                }
            }
        } catch (XPathExpressionException e) {
            // A failure after setHasGameData leaves the flag set, with whatever data was added
            // before it.
            FuseLog.e(TAG, "Could not parse GameDataParser", e);
        }
    }
}

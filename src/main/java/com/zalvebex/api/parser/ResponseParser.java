/*
 * Turns an XML response string into a Response. parseResponse builds a DOM Document, then passes
 * it to every registered Component together with one shared ResponseBuilder. Each component reads
 * its part of the tree with XPath and writes what it finds into that builder. Components must be
 * registered through addComponent or addComponents before parseResponse is called. A malformed
 * document throws ResponseParsingException. A component that throws is logged and skipped, so the
 * Response holds whatever the other components set.
 */
package com.zalvebex.api.parser;

import android.support.annotation.NonNull;

import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.Provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResponseParser {
    /**
     * Also used as the log tag by Component's constructor when compiling expressions fails.
     */
    private static final String TAG = ResponseParser.class.getSimpleName();

    @NonNull
    private final DocumentBuilder documentBuilder;

    @NonNull
    private final Provider<ResponseBuilder> responseBuilderProvider;

    /**
     * Kept in a HashSet, so the same component instance added twice runs only once, and components
     * run in no guaranteed order; each one must therefore read only the Document and never depend
     * on what another has put into the builder.
     */
    @NonNull
    private Set<Component> parserComponents;

    public ResponseParser(@NonNull DocumentBuilder documentBuilder,
                          @NonNull Provider<ResponseBuilder> responseBuilderProvider) {
        this.documentBuilder = documentBuilder;
        this.responseBuilderProvider = responseBuilderProvider;
        parserComponents = new HashSet<Component>();
    }

    void addComponent(@NonNull Component component) {
        parserComponents.add(component);
    }

    @NonNull
    public Response parseResponse(@NonNull String responseData) throws ResponseParsingException {
        // Wall-clock milliseconds, used only for the debug timing logs below.
        long start = new Date().getTime();
        FuseLog.v(TAG, "Parsing response");
        Document doc = null;
        // One builder per call, shared by all components; everything they set ends up in the
        // single Response created at the end.
        ResponseBuilder responseBuilder = responseBuilderProvider.get();
        try {
            doc = createDocument(responseData);
        } catch (SAXException | IOException e) {
            // Keeps the raw input on the exception so callers can log or inspect what failed to
            // parse.
            throw new ResponseParsingException(responseData, e);
        }

        // pass through each component
        for (Component component : parserComponents) {
            long componentStart = new Date().getTime();
            try {
                component.parse(doc, responseBuilder);
            } catch (Exception ex) {
                FuseLog.e(TAG, "Parser Component failed due to error: " + component.getClass().getSimpleName(), ex);
            }
            long componentDuration = new Date().getTime() - componentStart;
            FuseLog.v(TAG, " - " + component.getClass().getSimpleName() + " | " + componentDuration + "ms");
        }
        long duration = new Date().getTime() - start;

        FuseLog.d(TAG, "Parsed response in " + duration + "ms");

        // return the Response
        return responseBuilder.createResponse();
    }

    @NonNull
    Document createDocument(@NonNull String responseData) throws SAXException, IOException {
        // Encodes the string as UTF-8 bytes before parsing; the UnsupportedEncodingException
        // getBytes may throw is an IOException, so parseResponse's catch covers it.
        return documentBuilder.parse(new ByteArrayInputStream(responseData.getBytes("UTF-8")));
    }

    public void addComponents(Component[] responseParserComponents) {
        for (Component component : responseParserComponents) {
            addComponent(component);
        }
    }

    /**
     * Base for one section parser: a subclass compiles its XPath expressions once, then parse can
     * be called for each response and writes into the given builder.
     */
    public abstract static class Component {
        @NonNull
        protected final XPath mXPath;
        private final boolean mIsValid;

        /**
         * mXPath is assigned first because compileExpressions runs inside this constructor, before
         * the subclass's field initializers and constructor body; subclasses therefore declare
         * their expression fields without initializers, since an initializer would overwrite the
         * value compiled here.
         */
        public Component(XPath xPath) {
            mXPath = xPath;
            boolean isValid = true;
            try {
                compileExpressions();
            } catch (XPathExpressionException e) {
                FuseLog.e(TAG, "Could not create parser component", e);
                isValid = false;
            }
            mIsValid = isValid;
        }

        protected abstract void compileExpressions() throws XPathExpressionException;

        public abstract void parse(@NonNull Document document, @NonNull ResponseBuilder builder);

        /**
         * False when compileExpressions threw, in which case some expression fields of the
         * subclass may still be null.
         */
        public boolean isValid() {
            return mIsValid;
        }

        @NonNull
        public HashMap<String, String> getAttributes(@NonNull Node node) {
            NamedNodeMap attributes = node.getAttributes();
            HashMap<String, String> hash = new HashMap<>();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attributeNode = attributes.item(i);
                hash.put(attributeNode.getNodeName(), attributeNode.getTextContent());
            }
            return hash;
        }

        @NonNull
        public HashMap<String, String> getChildValues(@NonNull Node node) {
            HashMap<String, String> hash = new HashMap<>();
            if (node.hasChildNodes()) {
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                        String nodeValue = child.getTextContent();
                        hash.put(child.getNodeName(), nodeValue);
                    }
                }
            }
            return hash;
        }

        /**
         * Will get child node values. Will decode the values of the elements that are passed in.
         */
        @NonNull
        public HashMap<String, String> getChildValues(@NonNull Node node, String... elementToDecode) {
            HashMap<String, String> hash = new HashMap<>();
            if (node.hasChildNodes()) {
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                        String nodeValue = child.getTextContent();

                        String nodeName = child.getNodeName();

                        boolean decodableElement = false;
                        for (String s : elementToDecode) {
                            if (nodeName.equals(s)) {
                                decodableElement = true;
                                break;
                            }
                        }

                        if (decodableElement) {
                            String encodedAttr = getAttributes(child).get("encoded");
                            boolean isEncoded = encodedAttr != null &&
                                    encodedAttr.equals("1");

                            if (isEncoded) {
                                nodeValue = new String(android.util.Base64.decode(nodeValue, android.util.Base64.DEFAULT));
                            }
                        }

                        hash.put(nodeName, nodeValue);
                    }
                }
            }
            return hash;
        }
    }

    /**
     * data holds the unparsed response text that failed.
     */
    public static class ResponseParsingException extends Exception {
        public final String data;

        public ResponseParsingException(String data) {
            super("Could not parse XML Response");
            this.data = data;
        }

        public ResponseParsingException(String data, Throwable t) {
            super("Could not parse XML Response", t);
            this.data = data;
        }
    }

    public static class UnexpectedEndOfDocumentException extends Exception {
        UnexpectedEndOfDocumentException() {
            super("Unexpectedly reached end of document");
        }
    }
}

package com.zalvebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the game's Fuse server, which cannot be had here: a small working replacement on
 * 127.0.0.1 (a free port) for the example and the tests. It answers the SDK's requests (the values
 * com.zalvebex.api.API sends) in the XML its parser components read, deciding by the "a" parameter
 * (the ActionType value) only, on any path. The app's set-up
 * (zones, providers, ads, game config, messages, ...) comes from an XML file with root &lt;app&gt;;
 * "{server}" in its texts and attributes becomes this server's address. Logins get one fuse id per
 * (type, account), and friends and game data are kept per fuse id for the server's life. Every
 * purchase is answered unverified, since the stand-in cannot reach the store.
 */
public class FuseServerStandIn {
    private static final String SERVER_PLACEHOLDER = "{server}";
    private static final int ERROR_NONE = 0;
    private static final int ERROR_INVALID_REQUEST = 6;

    private final Element mSetup;
    private final List<Request> mRequests = new ArrayList<>();
    private HttpServer mServer;
    private int mPort = -1;

    private int mSessionCount;
    private int mFuseIdCount;
    /** "type:account" -> account. */
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mAccountsByFuseId = new HashMap<>();
    /** fuse id -> (friend's fuse id -> pending). A friendship is kept on both sides. */
    private final Map<String, Map<String, Boolean>> mFriends = new HashMap<>();
    /** fuse id -> key -> (k -> v). */
    private final Map<String, Map<String, Map<String, String>>> mGameData = new HashMap<>();

    /**
     * Reads the set-up at once; an unreadable one or a root other than &lt;app&gt; throws
     * IllegalArgumentException.
     */
    public FuseServerStandIn(InputStream setupXml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            mSetup = factory.newDocumentBuilder().parse(setupXml).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read the server set-up", e);
        }
        if (!"app".equals(mSetup.getTagName())) {
            throw new IllegalArgumentException("The server set-up's root must be <app>, not <" + mSetup.getTagName() + ">");
        }
    }

    /**
     * Starts listening on 127.0.0.1 at a free port (getPort). A failure to bind throws
     * UncheckedIOException.
     */
    public synchronized void start() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                FuseServerStandIn.this.handle(exchange);
            }
        });
        mServer.start();
        mPort = mServer.getAddress().getPort();
    }

    public void stop() {
        HttpServer server;
        // Stopping waits for the request being handled, and handling takes this lock.
        synchronized (this) {
            server = mServer;
            mServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The port of the last start, -1 before the first.
     */
    public synchronized int getPort() {
        return mPort;
    }

    /**
     * Every request received so far, in order.
     */
    public synchronized List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    /**
     * The requests received so far whose "a" is actionId, in order.
     */
    public synchronized List<Request> requests(int actionId) {
        List<Request> result = new ArrayList<>();
        for (Request request : mRequests) {
            if (request.action() == actionId) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * One request: its path and its parameters (query and form body together).
     */
    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }

        /**
         * The "a" parameter, or -1 when it is missing or not a number (e.g. a beacon).
         */
        public int action() {
            try {
                return Integer.parseInt(params.get("a"));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        @Override
        public String toString() {
            return "Request{" + path + " " + params + "}";
        }
    }

    private static class Account {
        final String fuseId;
        final String type;
        final String accountId;
        String alias = "";

        Account(String fuseId, String type, String accountId) {
            this.fuseId = fuseId;
            this.type = type;
            this.accountId = accountId;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.nanoTime();
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            Request request = new Request(exchange.getRequestURI().getPath(), params);

            String answer;
            synchronized (this) {
                mRequests.add(request);
                answer = answer(request, start);
            }
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "<xml/>");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---- Answers ----

    private String answer(Request request, long start) {
        StringBuilder body = new StringBuilder();
        Map<String, String> rootAttributes = new LinkedHashMap<>();
        Map<String, String> p = request.params;

        switch (request.action()) {
            case 1: // SESSION_START
                body.append("<session id=\"S-").append(++mSessionCount).append("\"/>");
                for (Element part : childElements(mSetup)) {
                    if (!part.getTagName().equals("ads")) {
                        appendSetup(body, part);
                    }
                }
                if (mSetup.hasAttribute("fetch_delay")) {
                    rootAttributes.put("fetch_delay", withServer(mSetup.getAttribute("fetch_delay")));
                }
                break;
            case 2: // SESSION_RESUME
            case 5: // GET_AD_BODIES
                appendAds(body, p.get("adapter_ids"));
                break;
            case 4: // GET_AD
                appendAds(body, p.get("adapter_ids"));
                Element zones = childElement(mSetup, "zones");
                if (zones != null) {
                    appendSetup(body, zones);
                }
                break;
            case 31: // REGISTER_IN_APP_PURCHASE
                String orderId = value(p, "order_id");
                body.append("<purchase verified=\"0\" transaction_id=\"").append(escape(orderId))
                        .append("\" original_transaction_id=\"").append(escape(orderId)).append("\"/>");
                break;
            case 39: // REGISTER_LOGIN
                login(body, p);
                break;
            case 40: // GET_FRIENDS_LIST
                friendsList(body, p);
                break;
            case 41: // ADD_FRIEND
            case 42: // REMOVE_FRIEND
            case 43: // ACCEPT_FRIEND
            case 44: // REJECT_FRIEND
                friendAction(body, request.action(), p);
                break;
            case 45: // MIGRATE_FRIENDS
                migrateFriends(body, p);
                break;
            case 48: // GET_GAME_DATA
                getGameData(body, p);
                break;
            case 49: // SET_GAME_DATA
                setGameData(p);
                break;
            case 55: // GET_SERVER_TIME
                body.append("<utc_time>").append(System.currentTimeMillis() / 1000).append("</utc_time>");
                break;
            default: // pushes and every report: acknowledged
                break;
        }

        StringBuilder xml = new StringBuilder("<xml t=\"");
        xml.append(String.format(Locale.US, "%.6f", (System.nanoTime() - start) / 1e9)).append('"');
        for (Map.Entry<String, String> attribute : rootAttributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        if (body.length() == 0) {
            return xml.append("/>").toString();
        }
        return xml.append('>').append(body).append("</xml>").toString();
    }

    /**
     * The set-up's ads for the given adapter ids (a comma list), or all of them when there are none.
     */
    private void appendAds(StringBuilder body, String adapterIds) {
        Set<String> wanted = new HashSet<>();
        if (adapterIds != null) {
            for (String id : adapterIds.split(",")) {
                if (!id.trim().isEmpty()) {
                    wanted.add(id.trim());
                }
            }
        }
        body.append("<ads>");
        Element ads = childElement(mSetup, "ads");
        if (ads != null) {
            for (Element ad : childElements(ads)) {
                if (wanted.isEmpty() || wanted.contains(ad.getAttribute("t").trim())) {
                    appendSetup(body, ad);
                }
            }
        }
        body.append("</ads>");
    }

    private void login(StringBuilder body, Map<String, String> p) {
        String type = value(p, "type");
        String accountId = accountKey(p);
        if (accountId.isEmpty()) {
            appendAccount(body, "", "", type, ERROR_INVALID_REQUEST);
            return;
        }
        Account account = mAccounts.get(type + ":" + accountId);
        if (account == null) {
            account = new Account("F-" + (++mFuseIdCount), type, accountId);
            mAccounts.put(type + ":" + accountId, account);
            mAccountsByFuseId.put(account.fuseId, account);
        }
        if (p.containsKey("alias")) {
            account.alias = p.get("alias");
        }
        appendAccount(body, account.accountId, account.fuseId, type, ERROR_NONE);
    }

    private static void appendAccount(StringBuilder body, String accountId, String fuseId, String type, int error) {
        body.append("<account_registered account=\"").append(escape(accountId))
                .append("\" fuse_id=\"").append(escape(fuseId))
                .append("\" type=\"").append(escape(type))
                .append("\" error=\"").append(error).append("\"/>");
    }

    /**
     * The account an account_id and type name; device logins (type 7) send an empty account_id and
     * are known by the device id, Google Play logins (type 8) by their token.
     */
    private static String accountKey(Map<String, String> p) {
        String accountId = value(p, "account_id");
        if (accountId.isEmpty() && "7".equals(value(p, "type"))) {
            return value(p, "device_id");
        }
        if (accountId.isEmpty() && "8".equals(value(p, "type"))) {
            return value(p, "token");
        }
        return accountId;
    }

    private Account caller(Map<String, String> p) {
        return mAccounts.get(value(p, "type") + ":" + accountKey(p));
    }

    private Map<String, Boolean> friendsOf(String fuseId) {
        Map<String, Boolean> friends = mFriends.get(fuseId);
        if (friends == null) {
            friends = new LinkedHashMap<>();
            mFriends.put(fuseId, friends);
        }
        return friends;
    }

    private void friendsList(StringBuilder body, Map<String, String> p) {
        Account account = caller(p);
        if (account == null) {
            body.append("<friends error=\"").append(ERROR_INVALID_REQUEST).append("\"/>");
            return;
        }
        body.append("<friends error=\"0\">");
        for (Map.Entry<String, Boolean> entry : friendsOf(account.fuseId).entrySet()) {
            Account friend = mAccountsByFuseId.get(entry.getKey());
            body.append("<friend fuse_id=\"").append(escape(friend.fuseId))
                    .append("\" alias=\"").append(escape(friend.alias))
                    .append("\" type=\"").append(escape(friend.type))
                    .append("\" account_id=\"").append(escape(friend.accountId))
                    .append("\" level=\"0\" pending=\"").append(entry.getValue() ? "1" : "0").append("\"/>");
        }
        body.append("</friends>");
    }

    /**
     * 41 add: both sides get the other as a pending friend; 42 remove: ends a friendship or request;
     * 43 accept: a pending friend becomes a friend on both sides; 44 reject: a pending friend is
     * removed from both sides.
     */
    private void friendAction(StringBuilder body, int action, Map<String, String> p) {
        String friendId = value(p, "friend_id");
        Account account = caller(p);
        int error = ERROR_INVALID_REQUEST;
        if (account != null && mAccountsByFuseId.containsKey(friendId) && !friendId.equals(account.fuseId)) {
            Map<String, Boolean> mine = friendsOf(account.fuseId);
            Map<String, Boolean> theirs = friendsOf(friendId);
            Boolean pending = mine.get(friendId);
            if (action == 41) {
                if (pending == null) {
                    mine.put(friendId, true);
                    theirs.put(account.fuseId, true);
                }
                error = ERROR_NONE;
            } else if (action == 42 && pending != null) {
                mine.remove(friendId);
                theirs.remove(account.fuseId);
                error = ERROR_NONE;
            } else if (action == 43 && Boolean.TRUE.equals(pending)) {
                mine.put(friendId, false);
                theirs.put(account.fuseId, false);
                error = ERROR_NONE;
            } else if (action == 44 && Boolean.TRUE.equals(pending)) {
                mine.remove(friendId);
                theirs.remove(account.fuseId);
                error = ERROR_NONE;
            }
        }
        appendFriendAction(body, friendId, action, error);
    }

    /**
     * The friends of the previous fuse id become the caller's, each keeping its pending state.
     */
    private void migrateFriends(StringBuilder body, Map<String, String> p) {
        String previousId = value(p, "fuse_id");
        Account account = caller(p);
        if (account == null || !mAccountsByFuseId.containsKey(previousId)) {
            appendFriendAction(body, previousId, 45, ERROR_INVALID_REQUEST);
            return;
        }
        if (!previousId.equals(account.fuseId)) {
            Map<String, Boolean> previous = friendsOf(previousId);
            Map<String, Boolean> mine = friendsOf(account.fuseId);
            for (Map.Entry<String, Boolean> entry : previous.entrySet()) {
                String friendId = entry.getKey();
                Map<String, Boolean> theirs = friendsOf(friendId);
                theirs.remove(previousId);
                if (friendId.equals(account.fuseId)) {
                    mine.remove(previousId);
                } else if (!mine.containsKey(friendId)) {
                    mine.put(friendId, entry.getValue());
                    theirs.put(account.fuseId, entry.getValue());
                }
            }
            previous.clear();
        }
        appendFriendAction(body, previousId, 45, ERROR_NONE);
    }

    private static void appendFriendAction(StringBuilder body, String fuseId, int action, int error) {
        body.append("<friend_action fuse_id=\"").append(escape(fuseId))
                .append("\" action_id=\"").append(action)
                .append("\" error=\"").append(error).append("\"/>");
    }

    /**
     * The fuse id the game data belongs to: the friend's (is_friend=1, account_id is the fuse id)
     * or the caller's; null when unknown.
     */
    private String gameDataOwner(Map<String, String> p) {
        if ("1".equals(value(p, "is_friend"))) {
            String fuseId = value(p, "account_id");
            return mAccountsByFuseId.containsKey(fuseId) ? fuseId : null;
        }
        Account account = caller(p);
        return account != null ? account.fuseId : null;
    }

    private void getGameData(StringBuilder body, Map<String, String> p) {
        String owner = gameDataOwner(p);
        if (owner == null) {
            return;
        }
        Map<String, String> stored = gameData(owner, value(p, "key"));
        List<String> keys = new ArrayList<>();
        for (String key : value(p, "keys").split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        body.append("<game_data fuse_id=\"").append(escape(owner)).append("\">");
        for (Map.Entry<String, String> entry : stored.entrySet()) {
            if (keys.isEmpty() || keys.contains(entry.getKey())) {
                body.append("<d k=\"").append(escape(entry.getKey())).append("\">")
                        .append(escape(entry.getValue())).append("</d>");
            }
        }
        body.append("</game_data>");
    }

    /**
     * Stores the k/v pairs of the JSON array in data; an unknown account or unreadable data stores
     * nothing.
     */
    private void setGameData(Map<String, String> p) {
        String owner = gameDataOwner(p);
        if (owner == null) {
            return;
        }
        try {
            JSONArray data = new JSONArray(value(p, "data"));
            Map<String, String> stored = gameData(owner, value(p, "key"));
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null && item.has("k") && item.has("v")) {
                    stored.put(item.getString("k"), item.getString("v"));
                }
            }
        } catch (JSONException e) {
            // Unreadable data stores nothing.
        }
    }

    private Map<String, String> gameData(String fuseId, String key) {
        Map<String, Map<String, String>> byKey = mGameData.get(fuseId);
        if (byKey == null) {
            byKey = new HashMap<>();
            mGameData.put(fuseId, byKey);
        }
        Map<String, String> pairs = byKey.get(key);
        if (pairs == null) {
            pairs = new LinkedHashMap<>();
            byKey.put(key, pairs);
        }
        return pairs;
    }

    // ---- XML ----

    private static String value(Map<String, String> p, String name) {
        String value = p.get(name);
        return value != null ? value : "";
    }

    private static List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) children.item(i));
            }
        }
        return elements;
    }

    private static Element childElement(Element parent, String name) {
        for (Element element : childElements(parent)) {
            if (element.getTagName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    private String withServer(String text) {
        return text.replace(SERVER_PLACEHOLDER, "http://127.0.0.1:" + mPort);
    }

    /**
     * Writes a set-up element as it is, without comments and whitespace-only text, with "{server}"
     * replaced.
     */
    private void appendSetup(StringBuilder out, Element element) {
        out.append('<').append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            out.append(' ').append(attribute.getNodeName()).append("=\"")
                    .append(escape(withServer(attribute.getNodeValue()))).append('"');
        }
        StringBuilder content = new StringBuilder();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                appendSetup(content, (Element) child);
            } else if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                    && !child.getNodeValue().trim().isEmpty()) {
                content.append(escape(withServer(child.getNodeValue())));
            }
        }
        if (content.length() == 0) {
            out.append("/>");
        } else {
            out.append('>').append(content).append("</").append(element.getTagName()).append('>');
        }
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}

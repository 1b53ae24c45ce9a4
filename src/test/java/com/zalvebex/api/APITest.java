package com.zalvebex.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.mopub.volley.toolbox.HurlStack;
import com.mopub.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;
import com.zalvebex.FuseError;
import com.zalvebex.Harness;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.server.FuseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The API's sending rules and error paths, and the order answers are handled in. */
@RunWith(RobolectricTestRunner.class)
public class APITest {
    /**
     * Created anew for each test in setUp; its server records every request by action.
     */
    private Harness harness;
    /**
     * Holds the builder of the last api() call, so later changes apply to that API.
     */
    private RequestBuilder builder;

    @Before
    public void setUp() {
        harness = new Harness(Harness.setup());
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private API api(int port) throws Exception {
        // Each call overwrites the property with its own port, so the API built here talks to that
        // port.
        System.setProperty(RequestBuilder.SERVER_PROPERTY, "127.0.0.1:" + port);
        ResponseParser parser = new ResponseParser(DocumentBuilderFactory.newInstance().newDocumentBuilder(), ResponseBuilder::new);
        builder = new RequestBuilder("test-app", "1.0", null, null, "dev-1", true, "2.6.4", "264", "native-android",
                null, "http", RequestBuilder.Server.Production, parser, new ResponseHandlerCollection());
        Context app = RuntimeEnvironment.getApplication();
        return new API(app, Volley.newRequestQueue(app, new HurlStack()), builder,
                new Handler(Looper.getMainLooper()), new APIBase.ActionBlocker());
    }

    private Outcome serverTime(API api) {
        Outcome outcome = new Outcome();
        api.updateServerUTCTime(outcome);
        // Returns once either callback has fired, with exactly one of the two fields set.
        harness.waitFor("the outcome", () -> outcome.response != null || outcome.error != null);
        return outcome;
    }

    private static class Outcome extends Action.ActionListener<String> {
        Response response;
        FuseError error;

        Outcome() {
            super("");
        }

        @Override public void onActionRequestCompleted(String o, Response r) { response = r; }
        @Override public void onActionRequestFailed(String o, FuseError e) { error = e; }
    }

    /** ResponseHandlerCollection: every handleResponse runs, then onPostHandle for those that returned true, in order. */
    @Test
    public void postHandleRunsAfterAllHandlersOnlyForThoseThatHandled() {
        List<String> log = new ArrayList<>();
        ResponseHandlerCollection handlers = new ResponseHandlerCollection();
        for (String name : new String[] {"a", "b", "c"}) {
            handlers.addHandlers(new ResponseHandler[] {new ResponseHandler() {
                // Handler "b" returns false, so it is left out of the post-handle pass.
                @Override public boolean handleResponse(Response r) { log.add("handle " + name); return !name.equals("b"); }
                @Override public void onPostHandle(Response r) { log.add("post " + name); }
            }});
        }

        handlers.handle(new ResponseBuilder().createResponse());

        // All three handle calls come first, in the order added, and only then the post calls for
        // "a" and "c".
        assertEquals(Arrays.asList("handle a", "handle b", "handle c", "post a", "post c"), log);
    }

    /** Common values reach the server, session_id once set, at a moved endpoint; a blocked action is not sent. */
    @Test
    public void commonValuesMovedEndpointAndBlockedAction() throws Exception {
        int port = harness.server.getPort();
        API api = api(port);

        // The first request is sent before any session id is set.
        assertNotNull(serverTime(api).response);
        builder.setSessionID("S-7");
        builder.setEndpointUrl(Endpoint.SESSION, "http://127.0.0.1:" + port + "/moved/session");
        assertNotNull(serverTime(api).response);
        api.setActionEnabled(ActionType.GET_SERVER_TIME, false);
        // A disabled action fails with BLOCKED and never reaches the server, which is why two
        // requests are counted below.
        assertEquals(FuseError.BLOCKED, serverTime(api).error);

        List<FuseServerStandIn.Request> sent = harness.server.requests(ActionType.GET_SERVER_TIME.value());
        assertEquals(2, sent.size());
        // The first request uses the default /session path; the second goes to the moved endpoint.
        assertEquals("/session", sent.get(0).path);
        assertEquals("test-app", sent.get(0).params.get("app_id"));
        assertEquals("dev-1", sent.get(0).params.get("device_id"));
        assertEquals("1", sent.get(0).params.get("tracking"));
        assertFalse(sent.get(0).params.containsKey("session_id"));
        assertEquals("/moved/session", sent.get(1).path);
        assertEquals("S-7", sent.get(1).params.get("session_id"));
    }

    /** A closed port gives REQUEST_FAILED, an answer that is not XML SERVER_ERROR, no network NOT_CONNECTED. */
    @Test
    public void failuresReachTheListener() throws Exception {
        int closed;
        // Opening and closing a socket leaves a free port with nothing listening, so the
        // connection is refused and the listener gets REQUEST_FAILED.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(FuseError.REQUEST_FAILED, serverTime(api(closed)).error);

        HttpServer notXml = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and a body that is not XML, which the listener
        // receives as SERVER_ERROR.
        notXml.createContext("/", exchange -> {
            byte[] body = "not xml".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notXml.start();
        try {
            assertEquals(FuseError.SERVER_ERROR, serverTime(api(notXml.getAddress().getPort())).error);
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            notXml.stop(0);
        }

        API api = api(harness.server.getPort());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network marked disconnected, the request fails with NOT_CONNECTED before
        // it is sent, so the harness server records nothing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(FuseError.NOT_CONNECTED, serverTime(api).error);
        assertEquals(0, harness.server.requests().size());
    }
}

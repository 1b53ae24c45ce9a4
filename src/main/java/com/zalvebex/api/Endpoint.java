package com.zalvebex.api;

/**
 * The server's endpoints. name is the path of the endpoint on the server's host and the key the
 * server's DNS entries use to move it.
 */
public enum Endpoint {
    SESSION("session"),
    ADS("ads"),
    ANALYTICS("analytics"),
    SOCIAL("social");

    /**
     * Differs from name(): SESSION.name is "session", while SESSION.name() is "SESSION".
     */
    public final String name;

    Endpoint(String name) {
        this.name = name;
    }
}

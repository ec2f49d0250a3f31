package com.a9.vs.marsoemlibrary.api;

/**
 * Holds the auth token that the service issued with its configuration. Requests carry it in their
 * Authorization header; it is cleared whenever the library is initialized again.
 */
public class AuthTokenManager {
    private static final AuthTokenManager instance = new AuthTokenManager();

    private String token;

    private AuthTokenManager() {
    }

    public static AuthTokenManager getInstance() {
        return instance;
    }

    /**
     * Null until a configuration has been loaded, and after clear().
     */
    public synchronized String getToken() {
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }

    public synchronized void clear() {
        token = null;
    }
}

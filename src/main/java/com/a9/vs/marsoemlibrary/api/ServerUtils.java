package com.a9.vs.marsoemlibrary.api;

import android.net.Uri;

import com.a9.vs.marsoemlibrary.model.ScanItError;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

/**
 * The service endpoint and credentials taken from the loaded configuration, and the mapping of
 * request failures to ScanItError.
 */
public class ServerUtils {
    private static final String PARAM_SUBSCRIBER_ID = "subscriberId";
    private static final String AUTH_SCHEME = "Bearer ";

    private static String searchUrl;
    private static String apiKey;

    private ServerUtils() {
    }

    public static synchronized void setConfiguration(String searchUrl, String apiKey) {
        ServerUtils.searchUrl = searchUrl;
        ServerUtils.apiKey = apiKey;
    }

    /**
     * Null until a configuration has been loaded.
     */
    public static synchronized String getSearchUrl(String subscriberId) {
        if (searchUrl == null) {
            return null;
        }
        return Uri.parse(searchUrl).buildUpon()
                .appendQueryParameter(PARAM_SUBSCRIBER_ID, subscriberId).build().toString();
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    /**
     * An empty header when there is no token.
     */
    public static String getAuthHeader() {
        String token = AuthTokenManager.getInstance().getToken();
        return token != null ? AUTH_SCHEME + token : "";
    }

    /**
     * 404 is the service's answer for a barcode it has no product for.
     */
    public static ScanItError toScanItError(VolleyError error) {
        if (error instanceof TimeoutError) {
            return ScanItError.ERROR_TIMEOUT;
        } else if (error instanceof NoConnectionError) {
            return ScanItError.ERROR_NO_CONNECTION;
        } else if (error instanceof AuthFailureError) {
            return ScanItError.ERROR_AUTH_FAILED;
        } else if (error instanceof ServerError) {
            if (error.networkResponse != null
                    && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return ScanItError.ERROR_NO_MATCH;
            }
            return error.networkResponse != null && error.networkResponse.statusCode < 500
                    ? ScanItError.ERROR_CLIENT : ScanItError.ERROR_SERVER;
        } else if (error instanceof NetworkError) {
            return ScanItError.ERROR_NETWORK;
        } else if (error instanceof ParseError) {
            return ScanItError.ERROR_CLIENT;
        }
        return ScanItError.ERROR_UNKNOWN;
    }
}

/*
 * Base for the library's JSON Volley requests. It sets a 10-second timeout with no retries and
 * adds the auth, API key and encoding headers to every request. A subclass can replace the JSON
 * body with a prebuilt HTTP entity by assigning entity in its constructor.
 */
package com.a9.vs.marsoemlibrary.model;

import com.a9.vs.marsoemlibrary.api.ServerUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public abstract class ScanItJSONRequest extends JsonObjectRequest {

    protected HttpEntity entity;

    protected static final String FIELD_QUERY_METADATA = "query_metadata";

    public ScanItJSONRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // With zero retries, a request that times out fails after 10 seconds and is never resent.
        setRetryPolicy(new DefaultRetryPolicy(
                10000,              // socket timeout 10 sec
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public byte[] getBody() {
        // The entity is serialized into memory. If writing fails, the bytes written so far are
        // still sent.
        if (entity != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                entity.writeTo(bos);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bos.toByteArray();
        }
        return super.getBody();
    }

    @Override
    public String getBodyContentType() {
        if (entity != null) {
            // A multipart content type carries the boundary, so it must come from the entity to
            // match the body.
            return entity.getContentType().getValue();
        }
        return super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", ServerUtils.getAuthHeader());
        headers.put("x-api-key", ServerUtils.getApiKey());
        headers.put("accept-encoding", "deflate,sdch");
        return headers;
    }

}

/*
 * Volley request that turns a JSON response into an instance of clazz and hands it to the
 * listener. It parses with a Gson that has the list adapter factory registered.
 * parseNetworkResponse parses the body and attaches a cache entry whose lifetime comes from
 * getCacheTtl, replacing what the server headers would give. deliverResponse then calls the
 * listener.
 */
package com.a9.vs.marsoemlibrary.gson;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class GsonRequest<T> extends Request<T> {
    private final Gson gson;
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    /**
     * 1000 ms × 60 × 60 = 3,600,000 ms, which is one hour and fits easily in an int.
     */
    protected static final int DEFAULT_CACHE_TTL = (int)(1000L * 60L * 60L);

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
				Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapterFactory(new ArrayAdapterFactory<T>());
		gson = gsonBuilder.create();
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

	/**
	 * When parseCacheHeaders gave no entry, a new one is built that expires one hour from now. An
	 * expired entry has its hard and soft TTL pushed to now plus one hour, and a fresh entry is
	 * kept as is. A subclass returning null from getCacheTtl leaves the parsed entry untouched.
	 */
	protected Cache.Entry buildCacheEntry(Cache.Entry entry, NetworkResponse response) {
		if (getCacheTtl() == null) {
			return entry;
		}

		long now = System.currentTimeMillis();
		if (entry == null) {
			Cache.Entry e = new Cache.Entry();
			e.data = response.data;
			e.etag = response.headers.get("ETag");
			e.ttl = e.softTtl = now + getCacheTtl();
			e.serverDate = now;
			e.responseHeaders = response.headers;
			return e;
		} else if (entry.isExpired()) {
			entry.ttl = entry.softTtl = now + getCacheTtl();
		}
		return entry;
	}

	protected Integer getCacheTtl() {
		return DEFAULT_CACHE_TTL;
	}

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

	private boolean isSuccessful(int status) {
		int responseCode = status / 100;
		return responseCode == 2;
	}

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            Object obj = gson.fromJson(json, clazz);
            // An empty body parses to null. On a 2xx status the public no-argument constructor of
            // clazz supplies an empty object instead; for example, status 204 gives 204 / 100 = 2.
            if (obj == null && isSuccessful(response.statusCode)) {
                obj = clazz.getConstructor().newInstance();
            }
            return (Response<T>) Response.success(obj,
					buildCacheEntry(HttpHeaderParser.parseCacheHeaders(response), response));
        } catch (Exception e) {
			e.printStackTrace();
			return (Response<T>) Response.error(new ParseError(e));
        }
    }
}

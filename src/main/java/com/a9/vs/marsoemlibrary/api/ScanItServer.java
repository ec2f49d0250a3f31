package com.a9.vs.marsoemlibrary.api;

import android.content.Context;
import android.util.Log;

import com.a9.vs.marsoemlibrary.listeners.ScanItResponseListener;
import com.a9.vs.marsoemlibrary.model.ScanItBarcodeDecodeRequest;
import com.a9.vs.marsoemlibrary.model.ScanItError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Sends barcode searches to the product search service through one Volley queue. Answers reach
 * the listener on the main thread.
 */
public class ScanItServer {
    private static final String TAG = "ScanItServer";

    private static ScanItServer instance;

    private final RequestQueue requestQueue;

    private ScanItServer(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized ScanItServer getInstance(Context context) {
        if (instance == null) {
            instance = new ScanItServer(context);
        }
        return instance;
    }

    /**
     * Fails at once with ERROR_NOT_INITIALIZED when no configuration has been loaded.
     */
    public void sendSearchRequest(String barcode, String barcodeType,
                                  final ScanItResponseListener responseListener, String subscriberId) {
        String url = ServerUtils.getSearchUrl(subscriberId);
        if (url == null) {
            if (responseListener != null) {
                responseListener.onFailure(ScanItError.ERROR_NOT_INITIALIZED);
            }
            return;
        }
        requestQueue.add(new ScanItBarcodeDecodeRequest(barcode, barcodeType, url, null,
                response -> {
                    if (responseListener != null) {
                        responseListener.onSuccess(response);
                    }
                },
                error -> {
                    Log.w(TAG, "Search failed", error);
                    if (responseListener != null) {
                        responseListener.onFailure(ServerUtils.toScanItError(error));
                    }
                }));
    }
}

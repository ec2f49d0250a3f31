/*
 * Stores CaptureRequest wrappers by their integer request id and groups those ids into preview,
 * capture and video sets. Callers fill the store with setBuilder or addAll, read builders back by
 * id or by group, and mark a subset as streaming with setStreamingWrappers, which
 * getStreamingWrappers then reads back. Every public method is synchronized on the instance, so
 * the id map and the wrappers' active flags are shared state guarded by that one lock. In debug
 * builds addAll records each batch with a stack trace, so a later duplicate-id failure can log how
 * the store was filled.
 */
package com.motorola.camera.fsm;

import android.annotation.SuppressLint;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.camera.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A data storage class for the CaptureRequest wrappers.
 */
public class RequestBuilders {
    private static final String TAG = "RequestBuilders";

    /** preview request id used in non-slv mode. */
    public static final int REPEATING_PREVIEW_REQUEST = 1;
    public static final int ONESHOT_PREVIEW_REQUEST = 2;
    public static final int CAPTURE_IMAGE_REQUEST = 3;
    public static final int CAPTURE_IMAGE_REPROC_REQUEST = 4;
    public static final int CAPTURE_VIDEO_REQUEST = 5;
    
    /** preview request id used in SLV mode. */
    public static final int REPEATING_PREVIEW_REQUEST_SLV = 6;
    /** capture request id used in SLV mode. */
    public static final int CAPTURE_IMAGE_REQUEST_SLV = 7;
    public static final int ONESHOT_PREVIEW_REQUEST_SLV = 8;

    
    /**
     * The repeating and one-shot preview ids for both modes; the order here sets the order of the
     * list that getPreviewBuilders returns.
     */
    public static final List<Integer> ALL_PREVIEW_REQUESTS;
    static {
        final List<Integer> allPreviewReqList = new ArrayList<>();
        allPreviewReqList.add(REPEATING_PREVIEW_REQUEST);
        allPreviewReqList.add(ONESHOT_PREVIEW_REQUEST);        
        allPreviewReqList.add(REPEATING_PREVIEW_REQUEST_SLV);
        allPreviewReqList.add(ONESHOT_PREVIEW_REQUEST_SLV);

        ALL_PREVIEW_REQUESTS = Collections.unmodifiableList
                     (allPreviewReqList);
    }
    /**
     * Used by getCaptureBuilders; it holds the still, video and SLV still capture ids, but not the
     * reprocess id, so a wrapper stored under that id is never returned there.
     */
    private static final List<Integer> ALL_CAPTURE_REQUESTS;
    static {
        final List<Integer> allRequests = new ArrayList<>();
        allRequests.add(CAPTURE_IMAGE_REQUEST);
        allRequests.add(CAPTURE_VIDEO_REQUEST);
        allRequests.add(CAPTURE_IMAGE_REQUEST_SLV);
        
        ALL_CAPTURE_REQUESTS = Collections.unmodifiableList
                                (allRequests);
    }
    
    /**
     * The four preview ids plus the video capture id.
     */
    public static final List<Integer> ALL_CAPTURE_VIDEO_REQUESTS;
    static {
        final List<Integer> allRequests = new ArrayList<>();
        allRequests.add(REPEATING_PREVIEW_REQUEST);
        allRequests.add(ONESHOT_PREVIEW_REQUEST);
        allRequests.add(REPEATING_PREVIEW_REQUEST_SLV);
        allRequests.add(ONESHOT_PREVIEW_REQUEST_SLV);
        allRequests.add(CAPTURE_VIDEO_REQUEST);
        
        ALL_CAPTURE_VIDEO_REQUESTS = Collections.unmodifiableList
                                (allRequests);
    }
    
    /**
     * Keys always equal the stored wrapper's mId; the capacity of 3 is only an initial size. The
     * history list only gains entries when Util.DEBUG is set.
     */
    private SparseArray<RequestWrapper> mBuilders = new SparseArray<>(3);
    private ArrayList<String> mAddAllHistory = new ArrayList<String>(2);
    
    /**
     * Sets a Builder.
     * @param request wrapper to set.
     */
    public synchronized void setBuilder(RequestWrapper request) {
        // Unlike addAll, this silently replaces any wrapper already stored under the same id.
        mBuilders.put(request.mId, request);
    }
    
    /**
     * Returns the builder of a specific type.
     * @param id of the CaptureRequest to return builder.
     * @return the builder.
     * @throws NoSuchElementException if no builder with that id is found.
     */
    public synchronized CaptureRequest.Builder getBuilder(int id)
            throws NoSuchElementException {
        // Throws instead of returning null, so callers must handle ids that were never set or were
        // removed by clearBuilders.
        RequestWrapper wrapper = mBuilders.get(id);
        if (wrapper == null) {
            throw new NoSuchElementException("No builder of type " + id);
        }
        return mBuilders.get(id).mBuilder;
    }
    
    /**
     * removes all builders.
     */
    public synchronized void clearBuilders() {
        if (Util.DEBUG) {
            Log.d(TAG, "clear all builders");
        }
        mBuilders.clear();
        // The history is cleared with the map, so a later dump shows only the batches added since
        // this clear.
        mAddAllHistory.clear();
    }
    
    /**
     * add all builders from the given array.
     * @param requests List of RequestWrappers to set.
     */
    public synchronized void addAll(List<RequestWrapper> requests) {
        if (Util.DEBUG) {
            Log.d(TAG, "add all builders");
        }
        for (RequestWrapper request : requests){
            // indexOfKey returns a non-negative index only when the id is present. The check also
            // sees wrappers put earlier in the same loop, so a list holding two wrappers with one
            // id fails at the second. Wrappers put before the failing one stay stored.
            if (mBuilders.indexOfKey(request.mId) >= 0) {
                dumpErrorReason(request, requests);
                throw new IllegalArgumentException("Can't have duplicate CaptureRequest IDs");
            }
            mBuilders.put(request.mId, request);
        }

        if (Util.DEBUG) {
            // The Exception is built only to capture the current call stack as text; it is never
            // thrown.
            Exception e = new Exception("will add: " + Arrays.toString(requests.toArray()));
            String dumpStr = Log.getStackTraceString(e);
            mAddAllHistory.add(dumpStr);
        }
    }

    @SuppressLint("LogConditional")
    private void dumpErrorReason(RequestWrapper invalidRequest,
                                 List<RequestWrapper> assignedRequests) {
        // Does nothing outside debug builds; otherwise it logs the add history, every stored key
        // and wrapper, the incoming list and the duplicate wrapper.
        if (!Util.DEBUG) {
            return;
        }

        Log.d(TAG, "duplicate error occurred, dump reason start");

        // dump builders history
        Log.d(TAG, "dump history start");
        for (int i = 0, size = mAddAllHistory.size(); i < size; i++) {
            String historyMsg = mAddAllHistory.get(i);
            Log.d(TAG, historyMsg);
        }
        Log.d(TAG, "dump history end");

        // dump current builders
        Log.d(TAG, "dump mBuilders start");
        for (int i = 0, size = mBuilders.size(); i < size; i++) {
            int key = mBuilders.keyAt(i);
            RequestWrapper request = mBuilders.valueAt(i);
            String requestMsg = String.format("key=%d request=%s", key, request);
            Log.d(TAG, requestMsg);
        }
        Log.d(TAG, "dump mBuilders end");

        // dump a duplicate request array
        String requestArrayMsg = Arrays.toString(assignedRequests.toArray());
        Log.d(TAG, "duplicate request array: " + requestArrayMsg);

        // dump a duplicate request
        String requestMsg = "duplicate request: " + invalidRequest;
        Log.d(TAG, requestMsg);

        Log.d(TAG, "duplicate error occurred, dump reason end");
    }
    
    /**
     * 
     * @return a List of all of the preview wrappers.
     */
    public synchronized List<RequestWrapper> getPreviewBuilders() {
        List<RequestWrapper> reqSet = new ArrayList<>();
        // Ids that have no stored wrapper are skipped, so the result may be empty but is never
        // null.
        for (int i : ALL_PREVIEW_REQUESTS) {
            if (mBuilders.indexOfKey(i) >= 0) {
                reqSet.add(mBuilders.get(i));
            }
        }
        return reqSet;
    }
    
    /**
     * 
     * @return a List of all of the capture wrappers.
     */
    public synchronized List<RequestWrapper> getCaptureBuilders() {
        List<RequestWrapper> reqSet = new ArrayList<>();
        for (int i : ALL_CAPTURE_REQUESTS) {
            if (mBuilders.indexOfKey(i) >= 0) {
                reqSet.add(mBuilders.get(i));
            }
        }
        return reqSet;
    }
    
    /**
     * @return a List of the streaming wrappers.
     */
    public synchronized List<RequestWrapper> getStreamingWrappers() {
        List<RequestWrapper> activeRequest = new ArrayList<>();
        // Walks every stored wrapper, whatever group its id belongs to, and keeps those whose flag
        // was set by setStreamingWrappers.
        for (int i = 0; i < mBuilders.size(); i++) {
            RequestWrapper wrapper = mBuilders.valueAt(i);
            if (wrapper.mActive) {
                activeRequest.add(wrapper);
            }
        }
        return activeRequest;
    }
    
    
    /**
     * Set the wrappers that are actively streaming.
     * @param activeIds List of IDs for streaming.
     */
    public synchronized void setStreamingWrappers(List<Integer> activeIds) {
        for (int i = 0; i < mBuilders.size(); i++) {
            RequestWrapper wrapper = mBuilders.valueAt(i);
            int key = mBuilders.keyAt(i);
            // Every stored wrapper's flag is overwritten: true when its key is listed, false
            // otherwise. Listed ids with no stored wrapper are ignored. For example, with ids 1, 3
            // and 5 stored and activeIds [1, 6], only wrapper 1 becomes active and 6 has no
            // effect.
            wrapper.mActive = activeIds.contains(key);
        }
    }

}

/*
 * Tracks each camera's open, session, preview-stream, master and linked state in a map keyed by
 * id, and reports changes to SubStateMachine listeners. Only setCameraOpen adds entries. The other
 * setters do nothing when the map is empty and throw when the map is non-empty but lacks the id.
 * Each open, session or preview change sends every listener its own copy of that camera's holder.
 * A newly added listener is first replayed the current entries. The getters answer UNUSED, STOPPED
 * or false for unknown ids. clear reports every camera with default values before emptying the
 * map.
 */
package com.motorola.camera.device;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CameraStateManager extends SubStateMachine<CameraStateManager.CameraStatusSmListener> {

    private static final String TAG = "CameraStateManager";
    private Map<String, CameraStatusHolder> mCameraInfoMap;

    public CameraStateManager() {
        mCameraInfoMap = new LinkedHashMap<>();
    }

    /**
     * Empty override, so resetState leaves every recorded camera status untouched.
     */
    @Override
    public void resetState() {

    }

    /**
     * Capture results are ignored; status changes only through the explicit setters.
     */
    @Override
    public void onCaptureCompleted(String id, CaptureResult captureResult) {

    }

    /**
     * The only way an entry enters the map. A new holder starts as UNUSED/UNUSED/STOPPED/false, so
     * opening camera "0" for the first time creates that holder and then stores status into mOpen.
     */
    public synchronized void setCameraOpen(String id, Status status) {
        if (!mCameraInfoMap.containsKey(id)) {
            CameraStatusHolder holder = new CameraStatusHolder();
            mCameraInfoMap.put(id, holder);
        }

        mCameraInfoMap.get(id).mOpen = status;
        notifyStatus(id);
    }

    /**
     * Three outcomes: an absent id gives UNUSED, a null value gives CLOSE, otherwise the stored
     * status. A value is null only inside clear, where a listener calling back on the same thread
     * reenters this synchronized method.
     */
    public synchronized Status getCameraOpen(String id) {
        if (!mCameraInfoMap.containsKey(id)) {
            return Status.UNUSED;
        }

        return mCameraInfoMap.get(id) == null ? Status.CLOSE : mCameraInfoMap.get(id).mOpen;
    }

    /**
     * An empty map is treated as "all cameras cleared", so a late call is logged and ignored. With
     * a non-empty map, a missing id is an error: if map holds only "0", setCameraSession("1",
     * OPEN) throws, while on an empty map it just returns.
     */
    public synchronized void setCameraSession(String id, Status status) {
        if (mCameraInfoMap.isEmpty()) {
            if (Util.DEBUG) {
                    Log.d(TAG,
                         "camera " + id + " has been closed, no need setCameraSession any more");
            }
            return;
        }
        if (!mCameraInfoMap.containsKey(id)) {
            throw new RuntimeException("Can't enable a session without the camera being opened");
        }

        mCameraInfoMap.get(id).mSession = status;
        notifyStatus(id);
    }

    /**
     * The null check covers the moment inside clear when entries are set to null before removal.
     */
    public synchronized Status getCameraSession(String id) {
        if (!mCameraInfoMap.containsKey(id)) {
            return Status.UNUSED;
        }
        CameraStatusHolder holder = mCameraInfoMap.get(id);
        if (null == holder) {
            if (Util.DEBUG) {
                Log.d(TAG, "StatusHolder is null, cameraId=" + id);
            }
            return Status.UNUSED;
        }

        return holder.mSession;
    }

    /**
     * Same guard as setCameraSession: an empty map is ignored, and an unknown id in a non-empty
     * map throws.
     */
    public synchronized void setPreviewStatus(String id, StreamStatus status) {
        if (mCameraInfoMap.isEmpty()) {
            if (Util.DEBUG) {
                Log.d(TAG, "camera " + id + " has been closed,"
                        + " no need setPreviewStatus any more");
            }
            return;
        }
        if (!mCameraInfoMap.containsKey(id)) {
            throw new RuntimeException("Can't set stream status without the camera being opened,"
                    +"cid=" + id);
        }

        mCameraInfoMap.get(id).mPreview = status;
        notifyStatus(id);
    }

    /**
     * An unknown id or a null entry both read as STOPPED.
     */
    public synchronized StreamStatus getPreviewStatus(String id) {
        if (!mCameraInfoMap.containsKey(id)) {
            return StreamStatus.STOPPED;
        }

        return mCameraInfoMap.get(id) == null ? StreamStatus.STOPPED : mCameraInfoMap.get(id).mPreview;
    }

    /**
     * UNUSED counts as open, and an empty map returns true. The &= keeps looping over every holder
     * rather than stopping at the first false.
     */
    public synchronized boolean allCamerasOpen() {
        boolean result = true;
        for ( CameraStatusHolder holder : mCameraInfoMap.values()) {
            result &= Status.OPEN == holder.mOpen || Status.UNUSED == holder.mOpen;
        }
        return result;
    }

    /**
     * Counts CLOSE, UNUSED and a null holder as closed, and returns true on an empty map.
     */
    public synchronized boolean allCamerasClosed() {
        boolean result = true;
        for ( CameraStatusHolder holder : mCameraInfoMap.values()) {
            result &= (holder == null || Status.OPEN != holder.mOpen);
        }
        return result;
    }

    /**
     * Like allCamerasOpen but for sessions: OPEN or UNUSED pass, and an empty map gives true.
     */
    public synchronized boolean allCameraSessionsOpened() {
        boolean result = true;
        for ( CameraStatusHolder holder : mCameraInfoMap.values()) {
            result &= Status.OPEN == holder.mSession || Status.UNUSED == holder.mSession;
        }
        return result;
    }

    /**
     * Any session that is not OPEN, whether CLOSE or UNUSED, counts as closed.
     */
    public synchronized boolean allCameraSessionsClosed() {
        boolean result = true;
        for ( CameraStatusHolder holder : mCameraInfoMap.values()) {
            result &= Status.OPEN != holder.mSession;
        }
        return result;
    }

    /**
     * True only if every stored preview is STOPPED; true on an empty map.
     */
    public synchronized boolean allCameraStreamsStopped() {
        boolean result = true;
        for ( CameraStatusHolder holder : mCameraInfoMap.values()) {
            result &= StreamStatus.STOPPED == holder.mPreview;
        }
        return result;
    }

    /**
     * Each value is set to null before notifying, so listeners get a copy built from null, which
     * is UNUSED/UNUSED/STOPPED/false. Replacing the value of an existing key during keySet
     * iteration is not a structural change, so no ConcurrentModificationException is raised. The
     * map is emptied only after all ids are reported.
     */
    public synchronized void clear() {
        for (String cameraId : mCameraInfoMap.keySet()) {
            mCameraInfoMap.put(cameraId, null);
            notifyStatus(cameraId);
        }
        mCameraInfoMap.clear();
    }

    /**
     * Returns a new list in map insertion order, holding ids whose session is OPEN; the list is
     * empty when no entry qualifies.
     */
    @NonNull
    public synchronized List<String> getOpenSessionCameraIds() {
        List<String> cameraIdList = new ArrayList<>();
        for (Map.Entry<String, CameraStatusHolder> entry : mCameraInfoMap.entrySet()) {
            CameraStatusHolder holder = entry.getValue();

            if (holder.mSession == Status.OPEN) {
                cameraIdList.add(entry.getKey());
            }
        }
        return cameraIdList;
    }

    /**
     * Same as getOpenSessionCameraIds but tests mOpen; a fresh list each call.
     */
    @NonNull
    public synchronized List<String> getOpenCameraIds() {
        List<String> cameraIdList = new ArrayList<>();
        for (Map.Entry<String, CameraStatusHolder> entry : mCameraInfoMap.entrySet()) {
            CameraStatusHolder holder = entry.getValue();

            if (holder.mOpen == Status.OPEN) {
                cameraIdList.add(entry.getKey());
            }
        }
        return cameraIdList;
    }

    /**
     * Same empty-map and unknown-id guards as the status setters, but no listener is notified of
     * the change.
     */
    public synchronized void setLinked(String id, boolean isLinked) {
        if (mCameraInfoMap.isEmpty()) {
            if (Util.DEBUG) {
                Log.d(TAG, "camera " + id + " has been closed,"
                        +" Don't need set link status any more");
            }
            return;
        }
        if (!mCameraInfoMap.containsKey(id)) {
            throw new RuntimeException("Can't set link status without the camera being opened"
                    + ", cameraId:" + id);
        }

        mCameraInfoMap.get(id).mIsLinked = isLinked;
    }

    /**
     * false for an unknown id.
     */
    public synchronized boolean isLinked(String id) {
        if (!mCameraInfoMap.containsKey(id)) {
            return false;
        }

        return mCameraInfoMap.get(id).mIsLinked;
    }

    /**
     * Like setLinked: guarded the same way and not reported to listeners.
     */
    public synchronized void setMaster(String id, boolean isMaster) {
        if (mCameraInfoMap.isEmpty()) {
            if (Util.DEBUG) {
                Log.d(TAG, "camera " + id + " has been closed,"
                        +" Don't need set master status any more");
            }
            return;
        }
        if (!mCameraInfoMap.containsKey(id)) {
            throw new RuntimeException("Can't set master status without the camera being opened");
        }

        mCameraInfoMap.get(id).mIsMaster = isMaster;
    }

    public synchronized boolean isMaster(String id) {
        if (!mCameraInfoMap.containsKey(id)) {
            return false;
        }

        return mCameraInfoMap.get(id).mIsMaster;
    }

    /**
     * Registering and replaying happen under one lock, so no status change can slip in between.
     * The new listener gets a copy of each current entry in insertion order.
     */
    @Override
    public synchronized void addStateListener(CameraStatusSmListener listener) {
        super.addStateListener(listener);
        for(Map.Entry<String, CameraStatusHolder> entry: mCameraInfoMap.entrySet()) {
            listener.onStatus(entry.getKey(), new CameraStatusHolder(entry.getValue()));
        }
    }

    /**
     * Each listener gets its own copy, so a listener that changes its holder cannot alter the
     * stored state or what other listeners see.
     */
    private synchronized void notifyStatus(String id) {
        for(CameraStatusSmListener listener: getListeners()) {
            listener.onStatus(id, new CameraStatusHolder(mCameraInfoMap.get(id)));
        }
    }

    public enum StreamStatus {
        STARTED,
        STOPPED
    }

    public enum Status {
        OPEN,
        CLOSE,
        UNUSED
    }

    public interface CameraStatusSmListener {
        void onStatus(String id, CameraStatusHolder holder);
    }

    /**
     * Mutable public fields. Outside code receives only copies made by the private copy
     * constructor.
     */
    public static class CameraStatusHolder {
        public Status mOpen;
        public Status mSession;
        public StreamStatus mPreview;
        public boolean mIsMaster;
        public boolean mIsLinked;

        private CameraStatusHolder() {
            mOpen = Status.UNUSED;
            mSession = Status.UNUSED;
            mPreview = StreamStatus.STOPPED;
        }

        /**
         * A null source leaves the defaults UNUSED/UNUSED/STOPPED/false; this is how clear reports
         * removed cameras.
         */
        private CameraStatusHolder(CameraStatusHolder other) {
            mOpen = Status.UNUSED;
            mSession = Status.UNUSED;
            mPreview = StreamStatus.STOPPED;
            if (null == other) {
                return;
            }
            mOpen = other.mOpen;
            mSession = other.mSession;
            mPreview = other.mPreview;
            mIsMaster = other.mIsMaster;
            mIsLinked = other.mIsLinked;
        }

        @Override
        public java.lang.String toString() {
            return "CameraStatusHolder{" +
                    "mOpen=" + mOpen +
                    ", mSession=" + mSession +
                    ", mPreview=" + mPreview +
                    ", mIsMaster=" + mIsMaster +
                    ", mIsLinked=" + mIsLinked +
                    "}";
        }
    }
}

/*
 * Provides a process-wide publish/subscribe hub keyed by event type. Each TYPE constant holds its
 * own listener set, and the singleton's methods forward to it. notify delivers synchronously on
 * the calling thread, while postNotify queues delivery on the singleton's Handler. cleanUp empties
 * every type's set.
 */
package com.motorola.camera;

import android.os.Handler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.WeakHashMap;

public class Notifier {

    /**
     * Created eagerly at class load, so the Handler binds to the looper of whichever thread first
     * touches Notifier.
     */
    private static Notifier sNotifier = new Notifier();
    private Handler mHandler;

    private Notifier() {
       mHandler = new Handler();
    }

    public static Notifier getInstance() {
        return sNotifier;
    }

    public enum TYPE {
        APPLY_PREVIEW_DONE,
        CAPTURE_FAILURE,    //int, capture queue size
        CAPTURE_QUEUE,      //int, capture queue size
        DELETE_COMPLETED, // boolean, success deleted photo/video
        ENV_CAF_STATUS,
        ENV_CAL_STATUS,
        ENV_HANDSHAKE,
        ENV_IS,
        ENV_NIGHT_MODE_THLD,
        ENV_THERMAL_LEVEL,
        FACE_MOVE,
        FM_CAF_LOWLIGHT_UPDATE,
        FM_FOCUS_PARAM_UPDATE, // Focus peaking: boolean, show/turn off focus peaking
        FOCUS,
        FOCUS_ICON,
        GL_FRAME_RATE,      //float, fps
        INVALID_TYPE,
        LOCATION_SETTINGS,
        MEDIA_CONTROL,
        MOVE_CAMERA_TO_BACK, // move camera activity to back when get focus
        MULTISHOT_COUNT, // Integer, mode of Multi shot
        PANO_PREVIEW,
        // for Pano
        PANO_PROGRESS,
        //for pano store
        PANO_SAVING_PROGRESS,
        POSTVIEW,
        POST_CAPTURE_MS_DONE, //int, postview size
        POST_CAPTURE_PREVIEW_FRAME,
        POST_CAPTURE_VIDEO, //int, mode -- see PostCaptureVideoView
        RELIGHTING_LIGHT_SHOW,
        RELIGHTING_RT_PORTRAIT_SHOW,
        RELIGHTING_SINGLE_PORTRAIT_SHOW,
        RELIGHTING_POR_SHOW,
        REVIEW_LAYOUT,
        SHOW_TOAST,
        SHUTTER, // Integer, mode of shutter button -- PICTURE = 0, VIDEO = 1
        STORE_PROGRESS,
        SYSTEM_POPUP, //SCREEN_ON = 0, PHONE_STATE = 1, MEDIA_STATE = 2, INVALID_SYSTEM_POPUP = 3
        TIMER,
        TOPBAR_LAYOUT,
        TOPBAR_DROPDOWN_LAYOUT,
        VIDEO_SNAP,
        VID_CAPTURING_TIME, // int (seconds)
        VIEWFINDER_FRAME_RATE, // Float, Frame Rate
        SELECTIVE_COLOR_ROI_PIXEL,
        AI_SCENE,
        UX_DUMP;

        /**
         * Backed by a WeakHashMap, so an entry disappears once its listener is otherwise
         * unreachable. A listener referenced only here may stop receiving without removeListener
         * being called. Duplicates, judged by equals, are stored once.
         */
        private Set<Listener> mListeners =
                Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());

        /**
         * Linear search by ordinal, so reordering the constants changes the mapping. For example,
         * 0 gives APPLY_PREVIEW_DONE, while negative or out-of-range numbers give INVALID_TYPE.
         */
        public static TYPE getType(int num) {
            TYPE retType = INVALID_TYPE;

            for(TYPE type : values()) {
                if(type.ordinal() == num) {
                    retType = type;

                    break;
                }
            }

            return retType;
        }

        private synchronized void addListener(Listener listener) {
            mListeners.add(listener);
        }

        private synchronized void removeListener(Listener listener) {
            mListeners.remove(listener);
        }

        private synchronized void notify(Object object) {
            // Copies the set before iterating, so a listener can add or remove listeners during
            // onUpdate without a ConcurrentModificationException. The lock is reentrant and stays
            // held while the callbacks run.
            LinkedList<Listener> listeners = new LinkedList<Listener>(mListeners);
            for (Listener listener : listeners) {
                listener.onUpdate(this, object);
            }
        }

        private synchronized void clearListeners() {
            mListeners.clear();
        }
    }

    public interface Listener {
        public void onUpdate(TYPE type, Object obj);
    }

    public void addListener(TYPE type, Listener listener) {
        type.addListener(listener);
    }

    public void notify(TYPE type, Object object) {
        type.notify(object);
    }

    /**
     * The type and payload are captured now, but the listeners are read only when the runnable
     * runs, so a listener removed in between is not called.
     */
    public void postNotify(final TYPE type, final Object bundle) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                type.notify(bundle);
            }
        });
    }

    public void removeListener(TYPE type, Listener listener) {
        type.removeListener(listener);
    }

    /**
     * Pending postNotify runnables still run afterwards, but they find empty sets unless listeners
     * are added again.
     */
    public void cleanUp(){
        TYPE[] types = TYPE.values();
        for(TYPE type: types){
            type.clearListeners();
        }
    }

}

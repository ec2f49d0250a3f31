/*
 * A base action attached to a detection result, made of a Type, a Resource giving label, icon and
 * analytics code, and an optional payload returned by getData. Static helpers check that an intent
 * resolves to an activity and build a plain-text share intent. Others format key-delimiter-value
 * lines for copy text, using a delimiter loaded from resources.
 */
package com.motorola.camera.detector.results.tidbit.actions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData.Actions;

import java.util.ArrayList;

public class TidbitAction<T> implements ITidbitAction<T> {
    private final static String TAG = TidbitAction.class.getSimpleName();
    public final Type mType;
    public final Resource mResource;
    private T mData;

    /**
     * Package-private, so instances come only from subclasses or code in this package, such as
     * IntentAction.
     */
    TidbitAction (Type type, Resource resource, T data){
        mType = type;
        mResource = resource;
        mData = data;
    }

    /**
     * Queries PackageManager with no flags and returns true if at least one activity can handle
     * the intent; otherwise it logs in debug and returns false.
     */
    public static final boolean isSupported(Intent intent) {
        // check if the intent is supported by any known apps
        PackageManager pm = CameraApp.getInstance().getBaseContext().getPackageManager();
        if (pm.queryIntentActivities(intent, 0).size() > 0) {
            return true;
        }
        else {
            if (Util.DEBUG) {
                Log.d(TAG, "intent not supported " + intent);
            }
        }
        return false;
    }

    /**
     * Returns null when no app can receive a plain-text send, so callers must check before adding
     * the action; the new-document flag opens the receiver as a separate document in recents.
     */
    private static TidbitAction getShareAction(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (isSupported(intent)) {
            return new IntentAction(Resource.SHARE, intent);
        }
        else {
            return null;
        }
    }

    @Override
    public T getData() {
        return mData;
    }

    /**
     * Read from resources when the class is initialised, so CameraApp.getInstance must already
     * return a live app at that point.
     */
    private static final String KEY_VAL_DELIM
            = CameraApp.getInstance().getString(R.string.aware_copy_delim_key_value);

    /**
     * Adds the key, the delimiter, then vals joined by secondDelimiter with none after the last:
     * key "Phone", vals {"1","2"} and ", " give "Phone" + delimiter + "1, 2". Nothing is added for
     * a null list or null or empty vals.
     */
    public static void addToCopyString(ArrayList<String> list, String key, String[] vals, String secondDelimiter){
        if (list != null && vals != null && vals.length != 0) {
            StringBuilder cpString = new StringBuilder();
            cpString.append(key + KEY_VAL_DELIM);
            for (int i = 0; i < vals.length; i++){
                cpString.append(vals[i]);
                if (i < vals.length - 1){
                    cpString.append(secondDelimiter);
                }
            }
            list.add(cpString.toString());
        }
    }

    /**
     * The single-value form skips null or empty values, so blank fields never produce a bare key
     * line.
     */
    public static void addToCopyString(ArrayList<String> list, String key, String val){
        if (list != null && (val != null && !val.isEmpty())){
            StringBuilder cpString = new StringBuilder();
            cpString.append(key + KEY_VAL_DELIM).append(val);
            list.add(cpString.toString());
        }
    }

    public static enum Type {
        CLIPBOARD, INTENT, MULTI_INTENT,WIFI_AP, CANCEL
    }

    public static enum Resource {
        CONTACT(R.string.aware_action_contact, R.drawable.add_contact, Actions.ADD_CONTACT),
        COPY(R.string.aware_action_copy, R.drawable.copy_gc, Actions.COPY),
        DIAL(R.string.aware_action_dial, R.drawable.dial, Actions.CALL),
        EMAIL(R.string.aware_action_email, R.drawable.email, Actions.EMAIL),
        EVENT(R.string.aware_action_event, R.drawable.add_calendar, Actions.ADD_EVENT),
        LOCATION(R.string.aware_action_location, R.drawable.location, Actions.MAP),
        SEARCH(R.string.aware_action_search, R.drawable.search, Actions.SEARCH),
        SHARE(R.string.aware_action_share, R.drawable.share, Actions.SHARE),
        SMS(R.string.aware_action_sms, R.drawable.sms, Actions.SMS),
        WEB(R.string.aware_action_web, R.drawable.web, Actions.WEB),
        WIFI(R.string.aware_action_wifi, R.drawable.wifi, Actions.WIFI),
        AMAZON_RESULT(R.string.aware_info_amazon, R.drawable.web, Actions.AMAZON_RESULT),
        AMAZON_MORE(R.string.aware_info_amazon, R.drawable.web, Actions.AMAZON_MORE),
        AMAZON_HOME(R.string.aware_info_amazon, R.drawable.web, Actions.AMAZON_HOME),
        RETRY(R.string.dialog_retry, R.drawable.retry_gc, Actions.RETRY),
        CANCEL(R.string.aware_action_cancel, R.drawable.ic_cancel_white, Actions.CANCEL);

        private final int sRes;
        private final int sText;
        private final int sCheckinCode;

        /**
         * Arguments run text, icon, action; the analytics code is copied from the action's
         * checkInData when the enum loads.
         */
        Resource(int text, int res, Actions action) {
            sText = text;
            sRes = res;
            sCheckinCode = action.checkInData;
        }

        public int getIcon() {
            return sRes;
        }

        public int getText() {
            return sText;
        }

        public int getCheckinCode() {
            return sCheckinCode;
        }
    }
}

/*
 * Tracks the app's runtime permissions for camera, storage, audio and fine location in one
 * process-wide instance that an Activity drives. updatePermissions re-reads each grant into a map
 * and sets separate flags for missing critical permissions (camera, storage) and missing optional
 * ones, and it turns off the geo-location setting when location is not granted. requestPermission
 * asks the system for the group named by a request code and marks the manager as waiting.
 * permissionRequestResult then clears that wait, records the code, applies per-code follow-ups and
 * hands a snapshot of the map to a one-shot callback.
 */
package com.motorola.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsManager {
    /**
     * Request codes are passed to requestPermission and come back through permissionRequestResult;
     * PERM_REQ_NOT_PENDING means no result is currently recorded.
     */
    public static final int PERM_REQ_NOT_PENDING = 0;
    public static final int PERM_REQ_START_UP = 1;
    public static final int PERM_REQ_LOCATION_ONLY_BACK = 2;
    public static final int PERM_REQ_LOCATION_ONLY_FRONT = 3;
    public static final int PERM_REQ_AUDIO = 4;
    public static final int PERM_REQ_DND = 5;

    /**
     * Every tracked permission; isCriticalPermission splits it into two critical and two optional
     * entries, and its order fixes the order of checks and requests.
     */
    public static final List<String> PERMISSIONS =
            Collections.unmodifiableList(Arrays.asList(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.ACCESS_FINE_LOCATION));

    public static final String PERM_REQUEST_CODE = "perm_request_code";
    private static final String TAG =  PermissionsManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and shared from then on.
     */
    private static PermissionsManager mInstance;

    public interface PermissionResultCallback {
        void onPermissionRequestResult(Map<String, Boolean> permissionsMap);
    }
    /**
     * This and mOptionalPermissionsDenied are set from the missing flags only by a start-up
     * result, and are cleared before each new request or by resetDeniedPermissions.
     */
    private boolean mCriticalPermissionsDenied;
    /**
     * Recomputed by each updatePermissions call: true when CAMERA or WRITE_EXTERNAL_STORAGE is not
     * granted; mMissingOptionalPermissions does the same for the other two.
     */
    private boolean mMissingCriticalPermissions;
    /**
     * Maps each permission name to whether it is granted, with one entry per PERMISSIONS item from
     * construction on.
     */
    private Map<String, Boolean> mPermissionsMap;
    private boolean mMissingOptionalPermissions;
    private boolean mOptionalPermissionsDenied;
    private int mLastRequestedPermission;
    /**
     * True from a requestPermission call that really asks the system until permissionRequestResult
     * runs; a start-up request with nothing missing leaves it as it was.
     */
    private boolean mWaitingUserAction;

    /**
     * Used at most once: permissionRequestResult invokes it and then drops it, so it must be set
     * again for each request that needs it.
     */
    @Nullable
    private PermissionResultCallback mCallback;

    /**
     * Everything starts as granted, so queries made before the first updatePermissions report
     * nothing missing.
     */
    private PermissionsManager() {
        mPermissionsMap = new HashMap<>(PERMISSIONS.size());
        mMissingCriticalPermissions = false;
        mMissingOptionalPermissions = false;
        mCriticalPermissionsDenied = false;
        mOptionalPermissionsDenied = false;
        mLastRequestedPermission = PERM_REQ_NOT_PENDING;
        mWaitingUserAction = false;

        for (String permission: PERMISSIONS) {
            mPermissionsMap.put(permission, true);
        }
    }

    public static PermissionsManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionsManager();
        }
        return mInstance;
    }

    /**
     * Overwrites the map with checkSelfPermission results for the given activity. The missing
     * flags are reset first, so a permission granted since the last call clears its flag.
     */
    public synchronized void updatePermissions(Activity activity) {

        if (Util.DEBUG) {
            Log.d(TAG, "Update permissions");
        }

        mMissingCriticalPermissions = false;
        mMissingOptionalPermissions = false;
        for (String permission : PERMISSIONS) {
            boolean value = (activity.checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED);
            mPermissionsMap.put(permission, value);
            if (!value) {
                if (isCriticalPermission(permission)) {
                    mMissingCriticalPermissions = true;
                }else {
                    mMissingOptionalPermissions = true;
                }
                if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Location permission is denied, make sure we don't enable location services.
                    SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, false);
                }
            }
        }
    }

    public boolean isWaitingUserAction() {
        return mWaitingUserAction;
    }

    public synchronized boolean isMissingCriticalPermissions() {
        return mMissingCriticalPermissions;
    }

    /**
     * The name must be one of PERMISSIONS; any other key gives null from the map, and unboxing it
     * throws NullPointerException.
     */
    public boolean getPermission(String permission) {
        return mPermissionsMap.get(permission);
    }

    public boolean criticalPermissionsDenied() {
        return mCriticalPermissionsDenied;
    }

    /**
     * Does not re-read grants, so the denied flags and the location value it applies come from the
     * latest updatePermissions call, which must run first for them to reflect the user's answer.
     */
    public void permissionRequestResult(int permissionRequestCode) {
        mWaitingUserAction = false;
        mLastRequestedPermission = permissionRequestCode;
        switch (permissionRequestCode) {
            case PERM_REQ_START_UP:
                // Whatever is still missing after a start-up request counts as denied. For
                // example, if camera is granted and storage is refused, both the missing flag and
                // mCriticalPermissionsDenied are true.
                mCriticalPermissionsDenied = mMissingCriticalPermissions;
                mOptionalPermissionsDenied = mMissingOptionalPermissions;
                break;
            case PERM_REQ_LOCATION_ONLY_FRONT:
                // A front-location result also forces the camera-facing setting to the back
                // camera.
                SettingsManager.set(SettingsManager.CAMERA_FACING,
                        Camera.CameraInfo.CAMERA_FACING_BACK);
                // Maybe we got permission for location; let's notify our settings
                SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE,
                        mPermissionsMap.get(android.Manifest.permission.ACCESS_FINE_LOCATION));
                break;
            case PERM_REQ_LOCATION_ONLY_BACK:
                // Maybe we got permission for location; let's notify our settings
                SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE,
                        mPermissionsMap.get(android.Manifest.permission.ACCESS_FINE_LOCATION));
            // A back-location result falls through to here after updating the setting, so nothing
            // more happens.
            case PERM_REQ_AUDIO:
            default:
                break;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "permissionRequestResult" + toString());
        }

        if (mCallback != null) {
            // The callback gets a read-only copy, so later updatePermissions calls don't change
            // what it was given.
            mCallback.onPermissionRequestResult(
                    Collections.unmodifiableMap(new HashMap<>(mPermissionsMap))
            );
            mCallback = null;
        }
    }

    public int getLastReqCode() {
        return mLastRequestedPermission;
    }

    public void clearLastReqCode() {
        mLastRequestedPermission = PERM_REQ_NOT_PENDING;
    }

    /**
     * The answer arrives later through the activity, not as a return value. Each branch that asks
     * the system also stores false in its group's first-request setting, which
     * shouldShowPermissionRational reads.
     */
    public void requestPermission(Activity activity, int reqCode) {
        // Before requesting, reset these flags
        mCriticalPermissionsDenied = false;
        mOptionalPermissionsDenied = false;
        switch (reqCode){
            case PERM_REQ_LOCATION_ONLY_BACK:
            case PERM_REQ_LOCATION_ONLY_FRONT:
                String[] values = new String[1];
                values[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;
                mWaitingUserAction = true;
                activity.requestPermissions(values, reqCode);
                SettingsManager.set(SettingsManager.LOCATION_PERMISSION_FIRST_REQUEST, false);
                break;
            case PERM_REQ_AUDIO:
                String[] audio_permission = new String[1];
                audio_permission[0] = android.Manifest.permission.RECORD_AUDIO;
                mWaitingUserAction = true;
                activity.requestPermissions(audio_permission, reqCode);
                SettingsManager.set(SettingsManager.AUDIO_PERMISSION_FIRST_REQUEST, false);
                break;
            case PERM_REQ_START_UP:
                // Only the missing critical permissions are requested here.
                ArrayList<String> arrayList = new ArrayList<>();
                // For example, with CAMERA granted and storage not, only storage is requested.
                // With both granted, no request is made and the first-request setting stays as it
                // was.
                for (String permission : PERMISSIONS) {
                    if (isCriticalPermission(permission)) {
                        if (!mPermissionsMap.get(permission)) {
                            arrayList.add(permission);
                        }
                    }
                }

                int size = arrayList.size();
                if (size > 0) {
                    String[] reqValues = new String[size];
                    reqValues = arrayList.toArray(reqValues);
                    mWaitingUserAction = true;
                    activity.requestPermissions(reqValues, reqCode);
                    SettingsManager.set(SettingsManager.CRITICAL_PERMISSION_FIRST_REQUEST, false);
                }
                break;
            // These codes request nothing, though the denied flags were still cleared above.
            case PERM_REQ_DND:
            default:
                break;
        }
    }

    public static boolean isCriticalPermission(String permission) {
        return (permission.equals(android.Manifest.permission.CAMERA) ||
                permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Returns true when the app should explain the denial itself: the group's first-request
     * setting is false and the system gives no rationale for any of its permissions. For example,
     * after a start-up request, if shouldShowRequestPermissionRationale is false for both camera
     * and storage, the result is true.
     */
    public boolean shouldShowPermissionRational(int reqCode, Activity activity) {
        String [] reqPermissions = null;
        Setting firstRequestSetting = null;
        switch (reqCode) {
            case PERM_REQ_START_UP:
                reqPermissions = new String[] {android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

                firstRequestSetting = SettingsManager.get(
                        SettingsManager.CRITICAL_PERMISSION_FIRST_REQUEST);
                // Only the start-up setting is re-read from its persisted store before use; the
                // location and audio settings use getValue as it stands.
                firstRequestSetting.getPersistBehavior().performRead(firstRequestSetting);
                break;
            case PERM_REQ_LOCATION_ONLY_BACK:
            case PERM_REQ_LOCATION_ONLY_FRONT:
                reqPermissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION};
                firstRequestSetting = SettingsManager.get(
                        SettingsManager.LOCATION_PERMISSION_FIRST_REQUEST);
                break;
            case PERM_REQ_AUDIO:
                reqPermissions = new String[] {android.Manifest.permission.RECORD_AUDIO};
                firstRequestSetting = SettingsManager.get(
                        SettingsManager.AUDIO_PERMISSION_FIRST_REQUEST);
                break;
            case PERM_REQ_DND:
                break;
            case PERM_REQ_NOT_PENDING:
            default:
                break;
        }
        // DND, NOT_PENDING and unknown codes have no permissions to check, so they always return
        // false.
        if (reqPermissions == null) {
            return false;
        }

        boolean firstRequest = false;
        if (firstRequestSetting != null) {
            firstRequest = (boolean)firstRequestSetting.getValue();
        }

        boolean showRational = false;
        // The results are ORed, so one permission with a system rationale is enough to return
        // false.
        for (String permission : reqPermissions) {
            showRational |= activity.shouldShowRequestPermissionRationale(permission);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "shouldShowPermissionRational" +
                    " fistTime:" + firstRequest +
                    " showRational:" + showRational);
        }

        // Show our own rational only when it's not the first request and the
        // system would not show its rationale any more
        return (!firstRequest && !showRational);
    }

    /**
     * Clears only the denied flags; the missing flags and the map keep their values.
     */
    public void resetDeniedPermissions() {
        mCriticalPermissionsDenied = false;
        mOptionalPermissionsDenied = false;
    }

    /**
     * Replaces any callback that hasn't been used yet; only the next permissionRequestResult calls
     * it.
     */
    public void setCallback(@NonNull PermissionResultCallback permissionResultCallback) {
        mCallback = permissionResultCallback;
    }

    @Override
    public String toString() {
        return "PermissionsManager{" +
                "mCriticalPermissionsDenied=" + mCriticalPermissionsDenied +
                ", mPermissionsMap=" + mPermissionsMap +
                ", mMissingCriticalPermissions=" + mMissingCriticalPermissions +
                ", mMissingOptionalPermissions=" + mMissingOptionalPermissions +
                ", mOptionalPermissionsDenied=" + mOptionalPermissionsDenied +
                ", mLastRequestedPermission=" + mLastRequestedPermission +
                ", mWaitingUserAction=" + mWaitingUserAction +
                '}';
    }
}

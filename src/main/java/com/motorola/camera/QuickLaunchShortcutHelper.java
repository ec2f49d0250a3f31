/*
 * Builds the camera's dynamic launcher shortcuts and pushes them to ShortcutManager. Selfie and
 * video shortcuts are always built; portrait and super night shortcuts depend on app features.
 * editQuickLaunchShortcuts compares the IDs already published with the new list. It replaces the
 * whole dynamic set when the IDs differ and otherwise updates the existing shortcuts in place.
 * Each shortcut's intent is bound to this app's package.
 */
package com.motorola.camera;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuickLaunchShortcutHelper {

    private static final String SHORTCUT_ID_DEPTH = "Depth";
    private static final String SHORTCUT_ID_SELFIE = "Selfie";
    private static final String SHORTCUT_ID_SN = "SuperNight";
    private static final String SHORTCUT_ID_VIDEO = "Video";
    private static final String TAG = "QuickLaunchShortcutHelper";

    /**
     * The list order is Depth, then SuperNight when present, then Selfie and Video. Depth is
     * included when either depth or single-rear bokeh is supported. SuperNight is included when
     * its feature value is nonzero and the device is not special.
     */
    private static List<ShortcutInfo> createQuickLaunchShortcuts(ShortcutManager shortcutManager) {
        // build the new dynamic shortcut list
        CameraApp c = CameraApp.getInstance();
        List<ShortcutInfo> newSet = new ArrayList<>();
        ShortcutInfo shortcutVideo = new ShortcutInfo.Builder(c, SHORTCUT_ID_VIDEO)
                .setShortLabel(c.getString(R.string.shortcut_desc_video))
                .setIcon(Icon.createWithResource(c, R.drawable.ic_camera_quick_action_video))
                .setIntent(new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA)
                        .setPackage(c.getPackageName()))
                .build();

        ShortcutInfo shortcutSelfie = new ShortcutInfo.Builder(c, SHORTCUT_ID_SELFIE)
                .setShortLabel(c.getString(R.string.shortcut_desc_selfie))
                .setIcon(Icon.createWithResource(c,R.drawable.ic_camera_quick_action_selfie))
                .setIntent(new Intent("motorola.camera.intent.action.FRONT_CAMERA")
                        .setPackage(c.getPackageName()))
                .build();

        if (c.getAppFeatures().supports(AppFeatures.Feature.DEPTH_ENABLED) ||
                c.getAppFeatures().supports(AppFeatures.Feature.SINGLE_REAR_BOKEH)) {
            ShortcutInfo shortcutDepth = new ShortcutInfo.Builder(c, SHORTCUT_ID_DEPTH)
                    .setShortLabel(c.getString(R.string.shortcut_desc_portrait))
                    .setIcon(Icon.createWithResource(c,R.drawable.ic_camera_quick_action_portrait))
                    .setIntent(new Intent("motorola.camera.intent.action.DEPTH_CAPTURE")
                            .setPackage(c.getPackageName()))
                    .build();
            newSet.add(shortcutDepth);
        }
        if ( c.getAppFeatures().getValue(AppFeatures.Feature.SUPER_NIGHT, 0) != 0
                && !Util.isSpecialDevice()) {
            ShortcutInfo shortcutSN = new ShortcutInfo.Builder(c, SHORTCUT_ID_SN)
                    .setShortLabel(c.getString(R.string.shortcut_desc_super_night))
                    .setIcon(Icon.createWithResource(c,R.drawable.ic_camera_quick_action_night))
                    .setIntent(new Intent("motorola.camera.intent.action.SUPER_NIGHT_CAMERA")
                            .setPackage(c.getPackageName()))
                    .build();
            newSet.add(shortcutSN);
        }
        newSet.add(shortcutSelfie);
        newSet.add(shortcutVideo);
        return newSet;
    }

    /**
     * Does nothing when the ShortcutManager service is unavailable.
     */
    public static void editQuickLaunchShortcuts() {
        ShortcutManager shortcutManager = CameraApp.getInstance().getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }
        List<ShortcutInfo> shortcuts = createQuickLaunchShortcuts(shortcutManager);
        List<ShortcutInfo> existingSet = shortcutManager.getDynamicShortcuts();

        // updateShortcuts only changes shortcuts that are already published, so a new ID such as
        // Depth appearing needs the full setDynamicShortcuts replacement.
        if (requiresSet(existingSet, shortcuts)) { //Dynamic shortcut ids have changed
            if (Util.DEBUG) {
                Log.d(TAG, "Set Shortcuts");
            }
            shortcutManager.setDynamicShortcuts(shortcuts);
        } else { //Same ids, just update the existing shortcuts
            if (Util.DEBUG) {
                Log.d(TAG, "Update Shortcuts");
            }
            shortcutManager.updateShortcuts(shortcuts);
        }
    }

    /**
     * Disables only the Depth ID; the other shortcuts are left as they are.
     */
    public static void disableDepthShortcut() {
        ShortcutManager shortcutManager = CameraApp.getInstance().getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }
        shortcutManager.disableShortcuts(Collections.singletonList(SHORTCUT_ID_DEPTH));
    }

    /**
     * True when the two ID sets differ. Current {Selfie, Video} and intended {Depth, Selfie,
     * Video} fail on Depth's removal. Current {Depth, Selfie, Video} and intended {Selfie, Video}
     * leave Depth over. A duplicate ID in the intended list also returns true, because its second
     * removal fails.
     */
    private static boolean requiresSet(List<ShortcutInfo> currentSet, List<ShortcutInfo> intendedSet) {
        Set<String> idSet = new HashSet<>();
        for (ShortcutInfo si: currentSet) {
            idSet.add(si.getId());
        }
        for(ShortcutInfo si: intendedSet) {
            if (!idSet.remove(si.getId())) {
                return true;
            }
        }
        return !idSet.isEmpty();
    }
}

/*
 * Finds and caches the name of an installed package whose name starts with
 * com.motorola.imagertuning, through one shared, lazily created instance. The first lookup scans
 * the installed applications. Later calls return the cached name, or return null without
 * rescanning once a scan found nothing.
 */
package com.motorola.camera.utility;

import android.content.pm.ApplicationInfo;

import com.motorola.camera.CameraApp;

import java.util.HashMap;

public class PackageUtility {
    public static PackageUtility sInstance;
    public boolean mDeviceHasImagerTuning;

    public String mImagerTuningPackageName;

    public HashMap<String, String> mPackagesVersionMap;

    public PackageUtility() {
        // Starts true so the first call performs the scan.
        this.mDeviceHasImagerTuning = true;
        this.mImagerTuningPackageName = null;
        this.mPackagesVersionMap = new HashMap<>();
    }

    public synchronized static PackageUtility getInstance() {
        if (PackageUtility.sInstance == null) {
            PackageUtility.sInstance = new PackageUtility();
        }

        return PackageUtility.sInstance;
    }

    public String getImagerTuningName() {
        // Scans only while a match is still possible and none is cached yet.
        if (this.mDeviceHasImagerTuning && (this.mImagerTuningPackageName == null)) {
            for (ApplicationInfo pkg : CameraApp.sInstance.getPackageManager()
                    .getInstalledApplications(0)) {
                if (pkg.packageName.startsWith("com.motorola.imagertuning")) {
                    this.mImagerTuningPackageName = pkg.packageName;
                    break;
                }
            }
            if (this.mImagerTuningPackageName == null) {
                // Records that no match exists, so later calls skip the package query and return
                // null.
                this.mDeviceHasImagerTuning = false;
            }
        }
        return this.mImagerTuningPackageName;
    }
}

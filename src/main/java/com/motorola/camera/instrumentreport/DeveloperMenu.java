package com.motorola.camera.instrumentreport;

import com.motorola.camera.CameraApp;
import com.motorola.camera.shared.DeviceProperties;
import com.motorola.camera.Util;

/**
 * Class to maintain all information related to the developer menu changes. Any
 * new additions/modifications should happen in here.
 */
public class DeveloperMenu
{
    private static final String TAG = "DeveloperMenu";
    private static final String ROOTED_PROP_RESULT = "qe 1/1";

    // Reports to be Turned On.
    public static final int NO_REPORTS = 0;
    public static final int KPI_REPORT = 1 << 0;
    public static final int CURRENT_REPORT = 1 << 1;
    /**
     * Equals KPI_REPORT | CURRENT_REPORT, so it counts as enabled only when both of those bits are
     * enabled.
     */
    public static final int VIDEO_REPORT = 3;
    public static final int FEATURE_CONFIG = 1 << 2;
    public static final int CALIBRATION_REPORT = 1 << 3;
    public static final int CPU_REPORT = 1 << 4;
    public static final int ALL_REPORTS = KPI_REPORT | CURRENT_REPORT | FEATURE_CONFIG | CALIBRATION_REPORT | CPU_REPORT;

    /**
     * FEATURE_CONFIG is already part of ALL_REPORTS, so this equals ALL_REPORTS (31).
     */
    public static final int ENABLED_REPORTS = ALL_REPORTS | FEATURE_CONFIG;

    /**
     * Checks if the developer menu for reporting is enabled.
     * <p>
     * The menu is allowed only on test builds and not while a monkey is
     * driving the app. A device whose rooted property reads "qe 1/1" and that
     * is also marked secure never gets the menu.
     * </p>
     * 
     * @return <code>true</code> if the menu is to be shown; otherwise
     *         <code>false</code>
     */
    public static boolean isMenuEnabled()
    {
        boolean secDev = DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.SECURE_DEVICE) == 1;
        boolean rootedDev = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.ROOTED_DEVICE).equals(ROOTED_PROP_RESULT);

        // The rooted/secure part reduces to !(rootedDev && secDev).
        return !CameraApp.getInstance().isUserAMonkey() && Util.TEST_BUILD && ((rootedDev && !secDev) || !rootedDev);
    }

    /**
     * Checks if the report in question is enabled.
     * 
     * @param report The report to check.
     * @return <code>true</code> if the report is enabled; otherwise
     *         <code>false</code>
     */
    public static boolean isReportEnabled(int report)
    {
        // Every bit of report must be enabled. NO_REPORTS (0) therefore passes whenever the menu
        // is enabled.
        return isMenuEnabled() && ((ENABLED_REPORTS & report) == report);
    }
}

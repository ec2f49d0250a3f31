/*
 * Carries which widget was tapped and whether it was a first-time tap; each WIDGET constant holds
 * the integer that gets recorded.
 */
package com.motorola.camera.analytics;

import java.io.Serializable;

public class WidgetTapData implements Serializable {

    static public enum WIDGET {
        UNKOWN(0),
        ACTION_CAM_INFO(1),
        ;

        public final int mCheckInData;

        private WIDGET(int checkInData) {
            mCheckInData = checkInData;
        }
    }

    public WIDGET mWidget;
    public boolean mIsFirstTime = false;

    public WidgetTapData(WIDGET widget) {
        mWidget = widget;
    }
}

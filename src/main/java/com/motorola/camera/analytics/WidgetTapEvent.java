/*
 * Records a widget tap into the event bundle: the first-time flag is stored as 1 or 0, and the
 * widget is stored as its constant's mCheckInData integer.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

public class WidgetTapEvent extends LogEvent {
    public final static iAttribute<Integer> WIDGET_TYPE =
            new IntegerAttribute("TYPE");
    public final static iAttribute<Integer> FIRST_TIME =
            new IntegerAttribute("FRSTTME", 0);

    @Override
    public AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.WIDGET_TAP;
    }

    @Override
    public void addData(SynchronizedBundle checkIn, Bundle bundle,
            Object eventData) {
        // eventData must be a WidgetTapData; anything else makes this cast throw
        // ClassCastException.
        final WidgetTapData data = (WidgetTapData) eventData;

        int firstTime = data.mIsFirstTime ? 1 : 0;
        ((IntegerAttribute) FIRST_TIME).record(bundle, firstTime);
        ((IntegerAttribute) WIDGET_TYPE).record(bundle, data.mWidget.mCheckInData);
    }

    @Override
    public String getEventVersion() {
        return "1.0";
    }
}

/*
 * Extends NumberPickerPreference and overrides loadValues and onValueChange with empty bodies, so
 * it behaves like the base class.
 */
package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MultiShotRatePreference extends NumberPickerPreference {

    public MultiShotRatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void loadValues() {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }
}

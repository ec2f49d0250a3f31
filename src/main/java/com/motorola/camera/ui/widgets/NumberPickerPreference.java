/*
 * Provides a preference whose dialog holds a NumberPicker next to an optional suffix label.
 * onCreateDialogView builds the picker and calls the loadValues hook, which subclasses fill in to
 * set the range or displayed values. onBindDialogView then selects the stored value. showDialog
 * takes over the positive button, so a tap saves the picker value, notifies change listeners and
 * closes the dialog. The public getters and setters forward to the picker and work only after the
 * dialog view exists.
 */
package com.motorola.camera.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.motorola.camera.R;

public class NumberPickerPreference extends DialogPreference
    implements NumberPicker.OnValueChangeListener, View.OnClickListener {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Kept from the constructor because the dialog view is built later, in onCreateDialogView.
     */
    private Context mContext;
    /**
     * Null until onCreateDialogView runs, so every accessor below needs the dialog view to have
     * been created.
     */
    private NumberPicker mNumberPicker;
    private String mSuffix;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        parseAttributes(mContext, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        // Padding and the suffix text size are fixed values, not read from attributes.
        container.setPadding(6, 6, 6, 6);
        mNumberPicker = new NumberPicker(mContext);
        mNumberPicker.setOnValueChangedListener(this);
        mNumberPicker.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams npParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        container.addView(mNumberPicker, npParams);

        // Runs after the picker is created, so subclasses can set its range and displayed values
        // here.
        loadValues();

        // Called after loadValues because changing the range resets wrapping in NumberPicker.
        mNumberPicker.setWrapSelectorWheel(false);

        TextView textView = new TextView(mContext);
        if (mSuffix != null) {
            textView.setText(mSuffix);
        }
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(20);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        container.addView(textView, tvParams);

        return container;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Shows the saved value, within the range loadValues set; with none saved the picker
        // keeps its own value.
        mNumberPicker.setValue(getPersistedInt(mNumberPicker.getValue()));
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);

        // Set click callback on the positive button
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }

        // The positive button exists only once the dialog is shown, so the listener is replaced
        // after super.showDialog.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button == null) {
            return;
        }

        // Replaces the dialog's own handler, so a positive tap goes to onClick below rather than
        // through DialogPreference's default close path.
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The value is stored first and listeners are notified after, so what callChangeListener
        // returns does not change what is stored.
        if (shouldPersist()) {
            persistInt(mNumberPicker.getValue());
        }
        callChangeListener(mNumberPicker.getValue());
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }

        dialog.dismiss();
    }

    public void setDisplayedValues(String[] displayedValues) {
        mNumberPicker.setDisplayedValues(displayedValues);
    }

    public String[] getDisplayedValues() {
        return mNumberPicker.getDisplayedValues();
    }

    public void setValue(int value) {
        mNumberPicker.setValue(value);
    }

    public int getValue() {
        return mNumberPicker.getValue();
    }

    public void setMax(int maxValue) {
        mNumberPicker.setMaxValue(maxValue);
    }

    public int getMax() {
        return mNumberPicker.getMaxValue();
    }

    public void setMin(int minValue) {
        mNumberPicker.setMinValue(minValue);
    }

    public int getMin() {
        return mNumberPicker.getMinValue();
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Read the suffix attribute
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.NumberPickerPreference, 0, 0);

            // Reads the suffix from index 1 of the NumberPickerPreference styleable; with null
            // attrs the suffix stays null and the label is left empty.
            mSuffix = a.getString(1);

            // TypedArray must be recycled after use.
            a.recycle();
        }
    }

    /**
     * Empty hook; subclasses override it to set the picker's range or displayed values.
     */
    protected void loadValues() {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }
}

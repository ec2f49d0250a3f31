/*
 * EditText that lets a listener intercept the Back key before the input method sees it.
 */
package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackEditText extends EditText {
    private OnBackListener mListener;

    public BackEditText(Context context) {
        super(context);
    }

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackListener(OnBackListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // With no listener, Back is not consumed (false), so normal handling runs. With a
        // listener, the down event is consumed and only the release reaches onBack, whose result
        // is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && mListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return mListener.onBack(this);
            }
            return true;
        } else {
            return false;
        }
    }

    public interface OnBackListener {
        public boolean onBack(EditText edit);
    }
}

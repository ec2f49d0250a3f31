package com.motorola.camera.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A specialized sub-class of {@code WebView} to facilitate a "touch event"
 * callback mechanism for notifying the UI of a user touch event that occurred
 * on the web view.
 */
public class OnlineHelpWebView extends WebView {

    public interface OnTouchCallback {

        public void onTouchEvent(MotionEvent event);
    }
    private OnTouchCallback mTouchCallback;

    public OnlineHelpWebView(Context context) {
        super(context);
    }

    public OnlineHelpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineHelpWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The callback sees each event before the WebView handles it and cannot consume it. The
        // result still comes from super.
        if (mTouchCallback != null) {
            mTouchCallback.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Set the OnTouchCallback {@link OnTouchCallback} delegate.
     *
     * @param touchCallback the touch callback delegate.
     */
    public void setTouchCallback(OnTouchCallback touchCallback) {
        // Passing null stops notifications.
        mTouchCallback = touchCallback;
    }
}

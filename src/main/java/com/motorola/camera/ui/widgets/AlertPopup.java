/*
 * Shows an alert as a view inside an existing hierarchy rather than in a separate window. Builder
 * inflates the alert layout into a caller-supplied parent, replacing any earlier one. It then
 * applies an AlertPopupData, or single settings, to the AlertPopup found in that layout, and
 * create hands back that same instance. The popup's grandparent view is the backdrop: showPopup
 * makes it visible, dismiss hides it, and its key events cancel the alert. A button click runs the
 * caller's OnClickListener and then dismisses, while the mIsOnClick flag keeps the
 * OnDismissListener for dismissals that do not come from a click.
 */
package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;

public class AlertPopup
    extends Popup
    implements View.OnClickListener, View.OnKeyListener {

    /**
     * Link span used by stripUnderlines for HTML messages; it draws links without an underline and
     * in the dialog link color.
     */
    private static class URLSpanNoUnderline
            extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super runs first because it sets the underline and link color on the paint, and the
            // two lines after it must override both.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(CameraApp.getInstance().getColor(R.color.dialog_link_color));
        }
    }

    public static class Builder {

        private AlertPopup mPopup;

        public Builder(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            // Removing an earlier alert root keeps only one in the parent, so the findViewById for
            // R.id.popup below finds the newly inflated popup and not a stale one.
            View alertView = parent.findViewById(R.id.alert_popup_root);
            if (alertView != null) {
                parent.removeView(alertView);
            }
            // Inflated with attachToRoot false so the parent's layout params are used, then added
            // explicitly on the next line.
            alertView = inflater.inflate(R.layout.alert_popup, parent, false);
            parent.addView(alertView);

            mPopup = (AlertPopup) parent.findViewById(R.id.popup);
            // Must follow addView because initializeParent reaches the popup's grandparent, which
            // only exists once the layout is attached.
            mPopup.initializeParent();

            // Handle nav bar
            CameraApp instance = CameraApp.getInstance();
            if (instance.hasSoftTSB()) {
                // The spacer takes the height the soft bar uses, e.g. a raw height of 2340 and a
                // display height of 2214 give a 126 px spacer.
                int softTsbHeight = instance.getRawSize().y - instance.getDisplaySize().y;
                FrameLayout navSpacer = (FrameLayout) alertView.findViewById(R.id.navBarSpacer);
                navSpacer.getLayoutParams().height = softTsbHeight;
            }
        }

        /**
         * Applies every field of data at once, and fields left at 0 or null are skipped.
         */
        public Builder setAlertPopupData(AlertPopupData data) {
            /** Configure the message */
            ((RelativeLayout) mPopup.getParent().getParent()).setBackgroundColor(
                    data.backgroundColor);

            // The message sources exclude each other in priority order: resource id, then plain
            // text, then HTML, so a nonzero message hides messageText and messageHTML.
            if (data.message != 0) {
                mPopup.setMessage(data.message);
            } else if (data.messageText != null) {
                mPopup.setMessage(data.messageText);
            } else if (data.messageHTML != null) {
                mPopup.setMessageHTML(data.messageHTML);
            }

            /** Configure the title */
            if (data.title != 0) {
                // The title color is applied only together with a title; a color given without a
                // title is ignored.
                mPopup.setTitle(data.title);
                if (data.titleColor != 0) {
                    mPopup.setTitleColor(data.titleColor);
                }
            }

            /** Configure buttons and callbacks */
            if (data.positiveButtonText != 0 && data.positiveCallback != null) {
                // A button appears only when both its text and its callback are set. The styled
                // variant needs both a nonzero text color and a background; otherwise the layout's
                // own button style stays.
                if (data.btnTextColor != 0 && data.btnBackground != null) {
                    mPopup.setPositiveButton(data.positiveButtonText, data.positiveCallback,
                        data.btnTextColor, data.btnBackground, data.mBtnMinWidth);
                } else {
                    mPopup.setPositiveButton(data.positiveButtonText, data.positiveCallback);
                }
            }
            if (data.negativeButtonText != 0 && data.negativeCallback != null) {
                if (data.btnTextColor != 0 && data.btnBackground != null) {
                    mPopup.setNegativeButton(data.negativeButtonText, data.negativeCallback,
                        data.btnTextColor, data.btnBackground, data.mBtnMinWidth,
                        data.mBtnMarginEnd);
                } else {
                    mPopup.setNegativeButton(data.negativeButtonText, data.negativeCallback);
                }
            }

            // Shows the do-not-ask-again checkbox bound to this setting.
            if (data.dismissFutureDialogSetting != null) {
               mPopup.setDismissFutureDialogs(data.dismissFutureDialogSetting);
            }

            // Set the animation view
            if (data.view != null) {
                 mPopup.setAnimView(data.view);
            }

            /** Configure drawing */
            if (data.animDrawable != 0) {
                // If both animDrawable and drawable are set, they target the same ImageView, and
                // the plain drawable, applied second, replaces the animation.
                mPopup.setDrawable(data.animDrawable);
            }
            if (data.drawable != null) {
                mPopup.setDrawable(data.drawable);
            }

            if (data.mDismissListener != null) {
                mPopup.setOnDismissListener(data.mDismissListener);
            }
            // These three are applied on every call, so the data defaults overwrite any values set
            // earlier on this popup.
            mPopup.setKeepOrientation(data.keepOrientation);
            mPopup.setNegativeOnCancel(data.negativeOnCancel);
            mPopup.setPositiveAllCaps(data.positiveAllCaps);
            return this;
        }

        /**
         * The single setters below delegate to the popup's private setters and can be chained with
         * setAlertPopupData.
         */
        public Builder setPositiveButton(int stringId, OnClickListener callback) {
            mPopup.setPositiveButton(stringId, callback);
            return this;
        }

        public Builder setNegativeButton(int stringId, OnClickListener callback) {
            mPopup.setNegativeButton(stringId, callback);
            return this;
        }

        public Builder setTitle(int stringId) {
            mPopup.setTitle(stringId);
            return this;
        }

        public Builder setTitleColor(int colorId) {
            mPopup.setTitleColor(colorId);
            return this;
        }

        public Builder setMessage(int stringId) {
            mPopup.setMessage(stringId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mPopup.setMessage(message);
            return this;
        }

        /**
         * Nothing is built here; the popup was already attached to the parent in the constructor.
         */
        public AlertPopup create() {
            return mPopup;
        }
    }

    /**
     * Holder read by Builder.setAlertPopupData, where 0 or null means not set. Button text and
     * callbacks are private and set only in pairs through the setters below.
     */
    public static class AlertPopupData {

        private OnClickListener positiveCallback;
        private OnDismissListener mDismissListener;
        public OnClickListener negativeCallback;

        public int message = 0;
        public CharSequence messageText = null;
        public String messageHTML = null;
        /**
         * Resolved when the object is constructed, so CameraApp.getInstance must already return
         * the app.
         */
        public int backgroundColor =
            CameraApp.getInstance().getColor(R.color.translucent_background);
        public int title = 0;
        public int titleColor = 0;
        public int btnTextColor = 0;
        public Drawable btnBackground = null;

        private int positiveButtonText = 0;
        private int negativeButtonText = 0;
        public int backgroundAlpha = 255;
        public SettingsManager.Key dismissFutureDialogSetting = null;
        public int animDrawable = 0;
        public Drawable drawable = null;
        public View view = null;
        public boolean negativeOnCancel = true;
        public boolean keepOrientation = false;
        public boolean positiveAllCaps = true;
        public int mBtnMarginEnd = 0;
        public int mBtnMinWidth = 0;

        public void setPositiveButton(int resId, OnClickListener callback) {
            positiveCallback = callback;
            positiveButtonText = resId;
        }

        public void setNegativeButton(int resId, OnClickListener callback) {
            negativeCallback = callback;
            negativeButtonText = resId;
        }

        public void setOnDismissListener(OnDismissListener dismissListener) {
            mDismissListener = dismissListener;
        }

    }

    public interface OnClickListener {
        public void onClick(AlertPopup dialog);
    }

    public interface OnDismissListener {

        public void onDismiss();
    }

    private OnClickListener mPositiveClickListener;
    private OnClickListener mNegativeClickListener;
    private OnDismissListener mOnDismissListener;
    /**
     * True while onClick runs, so a dismiss triggered by a click skips the OnDismissListener.
     */
    private boolean mIsOnClick = false;
    private boolean mNegativeOnCancel = true;
    private boolean mKeepOrientation = false;

    /**
     * Listens to its own clicks so taps on the popup body reach the R.id.popup case of onClick,
     * which ignores them.
     */
    public AlertPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setFocusable(true);
    }

    /**
     * Cancels the popup, attempting a negative press if available, which will
     * then dismiss the popup.
     */
    public void cancel() {
        // The negative listener runs only when negativeOnCancel is set and a listener exists;
        // dismiss follows either way.
        if (mNegativeOnCancel && mNegativeClickListener != null) {
            mNegativeClickListener.onClick(this);
        }
        dismiss();
    }

    @Override
    public void showPopup(int anim) {
        // With keepOrientation set, the base class gets 0 in place of the requested animation.
        super.showPopup(mKeepOrientation ? 0 : anim);
        ((View) getParent().getParent()).setVisibility(View.VISIBLE);
    }

    @Override
    public void setOrientation(int orientation) {
        // Rotation requests are dropped entirely while keepOrientation is set.
        if (!mKeepOrientation) {
            super.setOrientation(orientation);
        }
    }

    /**
     * Set the mesage using the resource id of a string.
     *
     * @category PRIVATE
     */
    private void setMessage(int stringId) {
        TextView view = (TextView) findViewById(R.id.message);
        view.setText(stringId);
        // LinkMovementMethod makes link spans in the message respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Set the mesage using the given text.
     *
     * @category PRIVATE
     */
    private void setMessage(CharSequence message) {
        TextView view = (TextView) findViewById(R.id.message);
        view.setText(message);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setVisibility(View.VISIBLE);
    }

    private void setMessageHTML(String messageHTML) {
        TextView view = (TextView) findViewById(R.id.message);

        // Legacy mode parses the HTML, and the URLSpans it produces are then swapped by
        // stripUnderlines.
        view.setText(Html.fromHtml(messageHTML, Html.FROM_HTML_MODE_LEGACY));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setVisibility(View.VISIBLE);
        stripUnderlines(view);
    }

    // Replaces every URLSpan with one that draws no underline
    private void stripUnderlines(TextView textView) {
        // Works on a SpannableString copy so spans can be removed and added before the text is set
        // back.
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // The range is read before removeSpan because a detached span reports -1 for its start
            // and end.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Set the title of the popup.
     *
     * @category PRIVATE
     */
    private void setTitle(int stringId) {
        ((TextView) findViewById(R.id.alertTitle)).setText(stringId);
        findViewById(R.id.title_template).setVisibility(View.VISIBLE);
    }

    /**
     * Set the title color of the popup.
     *
     * @category PRIVATE
     */
    private void setTitleColor(int colorId) {
        ((TextView) findViewById(R.id.alertTitle)).setTextColor(colorId);
    }

    /**
     * Set the positive button using a resource id
     *
     * @category PRIVATE
     */
    private void setPositiveButton(int stringId, OnClickListener callback) {
        // button2 is the positive button and button1 the negative; onClick relies on this mapping.
        Button button = (Button) findViewById(R.id.button2);
        button.setText(stringId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        mPositiveClickListener = callback;
    }

    /**
     * Sets the positive button using text, text color, background drawable and minimum width
     *
     * @category PRIVATE
     */
    private void setPositiveButton(int stringResId, OnClickListener callback,
            int textColorResId, Drawable backgroundResId, int minWidth) {

        Button button = (Button) findViewById(R.id.button2);
        button.setText(stringResId);
        button.setMinWidth(minWidth);
        button.setTextColor(textColorResId);
        button.setBackground(backgroundResId);

        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        mPositiveClickListener = callback;
    }

    private void setDismissFutureDialogs(final SettingsManager.Key setting) {
        // Add DoNotAskAgain checkbox to dialog
        if (setting != null) {
            // The checkbox's initial checked state is left as the layout defines it.
            CheckBox doNotAskAgain = (CheckBox) findViewById(R.id.dialog_dismiss_checkbox);
            doNotAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The stored value is the inverse of the box, e.g. ticking it stores false and
                    // unticking it stores true.
                    SettingsManager.set(setting, !isChecked);
                }
            });
            doNotAskAgain.setVisibility(View.VISIBLE);
        }
    }

    private void setDrawable(int animDrawableID) {
        ImageView animView = (ImageView) findViewById(R.id.dialog_drawable);
        AnimationDrawable defaultTutorial = (AnimationDrawable)
                CameraApp.getInstance().getResources().getDrawable(animDrawableID);
        animView.setImageDrawable(defaultTutorial);
        if (defaultTutorial instanceof AnimationDrawable) {
            // A frame animation does not run until start is called.
            defaultTutorial.start();
        }

        animView.setVisibility(View.VISIBLE);
    }
    
    private void setDrawable(Drawable drawable) {
        ImageView drawableView = (ImageView) findViewById(R.id.dialog_drawable);

        drawableView.setImageDrawable(drawable);
        drawableView.setVisibility(View.VISIBLE);
    }

    private void setAnimView(View view) {
        // Refresh the view for re-use
        ViewGroup oldView = (ViewGroup) view.getParent();
        // A View that already has a parent cannot be added to another ViewGroup, so it is detached
        // first; this lets the same view be passed to a later popup.
        if (oldView != null) {
            oldView.removeView(view);
        }

        ImageView viewLayout = (ImageView) findViewById(R.id.dialog_drawable);
        ViewGroup parent = ((ViewGroup)viewLayout.getParent());
        // The view is appended as the last child of the container holding dialog_drawable.
        parent.addView(view);
    }

    private void initializeParent() {
        // Modify the view(grandparent) to handle dismissal of the dialog.
        View alertRoot = (View) getParent().getParent();
        // Clears any click listener on the backdrop and routes its key events to onKey.
        alertRoot.setOnClickListener(null);
        alertRoot.setOnKeyListener(this);
    }

    /**
     * Set the negative button using a string resource id.
     *
     * @category PRIVATE
     */
    private void setNegativeButton(int stringId, OnClickListener callback) {
        Button button = (Button) findViewById(R.id.button1);
        button.setText(stringId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        mNegativeClickListener = callback;
    }

    /**
     * Sets the negative button using text, text color, background drawable, minimum width
     * and end margin
     *
     * @category PRIVATE
     */
    private void setNegativeButton(int stringResId, OnClickListener callback,
            int textColorResId, Drawable backgroundResId, int minWidth, int marginEnd) {

        Button button = (Button) findViewById(R.id.button1);

        button.setText(stringResId);
        button.setTextColor(textColorResId);
        button.setBackground(backgroundResId);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        // The cast requires the button's parent to be a LinearLayout; the params object is changed
        // in place.
        params.setMarginEnd(marginEnd);
        button.setMinWidth(minWidth);

        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        mNegativeClickListener = callback;
    }

    private void setOnDismissListener(OnDismissListener dismissListener) {
        mOnDismissListener = dismissListener;
    }

    private void setNegativeOnCancel(boolean negativeOnCancel) {
        mNegativeOnCancel = negativeOnCancel;
    }

    private void setPositiveAllCaps(boolean positiveAllCaps) {
        Button button = (Button) findViewById(R.id.button2);
        // Always set from the data, so the default of true applies unless the caller clears it.
        button.setAllCaps(positiveAllCaps);
    }

    private void setKeepOrientation(boolean keepLoc) {
        mKeepOrientation = keepLoc;
    }

    /**
     * Dismiss the popup.
     */
    public void dismiss() {
        ((View) getParent().getParent()).setVisibility(View.GONE);
        dismissPopup();

        // QUICK_DRAW_TUTORIAL is cleared on every dismissal, whatever the alert shows.
        SettingsManager.set(SettingsManager.QUICK_DRAW_TUTORIAL, false);

        // When dismiss comes from onKey through cancel, mIsOnClick is false and the listener
        // fires; after a button click it is true and the listener is skipped.
        if (!mIsOnClick && mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
        // Reset here as well, because cancel reached from onClick comes back through dismiss.
        mIsOnClick = false;
    }

    /**
     * Handle the user touching a button the the popup.
     */
    @Override
    public void onClick(View view) {
        // Set before the callbacks so the dismiss calls below see a click in progress.
        mIsOnClick = true;
        switch (view.getId()) {
            case R.id.button1:
                if (mNegativeClickListener != null) {
                    mNegativeClickListener.onClick(this);
                    dismiss();
                }
                break;
            case R.id.button2:
                if (mPositiveClickListener != null) {
                    mPositiveClickListener.onClick(this);
                    dismiss();
                }
                break;
            // Taps on the popup body itself are ignored and do not close it.
            case R.id.popup:
                break;
            default:
                // Any other clicked id cancels, which also suppresses the OnDismissListener
                // because mIsOnClick is set.
                cancel();
                break;
        }
        mIsOnClick = false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Runs for every key and action, but only the key up calls cancel. All keys are consumed
        // while the root has focus.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            cancel();
        }
        return true;
    }
}

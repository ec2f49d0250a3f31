/*
 * Shows a short text message over the camera preview when a SHOW_TOAST notification arrives, and
 * hides it again after a delay. The component subscribes to the Notifier when the camera state
 * machine enters CameraInit and unsubscribes when the app starts closing. Each notification is
 * posted to mHandler, whose callback fades out and removes the view for any message it receives.
 * Before each show, the root layout is resized to the visible preview band, and the inner frame is
 * anchored to an edge chosen from the current orientation and the align-bottom flag.
 */
package com.motorola.camera.ui.uicomponents;

import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.RotateLayout;
import com.motorola.camera.ui.widgets.gl.NavBarBackground;
import com.motorola.camera.ui.widgets.gl.SettingTopBar;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.util.Collection;

/**
 * Toast UI component allows to display a simple message in an overlay over the preview.
 * It automatically disappears after few seconds.
 * Requires to be added to UI Components list.
 */
public class ToastUIComponent extends AbstractComponent implements Notifier.Listener {
    private static final String TAG = ToastUIComponent.class.getSimpleName();

    /**
     * Default time in milliseconds before an auto-hidden toast is removed, since it is passed to
     * sendEmptyMessageDelayed.
     */
    private static final int TOAST_DURATION = 2500;
    /**
     * Bound to the looper of the thread that builds the component. Every message means hide, and
     * display cancels a pending one before it schedules a new one.
     */
    private Handler mHandler;

    private final RelativeLayout mRootLayout;
    private final RotateLayout mFrame;
    private final RelativeLayout.LayoutParams mLayoutParams;
    private final TextView mText;

    /**
     * Last preview rectangle the root layout was sized for; updateToastLayout skips its work while
     * the preview rect is unchanged.
     */
    private RectF mPreviewRect;
    /**
     * Set only from a ToastFeature and then kept, so later plain String or int toasts reuse the
     * last chosen edge.
     */
    private boolean mAlignBottom = false;

    /**
     * Request object carried by a SHOW_TOAST notification. mTextResource is a string resource id
     * passed to TextView.setText, and mVisible false hides the current toast instead of showing
     * one.
     */
    public static class ToastFeature {
        public boolean mAutoHide;
        public boolean mVisible;
        public int mTextResource;
        public int mToastDuration;
        public boolean mAlignBottom;

        public ToastFeature(boolean visible, boolean autoHide, int textResource) {
            this(visible, autoHide, textResource, TOAST_DURATION, false);
        }

        public ToastFeature(boolean visible, boolean autoHide, int textResource, int toastDuration) {
            this(visible, autoHide, textResource, toastDuration, false);
        }

        public ToastFeature(boolean visible, boolean autoHide, int textResource, boolean alignBottom) {
            this(visible, autoHide, textResource, TOAST_DURATION, alignBottom);
        }

        public ToastFeature(boolean visible, boolean autoHide, int textResource, int toastDuration, boolean alignBottom) {
            mVisible = visible;
            mAutoHide = autoHide;
            mTextResource = textResource;
            mToastDuration = toastDuration;
            mAlignBottom = alignBottom;
        }
    }

    /**
     * Use the {@link UIComponentFactory} for creation.
     */
    protected ToastUIComponent(View rootView, EventListener listener) {
        super(rootView, listener);

        // The callback ignores the message contents, so sendEmptyMessage(0) hides at once and
        // sendEmptyMessageDelayed(0, ...) hides later.
        mHandler = new Handler(msg -> {
            Util.fadeOut(mParentView);
            remove();
            return true;
        });

        mRootLayout = (RelativeLayout) rootView.findViewById(R.id.toast);
        mFrame = (RotateLayout) rootView.findViewById(R.id.toast_frame);
        // This is the frame's own params object; updateLayoutParams changes it in place, and it is
        // set back on the frame to apply those changes.
        mLayoutParams = (RelativeLayout.LayoutParams) mFrame.getLayoutParams();
        mText = (TextView) rootView.findViewById(R.id.toast_message);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Only two kinds of transition matter here: initialization attaches the notifier listener,
        // and app closing detaches it.
        return new StateKeyCollectionBuilder().add(StateHelper.getAppClosingKeys()).add(CameraInit.INIT_KEY).build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        if(change.isEntering(CameraInit.INIT_KEY)) {
            Notifier.getInstance().addListener(Notifier.TYPE.SHOW_TOAST, this);
        }
        else if (StateHelper.isEnteringAppClosing(change)) {
            Notifier.getInstance().removeListener(Notifier.TYPE.SHOW_TOAST, this);
            // Removal is posted rather than run directly, so it happens on the handler's thread
            // after any toast already queued there.
            mHandler.post(this::remove);
        }
    }

    /**
     * All view work is posted to mHandler's thread. A String is shown as text, an Integer as a
     * string resource id, and a ToastFeature with its own options; null or any other type is
     * ignored.
     */
    public void onUpdate(Notifier.TYPE notifierType, final Object target) {
        if( Notifier.TYPE.SHOW_TOAST == notifierType) {
            mHandler.post(() -> {
                if(target instanceof String) {
                    showToast((String) target);
                }
                if(target instanceof Integer) {
                    showToast((int) target);
                }
                if(target instanceof ToastFeature) {
                    showToast((ToastFeature) target);
                }
            });
        }
    }

    /**
     * Rotates the component to the correct orientation.
     *
     * @param to the orientation to rotate the component
     */
    @Override
    public void rotate(final int to) {
        // mOrientation is read after the base rotate has run, and then the frame is turned and
        // re-anchored for that orientation.
        CameraApp.getInstance().postRunnable(() -> {
            ToastUIComponent.super.rotate(to);
            mFrame.setOrientation(mOrientation);
            mFrame.setLayoutParams(updateLayoutParams(mLayoutParams));
        });
    }

    /**
     * Sizes the root layout to the part of the preview not covered by the top bar or the nav bar
     * background. Example: with LayoutManager density 3, a top bar margin of 24 and a top bar
     * present, the top limit is 24*3 + 48*3 = 216, so a preview starting at 0 gets top 216. The
     * bottom is the smaller of the preview bottom and the view height minus the nav bar height.
     */
    private void updateToastLayout() {
        RectF previewRect = new RectF(CameraApp.getInstance().getPreviewRect());

        if (previewRect.equals(mPreviewRect)) {
            return;
        }
        mPreviewRect = previewRect;

        PreviewSize viewSize = CameraApp.getInstance().getViewSize();

        float top = previewRect.top;
        float density = LayoutManager.getDensity();
        float topBarMarginSize = LayoutManager.getTopBarMarginHeight();
        float topBarSize = SettingTopBar.hasTopBar() ?
                48.0F * density : 0;
        top = Math.max(top, (topBarMarginSize * density + topBarSize));

        float bottom = previewRect.bottom;
        float bottomBar = NavBarBackground.getNavBarBackgroundHeight();
        bottom = Math.min(bottom, viewSize.height - bottomBar);

        // get density relative to Android.
        density = DisplayMetricsHelper.getDensity(CameraApp.getInstance()) / density;

        // The ratio computed above rescales width, height and top margin from LayoutManager's
        // density to the Android display density; when the two densities are equal the ratio is 1
        // and the values pass through unchanged.
        RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams) mRootLayout.getLayoutParams();

        layoutParams.width = (int) (viewSize.width * density);
        layoutParams.height = (int)((bottom - top) * density);
        layoutParams.topMargin = (int) (top * density);

        mRootLayout.setLayoutParams(layoutParams);
    }

    /**
     * Anchors the toast frame for the current orientation. All relative rules are first reset to
     * the 0-degree layout, where a value of 0 clears a rule. Each case then overrides them: 0 pins
     * top or bottom, 180 swaps those two, and 90 and 270 pin left or right with vertical
     * centering. mAlignBottom picks the opposite edge in each case, and the edge margin is zero on
     * a CLI display.
     */
    private RelativeLayout.LayoutParams updateLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        float margin = 0;
        if (!mEventHandler.isCliDisplay()) {
            margin = CameraApp.getInstance().getResources()
                    .getDimensionPixelSize(R.dimen.toast_margin);
        }
        float marginNormal = CameraApp.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.toast_margin_normal);

        // Defaults for vertical orientation (0)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, mAlignBottom ? 0 : 1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mAlignBottom ? 1 : 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);

        switch (mOrientation) {
            case 0:
            // Orientation values other than 90, 180 and 270 use the 0-degree layout.
            default:
                layoutParams.topMargin = (int) margin;
                layoutParams.rightMargin = (int)marginNormal;
                layoutParams.leftMargin = (int)marginNormal;
                break;
            case 90:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, mAlignBottom ? 0 : 1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, mAlignBottom ? 1 : 0);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                layoutParams.leftMargin = (int) margin;
                break;
            case 180:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, mAlignBottom ? 1 : 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mAlignBottom ? 0 : 1);
                layoutParams.bottomMargin = (int) margin;
                layoutParams.rightMargin = (int)marginNormal;
                layoutParams.leftMargin = (int)marginNormal;
                break;
            case 270:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, mAlignBottom ? 1 : 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, mAlignBottom ? 0 : 1);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                layoutParams.rightMargin = (int) margin;
                break;
        }

        return layoutParams;
    }

    private void showToast(int toastMessage) {
        mText.setText(toastMessage);
        display();
    }

    private void showToast(String toastMessage) {
        mText.setText(toastMessage);
        display();
    }

    /**
     * The edge choice is stored and the frame re-anchored before the visibility check, so even a
     * hide request updates mAlignBottom.
     */
    private void showToast(ToastFeature toastFeature) {
        mAlignBottom = toastFeature.mAlignBottom;
        mFrame.setLayoutParams(updateLayoutParams(mLayoutParams));
        if (toastFeature.mVisible) {
            mText.setText(toastFeature.mTextResource);
            display(toastFeature.mAutoHide, toastFeature.mToastDuration);
        } else {
            // Hides immediately through the handler callback, which fades out and removes the
            // view.
            mHandler.sendEmptyMessage(0);
        }
    }

    private void display() {
        display(true, TOAST_DURATION);
    }

    /**
     * Clears any scheduled hide so the new toast gets its full duration. With autoHide false, the
     * toast stays until a hide message or app closing removes it.
     */
    private void display(boolean autoHide, int toastDuration) {
        mHandler.removeMessages(0);
        if (Util.DEBUG) {
            Log.d(TAG, "showing: " + mText.getText());
        }
        show();
        if (autoHide) {
            mHandler.sendEmptyMessageDelayed(0, toastDuration);
        }
    }

    /**
     * This component has no touch handling, so both click toggles do nothing.
     */
    @Override
    public void enableClick() {
    }

    @Override
    public void disableClick() {
    }

    @Override
    public void show() {
        // The layout is refreshed before the base show, so the toast appears within the current
        // preview area.
        updateToastLayout();

        super.show();
    }
}

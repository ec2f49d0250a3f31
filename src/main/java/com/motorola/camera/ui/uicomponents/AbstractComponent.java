/*
 * Base for UI components, holding either a ready parent view or a ViewStub to inflate later, with
 * default visibility, click, fade-animation and rotation behaviour that subclasses override. The
 * lifecycle methods are empty here. As a state-change listener it answers each ENTERING event by
 * posting checkViewStubInflation to the app. On the first entry into one of
 * viewStubInflationStates, that inflates the stub through the subclass hooks, and later entries
 * only refresh it. Type maps each component kind to the view id it lives under.
 */
package com.motorola.camera.ui.uicomponents;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.ui.widgets.RotateImageView;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AbstractComponent extends StateChangeListener implements UIComponent {
    private static final long ANIMATION_DURATION = 200L;

    protected final EventListener mEventHandler;
    protected View mParentView;
    protected ViewStub mViewStub;
    protected int mOrientation;

    /**
     * Exactly one of mParentView and mViewStub is set. init runs from this constructor, so an
     * override runs before the subclass's own field initializers.
     */
    protected AbstractComponent(View parent, EventListener listener) {
        if(parent instanceof ViewStub) {
            mViewStub = (ViewStub) parent;
        } else {
            mParentView = parent;
        }

        mEventHandler = listener;
        init();
    }

    @Override
    public void init() {
    }

    @Override
    public void start() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    /**
     * Cancels any running animation first, so a fade-in in flight never ends by calling show. Only
     * a visible view fades out, and the end action leaves it INVISIBLE with alpha 0.
     */
    @Override
    public void animateHide() {
        if (mParentView == null)
            return;

        ViewPropertyAnimator anim = mParentView.animate();
        if (anim == null)
            return;

        anim.cancel();

        if (mParentView.getVisibility() != View.VISIBLE)
            return;

        anim.setDuration(ANIMATION_DURATION)
                .alpha(0f)
                .withLayer()
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                });
    }

    @Override
    public void animateShow() {
        if (mParentView == null)
            return;

        ViewPropertyAnimator anim = mParentView.animate();
        if (anim == null)
            return;

        anim.cancel();

        // Skips a view that is already fully shown. Otherwise the start action makes it VISIBLE so
        // the fade from its current alpha can be seen.
        if (mParentView.getVisibility() == View.VISIBLE
                && mParentView.getAlpha() == 1f)
            return;

        anim.setDuration(ANIMATION_DURATION)
                .alpha(1f)
                .withLayer()
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        mParentView.setVisibility(View.VISIBLE);
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
    }

    @Override
    public void animateRemove() {
        // Same fade as animateHide, but the end action sets GONE, so the view also gives up its
        // layout space.
        if (mParentView == null)
            return;

        ViewPropertyAnimator anim = mParentView.animate();
        if (anim == null)
            return;

        anim.cancel();

        if (mParentView.getVisibility() != View.VISIBLE)
            return;

        anim.setDuration(ANIMATION_DURATION)
                .alpha(0f)
                .withLayer()
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                    }
                });
    }

    @Override
    public void disableClick() {
        if (mParentView != null) {
            mParentView.setClickable(false);
        }
    }

    @Override
    public void enableClick() {
        if (mParentView != null) {
            mParentView.setClickable(true);
        }
    }

    @Override
    public void hide() {
        if (mParentView != null) {
            mParentView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void remove() {
        if (mParentView != null) {
            mParentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void invisible() {
        if (mParentView != null) {
            mParentView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void rotate(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public void show() {
        if (mParentView != null) {
            mParentView.setAlpha(1f);
            mParentView.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Collections.emptyList();
    }

    /**
     * Hook: states whose entry should trigger inflation or refresh of the stub; empty means never.
     */
    protected List<StateKey> viewStubInflationStates() {
        return Collections.emptyList();
    }

    /**
     * A component built with a plain view counts as inflated from the start. A subclass must null
     * mViewStub after inflating, or it inflates again.
     */
    protected boolean isViewStubInflated() {
        return mViewStub == null;
    }

    protected void inflateViewStub() {
    }

    protected void updateViewStub() {
    }

    /**
     * For a listed state and a pending stub, it inflates then updates. Later entries of that state
     * only update, and unlisted states do nothing.
     */
    protected void checkViewStubInflation(StateKey key) {
        if (!isViewStubInflated() && viewStubInflationStates().contains(key)) {
            inflateViewStub();
            updateViewStub();
        } else if (viewStubInflationStates().contains(key)) {
            updateViewStub();
        }
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (ChangeEvent.Type.ENTERING == event.mType) {
            // Runs later through the app's posted runnable rather than in this callback, using the
            // state captured from this event.
            CameraApp.getInstance().postRunnable(() -> checkViewStubInflation(event.mState));
        }
    }

    /**
     * Component kinds with the id of the view or stub each uses as parent; INACTIVITY and
     * MEDIA_CONTROL have none.
     */
    public enum Type {
        CAMERA_VIEW(R.id.preview_surface),
        DEBUG_UI(R.id.developer_menu_stub),
        DIALOG_POPUP(R.id.main),
        INACTIVITY(null),
        MEDIA_CONTROL(null),
        MOD_SPLASH(R.id.mod_splash),
        ONLINE_HELP(R.id.oneline_help_stub),
        SETTING_PRO_WHEEL(R.id.setting_pro_wheel_stub),
        TALKBACK(R.id.talkback_stub),
        TOAST(R.id.toast),
        WATER_MARK_EDITOR(R.id.setting_water_mark_stub),
        CLI_ONBOARD(R.id.cli_container_stub),
        TIMER_DOTS(R.id.timer_dots_stub),
        SCENE_DETECTION_DEBUG(R.id.scene_debug_stub);

        @IdRes
        @Nullable
        private Integer mParentResId;

        Type(@Nullable @IdRes Integer parentResId) {
            this.mParentResId = parentResId;
        }

        @Nullable
        View getParentView(View rootView) {
            // Returns null for kinds without an id instead of searching.
            return mParentResId != null? rootView.findViewById(mParentResId) : null;
        }
    }

    /**
     * Acts only on large screens without a soft TSB. It expects resId to be a RotateImageView
     * inside a RelativeLayout under mParentView, and sets its bottom margin to the dimen resource
     * in pixels.
     */
    protected void adjustPos(int resId, int dimen) {
        if(!CameraApp.getInstance().isLargeScreen()) {
            return;
        }

        if(CameraApp.getInstance().hasSoftTSB()) {
            return;
        }

        RotateImageView rightButton = (RotateImageView) mParentView.findViewById(resId);
        int bottomMargin = CameraApp.getInstance().getResources().getDimensionPixelSize(dimen);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
        params.bottomMargin = bottomMargin;
        rightButton.setLayoutParams(params);
    }
}

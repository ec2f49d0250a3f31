/*
 * Shows the open-source licenses screen, a web view loading a bundled HTML asset, as a
 * state-driven UI component. The layout is inflated from a view stub for the licenses settings
 * state. stateChanged then shows or hides the root through the handler. The footer button sends a
 * back-key trigger, and rotate pads the root on the edge matching the current orientation.
 */
package com.motorola.camera.ui.uicomponents;

import android.app.Activity;
import android.os.Handler;
import android.util.ArraySet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.RotateLayout;
import com.motorola.camera2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class OpenSourceLicensesComponent extends AbstractComponent implements View.OnClickListener {
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the component.
     */
    public Handler mHandler = new Handler();
    /**
     * States in which the view stub is inflated, returned by viewStubInflationStates; it is
     * wrapped as unmodifiable so callers cannot change it.
     */
    @SuppressWarnings("checkstyle:staticvariablename")
    public static final List <StateKey> sInflationStates;
    static {
        List<StateKey> stateKeys = new ArrayList<>();
        stateKeys.add(SettingsStates.SETTINGS_LICENSES_KEY);
        sInflationStates = Collections.unmodifiableList(stateKeys);
    }

    public ConstraintLayout root;

    public OpenSourceLicensesComponent(View viewStubParentView, EventListener eventHandler) {
        super(viewStubParentView, eventHandler);
    }

    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Listens for the licenses state and Main.CLOSE_KEY; the ArraySet drops duplicates and the
        // result is read-only.
        Set<StateKey> states = new ArraySet<>();
        states.addAll(Arrays.asList(SettingsStates.SETTINGS_LICENSES_KEY));
        states.addAll(Arrays.asList(Main.CLOSE_KEY));

        return Collections.unmodifiableCollection(states);
    }

    @Override
    public void inflateViewStub() {
        // If not yet created, inflate the region views
        mParentView = mViewStub.inflate();
        // The stub is consumed by inflate; from here on mParentView holds the inflated layout that
        // rotate and stateChanged work on.
        mViewStub = null;

        Activity activity = (Activity)mParentView.getContext();
        root = mParentView.findViewById(R.id.open_sources_licenses_root);
        if(CameraApp.sInstance.isRtlLayout()) {

            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        TextView headerTitle = root.findViewById(R.id.open_sources_header_title);
        headerTitle.setText(R.string.action_licenses);

        Button footerBackButton = root.findViewById(R.id.open_sources_footer_button);
        footerBackButton.setOnClickListener(this);

        WebView licensesWebView = root.findViewById(R.id.open_sources_licenses_web_view);
        licensesWebView.loadUrl("file:///android_asset/open_source_licenses.html");

        // Applies the orientation that rotate recorded while the stub was still uninflated.
        rotate(mOrientation);
    }

    @Override
    public void onClick(View v) {
        // Only the footer button is handled, and it dispatches a back-key trigger to the event
        // handler instead of changing views directly.
        if(v.getId() == R.id.open_sources_footer_button) {
            Trigger trigger = new Trigger(Trigger.Event.BACK_KEY);
            mEventHandler.dispatchEvent(trigger);
        }
    }

    @Override
    public void rotate(int orientation) {
        // Stored before the inflation check, so an orientation received before inflation is
        // applied later by inflateViewStub.
        mOrientation = orientation;

        if (!isViewStubInflated()) {
            return;
        }

        // Top-bar height is converted to pixels by surface density and truncated by the cast. For
        // example, a height of 24 at density 2.75 gives 66 px, which goes on the bottom for 180,
        // the left for 270, the right for 90, and the top for 0 or any other value.
        int topBarMarginPx = (int) (LayoutManager.getTopBarMarginHeight() * LayoutManager.mSurfaceDensity);

        if (orientation == 180) {
            root.setPadding(0, 0, 0, topBarMarginPx);
        } else if (orientation == 270) {
            root.setPadding(topBarMarginPx, 0, 0, 0);
        } else if (orientation == 90) {
            root.setPadding(0, 0, topBarMarginPx, 0);
        } else {
            root.setPadding(0, topBarMarginPx, 0, 0);
        }

        // Update rotation degree for root
        ((RotateLayout)mParentView).setOrientation(orientation);

        // Trigger a requestLayout on the root view of the component
        mParentView.requestLayout();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        super.stateChanged(change);

        if (change.isEntering(SettingsStates.SETTINGS_LICENSES_KEY)) {
            Runnable r = () -> {
                // The root carries this id itself, so findViewById returns root; the work is
                // posted so that visibility and z-order change on the handler's thread.
                View openSourceLicenseRootView = root.findViewById(R.id.open_sources_licenses_root);
                openSourceLicenseRootView.setVisibility(View.VISIBLE);
                mParentView.bringToFront();
                openSourceLicenseRootView.invalidate();
            };
            mHandler.post(r);
        } else if (change.isExiting(SettingsStates.SETTINGS_LICENSES_KEY)) {
            Runnable r = () -> {
                View openSourceLicenseRootView = root.findViewById(R.id.open_sources_licenses_root);
                openSourceLicenseRootView.setVisibility(View.INVISIBLE);
            };
            mHandler.post(r);
        }
    }

    @Override
    public List<StateKey> viewStubInflationStates() {
        return OpenSourceLicensesComponent.sInflationStates;
    }
}

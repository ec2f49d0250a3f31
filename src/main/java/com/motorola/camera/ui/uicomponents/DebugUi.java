/*
 * Developer debug panel, inflated from its ViewStub the first time the DEBUG_UI state is entered.
 * Inflation builds a ViewPager whose tabs are report fragments selected by DeveloperMenu flags,
 * tints the tab strip, and sizes a spacer for notch screens. Each later entry into DEBUG_UI posts
 * work to mHandler, which shows the panel and refreshes the fragments. Exiting the state posts
 * hide. mHandler is created with no explicit looper, so it delivers on the looper of the thread
 * that constructs this component.
 */
package com.motorola.camera.ui.uicomponents;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.fragments.CalibrationDataFragment;
import com.motorola.camera.fragments.CpuReportFragment;
import com.motorola.camera.fragments.CurrentReportFragment;
import com.motorola.camera.fragments.KpiReportFragment;
import com.motorola.camera.fragments.RequeryBehavior;
import com.motorola.camera.fragments.SettingsFragment;
import com.motorola.camera.fragments.SettingsManagerFragment;
import com.motorola.camera.fragments.VideoReportFragment;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.ui.LayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class DebugUi extends AbstractComponent {
    /**
     * DEBUG_UI_KEY is the only state that triggers inflation; the list is unmodifiable.
     */
    private static final List<StateKey> sInflationStates;
    static {
        List<StateKey> states = new ArrayList<>();
        states.add(DebugUiState.DEBUG_UI_KEY);
        sInflationStates = Collections.unmodifiableList(states);
    }

    private ViewPager mViewPager;
    /**
     * Set only when the settings tab is enabled, so it stays null otherwise and callers check it.
     */
    private SettingsManagerFragment mSettingsManager;

    public DebugUi(View parent, EventListener listener) {
        super(parent, listener);
    }

    @Override
    protected List<StateKey> viewStubInflationStates() {
        return sInflationStates;
    }

    @Override
    protected void inflateViewStub() {
        super.inflateViewStub();
        // Clearing the stub marks the component as inflated for isViewStubInflated.
        mParentView = mViewStub.inflate();
        mViewStub = null;

        Activity activity = (Activity)mParentView.getContext();
        LinkedHashMap<String,Fragment> fragmentMap = getFragments();
        MyPageAdapter adapter = new MyPageAdapter(activity.getFragmentManager(), fragmentMap);
        mViewPager = (ViewPager) mParentView.findViewById(R.id.debug_ui_pager);
        mViewPager.setAdapter(adapter);

        PagerTabStrip pagerTabStrip = (PagerTabStrip)mViewPager.findViewById(R.id.pager_tab_strip);
        int accentColor = CameraApp.getInstance().getResources().getColor(R.color.app_accent, null);
        pagerTabStrip.setTabIndicatorColor(accentColor);

        FrameLayout notchSpace = (FrameLayout)mParentView.findViewById(R.id.notch_space);
        float density = LayoutManager.getDensity();
        if (mEventHandler.isNotchScreen()) {
            notchSpace.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams param = notchSpace.getLayoutParams();
            // Top-bar margin height multiplied by screen density, truncated to whole pixels.
            param.height = (int) (LayoutManager.getTopBarMarginHeight() * density);
            notchSpace.setLayoutParams(param);
        } else {
            notchSpace.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Collections.singletonList(DebugUiState.DEBUG_UI_KEY);
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The super call queues the stub check. The handler work below uses mViewPager, which only
        // inflation sets.
        super.stateChanged(event);
        if(event.isEntering(DebugUiState.DEBUG_UI_KEY)) {
            mHandler.post(() -> {
                // The callback ignores the message code, so any message shows the panel and
                // refreshes it.
                mHandler.sendEmptyMessage(1);
                if(mSettingsManager != null) {
                    mSettingsManager.updateValues();
                }
            });
        } else if(event.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            mHandler.post(this::hide);
        }
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Shows first, then walks every page: visible RequeryBehavior fragments re-query, and
            // SettingsFragment pages reload settings.
            show();
            MyPageAdapter adapter = (MyPageAdapter) mViewPager.getAdapter();
            for(int i = 0; i < adapter.getCount(); i++) {
                Fragment fragment = adapter.getItem(i);
                if (fragment instanceof RequeryBehavior && fragment.isVisible()) {
                    ((RequeryBehavior)fragment).reQuery();
                } else if(fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).reloadSettings();
                }
            }
            return true;
        }
    });

    /**
     * Insertion order fixes the tab order: camera info, settings, KPI, current, video analysis,
     * CPU. Each tab is added only when DeveloperMenu.isReportEnabled is true for its code.
     */
    private LinkedHashMap<String,Fragment> getFragments() {
        LinkedHashMap<String, Fragment> fragmentMap = new LinkedHashMap<>();

        if(DeveloperMenu.isReportEnabled(8)) {
            fragmentMap.put(CameraApp.getInstance().getString(R.string.debug_camera_info), new CalibrationDataFragment());
        }

        if(DeveloperMenu.isReportEnabled(4)) {
            mSettingsManager = SettingsManagerFragment.newInstance();
            fragmentMap.put(CameraApp.getInstance().getString(R.string.settings_tab_label), mSettingsManager);
        }

        if(DeveloperMenu.isReportEnabled(1)) {
            fragmentMap.put(CameraApp.getInstance().getString(R.string.kpi_tab_label), KpiReportFragment.newInstance(KpiReportFragment.class.getSimpleName()));
        }

        if(DeveloperMenu.isReportEnabled(2)) {
            fragmentMap.put(CameraApp.getInstance().getString(R.string.current_tab_label), CurrentReportFragment.newInstance(CurrentReportFragment.class.getSimpleName()));
        }

        if(DeveloperMenu.isReportEnabled(3)) {
            fragmentMap.put(CameraApp.getInstance().getString(R.string.video_analysis_tab_label), new VideoReportFragment());
        }

        if(DeveloperMenu.isReportEnabled(16)) {
            fragmentMap.put(CameraApp.getInstance().getString(R.string.cpu_tab_label), new CpuReportFragment());
        }

        return fragmentMap;
    }

    private static class MyPageAdapter extends FragmentPagerAdapter {
        private LinkedHashMap<String, Fragment> fragmentMap;

        public MyPageAdapter(FragmentManager fm, LinkedHashMap<String, Fragment> fragments) {
            super(fm);
            this.fragmentMap = fragments;
        }

        /**
         * Walks the values in insertion order up to position. For three fragments, position 1
         * yields the second; a position past the end yields the last, and an empty map yields
         * null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            int count = 0;
            for(Fragment fragment: fragmentMap.values()) {
                f = fragment;
                if(count == position) {
                    break;
                }
                count++;
            }

            return f;
        }

        @Override
        public int getCount() {
            return fragmentMap.size();
        }

        @Override
        public String getPageTitle(int position) {
            // Same walk over the keys, giving the tab label stored for that position.
            String s = null;
            int count = 0;
            for(String string: fragmentMap.keySet()) {
                s = string;
                if(count == position) {
                    break;
                }
                count++;
            }

            return s;
        }
    }
}

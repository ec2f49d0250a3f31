/*
 * Draws a set of live line charts over the camera view: one per selected capture result key, one
 * per enabled CPU core and, optionally, one each for viewfinder and GL frame rate. Exiting app
 * init and every plot-setting change rebuild the chart set in updateChartTextures. The GL thread
 * later releases the replaced textures and loads the new ones in onPreDraw. Values come from three
 * sources: onDebug reads each CaptureResult, onUpdate takes Notifier frame rates, and onStats
 * takes CPU frequencies. layout splits the space between the top and bottom margins evenly among
 * the charts, stacked vertically at 0/180 degrees and side by side otherwise.
 */
package com.motorola.camera.ui.widgets.gl;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fragments.CpuReportHelper;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.DebugStateMachine;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.CaptureResultChartTexture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Listens to settings, the debug sub state machine, the Notifier and CPU stats; most methods that
 * touch the chart maps are synchronized on the instance, so draw calls and rebuilds do not
 * interleave.
 */
public class CaptureResultCharts extends iGlComponent
        implements SettingChangeListener, DebugStateMachine.DebugListener, Notifier.Listener,
        CpuReportHelper.CpuStatsListener {
    private static final String TAG = "CaptureResultCharts";

    // position of plots on screen
    private static final float TOP_MARGIN = 34.0f; // units is dp (in dps)
    /**
     * Both margins are multiplied by mDensity in layout, so 126 dp at density 2 reserves 252 px at
     * the bottom.
     */
    private static final float BOTTOM_MARGIN = 126.0f; // units is dp (in dps)

    // amount of bleed between plots
    private static final float PLOT_MARGIN = 2.0f;

    private static final float ALPHA_NORMAL = 1.0f;
    /**
     * Applied to every chart while the debug UI state is active and restored to ALPHA_NORMAL on
     * exit.
     */
    private static final float ALPHA_DARKEN  = 0.5f; // when debug ui is entered

    // range of fps
    private static final float MIN_FPS = 0.0f;
    /**
     * Frame rate charts use a fixed 0 to 60 range, reapplied with every value in onUpdate.
     */
    private static final float MAX_FPS = 60.0f;

    // range of cpu
    private static final float MIN_CPU = 0.0f;
    /**
     * Prefix for the CPU chart keys "CPU0" to "CPU7", matched by index k in onStats.
     */
    private static final String CPU = "CPU";
    /**
     * Passed to CpuReportHelper.startCpuStats as the reporting period.
     */
    private static final long CPU_UPDATE_INTERVAL = 1000L; // milliseconds

    // this member holds the density from dp to pixels for display screen
    private float mDensity;

    // alpha applied to every chart texture
    private float mAlpha = ALPHA_NORMAL;

    // the GL textures need loading on GL thread, so this is that signal flag
    private boolean mNeedLoadTextures = false;

    // when configuration changes in user settings, we need to update mCaptureResultKeys
    private boolean mUpdateCaptureResultKeys = false;
    /**
     * Keyed by chart title; only titles whose part before "/" matches a key name in the latest
     * CaptureResult get an entry, so CPU and frame rate charts never appear here.
     */
    private Map<String, CaptureResult.Key> mCaptureResultKeys = new HashMap<>();
    /**
     * Array element to plot for each mapped title, e.g. "name/2" plots element 2; 0 when no usable
     * index follows the slash.
     */
    private Map<String, Integer> mCaptureResultIndexes = new HashMap<>();

    // this container maps keys request from user settings to a texture which will render
    // the actual plots on screen
    private Map<String, CaptureResultChartTexture> mChartTextures = new TreeMap<>();

    // replaced chart textures whose GL resources are released on the GL thread, in onPreDraw()
    private final List<CaptureResultChartTexture> mReleasedTextures = new ArrayList<>();

    /**
     * Package-private, so only code in this package creates the component.
     */
    CaptureResultCharts(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        // Only the density is captured here; chart textures are created later by
        // updateChartTextures and loaded in onPreDraw.
        mDensity = mRenderer.getSurfaceDensity();
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing was created before initialization, so there is nothing to release.
        if (!isTexInitialized()) {
            return;
        }

        // Releases both the active charts and those still queued for release, then empties every
        // map; charts come back only through another updateChartTextures call.
        mChartTextures.forEach((s, captureResultChartTexture) ->
                captureResultChartTexture.unloadTexture());
        mReleasedTextures.forEach(CaptureResultChartTexture::unloadTexture);
        mReleasedTextures.clear();

        mCaptureResultKeys.clear();
        mCaptureResultIndexes.clear();
        mChartTextures.clear();
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);

        // super.onRotate runs first so that layout reads the new mOrientation.
        if (!isTexInitialized()) {
            return;
        }

        layout();
    }

    @Override
    public synchronized boolean onPreDraw(float[] projectionMatrix,
                                          float[] oneMatrixOnlyAnimationMatrix,
                                          float[] eyeMatrix) {

        // Textures replaced by updateChartTextures are released here because their GL resources
        // must be freed on the GL thread.
        mReleasedTextures.forEach(CaptureResultChartTexture::unloadTexture);
        mReleasedTextures.clear();

        // The flag is not reset, so each frame checks isLoaded and loads only textures created
        // since the last rebuild.
        if (mNeedLoadTextures) {
            mChartTextures.forEach((s, captureResultChartTexture)->{
                if (!captureResultChartTexture.isLoaded()) {
                    captureResultChartTexture.loadTexture();
                }
            });
        }

        // Reports whether any chart exists to draw.
        return mChartTextures.size() > 0;
    }

    @Override
    public synchronized void onDraw(float[] projectionMatrix,
                                    float[] oneMatrixOnlyAnimationMatrix,
                                    float[] eyeMatrix) {

        mChartTextures.forEach((s, captureResultChartTexture)->
                captureResultChartTexture.draw(projectionMatrix, eyeMatrix));
    }

    @Override
    public void onSurfaceChanged(PreviewSize surface, PreviewSize screen) {
        // A new surface changes mViewSize, which sets every chart's size and position.
        layout();
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // App init exit starts the component, app closing stops it, and the debug UI key drives
        // the darkening.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(DebugUiState.DEBUG_UI_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Builds the charts before registering for setting changes; each of the five plot settings
        // then triggers a full rebuild through onChange.
        if (StateHelper.isExitingAppInit(event)) {
            Log.i(TAG, "exiting app init");

            updateChartTextures();

            event.getContext()
                    .getSubStateMachine(FsmContext.SubStateMachineType.DEBUG)
                    .addStateListener(this);
            SettingsManager.registerChangeListener(SettingsManager.PLOT_ENABLE, this);
            SettingsManager.registerChangeListener(SettingsManager.PLOT_CAPTURE_RESULT_KEYS, this);
            SettingsManager.registerChangeListener(SettingsManager.PLOT_PREVIEW_RATE, this);
            SettingsManager.registerChangeListener(SettingsManager.PLOT_CPU_FREQ_0_3, this);
            SettingsManager.registerChangeListener(SettingsManager.PLOT_CPU_FREQ_4_7, this);
        } else if (StateHelper.isEnteringAppClosing(event)) {

            // Undoes every registration made on init, including Notifier listeners that
            // updateChartTextures may have added, and stops the CPU stats reports.
            event.getContext()
                    .getSubStateMachine(FsmContext.SubStateMachineType.DEBUG)
                    .removeStateListener(this);
            Notifier.getInstance().removeListener(Notifier.TYPE.VIEWFINDER_FRAME_RATE, this);
            Notifier.getInstance().removeListener(Notifier.TYPE.GL_FRAME_RATE, this);

            SettingsManager.unregisterChangeListener(SettingsManager.PLOT_ENABLE, this);
            SettingsManager.unregisterChangeListener(
                    SettingsManager.PLOT_CAPTURE_RESULT_KEYS, this);
            SettingsManager.unregisterChangeListener(SettingsManager.PLOT_PREVIEW_RATE, this);
            SettingsManager.unregisterChangeListener(SettingsManager.PLOT_CPU_FREQ_0_3, this);
            SettingsManager.unregisterChangeListener(SettingsManager.PLOT_CPU_FREQ_4_7, this);

            CpuReportHelper.stopCpuStats(this);
        } else if (event.isEntering(DebugUiState.DEBUG_UI_KEY)) {
            // setAlpha also updates existing charts, while addChartTexture gives new ones the
            // current mAlpha.
            setAlpha(ALPHA_DARKEN);
        } else if (event.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            setAlpha(ALPHA_NORMAL);
        }
    }

    @Override
    public void onChange(Setting setting) {
        Log.i(TAG, "setting change " + setting);

        // Any plot setting change rebuilds all charts from the current setting values, not just
        // the changed one.
        updateChartTextures();
    }

    @Override
    public void onUpdate(Notifier.TYPE notifierType, Object value) {
        if (!isTexInitialized()) {
            return;
        }

        if (Notifier.TYPE.VIEWFINDER_FRAME_RATE == notifierType
                || Notifier.TYPE.GL_FRAME_RATE == notifierType) {
            // The chart key is the Notifier type's string, the same title used when the chart was
            // added in updateChartTextures.
            CaptureResultChartTexture chartTexture = mChartTextures.get(notifierType.toString());

            if (chartTexture != null) {
                // The value arrives as an Object and is unboxed to int.
                chartTexture.onValue((int) value);
                chartTexture.setMaximum(MAX_FPS);
                chartTexture.setMinimum(MIN_FPS);
            }
        }
    }

    @Override
    public void onStats(CpuReportHelper.CpuStatus[] statuses) {
        if (!isTexInitialized()) {
            return;
        }

        if (statuses == null || statuses.length == 0) {
            return;
        }

        // At most eight cores are read; a core whose group is disabled has no chart, so with only
        // cores 0-3 enabled, statuses[4] to statuses[7] are ignored.
        for (int k = 0 ; k < 8 && k < statuses.length ; k++) {
            CaptureResultChartTexture chartTexture = mChartTextures.get(CPU + k);
            if (chartTexture != null) {
                // An offline core plots 0, and the chart's top follows that core's reported
                // maximum frequency.
                chartTexture.onValue(statuses[k].mOnline ? statuses[k].mCurrent : 0);
                chartTexture.setMaximum(statuses[k].mMaximum);
                chartTexture.setMinimum(0);
            }
        }
    }

    private synchronized void setAlpha(float alpha) {
        mAlpha = alpha;

        mChartTextures.forEach((s, captureResultChartTexture) ->
                captureResultChartTexture.setAlpha(mAlpha));
    }

    private synchronized void updateChartTextures() {
        if (!isTexInitialized()) {
            return;
        }

        Log.i(TAG, "updateChartTextures");

        if (mCaptureResultKeys != null) {
            mCaptureResultKeys.clear();
        }

        if (mCaptureResultIndexes != null) {
            mCaptureResultIndexes.clear();
        }

        if (mChartTextures != null) {
            // Old textures are queued, not unloaded here, because unloading must happen on the GL
            // thread in onPreDraw.
            mReleasedTextures.addAll(mChartTextures.values());
            mChartTextures.clear();
        }

        String[] selectedKeysList = (String[])
                SettingsManager.get(SettingsManager.PLOT_CAPTURE_RESULT_KEYS).getValue();

        boolean isEnabled =
                SettingsManager.get(SettingsManager.PLOT_ENABLE).getValue();
        // With plotting off or no key list, no charts remain and CPU sampling stops; the frame
        // rate listeners are left as they were.
        if (!isEnabled || selectedKeysList == null) {
            CpuReportHelper.stopCpuStats(this);
            return;
        }

        // Each selected string becomes both the chart title and its map key.
        for (String item : selectedKeysList) {
            addChartTexture(item);
        }

        boolean isCpu03 =
                SettingsManager.get(SettingsManager.PLOT_CPU_FREQ_0_3).getValue();
        boolean isCpu47 =
                SettingsManager.get(SettingsManager.PLOT_CPU_FREQ_4_7).getValue();
        if (isCpu03 || isCpu47) {
            if (isCpu03) {
                for (int k = 0 ; k < 4 ; k++) {
                    addChartTexture(CPU + k);
                }
            }

            if (isCpu47) {
                for (int k = 4 ; k < 8 ; k++) {
                    addChartTexture(CPU + k);
                }
            }

            // CPU stats are delivered through mHandler every CPU_UPDATE_INTERVAL milliseconds and
            // arrive in onStats.
            CpuReportHelper.startCpuStats(this, mHandler, CPU_UPDATE_INTERVAL);
        } else {
            CpuReportHelper.stopCpuStats(this);
        }

        boolean isPreviewRate =
                SettingsManager.get(SettingsManager.PLOT_PREVIEW_RATE).getValue();

        // The chart keys match the Notifier type strings that onUpdate looks up.
        if (isPreviewRate) {
            Notifier.getInstance().addListener(Notifier.TYPE.VIEWFINDER_FRAME_RATE, this);
            Notifier.getInstance().addListener(Notifier.TYPE.GL_FRAME_RATE, this);
            addChartTexture(Notifier.TYPE.VIEWFINDER_FRAME_RATE.toString());
            addChartTexture(Notifier.TYPE.GL_FRAME_RATE.toString());
        } else {
            Notifier.getInstance().removeListener(Notifier.TYPE.VIEWFINDER_FRAME_RATE, this);
            Notifier.getInstance().removeListener(Notifier.TYPE.GL_FRAME_RATE, this);
        }

        // Both flags are set only when charts exist, so the GL thread loads them and the next
        // CaptureResult remaps the keys.
        if (mChartTextures.size() > 0) {
            layout();

            // the textures are loaded later on the GL thread, in onPreDraw()
            mNeedLoadTextures = true;
            mUpdateCaptureResultKeys = true;
        }
    }

    private void addChartTexture(String item) {
        // A new texture takes the current alpha, so charts added while the debug UI is open start
        // darkened.
        CaptureResultChartTexture texture = new CaptureResultChartTexture(mRenderer);
        texture.setAlpha(mAlpha);
        texture.setTitle(item);

        mChartTextures.put(item, texture);
    }

    /** recalculates view size and translations for each chart, by view orientation */
    private synchronized void layout() {
        if (!isTexInitialized() || mChartTextures.size() < 1) {
            return;
        }

        float surface_width = mViewSize.width;
        float surface_height = mViewSize.height;
        // Height left for charts: with a 1920 px high surface at density 2, 1920 - 252 - 68 = 1600
        // px.
        float offset_height = surface_height - BOTTOM_MARGIN * mDensity - TOP_MARGIN * mDensity;

        float top_margin = surface_height / 2.0f - TOP_MARGIN * mDensity;
        float bottom_margin = -surface_height / 2.0f + BOTTOM_MARGIN * mDensity;
        float left_margin = -surface_width / 2.0f;
        float right_margin = surface_width / 2.0f;
        PreviewSize viewSize;

        // the margin is applied on both sides of each plot
        if (mOrientation == 0 || mOrientation == 180) {
            // At 0/180 each chart gets full width and an equal share of the height, less 2 dp on
            // each side: with 4 charts, 1080 - 8 = 1072 by 1600 / 4 - 8 = 392 px.
            viewSize = new PreviewSize((int)(surface_width - (2 * PLOT_MARGIN * mDensity)),
                    (int)((offset_height / mChartTextures.size()) - (2 * PLOT_MARGIN * mDensity)));
        } else {
            viewSize = new PreviewSize((int)((surface_width / mChartTextures.size())
                    - (2 * PLOT_MARGIN * mDensity)),
                (int)(offset_height - (2 * PLOT_MARGIN * mDensity)));
        }

        Vector3F offsetStep = new Vector3F();
        Vector3F offset = new Vector3F();

        switch (mOrientation) {
            case 0:
                // Offsets are centre positions around the surface centre; at 0 degrees with the
                // numbers above, top_margin = 960 - 68 = 892, so the centres are 692, 292, -108
                // and -508, and the last chart ends at -708, the bottom margin.
                offsetStep.set(0, -offset_height / mChartTextures.size(), 0);
                offset.set(0, top_margin + offsetStep.y / 2.0f, 0);
                break;
            case 90:
                offsetStep.set(surface_width / mChartTextures.size(), 0, 0);
                // At 90 degrees charts run left to right, each centred so that its top edge meets
                // top_margin.
                offset.set(left_margin + offsetStep.x / 2.0f, top_margin - viewSize.height / 2.0f, 0);
                break;
            case 180:
                offsetStep.set(0, offset_height / mChartTextures.size(), 0);
                // At 180 degrees the stack starts at the bottom margin and moves upward.
                offset.set(0, bottom_margin + offsetStep.y / 2.0f, 0);
                break;
            case 270:
                offsetStep.set(-surface_width / mChartTextures.size(), 0, 0);
                // At 270 degrees charts start from the right edge and move left.
                offset.set(right_margin + offsetStep.x / 2.0f, top_margin - viewSize.height / 2.0f, 0);
                break;
        }

        // mChartTextures is a TreeMap, so charts are placed in sorted title order, not the order
        // they were added.
        for (CaptureResultChartTexture chartTexture : mChartTextures.values()) {
            chartTexture.setViewSize(viewSize);
            chartTexture.setPostTranslation(offset);

            chartTexture.setDisplayOrientation(mOrientation);
            // offset now holds the next chart's centre.
            offset.add(offsetStep);
        }
    }

    /**
     * Maps each chart title of the form "keyName" or "keyName/index" to the matching CaptureResult
     * key by name.
     */
    private void updateCaptureResultKeys(List<CaptureResult.Key<?>> captureResultKeys) {
        mCaptureResultKeys.clear();
        mCaptureResultIndexes.clear();

        for (String key : mChartTextures.keySet()) {
            String[] schema = key.split("/");
            int index = 0;
            String capResKey = schema[0];

            try {
                // A title without "/" or with a non-numeric index keeps index 0, and negative
                // indexes clamp to 0, so "name/-3" reads element 0.
                index = Math.max(0, Integer.parseInt(schema[1]));
            } catch (ArrayIndexOutOfBoundsException e) {
                // ignore
            } catch (NumberFormatException e) {
                // ignore
            }

            // keys are matched by name
            for (CaptureResult.Key captureResultKey : captureResultKeys) {
                // Only the first key with the same name is used; unmatched titles get no entry and
                // are skipped in onDebug.
                if (capResKey.equals(captureResultKey.getName())) {
                    mCaptureResultKeys.put(key, captureResultKey);
                    mCaptureResultIndexes.put(key, index);
                    break;
                }
            }
        }
    }

    @Override
    public synchronized void onDebug(CaptureResult captureResult) {
        if (!isTexInitialized()) {
            return;
        }

        // Keys are remapped on the first result after a rebuild, since the selected titles may
        // have changed.
        if (mUpdateCaptureResultKeys) {
            if (Util.VERBOSE) {
                captureResult.getKeys().forEach(key -> {
                    Object value = captureResult.get(key);
                    String type = value == null ? "?" : value.getClass().getSimpleName();
                    Log.v(TAG, "CaptureResult.Key<" + type + ">(" + key.getName() + ")");
                });
            }

            updateCaptureResultKeys(captureResult.getKeys());
            mUpdateCaptureResultKeys = false;
        }

        // Each mapped chart takes one value per result; other value types and out-of-range array
        // indexes add nothing.
        mCaptureResultKeys.forEach((key, value) -> {
            int index = mCaptureResultIndexes.get(key);
            CaptureResultChartTexture chartTexture = mChartTextures.get(key);

            Object object = captureResult.get(value);
            // Numbers plot as floats, array results plot the element at the chart's index, and
            // Boolean values plot 1 or 0.
            if (object instanceof Number) {
                Number number = (Number) object;
                chartTexture.onValue(number.floatValue());
            } else if (object instanceof int[]) {
                int[] numbers = (int[]) object;
                if (index < numbers.length) {
                    chartTexture.onValue(numbers[index]);
                }
            } else if (object instanceof float[]) {
                float[] numbers = (float[]) object;
                if (index < numbers.length) {
                    chartTexture.onValue(numbers[index]);
                }
            } else if (object instanceof Boolean) {
                Boolean bool = (Boolean) object;
                chartTexture.onValue(bool ? 1.0f : 0.0f);
            }
        });
    }
}

/*
 * Shows a yellow, right-aligned text block of live camera diagnostics (aperture, ISO, exposure,
 * frame rates, preview size, focus state, lux, white balance, gain, thermal level, AI scene,
 * battery current, active sensor) drawn through a TextTexture. Values arrive from the Notifier,
 * from capture-metadata bundles, from auto-focus callbacks, from the preview-size setting and from
 * camera open/preview status, and each is stored in a constant of the Components enum. Most
 * handlers then call updateTexture, which rebuilds the whole text and marks it dirty; the focus
 * callbacks only store their values. Nothing is rebuilt until loadTexture sets mLoaded. Callers
 * register through registerListeners and registerSubFsms, and poll isDirty to learn that the text
 * changed.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.camera2.CaptureResult;
import android.opengl.Matrix;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.mcf.McfCallbackAIScene;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.LinkedHashMap;
import java.util.Locale;

public class EnvFdbkTexture extends Texture implements Notifier.Listener, SettingChangeListener<Size>,
        EnvInfoStateMachine.EnvInfoListener, AutoFocusStateMachine.AutoFocusStateListener,
        CameraStateManager.CameraStatusSmListener {

    private static final String TAG = EnvFdbkTexture.class.getSimpleName();

    private static final float TEXT_SIZE = 12.0f;

    private static final float PADDING = 2.0f;

    private static final String NEWLINE = "\n";

    private static final String SPACE = " ";

    private static final String EMPTY = "";

    private static final String CURRENT = EMPTY;

    private static final String ISO = "ISO ";

    private static final String G_ = "G ";

    private static final String P_ = "P  ";

    private static final String FOCUS_MOVEMENT = "FOCUS M:";

    private static final String SUCCESS = " S:";

    private static final String PS_ = "PS ";

    private static final String AP = "f/";

    private static final String CCT = "CCT ";

    private static final String AWB = "AWB ";

    private static final String LP = "LP ";

    private static final String SCENE = "SCENE ";

    private static final String _FPS = " FPS";

    private static final String THRML = "THRML: ";

    private static final String ACTIVE_SENSOR_NAME = "";

    private TextTexture mTexture;

    private boolean mDirty;

    private boolean mLoaded;

    /**
     * Latest status per camera id, used to rebuild the viewfinder line; insertion order fixes the
     * order cameras appear in, and a repeated id keeps its first position.
     */
    private LinkedHashMap<String, CameraStateManager.CameraStatusHolder> mCachedCameraStatusHolder =
            new LinkedHashMap<>();

    /**
     * Smoothed battery current in milliamps; starts at 0, so the shown value climbs towards the
     * real current over many metadata updates.
     */
    private double mBatteryNow;

    EnvFdbkTexture(iRenderer renderer) {
        super(renderer);
        // Starts with empty text; content is filled in only after loadTexture.
        mTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE, Color.YELLOW, Color.TRANSPARENT);
    }

    @Override
    public synchronized void loadTexture() {
        mTexture.loadTexture();
        mTexture.setVisibility(true);
        mTexture.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        Point point = mRenderer.getSurfaceSize();
        // Wraps text at a quarter of the surface width minus padding in pixels, e.g. 1080 px wide
        // at density 3 gives 270 - 6 = 264 px.
        mTexture.setWordWrapWidth((int)(point.x/4.0f - PADDING*mRenderer.getSurfaceDensity()));
        mTexture.setTextAlign(Layout.Alignment.ALIGN_OPPOSITE);
        // mLoaded is still false here, so the updateTexture inside updateUiFromSettings returns
        // early; the explicit call below builds the first text once loading is marked.
        updateUiFromSettings();
        mLoaded = true;
        updateTexture();
    }

    @Override
    public void unloadTexture() {
        // Listeners are removed on every unload, even when the texture was never loaded.
        registerListeners(false);
        synchronized (this) {
            if (!mLoaded) {
                return;
            }
            for (Components i : Components.values()) {
                // VIEWFINDER_ACTIVE mirrors the cached camera status and is kept.
                if (Components.VIEWFINDER_ACTIVE == i) {
                    continue;
                }
                // Returning values to their defaults stops a later load from showing stale
                // readings.
                i.resetValue();
            }
            mTexture.unloadTexture();
            mLoaded = false;
        }
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mTexture.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public synchronized void setAlpha(float a) {
        mTexture.setAlpha(a);
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object value) {
        if (Util.VERBOSE) {
            Log.v(TAG, "event: " + type + ": " + value);
        }
        switch (type) {
            case GL_FRAME_RATE:
                // Only the three types handled here change stored values; the text is rebuilt for
                // every event, including ignored ones.
                Components.GL_FRAME_RATE.mValue =  G_ + value + _FPS;
                break;
            case VIEWFINDER_FRAME_RATE:
                Components.VIEW_FRAME_RATE.mValue = P_ + value;
                break;
            case AI_SCENE:
                // For AI_SCENE the value must be an McfCallbackAIScene, or the cast throws.
                Components.AI_SCENE.mValue = SCENE + ((McfCallbackAIScene)value).mScene;
                break;
            default:
                break;
        }
        updateTexture();
    }

    @Override
    public void onUpdate(@NonNull Bundle metadata) {
        // Each key is read only when present, so a bundle missing a key leaves that line at its
        // last value.
        if (metadata.containsKey(CaptureResult.LENS_APERTURE.getName())){
            // Value expected to be in format "X.X" without unit
            Components.APERTURE.mValue = (AP + String.valueOf(metadata.getFloat(CaptureResult.LENS_APERTURE.getName())));
        }
        if (metadata.containsKey(CaptureResult.SENSOR_SENSITIVITY.getName())) {
            // ISO value is expected in {x} format without a unit
            Components.ISO_GAIN.mValue = ISO + String.valueOf(metadata.getInt(CaptureResult.SENSOR_SENSITIVITY.getName()));
        }
        if (metadata.containsKey(CustomKeyHelper.LUX_IDX_KEY.getName())) {
            // %5.2f pads to at least five characters, e.g. 3.5 becomes "LXI  3.50".
            Components.LUX_IDX.mValue = String.format(Locale.US,"LXI %5.2f",metadata.getFloat(CustomKeyHelper.LUX_IDX_KEY.getName()));
        }
        if (metadata.containsKey(CustomKeyHelper.LUX_STANDARD_KEY.getName())) {
            Components.LUX.mValue = String.format(Locale.US,"LX %5.2f",metadata.getFloat(CustomKeyHelper.LUX_STANDARD_KEY.getName()));
        }
        if (metadata.containsKey(CustomKeyHelper.AWB_CCT_KEY.getName())) {
            // CCT should be shown with no units
            Components.AWB_CCT.mValue = CCT + metadata.getInt(CustomKeyHelper.AWB_CCT_KEY.getName());
        }
        if (metadata.containsKey(CustomKeyHelper.AWB_DECISION_KEY.getName())) {
            Components.AWB_DECISION.mValue = AWB + metadata.getInt(CustomKeyHelper.AWB_DECISION_KEY.getName());
        }
        if (metadata.containsKey(CaptureResult.SENSOR_EXPOSURE_TIME.getName())) {
            // Nanoseconds shown as milliseconds
            float expTimeFloat = (float)metadata.getLong(CaptureResult.SENSOR_EXPOSURE_TIME.getName()) /
                                            1000000f;
            // E.g. 33,333,333 ns becomes 33.33 and shows as "EXP 33.33".
            Components.EXPOSURE_TIME.mValue = String.format(Locale.US,"EXP %5.2f",expTimeFloat);
        }
        if (metadata.containsKey(CustomKeyHelper.LENS_POSITION_KEY.getName())) {
            // Should be shown with no units
            Components.LENS_POSITION.mValue =  LP + metadata.getInt(CustomKeyHelper.LENS_POSITION_KEY.getName());
        }
        // Real gain needs all three keys at once; if any is missing the last value stays.
        if (metadata.containsKey(CaptureResult.SENSOR_SENSITIVITY.getName()) &&
            metadata.containsKey(CustomKeyHelper.ISO100_GAIN_KEY.getName()) &&
            metadata.containsKey(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.getName())) {
            // Sensitivity times ISO100 gain times boost, with gain and boost scaled by 0.01; e.g.
            // ISO 400, gain 1.0 and boost 100 give 400 × 1.0 × 0.01 × 100 × 0.01 = 4.00, shown as
            // "RG  4.00".
            float realGainFloat = (float)metadata.getInt(CaptureResult.SENSOR_SENSITIVITY.getName())*
                    metadata.getFloat(CustomKeyHelper.ISO100_GAIN_KEY.getName()) * 0.01f*
                    metadata.getInt(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.getName()) * 0.01f;
            Components.REAL_GAIN.mValue = String.format(Locale.US,"RG %5.2f",realGainFloat);
        }
        if (metadata.containsKey(CustomKeyHelper.THERMAL_LEVEL_KEY.getName())) {
            Components.THERMAL.mValue = THRML + metadata.getInt(CustomKeyHelper.THERMAL_LEVEL_KEY.getName());
        }
        // Battery current is sampled once per metadata bundle, so the average advances at the
        // metadata rate and needs no key in the bundle.
        Components.CURRENT_MA.mValue = String.format(Locale.US,"%.0f",getCurrentNowMA()) + "mA";
        if (metadata.containsKey(CustomKeyHelper.MASTER_SENSOR_NAME.getName())) {
            Components.ACTIVE_SENSOR.mValue = metadata.getString(CustomKeyHelper.MASTER_SENSOR_NAME.getName());
        }
        updateTexture();
    }

    @Override
    public void onAutoFocusSuccess(CaptureResult result, boolean locked) {
        // The focus callbacks set values without rebuilding the text; they appear at the next
        // updateTexture triggered by another event.
        Components.FOCUS_LENS.mValue =  FOCUS_MOVEMENT+0;
        Components.FOCUS_SUCCESS.mValue =  SUCCESS+1;
    }

    @Override
    public void onAutoFocusFail(CaptureResult result, boolean locked) {
        Components.FOCUS_LENS.mValue = FOCUS_MOVEMENT+0;
        Components.FOCUS_SUCCESS.mValue = SUCCESS+0;
    }

    @Override
    public void onAutoFocusScan(CaptureResult result) {
        Components.FOCUS_LENS.mValue = FOCUS_MOVEMENT+1;
        Components.FOCUS_SUCCESS.mValue = SUCCESS+0;
    }

    @Override
    public void onAutoFocusInactive(CaptureResult result) {
        Components.FOCUS_LENS.mValue = FOCUS_MOVEMENT+0;
        Components.FOCUS_SUCCESS.mValue = SUCCESS+0;
    }

    @Override
    public void onManualFocusCompleted(CaptureResult result) {
        Components.FOCUS_LENS.mValue = FOCUS_MOVEMENT+0;
        Components.FOCUS_SUCCESS.mValue = SUCCESS+0;
    }

    @Override
    public void onManualFocusStarted(CaptureResult result) {
        Components.FOCUS_LENS.mValue = FOCUS_MOVEMENT+1;
        Components.FOCUS_SUCCESS.mValue = SUCCESS+0;
    }

    @Override
    public synchronized void onChange(Setting<Size> setting) {
        if (!mLoaded) {
            return;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "onChange -> " + setting.toString());
        }
        Components.PREVIEW_SIZE.mValue = PS_ + setting.getValue().toString();
        updateTexture();
    }

    /**
     * Resets every component except VIEWFINDER_ACTIVE to its default, then fills the preview size
     * straight from the current setting.
     */
    synchronized void updateUiFromSettings() {
        if (Util.VERBOSE) {
            Log.v(TAG, "updateUiFromSettings");
        }
        for (Components i : Components.values()) {
            if (Components.VIEWFINDER_ACTIVE == i) {
                continue;
            }
            i.mValue = i.mDefaultValue;
        }
        Components.PREVIEW_SIZE.mValue = PS_  +
                SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue().toString();
        updateTexture();
    }

    @Override
    public void onStatus(String cid, CameraStateManager.CameraStatusHolder holder) {
        if (Util.DEBUG) {
            Log.d(TAG, "onStatus cid:" + cid + " " + holder);
        }
        mCachedCameraStatusHolder.put(cid, holder);
        // The line is rebuilt from every cached camera on each call, not only from the camera that
        // changed.
        Components.VIEWFINDER_ACTIVE.mValue = EMPTY;
        mCachedCameraStatusHolder.forEach((iCid, iHolder) -> {
            if ((iHolder != null) && (CameraStateManager.Status.OPEN == iHolder.mOpen)) {
                // Adds "C<id>:1 " for each open camera whose preview is not STOPPED and "C<id>:0 "
                // otherwise; closed or null entries are skipped, e.g. "C0:1 C2:0 ".
                Components.VIEWFINDER_ACTIVE.mValue +=
                        String.format(Locale.US, "C%s:%d ", iCid, CameraStateManager.StreamStatus.STOPPED !=
                                iHolder.mPreview ? 1 : 0);
            }
        });
        // Drops the trailing space left by the last entry; an empty line stays empty when no
        // camera is open.
        if (Components.VIEWFINDER_ACTIVE.mValue.length() > 0) {
            Components.VIEWFINDER_ACTIVE.mValue = Components.VIEWFINDER_ACTIVE.mValue
                    .substring(0, Components.VIEWFINDER_ACTIVE.mValue.length() - 1);
        }
        updateTexture();
    }

    @Override
    public PointF getLayoutSize() {
        return mTexture.getLayoutSize();
    }

    /**
     * Reads and clears the flag, so each text rebuild is reported to one caller only once.
     */
    synchronized boolean isDirty() {
        boolean dirty = mDirty;
        mDirty = false;
        return dirty;
    }

    /**
     * Only components with a Notifier type are registered, and the same loop undoes it, keeping
     * add and remove symmetric.
     */
    void registerListeners(boolean register) {
        if (register) {
            if (Util.VERBOSE) {
                Log.v(TAG, "registerListeners");
            }
            for (Components i : Components.values()) {
                if (null != i.mNotifierType) {
                    Notifier.getInstance().addListener(i.mNotifierType, this);
                }
            }
            SettingsManager.registerChangeListener(SettingsManager.PREVIEW_SIZE, this);
        } else {
            if (Util.VERBOSE) {
                Log.v(TAG, "unregisterListeners");
            }
            for (Components i : Components.values()) {
                if (null != i.mNotifierType) {
                    Notifier.getInstance().removeListener(i.mNotifierType, this);
                }
            }
            SettingsManager.unregisterChangeListener(SettingsManager.PREVIEW_SIZE, this);
        }
    }

    /**
     * The context must supply ENV_INFO and AUTO_FOCUS sub-machines of these types, or the casts
     * fail.
     */
    void registerSubFsms(FsmContext context, boolean isRegister) {
        EnvInfoStateMachine envInfoStateMachine =
                (EnvInfoStateMachine)context.getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO);
        AutoFocusStateMachine afStateMachine =
                (AutoFocusStateMachine)context.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);
        CameraStateManager stateManager = CameraService.getCameraStateManager();
        if (isRegister) {
            envInfoStateMachine.addStateListener(this);
            afStateMachine.addStateListener(this);
            stateManager.addStateListener(this);
        } else {
            envInfoStateMachine.removeStateListener(this);
            afStateMachine.removeStateListener(this);
            stateManager.removeStateListener(this);
        }
    }

    private synchronized void updateTexture() {
        if (!mLoaded) {
            return;
        }
        // Order here fixes the on-screen line order; paired components share one line separated by
        // a space.
        String text = getLine(Components.APERTURE, Components.ISO_GAIN) +
                      getLine(Components.EXPOSURE_TIME) +
                      getLine(Components.VIEWFINDER_ACTIVE) +
                      getLine(Components.VIEW_FRAME_RATE,
                              Components.GL_FRAME_RATE) +
                      getLine(Components.PREVIEW_SIZE) +
                      getLine(Components.FOCUS_LENS,
                              Components.FOCUS_SUCCESS) +
                      getLine(Components.LENS_POSITION) +
                      getLine(Components.LUX) +
                      getLine(Components.LUX_IDX) +
                      getLine(Components.AWB_CCT) +
                      getLine(Components.AWB_DECISION) +
                      getLine(Components.REAL_GAIN) +
                      getLine(Components.THERMAL) +
                      getLine(Components.AI_SCENE) +
                      getLine(Components.CURRENT_MA) +
                      getLine(Components.ACTIVE_SENSOR);
        // Every non-empty line ends with a newline, and VIEW_FRAME_RATE is forced with a non-empty
        // default, so the text is never empty and this only strips the final newline.
        text = text.substring(0, text.length() - 1);
        mTexture.setText(text);
        mDirty = true;
    }

    /**
     * Joins the components' values with spaces; an empty value is replaced by its default only for
     * forced components, so a forced empty default still adds a space and keeps a blank line. The
     * trailing space becomes a newline, and nothing at all gives an empty string.
     */
    private String getLine(Components ...args) {
        StringBuilder builder = new StringBuilder(20);
        for (Components i : args) {
            if (!i.mValue.isEmpty()) {
                builder.append(i.mValue);
                builder.append(SPACE);
            } else if (i.mForced) {
                builder.append(i.mDefaultValue);
                builder.append(SPACE);
            }
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1).append(NEWLINE);
        }
        return builder.toString();

    }

    private double getCurrentNowMA() {
        BatteryManager batteryManager = (BatteryManager)CameraApp.getInstance().getSystemService(Context
                .BATTERY_SERVICE);
        // BatteryManager reports current in microamps; dividing by 1000 gives milliamps.
        int current =  batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        //Optimized moving average calculation
        mBatteryNow = 0.99*mBatteryNow + 0.01*(current / 1000.0);
        return mBatteryNow;
    }

    /**
     * Enum constants are single shared objects, so the values live beyond any one texture instance
     * and are reset through resetValue or updateUiFromSettings.
     */
    private enum Components {
        /**
         * Arguments are Notifier type (null means values come from elsewhere), default text and
         * whether an empty value is replaced by that default.
         */
        LUX(null, EMPTY, false),
        LUX_IDX(null, EMPTY, false),
        VIEWFINDER_ACTIVE(null, EMPTY, true),
        VIEW_FRAME_RATE(Notifier.TYPE.VIEWFINDER_FRAME_RATE, P_, true),
        GL_FRAME_RATE(Notifier.TYPE.GL_FRAME_RATE, G_ + _FPS, true),
        PREVIEW_SIZE(null, PS_, true),
        FOCUS_LENS(null, FOCUS_MOVEMENT + 0, false),
        FOCUS_SUCCESS(null, SUCCESS + 0, false),
        THERMAL(Notifier.TYPE.ENV_THERMAL_LEVEL, EMPTY, false),
        EXPOSURE_TIME(null,EMPTY, false),
        ISO_GAIN(null, EMPTY, true),
        APERTURE(null,EMPTY, true),
        AWB_CCT(null,EMPTY, false),
        AWB_DECISION(null,EMPTY, false),
        REAL_GAIN(null,EMPTY, false),
        LENS_POSITION(null,EMPTY, false),
        AI_SCENE(Notifier.TYPE.AI_SCENE, SCENE + "NONE", true),
        CURRENT_MA(null,EMPTY, false),
        ACTIVE_SENSOR(null,EMPTY, false);

        Components(Notifier.TYPE type, String defaultValue, boolean force) {
            mNotifierType = type;
            mDefaultValue = defaultValue;
            mValue = defaultValue;
            mForced = force;
        }

        private void resetValue() {
            mValue = mDefaultValue;
        }

        Notifier.TYPE mNotifierType;

        /**
         * Field initializers run before the constructor body, so the constructor's assignment of
         * the default wins.
         */
        String mValue = EMPTY;

        String mDefaultValue = EMPTY;

        boolean mForced;
    }
}

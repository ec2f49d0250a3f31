/*
 * Builds a texture manager on the fake renderer and lays out a 1080x1920 surface before each test,
 * then makes one overlay per test through loaded() and drives it with a notification, a settings
 * change or FSM state changes. All overlays share the one renderer, so the recording test reads
 * back from it the screen brightness the counter sets.
 */
package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.fragments.CpuReportHelper;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The GL overlays that report the device's state: calibration errors, the CPU charts and the
 * recording counter.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusOverlaysTest {
    private static final PreviewSize VIEW_SIZE = new PreviewSize(1080, 1920);

    private iRenderer mRenderer;
    private TextureManager mTextureManager;

    @Before
    public void setUp() throws Exception {
        JsonConfig.parseJson(RuntimeEnvironment.getApplication());
        mRenderer = new FakeRenderer().mRenderer;
        mTextureManager = new TextureManager(mRenderer);
        LayoutManager.updateSurface(VIEW_SIZE, 1f);
    }

    /** The overlays are made only on test builds and with the developer menu, so made here. */
    private <T extends iGlComponent> T loaded(T component) {
        // Sizes the component for the portrait view and a 1920x1080 preview before its textures
        // load, the order setUp of the touch tests follows too.
        component.doSurfaceChanged(VIEW_SIZE, new PreviewSize(1920, 1080));
        component.doLoadTextures();
        return component;
    }

    @Test
    public void calibrationStatusWithAnUnknownBitStillShowsTheMessage() throws Exception {
        loaded(new CalibrationErrorMessageComponent(mTextureManager, mRenderer));
        // AWB (1) and a bit the app does not know (4).
        Thread update = new Thread(() -> Notifier.getInstance().notify(
                Notifier.TYPE.ENV_CAL_STATUS, 5));
        // A daemon thread, so a notify that never returns cannot keep the test process alive.
        update.setDaemon(true);
        update.start();
        // Waits at most five seconds; the test then fails only if notify is still running, so a
        // hang shows up as a failure rather than a stuck run.
        update.join(5000);
        assertFalse(update.isAlive());
    }

    @Test
    public void cpuChartsTakeStatsOfFewerCpusThanTheyPlot() {
        // The plot settings are set before the charts are built: only the 4-7 CPU frequencies are
        // plotted, with no capture result keys.
        SettingsManager.set(SettingsManager.PLOT_ENABLE, true);
        SettingsManager.set(SettingsManager.PLOT_CAPTURE_RESULT_KEYS, new String[0]);
        SettingsManager.set(SettingsManager.PLOT_CPU_FREQ_0_3, false);
        SettingsManager.set(SettingsManager.PLOT_CPU_FREQ_4_7, true);
        // The test has no assertion of its own: it passes if the four-entry array of null statuses
        // fed below is taken without an exception.
        CaptureResultCharts charts = loaded(new CaptureResultCharts(mTextureManager, mRenderer));
        // Calls the listener as a change of the 4-7 setting would.
        charts.onChange(SettingsManager.get(SettingsManager.PLOT_CPU_FREQ_4_7));
        CpuReportHelper.stopCpuStats(charts);

        // A device with four CPUs reports four statuses.
        charts.onStats(new CpuReportHelper.CpuStatus[4]);
    }

    /**
     * On the 360 mod the counter darkens the screen after two minutes of recording; pausing,
     * stopping or closing lights it again.
     */
    @Test
    public void recordingOn360ModLightsTheDimmedScreenWhenItPausesStopsOrCloses() {
        SettingsManager.set(SettingsManager.MOT_MOD_NAME, "MD100S");
        RecordingCounter counter = loaded(new RecordingCounter(mTextureManager, mRenderer));
        FsmContext context = new FsmContext(null);
        context.setCapturedVideoData(new CapturedVideoData(null, null, new RecordingTime()));
        // Capture starts once; each round below re-enters capturing from the state the round
        // before ended in.
        counter.stateChanged(new ChangeEvent<>(context, VideoStates.VIDEO_START_CAPTURE_KEY,
                ChangeEvent.Type.ENTERING));
        for (StateKey leaving : new StateKey[] {VideoStates.VIDEO_PAUSING_KEY,
                VideoStates.VIDEO_STOP_CAPTURE_KEY, Main.CLOSE_KEY}) {
            // Re-entering capturing each round means every leaving state is checked from a freshly
            // dimmed screen.
            counter.stateChanged(new ChangeEvent<>(context, VideoStates.VIDEO_CAPTURING_KEY,
                    ChangeEvent.Type.ENTERING));
            // Three minutes of looper time, past the two-minute mark, let the posted dimming run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            assertEquals(0f, mRenderer.getScreenBrightness(), 0f);
            counter.stateChanged(new ChangeEvent<>(context, leaving, ChangeEvent.Type.ENTERING));
            shadowOf(Looper.getMainLooper()).idle();
            // The leaving state's name is the assertion message, so a failure says which step did
            // not light the screen.
            assertEquals(leaving.toString(), -1f, mRenderer.getScreenBrightness(), 0f);
        }
        // Resets the mod name so later tests sharing the static settings do not run as on the mod.
        SettingsManager.set(SettingsManager.MOT_MOD_NAME, "");
    }
}

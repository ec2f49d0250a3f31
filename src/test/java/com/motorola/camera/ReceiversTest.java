/*
 * Exercises the app's manifest receivers by sending real broadcasts through the application and
 * running the main looper after each one. Each test then checks what the receivers left behind:
 * started activities, vibrations, wake locks, the database file, component enabled states,
 * settings and Notifier events. Some tests call CameraApp's activity lifecycle callbacks directly
 * to put the app into the state a receiver checks. Settings, listeners, the locale and static
 * fields are restored in finally blocks because they outlive a test in the same JVM. The broadcast
 * helper is the only way in, and joinNewThreads waits for the threads that receivers start.
 */
package com.motorola.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.camera.cli.camera.CliCameraActivity;
import com.motorola.camera.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's broadcast receivers, each reached as Android reaches it: a broadcast with an action of
 * its manifest entry (Robolectric registers the manifest's receivers at the app's start).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The same application object as mApp, cast so that its activity callbacks and mod product id
     * can be reached.
     */
    private final CameraApp mCameraApp = (CameraApp) mApp;
    /**
     * SimStateReceiver's component; simStateSetting reads its enabled state, which the receiver
     * switches off once it has stored the country.
     */
    private final ComponentName mSimState = new ComponentName(mApp, SimStateReceiver.class);

    @Test
    public void anUpdateCreatesTheDatabaseAndStopsThePhotosApp() {
        try {
            broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        } finally {
            // The update's cache clearing (ClearCacheServiceTest) keeps its job queue per process:
            // the next app in this JVM is to meet its own job scheduler, as a new process does.
            ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class,
                    "sClassWorkEnqueuer")).clear();
        }

        // After the update, the database file exists and the photos package is the one the
        // ActivityManager shadow records for a background kill.
        assertTrue(mApp.getDatabasePath("smartcam.db").exists());
        assertEquals("com.google.android.apps.photos",
                shadowOf(mApp.getSystemService(ActivityManager.class)).getBackgroundPackage());
        // The update also leaves the SIM watch enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, simStateSetting());
    }

    @Test
    public void theSimWatchStoresTheCountryOnceTheSimIsLoadedThenTurnsItselfOff()
            throws InterruptedException {
        // A boot alone enables the SIM watch but, unlike the update, creates no database.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, simStateSetting());
        assertFalse(mApp.getDatabasePath("smartcam.db").exists());
        // The country that the receiver should store once the SIM is loaded.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setNetworkCountryIso("fr");

        // The thread snapshot is taken before the broadcast, so joinNewThreads waits only for the
        // receiver's own thread.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        // An ABSENT state must store no country.
        broadcast(simState("ABSENT"));
        // The receiver reads the state on a thread of its own: it has ended.
        joinNewThreads(running);
        assertFalse(CountryDetector.hasStoredCountry(mApp));
        // The LOADED state stores the country and disables the component. The wait ends on any
        // setting other than enabled, and the next assertion pins that setting to disabled.
        broadcast(simState("LOADED"));
        StandInDevice.runUntil(
                () -> simStateSetting() != PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, simStateSetting());
        assertEquals("fr", CountryDetector.getCountryIso(mApp));
        // A later boot leaves the component disabled, so the watch stays off once it has run.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, simStateSetting());
    }

    @Test
    public void theCameraButtonStartsTheStoppedCameraAsAQuickLaunch() {
        // With no camera activity started, the button launches Camera directly.
        broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName(mApp, Camera.class), started.getComponent());
        assertEquals(Intent.ACTION_CAMERA_BUTTON, started.getAction());
        assertTrue(started.hasCategory(CameraIntentReceiver.CATEGORY_QUICK_LAUNCH));
        // The intent must carry exactly these three flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags());
        // A 200 ms vibration and a held wake lock come with the quick launch.
        assertEquals(200, shadowOf(mApp.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aMediaControlStartsTheStoppedCameraForMotoVoice() {
        // Set before the broadcast; the vibration pattern asserted below is the one checked while
        // this feature is present.
        shadowOf(mApp.getPackageManager()).setSystemFeature("com.motorola.haptic", true);

        broadcast(new Intent(MediaControlReceiver.ACTION_TAKE_PICTURE));

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName(mApp, Camera.class), started.getComponent());
        // The caller extra carries MOTO_VOICE into the started screen.
        assertEquals(MediaControlReceiver.MOTO_VOICE,
                started.getStringExtra(CameraIntentReceiver.EXTRA_CALLER));
        assertArrayEquals(new long[] {0, 0, 113},
                shadowOf(mApp.getSystemService(Vibrator.class)).getPattern());
    }

    @Test
    public void aLaunchWhileTheCameraRunsGoesToItsMediaControlButAGestureOnTheCoverIsDropped() {
        List<Intent> starts = new ArrayList<>();
        // A local receiver for ACTION_CAM_START that counts the launches forwarded to the running
        // camera.
        BroadcastReceiver camera = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                starts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(mApp).registerReceiver(camera,
                new IntentFilter(CameraIntentReceiver.ACTION_CAM_START));
        List<String> controls = new ArrayList<>();
        // Collects the actions that reach the MEDIA_CONTROL listeners.
        Notifier.Listener listener = (type, object) -> controls.add(((Intent) object).getAction());
        Notifier.getInstance().addListener(Notifier.TYPE.MEDIA_CONTROL, listener);
        // Started and resumed, so the receivers treat the camera as running and forward to it
        // instead of starting an activity.
        mCameraApp.onActivityStart();
        mCameraApp.onActivityResume();
        Intent gesture = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE).putExtra(
                CameraIntentReceiver.EXTRA_CAMERA_LAUNCH_SOURCE,
                CameraIntentReceiver.LAUNCH_SOURCE_WIGGLE);
        try {
            // Off the CLI display, the selfie command, the camera button and the gesture each
            // forward a start, three in all. Only the selfie command and the gesture reach the
            // media control listeners.
            SettingsManager.set(SettingsManager.CURRENT_DISPLAY_IS_CLI, false);
            broadcast(new Intent(MediaControlReceiver.ACTION_TAKE_SELFIE));
            broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
            broadcast(gesture);
            // On the CLI display the same gesture is dropped, so starts stays at three.
            SettingsManager.set(SettingsManager.CURRENT_DISPLAY_IS_CLI, true);
            broadcast(gesture);
        } finally {
            // The shared setting, the listener and the local receiver are undone even if a
            // broadcast throws.
            SettingsManager.set(SettingsManager.CURRENT_DISPLAY_IS_CLI, false);
            Notifier.getInstance().removeListener(Notifier.TYPE.MEDIA_CONTROL, listener);
            LocalBroadcastManager.getInstance(mApp).unregisterReceiver(camera);
        }

        // Nothing was started directly; the running camera only received forwarded intents.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(3, starts.size());
        assertEquals(List.of(MediaControlReceiver.ACTION_TAKE_SELFIE,
                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE), controls);
    }

    @Test
    public void anIntentWhileTheCameraIsOnlyStartedWaitsUntilItStops() {
        // As in a new process, no permission prompt awaits the user (a camera run before in this
        // JVM may have left one): the intent would be dropped then.
        ReflectionHelpers.setStaticField(PermissionsManager.class, "mInstance", null);
        // Started but not resumed: the button intent is held rather than launched.
        mCameraApp.onActivityStart();
        broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        assertNull(shadowOf(mApp).getNextStartedActivity());

        mCameraApp.onActivityStop();
        // Advances the clock by 100 ms, so the launch held until the stop runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(new ComponentName(mApp, Camera.class),
                shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    @Test
    public void launchesForbiddenByPolicyOrSettingsAreDroppedAndTheNextIsTaken() {
        ComponentName admin = new ComponentName(mApp, "Admin");
        DevicePolicyManager policy = mApp.getSystemService(DevicePolicyManager.class);
        // An active admin that disables the secure camera, together with a locked keyguard, blocks
        // the launch.
        shadowOf(policy).setActiveAdmin(admin);
        policy.setKeyguardDisabledFeatures(admin,
                DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA);
        KeyguardManager keyguard = mApp.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        assertNull(shadowOf(mApp).getNextStartedActivity());

        shadowOf(keyguard).setKeyguardLocked(false);
        // With QUICK_DRAW off, a launch from the power_double_tap caller with the wiggle source is
        // dropped. The setting is restored in finally because it outlives the test.
        SettingsManager.set(SettingsManager.QUICK_DRAW, false);
        try {
            broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON).putExtra(
                    CameraIntentReceiver.EXTRA_CALLER, "power_double_tap").putExtra(
                    CameraIntentReceiver.EXTRA_CAMERA_LAUNCH_SOURCE,
                    CameraIntentReceiver.LAUNCH_SOURCE_WIGGLE));
        } finally {
            SettingsManager.set(SettingsManager.QUICK_DRAW, true);
        }
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // With the keyguard unlocked, a plain button press launches Camera, so the earlier drops
        // left nothing that blocks the next launch.
        broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        assertEquals(new ComponentName(mApp, Camera.class),
                shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    @Test
    public void aLocaleChangeStoresItsLanguageOrEnglishAndRebuildsTheShortcuts() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // French is stored as its language code; the Japanese locale below is not kept and
            // falls back to en.
            assertEquals("fr", SettingsManager.get(SettingsManager.LANGUAGE_SELECT).getValue());
            List<String> ids = new ArrayList<>();
            // The shortcuts rebuilt on the change include the Selfie and Video ids.
            for (ShortcutInfo shortcut : mApp.getSystemService(ShortcutManager.class)
                    .getDynamicShortcuts()) {
                ids.add(shortcut.getId());
            }
            assertTrue(ids.contains("Selfie") && ids.contains("Video"));

            Locale.setDefault(Locale.JAPAN);
            broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            assertEquals("en", SettingsManager.get(SettingsManager.LANGUAGE_SELECT).getValue());
        } finally {
            // Restores the JVM default locale, which other tests in this process would otherwise
            // inherit.
            Locale.setDefault(before);
        }
    }

    @Test
    public void aPrinterModIsTakenWhileTheCameraHandlesModsAndItsDetachOrConflictEndsIt() {
        // Turns on the mods feature and answers the cameramod authority with a provider built from
        // the given mod info.
        shadowOf(mApp.getPackageManager()).setSystemFeature("com.motorola.hardware.mods", true);
        ShadowContentResolver.registerProviderInternal("com.motorola.cameramod.provider",
                new StandInDevice.ModInfo(0xB0012));
        String printApp = "com.polaroid.printermod";
        // The print app's activity is resolvable for both enumerations below.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(printApp, printApp + ".activities.EffectImageActivity"));

        // Without a camera handling mods, only the mod's product id is read.
        broadcast(new Intent("com.motorola.mod.action.MOD_ENUMERATION_DONE"));
        assertEquals(0xB00, mCameraApp.getModPid());
        assertFalse(SettingsManager.get(SettingsManager.MOD_PRINT_ATTACHED).getValue());

        // Any activity can serve as the camera that enables mod handling; its finishing flag shows
        // the conflict's effect.
        Activity camera = Robolectric.buildActivity(Activity.class).create().get();
        ModEventsReceiver.enableModHandling(camera);
        try {
            // With handling enabled, the same enumeration also marks the print mod attached.
            broadcast(new Intent("com.motorola.mod.action.MOD_ENUMERATION_DONE"));
            assertTrue(SettingsManager.get(SettingsManager.MOD_PRINT_ATTACHED).getValue());
            // A detach zeroes the product id and clears the flag but leaves the activity running.
            broadcast(new Intent("com.motorola.mod.action.MOD_DETACH"));
            assertEquals(0, mCameraApp.getModPid());
            assertFalse(SettingsManager.get(SettingsManager.MOD_PRINT_ATTACHED).getValue());
            assertFalse(camera.isFinishing());
            // A USB conflict finishes the activity that enabled mod handling.
            broadcast(new Intent("com.motorola.mod.action.MOD_USB_CONFLICT_DETECTED"));
            assertTrue(camera.isFinishing());
        } finally {
            // Disabled in finally, so later tests see no activity handling mods.
            ModEventsReceiver.disableModHandling();
        }
    }

    @Test
    public void aDumpRequestReachesTheUxDumpReceiverWhichAUserSignedBuildIgnores() {
        Intent dump = new Intent("com.motorola.actions.camera.DUMP_XML");
        // First checks that the manifest routes the dump action to UXDumpReceiver, then checks
        // what that receiver does with it.
        assertTrue(shadowOf(mApp).getReceiversForIntent(dump).stream()
                .anyMatch(receiver -> receiver instanceof UXDumpReceiver));
        List<Notifier.TYPE> dumps = new ArrayList<>();
        Notifier.Listener listener = (type, object) -> dumps.add(type);
        Notifier.getInstance().addListener(Notifier.TYPE.UX_DUMP, listener);
        try {
            // Robolectric's device is a user build signed with other than test keys.
            assertTrue(Util.USER_SIGNED_BUILD);
            broadcast(dump);
        } finally {
            Notifier.getInstance().removeListener(Notifier.TYPE.UX_DUMP, listener);
        }

        // On a user-signed build the receiver sends no UX_DUMP event.
        assertTrue(dumps.isEmpty());
    }

    @Test
    public void theVoiceAliasesStartTheirCameraScreensWithTheVoiceAction() throws Exception {
        // Prepares the device that the camera screens need in order to be created.
        StandInDevice.setUp(true, true);
        // Each pair holds an alias name and the activity it must target.
        for (String[] alias : new String[][] {{"com.motorola.camera.LaunchAction",
                Camera.class.getName()}, {"com.motorola.camera.LaunchActionCli",
                CliCameraActivity.class.getName()}}) {
            Intent voice = new Intent("motorola.camera.intent.action.VIDEO_CAPTURE")
                    .setClassName(mApp, alias[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolving the explicit alias yields its targetActivity, which is compared with the
            // expected screen class.
            ActivityInfo info = mApp.getPackageManager().resolveActivity(voice, 0).activityInfo;
            assertEquals(alias[1], info.targetActivity);
            mApp.startActivity(voice);

            Set<Thread> running = Thread.getAllStackTraces().keySet();
            // Builds the target activity from the intent the alias launch queued, so the screen
            // receives the voice action.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(info.targetActivity).asSubclass(Activity.class),
                    shadowOf(mApp).getNextStartedActivity()).create();
            assertEquals(voice.getAction(), screen.get().getIntent().getAction());
            assertFalse(screen.get().isFinishing());
            // The screen is destroyed before the wait, so the threads it started are the only ones
            // joined.
            screen.destroy();
            // The settings menu is built on a thread of its own: let it end within this test.
            joinNewThreads(running);
        }
    }

    /** Waits, up to a minute each, for the unnamed threads started since then to end. */
    private static void joinNewThreads(Set<Thread> running) throws InterruptedException {
        // Joins every thread that is present now, absent from the snapshot and named with the
        // default Thread- prefix; threads named otherwise are left alone. A join returns after 60
        // s even if the thread is still alive, and that does not fail the test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(60_000);
            }
        }
    }

    private void broadcast(Intent intent) {
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers before
        // the caller asserts.
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent simState(String state) {
        // The ss extra carries the state that the SIM receiver reads.
        return new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state);
    }

    private int simStateSetting() {
        // Returns the setting last set for the component, or the default state if none was set.
        return mApp.getPackageManager().getComponentEnabledSetting(mSimState);
    }
}

/*
 * Opens SettingsManagerFragment in a new Robolectric activity before each test, then drives its
 * setting dialog through enterInDialog. That helper asks the list to show the dialog, finds the
 * dialog fragment by its "setting-dialog" tag, types the text and presses the positive button. The
 * tests check that the list has one row per SettingsManager key, that a boolean setting takes
 * "true", and that an array setting parses a comma list into trimmed, non-empty, distinct values.
 * ShadowKeyListCharacteristics is applied to every test in the class.
 */
package com.motorola.camera.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.R;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.GetCharacteristicsListener;
import com.motorola.camera.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The developer settings list opens on every setting and its dialogs change them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInDevice.ShadowKeyListCharacteristics.class)
public class SettingsManagerFragmentTest {
    /**
     * The fragment manager and list fragment are created anew by openTheList before each test.
     */
    private FragmentManager mFragmentManager;
    private SettingsManagerFragment mList;

    @Before
    public void openTheList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mFragmentManager = activity.getFragmentManager();
        mList = SettingsManagerFragment.newInstance();
        mFragmentManager.beginTransaction().add(android.R.id.content, mList).commitNow();
    }

    private void enterInDialog(String title, SettingsManager.Key key, String text) {
        mList.showSettingDialog(title, key);
        // Running the pending transactions attaches the dialog fragment, so that the tag lookup
        // below can find it.
        mFragmentManager.executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((SettingDialogFragment) mFragmentManager
                .findFragmentByTag("setting-dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.value_edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets anything the click posted run before the test reads the
        // setting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theListShowsEverySettingAndItsDialogChangesOne() {
        ListView list = mList.getView().findViewById(R.id.settings_manager_list);
        // The adapter must have exactly one row per key that SettingsManager reports.
        assertEquals(SettingsManager.getKeys().size(), list.getAdapter().getCount());

        enterInDialog("grid", SettingsManager.ASSISTIVE_GRID, "true");

        assertTrue(SettingsManager.get(SettingsManager.ASSISTIVE_GRID).getValue());
    }

    @Test
    public void anArraySettingIsEnteredAsACommaListWithoutRepeats() throws Exception {
        // The developer menu opens over the camera screen, which has read the device config and
        // its cameras.
        StandInDevice.setUp(true, true);
        JsonConfig.parseJson(RuntimeEnvironment.getApplication());
        // The main-looper handler is passed with the listener to getCameraCharacteristics.
        Handler main = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous listener set a flag that the lambda at 311 reads,
        // because captured locals must be effectively final.
        boolean[] read = new boolean[1];
        GetCharacteristicsListener camerasRead = new GetCharacteristicsListener() {
            @Override
            public void onComplete(Map<String, CameraCharacteristics> characteristics) {
                SettingsManager.processCharacteristics(characteristics);
                read[0] = true;
            }

            @Override
            public void onError(Exception e) {
                // An error fails the test with its cause attached, instead of leaving read[0]
                // false until runUntil gives up.
                throw new AssertionError(e);
            }
        };
        CameraService.getCameraCharacteristics(camerasRead, main);
        // runUntil returns whether the condition came true, so a timeout fails here.
        assertTrue(StandInDevice.runUntil(() -> read[0]));

        // Worked trace: "a, b,,a " splits into "a", " b", "" and "a "; trimming, dropping the
        // empty entry and dropping the repeated "a" leaves {"a", "b"} in first-seen order.
        enterInDialog("keys", SettingsManager.PLOT_CAPTURE_RESULT_KEYS, "a, b,,a ");

        assertArrayEquals(new String[] {"a", "b"},
                SettingsManager.get(SettingsManager.PLOT_CAPTURE_RESULT_KEYS).getValue());
    }
}

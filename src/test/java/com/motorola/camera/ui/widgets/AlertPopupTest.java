/*
 * Tests how an AlertPopup ends. Each popup is built through AlertPopup.Builder into a FrameLayout
 * on a plain activity. twoButtons makes data whose listeners append to mCalls, so the tests can
 * check which listeners ran and in what order. The tests cover cancel and keys, which run the
 * negative listener and then the dismiss listener. A button tap skips the dismiss listener. A
 * second popup replaces the first. With negativeOnCancel false, cancel only dismisses. The
 * do-not-ask-again checkbox writes the opposite of its checked state to the setting it names.
 */
package com.motorola.camera.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How an alert popup ends: by a button, by a key on its root, and what it leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class AlertPopupTest {
    private Activity mActivity;
    private ViewGroup mParent;
    /**
     * Shared by every popup in one test, so entries from an earlier popup stay in the list.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mParent = new FrameLayout(mActivity);
        mActivity.setContentView(mParent);
    }

    /**
     * Builds a popup into mParent and shows it; its views then sit under mParent with the id
     * alert_popup_root.
     */
    private AlertPopup show(AlertPopup.AlertPopupData data) {
        AlertPopup popup = new AlertPopup.Builder(mActivity, mParent).setAlertPopupData(data)
                .create();
        popup.showPopup(0);
        return popup;
    }

    private AlertPopup.AlertPopupData twoButtons() {
        AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
        data.message = R.string.dialog_optional_model_update_gesture;
        data.setPositiveButton(R.string.dialog_update, popup -> mCalls.add("positive"));
        data.setNegativeButton(R.string.dialog_not_now, popup -> mCalls.add("negative"));
        data.setOnDismissListener(() -> mCalls.add("dismiss"));
        return data;
    }

    @Test
    public void cancelRunsTheNegativeButtonThenTellsTheDismissListener() {
        AlertPopup popup = show(twoButtons());
        View root = mParent.findViewById(R.id.alert_popup_root);
        assertEquals(View.VISIBLE, root.getVisibility());

        popup.cancel();

        // Cancel ran the negative listener first and the dismiss listener after it, and the root
        // ended GONE.
        assertEquals(List.of("negative", "dismiss"), mCalls);
        assertEquals(View.GONE, root.getVisibility());
    }

    @Test
    public void oneKeyPressOnTheRootCancelsOnce() {
        AlertPopup popup = show(twoButtons());
        View root = mParent.findViewById(R.id.alert_popup_root);

        // The root's key listener gets the press as a key down and a key up.
        popup.onKey(root, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.onKey(root, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(List.of("negative", "dismiss"), mCalls);
    }

    @Test
    public void aKeyCancelAfterATapOnTheBodyTellsTheDismissListener() {
        AlertPopup popup = show(twoButtons());
        // A click on the popup body first, then a cancel; the dismiss listener still runs after
        // the negative one.
        popup.performClick();
        popup.cancel();

        assertEquals(List.of("negative", "dismiss"), mCalls);
    }

    @Test
    public void buttonClickSkipsTheDismissListenerAndANewPopupReplacesTheOld() {
        show(twoButtons());
        // button1 is the negative button; a click runs only its listener, without the dismiss
        // listener.
        mParent.findViewById(R.id.button1).performClick();
        assertEquals(List.of("negative"), mCalls);

        AlertPopup.AlertPopupData data = twoButtons();
        // negativeOnCancel is turned off for the second popup only.
        data.negativeOnCancel = false;
        AlertPopup popup = show(data);
        // The second popup leaves exactly one alert root in the parent.
        assertEquals(1, countRoots());
        popup.cancel();
        // Without negativeOnCancel a cancel only dismisses.
        assertEquals(List.of("negative", "dismiss"), mCalls);
    }

    @Test
    public void doNotAskAgainStoresTheInverseOfTheCheckbox() {
        AlertPopup.AlertPopupData data = twoButtons();
        data.dismissFutureDialogSetting = SettingsManager.FIRST_TIME_USE_CLI;
        // The setting is true before the popup shows, so the false read afterwards comes from the
        // checkbox.
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_CLI, true);
        show(data);
        CheckBox doNotAskAgain = mParent.findViewById(R.id.dialog_dismiss_checkbox);
        assertEquals(View.VISIBLE, doNotAskAgain.getVisibility());

        // Checking the box stores false, the inverse of the checkbox, in the named setting.
        doNotAskAgain.setChecked(true);

        assertFalse(SettingsManager.get(SettingsManager.FIRST_TIME_USE_CLI).getValue());
    }

    private int countRoots() {
        int roots = 0;
        // Counts direct children of the parent that carry the popup root id.
        for (int i = 0; i < mParent.getChildCount(); i++) {
            if (mParent.getChildAt(i).getId() == R.id.alert_popup_root) roots++;
        }
        return roots;
    }
}

/*
 * Checks the cover-screen onboarding fragment inside a bare FragmentActivity. showOnboarding
 * builds the activity, gives it a container with id fragmentContainer, adds the fragment there and
 * idles the main looper so the transaction runs. In left-to-right layouts the pager starts at
 * index 0, and the navigation button steps forward until its text becomes "got it". A further
 * click clears FIRST_TIME_USE_CLI. Under the Arabic qualifier the pager starts at index 1 and
 * steps down. Index 0 then counts as the last page, because the reading order is reversed.
 */
package com.motorola.camera.cli.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.motorola.camera.cli.onboard.fragment.CliOnboardFragment;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.FragmentUtilKt;
import com.motorola.camera2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cover-screen onboarding: its pages, in reading order, and how it ends the first use. */
@RunWith(RobolectricTestRunner.class)
public class CliOnboardFragmentTest {

    /**
     * The fragment needs a container with this id; the idle runs the fragment transaction that
     * addFragment queues.
     */
    private FragmentActivity showOnboarding() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fragmentContainer);
        activity.setContentView(container);
        FragmentUtilKt.addFragment(new CliOnboardFragment(), activity, R.id.fragmentContainer);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Takes the pager's child view at this position and reads its second child as a TextView, so
     * the page layout must keep its text there.
     */
    private static String pageText(CliOnboardViewPager pager, int position) {
        ViewGroup page = (ViewGroup) pager.getChildAt(position);
        return ((TextView) page.getChildAt(1)).getText().toString();
    }

    @Test
    public void nextWalksThePagesAndGotItEndsTheFirstUse() {
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_CLI, true);
        FragmentActivity activity = showOnboarding();
        CliOnboardViewPager pager = activity.findViewById(R.id.viewPager);
        Button navigation = activity.findViewById(R.id.buttonNavigation);
        // Two pages; the first one read is the volume-key tap hint.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.onboard_cli_tap_volume), pageText(pager, 0));

        navigation.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // On the last page the navigation button reads "got it" instead of moving on.
        assertEquals(activity.getString(R.string.help_got_it), navigation.getText().toString());

        // Clicking on the last page ends onboarding and clears the first-use flag.
        navigation.performClick();
        assertFalse(SettingsManager.get(SettingsManager.FIRST_TIME_USE_CLI).getValue());
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftStartsAtTheLastIndexAndWalksDown() {
        FragmentActivity activity = showOnboarding();
        CliOnboardViewPager pager = activity.findViewById(R.id.viewPager);
        // Right-to-left reading begins at the highest index, 1.
        assertEquals(1, pager.getCurrentItem());

        activity.findViewById(R.id.buttonNavigation).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The click moved down to index 0, which the pager reports as the last page.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(true, pager.isCurrentItemLast());
    }
}

/*
 * Starts the countdown singleton for one second, lets the main looper deliver the first tick, and
 * restarts it half a second later for two seconds. The test then checks every callback from both
 * runs, in order, against a single list.
 */
package com.motorola.camera.countdown;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The self-timer's countdown, ticking once a second on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TimerCountdownManagerTest {
    /**
     * Each callback adds one string, and the test inserts a "restart" marker, so one list
     * assertion checks which callbacks fired and where they fell relative to the second start.
     */
    private final List<String> mCalls = new ArrayList<>();

    private final TimerCountdownCallback mCallback = new TimerCountdownCallback() {
        @Override
        public void onCountdown(int timer, int count) {
            mCalls.add("tick " + count);
        }

        @Override
        public void onCountDownFinish() {
            mCalls.add("finish");
        }

        @Override
        public void onCountDownStop() {
            mCalls.add("stop");
        }
    };

    @Test
    public void aCountdownStartedRightAfterAnotherOneEndsStillFinishes() {
        TimerCountdownManager.INSTANCE.registerCallback(mCallback);
        TimerCountdownManager.INSTANCE.start(1000);
        // idle() runs only messages already due, so the first tick is delivered before the clock
        // moves.
        shadowOf(Looper.getMainLooper()).idle();
        // The first run has ticked its last; half a second later the timer is started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        mCalls.add("restart");
        TimerCountdownManager.INSTANCE.registerCallback(mCallback);
        TimerCountdownManager.INSTANCE.start(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The list has one finish and no stop. The first run ends with no callback of its own, and
        // the second run delivers ticks 2 and 1 and then finishes.
        assertEquals(List.of("tick 1", "restart", "tick 2", "tick 1", "finish"), mCalls);
    }
}

package com.motorola.camera.cinemagraph;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The cinemagraph editor's timeline, trimmed by dragging its handles. */
@RunWith(RobolectricTestRunner.class)
public class TrimSeekBarTest {
    private final List<String> mCalls = new ArrayList<>();

    @Test
    public void draggedHandlesTrimTheTimelineToTheFramesBetweenThem() {
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        TrimSeekBar timeline = new TrimSeekBar(editor);
        // 20 frames over 200 px (a 206 px bar less half a 6 px handle each side): 10 px a frame,
        // frame n from 3 + 10 n; the selection ends after frame 19, at 203.
        timeline.layout(0, 0, 206, 40);
        timeline.setFrameInterval(66);
        timeline.setFrameCount(20);
        timeline.setOnTimelineEditCallback(
                (start, end) -> mCalls.add("edited " + start + "-" + end));
        timeline.setOnTrimCallback(trimming -> mCalls.add("trim " + trimming));

        drag(timeline, 203, 153);
        assertEquals(14, timeline.getSelectionEndFrame());
        drag(timeline, 3, 53);
        assertEquals(5, timeline.getSelectionStartFrame());

        assertEquals(List.of("edited 0-14", "edited 5-14"), mCalls.stream()
                .filter(call -> call.startsWith("edited")).collect(Collectors.toList()));
        // Dragging stops the mask drawing; letting go gives it back, before the edit is made.
        assertEquals("trim true", mCalls.get(0));
        assertEquals("trim false", mCalls.get(mCalls.indexOf("edited 0-14") - 1));
    }

    /** A finger put down at x and lifted at toX, moving there in steps. */
    private static void drag(TrimSeekBar timeline, float x, float toX) {
        long down = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(
                MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int step = 1; step <= 5; step++) {
            timeline.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * step,
                    MotionEvent.ACTION_MOVE, x + (toX - x) * step / 5, 20, 0));
        }
        timeline.dispatchTouchEvent(
                MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, toX, 20, 0));
    }
}

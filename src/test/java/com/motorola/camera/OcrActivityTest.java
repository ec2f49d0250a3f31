/*
 * Opens OcrActivity with a MocrLayout of text blocks in the intent extra DATA and checks the page
 * it builds. Copying takes the blocks of certain characters, joined by newlines. An intent without
 * data finishes the activity. A landscape page fills a landscape screen's height. A tap on a
 * zoomed page opens the edit dialog for the block under it. block makes a one-line block from a
 * string, and show starts the activity and idles the main looper so that posted work is done
 * before the checks.
 */
package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recognised text page: the confident text blocks are laid out and copied as plain text. */
@RunWith(RobolectricTestRunner.class)
public class OcrActivityTest {

    @Test
    public void confidentBlocksAreShownAndCopied() {
        // The third block is built from uncertain characters, and the expected clipboard text
        // holds only the first two blocks.
        MocrLayout layout = new MocrLayout(Arrays.asList(
                block("Opening hours", new Rect(10, 10, 410, 50), false),
                block("Mon-Fri 9-17", new Rect(10, 70, 410, 110), false),
                block("x#~", new Rect(10, 130, 110, 150), true)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrActivity.class)
                .putExtra("DATA", layout);
        OcrActivity activity = Robolectric.buildActivity(OcrActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main thread before the menu action is taken.
        shadowOf(Looper.getMainLooper()).idle();

        // The copy item is handed straight to onOptionsItemSelected, and no menu is inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Opening hours\nMon-Fri 9-17",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutRecognisedTextTheActivityFinishes() {
        // Only create runs: with no DATA extra, the activity is already finishing afterwards.
        OcrActivity activity = Robolectric.buildActivity(OcrActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OcrActivity.class)).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void aLandscapePageFillsTheHeightOfALandscapeScreen() {
        // Two corners of a landscape text area close to the paper's ratio: snapped, it stays
        // landscape, so on a landscape screen its height is what limits the scale.
        OcrActivity activity = show(block("Top", new Rect(0, 0, 200, 50), false),
                block("End", new Rect(1100, 950, 1300, 1000), false));
        View page = activity.findViewById(R.id.ocrWindow);
        View end = ((ViewGroup) activity.findViewById(R.id.ocrLayout)).getChildAt(1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) end.getLayoutParams();
        // The page height minus four paddings in pixels, with PADDING converted from dp by the
        // density. For example, a padding of 10 at density 2 takes 80 px.
        int free = page.getHeight() - 4 * (int) (OcrActivity.PADDING
                * activity.getResources().getDisplayMetrics().density);
        // The bottom edge of the lower block has to pass 95% of the free height; for 600 px free,
        // that means beyond 570.
        int bottom = params.topMargin + params.height;
        assertTrue(bottom + " of " + free, bottom > free * 0.95);
    }

    @Test
    public void aTapOnAZoomedPageEditsTheTappedBlock() {
        OcrActivity activity = show(block("Left", new Rect(0, 0, 500, 100), false),
                block("Right", new Rect(800, 0, 1300, 100), false),
                block("Below", new Rect(0, 900, 500, 1000), false));
        ZoomableRelativeLayout page = activity.findViewById(R.id.ocrWindow);
        // At scale 2, each block is drawn twice its laid-out size.
        page.scale(2f);
        View right = ((ViewGroup) activity.findViewById(R.id.ocrLayout)).getChildAt(1);
        // Where the zoomed block shows, in the page's coordinates: at scale 2 its centre lies one
        // unscaled width and height from its drawn corner.
        int[] at = new int[2];
        int[] origin = new int[2];
        right.getLocationInWindow(at);
        page.getLocationInWindow(origin);
        // For example, a drawn corner 300 px from the page's left and a width of 120 px give x =
        // 420, the middle of the 240 px drawn width.
        float x = at[0] - origin[0] + right.getWidth();
        float y = at[1] - origin[1] + right.getHeight();

        long now = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at the same point, a tap without movement.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper by a second, so any work delayed after the tap has run before
        // the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The edit dialog opens with the tapped block's text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ArrayList<View> edited = new ArrayList<>();
        // Exactly one view in the dialog shows the text of the tapped block.
        dialog.getWindow().getDecorView().findViewsWithText(edited, "Right",
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, edited.size());
    }

    private static OcrActivity show(MocrTextBlock... blocks) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrActivity.class)
                .putExtra("DATA", new MocrLayout(Arrays.asList(blocks)));
        OcrActivity activity = Robolectric.buildActivity(OcrActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Every character gets the same uncertainty flag, and the block is a single line covering
     * rect.
     */
    private static MocrTextBlock block(String text, Rect rect, boolean uncertain) {
        List<MocrCharacter> characters = new ArrayList<>();
        for (char c : text.toCharArray()) {
            characters.add(new MocrCharacter(c, uncertain));
        }
        return new MocrTextBlock(Arrays.asList(new MocrTextLine(characters, rect)));
    }
}

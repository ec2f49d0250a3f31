package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recognised text page: the confident text blocks are laid out and copied as plain text. */
@RunWith(RobolectricTestRunner.class)
public class OcrActivityTest {

    @Test
    public void confidentBlocksAreShownAndCopied() {
        MocrLayout layout = new MocrLayout(Arrays.asList(
                block("Opening hours", new Rect(10, 10, 410, 50), false),
                block("Mon-Fri 9-17", new Rect(10, 70, 410, 110), false),
                block("x#~", new Rect(10, 130, 110, 150), true)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrActivity.class)
                .putExtra("DATA", layout);
        OcrActivity activity = Robolectric.buildActivity(OcrActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Opening hours\nMon-Fri 9-17",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutRecognisedTextTheActivityFinishes() {
        OcrActivity activity = Robolectric.buildActivity(OcrActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OcrActivity.class)).create().get();
        assertTrue(activity.isFinishing());
    }

    private static MocrTextBlock block(String text, Rect rect, boolean uncertain) {
        List<MocrCharacter> characters = new ArrayList<>();
        for (char c : text.toCharArray()) {
            characters.add(new MocrCharacter(c, uncertain));
        }
        return new MocrTextBlock(Arrays.asList(new MocrTextLine(characters, rect)));
    }
}

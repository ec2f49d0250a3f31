/*
 * Checks the names that FileName builds from a shot type, a capture time and attribute flags. Each
 * expected name is assembled from the same formatted time, so only the prefix, the single suffix
 * and the extension are under test. The second test copies a FileName through its copy
 * constructor, numbers the copy, and then checks that the source keeps its own unnumbered name.
 */
package com.motorola.camera.saving;

import static org.junit.Assert.assertEquals;

import com.motorola.camera.ShotType;
import com.motorola.camera.saving.FileName.Attributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

/** The names that captures are saved under. */
@RunWith(RobolectricTestRunner.class)
public class FileNameTest {
    private static final long TIME = 1700000000123L;
    /**
     * Uses the same pattern as the expected names and the JVM's default zone. The 123 milliseconds
     * in TIME make the SSS field show something other than 000.
     */
    private static final String DATE = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(TIME);

    @Test
    public void prefixSuffixAndExtensionFollowTheShotAndItsAttributes() {
        assertEquals("IMG_" + DATE + ".jpg", new FileName(ShotType.SINGLE, TIME).getName());
        // One suffix only, by priority: HDR before motion photos, depth map within depth.
        assertEquals("IMG_" + DATE + "_HDR.jpg", new FileName(ShotType.SINGLE, TIME)
                .setAttribute(Attributes.MOTION_PHOTOS).setAttribute(Attributes.HDR).getName());
        assertEquals("IMG_" + DATE + "_DEPTH_MAP.jpg", new FileName(ShotType.SINGLE, TIME)
                .setAttribute(Attributes.DEPTH | Attributes.PORTRAIT | Attributes.DEPTH_MAP).getName());
        // An explicit suffix, such as a burst index, replaces the attribute suffix.
        assertEquals("IMG_" + DATE + "_BURST001.jpg", new FileName(ShotType.MULTI, TIME)
                .setAttribute(Attributes.HDR).suffix("_BURST001").getName());
        // TEMPORARY_FILE turns the prefix from IMG_ to TEMP_, and SINGLE_RAW gives the .dng
        // extension.
        assertEquals("TEMP_" + DATE + ".dng", new FileName(ShotType.SINGLE_RAW, TIME)
                .setAttribute(Attributes.TEMPORARY_FILE).getName());
        assertEquals("CMGPH_" + DATE + ".gif", new FileName(ShotType.CINEMAGRAPH, TIME).getName());
        // For a cinemagraph the attribute changes only the extension, from .gif to .mp4, and keeps
        // the CMGPH_ prefix.
        assertEquals("CMGPH_" + DATE + ".mp4", new FileName(ShotType.CINEMAGRAPH, TIME)
                .setAttribute(Attributes.CINEMAGRAPH_MP4).getName());
    }

    @Test
    public void continuedRecordingsAreNumberedAndCopiesStayApart() {
        FileName first = new FileName(ShotType.VIDEO, TIME).setAttribute(Attributes.HYPERLAPSE_VIDEO);
        // The copy renders its number 2 as _2 after the _HL suffix; the next assertion shows that
        // numbering it left first unchanged.
        FileName next = new FileName(first).setFileNumber(2);
        assertEquals("VID_" + DATE + "_HL_2.mp4", next.getName());
        assertEquals("VID_" + DATE + "_HL.mp4", first.getName());
    }
}

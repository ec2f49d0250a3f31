package com.motorola.camera.camerax_extensions;

import static org.junit.Assert.assertEquals;

import com.motorola.camera.camerax_extensions.ExposureBracketUtil.AntibandingMode;
import com.motorola.camera.camerax_extensions.ExposureBracketUtil.ExposureInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The exposure of a bracket frame, as the extensions ask the camera for it. */
public class ExposureBracketUtilTest {
    @Test
    public void aDarkFrameCappedAtTheLongestTimeTakesAnalogGainAndNoBoostBelowOne() {
        // Gain 1 anchors, a 100 ms longest time, analog gain up to 32 and boost up to 2.
        ArrayList<ExposureInfo> anchors = new ArrayList<>(Arrays.asList(
                new ExposureInfo(1.0, 1e6), new ExposureInfo(1.0, 1e9)));
        ExposureInfo max = new ExposureInfo(32.0, 1e8);
        max.setBoost(2.0);
        // Gain 4 at 50 ms needs 200 ms at gain 1: capped at 100 ms, that is gain 2.
        ExposureInfo frame = new ExposureInfo();
        ExposureBracketUtil.calcExposureAtEv(anchors, new ExposureInfo(4.0, 5e7), max, 0.0,
                AntibandingMode.NONE, frame);

        assertEquals(1e8, frame.getExpTimeNs(), 1.0);
        assertEquals(2.0, frame.getGain(), 1e-9);
        assertEquals(1.0, frame.getBoost(), 1e-9);
    }
}

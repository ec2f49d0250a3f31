/*
 * Builds the OCR engine the way the detectors do, from a data source that serves licence bytes
 * made in the test under the licence file name. It then checks that asking for a recognition
 * manager throws BadLicenseException and leaves no licence loaded. tearDown destroys the engine
 * instance after each test, so the next test does not find one.
 */
package com.mitavik.mobile.ocr4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Recognition through the OCR engine stops at its licence check, which refuses the licence. */
@RunWith(RobolectricTestRunner.class)
public class EngineLicenseTest {
    private static final String LICENSE_FILE_NAME = "always_aware_bcr.license";

    @After
    public void tearDown() {
        Engine.waitAndDestroyInstance();
    }

    @Test
    public void recognitionManagerIsRefusedAtTheLicence() throws Exception {
        byte[] licence = "licence bytes made in the test".getBytes(StandardCharsets.US_ASCII);
        // The source answers only the licence file name, with a stream sized to the bytes. Any
        // other path gets null.
        DataSource source = path -> LICENSE_FILE_NAME.equals(path)
                ? new SizedInputStream(new ByteArrayInputStream(licence), licence.length) : null;

        // The detectors' initialization: native library, engine with its licence, a manager.
        Engine.loadNativeLibrary();
        // The single source serves both the engine's data and the FileLicense.
        Engine engine = Engine.createInstance(Collections.singletonList(source),
                new FileLicense(source, LICENSE_FILE_NAME, "com.motorola.camera2"),
                new Engine.DataFilesExtensions(".mp3", ".mp3", ".mp3"));
        try {
            engine.getRecognitionManager(new RecognitionConfiguration());
            fail("the licence was accepted");
        } catch (License.BadLicenseException expected) {
        }
        // Checked after the refusal: the failed check leaves the licence marked as not loaded.
        assertFalse(License.isLoaded());
    }
}

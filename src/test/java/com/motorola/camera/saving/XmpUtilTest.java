/*
 * Round-trips XMP through XmpUtil and XmpData. The first test writes a main packet and a
 * 150000-character extended packet into a small JPEG, checks that the result still decodes, and
 * reads both packets back. It then strips the app segments until no XMP is left, and shows that
 * writeXmpMeta returns false for bytes that are not a JPEG. The second test deletes the camera
 * namespace from the process-wide schema registry before building each XmpData. It checks that the
 * burst and motion photo fields still land, and that adding existing metadata keeps the
 * container's array of items.
 */
package com.motorola.camera.saving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** The XMP of a saved JPEG, with an extended packet larger than one segment can hold. */
@RunWith(RobolectricTestRunner.class)
public class XmpUtilTest {
    private static final String NS_CAMERA = "http://ns.google.com/photos/1.0/camera/";
    private static final String NS_DEPTH = "http://ns.google.com/photos/1.0/depthmap/";
    private static final String NS_CONTAINER = "http://ns.google.com/photos/1.0/container/";

    @Test
    public void extendedXmpIsSplitOverSegmentsAndReadBackWhole() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        XMPMeta extended = XMPMetaFactory.create();
        // XmpData registers the depth map namespace.
        XmpData xmp = new XmpData(null, extended).add(new XmpData.PhotosOem(null, "burst-1", true));
        // A JPEG segment's 16-bit length field keeps it under 64 KB, so 150000 characters cannot
        // fit in one segment and writing must split the extended packet.
        char[] depth = new char[150000];
        Arrays.fill(depth, 'd');
        extended.setProperty(NS_DEPTH, "Data", new String(depth));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        assertTrue(XmpUtil.writeXmpMeta(new ByteArrayInputStream(jpeg.toByteArray()), saved, xmp));
        byte[] file = saved.toByteArray();
        // The written file must still decode as an image, not only carry the XMP.
        assertNotNull(BitmapFactory.decodeByteArray(file, 0, file.length));

        XmpData read = XmpUtil.extractXmpMetadata(new ByteArrayInputStream(file));
        assertEquals("burst-1", read.getMetadata().getPropertyString(NS_CAMERA, "BurstID"));
        // The extended packet comes back whole after being joined from its segments.
        assertEquals(new String(depth), read.getExtendedMetadata().getPropertyString(NS_DEPTH, "Data"));

        ByteArrayOutputStream stripped = new ByteArrayOutputStream();
        assertTrue(XmpUtil.stripAppSegments(new ByteArrayInputStream(file), stripped));
        // After stripping, no XMP is found and extractXmpMetadata returns null.
        assertNull(XmpUtil.extractXmpMetadata(new ByteArrayInputStream(stripped.toByteArray())));
        assertFalse(XmpUtil.writeXmpMeta(new ByteArrayInputStream(new byte[] {1, 2, 3}),
                new ByteArrayOutputStream(), xmp));
    }

    @Test
    public void burstAndMotionPhotoFieldsFollowAnEarlierAddAndSurviveAMerge() throws Exception {
        // A fresh process: the camera namespace is registered by neither add yet.
        XMPMetaFactory.getSchemaRegistry().deleteNamespace(NS_CAMERA);
        // Panorama and DepthFocus are added first, so the camera fields must work when they follow
        // an earlier add.
        XmpData burst = new XmpData().add(new XmpData.Panorama(100, 400, 0, 0, 100, 400))
                .add(new XmpData.PhotosOem(null, "burst-2", true));
        assertEquals("burst-2", burst.getMetadata().getPropertyString(NS_CAMERA, "BurstID"));

        XMPMetaFactory.getSchemaRegistry().deleteNamespace(NS_CAMERA);
        XmpData motion = new XmpData().add(new XmpData.DepthFocus(10, 20))
                .add(new XmpData.MotionPhoto(4000, 1500));
        assertEquals("1500", motion.getMetadata().getPropertyString(NS_CAMERA,
                "MotionPhotoPresentationTimestampUs"));

        // Merged metadata keeps its item directory, an array, along with the plain values.
        XMPMeta merged = new XmpData().add(motion.getMetadata()).getMetadata();
        // The Length of the second directory item is the 4000 that was given to MotionPhoto.
        assertEquals("4000", merged.getStructField(NS_CONTAINER,
                "Container:Directory[2]/Container:Item", NS_CONTAINER + "item/", "Length").getValue());
        assertEquals("1500", merged.getPropertyString(NS_CAMERA, "MotionPhotoPresentationTimestampUs"));
    }
}

package com.motorola.camera.mcf;

import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Parcel;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.motorola.camera.background.common.IOCompression;
import com.motorola.camera.background.common.IOEncryption;
import com.motorola.camera.background.provider.filedatacontract.FileDataContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stands in for libmcf-jni's side of Mcf, the image framework's native library, which these
 * machines don't have (a Robolectric shadow: the package is instrumented, so Mcf's
 * System.loadLibrary does nothing and the natives not here answer nothing). It keeps the
 * device's config that init hands it and answers capabilities from it; it looks for barcodes
 * and QR codes in the preview frames while barcode events are on (zxing reads them) and reports
 * each as a scene property; and a snapshot takes the next full frame that reaches the app's
 * input stream (streamed, or asked for) and hands it back unchanged as the shot's JPEG. A night
 * shot (super night mode, or the LOW_LIGHT scene), which the framework processes at length, goes
 * to the app's background job manager when the snapshot says it is enabled: the framework stores
 * the frame's image in the app's file data provider and hands the job's context over before the
 * JPEG.
 */
@Implements(Mcf.class)
public class ShadowMcf {
    private static final int SCENE_PROPERTIES_NOTIFY_CALLBACK = 2;
    private static final int FULL_FRAME_REQUEST_FULL_FRAME_CALLBACK = 2;
    private static final int PROGRESS_INDICATION_FULL_FRAME_CALLBACK = 3;
    private static final int JPEG_FULL_FRAME_CALLBACK = 5;
    private static final int TRANSFER_TO_JMS_FULL_FRAME_CALLBACK = 6;
    /** The native values of the progress types, the NORMAL scene and instance, DEFAULT type. */
    private static final int STATE_MACHINE_STARTED = 4;
    private static final int STATE_MACHINE_STOPPED = 8;
    private static final int FRAME_COLLECTION_STARTED = 16;
    private static final int FRAME_COLLECTION_STOPPED = 32;
    private static final int SEQ_STARTED = 1;
    private static final int SEQ_STOPPED = 2;
    private static final int STATE_MACHINE_BG_STARTED = 32768;
    private static final int STATE_MACHINE_BG_TRANSFER_APP = 65536;
    private static final int FRAME_COLLECTION_FAILURE = 512;
    private static final int CANCELLED = 2048;
    /** How long a snapshot waits for its frame before its frame collection fails. */
    private static final long FRAME_TIMEOUT_MS = 10_000;
    private static final int NORMAL = 1;
    /** The night shot's LOW_LIGHT scene and its LOW_LIGHT_FRAME_STACK instance. */
    private static final int LOW_LIGHT = 8;
    private static final int LOW_LIGHT_FRAME_STACK = 4;
    private static final int REPROCESS_DEFAULT = 0;

    /** The capabilities of each imager of the device's config, by sensor name. */
    private static final Map<String, JSONObject> sCapabilities = new ConcurrentHashMap<>();
    private static volatile String sCameraId;
    private static volatile boolean sBarcodeOn;
    /** The cameras whose full frames are asked for (1), not streamed to the input stream (0). */
    private static final Map<String, Integer> sFullFrameModes = new ConcurrentHashMap<>();
    /** Snapshots that wait for their full frame, in the order they were asked for. */
    private static final Queue<McfInstanceIdentifier> sSnapshots = new ConcurrentLinkedQueue<>();
    /** The waiting snapshots whose frame was asked for. */
    private static final Set<McfInstanceIdentifier> sAsked = ConcurrentHashMap.newKeySet();
    /** The waiting snapshots that go to the app's background job manager. */
    private static final Set<McfInstanceIdentifier> sBackground = ConcurrentHashMap.newKeySet();
    private static final ScheduledExecutorService sTimer =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "McfStandInTimer");
                thread.setDaemon(true);
                return thread;
            });
    /** The last capture results, by sensor timestamp. */
    private static final Map<Long, TotalCaptureResult> sResults = new ConcurrentHashMap<>();
    private static volatile TotalCaptureResult sLastResult;

    @Implementation
    protected static void native_init(String platformName, byte[] configuration, byte[] vfbXml)
            throws JSONException {
        JSONArray imagers = new JSONObject(new String(configuration, StandardCharsets.UTF_8))
                .getJSONObject(platformName).getJSONArray("imagers");
        sCapabilities.clear();
        for (int i = 0; i < imagers.length(); i++) {
            JSONObject imager = imagers.getJSONObject(i);
            sCapabilities.put(imager.getString("name"), imager.getJSONObject("capabilities"));
        }
    }

    /** An int[] or String[] (by the type's CapTypes ordinal), or null for one the imager lacks. */
    @Implementation
    protected static Object native_get_capabilities(String id, int key, int type)
            throws JSONException {
        JSONObject capabilities = sCapabilities.get(id);
        String name = Mcf.CapTags.values()[key].name();
        if (capabilities == null || !capabilities.has(name)) {
            return null;
        }
        JSONArray values = capabilities.getJSONArray(name);
        boolean strings = type == 2;
        Object array = strings ? new String[values.length()] : new int[values.length()];
        for (int i = 0; i < values.length(); i++) {
            if (strings) {
                ((String[]) array)[i] = values.getString(i);
            } else {
                ((int[]) array)[i] = values.getInt(i);
            }
        }
        return array;
    }

    @Implementation
    protected static void native_start(String id, CameraCharacteristics characteristics,
            String sensorNamePostfix, boolean hasAuxCameraFlash, String appName) {
        sCameraId = id;
    }

    /** Snapshots still waiting for their frame end cancelled. */
    @Implementation
    protected static void native_stop() {
        sSnapshots.removeIf(instance -> end(instance, CANCELLED));
        sResults.clear();
    }

    @Implementation
    protected static void native_on_capture_completed(String cameraId, CaptureRequest request,
            TotalCaptureResult result, int sessionId) {
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            if (sResults.size() > 64) {
                sResults.clear();
            }
            sResults.put(timestamp, result);
        }
        sLastResult = result;
    }

    /**
     * The events the app sends: barcode detection on or off, how a camera's full frames come, a
     * snapshot, its cancel.
     */
    @Implementation
    protected static void native_set_events(String params) throws JSONException {
        JSONArray events = new JSONObject(params).getJSONArray("params");
        boolean superNight = false;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.has("SuperNightMode")) {
                superNight = "On".equals(event.getString("SuperNightMode"));
            } else if (event.has("BarcodeMode")) {
                sBarcodeOn = "On".equals(event.getString("BarcodeMode"));
            } else if (event.has("SetFullFrameStreamingMode")) {
                JSONObject mode = event.getJSONObject("SetFullFrameStreamingMode");
                sFullFrameModes.put(mode.getString("cameraId"), mode.getInt("mode"));
            } else if (event.has("DoSnapshot")) {
                JSONObject snapshot = event.getJSONObject("DoSnapshot");
                snapshot(snapshot.getInt("jobId"), superNight
                        || "LOW_LIGHT".equals(snapshot.getString("sceneMode")),
                        snapshot.getBoolean("bgServiceEnabled"));
            } else if (event.has("CancelSnapshot")) {
                int jobId = event.getInt("CancelSnapshot");
                sSnapshots.removeIf(instance -> instance.mJobId == jobId
                        && end(instance, CANCELLED));
            }
        }
    }

    /**
     * A preview frame: it goes on as it is (its timestamp in results[0]); while barcode events
     * are on, a code that zxing finds in its luma is reported as the scene's barcode.
     */
    @Implementation
    protected static boolean native_process_preview_image(int type, long timestamp, int w, int h,
            int cropL, int cropT, int cropR, int cropB, int p0PixelStride, int p0RowStride,
            ByteBuffer p0Buf, int p1PixelStride, int p1RowStride, ByteBuffer p1Buf,
            int p2PixelStride, int p2RowStride, ByteBuffer p2Buf, float cropAdjust,
            long[] results) {
        if (results != null && results.length > 0) {
            results[0] = timestamp;
        }
        if (sBarcodeOn) {
            long start = System.currentTimeMillis();
            byte[] luma = new byte[w * h];
            ByteBuffer y = p0Buf.duplicate();
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    luma[row * w + col] = y.get(row * p0RowStride + col * p0PixelStride);
                }
            }
            try {
                Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false))));
                McfSceneProp scene = ReflectionHelpers.callConstructor(McfSceneProp.class);
                scene.setBarcode(barcode(code, System.currentTimeMillis() - start));
                ReflectionHelpers.callStaticMethod(Mcf.class, "postNotifyEventFromNative",
                        ClassParameter.from(int.class, SCENE_PROPERTIES_NOTIFY_CALLBACK),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                        ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, scene),
                        ClassParameter.from(Object.class, null));
            } catch (NotFoundException e) {
                // no code in this frame
            }
        }
        return true;
    }

    /** The code as MCF reports it: its format's name, text, points and processing time. */
    private static McfBarcode barcode(Result code, long processingMs) {
        McfBarcode barcode = ReflectionHelpers.callConstructor(McfBarcode.class);
        ResultPoint[] points = code.getResultPoints();
        Point[] position = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            position[i] = new Point((int) points[i].getX(), (int) points[i].getY());
        }
        byte[] time = new byte[8];
        for (int i = 0; i < 8; i++) {
            time[i] = (byte) (processingMs >> (8 * i));
        }
        ReflectionHelpers.setField(barcode, "mFormat", code.getBarcodeFormat().name());
        ReflectionHelpers.setField(barcode, "mRawText",
                code.getText().getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(barcode, "mEncoding", "UTF-8");
        ReflectionHelpers.setField(barcode, "mPosition", position);
        ReflectionHelpers.setField(barcode, "mDataLength", time.length);
        ReflectionHelpers.setField(barcode, "mData", time);
        return barcode;
    }

    /**
     * A snapshot: its instance starts collecting frames (in the background where it is a night
     * shot and the app's job manager is enabled); the next full frame that reaches the app's input
     * stream is its picture, streamed or, where the camera's full frames are asked for, asked for.
     * Without one in time, it fails.
     */
    private static void snapshot(int jobId, boolean night, boolean bgServiceEnabled) {
        McfInstanceIdentifier instance = instance(jobId, night ? LOW_LIGHT_FRAME_STACK : NORMAL, 0);
        progress(SEQ_STARTED, instance(jobId, -1, -1));
        boolean background = night && bgServiceEnabled;
        if (background) {
            sBackground.add(instance);
        }
        progress(background ? STATE_MACHINE_BG_STARTED : STATE_MACHINE_STARTED, instance);
        progress(FRAME_COLLECTION_STARTED, instance);
        sSnapshots.add(instance);
        if (sFullFrameModes.getOrDefault(sCameraId, 0) == 1) {
            sAsked.add(instance);
            McfMetadata frame = ReflectionHelpers.callConstructor(McfMetadata.class);
            postFullFrameEvent(FULL_FRAME_REQUEST_FULL_FRAME_CALLBACK, 0, 0, 0, instance,
                    sCameraId, null, null, new McfMetadata[] {frame});
        }
        sTimer.schedule(() -> sSnapshots.remove(instance)
                && end(instance, FRAME_COLLECTION_FAILURE),
                FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** A snapshot that ends without its picture: cancelled, or its frame collection failed. */
    private static boolean end(McfInstanceIdentifier instance, int progressType) {
        sAsked.remove(instance);
        sBackground.remove(instance);
        progress(progressType, instance);
        progress(SEQ_STOPPED, instance(instance.mJobId, -1, -1));
        return true;
    }

    /**
     * A full frame from the app's input stream (ShadowMcfInputStream): the oldest waiting
     * snapshot takes it, unchanged, as its JPEG, and its sequence ends. A background shot's image
     * is first stored in the app's file data provider, and the job's context (the image's file
     * id, as the post-processing engine reads it) handed to the app. A frame that was asked for
     * came as the app's capture, whose record the app lets go once told that the picture came to
     * it another way (the transfer to the app).
     */
    static void onFullFrame(Image image) {
        McfInstanceIdentifier instance = sSnapshots.poll();
        try {
            if (instance == null) {
                return;
            }
            TotalCaptureResult result = sResults.getOrDefault(image.getTimestamp(), sLastResult);
            McfMetadata metadata = ReflectionHelpers.callConstructor(McfMetadata.class);
            byte[] jpeg = jpeg(image);
            if (sBackground.remove(instance)) {
                long fid = FileDataContract.Companion.saveSingleBinFile(
                        RuntimeEnvironment.getApplication(), 0L, IOCompression.NONE,
                        IOEncryption.NONE, jpeg, 0L).getFirst();
                postFullFrameEvent(TRANSFER_TO_JMS_FULL_FRAME_CALLBACK, 0, 0, 0, instance,
                        "{\"jpegImageContext\":[{\"jpegAlgId\":1,\"slot\":0,\"intanceId\":0,"
                        + "\"intanceTag\":0,\"jpegFids\":[{\"category\":\"LOW_LIGHT\","
                        + "\"mime\":\"jpeg\",\"fid\":" + fid + "}]}]}", null, null, null);
            }
            postFullFrameEvent(JPEG_FULL_FRAME_CALLBACK, REPROCESS_DEFAULT, 0, 0, instance,
                    jpeg, result, metadata, null);
            progress(FRAME_COLLECTION_STOPPED, instance);
            if (sAsked.remove(instance)) {
                progress(STATE_MACHINE_BG_TRANSFER_APP, instance);
            }
            progress(STATE_MACHINE_STOPPED, instance);
            progress(SEQ_STOPPED, instance(instance.mJobId, -1, -1));
        } finally {
            image.close();
        }
    }

    /**
     * The frame as a JPEG: a one-plane image already holds its encoded bytes; a YUV frame's
     * pixels are encoded as they are, with a thumbnail in the EXIF, as an encoder embeds it: the
     * frame's aspect within the device's thumbnail size, 320x240.
     */
    static byte[] jpeg(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (planes.length == 1) {
            ByteBuffer data = planes[0].getBuffer().duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            return bytes;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = ((DataBufferInt) rgb.getRaster().getDataBuffer()).getData();
        // The planes' buffers and strides, read once: this class is instrumented, so each call
        // in the loop (to a plane or to a method here) would go through Robolectric, some hundred
        // million calls for a 4000x3000 frame.
        ByteBuffer[] data = new ByteBuffer[3];
        int[] rowStrides = new int[3];
        int[] pixelStrides = new int[3];
        for (int i = 0; i < 3; i++) {
            data[i] = planes[i].getBuffer();
            rowStrides[i] = planes[i].getRowStride();
            pixelStrides[i] = planes[i].getPixelStride();
        }
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int y = data[0].get(row * rowStrides[0] + col * pixelStrides[0]) & 0xff;
                int u = (data[1].get(row / 2 * rowStrides[1] + col / 2 * pixelStrides[1]) & 0xff)
                        - 128;
                int v = (data[2].get(row / 2 * rowStrides[2] + col / 2 * pixelStrides[2]) & 0xff)
                        - 128;
                pixels[row * w + col] = Math.max(0, Math.min(255, Math.round(y + 1.402f * v))) << 16
                        | Math.max(0, Math.min(255, Math.round(y - 0.344f * u - 0.714f * v))) << 8
                        | Math.max(0, Math.min(255, Math.round(y + 1.772f * u)));
            }
        }
        int tw = Math.min(320, w * 240 / h);
        int th = tw * h / w;
        BufferedImage thumbnail = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        thumbnail.createGraphics().drawImage(rgb, 0, 0, tw, th, null);
        return withExifThumbnail(encode(rgb), encode(thumbnail));
    }

    /** The image as a JPEG, by the JDK's encoder. */
    public static byte[] encode(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * The JPEG with the thumbnail in its EXIF: SOI, then APP1: "Exif", a big-endian TIFF header,
     * IFD0 (the orientation) and IFD1 (the thumbnail's offset and length), then the thumbnail.
     */
    public static byte[] withExifThumbnail(byte[] image, byte[] thumbnail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream exif = new DataOutputStream(out);
        try {
            exif.writeShort(0xFFD8);
            exif.writeShort(0xFFE1);
            exif.writeShort(2 + 6 + 56 + thumbnail.length);
            exif.writeBytes("Exif\0\0MM");
            exif.writeShort(42);
            exif.writeInt(8);
            exif.write(new byte[] {0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 1, 0, 0});
            exif.writeInt(26);
            exif.write(new byte[] {0, 2, 0x02, 0x01, 0, 4, 0, 0, 0, 1});
            exif.writeInt(56);
            exif.write(new byte[] {0x02, 0x02, 0, 4, 0, 0, 0, 1});
            exif.writeInt(thumbnail.length);
            exif.writeInt(0);
            exif.write(thumbnail);
            exif.write(image, 2, image.length - 2);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static McfInstanceIdentifier instance(int jobId, int instanceType, int instanceId) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("mcf-standin");
        parcel.writeString("1");
        parcel.writeInt(jobId);
        parcel.writeInt(instanceType);
        parcel.writeInt(instanceId);
        parcel.writeInt(0);
        parcel.writeLong(System.nanoTime());
        parcel.setDataPosition(0);
        McfInstanceIdentifier instance = McfInstanceIdentifier.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return instance;
    }

    private static void progress(int progressType, McfInstanceIdentifier instance) {
        ReflectionHelpers.callStaticMethod(Mcf.class, "postFullFrameEventFromNative",
                ClassParameter.from(int.class, PROGRESS_INDICATION_FULL_FRAME_CALLBACK),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, progressType),
                ClassParameter.from(int.class, instance.mInstanceType == LOW_LIGHT_FRAME_STACK
                        ? LOW_LIGHT : NORMAL), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, instance.mInstanceType),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(long.class, instance.mTimeStamp),
                ClassParameter.from(Object.class, instance),
                ClassParameter.from(Object.class, null), ClassParameter.from(Object.class, null),
                ClassParameter.from(Object.class, null),
                ClassParameter.from(Object[].class, null));
    }

    private static void postFullFrameEvent(int what, int arg1, int arg2, int arg3, Object obj1,
            Object obj2, Object obj3, Object obj4, Object[] objArr1) {
        ReflectionHelpers.callStaticMethod(Mcf.class, "postFullFrameEventFromNative",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2), ClassParameter.from(int.class, arg3),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(long.class, 0L),
                ClassParameter.from(Object.class, obj1), ClassParameter.from(Object.class, obj2),
                ClassParameter.from(Object.class, obj3), ClassParameter.from(Object.class, obj4),
                ClassParameter.from(Object[].class, objArr1));
    }
}

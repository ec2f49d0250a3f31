package com.motorola.camera.camerax_extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.camera.StandInDevice;
import com.motorola.camera.mcf.McfCustomKeyHelper;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Another app's camera extension layer binds the extension engine and talks to it through
 * IExtensionEngine's transactions: it registers, asks for an extension on a camera, prepares and
 * configures the extension's capture stream and hands it the capture's results to process. The
 * device's imager tuning app holds the extensions' tuning: beauty and HDR on the back camera's
 * sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionEngineServiceTest {
    private static final String DESCRIPTOR = "com.motorola.camera.camerax_extensions.IExtensionEngine";
    private static final int CAPTURE = 1;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private IBinder mEngine;

    /** The imager tuning app's provider, with the tuning it holds for this device. */
    public static class ImagerTuningApp extends StandInDevice.QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor tuning = new MatrixCursor(new String[] {"tuningConfig"});
            tuning.addRow(new Object[] {("{\"robolectric\": {\"imagers\": [\"back\"],"
                    + " \"beauty-shot-fotonation\": {\"enable\": [true]},"
                    + " \"VNR0-hdr\": {\"enable\": [true]},"
                    // Three frames at 100 lux and above, two below.
                    + " \"state-machine\": {\"hdr\": {\"frame-ev-on-lux\": [[{\"lux\": 100,"
                    + " \"ev\": [-2, 0, 2]}, {\"lux\": 0, \"ev\": [-1, 1]}]],"
                    + " \"exp-curve-anchors\": [{\"gains\": [1, 1],"
                    + " \"exposures\": [1000000, 1000000000]}]}}}}").getBytes()});
            return tuning;
        }
    }

    @Before
    public void bindTheEngine() throws Exception {
        StandInDevice.setUp(true, true);
        // The back camera's sensor, by the name its HAL gives it.
        CameraMetadataNative back = ReflectionHelpers.getField(mApp.getSystemService(
                CameraManager.class).getCameraCharacteristics("0"), "mProperties");
        back.set(McfCustomKeyHelper.SENSOR_INFO_NAME_KEY, "back");
        Robolectric.setupContentProvider(ImagerTuningApp.class, "com.motorola.imagertuning.content");
        // Android lets another app bind only an exported service (Robolectric's bind does not ask).
        assertTrue(mApp.getPackageManager().getServiceInfo(
                new ComponentName(mApp, ExtensionEngineService.class), 0).exported);
        // Android creates the bound service and hands its binder to the caller's connection.
        System.setProperty("robolectric.bindRealServices", "true");
        mApp.bindService(new Intent(mApp, ExtensionEngineService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mEngine = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mEngine = null;
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the engine was not bound", mEngine);
    }

    @After
    public void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Registers (with a token for the engine to watch) and asks for the extension on camera 0. */
    private long register(String extension) throws RemoteException {
        call(1, data -> {
            data.writeStrongBinder(new Binder());
            data.writeString("1.0");
        });
        long id = call(3, data -> {
            data.writeString(extension);
            data.writeString("0");
        }).readLong();
        assertNotEquals(-1L, id);
        return id;
    }

    /** The number of capture requests the extension builds after a preview result at this lux. */
    private int requestsAt(long id, double lux) throws Exception {
        String preview = "{\"results\":[" + new JSONObject()
                .put(CaptureResult.SENSOR_SENSITIVITY.getName(), 400)
                .put(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.getName(), 100)
                .put(CaptureResult.SENSOR_EXPOSURE_TIME.getName(), 30000000L)
                .put(McfCustomKeyHelper.LUX_STD_KEY.getName(), lux) + "]}";
        return new JSONObject(call(9, data -> {
            data.writeLong(id);
            data.writeString(preview);
            data.writeInt(CAPTURE);
        }).readString()).getJSONArray("requests").length();
    }

    private Parcel call(int code, Consumer<Parcel> arguments) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        arguments.accept(data);
        mEngine.transact(code, data, reply, 0);
        reply.readException();
        return reply;
    }

    @Test
    public void aBoundCallerGetsTheExtensionItAsksForAndItsCaptureProcessed() throws Exception {
        long beauty = register("beauty");
        assertEquals(1, call(4, data -> data.writeLong(beauty)).readInt());

        // Prepare its capture stream, configure it with the caller's surface, and process a
        // capture's results: the capture is handed back.
        assertEquals(1, call(6, data -> {
            data.writeLong(beauty);
            data.writeInt(CAPTURE);
        }).readInt());
        ImageReader reader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2);
        assertEquals(1, call(8, data -> {
            data.writeLong(beauty);
            data.writeInt(1);
            reader.getSurface().writeToParcel(data, 0);
            data.writeInt(CAPTURE);
        }).readInt());
        assertEquals(1, call(10, data -> {
            data.writeLong(beauty);
            data.writeString("{\"results\":[{}]}");
            data.writeInt(CAPTURE);
        }).readInt());
    }

    @Test
    public void anHdrCaptureOfADarkSceneIsProcessedWithTheFramesItsLuxAskedFor() throws Exception {
        long hdr = register("hdr");
        assertEquals(1, call(6, data -> {
            data.writeLong(hdr);
            data.writeInt(CAPTURE);
        }).readInt());

        // The preview's last result: a dark scene, 30.5 lux.
        assertEquals(2, requestsAt(hdr, 30.5));

        // The capture's two frames are processed.
        assertEquals(1, call(10, data -> {
            data.writeLong(hdr);
            data.writeString("{\"results\":[{},{}]}");
            data.writeInt(CAPTURE);
        }).readInt());
    }

    @Test
    public void anHdrCaptureAtAWholeNumberOfLuxTakesTheFramesOfItsRow() throws Exception {
        long hdr = register("hdr");

        // 100 lux, which JSON writes as a whole number.
        assertEquals(3, requestsAt(hdr, 100.0f));
    }
}

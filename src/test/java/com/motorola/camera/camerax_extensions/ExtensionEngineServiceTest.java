package com.motorola.camera.camerax_extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.camera.StandInDevice;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app's camera extension layer binds the extension engine and talks to it through
 * IExtensionEngine's transactions: it registers, asks for an extension on a camera, prepares and
 * configures the extension's capture stream and hands it the capture's results to process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionEngineServiceTest {
    private static final String DESCRIPTOR = "com.motorola.camera.camerax_extensions.IExtensionEngine";
    private static final int CAPTURE = 1;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private IBinder mEngine;

    @Before
    public void bindTheEngine() {
        StandInDevice.setUp(true, true);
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
        call(1, data -> {
            data.writeStrongBinder(new Binder());
            data.writeString("1.0");
        });
        long hdr = call(3, data -> {
            data.writeString("hdr");
            data.writeString("0");
        }).readLong();
        assertNotEquals(-1L, hdr);
        assertEquals(1, call(4, data -> data.writeLong(hdr)).readInt());

        assertEquals(1, call(6, data -> {
            data.writeLong(hdr);
            data.writeInt(CAPTURE);
        }).readInt());
        ImageReader reader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2);
        assertEquals(1, call(8, data -> {
            data.writeLong(hdr);
            data.writeInt(1);
            reader.getSurface().writeToParcel(data, 0);
            data.writeInt(CAPTURE);
        }).readInt());
        assertEquals(1, call(10, data -> {
            data.writeLong(hdr);
            data.writeString("{\"results\":[{}]}");
            data.writeInt(CAPTURE);
        }).readInt());
    }
}

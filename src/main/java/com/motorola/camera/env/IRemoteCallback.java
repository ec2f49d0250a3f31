/*
 * Receives results sent back over Binder as a Bundle, without linking against the platform's own
 * callback stub. The interface descriptor and the sendResult transaction code are read once, by
 * reflection, from the platform stub class when this class loads. The per-instance Binder decodes
 * incoming sendResult transactions into a Bundle and hands them to sendResult, which subclasses
 * override. asBinder exposes that Binder so it can be passed to whoever sends the result.
 */
package com.motorola.camera.env;

import android.annotation.SuppressLint;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Field;

@SuppressLint("PrivateApi")
public interface IRemoteCallback {
    public abstract class Stub {

        private static final String TAG = "MD_IRemoteCallbk.Stub";

        // android.os.IRemoteCallback.Stub
        private static final String CLASS_STUB = "android.os.IRemoteCallback$Stub";

        private static final String FIELD_DESC_NAME = "DESCRIPTOR";
        private static final String FIELD_TRANSACTION_sendResult = "TRANSACTION_sendResult";

        private static String DESCRIPTOR;
        private static int TRANSACTION_sendResult;

        static {
            try {
                // Reading both values from the platform stub keeps the interface token and the
                // transaction number identical to what a caller using that interface writes.
                Class<?> clazz = Class.forName(CLASS_STUB);

                Field field = clazz.getDeclaredField(FIELD_DESC_NAME);
                field.setAccessible(true);
                DESCRIPTOR = (String) field.get(null);

                field = clazz.getDeclaredField(FIELD_TRANSACTION_sendResult);
                field.setAccessible(true);
                TRANSACTION_sendResult = field.getInt(null);

            } catch (Throwable t) {
                // On any failure both fields keep their defaults, null and 0, and the problem is
                // only logged, so construction still succeeds.
                Log.w(TAG, "unable to initialize class");
            }
        }

        public Stub() {}

        /**
         * Called from onTransact, on the Binder thread that delivered the transaction; the default
         * ignores the result, so subclasses override it to act on the Bundle.
         */
        public void sendResult(Bundle data) throws RemoteException {
            // do nothing
        }

        /**
         * Each Stub owns its own Binder, created when the instance is built, so asBinder returns
         * the same object for the life of the stub.
         */
        private Binder mBinder = new Binder() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                boolean result = false;
                if (code == TRANSACTION_sendResult) {
                    // Rejects the transaction with a SecurityException if the caller's interface
                    // token does not equal DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle;
                    // A nonzero int marks that a Bundle follows in the parcel; zero means the
                    // sender passed null, and sendResult then receives null.
                    if (0 != data.readInt()) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    sendResult(bundle);
                    result = true;
                } else if (code == INTERFACE_TRANSACTION) {
                    // Answers the standard Binder interface query with the descriptor, so callers
                    // can identify the interface.
                    reply.writeString(DESCRIPTOR);
                    result = true;
                } else {
                    // Codes other than these two get the Binder default handling.
                    result = super.onTransact(code, data, reply, flags);
                }
                return result;
            }
        };

        public IBinder asBinder() {
            return mBinder;
        }
    }
}

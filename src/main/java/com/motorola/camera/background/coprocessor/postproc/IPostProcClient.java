/*
 * Carries job status for the camera's background post-processing across processes over Binder:
 * progress updates, completion results, and a request for the client's message-handler interface.
 * Stub receives incoming transactions and unpacks each Parcel into a call on the concrete
 * implementation. Proxy does the reverse, packing arguments into a Parcel and sending it with
 * transact. asInterface decides which of the two a caller gets. The order in which Proxy writes
 * values must match the order in which onTransact reads them. A process-wide fallback
 * implementation, set at most once, receives calls whenever the remote side does not handle a
 * transaction code.
 */
package com.motorola.camera.background.coprocessor.postproc;

/**
 * PostProcClient interface provided by applications to receive job status
 * notifications.
 */
public interface IPostProcClient extends android.os.IInterface
{
    public abstract static class Stub extends android.os.Binder implements IPostProcClient
    {
        /**
         * Interface token written at the start of every outgoing call and checked by
         * enforceInterface on receipt, so both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.motorola.camera.background.coprocessor.postproc.IPostProcClient";
        public Stub()
        {
            // Registering this object lets queryLocalInterface return it to callers in the same
            // process, so asInterface can hand back the object itself and skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements this interface, and otherwise a new Proxy that forwards every call over
         * IPC.
         */
        public static IPostProcClient asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IPostProcClient))) {
                return ((IPostProcClient)iin);
            }
            return new IPostProcClient.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Descriptor queries are answered before any token check, because they carry no
                // interface token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_processJobProgress:
                {
                    // Rejects a parcel whose leading token is not DESCRIPTOR, and must run before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    com.motorola.camera.background.common.JobId _arg0;
                    // A nonzero int means a JobId follows and 0 means null, matching the 1 or 0
                    // that Proxy writes before the object.
                    if ((0!=data.readInt())) {
                        _arg0 = com.motorola.camera.background.common.JobId.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    int _arg1;
                    // cur is read before max, the same order Proxy writes them; swapping either
                    // side would exchange the two values.
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.processJobProgress(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_processJobComplete:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.motorola.camera.background.common.JobId _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = com.motorola.camera.background.common.JobId.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    com.motorola.camera.background.common.ReturnCode _arg1;
                    // ReturnCode uses the same presence flag as JobId and is read after it.
                    if ((0!=data.readInt())) {
                        _arg1 = com.motorola.camera.background.common.ReturnCode.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg1 = null;
                    }
                    java.lang.String _arg2;
                    // clientData may be null, and readString gives back null when a null string
                    // was written.
                    _arg2 = data.readString();
                    this.processJobComplete(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_msgIntf:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.motorola.camera.background.common.msg.IBgMsgIntf _result = this.msgIntf();
                    reply.writeNoException();
                    // A null handler is sent as a null binder, and the Proxy's asInterface call
                    // then turns that back into null.
                    reply.writeStrongBinder((((_result!=null))?(_result.asBinder()):(null)));
                    return true;
                }
            }
            // Codes not listed here go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements IPostProcClient
        {
            /**
             * Static, so it is shared by every Proxy in the process; setDefaultImpl fills it at
             * most once.
             */
            public static IPostProcClient sDefaultImpl;
            /**
             * Binder of the remote object; every call is sent through its transact.
             */
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * Interface to the application's message handler, unwrapped from
             * the returned binder with IBgMsgIntf.Stub.
             */
            @Override public com.motorola.camera.background.common.msg.IBgMsgIntf msgIntf() throws android.os.RemoteException
            {
                // Both parcels come from the pool and are recycled in finally, which also covers
                // exceptions and the early return through the fallback.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.motorola.camera.background.common.msg.IBgMsgIntf _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_msgIntf, _data, _reply, 0);
                    // transact returns false when the remote side did not handle this code. The
                    // call then goes to the fallback if one is set, and otherwise continues to
                    // readException.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().msgIntf();
                    }
                    // Rethrows any exception the remote side reported, before the result binder is
                    // read.
                    _reply.readException();
                    _result = com.motorola.camera.background.common.msg.IBgMsgIntf.Stub.asInterface(_reply.readStrongBinder());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void processJobProgress(com.motorola.camera.background.common.JobId jobId, int cur, int max) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null jobId is sent as a single 0 int, and otherwise as 1 followed by the
                    // JobId's own fields. cur and max follow it in that order.
                    if ((jobId!=null)) {
                        _data.writeInt(1);
                        jobId.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(cur);
                    _data.writeInt(max);
                    // Flags 0 makes this a two-way call that blocks until the remote onTransact
                    // returns and writes its reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_processJobProgress, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().processJobProgress(jobId, cur, max);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sent when a job has completed.
             */
            @Override public void processJobComplete(com.motorola.camera.background.common.JobId jobId, com.motorola.camera.background.common.ReturnCode rc, java.lang.String clientData) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((jobId!=null)) {
                        _data.writeInt(1);
                        jobId.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    if ((rc!=null)) {
                        _data.writeInt(1);
                        rc.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // clientData is written last, after both presence-flagged objects, matching
                    // the read order in onTransact.
                    _data.writeString(clientData);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_processJobComplete, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().processJobComplete(jobId, rc, clientData);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * The codes are fixed offsets from FIRST_CALL_TRANSACTION and both ends dispatch on them,
         * so renumbering breaks calls between separately built peers.
         */
        static final int TRANSACTION_processJobProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_processJobComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_msgIntf = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        /**
         * Accepts only the first non-null implementation. For example, setting A returns true, a
         * later attempt to set B returns false, and A stays in place.
         */
        public static boolean setDefaultImpl(IPostProcClient impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static IPostProcClient getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
    public void processJobProgress(com.motorola.camera.background.common.JobId jobId, int cur, int max) throws android.os.RemoteException;
    public void processJobComplete(com.motorola.camera.background.common.JobId jobId, com.motorola.camera.background.common.ReturnCode rc, java.lang.String clientData) throws android.os.RemoteException;
    public com.motorola.camera.background.common.msg.IBgMsgIntf msgIntf() throws android.os.RemoteException;
    /**
     * Does nothing on every call, and returns null from msgIntf and asBinder; it can be passed to
     * setDefaultImpl as a silent fallback.
     */
    class Default implements IPostProcClient {
        @Override
        public void processJobProgress(com.motorola.camera.background.common.JobId jobId, int cur, int max) throws android.os.RemoteException {

        }

        /**
         * Sent when a job has completed.
         */
        @Override
        public void processJobComplete(com.motorola.camera.background.common.JobId jobId, com.motorola.camera.background.common.ReturnCode rc, java.lang.String clientData) throws android.os.RemoteException {

        }

        /**
         * Interface to the application's message handler.
         */
        @Override
        public com.motorola.camera.background.common.msg.IBgMsgIntf msgIntf() throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}

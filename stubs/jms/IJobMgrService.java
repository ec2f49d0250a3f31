/*
 * Stand-in for the binder interface jms.IJobMgrService, the AIDL interface of the background job
 * manager service (com.motorola.camera.background.service.jms.JobMgrService). Its generated source
 * is not in the tree; this one is written from its callers (JobMgrServiceImpl, JobMgrService,
 * SaveImageServiceConnection, JmsServiceInterface) in the form of the other binder interfaces of
 * the app (IBgMsgIntf, ICoProcServiceIntf).
 */
package jms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.camera.background.common.ClientType;
import com.motorola.camera.background.common.Priority;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.msg.IBgMsgIntf;

public interface IJobMgrService extends IInterface {
  ReturnCode initialize(String product, byte[] staticConfig) throws RemoteException;

  void deinitialize() throws RemoteException;

  int getPid() throws RemoteException;

  int registerClient(IBgMsgIntf client, ClientType type, int id, String name) throws RemoteException;

  void unregisterClient(int id) throws RemoteException;

  void setPriority(int id, Priority priority) throws RemoteException;

  Priority getPriority(int id) throws RemoteException;

  int numPendingJobs() throws RemoteException;

  boolean cleanUp() throws RemoteException;

  IBgMsgIntf msgIntf() throws RemoteException;

  abstract class Stub extends Binder implements IJobMgrService {
    private static final String DESCRIPTOR = "jms.IJobMgrService";

    static final int TRANSACTION_initialize = 1;
    static final int TRANSACTION_deinitialize = 2;
    static final int TRANSACTION_getPid = 3;
    static final int TRANSACTION_registerClient = 4;
    static final int TRANSACTION_unregisterClient = 5;
    static final int TRANSACTION_setPriority = 6;
    static final int TRANSACTION_getPriority = 7;
    static final int TRANSACTION_numPendingJobs = 8;
    static final int TRANSACTION_cleanUp = 9;
    static final int TRANSACTION_msgIntf = 10;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null, a binder of this process its local object, any other a Proxy.
     */
    public static IJobMgrService asInterface(IBinder binder) {
      if (binder == null)
        return null;
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface instanceof IJobMgrService)
        return (IJobMgrService) iInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder() {
      return this;
    }

    private static void writeParcelable(Parcel parcel, android.os.Parcelable value) {
      // A leading int flag: 0 for null, 1 when the body follows.
      if (value != null) {
        parcel.writeInt(1);
        // The flags passed here are 0 even when the value is a result written into the reply.
        // AIDL-generated code passes Parcelable.PARCELABLE_WRITE_RETURN_VALUE for results, which
        // lets a parcelable release what it hands back.
        value.writeToParcel(parcel, 0);
      } else {
        parcel.writeInt(0);
      }
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      if (code < TRANSACTION_initialize || code > TRANSACTION_msgIntf)
        return super.onTransact(code, data, reply, flags);
      data.enforceInterface(DESCRIPTOR);
      switch (code) {
        case TRANSACTION_initialize: {
          String product = data.readString();
          byte[] staticConfig = data.createByteArray();
          ReturnCode result = initialize(product, staticConfig);
          reply.writeNoException();
          writeParcelable(reply, result);
          return true;
        }
        case TRANSACTION_deinitialize:
          deinitialize();
          reply.writeNoException();
          return true;
        case TRANSACTION_getPid: {
          int pid = getPid();
          reply.writeNoException();
          reply.writeInt(pid);
          return true;
        }
        case TRANSACTION_registerClient: {
          IBgMsgIntf client = IBgMsgIntf.Stub.asInterface(data.readStrongBinder());
          ClientType type = data.readInt() != 0 ? ClientType.CREATOR.createFromParcel(data) : null;
          int id = data.readInt();
          String name = data.readString();
          int result = registerClient(client, type, id, name);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_unregisterClient:
          unregisterClient(data.readInt());
          reply.writeNoException();
          return true;
        case TRANSACTION_setPriority: {
          int id = data.readInt();
          Priority priority = data.readInt() != 0 ? Priority.CREATOR.createFromParcel(data) : null;
          setPriority(id, priority);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getPriority: {
          Priority result = getPriority(data.readInt());
          reply.writeNoException();
          writeParcelable(reply, result);
          return true;
        }
        case TRANSACTION_numPendingJobs: {
          int result = numPendingJobs();
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_cleanUp: {
          boolean result = cleanUp();
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        default: {
          IBgMsgIntf result = msgIntf();
          reply.writeNoException();
          reply.writeStrongBinder(result != null ? result.asBinder() : null);
          return true;
        }
      }
    }

    /**
     * Client side for a binder of another process: each call blocks in transact until the reply.
     */
    private static class Proxy implements IJobMgrService {
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Sends a call whose arguments are already in data and returns the reply, status checked.
       */
      private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
          mRemote.transact(code, data, reply, 0);
          reply.readException();
        } catch (RemoteException | RuntimeException e) {
          reply.recycle();
          throw e;
        } finally {
          data.recycle();
        }
        return reply;
      }

      private static Parcel obtain() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      public ReturnCode initialize(String product, byte[] staticConfig) throws RemoteException {
        Parcel data = obtain();
        data.writeString(product);
        data.writeByteArray(staticConfig);
        Parcel reply = call(TRANSACTION_initialize, data);
        ReturnCode result = reply.readInt() != 0 ? ReturnCode.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return result;
      }

      public void deinitialize() throws RemoteException {
        call(TRANSACTION_deinitialize, obtain()).recycle();
      }

      public int getPid() throws RemoteException {
        Parcel reply = call(TRANSACTION_getPid, obtain());
        int result = reply.readInt();
        reply.recycle();
        return result;
      }

      public int registerClient(IBgMsgIntf client, ClientType type, int id, String name) throws RemoteException {
        Parcel data = obtain();
        data.writeStrongBinder(client != null ? client.asBinder() : null);
        writeParcelable(data, type);
        data.writeInt(id);
        data.writeString(name);
        Parcel reply = call(TRANSACTION_registerClient, data);
        int result = reply.readInt();
        reply.recycle();
        return result;
      }

      public void unregisterClient(int id) throws RemoteException {
        Parcel data = obtain();
        data.writeInt(id);
        call(TRANSACTION_unregisterClient, data).recycle();
      }

      public void setPriority(int id, Priority priority) throws RemoteException {
        Parcel data = obtain();
        data.writeInt(id);
        writeParcelable(data, priority);
        call(TRANSACTION_setPriority, data).recycle();
      }

      public Priority getPriority(int id) throws RemoteException {
        Parcel data = obtain();
        data.writeInt(id);
        Parcel reply = call(TRANSACTION_getPriority, data);
        Priority result = reply.readInt() != 0 ? Priority.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return result;
      }

      public int numPendingJobs() throws RemoteException {
        Parcel reply = call(TRANSACTION_numPendingJobs, obtain());
        int result = reply.readInt();
        reply.recycle();
        return result;
      }

      public boolean cleanUp() throws RemoteException {
        Parcel reply = call(TRANSACTION_cleanUp, obtain());
        boolean result = reply.readInt() != 0;
        reply.recycle();
        return result;
      }

      public IBgMsgIntf msgIntf() throws RemoteException {
        Parcel reply = call(TRANSACTION_msgIntf, obtain());
        IBgMsgIntf result = IBgMsgIntf.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
      }
    }
  }
}

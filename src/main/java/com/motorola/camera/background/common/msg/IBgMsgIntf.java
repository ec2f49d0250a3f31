/*
 * Defines a two-method Binder interface that passes a message to another party and gets a
 * ReturnCode back; the message is an int id, optional MsgType, TaskId and ReturnCode objects, and
 * a string. A caller gets an IBgMsgIntf from asInterface. In another process that is a Proxy,
 * which writes the arguments into a Parcel and calls transact with code 1 or 2. On the receiving
 * side, the Stub's onTransact reads them back in the same order and calls the local
 * implementation. A static default implementation, set at most once, takes over when transact
 * reports that the receiver did not handle a call.
 */
package com.motorola.camera.background.common.msg;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.TaskId;

public interface IBgMsgIntf extends IInterface {
  ReturnCode processCtlMsg(int id, MsgType msgType, TaskId taskId, String message, ReturnCode returnCode) throws RemoteException;
  
  ReturnCode processMsg(int id, MsgType msgType, TaskId taskId, String message, ReturnCode returnCode) throws RemoteException;
  
  /**
   * Receiving-side base class: a subclass implements processMsg and processCtlMsg, and onTransact
   * turns each incoming parcel into a call on one of them.
   */
  abstract class Stub extends Binder implements IBgMsgIntf {
    /**
     * Proxy passes these same numbers to transact, so processCtlMsg must stay 2 and processMsg 1
     * on both sides.
     */
    static final int TRANSACTION_processCtlMsg = 2;
    
    static final int TRANSACTION_processMsg = 1;
    
    private static final String DESCRIPTOR = "com.motorola.camera.background.common.msg.IBgMsgIntf";
    
    public Stub() {
      // Registering this object under the descriptor lets queryLocalInterface in asInterface find
      // it, so callers in the same process get the object itself instead of a Proxy.
      attachInterface(this, "com.motorola.camera.background.common.msg.IBgMsgIntf");
    }
    
    public static IBgMsgIntf getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * Only the first non-null implementation is kept; later calls, and any call with null, change
     * nothing and return false. The value lives in Proxy's static field, so it applies to every
     * Proxy in the process.
     */
    public static boolean setDefaultImpl(IBgMsgIntf impl) {
      if (Proxy.sDefaultImpl == null && impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      } 
      return false;
    }
    
    /**
     * Returns null for a null binder and the local object when the binder belongs to this process.
     * Otherwise it returns a new Proxy that sends each call through transact.
     */
    public static IBgMsgIntf asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.motorola.camera.background.common.msg.IBgMsgIntf");
      if (iInterface != null && iInterface instanceof IBgMsgIntf)
        return (IBgMsgIntf)iInterface; 
      return new Proxy(binder);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * Code 2 runs processCtlMsg and code 1 runs processMsg. Code 1598968902 is answered with the
     * descriptor string alone, and any other code goes to Binder's own handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code != 1) {
        if (code != 2) {
          if (code != 1598968902)
            return super.onTransact(code, data, reply, flags); 
          reply.writeString("com.motorola.camera.background.common.msg.IBgMsgIntf");
          return true;
        } 
        // Throws if the parcel's interface token is not this descriptor, before any argument is
        // read.
        data.enforceInterface("com.motorola.camera.background.common.msg.IBgMsgIntf");
        int id = data.readInt();
        MsgType msgType;
        // Each object argument is preceded by an int flag: nonzero means the object follows, and
        // zero means null with nothing following.
        if (data.readInt() != 0) {
          msgType = MsgType.CREATOR.createFromParcel(data);
        } else {
          msgType = null;
        } 
        TaskId taskId;
        if (data.readInt() != 0) {
          taskId = TaskId.CREATOR.createFromParcel(data);
        } else {
          taskId = null;
        } 
        String str = data.readString();
        ReturnCode returnCode;
        if (data.readInt() != 0) {
          returnCode = ReturnCode.CREATOR.createFromParcel(data);
        } else {
          returnCode = null;
        } 
        ReturnCode result = processCtlMsg(id, msgType, taskId, str, returnCode);
        // The no-exception header must come before the result, because the Proxy calls
        // readException before it reads the flag and object.
        reply.writeNoException();
        // A null result is sent as a single 0, which the Proxy turns back into null.
        if (result != null) {
          reply.writeInt(1);
          result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        } 
        return true;
      } 
      // Same decoding as code 2, read in the order Proxy.processMsg writes, but the result comes
      // from processMsg.
      data.enforceInterface("com.motorola.camera.background.common.msg.IBgMsgIntf");
      int id = data.readInt();
      MsgType msgType;
      if (data.readInt() != 0) {
        msgType = MsgType.CREATOR.createFromParcel(data);
      } else {
        msgType = null;
      } 
      TaskId taskId;
      if (data.readInt() != 0) {
        taskId = TaskId.CREATOR.createFromParcel(data);
      } else {
        taskId = null;
      } 
      String str = data.readString();
      ReturnCode returnCode;
      if (data.readInt() != 0) {
        returnCode = ReturnCode.CREATOR.createFromParcel(data);
      } else {
        returnCode = null;
      } 
      ReturnCode result = processMsg(id, msgType, taskId, str, returnCode);
      reply.writeNoException();
      if (result != null) {
        reply.writeInt(1);
        result.writeToParcel(reply, 1);
      } else {
        reply.writeInt(0);
      } 
      return true;
    }
    
    private static class Proxy implements IBgMsgIntf {
      /**
       * Static, so it is shared by all proxies; it is assigned only through Stub.setDefaultImpl.
       */
      public static IBgMsgIntf sDefaultImpl;
      
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public ReturnCode processMsg(int id, MsgType msgType, TaskId taskId, String message, ReturnCode returnCode) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          // For example, processMsg(7, null, t, "hi", null) writes the token, 7, 0, then 1
          // followed by t's fields, then "hi", then 0. onTransact reads exactly this sequence.
          parcel1.writeInterfaceToken("com.motorola.camera.background.common.msg.IBgMsgIntf");
          parcel1.writeInt(id);
          if (msgType != null) {
            parcel1.writeInt(1);
            msgType.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          if (taskId != null) {
            parcel1.writeInt(1);
            taskId.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          parcel1.writeString(message);
          if (returnCode != null) {
            parcel1.writeInt(1);
            returnCode.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // transact returns false when the receiver did not handle the code. Only then, and only
          // if a default implementation is set, the call goes to that implementation and the reply
          // is not read.
          boolean bool = this.mRemote.transact(1, parcel1, parcel2, 0);
          if (!bool && IBgMsgIntf.Stub.getDefaultImpl() != null)
            return IBgMsgIntf.Stub.getDefaultImpl().processMsg(id, msgType, taskId, message, returnCode); 
          // Rethrows an exception that the receiver wrote into the reply, before the result flag
          // is read.
          parcel2.readException();
          ReturnCode result;
          if (parcel2.readInt() != 0) {
            result = ReturnCode.CREATOR.createFromParcel(parcel2);
          } else {
            result = null;
          } 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      /**
       * Same packing as processMsg, but sent as code 2 so the receiver calls processCtlMsg.
       */
      public ReturnCode processCtlMsg(int id, MsgType msgType, TaskId taskId, String message, ReturnCode returnCode) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.motorola.camera.background.common.msg.IBgMsgIntf");
          parcel1.writeInt(id);
          if (msgType != null) {
            parcel1.writeInt(1);
            msgType.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          if (taskId != null) {
            parcel1.writeInt(1);
            taskId.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          parcel1.writeString(message);
          if (returnCode != null) {
            parcel1.writeInt(1);
            returnCode.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          boolean bool = this.mRemote.transact(2, parcel1, parcel2, 0);
          if (!bool && IBgMsgIntf.Stub.getDefaultImpl() != null)
            return IBgMsgIntf.Stub.getDefaultImpl().processCtlMsg(id, msgType, taskId, message, returnCode); 
          parcel2.readException();
          ReturnCode result;
          if (parcel2.readInt() != 0) {
            result = ReturnCode.CREATOR.createFromParcel(parcel2);
          } else {
            result = null;
          } 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public String getInterfaceDescriptor() {
        return "com.motorola.camera.background.common.msg.IBgMsgIntf";
      }
    }
  }
  
  /**
   * No-op implementation: both calls return null and asBinder returns null, so it has no binder to
   * send to another process.
   */
  class Default implements IBgMsgIntf {
    public IBinder asBinder() {
      return null;
    }
    
    public ReturnCode processCtlMsg(int id, MsgType msgType, TaskId taskId, String message, ReturnCode returnCode) throws RemoteException {
      return null;
    }
    
    public ReturnCode processMsg(int id, MsgType msgType, TaskId taskId, String message, ReturnCode returnCode) throws RemoteException {
      return null;
    }
  }
}

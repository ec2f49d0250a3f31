/*
 * Defines a Binder interface for a service that is initialised with a name and a byte array, can
 * be deinitialised, and reports its process id. It also registers and unregisters clients by int
 * id, sets and gets a Priority per id, and hands out an IBgMsgIntf. Callers get it through
 * asInterface, which gives the local object in the same process and otherwise a Proxy. The Proxy
 * writes each call into a Parcel under a code from 1 to 8, and the Stub's onTransact reads it back
 * in the same order and calls the implementation. Clients and the returned message interface cross
 * as binders and are rebuilt with IBgMsgIntf.Stub.asInterface; a default implementation, set once,
 * takes calls that transact reports as unhandled.
 */
package com.motorola.camera.background.coprocessor.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.camera.background.common.Priority;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.msg.IBgMsgIntf;

public interface ICoProcServiceIntf extends IInterface {
  void deinitialize() throws RemoteException;
  
  int getPid() throws RemoteException;
  
  Priority getPriority(int id) throws RemoteException;
  
  ReturnCode initialize(String name, byte[] data) throws RemoteException;
  
  IBgMsgIntf msgIntf() throws RemoteException;
  
  int registerClient(IBgMsgIntf client, int id, String name) throws RemoteException;
  
  void setPriority(int id, Priority priority) throws RemoteException;
  
  void unregisterClient(int id) throws RemoteException;
  
  /**
   * Receiving-side base class: a subclass supplies the eight methods, and onTransact maps each
   * code to one of them.
   */
  abstract class Stub extends Binder implements ICoProcServiceIntf {
    /**
     * The Proxy passes these same numbers to transact: initialize 1, deinitialize 2, getPid 3,
     * registerClient 4, unregisterClient 5, setPriority 6, getPriority 7, msgIntf 8. A mismatch
     * would route a call to the wrong method.
     */
    static final int TRANSACTION_deinitialize = 2;
    
    static final int TRANSACTION_getPid = 3;
    
    static final int TRANSACTION_getPriority = 7;
    
    static final int TRANSACTION_initialize = 1;
    
    static final int TRANSACTION_msgIntf = 8;
    
    static final int TRANSACTION_registerClient = 4;
    
    static final int TRANSACTION_setPriority = 6;
    
    static final int TRANSACTION_unregisterClient = 5;
    
    private static final String DESCRIPTOR = "com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf";
    
    public Stub() {
      // Registering under the descriptor lets queryLocalInterface in asInterface return this
      // object to callers in the same process.
      attachInterface(this, "com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
    }
    
    public static ICoProcServiceIntf getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * Set-once: only the first non-null implementation is stored in Proxy's static field, shared
     * by every Proxy. Null or any later value returns false.
     */
    public static boolean setDefaultImpl(ICoProcServiceIntf impl) {
      if (Proxy.sDefaultImpl == null && impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      } 
      return false;
    }
    
    /**
     * Returns null for a null binder and the local object when the binder is in this process.
     * Otherwise it wraps the binder in a new Proxy.
     */
    public static ICoProcServiceIntf asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
      if (iInterface != null && iInterface instanceof ICoProcServiceIntf)
        return (ICoProcServiceIntf)iInterface; 
      return new Proxy(binder);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * Any code other than 1598968902 goes through the switch, and codes outside 1 to 8 fall to
     * Binder's own handling. Code 1598968902 skips the switch and replies with the descriptor
     * string alone, without an interface-token check.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code != 1598968902)
        switch (code) {
          default:
            return super.onTransact(code, data, reply, flags);
          case 8: {
            // Each case first checks the interface token, so a parcel meant for another interface
            // is rejected before its arguments are read.
            data.enforceInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
            IBgMsgIntf iBgMsgIntf = msgIntf();
            reply.writeNoException();
            IBinder binder;
            // A null message interface is sent as a null binder, which the Proxy turns back into
            // null through asInterface.
            if (iBgMsgIntf != null) {
              binder = iBgMsgIntf.asBinder();
            } else {
              binder = null;
            } 
            reply.writeStrongBinder(binder);
            return true;
          }
          case 7: {
            data.enforceInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
            int id = data.readInt();
            Priority priority = getPriority(id);
            reply.writeNoException();
            // Priority travels behind a 1/0 presence flag like the other objects, so a null from
            // getPriority reaches the caller as null.
            if (priority != null) {
              reply.writeInt(1);
              priority.writeToParcel(reply, 1);
            } else {
              reply.writeInt(0);
            } 
            return true;
          }
          case 6: {
            data.enforceInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
            int id = data.readInt();
            Priority priority;
            // Reads the presence flag written by Proxy.setPriority; a 0 passes null to the
            // implementation.
            if (data.readInt() != 0) {
              priority = Priority.CREATOR.createFromParcel(data);
            } else {
              priority = null;
            } 
            setPriority(id, priority);
            reply.writeNoException();
            return true;
          }
          case 5: {
            data.enforceInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
            int id = data.readInt();
            unregisterClient(id);
            // Void calls still write the no-exception header, because the Proxy calls
            // readException on every reply.
            reply.writeNoException();
            return true;
          }
          case 4: {
            data.enforceInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
            // The client arrives as a binder and is wrapped with IBgMsgIntf.Stub.asInterface. A
            // client in this process is the object itself, a remote one becomes a Proxy, and a
            // null binder becomes null.
            IBgMsgIntf client = IBgMsgIntf.Stub.asInterface(data.readStrongBinder());
            int id = data.readInt();
            String str = data.readString();
            int result = registerClient(client, id, str);
            reply.writeNoException();
            // The int result follows the header and is the only value Proxy.registerClient reads
            // back.
            reply.writeInt(result);
            return true;
          }
          case 3: {
            data.enforceInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
            int pid = getPid();
            reply.writeNoException();
            reply.writeInt(pid);
            return true;
          }
          case 2:
            data.enforceInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
            deinitialize();
            reply.writeNoException();
            return true;
          case 1: {
            data.enforceInterface("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
            String str = data.readString();
            // createByteArray reads the length and bytes written by writeByteArray, so an array
            // sent as null arrives as null.
            byte[] arrayOfByte = data.createByteArray();
            ReturnCode returnCode = initialize(str, arrayOfByte);
            reply.writeNoException();
            if (returnCode != null) {
              reply.writeInt(1);
              returnCode.writeToParcel(reply, 1);
            } else {
              reply.writeInt(0);
            } 
            return true;
          }
        }  
      // Reached only for code 1598968902.
      reply.writeString("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
      return true;
    }
    
    private static class Proxy implements ICoProcServiceIntf {
      /**
       * Static and shared by every Proxy in the process; assigned only through
       * Stub.setDefaultImpl.
       */
      public static ICoProcServiceIntf sDefaultImpl;
      
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public ReturnCode initialize(String name, byte[] data) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
          parcel1.writeString(name);
          parcel1.writeByteArray(data);
          // When transact returns false, the receiver did not handle code 1. A set default
          // implementation then gets the original arguments, and no reply is read.
          boolean bool = this.mRemote.transact(1, parcel1, parcel2, 0);
          if (!bool && ICoProcServiceIntf.Stub.getDefaultImpl() != null)
            return ICoProcServiceIntf.Stub.getDefaultImpl().initialize(name, data); 
          // Rethrows an exception that the receiver recorded, before the result flag is read.
          parcel2.readException();
          ReturnCode returnCode;
          if (parcel2.readInt() != 0) {
            returnCode = ReturnCode.CREATOR.createFromParcel(parcel2);
          } else {
            returnCode = null;
          } 
          return returnCode;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public void deinitialize() throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          // The token is sent even with no arguments, so enforceInterface on the receiver passes.
          parcel1.writeInterfaceToken("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
          boolean bool = this.mRemote.transact(2, parcel1, parcel2, 0);
          if (!bool && ICoProcServiceIntf.Stub.getDefaultImpl() != null) {
            ICoProcServiceIntf.Stub.getDefaultImpl().deinitialize();
            return;
          } 
          // Nothing follows the header for deinitialize, but reading it still surfaces an
          // exception thrown by the receiver.
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public int getPid() throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
          boolean bool = this.mRemote.transact(3, parcel1, parcel2, 0);
          if (!bool && ICoProcServiceIntf.Stub.getDefaultImpl() != null)
            return ICoProcServiceIntf.Stub.getDefaultImpl().getPid(); 
          parcel2.readException();
          // The pid is the single int written after the header by case 3.
          return parcel2.readInt();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public int registerClient(IBgMsgIntf client, int id, String name) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          int i;
          parcel1.writeInterfaceToken("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
          IBinder binder;
          // A null client is sent as a null binder. Otherwise its own binder is sent: for a Stub
          // that is the object itself, and for a Proxy it is the remote binder it wraps.
          if (client != null) {
            binder = client.asBinder();
          } else {
            binder = null;
          } 
          // Order must match case 4. For example, registerClient(c, 3, "x") writes the token, c's
          // binder, 3, then "x".
          parcel1.writeStrongBinder(binder);
          parcel1.writeInt(id);
          parcel1.writeString(name);
          boolean bool = this.mRemote.transact(4, parcel1, parcel2, 0);
          if (!bool && ICoProcServiceIntf.Stub.getDefaultImpl() != null) {
            i = ICoProcServiceIntf.Stub.getDefaultImpl().registerClient(client, id, name);
            return i;
          } 
          parcel2.readException();
          i = parcel2.readInt();
          return i;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public void unregisterClient(int id) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
          parcel1.writeInt(id);
          boolean bool = this.mRemote.transact(5, parcel1, parcel2, 0);
          if (!bool && ICoProcServiceIntf.Stub.getDefaultImpl() != null) {
            ICoProcServiceIntf.Stub.getDefaultImpl().unregisterClient(id);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public void setPriority(int id, Priority priority) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
          parcel1.writeInt(id);
          // Presence flag read by case 6: 1 means the Priority's fields follow, and 0 means null.
          if (priority != null) {
            parcel1.writeInt(1);
            priority.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          boolean bool = this.mRemote.transact(6, parcel1, parcel2, 0);
          if (!bool && ICoProcServiceIntf.Stub.getDefaultImpl() != null) {
            ICoProcServiceIntf.Stub.getDefaultImpl().setPriority(id, priority);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public Priority getPriority(int id) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
          parcel1.writeInt(id);
          boolean bool = this.mRemote.transact(7, parcel1, parcel2, 0);
          if (!bool && ICoProcServiceIntf.Stub.getDefaultImpl() != null)
            return ICoProcServiceIntf.Stub.getDefaultImpl().getPriority(id); 
          parcel2.readException();
          Priority priority;
          if (parcel2.readInt() != 0) {
            priority = Priority.CREATOR.createFromParcel(parcel2);
          } else {
            priority = null;
          } 
          return priority;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public IBgMsgIntf msgIntf() throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf");
          boolean bool = this.mRemote.transact(8, parcel1, parcel2, 0);
          if (!bool && ICoProcServiceIntf.Stub.getDefaultImpl() != null)
            return ICoProcServiceIntf.Stub.getDefaultImpl().msgIntf(); 
          parcel2.readException();
          // Rebuilds the returned binder into an IBgMsgIntf. Null stays null, a binder in this
          // process gives the local object, and any other binder gives a new IBgMsgIntf Proxy.
          return IBgMsgIntf.Stub.asInterface(parcel2.readStrongBinder());
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public String getInterfaceDescriptor() {
        return "com.motorola.camera.background.coprocessor.common.ICoProcServiceIntf";
      }
    }
  }
  
  /**
   * No-op implementation: value calls return null or 0, void calls do nothing, and asBinder is
   * null.
   */
  class Default implements ICoProcServiceIntf {
    public IBinder asBinder() {
      return null;
    }
    
    public ReturnCode initialize(String name, byte[] data) throws RemoteException {
      return null;
    }
    
    public void deinitialize() throws RemoteException {}
    
    public int getPid() throws RemoteException {
      return 0;
    }
    
    public int registerClient(IBgMsgIntf client, int id, String name) throws RemoteException {
      return 0;
    }
    
    public void unregisterClient(int id) throws RemoteException {}
    
    public void setPriority(int id, Priority priority) throws RemoteException {}
    
    public Priority getPriority(int id) throws RemoteException {
      return null;
    }
    
    public IBgMsgIntf msgIntf() throws RemoteException {
      return null;
    }
  }
}

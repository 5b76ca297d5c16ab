package com.priritix.agent.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The binder that the privileged process hands to the app: connect once per startup, or destroy. */
public interface IPririTixRuntimeBootstrap extends IInterface {
  String DESCRIPTOR = "com.priritix.agent.runtime.IPririTixRuntimeBootstrap";

  IBinder connect(int ownerUid, String nonce, String signer, IBinder clientToken)
      throws RemoteException;

  void destroy() throws RemoteException;

  abstract class Stub extends Binder implements IPririTixRuntimeBootstrap {
    static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION + 1;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPririTixRuntimeBootstrap asInterface(IBinder binder) {
      if (binder == null) { return null; }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IPririTixRuntimeBootstrap) { return (IPririTixRuntimeBootstrap) local; }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() { return this; }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Arguments are read in the order the Proxy writes them.
      switch (code) {
        case TRANSACTION_connect: {
          IBinder result = connect(data.readInt(), data.readString(), data.readString(),
              data.readStrongBinder());
          reply.writeNoException();
          reply.writeStrongBinder(result);
          return true;
        }
        case TRANSACTION_destroy:
          destroy();
          reply.writeNoException();
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IPririTixRuntimeBootstrap {
      private IBinder remote;

      Proxy(IBinder remote) { this.remote = remote; }

      @Override
      public IBinder asBinder() { return remote; }

      @Override
      public IBinder connect(int ownerUid, String nonce, String signer, IBinder clientToken)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(ownerUid);
          data.writeString(nonce);
          data.writeString(signer);
          data.writeStrongBinder(clientToken);
          remote.transact(TRANSACTION_connect, data, reply, 0);
          reply.readException();
          return reply.readStrongBinder();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void destroy() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_destroy, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

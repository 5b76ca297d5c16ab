/*
 * Defines a binder contract through which a client asks a device service for health checks,
 * time-limited leases, window queries, input operations, activity launches and frame captures,
 * with an authority string as the first argument of every call. Stub is the receiving side:
 * onTransact checks the interface token, reads the arguments in the same order the Proxy writes
 * them, calls the abstract method and writes the result back. Proxy is the calling side that
 * asInterface returns for a binder in another process. Each Proxy call writes the token and
 * arguments into pooled Parcels, blocks on transact, and rethrows any exception reported by the
 * other side. The _Parcel helpers put a 1/0 presence flag before each nullable Parcelable, so both
 * sides must call them at matching positions.
 */
package com.priritix.agent.runtime;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPririTixDeviceService extends IInterface {
  /**
   * Every Proxy call writes this string as the interface token, and Stub checks it before
   * dispatch. If the two sides hold different values, enforceInterface rejects every call.
   */
  String DESCRIPTOR = "com.priritix.agent.runtime.IPririTixDeviceService";

  Bundle healthCheck(String authority) throws RemoteException;

  Bundle beginLease(
      String authority, String ownerId, long durationMs, boolean mustBeForeground)
      throws RemoteException;

  Bundle queryWindow(String authority, String displayOwnerId, int displayId)
      throws RemoteException;

  Bundle input(String authority, String displayOwnerId, String operation, Bundle parameters)
      throws RemoteException;

  Bundle launchActivity(String authority, String intentOwnerId, String rawIntentUri)
      throws RemoteException;

  ParcelFileDescriptor captureFrame(String authority, String displayOwnerId, int displayId)
      throws RemoteException;

  void cancelLease(String authority, String ownerId) throws RemoteException;

  void shutdown(String authority) throws RemoteException;

  abstract class Stub extends Binder implements IPririTixDeviceService {
    /**
     * Each code is a fixed offset from FIRST_CALL_TRANSACTION that caller and receiver must agree
     * on. Reordering or inserting one changes the meaning of every later code; for example,
     * shutdown is FIRST_CALL_TRANSACTION + 7 on both sides.
     */
    static final int TRANSACTION_healthCheck = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_beginLease = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_queryWindow = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_input = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_launchActivity = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_captureFrame = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_cancelLease = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 7;

    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface return it
      // directly to callers in the same process, with no Proxy in between.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Null yields null, a binder whose local interface is this type yields that object, and any
     * other binder is wrapped in a new Proxy.
     */
    public static IPririTixDeviceService asInterface(IBinder binder) {
      if (binder == null) { return null; }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IPririTixDeviceService) { return (IPririTixDeviceService) local; }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() { return this; }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Only user call codes carry an interface token; system codes such as INTERFACE_TRANSACTION
      // do not, so checking them would fail.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      // A descriptor query is answered with DESCRIPTOR alone, and no service method runs.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case TRANSACTION_healthCheck: {
          // Parcel reads are sequential, so each read must mirror the Proxy's write order and
          // types exactly; one read out of place shifts every later argument.
          Bundle result = healthCheck(data.readString());
          // The status header comes before the result because the Proxy's readException consumes
          // it first and then expects the payload.
          reply.writeNoException();
          // The result may be null; writeTypedObject then writes only a 0 flag, and the Proxy
          // reads that back as null.
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_beginLease: {
          // The flag travels as an int, and any nonzero value reads as true. The Proxy sends only
          // 1 or 0.
          Bundle result = beginLease(data.readString(), data.readString(), data.readLong(),
              data.readInt() != 0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_queryWindow: {
          Bundle result = queryWindow(data.readString(), data.readString(), data.readInt());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_input: {
          // Parameters arrive as null when the caller passed null, because a 0 presence flag makes
          // readTypedObject return null.
          Bundle result = input(data.readString(), data.readString(), data.readString(),
              _Parcel.readTypedObject(data, Bundle.CREATOR));
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_launchActivity: {
          Bundle result = launchActivity(data.readString(), data.readString(), data.readString());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_captureFrame: {
          ParcelFileDescriptor result = captureFrame(data.readString(), data.readString(),
              data.readInt());
          reply.writeNoException();
          // With PARCELABLE_WRITE_RETURN_VALUE, the ParcelFileDescriptor closes its own descriptor
          // in this process once it is written, so the implementation hands ownership to the
          // reply.
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // These two calls return nothing, so the reply carries only the no-exception header.
        case TRANSACTION_cancelLease:
          cancelLease(data.readString(), data.readString());
          reply.writeNoException();
          return true;
        case TRANSACTION_shutdown:
          shutdown(data.readString());
          reply.writeNoException();
          return true;
        default:
          // Codes not handled here go to Binder's own handling, which covers the platform's
          // standard codes and returns false for unknown ones.
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IPririTixDeviceService {
      /**
       * The binder of the remote object; every call is sent through it.
       */
      private IBinder remote;

      Proxy(IBinder remote) { this.remote = remote; }

      @Override
      public IBinder asBinder() { return remote; }

      public String getInterfaceDescriptor() { return DESCRIPTOR; }

      @Override
      public Bundle healthCheck(String authority) throws RemoteException {
        // Both Parcels come from a pool and are returned in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(authority);
          // Flags 0 make the call synchronous, so it blocks until the remote method returns and
          // reply is filled.
          remote.transact(TRANSACTION_healthCheck, data, reply, 0);
          // If the receiver reported an exception, readException rethrows it here, before any
          // result is read.
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle beginLease(
          String authority, String ownerId, long durationMs, boolean mustBeForeground)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(authority);
          data.writeString(ownerId);
          data.writeLong(durationMs);
          data.writeInt(mustBeForeground ? 1 : 0);
          remote.transact(TRANSACTION_beginLease, data, reply, 0);
          reply.readException();
          // The Proxy reads the result with the same 1/0 presence flag the Stub wrote, so a null
          // Bundle from the service comes back as null.
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle queryWindow(String authority, String displayOwnerId, int displayId)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(authority);
          data.writeString(displayOwnerId);
          data.writeInt(displayId);
          remote.transact(TRANSACTION_queryWindow, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle input(String authority, String displayOwnerId, String operation, Bundle parameters)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(authority);
          data.writeString(displayOwnerId);
          data.writeString(operation);
          // Flags are 0 because the bundle is an argument, not a return value. A null bundle is
          // sent as a 0 flag with no body.
          _Parcel.writeTypedObject(data, parameters, 0);
          remote.transact(TRANSACTION_input, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle launchActivity(String authority, String intentOwnerId, String rawIntentUri)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(authority);
          data.writeString(intentOwnerId);
          data.writeString(rawIntentUri);
          remote.transact(TRANSACTION_launchActivity, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ParcelFileDescriptor captureFrame(
          String authority, String displayOwnerId, int displayId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(authority);
          data.writeString(displayOwnerId);
          data.writeInt(displayId);
          remote.transact(TRANSACTION_captureFrame, data, reply, 0);
          reply.readException();
          // A descriptor received from a Parcel is a new handle in this process; null comes back
          // when the service returned null.
          return _Parcel.readTypedObject(reply, ParcelFileDescriptor.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void cancelLease(String authority, String ownerId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(authority);
          data.writeString(ownerId);
          remote.transact(TRANSACTION_cancelLease, data, reply, 0);
          // Even void calls wait for the reply and check it, so a remote failure still reaches the
          // caller as an exception.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void shutdown(String authority) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(authority);
          remote.transact(TRANSACTION_shutdown, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /** No-op implementation that returns null for every call. */
  class Default implements IPririTixDeviceService {
    @Override
    public IBinder asBinder() { return null; }

    @Override
    public Bundle beginLease(
        String authority, String ownerId, long durationMs, boolean mustBeForeground)
        throws RemoteException {
      return null;
    }

    @Override
    public void cancelLease(String authority, String ownerId) throws RemoteException {}

    @Override
    public ParcelFileDescriptor captureFrame(
        String authority, String displayOwnerId, int displayId) throws RemoteException {
      return null;
    }

    @Override
    public Bundle healthCheck(String authority) throws RemoteException { return null; }

    @Override
    public Bundle input(String authority, String displayOwnerId, String operation, Bundle parameters)
        throws RemoteException {
      return null;
    }

    @Override
    public Bundle launchActivity(String authority, String intentOwnerId, String rawIntentUri)
        throws RemoteException {
      return null;
    }

    @Override
    public Bundle queryWindow(String authority, String displayOwnerId, int displayId)
        throws RemoteException {
      return null;
    }

    @Override
    public void shutdown(String authority) throws RemoteException {}
  }

  /**
   * Helpers that encode a possibly null Parcelable as an int flag, followed by the object's body
   * only when the flag is 1.
   */
  class _Parcel {
    private static <T> T readTypedObject(
        Parcel parcel, android.os.Parcelable.Creator<T> creator) {
      // Any nonzero flag means an object follows and is built by the creator; 0 means null, and
      // nothing more is read.
      if (parcel.readInt() != 0) { return creator.createFromParcel(parcel); }
      return null;
    }

    private static <T extends android.os.Parcelable> void writeTypedObject(
        Parcel parcel, T value, int flags) {
      // A non-null value is written as 1 followed by its body; null is written as a bare 0, which
      // readTypedObject turns back into null.
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
}

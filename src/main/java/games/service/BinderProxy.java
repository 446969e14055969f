/*
 * Client side of a binder interface. A subclass starts each call with newRequest, writes the
 * arguments, then passes the parcel to one of the transact methods, which always recycle it. Every
 * call is synchronous (flags 0), and readException rethrows any error the remote side wrote into
 * the reply.
 */
package games.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of a binder proxy: builds request parcels for the remote interface and runs the
 * transactions on its binder. A RemoteException comes out unchecked.
 */
public abstract class BinderProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel newRequest() {
        Parcel data = Parcel.obtain();
        // The interface token must come first in the parcel, ahead of every argument.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Runs the call, recycles data and returns the reply, which the caller reads and recycles.
     */
    protected final Parcel transactForReply(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            // On success the reply is returned without being recycled, so ownership passes to the
            // caller; only the RemoteException path recycles it here.
            return reply;
        } catch (RemoteException e) {
            reply.recycle();
            throw new RuntimeException(e);
        } finally {
            data.recycle();
        }
    }

    protected final void transactNoReply(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}

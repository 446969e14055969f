/*
 * Returning this from asBinder is what lets the object itself be written into a request parcel and
 * called across processes. ResultForwardingCallbacks builds on it to pass each answer on to a
 * waiting result holder.
 */
package games.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

/**
 * The callback binder sent to the games service with a request. Each on... method is one kind of
 * answer; a subclass overrides the one it waits for, the others do nothing.
 */
public abstract class AbstractGamesCallbacks extends Binder implements IInterface {

    @Override
    public IBinder asBinder() {
        return this;
    }

    public void onBooleanResult(int statusCode, boolean result) {
    }

    public void onBundleResult(int statusCode, Bundle bundle) {
    }

    public void onStringResult(int statusCode, String result) {
    }

    public void onDataHolderResult(DataHolder dataHolder) {
    }

    public void onSnapshotMetadataLoaded(DataHolder dataHolder) {
    }

    public void onDataHolder(DataHolder dataHolder) {
    }
}

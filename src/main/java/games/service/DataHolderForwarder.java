package games.service;

/**
 * Callback that wraps a returned data holder and hands it to the waiting
 * result holder.
 */
final class DataHolderForwarder extends ResultForwardingCallbacks {

    DataHolderForwarder(com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder holder) {
        super(holder);
    }

    @Override
    public final void onDataHolder(com.google.android.gms.common.data.DataHolder buffer) {
        // The holder is wrapped without checking its status, so failures are delivered the same
        // way as successes.
        this.deliverResult(new PassthroughResult(buffer));
    }
}

/*
 * Subclasses turn a raw callback into a Result and call deliverResult, which completes the one
 * holder given at construction.
 */
package games.service;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;

/**
 * Callbacks that hand their answer, as a Result, to a waiting result holder.
 */
abstract class ResultForwardingCallbacks extends AbstractGamesCallbacks {

    private final BaseImplementation.ResultHolder holder;

    ResultForwardingCallbacks(BaseImplementation.ResultHolder holder) {
        this.holder = holder;
    }

    protected final void deliverResult(Result result) {
        holder.setResult(result);
    }
}

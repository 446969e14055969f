/*
 * Wraps a DataHolder as a Result for answers that need nothing beyond what DataHolderResult
 * already offers.
 */
package games.service;

import com.google.android.gms.common.api.internal.DataHolderResult;

/**
 * Data holder result that adds nothing to its base.
 */
final class PassthroughResult extends DataHolderResult {

    /**
     * All behaviour comes from DataHolderResult; the holder is passed on unchanged.
     */
    PassthroughResult(com.google.android.gms.common.data.DataHolder buffer) {
        super(buffer);
    }
}

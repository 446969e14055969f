// Stand-in for the Play Games type of this name (the library is not served): only the members the project calls.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.data.Freezable;

/**
 * The metadata of a saved game.
 */
public interface SnapshotMetadata extends Freezable<SnapshotMetadata> {
    String getUniqueName();
}

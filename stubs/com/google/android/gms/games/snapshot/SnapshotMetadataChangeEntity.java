// Stand-in for the Play Games type of this name (the library is not served): only the members the project calls.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change to a saved game's metadata (its description), as sent to the games service.
 */
public final class SnapshotMetadataChangeEntity implements Parcelable {

    private final String description;

    public SnapshotMetadataChangeEntity(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the description is written, whereas the real change can also carry played time,
        // progress and a cover image.
        dest.writeString(description);
    }
}

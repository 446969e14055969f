// Stand-in for the Play Games type of this name (the library is not served): only the members the project calls.
package com.google.android.gms.games;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player, as sent to the games service (its id).
 */
public final class PlayerEntity implements Parcelable {

    private final String playerId;

    public PlayerEntity(String playerId) {
        this.playerId = playerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written here, whereas the real entity parcels the player's full record.
        dest.writeString(playerId);
    }
}

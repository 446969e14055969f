// Stand-in for the Drive type of this name (the library is not served): only the members the project calls.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * The contents of a file (its open descriptor), as sent to the games service.
 */
public final class Contents implements Parcelable {

    private final ParcelFileDescriptor descriptor;

    public Contents(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public int describeContents() {
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        descriptor.writeToParcel(dest, flags);
    }
}

// Stand-in for the Play Games type of this name (the library is not served): only the members the project calls.
package com.google.android.gms.games;

/**
 * Data with a flag telling whether it is stale (from a cache that could not be refreshed).
 */
public class AnnotatedData<T> {

    private final T data;
    private final boolean stale;

    public AnnotatedData(T data, boolean stale) {
        this.data = data;
        this.stale = stale;
    }

    public T get() {
        return data;
    }

    public boolean isStale() {
        return stale;
    }
}

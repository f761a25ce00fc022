// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games;

public final class AnnotatedData<T>
{
    private final T data;

    AnnotatedData(T data)
    {
        this.data = data;
    }

    public T get()
    {
        return data;
    }

    // Everything is answered from the in-memory state, which is never stale
    public boolean isStale()
    {
        return false;
    }
}

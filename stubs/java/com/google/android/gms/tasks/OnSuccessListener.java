// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T>
{
    void onSuccess(T result);
}

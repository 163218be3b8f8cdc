/*
 * Backend contract: write puts a size and a region handle into a parcel, read returns the bytes,
 * and release frees the region.
 */
package com.vivo.vcodetransfer.ashmem;

import android.os.Parcel;
import android.support.annotation.NonNull;

interface AshMemStrategy {
    void release();
    byte[] read(@NonNull Parcel in);
    void write(@NonNull byte[] data, @NonNull Parcel dest, int flags);
}

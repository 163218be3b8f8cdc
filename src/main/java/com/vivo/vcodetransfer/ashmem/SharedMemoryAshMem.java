/*
 * Moves bytes through android.os.SharedMemory on API 27 and above. write creates a region of
 * exactly the array's length, copies the bytes in through a read-write mapping, and writes the
 * size followed by the SharedMemory parcelable. read maps the received region read-only, checks
 * its size against the written one, and copies it into a new array. read unmaps and closes the
 * region in finally, while the writer keeps its region until release().
 */
package com.vivo.vcodetransfer.ashmem;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.SharedMemory;
import android.support.annotation.NonNull;
import app.util.LogUtils;

import java.nio.ByteBuffer;

/**
 * ASharedMemoryCompat selects this class for writing only on API 27 and above.
 */
@SuppressLint("NewApi")
public class SharedMemoryAshMem implements AshMemStrategy {
    private static final String TAG = "VCode/asm/sm";
    private SharedMemory sharedMemory;
    private ByteBuffer buffer;

    @Override
    public void release() {
        // The buffer is unmapped before the region is closed. Both fields are then reset, so a
        // second call does nothing.
        if (sharedMemory != null) {
            if (buffer != null) {
                SharedMemory.unmap(buffer);
            }
            sharedMemory.close();
            buffer = null;
            sharedMemory = null;
        }
    }

    @Override
    public byte[] read(@NonNull Parcel in) {
        byte[] data = null;
        int size = in.readInt();
        if (size <= 0) {
            LogUtils.logDebug(TAG, "read size is 0");
            return null;
        }
        sharedMemory = in.readParcelable(SharedMemory.class.getClassLoader());
        if (sharedMemory == null) {
            LogUtils.logDebug(TAG, "read SharedMemory is null");
            return null;
        }
        try {
            buffer = sharedMemory.mapReadOnly();
            if (buffer == null) {
                return null;
            }
            // A region whose real size differs from the announced one is rejected; the finally
            // block still frees it.
            int read = sharedMemory.getSize();
            if (read != size) {
                LogUtils.logDebug(TAG, "read error read:" + read + ", size:" + size);
                return null;
            }
            data = new byte[size];
            // The absolute get(i) reads without moving the buffer position.
            for (int i = 0; i < size; i++) {
                data[i] = buffer.get(i);
            }

        } catch (Exception e) {
            LogUtils.logError(TAG, "read error", e);
            return null;
        } finally {
            release();
        }
        return data;
    }

    @Override
    public void write(@NonNull byte[] data, @NonNull Parcel dest, int flags) {
        int size = data.length;
        if (size <= 0) {
            throw new IllegalArgumentException("data size is 0");
        }
        try {
            sharedMemory = SharedMemory.create(TAG, size);
            buffer = sharedMemory.mapReadWrite();
            // The relative put fills the mapping from position 0. The region was created with
            // exactly data.length bytes, so the data fits.
            buffer.put(data);
            dest.writeInt(size);
            dest.writeParcelable(sharedMemory, flags);
        } catch (Exception e) {
            // On failure the region is freed and a size of 0 is written, which the reader treats
            // as no data.
            release();
            dest.writeInt(0);
            LogUtils.logDebug(TAG, "ErrnoException " + e.getMessage());
        }
    }
}

/*
 * Holds a fixed-size SharedMemory region for API 27 and above. create allocates 10000 bytes and
 * maps them read-write, and write parcels the size and the SharedMemory. On the receiving side,
 * read maps the region read-only so getData can copy it. Both sides keep their mapping until
 * release().
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.SharedMemory;
import android.support.annotation.NonNull;
import android.system.ErrnoException;
import app.util.LogUtils;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class SharedMemoryHolder implements AshMemHolderStrategy {
    private static final String TAG = "VCode/AsmHolder/sm";
    private static final int ASHMEM_CACHE_HOLDER_SIZE = 10000;
    private SharedMemory sharedMemory;
    private ByteBuffer buffer;

    public static SharedMemoryHolder create() {
        SharedMemoryHolder holder = new SharedMemoryHolder();
        try {
            holder.sharedMemory = SharedMemory.create(TAG, ASHMEM_CACHE_HOLDER_SIZE);
            // The holder is returned even on failure. If creation failed both fields stay null; if
            // only mapping failed, the region exists without a buffer.
            holder.buffer = holder.sharedMemory.mapReadWrite();
        } catch (Exception e) {
            LogUtils.logDebug(TAG, "createHoldSharedMemoryType " + e);
        }
        return holder;
    }

    @Override
    public void release() {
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
    public void read(@NonNull Parcel in) {
        // The announced size is skipped; getData uses the region's own size instead.
        in.readInt();
        sharedMemory = in.readParcelable(SharedMemory.class.getClassLoader());
        if (sharedMemory != null) {
            try {
                buffer = sharedMemory.mapReadOnly();
            } catch (ErrnoException e) {
                LogUtils.logDebug(TAG, "read" + e);
            }
        }
    }

    @Override
    public byte[] getData() {
        // Returns null when nothing was received, when mapping failed, or after release() has run.
        if (sharedMemory == null || buffer == null) {
            return null;
        }
        int real = sharedMemory.getSize();
        byte[] data = new byte[real];
        // Copies the whole region with absolute reads, so the buffer position is untouched. A
        // region from create yields 10000 bytes.
        for (int i = 0; i < real; i++) {
            data[i] = buffer.get(i);
        }
        return data;
    }

    @Override
    public void write(@NonNull Parcel dest, int flags) {
        try {
            dest.writeInt(ASHMEM_CACHE_HOLDER_SIZE);
            dest.writeParcelable(sharedMemory, flags);
        } catch (Exception e) {
            release();
            LogUtils.logDebug(TAG, "write" + e);
        }
    }
}

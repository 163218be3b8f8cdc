/*
 * Holds a fixed-size MemoryFile region for devices below API 27. create allocates the region on
 * the sending side, and write parcels a duplicated descriptor of it. On the receiving side, read
 * keeps the received descriptor, and getData wraps it with MemoryFileUtils to copy out 10000
 * bytes. release closes whichever of the two the instance holds.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import app.util.IoUtils;
import app.util.LogUtils;
import util.MemoryFileUtils;

import java.io.FileDescriptor;
import java.io.IOException;

public class MemoryFileHolder implements AshMemHolderStrategy {

    private static final String TAG = "VCode/AsmHolder/mf";
    private static final int ASHMEM_CACHE_HOLDER_SIZE = 10000;
    private MemoryFile memoryFile;
    private ParcelFileDescriptor descriptor;

    /**
     * Allocation errors are only logged; the holder is still returned, with memoryFile null.
     */
    public static MemoryFileHolder create() {
        MemoryFileHolder holder = new MemoryFileHolder();
        try {
            holder.memoryFile = new MemoryFile(TAG, ASHMEM_CACHE_HOLDER_SIZE);
        } catch (Exception e) {
            LogUtils.debug(TAG, "ErrnoException " + e);
        }
        return holder;
    }

    @Override
    public void release() {
        if (this.memoryFile != null) {
            this.memoryFile.close();
            this.memoryFile = null;
        }
        if (this.descriptor != null) {
            IoUtils.closeQuietly(TAG, this.descriptor);
            this.descriptor = null;
        }
    }

    @Override
    public void read(@NonNull Parcel in) {
        // The size written by write is skipped, because both sides use the same constant region
        // size.
        in.readInt();
        descriptor = in.readFileDescriptor();
    }

    @Override
    public byte[] getData() {
        // The result is always a full 10000-byte array, whatever the sender put into the region.
        byte[] data = new byte[ASHMEM_CACHE_HOLDER_SIZE];
        try {
            MemoryFile file = MemoryFileUtils.fromDescriptor(descriptor.getFileDescriptor(),
                ASHMEM_CACHE_HOLDER_SIZE, 1);
            if (file == null) {
                // When no MemoryFile can be built from the descriptor, the zero-filled array is
                // returned rather than null. Only an IOException yields null.
                return data;
            }

            file.readBytes(data, 0, 0, ASHMEM_CACHE_HOLDER_SIZE);
        } catch (IOException e) {
            LogUtils.debug(TAG, "getAshMemData" + e);
            return null;
        }

        return data;
    }

    @Override
    public void write(@NonNull Parcel dest, int flags) {
        ParcelFileDescriptor pfd = null;
        try {
            // MemoryFile#getFileDescriptor is hidden, so it is called via reflection
            pfd = ParcelFileDescriptor.dup((FileDescriptor) MemoryFile.class
                    .getDeclaredMethod("getFileDescriptor").invoke(memoryFile));
            dest.writeInt(ASHMEM_CACHE_HOLDER_SIZE);
            dest.writeFileDescriptor(pfd.getFileDescriptor());
        } catch (Exception e) {
            release();
            LogUtils.error(TAG, "write error", e);
        } finally {
            // Only the duplicate is closed; memoryFile stays open for the sender until release().
            IoUtils.closeQuietly(TAG, pfd);
        }
    }
}

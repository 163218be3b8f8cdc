/*
 * Moves bytes through a MemoryFile for devices below API 27. write copies the array into a new
 * MemoryFile, then writes its size and a duplicated descriptor. read takes the size and
 * descriptor, streams the bytes back, and closes everything afterwards. The MemoryFile created by
 * write stays open in memoryFile until release().
 */
package com.vivo.vcodetransfer.ashmem;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import app.fileio.IoUtils;
import app.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class MemoryFileAshMem implements AshMemStrategy {

    private static final String TAG = "VCode/asm/mf";
    private MemoryFile memoryFile;

    @Override
    public void release() {
        if (this.memoryFile != null) {
            this.memoryFile.close();
            this.memoryFile = null;
        }
    }

    @Override
    public byte[] read(@NonNull Parcel in) {
        int size = in.readInt();
        // A size of 0 is what write puts out after a failure, so the reader returns null instead
        // of opening a stream.
        if (size <= 0) {
            LogUtils.logDebug(TAG, "read size <= 0");
            return null;
        }
        LogUtils.logInfo(TAG, "read size:" + size);
        byte[] data = null;
        FileInputStream ins = null;
        ParcelFileDescriptor pfd = in.readFileDescriptor();
        if (pfd != null) {
            try {
                ins = new FileInputStream(pfd.getFileDescriptor());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies in chunks of at most 8192 bytes and never asks for more than remains. For
                // size 20000 the reads are 8192, 8192, then 3616.
                byte[] buf = new byte[Math.min(size, 8192)];
                int read = 0;
                int n;
                while (read < size
                        && (n = ins.read(buf, 0, Math.min(buf.length, size - read))) != -1) {
                    out.write(buf, 0, n);
                    read += n;
                }
                // An early end of stream is only logged; the shorter array read so far is still
                // returned.
                if (read != size) {
                    LogUtils.logDebug(TAG, "read error[read:" + read + ", size:" + size);
                }
                data = out.toByteArray();
                return data;
            } catch (Exception e) {
                LogUtils.logError(TAG, "read error", e);
            } finally {
                // This block also runs after the return above, so the stream and descriptor are
                // closed whether or not the copy succeeds.
                IoUtils.closeQuietly(ins);
                IoUtils.closeQuietly(pfd);
                release();
            }
        }
        LogUtils.logInfo(TAG, "read pfd is null");
        return null;
    }

    @Override
    public void write(@NonNull byte[] data, @NonNull Parcel dest, int flags) {
        int size = data.length;
        // Only an empty array reaches this check, since a length cannot be negative.
        if (size <= 0) {
            throw new IllegalArgumentException("data size is 0");
        }
        ParcelFileDescriptor pfd = null;
        try {
            this.memoryFile = new MemoryFile(TAG, size);
            this.memoryFile.writeBytes(data, 0, 0, size);
            // MemoryFile#getFileDescriptor is hidden, so it is called via reflection
            pfd = ParcelFileDescriptor.dup((FileDescriptor) MemoryFile.class
                    .getDeclaredMethod("getFileDescriptor").invoke(memoryFile));
            dest.writeInt(size);
            dest.writeFileDescriptor(pfd.getFileDescriptor());
        } catch (Exception e) {
            // On failure the region is freed and a size of 0 is written, so read on the other side
            // returns null.
            release();
            dest.writeInt(0);
            LogUtils.logError(TAG, "write error", e);
        } finally {
            // Only the duplicated descriptor is closed here; the MemoryFile stays open for the
            // sender until release().
            IoUtils.closeQuietly(pfd);
        }
    }
}

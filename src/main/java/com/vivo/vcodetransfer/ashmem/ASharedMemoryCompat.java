/*
 * Carries a byte array across a Parcel by copying it into an anonymous shared-memory region
 * instead of into the parcel itself. The sender sets the data, then writeToParcel writes a type
 * tag and lets a strategy, chosen by SDK level, create the region and write its size and handle.
 * The receiving constructor reads the tag, picks the matching strategy and copies the bytes back
 * into mData. Both sides should call release() when done, and finalize also calls it.
 */
package com.vivo.vcodetransfer.ashmem;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import app.util.LogUtils;

@Keep
public class ASharedMemoryCompat implements Parcelable {

    public static final Creator<ASharedMemoryCompat> CREATOR = new Creator<ASharedMemoryCompat>() {
        @Override
        public ASharedMemoryCompat createFromParcel(Parcel source) {
            return new ASharedMemoryCompat(source);
        }

        @Override
        public ASharedMemoryCompat[] newArray(int size) {
            return new ASharedMemoryCompat[size];
        }
    };

    private static final int TYPE_FILE_DESCRIPTOR = 0;
    private static final int TYPE_SHARED_MEMORY = 1;

    private static final String TAG = "VCode/Asm";

    /**
     * Private copy of the payload. getData and setData both clone, so callers never hold this
     * array.
     */
    private byte[] mData;
    /**
     * Strategy that owns the current region. On the sending side it stays open after writeToParcel
     * until release() or the next write.
     */
    private AshMemStrategy mAshMem;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
        LogUtils.logInfo(TAG, "finalize");
    }

    /**
     * 获取数据
     * @return byte[]
     * 对象不需要用 用完后需要调用{@link ASharedMemoryCompat#release()}
     */
    public byte[] getData() {
        return mData == null ? null : mData.clone();
    }

    /**
     * 释放对象
     */
    public void release() {
        if (mAshMem != null) {
            mAshMem.release();
        }
        mData = null;
    }

    /**
     * 设置数据
     * @param data 要传递的数据
     */
    public void setData(byte[] data) {
        // A null argument is ignored, so any earlier data is kept.
        if(data != null) {
            mData = data.clone();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write frees the region from an earlier write before creating a fresh one.
        // Parcelling the same object twice therefore keeps only one region open.
        if (mAshMem != null) {
            mAshMem.release();
        }
        // SharedMemory needs API 27 (O_MR1), so older devices fall back to MemoryFile. The tag
        // written first tells the reader which format follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            dest.writeInt(TYPE_SHARED_MEMORY);
            mAshMem = new SharedMemoryAshMem();
        } else {
            dest.writeInt(TYPE_FILE_DESCRIPTOR);
            mAshMem = new MemoryFileAshMem();
        }
        // An empty array makes either strategy throw IllegalArgumentException out of this call.
        mAshMem.write(mData, dest, flags);
    }

    public ASharedMemoryCompat() {
    }

    private ASharedMemoryCompat(Parcel in) {
        int type = in.readInt();
        LogUtils.logInfo(TAG, "create:" + in + "[type=" + type + "]");
        switch (type) {
            case TYPE_FILE_DESCRIPTOR:
                mAshMem = new MemoryFileAshMem();
                break;
            case TYPE_SHARED_MEMORY:
                mAshMem = new SharedMemoryAshMem();
                break;
            // An unknown tag leaves mData null and the rest of the parcel unread.
            default:
                LogUtils.logDebug(TAG, "ASharedMemoryCompat invalid type");
                return;
        }
        // The strategy's read releases its own resources once the bytes are copied, so mData is a
        // plain heap array.
        mData = mAshMem.read(in);
    }
}

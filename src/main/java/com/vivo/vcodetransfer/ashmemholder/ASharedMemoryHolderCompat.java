/*
 * Passes a long-lived shared-memory region across a Parcel without copying its contents at parcel
 * time. The sender gets a strategy from createAshMem, wraps it with createAshMemCompat and parcels
 * the wrapper. writeToParcel writes a type tag, and the strategy then writes its size and region
 * handle. The receiving constructor picks the strategy by tag and lets it keep the handle, and
 * getAshMemData reads the region on each call. Neither side frees the region after parcelling;
 * each holds it until release() or finalize.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import app.util.LogUtils;

@Keep
public class ASharedMemoryHolderCompat implements Parcelable {

    public static final Creator<ASharedMemoryHolderCompat> CREATOR = new Creator<ASharedMemoryHolderCompat>() {
        @Override
        public ASharedMemoryHolderCompat createFromParcel(Parcel source) {
            return new ASharedMemoryHolderCompat(source);
        }

        @Override
        public ASharedMemoryHolderCompat[] newArray(int size) {
            return new ASharedMemoryHolderCompat[size];
        }
    };

    private static final int TYPE_FILE_DESCRIPTOR = 0;
    private static final int TYPE_SHARED_MEMORY = 1;

    private static final String TAG = "VCode/AsmHolder";

    /**
     * Owns the region on both sides; it is set only by createAshMemCompat or the parcel
     * constructor.
     */
    private AshMemHolderStrategy mAshMem;

    /**
     * 获取系统共享内存操作类
     * @return AshMemHolderStrategy
     */
    public static AshMemHolderStrategy createAshMem() {
        // API 27 and above uses SharedMemory and older devices use a MemoryFile. Both hold a fixed
        // 10000-byte region.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return SharedMemoryHolder.create();
        } else {
            return MemoryFileHolder.create();
        }
    }

    /**
     * 获得ASharedMemoryHolderCompat
     * @param strategy 系统共享内存操作类
     * @return asmc
     */
    public static ASharedMemoryHolderCompat createAshMemCompat(AshMemHolderStrategy strategy) {
        // The strategy is stored as given, so releasing this wrapper also releases the caller's
        // strategy.
        ASharedMemoryHolderCompat compat = new ASharedMemoryHolderCompat();
        compat.mAshMem = strategy;
        return compat;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
        LogUtils.info(TAG, "finalize");
    }

    /**
     * 获取数据
     *
     * @return byte[]
     * 对象不需要用 用完后需要调用{@link ASharedMemoryHolderCompat#release()}
     */
    public byte[] getAshMemData() {
        // Reads from the held region at each call rather than from a stored copy.
        return mAshMem.getData();
    }

    /**
     * 释放对象
     */
    public void release() {
        if (mAshMem != null) {
            mAshMem.release();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The tag follows this device's SDK level, matching the choice createAshMem makes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            dest.writeInt(TYPE_SHARED_MEMORY);
        } else {
            dest.writeInt(TYPE_FILE_DESCRIPTOR);
        }
        mAshMem.write(dest, flags);
    }

    private ASharedMemoryHolderCompat() {
    }

    private ASharedMemoryHolderCompat(Parcel in) {
        int type = in.readInt();
        LogUtils.info(TAG, "create:" + in + "[type=" + type + "]");
        switch (type) {
            case TYPE_FILE_DESCRIPTOR:
                mAshMem = new MemoryFileHolder();
                break;
            case TYPE_SHARED_MEMORY:
                mAshMem = new SharedMemoryHolder();
                break;
            // An unknown tag leaves mAshMem null.
            default:
                LogUtils.debug(TAG, "ASharedMemoryCompat invalid type");
                return;
        }
        // Only the handle is kept here; the bytes are copied later by getAshMemData.
        mAshMem.read(in);
    }
}

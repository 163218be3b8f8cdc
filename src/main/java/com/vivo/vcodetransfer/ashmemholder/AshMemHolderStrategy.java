package com.vivo.vcodetransfer.ashmemholder;

import android.os.Parcel;
import android.support.annotation.NonNull;

/**
 * Wraps one fixed-size shared region. write() sends only its size and handle, read() stores the
 * handle, and getData() copies the contents.
 */
public interface AshMemHolderStrategy {
    /**
     * 系统共享内存对象资源释放
     */
    void release();

    /**
     * 读取系统共享内存
     *
     * @param in Parcel
     */
    void read(@NonNull Parcel in);

    /**
     * 获取系统共享内存数据
     *
     * @return byte[] 数据
     */
    byte[] getData();

    /**
     * 写数据到系统共享内存
     *
     * @param dest  Parcel
     * @param flags int
     */
    void write(@NonNull Parcel dest, int flags);
}

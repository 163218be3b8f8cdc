// Stand-in for the transfer SDK's progress callback (com.vivo.easytransfer.chunk.ProgressCallBack).
package com.vivo.easytransfer.chunk;

public interface ProgressCallBack {
    void onStart(int code);

    void onProgressCount(long totalCount, long currentCount);

    void onProgressSize(long totalSize, long currentSize);

    void onFinish(int code);
}

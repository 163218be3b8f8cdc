// Stand-in for the transfer SDK's encrypt-aware progress callback (com.vivo.easytransfer.chunk.ProgressCallBackWithEncrypt).
package com.vivo.easytransfer.chunk;

public interface ProgressCallBackWithEncrypt {
    void onStart(int code);

    void onProgressEncryptNot(long totalCount, long currentCount);

    void onProgressEncryptOnly(long totalSize, long currentSize);

    void onFinish(int code);
}

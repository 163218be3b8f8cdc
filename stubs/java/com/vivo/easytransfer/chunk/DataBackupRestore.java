// Stand-in for the transfer SDK's data handler base class (com.vivo.easytransfer.chunk.DataBackupRestore).
package com.vivo.easytransfer.chunk;

import android.content.Context;

/**
 * onInit modes as the app reads them: 2 export, 3 import, 4 open for read, 5 open for write.
 * The encrypt-aware variants run the plain ones and relay their progress.
 */
public abstract class DataBackupRestore {
    public abstract String getInfo(int id);

    public abstract boolean setInfo(int id, String value);

    public abstract boolean onInit(Context context, int mode);

    public abstract boolean onBackup(ProgressCallBack callBack);

    public abstract boolean onRestore(ProgressCallBack callBack);

    public abstract int onRead(byte[] bytes);

    public abstract void onReadFinish(int code);

    public abstract void onWrite(byte[] bytes, int off, int len);

    public abstract void onWriteFinish(int code);

    public abstract void onClose();

    public boolean onBackup(ProgressCallBackWithEncrypt callBack, int type) {
        return onBackup(relay(callBack));
    }

    public boolean onRestore(ProgressCallBackWithEncrypt callBack, int type) {
        return onRestore(relay(callBack));
    }

    private static ProgressCallBack relay(final ProgressCallBackWithEncrypt callBack) {
        return new ProgressCallBack() {
            @Override
            public void onStart(int code) {
                callBack.onStart(code);
            }

            @Override
            public void onProgressCount(long totalCount, long currentCount) {
                callBack.onProgressEncryptNot(totalCount, currentCount);
            }

            @Override
            public void onProgressSize(long totalSize, long currentSize) {
                callBack.onProgressEncryptOnly(totalSize, currentSize);
            }

            @Override
            public void onFinish(int code) {
                callBack.onFinish(code);
            }
        };
    }
}

package com.vivo.easytransfer.binder;

import android.content.Context;
import android.os.Binder;

import com.vivo.easytransfer.chunk.DataBackupRestore;
import com.vivo.easytransfer.chunk.ProgressCallBack;
import com.vivo.easytransfer.chunk.ProgressCallBackWithEncrypt;

/**
 * The transfer service's binder over one DataBackupRestore. Backup and restore run on a worker
 * thread and report through progressCallBack / progressCallBackWithEncrypt, which relay to
 * remoteCallBack; the transfer file itself moves through the read and write calls. Its helpers
 * are the top-level EasyTransferBinder$N classes beside it, so it declares no nested class.
 */
public class EasyTransferBinder extends Binder {
    Context context;
    DataBackupRestore dataBackupRestore;
    RemoteProgressCallBack remoteCallBack;
    ProgressCallBack progressCallBack = new EasyTransferBinder$1(this);
    ProgressCallBackWithEncrypt progressCallBackWithEncrypt = new EasyTransferBinder$2(this);

    public EasyTransferBinder(Context context, DataBackupRestore dataBackupRestore) {
        this.context = context;
        this.dataBackupRestore = dataBackupRestore;
    }

    public void setCallBack(RemoteProgressCallBack callBack) {
        remoteCallBack = callBack;
    }

    public void backupAsync() {
        new Thread(new EasyTransferBinder$5(this), "EasyTransferBinder").start();
    }

    public void backupAsyncWithEncrypt(int type) {
        new Thread(new EasyTransferBinder$4(this, type), "EasyTransferBinder").start();
    }

    public void restoreAsync() {
        new Thread(new EasyTransferBinder$7(this), "EasyTransferBinder").start();
    }

    public void restoreAsyncWithEncrypt(int type) {
        new Thread(new EasyTransferBinder$6(this, type), "EasyTransferBinder").start();
    }

    public String getInfo(int id) {
        return dataBackupRestore.getInfo(id);
    }

    public boolean setInfo(int id, String value) {
        return dataBackupRestore.setInfo(id, value);
    }

    /** Opens the exported data for reading (mode 4). */
    public boolean openRead() {
        return dataBackupRestore.onInit(context.getApplicationContext(), 4);
    }

    public int read(byte[] bytes) {
        return dataBackupRestore.onRead(bytes);
    }

    public void readFinish(int code) {
        dataBackupRestore.onReadFinish(code);
        dataBackupRestore.onClose();
    }

    /** Opens the incoming data for writing (mode 5). */
    public boolean openWrite() {
        return dataBackupRestore.onInit(context.getApplicationContext(), 5);
    }

    public void write(byte[] bytes, int off, int len) {
        dataBackupRestore.onWrite(bytes, off, len);
    }

    public void writeFinish(int code) {
        dataBackupRestore.onWriteFinish(code);
        dataBackupRestore.onClose();
    }
}

// Stand-in for the transfer SDK's service base class (com.vivo.easytransfer.service.EasyTransferService): serves in-process callers only, the real wire protocol is not in the tree.
package com.vivo.easytransfer.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.vivo.easytransfer.binder.EasyTransferBinder;
import com.vivo.easytransfer.chunk.DataBackupRestore;

/**
 * The service's manifest entry names its DataBackupRestore class in the meta-data
 * "com.vivo.easytransfer.DATA_BACKUP_RESTORE"; onBind hands out an EasyTransferBinder over it.
 */
public class EasyTransferService extends Service {
    private DataBackupRestore dataBackupRestore;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            String name = getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA)
                    .metaData.getString("com.vivo.easytransfer.DATA_BACKUP_RESTORE");
            dataBackupRestore = (DataBackupRestore) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e("EasyTransferService", "no DataBackupRestore: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new EasyTransferBinder(this, dataBackupRestore);
    }
}

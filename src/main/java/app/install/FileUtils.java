/*
 * Checks the download directory against external storage before touching files. When the
 * configured download path lies under the external storage root, a file only counts as accessible
 * while that storage is mounted. deleteFile relies on this check, so nothing is deleted while the
 * storage is unavailable.
 */
package app.install;

import android.os.Environment;
import android.text.TextUtils;

import app.logging.UpgradeLog;
import java.io.File;
import upgrade.UpgradeConfig;

/**
 * 处理文件的帮助类 <br>
 */
public final class FileUtils {
    /**
     * 判断文件是否存在
     */
    public static boolean isFileAccessible(File file) {
        // Files outside the external storage root need only to exist; for files under it, the
        // storage must also be mounted.
        if (isPathOnExternalStorage()) {
            return isExternalStorageMounted() && file.exists();
        } else {
            return file.exists();
        }
    }

    /**
     * 删除文件，仅在文件可访问时删除
     *
     * @param filePath 待删除文件的路径
     */
    public static void deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File toBeDeletedApkFile = new File(filePath);
        // The delete result is not checked, so a failed delete returns silently, just like an
        // empty path or an inaccessible file.
        if (isFileAccessible(toBeDeletedApkFile)) {
            UpgradeLog.warnIcu("FileHelperUtils","deleteFile:", filePath);
            toBeDeletedApkFile.delete();
        }
    }

    /**
     * 检查外置存储设备的状态
     *
     * @return 外置存储设备是否已挂载
     */
    public static boolean isExternalStorageMounted() {
        String storageState;
        try {
            storageState = Environment.getExternalStorageState();
            UpgradeLog.warnIcu("FileHelperUtils","ExternalStorageState:", storageState);
            // Only MEDIA_MOUNTED counts; a read-only mount or any exception gives false.
            return Environment.MEDIA_MOUNTED.equals(storageState);
        } catch (Exception e) {
            UpgradeLog.debugIcu(e);
            return false;
        }
    }

    /**
     * 判断升级包下载的保存路径是否在外置SD上
     *
     * @return true:是  false:否
     */
    public static boolean isPathOnExternalStorage() {
        String zipDir = UpgradeConfig.getDownloadPath();
        // Plain string prefix test of the configured download path against the external storage
        // root.
        if (zipDir.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            return true;
        }
        return false;
    }


}

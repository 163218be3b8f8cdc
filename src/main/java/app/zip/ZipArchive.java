/*
 * Opens a zip file whose comment holds a JSON header and whose entries each carry a version
 * record, and exposes the contents only when all of it parsed. The constructor runs open, which
 * fills zipFile, comment and entries in that order and sets valid last. Failures are logged, not
 * thrown, so callers must check isValid; while it is false, getVersion returns -1 and getEntries
 * an empty list.
 */
package app.zip;

import com.alibaba.fastjson.JSON;
import com.vivo.sdk.config.zip.VgeZipComment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.config2.ConfigLog;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ZipArchive {
    /**
     * zip文件的文件句柄
     */
    private ZipFile zipFile;

    /**
     * zip文件的注释
     */
    private VgeZipComment comment;

    /**
     * zip文件的文件项
     */
    private ArrayList entries;

    /**
     * 文件兼容协议与否
     */
    private boolean valid;

    /**
     * zip文件
     */
    private File file;

    public ZipArchive(File file) {
        this.file = file;
        try {
            open();
        } catch (ZipEntryException e) {
            ConfigLog.logWarn("Error code : " + e.getErrorCode() + ", message : " + e.getMessage());
        }
    }

    /**
     * 解析zip文件注释
     */
    private VgeZipComment parseComment() throws ZipEntryException, ZipException {
        String jsonString = zipFile.getComment();
        try {
            return JSON.parseObject(jsonString, VgeZipComment.class);
        } catch (Exception e) {
            // Any parse failure, including malformed JSON, is wrapped so open reports a single
            // exception type.
            throw new ZipEntryException(e);
        }
    }

    /**
     * 解析zip的Entries
     */
    private ArrayList parseEntries() throws ZipEntryException, ZipException {
        List list = zipFile.getFileHeaders();
        ArrayList entries = new ArrayList<>();
        if (list != null) {
            for (Object object : list) {
                if (!(object instanceof FileHeader)) {
                    throw new ZipEntryException("Error type for FileHeader");
                }
                FileHeader fileHeader = (FileHeader) object;
                // One header that fails to become a ZipEntry, for example because it lacks a
                // version record, fails the whole archive, not just that entry.
                entries.add(ZipEntry.create(zipFile, fileHeader));
            }
        }
        return entries;
    }

    /**
     * 打开文件
     */
    private void open() throws ZipEntryException {
        // 第一步，打开文件句柄
        try {
            // The file-name charset is set right after the handle is created, before headers are
            // read, so entry names decode as GBK. A file failing isValidZipFile is not logged;
            // valid simply stays false.
            zipFile = new ZipFile(file);
            // 第1.1步，设置文件名字符集为GBK
            zipFile.setFileNameCharset("GBK");
            // 第二步，验证Zip文件是否有效
            if (zipFile.isValidZipFile()) {
                // 第三步，解析文件注释
                comment = parseComment();
                if (comment == null) {
                    throw new ZipEntryException("Empty comment for zip");
                }
                // 第四步，解析文件的Entries
                entries = parseEntries();
                // 第五步，标记Zip格式验证通过
                valid = true;
            }
        } catch (ZipException e) {
            throw new ZipEntryException(e);
        }

    }

    /**
     * 获取Zip文件格式版本号，无效时返回-1
     */
    public int getVersion() {
        return valid ? comment.getVersion() : -1;
    }

    /**
     * 获取所有Zip文件项
     */
    public List getEntries() {
        // A copy is returned, so callers may change the list without affecting the archive.
        return valid ? new ArrayList(entries) : new ArrayList();
    }

    /**
     * 文件格式是否有效，true则有效
     */
    public boolean isValid() {
        return valid;
    }
}

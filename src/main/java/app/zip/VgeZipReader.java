/*
 * Opens an archive in the constructor, reads its JSON comment for the version, builds a
 * VgeZipEntry for each file, and exposes them only if all of that succeeded. Failures are logged
 * rather than thrown, so callers check isValid or rely on getVersion returning -1 and getEntries
 * returning an empty list.
 */
package app.zip;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.vivo.sdk.config.zip.VgeZipComment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import app.log.Logs;

/**
 * VGE zip包读取
 */
public class VgeZipReader {
    private File mFile;
    private ZipFile mZipFile;
    private VgeZipComment mVgeZipComment;
    private ArrayList<VgeZipEntry> mVgeZipEntries;
    /**
     * Set only at the end of open, after the comment and all entries were read.
     */
    private boolean mValid;

    public VgeZipReader(File file) {
        mFile = file;
        try {
            open();
        } catch (VgeZipException e) {
            Logs.error("Error code : " + e.getErrorCode() + ", message : " + e.getMessage());
        }
    }

    /**
     * Any parse error is wrapped in VgeZipException, and a null result is rejected as a missing
     * comment.
     */
    private VgeZipComment readComment() throws ZipException, VgeZipException {

        String comment = mZipFile.getComment();

        VgeZipComment vgeZipComment;
        try {
            vgeZipComment = JSON.parseObject(comment, VgeZipComment.class);
        } catch (Exception e) {
            throw new VgeZipException(e);
        }

        if (vgeZipComment == null) {
            throw new VgeZipException("Missing zip comment");
        }

        return vgeZipComment;
    }

    /**
     * A single file without a valid version record, or a header of an unexpected type, fails the
     * whole archive. A null header list yields no entries and still counts as valid.
     */
    private ArrayList<VgeZipEntry> readEntries() throws ZipException, VgeZipException {

        List headers = mZipFile.getFileHeaders();
        ArrayList<VgeZipEntry> vgeZipEntries = new ArrayList<>();

        if (headers != null) {
            for (Object o : headers) {
                if (o instanceof FileHeader) {
                    FileHeader fileHeader = (FileHeader) o;
                    VgeZipEntry vgeZipEntry = VgeZipEntry.create(mZipFile, fileHeader);
                    vgeZipEntries.add(vgeZipEntry);
                } else {
                    throw new VgeZipException("Error type for FileHeader");
                }
            }
        }

        return vgeZipEntries;
    }

    private void open() throws VgeZipException {
        try {
            mZipFile = new ZipFile(mFile);
            // File names are decoded with the GBK charset, set before any header is read.
            mZipFile.setFileNameCharset("GBK");

            // An archive zip4j does not accept stays invalid without any exception.
            if (mZipFile.isValidZipFile()) {
                mVgeZipComment = readComment();
                mVgeZipEntries = readEntries();
                mValid = true;
            }
        } catch (ZipException e) {
            throw new VgeZipException(e);
        }
    }

    /**
     * @return 文件版本号，错误版本返回-1
     */
    public int getVersion() {
        if (!mValid) {
            return -1;
        }

        return mVgeZipComment.getVersion();
    }

    /**
     * @return 不会返回null
     */
    @NonNull
    public List<VgeZipEntry> getEntries() {
        if (!mValid) {
            return new ArrayList<>();
        }

        // Returns a copy, so callers can change the list without touching the reader's entries.
        return new ArrayList<>(mVgeZipEntries);
    }

    public boolean isValid() {
        return mValid;
    }
}

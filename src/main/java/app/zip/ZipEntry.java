/*
 * Wraps one zip4j file header together with the format version read from its extra data, and opens
 * its content through StreamDecoder. Instances come only from create, which rejects a header
 * without a suitable version record.
 */
package app.zip;

import java.io.InputStream;
import java.util.ArrayList;

import app.config2.ConfigLog;
import app.config2.StreamDecoder;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ExtraDataRecord;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Raw;

/**
 * Zip文件中的一个文件项
 */
public class ZipEntry {
    /**
     * zip文件本身的操作对象
     */
    private ZipFile zipFile;

    /**
     * 文件项索引
     */
    private FileHeader header;

    /**
     * 本文件名字
     */
    private String fileName;

    /**
     * 操作协议版本号
     */
    private int version;

    private ZipEntry() {}

    /**
     * 根据Zip文件和文件作用对象生成一个有效的VgeZipEntry对象
     *
     * @throws ZipEntryException 没有代表版本的扩展字段时抛出
     */
    static ZipEntry create(ZipFile zipFile, FileHeader header) throws ZipEntryException {
        final ZipEntry entry = new ZipEntry();
        entry.zipFile = zipFile;
        entry.header = header;
        entry.fileName = header.getFileName();

        final ArrayList<ExtraDataRecord> records = header.getExtraDataRecords();
        // Null or empty extra data fails at once with an exception that carries no message.
        if (null == records || records.isEmpty()) {
            throw new ZipEntryException();
        }

        for (ExtraDataRecord record : records) {
            if (null == record) {
                continue;
            }

            // Only a record with header id 0x02 and exactly two data bytes counts, and the first
            // such record wins; the bytes are little-endian, so data 0x03 0x00 gives version 3.
            if (0x02L == record.getHeader() && 2 == record.getSizeOfData()) {
                entry.version = Raw.readShortLittleEndian(record.getData(), 0);
                ConfigLog.logInfo("VgeZipEntry createVgeZipEntry : " + entry);
                return entry;
            }
        }
        // 遍历完还没有代表版本的字段，还是抛异常
        throw new ZipEntryException();
    }

    /**
     * 获取文件项名字
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 打开文件流，失败时返回null
     */
    public InputStream openStream() {
        // Each call asks the zip file for this header's stream and passes it through
        // StreamDecoder; the caller owns the returned stream and must handle null, which follows a
        // logged ZipException.
        try {
            return StreamDecoder.decodeStream(zipFile.getInputStream(header));
        } catch (ZipException e) {
            ConfigLog.logWarn(e.getMessage());
            return null;
        }
    }

    /**
     * 指示当前文件项对应的版本号
     */
    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "VgeZipEntry{" +
                "mVersion=" + version +
                ", mFileName='" + fileName + '\'' +
                '}';
    }
}

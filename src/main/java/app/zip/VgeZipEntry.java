/*
 * Wraps one file of a zip4j archive together with a version read from that file's extra data, and
 * opens the file's content as a stream. Entries come only from create, which rejects files without
 * the expected version record.
 */
package app.zip;

import java.io.InputStream;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ExtraDataRecord;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Raw;

import app.log.Logs;
import app.log.StreamWrapper;

/**
 * VGE的统一zip文件中的包含文件
 */
public class VgeZipEntry {
    private int mVersion;
    private String mFileName;
    private ZipFile mZipFile;
    private FileHeader mFileHeader;

    private VgeZipEntry() {
    }

    public int getVersion() {
        return mVersion;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Takes the first extra data record with header id 2 and exactly two data bytes and reads them
     * as a little-endian short: bytes 0x03 then 0x00 give version 3. No records, or none matching,
     * throws VgeZipException.
     */
    static VgeZipEntry create(ZipFile zipFile, FileHeader fileHeader) throws VgeZipException {

        VgeZipEntry vgeZipEntry = new VgeZipEntry();

        vgeZipEntry.mZipFile = zipFile;
        vgeZipEntry.mFileHeader = fileHeader;
        vgeZipEntry.mFileName = fileHeader.getFileName();

        ArrayList<ExtraDataRecord> records = fileHeader.getExtraDataRecords();
        if (records == null || records.isEmpty()) {
            throw new VgeZipException();
        }

        for (ExtraDataRecord record : records) {
            if (record != null && 2 == record.getHeader()) {
                int sizeOfData = record.getSizeOfData();
                if (2 == sizeOfData) {
                    byte[] data = record.getData();
                    vgeZipEntry.mVersion = Raw.readShortLittleEndian(data, 0);
                    Logs.debug("VgeZipEntry createVgeZipEntry : " + vgeZipEntry);
                    return vgeZipEntry;
                }
            }
        }

        throw new VgeZipException();
    }

    /**
     * Returns null when zip4j cannot open the entry, so callers check before reading.
     */
    public InputStream openStream() {
        InputStream inputStream = null;
        try {
            inputStream = mZipFile.getInputStream(mFileHeader);
        } catch (ZipException e) {
            Logs.error(e.getMessage());
            return null;
        }
        return StreamWrapper.wrap(inputStream);
    }

    @Override
    public String toString() {
        return "VgeZipEntry{" +
                "mVersion=" + mVersion +
                ", mFileName='" + mFileName + '\'' +
                '}';
    }
}

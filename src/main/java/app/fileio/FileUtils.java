/*
 * Reads text files into line lists or a single first line, and writes a string to a path; failures
 * come back as null or false instead of being thrown. The path overloads wrap the path in a File
 * and call the File versions. A file with no usable lines gives null from every reader, never an
 * empty list, so callers must null-check. readFirstLine and readTrimmedLines log their I/O errors,
 * while readLines drops any exception silently.
 */
package app.fileio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import app.util.LogUtils;

public abstract class FileUtils {
    private static final byte[] buffer = new byte[128];

    /**
     * Reads with a reader buffer of 4096 characters.
     */
    public static ArrayList readLines(File file) {
        return readLines(file, 4096);
    }

    /**
     * Lines are kept as read, untrimmed, with blank lines included. The list is created only when
     * the first line arrives, so an empty or unreadable file returns null. Any exception,
     * including a bufferSize of zero or less, is swallowed, and whatever was read before it is
     * returned.
     */
    public static ArrayList readLines(File file, int bufferSize) {
        ArrayList content = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(file), bufferSize)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (content == null) {
                    content = new ArrayList();
                }
                content.add(line);
            }
        } catch (Exception e) {
        }
        return content;
    }

    public static ArrayList readLines(String path) {
        File file = new File(path);
        return readLines(file);
    }

    /**
     * Only the first line is read, and it is trimmed. A missing file, an empty file or a
     * whitespace-only first line all give null: "  850000" gives "850000", and "   " gives null.
     */
    public static String readFirstLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            final String line = reader.readLine();
            if (line == null) return null;
            final String result = line.trim();
            return result.length() == 0 ? null : result;
        } catch (IOException e) {
            LogUtils.logError("FileUtils", "readFirstLine", e);
        }

        return null;
    }

    public static String readFirstLine(String path) {
        return readFirstLine(new File(path));
    }

    /**
     * Whitespace-only lines are dropped and the rest are trimmed, so "\n  42 \n" yields ["42"].
     * The result is null when no lines remain or the file can't be opened; an error partway
     * through returns the lines collected so far.
     */
    public static List readTrimmedLines(String path) {
        File file = new File(path);
        List trimLines = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimLine = line.trim();
                if (trimLine.length() > 0) {
                    if (trimLines == null) trimLines = new ArrayList();
                    trimLines.add(trimLine);
                }
            }
        } catch (IOException e) {
            LogUtils.logError("FileUtils", "trimLines", e);
        }
        return trimLines;
    }

    /**
     * FileOutputStream without append truncates any existing file. PrintWriter records write
     * errors internally rather than throwing, so the catch here sees failures to open the path,
     * and true means the file was opened and written through PrintWriter.
     */
    public static boolean writeFile(String path, String value) {
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(path))) {
            writer.write(value);
            return true;
        } catch (IOException e) {
            LogUtils.logWarnFormat("FileUtils", "writeFile fail %s %s", path, e.toString());
        }
        return false;
    }
}

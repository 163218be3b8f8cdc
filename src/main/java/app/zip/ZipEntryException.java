/*
 * Checked exception for archive and entry failures, carrying a message, a cause or neither; no
 * constructor here sets errorCode, so getErrorCode returns -1.
 */
package app.zip;

/**
 * Zip文件项异常
 *
 */
public class ZipEntryException extends Exception {
    /**
     * 异常码
     */
    private int errorCode = -1;

    /**
     * 打开文件项出错，未知错误
     */
    public ZipEntryException() {}

    /**
     * 打开文件项出错，具体错误见message
     */
    public ZipEntryException(String message) {
        super(message);
    }

    /**
     * 由其他异常引起的错误
     */
    public ZipEntryException(Throwable cause) {
        super(cause);
    }

    /**
     * 获取异常码
     */
    public int getErrorCode() {
        return errorCode;
    }
}

/*
 * Signals an unusable archive or entry; getErrorCode returns -1 because nothing in the class
 * assigns the code.
 */
package app.zip;

public class VgeZipException extends Exception {
    private int errorCode = -1;

    public int getErrorCode() {
        return errorCode;
    }

    public VgeZipException() {
        super();
    }

    public VgeZipException(String message) {
        super(message);
    }

    public VgeZipException(Throwable cause) {
        super(cause);
    }
}

/*
 * Unchecked exception that carries an integer error code and an optional message; getErrorCode
 * returns the code passed to the constructor.
 */
package upgrade;

public final class UpgradeException extends RuntimeException {
    private int errorCode;

    public UpgradeException(int errorCode) {
        this.errorCode = errorCode;
    }

    public UpgradeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }
}

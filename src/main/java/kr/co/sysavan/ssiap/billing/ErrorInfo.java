/*
 * Holds the store's error code, which SSIAPManager reads directly to choose a result, and a
 * message that is reachable only through its getter.
 */
package kr.co.sysavan.ssiap.billing;

/**
 * A billing error: the store's code and a message.
 */
public class ErrorInfo {
    public final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Checked exception that carries an ErrorInfo. Every constructor ends in the two-argument one,
 * which takes the message from the ErrorInfo and keeps the ErrorInfo for getError.
 */
package kr.co.sysavan.ssiap.billing;

public class BillingException extends Exception {
    ErrorInfo error;
    public BillingException (ErrorInfo error) {
        this(error, null);
    }

    public BillingException (int errorCode, String errorMessage) {
        this(new ErrorInfo(errorCode, errorMessage));
    }

    /**
     * The error must not be null, because its message is read before the field is set. The cause e
     * may be null.
     */
    public BillingException (ErrorInfo error, Exception e) {
        super(error.getMessage(), e);
        this.error = error;
    }

    public BillingException (int errorCode, String errorMessage, Exception e) {
        this(new ErrorInfo(errorCode, errorMessage), e);
    }

    public ErrorInfo getError() {
        return error;
    }
}

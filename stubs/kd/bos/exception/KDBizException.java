/*
 * Stand-in for the host platform's business exception.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(BosErrorCode.bOS, message);
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode, errorCode.getCode() + ": " + errorCode.getMessage());
    }
}

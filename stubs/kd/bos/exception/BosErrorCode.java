/*
 * Stand-in for the host platform's general error codes.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "bos error");

    private BosErrorCode() {
    }
}

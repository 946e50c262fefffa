/*
 * Stand-in for the host platform's database exception; the DB stand-in wraps SQL errors in it.
 */
package kd.bos.xdb.exception;

public class XdbException extends RuntimeException {

    public XdbException(Throwable cause) {
        super(cause);
    }
}

/*
 * Stand-in for the host platform's error code: a code and its message.
 */
package kd.bos.exception;

import java.util.Objects;

public class ErrorCode {

    private final String code;

    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ErrorCode && Objects.equals(code, ((ErrorCode) other).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}

// Stand-in for the host platform's business exception: the error code's message formatted with
// the arguments.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        this(errorCode, args);
        initCause(cause);
    }

    public ErrorCode getErrorCode() { return errorCode; }
}

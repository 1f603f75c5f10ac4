// Stand-in for the host platform's business exception, carrying an ErrorCode.
package kd.bos.exception;

/**
 * Built from an {@link ErrorCode}, or from a bare message; the latter has no code, so
 * {@link #getErrorCode()} returns an ErrorCode whose code is null and whose message is the text.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(ErrorCode errorCode) {
        super(errorCode == null ? null : errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode(null, message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

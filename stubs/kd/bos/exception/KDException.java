package kd.bos.exception;

/**
 * 平台替身（stand-in）：平台运行时异常。
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the platform's exception (not its code): the code's message formatted with the arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            initCause((Throwable) args[args.length - 1]);
        }
    }
}

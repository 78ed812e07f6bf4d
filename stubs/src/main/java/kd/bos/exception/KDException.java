// Stands in for the host platform: the unchecked base exception; an ErrorCode gives its message.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        return errorCode == null ? null : ResManager.loadKDString(errorCode.getMessage(), null, null, args);
    }
}

package kd.fi.cas.business.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Builds the module's error codes: the code string and the message as given.
 */
public class ErrorCodeUtils {

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}

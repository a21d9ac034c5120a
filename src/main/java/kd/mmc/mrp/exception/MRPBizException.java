/*
 * Business exception for MRP calculation, built from an ErrorCode whose %s template is filled from
 * args; one constructor also keeps a cause.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class MRPBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public MRPBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public MRPBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}

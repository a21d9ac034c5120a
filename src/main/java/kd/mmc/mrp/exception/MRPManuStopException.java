/*
 * Unchecked exception for a calculation stopped by hand, carrying the localized stop text.
 */
package kd.mmc.mrp.exception;

import kd.mmc.mrp.framework.consts.Tips;

/**
 * 计算被手工终止.
 */
public class MRPManuStopException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MRPManuStopException() {
        super(Tips.getManuStop());
    }
}

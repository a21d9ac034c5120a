/*
 * Checked exception whose message is the formula text that failed to parse, with the parser's
 * error as cause.
 */
package kd.mmc.mrp.framework.fomula;

/**
 * 公式解析失败.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Uses the default Calendar time zone, so for example 14:35 of a day becomes 00:00 of that same
 * local day.
 */
package kd.mmc.mrp.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 去掉时分秒毫秒, 只保留日期.
     */
    public static Date convertDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}

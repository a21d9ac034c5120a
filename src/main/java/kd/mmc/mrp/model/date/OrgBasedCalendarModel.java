/*
 * Maps dates to working days where Monday to Friday are worked and weekends rest, the same for
 * every organization; the org id is only stored. Dates become local epoch days and are tested with
 * a modulo-7 rule. They are then moved one day at a time to the nearest working day and onward by
 * whole working days.
 */
package kd.mmc.mrp.model.date;

import java.util.Calendar;
import java.util.Date;

/**
 * 组织工作日历: 周六、周日为休息日, 其余为工作日. 工作日序号从1970-01-05(周一)起算.
 */
public class OrgBasedCalendarModel {

    private static final long DAY = 86400000L;
    // 1970-01-05 是周一
    private static final long MONDAY_EPOCH_DAY = 4;

    private final String orgId;

    public OrgBasedCalendarModel(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }

    /**
     * Adds the default zone and DST offsets so days break at local midnight; floorDiv keeps dates
     * before 1970 on the right day.
     */
    private static long epochDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return Math.floorDiv(date.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET), DAY);
    }

    private static boolean isWorkDay(long epochDay) {
        // Day 4 is a Monday, so remainders 0 to 4 are Monday to Friday.
        return Math.floorMod(epochDay - MONDAY_EPOCH_DAY, 7) < 5;
    }

    private static Calendar toCalendar(long epochDay) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1970, Calendar.JANUARY, 1);
        cal.add(Calendar.DAY_OF_MONTH, (int) epochDay);
        return cal;
    }

    /**
     * 日期所在(或之前最近)工作日的序号.
     */
    public int getWorkDaySeq(Date date) {
        long d = epochDay(date) - MONDAY_EPOCH_DAY;
        long weeks = Math.floorDiv(d, 7);
        long dow = Math.floorMod(d, 7);
        // Weekend days count as the Friday before: Saturday 1970-01-10 (d=5) gives 0*5+min(5,4)=4,
        // the same as that Friday, and Monday 1970-01-12 gives 5.
        return (int) (weeks * 5 + Math.min(dow, 4));
    }

    /**
     * 取工作日: backward 为 true 时取当天或之前最近的工作日, 否则取当天或之后最近的工作日.
     */
    public Calendar getDate(Date date, boolean backward) {
        return getDate(date, backward, 0);
    }

    /**
     * 取工作日后再向前(backward)或向后移动 days 个工作日.
     */
    public Calendar getDate(Date date, boolean backward, Integer days) {
        int step = backward ? -1 : 1;
        long d = epochDay(date);
        // From Saturday 1970-01-10 with backward false and days 1, the date snaps to Monday
        // 1970-01-12 and then steps to Tuesday 1970-01-13; null or negative days add no steps.
        while (!isWorkDay(d)) {
            d += step;
        }
        for (int i = days == null ? 0 : days; i > 0; i--) {
            d += step;
            while (!isWorkDay(d)) {
                d += step;
            }
        }
        return toCalendar(d);
    }
}

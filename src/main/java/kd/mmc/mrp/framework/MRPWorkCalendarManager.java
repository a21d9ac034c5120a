/*
 * Keeps one lazily built OrgBasedCalendarModel per organization id and derives the calculation
 * window from the plan date and plan outlook. The calendar is chosen by org(), so each date method
 * first resolves which organization applies. The cache is shared by all callers of this manager
 * and is emptied by initWorkCalendars.
 */
package kd.mmc.mrp.framework;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * 运算使用的组织工作日历: 供应组织的日历优先, 没有供应组织时用需求组织的日历.
 * 计算范围从计划日期前一年起, 到计划日期加展望期止.
 */
public class MRPWorkCalendarManager {

    /**
     * Milliseconds in one day; it is long, so 365 * DAY is computed in long and cannot overflow
     * int.
     */
    private static final long DAY = 86400000L;

    private final IMRPEnvProvider ctx;
    private final Map<String, OrgBasedCalendarModel> calendars = new ConcurrentHashMap<>();

    public MRPWorkCalendarManager(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /**
     * Clears the cached calendars so they are rebuilt on next use; the returned size is normally
     * 0.
     */
    public int initWorkCalendars() {
        calendars.clear();
        return calendars.size();
    }

    private static String org(String supplyOrgId, String requireOrgId) {
        // A missing supply org may arrive as null, empty, the text "null" or "0"; for example
        // supply "0" with require "1001" picks "1001", and a null require id becomes the string
        // "null".
        if (supplyOrgId == null || "null".equals(supplyOrgId) || supplyOrgId.isEmpty() || "0".equals(supplyOrgId)) {
            return String.valueOf(requireOrgId);
        }
        return supplyOrgId;
    }

    public OrgBasedCalendarModel get(String supplyOrgId, String requireOrgId) {
        return calendars.computeIfAbsent(org(supplyOrgId, requireOrgId), OrgBasedCalendarModel::new);
    }

    public Date getBeginDateRequire(String supplyOrgId, String requireOrgId) {
        // The window starts one year (365 days) before the plan date, adjusted through the
        // organization's calendar.
        return get(supplyOrgId, requireOrgId).getDate(new Date(ctx.getPlanDate().getTime() - 365 * DAY), false).getTime();
    }

    public Date getBeginDateSupply(String supplyOrgId, String requireOrgId) {
        // Supply data uses the same start date as require data.
        return getBeginDateRequire(supplyOrgId, requireOrgId);
    }

    public Date getEndDateOutLook(String supplyOrgId, String requireOrgId) {
        return get(supplyOrgId, requireOrgId).getDate(ctx.getPlanDate(), false, ctx.getPlanOutLook()).getTime();
    }

    /**
     * 计划日期的工作日序号.
     */
    public int getPlanDatePeriod(String supplyOrgId, String requireOrgId) {
        return get(supplyOrgId, requireOrgId).getWorkDaySeq(ctx.getPlanDate());
    }
}

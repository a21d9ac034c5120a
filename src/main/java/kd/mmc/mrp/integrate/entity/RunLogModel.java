/*
 * Wraps the run log record of one MRP calculation and exposes its run parameters to the rest of
 * the run. The constructor registers the model in the CalEnv so other components fetch it by
 * class. checkSnap may swap the in-memory record for the stored copy, and every getter reads
 * whichever record is current, so checkSnap should run before values saved later are read. A
 * single lazily generated detail id is shared by every process-trace header this model saves.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 运行日志模型: 本次运算的运行日志(mrp_caculate_log)及其运行参数
 */
public class RunLogModel {

    /**
     * Used by getPlanEntity whenever plangramentity is null or empty.
     */
    private static final String DEFAULT_PLAN_ENTITY = "mrp_planprogram";

    private CalEnv env;

    /**
     * Not final: checkSnap may replace it with the record loaded from the database, after which
     * all getters read the reloaded object.
     */
    private DynamicObject runLog;

    /**
     * 运算过程迹的表头ID, 首次使用时生成
     */
    private Long detailId;

    public RunLogModel(CalEnv env, DynamicObject runLog) {
        this.env = env;
        this.runLog = runLog;
        // Registered under its own class so any component holding the env can look the model up
        // with getService.
        env.addService(RunLogModel.class, this);
    }

    /**
     * 检查运行日志快照: 运行日志已保存时, 以库中的运行日志为准(环境创建后才写入的计划日期、方案等)
     */
    public void checkSnap() {
        Object id = runLog.getPkValue();
        String entity = runLog.getDataEntityType().getName();
        // Reloads only when the record has a primary key and a row with that id exists; an unsaved
        // run log keeps its in-memory values.
        if (id != null && ORM.create().queryOne(entity, "id", new QFilter[]{new QFilter("id", "=", id)}) != null) {
            runLog = BusinessDataServiceHelper.loadSingle(id, entity);
        }
    }

    public DynamicObject getRunLog() {
        return runLog;
    }

    /**
     * 计划方案ID
     */
    public Long getPlanId() {
        return runLog.getLong("plangram");
    }

    /**
     * 计划方案实体, 未指定时为 mrp_planprogram
     */
    public String getPlanEntity() {
        String entity = runLog.getString("plangramentity");
        return StringUtils.isEmpty(entity) ? DEFAULT_PLAN_ENTITY : entity;
    }

    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    /**
     * 计划运算号
     */
    public String getNumber() {
        return runLog.getString("number");
    }

    /**
     * 计划日期(零点), 未指定时取运算开始日期
     */
    public Date getPlanDate() {
        return MRPUtil.normalize(getPlanTime());
    }

    /**
     * 计划时间在计划日期当天的毫秒数
     */
    public Long getPlanTs() {
        // Milliseconds from the normalized plan date to the plan time; when getPlanDate is that
        // day's midnight, a plan time of 14:30 gives 52,200,000.
        return getPlanTime().getTime() - getPlanDate().getTime();
    }

    private Date getPlanTime() {
        Date date = runLog.getDate("plandate");
        if (date == null) {
            date = runLog.getDate("startdate");
        }
        return date == null ? new Date() : date;
    }

    public boolean isAllowPast() {
        return runLog.getBoolean("isallowpast");
    }

    public boolean isCalcNetDemand() {
        return runLog.getBoolean("iscalcnetdemand");
    }

    public boolean isRelaceFirst() {
        return runLog.getBoolean("isreplacefirst");
    }

    /**
     * 运算模式ID
     */
    public String getRunMode() {
        return runLog.getString("runmode");
    }

    public String getRunModeName() {
        Object mode = runLog.get("runmode");
        // Returns null when runmode is not a loaded reference object, for example when it is
        // unset.
        return mode instanceof DynamicObject ? ((DynamicObject) mode).getString("name") : null;
    }

    /**
     * 运行日志的计划组织
     */
    public String getRunLogPlanOrgId() {
        return runLog.getString("createorg");
    }

    public String getRunLogPlanOrgName() {
        String orgId = getRunLogPlanOrgId();
        if (orgId == null) {
            return null;
        }
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        // Requires a CacheDatas service in the env; the name is taken from index 1 of the array
        // that getOrgById returns.
        return cacheDatas.getOrgById(orgId)[1];
    }

    public synchronized Long getDetailId() {
        // Synchronized so concurrent callers all get the same id; it is generated once per model
        // and reused by every later save.
        if (detailId == null) {
            detailId = ORM.create().genLongId("mrp_calcdetail");
        }
        return detailId;
    }

    /**
     * 保存运算过程迹表头, 明细行由计算节点按表头ID写入
     *
     * @return 错误码, 0 表示成功
     */
    public int saveCalcDetails() {
        return saveCalcDetails("mrp_calcdetail", "detail");
    }

    /**
     * 保存指定实体的过程迹表头
     *
     * @param entity 过程迹实体
     * @param type 过程迹类型
     * @return 错误码, 0 表示成功
     */
    public int saveCalcDetails(String entity, String type) {
        // Always returns 0; every header, whatever its entity, is saved with the same shared
        // detail id.
        ORM orm = ORM.create();
        DynamicObject head = orm.newDynamicObject(entity);
        head.set("id", getDetailId());
        head.set("number", getNumber());
        head.set("runlog", runLog.getPkValue());
        head.set("plangram", getPlanId());
        head.set("plandate", getPlanDate());
        head.set("detailtype", type);
        head.set("createtime", new Date());
        orm.save(head);
        return 0;
    }
}

/*
 * Extends the MRP environment with extra table indexes and plan flags. initRuntimeEnv lets the
 * parent build the environment first, then adds index columns to the require and supply tables and
 * appends one more column slot to the require table. The flag methods read values from the plan of
 * the PlanModel service, giving false or "B" when a value is unset. The replace flag can be
 * overridden with forceChangeReplace and cleared with resetReplace, and the require table can be
 * reinitialized and later restored.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class KDCloudCPSEnv extends KDCloudMRPEnv {

    /**
     * Fetched again from the service by initRuntimeEnv, reInitRequireTbl and restoreRequireTbl
     * each time they run.
     */
    protected ResDataModelCollection tbls;

    /**
     * Null means no override, so isReplace falls back to the parent value.
     */
    protected Boolean isReplace;

    public KDCloudCPSEnv(DynamicObject runLog) {
        super(runLog);
    }

    @Override
    public int initRuntimeEnv() {
        // 父类首先执行， 负责底层的环境构造
        int ret = super.initRuntimeEnv();
        tbls = getService(ResDataModelCollection.class);
        RequirementDataTable rTbl = tbls.getRequire().getTable();
        rTbl.addIndexCol(DefaultField.RequireField.SUPPLYBILLID.getName());
        rTbl.addIndexCol(DefaultField.RequireField.BILLID.getName());
        rTbl.addIndexCol(DefaultField.RequireField.BILLENTRYID.getName());
        // Registers the column at the next free index: with 10 mapped columns it gets index 10.
        rTbl.getColIdx().put(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(), rTbl.getColIdx().size());
        SupplymentDataTable sTbl = tbls.getSupply().getTable();
        sTbl.addIndexCol(DefaultField.RequireField.BILLID.getName());
        return ret;
    }

    @Override
    public boolean isReplace() {
        boolean isReplace = super.isReplace();
        if(this.isReplace == null)
            return isReplace;
        return this.isReplace;
    }

    public boolean isLet() {
        PlanModel model = getService(PlanModel.class);
        Boolean isLet = model.getPlan().getBoolean("islet");
        return isLet == null ? false : isLet.booleanValue();
    }

    public boolean isLotNum() {
        PlanModel model = getService(PlanModel.class);
        Boolean isLotNum = model.getPlan().getBoolean("islotnum");
        return isLotNum == null ? false : isLotNum.booleanValue();
    }

    public boolean isBatch() {
        PlanModel model = getService(PlanModel.class);
        Boolean isBatch = model.getPlan().getBoolean("isbatch");
        return isBatch == null ? false : isBatch.booleanValue();
    }

    public boolean isAdvTime() {
        PlanModel model = getService(PlanModel.class);
        Boolean isAdvTime = model.getPlan().getBoolean("isadvtime");
        return isAdvTime == null ? false : isAdvTime.booleanValue();
    }

    public String getCPSType(){
        PlanModel model = getService(PlanModel.class);
        String cpsType = model.getPlan().getString("cpstype");
        return cpsType == null ? "B" : cpsType;
    }

    /**
     * 强制执行替补逻辑，覆盖父类的替补标识
     */
    public void forceChangeReplace(Boolean flag) {
        // Until resetReplace is called, isReplace returns this flag; passing null has the same
        // effect as resetReplace.
        this.isReplace = flag;
    }

    /**
     * 执行后回滚原始状态
     */
    public void resetReplace() {
        this.isReplace = null;
    }

    /**
     * Returns the table the require model holds after reinitialization.
     */
    public RequirementDataTable reInitRequireTbl() {
        tbls = getService(ResDataModelCollection.class);
        tbls.getRequire().reInitRequireTbl();
        return tbls.getRequire().getTable();
    }

    public void restoreRequireTbl(RequirementDataTable tbl) {
        tbls = getService(ResDataModelCollection.class);
        tbls.getRequire().restoreRequireTbl(tbl);
    }
}

/*
 * A step whose body is an IntSupplier: innerExecute checks the environment status, then runs the
 * work and stores its return value as the step's data amount. The step name is desc localized
 * under resId from the mmc-mrp-mservice bundle. The status check comes first so that a run that
 * has already been stopped does not start the work.
 */
package kd.mmc.mrp.framework.step;

import java.util.Locale;
import java.util.function.IntSupplier;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 运算步骤: 先检查运算是否已被终止, 再执行环境提供的工作, 其返回值记为步骤的数据量
 */
public class MRPStep extends AbstractMRPStep {

    private final String desc;
    private final String resId;
    private final IntSupplier work;

    public MRPStep(IMRPEnvProvider ctx, String desc, String resId, IntSupplier work) {
        super(ctx);
        this.desc = desc;
        this.resId = resId;
        this.work = work;
    }

    @Override
    protected void innerExecute() {
        ctx.testEnvStatus();
        dataAmount = work.getAsInt();
    }

    @Override
    public String getStepDesc(Locale lc) {
        return ResManager.loadKDString(desc, resId, "mmc-mrp-mservice");
    }
}

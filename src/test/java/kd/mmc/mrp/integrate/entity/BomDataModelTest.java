/*
 * Checks that a fractional wastage rate survives a full sample run. It sets 2.5 on material plan
 * record 954, runs MRP for log 105, joins the threads named mmc-mrp-runlog-updater- and then loads
 * the BOM material extension properties. It expects the BOM row for component 9004 to read back
 * 2.5.
 */
package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.MRPRunner;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

class BomDataModelTest {

    @Test
    void childPlanInfoKeepsAFractionalWastageRate() throws Exception {
        MRPExample.load(new File("example/sample.json")).enter(null);
        // 9004, the component of 9003's BOM, wastes 2.5%
        ORM.table("mpdm_materialplan").get(954L).set("wastagerate", new BigDecimal("2.5"));
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(105L, "mrp_caculate_log"));
        new MRPRunner().run(env);
        MRPExample.join("mmc-mrp-runlog-updater-");
        env.loadBOMMaterialExtProps();
        BOMStructDataTable boms = env.bomDatas();
        int row = IntStream.range(0, boms.size()).filter(i -> "9004".equals(String.valueOf(boms.getValue("ENTRYENTITY.COMBOXMATERIEL", i))))
                .findFirst().getAsInt();
        // stripTrailingZeros makes 2.5, 2.50 and 2.5000 all print as 2.5, so only the value is
        // compared. A rate cut to a whole number would print 2 or 3 and fail.
        assertEquals("2.5", new BigDecimal(String.valueOf(boms.getValue("ENTRYENTITY.WASTAGERATE", row))).stripTrailingZeros().toPlainString());
    }
}

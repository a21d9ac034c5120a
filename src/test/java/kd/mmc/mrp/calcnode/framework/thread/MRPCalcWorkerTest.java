package kd.mmc.mrp.calcnode.framework.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.MRPRunner;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

class MRPCalcWorkerTest {

    @Test
    void balanceLeavesOnlyTheNetShortagePerMaterial() throws Exception {
        MRPExample.load(new File("example/sample.json")).enter(null);
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(105L, "mrp_caculate_log"));
        new MRPRunner().run(env);
        MRPExample.join("mmc-mrp-runlog-updater-");
        // 9001: sales orders 5 + 2 against purchase order 3, due the same day; 9002: 8 against 10
        Map<String, BigDecimal> shortage = new TreeMap<>();
        for (RSMapping m : env.calcBalanceDetails().getMappings()) {
            shortage.merge(String.valueOf(m.getRequire().getValue("ENTRYENTITY.MATERIAL")), m.getRequire().getNewQrequireQty(), BigDecimal::add);
        }
        assertEquals("{9001=4, 9002=0}", shortage.toString().replaceAll("\\.0+", ""));
    }
}

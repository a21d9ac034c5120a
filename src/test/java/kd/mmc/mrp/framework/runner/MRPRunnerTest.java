/*
 * Runs the MRP runner on the sample data and checks the calculation log it leaves. A normal run of
 * plan 302 records each step's result and count and reaches 100 percent. A run while the plan's
 * edit lock is held is refused and its log deleted. A run after a manual-stop mark ends in status
 * D.
 */
package kd.mmc.mrp.framework.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

class MRPRunnerTest {

    @Test
    void runFinishesWithAStepLinePerStep() throws Exception {
        MRPExample ex = MRPExample.load(new File("example/sample.json"));
        ex.enter(null);
        assertEquals("B", ex.call("run", List.of("302")));
        DynamicObject log = ORM.table("mrp_caculate_log").get(105L);
        // Sub-step lines carry a dash in their sequence, so the filter keeps one line per
        // top-level step.
        List<String> steps = log.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> !e.getString("entrystepseq").contains("-"))
                .map(e -> e.getString("entrystepseq") + ":" + e.getString("entryresult") + ":" + e.getInt("entryprocessdata"))
                .collect(Collectors.toList());
        // step 2 counts 4 planned materials, 4 sales order rows, 3 purchase order rows and 1 on-hand row; step 3 one mapping per sales order
        // one for the dependent demand of 9003's BOM and one for its second lot; step 4 the saved plan orders
        assertEquals(List.of("1:已完成:42", "2:已完成:12", "3:已完成:6", "4:已完成:5"), steps);
        // Progress must reach 100 once all four steps are done.
        assertEquals(100, log.getInt("calculatepro"));
    }

    @Test
    void runWhileThePlanIsHeldIsRefusedAndItsLogDeleted() throws Exception {
        MRPExample ex = MRPExample.load(new File("example/sample.json"));
        ex.enter(null);
        // Holds the edit mutex on plan 302 before the run; the release in finally keeps the lock
        // from outlasting a failed assertion.
        MutexFactory.createDataMutex().require("302", "mmc.mrp", "mrp_planprogram", "edit", true);
        try {
            assertThrows(MRPBizException.class, () -> ex.call("run", List.of("302")));
            // A refused run must delete log 105 rather than keep it.
            assertNull(ORM.table("mrp_caculate_log").get(105L));
        } finally {
            MutexFactory.createDataMutex().release("302", "mrp_planprogram", "edit");
        }
    }

    @Test
    void aManualStopEndsTheRunManuallyStopped() throws Exception {
        MRPExample.load(new File("example/sample.json")).enter(null);
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(105L, "mrp_caculate_log"));
        // what the master check does once clearMutexByPlanId has marked the calculation
        ((MRPMQManager) env.getMQManager()).markManuTerminated();
        // The run must throw MRPManuStopException instead of finishing.
        assertThrows(MRPManuStopException.class, () -> new MRPRunner().run(env));
        // Waits for the run-log updater threads, so the log read below shows the final status.
        MRPExample.join("mmc-mrp-runlog-updater-");
        DynamicObject log = ORM.table("mrp_caculate_log").get(105L);
        // D is the manually stopped status, and the first log entry's result must read 手工终止
        // (manual termination).
        assertEquals("D", log.getString("calculatestatus"));
        assertEquals("手工终止", log.getDynamicObjectCollection("entryentity").get(0).getString("entryresult"));
    }
}

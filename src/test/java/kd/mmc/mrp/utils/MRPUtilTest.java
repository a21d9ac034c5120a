/*
 * Covers two MRPUtil helpers: divide, which keeps ten decimal places even for whole operands, and
 * the numbering of output and plan orders when a bill type has no code rule.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

class MRPUtilTest {

    @Test
    void divideKeepsDecimalsOfWholeNumbers() {
        // 1 / 3 must give 0.3333333333 at scale 10, not 0 at the whole-number scale of its
        // operands.
        assertEquals(new BigDecimal("0.3333333333"), MRPUtil.divide(BigDecimal.ONE, new BigDecimal(3)));
    }

    @Test
    void aBillTypeWithoutCodeRuleLeavesPlanOrdersNumberedByTheirRule() throws Exception {
        MRPExample.load(new File("example/sample.json")).enter(null);
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(105L, "mrp_caculate_log"));
        env.initRuntimeEnv();
        // Marks mrp_colorder as having no code rule in the helper's shared set. The finally block
        // removes it so later tests see the set unchanged.
        CodeRuleServiceHelper.NO_RULE.add("mrp_colorder");
        try {
            // Without a rule, an output number is expected to be 30 characters long. Plan orders
            // must still be numbered MRP_PLANORDER-100-... by their own rule.
            assertEquals(30, MRPUtil.genOutPutNum(env, "100", "mrp_colorder").length());
            assertTrue(MRPUtil.genPONum(env, "100").startsWith("MRP_PLANORDER-100-"));
        } finally {
            CodeRuleServiceHelper.NO_RULE.remove("mrp_colorder");
        }
    }
}

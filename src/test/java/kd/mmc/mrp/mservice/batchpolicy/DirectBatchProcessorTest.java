/*
 * Tests DirectBatchProcessor inside a finished sample run. runSample runs MRP for log 105 and
 * clears env.getRsMappings(). row clones the run's 9004 requirement with a chosen quantity, and
 * qtys prints quantities as a list for compact asserts. Each test notes the size of the unvisited
 * mapping list before the call and checks only what the call appended. FixedBatchProcessorTest
 * reuses these static helpers.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.MRPRunner;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

class DirectBatchProcessorTest {

    /** The sample's run of plan 302, whose context the rows below are built in. */
    static IMRPEnvProvider runSample() throws Exception {
        MRPExample.load(new File("example/sample.json")).enter(null);
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(105L, "mrp_caculate_log"));
        new MRPRunner().run(env);
        MRPExample.join("mmc-mrp-runlog-updater-");
        // Emptied so each test adds only the rows it needs, as the first test does under key 9004.
        env.getRsMappings().clear();
        return env;
    }

    /** A copy of the run's 9004 requirement with the given quantity. */
    static RSMapping row(IMRPEnvProvider env, String qty) {
        // Takes the first balance mapping whose requirement material is 9004; findFirst().get()
        // throws NoSuchElementException if the run produced none. A new clone is made on every
        // call.
        RSMapping m = env.calcBalanceDetails().getMappings().stream()
                .filter(x -> "9004".equals(String.valueOf(x.getRequire().getValue("ENTRYENTITY.MATERIAL")))).findFirst().get().clone();
        m.setrQty(new BigDecimal(qty));
        m.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), 0L);
        return m;
    }

    static String qtys(List<RSMapping> rows) {
        // stripTrailingZeros makes 2.00 print as 2, so a list reads like [2, 3].
        return rows.stream().map(m -> m.getrQty().stripTrailingZeros().toPlainString()).collect(Collectors.toList()).toString();
    }

    @Test
    void aSupplyEqualToWhatEarlierSuppliesLeftCoversOnlyThatRest() throws Exception {
        IMRPEnvProvider env = runSample();
        // Earlier rows of 2 and 3 are placed under material key 9004.
        env.getRsMappings().put(9004L, new ArrayList<>(List.of(row(env, "2"), row(env, "3"))));
        List<RSMapping> unvisited = env.calcBalanceDetails().getUnVisitedMappings();
        int before = unvisited.size();
        // The new row of 5 equals 2 + 3, so the call must return 0 and append exactly those two
        // rows, 2 and 3, to the unvisited list.
        assertEquals(BigDecimal.ZERO, new DirectBatchProcessor(env).richMappingSupply(row(env, "5")));
        assertEquals("[2, 3]", qtys(unvisited.subList(before, unvisited.size())));
    }

    @Test
    void aSupplyServesEachChildItCoversAndStopsWhenSpent() throws Exception {
        IMRPEnvProvider env = runSample();
        List<RSMapping> unvisited = env.calcBalanceDetails().getUnVisitedMappings();
        int before = unvisited.size();
        // 20 serves children of 10 and 5 and keeps 5
        RSMapping parent = row(env, "0");
        parent.setChildMappings(new ArrayList<>(List.of(row(env, "10"), row(env, "5"))));
        RSMapping supply = row(env, "20");
        // The parent must end with no children, and the supply must keep 20 − 10 − 5 = 5.
        new DirectBatchProcessor(env).richSupplyChildMappings(parent, supply, "PO-1", 1L);
        assertEquals("[]|5", qtys(parent.getChildMappings()) + "|" + supply.getrQty().toPlainString());
        // 10 serves the child of 10 only: no row of 0 for the child of 5
        parent.setChildMappings(new ArrayList<>(List.of(row(env, "10"), row(env, "5"))));
        supply = row(env, "10");
        // Here the supply of 10 is used up by the first child, so the call must stop there.
        new DirectBatchProcessor(env).richSupplyChildMappings(parent, supply, "PO-2", 2L);
        assertEquals("[5]|0", qtys(parent.getChildMappings()) + "|" + supply.getrQty().toPlainString());
        // Neither call may add anything to the unvisited list.
        assertEquals(before, unvisited.size());
    }

    @Test
    void aLeftoverSmallerThanAChildTakesOnlyItsOwnPart() throws Exception {
        IMRPEnvProvider env = runSample();
        List<RSMapping> unvisited = env.calcBalanceDetails().getUnVisitedMappings();
        int before = unvisited.size();
        RSMapping parent = row(env, "0");
        RSMapping child = row(env, "10");
        parent.setChildMappings(new ArrayList<>(List.of(child)));
        RSMapping leftover = row(env, "12");
        leftover.setVirtualQty(new BigDecimal("4"));
        RSMapping split = row(env, "12");
        // The leftover row offers a virtual quantity of 4 and the split row 12; both carry a
        // required quantity of 12.
        split.setVirtualQty(new BigDecimal("12"));
        new DirectBatchProcessor(env).splitOrderByMergedMapping(env, parent, split, "PO-3", 3L, new ArrayList<>(List.of(leftover)));
        // the child's 10: 4 from the leftover, the other 6 from the split
        assertEquals("[4, 12]", qtys(unvisited.subList(before, unvisited.size())));
        // The child's own quantity ends at 10 − 4 = 6, the part the leftover could not give.
        assertEquals("6", child.getrQty().toPlainString());
    }
}

/*
 * Runs the case of DirectBatchProcessorTest's first test through FixedBatchProcessor. With rows of
 * 2 and 3 under material 9004, a new row of 5 must return 0 and append exactly the rows of 2 and 3
 * to the unvisited mappings. It reuses runSample, row and qtys from that class.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import static kd.mmc.mrp.mservice.batchpolicy.DirectBatchProcessorTest.qtys;
import static kd.mmc.mrp.mservice.batchpolicy.DirectBatchProcessorTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

class FixedBatchProcessorTest {

    @Test
    void aSurplusEqualToWhatEarlierSurplusesLeftCoversOnlyThatRest() throws Exception {
        IMRPEnvProvider env = DirectBatchProcessorTest.runSample();
        env.getRsMappings().put(9004L, new ArrayList<>(List.of(row(env, "2"), row(env, "3"))));
        List<RSMapping> unvisited = env.calcBalanceDetails().getUnVisitedMappings();
        int before = unvisited.size();
        assertEquals(BigDecimal.ZERO, new FixedBatchProcessor(env).richMappingSupply(row(env, "5")));
        assertEquals("[2, 3]", qtys(unvisited.subList(before, unvisited.size())));
    }
}

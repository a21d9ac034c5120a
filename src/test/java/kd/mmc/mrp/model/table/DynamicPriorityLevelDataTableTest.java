/*
 * Creates and fills table t_mrp_1102 through the scm route, then builds the priority table for id
 * 1102 and indexes fpriority0. It expects getValue with that same label to return 7 for the row
 * the index lists under 7.
 */
package kd.mmc.mrp.model.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class DynamicPriorityLevelDataTableTest {

    @Test
    void getValueTakesTheLabelGivenToAddIndexCol() {
        DB.execute(new DBRoute("scm"), "create table if not exists t_mrp_1102 (fweight int, fpriority0 int)", null);
        DB.execute(new DBRoute("scm"), "insert into t_mrp_1102 values (1, 7)", null);
        DynamicPriorityLevelDataTable table = new DynamicPriorityLevelDataTable(null, "1102");
        table.addIndexCol("fpriority0");
        table.refresh();
        assertEquals(7, ((Number) table.getValue("fpriority0", table.getCol("fpriority0").get(7).get(0))).intValue());
    }
}

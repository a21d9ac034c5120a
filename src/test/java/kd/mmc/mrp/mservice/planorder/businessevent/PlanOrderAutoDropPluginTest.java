/*
 * Sends a plan-order entity event for orders 1001 to 1003 and checks the effects in the sample
 * store. Order 1001 must end with drop status B, 1002 with A, and 1003 with a drop quantity of 30.
 * The plugin must return the number the event was built with, 7 and then 8, even when the event
 * lists no orders.
 */
package kd.mmc.mrp.mservice.planorder.businessevent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.bec.model.EntityEvent;
import kd.bos.orm.ORM;

class PlanOrderAutoDropPluginTest {

    @Test
    void dropsOnlyAutoDropOrders() throws Exception {
        MRPExample.load(new File("example/sample.json")).enter(null);
        Object result = new PlanOrderAutoDropPlugin().handleEvent(new EntityEvent(7L, "mrp_planorder", Arrays.asList("1001", "1002", "1003")));
        assertEquals(7L, result);
        assertEquals("B", ORM.table("mrp_planorder").get(1001L).getString("dropstatus"));
        assertEquals("A", ORM.table("mrp_planorder").get(1002L).getString("dropstatus"));
        assertEquals(30L, ORM.table("mrp_planorder").get(1003L).getBigDecimal("dropqty").longValue());
        assertEquals(8L, new PlanOrderAutoDropPlugin().handleEvent(new EntityEvent(8L, "mrp_planorder", Collections.emptyList())));
    }
}

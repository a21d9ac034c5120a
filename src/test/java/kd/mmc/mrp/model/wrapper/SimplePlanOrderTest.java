/*
 * Checks that a cloned plan order keeps its quantity of 4; an empty order map is set before
 * cloning.
 */
package kd.mmc.mrp.model.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class SimplePlanOrderTest {

    @Test
    void aCloneKeepsTheQuantity() {
        SimplePlanOrder po = new SimplePlanOrder();
        po.setPo(new HashMap<>());
        po.setQty(new BigDecimal(4));
        assertEquals(new BigDecimal(4), po.clone().getQty());
    }
}

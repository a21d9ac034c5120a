/*
 * Tests DataBalanceTable's requirement-to-supply mappings on rows built directly over a
 * three-column layout, with no database. One test registers a requirement first without supplies
 * and then with supplies. The other reduces a parent mapping and checks what its child keeps.
 */
package kd.mmc.mrp.model.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

class DataBalanceTableTest {

    /**
     * Layout shared by every requirement row: QTY at 0, DATE at 1 and __REAL_QUATA__ at 2.
     */
    private static final Map<String, Integer> COLS = new HashMap<>(Map.of(RequireField.QTY.getName(), 0,
            RequireField.DATE.getName(), 1, RequireField.__REAL_QUATA__.getName(), 2));

    /**
     * rowIdx is the key that getMappingByRequireRowIdx looks the mapping up by. The date is fixed
     * at 0.
     */
    private static RequireRowData require(int rowIdx, int qty, int quota) {
        return new RequireRowData(rowIdx, COLS, new Object[] { new BigDecimal(qty), 0L, new BigDecimal(quota) });
    }

    /**
     * A supply row with only a quantity column.
     */
    private static RowData supply(int qty) {
        return new RowData(Map.of(SupplyField.QTY.getName(), 0), new Object[] { new BigDecimal(qty) }, ResType.SUPPLY);
    }

    @Test
    void suppliesAddedToARequirementRegisteredWithoutSupplyAreSubtracted() {
        DataBalanceTable table = new DataBalanceTable();
        RequireRowData require = require(0, 10, 0);
        table.addMapping(require, null, MatchType.MORE);
        // The same requirement is registered a second time, now with supplies of 4 and 0. Its
        // quantity must drop from 10 to 6, and the mapping must end with a single supply.
        table.addMapping(require, new ArrayList<>(List.of(supply(4), supply(0))), MatchType.MORE);
        assertEquals(new BigDecimal(6), require.getValue(RequireField.QTY.getName()));
        assertEquals(1, table.getMappingByRequireRowIdx(0).getSupplys().size());
    }

    @Test
    void reducingAMappingReducesEachChildsPairingByItsQuotaShare() {
        DataBalanceTable table = new DataBalanceTable();
        // Every method of this proxy returns the table, so reduce reaches the balance table
        // through whichever getter it calls. A method whose return type is not compatible would
        // throw ClassCastException.
        IMRPEnvProvider env = (IMRPEnvProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IMRPEnvProvider.class }, (p, m, a) -> table);
        // parent 10 of which each needs 2 of the child (20)
        RequireRowData child = require(1, 20, 2);
        table.addMapping(child, null, MatchType.MORE);
        // The child's own mapping needs 20.
        table.getMappingByRequireRowIdx(1).setrQty(new BigDecimal(20));
        RSMapping parent = new RSMapping();
        parent.setrQty(new BigDecimal(10));
        parent.setChildren(List.of(child));
        // Reducing the parent by 4 of its 10 removes 4 × 2 = 8 of the child's 20. Both the child's
        // mapping and its row quantity should therefore drop to 12.
        parent.reduce(env, new BigDecimal(4));
        assertEquals(new BigDecimal(12), table.getMappingByRequireRowIdx(1).getrQty());
        assertEquals(new BigDecimal(12), child.getValue(RequireField.QTY.getName()));
    }
}

/*
 * Builds one requirement with bill 701 and one supply with bill 711 and quantity 5. It then
 * initializes and refreshes the reserve mapping with the same single reserve of 3. The supply's
 * reserve must still be 3, not 6, which would mean the refresh counted it again.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.RowData;

class SupplymentDataTableTest {

    @Test
    void refreshingTheReserveMappingCountsEachReserveOnce() {
        RequirementDataTable requires = new RequirementDataTable(null, Set.of());
        requires.getColIdx().put(RequireField.BILLID.getName(), 0);
        requires.fill(new RowData(requires.getColIdx(), new Object[] { 701L }, ResType.REQUIRE));
        SupplymentDataTable supplys = new SupplymentDataTable(null, Set.of());
        supplys.getColIdx().put(SupplyField.BILLID.getName(), 0);
        supplys.getColIdx().put(SupplyField.QTY.getName(), 1);
        supplys.fill(new RowData(supplys.getColIdx(), new Object[] { 711L, new BigDecimal(5) }, ResType.SUPPLY));
        // requirement 701 holds a firm reserve of 3 on supply 711
        List<Object[]> reserves = List.<Object[]>of(new Object[] { 701L, 0L, 711L, 0L, new BigDecimal(3), false });
        supplys.initReserveMapping(requires, reserves);
        // Refresh runs right after init with the same reserves, the case in which a double count
        // would show.
        supplys.refreshReserveMapping(requires, reserves);
        assertEquals(new BigDecimal(3), supplys.getS2Reserve().values().iterator().next().getReserveQty());
    }
}

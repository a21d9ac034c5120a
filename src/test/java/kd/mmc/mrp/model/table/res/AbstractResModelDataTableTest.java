/*
 * Checks that applyColValues keeps the column index in step with the cells it writes. A
 * requirement table indexed on material holds one row whose material cell is empty. Writing 9001
 * into row 0 must list row 0 under 9001 and leave an empty list under null.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.RowData;

class AbstractResModelDataTableTest {

    @Test
    void applyColValuesIndexesWhatItWritesIntoAnEmptyIndexedCell() {
        String material = RequireField.MATERIAL.getName();
        RequirementDataTable table = new RequirementDataTable(null, Set.of(material));
        table.getColIdx().put(material, 0);
        table.fill(new RowData(table.getColIdx(), new Object[1], ResType.REQUIRE));
        HashMap<String, Object> ext = new HashMap<>();
        ext.put(material, 9001L);
        HashMap<Integer, HashMap<String, Object>> colVals = new HashMap<>();
        // Keys are row indexes; each value maps column names to the values to write.
        colVals.put(0, ext);
        table.applyColValues(colVals);
        assertEquals(List.of(0), table.getCol(material).get(9001L));
        assertEquals(List.of(), table.getCol(material).get(null));
    }
}

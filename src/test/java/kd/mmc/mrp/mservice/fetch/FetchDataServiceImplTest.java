/*
 * Fetches rows for id 501 keyed by BILLNO from the sample store and checks the shape of the result
 * map. It then expects an IllegalStateException for the unknown id 999.
 */
package kd.mmc.mrp.mservice.fetch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.MRPExample;

class FetchDataServiceImplTest {

    @Test
    void fetchesTheModelRowsFromTheStore() throws Exception {
        MRPExample.load(new File("example/sample.json")).enter(null);
        HashMap<String, ArrayList<Object[]>> out = new FetchDataServiceImpl().fetchDatas("501", new LinkedHashSet<>(List.of("BILLNO")));
        // The first row under MetaCols names the columns, with the requested key column BILLNO
        // first.
        assertArrayEquals(new Object[] { "BILLNO", "ENTRYENTITY.MATERIAL", "ENTRYENTITY.DEMANDQTY", "ENTRYENTITY.BILLDATE", "ENTRYENTITY.SUPPLYORGUNIT", "ENTRYENTITY.PRODUCTIONORGUNIT", "ENTRYENTITY.BILLNUMBER" }, out.get("MetaCols").get(0));
        // Five keys in all, MetaCols included.
        assertEquals(5, out.size());
        // Rows of bill SO-702 begin with the bill number, material 9002 and quantity 8, in
        // MetaCols order.
        assertArrayEquals(new Object[] { "SO-702", 9002L, 8L }, java.util.Arrays.copyOf(out.get("SO-702").get(0), 3));
        assertThrows(IllegalStateException.class, () -> new FetchDataServiceImpl().fetchDatas("999", new LinkedHashSet<>(List.of("BILLNO"))));
    }
}

/*
 * Tests how the saver turns requirement rows into plan-order field maps, using the sample run log
 * 105. Each test builds an RSMapping whose requirement row comes from a map of column names to
 * values. It hands that mapping to one saver method and reads back the produced field map, whose
 * keys the tests read lower-cased. A fresh environment is built and given initRuntimeEnv before
 * every test.
 */
package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.FieldMapping;

class KDCloudDataSaverTest {

    /**
     * Milliseconds in one day, so 5 * DAY moves a timestamp five days later.
     */
    private static final long DAY = 86400000L;

    /**
     * Rebuilt by enter() from log record 105 before each test.
     */
    private IMRPEnvProvider env;

    @BeforeEach
    void enter() throws Exception {
        // run log 105 plans on 2026-12-25 and does not allow past dates
        MRPExample.load(new File("example/sample.json")).enter(null);
        // The log record is loaded only after the example has been entered, since it is read from
        // the data the example sets up.
        env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(105L, "mrp_caculate_log"));
        env.initRuntimeEnv();
    }

    /**
     * Gives each key a column numbered in the map's iteration order, because cols.size() is read
     * before each put. With a LinkedHashMap of keys A, B the columns are A=0 and B=1, which
     * matches the order of values().toArray(). The row index is 0 and the required quantity is
     * fixed at 1.
     */
    private static RSMapping mapping(Map<String, Object> values) {
        Map<String, Integer> cols = new HashMap<>();
        values.keySet().forEach(k -> cols.put(k, cols.size()));
        RSMapping mapping = new RSMapping();
        mapping.setRequire(new RequireRowData(0, cols, values.values().toArray()));
        mapping.setrQty(BigDecimal.ONE);
        return mapping;
    }

    /**
     * A requirement row for material 9001 in org 100 with bill number SO-701 and quantity 1. The
     * formula tests read its bill number back.
     */
    private static RSMapping soRow() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("ENTRYENTITY.MATERIAL", 9001L);
        values.put("ENTRYENTITY.MATERIALATTR", 10020);
        values.put("ENTRYENTITY.PRODUCTIONORGUNIT", 100L);
        values.put("ENTRYENTITY.BILLNUMBER", "SO-701");
        values.put("ENTRYENTITY.DEMANDQTY", BigDecimal.ONE);
        values.put("STAND_QTY", BigDecimal.ONE);
        return mapping(values);
    }

    /**
     * A mapping to the target column. The tests use convert type "1" for a field path or quoted
     * literal and "2" for a JSON rule of condition and formula items.
     */
    private static FieldMapping output(String to, String converttype, String formulaValue) {
        FieldMapping m = new FieldMapping();
        m.setTo(to);
        m.setConverttype(converttype);
        m.setFormulaValue(formulaValue);
        return m;
    }

    @Test
    void anOrderWithoutAStartDateStartsOnThePlanDate() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("ENTRYENTITY.MATERIAL", 9001L);
        values.put("ENTRYENTITY.MATERIALATTR", 10020);
        values.put("ENTRYENTITY.PRODUCTIONORGUNIT", 100L);
        // Only an end date five days after the plan date is given. The test expects both the start
        // date and the order date to fall back to the plan date's time.
        values.put("__END_DATE__", env.getPlanDate().getTime() + 5 * DAY);
        HashMap<String, Object> po = new KDCloudDataSaver().resolveMapping(env, mapping(values), null);
        assertEquals(env.getPlanDate().getTime(), po.get("startdate"));
        assertEquals(env.getPlanDate().getTime(), po.get("orderdate"));
    }

    @Test
    void outputFormulasKeepTheCaseOfQuotedLiterals() {
        Map<String, Object> po = new HashMap<>();
        // REMARK takes the quoted literal 'abc' and must keep its lower case. DEMANDBILL uses a
        // lower-case field path that must still resolve to the row's ENTRYENTITY.BILLNUMBER,
        // SO-701.
        new KDCloudDataSaver().printOrderModels(po, env, "mrp_planorder", soRow(),
                List.of(output("REMARK", "1", "'abc'"), output("DEMANDBILL", "1", "entryentity.billnumber")));
        assertEquals("abc", po.get("remark"));
        assertEquals("SO-701", po.get("demandbill"));
    }

    @Test
    void writeBackConditionsOnEmptyAndNotEmptyNeedNoValues() {
        // One rule item whose single filter row compares fieldName by compareType with logic 0 and
        // yields the literal X1 when it holds. The two placeholders are filled per output below.
        String rule = "{\"items\": [{\"condition\": {\"filterCondition\": {\"filterRow\": [{\"fieldName\": \"%s\", \"compareType\": \"%s\", \"logic\": \"0\"}]}},"
                + " \"formula\": {\"expression\": \"'X1'\"}}]}";
        Map<String, Object> po = new HashMap<>();
        // None of the filter rows carries a value. NOTEMPTY tests billnumber, which the row sets,
        // and EMPTY tests tracknumber, which the row lacks; both must still yield X1. NOTSET's
        // compare type must leave no entry.
        new KDCloudDataSaver().printOrderModels(po, env, "mrp_planorder", soRow(), List.of(
                output("NOTEMPTY", "2", String.format(rule, "billnumber", "9")),
                output("EMPTY", "2", String.format(rule, "tracknumber", "37")),
                output("NOTSET", "2", String.format(rule, "tracknumber", "1104"))));
        assertEquals("X1", po.get("notempty"));
        assertEquals("X1", po.get("empty"));
        assertEquals(null, po.get("notset"));
    }

    @Test
    void bomToOrderMappingsFillEachEntry() {
        FieldMapping m = new FieldMapping();
        m.setFrom("ENTRYENTITY.BILLNUMBER");
        m.setTo("entryremark");
        // Adds a mapping to env.b2po() from the row's bill number to the entry field entryremark.
        env.b2po().add(m);
        RSMapping child = soRow();
        HashMap<String, Object> header = new HashMap<>();
        ArrayList<HashMap<String, Object>> entries = new ArrayList<>();
        // The single child requirement is expected to produce the first entry, carrying SO-701 in
        // entryremark. The header is filled as well but is not checked.
        new KDCloudDataSaver().createFabPOEntry(env, header, entries, List.of(child.getRequire()));
        assertEquals("SO-701", entries.get(0).get("entryremark"));
    }
}

package kd.mmc.mrp.calcnode.framework.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPRunner;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

class MRPCalcWorkerTest {

    @Test
    void balanceLeavesOnlyTheNetShortagePerMaterial() throws Exception {
        MRPExample.load(new File("example/sample.json")).enter(null);
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(105L, "mrp_caculate_log"));
        new MRPRunner().run(env);
        MRPExample.join("mmc-mrp-runlog-updater-");
        // 9001: sales orders 5 + 2 against purchase order 3, due the same day, and 1 on hand; 9002: 8 against 10;
        // 9003: 4 without supply, its component 9004: 2 x 4 against purchase order 3 (its lot split copies the requirement)
        Map<Integer, RSMapping> requires = new TreeMap<>();
        env.calcBalanceDetails().getMappings().forEach(m -> requires.putIfAbsent(m.getRequire().getRowIdx(), m));
        Map<String, BigDecimal> shortage = new TreeMap<>();
        for (RSMapping m : requires.values()) {
            shortage.merge(String.valueOf(m.getRequire().getValue("ENTRYENTITY.MATERIAL")), ((BigDecimal) m.getRequire().getValue("ENTRYENTITY.DEMANDQTY")).stripTrailingZeros(), BigDecimal::add);
        }
        assertEquals("{9001=3, 9002=0, 9003=4, 9004=5}", shortage.toString());
    }

    @Test
    void saveWritesPlanOrdersForTheShortageOnlyWithDetailsAndReserves() throws Exception {
        MRPExample ex = MRPExample.load(new File("example/sample.json"));
        ex.enter(null);
        // the store outlives a test: drop what earlier runs saved
        List.of("mrp_planorder", "mrp_calcdetail", "mrp_reserverelation").forEach(e -> ORM.table(e).clear());
        assertEquals("B", ex.call("run", List.of("302")));
        // 9001 has a fixed lead time of 3 days: each order starts 3 days before its requirement date;
        // 9003 is made of 2 x 9004 (BOM-721): its 4 need 8 of 9004, of which PO-713 covers 3; 9004 is bought in fixed lots of 4
        List<DynamicObject> saved = ORM.table("mrp_planorder").values().stream().filter(o -> o.get("planprogram") != null)
                .collect(Collectors.toList());
        List<String> orders = saved.stream()
                .map(o -> o.get("material") + ":" + o.get("demandbill") + ":" + o.getBigDecimal("orderqty").stripTrailingZeros()
                        + ":" + (o.getLong("availabledate") - o.getLong("startdate")) / 86400000L)
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("9001:SO-701:1:3", "9001:SO-703:2:3", "9003:SO-704:4:0", "9004:SO-704:4:0", "9004:SO-704:4:0"), orders);
        DynamicObject parent = saved.stream().filter(o -> "9003".equals(o.get("material"))).findFirst().get();
        DynamicObject child = saved.stream().filter(o -> "9004".equals(o.get("material"))).findFirst().get();
        DynamicObject entry = parent.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("721:9004:8", parent.get("bom") + ":" + entry.get("entrymaterial") + ":" + entry.getBigDecimal("entryrequireqty").stripTrailingZeros());
        assertEquals(parent.getLong("startdate"), child.getLong("availabledate"));
        DynamicObject detail = ORM.table("mrp_calcdetail").values().iterator().next();
        assertEquals(6, detail.getDynamicObjectCollection("entryentity").size());
        // 9001 reserves by its material plan; the supplies taken by SO-701 are reserved for it
        List<String> reserves = ORM.table("mrp_reserverelation").values().stream()
                .map(r -> r.get("demandbill") + "<-" + r.get("supplybill") + ":" + r.getBigDecimal("qty").stripTrailingZeros())
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("SO-701<-INV-731:1", "SO-701<-PO-711:3"), reserves);
    }

    @Test
    void aNodeWithoutTheRunsContextRebuildsItFromTheRunLog() throws Exception {
        MRPExample ex = MRPExample.load(new File("example/sample.json"));
        ex.enter(null);
        assertEquals("B", ex.call("run", List.of("302")));
        // the run is over, so no context is held for it here, as on any node but the one that started it
        String ctxId = ORM.table("mrp_caculate_log").get(105L).getString("mrpid");
        MRPEvent event = new RequireDataModel.MRPDataFetchEvent4Require();
        event.setMrpContextId(ctxId);
        event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, "501");
        new MRPCalcWorker().onMessage(event, "m1");
        assertEquals(Boolean.TRUE, event.getParam(MultiThreadCacheKey.KEY_SERVICE_OK));
        assertEquals("4", MRPCacheManager.getDStore(ctxId).get(MRPRuntimeConsts.getRowCountKey(event.getEventId(), "501")));
    }
}

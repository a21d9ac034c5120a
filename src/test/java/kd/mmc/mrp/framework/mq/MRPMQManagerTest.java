package kd.mmc.mrp.framework.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.MRPExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

class MRPMQManagerTest {

    private static MRPExample distributed() throws Exception {
        MRPExample ex = MRPExample.load(new File("example/sample.json"));
        ex.enter(null);
        DynamicObject cfg = ORM.create().newDynamicObject("mrp_env_config");
        cfg.set("id", 2L);
        cfg.set("number", "use_distribution_mode");
        cfg.set("value", "1");
        ORM.create().save(cfg);
        return ex;
    }

    @Test
    void fetchEventsGoOverTheCalcQueueAndRepliesComeBackOnTheControlQueue() throws Exception {
        MRPExample ex = distributed();
        assertEquals("B", ex.call("run", List.of("302")));
        DynamicObject fetchStep = ORM.table("mrp_caculate_log").get(105L).getDynamicObjectCollection("entryentity").get(1);
        assertEquals("剩余计算事件：0", fetchStep.getString("entrydetailmsg"));
        String ctxId = ORM.table("mrp_caculate_log").get(105L).getString("mrpid");
        assertEquals(null, DynamicQueueManagerFactory.get("mmc").getQueueDef("kd.mmc.mrp.calcnode.mrp_queue." + MRPRuntimeConsts.NODE_ID + "." + ctxId));
    }

    @Test
    void aFailedEventEndsTheRunWithItsMessage() throws Exception {
        MRPExample ex = distributed();
        ORM.table("mrp_resource_dataconfig").get(502L).set("billfieldtransfer", 699L);
        KDBizException e = assertThrows(KDBizException.class, () -> ex.call("run", List.of("302")));
        assertTrue(e.getMessage().contains("699"), e.getMessage());
        assertEquals("C", ORM.table("mrp_caculate_log").get(105L).getString("calculatestatus"));
    }
}

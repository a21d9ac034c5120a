/*
 * Tests the MRP message-queue manager in distributed mode against the sample data. Two tests run a
 * whole plan and check the run log, the removed queue and the failed status. The other two build a
 * manager with no publisher and a do-nothing response handler, then drive publish, wait4Response
 * and onMessage directly to check timeout and per-thread failure handling. Every test enters the
 * sample through distributed() before anything else.
 */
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPMQManagerTest {

    private static MRPExample distributed() throws Exception {
        MRPExample ex = MRPExample.load(new File("example/sample.json"));
        ex.enter(null);
        // Adds the use_distribution_mode setting with value 1 after the sample is entered, so the
        // run takes the distributed path.
        DynamicObject cfg = ORM.create().newDynamicObject("mrp_env_config");
        cfg.set("id", 2L);
        cfg.set("number", "use_distribution_mode");
        cfg.set("value", "1");
        ORM.create().save(cfg);
        return ex;
    }

    /** A distributed run's manager whose events go nowhere, so the test delivers the replies itself. */
    private static MRPMQManager silentManager(String timeoutSeconds) throws Exception {
        distributed();
        // The timeout setting exists only until preLoadSysConfiguration has read it; it is then
        // deleted so it does not remain in the store.
        DynamicObject timeout = ORM.create().newDynamicObject("mrp_env_config");
        timeout.set("id", 3L);
        timeout.set("number", "mq_timeout");
        timeout.set("value", timeoutSeconds);
        ORM.create().save(timeout);
        // The environment is built from calculation log 105.
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(105L, "mrp_caculate_log"));
        env.preLoadSysConfiguration();
        ORM.create().delete(timeout);
        MRPMQManager m = (MRPMQManager) env.getMQManager();
        m.destroyPublisher(env.getMRPContextId());
        m.setOnResponse(new OnResponse() {
            public void response(MRPEvent event) {
            }

            public void setLogWrapper(KDCloudLogRecorder.Wrapper wrapper) {
            }
        });
        return m;
    }

    private static void publish(MRPMQManager m, MRPEvent event) {
        // The thread-local log recorder is set only for the publish call and removed afterwards,
        // so it does not stay on the thread.
        IMRPExecuteLogRecorder.LOCAL.set(new KDCloudLogRecorder.Wrapper(ORM.create().newDynamicObject("mrp_caculate_log")));
        m.publishCalcEvent(event);
        IMRPExecuteLogRecorder.LOCAL.remove();
    }

    @Test
    void fetchEventsGoOverTheCalcQueueAndRepliesComeBackOnTheControlQueue() throws Exception {
        MRPExample ex = distributed();
        // Plan 302 must finish with status B; the second log entry, the fetch step, must then
        // report zero remaining calc events.
        assertEquals("B", ex.call("run", List.of("302")));
        DynamicObject fetchStep = ORM.table("mrp_caculate_log").get(105L).getDynamicObjectCollection("entryentity").get(1);
        assertEquals("剩余计算事件：0", fetchStep.getString("entrydetailmsg"));
        String ctxId = ORM.table("mrp_caculate_log").get(105L).getString("mrpid");
        // Once the run ends, the per-run calc queue, named from the node id and the context id,
        // must no longer be defined.
        assertEquals(null, DynamicQueueManagerFactory.get("mmc").getQueueDef("kd.mmc.mrp.calcnode.mrp_queue." + MRPRuntimeConsts.NODE_ID + "." + ctxId));
    }

    @Test
    void aFailedEventEndsTheRunWithItsMessage() throws Exception {
        MRPExample ex = distributed();
        // Points data config 502 at field transfer 699, so the run must throw an exception whose
        // message contains 699 and leave log 105 in status C.
        ORM.table("mrp_resource_dataconfig").get(502L).set("billfieldtransfer", 699L);
        KDBizException e = assertThrows(KDBizException.class, () -> ex.call("run", List.of("302")));
        assertTrue(e.getMessage().contains("699"), e.getMessage());
        assertEquals("C", ORM.table("mrp_caculate_log").get(105L).getString("calculatestatus"));
    }

    @Test
    void aReplyAfterItsWaiterTimedOutIsDropped() throws Exception {
        // With a timeout of 0 the wait ends without a reply; the reply delivered afterwards must
        // be dropped without throwing.
        MRPMQManager m = silentManager("0");
        MRPEvent event = new MRPEvent();
        publish(m, event);
        m.wait4Response();
        m.onMessage(event);
    }

    @Test
    void aFailedReplyStaysForItsThreadWhenAnotherThreadsWaitEnds() throws Exception {
        // A 60-second timeout keeps the other thread waiting until this thread's failure ends its
        // wait.
        MRPMQManager m = silentManager("60");
        MRPEvent mine = new MRPEvent();
        publish(m, mine);
        Thread other = new Thread(() -> {
            publish(m, new MRPEvent());
            try {
                m.wait4Response();
            } catch (KDBizException interruptedByTheFailure) {
            }
        });
        other.start();
        // Polls until the other thread is in its timed wait, so the failed reply arrives while
        // that thread is waiting rather than before.
        while (other.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        mine.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, Boolean.FALSE);
        mine.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, "no stock for 9001");
        // The other thread's wait ends with an exception, which it swallows.
        m.onMessage(mine);
        other.join();
        try {
            // The failure must still be held for this thread: its own wait4Response throws with
            // the detail message.
            assertEquals("no stock for 9001", assertThrows(KDBizException.class, m::wait4Response).getMessage());
        } finally {
            // Destroys the event manager in finally, so it is removed even when the assertion
            // fails.
            MRPCalcManager.destroyEventManager(m.getId());
        }
    }
}

/*
 * Loads the sample example, calls its start operation with no arguments and expects the string
 * "started=true". It then reads a snapshot that maps each queue key to "absent" or "present".
 * After start, queues n1.101 and n1.102 must be gone, while n1.103, n1.104 and n2.201 must remain.
 */
package kd.mmc.mrp.framework.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.MRPExample;

class MRPNodeAppServiceStarterTest {

    @Test
    void startClearsStaleQueuesOfEachAccount() throws Exception {
        MRPExample ex = MRPExample.load(new File("example/sample.json"));
        assertEquals("started=true", ex.call("start", Collections.emptyList()));
        Map<String, String> queues = ex.snapshot();
        assertEquals("absent", queues.get("queue kd.mmc.mrp.calcnode.mrp_queue.n1.101"));
        assertEquals("absent", queues.get("queue kd.mmc.mrp.calcnode.mrp_queue.n1.102"));
        assertEquals("present", queues.get("queue kd.mmc.mrp.calcnode.mrp_queue.n1.103"));
        assertEquals("present", queues.get("queue kd.mmc.mrp.calcnode.mrp_queue.n1.104"));
        // the second account's configuration does not load, so its queue stays
        assertEquals("present", queues.get("queue kd.mmc.mrp.calcnode.mrp_queue.n2.201"));
    }
}

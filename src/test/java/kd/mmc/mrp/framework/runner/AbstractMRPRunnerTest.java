/*
 * Checks that stopping plan 301 in the sample data marks only its running calculation log as
 * manually terminated.
 */
package kd.mmc.mrp.framework.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.MRPExample;

class AbstractMRPRunnerTest {

    @Test
    @SuppressWarnings("unchecked")
    void stopMarksOnlyRunningLogsOfThePlan() throws Exception {
        MRPExample ex = MRPExample.load(new File("example/sample.json"));
        ex.enter(null);
        // stop returns a map of state keys per log id; log 103 must read manu_terminated, and logs
        // 101 and 102 must have no entry.
        Map<String, String> states = (Map<String, String>) ex.call("stop", List.of("301"));
        assertEquals("manu_terminated", states.get("mrpcalc-state-103"));
        assertNull(states.get("mrpcalc-state-101"));
        assertNull(states.get("mrpcalc-state-102"));
    }
}

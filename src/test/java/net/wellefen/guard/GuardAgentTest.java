/*
 * Calls `GuardAgent` directly in the test JVM. One test checks how `flag` updates the bits, the
 * detail list, the change count and the listener; the other checks how `sanitizeArg` strips
 * directories from JVM options.
 */
package net.wellefen.guard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class GuardAgentTest {

    @Test
    void findingsKeepTheFirstDetailOfEachBitAndTheThreeRecentOnes() {
        AtomicInteger heard = new AtomicInteger();
        GuardAgent.setListener(heard::incrementAndGet);
        // Other tests may already have flagged in this JVM, so the count is read first instead of
        // assumed to be zero.
        long before = GuardAgent.snapshot().changes();
        for (String detail : List.of("F", "A", "B", "C", "D", "D", "F")) {
            GuardAgent.flag(GuardAgent.UNKNOWN_CLASS, detail);
        }
        GuardAgent.flag(GuardAgent.BAD_JVM_ARGS, "G");
        GuardAgent.setListener(null);

        GuardAgent.Snapshot s = GuardAgent.snapshot();
        assertEquals(GuardAgent.UNKNOWN_CLASS | GuardAgent.BAD_JVM_ARGS, s.bits());
        // From F,A,B,C,D,D,F then G, the first detail of each bit (F, G) stays first. The recent
        // window holds B,C,D: A was pushed out, and neither the repeated D nor F and G enter it.
        assertEquals("F,G,B,C,D", s.detail());
        // All eight calls count as changes and reach the listener, duplicates included.
        assertEquals(before + 8, s.changes());
        assertEquals(8, heard.get());

        // A detail pushed out of the window comes back as the newest one.
        GuardAgent.flag(GuardAgent.UNKNOWN_CLASS, "A");
        assertEquals(List.of("C", "D", "A"), GuardAgent.recentForTests());
    }

    @Test
    void sanitizeArgStripsTheDirectoriesAfterTheFirstColon() {
        // Only the text after the first colon loses its directories, whether separated by / or \.
        // Options without a path are returned unchanged.
        assertEquals("-javaagent:x.jar=debug", GuardAgent.sanitizeArg("-javaagent:/home/u/x.jar=debug"));
        assertEquals("-javaagent:x.jar", GuardAgent.sanitizeArg("-javaagent:C:\\games\\x.jar"));
        assertEquals("-Xbootclasspath/a:lib.jar", GuardAgent.sanitizeArg("-Xbootclasspath/a:lib.jar"));
        assertEquals("-agentlib:jdwp=transport=dt_socket", GuardAgent.sanitizeArg("-agentlib:jdwp=transport=dt_socket"));
        assertEquals("-noverify", GuardAgent.sanitizeArg("-noverify"));
    }
}

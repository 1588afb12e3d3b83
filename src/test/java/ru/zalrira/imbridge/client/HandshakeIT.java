package ru.zalrira.imbridge.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The handshake with the server stand-in: activation, rejected hellos, duplicates, new challenges, disconnect. */
class HandshakeIT {
    /**
     * Captures the printed challenge prefix, which ends before the ellipsis.
     */
    private static final Pattern ANSWERED = Pattern.compile("Answered the probe for challenge (\\S+)… with a hello\\.");

    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    @Test
    void signedHelloActivatesTheSession() throws Exception {
        String out = StandIn.joinWithSession();
        assertTrue(out.contains("Sent ImTrust activation probe 1/8."), out);
        assertTrue(out.contains("Trusted ZalriRa session activated (docs 2026.12)."), out);
        assertTrue(BridgeSession.get().isActive());
    }

    @Test
    void faultyHellosAreRejectedAndTheNextProbeActivates() throws Exception {
        String[][] faults = {{"other-player", "signal belongs to another player"}, {"stale", "stale signal"},
                {"bad-signature", "bad signature"}, {"wrong-challenge", "challenge mismatch"}};
        for (String[] fault : faults) {
            StandIn.leave();
            int mark = StandIn.printed().length();
            StandIn.run("join", "server hello " + fault[0]);
            // The faulty hello is answered on probe 1, so activation must come from probe 2 of 8.
            String out = StandIn.await(mark, "Trusted ZalriRa session activated");
            assertTrue(out.contains("Rejected ImTrust activation signal: SecurityException: " + fault[1]), out);
            assertTrue(out.contains("Sent ImTrust activation probe 2/8."), out);
        }
    }

    @Test
    void secondHelloIsIgnored() throws Exception {
        StandIn.joinWithSession();
        // The extra hello comes after activation. The counters printed after F8 must show two
        // signals, one accepted and the duplicate error.
        String out = StandIn.run("server hello", "tick 2", "key f8", "tick 2");
        assertTrue(out.contains("signals=2, accepted=1, lastError=duplicate hello ignored"), out);
    }

    @Test
    void probeRequestAndReprobeStartANewChallenge() throws Exception {
        String first = challenge(StandIn.joinWithSession());
        // Each command must end with a new baseline answered under a challenge that differs from
        // the one before.
        for (String command : new String[]{"server probe-request", "server reprobe"}) {
            int mark = StandIn.printed().length();
            StandIn.run(command);
            String next = challenge(StandIn.await(mark, "ImTrust baseline submitted successfully."));
            assertNotEquals(first, next);
            first = next;
        }
        assertTrue(BridgeSession.get().isActive());
    }

    @Test
    void disconnectClearsTheSession() throws Exception {
        StandIn.joinWithSession();
        assertTrue(StandIn.run("disconnect").contains("Disconnected; ImTrust trusted session cleared."));
        assertFalse(BridgeSession.get().isActive());
        int mark = StandIn.printed().length();
        StandIn.run("join");
        // After a rejoin, probe counting restarts at 1 of 8.
        assertTrue(StandIn.await(mark, "Trusted ZalriRa session activated").contains("Sent ImTrust activation probe 1/8."));
    }

    private static String challenge(String printed) {
        Matcher matcher = ANSWERED.matcher(printed);
        String last = null;
        while (matcher.find()) last = matcher.group(1);
        assertTrue(last != null, printed);
        return last;
    }
}

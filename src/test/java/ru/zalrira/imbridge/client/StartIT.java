/*
 * Integration tests that start the StandIn harness once for the class and drive it with text
 * commands such as "key z", "tick 2", "join nobridge" and "screen", then search the text that
 * comes back. Each test calls StandIn.leave() first, and its checks assume it begins out of a
 * world. The tests cover four things: the loader's mod list and init line, Z opening and closing
 * the portal, the in-game hint when there is no session, and F8 diagnostics in and out of game.
 * They also cover a server that never advertised the bridge channel.
 */
package ru.zalrira.imbridge.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start, the portal without a session, F8 diagnostics and a server without the bridge channel. */
class StartIT {
    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    @Test
    void loaderFindsTheModAndZTogglesThePortal() throws Exception {
        StandIn.leave();
        assertTrue(StandIn.printed().contains("Loading 3 mods: minecraft 1.21.8, fabricloader 0.17.2, imtrust 1.0.0"));
        assertTrue(StandIn.printed().contains("ImTrust native client initialized (fabric)."));
        // Each key press is followed by ticks because key bindings only queue presses, and the
        // presses are taken during client ticks.
        String portal = StandIn.run("key z", "tick 2", "screen");
        assertTrue(portal.contains("screen: PortalScreen \"ZalriRa\""), portal);
        assertTrue(portal.contains("text: Подключитесь к серверу ZalriRa"), portal);
        assertTrue(portal.contains("button: [Закрыть]"), portal);
        // A second Z closes the portal, and out of a world the client falls back to the title
        // screen, class_442.
        assertTrue(StandIn.run("key z", "tick 2", "screen").contains("screen: class_442"));
        // The portal is opened again and this time closed by its own button rather than by Z.
        StandIn.run("key z", "tick 2", "click Закрыть");
        assertTrue(StandIn.run("screen").contains("screen: class_442"));
    }

    @Test
    void portalWithoutSessionInGameShowsOnlyTheHint() throws Exception {
        StandIn.leave();
        // "nobridge" puts the client in a world but without a session, so the portal shows only
        // the hint and no [Обзор] button.
        String portal = StandIn.run("join nobridge", "key z", "tick 2", "screen");
        assertTrue(portal.contains("text: Портал откроется после проверки клиента"), portal);
        assertFalse(portal.contains("[Обзор]"), portal);
        // In a world, closing the portal leaves no screen at all rather than the title screen.
        assertTrue(StandIn.run("key z", "tick 2", "screen").contains("screen: none, in the world"));
    }

    @Test
    void f8LogsDiagnosticsOnlyInGame() throws Exception {
        StandIn.leave();
        // Out of game, F8 prints no diagnostics.
        assertFalse(StandIn.run("key f8", "tick 2").contains("IMTRUST DIAG"));
        // The join output is kept together with the F8 output so that a failing assertion shows
        // both.
        String diag = StandIn.joinWithSession() + StandIn.run("key f8", "tick 2");
        assertTrue(diag.contains("IMTRUST DIAG active=true, sendable=true, probes=1, signals=1, accepted=1, lastError=нет"), diag);
    }

    @Test
    void serverWithoutBridgeGetsNoProbeAndCountsNone() throws Exception {
        StandIn.leave();
        // 70 ticks pass before F8 is pressed, which is 3.5 seconds at 20 client ticks a second.
        String out = StandIn.run("join nobridge", "tick 70", "key f8", "tick 2");
        assertFalse(out.contains("Sent ImTrust activation probe"), out);
        assertTrue(out.contains("Server has not advertised the ImTrust bridge channel yet; activation probe not sent."), out);
        assertTrue(out.contains("IMTRUST DIAG active=false, sendable=false, probes=0, signals=0"), out);
    }
}

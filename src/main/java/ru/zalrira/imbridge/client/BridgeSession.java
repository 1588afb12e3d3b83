/*
 * Holds one process-wide slot for the verified TrustedSignal, where a non-null value means a
 * session is active. ImBridgeClient fills it after verification and clears it on join, disconnect
 * or reprobe.
 */
package ru.zalrira.imbridge.client;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import ru.zalrira.imbridge.client.security.TrustedSignal;

/** Holds the active capability granted by the current server. */
public final class BridgeSession {
    private static final BridgeSession INSTANCE = new BridgeSession();

    private final AtomicReference<TrustedSignal> signal = new AtomicReference<>();

    private BridgeSession() {}

    public static BridgeSession get() {
        return INSTANCE;
    }

    public boolean isActive() {
        return signal.get() != null;
    }

    public Optional<TrustedSignal> signal() {
        return Optional.ofNullable(signal.get());
    }

    /**
     * Replaces any current signal without a check, and passing null has the same effect as reset.
     */
    public void activate(TrustedSignal trustedSignal) {
        this.signal.set(trustedSignal);
    }

    public void reset() {
        signal.set(null);
    }
}

package ru.zalrira.imbridge.client.net;

import java.util.function.LongConsumer;

/** Delivery gate: every enqueued task is bound to the epoch and packet sequence it was created for. */
public final class SessionGate {
    private long epoch = 1L, sequence;

    public synchronized long epoch() { return epoch; }
    /**
     * The sequence restarts with every new epoch, so the first dispatch after a rotation gets 1.
     */
    public synchronized long rotate() { sequence = 0L; return ++epoch; }
    public synchronized boolean current(long token) { return token == epoch; }

    /** Assigns the next sequence number at dispatch time, only while the given epoch is still current. */
    public synchronized boolean dispatch(long token, LongConsumer send) {
        if (token != epoch) return false;
        // send runs under the lock, so sequence numbers reach it in increasing order.
        send.accept(++sequence);
        return true;
    }
}

// Stand-in for Minecraft's RegistryByteBuf (intermediary class_9129), not the game's code: a buffer that is
// either read from received bytes or written to be sent.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class class_9129 {
    private final ByteBuffer received;
    /**
     * Writes go to a separate store that is never readable back, unlike the game's single Netty
     * buffer.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    public class_9129(byte[] received) {
        this.received = ByteBuffer.wrap(received);
    }

    public class_9129() {
        this(new byte[0]);
    }

    public int readableBytes() {
        return received.remaining();
    }

    public class_9129 method_52979(byte[] target) {
        received.get(target);
        return this;
    }

    public class_9129 method_52983(byte[] source) {
        written.writeBytes(source);
        return this;
    }

    /** The stand-in's own: the bytes written so far. */
    public byte[] toByteArray() {
        return written.toByteArray();
    }
}

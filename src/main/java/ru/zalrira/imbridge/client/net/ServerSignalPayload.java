/*
 * Holds opaque bytes under the identifier made from "imbridge" and "server", with the same
 * unprefixed, all-readable-bytes codec and 24 KiB bound as the other two payload records.
 */
package ru.zalrira.imbridge.client.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ServerSignalPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<ServerSignalPayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("imbridge", "server"));
    public static final class_9139<class_9129, ServerSignalPayload> CODEC =
        new class_9139<class_9129, ServerSignalPayload>() {
            @Override
            public ServerSignalPayload decode(class_9129 buf) {
                int length = buf.readableBytes();
                // A buffer over 24 KiB throws IllegalArgumentException when decoded. An encode
                // over the same bound throws the same exception and writes nothing.
                if (length < 0 || length > 24 * 1024) {
                    throw new IllegalArgumentException("ImBridge payload is too large");
                }
                byte[] data = new byte[length];
                buf.method_52979(data);
                return new ServerSignalPayload(data);
            }

            @Override
            public void encode(class_9129 buf, ServerSignalPayload value) {
                if (value.data.length > 24 * 1024) {
                    throw new IllegalArgumentException("ImBridge payload is too large");
                }
                // Written without a length, so a decoder takes all remaining bytes as the payload.
                buf.method_52983(value.data);
            }
        };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}

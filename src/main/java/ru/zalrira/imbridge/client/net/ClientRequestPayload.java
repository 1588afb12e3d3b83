/*
 * Wraps the raw UTF-8 JSON envelope that BridgeRpcClient builds, under the identifier made from
 * "imbridge" and "client". Its codec writes the bytes with no length prefix, and decoding takes
 * every readable byte left in the buffer.
 */
package ru.zalrira.imbridge.client.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ClientRequestPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<ClientRequestPayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("imbridge", "client"));
    public static final class_9139<class_9129, ClientRequestPayload> CODEC =
        new class_9139<class_9129, ClientRequestPayload>() {
            @Override
            public ClientRequestPayload decode(class_9129 buf) {
                int length = buf.readableBytes();
                // 24 * 1024 equals BridgeRpcClient.MAX_BYTES. A larger buffer throws
                // IllegalArgumentException instead of being cut short.
                if (length < 0 || length > 24 * 1024) {
                    throw new IllegalArgumentException("ImBridge request is too large");
                }
                byte[] data = new byte[length];
                buf.method_52979(data);
                return new ClientRequestPayload(data);
            }

            @Override
            public void encode(class_9129 buf, ClientRequestPayload value) {
                if (value.data.length > 24 * 1024) {
                    throw new IllegalArgumentException("ImBridge request is too large");
                }
                // No length field is written, so on decode the size is whatever remains in the
                // buffer.
                buf.method_52983(value.data);
            }
        };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}

/*
 * Holds opaque data bytes under the identifier made from "imbridge" and "data". The codec copies
 * the bytes unchanged, with no length prefix, and decoding reads every readable byte.
 */
package ru.zalrira.imbridge.client.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ServerDataPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<ServerDataPayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("imbridge", "data"));
    public static final class_9139<class_9129, ServerDataPayload> CODEC =
        new class_9139<class_9129, ServerDataPayload>() {
            @Override
            public ServerDataPayload decode(class_9129 buf) {
                int length = buf.readableBytes();
                // The same 24 KiB bound that BridgeRpcClient.receive applies. A bigger buffer
                // throws IllegalArgumentException instead of being cut short.
                if (length < 0 || length > 24 * 1024) {
                    throw new IllegalArgumentException("ImBridge response is too large");
                }
                byte[] data = new byte[length];
                buf.method_52979(data);
                return new ServerDataPayload(data);
            }

            @Override
            public void encode(class_9129 buf, ServerDataPayload value) {
                if (value.data.length > 24 * 1024) {
                    throw new IllegalArgumentException("ImBridge response is too large");
                }
                // Raw bytes only, so the reader has to rely on the buffer's end to know the size.
                buf.method_52983(value.data);
            }
        };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}

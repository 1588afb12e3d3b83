// Stand-in for Fabric API's ClientPlayNetworking, not Fabric's code. Payloads are encoded and decoded through
// the codecs registered in PayloadTypeRegistry; received payloads reach their receiver on the client thread.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playS2C().codec(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for S2C");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True only while in game on a server that advertised this payload's channel. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        class_634 connection = class_310.method_1551().method_1562();
        return connection != null && connection.channels().contains(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_2960 channel = payload.method_56479().id();
        var codec = (class_9139<class_9129, class_8710>) PayloadTypeRegistry.playC2S().codec(channel);
        if (codec == null) throw new IllegalArgumentException("Payload type " + channel + " is not registered for C2S");
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        connection.send(channel, buf.toByteArray());
    }

    /** The stand-in's own: bytes the server sent on a channel, decoded here and handled on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(class_2960 channel, byte[] bytes) {
        var codec = (class_9139<class_9129, class_8710>) PayloadTypeRegistry.playS2C().codec(channel);
        var handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        if (codec == null || handler == null) return;
        class_8710 payload = codec.decode(new class_9129(bytes));
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            if (client.method_1562() != null) handler.receive(payload, () -> client);
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}

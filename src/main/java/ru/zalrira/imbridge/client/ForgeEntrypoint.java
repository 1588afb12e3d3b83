/*
 * On the client only, creates and initializes one bridge client, then builds a play-phase payload
 * channel and wires Forge events to it. Incoming signal payloads go to that client's
 * receiveSignal, and incoming data payloads go to the shared BridgeRpcClient. Key mappings,
 * post-tick updates, login and logout are forwarded to the same client instance.
 */
package ru.zalrira.imbridge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkProtocol;
import net.minecraftforge.network.payload.PayloadFlow;

import ru.zalrira.imbridge.client.net.BridgeRpcClient;
import ru.zalrira.imbridge.client.net.ClientRequestPayload;
import ru.zalrira.imbridge.client.net.ServerDataPayload;
import ru.zalrira.imbridge.client.net.ServerSignalPayload;

/**
 * Client-only Forge entrypoint: registers the bridge payload channel, the key mappings
 * and the client tick / login / logout listeners.
 */
@Mod("imtrust")
public final class ForgeEntrypoint {
    /**
     * Assigned only by the constructor on the client side, so it stays null on a dedicated server
     * or before the mod is constructed.
     */
    public static Channel<CustomPacketPayload> CHANNEL;

    public ForgeEntrypoint(FMLJavaModLoadingContext context) {
        // On a server distribution nothing is registered at all, so no channel, keys or listeners
        // exist there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // This single instance is captured by every handler and listener below, so they all share
        // its state.
        ImBridgeClient client = new ImBridgeClient();
        client.initialize();
        // Each handler marks its packet handled after dispatch. The serverbound request type is
        // registered so it can be encoded and sent, and its receive handler does nothing else.
        CHANNEL = ChannelBuilder.named("imbridge:transport")
                .optional()                // server without the bridge channel is still joinable
                .payloadChannel()
                .protocol(NetworkProtocol.PLAY)
                .flow(PacketFlow.CLIENTBOUND)
                    .add(ServerSignalPayload.TYPE, ServerSignalPayload.CODEC,
                            (p, c) -> { client.receiveSignal(p.data()); c.setPacketHandled(true); })
                    .add(ru.zalrira.imbridge.client.net.ServerDataPayload.TYPE, ru.zalrira.imbridge.client.net.ServerDataPayload.CODEC,
                            (p, c) -> { ru.zalrira.imbridge.client.net.BridgeRpcClient.get().receive(p.data()); c.setPacketHandled(true); })
                .flow(PacketFlow.SERVERBOUND)
                    .add(ru.zalrira.imbridge.client.net.ClientRequestPayload.TYPE, ru.zalrira.imbridge.client.net.ClientRequestPayload.CODEC,
                            (p, c) -> c.setPacketHandled(true))
                .build();
        RegisterKeyMappingsEvent.getBus(context.getModBusGroup()).addListener(e -> {
            e.register(client.docsKey());
            e.register(client.diagnosticsKey());
        });
        // The Post variant runs after each client tick completes, passing the Minecraft singleton
        // to the client.
        TickEvent.ClientTickEvent.Post.BUS.addListener(e -> client.tick(Minecraft.getInstance()));
        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(e -> client.joined());
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(e -> client.disconnected());
    }
}

/*
 * Client-only NeoForge entry point that wires one ImBridgeClient into the game. The constructor
 * initializes the client, then adds mod-bus listeners for key mappings and network payloads, plus
 * game-bus listeners that forward each tick, login and logout to the client. Payload types are
 * declared in one event and their client-side handlers are attached in a later one.
 */
package ru.zalrira.imbridge.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ru.zalrira.imbridge.client.net.BridgeRpcClient;
import ru.zalrira.imbridge.client.net.ClientRequestPayload;
import ru.zalrira.imbridge.client.net.ServerDataPayload;
import ru.zalrira.imbridge.client.net.ServerSignalPayload;

@Mod(value = "imtrust", dist = Dist.CLIENT)
public final class NeoForgeEntrypoint
{
    /**
     * The single instance that every listener below forwards to, so all of them share its state.
     */
    private final ImBridgeClient client = new ImBridgeClient();

    public NeoForgeEntrypoint(IEventBus bus)
    {
        client.initialize();
        bus.addListener(this::keys);
        bus.addListener(this::payloads);
        bus.addListener(this::handlers);
        // Post fires after each client tick has run; the client always receives the Minecraft
        // singleton.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> client.tick(Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> client.joined());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> client.disconnected());
    }

    private void keys(RegisterKeyMappingsEvent event)
    {
        event.register(client.docsKey());
        event.register(client.diagnosticsKey());
    }

    private void payloads(RegisterPayloadHandlersEvent event)
    {
        // Registered under version "2"; optional() keeps a connection working when the other side
        // lacks these payloads.
        PayloadRegistrar r = event.registrar("2").optional();
        // Clientbound types are declared here without handlers; handlers() attaches them.
        r.playToClient(ServerSignalPayload.TYPE, ServerSignalPayload.CODEC);
        r.playToClient(ServerDataPayload.TYPE, ServerDataPayload.CODEC);
        // Serverbound requests are only sent from this side, so the required handler does nothing.
        r.playToServer(ClientRequestPayload.TYPE, ClientRequestPayload.CODEC,
                (ClientRequestPayload payload, IPayloadContext context) -> { });
    }

    private void handlers(RegisterClientPayloadHandlersEvent event)
    {
        // Signal bytes go to the client itself; data bytes go to the shared BridgeRpcClient.
        event.register(ServerSignalPayload.TYPE,
                (ServerSignalPayload payload, IPayloadContext context) -> client.receiveSignal(payload.data()));
        event.register(ServerDataPayload.TYPE,
                (ServerDataPayload payload, IPayloadContext context) -> BridgeRpcClient.get().receive(payload.data()));
    }
}

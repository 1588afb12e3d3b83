/*
 * Connects the loader-neutral ImBridgeClient to Fabric when the client starts. It registers the
 * three payload codecs and routes incoming signal and data payloads to their handlers. It also
 * forwards join and disconnect events, registers both key bindings and calls tick at the end of
 * every client tick.
 */
package ru.zalrira.imbridge.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import ru.zalrira.imbridge.client.net.BridgeRpcClient;
import ru.zalrira.imbridge.client.net.ClientRequestPayload;
import ru.zalrira.imbridge.client.net.ServerDataPayload;
import ru.zalrira.imbridge.client.net.ServerSignalPayload;

/** Fabric client adapter. */
public final class FabricEntrypoint implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ImBridgeClient client = new ImBridgeClient();
        client.initialize();
        // Two payload types travel server to client, and ClientRequestPayload, which carries the
        // activation probe, travels client to server.
        PayloadTypeRegistry.playS2C().register(ServerSignalPayload.TYPE, ServerSignalPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ServerDataPayload.TYPE, ServerDataPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClientRequestPayload.TYPE, ClientRequestPayload.CODEC);
        // Signal payloads go to the activation handshake, while data payloads go straight to the
        // RPC client without passing through ImBridgeClient.
        ClientPlayNetworking.registerGlobalReceiver(ServerSignalPayload.TYPE, (p, c) -> client.receiveSignal(p.data()));
        ClientPlayNetworking.registerGlobalReceiver(ServerDataPayload.TYPE, (p, c) -> BridgeRpcClient.get().receive(p.data()));
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> client.joined());
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> client.disconnected());
        KeyBindingHelper.registerKeyBinding(client.docsKey());
        KeyBindingHelper.registerKeyBinding(client.diagnosticsKey());
        ClientTickEvents.END_CLIENT_TICK.register(client::tick);
    }
}

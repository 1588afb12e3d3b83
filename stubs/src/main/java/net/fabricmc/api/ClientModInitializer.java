// Stand-in for Fabric Loader's ClientModInitializer, not Fabric's code: a mod's client entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}

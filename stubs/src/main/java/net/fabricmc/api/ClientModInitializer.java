// Stand-in for Fabric Loader's ClientModInitializer: only what TinyMeMod uses.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

// Stand-in for the Fabric loader (net.fabricmc:fabric-loader, not served here): only the members RenleDexChat and the stand-in host call.
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}

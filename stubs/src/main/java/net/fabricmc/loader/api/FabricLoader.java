// Stand-in for the Fabric loader (net.fabricmc:fabric-loader, not served here): only the members RenleDexChat and the stand-in host call.
package net.fabricmc.loader.api;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

@FunctionalInterface
public interface FabricLoader {
    /** The loader of this server, set by the host before it loads mods. */
    AtomicReference<FabricLoader> INSTANCE = new AtomicReference<>();

    static FabricLoader getInstance() {
        return INSTANCE.get();
    }

    Optional<ModContainer> getModContainer(String id);
}

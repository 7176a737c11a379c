// Stand-in for the Fabric loader (net.fabricmc:fabric-loader, not served here): only the members RenleDexChat and the stand-in host call.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

@FunctionalInterface
public interface ModContainer {
    ModMetadata getMetadata();
}

// Stand-in for the Fabric loader (net.fabricmc:fabric-loader, not served here): only the members RenleDexChat and the stand-in host call.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

@FunctionalInterface
public interface ModMetadata {
    Version getVersion();
}

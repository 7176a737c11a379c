// Stand-in for the Fabric loader (net.fabricmc:fabric-loader, not served here): only the members RenleDexChat and the stand-in host call.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    String getFriendlyString();
}

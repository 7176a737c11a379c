// Stand-in for Minecraft (not served here), under the intermediary names the mod calls: only the members RenleDexChat and the stand-in host call.
package net.minecraft;

/** CommandRegistryAccess. */
public interface class_7157 {
}

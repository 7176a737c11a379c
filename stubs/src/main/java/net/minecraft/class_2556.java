// Stand-in for Minecraft (not served here), under the intermediary names the mod calls: only the members RenleDexChat and the stand-in host call.
package net.minecraft;

/** MessageType. */
public final class class_2556 {
    private class_2556() {
    }

    /** MessageType.Parameters. */
    public static final class class_7602 {
    }
}

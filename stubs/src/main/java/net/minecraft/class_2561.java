// Stand-in for Minecraft (not served here), under the intermediary names the mod calls: only the members RenleDexChat and the stand-in host call.
package net.minecraft;

/** Text. */
@FunctionalInterface
public interface class_2561 {
    String getString();

    /** Text.literal. */
    static class_2561 method_43470(String text) {
        return () -> text;
    }
}

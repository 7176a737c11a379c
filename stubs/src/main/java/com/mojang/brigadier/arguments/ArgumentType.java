// Stand-in for Brigadier (com.mojang:brigadier, not served here): a small parser over the command tree, only the members RenleDexChat and the stand-in host call.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Returns where this argument ends when it starts at {@code start} of {@code input}, or -1 when it cannot. */
    int read(String input, int start);
}

// Stand-in for Brigadier (com.mojang:brigadier, not served here): a small parser over the command tree, only the members RenleDexChat and the stand-in host call.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal) {
        super(literal, null);
    }
}

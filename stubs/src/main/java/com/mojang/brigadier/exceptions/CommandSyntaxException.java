// Stand-in for Brigadier (com.mojang:brigadier, not served here): a small parser over the command tree, only the members RenleDexChat and the stand-in host call.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}

// Stand-in for Brigadier (com.mojang:brigadier, not served here): a small parser over the command tree, only the members RenleDexChat and the stand-in host call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A literal node when {@code type} is null, else an argument node. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private CommandNode<S> redirect;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    public void setRedirect(CommandNode<S> redirect) {
        this.redirect = redirect;
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Literal children first, as Brigadier prefers a literal over an argument. */
    public Collection<CommandNode<S>> getChildren() {
        List<CommandNode<S>> ordered = new ArrayList<>(children.values());
        ordered.sort((left, right) -> Boolean.compare(right.isLiteral(), left.isLiteral()));
        return ordered;
    }

    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }

    /** Returns where this node ends when it starts at {@code start} of {@code input}, or -1 when it does not match there. */
    public int read(String input, int start) {
        if (type != null) {
            return type.read(input, start);
        }
        int end = start + name.length();
        boolean matches = input.startsWith(name, start) && (end == input.length() || input.charAt(end) == ' ');
        return matches ? end : -1;
    }
}

// Stand-in for Brigadier (com.mojang:brigadier, not served here): a small parser over the command tree, only the members RenleDexChat and the stand-in host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) {
            node = node.getChild(name);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /** Parses the whole input over the tree and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(root, input, 0, arguments);
        if (command == null) {
            // Every failure gives this one message; Brigadier's exception also carries the input
            // and the cursor where parsing stopped.
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parse(CommandNode<S> parent, String input, int start, Map<String, Object> arguments) {
        // The first child that leads to a command wins; Brigadier instead parses every relevant
        // child and keeps the best result.
        for (CommandNode<S> child : parent.getChildren()) {
            int end = child.read(input, start);
            if (end < 0) {
                continue;
            }
            Map<String, Object> childArguments = new HashMap<>(arguments);
            if (!child.isLiteral()) {
                childArguments.put(child.getName(), input.substring(start, end));
            }
            Command<S> command = null;
            if (end == input.length()) {
                command = child.getCommand();
            } else if (input.charAt(end) == ' ') {
                CommandNode<S> next = child.getRedirect() == null ? child : child.getRedirect();
                command = parse(next, input, end + 1, childArguments);
            }
            if (command != null) {
                arguments.putAll(childArguments);
                return command;
            }
        }
        return null;
    }
}

// Stand-in for Mojang's brigadier CommandNode: only what Servus calls.
// A literal (argument type null) or an argument node.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
        } else {
            node.getChildren().forEach(existing::addChild);
            // A re-registered node with a command replaces the existing one and takes its type and
            // requirement too; Brigadier only copies the command onto the existing node.
            if (node.command != null) children.put(node.name, merged(existing, node));
        }
    }

    private static <S> CommandNode<S> merged(CommandNode<S> old, CommandNode<S> next) {
        CommandNode<S> node = new CommandNode<>(next.name, next.type, next.command, next.requirement);
        old.getChildren().forEach(node::addChild);
        return node;
    }
}

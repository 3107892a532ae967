package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Mojang's brigadier {@code CommandNode}: a literal word or an argument, its children, requirement and command. */
public class CommandNode<S> {
    private final String name;
    @Nullable
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    @Nullable
    private final Command<S> command;

    public CommandNode(String name, @Nullable ArgumentType<?> type, Predicate<S> requirement, @Nullable Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() { return name; }

    /** The argument type, or null for a literal. */
    @Nullable
    public ArgumentType<?> getType() { return type; }

    @Nullable
    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    @Nullable
    public CommandNode<S> getChild(String childName) { return children.get(childName); }

    /** Adds a child; a child of the same name is merged into, as in brigadier. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing != null && existing.type == node.type) {
            node.children.values().forEach(existing::addChild);
        } else {
            children.put(node.name, node);
        }
    }
}

/*
 * Builds a plain node with no redirect or fork, unlike brigadier's LiteralCommandNode.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

/** Stand-in for Mojang's brigadier {@code LiteralArgumentBuilder}: a node matching one word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public CommandNode<S> build() { return withChildren(new CommandNode<>(literal, null, getRequirement(), getCommand())); }
}

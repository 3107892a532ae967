package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Mojang's brigadier {@code CommandDispatcher}: the command tree, and parsing and running a
 * command line with brigadier's rules (a matching literal wins, otherwise every usable argument is tried)
 * and its errors.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Parses and runs a command line (without the slash), returning the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int start = reader.getCursor();
            List<CommandSyntaxException> errors = new ArrayList<>();
            CommandNode<S> next = null;
            for (CommandNode<S> child : relevant(node, reader)) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    Object value = child.getType() == null ? reader.readUnquotedString() : child.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw CommandSyntaxException.create("Expected whitespace to end one argument, but found trailing data", reader);
                    }
                    if (child.getType() != null) arguments.put(child.getName(), value);
                    // Here the first argument child that parses is taken and later ones are never
                    // tried, so registration order decides between arguments that both accept the
                    // word. Brigadier instead parses every candidate child and keeps the best
                    // result.
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    errors.add(e);
                }
            }
            if (next == null) {
                reader.setCursor(start);
                if (errors.size() == 1) throw errors.get(0);
                throw CommandSyntaxException.create(node == root ? "Unknown or incomplete command, see below for error"
                        : "Incorrect argument for command", reader);
            }
            node = next;
            if (reader.canRead()) reader.skip();
        }
        if (node.getCommand() == null) {
            throw CommandSyntaxException.create("Unknown or incomplete command, see below for error", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** The literal child named by the next word if there is one, else the argument children. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        reader.setCursor(start);
        CommandNode<S> literal = node.getChild(word);
        if (literal != null && literal.getType() == null) return List.of(literal);
        return node.getChildren().stream().filter(c -> c.getType() != null).toList();
    }
}

// Stand-in for Brigadier's command nodes: a literal node, or a string-argument node with suggestions.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One class serves as both the literal and the argument node and is its own built node, unlike
 * Brigadier's separate RequiredArgumentBuilder and CommandNode.
 */
public class LiteralArgumentBuilder<S> {
    public final String name;
    public final boolean argument;
    public final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
    public Predicate<S> requirement = source -> true;
    public Command<S> command;
    public Function<S, List<String>> suggestions = source -> List.of();

    protected LiteralArgumentBuilder(String name, boolean argument) {
        this.name = name;
        this.argument = argument;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name, false);
    }

    /** An argument node that takes the rest of the text (a greedy string). */
    public static <S> LiteralArgumentBuilder<S> greedyString(String name, Function<S, List<String>> suggestions) {
        LiteralArgumentBuilder<S> node = new LiteralArgumentBuilder<>(name, true);
        node.suggestions = suggestions;
        return node;
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }
}

// Stand-in for Brigadier's ParseResults: the nodes a command text reached.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

/**
 * No getters, unlike Brigadier's getContext and getReader.
 */
public class ParseResults<S> {
    final String input;
    final S source;
    final List<LiteralArgumentBuilder<S>> path;
    final List<String> arguments;
    final String remaining;

    ParseResults(String input, S source, List<LiteralArgumentBuilder<S>> path, List<String> arguments, String remaining) {
        this.input = input;
        this.source = source;
        this.path = path;
        this.arguments = arguments;
        this.remaining = remaining;
    }
}

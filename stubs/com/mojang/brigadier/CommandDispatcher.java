// Stand-in for Brigadier's CommandDispatcher: literal and greedy string-argument nodes, parse, execute, suggestions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    /**
     * The root is a literal node with an empty name, where Brigadier uses a RootCommandNode.
     */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public ParseResults<S> parse(String input, S source) {
        return parse(new StringReader(input), source);
    }

    /** Follows literal words, then lets an argument node take the rest of the text. */
    public ParseResults<S> parse(StringReader reader, S source) {
        List<LiteralArgumentBuilder<S>> path = new ArrayList<>();
        List<String> arguments = new ArrayList<>();
        LiteralArgumentBuilder<S> node = root;
        String rest = reader.getRemaining();
        while (!rest.isEmpty()) {
            LiteralArgumentBuilder<S> next = null;
            String word = rest.split(" ", 2)[0];
            for (LiteralArgumentBuilder<S> child : node.children) {
                if (!child.requirement.test(source)) continue;
                if (!child.argument && child.name.equals(word)) {
                    next = child;
                    break;
                }
                if (child.argument && next == null) next = child;
            }
            if (next == null) break;
            path.add(next);
            node = next;
            if (next.argument) {
                arguments.add(rest);
                rest = "";
            } else {
                arguments.add(word);
                rest = rest.length() > word.length() ? rest.substring(word.length() + 1) : "";
            }
        }
        return new ParseResults<>(reader.getRemaining(), source, path, arguments, rest);
    }

    public int execute(String input, S source) {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) {
        // Bad input throws an unchecked IllegalArgumentException here, while Brigadier's execute
        // throws the checked CommandSyntaxException.
        if (!parse.remaining.isEmpty() || parse.path.isEmpty()) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + parse.input);
        }
        LiteralArgumentBuilder<S> last = parse.path.get(parse.path.size() - 1);
        if (last.command == null) {
            throw new IllegalArgumentException("Incomplete command: " + parse.input);
        }
        Map<String, String> arguments = new HashMap<>();
        for (int i = 0; i < parse.path.size(); i++) {
            // Literal words are stored too, keyed by node name, while Brigadier's context holds
            // only argument values.
            arguments.put(parse.path.get(i).name, parse.arguments.get(i));
        }
        return last.command.run(new CommandContext<>(parse.source, arguments));
    }

    /** Suggests for the word being typed at the end of the text: child literals, or an argument's provider. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        // The cursor argument is ignored and only the last word of the text is completed, while
        // Brigadier completes at the given cursor.
        String input = parse.input;
        int lastSpace = input.lastIndexOf(' ');
        String typed = input.substring(lastSpace + 1);
        LiteralArgumentBuilder<S> node = root;
        List<LiteralArgumentBuilder<S>> path = new ArrayList<>(parse.path);
        String partial = typed;
        if (!path.isEmpty() && path.get(path.size() - 1).argument) {
            partial = parse.arguments.get(path.size() - 1);
            path.remove(path.size() - 1);
        } else if (!path.isEmpty() && !input.endsWith(" ")) {
            path.remove(path.size() - 1);
        }
        if (!path.isEmpty()) node = path.get(path.size() - 1);
        List<Suggestion> result = new ArrayList<>();
        for (LiteralArgumentBuilder<S> child : node.children) {
            if (!child.requirement.test(parse.source)) continue;
            List<String> options = child.argument ? child.suggestions.apply(parse.source) : List.of(child.name);
            for (String option : options) {
                if (option.toLowerCase(Locale.ROOT).startsWith(partial.toLowerCase(Locale.ROOT))) {
                    result.add(new Suggestion(option));
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(result));
    }
}

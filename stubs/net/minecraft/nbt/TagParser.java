// Stand-in for Minecraft's TagParser: reads SNBT (the inverse of Tag's toString) into a Tag.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.math.BigDecimal;

public final class TagParser {
    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    /** The whole text must be one compound. */
    public static Tag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        try {
            parser.skipSpace();
            if (parser.peek() != '{') throw parser.error("Expected a compound");
            JsonElement value = parser.value();
            parser.skipSpace();
            if (parser.cursor != text.length()) throw parser.error("Trailing data");
            return new Tag(value);
        } catch (IllegalArgumentException syntax) {
            throw new CommandSyntaxException(syntax.getMessage());
        }
    }

    private JsonElement value() {
        skipSpace();
        char c = peek();
        if (c == '{') {
            cursor++;
            JsonObject object = new JsonObject();
            skipSpace();
            if (peek() == '}') {
                cursor++;
                return object;
            }
            do {
                skipSpace();
                String key = peek() == '"' || peek() == '\'' ? quoted() : word();
                skipSpace();
                expect(':');
                object.add(key, value());
                skipSpace();
            } while (consume(','));
            expect('}');
            return object;
        }
        if (c == '[') {
            cursor++;
            // A typed-array prefix such as B; is skipped, so the result is a plain list, unlike
            // the game's byte, int or long array tags.
            if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';') cursor += 2;
            JsonArray array = new JsonArray();
            skipSpace();
            if (consume(']')) return array;
            do {
                array.add(value());
                skipSpace();
            } while (consume(','));
            expect(']');
            return array;
        }
        if (c == '"' || c == '\'') return new JsonPrimitive(quoted());
        String word = word();
        // Booleans stay booleans here; the game stores them as bytes 1 and 0.
        if (word.equals("true") || word.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(word));
        // The type suffix is dropped and the number kept as a decimal, so 1b and 1L both read as
        // 1; the game keeps byte and long distinct.
        String number = word.matches("-?[0-9.]+[bBsSlLfFdD]") ? word.substring(0, word.length() - 1) : word;
        try {
            return new JsonPrimitive(new BigDecimal(number));
        } catch (NumberFormatException notNumber) {
            return new JsonPrimitive(word);
        }
    }

    private String quoted() {
        char quote = text.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (cursor < text.length() && text.charAt(cursor) != quote) {
            char c = text.charAt(cursor++);
            out.append(c == '\\' && cursor < text.length() ? text.charAt(cursor++) : c);
        }
        expect(quote);
        return out.toString();
    }

    private String word() {
        int start = cursor;
        while (cursor < text.length() && "{}[],:\"' ".indexOf(text.charAt(cursor)) < 0) cursor++;
        if (start == cursor) throw error("Expected a value");
        return text.substring(start, cursor);
    }

    private char peek() {
        if (cursor >= text.length()) throw error("Unexpected end");
        return text.charAt(cursor);
    }

    private boolean consume(char c) {
        if (cursor < text.length() && text.charAt(cursor) == c) {
            cursor++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!consume(c)) throw error("Expected '" + c + "'");
    }

    private void skipSpace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + cursor + " in SNBT");
    }
}

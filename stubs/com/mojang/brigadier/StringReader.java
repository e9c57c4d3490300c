// Stand-in for Brigadier's StringReader: a cursor over command text.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** An unquoted word, or a quoted string with backslash escapes. */
    public String readString() {
        if (cursor >= string.length()) return "";
        char quote = string.charAt(cursor);
        if (!isQuotedStringStart(quote)) {
            // Any non-space character counts here, while Brigadier accepts only letters, digits
            // and _-.+ in an unquoted word.
            int start = cursor;
            while (cursor < string.length() && string.charAt(cursor) != ' ') cursor++;
            return string.substring(start, cursor);
        }
        StringBuilder result = new StringBuilder();
        for (cursor++; cursor < string.length(); cursor++) {
            char c = string.charAt(cursor);
            if (c == '\\' && cursor + 1 < string.length()) {
                result.append(string.charAt(++cursor));
            } else if (c == quote) {
                cursor++;
                return result.toString();
            } else {
                result.append(c);
            }
        }
        // Brigadier throws a CommandSyntaxException here.
        throw new IllegalArgumentException("Unclosed quoted string");
    }
}

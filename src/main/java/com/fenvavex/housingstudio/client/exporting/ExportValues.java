/*
 * Decides whether an action property's text is exported as a JSON number or a string, based on a
 * normalized form of the property name.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class ExportValues {
    /**
     * Matches an optional minus sign, then either plain digits or comma-grouped thousands, then an
     * optional decimal part, e.g. 12, -1,000 or 3.5, but not 1,00 or .5.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(\\d+|\\d{1,3}(,\\d{3})+)(\\.\\d+)?");
    private static final Set<String> NUMBER_PROPERTIES = Set.of(
            "tickstowait", "health", "maxhealth", "level", "levels", "duration",
            "despawndurationticks", "pickupdelayticks", "fadein", "stay", "fadeout",
            "volume", "pitch", "launchstrength",
            // Stat operands.
            "value", "comparevalue", "fallbackvalue", "xdirection", "ydirection", "zdirection"
    );
    private static final Set<String> STAT_VALUE_PROPERTIES = Set.of(
            "value", "comparevalue", "fallbackvalue", "xdirection", "ydirection", "zdirection"
    );

    private ExportValues() {
    }

    // Stat values lose one outer quote pair unless the quoted text is a number. Number-only
    // properties whose text is a number are written as JSON numbers.
    static JsonPrimitive toJson(String property, String value) {
        // Lowercasing and dropping non-alphanumerics turns "Ticks To Wait" into tickstowait.
        String key = property.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String text = value;

        if (STAT_VALUE_PROPERTIES.contains(key)) {
            text = withoutQuotes(text);
        }

        if (NUMBER_PROPERTIES.contains(key) && isNumber(text)) {
            // For example, value "1,000" becomes plain "1000", whose stripped plain form is
            // "1000", so it is exact and written as the number 1000; value "007" strips to "7", so
            // it stays the string "007", while health "5.0" is written as the number 5.0.
            String plain = text.replace(",", "");
            BigDecimal number = new BigDecimal(plain);
            boolean exact = number.stripTrailingZeros().toPlainString().equals(plain);

            // Stat values whose text differs from the number's plain form stay strings.
            return (!exact && STAT_VALUE_PROPERTIES.contains(key))
                    ? new JsonPrimitive(plain)
                    : new JsonPrimitive(number);
        }

        return new JsonPrimitive(text);
    }

    static String withoutQuotes(String value) {
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            String inner = value.substring(1, value.length() - 1);
            // For example, "\"7\"" keeps its quotes, and "\"abc\"" becomes abc.
            return isNumber(inner) ? value : inner;
        }
        return value;
    }

    static boolean isNumber(String value) {
        return NUMBER.matcher(value).matches();
    }
}

/*
 * Reads item text from two sources: the full tooltip as the client renders it, with the name
 * first, and the stack's lore component. Plain lines are parsed into key: value properties, where
 * a bare label takes the next line as its value. A styled variant keeps the formatting of each
 * value. A "Current Value:" block can be returned as plain text or converted to ampersand
 * formatting codes. Property lookups ignore key case and return the first match.
 */
package com.fenvavex.housingstudio.client.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;

/** Text-component-aware helpers for item tooltips and lore. */
public final class ItemTextUtils {

    /** A contiguous run of tooltip text with the formatting applied to it. */
    public record StyledTextSegment(String text, String colorName, Integer rgb, boolean bold,
                                    boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {}

    /** One `key: value` line split into a plain property name and a styled value. */
    public record ParsedProperty(String key, String value, List<StyledTextSegment> valueSegments) {}

    private ItemTextUtils() {}

    public static List<Component> tooltipTexts(ItemStack stack) {
        return tooltipTexts(stack, false);
    }

    public static List<Component> tooltipTexts(ItemStack stack, boolean advancedTooltips) {
        if (stack.isEmpty()) return List.of();
        Minecraft client = Minecraft.getInstance();
        // Without a loaded level the empty context is used, so tooltips can still be built.
        Item.TooltipContext context = client.level == null
                ? Item.TooltipContext.EMPTY : Item.TooltipContext.of(client.level);
        return stack.getTooltipLines(context, client.player,
                advancedTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL);
    }

    public static List<String> tooltipLines(ItemStack stack) {
        return toPlainLines(tooltipTexts(stack));
    }

    /** Vanilla tooltips begin with the item/function name; removing it prevents misparsing it as a property. */
    public static List<String> tooltipDescriptionLines(ItemStack stack) {
        List<String> lines = tooltipLines(stack);
        // The single name line or an empty tooltip gives no lines; List.copyOf detaches the result
        // from the subList view.
        return lines.size() <= 1 ? List.of() : List.copyOf(lines.subList(1, lines.size()));
    }

    public static List<Component> loreTexts(ItemStack stack) {
        if (stack.isEmpty()) return List.of();
        ItemLore lore = stack.get(DataComponents.LORE);
        return lore == null ? List.of() : lore.styledLines();
    }

    public static List<String> loreLines(ItemStack stack) {
        return toPlainLines(loreTexts(stack));
    }

    public static List<StyledTextSegment> segments(Component text) {
        List<StyledTextSegment> segments = new ArrayList<>();
        // visit calls back once per text piece with the merged style. Empty pieces are skipped,
        // and returning empty keeps the visit going.
        text.visit((style, string) -> {
            if (!string.isEmpty()) segments.add(segment(string, style));
            return Optional.empty();
        }, Style.EMPTY);
        return List.copyOf(segments);
    }

    public static Map<String, String> tooltipProperties(ItemStack stack) {
        // The first tooltip line is dropped here so the name is not parsed as a property.
        return parseColonProperties(tooltipDescriptionLines(stack));
    }

    public static Map<String, String> loreProperties(ItemStack stack) {
        return parseColonProperties(loreLines(stack));
    }

    public static List<ParsedProperty> tooltipParsedProperties(ItemStack stack) {
        // Passes the whole tooltip and skips its first line in the parser, for the same reason.
        return parseColonPropertiesWithStyle(tooltipTexts(stack), true);
    }

    public static Optional<String> tooltipProperty(ItemStack stack, String key) {
        return propertyValue(tooltipProperties(stack), key);
    }

    public static Optional<String> tooltipCurrentValue(ItemStack stack) {
        return currentValueLines(tooltipTexts(stack)).map(ItemTextUtils::toHousingText);
    }

    public static Optional<String> tooltipCurrentValuePlain(ItemStack stack) {
        return currentValueLines(tooltipTexts(stack)).map(ItemTextUtils::joinPlain);
    }

    public static Optional<List<Component>> currentValueLines(List<Component> tooltip) {
        for (int index = 0; index < tooltip.size(); index++) {
            // The header is matched trimmed and ignoring case. Its value is the following lines up
            // to the first blank one, e.g. ["Current Value:", "Hi", "", "Click"] gives ["Hi"].
            if (!tooltip.get(index).getString().trim().equalsIgnoreCase("Current Value:")) continue;
            List<Component> value = new ArrayList<>();
            for (int next = index + 1; next < tooltip.size()
                    && !tooltip.get(next).getString().isBlank(); next++) {
                value.add(tooltip.get(next));
            }
            // When the header is directly followed by a blank line, that blank line alone becomes
            // the value; a header on the last line gives empty.
            if (value.isEmpty() && index + 1 < tooltip.size()) value.add(tooltip.get(index + 1));
            return value.isEmpty() ? Optional.empty() : Optional.of(List.copyOf(value));
        }
        return Optional.empty();
    }

    /**
     * Trims each line, skips empty ones and joins the rest with single spaces.
     */
    public static String joinPlain(List<Component> lines) {
        StringBuilder result = new StringBuilder();
        for (Component line : lines) {
            String plain = line.getString().trim();
            if (plain.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(plain);
        }
        return result.toString();
    }

    public static String toHousingText(Component text) {
        return toHousingText(List.of(text));
    }

    /**
     * Emits codes for each styled piece except the first piece of a later line whose style equals
     * the last piece emitted. For example, green bold "Hello" followed by a line with green bold
     * "World" gives "&a&lHello World". The single-element arrays hold state the lambda must
     * update.
     */
    public static String toHousingText(List<Component> lines) {
        StringBuilder result = new StringBuilder();
        final Style[] previous = {null};
        for (int index = 0; index < lines.size(); index++) {
            final boolean continuation = index > 0;
            final boolean[] first = {true};
            // A joining space is added only when the text so far does not end with one and the
            // next line does not start with one.
            if (continuation && !result.isEmpty() && result.charAt(result.length() - 1) != ' '
                    && !lines.get(index).getString().startsWith(" ")) result.append(' ');
            lines.get(index).visit((style, value) -> {
                if (value.isEmpty()) {
                    return Optional.empty();
                }
                boolean carriedOver = continuation && first[0] && style.equals(previous[0]);
                first[0] = false;
                if (!carriedOver) {
                    // Codes cannot remove a color, so switching to a different colorless style
                    // first emits &r, e.g. red "A" then plain "B" gives "&cA&rB".
                    if (previous[0] != null && style.getColor() == null && !style.equals(previous[0])) {
                        result.append("&r");
                    }
                    appendStyleCodes(result, style);
                }
                result.append(value);
                previous[0] = style;
                return Optional.empty();
            }, Style.EMPTY);
        }
        return result.toString();
    }

    private static void appendStyleCodes(StringBuilder result, Style style) {
        TextColor color = style.getColor();
        if (color != null) {
            // Only colors equal to a legacy formatting color get a code, taken from the character
            // after the section sign; custom RGB colors emit no color code.
            for (ChatFormatting formatting : ChatFormatting.values()) {
                if (color.equals(TextColor.fromLegacyFormat(formatting))) {
                    result.append('&').append(formatting.toString().charAt(1));
                    break;
                }
            }
        }
        if (style.isObfuscated()) result.append("&k");
        if (style.isBold()) result.append("&l");
        if (style.isStrikethrough()) result.append("&m");
        if (style.isUnderlined()) result.append("&n");
        if (style.isItalic()) result.append("&o");
    }

    public static Optional<String> loreProperty(ItemStack stack, String key) {
        return propertyValue(loreProperties(stack), key);
    }

    /**
     * Keys keep their case. A repeated key overwrites the earlier value but keeps its first
     * position. Example: ["Current:", "20 Ticks", "Mode: A"] gives {Current=20 Ticks, Mode=A}; the
     * borrowed "20 Ticks" line is then skipped because it has no colon.
     */
    public static Map<String, String> parseColonProperties(List<String> lines) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            int separator = line.indexOf(':');
            // Lines with no colon, or with the colon first, carry no key.
            if (separator <= 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            if (key.isEmpty()) {
                continue;
            }
            String value = line.substring(separator + 1).trim();
            if (value.isEmpty()) {
                // Null when the label is the last line, or when the next line is blank or is
                // itself a labelled property; the label is then dropped.
                value = continuationValue(lines, index);
                if (value == null) {
                    continue;
                }
            }
            properties.put(key, value);
        }
        return properties;
    }

    /**
     * A label without a value on its own line takes the following line as its value,
     * but only when that line is not itself another labelled property.
     */
    private static String continuationValue(List<String> lines, int labelIndex) {
        if (labelIndex + 1 >= lines.size()) {
            return null;
        }
        String next = lines.get(labelIndex + 1).trim();
        return next.isEmpty() || isOwnProperty(next) ? null : next;
    }

    private static boolean isOwnProperty(String line) {
        int separator = line.indexOf(':');
        // True for lines such as "Mode: A", but not for ": A" or lines without a colon.
        return separator > 0 && !line.substring(0, separator).trim().isEmpty();
    }

    /**
     * Returns a list in line order, so repeated keys are all kept. Example: "Mode: Fast" gives key
     * Mode, value Fast and the styled segments from character 5 on.
     */
    public static List<ParsedProperty> parseColonPropertiesWithStyle(List<Component> lines, boolean skipFirstLine) {
        List<ParsedProperty> properties = new ArrayList<>();
        for (int i = skipFirstLine ? 1 : 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            String plain = line.getString();
            int separator = plain.indexOf(':');
            if (separator <= 0) {
                continue;
            }
            String key = plain.substring(0, separator).trim();
            if (key.isEmpty()) {
                continue;
            }
            String value = plain.substring(separator + 1).trim();
            if (!value.isEmpty()) {
                // The offset is in the plain string; segmentsAfter maps it back onto the styled
                // pieces.
                properties.add(new ParsedProperty(key, value, segmentsAfter(line, separator + 1)));
                continue;
            }
            if (i + 1 >= lines.size()) {
                continue;
            }
            Component continuation = lines.get(i + 1);
            String continuationText = continuation.getString().trim();
            // A bare label borrows the next line, with all its segments, unless that line is blank
            // or labelled; the borrowed line is still examined on the next pass.
            if (!continuationText.isEmpty() && !isOwnProperty(continuationText)) {
                properties.add(new ParsedProperty(key, continuationText, segmentsAfter(continuation, 0)));
            }
        }
        return List.copyOf(properties);
    }

    public static String stripLocationRotationLabels(String value) {
        // Removes "yaw:" and "pitch:" labels ignoring case, with any spaces around the colon, and
        // keeps the numbers, e.g. "1 2 3 yaw: 90 pitch: 0" gives "1 2 3 90 0". Null stays null.
        return value == null ? null : value
                .replaceAll("(?i)\\byaw\\s*:\\s*", "")
                .replaceAll("(?i)\\bpitch\\s*:\\s*", "");
    }

    public static Optional<String> propertyValue(Map<String, String> properties, String key) {
        String lookup = key.toLowerCase(Locale.ROOT);
        // When keys differ only in case, the first in the map's order wins.
        return properties.entrySet().stream()
                .filter(entry -> entry.getKey().toLowerCase(Locale.ROOT).equals(lookup))
                .map(Map.Entry::getValue)
                .findFirst();
    }

    /**
     * The cursor counts plain characters before each segment; the segments concatenate to the
     * plain string because empty pieces were never added. Example: segments "Mode:" and " Fast"
     * with start 5: the first ends at 5 and is skipped, and the second yields "Fast". Blank
     * remainders are dropped and kept text is trimmed.
     */
    private static List<StyledTextSegment> segmentsAfter(Component text, int plainStartIndex) {
        List<StyledTextSegment> all = segments(text);
        List<StyledTextSegment> result = new ArrayList<>();
        int cursor = 0;
        for (StyledTextSegment segment : all) {
            int nextCursor = cursor + segment.text().length();
            if (nextCursor > plainStartIndex) {
                int from = Math.max(0, plainStartIndex - cursor);
                String valueText = segment.text().substring(from);
                if (!valueText.isBlank()) {
                    result.add(new StyledTextSegment(valueText.trim(), segment.colorName(), segment.rgb(),
                            segment.bold(), segment.italic(), segment.underlined(), segment.strikethrough(),
                            segment.obfuscated()));
                }
            }
            cursor = nextCursor;
        }
        return List.copyOf(result);
    }

    private static StyledTextSegment segment(String text, Style style) {
        TextColor color = style.getColor();
        // serialize gives a color's name for legacy colors and a hex form otherwise; rgb holds the
        // numeric value, and both are null when no color is set.
        return new StyledTextSegment(text, color == null ? null : color.serialize(),
                color == null ? null : color.getValue(),
                style.isBold(), style.isItalic(), style.isUnderlined(), style.isStrikethrough(), style.isObfuscated());
    }

    private static List<String> toPlainLines(List<Component> texts) {
        return texts.stream().map(Component::getString).toList();
    }
}

// Stand-in for Minecraft's Component: styled text with sibling parts.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** Visits this text then its siblings, each with its style over the parent's; stops at the first present result. */
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = consumer.accept(style, getContents());
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((style, part) -> {
            text.append(part);
            return Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(sibling -> copy.append(sibling.copy()));
        return copy;
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}

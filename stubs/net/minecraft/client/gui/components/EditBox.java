// Stand-in for Minecraft's EditBox: a text field that reports each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

public class EditBox {
    private final Consumer<String> responder;
    private String value = "";

    public EditBox(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        responder.accept(value);
    }

    public void moveCursorToEnd(boolean select) {
    }
}

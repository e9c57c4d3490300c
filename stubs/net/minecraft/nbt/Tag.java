// Stand-in for Minecraft's NBT Tag: data kept as a JSON tree; toString() is deterministic SNBT.
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.Map;
import java.util.regex.Pattern;

public class Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    final JsonElement data;

    Tag(JsonElement data) {
        this.data = data;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, data);
        return out.toString();
    }

    private static void write(StringBuilder out, JsonElement value) {
        if (value.isJsonObject()) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (!first) out.append(',');
                first = false;
                if (PLAIN_KEY.matcher(entry.getKey()).matches()) out.append(entry.getKey());
                else quote(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value.isJsonArray()) {
            out.append('[');
            for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                if (i > 0) out.append(',');
                write(out, value.getAsJsonArray().get(i));
            }
            out.append(']');
        } else if (value.isJsonNull()) {
            // JSON null, which real NBT lacks, prints as an empty compound.
            out.append("{}");
        } else {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isString()) quote(out, primitive.getAsString());
            else if (primitive.isBoolean()) out.append(primitive.getAsBoolean());
            else if (primitive.getAsDouble() == Math.rint(primitive.getAsDouble()) && Math.abs(primitive.getAsDouble()) < 1e15) {
                // Suffixes follow the value, unlike the game, where each tag keeps its type: 3.0
                // prints 3, 5000000000 prints 5000000000L.
                long number = primitive.getAsLong();
                out.append(number).append(number == (int) number ? "" : "L");
            } else out.append(primitive.getAsDouble()).append('d');
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"').append(text.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }

}

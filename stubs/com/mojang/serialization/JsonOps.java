// Stand-in for DataFixerUpper's JsonOps: the JSON format itself.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    @Override
    public JsonElement fromJson(JsonElement json) {
        return json;
    }

    @Override
    public JsonElement toJson(JsonElement value) {
        return value;
    }
}

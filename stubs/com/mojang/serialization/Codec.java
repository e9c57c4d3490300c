// Stand-in for DataFixerUpper's Codec: encodes to and decodes from any DynamicOps through JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/**
 * encodeJson and decodeJson exist only in this stub, while DataFixerUpper codecs encode to each
 * DynamicOps directly.
 */
public interface Codec<A> {
    JsonElement encodeJson(A value);

    A decodeJson(JsonElement json);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        try {
            return DataResult.success(ops.fromJson(encodeJson(input)));
        } catch (RuntimeException error) {
            return DataResult.error(String.valueOf(error.getMessage()));
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decodeJson(ops.toJson(input)));
        } catch (RuntimeException error) {
            return DataResult.error(String.valueOf(error.getMessage()));
        }
    }
}

package com.fenvavex.housingstudio.client.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class MessageAuthTest {
    private static final String TOKEN = "session-token-1";

    /** Signs the bytes a website sends: keys sorted at every level, compact, no mac. */
    private static JsonObject signed(String canonicalJson) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(TOKEN.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String mac = HexFormat.of().formatHex(hmac.doFinal(canonicalJson.getBytes(StandardCharsets.UTF_8)));
        JsonObject message = JsonParser.parseString(canonicalJson).getAsJsonObject();
        message.addProperty("mac", mac);
        return message;
    }

    @Test
    void signedRequestIsAcceptedAndAlteredOrUnsignedOnesAreRefused() throws Exception {
        // The message as sent has its keys in another order; the mac is over the sorted form.
        JsonObject message = signed("{\"request_id\":\"r1\",\"scope\":{\"kind\":\"function\",\"name\":\"a<b\"},\"type\":\"export_request\"}");
        JsonObject reordered = JsonParser.parseString("{\"type\":\"export_request\",\"scope\":{\"name\":\"a<b\",\"kind\":\"function\"},"
                + "\"request_id\":\"r1\",\"mac\":\"" + message.get("mac").getAsString() + "\"}").getAsJsonObject();
        assertTrue(MessageAuth.verify(TOKEN, message));
        assertTrue(MessageAuth.verify(TOKEN, reordered));

        JsonObject changed = message.deepCopy();
        changed.getAsJsonObject("scope").addProperty("name", "other");
        assertFalse(MessageAuth.verify(TOKEN, changed));

        JsonObject unsigned = message.deepCopy();
        unsigned.remove("mac");
        assertFalse(MessageAuth.verify(TOKEN, unsigned));
        JsonObject numericMac = message.deepCopy();
        numericMac.addProperty("mac", 5);
        assertFalse(MessageAuth.verify(TOKEN, numericMac));

        assertFalse(MessageAuth.verify(null, message));
        assertFalse(MessageAuth.verify(" ", message));
        assertFalse(MessageAuth.verify("other-token", message));
    }
}

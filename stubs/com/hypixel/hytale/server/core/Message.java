// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A chat message: a translation key with params, raw text, or a row of messages. */
public final class Message {
    private final String key;
    private final String raw;
    private final List<Message> parts = new ArrayList<>();
    private final Map<String, String> params = new LinkedHashMap<>();

    private Message(String key, String raw) {
        this.key = key;
        this.raw = raw;
    }

    public static Message translation(String key) {
        return new Message(key, null);
    }

    public static Message raw(String text) {
        return new Message(null, text);
    }

    public static Message join(Message... messages) {
        Message joined = new Message(null, null);
        joined.parts.addAll(List.of(messages));
        return joined;
    }

    public Message param(String name, String value) {
        params.put(name, value);
        return this;
    }

    public Message param(String name, int value) {
        return param(name, String.valueOf(value));
    }

    /** The text, with each key looked up (the key itself when lookup gives null) and params filled in. */
    public String format(Function<String, String> lookup) {
        if (raw != null) {
            return raw;
        }
        if (key == null) {
            StringBuilder text = new StringBuilder();
            parts.forEach(part -> text.append(part.format(lookup)));
            return text.toString();
        }
        String text = lookup.apply(key);
        if (text == null) {
            return key;
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            text = text.replace("{" + param.getKey() + "}", param.getValue());
        }
        return text;
    }
}

/*
 * Reads one optional field from a Gson object, returning the default when the object is null or
 * lacks the key. A field that is present is converted by Gson's getAs accessors, so a value of the
 * wrong kind is not replaced by the default.
 */
package dev.dalnoren.entity.creature;

import com.google.gson.JsonObject;

/** Tiny JSON field readers with defaults. */
public final class JsonHelper {

    private JsonHelper() {}

    public static float f(JsonObject o, String key, float def) {
        return o != null && o.has(key) ? o.get(key).getAsFloat() : def;
    }

    public static int i(JsonObject o, String key, int def) {
        return o != null && o.has(key) ? o.get(key).getAsInt() : def;
    }

    public static boolean b(JsonObject o, String key, boolean def) {
        return o != null && o.has(key) ? o.get(key).getAsBoolean() : def;
    }

    public static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) ? o.get(key).getAsString() : def;
    }
}

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.resources.language;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class I18n {
    private static Map<String, String> language;

    /** en_us from every assets/<namespace>/lang on the classpath; loaded on first use. */
    private static Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            // Only these two namespaces are read, later ones overwriting earlier keys; the game
            // loads the chosen language from every resource pack.
            for (String ns : new String[]{"minecraft", "lotm"}) {
                try (InputStream in = I18n.class.getResourceAsStream("/assets/" + ns + "/lang/en_us.json")) {
                    if (in == null) continue;
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                } catch (Exception ignored) {
                }
            }
        }
        return language;
    }

    public static boolean exists(String key) {
        return language().containsKey(key);
    }

    public static String get(String key, Object... args) {
        String format = language().getOrDefault(key, key);
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }
}

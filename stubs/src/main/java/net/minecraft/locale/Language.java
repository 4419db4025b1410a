/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static volatile Language instance = new Language();

    private final Map<String, String> storage = new ConcurrentHashMap<>();

    /** The active language: translation key to text. The loader fills it (e.g. from assets/<ns>/lang/en_us.json). */
    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public void putAll(Map<String, String> entries) {
        storage.putAll(entries);
    }

    public void put(String key, String value) {
        storage.put(key, value);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String defaultValue) {
        String value = storage.get(key);
        return value != null ? value : defaultValue;
    }

}

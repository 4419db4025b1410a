/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keysym, int scancode) {
        return keysym == -1 ? Type.SCANCODE.getOrCreate(scancode) : Type.KEYSYM.getOrCreate(keysym);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v, prefix + "." + label(this, v)));
        }

        private static String label(Type type, int v) {
            if (v < 0) return "unknown";
            // Only letters and digits get a name here, and every other key gets its number;
            // Minecraft names such keys too, for example key.keyboard.space, and calls mouse
            // buttons 0 to 2 key.mouse.left, right and middle rather than key.mouse.1 to 3.
            if (type == KEYSYM && (v >= 'A' && v <= 'Z' || v >= '0' && v <= '9')) return String.valueOf((char) Character.toLowerCase(v));
            if (type == MOUSE) return String.valueOf(v + 1);
            return String.valueOf(v);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return name; }

        /** The short text a key shows: the letter or digit itself, else the name's last part. */
        public String getDisplayText() {
            if (value < 0) return "";
            String last = name.substring(name.lastIndexOf('.') + 1);
            return last.toUpperCase(java.util.Locale.ROOT);
        }

        @Override
        public String toString() { return name; }
    }
}

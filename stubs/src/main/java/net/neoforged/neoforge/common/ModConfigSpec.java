package net.neoforged.neoforge.common;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A tree of named config values; each value holds its default and a current value. */
public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private final Map<String, String> comments;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
        this.values = Collections.unmodifiableMap(values);
        this.comments = Collections.unmodifiableMap(comments);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Marks the spec loaded (done by whoever reads the config file). */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** All values by dotted path, in definition order. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public String getComment(String path) {
        return comments.get(path);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private String pendingComment;
        private String pendingTranslation;
        private boolean pendingWorldRestart;
        private final List<ConfigValue<?>> built = new ArrayList<>();

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            pendingComment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String translationKey) {
            pendingTranslation = translationKey;
            return this;
        }

        public Builder worldRestart() {
            pendingWorldRestart = true;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            takeComment(String.join(".", path));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        /**
         * The translation key and world-restart flag are only reset here and stored nowhere, while
         * NeoForge keeps them on the value's spec.
         */
        private void takeComment(String key) {
            if (pendingComment != null) comments.put(key, pendingComment);
            pendingComment = null;
            pendingTranslation = null;
            pendingWorldRestart = false;
        }

        private <V, C extends ConfigValue<V>> C add(String name, C value) {
            String key = path.isEmpty() ? name : String.join(".", path) + "." + name;
            if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate config value " + key);
            ((ConfigValue<?>) value).path = key;
            values.put(key, value);
            takeComment(key);
            built.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(name, new ConfigValue<>(() -> defaultValue, validator));
        }

        public <T> ConfigValue<T> define(String name, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(name, new ConfigValue<>(defaultSupplier, validator));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(name, new ConfigValue<List<? extends T>>(() -> defaultValue,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + path);
            ModConfigSpec spec = new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
            for (ConfigValue<?> v : built) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private String path;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        public ModConfigSpec getSpec() {
            return spec;
        }

        /**
         * Falls back to the default when nothing was set, even while isLoaded is false; NeoForge's
         * get throws IllegalStateException before the config is loaded.
         */
        @Override
        public T get() {
            return value == null ? getDefault() : value;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** Sets the value; one the validator rejects is replaced by the default. */
        public void set(T value) {
            // NeoForge's set writes the value into the config without running the validator, but
            // this stub checks it here and passes it through correct. So IntValue and DoubleValue
            // clamp into range: 15 with range 0..10 becomes 10.
            this.value = validator.test(value) ? correct(value) : getDefault();
        }

        T correct(T value) {
            return value;
        }

        /**
         * Here this discards the set value, so get returns the default again; NeoForge's
         * clearCache only drops a cached read of the loaded config.
         */
        public void clearCache() {
            value = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(() -> defaultValue, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(() -> defaultValue, o -> o instanceof Integer);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer correct(Integer value) {
            return Math.max(min, Math.min(max, value));
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            super(() -> defaultValue, o -> o instanceof Double);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Double value) {
            return Math.max(min, Math.min(max, value));
        }

        public double getAsDouble() {
            return get();
        }
    }
}

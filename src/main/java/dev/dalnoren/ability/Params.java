package dev.dalnoren.ability;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Typed accessor over a loose {@code params} JSON object. Also carries the folding helpers for
 * the {@code variants} block (each key overlays the base) and effect-spec parsing.
 */
public final class Params {
    public static final Params EMPTY = new Params(new JsonObject());

    private final JsonObject json;

    public Params(JsonObject json) {
        // A null object becomes empty, so the getters never see null.
        this.json = json == null ? new JsonObject() : json;
    }

    public boolean has(String key) {
        // A JSON null counts as absent, so the getters return their default.
        return json.has(key) && !json.get(key).isJsonNull();
    }

    public float f(String key, float def) {
        // A value that is present but of the wrong type throws instead of returning def.
        return has(key) ? json.get(key).getAsFloat() : def;
    }

    public int i(String key, int def) {
        return has(key) ? json.get(key).getAsInt() : def;
    }

    public boolean b(String key, boolean def) {
        return has(key) ? json.get(key).getAsBoolean() : def;
    }

    public String s(String key, String def) {
        return has(key) ? json.get(key).getAsString() : def;
    }

    /** Nested object as its own Params (EMPTY if absent). */
    public Params sub(String key) {
        // A value that is not an object gives EMPTY, as a missing key does.
        return has(key) && json.get(key).isJsonObject()
                ? new Params(json.getAsJsonObject(key)) : EMPTY;
    }

    /** String array (a lone string counts as a one-element array). */
    public List<String> strings(String key) {
        List<String> out = new ArrayList<>();
        if (has(key)) {
            JsonElement e = json.get(key);
            if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
            else out.add(e.getAsString());
        }
        return out;
    }

    public Map<String, JsonElement> entries() {
        return json.asMap();
    }

    public JsonObject raw() {
        // This is the internal object itself, so changes to it change this Params.
        return json;
    }

    /** This object with {@code over}'s keys laid on top (one level). */
    public Params overlay(Params over) {
        // With nothing to lay on top, this same instance is returned.
        if (over == null || over.json.size() == 0) return this;
        JsonObject merged = json.deepCopy();
        // Keys are replaced whole, not merged. Base {"a":{"x":1,"y":2}} under {"a":{"x":3}} gives
        // {"a":{"x":3}}.
        for (Map.Entry<String, JsonElement> e : over.json.entrySet()) merged.add(e.getKey(), e.getValue().deepCopy());
        return new Params(merged);
    }

    // ---- variants: each variant key overlays the base params. ----

    public List<String> variantIds() {
        List<String> out = new ArrayList<>();
        if (has("variants") && json.get("variants").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("variants").entrySet()) out.add(e.getKey());
        }
        return out;
    }

    /** The base params with the given variant overlaid (variants/default_variant keys stripped). */
    public Params forVariant(String variant) {
        JsonObject base = json.deepCopy();
        base.remove("variants");
        base.remove("default_variant");
        Params out = new Params(base);
        // A null or unknown variant gives the base with the variant keys stripped.
        if (variant != null && has("variants") && json.getAsJsonObject("variants").has(variant)) {
            out = out.overlay(sub("variants").sub(variant));
        }
        return out;
    }

    /** Hex color string ("#44CCFF" / "44CCFF") → RGB. */
    public Optional<Integer> color(String key) {
        if (!has(key)) return Optional.empty();
        String v = json.get(key).getAsString();
        if (v.startsWith("#")) v = v.substring(1);
        try {
            // Parsed as base 16, so "#44CCFF" gives 4509951. Eight digits with a high top byte
            // overflow int and give empty.
            return Optional.of(Integer.parseInt(v, 16));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** A parsed effect entry from an "effects": [...] array. */
    public record EffectSpec(Holder<MobEffect> effect, float durationSeconds, int amplifier) {

        /** A short application: duration scaled by power (factor 0.7 + 0.3·power, capped ×2.5),
         *  amplifier bumped at power 2.2 and above; visible particles and icon. */
        public MobEffectInstance instance(float power) {
            // Worked numbers for a 5 s spec: power 0 gives 70 ticks, power 1 gives 100, and power
            // 6 or more is capped at ×2.5, giving 250. There is never less than 1 tick.
            int ticks = Math.max(1, Math.round(durationSeconds * 20f * Math.min(2.5f, 0.7f + 0.3f * power)));
            int amp = amplifier + (power >= 2.2f ? 1 : 0);
            // The flags are not ambient, particles shown and icon shown.
            return new MobEffectInstance(effect, ticks, amp, false, true, true);
        }

        /** The passive grant: a short 300-tick ambient timer without particles, meant to be
         *  refreshed while it applies. */
        public MobEffectInstance passive() {
            // The flags are ambient, no particles and icon shown.
            return new MobEffectInstance(effect, 300, amplifier, true, false, true);
        }
    }

    public List<EffectSpec> effects(String key) {
        List<EffectSpec> out = new ArrayList<>();
        if (!has(key) || !json.get(key).isJsonArray()) return out;
        JsonArray arr = json.getAsJsonArray(key);
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            // An entry that is not an object, or has no "id", throws. Ids that cannot be parsed or
            // are not registered are skipped silently.
            ResourceLocation id = ResourceLocation.tryParse(o.get("id").getAsString());
            if (id == null) continue;
            Optional<Holder.Reference<MobEffect>> holder = BuiltInRegistries.MOB_EFFECT.getHolder(id);
            if (holder.isEmpty()) continue;
            // Duration defaults to 5 seconds and amplifier to 0.
            float duration = o.has("duration") ? o.get("duration").getAsFloat() : 5f;
            int amp = o.has("amplifier") ? o.get("amplifier").getAsInt() : 0;
            out.add(new EffectSpec(holder.get(), duration, amp));
        }
        return out;
    }
}

/*
 * Turns an ability's parameter map into attribute modifier entries. Each key is read as a
 * namespaced attribute id and looked up in the built-in attribute registry, and its numeric value
 * becomes the bonus. Attributes in a fixed set of speed and efficiency ids get a base-multiplied
 * operation; every other attribute gets a flat addition.
 */
package dev.dalnoren.ability.effect;

import com.google.gson.JsonElement;

import dev.dalnoren.ability.Params;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** An ability's attribute map → attribute modifiers */
public final class Attrs {
    /** attributes whose bonus is a fraction of the base value rather than a flat amount */
    private static final Set<String> MULTIPLIED = Set.of(
            "minecraft:generic.movement_speed", "minecraft:generic.attack_speed",
            "minecraft:generic.flying_speed", "minecraft:generic.movement_efficiency",
            "minecraft:generic.water_movement_efficiency");

    public record Entry(Holder<Attribute> attribute, String key, double amount, AttributeModifier.Operation op) {}

    private Attrs() {}

    /** namespaced attribute id → bonus; ids that don't parse or aren't registered are skipped */
    public static List<Entry> parse(Params map) {
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : map.entries().entrySet()) {
            String key = e.getKey();
            ResourceLocation rl = ResourceLocation.tryParse(key);
            if (rl == null) continue;
            Optional<Holder.Reference<Attribute>> holder = BuiltInRegistries.ATTRIBUTE.getHolder(rl);
            if (holder.isEmpty()) continue;
            // The set holds full ids, so the check uses rl.toString(); a key written without a
            // namespace, like generic.attack_speed, parses into the minecraft namespace and still
            // matches.
            AttributeModifier.Operation op = MULTIPLIED.contains(rl.toString())
                    ? AttributeModifier.Operation.ADD_MULTIPLIED_BASE : AttributeModifier.Operation.ADD_VALUE;
            // The key is the id's path with dots turned to underscores, so
            // minecraft:generic.movement_speed gives generic_movement_speed, and two ids with the
            // same path in different namespaces share a key; a value that isn't numeric makes
            // getAsDouble throw, ending the whole parse.
            out.add(new Entry(holder.get(), rl.getPath().replace('.', '_'),
                    e.getValue().getAsDouble(), op));
        }
        return out;
    }
}

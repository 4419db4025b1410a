/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /** Replaces every loaded recipe with these. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> r : recipes) byName.put(r.id(), r);
    }

    /** Loads recipes from their JSON files, keyed by id; a file that does not decode is skipped. */
    public void load(Map<ResourceLocation, JsonElement> files) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            // Unlike the game, ids whose path begins with an underscore are loaded like any other,
            // load conditions are not evaluated, and failures are not logged.
            if (!e.getValue().isJsonObject()) continue;
            fromJson(e.getKey(), e.getValue().getAsJsonObject()).result().ifPresent(out::add);
        }
        replaceRecipes(out);
    }

    /** Decodes one recipe file: its "type" names the serializer, whose codec reads the rest. */
    public static DataResult<RecipeHolder<?>> fromJson(ResourceLocation id, JsonObject json) {
        if (!json.has("type")) return DataResult.error(() -> "Recipe " + id + " has no type");
        ResourceLocation type = ResourceLocation.tryParse(json.get("type").getAsString());
        RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) return DataResult.error(() -> "Unknown recipe serializer " + json.get("type"));
        return serializer.codec().codec().parse(JsonOps.INSTANCE, json).map(r -> new RecipeHolder<>(id, r));
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> r : getAllRecipesFor(type)) {
            if (r.value().matches(input, level)) return Optional.of(r);
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : byName.values()) {
            if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        }
        return out;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(byName.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }
}

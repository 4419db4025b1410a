/*
 * Registers the serializer for the invocation crafting recipe. SimpleCraftingRecipeSerializer
 * reads only the crafting book category from recipe data and hands it to InvocationRecipe::new, so
 * matching and the result come from that class's own code.
 */
package dev.dalnoren.registry;

import dev.dalnoren.item.InvocationRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
        DeferredRegister.create(Registries.RECIPE_SERIALIZER, "lotm");

    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<InvocationRecipe>>
        INVOCATION = SERIALIZERS.register("invocation",
            () -> new SimpleCraftingRecipeSerializer<>(InvocationRecipe::new));

    private ModRecipes() {}
}

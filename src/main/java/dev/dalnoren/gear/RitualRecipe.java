package dev.dalnoren.gear;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.Level;

/**
 * A shaped ritual workbench recipe gated on {@linkplain #minSequence sequence}; the gate is
 * checked by {@link RitualWorkbenchMenu}.
 *
 * @param pattern the shaped ingredient arrangement
 * @param result the output, count included
 * @param minSequence the player's Sequence must be numerically at or below this to craft it
 *        (defaults to 10)
 */
public record RitualRecipe(ShapedRecipePattern pattern, ItemStack result, int minSequence)
        implements Recipe<CraftingInput> {

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Matching checks the pattern only. The Sequence gate is applied by RitualWorkbenchMenu,
        // so other callers get no gate.
        return pattern.matches(input);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // A copy is handed out so crafting never changes the recipe's stored result.
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // The recipe fits any grid at least as large as its pattern.
        return width >= pattern.width() && height >= pattern.height();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // This returns the stored stack itself, so callers must not modify it.
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModGear.RITUAL_RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModGear.RITUAL_RECIPE.get();
    }

    /** Kept out of the recipe book. */
    @Override
    public boolean isSpecial() {
        return true;
    }

    /** Data-pack codec and network codec for the recipe. */
    public static final class Serializer implements RecipeSerializer<RitualRecipe> {

        /**
         * A missing "min_sequence" field reads as 10.
         */
        private static final MapCodec<RitualRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ShapedRecipePattern.MAP_CODEC.forGetter(RitualRecipe::pattern),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(RitualRecipe::result),
                Codec.INT.optionalFieldOf("min_sequence", 10).forGetter(RitualRecipe::minSequence)
        ).apply(i, RitualRecipe::new));

        /**
         * This carries the same three fields as the data codec, so the client also receives the
         * minimum Sequence.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, RitualRecipe> STREAM_CODEC
                = StreamCodec.composite(
                ShapedRecipePattern.STREAM_CODEC, RitualRecipe::pattern,
                ItemStack.STREAM_CODEC, RitualRecipe::result,
                ByteBufCodecs.VAR_INT, RitualRecipe::minSequence,
                RitualRecipe::new);

        @Override
        public MapCodec<RitualRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, RitualRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

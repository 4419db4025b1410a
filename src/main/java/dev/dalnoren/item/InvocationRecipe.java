package dev.dalnoren.item;

import dev.dalnoren.data.BossMoveset;
import dev.dalnoren.gear.SigilItem;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shapeless crafting: one non-uniqueness characteristic of sequence 2 or lower +
 * nether star + echo shard + that pathway's claim boss's SIGIL, and nothing else.
 * Only pathways with a claim boss qualify.
 */
public class InvocationRecipe extends CustomRecipe {
    public InvocationRecipe(CraftingBookCategory category) { super(category); }

    /**
     * Returns the characteristic's pathway when the grid holds exactly the four required items,
     * and null otherwise. Because matches and assemble both rerun it, they always agree.
     */
    @Nullable private static String pathway(CraftingInput input) {
        String pathway = null;
        String sigil = null;
        int stars = 0, shards = 0, other = 0, sigils = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack st = input.getItem(i);
            if (st.isEmpty()) continue;
            // A uniqueness characteristic skips this branch and lands in other, which rejects the
            // grid.
            if (st.getItem() instanceof CharacteristicItem ci && !ci.isUniqueness()) {
                SequenceRef ref = st.get(ModComponents.SEQUENCE.get());
                // Exactly one characteristic, and it must be sequence 2 or lower.
                if (ref == null || ref.sequence() > 2 || pathway != null) return null;
                pathway = ref.pathway();
            } else if (st.is(Items.NETHER_STAR)) {
                stars++;
            } else if (st.is(Items.ECHO_SHARD)) {
                shards++;
            } else if (st.getItem() instanceof SigilItem s) {
                sigils++;
                // Only the last sigil's kind is kept. A second sigil is rejected anyway by the
                // sigils count below.
                sigil = s.kind();
            } else {
                other++;
            }
        }
        if (pathway == null || stars != 1 || shards != 1 || other != 0 || sigils != 1) return null;
        // Only a pathway with a claim boss can be invoked.
        if (BossMoveset.forClaim(pathway) == null) return null;
        // The sigil must be the one belonging to this boss.
        if (!sigil.equals(SigilItem.BY_BOSS.get(BossMoveset.forClaim(pathway).id()))) return null;
        return pathway;
    }

    @Override public boolean matches(CraftingInput input, Level level) {
        return pathway(input) != null;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        String p = pathway(input);
        return p == null ? ItemStack.EMPTY : InvocationItem.create(p);
    }

    /**
     * The recipe needs four stacks, so a grid with fewer than four slots, such as 1x3, can never
     * match.
     */
    @Override public boolean canCraftInDimensions(int width, int height) { return width * height >= 4; }
    @Override public RecipeSerializer<?> getSerializer() { return ModRecipes.INVOCATION.get(); }
}

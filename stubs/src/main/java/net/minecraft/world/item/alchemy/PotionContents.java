/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only the potion, while the game's record also carries a custom colour and custom effects.
 */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());
    /** The potion's registry id, or an empty string for no potion. */
    public static final Codec<PotionContents> CODEC = Codec.STRING.xmap(
            id -> {
                // An unknown or malformed id decodes to EMPTY here instead of failing.
                ResourceLocation rl = id.isEmpty() ? null : ResourceLocation.tryParse(id);
                return rl == null ? EMPTY : BuiltInRegistries.POTION.getHolder(rl)
                        .<PotionContents>map(h -> new PotionContents(h)).orElse(EMPTY);
            },
            pc -> pc.potion.map(h -> String.valueOf(BuiltInRegistries.POTION.getKey(h.value()))).orElse(""));

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion));
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }
}

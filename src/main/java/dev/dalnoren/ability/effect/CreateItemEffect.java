/*
 * Builds an item stack from the configured registry id, optionally adding a potion and a coloured
 * custom name, and gives it to a casting player. The constructor parses the parameters once. On
 * each cast, the count is scaled by power and the stack is filled. It then goes into the
 * inventory, or is dropped at the player if the add fails, and a visual and a brewing sound
 * follow.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.vfx.Vfx;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

/** Conjures an item into the caster's inventory, dropping it if there is no room. */
public class CreateItemEffect implements AbilityEffect {
    private final ResourceLocation item;
    private final int count;
    private final String potion;
    private final String name;

    public CreateItemEffect(Params p) {
        this.item = ResourceLocation.parse(p.s("item", "minecraft:potion"));
        // The count is floored at 1, so a zero or negative parameter still asks for at least one
        // item before power scaling.
        this.count = Math.max(1, p.i("count", 1));
        this.potion = p.s("potion", "");
        this.name = p.s("name", "");
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        if (!(ctx.caster instanceof Player player)) return false;
        Item it = BuiltInRegistries.ITEM.get(item);
        // An unknown id resolves to air in the item registry, so the cast fails instead of handing
        // out nothing.
        if (it == Items.AIR) return false;
        // Power is capped at 2 and the product is rounded, then held to the item's default stack
        // size; e.g. count 3 at power 1.5 gives round(4.5) = 5.
        ItemStack stack = new ItemStack(it, Math.min(it.getDefaultMaxStackSize(),
                Math.round(count * Math.min(2f, ctx.power))));
        if (!potion.isEmpty()) {
            // An unknown potion id is skipped, which leaves a plain stack.
            BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(potion))
                    .ifPresent(h -> stack.set(DataComponents.POTION_CONTENTS, new PotionContents(h)));
        }
        if (!name.isEmpty()) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).withColor(ctx.color()));
        }
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        Vfx.create(ctx);
        Fx.play(ctx.level, player.position(), SoundEvents.BREWING_STAND_BREW, 1f, 1.2f);
        return true;
    }
}

/*
 * Turns one shared item into many brewing ingredients by storing an ingredient id in the
 * INGREDIENT component. Every name, glint and tooltip query resolves that id again through
 * PathwayRegistry.ingredient. create also fixes the rarity once, from the ingredient's pathway and
 * rank via Lore.rarity. An id the registry does not know is still stored, but the stack then shows
 * the base item name, no glint and no tooltip.
 */
package dev.dalnoren.item;

import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Mystical brewing ingredient. Each ItemStack carries WHICH ingredient it is via
 * the INGREDIENT component.
 *
 * One Item, many ingredient TYPES (data-driven). Name/rarity/hover all derive
 * from the carried id + PathwayRegistry.
 */
public class MysticalIngredientItem extends Item {
    public MysticalIngredientItem(Properties props) { super(props); }

    /**
     * Shorthand for a stack of one.
     */
    public static ItemStack create(String ingredientId) { return create(ingredientId, 1); }

    public static ItemStack create(String ingredientId, int count) {
        ItemStack stack = new ItemStack(ModItems.MYSTICAL_INGREDIENT.get(), count);
        stack.set(ModComponents.INGREDIENT.get(), ingredientId);
        // Rarity is set only when the id resolves; an unknown id leaves the stack without a RARITY
        // component from this method.
        IngredientInfo info = PathwayRegistry.ingredient(ingredientId);
        if (info != null) {
            stack.set(net.minecraft.core.component.DataComponents.RARITY,
                    Lore.rarity(new SequenceRef(info.pathway(), info.rank())));
        }
        return stack;
    }

    /**
     * Returns null when the component is missing or the id is not registered, and each override
     * below checks for that null.
     */
    public static IngredientInfo info(ItemStack stack) {
        String id = stack.get(ModComponents.INGREDIENT.get());
        return id == null ? null : PathwayRegistry.ingredient(id);
    }

    @Override
    public Component getName(ItemStack stack) {
        IngredientInfo info = info(stack);
        // A literal keeps the data-defined name as is, so it is not looked up as a translation
        // key.
        return info == null ? super.getName(stack) : Component.literal(info.name());
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        IngredientInfo info = info(stack);
        // For example rank 4 glows and rank 5 does not; a stack that resolves to no ingredient
        // never glows.
        return info != null && info.rank() <= 4;  // sequence 4 and lower glow
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        IngredientInfo info = info(stack);
        if (info == null) return;
        Pathway p = PathwayRegistry.get(info.pathway());
        // The "ingredient for" line needs both the pathway and a sequence at the ingredient's
        // rank; the source line after it is added whenever the info resolves.
        if (p != null && p.sequence(info.rank()) != null) {
            tooltip.add(Component.translatable("tooltip.lotm.ingredient_for",
                    p.sequence(info.rank()).name(), Component.literal(p.displayName()).withColor(p.color())).withStyle(ChatFormatting.GRAY));
        }
        // Where the ingredient is obtained.
        tooltip.add(PotionFormulaItem.sourceText(info).withStyle(ChatFormatting.DARK_GRAY));
    }
}

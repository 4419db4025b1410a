/*
 * Builds and displays the item that summons a pathway's claim boss. The SEQUENCE component it
 * writes is the same component PotionFormulaItem uses, which is why pathwayOf also checks the item
 * type. The tooltip resolves the boss through BossMoveset.forClaim and then searches StructureDefs
 * for the structure whose guardian id equals that boss id.
 */
package dev.dalnoren.item;

import dev.dalnoren.data.BossMoveset;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.world.structure.StructureDefs;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * Invocation of a pathway's claim boss. The stack carries the pathway as a
 * sequence-1 {@link SequenceRef}; the name takes the pathway's color and the
 * tooltip names the boss and the structure it guards.
 */
public class InvocationItem extends Item {
    public InvocationItem(Properties props) { super(props); }

    /**
     * The sequence is always 1 here; only the pathway varies, and pathwayOf reads back just the
     * pathway.
     */
    public static ItemStack create(String pathway) {
        ItemStack stack = new ItemStack(ModItems.INVOCATION.get());
        stack.set(ModComponents.SEQUENCE.get(), new SequenceRef(pathway, 1));
        return stack;
    }

    @Nullable public static String pathwayOf(ItemStack stack) {
        // A formula or other stack carrying a SEQUENCE component returns null, because only this
        // item's stacks count as invocations.
        if (!(stack.getItem() instanceof InvocationItem)) return null;
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        return ref == null ? null : ref.pathway();
    }

    @Override
    public Component getName(ItemStack stack) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        Pathway p = ref == null ? null : ref.getPathway();
        // Falls back to the registered item name when the component is absent or its pathway does
        // not resolve.
        if (p == null) return super.getName(stack);
        return Component.translatable("item.lotm.invocation.named", p.displayName()).withColor(p.color());
    }

    /**
     * The glint is unconditional, even on a stack with no pathway.
     */
    @Override public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        String pathway = pathwayOf(stack);
        BossMoveset.BossDef def = pathway == null ? null : BossMoveset.forClaim(pathway);
        // No lines are added unless the pathway has a claim boss definition.
        if (def == null) return;

        Component boss = Component.translatable("entity.lotm." + def.id());
        // Where: the structure this boss guards ("?" if none).
        Component where = Component.literal("?");
        // The loop never breaks, so if several structures list this guardian the last one in
        // StructureDefs.all() order wins; with no match the "?" stays.
        for (StructureDefs.Def s : StructureDefs.all()) {
            if (s.guardian().equals(def.id())) where = s.displayName();
        }
        tooltip.add(Component.translatable("tooltip.lotm.invocation.summons", boss, where)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.lotm.invocation.claim")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}

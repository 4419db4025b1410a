/*
 * Builds and displays potion formula stacks whose SEQUENCE component names a pathway and a
 * sequence. getName, the tooltip and use resolve that reference each time, and each falls back to
 * the plain item behaviour when it does not resolve. The tooltip prints main ingredients through
 * mainLine, which calls sourceText; MysticalIngredientItem calls sourceText as well for its own
 * source line. use sends the formula's full text as chat messages from the server side and plays a
 * page-turn sound.
 */
package dev.dalnoren.item;

import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.IngredientRef;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.data.Supplements;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The potion formula: a data-bearing item whose ItemStack holds a
 * {@link SequenceRef} (pathway + sequence). Name, rarity and tooltip all derive
 * from it via PathwayRegistry. Right-click in hand → the full formula in chat.
 */
public class PotionFormulaItem extends Item {
    public PotionFormulaItem(Properties props) { super(props); }

    /**
     * Unlike MysticalIngredientItem.create, the rarity is set every time, from a ref built
     * straight from the arguments without checking that the pathway is registered.
     */
    public static ItemStack create(String pathway, int sequence) {
        ItemStack stack = new ItemStack(ModItems.POTION_FORMULA.get());
        stack.set(ModComponents.SEQUENCE.get(), new SequenceRef(pathway, sequence));
        stack.set(net.minecraft.core.component.DataComponents.RARITY,
                dev.dalnoren.item.Lore.rarity(new SequenceRef(pathway, sequence)));
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        Sequence s = ref == null ? null : ref.getSequence();
        // A missing component or a ref that resolves to no sequence keeps the base item name.
        return s == null ? super.getName(stack)
                : Component.translatable("item.lotm.potion_formula.named", s.name());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        Sequence s = ref == null ? null : ref.getSequence();
        Pathway p = ref == null ? null : ref.getPathway();
        // Both the sequence and the pathway must resolve; if either does not, the tooltip gets no
        // lines from here.
        if (s == null || p == null) return;

        tooltip.add(Component.translatable("tooltip.lotm.sequence_of",
                s.rank(), Component.literal(p.displayName()).withColor(p.color())).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.lotm.main_ingredients").withStyle(ChatFormatting.GOLD));
        // Each entry goes through mainLine, so characteristic and uniqueness entries read as
        // generic requirements rather than named items.
        for (IngredientRef r : s.brewingMainIngredients()) {
            tooltip.add(Component.literal(" • ").append(mainLine(s, r)).withStyle(ChatFormatting.YELLOW));
        }
        // Below sequence 9, when no main ingredient is a characteristic, add the characteristic hint.
        if (s.rank() < 9 && s.brewingMainIngredients().stream().noneMatch(IngredientRef::isCharacteristic)) {
            // For example a rank 8 sequence whose main ingredients hold no characteristic entry
            // gets this hint; rank 9 never does, and any characteristic entry suppresses it
            // because mainLine already prints that requirement.
            tooltip.add(Component.translatable("tooltip.lotm.or_characteristic", s.name())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        List<Item> supps = Supplements.required(s);
        // The supplementary heading and its bullets are skipped entirely when Supplements.required
        // returns an empty list.
        if (!supps.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.lotm.supplementary").withStyle(ChatFormatting.GOLD));
            for (Item it : supps) tooltip.add(Component.literal(" • ").append(it.getDescription()).withStyle(ChatFormatting.GRAY));
        }
        // The base water and usage lines close every tooltip whose reference resolves.
        tooltip.add(Component.translatable("tooltip.lotm.base_water").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.lotm.formula_use")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    /**
     * One main-ingredient line. Characteristic / uniqueness entries stay generic;
     * other ingredients also show where they are found.
     */
    static net.minecraft.network.chat.MutableComponent mainLine(Sequence s, IngredientRef r) {
        // The checks run in order, so an entry flagged as both characteristic and uniqueness is
        // shown as a characteristic.
        if (r.isCharacteristic()) return Component.translatable("tooltip.lotm.needs_characteristic", s.name());
        // The uniqueness line names the sequence's own pathway, not a pathway taken from the
        // ingredient.
        if (r.isUniqueness()) return Component.translatable("tooltip.lotm.needs_uniqueness", s.pathwayRef().displayName());
        net.minecraft.network.chat.MutableComponent line = Component.literal(r.name());
        // The source is appended only for ids PathwayRegistry knows; an unknown id shows just the
        // bare name.
        IngredientInfo info = PathwayRegistry.ingredient(r.id());
        // The dark gray style applies to the space and source part only, so the ingredient name
        // keeps the caller's styling.
        if (info != null) line.append(Component.literal(" ").append(sourceText(info)).withStyle(ChatFormatting.DARK_GRAY));
        return line;
    }

    /**
     * Where this ingredient comes from (see {@link dev.dalnoren.data.IngredientSources}):
     * its crafting inputs, a characteristic, a guardian, or up to three mobs; with
     * no known mob it reads as the rogue fallback.
     */
    public static net.minecraft.network.chat.MutableComponent sourceText(IngredientInfo info) {
        // BOSS, CRAFTED and CHARACTERISTIC have their own texts; every other kind falls to the
        // default branch, which lists dropping mobs.
        return switch (dev.dalnoren.data.IngredientSources.kind(info)) {
            case BOSS -> Component.translatable("tooltip.lotm.source.guardian");
            case CRAFTED -> {
                List<Item> inputs = dev.dalnoren.data.IngredientSources.recipeFor(info.id());
                // A crafted ingredient with no known input list falls back to the generic crafted
                // text.
                if (inputs.isEmpty()) yield Component.translatable("tooltip.lotm.source.crafted");
                var names = Component.empty();
                for (int i = 0; i < inputs.size(); i++) {
                    // Inputs are joined with " + ", so inputs [A, B, C] read as "A + B + C".
                    if (i > 0) names.append(" + ");
                    names.append(inputs.get(i).getDescription());
                }
                yield Component.translatable("tooltip.lotm.source.crafted_from", names);
            }
            case CHARACTERISTIC -> Component.translatable("tooltip.lotm.source.characteristic");
            default -> {
                List<EntityType<?>> mobs = dev.dalnoren.data.IngredientSources.mobsFor(info.id());
                // With no mob on record the text is the rogue fallback.
                if (mobs.isEmpty()) yield Component.translatable("tooltip.lotm.source.rogue");
                // Only the first three mobs are named; with five mobs the first three are joined
                // as "A, B, C" and the other two are left out.
                if (mobs.size() > 3) mobs = mobs.subList(0, 3);
                var names = Component.empty();
                for (int i = 0; i < mobs.size(); i++) {
                    if (i > 0) names.append(", ");
                    names.append(mobs.get(i).getDescription());
                }
                yield Component.translatable("tooltip.lotm.source.mob", names);
            }
        };
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        Sequence s = ref == null ? null : ref.getSequence();
        // An unresolved formula returns PASS, so neither chat lines nor the sound are produced.
        if (s == null) return InteractionResultHolder.pass(stack);
        // Chat messages are sent only on the server so each player sees them once; the sound call
        // below runs on both sides.
        if (!level.isClientSide) {
            Pathway p = s.pathwayRef();
            // The header shows the title in the pathway's color, then the pathway name in
            // brackets, with bold applied to the whole line.
            player.sendSystemMessage(Component.literal("━━ ")
                    .append(Component.literal(s.title()).withColor(p.color()))
                    .append(" (" + p.displayName() + ") ━━").withStyle(ChatFormatting.BOLD));
            for (String line : s.potionDescription()) {
                player.sendSystemMessage(Component.literal(line).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            // Each chat section, with its heading, appears only when its text list is non-empty.
            if (!s.mainIngredientText().isEmpty()) {
                player.sendSystemMessage(Component.translatable("tooltip.lotm.main_ingredients").withStyle(ChatFormatting.GOLD));
                s.mainIngredientText().forEach(t -> player.sendSystemMessage(Component.literal(" • " + t).withStyle(ChatFormatting.YELLOW)));
            }
            if (!s.supplementaryIngredientText().isEmpty()) {
                player.sendSystemMessage(Component.translatable("tooltip.lotm.supplementary").withStyle(ChatFormatting.GOLD));
                s.supplementaryIngredientText().forEach(t -> player.sendSystemMessage(Component.literal(" • " + t).withStyle(ChatFormatting.GRAY)));
            }
            if (!s.ritual().isEmpty()) {
                player.sendSystemMessage(Component.translatable("tooltip.lotm.ritual").withStyle(ChatFormatting.DARK_RED));
                s.ritual().forEach(t -> player.sendSystemMessage(Component.literal(" " + t).withStyle(ChatFormatting.RED)));
            }
            player.sendSystemMessage(Component.translatable("message.lotm.formula_brew_hint").withStyle(ChatFormatting.DARK_PURPLE));
        }
        player.playSound(SoundEvents.BOOK_PAGE_TURN, 1.0f, 1.0f);
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the hand swing
        // happens on the client only while the use still counts as handled on both sides.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}

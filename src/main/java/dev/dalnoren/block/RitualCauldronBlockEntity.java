/*
 * Runs a nine-slot brewing station: the server tick rechecks the recipe, advances progress and, at
 * BREW_TIME, consumes the ingredients and puts a Beyonder potion in the output slot. serverTick
 * reads the block below for heat, calls evaluate, flips the block's BREWING property and starts
 * the ritual VFX with the pathway colour on that transition, then counts progress up to finish.
 * evaluate and finish both use mainSlotsToConsume and suppSlotsToConsume, so the slots that are
 * checked are the slots that get consumed. The menu reads progress, status and heat through the
 * ContainerData, while clients get only the ritual colour through the update tag.
 */
package dev.dalnoren.block;

import dev.dalnoren.data.IngredientRef;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.data.Supplements;
import dev.dalnoren.item.BeyonderPotionItem;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.SequenceRef;
import dev.dalnoren.menu.RitualCauldronMenu;
import dev.dalnoren.registry.ModBlockEntities;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.vfx.VfxHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Ritual cauldron: a formula slot, two main-ingredient slots, four supplementary slots (crafting
 * remainders are kept or dropped), a water bottle in the base slot and an output slot. Brewing
 * begins automatically once all requirements are met and starts the ritual VFX at this cauldron.
 */
public class RitualCauldronBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Slot ranges are half-open, so MAIN_END equals SUPP_START: main slots are 1 and 2,
     * supplementary slots are 3 to 6.
     */
    public static final int FORMULA = 0, MAIN_START = 1, MAIN_END = 3, SUPP_START = 3, SUPP_END = 7, BASE = 7, OUTPUT = 8, SIZE = 9;
    /**
     * This is a progress target, not a tick count: heated cauldrons add 2 per tick and reach it in
     * 120 ticks.
     */
    public static final int BREW_TIME = 240; // ticks

    /**
     * evaluate checks the conditions in this order and reports the first one that fails; the
     * ordinal travels to the menu as data index 2.
     */
    public enum Status { NO_FORMULA, MISSING_MAIN, MISSING_SUPPLEMENTARY, MISSING_WATER, OUTPUT_FULL, BREWING }

    /**
     * Forwarding setChanged marks the block entity dirty whenever any slot changes, so item edits
     * are saved.
     */
    private final SimpleContainer items = new SimpleContainer(SIZE) {
        @Override public void setChanged() {
            super.setChanged();
            RitualCauldronBlockEntity.this.setChanged();
        }
    };

    private int progress;
    private Status status = Status.NO_FORMULA;
    private boolean heated;

    // ---- client ritual identity ----
    private int ritualColor;

    // ---- clientside VFX state (undefined on server) ----
    public int vfxTicks;
    public final List<BlockPos> vfxCandles = new ArrayList<>();

    /**
     * Index 0 is progress, 1 the fixed maximum, 2 the status ordinal and 3 heat as 0 or 1; set
     * ignores index 1 because that value never changes.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int i) {
            return switch (i) {
                case 0 -> progress;
                // Heated or not, progress counts up to BREW_TIME.
                case 1 -> BREW_TIME;
                case 2 -> status.ordinal();
                case 3 -> heated ? 1 : 0;
                default -> 0;
            };
        }
        @Override public void set(int i, int v) {
            switch (i) {
                case 0 -> progress = v;
                // An out-of-range ordinal is clamped rather than thrown on, so 9 becomes BREWING
                // (ordinal 5) and -1 becomes NO_FORMULA.
                case 2 -> status = Status.values()[Math.max(0, Math.min(Status.values().length - 1, v))];
                case 3 -> heated = v != 0;
            }
        }
        @Override public int getCount() {
            return 4;
        }
    };

    public RitualCauldronBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RITUAL_CAULDRON.get(), pos, state);
    }

    public SimpleContainer container() {
        return items;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RitualCauldronBlockEntity be) {
        // Heat is re-read every tick, so removing the fire mid-brew drops the rate back to 1 on
        // the next tick.
        be.heated = isHeat(level.getBlockState(pos.below()));
        // An idle cauldron re-evaluates only every fifth game tick, but a brewing one re-evaluates
        // every tick so that taking out an ingredient stops the brew at once.
        if (level.getGameTime() % 5 == 0 || be.status == Status.BREWING) {
            be.status = be.evaluate();
        }
        boolean brewing = be.status == Status.BREWING;
        // The colour is captured only on the idle-to-brewing transition, and finish later reuses
        // it.
        if (state.getValue(RitualCauldronBlock.BREWING) != brewing) {
            if (brewing) {
                Sequence s = be.formulaSequence();
                Pathway pw = s == null ? null : PathwayRegistry.get(s.pathway());
                be.ritualColor = pw == null ? 0 : pw.color();
                if (level instanceof ServerLevel sl) Vfx.ritualStart(sl, pos, be.ritualColor);
            }
            // Flag 3 notifies neighbours and sends the new state to clients.
            level.setBlock(pos, state.setValue(RitualCauldronBlock.BREWING, brewing), 3);
        }
        if (!brewing) {
            // Any interruption throws away partial progress, so a brew always restarts from zero.
            if (be.progress != 0) { be.progress = 0; be.setChanged(); }
            return;
        }
        // Unheated progress runs 1, 2, …, 240; heated it runs 2, 4, …, 240.
        be.progress += be.heated ? 2 : 1;
        // Heated progress stays even, so it still lands on the multiples of 40 and the sounds keep
        // playing.
        if (be.progress % 40 == 0 && level instanceof ServerLevel sl) {
            sl.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.6f,
                    0.7f + level.random.nextFloat() * 0.3f);
            sl.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.5f,
                    0.5f + level.random.nextFloat() * 0.2f);
        }
        // Only odd progress values match (1, 81, 161), so a cauldron heated from the start never
        // plays this sound.
        if (be.progress % 80 == 1 && level instanceof ServerLevel sl) {
            sl.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.7f, 1.3f);
        }
        // finish fills the output slot, so the next evaluate returns OUTPUT_FULL and brewing
        // stops.
        if (be.progress >= BREW_TIME) be.finish((ServerLevel) level, pos);
        be.setChanged();
    }

    /** Evaluates the current recipe and, if brewable, completes it instantly. */
    public Status finishNow(ServerLevel level) {
        // Skips the timer entirely; ritualColor is cleared so finish falls back to the formula's
        // own pathway colour.
        status = evaluate();
        if (status == Status.BREWING) {
            ritualColor = 0;
            finish(level, worldPosition);
            progress = 0;
            setChanged();
        }
        return status;
    }

    /** Fire block, lava, magma, or a lit campfire directly below halves brewing time. */
    private static boolean isHeat(BlockState below) {
        // && binds tighter than ||, so LIT is read only from campfire states, which are the only
        // ones that have it.
        return below.is(BlockTags.FIRE) || below.is(Blocks.LAVA) || below.is(Blocks.MAGMA_BLOCK)
                || below.getBlock() instanceof CampfireBlock && below.getValue(CampfireBlock.LIT);
    }

    @Nullable
    private Sequence formulaSequence() {
        ItemStack f = items.getItem(FORMULA);
        // Any other item in the formula slot, or a formula without a sequence component, counts as
        // no formula.
        if (!f.is(ModItems.POTION_FORMULA.get())) return null;
        SequenceRef ref = f.get(ModComponents.SEQUENCE.get());
        return ref == null ? null : ref.getSequence();
    }

    public Status evaluate() {
        Sequence s = formulaSequence();
        if (s == null) return Status.NO_FORMULA;
        if (mainSlotsToConsume(s) == null) return Status.MISSING_MAIN;
        if (suppSlotsToConsume(s) == null) return Status.MISSING_SUPPLEMENTARY;
        if (!isWaterBottle(items.getItem(BASE))) return Status.MISSING_WATER;
        // The output slot must be empty because finish overwrites it with setItem instead of
        // stacking.
        if (!items.getItem(OUTPUT).isEmpty()) return Status.OUTPUT_FULL;
        return Status.BREWING;
    }

    private static boolean isWaterBottle(ItemStack stack) {
        if (!stack.is(Items.POTION)) return false;
        PotionContents pc = stack.get(DataComponents.POTION_CONTENTS);
        return pc != null && pc.is(Potions.WATER);
    }

    /** Slots consumed by the main ingredients, or null if not satisfiable. */
    @Nullable
    private List<Integer> mainSlotsToConsume(Sequence s) {
        List<IngredientRef> mains = s.brewingMainIngredients();
        // When any listed main ingredient is a uniqueness, only a characteristic can satisfy the
        // mains.
        boolean needsUniqueness = mains.stream().anyMatch(IngredientRef::isUniqueness);

        Integer characteristicSlot = null;
        for (int i = MAIN_START; i < MAIN_END; i++) {
            ItemStack st = items.getItem(i);
            // Characteristics that are themselves uniqueness never count. A match needs the same
            // pathway and either the recipe's rank or, when uniqueness is needed, sequence 1. The
            // loop does not break, so if both slots match, slot 2 is the one consumed.
            if (st.getItem() instanceof CharacteristicItem ci && !ci.isUniqueness()) {
                SequenceRef ref = st.get(ModComponents.SEQUENCE.get());
                if (ref != null && ref.pathway().equals(s.pathway())
                        && (ref.sequence() == s.rank() || (needsUniqueness && ref.sequence() == 1))) {
                    characteristicSlot = i;
                }
            }
        }
        // A matching characteristic replaces the listed main materials.
        if (needsUniqueness) return characteristicSlot == null ? null : List.of(characteristicSlot);
        // Without a uniqueness requirement, a matching characteristic still covers every main
        // ingredient on its own and costs just that one slot.
        if (characteristicSlot != null) return List.of(characteristicSlot);
        // A recipe that lists a characteristic can never be met with mystical ingredients alone.
        if (mains.stream().anyMatch(IngredientRef::isCharacteristic)) return null;

        // Greedy matching: each ref takes the first unused slot whose ingredient id equals its
        // own, so refs [a, a] need a in both slots, and more than two refs always fail.
        List<Integer> used = new ArrayList<>();
        for (IngredientRef r : mains) {
            Integer found = null;
            for (int i = MAIN_START; i < MAIN_END; i++) {
                ItemStack st = items.getItem(i);
                // Stack size is ignored, so a stack of two a in one slot covers only one ref
                // because that slot is then marked used.
                if (!used.contains(i) && st.is(ModItems.MYSTICAL_INGREDIENT.get())
                        && r.id().equals(st.get(ModComponents.INGREDIENT.get()))) {
                    found = i;
                    break;
                }
            }
            if (found == null) return null;
            used.add(found);
        }
        return used;
    }

    /** Slots consumed by supplementary ingredients, or null if not satisfiable. */
    @Nullable
    private List<Integer> suppSlotsToConsume(Sequence s) {
        List<Integer> used = new ArrayList<>();
        // Supplements use the same greedy first-free-slot matching across slots 3 to 6.
        for (Item needed : Supplements.required(s)) {
            Integer found = null;
            for (int i = SUPP_START; i < SUPP_END; i++) {
                if (!used.contains(i) && items.getItem(i).is(needed)) {
                    found = i;
                    break;
                }
            }
            if (found == null) return null;
            used.add(found);
        }
        return used;
    }

    private void finish(ServerLevel level, BlockPos pos) {
        Sequence s = formulaSequence();
        List<Integer> mains = s == null ? null : mainSlotsToConsume(s);
        List<Integer> supps = s == null ? null : suppSlotsToConsume(s);
        // The slots are derived again here so that what gets consumed matches the current
        // contents; if anything is now missing, progress resets and nothing is taken.
        if (s == null || mains == null || supps == null) { progress = 0; return; }

        for (int i : mains) items.removeItem(i, 1);
        for (int i : supps) {
            ItemStack st = items.getItem(i);
            // The remainder is read before removal. A single item empties its slot and the
            // remainder goes back into it; from a stack of three, two remain, so the remainder is
            // dropped above the cauldron.
            ItemStack remainder = st.getCraftingRemainingItem();
            items.removeItem(i, 1);
            if (!remainder.isEmpty()) {
                if (items.getItem(i).isEmpty()) items.setItem(i, remainder);
                else Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, remainder);
            }
        }
        // The whole base slot is cleared, so the water bottle leaves no glass bottle behind.
        items.setItem(BASE, ItemStack.EMPTY);
        items.setItem(OUTPUT, BeyonderPotionItem.create(s.pathway(), s.rank()));
        progress = 0;
        level.playSound(null, pos, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.BLOCKS, 1f, 0.8f);
        level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 1f, 0.5f);
        // A colour of 0, from finishNow or a tag without one, falls back to the formula's pathway
        // colour.
        Vfx.ritualComplete(level, pos, ritualColor != 0 ? ritualColor : formulaColor(s));
    }

    private static int formulaColor(Sequence s) {
        Pathway pw = s == null ? null : PathwayRegistry.get(s.pathway());
        // Gives 0 when the pathway is not in the registry.
        return pw == null ? 0 : pw.color();
    }

    public int ritualColor() {
        return ritualColor;
    }

    // ------------------------------------------------------------------ client ritual visuals

    /** Client tick: hands the cauldron to the registered VFX hook. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, RitualCauldronBlockEntity be) {
        // All client visuals go through this replaceable hook; the block entity itself draws
        // nothing.
        VfxHooks.cauldronTick.accept(be);
    }

    // ------------------------------------------------------------------ NBT

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the colour reaches clients this way; items and progress stay on the server.
        CompoundTag tag = new CompoundTag();
        tag.putInt("ritual_color", ritualColor);
        return tag;
    }

    @Nullable @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the getUpdateTag contents.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Copies the slots into a fixed-size list because ContainerHelper reads and writes a
        // NonNullList.
        NonNullList<ItemStack> list = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        for (int i = 0; i < SIZE; i++) list.set(i, items.getItem(i));
        ContainerHelper.saveAllItems(tag, list, registries);
        tag.putInt("progress", progress);
        tag.putInt("ritual_color", ritualColor);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("ritual_color")) ritualColor = tag.getInt("ritual_color");
        // A tag without "Items", like the one from getUpdateTag, updates only the colour and
        // leaves the slots and progress untouched.
        if (!tag.contains("Items")) return;
        NonNullList<ItemStack> list = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        for (int i = 0; i < SIZE; i++) items.setItem(i, list.get(i));
        progress = tag.getInt("progress");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.lotm.ritual_cauldron");
    }

    @Nullable @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // With no level there is nothing to bind the menu to, so it gets the NULL access.
        ContainerLevelAccess access = level == null ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(level, worldPosition);
        // The menu works on the live container and data object, so slot edits and progress show up
        // directly.
        return new RitualCauldronMenu(id, inv, items, data, access);
    }
}

/*
 * Holds the deferred block and item registers for the lotm namespace and the ids of the three
 * unique items. item(id) maps an id back to its registered item. register(bus) attaches both
 * registers to the mod event bus; the holders return values only after that registration has run.
 */
package dev.dalnoren.unique;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the three world-unique artifacts and the Slate Altar that issues
 * the Blasphemy Slate.
 */
public final class ModUnique {

    public static final String SLATE_ID = "blasphemy_slate";
    public static final String SCEPTER_ID = "scepter_of_order";
    public static final String TOOTH_ID = "leviathans_tooth";

    /**
     * Called once per registration, so each unique item gets its own properties object: one per
     * stack, epic rarity, fire resistant.
     */
    private static Item.Properties props() {
        return new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant();
    }

    /**
     * Any id other than the slate and scepter ids, including an unknown one, resolves to the
     * tooth.
     */
    public static Item item(String id) {
        return switch (id) {
            case SLATE_ID -> BLASPHEMY_SLATE.get();
            case SCEPTER_ID -> SCEPTER_OF_ORDER.get();
            default -> LEVIATHANS_TOOTH.get();
        };
    }

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("lotm");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("lotm");

    public static final DeferredItem<BlasphemySlateItem> BLASPHEMY_SLATE =
            ITEMS.registerItem("blasphemy_slate", BlasphemySlateItem::new, props());

    public static final DeferredItem<ScepterOfOrderItem> SCEPTER_OF_ORDER =
            ITEMS.registerItem("scepter_of_order", ScepterOfOrderItem::new, props());

    public static final DeferredItem<LeviathansToothItem> LEVIATHANS_TOOTH =
            ITEMS.registerItem("leviathans_tooth", LeviathansToothItem::new, props());

    /**
     * Strength -1 makes the altar unbreakable by mining, the very high resistance stops
     * explosions, and no loot table means it drops nothing. Random ticks drive its FILLED resync,
     * and its light is 12 when filled and 4 when empty.
     */
    public static final DeferredBlock<SlateAltarBlock> SLATE_ALTAR = BLOCKS.register("slate_altar", () ->
            new SlateAltarBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(-1.0f, 3_600_000.0f)
                    .noLootTable()
                    .sound(SoundType.DEEPSLATE_TILES)
                    .randomTicks()
                    .lightLevel(s -> s.getValue(SlateAltarBlock.FILLED) ? 12 : 4)));

    public static final DeferredItem<BlockItem> SLATE_ALTAR_ITEM = ITEMS.registerSimpleBlockItem(
            SLATE_ALTAR, new Item.Properties().rarity(Rarity.EPIC));

    /**
     * Both registers must be added to the bus, or none of their holders ever gets a value.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    private ModUnique() {
    }
}

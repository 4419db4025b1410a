/*
 * Builds five creative tabs under "lotm": main, potions, formulas, ingredients and equipment,
 * chained in that order through withTabsBefore. Each displayItems lambda runs when the game fills
 * the tab, so entries drawn from PathwayRegistry, ArtifactCatalog, BossMoveset, ModCreatures and
 * ModGear reflect what those hold at that time. Items that carry data, such as potions, formulas,
 * characteristics, ingredients, invocations and artifacts, are built by their item class's create
 * factory from an id and, where needed, a rank. The other entries are plain registered items
 * accepted in a fixed order.
 */
package dev.dalnoren.registry;

import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.BossMoveset;
import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.item.BeyonderPotionItem;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.InvocationItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.unique.ModUnique;

import java.util.Comparator;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Creative tabs listing every potion, formula, characteristic, ingredient,
 * summoning item and piece of equipment.
 */
public final class ModCreativeTabs {

    /**
     * Every tab below is added to this register, so it must be attached to the mod event bus for
     * any tab to appear.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "lotm");

    /**
     * The icon supplier is lazy and builds a fool-pathway potion at rank 9 only when the icon is
     * first needed.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lotm.main"))
                    .icon(() -> BeyonderPotionItem.create("fool", 9))
                    .displayItems((params, out) -> {
                        // Entries appear in the tab in the order they are accepted, so moving
                        // these calls reorders the tab.
                        out.accept(ModItems.MYSTICISM_PRIMER.get());
                        out.accept(ModItems.ARTIFACT_CODEX.get());
                        out.accept(ModItems.RITUAL_CAULDRON.get());
                        out.accept(ModItems.RITUAL_CANDLE.get());
                        out.accept(ModItems.BELIEVER_TOKEN.get());
                        out.accept(ModItems.SPIRIT_KEY.get());
                        out.accept(ModItems.FORSAKEN_SIGIL.get());
                        out.accept(ModItems.ASTRAL_KEY.get());
                        out.accept(ModItems.GRAY_FOG_INVITATION.get());
                        out.accept(ModItems.COSMOS_BREACH.get());
                        out.accept(ModItems.WAYHOME.get());
                        out.accept(ModItems.STYX_WATER.get());
                        out.accept(ModItems.STAR_CHART.get());
                        out.accept(ModItems.DROWNED_COMPASS.get());
                        out.accept(ModItems.RED_SUMMER_EMBER.get());
                        out.accept(ModItems.BLANK_TAROT.get());
                        out.accept(ModItems.GRAY_FOG_KEY.get());
                        out.accept(ModItems.SEAL.get());
                        out.accept(ModItems.CREATURE_ANCHOR.get());
                        out.accept(ModItems.ROGUE_BEYONDER_SPAWN_EGG.get());
                        // Catalogue creature eggs follow the rogue beyonder egg in ModCreatures'
                        // insertion order. If ModCreatures.init has not run, this loop adds
                        // nothing.
                        for (var egg : ModCreatures.eggs()) out.accept(egg.get());
                        out.accept(ModItems.AHAB_SPAWN_EGG.get());
                        out.accept(ModItems.THE_FOOLS_AVATAR_SPAWN_EGG.get());
                        out.accept(ModItems.WITCH_KING_SPAWN_EGG.get());
                        out.accept(ModItems.THE_FOOLS_TRUE_FORM_SPAWN_EGG.get());
                        out.accept(ModItems.HOLLOW_NIGHTWATCHER_SPAWN_EGG.get());
                        out.accept(ModItems.ARCHIVIST_SPAWN_EGG.get());
                        out.accept(ModItems.FATESPINNER_SPAWN_EGG.get());
                        out.accept(ModItems.GREENMOTHER_SPAWN_EGG.get());
                        out.accept(ModItems.FILTHY_MONARCH_SPAWN_EGG.get());
                        out.accept(ModItems.LAWGIVER_SPAWN_EGG.get());
                        // An invocation item is listed only for pathways whose id gives a non-null
                        // BossMoveset.forClaim. A pathway with no boss moveset is skipped without
                        // error.
                        for (var p : PathwayRegistry.all()) {
                            if (BossMoveset.forClaim(p.id()) != null) {
                                out.accept(InvocationItem.create(p.id()));
                            }
                        }
                        // Each catalogued artifact gets one sealed-artifact stack, in the order
                        // ArtifactCatalog.all returns.
                        for (var a : ArtifactCatalog.all()) {
                            out.accept(SealedArtifactItem.create(a.id()));
                        }
                        // Only the rank 9 formula of each pathway appears here; the FORMULAS tab
                        // lists every rank.
                        for (var p : PathwayRegistry.all()) {
                            out.accept(PotionFormulaItem.create(p.id(), 9));
                        }
                    })
                    .build());

    /**
     * withTabsBefore(MAIN.getKey()) orders this tab after main. A DeferredHolder knows its key
     * before registration, so this works inside the builder.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> POTIONS = TABS.register("potions",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lotm.potions"))
                    .icon(() -> BeyonderPotionItem.create("sun", 5))
                    .withTabsBefore(MAIN.getKey())
                    .displayItems((params, out) -> {
                        // Each pathway contributes one potion per sequence, in the order
                        // sequencesDescending returns. A pathway with three sequences yields three
                        // stacks.
                        for (var p : PathwayRegistry.all()) {
                            for (var s : p.sequencesDescending()) {
                                out.accept(BeyonderPotionItem.create(p.id(), s.rank()));
                            }
                        }
                    })
                    .build());

    /**
     * Placed after the potions tab and uses a door-pathway rank 7 formula as its icon.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FORMULAS = TABS.register("formulas",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lotm.formulas"))
                    .icon(() -> PotionFormulaItem.create("door", 7))
                    .withTabsBefore(POTIONS.getKey())
                    .displayItems((params, out) -> {
                        // Mirrors the potions tab with formula stacks, giving one per pathway
                        // sequence.
                        for (var p : PathwayRegistry.all()) {
                            for (var s : p.sequencesDescending()) {
                                out.accept(PotionFormulaItem.create(p.id(), s.rank()));
                            }
                        }
                    })
                    .build());

    /**
     * Chained after formulas, so it sits fourth, before equipment.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> INGREDIENTS = TABS.register("ingredients",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lotm.ingredients"))
                    .icon(() -> MysticalIngredientItem.create("star_crystal"))
                    .withTabsBefore(FORMULAS.getKey())
                    .displayItems((params, out) -> {
                        // The sorted stream orders ingredients by ascending tier, breaking ties by
                        // the natural order of their pathway. A tier 1 ingredient therefore always
                        // comes before a tier 2 one, whatever its pathway. The registry's list
                        // itself is not reordered.
                        PathwayRegistry.ingredients().stream()
                                .sorted(Comparator.comparingInt(
                                                IngredientInfo::tier)
                                        .thenComparing(IngredientInfo::pathway))
                                .forEach(i -> out.accept(
                                        MysticalIngredientItem.create(i.id())));
                        // Characteristics follow all the ingredients, with one stack per pathway
                        // sequence, like the potion and formula tabs.
                        for (var p : PathwayRegistry.all()) {
                            for (var s : p.sequencesDescending()) {
                                out.accept(CharacteristicItem.create(p.id(), s.rank()));
                            }
                        }
                    })
                    .build());

    /** Gear items plus the unique items. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> EQUIPMENT = TABS.register("equipment",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lotm.equipment"))
                    .icon(() -> new ItemStack(ModGear.REVOLVER.get()))
                    .withTabsBefore(INGREDIENTS.getKey())
                    .displayItems((params, out) -> {
                        // Gear comes first in ModGear.TAB iteration order, then four unique items
                        // in this fixed order.
                        for (var item : ModGear.TAB) out.accept(item.get());
                        out.accept(ModUnique.SLATE_ALTAR_ITEM.get());
                        out.accept(ModUnique.BLASPHEMY_SLATE.get());
                        out.accept(ModUnique.SCEPTER_OF_ORDER.get());
                        out.accept(ModUnique.LEVIATHANS_TOOTH.get());
                    })
                    .build());

    private ModCreativeTabs() {}
}

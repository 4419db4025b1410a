/*
 * Checks what the mod's start leaves in place once Host.reset() has run. J01 walks every attached
 * deferred register in the "lotm" namespace and resolves each holder. It also checks the creature
 * types with their attributes, the network payloads, both configs, the data catalogs and a spawn
 * placement. J02 reads the creative tabs' display items and looks for particular stacks with
 * has(), which compares by item and components. It also checks exact stack counts for two of the
 * tabs.
 */
package dev.dalnoren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.gear.Regalia;
import dev.dalnoren.item.BeyonderPotionItem;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.registry.ModCreatures;
import dev.dalnoren.registry.ModCreativeTabs;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.unique.ModUnique;
import dev.dalnoren.world.structure.StructureConfig;
import dev.dalnoren.world.structure.StructureDefs;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.ModLoading;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.junit.jupiter.api.Test;

/** A. Loading: what the loader's start leaves behind for every later job. */
class LoadingJobsTest {

    /** J01: every register filled and resolvable, creature types, payloads, configs, setup loads, attributes, placements. */
    @Test
    void j01_modLoadFillsRegistriesAndLoadsData() {
        Host.reset();
        long entries = 0;
        // Registers from other namespaces are skipped, so the count covers only this mod's
        // entries.
        for (DeferredRegister<?> r : DeferredRegister.attached()) {
            if (!r.getNamespace().equals("lotm")) continue;
            for (var h : r.getEntries()) {
                // The holder's id is the failure message, so a holder that does not resolve is
                // named in the report.
                assertNotNull(h.get(), h.getId().toString());
                entries++;
            }
        }
        // A lower bound, not an exact count, so adding entries does not break this check.
        assertTrue(entries > 300, "lotm entries: " + entries);
        // ModGear.register ran Regalia.init and ModUnique.register.
        assertFalse(Regalia.ITEMS.isEmpty());
        // Each Regalia item must resolve, not just be present in the map.
        Regalia.ITEMS.values().forEach(i -> assertNotNull(i.get()));
        assertNotNull(ModUnique.SCEPTER_OF_ORDER.get());
        // Each catalog creature needs both a registered entity type and a default-attribute
        // supplier, or it could not be spawned with stats.
        for (String id : CreatureCatalog.ids()) {
            assertNotNull(ModCreatures.type(id), id);
            assertTrue(DefaultAttributes.hasSupplier(ModCreatures.type(id)), id);
        }
        // At least one registered payload must be in the lotm namespace.
        assertTrue(ModLoading.PAYLOADS.keySet().stream().anyMatch(k -> k.getNamespace().equals("lotm")));
        assertTrue(LotmConfig.SPEC.isLoaded());
        assertTrue(StructureConfig.SPEC.isLoaded());
        // The pathway count is exact: 22.
        assertEquals(22, PathwayRegistry.ids().size());
        assertTrue(AbilityRegistry.all().size() > 300);
        assertFalse(StructureDefs.all().isEmpty());
        assertFalse(ArtifactCatalog.all().isEmpty());
        assertTrue(DefaultAttributes.hasSupplier(ModEntities.ROGUE_BEYONDER.get()));
        // The rogue beyonder must have both attributes and a spawn placement entry.
        assertTrue(ModLoading.SPAWN_PLACEMENTS.stream().anyMatch(e -> e.entityType() == ModEntities.ROGUE_BEYONDER.get()));
    }

    /** J02: the five tabs list their items, gear and uniques included. */
    @Test
    void j02_creativeTabsListTheirItems() {
        Host.reset();
        List<ItemStack> main = ModCreativeTabs.MAIN.get().getDisplayItems();
        assertTrue(has(main, new ItemStack(ModItems.MYSTICISM_PRIMER.get())));
        assertTrue(has(main, PotionFormulaItem.create("door", 9)));
        // The exact count of 220 fails if any potion stack is added to or dropped from the tab.
        assertEquals(220, ModCreativeTabs.POTIONS.get().getDisplayItems().size());
        assertTrue(has(ModCreativeTabs.POTIONS.get().getDisplayItems(), BeyonderPotionItem.create("sun", 0)));
        assertTrue(has(ModCreativeTabs.FORMULAS.get().getDisplayItems(), PotionFormulaItem.create("moon", 4)));
        CreativeModeTab ingredients = ModCreativeTabs.INGREDIENTS.get();
        // The first ingredient the registry yields is used, so this check holds whatever the
        // ingredient list contains.
        String firstIngredient = PathwayRegistry.ingredients().iterator().next().id();
        assertTrue(has(ingredients.getDisplayItems(), MysticalIngredientItem.create(firstIngredient)));
        assertTrue(has(ingredients.getDisplayItems(), CharacteristicItem.create("fool", 5)));
        List<ItemStack> equipment = ModCreativeTabs.EQUIPMENT.get().getDisplayItems();
        assertTrue(has(equipment, new ItemStack(ModGear.REVOLVER.get())));
        assertTrue(has(equipment, new ItemStack(ModUnique.LEVIATHANS_TOOTH.get())));
        // The equipment tab holds exactly four stacks beyond those listed in ModGear.TAB.
        assertEquals(ModGear.TAB.size() + 4, equipment.size());
    }

    private static boolean has(List<ItemStack> list, ItemStack wanted) {
        // Stack count is ignored here: only the item and its components must match.
        return list.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, wanted));
    }
}

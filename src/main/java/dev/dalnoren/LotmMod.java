/*
 * Mod entry point: the loader constructs it with the mod event bus and container, and the
 * constructor attaches each registry to that bus, adds the network-registration listener and
 * registers two server-side configs.
 */
package dev.dalnoren;

import com.mojang.logging.LogUtils;

import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.network.ModNetwork;
import dev.dalnoren.registry.ModAttachments;
import dev.dalnoren.registry.ModBlockEntities;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModCreativeTabs;
import dev.dalnoren.registry.ModCreatures;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.registry.ModMenus;
import dev.dalnoren.registry.ModRecipes;
import dev.dalnoren.registry.ModVillagers;
import dev.dalnoren.vfx.VfxParticles;
import dev.dalnoren.world.ModWorldgen;
import dev.dalnoren.world.structure.StructureConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(LotmMod.MODID)
public class LotmMod {
    public static final String MODID = "lotm";
    public static final Logger LOGGER = LogUtils.getLogger();

    public LotmMod(IEventBus modBus, ModContainer container) {
        ModComponents.COMPONENTS.register(modBus);
        ModAttachments.ATTACHMENTS.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModCreatures.init();
        ModItems.ITEMS.register(modBus);
        ModGear.register(modBus);
        ModRecipes.SERIALIZERS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModMenus.MENUS.register(modBus);
        VfxParticles.PARTICLES.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModWorldgen.GENERATORS.register(modBus);
        ModWorldgen.PLACEMENTS.register(modBus);
        ModVillagers.POI_TYPES.register(modBus);
        ModVillagers.PROFESSIONS.register(modBus);
        // Only the method reference is stored here; ModNetwork.register runs later, when the bus
        // posts the event it accepts.
        modBus.addListener(ModNetwork::register);
        container.registerConfig(ModConfig.Type.SERVER, LotmConfig.SPEC);
        // This second SERVER config is given its own file name because the first one already uses
        // the default server file for this mod id.
        container.registerConfig(ModConfig.Type.SERVER, StructureConfig.SPEC, "lotm-structures-server.toml");
    }
}

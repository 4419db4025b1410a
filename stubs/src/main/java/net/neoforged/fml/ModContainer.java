/*
 * Checks config names only within this container and loads nothing; NeoForge's config tracker
 * checks across all mods and loads the files.
 */
package net.neoforged.fml;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, ModConfig.defaultFileName(type, modId));
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        for (ModConfig c : configs) {
            if (c.getFileName().equals(fileName)) throw new IllegalArgumentException("Duplicate config file name " + fileName);
        }
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}

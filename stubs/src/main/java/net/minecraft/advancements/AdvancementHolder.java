package net.minecraft.advancements;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** The host's Advancement value, plain: the names of its criteria and its display title (null when it has no display). */
public record AdvancementHolder(ResourceLocation id, Set<String> criteria, @Nullable Component title) {
}

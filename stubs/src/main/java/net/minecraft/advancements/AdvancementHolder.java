package net.minecraft.advancements;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id) {
}

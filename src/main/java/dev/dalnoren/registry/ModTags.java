/*
 * Holds a key for the structure tag lotm:mystical_sites. The key has no members of its own; they
 * come from the matching structure tag data file.
 */
package dev.dalnoren.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class ModTags {
    public static final TagKey<Structure> MYSTICAL_SITES = TagKey.create(
        Registries.STRUCTURE,
        ResourceLocation.fromNamespaceAndPath("lotm", "mystical_sites"));

    private ModTags() {}
}

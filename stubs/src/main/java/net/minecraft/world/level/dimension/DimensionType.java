package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                            double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height,
                            int logicalHeight, float ambientLight) {
    public static final DimensionType DEFAULT_OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, true,
            1.0, true, false, -64, 384, 384, 0.0F);

    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }
}

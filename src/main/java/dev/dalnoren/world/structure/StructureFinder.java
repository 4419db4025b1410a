package dev.dalnoren.world.structure;

import com.mojang.datafixers.util.Pair;

import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.LotmSites;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves fixed positions, grid sites and spread worldgen structures to one nearest-point
 * answer, so the caller asks one question.
 */
public final class StructureFinder {
    /** One discovery's reference point, shared by map placement and find/track actions. */
    public record Found(StructureDefs.Def def, BlockPos pos, ChunkPos start) {
        /** The ledger key for this place's start chunk. */
        public String key(ServerLevel level) {
            return StructureState.startKey(level.dimension(), def.id(), start);
        }

        @Nullable
        public StructureState.Status status(ServerLevel level) {
            return StructureState.get(level.getServer()).status(key(level));
        }
    }

    private StructureFinder() {}

    /**
     * Nearest match among definitions passing `filter` in the level's dimension, or null.
     */
    @Nullable
    public static Found nearest(ServerLevel level, BlockPos from, Predicate<StructureDefs.Def> filter) {
        Found best = null;
        // Starting at MAX_VALUE lets the first candidate always win.
        double bestD = Double.MAX_VALUE;

        // Fixed points first; spread structures are collected for the generator search below.
        List<Holder<Structure>> spread = new ArrayList<>();
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (StructureDefs.Def def : StructureDefs.all()) {
            if (!def.dimension().equals(level.dimension()) || !filter.test(def)) continue;
            switch (def.placement()) {
                case FIXED -> {
                    // This break leaves the switch only, so a FIXED def without a position is
                    // simply skipped.
                    if (def.fixedPos() == null) break;
                    double d = def.fixedPos().distSqr(from);
                    if (d < bestD) {
                        bestD = d;
                        // The fixed position's own chunk serves as the start chunk for the ledger
                        // key.
                        best = new Found(def, def.fixedPos(), new ChunkPos(def.fixedPos()));
                    }
                }
                // Only spread defs registered as lotm:<id> structures are searched; others drop
                // out silently.
                case SPREAD -> registry.getHolder(ResourceKey.create(
                        Registries.STRUCTURE,
                        ResourceLocation.fromNamespaceAndPath("lotm", def.id())))
                        .ifPresent(spread::add);
                default -> {}
            }
        }

        // Grid sites are looked up directly instead of generating chunks.
        LotmSites.Site site = LotmSites.nearest(LotmDimensions.style(level.dimension()),
                from.getX(), from.getZ(), 12, candidate ->
                candidate.dimension().equals(level.dimension()) && filter.test(candidate));
        // Site hits are used only in special dimensions, even when the site lookup found one.
        if (site != null && LotmDimensions.isSpecial(level.dimension())) {
            // One block above the site's top.
            BlockPos p = new BlockPos(site.x(), site.top() + 1, site.z());
            double d = p.distSqr(from);
            if (d < bestD) {
                bestD = d;
                best = new Found(site.def(), p, new ChunkPos(p));
            }
        }

        // Spread structures go through the generator's own locate search.
        if (!spread.isEmpty()) {
            Pair<BlockPos, Holder<Structure>> hit = level.getChunkSource().getGenerator().findNearestMapStructure(
                    level, HolderSet.direct(spread), from, 100, false);
            if (hit != null) {
                // Only the path is kept, which matches because every searched holder was built in
                // the lotm namespace; an unkeyed holder yields "" and no def.
                String id = hit.getSecond().unwrapKey()
                        .map(k -> k.location().getPath()).orElse("");
                StructureDefs.Def def = StructureDefs.get(id);
                // Strict < means a tie keeps the earlier fixed or site answer.
                if (def != null && hit.getFirst().distSqr(from) < bestD) {
                    best = new Found(def, hit.getFirst(), new ChunkPos(hit.getFirst()));
                }
            }
        }
        return best;
    }

    /** Compass bearing from (fromX,fromZ) facing yaw to (toX,toZ), as one of eight arrows. */
    public static String arrow(double fromX, double fromZ, float yaw, double toX, double toZ) {
        // atan2 puts +X at 0 degrees; subtracting 90 lines that up with yaw 0 facing +Z. A target
        // due +Z at yaw 0 gives 90 - 90 - 0 = 0, straight ahead.
        double angle = Math.toDegrees(Math.atan2(toZ - fromZ, toX - fromX)) - 90.0 - yaw;
        // Java % keeps the sign of the dividend, so this maps any angle into 0..360; -90 becomes
        // 270 ("←").
        angle = ((angle % 360.0) + 360.0) % 360.0;
        String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        // % 8 wraps a rounded 8 back to 0: 350 / 45 rounds to 8, which shows "↑".
        return arrows[(int) Math.round(angle / 45.0) % 8];
    }
}

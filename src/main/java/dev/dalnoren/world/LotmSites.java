package dev.dalnoren.world;

import dev.dalnoren.world.structure.StructureDefs;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Structured sites: jittered one-per-cell on a deterministic grid derived from
 * the structure pool, pure {@link LotmTerrain#hash} noise so the same inputs
 * always give the same sites with no saved state.
 */
public final class LotmSites {
    /** Extra margin around a site's radius over which it blends into the land. */
    public static final int BLEND = 14;
    /** Horizontal clearance (on top of a site's radius) kept free around world origin. */
    private static final int ARRIVAL_CLEARANCE = 112;

    /** A resolved site: centre column, the surface Y to place its base at, its
     * influence radius, and the {@link StructureDefs.Def} for footprint rules. */
    public record Site(int x, int z, int top, int radius, StructureDefs.Def def) {
        public double distance(int px, int pz) {
            double dx = px - x, dz = pz - z;
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    private LotmSites() {
    }

    /** The site occupying grid cell {@code (cx,cz)} for {@code style}, or
     * {@code null} if the style has no site grid or that cell is empty.
     * Deterministic in {@code (style, cx, cz)}. */
    @Nullable
    public static Site siteInCell(LotmTerrain.Style style, int cx, int cz) {
        StructureDefs.Grid grid = StructureDefs.grid(style);
        if (grid == null) {
            return null; // this style has no site grid
        }
        List<StructureDefs.Def> defs = StructureDefs.siteDefs(style);
        // A cell holds a site only when its noise does not exceed grid.chance(), so a higher
        // chance fills more cells.
        if (defs.isEmpty() || LotmTerrain.hash(cx, 0, cz, 9001 + style.ordinal()) > grid.chance()) {
            return null;
        }

        // --- weighted definition pick on its own noise channel ----------------
        int totalWeight = 0;
        for (StructureDefs.Def def : defs) {
            // Negative weights count as zero, so such definitions are never picked.
            totalWeight += Math.max(0, def.siteWeight());
        }
        if (totalWeight <= 0) {
            return null;
        }
        // Each step reads its own noise channel (its own second argument and seed), so presence,
        // pick and offsets do not move together.
        double roll = LotmTerrain.hash(cx, 1, cz, 9101 + style.ordinal()) * totalWeight;
        // Fallback if the roll never drops below zero, for example when the noise hits the top of
        // its range.
        StructureDefs.Def def = defs.get(defs.size() - 1);
        for (StructureDefs.Def candidate : defs) {
            roll -= Math.max(0, candidate.siteWeight());
            if (roll < 0) {
                def = candidate;
                break;
            }
        }

        // --- jittered centre, kept a margin inside the cell -------------------
        int cell = grid.cell();
        int margin = def.siteRadius() + BLEND + 8;
        // The span never drops below 16. With cell 96 and radius 30, the margin is 52 and 96 - 104
        // is -8, so the span becomes 16 and the site can reach past the cell edge.
        int span = Math.max(16, cell - 2 * margin);
        int ox = margin + (int) (LotmTerrain.hash(cx, 2, cz, 9201 + style.ordinal()) * span);
        int oz = margin + (int) (LotmTerrain.hash(cx, 3, cz, 9301 + style.ordinal()) * span);
        // Snap to chunk corners so a multi-chunk site's parts tile seamlessly.
        int x = Math.floorDiv(cx * cell + ox, 16) * 16;
        int z = Math.floorDiv(cz * cell + oz, 16) * 16;

        // Keep the area around world origin clear.
        if ((long) x * x + (long) z * z < (long) (ARRIVAL_CLEARANCE + def.siteRadius())
            * (ARRIVAL_CLEARANCE + def.siteRadius())) {
            return null;
        }

        // --- the site's base height (flat, so its footprint sits on land) -----
        int top;
        if (grid.top() < 0) { // "match the land" mode
            // The land height is clamped to 48..76.
            top = Math.max(48, Math.min(76, LotmTerrain.naturalTop(style, x, z)));
        } else {
            // If the noise lies in [0,1), the offset runs from -4 to +4 around grid.top().
            top = grid.top() + (int) (LotmTerrain.hash(cx, 4, cz, 9401 + style.ordinal()) * 9) - 4;
        }
        return new Site(x, z, top, def.siteRadius(), def);
    }

    /** The structure site whose influence (its radius plus {@link #BLEND}) covers
     * column {@code (x,z)} for {@code style}, else {@code null}. */
    @Nullable
    public static Site siteAt(LotmTerrain.Style style, int x, int z) {
        StructureDefs.Grid grid = StructureDefs.grid(style);
        if (grid == null) {
            return null;
        }
        // The column's own cell and its eight neighbours are tested, since a site can reach past
        // its cell edge; the closest covering site wins.
        int ccx = Math.floorDiv(x, grid.cell());
        int ccz = Math.floorDiv(z, grid.cell());
        Site best = null;
        long bestD = Long.MAX_VALUE;
        for (int dcx = -1; dcx <= 1; dcx++) {
            for (int dcz = -1; dcz <= 1; dcz++) {
                Site s = siteInCell(style, ccx + dcx, ccz + dcz);
                if (s == null) {
                    continue;
                }
                long dx = x - s.x, dz = z - s.z;
                long reach = s.radius + BLEND;
                long d = dx * dx + dz * dz;
                if (d <= reach * reach && d < bestD) {
                    bestD = d;
                    best = s;
                }
            }
        }
        return best;
    }

    /** The structure site centred at the corner of chunk {@code (chunkX,chunkZ)}
     * for {@code style}, else {@code null}. */
    @Nullable
    public static Site siteForChunk(LotmTerrain.Style style, int chunkX, int chunkZ) {
        StructureDefs.Grid grid = StructureDefs.grid(style);
        if (grid == null) {
            return null;
        }
        int x = chunkX * 16, z = chunkZ * 16;
        Site s = siteInCell(style, Math.floorDiv(x, grid.cell()), Math.floorDiv(z, grid.cell()));
        // Only the chunk whose corner equals the snapped centre matches, so each site is reported
        // for exactly one chunk.
        return (s != null && s.x == x && s.z == z) ? s : null;
    }

    /** Nearest site for {@code style} within {@code maxCells} cell-rings of
     * {@code (x,z)} whose definition passes {@code filter}, or {@code null}.
     * Walks outward ring by ring, stopping once no farther ring can hold a
     * closer site. */
    @Nullable
    public static Site nearest(LotmTerrain.Style style, int x, int z, int maxCells,
                               Predicate<StructureDefs.Def> filter) {
        StructureDefs.Grid grid = StructureDefs.grid(style);
        if (grid == null) {
            return null;
        }
        int ccx = Math.floorDiv(x, grid.cell());
        int ccz = Math.floorDiv(z, grid.cell());
        Site best = null;
        double bestD = Double.MAX_VALUE;
        for (int ring = 0; ring <= maxCells; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue; // walk only this ring's perimeter
                    }
                    Site s = siteInCell(style, ccx + dx, ccz + dz);
                    if (s != null && filter.test(s.def())) {
                        double d = s.distance(x, z);
                        if (d < bestD) {
                            bestD = d;
                            best = s;
                        }
                    }
                }
            }
            // Every cell beyond this ring is at least (ring * cell) away.
            if (best != null && bestD < (double) ring * grid.cell()) {
                break;
            }
        }
        return best;
    }
}

package dev.dalnoren.world;

import dev.dalnoren.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Every dimension's surface, as a pure function of (style, x, z). Because the shape depends only
 * on its position -- no state, no ordering, no randomness that varies between calls -- any column
 * can be asked about or generated at any time and always gives the same answer.
 *
 * <p>Three things, in order of importance:
 *
 * <ul>
 *   <li>{@link #topSolid} -- the height map.
 *   <li>{@link #blockAt} -- what a given block IS. {@link #fill} writes it.
 *   <li>{@link #columnBlock} -- a scalar answer for one block, for callers that check blocks one
 *       at a time.
 * </ul>
 *
 * <p>Site terrain ({@link LotmSites}) is flattened into a plateau and eased back into the natural
 * shape around it.
 */
public final class LotmTerrain {

    /**
     * The six dimensions, as a plain enum so this class does not have to reach for the registry.
     * Unknown ids fall back to {@link #SPIRIT}.
     */
    public enum Style {
        SPIRIT("spirit"),
        FORSAKEN("forsaken"),
        ASTRAL("astral"),
        FOG("fog"),
        COSMOS("cosmos"),
        UNDERWORLD("underworld");

        public final String id;

        Style(String id) {
            this.id = id;
        }

        /**
         * A null or unknown id also gives SPIRIT, since no constant's id equals it.
         */
        public static Style byId(String id) {
            for (Style s : values()) if (s.id.equals(id)) return s;
            return SPIRIT;
        }
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();

    private static final BlockState CALCITE = Blocks.CALCITE.defaultBlockState();
    private static final BlockState QUARTZ = Blocks.QUARTZ_BLOCK.defaultBlockState();
    private static final BlockState SMOOTH_QUARTZ = Blocks.SMOOTH_QUARTZ.defaultBlockState();
    private static final BlockState AMETHYST = Blocks.AMETHYST_BLOCK.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState BLACKSTONE = Blocks.BLACKSTONE.defaultBlockState();
    private static final BlockState GILDED = Blocks.GILDED_BLACKSTONE.defaultBlockState();
    private static final BlockState BRICKS = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState END_STONE = Blocks.END_STONE.defaultBlockState();
    private static final BlockState OBSIDIAN = Blocks.OBSIDIAN.defaultBlockState();
    private static final BlockState CRYING = Blocks.CRYING_OBSIDIAN.defaultBlockState();
    private static final BlockState SCULK = Blocks.SCULK.defaultBlockState();
    private static final BlockState BASALT = Blocks.POLISHED_BASALT.defaultBlockState();
    private static final BlockState BONE = Blocks.BONE_BLOCK.defaultBlockState();
    private static final BlockState LANTERN = Blocks.SEA_LANTERN.defaultBlockState();
    private static final BlockState PILLAR = Blocks.QUARTZ_PILLAR.defaultBlockState();

    private LotmTerrain() {}

    // ------------------------------------------------------------------ height

    /**
     * Y of the topmost solid block this dimension places at (x, z), or -1 where the column is
     * empty all the way down (the void around an island).
     *
     * <p>Inside one of {@link LotmSites}' sites this is the plateau's own top rather than the
     * natural one, eased back down past the rim so the slope meets the wilderness without a seam.
     */
    public static int topSolid(Style style, int x, int z) {
        // Fog never has sites, so its surface is always the natural one. onSite makes the same
        // exclusion, so the two never disagree.
        if (style != Style.FOG) {
            LotmSites.Site s = LotmSites.siteAt(style, x, z);
            // plateauTop reads naturalTop rather than this method, so looking up a site never
            // loops back into site lookup.
            if (s != null) return plateauTop(style, s, x, z);
        }
        return naturalTop(style, x, z);
    }

    /** True where {@link LotmSites} labels this column a site, without knowing its height. */
    public static boolean onSite(Style style, int x, int z) {
        return style != Style.FOG && LotmSites.siteAt(style, x, z) != null;
    }

    /** The top the surrounding wilderness would have at (x, z), ignoring any site. */
    public static int naturalTop(Style style, int x, int z) {
        long r2 = (long) x * x + (long) z * z;
        if (style == Style.FOG) {
            // A low wool plain around the flat palace floor.
            if (onPalace(x, z)) return 64;
            // Noise is 0..1, so the plain stays between 55 and 58, below the palace floor at 64.
            return 55 + (int) (3 * noise(x, z, 14, 41));
        }
        return switch (style) {
            // Each hub is a flat disc at a fixed height. Past its radius the island shape takes
            // over.
            case SPIRIT -> r2 <= 18 * 18 ? 96 : islandTop(strength(style, x, z), x, z, 88, 16, 3);
            // fbm and ridge are both 0..1, so this ground runs from 38 up to about 86.
            case FORSAKEN -> r2 <= 14 * 14 ? 72 : 38 + (int) (
                    34 * fbm(x, z, 40, 11) + 14 * ridge(x, z, 18, 12));
            case ASTRAL -> r2 <= 22 * 22 ? 132 : islandTop(strength(style, x, z), x, z, 118, 24, 23);
            case COSMOS -> r2 <= 7 * 7 ? 80 : islandTop(strength(style, x, z), x, z, 64, 28, 33);
            case UNDERWORLD -> underworldTop(x, z, r2);
            case FOG -> 64;
        };
    }

    // ------------------------------------------------------------ the plateau

    /**
     * The level of a site: flat across the whole radius.
     *
     * <p>Outside the rim the surface eases back toward the wilderness over 14 blocks so a site
     * never ends in a wall.
     */
    private static int plateauTop(Style style, LotmSites.Site s, int x, int z) {
        double d = s.distance(x, z);
        if (d <= s.radius()) return s.top();

        // Out past the rim: ease from the rim down/up to the wilderness over 14 blocks.
        int natural = naturalTop(style, x, z);
        // t is 0 at the rim and 1 at 14 blocks out. For example, 7 blocks out gives t 0.5, which
        // smoothstep leaves at 0.5, so the top sits halfway between plateau and wilderness.
        double t = Math.min(1.0, (d - s.radius()) / 14.0);
        t = t * t * (3.0 - 2.0 * t); // smoothstep, so there is no edge to find by walking
        if (floating(style)) {
            // For five blocks past the rim the edge sags slowly and stays solid even over void.
            if (d <= s.radius() + 5) {
                // The edge sags 0.6 blocks per block, so 5 blocks past the rim it is 3 below the
                // plateau.
                int bottom = s.top() - (int) ((d - s.radius()) * 0.6);
                // Taking the larger value keeps the lip from dipping below the sag line. Where the
                // wilderness is void, the lip alone is returned, so the plateau ends in a ledge
                // rather than stopping dead over nothing.
                return natural >= 0 ? Math.max(bottom, (int) Math.round(bottom + (natural - bottom) * t)) : bottom;
            }
            // Beyond the five-block lip, void columns stay void.
            return natural < 0 ? -1 : (int) Math.round(s.top() + (natural - s.top()) * t);
        }
        return (int) Math.round(s.top() + (natural - s.top()) * t);
    }

    /**
     * Where the Underworld sinks from the hall's floor to the wastes' own wobble, across an eight
     * block ring.
     */
    private static int underworldTop(int x, int z, long r2) {
        if (r2 <= 16 * 16) return 64;
        // fbm is 0..1, so the wastes sit between 63 and 68.
        int natural = 63 + (int) (5 * fbm(x, z, 48, 71));
        // t runs from 0 to 1 between radius 16 and 24. For example, radius 20 gives 0.5 and a top
        // halfway to the natural height.
        double t = Math.min(1.0, (Math.sqrt(r2) - 16) / 8.0);
        return (int) Math.round(64 + (natural - 64) * t * t * (3.0 - 2.0 * t));
    }

    /**
     * These are the styles whose columns can be void. The others always return a height.
     */
    private static boolean floating(Style style) {
        return style == Style.SPIRIT || style == Style.ASTRAL || style == Style.COSMOS;
    }

    /**
     * Whether (x, z) lies in the Styx: a thin channel where the blended noise crosses its midline,
     * kept away from the hall and off sites.
     */
    public static boolean styx(Style style, int x, int z) {
        // The blended noise stays in 0..1, and only a band within 0.014 of its midline counts, so
        // the channel is narrow. Radius 28 keeps it well clear of the hall's 16.
        return style == Style.UNDERWORLD && (long) x * x + (long) z * z > 28 * 28 && !onSite(style, x, z)
                && Math.abs(noise(x, z, 160, 79) * 0.85 + noise(x, z, 20, 80) * 0.15 - 0.5) < 0.014;
    }

    // ----------------------------------------------------------- island shape

    /** How strongly (x, z) is land for this dimension: higher is more, and below 0 is void. */
    private static double strength(Style style, int x, int z) {
        double dist = Math.sqrt(x * (double) x + z * (double) z);
        return switch (style) {
            // Inside the hub, strength falls linearly from 1.0 at the origin to 0.5 at the rim.
            case SPIRIT -> dist <= 18 ? 1.0 - dist / 36.0 : island(x, z, 0.58, 24, 1, 8, 2);
            case FORSAKEN, UNDERWORLD -> 1.0;
            case ASTRAL -> dist <= 22 ? 1.0 - dist / 44.0 : island(x, z, 0.78, 40, 21, 12, 22);
            case COSMOS -> dist <= 7 ? 1.0 - dist / 14.0 : island(x, z, 0.93, 48, 31, 16, 32);
            case FOG -> 1.0;
        };
    }

    /** A field's own shape outside its centre: a large form made ragged by a small one. */
    private static double island(int x, int z, double reach, int big, int bigSalt, int small, int smallSalt) {
        double n = noise(x, z, big, bigSalt) * 0.7 + noise(x, z, small, smallSalt) * 0.3;
        // Below reach is void. Above it, the remainder is rescaled to 0..1. For example, reach
        // 0.58 and n 0.79 give 0.5.
        return n < reach ? -1.0 : (n - reach) / (1.0 - reach);
    }

    private static int islandTop(double strength, int x, int z, int floor, int rise, int salt) {
        // Negative strength marks void, reported as -1 like topSolid.
        if (strength < 0) return -1;
        // The cast covers the whole sum. It adds up to rise from fbm plus up to 4 more, the full 4
        // only where strength reaches 1/3, so island edges sit a little lower.
        return floor + (int) (rise * fbm(x, z, 20, salt) + Math.min(1.0, strength * 3.0) * 4);
    }

    private static int islandBottom(double strength, int x, int z, int top, int depth, int salt) {
        // Thicker where strength is high, and the 0.6 power thickens it quickly near the edge. For
        // example, depth 18 at strength 1 puts the bottom 20 to 23 below the top.
        return top - 2 - (int) (depth * Math.pow(Math.max(0, strength), 0.6))
                - (int) (3 * noise(x, z, 5, salt));
    }

    // ---------------------------------------------------------------- palace

    /** The Fog palace's footprint. */
    public static final int PALACE_MIN_X = -22, PALACE_MAX_X = 22;
    public static final int PALACE_MIN_Z = -46, PALACE_MAX_Z = 10;

    public static boolean onPalace(int x, int z) {
        return x >= PALACE_MIN_X && x <= PALACE_MAX_X && z >= PALACE_MIN_Z && z <= PALACE_MAX_Z;
    }

    // ------------------------------------------------------------ void placement

    /** A fixed placement height for each style. */
    public static int voidPlacementHeight(Style style) {
        return switch (style) {
            case SPIRIT -> 94;
            case FORSAKEN, UNDERWORLD, FOG -> 64;
            case ASTRAL -> 128;
            case COSMOS -> 76;
        };
    }

    // --------------------------------------------------------------- arrival

    /** Where travelling to a dimension puts you: just above solid ground at (0, 0). */
    public static BlockPos arrival(Style style) {
        // This is one above the top solid block. For example, Spirit's hub top of 96 gives y 97,
        // unless a site covers the origin and its plateau sets the height.
        return new BlockPos(0, topSolid(style, 0, 0) + 1, 0);
    }

    // ------------------------------------------------------------------ fill

    /** Writes the dimension's terrain and props into a freshly-loaded chunk. */
    public static void fill(ChunkAccess chunk, Style style) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int ox = chunk.getPos().getMinBlockX();
        int oz = chunk.getPos().getMinBlockZ();
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = ox + lx, z = oz + lz;
            int top = topSolid(style, x, z);
            // Void columns get nothing, not even decoration.
            if (top < 0) continue;
            int bottom = bottom(style, x, z, top);
            for (int y = bottom; y <= top; y++) {
                chunk.setBlockState(pos.set(x, y, z), blockAt(style, x, y, z, top), false);
            }
            // (3, 0) is left free for the way-home block. lamp already excludes the origin.
            if (lamp(style, x, z) && !(x == 3 && z == 0)) {
                chunk.setBlockState(pos.set(x, top + 1, z),
                        style == Style.UNDERWORLD ? Blocks.SOUL_LANTERN.defaultBlockState() : LANTERN, false);
            }
            decorate(chunk, pos, style, x, z, top);
            // Scattered basalt pillars capped with bone out on the Forsaken's open plain.
            if (style == Style.FORSAKEN && (long) x * x + (long) z * z > 16 * 16 && !onSite(style, x, z)
                    && noise(x, z, 20, 19) > 0.9 && Math.floorMod(x, 7) == 0 && Math.floorMod(z, 7) == 0) {
                // Pillars rise 12 to 34 blocks. They need both coordinates on a multiple of 7 and
                // noise over 0.9, so they always stand at least 7 apart.
                int high = 12 + (int) (22 * noise(x, z, 8, 18));
                for (int y = top + 1; y < top + high; y++) chunk.setBlockState(pos.set(x, y, z), BASALT, false);
                chunk.setBlockState(pos.set(x, top + high, z), BONE, false);
            }
        }
        // The way-home block stands on the ground at (3, 0), in whichever chunk holds it.
        int hx = 3, hz = 0;
        // This runs after the column loop, so it replaces whatever the loop put there. Only the
        // chunk containing (3, 0) places it.
        if (hx >= ox && hx < ox + 16 && hz >= oz && hz < oz + 16) {
            int top = topSolid(style, hx, hz);
            if (top >= 0) chunk.setBlockState(pos.set(hx, top + 1, hz),
                    ModBlocks.WAYHOME.get().defaultBlockState(), false);
        }
    }

    /** Small life and clutter on the open ground, chosen per column by the hash. */
    private static void decorate(ChunkAccess chunk, BlockPos.MutableBlockPos pos, Style style,
                                 int x, int z, int top) {
        // Sites keep their ground clear.
        if (onSite(style, x, z)) return;
        long r2 = (long) x * x + (long) z * z;
        // Separate salts keep the choice of prop independent of its size or kind.
        double pick = hash(x, z, 0, 77);
        double variant = hash(x, z, 0, 78);
        switch (style) {
            case SPIRIT -> {
                if (r2 <= 20 * 20) return;
                // The thresholds descend, so each band is exclusive. About 0.6% of columns get a
                // cluster on an amethyst stalk, 1.9% a bud and 0.7% a lantern.
                if (pick > 0.994) {
                    int bud = 2 + (int) (5 * variant);
                    for (int y = 1; y <= bud; y++) chunk.setBlockState(pos.set(x, top + y, z), AMETHYST, false);
                    chunk.setBlockState(pos.set(x, top + bud + 1, z), Blocks.AMETHYST_CLUSTER.defaultBlockState(), false);
                } else if (pick > 0.975) {
                    chunk.setBlockState(pos.set(x, top + 1, z), (variant > 0.5
                            ? Blocks.LARGE_AMETHYST_BUD : Blocks.MEDIUM_AMETHYST_BUD).defaultBlockState(), false);
                } else if (pick > 0.968) {
                    chunk.setBlockState(pos.set(x, top + 1, z), LANTERN, false);
                }
            }
            case FORSAKEN -> {
                if (r2 <= 16 * 16) return;
                if (pick > 0.985) {
                    chunk.setBlockState(pos.set(x, top + 1, z), Blocks.WITHER_ROSE.defaultBlockState(), false);
                } else if (pick > 0.978) {
                    chunk.setBlockState(pos.set(x, top + 1, z), BONE, false);
                } else if (pick > 0.974) {
                    chunk.setBlockState(pos.set(x, top + 1, z), Blocks.SKELETON_SKULL.defaultBlockState(), false);
                }
            }
            case ASTRAL -> {
                if (r2 <= 24 * 24) return;
                if (pick > 0.996) {
                    // A small ruined column.
                    int high = 4 + (int) (7 * variant);
                    chunk.setBlockState(pos.set(x, top + 1, z), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(), false);
                    for (int y = 2; y < high; y++) chunk.setBlockState(pos.set(x, top + y, z), PILLAR, false);
                    chunk.setBlockState(pos.set(x, top + high, z), variant > 0.6
                            ? LANTERN : Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(), false);
                } else if (pick > 0.99) {
                    chunk.setBlockState(pos.set(x, top + 1, z), Blocks.QUARTZ_SLAB.defaultBlockState(), false);
                }
            }
            case COSMOS -> {
                if (r2 <= 9 * 9) return;
                if (pick > 0.99) {
                    // An obsidian spike tipped with crying obsidian.
                    int high = 2 + (int) (5 * variant);
                    for (int y = 1; y <= high; y++) chunk.setBlockState(pos.set(x, top + y, z), y == high ? CRYING : OBSIDIAN, false);
                } else if (pick > 0.97) {
                    chunk.setBlockState(pos.set(x, top + 1, z), Blocks.SCULK_VEIN.defaultBlockState(), false);
                }
            }
            case UNDERWORLD -> {
                // Nothing is placed in the river channel.
                if (r2 <= 16 * 16 || styx(style, x, z)) return;
                if (pick > 0.993) {
                    int high = 2 + (int) (4 * variant);
                    for (int y = 1; y <= high; y++) chunk.setBlockState(pos.set(x, top + y, z), BONE, false);
                } else if (pick > 0.985) {
                    chunk.setBlockState(pos.set(x, top + 1, z), Blocks.SOUL_LANTERN.defaultBlockState(), false);
                } else if (pick > 0.978) {
                    chunk.setBlockState(pos.set(x, top + 1, z), Blocks.DEAD_BUSH.defaultBlockState(), false);
                }
            }
            // Fog places no props.
            case FOG -> {}
        }
    }

    /**
     * The lowest solid block of the column. Near a site on a floating style the underside bows
     * down under the plateau, with a breath of roughness.
     */
    private static int bottom(Style style, int x, int z, int top) {
        if (floating(style)) {
            LotmSites.Site s = LotmSites.siteAt(style, x, z);
            if (s != null && s.distance(x, z) <= s.radius() + 5) {
                // t is 0 at the site's centre and 1 at five past the rim, so the underside hangs
                // deepest in the middle. For example, radius 10 adds 13.5 blocks of depth at the
                // centre and none at the edge.
                double t = Math.min(1.0, s.distance(x, z) / (s.radius() + 5.0));
                double thick = (s.radius() * 0.75 + 6) * Math.pow(Math.max(0, 1 - t * t), 0.65);
                return top - 3 - (int) thick - (int) (3 * noise(x, z, 5, 61));
            }
        }
        return switch (style) {
            case SPIRIT -> islandBottom(strength(style, x, z), x, z, top, 18, 4);
            case ASTRAL -> islandBottom(strength(style, x, z), x, z, top, 22, 24);
            case COSMOS -> islandBottom(strength(style, x, z), x, z, top, 10, 34);
            // Solid down to the bedrock floor.
            case FORSAKEN -> 0;
            case UNDERWORLD -> 0;
            // The palace is a thick slab, thinner at its walls; the fog plain is two blocks deep.
            case FOG -> onPalace(x, z) ? 58 + Math.min(4, edgeDistance(x, z)) / 2 : top - 1;
        };
    }

    private static int islandTop(int x, int z, double cutoff, int scaleA, int saltA, int scaleB, int saltB, int base,
                                 int rise, int salt) {
        double n = noise(x, z, scaleA, saltA) * 0.7 + noise(x, z, scaleB, saltB) * 0.3;
        if (n < cutoff) return -1;
        return base + (int) (rise * noise(x, z, 16, salt));
    }

    private static int edgeDistance(int x, int z) {
        // This is 0 on the palace's outermost ring of blocks and negative off the palace.
        return Math.min(Math.min(x - PALACE_MIN_X, PALACE_MAX_X - x), Math.min(z - PALACE_MIN_Z, PALACE_MAX_Z - z));
    }

    /** One block of one dimension, by height: crown, body, base, and the noise that breaks them. */
    private static BlockState blockAt(Style style, int x, int y, int z, int top) {
        // The grounded styles sit on a bedrock floor at y 0.
        if ((style == Style.FORSAKEN || style == Style.FOG || style == Style.UNDERWORLD) && y == 0) {
            // Forsaken and Underworld columns reach down to y 0 (see bottom), so their base is
            // always bedrock.
            return BEDROCK;
        }
        return switch (style) {
            case SPIRIT -> y == top
                    ? (noise(x, z, 6, 5) > 0.72 ? AMETHYST : CALCITE)
                    : (y >= top - 2 ? QUARTZ : (hash(x, y, z, 7) > 0.93 ? AMETHYST : CALCITE));
            case FORSAKEN -> ((long) x * x + (long) z * z <= 14 * 14 && y == top)
                    // The hub is a stone-brick deck.
                    ? BRICKS
                    : (y == top
                    ? (noise(x, z, 8, 13) > 0.66 ? GILDED : Blocks.SOUL_SOIL.defaultBlockState())
                    : (y >= top - 3 ? BLACKSTONE : DEEPSLATE));
            case ASTRAL -> y == top
                    ? (noise(x, z, 7, 26) > 0.8 ? Blocks.QUARTZ_BRICKS.defaultBlockState() : SMOOTH_QUARTZ)
                    : (hash(x, y, z, 25) > 0.94 ? Blocks.GOLD_ORE.defaultBlockState() : END_STONE);
            // The hub ring spans radius 5 to 7 on the top block only. Elsewhere about 20% is
            // crying obsidian, and sculk takes about 45% of the rest.
            case COSMOS -> {
                long r2 = (long) x * x + (long) z * z;
                // A ring of crying obsidian around the hub.
                yield r2 <= 7 * 7 && r2 >= 5 * 5 && y == top ? CRYING
                        : hash(x, y, z, 34) > 0.8 ? CRYING
                        : (hash(x, y, z, 35) > 0.55 ? SCULK : OBSIDIAN);
            }
            case UNDERWORLD -> {
                // The hall floor is checked before the river, and the river stays outside radius
                // 28 anyway.
                long r2 = (long) x * x + (long) z * z;
                // The hall's floor, with a brick border at its rim.
                if (r2 <= 16 * 16 && y == top) {
                    yield r2 >= 15 * 15 ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                            : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                }
                // The river fills the top two blocks of its channel.
                if (y >= top - 1 && styx(style, x, z)) {
                    // This comes before the soil choice, so the top two blocks of the channel
                    // become water instead of ground.
                    yield ModBlocks.STYX_WATER.get().defaultBlockState();
                }
                yield y == top
                        ? (noise(x, z, 9, 71) > 0.62 ? Blocks.SOUL_SAND.defaultBlockState() : Blocks.SOUL_SOIL.defaultBlockState())
                        : (y >= top - 3 ? BLACKSTONE : (hash(x, y, z, 72) > 0.92 ? BONE : DEEPSLATE));
            }
            case FOG -> {
                if (!onPalace(x, z)) {
                    yield noise(x, z, 9, 42) > 0.55 ? Blocks.WHITE_WOOL.defaultBlockState() : Blocks.LIGHT_GRAY_WOOL.defaultBlockState();
                }
                // The palace floor: stone bricks along its edge, polished deepslate inside.
                if (y == top) yield edgeDistance(x, z) == 0
                        ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.POLISHED_DEEPSLATE.defaultBlockState();
                // Under the palace floor there is one layer of deepslate bricks over stone.
                if (y == top - 1) yield Blocks.DEEPSLATE_BRICKS.defaultBlockState();
                yield Blocks.STONE.defaultBlockState();
            }
        };
    }

    /** Lanterns on a grid around each hub, never at the origin itself. */
    private static boolean lamp(Style style, int x, int z) {
        // The origin is kept clear because arrival puts the player in the block above it.
        if (x == 0 && z == 0) return false;
        long r2 = (long) x * x + (long) z * z;
        return switch (style) {
            case SPIRIT -> r2 <= 18 * 18 && Math.floorMod(x, 5) == 0 && Math.floorMod(z, 5) == 0;
            case FORSAKEN -> r2 <= 12 * 12 && Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0;
            case ASTRAL -> r2 <= 22 * 22 && Math.floorMod(x, 6) == 0 && Math.floorMod(z, 6) == 0;
            // The fog stays dark.
            case FOG -> false;
            case COSMOS -> r2 <= 4 * 4 && !(x == 0 && z == 0);
            case UNDERWORLD -> r2 <= 13 * 13 && Math.floorMod(x, 6) == 0 && Math.floorMod(z, 6) == 0;
        };
    }

    // ----------------------------------------------------------- column query

    /** The single block of this dimension at (x, y, z), or air outside the column's solid span. */
    public static BlockState columnBlock(Style style, int x, int y, int z) {
        int top = topSolid(style, x, z);
        // This is the same bottom-to-top span that fill writes, so a query matches a generated
        // column. Props above the top are not reported.
        if (top < 0 || y > top || y < bottom(style, x, z, top)) return AIR;
        return blockAt(style, x, y, z, top);
    }

    // --------------------------------------------------------------- noise

    /** Three octaves of value noise over a coarse lattice, in 0..1. */
    static double fbm(int x, int z, int scale, int salt) {
        // The weights sum to 1, so the result stays in 0..1. Octave scales halve and quarter but
        // never drop below 2; for example, 20 gives 20, 10 and 5.
        return noise(x, z, scale, salt) * 0.57 + noise(x, z, Math.max(2, scale / 2), salt + 101) * 0.29
                + noise(x, z, Math.max(2, scale / 4), salt + 202) * 0.14;
    }

    /** Ridges: high along a line, low either side -- the Forsaken's broken ground. */
    private static double ridge(int x, int z, int scale, int salt) {
        // This is 1 where the noise is 0.5 and falls to 0 where it reaches 0 or 1.
        return 1.0 - Math.abs(noise(x, z, scale, salt) * 2.0 - 1.0);
    }

    /** Smoothstep-interpolated value noise on a lattice of the given scale. */
    static double noise(int x, int z, int scale, int salt) {
        // floorDiv keeps negative coordinates in the right cell. For example, x -1 at scale 8
        // lands in cell -1 with fraction 7/8, not in cell 0.
        int gx = Math.floorDiv(x, scale), gz = Math.floorDiv(z, scale);
        double fx = fade((x - gx * (double) scale) / scale), fz = fade((z - gz * (double) scale) / scale);
        double a = hash(gx, gz, 0, salt), b = hash(gx + 1, gz, 0, salt);
        double c = hash(gx, gz + 1, 0, salt), d = hash(gx + 1, gz + 1, 0, salt);
        // This is a bilinear blend of the four corner hashes with faded weights. The result never
        // leaves the corners' range, and its slope stays continuous across cell edges.
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }

    private static double fade(double t) {
        return t * t * (3 - 2 * t);
    }

    /** A pure 0..1 hash -- same inputs, same value, for the whole life of the world. */
    public static double hash(int x, int y, int z, int salt) {
        // Each int widens to long before multiplying, so the products keep their high bits. noise
        // always passes y as 0.
        long n = x * 341873128712L ^ z * 132897987541L ^ y * 7649254871L ^ salt * 42470972311L;
        // Each shift-xor-multiply round spreads every input bit across the whole value.
        n = (n ^ (n >>> 33)) * -49064778989728563L;
        n = (n ^ (n >>> 33)) * -4265267296055464877L;
        // This keeps 24 bits and divides by their maximum, so the value lies in 0..1 with both
        // ends reachable.
        return ((n >>> 11) & 0xFFFFFF) / (double) 0xFFFFFF;
    }
}

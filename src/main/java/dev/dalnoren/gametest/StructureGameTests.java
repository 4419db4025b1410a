/*
 * Runs two GameTests for the mod's structures and seals, plus a `check` routine that the
 * dedicated-server runner also calls. `everyStructureGenerates` schedules one `check` per
 * definition three ticks apart and collects failure texts, then a summary tick fails or passes the
 * test. `check` returns null when a structure is fine, or a reason otherwise. It handles fixed,
 * site-grid and finder placements, then confirms a valid structure start and, from tier 3 up, a
 * seal block. `sealWakesClearsAndReseals` drives one seal through its AWAKE, CLEARED and DORMANT
 * phases at fixed tick delays.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.LotmMod;
import dev.dalnoren.block.SealBlock;
import dev.dalnoren.block.SealBlockEntity;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.LotmSites;
import dev.dalnoren.world.structure.StructureDefs;
import dev.dalnoren.world.structure.StructureFinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Generates every structure for real and verifies it came out whole.
 *
 * <p>One template-based test, with the structures checked <em>staggered across ticks</em>.
 * The log lines bracket each check, so a structure that never finished is the first
 * "begin" without a matching "end".
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class StructureGameTests {

    private StructureGameTests() {
    }

    /**
     * The summary runs at tick 3n+2 for n definitions; it falls inside the 400-tick timeout only
     * while n is at most 132 (3·132+2 = 398).
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 400, batch = "lotm_structures")
    public static void everyStructureGenerates(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        // The lambdas capture `failures` and `ok`; `ok` is a one-element array because captured
        // locals must be effectively final, yet the count must change.
        List<String> failures = new ArrayList<>();

        // Order: structures in special dimensions first.
        var defs = new ArrayList<>(StructureDefs.all());
        defs.sort(Comparator.comparingInt(d -> LotmDimensions.isSpecial(d.dimension()) ? 0 : 1));

        int delay = 1;
        int[] ok = {0};
        for (int i = 0; i < defs.size(); i++) {
            var def = defs.get(i);
            // Check i runs at tick 1 + 3i: i = 0 at tick 1, i = 2 at tick 7.
            helper.runAfterDelay(delay + i * 3L, () -> {
                long t0 = System.currentTimeMillis();
                LotmMod.LOGGER.info("STRUCTURE-CHECK begin {}", def.id());
                var level = server.getLevel(def.dimension());
                String result;
                try {
                    // A missing level or a thrown exception becomes a failure text, so the
                    // remaining scheduled checks still run.
                    result = level == null ? "no level" : check(level, def);
                } catch (RuntimeException ex) {
                    result = "threw " + ex;
                    LotmMod.LOGGER.error("STRUCTURE-CHECK exception", ex);
                }
                LotmMod.LOGGER.info("STRUCTURE-CHECK end {} in {} ms: {}", def.id(),
                        System.currentTimeMillis() - t0, result == null ? "ok" : result);
                if (result == null) ok[0]++;
                else failures.add(def.id() + ": " + result);
            });
        }
        // With n definitions the last check runs at tick 3n−2, and this summary runs four ticks
        // later at 3n+2.
        helper.runAfterDelay(delay + defs.size() * 3L + 1, () -> {
            LotmMod.LOGGER.info("STRUCTURE-CHECK {} ok, {} failed", ok[0], failures.size());
            if (!failures.isEmpty())
                helper.fail(failures.size() + " structures failed: " + String.join("; ", failures));
            else
                helper.succeed();
        });
    }

    /** Null when the structure came out whole, otherwise the reason. */
    static String check(ServerLevel level, StructureDefs.Def def) {
        // Fixed structures below tier 4 pass without any lookup; from tier 4 up, a seal must exist
        // somewhere in the 3×3 chunks around `fixedPos`.
        if (def.placement() == StructureDefs.Placement.FIXED) {
            if (def.tier() < 4) return null; // fixed structures below tier 4 are not checked
            var seal = findSeal(level, def.fixedPos(), 1);
            LotmMod.LOGGER.info("STRUCTURE-CHECK {} fixed seal {}", def.id(), seal);
            return seal == null ? "no seal near " + def.fixedPos() : null;
        }

        // Locate it: SITE placements from the site grid, the rest through the structure finder.
        BlockPos from = BlockPos.ZERO;
        BlockPos found;
        if (def.placement() == StructureDefs.Placement.SITE) {
            // Searches the site grid for this dimension's style from 0, 0 with the limit 16,
            // accepting only sites whose id matches this def.
            var site = LotmSites.nearest(LotmDimensions.style(def.dimension()), 0, 0, 16,
                    d -> d.id().equals(def.id()));
            if (site == null) return "no site within 16 cells";
            // The site's top is used as y; only x and z matter for the chunk the start is read
            // from below.
            found = new BlockPos(site.x(), site.top(), site.z());
        } else {
            var f = StructureFinder.nearest(level, from, d -> d.id().equals(def.id()));
            if (f == null) return "not found within 100 chunks";
            found = f.pos();
        }

        // Looks up the registered structure by the def's location; a null result means it is not
        // in the registry.
        var structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(def.location());
        if (structure == null) return "not registered";
        ChunkPos cp = new ChunkPos(found);
        // Requesting `STRUCTURE_STARTS` with load true brings the chunk to at least that status,
        // which is enough to read structure starts.
        ChunkAccess startChunk = level.getChunk(cp.x, cp.z,
                ChunkStatus.STRUCTURE_STARTS, true);
        StructureStart start = startChunk == null ? null : startChunk.getStartForStructure(structure);
        // A null or invalid start means the structure was not placed in the chunk the locator
        // pointed to.
        if (start == null || !start.isValid()) return "no structure start at chunk " + cp;
        BoundingBox box = start.getBoundingBox();
        LotmMod.LOGGER.info("STRUCTURE-CHECK {} start {} pieces {} box {}", def.id(), cp,
                start.getPieces().size(), box);

        // Tier 3+ structures must carry a seal; scan the box's chunks within two of its centre.
        if (def.tier() >= 3) {
            BlockPos seal = null;
            // Centre block coordinates shifted right by 4 give chunk coordinates. For box x from
            // 100 to 180, the centre is 140, which is chunk 8; the scan range max(6, 6) to min(11,
            // 10) becomes chunks 6 to 10.
            int mx = (box.minX() + box.maxX()) / 2 >> 4, mz = (box.minZ() + box.maxZ()) / 2 >> 4;
            // `seal == null` in both loop headers stops the scan once a seal is found; the `break`
            // below leaves only the block-entity loop.
            for (int cx = Math.max(box.minX() >> 4, mx - 2); cx <= Math.min(box.maxX() >> 4, mx + 2) && seal == null; cx++)
                for (int cz = Math.max(box.minZ() >> 4, mz - 2); cz <= Math.min(box.maxZ() >> 4, mz + 2) && seal == null; cz++) {
                    var c = level.getChunk(cx, cz);
                    // Only block-entity positions are scanned rather than every block, which finds
                    // the seal because it has a block entity.
                    for (BlockPos p : c.getBlockEntitiesPos())
                        if (c.getBlockState(p).is(ModBlocks.SEAL.get())) {
                            seal = p;
                            break;
                        }
                }
            LotmMod.LOGGER.info("STRUCTURE-CHECK {} seal {}", def.id(), seal);
            if (seal == null) return "structure generated but no seal in " + box;
        }
        return null;
    }

    /**
     * Scans (2·chunks+1)² chunks centred on `near`, which is 9 for chunks = 1, and returns the
     * first seal found in dx-then-dz order.
     */
    private static BlockPos findSeal(ServerLevel level, BlockPos near, int chunks) {
        ChunkPos cp = new ChunkPos(near);
        for (int dx = -chunks; dx <= chunks; dx++)
            for (int dz = -chunks; dz <= chunks; dz++) {
                var c = level.getChunk(cp.x + dx, cp.z + dz);
                for (BlockPos p : c.getBlockEntitiesPos())
                    if (c.getBlockState(p).is(ModBlocks.SEAL.get())) return p;
            }
        return null;
    }

    // ------------------------------------------------------- seal lock rules

    @GameTest(template = "gametest_arena", timeoutTicks = 300, batch = "lotm_seal")
    public static void sealWakesClearsAndReseals(GameTestHelper helper) {
        // The position is relative to the arena template; `absolutePos` turns it into the world
        // position used for every later lookup.
        BlockPos sealRel = new BlockPos(8, 1, 8);
        helper.setBlock(sealRel, ModBlocks.SEAL.get().defaultBlockState());
        BlockPos sealPos = helper.absolutePos(sealRel);
        var level = helper.getLevel();
        var be = (SealBlockEntity) level.getBlockEntity(sealPos);

        // Proximity lock, so walking up is enough to wake the guardian.
        var tag = new CompoundTag();
        tag.putString("Structure", "buried_hall");
        tag.putString("Entity", "minecraft:zombie");
        tag.putString("Lock", "proximity");
        tag.putInt("Radius", 8);
        tag.putString("Reward", "lotm:chests/buried_hall_hoard");
        be.loadWithComponents(tag, level.registryAccess());

        // A mock player in survival mode placed 3 blocks along x from the seal, at the seal's own
        // height.
        var player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.teleportTo(sealPos.getX() + 3.5, sealPos.getY(), sealPos.getZ() + 0.5);

        // Wake: by now the seal should be awake with a tagged guardian nearby.
        helper.runAfterDelay(40, () -> {
            if (be.phase() != SealBlock.Phase.AWAKE) {
                helper.fail("seal did not wake, phase " + be.phase());
                return;
            }
            var guards = level.getEntities((Entity) null,
                    new AABB(sealPos).inflate(4),
                    e -> e.getPersistentData().contains("lotm_seal"));
            if (guards.isEmpty()) {
                helper.fail("no guardian tagged near the seal");
                return;
            }
            // Clear it.
            guards.forEach(e -> e.hurt(level.damageSources().genericKill(), 1000f));
        });

        // At tick 80, 40 ticks after the kill, the seal must be CLEARED with a chest directly
        // above it.
        helper.runAfterDelay(80, () -> {
            if (be.phase() != SealBlock.Phase.CLEARED) {
                helper.fail("seal did not clear, phase " + be.phase());
                return;
            }
            if (!level.getBlockState(sealPos.above()).is(Blocks.CHEST)) {
                helper.fail("no reward chest on the seal");
                return;
            }
            // Remove the reward chest, then place the candles for the re-seal.
            level.setBlock(sealPos.above(), Blocks.AIR.defaultBlockState(), 3);
            for (BlockPos p : new BlockPos[]{sealPos.offset(3, 0, 0), sealPos.offset(-3, 0, 0),
                    sealPos.offset(0, 0, 3), sealPos.offset(0, 0, -3)})
                level.setBlock(p, ModBlocks.RITUAL_CANDLE.get().defaultBlockState(), 3);
            // Far away now, so the re-seal is by candles rather than proximity.
            player.teleportTo(sealPos.getX() + 20.5, sealPos.getY(), sealPos.getZ() + 0.5);
            // The phase is checked right after the empty-handed interaction, so the re-seal has to
            // take effect within that call.
            be.interact(player, ItemStack.EMPTY);
            if (be.phase() != SealBlock.Phase.DORMANT) {
                helper.fail("re-sealing ritual did not work, phase " + be.phase());
                return;
            }
            helper.succeed();
        });
    }
}

/*
 * Runs a fixed-timeline check of every cataloged creature on a dedicated server that has a
 * lotm-creature-check marker. onTick dispatches by tick count: setup at 5, castAll at 40,
 * retargeting every 100 ticks from 100 to 600, hurtAndKill at 660 and finish at 760. The
 * creatures, dummies and notes maps all share the catalog id as key, and the notes castAll writes
 * are appended to each line in hurtAndKill. Shutdown is shared with BossCheckRunner: whichever
 * finishes last halts the server.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.entity.creature.LotmCreature;
import dev.dalnoren.registry.ModCreatures;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Runs every creature from CreatureCatalog: spawns one per id in its own
/// glass pen on a grid, with a 1000 HP zombie dummy five blocks away, casts
/// each of its abilities at the dummy and notes which were missing, threw or
/// had no effect. Later it records the damage dealt to the dummy and checks
/// that hurting and killing the creature work. Writes lotm-creature-check.log
/// and halts the server once the boss check is not running either.
@EventBusSubscriber(modid = "lotm")
public final class CreatureCheckRunner {

    /**
     * Spawn height for creatures and dummies; pen floors sit one block lower.
     */
    private static final int Y = 160;
    /**
     * Grid spacing: pen i sits at x = (i % 8) * 14, z = (i / 8) * 14, so the 13-wide pens are
     * separated by a one-block gap.
     */
    private static final int CELL = 14;

    private static final List<String> report = new ArrayList<>();
    /**
     * Chunks this runner switched to forced; finish unforces them again.
     */
    private static final List<int[]> forcedChunks = new ArrayList<>();
    private static final Map<String, LotmCreature> creatures = new LinkedHashMap<>();
    private static final Map<String, Zombie> dummies = new LinkedHashMap<>();
    private static final Map<String, String> notes = new LinkedHashMap<>();
    private static MinecraftServer server;
    /**
     * -1 means idle; otherwise it counts ticks since the server started.
     */
    private static int tick = -1;

    private CreatureCheckRunner() {
    }

    public static boolean active() {
        return tick >= 0;
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer srv = event.getServer();
        // The check needs a dedicated server and the marker file; finish deletes the marker so the
        // next start skips the check.
        if (!srv.isDedicatedServer() || !Files.exists(srv.getServerDirectory().resolve("lotm-creature-check"))) return;
        server = srv;
        tick = 0;
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (tick < 0) return;
        tick++;
        ServerLevel level = server.overworld();
        try {
            // The step at each tick is chosen by exact tick values, so each step runs once;
            // snapshot fires at 100, 200, ... 600.
            if (tick == 5) {
                setup(level);
            } else if (tick == 40) {
                castAll(level);
            } else if (tick > 40 && tick < 640 && tick % 100 == 0) {
                snapshot(level, "t" + tick);
            } else if (tick == 660) {
                hurtAndKill(level);
            } else if (tick == 760) {
                finish(level);
            }
        } catch (Throwable failure) {
            // Any failure ends the check early with whatever report has been gathered so far.
            LotmMod.LOGGER.error("CREATURE-CHECK step failed", failure);
            report.add("STEP FAILED at tick " + tick + ": " + failure);
            finish(level);
        }
    }

    private static void setup(ServerLevel level) {
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        // Time is fixed at 18000 (midnight) with the day cycle off.
        level.setDayTime(18000);
        List<CreatureCatalog.CreatureInfo> all = new ArrayList<>(CreatureCatalog.all());
        int cols = 8;
        // The chunk range covers the grid plus one chunk of margin on every side. For example, 20
        // creatures give 3 rows (42 blocks), so cz runs from -1 to 42/16+1 = 3, while 8 columns
        // (112 blocks) give cx from -1 to 8.
        for (int cx = -1; cx <= (cols * CELL) / 16 + 1; cx++)
            for (int cz = -1; cz <= ((all.size() / cols + 1) * CELL) / 16 + 1; cz++)
                if (level.setChunkForced(cx, cz, true)) forcedChunks.add(new int[]{cx, cz});

        for (int i = 0; i < all.size(); i++) {
            CreatureCatalog.CreatureInfo info = all.get(i);
            int cx = (i % cols) * CELL;
            int cz = (i / cols) * CELL;
            BlockPos base = new BlockPos(cx, Y, cz);
            // Test pen: stone floor, glass walls, cleared air inside.
            for (int x = -6; x <= 6; x++)
                for (int z = -6; z <= 6; z++) {
                    level.setBlockAndUpdate(base.offset(x, -1, z), Blocks.STONE.defaultBlockState());
                    for (int y = 0; y < 8; y++) {
                        // The outer ring, where |x| or |z| is 6, becomes glass for 8 layers;
                        // everything inside is set to air.
                        boolean wall = Math.abs(x) == 6 || Math.abs(z) == 6;
                        level.setBlockAndUpdate(base.offset(x, y, z), wall
                                ? Blocks.GLASS.defaultBlockState() : Blocks.AIR.defaultBlockState());
                    }
                }
            // Aquatic creatures get an 11 by 11 by 4 pool inside the walls.
            if (info.aquatic())
                for (int x = -5; x <= 5; x++)
                    for (int z = -5; z <= 5; z++)
                        for (int y = 0; y < 4; y++)
                            level.setBlockAndUpdate(base.offset(x, y, z), Blocks.WATER.defaultBlockState());

            EntityType<LotmCreature> type = ModCreatures.type(info.id());
            // An id with no registered type gets a note and no creature or dummy.
            if (type == null) {
                notes.put(info.id(), "NO ENTITY TYPE");
                continue;
            }
            LotmCreature creature = type.create(level);
            if (creature == null) {
                notes.put(info.id(), "create() returned null");
                continue;
            }
            // The creature stands 2 blocks west of the pen centre and the dummy 3 blocks east, 5
            // blocks apart.
            creature.moveTo(base.getX() + 0.5 - 2, Y, base.getZ() + 0.5, 0, 0);
            creature.finalizeSpawn(level, level.getCurrentDifficultyAt(base), MobSpawnType.COMMAND, null);
            creature.setPersistenceRequired();
            level.addFreshEntity(creature);
            creatures.put(info.id(), creature);

            Zombie dummy = EntityType.ZOMBIE.create(level);
            dummy.moveTo(base.getX() + 0.5 + 3, Y, base.getZ() + 0.5, 0, 0);
            dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            dummy.setHealth(1000);
            dummy.setNoAi(true);
            dummy.setPersistenceRequired();
            dummy.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
            level.addFreshEntity(dummy);
            dummies.put(info.id(), dummy);
            creature.setTarget(dummy);
        }
        report.add("spawned " + creatures.size() + " of " + all.size() + " creatures");
    }

    private static void castAll(ServerLevel level) {
        for (Map.Entry<String, LotmCreature> entry : creatures.entrySet()) {
            LotmCreature creature = entry.getValue();
            Zombie dummy = dummies.get(entry.getKey());
            StringBuilder sb = new StringBuilder();
            // Each catalog ability is looked up first; a failed lookup is noted as MISSING and no
            // cast is attempted.
            for (CreatureCatalog.AbilityUse use : creature.info().abilities()) {
                Ability ability = AbilityRegistry.get(use.ability());
                if (ability == null) {
                    sb.append(" MISSING:").append(use.ability());
                    continue;
                }
                boolean ok;
                try {
                    // castAbility's boolean says whether the cast had an effect. A throw also
                    // counts as no effect, so such an ability gets both a THREW and a noeffect
                    // tag.
                    ok = creature.castAbility(use.ability(), dummy);
                } catch (Throwable failure) {
                    ok = false;
                    LotmMod.LOGGER.error("CREATURE-CHECK cast {} threw", use.ability(), failure);
                    sb.append(" THREW:").append(use.ability());
                }
                // The noeffect tag drops everything up to the first underscore, so fire_bolt
                // becomes bolt; with no underscore, indexOf gives -1 and the whole name is kept.
                if (!ok) sb.append(" noeffect:").append(use.ability().substring(use.ability().indexOf('_') + 1));
            }
            // Noted only when the creature is dead and has an ability with trigger death.
            if (!creature.isAlive() && creature.info().abilities().stream().anyMatch(u -> "death".equals(u.trigger())))
                sb.append(" (died during casts)");
            notes.put(entry.getKey(), sb.toString());
            creature.setTarget(dummy);
        }
    }

    /**
     * Every 100 ticks, re-aims each living creature at its dummy while that dummy is still alive.
     */
    private static void snapshot(ServerLevel level, String label) {
        for (Map.Entry<String, LotmCreature> entry : creatures.entrySet()) {
            LotmCreature creature = entry.getValue();
            if (creature.isAlive() && dummies.get(entry.getKey()).isAlive())
                creature.setTarget(dummies.get(entry.getKey()));
        }
    }

    private static void hurtAndKill(ServerLevel level) {
        for (Map.Entry<String, LotmCreature> entry : creatures.entrySet()) {
            LotmCreature creature = entry.getValue();
            Zombie dummy = dummies.get(entry.getKey());
            String id = entry.getKey();
            // Dummy health is never refilled in this runner, so this is the total damage since
            // spawn; 874.5 HP left gives 125.5.
            float dealt = 1000 - dummy.getHealth();
            String line = String.format("casts=%3d strikes=%3d ", creature.castCount, creature.strikeCount)
                    + String.format("%-24s alive=%-5s hp=%6.1f/%-6.1f state=%d dummyDamage=%7.1f pos=(%.0f,%.0f,%.0f)",
                    id, creature.isAlive(), creature.getHealth(), creature.getMaxHealth(),
                    creature.state(), dealt, creature.getX(), creature.getY(), creature.getZ());
            try {
                // Two 3-point hits, one generic and one magic, exercise hurt. invulnerableTime is
                // then cleared so their i-frames cannot absorb the 100000 hit.
                creature.hurt(level.damageSources().generic(), 3);
                creature.hurt(level.damageSources().magic(), 3);
                creature.invulnerableTime = 0;
                creature.hurt(level.damageSources().generic(), 100000);
                // True if the creature lived through the 100000 hit.
                boolean survivedOne = creature.isAlive();
                line += String.format(" afterBigHit[hp=%.1f removed=%s dead=%s state=%d]",
                        creature.getHealth(), creature.isRemoved(), creature.isDeadOrDying(), creature.state());
                // kill is called twice; deadAfter3 shows whether the creature is dead after the
                // big hit and both kills.
                creature.kill();
                creature.kill();
                line += " survivedKill=" + survivedOne + " deadAfter3=" + !creature.isAlive();
            } catch (Throwable failure) {
                LotmMod.LOGGER.error("CREATURE-CHECK kill {} threw", id, failure);
                line += " KILL-THREW " + failure;
            }
            // Notes from castAll follow the metrics on each line.
            report.add(line + notes.getOrDefault(id, ""));
        }
    }

    private static void finish(ServerLevel level) {
        // Only the dummies are removed; creatures stay in the world.
        for (Zombie dummy : dummies.values()) dummy.discard();
        for (int[] chunk : forcedChunks) level.setChunkForced(chunk[0], chunk[1], false);
        forcedChunks.clear();
        try {
            Files.write(server.getServerDirectory().resolve("lotm-creature-check.log"), report);
            Files.deleteIfExists(server.getServerDirectory().resolve("lotm-creature-check"));
        } catch (Exception ex) {
            LotmMod.LOGGER.error("could not write report", ex);
        }
        tick = -1;
        // Halts only if the boss check is idle; otherwise BossCheckRunner.finish halts the server
        // later.
        if (!BossCheckRunner.active()) server.halt(false);
    }
}

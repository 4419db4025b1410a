/*
 * Drives a tick-based soak test of the boss entities on a dedicated server. onStarted arms the
 * static tick counter, and onTick calls setup once at tick 5. From tick 61 onward, onTick calls
 * step for every Run on each tick until all of them reach stage 2 or tick 12000 passes, then
 * finish writes the report. Each Run moves from stage 0 (draining its queue of phase/move pairs)
 * to stage 1 (ultimate, stagger hit, kill, drop scan) to stage 2 (done, its lines copied into the
 * shared report). Shutdown is coordinated with CreatureCheckRunner through the two active() flags.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.LotmMod;
import dev.dalnoren.data.BossMoveset;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.entity.boss.HeartrootEntity;

import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Runs every boss from BossMoveset side by side: spawns each on a stone pad
/// with a 1000 HP zombie dummy that is refilled every tick, then starts each
/// of its moves phase by phase with cooldowns cleared, reporting how often
/// each fired and the largest and total hit on the dummy. Afterwards it fires
/// the ultimate, tests a stagger hit, kills the boss and lists the drops.
/// Boss HP is held above 5% during the check. Writes lotm-boss-check.log and
/// halts the server once the creature check is not running either.
@EventBusSubscriber(modid = "lotm")
public final class BossCheckRunner {

    /**
     * Pad height: each boss and dummy spawns at this y, and the stone floor is laid one block
     * below it.
     */
    private static final int Y = 170;
    /**
     * Spacing along x between pads, so boss i sits at x = i * 140, z = -200. With the 40-block
     * forced radius on each side (80 blocks in total), neighbouring force areas stay apart.
     */
    private static final int GAP = 140;
    /**
     * Number of ticks a single move may keep the boss busy before its result line is written
     * anyway, marked TIMEOUT.
     */
    private static final int TIMEOUT = 600;

    /**
     * Lines written to lotm-boss-check.log. A run's lines are appended only when it reaches stage
     * 2, or when finish finds it incomplete.
     */
    private static final List<String> report = new ArrayList<>();
    /**
     * Keyed by boss id in the iteration order of BossMoveset.all(), so the per-tick loop and the
     * report follow that order.
     */
    private static final Map<String, Run> runs = new LinkedHashMap<>();
    /**
     * Holds only the chunks for which setChunkForced reported a change, so finish unforces just
     * those.
     */
    private static final List<int[]> forced = new ArrayList<>();
    private static MinecraftServer server;
    /**
     * -1 means idle; 0 or more means the check is running and counts server ticks since it
     * started.
     */
    private static int tick = -1;

    private BossCheckRunner() {
    }

    /**
     * Read by CreatureCheckRunner.finish so the server halts only after both runners have stopped.
     */
    public static boolean active() {
        return tick >= 0;
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer srv = event.getServer();
        // The check needs a dedicated server and a lotm-boss-check marker file in the server
        // directory; finish deletes the marker, so the next start skips the check.
        if (!srv.isDedicatedServer() || !Files.exists(srv.getServerDirectory().resolve("lotm-boss-check"))) return;
        server = srv;
        tick = 0;
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (tick < 0) return;
        tick++;
        ServerLevel level = server.overworld();
        try {
            // Tick 5 builds the pads and spawns the bosses, ticks 6 to 60 let them settle, and
            // from tick 61 every run advances once per tick.
            if (tick == 5) {
                setup(level);
            } else if (tick > 60) {
                boolean allDone = true;
                for (Map.Entry<String, Run> entry : runs.entrySet()) {
                    step(level, entry.getKey(), entry.getValue());
                    allDone &= entry.getValue().stage >= 2;
                }
                // 12000 ticks is a hard cap; finish reports any run still short of stage 2 as
                // INCOMPLETE.
                if (allDone || tick > 12000) finish();
            }
        } catch (Throwable failure) {
            // An exception from any run ends the whole check, but finish still writes the report
            // and may halt the server.
            LotmMod.LOGGER.error("BOSS-CHECK step failed", failure);
            report.add("STEP FAILED at tick " + tick + ": " + failure);
            finish();
        }
    }

    private static void setup(ServerLevel level) {
        // With the day cycle and natural spawning switched off, time is pinned at 6000 (midday)
        // and no stray mobs join the fights.
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        level.setDayTime(6000);
        int i = 0;
        for (Map.Entry<String, BossMoveset.BossDef> entry : BossMoveset.all().entrySet()) {
            String id = entry.getKey();
            BlockPos base = new BlockPos(i++ * GAP, Y, -200);
            // Forces every chunk within 40 blocks of the pad; >> 4 turns block coordinates into
            // chunk coordinates. For example, base x 140 gives chunks 6..11 ((100>>4)=6,
            // (180>>4)=11), and z -200 gives -15..-10.
            for (int cx = (base.getX() - 40) >> 4; cx <= (base.getX() + 40) >> 4; cx++)
                for (int cz = (base.getZ() - 40) >> 4; cz <= (base.getZ() + 40) >> 4; cz++)
                    if (level.setChunkForced(cx, cz, true)) forced.add(new int[]{cx, cz});
            // Lays a 61 by 61 stone floor one block below spawn height.
            for (int x = -30; x <= 30; x++)
                for (int z = -30; z <= 30; z++) {
                    level.setBlockAndUpdate(base.offset(x, -1, z), Blocks.STONE.defaultBlockState());
                }
            // One campfire 12 blocks out on each side of the pad.
            for (int k = 0; k < 4; k++) {
                // k = 0..3 maps to the offsets (+12,0), (-12,0), (0,+12) and (0,-12) in x and z.
                BlockPos at = base.offset(k < 2 ? (k == 0 ? 12 : -12) : 0, 0, k >= 2 ? (k == 2 ? 12 : -12) : 0);
                level.setBlockAndUpdate(at, Blocks.CAMPFIRE.defaultBlockState());
            }
            // Looks up the entity type registered under lotm:<id>, using the same id as the
            // BossMoveset key.
            EntityType<BossCreature> type = (EntityType<BossCreature>)
                    BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("lotm", id));
            BossCreature boss = type.create(level);
            // A boss that cannot be created gets a report line and no Run, so step never sees it.
            if (boss == null) {
                report.add(id + ": create() returned null");
                continue;
            }
            boss.moveTo(base.getX() + 0.5, Y, base.getZ() + 0.5, 0, 0);
            boss.finalizeSpawn(level, level.getCurrentDifficultyAt(base), MobSpawnType.COMMAND, null);
            level.addFreshEntity(boss);

            // The dummy stands 10 blocks toward +z with its AI off, so it only takes hits; step
            // refills its health every tick.
            Zombie dummy = EntityType.ZOMBIE.create(level);
            dummy.moveTo(base.getX() + 0.5, Y, base.getZ() + 10.5, 0, 0);
            dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            dummy.setHealth(1000);
            dummy.setNoAi(true);
            dummy.setPersistenceRequired();
            level.addFreshEntity(dummy);
            boss.setTarget(dummy);

            Run run = new Run();
            run.boss = boss;
            run.dummy = dummy;
            // Moves are queued phase by phase: every move usable in phase 1, then phase 2, and so
            // on. A move listed for several phases is queued once per phase; a move in phases 1
            // and 3 of a 3-phase boss appears twice.
            for (int phase = 1; phase <= entry.getValue().maxPhase(); phase++)
                for (BossMoveset.Move move : entry.getValue().moves())
                    if (move.phases().contains(phase)) run.queue.add(new Object[]{phase, move});
            runs.put(id, run);
            // The x factor is the reciprocal of the kind's damageScale, so a damageScale of 0.25
            // prints x4.0.
            report.add(id + ": spawned, hp=" + boss.getMaxHealth() + " (x" + (1f / boss.getKind().damageScale()) + "), seq=" + entry.getValue().sequence()
                    + ", phases=" + entry.getValue().maxPhase() + ", mechanic=" + entry.getValue().mechanic()
                    + ", claims=" + entry.getValue().claims() + ", " + entry.getValue().moves().size() + " moves, " + run.queue.size() + " phase/move runs");
        }
    }

    /**
     * Advances one Run by a single tick. It first measures and refills the dummy, then handles
     * boss death and the health floor, then either works through the move queue (stage 0) or the
     * ultimate/stagger/kill script keyed on staggerTick (stage 1).
     */
    private static void step(ServerLevel level, String id, Run run) {
        BossCreature boss = run.boss;
        if (run.stage >= 2) return;
        if (run.dummy.isAlive()) {
            // Damage taken since the last refill. It counts toward maxHit and total only while a
            // move is active, so hits landing between moves are discarded.
            float lost = run.dummy.getMaxHealth() - run.dummy.getHealth();
            if (lost > 0 && run.active != null) {
                run.maxHit = Math.max(run.maxHit, lost);
                run.total += lost;
            }
            run.dummy.setHealth(run.dummy.getMaxHealth());
            // Keeps the dummy 5 to 14 blocks from the boss by moving it to 9 blocks +z of the boss
            // whenever it drifts outside that band.
            if (run.dummy.distanceTo(boss) > 14 || run.dummy.distanceTo(boss) < 5)
                run.dummy.teleportTo(boss.getX(), boss.getY(), boss.getZ() + 9);
        }
        // A death before the deliberate kill at stagger tick 90 ends the run early.
        if (!boss.isAlive() && !(run.stage == 1 && run.staggerTick >= 90)) {
            run.lines.add("  BOSS DIED during the check (tick " + tick + ")");
            run.stage = 2;
            report.addAll(run.lines);
            return;
        }
        if (boss.isAlive()) {
            // Raises health back to at least 5% of max every tick, so a boss with 400 max HP never
            // stays below 20 between ticks.
            boss.setHealth(Math.max(boss.getHealth(), boss.getMaxHealth() * 0.05f));
            boss.setTarget(run.dummy);
        }

        if (run.stage == 0) {
            // While a move is in flight, the run waits until the boss is idle or TIMEOUT ticks
            // pass, then logs the result line and clears active.
            if (run.active != null) {
                run.waited++;
                if (!boss.busy() || run.waited > TIMEOUT) {
                    // Compares moveCounts against the baseline taken at start, so a move that ran
                    // twice inside the window reports fired=2.
                    int fired = boss.moveCounts.getOrDefault(run.active.id(), 0) - run.before;
                    run.lines.add(String.format("  %-24s fired=%d maxHit=%.1f total=%.1f%s",
                            run.active.id(), fired, run.maxHit, run.total, run.waited > TIMEOUT ? " TIMEOUT" : ""));
                    run.active = null;
                }
                return;
            }
            // A new move starts only once the boss is idle.
            if (boss.busy()) return;
            Object[] next = run.queue.poll();
            if (next == null) {
                run.stage = 1;
                run.staggerTick = 0;
                return;
            }
            int phase = (int) next[0];
            BossMoveset.Move move = (BossMoveset.Move) next[1];
            // For a move of a higher phase, the boss is forced into that phase first and the entry
            // is pushed back to the head, so it is retried on the next tick. Entries for the
            // current or a lower phase start at once.
            if (phase > boss.getCurrentPhase()) {
                run.lines.add(" phase " + phase + (boss.mechanic() != null ? "   [" + boss.mechanic().debug() + "]" : ""));
                boss.forcePhase(phase);
                run.queue.push(next);
                return;
            }
            // Cleared cooldowns and zeroed counters make each line measure only this move; before
            // is the baseline for fired.
            boss.clearCooldowns();
            run.maxHit = 0;
            run.total = 0;
            run.before = boss.moveCounts.getOrDefault(move.id(), 0);
            run.waited = 0;
            run.active = move;
            boss.startMove(move, run.dummy);
        } else if (run.stage == 1) {
            // Fire the ultimate, then test a stagger hit, kill and check drops.
            if (run.staggerTick == 0) {
                if (boss.busy()) return; // let the last move finish before the ult
                BossMoveset.Move ult = null;
                // If several moves are marked ultimate, the last one in the moveset is used.
                for (BossMoveset.Move move : boss.moveset().moves()) if (move.ultimate()) ult = move;
                if (ult == null) {
                    run.lines.add("  no ultimate");
                    run.stage = 2;
                    report.addAll(run.lines);
                    return;
                }
                // Health is set to 60% of max right before the ult is fired.
                boss.setHealth(boss.getMaxHealth() * 0.6f);
                level.setBlockAndUpdate(boss.blockPosition().offset(6, 1, 0), Blocks.GLOWSTONE.defaultBlockState());
                boss.clearCooldowns();
                boss.startMove(ult, run.dummy);
                run.staggerTick = 1;
                return;
            }
            run.staggerTick++;
            // From here staggerTick counts ticks since the ult started: the stagger hit lands at
            // 10, the kill at 90 and the drop scan at 110.
            if (run.staggerTick == 10) {
                // staggered is true when the staggers counter rose because of this hit. For
                // example, 500 max HP and a damageScale of 0.5 give a hit of 500 * 0.12 / 0.5 =
                // 120.
                int before = boss.staggers;
                boss.invulnerableTime = 0; // clear i-frames so the test hit lands
                // 12% of max HP, scaled by the kind's damage scale.
                boss.hurt(level.damageSources().magic(), boss.getMaxHealth() * 0.12f / boss.getKind().damageScale());
                run.lines.add("  stagger test: staggered=" + (boss.staggers > before) + " busy=" + boss.busy());
            }
            if (run.staggerTick == 90) {
                run.lines.add(String.format("  totals: movesFired=%d staggers=%d", boss.movesFired, boss.staggers));
                if (boss.mechanic() != null) run.lines.add("  mechanic: " + boss.mechanic().debug());
                // Release the first claim, then kill for the drop check.
                if (!boss.moveset().claims().isEmpty()) boss.setClaim(boss.moveset().claims().get(0), null);
                boss.kill();
                run.lines.add("  killed: dead=" + !boss.isAlive());
            }
            if (run.staggerTick == 110) {
                List<String> drops = new ArrayList<>();
                // Collects every item entity within 12 blocks of the boss box, 20 ticks after the
                // kill.
                for (ItemEntity item : level.getEntitiesOfClass(
                        ItemEntity.class, boss.getBoundingBox().inflate(12))) {
                    drops.add(item.getItem().getHoverName().getString() + " x" + item.getItem().getCount());
                }
                run.lines.add("  drops: " + drops);
                // Count heartroots still around the boss after its death.
                int leftovers = level.getEntitiesOfClass(HeartrootEntity.class,
                        boss.getBoundingBox().inflate(64)).size();
                run.lines.add("  heartroots left after death: " + leftovers);
                // Stage 2 makes step return immediately from now on.
                run.stage = 2;
                report.addAll(run.lines);
            }
        }
    }

    /**
     * Runs once, on completion, on timeout or after a failure. It reports unfinished runs, removes
     * the dummies, unforces chunks, writes the log and deletes the marker.
     */
    private static void finish() {
        for (Run run : runs.values()) {
            if (run.stage < 2) {
                report.add("INCOMPLETE run, queue left " + run.queue.size());
                report.addAll(run.lines);
            }
            // Only the dummies are discarded; bosses that are still alive stay in the world.
            if (run.dummy != null) run.dummy.discard();
        }
        for (int[] chunk : forced) server.overworld().setChunkForced(chunk[0], chunk[1], false);
        forced.clear();
        try {
            Files.write(server.getServerDirectory().resolve("lotm-boss-check.log"), report);
            Files.deleteIfExists(server.getServerDirectory().resolve("lotm-boss-check"));
        } catch (Exception ex) {
            LotmMod.LOGGER.error("could not write report", ex);
        }
        tick = -1;
        // Whichever runner finishes last halts the server; if both markers exist, the first to
        // finish leaves the server running.
        if (!CreatureCheckRunner.active()) server.halt(false);
    }

    /**
     * Per-boss state: the queue of {phase, move} pairs, the move in flight with its baseline and
     * wait counter, the stage, and the hit statistics.
     */
    private static final class Run {
        BossCreature boss;
        Zombie dummy;
        final Deque<Object[]> queue = new ArrayDeque<>();
        BossMoveset.Move active;
        /**
         * stage 0 works through the queue, 1 runs the ult/stagger/kill script, 2 means done.
         */
        int before, waited, stage, staggerTick;
        float maxHit, total;
        final List<String> lines = new ArrayList<>();
    }
}

/*
 * Builds AbilityDecoy entities tied to a cast, its expiry time and the caster's allies. Each decoy
 * can carry a block display entity at the same spot as its picture. Lure is a tracker entry that,
 * every 5 ticks, collects nearby mobs that are idle or aimed at the owner or an ally. It keeps
 * each one aimed at a decoy for a hold time. Released mobs are recorded and never lured again, and
 * ending the lure clears decoy targets and makes the remaining decoys vanish.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Marks;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.entity.AbilityDecoy;
import dev.dalnoren.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for spawning ability decoys, optionally disguised as a block, and the lure that points
 * nearby mobs at them.
 */
public final class Decoys {
    private Decoys() {}

    /** Clamps the requested decoy count to at most 8 and the configured per-cast maximum. */
    public static int cap(int wanted) {
        // A negative request gives 0. For example, wanted 12 with a config maximum of 5 gives
        // min(8, 5) = 5.
        return Math.max(0, Math.min(Math.min(8, wanted), LotmConfig.maxDecoysPerCast()));
    }

    @Nullable
    public static AbilityDecoy spawn(AbilityContext ctx, Vec3 at, int lifetimeTicks,
                                     @Nullable Entity mimic, @Nullable BlockState picture) {
        AbilityDecoy d = ModEntities.ABILITY_DECOY.get().create(ctx.level);
        // If the entity cannot be created, nothing is spawned and null is returned.
        if (d == null) return null;
        d.moveTo(at.x, at.y, at.z, ctx.level.random.nextFloat() * 360f, 0);
        // The decoy receives an absolute expiry: the current game time plus its lifetime.
        d.bind(ctx.castId, ctx.level.getGameTime() + lifetimeTicks);
        d.setMimic(mimic);
        Allies.bind(d, ctx.caster, lifetimeTicks);
        ctx.level.addFreshEntity(d);
        // The picture is spawned after the decoy. If it fails, the decoy remains but has no
        // picture.
        if (picture != null) {
            Entity disp = blockDisplay(ctx.level, at, picture);
            if (disp != null) d.setPicture(disp);
        }
        return d;
    }

    @Nullable
    private static Entity blockDisplay(ServerLevel level, Vec3 at, BlockState state) {
        // Identity rotations and a -0.5 x/z translation center the one-block model on the given
        // point, at scale 1.
        CompoundTag tag = new CompoundTag();
        tag.put("block_state", NbtUtils.writeBlockState(state));
        var trs = new CompoundTag();
        trs.put("left_rotation", floats(0, 0, 0, 1));
        trs.put("right_rotation", floats(0, 0, 0, 1));
        trs.put("translation", floats(-0.5f, 0, -0.5f));
        trs.put("scale", floats(1, 1, 1));
        tag.put("transformation", trs);
        Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(level);
        if (d == null) return null;
        // Both the loaded Pos list and moveTo put the display at the same point.
        d.load(withPos(tag, at));
        d.moveTo(at.x, at.y, at.z, 0, 0);
        level.addFreshEntity(d);
        return d;
    }

    private static CompoundTag withPos(CompoundTag tag, Vec3 at) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(at.x));
        pos.add(DoubleTag.valueOf(at.y));
        pos.add(DoubleTag.valueOf(at.z));
        tag.put("Pos", pos);
        return tag;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    /** Lure: mobs near {@code center} that target nothing, the owner or an ally of the owner get
     *  pointed at the nearest decoy for a while. Scans every 5 ticks. */
    public static final class Lure extends AbilityTracker.Entry {
        private final List<AbilityDecoy> decoys;
        private final int holdTicks;
        /**
         * Maps each held mob's UUID to the game time at which it is released.
         */
        private final Map<UUID, Long> held = new HashMap<>();
        private final List<UUID> done = new ArrayList<>();

        public Lure(AbilityContext ctx, Vec3 center, double radius, List<AbilityDecoy> decoys, int lifetimeTicks, int holdTicks) {
            super(ctx.castId, ctx.caster, ctx.level, "decoy", center, radius, lifetimeTicks);
            // The list is copied so that later changes by the caller do not affect the lure.
            this.decoys = new ArrayList<>(decoys);
            this.holdTicks = holdTicks;
        }

        @Override
        protected boolean tick(long gameTime) {
            // Dead or removed decoys are dropped, and the lure ends when none are left.
            decoys.removeIf(d -> d.isRemoved() || !d.isAlive());
            if (decoys.isEmpty()) return false;
            if (gameTime % 5 == 0) {
                // The search box reaches 8 blocks beyond the radius and takes only mobs the owner
                // can harm.
                for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(center, center).inflate(radius + 8),
                        m -> m.isAlive() && Allies.canHarm(owner, m))) {
                    if (held.containsKey(mob.getUUID()) || done.contains(mob.getUUID())) continue;
                    LivingEntity current = mob.getTarget();
                    // Mobs already fighting someone other than the owner or an ally are left
                    // alone.
                    if (current != null && current != owner && !Allies.isAlly(owner, current)) continue;
                    AbilityDecoy pick = nearest(mob);
                    if (pick != null) {
                        boolean bleary = Marks.has(mob, Marks.Mark.BLEARY);
                        // With holdTicks 40 at game time 100, release is at 140, or 180 for a
                        // bleary mob.
                        held.put(mob.getUUID(), gameTime + (bleary ? holdTicks * 2L : holdTicks));
                    }
                }
            }
            // Every tick, a held mob is released if it is gone, dead or past its time. Its target
            // is cleared only if it still points at a decoy, and it moves to done.
            held.entrySet().removeIf(e -> {
                Entity ent = level.getEntity(e.getKey());
                if (!(ent instanceof Mob mob) || !mob.isAlive() || gameTime >= e.getValue()) {
                    if (ent instanceof Mob stale && stale.getTarget() instanceof AbilityDecoy) stale.setTarget(null);
                    done.add(e.getKey());
                    return true;
                }
                LivingEntity targetNow = mob.getTarget();
                // The mob keeps its current decoy while that decoy is still live; otherwise it
                // switches to the nearest one.
                AbilityDecoy pick = targetNow instanceof AbilityDecoy d && decoys.contains(d) ? d : nearest(mob);
                if (pick == null) {
                    done.add(e.getKey());
                    return true; // no decoy left to point at
                }
                if (mob.getTarget() != pick) mob.setTarget(pick);
                return false;
            });
            return true;
        }

        @Nullable
        private AbilityDecoy nearest(Mob mob) {
            AbilityDecoy best = null;
            double bestD = Double.MAX_VALUE;
            for (AbilityDecoy d : decoys) {
                double dist = d.distanceToSqr(mob);
                if (dist < bestD) {
                    bestD = dist;
                    best = d;
                }
            }
            return best;
        }

        @Override
        protected void onEnd() {
            // On end, held mobs still aimed at a decoy have their target cleared before every
            // remaining decoy vanishes.
            for (var e : held.entrySet()) {
                if (level.getEntity(e.getKey()) instanceof Mob mob && mob.getTarget() instanceof AbilityDecoy) mob.setTarget(null);
            }
            for (AbilityDecoy d : decoys) d.vanish();
        }
    }
}

package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.ability.Doors;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.ability.WorldDoors;
import dev.dalnoren.ability.hook.RuleVolumes;
import dev.dalnoren.vfx.Vfx;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Movement effects selected by {@code mode}:
 * <ul>
 *   <li>{@code blink} — short hop along the look line. param {@code distance}</li>
 *   <li>{@code phase} — step through the first wall along the look line</li>
 *   <li>{@code flame} — arrive at a nearby fire block or burning entity</li>
 *   <li>{@code mirror} — come out beside a nearby glass, ice or open water face</li>
 *   <li>{@code shadow} — blink only into darkness; goes behind a target when
 *       {@code target_shadow} is set</li>
 *   <li>{@code behind_target} — emerge at an entity's back. param {@code distance}</li>
 *   <li>{@code spawn} — to the player's respawn point</li>
 *   <li>{@code random} — somewhere nearby at random</li>
 *   <li>{@code upward} — straight up</li>
 *   <li>{@code spirit_world} — to the surface of the spot ahead</li>
 *   <li>{@code anchor} — first use places a waypoint, second use returns</li>
 *   <li>{@code world_door}, {@code coordinates}, {@code pocket} — handled by WorldDoors</li>
 * </ul>
 * Options: {@code open_doors} (open a looked-at door instead), {@code door} / {@code door_style}
 * (seconds a door pair linking origin and destination stays), {@code momentum} keeps the velocity,
 * {@code invisibility} seconds after moving, {@code flicker}, {@code etch}, {@code decoy},
 * {@code bats} and {@code break_barriers} (radius).
 */
public class TeleportEffect implements AbilityEffect {
    /**
     * Compared by reference in cast, so only this exact instance means "already reported". A
     * position that happens to hold the same coordinates is not treated as a failure.
     */
    private static final Vec3 REPORTED_FAILURE = new Vec3(0, -12345, 0);  // sentinel: the mode already reported the failure

    private final String mode;
    private final double distance;
    private final float invisibility;
    private final float openDoors, doorSeconds;
    private final int doorStyle;
    private final boolean targetShadow;
    private final int bats;
    private final boolean flicker;
    private final boolean etch, momentum;
    private final float decoy;
    private final float breakBarriers;

    /** "Break barriers": within a radius around the caster, timed blocks revert, hostile
     *  rule-volumes end and wards on harmable entities are removed. Returns how many broke. */
    public static int breakBarriers(AbilityContext ctx, double radius) {
        var lv = ctx.level;
        LivingEntity c = ctx.caster;
        // The count starts with the timed blocks the scheduler reverted, then adds one per ended
        // volume and one per removed ward.
        int broken = Scheduler.revertNear(lv, c.position(), radius, c);
        for (var v : AbilityTracker.byClass(RuleVolumes.Volume.class)) {
            // A volume counts when its sphere reaches into the radius, so a 5-block volume
            // centered 12 blocks away is hit by a radius of 8. Only volumes in the same level
            // whose owner the caster may harm are ended.
            if (v.level == lv && v.center.distanceTo(c.position()) <= radius + v.radius
                    && Allies.canHarm(c, v.owner)) {
                AbilityTracker.end(v);
                broken++;
            }
        }
        for (var e : lv.getEntitiesOfClass(LivingEntity.class, c.getBoundingBox().inflate(radius),
                e2 -> Allies.canHarm(c, e2))) {
            // Each ward kind is checked on its own, so an entity holding two wards adds two to the
            // count.
            for (String k : new String[]{"ward_substitute", "ward_reduce", "ward_reflect", "ward_projectile"}) {
                if (Statuses.has(e, k)) {
                    Statuses.remove(e, k);
                    broken++;
                }
            }
        }
        // Particles and sound play only when at least one barrier broke.
        if (broken > 0) {
            Fx.sphere(lv, ParticleTypes.ENCHANTED_HIT, c.position().add(0, 1, 0), radius * 0.6, 40);
            Fx.play(lv, c.position(), SoundEvents.GLASS_BREAK, 1.2f, 0.5f);
        }
        return broken;
    }

    public TeleportEffect(Params p) {
        this.openDoors = p.f("open_doors", 0.0f);
        this.doorSeconds = p.f("door", 0.0f);
        this.doorStyle = p.i("door_style", 0);
        this.targetShadow = p.b("target_shadow", false);
        this.bats = p.i("bats", 0);
        this.mode = p.s("mode", "blink");
        this.distance = p.f("distance", 16.0f);
        this.invisibility = p.f("invisibility", 0.0f);
        this.breakBarriers = p.f("break_barriers", 0.0f);
        this.flicker = p.b("flicker", false);
        this.etch = p.b("etch", false);
        this.decoy = p.f("decoy", 0.0f);
        this.momentum = p.b("momentum", false);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        ServerLevel level = ctx.level;
        LivingEntity c = ctx.caster;
        // This runs before the space-lock check, so a locked caster can still open a looked-at
        // door.
        if (openDoors > 0 && Doors.openLookedAt(ctx, openDoors)) return true;  // aiming at a door is handled by opening it
        if (Statuses.has(c, "space_locked")) {
            fail(ctx, "message.lotm.space_locked");
            return false;
        }
        // The range multiplier is 0.8 + 0.2 × power, capped at 2.5 from power 8.5 up; distance 16
        // at power 3 gives 22.4. The door-world modes return here, so they never break barriers or
        // trigger the move effects below.
        if (mode.equals("world_door")) return WorldDoors.travel(ctx, distance * Math.min(2.5f, 0.8f + 0.2f * ctx.power));
        if (mode.equals("coordinates")) return WorldDoors.coordinates(ctx);
        if (mode.equals("pocket")) return WorldDoors.pocket(ctx);
        // a plain blink may instead swap places with an active door replica
        if (mode.equals("blink") && DoorPowers.swapWithReplica(ctx, distance)) return true;
        // The radius scales with power up to double. Barriers break before the destination is
        // found, so they break even when the teleport then fails.
        if (breakBarriers > 0) breakBarriers(ctx, breakBarriers * Math.min(2.0f, ctx.power));
        // Origin and facing are captured before moving because the door pair and the trail effects
        // need them.
        Vec3 from = c.position();
        float yaw = c.getYRot();
        double dist = distance * Math.min(2.5f, 0.8f + 0.2f * ctx.power);
        Vec3 dest = switch (mode) {
            case "shadow" -> shadow(ctx, dist);
            case "behind_target" -> behind(ctx, dist);
            case "spawn" -> spawn(ctx);
            case "random" -> randomSpot(ctx, dist);
            case "upward" -> Teleports.safeSpot(level, c, c.position().add(0, dist, 0));
            case "spirit_world" -> spiritWorld(ctx, dist);
            case "anchor" -> anchor(ctx);
            case "phase" -> phase(ctx, dist);
            case "flame" -> flame(ctx, dist);
            case "mirror" -> mirror(ctx, dist);
            default -> blink(ctx, dist);
        };
        // Checked by reference and in this order: reported failure, then Vec3.ZERO, then null. On
        // the ZERO path none of the move effects run, only the door pair.
        if (dest == REPORTED_FAILURE) return false;   // the mode already reported why (e.g. flame: no fire)
        if (dest == Vec3.ZERO) {  // already handled by the mode (cross-dimension move or anchor set)
            doors(ctx, level, from, yaw);
            return true;
        }
        if (dest == null) {
            fail(ctx, "message.lotm.teleport_failed");
            return false;
        }
        // Read before the move so that momentum can restore the pre-teleport velocity.
        Vec3 velocity = c.getDeltaMovement();
        Teleports.move(level, c, dest);
        if (momentum) {  // keep the velocity from before the teleport
            c.setDeltaMovement(velocity);
            // hurtMarked makes the server send the restored velocity to the client.
            c.hurtMarked = true;
        }
        if (flicker) {
            DoorPowers.flicker(level, from, ctx.color());
            DoorPowers.flicker(level, dest, ctx.color());
        }
        if (etch) DoorPowers.etch(level, from, dest);
        // The door_flashed status forces a decoy even when decoy is 0, and the decoy's duration is
        // then at least 1.
        if (decoy > 0 || Statuses.has(c, "door_flashed")) DoorPowers.leaveDecoy(ctx, from, Math.max(1, decoy));
        DoorPowers.afterMove(ctx);
        if (invisibility > 0) {
            // Seconds become ticks, so 2.5 s gives 50 ticks; ambient and particles are both off.
            c.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, Math.round(invisibility * 20), 0, false, false));
        }
        if (mode.equals("flame")) c.clearFire();  // travelling through flame leaves the caster unburnt
        // Runs after the move so the pair links the origin with the actual arrival point.
        doors(ctx, level, from, yaw);
        if (bats > 0) leaveBats(level, from);
        return true;
    }

    /** Bats appear where the caster was and vanish in smoke a few seconds later. */
    private void leaveBats(ServerLevel level, Vec3 at) {
        for (int i = 0; i < bats; i++) {
            Bat bat = EntityType.BAT.create(level);
            // Creation can return null; that bat is skipped and the rest still spawn.
            if (bat == null) continue;
            bat.moveTo(at.x, at.y + 1, at.z, level.random.nextFloat() * 360, 0);
            bat.setResting(false);
            bat.getPersistentData().putBoolean("lotm_summon", true);
            level.addFreshEntity(bat);
            // Each bat lives 50 to 79 ticks. Bats already killed are skipped instead of puffing
            // smoke.
            Scheduler.later(50 + level.random.nextInt(30), () -> {
                if (bat.isAlive()) {
                    Fx.burst(level, ParticleTypes.SMOKE, bat.position(), 6, 0.2, 0.02);
                    bat.discard();
                }
            });
        }
    }

    /** Mirror passage: finds the reflective block (glass, ice, open water) closest to the aim point
     *  and comes out at its first free side; falls back to phase. */
    private Vec3 mirror(AbilityContext ctx, double dist) {
        Vec3 aim = ctx.lookPos(dist);
        BlockPos center = BlockPos.containing(aim);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Searches a 13×9×13 box around the aim point, 1,521 blocks.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-6, -4, -6), center.offset(6, 4, 6))) {
            // Keeps blocks within dist of the caster but at least 3 blocks away (9 is 3 squared).
            // Candidates are then ranked by closeness to the aim point, not to the caster.
            if (p.distToCenterSqr(ctx.caster.position()) > dist * dist || p.distToCenterSqr(ctx.caster.position()) < 9) continue;
            BlockState st = ctx.level.getBlockState(p);
            boolean reflective = st.is(Tags.Blocks.GLASS_BLOCKS)
                    || st.is(Tags.Blocks.GLASS_PANES)
                    || st.is(BlockTags.ICE)
                    || (st.getFluidState().isSource() && st.getFluidState().is(FluidTags.WATER)
                            && ctx.level.getBlockState(p.above()).isAir());  // only an open water surface
            double d = p.distToCenterSqr(aim);
            if (reflective && d < bestD) {
                bestD = d;
                best = p.immutable();
            }
        }
        // With no reflective block in range this falls back to phase, as it does for a block with
        // no free side.
        if (best == null) return phase(ctx, dist);
        // out at the first free side of the block
        for (var dir : new Direction[]{Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            BlockPos side = best.relative(dir);
            if (Teleports.fits(ctx.level, ctx.caster, Vec3.atBottomCenterOf(side))) {
                var shard = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState());
                Fx.burst(ctx.level, shard, ctx.caster.position().add(0, 1, 0), 20, 0.4, 0.1);
                Fx.burst(ctx.level, shard, Vec3.atCenterOf(side), 20, 0.4, 0.1);
                Fx.play(ctx.level, Vec3.atCenterOf(side), SoundEvents.AMETHYST_BLOCK_CHIME, 1, 1.4f);
                return Vec3.atBottomCenterOf(side);
            }
        }
        return phase(ctx, dist);
    }

    /** Opens a timed door pair at the origin leading to where the caster ended up. */
    private void doors(AbilityContext ctx, ServerLevel fromLevel, Vec3 from, float yaw) {
        LivingEntity c = ctx.caster;
        // No pair opens when doors are off, or when the caster ended within 2 blocks (4 is 2
        // squared) of the origin in the same level, so arming an anchor never opens one. A move
        // between levels always opens a pair.
        if (doorSeconds <= 0 || !(c.level() instanceof ServerLevel toLevel)
                || (toLevel == fromLevel && c.position().distanceToSqr(from) < 4)) return;
        Doors.pair(c, fromLevel, from, toLevel, c.position(), yaw,
                Math.round(doorSeconds * 20), doorStyle, ctx.color());
    }

    private static void fail(AbilityContext ctx, String key) {
        // Only players see the message; mobs fail silently. It also carries non-error notices such
        // as anchor_set.
        if (ctx.player() != null) ctx.player().displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY), true);
    }

    // --- modes ---

    private Vec3 blink(AbilityContext ctx, double dist) {
        // Walk the line from far to near; take the first safe stop.
        Vec3 dir = ctx.look();
        Vec3 hit = ctx.lookPos(dist);
        Vec3 from = hit.subtract(dir.scale(0.8));
        // Tries at most 12 points, from 0.8 to 11.8 blocks short of the look point and half a
        // block lower, each one block nearer. Nothing closer is tried, so a long blink that is
        // blocked near its far end returns null.
        for (int i = 0; i < 12; i++) {
            Vec3 p = from.subtract(0, 0.5, 0);
            var spot = Teleports.safeSpot(ctx.level, ctx.caster, p);
            if (spot != null) return spot;
            from = from.subtract(dir.scale(1.0));   // step back toward the caster
        }
        return null;
    }

    /**
     * Phase: step through the first wall along the look line (with flattened Y), landing in the
     * first fitting spot beyond it.
     */
    private Vec3 phase(AbilityContext ctx, double dist) {
        // The vertical part of the look is dropped before normalizing, so a steep look still
        // travels sideways instead of sampling the floor from the feet.
        Vec3 dir = ctx.look().multiply(1, 0, 1).normalize();
        Vec3 start = ctx.caster.position();
        boolean passedSolid = false;
        // Samples every half block from 1 block out to dist. The returned point is the raw sample,
        // not adjusted by safeSpot.
        for (double dz = 1.0; dz <= dist; dz += 0.5) {
            Vec3 p = start.add(dir.scale(dz));
            boolean free = Teleports.fits(ctx.level, ctx.caster, p);
            if (!free) {
                passedSolid = true;
            } else if (passedSolid) return p;   // first free spot beyond the wall
        }
        // A wall with no free spot beyond it in range fails instead of blinking.
        return passedSolid ? null : blink(ctx, dist);   // no wall in range → plain blink
    }

    /**
     * Flame jump: arrive at a nearby source of fire — a fire block within range (preferring the
     * one closest to the aim spot), or else a burning entity to appear next to.
     */
    private Vec3 flame(AbilityContext ctx, double dist) {
        Vec3 aim = ctx.lookPos(dist);
        BlockPos center = BlockPos.containing(aim);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Reach is capped at 24, so the scan covers at most 49×49×13 = 31,213 blocks. The box is
        // centered on the caster, not on the aim point.
        int reach = (int) Math.min(dist, 24);
        BlockPos origin = ctx.caster.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-reach, -6, -reach), origin.offset(reach, 6, reach))) {
            BlockState st = ctx.level.getBlockState(p);
            boolean fire = st.is(BlockTags.FIRE)
                    || st.is(Blocks.CAMPFIRE)
                    || st.is(Blocks.SOUL_CAMPFIRE)
                    || st.is(Blocks.LAVA)
                    || st.is(BlockTags.CANDLES)
                    || st.is(Blocks.TORCH)
                    || st.is(Blocks.WALL_TORCH)
                    || st.is(Blocks.SOUL_TORCH)
                    || st.is(Blocks.LANTERN)
                    || st.is(Blocks.SOUL_LANTERN);
            // Fire within 3 blocks of the caster is ignored, and the rest is ranked by closeness
            // to the aim point.
            if (!fire || p.distSqr(origin) < 9) continue;
            double d = p.distSqr(center);
            if (d < bestD) {
                bestD = d;
                best = p.immutable();
            }
        }
        if (best == null) {
            for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class,
                    ctx.caster.getBoundingBox().inflate(reach), Entity::isOnFire)) {
                // The first burning entity found is used, not the nearest, and the landing spot is
                // 1 block east of it.
                if (e != ctx.caster) return Teleports.safeSpot(ctx.level, ctx.caster, e.position().add(1, 0, 0));
            }
            fail(ctx, "message.lotm.no_flame");
            return REPORTED_FAILURE;   // failure already reported
        }
        // Lands 0.6 blocks east of the fire's bottom center, checked through safeSpot.
        return Teleports.safeSpot(ctx.level, ctx.caster, Vec3.atBottomCenterOf(best).add(0.6, 0, 0));
    }

    private Vec3 shadow(AbilityContext ctx, double dist) {
        if (targetShadow) {
            var t = ctx.findTarget(dist, true);
            // When a target is found, the light check is skipped entirely.
            if (t != null) return behind(ctx, dist);   // emerge behind the target
        }
        Vec3 spot = blink(ctx, dist);
        if (spot == null) return null;
        int light = ctx.level.getBrightness(LightLayer.BLOCK, BlockPos.containing(spot));
        // Sky light counts only by day. Block or sky light above 8 at the landing spot fails.
        int sky = ctx.level.isDay() ? ctx.level.getBrightness(LightLayer.SKY, BlockPos.containing(spot)) : 0;
        if (Math.max(light, sky) > 8) {   // shadows need shadow
            fail(ctx, "message.lotm.too_bright");
            return REPORTED_FAILURE;  // already reported; no invisibility applied
        }
        return spot;
    }

    private Vec3 behind(AbilityContext ctx, double dist) {
        var t = ctx.findTarget(dist, true);
        if (t == null) return null;
        // Goes 1.8 blocks behind the target's horizontal facing. A target looking straight up or
        // down has no horizontal part, so normalize yields zero and the spot becomes the target's
        // own position.
        Vec3 back = t.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.8);
        return Teleports.safeSpot(ctx.level, ctx.caster, t.position().add(back));
    }

    /** To the player's respawn point, or the world spawn if that is missing. */
    private Vec3 spawn(AbilityContext ctx) {
        // Only players have a respawn point; other casters fail.
        if (!(ctx.caster instanceof ServerPlayer sp)) return null;
        BlockPos spawn = sp.getRespawnPosition();
        ServerLevel level = sp.server.getLevel(sp.getRespawnDimension());
        // A missing respawn position or dimension falls back to the overworld's shared spawn.
        if (spawn == null || level == null) {
            level = sp.server.overworld();
            spawn = level.getSharedSpawnPos();
        }
        // A cross-dimension move goes straight through teleportTo, one block above the spawn
        // block, with no safe-spot check.
        if (level != ctx.level) {
            Vec3 dest = Vec3.atBottomCenterOf(spawn).add(0, 1, 0);
            sp.teleportTo(level, dest.x, dest.y, dest.z, sp.getYRot(), sp.getXRot());
            return Vec3.ZERO;   // moved already
        }
        return Teleports.safeSpot(ctx.level, sp, Vec3.atBottomCenterOf(spawn).add(0, 1, 0));
    }

    private Vec3 randomSpot(AbilityContext ctx, double dist) {
        for (int i = 0; i < 10; i++) {
            double a = ctx.level.random.nextDouble() * Math.PI * 2;
            // Up to 10 tries on a circle of exactly radius dist, each with a vertical offset from
            // -2 to +2.
            Vec3 p = ctx.caster.position().add(Math.cos(a) * dist, ctx.level.random.nextInt(5) - 2, Math.sin(a) * dist);
            Vec3 spot = Teleports.safeSpot(ctx.level, ctx.caster, p);
            if (spot != null) return spot;
        }
        return null;
    }

    /**
     * Spirit slip: moves {@code dist} ahead horizontally and lands on the surface there;
     * in dimensions with a ceiling the current height is kept.
     */
    private Vec3 spiritWorld(AbilityContext ctx, double dist) {
        Vec3 dir = ctx.look().multiply(1, 0, 1).normalize();
        Vec3 p = ctx.caster.position().add(dir.scale(dist));
        // The int cast truncates toward zero, so y -3.7 becomes -3. Ignoring leaves lets the
        // caster land on ground under tree canopies.
        int surfaceY = ctx.level.dimensionType().hasCeiling()
                ? (int) p.y   // ceiling: stay on the current layer
                : ctx.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(p.x), (int) Math.floor(p.z));
        return Teleports.safeSpot(ctx.level, ctx.caster, new Vec3(p.x, surfaceY, p.z));
    }

    /** Anchor: arm on first use, return on second. */
    private Vec3 anchor(AbilityContext ctx) {
        CompoundTag data = ctx.caster.getPersistentData();
        // One anchor per ability id, so different anchor abilities keep separate waypoints.
        String key = "lotm_anchor_" + ctx.ability.localId();
        if (!data.contains(key)) {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("x", ctx.caster.getX());
            tag.putDouble("y", ctx.caster.getY());
            tag.putDouble("z", ctx.caster.getZ());
            tag.putString("dim", ctx.level.dimension().location().toString());
            data.put(key, tag);
            fail(ctx, "message.lotm.anchor_set");
            Vfx.ward(ctx, ctx.caster);   // visible waypoint marker
            return Vec3.ZERO;   // armed: consume the cast but move nothing
        }
        CompoundTag tag = data.getCompound(key);
        // The waypoint is removed before travelling, so a failed return still clears it and the
        // next use arms again.
        data.remove(key);
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("dim")));
        Vec3 dest = new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        if (!dim.equals(ctx.level.dimension())) {
            ServerLevel other = ctx.level.getServer().getLevel(dim);
            // Returning to another dimension works only for players, and only when that dimension
            // exists on the server.
            if (other == null || !(ctx.caster instanceof ServerPlayer sp)) return null;
            sp.teleportTo(other, dest.x, dest.y, dest.z, sp.getYRot(), sp.getXRot());
            return Vec3.ZERO;
        }
        // A same-dimension return goes to the stored point as is, with no safe-spot check.
        return dest;
    }

    /**
     * Mobs use only these three modes. mobRange reports the unscaled distance, while cast scales
     * it with power.
     */
    @Override public boolean usableByMobs() { return mode.equals("behind_target") || mode.equals("blink") || mode.equals("shadow"); }
    @Override public double mobRange() { return distance; }
}

package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Claims;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Temporary world changes: walls, cages, pillars, rings, water, growth, light,
 * ice, webs and traps. Placed blocks revert automatically via the
 * {@link Scheduler}; some effects also apply short marks.
 *
 * <p>Modes: {@code wall} {@code cage} {@code pillar} {@code ring} {@code water}
 * {@code grow} {@code light} {@code ice} {@code web} {@code trap}.</p>
 *
 * <p>Params: {@code block} overrides the material, {@code radius} and
 * {@code height} set the footprint, {@code duration} sets lifetime seconds and
 * {@code range} sets target distance. Cage mode can also use {@code weak_*},
 * {@code break_*}, {@code decoys} and {@code fold}. Light can use
 * {@code undead_reaction}; traps use {@code trigger_radius},
 * {@code trap_lifetime} and {@code max_traps}.</p>
 */
public class TerrainEffect implements AbilityEffect {

    private final String mode;
    private final String blockId;
    private final int radius;
    private final int height;
    private final float duration;
    private final double range;
    private final Params p;

    public TerrainEffect(Params p) {
        this.mode = p.s("mode", "wall");
        this.blockId = p.s("block", "");
        this.radius = p.i("radius", 3);
        this.height = p.i("height", 3);
        this.duration = p.f("duration", 15);
        this.range = p.f("range", 20);
        this.p = p;
    }

    private BlockState block(BlockState def) {
        return block(blockId, def);
    }

    private static BlockState block(String id, BlockState def) {
        if (id == null || id.isEmpty()) return def;
        // ResourceLocation.parse throws on a malformed id. An unknown id resolves to air, and air,
        // including an explicit air id, falls back to def.
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        return b == Blocks.AIR ? def : b.defaultBlockState();
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        // Duration is in seconds; 20 ticks each, so 15 gives 300.
        int ticks = Math.round(duration * 20);
        // The radius scales with power, capped at double. With radius 3, power 1 gives a factor of
        // 1.0 and r 3; power 6 or more gives 2.0 and r 6; power 0 gives 2.4, which rounds to 2.
        int r = Math.round((float) radius * Math.min(2f, 0.8f + 0.2f * ctx.power));
        var caster = ctx.caster;
        int placed = 0;
        switch (mode) {
            case "wall" -> {
                Vec3 look = ctx.look().multiply(1, 0, 1).normalize();
                Vec3 base = ctx.caster.position().add(look.scale(3));
                // Rotating the flat look vector 90 degrees gives the wall direction; looking along
                // +x gives side +z.
                Vec3 side = new Vec3(-look.z, 0, look.x);
                BlockState b = block(Blocks.STONE_BRICKS.defaultBlockState());
                // The wall is 2r + 1 wide by height tall; r 3 and height 3 give 21 cells.
                for (int w = -r; w <= r; w++) for (int h = 0; h < height; h++) {
                    BlockPos bp = BlockPos.containing(base.add(side.scale(w))).above(h);
                    if (Scheduler.placeTemporary(ctx.level, bp, b, ticks, caster)) placed++;
                }
            }
            case "cage" -> {
                return cage(ctx, ticks);
            }
            case "pillar" -> {
                BlockState b = block(Blocks.BASALT.defaultBlockState());
                BlockPos feet = ctx.caster.blockPosition();
                int h = Math.max(2, height);
                // lift the caster by the pillar height, then raise the pillar beneath
                ctx.caster.teleportTo(ctx.caster.getX(), ctx.caster.getY() + h, ctx.caster.getZ());
                for (int i = 0; i < h; i++)
                    if (Scheduler.placeTemporary(ctx.level, feet.above(i), b, ticks, caster)) placed++;
            }
            case "ring" -> {
                BlockState b = block(Blocks.FIRE.defaultBlockState());
                BlockPos c = ctx.caster.blockPosition();
                // Steps of 8 degrees give 45 samples; at small radii several round to the same
                // block.
                for (int i = 0; i < 360; i += 8) {
                    double a = Math.toRadians(i);
                    BlockPos bp = c.offset((int) Math.round(Math.cos(a) * r), 0, (int) Math.round(Math.sin(a) * r));
                    bp = ground(ctx, bp);
                    if (bp != null && Scheduler.placeTemporary(ctx.level, bp, b, ticks, caster)) placed++;
                }
            }
            case "water" -> {
                BlockPos c = BlockPos.containing(ctx.lookPos(range));
                BlockState b = block(Blocks.WATER.defaultBlockState());
                // distSqr includes the one-block rise. With r 3, (3,0,0) is filled but (3,1,0)
                // gives 10 > 9 and is not.
                for (BlockPos bp : BlockPos.betweenClosed(c.offset(-r, 0, -r), c.offset(r, 1, r)))
                    if (bp.distSqr(c) <= r * r && Scheduler.placeTemporary(ctx.level, bp, b, ticks, caster)) placed++;
            }
            case "grow" -> {
                BlockPos c = ctx.caster.blockPosition();
                // This is a scratch stack used only to drive growCrop; it is never given to
                // anyone.
                ItemStack meal = new ItemStack(Items.BONE_MEAL, 64);
                for (BlockPos bp : BlockPos.betweenClosed(c.offset(-r, -2, -r), c.offset(r, 2, r))) {
                    // Each cell has a 35% chance. With r 3 the box holds 7 x 5 x 7 = 245 cells.
                    if (ctx.level.random.nextFloat() < 0.35f
                            && net.minecraft.world.item.BoneMealItem.growCrop(meal, ctx.level, bp)) {
                        ctx.level.levelEvent(1505, bp, 15);
                        placed++;
                    }
                }
                if (p.b("roots", false)) placed += roots(ctx, c, r, ticks);
                // Grow always counts as cast, even when nothing grew, so the sound and visuals
                // still play.
                if (placed == 0) placed = 1;
            }
            case "light" -> {
                BlockPos c = ctx.caster.blockPosition();
                BlockState b = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
                int count = dev.dalnoren.config.LotmConfig.maxLightBlocksPerCast();
                for (int i = 0; i < count; i++) {
                    // nextInt needs a positive bound, so r must be at least 0. Random picks can
                    // repeat or land on occupied cells, so placed can be below count.
                    BlockPos bp = c.offset(ctx.level.random.nextInt(r * 2 + 1) - r, ctx.level.random.nextInt(3),
                            ctx.level.random.nextInt(r * 2 + 1) - r);
                    if (Scheduler.temp(ctx.level, bp, b, ticks).caster(caster).cast(ctx.castId).place()) placed++;
                }
                // Undead inside the lit area glow and slow while the light holds; opt-in per ability.
                if (placed > 0 && p.b("undead_reaction", false))
                    AbilityTracker.add(new UndeadLight(ctx, Vec3.atCenterOf(c), r, ticks));
            }
            case "ice" -> {
                BlockPos c = ctx.caster.blockPosition().below();
                for (BlockPos bp : BlockPos.betweenClosed(c.offset(-r, -1, -r), c.offset(r, 1, r))) {
                    if (bp.distSqr(c) > r * r) continue;
                    BlockState under = ctx.level.getBlockState(bp);
                    if (under.is(Blocks.WATER) && under.getFluidState().isSource()) {
                        if (Claims.canModify(ctx.level, caster, bp)) {
                            // Frosted ice is written directly rather than through the Scheduler,
                            // so Claims is checked here by hand and no revert is queued for it.
                            ctx.level.setBlockAndUpdate(bp, Blocks.FROSTED_ICE.defaultBlockState());
                            placed++;
                        }
                    } else if (under.isAir() && ctx.level.getBlockState(bp.below()).isFaceSturdy(ctx.level, bp.below(), net.minecraft.core.Direction.UP)) {
                        if (Scheduler.placeTemporary(ctx.level, bp, Blocks.SNOW.defaultBlockState(), ticks, caster)) placed++;
                    }
                }
            }
            case "web" -> {
                LivingEntity t = ctx.findTarget(range, true);
                BlockPos c = t != null ? t.blockPosition() : BlockPos.containing(ctx.lookPos(range));
                placed = webs(ctx.level, caster, c, block(Blocks.COBWEB.defaultBlockState()), ticks);
            }
            case "trap" -> {
                return plantTrap(ctx, ticks);
            }
            default -> { return false; }
        }
        if (placed > 0) {
            Fx.play(ctx.level, ctx.caster.position(), net.minecraft.sounds.SoundEvents.STONE_PLACE, 1, 0.8f);
            // Modes centred on the caster show their visuals there; the others show at the look
            // point.
            boolean self = mode.equals("ring") || mode.equals("grow") || mode.equals("light") || mode.equals("ice");
            Vfx.terrain(ctx, self ? ctx.caster.position() : ctx.lookPos(range), Math.max(1.5f, r));
        }
        return placed > 0;
    }

    /** Scatters a bundle of cobwebs around a point. */
    static int webs(net.minecraft.server.level.ServerLevel level, LivingEntity caster, BlockPos c, BlockState web, int ticks) {
        int placed = 0;
        // A 3 x 3 footprint two blocks high, 18 cells.
        for (BlockPos bp : BlockPos.betweenClosed(c.offset(-1, 0, -1), c.offset(1, 1, 1)))
            if (Scheduler.placeTemporary(level, bp.immutable(), web, ticks, caster)) placed++;
        return placed;
    }

    /** Finds a solid-ground + air placement near the given floor-level spot. */
    private static BlockPos ground(AbilityContext ctx, BlockPos p) {
        // Searches from 2 above down to 3 below and keeps the highest air cell over a sturdy face;
        // null if none of the six levels fits.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos q = p.above(dy);
            if (ctx.level.getBlockState(q).isAir()
                    && ctx.level.getBlockState(q.below()).isFaceSturdy(ctx.level, q.below(), net.minecraft.core.Direction.UP))
                return q;
        }
        return null;
    }

    private boolean cage(AbilityContext ctx, int ticks) {
        LivingEntity t = ctx.findTarget(range, true);
        boolean hideout = false;
        // Self-hiding is used only when no target is found.
        if (t == null && p.b("self_hide", false)) { t = ctx.caster; hideout = true; }
        if (t == null) return false;
        // Self-containment reverses the logic: the space becomes a safe room, not a prison.
        if (hideout) {
            int life = ticks;
            BlockPos c = t.blockPosition();
            int half = Math.max(1, radius);
            // The floor is at dy -1 and the roof at dy top. Height 3 gives top 1, leaving only the
            // feet row open; height 4 gives two open rows.
            int top = Math.max(3, height) - 2;
            BlockState s = block(Blocks.IRON_BARS.defaultBlockState());
            for (int dx = -half; dx <= half; dx++)
                for (int dz = -half; dz <= half; dz++)
                    for (int dy = -1; dy <= top; dy++) {
                        boolean wall = Math.abs(dx) == half || Math.abs(dz) == half;
                        // Only wall columns, the floor and the roof are filled, which leaves the
                        // shell hollow.
                        if (!wall && dy != -1 && dy != top) continue;
                        Scheduler.temp(ctx.level, c.offset(dx, dy, dz), s, life).caster(ctx.caster).cast(ctx.castId).place();
                    }
            // Everyone inside the hideout is kept invisible and warded against projectiles.
            AbilityTracker.add(new Hideout(ctx, Vec3.atCenterOf(c), half, life));
            Fx.play(ctx.level, t.position(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 1, 0.6f);
            Vfx.terrain(ctx, t.position(), half + 0.5f);
            return true;
        }
        // A target that resists control is not caged; a resisting boss can optionally
        // get a glow and slow instead.
        var res = dev.dalnoren.ability.ControlPolicy.check(ctx, t, dev.dalnoren.ability.ControlPolicy.Kind.CAGE);
        if (res.denied()) {
            // A resisting boss still counts as a successful cast: glowing and slowness for 100
            // ticks (5 s).
            if (dev.dalnoren.ability.ControlPolicy.isBoss(t) && p.b("boss_fallback", false)) {
                t.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.GLOWING, 100, 0), ctx.caster);
                t.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 100, 0), ctx.caster);
                Fx.play(ctx.level, t.position(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 1, 0.6f);
                return true;
            }
            if (ctx.player() != null)
                ctx.player().displayClientMessage(net.minecraft.network.chat.Component
                                .translatable("message.lotm.control_resisted", t.getDisplayName())
                                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            return false;
        }
        int life = res.ticks(ticks);
        if (p.b("weak_face", false)) dev.dalnoren.ability.Marks.apply(t, dev.dalnoren.ability.Marks.Mark.DAZED);
        BlockState s = block(Blocks.IRON_BARS.defaultBlockState());
        // Optional weak face: a random side whose inner blocks are the only breakable
        // ones and may use a different block.
        boolean weakFace = p.b("weak_face", false);
        // The weak block falls back first to the block param, then to the main cage block.
        BlockState weak = block(p.s("weak_block", blockId), s);
        int hits = p.i("break_hits", 0);
        int half = Math.max(1, radius);
        int top = Math.max(3, height) - 2;
        BlockPos c = t.blockPosition();
        net.minecraft.core.Direction weakDir = net.minecraft.core.Direction.Plane.HORIZONTAL
                .getRandomDirection(ctx.level.random);
        // Counts broken cells; reaching break_limit ends the cage early.
        CageWatch watch = new CageWatch(ctx, Vec3.atCenterOf(c), half, life,
                p.i("break_limit", 0));
        int placed = 0;
        for (int dx = -half; dx <= half; dx++)
            for (int dz = -half; dz <= half; dz++)
                for (int dy = -1; dy <= top; dy++) {
                    boolean wall = Math.abs(dx) == half || Math.abs(dz) == half;
                    if (!wall && dy != -1 && dy != top) continue;   // hollow shell
                    // Weak cells skip the floor, the roof and the corner columns. With half 1 and
                    // height 3 that leaves a single cell.
                    boolean onWeak = weakFace && dy > -1 && dy < top && switch (weakDir) {
                        case NORTH -> dz == -half && Math.abs(dx) < half;
                        case SOUTH -> dz == half && Math.abs(dx) < half;
                        case WEST -> dx == -half && Math.abs(dz) < half;
                        // The default branch covers EAST.
                        default -> dx == half && Math.abs(dz) < half;
                    };
                    var pl = Scheduler.temp(ctx.level, c.offset(dx, dy, dz),
                            onWeak ? weak : s, life).caster(ctx.caster).cast(ctx.castId)
                            .onBreak(watch::broken);
                    // With a weak face only marked cells can break and break_hits is ignored;
                    // otherwise break_hits above 1 makes every cell take several hits.
                    if (weakFace) pl.policy(Scheduler.BreakPolicy.MARKED_ONLY).marked(onWeak);
                    else if (hits > 1) pl.hits(hits);
                    if (pl.place()) placed++;
                }
        // If nothing was placed, no watch or decoys are created.
        if (placed == 0) return false;
        // Decoys spawn in a ring around the prison and lure attention toward it.
        int decoys = dev.dalnoren.ability.hook.Decoys.cap(p.i("decoys", 0));
        if (decoys > 0) {
            List<dev.dalnoren.entity.AbilityDecoy> made = new ArrayList<>();
            for (int i = 0; i < decoys; i++) {
                // Decoys are evenly spaced around half + 2 blocks out, each jittered by up to 0.4
                // radians.
                double a = Math.PI * 2 * i / decoys + ctx.level.random.nextDouble() * 0.4;
                Vec3 at = Vec3.atBottomCenterOf(c)
                        .add(Math.cos(a) * (half + 2), 0, Math.sin(a) * (half + 2));
                BlockPos g = ground(ctx, BlockPos.containing(at));
                // A decoy with no ground nearby is skipped, so fewer than requested can appear.
                if (g == null) continue;
                var d = dev.dalnoren.ability.hook.Decoys.spawn(ctx, Vec3.atBottomCenterOf(g), life, t, null);
                if (d != null) made.add(d);
            }
            if (!made.isEmpty())
                AbilityTracker.add(new dev.dalnoren.ability.hook.Decoys.Lure(ctx, Vec3.atCenterOf(c),
                        half + 6, made, life, 40));
        }
        AbilityTracker.add(watch);
        // A folded cage moves projectiles at its walls outside and space-locks the target.
        if (p.b("fold", false)) {
            watch.fold = true;
            Statuses.set(t, "space_locked", life, 1f);
        }
        Fx.play(ctx.level, t.position(),
                dev.dalnoren.ability.Fx.sound(p.s("sound", ""), net.minecraft.sounds.SoundEvents.GLASS_PLACE),
                1, 0.8f);
        Vfx.terrain(ctx, t.position(), half + 0.5f);
        return true;
    }

    /** A prison that watches whether it held. {@code break_limit} of its cells
     *  shattering ends the tracker immediately; ending reverts the remaining
     *  blocks through {@link #onEnd}. */
    static final class CageWatch extends AbilityTracker.Entry {
        private final int limit;
        private int broken;
        boolean fold;
        CageWatch(AbilityContext ctx, Vec3 c, double r, int life, int limit) {
            super(ctx.castId, ctx.caster, ctx.level, "cage", c, r, life);
            this.limit = limit;
        }
        void broken(BlockPos pos) {
            broken++;
            Fx.play(level, Vec3.atCenterOf(pos), net.minecraft.sounds.SoundEvents.GLASS_BREAK, 1, 1);
            // Ending through the tracker runs onEnd, which reverts every block still standing for
            // this cast.
            if (limit > 0 && broken >= limit) AbilityTracker.end(this);
        }
        @Override
        protected boolean tick(long gameTime) {
            if (fold) foldProjectiles(this, radius);
            // The watch lives only while the Scheduler still holds blocks for this cast.
            return Scheduler.countForCast(castId) > 0;
        }
        @Override
        protected void onEnd() {
            Scheduler.revertCast(level.getServer(), castId);
        }
    }

    /** Moves moving projectiles near the cage walls to just outside the cage,
     *  along their horizontal heading. */
    static void foldProjectiles(AbilityTracker.Entry e, double half) {
        AABB box = new AABB(e.center, e.center).inflate(half + 1.5);
        for (var proj : e.level.getEntitiesOfClass(net.minecraft.world.entity.projectile.Projectile.class, box,
                pr -> pr.getDeltaMovement().lengthSqr() > 0.01
                        && !pr.getPersistentData().getBoolean("lotm_folded"))) {
            Vec3 rel = proj.position().subtract(e.center);
            Vec3 v = proj.getDeltaMovement();
            // The larger horizontal axis distance measures the square cage, not a circle. With
            // half 2, the band at the next line covers 1.4 to 3.5 blocks.
            double edge = Math.max(Math.abs(rel.x), Math.abs(rel.z));
            if (edge < half - 0.6 || edge > half + 1.5) continue;  // not near a wall
            Vec3 next = rel.add(v);
            // Only a projectile already inside the wall band and heading farther out is left
            // alone; one outside the walls is always folded, whichever way it moves.
            if (Math.max(Math.abs(next.x), Math.abs(next.z)) > edge && edge < half) continue; // moving out
            Vec3 dir = v.multiply(1, 0, 1).normalize();
            // place it just outside the cage in its direction of travel
            Vec3 out = e.center.add(dir.scale(half + 1.2)).add(0, rel.y, 0);
            proj.setPos(out.x, out.y, out.z);
            // mark it so it is not folded again
            proj.getPersistentData().putBoolean("lotm_folded", true);
            // Marks the entity so its moved state is sent to clients.
            proj.hurtMarked = true;
            dev.dalnoren.vfx.Vfx.fold(e.level, out, 0.8f, 0);
        }
    }

    /** Self-containment zone: while open, everyone inside stays invisible and warded against projectiles. */
    static final class Hideout extends AbilityTracker.Entry {
        Hideout(AbilityContext ctx, Vec3 c, double r, int life) {
            super(ctx.castId, ctx.caster, ctx.level, "cage", c, r, life);
        }
        @Override
        protected boolean tick(long gameTime) {
            // Every 10 ticks it grants 25-tick effects, so they overlap and never lapse while
            // someone stays inside.
            if (gameTime % 10 == 0) {   // refresh the effects on everyone inside the zone
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(radius - 0.5))) {
                    e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.INVISIBILITY, 25, 0, false, false));
                    Statuses.set(e, "ward_projectile", 25, 1f);
                }
            }
            return Scheduler.countForCast(castId) > 0;
        }
        @Override
        protected void onEnd() { Scheduler.revertCast(level.getServer(), castId); }
    }

    /** The light burns the dead: while it shines, undead in range glow and are
     *  slowed. Refreshes four seconds of effect every second. */
    static final class UndeadLight extends AbilityTracker.Entry {
        UndeadLight(AbilityContext ctx, Vec3 c, double r, int life) {
            super(ctx.castId, ctx.caster, ctx.level, "undead_light", c, r, life);
        }
        @Override
        protected boolean tick(long gameTime) {
            // Every 20 ticks it grants 80-tick effects, so the effects linger up to 4 s after the
            // light ends.
            if (gameTime % 20 != 0) return true;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(radius),
                    x -> x.isAlive() && x.getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD)
                            && x.position().distanceTo(center) <= radius)) {
                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.GLOWING, 80, 0, false, false), owner);
                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 80, 0, false, true), owner);
            }
            return true;
        }
    }

    /** Plants biome-suited plants on open grass or dirt (not mud or moss). Each
     *  plant is tracked; a foe stepping onto one is slowed and the plant is
     *  consumed. Everything reverts when the effect ends. */
    private int roots(AbilityContext ctx, BlockPos c, int r, int ticks) {
        List<BlockPos> spots = new ArrayList<>();
        for (BlockPos bp : BlockPos.betweenClosed(c.offset(-r, -2, -r), c.offset(r, 2, r))) {
            var below = ctx.level.getBlockState(bp.below());
            // Mud and moss are members of the dirt tag, so they have to be excluded by name.
            if (ctx.level.getBlockState(bp).isAir()
                    && (below.is(Blocks.GRASS_BLOCK) || below.is(BlockTags.DIRT))
                    && !below.is(Blocks.MUD) && !below.is(Blocks.MOSS_BLOCK))
                spots.add(bp.immutable());
        }
        // Collections.shuffle needs a java.util.Random, seeded here from the level's random
        // source.
        java.util.Collections.shuffle(spots, new java.util.Random(ctx.level.random.nextLong()));
        // A value of 0 or less plants nothing.
        int max = p.i("max_plants", 6);
        List<BlockPos> planted = new ArrayList<>();
        for (BlockPos bp : spots) {
            if (planted.size() >= max) break;
            BlockState plant = plantFor(ctx, bp);
            if (!plant.canSurvive(ctx.level, bp)) continue;
            if (Scheduler.temp(ctx.level, bp, plant, ticks).caster(ctx.caster).cast(ctx.castId).place()) {
                planted.add(bp);
                ctx.level.levelEvent(1505, bp, 6); // bone-meal puffs as they take
            }
        }
        if (!planted.isEmpty())
            AbilityTracker.add(new Snare(ctx, Vec3.atCenterOf(c), r, ticks, planted));
        return planted.size();
    }

    /** A plant suited to the biome: hot dry biomes get dead bushes and grass, cold
     *  ones ferns, grass and lilies of the valley, warm ones ferns, grass and
     *  poppies, everything else grass and ferns with common flowers. */
    private static BlockState plantFor(AbilityContext ctx, BlockPos p) {
        var biome = ctx.level.getBiome(p).value();
        float temp = biome.getBaseTemperature();
        net.minecraft.util.RandomSource rnd = ctx.level.random;
        Block[] pool;
        // The dry hot check comes first; a hot biome that has precipitation falls through to the
        // warm pool.
        if (!biome.hasPrecipitation() && temp > 1.0f) pool = new Block[]{Blocks.DEAD_BUSH, Blocks.SHORT_GRASS};
        else if (temp < 0.3f) pool = new Block[]{Blocks.FERN, Blocks.SHORT_GRASS, Blocks.LILY_OF_THE_VALLEY};
        else if (temp > 0.9f) pool = new Block[]{Blocks.FERN, Blocks.SHORT_GRASS, Blocks.POPPY};
        else pool = new Block[]{Blocks.SHORT_GRASS, Blocks.FERN, Blocks.DANDELION, Blocks.POPPY,
                Blocks.OXEYE_DAISY, Blocks.AZURE_BLUET, Blocks.CORNFLOWER};
        return pool[rnd.nextInt(pool.length)].defaultBlockState();
    }

    /** The grove as a trap: a plant under the feet of anyone its owner can harm
     *  slows them, then is removed this same tick. */
    static final class Snare extends AbilityTracker.Entry {
        private final List<BlockPos> plants;
        Snare(AbilityContext ctx, Vec3 c, double r, int life, List<BlockPos> plants) {
            // The tracker radius is one block wider than the planting area.
            super(ctx.castId, ctx.caster, ctx.level, "plants", c, r + 1, life);
            this.plants = new ArrayList<>(plants);
        }
        @Override
        protected boolean tick(long gameTime) {
            if (gameTime % 5 != 0) return true;
            // A plant the Scheduler no longer tracks has been broken or reverted, so it cannot
            // spring.
            plants.removeIf(p -> !dev.dalnoren.ability.Scheduler.isLedgered(level, p)); // no longer tracked
            List<BlockPos> sprung = new ArrayList<>();
            for (BlockPos p : plants) {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(p),
                        x -> x.isAlive() && dev.dalnoren.ability.Allies.canHarm(owner, x))) {
                    e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, true), owner);
                    dev.dalnoren.ability.Fx.burst(level, net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                            Vec3.atCenterOf(p), 6, 0.3, 0);
                    sprung.add(p);
                    // Each plant catches at most one victim per check.
                    break;
                }
            }
            // Removal happens after the scan so plants is not changed while it is iterated.
            for (BlockPos p : sprung) {
                Scheduler.revertNow(level, p);
                plants.remove(p);
            }
            return !plants.isEmpty();
        }
    }

    /** Anchors a cobweb trap at the looked-at block (or a preset target). The
     *  number of live traps per caster is capped. */
    private boolean plantTrap(AbilityContext ctx, int webTicks) {
        LivingEntity aim = ctx.presetTarget();
        BlockPos at;
        if (aim != null) at = aim.blockPosition();
        else {
            var hit = ctx.lookBlock(range);
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return false;
            // The trap goes in the cell against the struck face, not inside the struck block.
            at = hit.getBlockPos().relative(hit.getDirection());
        }
        if (!Claims.canModify(ctx.level, ctx.caster, at)) return false;
        // trap_lifetime is in seconds; the default 45 gives 900 ticks.
        int lifetime = Math.round(p.f("trap_lifetime", 45) * 20);
        Trap t = new Trap(ctx, Vec3.atBottomCenterOf(at), p.f("trigger_radius", 2), lifetime,
                webTicks, block(Blocks.COBWEB.defaultBlockState()));
        AbilityTracker.add(t);
        // Limit how many traps a caster keeps at once.
        AbilityTracker.enforceCap(ctx.caster.getUUID(), "trap",
                Math.max(1, Math.min(p.i("max_traps", 3), dev.dalnoren.config.LotmConfig.maxTrapsPerCaster())));
        Fx.play(ctx.level, t.center, net.minecraft.sounds.SoundEvents.TRIPWIRE_ATTACH, 0.8f, 1.2f);
        if (ctx.player() != null)
            ctx.player().displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.lotm.trap_set")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        return true;
    }

    /** The live trap: springs on the first foe inside the trigger radius and
     *  places the webs around them. Fire or lava nearby destroys it. */
    static final class Trap extends AbilityTracker.Entry {
        private final int webTicks;
        private final BlockState web;
        private final int color;
        Trap(AbilityContext ctx, Vec3 c, double radius, int life, int webTicks, BlockState web) {
            super(ctx.castId, ctx.caster, ctx.level, "trap", c, radius, life);
            this.webTicks = webTicks;
            this.web = web;
            this.color = ctx.color();
        }
        @Override
        protected boolean tick(long gameTime) {
            if (gameTime % 5 != 0) return true;
            // Fire or lava next to the trap burns it out.
            BlockPos p = BlockPos.containing(center);
            // Checks the 3 x 3 x 3 cells around the trap.
            for (BlockPos q : BlockPos.betweenClosed(p.offset(-1, -1, -1), p.offset(1, 1, 1))) {
                var s = level.getBlockState(q);
                if (s.is(BlockTags.FIRE) || s.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)) {
                    dev.dalnoren.ability.Fx.burst(level, net.minecraft.core.particles.ParticleTypes.SMOKE,
                            center.add(0, 0.3, 0), 10, 0.3, 0.02);
                    return false;
                }
            }
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(radius),
                    x -> x.isAlive() && dev.dalnoren.ability.Allies.canHarm(owner, x)
                            && x.position().distanceTo(center) <= radius)) {
                // Caught again while already snared: the webs last longer.
                boolean snared = dev.dalnoren.ability.Marks.has(e, dev.dalnoren.ability.Marks.Mark.SNARED);
                // Marks.has is checked before the mark is applied, so only a snare left from an
                // earlier trigger adds the extra 80 ticks (4 s).
                webs(level, owner, e.blockPosition(), web, webTicks + (snared ? 80 : 0));
                dev.dalnoren.ability.Marks.apply(e, dev.dalnoren.ability.Marks.Mark.SNARED);
                // The victim glows for a while.
                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.GLOWING, 160, 0, false, false), owner);
                dev.dalnoren.ability.Fx.play(level, e.position(),
                        net.minecraft.sounds.SoundEvents.TRIPWIRE_CLICK_ON, 1, 0.8f);
                dev.dalnoren.ability.Fx.burst(level, net.minecraft.core.particles.ParticleTypes.CRIT,
                        e.position().add(0, 0.5, 0), 12, 0.4, 0.05);
                // The trap springs on one victim and then ends.
                return false;
            }
            // Allies (and the caster) see the trigger ring; others only a faint shimmer
            // up close. Refreshed once a second.
            if (gameTime % 20 == 0) show();
            return true;
        }
        private void show() {
            for (net.minecraft.server.level.ServerPlayer sp : level.players()) {
                double d = sp.position().distanceTo(center);
                // Players farther than 48 blocks get nothing.
                if (d > 48) continue;
                boolean ally = sp == owner || dev.dalnoren.ability.Allies.isAlly(owner, sp);
                if (!ally) {
                    // Non-allies see a shimmer only within 3 blocks.
                    if (d <= 3) level.sendParticles(sp,
                            net.minecraft.core.particles.ParticleTypes.WAX_OFF, false,
                            center.x, center.y + 0.1, center.z, 2, 0.3, 0, 0.3, 0);
                    continue;
                }
                // the trigger boundary, only the trap's side sees it
                for (int i = 0; i < 12; i++) {
                    // 12 points, 30 degrees apart, trace the trigger radius; sending per player
                    // keeps the ring visible only to that player.
                    double a = Math.PI * 2 * i / 12;
                    level.sendParticles(sp, dev.dalnoren.ability.Fx.dust(color, 0.8f), false,
                            center.x + Math.cos(a) * radius, center.y + 0.1,
                            center.z + Math.sin(a) * radius, 1, 0, 0, 0, 0);
                }
            }
        }
    }
}

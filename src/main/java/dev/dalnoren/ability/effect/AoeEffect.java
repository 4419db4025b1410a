package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Claims;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Marks;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Reactions;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Area effect configured from params:
    * radius — payload applied to everything inside the circle around the chosen center
    * duration — keeps pulsing once a second around the point
    * lightning — N visual strikes scattered inside the radius
    * explosion — a real blast; only breaks blocks if enabled and griefing is allowed */
public class AoeEffect implements AbilityEffect {
    /** the explosion damages no entity; damage comes from the payload */
    private static final ExplosionDamageCalculator NO_ENTITY_DAMAGE = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }
    };
    private final HitPayload payload;
    /** per-variant payloads by variant id; unknown variants fall back to the shared payload */
    private final Map<String, HitPayload> variantPayloads = new HashMap<>();
    public static final TagKey<Block> FRAGILE_NATURAL = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("lotm", "fragile_natural"));
    private final double radius;
    private final boolean atTarget;
    private final double range;
    private final boolean includeSelf;
    private final float duration;
    private final float drift;
    private final boolean endInWater;
    private final boolean rainShortens;
    private final int bolts;
    private final float explosion;
    private final boolean breakBlocks;
    private final boolean breakFragile;
    private final Marks.Mark applyMark;
    private final String style;
    private final String particle;
    private final String sound;
    /** empty = plain; otherwise a custom ability hook — see AbilityHooks */
    private final String hookId;
    /** seconds the blighted ground lasts; 0 = off */
    private final float blight;
    /** seconds the light blocks on the ground last; 0 = off */
    private final float glowGround;
    public AoeEffect(Params p) {
        this.payload = new HitPayload(p.forVariant(null));
        for (String v : p.variantIds()) variantPayloads.put(v, new HitPayload(p.forVariant(v)));
        this.hookId = p.s("hook", "");
        this.drift = p.f("drift", 0f);
        this.endInWater = p.b("end_in_water", false);
        this.rainShortens = p.b("rain_shortens", false);
        this.breakFragile = p.b("break_fragile", false);
        this.applyMark = Marks.Mark.byName(p.s("apply_mark", ""));
        this.radius = p.f("radius", 5f);
        this.atTarget = "target".equals(p.s("center", "self"));
        this.range = p.f("range", 24f);
        this.includeSelf = p.b("include_self", true);
        this.duration = p.f("duration", 0f);
        this.bolts = p.i("lightning_count", 0);
        this.explosion = p.f("explosion", 0f);
        this.breakBlocks = p.b("break_blocks", false);
        this.style = p.s("style", "magic");
        this.particle = p.s("particle", "");
        this.sound = p.s("sound", "");
        this.glowGround = p.f("glow_ground", 0f);
        this.blight = p.f("blight", 0f);
    }
    /** grass and moss turn to coarse dirt, flowers and small plants to dead bushes, leaves to air; temporary, through the scheduler */
    private static void blight(AbilityContext ctx, Vec3 center, double r, float seconds) {
        BlockPos c = BlockPos.containing(center);
        int ri = (int) Math.ceil(r);
        // Converts seconds to ticks at 20 per second; 7.5 s gives 150 ticks.
        int ticks = Math.round(seconds * 20f);
        int changed = 0;
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-ri, -3, -ri), c.offset(ri, 3, ri))) {
            // Once the cap is passed, the rest of the box is skipped rather than the loop exiting,
            // so the whole box is still iterated.
            if (changed > 160 || p.distSqr(c) > r * r) continue;
            BlockState s = ctx.level.getBlockState(p);
            BlockState to = null;
            if (s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.MOSS_BLOCK)) to = Blocks.COARSE_DIRT.defaultBlockState();
            else if (s.is(BlockTags.FLOWERS) || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.FERN)) {
                // two-block plants are left alone
                to = s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) ? null
                        : Blocks.DEAD_BUSH.defaultBlockState();
            } else if (s.is(BlockTags.LEAVES)) to = Blocks.AIR.defaultBlockState();
            // Only placements that succeed count toward the cap.
            if (to != null && Scheduler.temp(ctx.level, p.immutable(), to, ticks).caster(ctx.caster).cast(ctx.castId).swap(true).place())
                changed++;
        }
    }

    /** temporary light blocks on a 3-block grid: scanning down, the first air block above a solid one */
    private static void glowGround(AbilityContext ctx, Vec3 center, double r, float seconds) {
        BlockPos c = BlockPos.containing(center);
        int ri = (int) Math.ceil(r);
        BlockState light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
        // Steps by 3 from -ri, so r = 5 checks columns -5, -2, 1 and 4 on each axis.
        for (int dx = -ri; dx <= ri; dx += 3) for (int dz = -ri; dz <= ri; dz += 3) {
            if (dx * dx + dz * dz > r * r) continue;
            // Each column scans from 2 above the center down to 2 below it. The first air block
            // over a solid block gets the light, and the break stops that column.
            for (int dy = 2; dy >= -2; dy--) {
                BlockPos p = c.offset(dx, dy, dz);
                if (ctx.level.getBlockState(p).isAir() && ctx.level.getBlockState(p.below()).isSolid()) {
                    Scheduler.temp(ctx.level, p, light, Math.round(seconds * 20f)).caster(ctx.caster).cast(ctx.castId).place();
                    ctx.level.sendParticles(ParticleTypes.END_ROD,
                            p.getX() + .5, p.getY() + .1, p.getZ() + .5, 3, .3, .05, .3, .01);
                    break;
                }
            }
        }
    }
    public static double radiusOf(AbilityContext ctx) {
        // Same scaling as pulse(), and the two must stay in sync. The multiplier is 0.75 +
        // 0.25·power, capped at 2.2. Power 1 gives ×1.0 and power 4 gives ×1.75; the cap is
        // reached at power 5.8.
        return ctx.p().f("radius", 5f) * Math.min(2.2f, 0.75f + 0.25f * ctx.power);
    }
    private HitPayload payload(AbilityContext ctx) {
        // A null variant, or one with no payload of its own, uses the shared payload.
        return ctx.variant == null ? payload : variantPayloads.getOrDefault(ctx.variant, payload);
    }
    private AbilityHooks.AoeHook hook() { return AbilityHooks.aoe(hookId); }
    @Override
    public boolean cast(AbilityContext ctx) {
        // a targeted center prefers the preset position, then the preset target, then the look point
        Vec3 center = atTarget ? ctx.lookPos(range) : ctx.caster.position();
        // A preset position overrides a preset target, and either overrides the look point.
        // Self-centered casts ignore both.
        if (atTarget && ctx.presetPos != null) center = ctx.presetPos;
        else if (atTarget && ctx.presetTarget() != null) center = ctx.presetTarget().position();
        AbilityHooks.AoeHook hook = hook();
        if (hook != null && !hook.beforeCast(ctx, center)) return false;   // the hook can cancel the cast
        // over water the effect fizzles before the first pulse
        if (endInWater && inWater(ctx, center)) {
            Fx.play(ctx.level, center, SoundEvents.FIRE_EXTINGUISH, 0.8f, 1.2f);
            Fx.burst(ctx.level, ParticleTypes.CLOUD, center.add(0, 0.5, 0), 12, 0.6, 0.02);
            // Fizzling still reports the cast as successful, though no pulse, hook callback or
            // ground effect runs.
            return true;
        }
        // The first pulse always applies the payload. repeatPayload only governs the later pulses.
        List<LivingEntity> hit = pulse(ctx, center, /*first*/ true, /*applyPayload*/ true);
        if (blight > 0f) blight(ctx, center, radiusOf(ctx), blight);
        if (glowGround > 0f) glowGround(ctx, center, radiusOf(ctx), glowGround);
        // a targeted center also reacts with the block below it
        if (atTarget) Reactions.onBlock(ctx, payload(ctx).element(),
                BlockPos.containing(center).below());
        if (hook != null) {
            hook.onCast(ctx, center, hit);
            hook.onPulse(ctx, center, true, hit);
        }
        if (duration > 0f) {
            // Duration rounds to whole one-second pulses: 2.4 gives 2 and 0.4 gives 0.
            int pulses = Math.round(duration);
            // rain halves the number of pulses
            boolean caughtInRain = rainShortens && ctx.level.isRainingAt(BlockPos.containing(center).above());
            // Halving keeps at least one pulse: 5 becomes 2, and 1 or even 0 becomes 1.
            if (caughtInRain) pulses = Math.max(1, pulses / 2);
            Vec3 origin = center;
            // A one-element array lets the lambda move the drifting point, because captured locals
            // must be effectively final.
            Vec3[] at = { center };
            boolean repeat = hook == null || hook.repeatPayload();   // the hook decides whether later pulses apply the payload
            Scheduler.repeat(20, pulses, i -> {
                // Later pulses stop running once the caster is dead.
                if (!ctx.caster.isAlive()) return false;
                // targeted and drifting areas keep their own point; self-centered ones follow the caster
                Vec3 c = atTarget || drift > 0 ? at[0] : ctx.caster.position();
                if (drift > 0) {
                    c = wander(ctx, origin, c);
                    at[0] = c;
                    // a drifter that reaches water ends
                    if (endInWater && inWater(ctx, c)) {
                        Fx.burst(ctx.level, ParticleTypes.CLOUD, c.add(0, 0.5, 0), 12, 0.6, 0.02);
                        return false;
                    }
                }
                // Later pulses pass first = false, so they play no sound, spawn no bolts or
                // explosion, break no blocks and show no per-hit visuals.
                List<LivingEntity> pulseHit = pulse(ctx, c, false, repeat);
                if (hook != null) hook.onPulse(ctx, c, false, pulseHit);
                return true;
            });
        }
        return true;
    }
    /** breaks up to 64 fragile natural blocks in the area, skipping scheduler-placed blocks and claimed land */
    private static void breakFragile(AbilityContext ctx, Vec3 center, double r) {
        Optional<HolderSet.Named<Block>> tag = BuiltInRegistries.BLOCK.getTag(FRAGILE_NATURAL);
        if (tag.isEmpty()) return;
        // A tag that exists but has no blocks is also skipped.
        if (tag.get().size() == 0) return;
        BlockPos c = BlockPos.containing(center);
        int ir = (int) Math.ceil(r);
        int broken = 0;
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-ir, -3, -ir), c.offset(ir, 3, ir))) {
            // The cap is 64 blocks. As in blight(), the loop keeps iterating after it is reached.
            if (broken >= 64 || p.distSqr(c) > r * r) continue;
            if (!ctx.level.getBlockState(p).is(FRAGILE_NATURAL)) continue;
            // Scheduler-ledgered blocks are skipped so temporary blocks placed by abilities aren't
            // destroyed.
            if (Scheduler.isLedgered(ctx.level, p)) continue;
            if (!Claims.canModify(ctx.level, ctx.caster, p)) continue;
            // Destroyed blocks drop their items, credited to the caster.
            ctx.level.destroyBlock(p.immutable(), true, ctx.caster);
            broken++;
        }
    }
    /** a drifter's next step: random heading of drift length, kept within 3 blocks horizontally of its origin */
    private Vec3 wander(AbilityContext ctx, Vec3 origin, Vec3 c) {
        double a = ctx.level.random.nextDouble() * Math.PI * 2;
        Vec3 next = c.add(Math.cos(a) * drift, 0, Math.sin(a) * drift);
        Vec3 off = next.subtract(origin);
        // Clamps the horizontal offset to 3 blocks along the same heading. An origin at (0,0) with
        // next at (4,0) becomes (3,0).
        if (off.horizontalDistance() > 3.0) next = origin.add(off.multiply(1, 0, 1).normalize().scale(3.0)).add(0, off.y, 0);
        return next;
    }
    /** water at the point or just below it */
    private static boolean inWater(AbilityContext ctx, Vec3 c) {
        BlockPos p = BlockPos.containing(c);
        return ctx.level.getFluidState(p).is(FluidTags.WATER)
                || ctx.level.getFluidState(p.below()).is(FluidTags.WATER);
    }
    /** while toggled on: pulse around the caster */
    @Override
    public void toggleTick(AbilityContext ctx) {
        pulse(ctx, ctx.caster.position(), false, /*applyPayload*/ true);
    }
    private List<LivingEntity> pulse(AbilityContext ctx, Vec3 center, boolean first, boolean applyPayload) {
        HitPayload payload = payload(ctx);
        // A radius of 5 at power 1 gives r = 5. At power 4 it gives 8.75, and the cap is ×2.2,
        // giving 11. The variant's radius is used, as in radiusOf.
        double r = radiusOf(ctx);
        int shown = 0;
        List<LivingEntity> hit = new ArrayList<>();
        List<LivingEntity> inside = ctx.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(r),
                l -> l.isAlive() && l.position().distanceTo(center) <= r + l.getBbWidth());
        for (LivingEntity e : inside) {
            if (e == ctx.caster && !includeSelf) continue;
            // The caster, when included, and allies get the payload only if it has an ally part.
            // They are never marked or added to the hit list.
            if (e == ctx.caster || Allies.isAlly(ctx.caster, e)) {
                if (payload.hasAllyPart() && applyPayload) payload.apply(ctx, e, ctx.caster, center);
                continue;
            }
            if (!Allies.canHarm(ctx.caster, e)) continue;
            // The hook may spare individual enemies, and spared ones are left out of the hit list.
            if (hook() != null && hook().spares(ctx, e)) continue;
            if (applyPayload) {
                payload.apply(ctx, e, ctx.caster, center);
                if (applyMark != null) Marks.apply(e, applyMark);
            }
            // Enemies are listed even when the payload isn't applied, so hooks still learn who was
            // inside.
            hit.add(e);
            // At most 6 hit visuals are shown, and only on the first pulse.
            if (first && shown++ < 6) Vfx.hit(ctx, e);
        }
        Vfx.area(ctx, center, r, first);
        if (!particle.isEmpty()) Fx.ring(ctx.level, Fx.particle(particle, ctx.color()), center, r,
                (int) Math.min(20, 6 + r * 1.5));
        if (first) Fx.play(ctx.level, center, Fx.sound(sound, Fx.styleSound(style)), 1.2f, 0.9f);
        if (bolts > 0 && first) {
            // The bolt count scales with power capped at 2. 3 bolts at power 1.5 gives 4.5, which
            // rounds to 5.
            int n = Math.round(bolts * Math.min(2f, ctx.power));
            for (int i = 0; i < n; i++) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(ctx.level);
                if (bolt == null) continue;
                double a = ctx.level.random.nextDouble() * Math.PI * 2;
                double d = ctx.level.random.nextDouble() * r;
                // Distance is uniform in r rather than in area, so bolts bunch toward the center.
                bolt.moveTo(center.x + Math.cos(a) * d, center.y, center.z + Math.sin(a) * d);
                bolt.setVisualOnly(true);
                ctx.level.addFreshEntity(bolt);
            }
        }
        // Breaking needs the ability flag and both config switches.
        if (breakFragile && first && LotmConfig.earthquakeBreaksFragile() && LotmConfig.abilityGriefing())
            breakFragile(ctx, center, r);
        if (explosion > 0 && first) {
            // Without both breakBlocks and the config's griefing switch, the blast interacts with
            // no blocks.
            boolean griefing = breakBlocks && LotmConfig.abilityGriefing();
            ctx.level.explode(ctx.caster, null, NO_ENTITY_DAMAGE, center.x, center.y, center.z,
                    explosion * Math.min(2f, ctx.power), false,
                    griefing ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
            Fx.burst(ctx.level, ParticleTypes.EXPLOSION_EMITTER, center, 1, 0, 0);
        }
        return hit;
    }
    /** mobs can use it when the payload is harmful or a hook handles the rest */
    @Override public boolean usableByMobs() { return payload.hasHarmful() || !hookId.isEmpty(); }
    /**
     * Targeted areas reach out to 80% of range; self-centered ones only to 90% of the base radius.
     */
    @Override public double mobRange() { return atTarget ? range * 0.8 : radius * 0.9; }
}

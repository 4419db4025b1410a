package dev.dalnoren.ability;

import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.registry.ModDamageTypes;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Element-combination rules. A hit (or ground impact) carrying an
 * {@link Element} looks at the target's conditions ({@link #isWet},
 * {@link #isToxic}) and reacts to them instead of only dealing damage:
 * fire on a wet target is weakened, lightning chains through wet targets,
 * fire detonates toxic targets, and so on.
 */
public final class Reactions {

    /**
     * WATER and POISON only leave a marker for a later hit to consume; NONE turns off both
     * reactions.
     */
    public enum Element { NONE, FIRE, FROST, LIGHTNING, WATER, WIND, POISON, LIGHT, SHADOW }

    /** Statuses applied by the elements themselves — consumed when a reaction fires. */
    public static final String WET = "wet";
    public static final String TOXIC = "toxic";

    /** How long temporary block swaps from ground reactions last. */
    static final int SURFACE_TICKS = 600;

    private Reactions() {}

    /** Read an element off a composed spell: explicit param, then the lightning toggle, then style, then the freeze/fire params. */
    public static Element of(Params p) {
        // An explicit element wins over every other hint. It is matched without regard to case.
        String e = p.s("element", "");
        if (!e.isEmpty()) {
            try { return Element.valueOf(e.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { return Element.NONE; }
        }
        // The lightning toggle outranks style, so a flame style with lightning on still reads as
        // LIGHTNING.
        if (p.b("lightning", false)) return Element.LIGHTNING;
        Element byStyle = switch (p.s("style", "")) {
            case "flame", "black_flame", "explosion" -> Element.FIRE;
            case "ice", "frost" -> Element.FROST;
            case "lightning", "thunder" -> Element.LIGHTNING;
            case "water", "sea" -> Element.WATER;
            case "wind" -> Element.WIND;
            case "poison", "plague" -> Element.POISON;
            case "light", "holy", "sun" -> Element.LIGHT;
            case "shadow", "dark" -> Element.SHADOW;
            default -> Element.NONE;
        };
        if (byStyle != Element.NONE) return byStyle;
        // Freeze is checked before fire, so a spell with both params above zero reads as FROST.
        if (p.f("freeze", 0) > 0) return Element.FROST;
        if (p.f("fire", 0) > 0) return Element.FIRE;
        return Element.NONE;
    }

    /** Ambient wetness: actually standing in water/rain, or recently soaked by the WATER element. */
    public static boolean isWet(LivingEntity e) {
        // A WET status counts even on dry land. Standing in water or rain counts without any
        // status.
        return e.isInWaterRainOrBubble() || Statuses.has(e, WET);
    }

    /** Carrying the poison DoT or an element-applied toxic marker. */
    public static boolean isToxic(LivingEntity e) {
        return e.hasEffect(MobEffects.POISON) || Statuses.has(e, TOXIC);
    }

    /** Local light 0..1 at a position (the brighter of darkened sky light and block light). */
    static float brightness(ServerLevel level, BlockPos pos) {
        // Sky light minus sky darkening can go below zero at night. The clamp below keeps it at 0.
        // For example, sky 15 with darken 11 gives 4, and block light 7 then wins: 7/15 ≈ 0.47.
        int sky = level.getBrightness(LightLayer.SKY, pos) - level.getSkyDarken();
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        return Math.max(0, Math.max(sky, block)) / 15f;
    }

    /**
     * Set while a reaction runs, so reaction damage (a detonation) cannot
     * chain-react.
     */
    private static boolean reacting;

    public static float onHit(AbilityContext ctx, LivingEntity target, Element element, float amount) {
        // While a reaction runs, nested calls return the amount unchanged. The flag is one static
        // field shared by all levels and targets.
        if (element == Element.NONE || reacting) return amount;
        ServerLevel level = ctx.level;
        Vec3 at = target.getBoundingBox().getCenter();
        reacting = true;
        // The finally block clears the flag even if a hurt() call throws. A stuck flag would
        // switch off every later reaction.
        try {
            switch (element) {
                case FIRE -> {
                    if (isWet(target)) {
                        amount *= 0.6f; // water douses the flame
                        Statuses.remove(target, WET);
                        Fx.burst(level, ParticleTypes.CLOUD, at, 16, 0.4, 0.05);
                        Fx.play(level, at, SoundEvents.FIRE_EXTINGUISH, 0.7f, 1.0f);
                    } else if (isToxic(target)) {
                        // Toxic vapours ignite: burst damage and fire on everything harmable nearby.
                        Statuses.remove(target, TOXIC);
                        // The burst is never below 3. For example, a hit of 10 gives 6, and a hit
                        // of 4 gives 3 rather than 2.4.
                        float burst = Math.max(3f, amount * 0.6f);
                        Fx.burst(level, ParticleTypes.EXPLOSION, at, 3, 0.6, 0.0);
                        Fx.burst(level, ParticleTypes.FLAME, at, 30, 1.2, 0.1);
                        Fx.play(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.3f);
                        // The target itself is not excluded here. It takes the burst as well as
                        // the returned amount.
                        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                                target.getBoundingBox().inflate(3.0),
                                o -> o.isAlive() && Allies.canHarm(ctx.caster, o))) {
                            // Invulnerability frames are cleared so this extra damage lands right
                            // after the hit that caused it.
                            o.invulnerableTime = 0;
                            o.hurt(ModDamageTypes.beyonder(level, ctx.caster, ctx.caster), burst);
                            o.igniteForSeconds(4f);
                        }
                    }
                }
                case FROST -> {
                    if (isWet(target)) {
                        // Flash-freeze: lock them solid and clamp them down.
                        target.setTicksFrozen(Math.max(target.getTicksFrozen(),
                                target.getTicksRequiredToFreeze() + 80));
                        // Amplifier 5 is Slowness VI for 60 ticks (3 s).
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 5, false, true), ctx.caster);
                        target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 60, 2, false, true), ctx.caster);
                        Statuses.remove(target, WET);
                        Fx.burst(level, ParticleTypes.SNOWFLAKE, at, 24, 0.5, 0.05);
                        Fx.play(level, at, SoundEvents.GLASS_PLACE, 0.8f, 0.6f);
                    }
                }
                case LIGHTNING -> {
                    if (isWet(target)) {
                        amount *= 1.5f; // water conducts
                        Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, at, 20, 0.5, 0.2);
                        // The chain radius is measured from the target's bounding box, not from
                        // its centre.
                        double r = target.isInWater() ? 6.0 : 4.0; // water carries the shock
                        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                                target.getBoundingBox().inflate(r),
                                o -> o != target && o.isAlive() && isWet(o) && Allies.canHarm(ctx.caster, o))) {
                            Fx.line(level, ParticleTypes.ELECTRIC_SPARK, at, o.getBoundingBox().getCenter(), 0.4);
                            o.invulnerableTime = 0;
                            // The chain uses the already boosted amount. A hit of 10 becomes 15,
                            // and each wet neighbour takes 6, never less than 2. WET is not
                            // consumed, so the target and its neighbours stay conductive.
                            o.hurt(ModDamageTypes.beyonder(level, ctx.caster, ctx.caster), Math.max(2f, amount * 0.4f));
                        }
                        Fx.play(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f, 1.6f);
                    }
                }
                case WATER -> {
                    if (target.isOnFire()) {
                        target.clearFire(); // doused
                        amount *= 1.2f;
                        Fx.burst(level, ParticleTypes.CLOUD, at, 16, 0.4, 0.05);
                        Fx.play(level, at, SoundEvents.FIRE_EXTINGUISH, 0.7f, 1.0f);
                    }
                    // This is set even after dousing, so a WATER hit always leaves the target wet.
                    Statuses.set(target, WET, 200, 1.0f); // primed for the next element to react with
                    Fx.burst(level, ParticleTypes.FALLING_WATER, at, 12, 0.4, 0.0);
                }
                case WIND -> {
                    if (target.isOnFire()) {
                        // Fan the flames: extend the burn and spread it to nearby targets.
                        target.igniteForSeconds(Math.max(4f, target.getRemainingFireTicks() / 20f + 4f));
                        Fx.burst(level, ParticleTypes.FLAME, at, 24, 1.5, 0.08);
                        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                                target.getBoundingBox().inflate(3.0),
                                o -> o != target && o.isAlive() && Allies.canHarm(ctx.caster, o))) {
                            o.igniteForSeconds(4f);
                        }
                        Fx.play(level, at, SoundEvents.FIRECHARGE_USE, 0.7f, 0.8f);
                    }
                }
                case POISON -> Statuses.set(target, TOXIC, 160, 1.0f); // primes the next element
                case LIGHT -> {
                    if (target.hasEffect(MobEffects.INVISIBILITY)) {
                        target.removeEffect(MobEffects.INVISIBILITY);
                        Fx.burst(level, ParticleTypes.END_ROD, at, 16, 0.4, 0.05);
                    }
                    // Glowing is reapplied on every LIGHT hit, whether or not invisibility was
                    // removed.
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false), ctx.caster);
                    // The undead and bright-light bonuses multiply: 1.25 × 1.15 ≈ 1.44.
                    if (target.getType().is(EntityTypeTags.UNDEAD)) amount *= 1.25f;
                    // Light is sampled at the caster's position, not the target's.
                    if (brightness(level, ctx.caster.blockPosition()) > 0.8f) amount *= 1.15f;
                }
                case SHADOW -> {
                    // The darker the caster's surroundings, the harder the hit.
                    float shadow = 1f - brightness(level, ctx.caster.blockPosition());
                    // Total darkness gives ×1.4, brightness 0.5 gives ×1.2, and full light gives
                    // ×1.0.
                    amount *= 1f + 0.4f * shadow;
                }
                default -> {}
            }
        } finally {
            reacting = false;
        }
        return amount;
    }

    /**
     * Ground reactions around a hit position. FIRE melts ice and snow,
     * FROST freezes water sources and turns lava sources to obsidian,
     * LIGHTNING fuses sand to glass, WATER turns lava sources to obsidian;
     * these swaps are temporary. Lighting, dousing and detonating blocks
     * needs {@link Claims#canModify}. LIGHTNING striking water also shocks
     * everything in the water nearby.
     */
    public static void onBlock(AbilityContext ctx, Element element, BlockPos hit) {
        if (element == Element.NONE) return;
        ServerLevel level = ctx.level;
        // This runs once per call, before the block loop.
        if (element == Element.FROST) Doors.jamNear(level, hit, 1, 100); // frost jams nearby doors
        int r = element == Element.LIGHTNING ? 1 : 2; // lightning affects a tighter area
        // The box is (2r+1)×3×(2r+1). The distance filter trims its corners.
        for (BlockPos pos : BlockPos.betweenClosed(hit.offset(-r, -1, -r), hit.offset(r, 1, r))) {
            // The limit is r²+1. For r=2 it is 5: (2,0,1) is kept, while (2,0,2) and (2,1,1) are
            // dropped. For r=1 it is 2: (1,0,1) is kept and (1,1,1) is dropped.
            if (pos.distSqr(hit) > r * r + 1) continue;
            BlockState s = level.getBlockState(pos);
            BlockState to = switch (element) {
                case FIRE -> s.is(BlockTags.ICE) ? Blocks.WATER.defaultBlockState()
                        : (s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW)) ? Blocks.AIR.defaultBlockState() : null;
                // Only water sources with air directly above become ice.
                case FROST -> s.getFluidState().is(Fluids.WATER) && s.getFluidState().isSource()
                            && level.getBlockState(pos.above()).isAir() ? Blocks.ICE.defaultBlockState()
                        : (s.getFluidState().is(Fluids.LAVA) && s.getFluidState().isSource()) ? Blocks.OBSIDIAN.defaultBlockState()
                        : null;
                case LIGHTNING -> s.is(BlockTags.SAND) ? Blocks.GLASS.defaultBlockState() : null; // fulgurite
                case WATER -> s.getFluidState().is(Fluids.LAVA) && s.getFluidState().isSource()
                        ? Blocks.OBSIDIAN.defaultBlockState() : null;
                default -> null;
            };
            if (to != null) {
                // Temporary swap, reverted after SURFACE_TICKS.
                Scheduler.temp(level, pos.immutable(), to, SURFACE_TICKS).caster(ctx.caster).cast(ctx.castId).swap(true).place();
                // A swapped block is not also lit, doused or detonated below.
                continue;
            }
            if (!Claims.canModify(level, ctx.caster, pos)) continue; // the remaining effects need ground you may modify
            if (element == Element.FIRE) {
                // Unlit, dry candles and campfires get lit.
                if ((s.getBlock() instanceof CandleBlock
                                || s.getBlock() instanceof CampfireBlock)
                        && s.hasProperty(BlockStateProperties.LIT)
                        && !s.getValue(BlockStateProperties.LIT)
                        && !s.getValue(BlockStateProperties.WATERLOGGED)) {
                    // Flag 11 is Block.UPDATE_ALL_IMMEDIATE: it sends neighbour updates, syncs
                    // clients and re-renders at once.
                    level.setBlock(pos, s.setValue(
                            BlockStateProperties.LIT, true), 11);
                    continue;
                }
                // TNT detonates when ability griefing is allowed.
                if (s.getBlock() instanceof TntBlock && LotmConfig.abilityGriefing()) {
                    TntBlock.explode(level, pos);
                    // TntBlock.explode only spawns the primed TNT. The block must be removed, or
                    // it would stay in place.
                    level.removeBlock(pos, false);
                }
            } else if ((element == Element.WATER || element == Element.WIND || element == Element.FROST)
                    && s.getBlock() instanceof BaseFireBlock) {
                level.removeBlock(pos, false); // water, wind and frost put out open fire
                Fx.play(level, Vec3.atCenterOf(pos), SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.2f);
            } else if ((element == Element.WATER || element == Element.FROST)
                    && s.getBlock() instanceof CampfireBlock
                    && s.getValue(BlockStateProperties.LIT)) {
                // Water and frost douse a lit campfire instead of removing it.
                level.setBlock(pos, s.setValue(
                        BlockStateProperties.LIT, false), 11);
            }
        }
        if (element == Element.LIGHTNING) {
            BlockState s = level.getBlockState(hit);
            // The shock fires when the hit block or the one above it holds water.
            if (s.getFluidState().is(Fluids.WATER) || level.getBlockState(hit.above()).getFluidState().is(Fluids.WATER)) {
                // A 1-block box inflated by 5 gives an 11×11×11 search. Only entities actually in
                // water are hit.
                for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class, new AABB(hit).inflate(5.0),
                        o -> o.isAlive() && o.isInWater() && Allies.canHarm(ctx.caster, o))) {
                    o.invulnerableTime = 0;
                    o.hurt(ModDamageTypes.beyonder(level, ctx.caster, ctx.caster),
                            ctx.scaled(4f) * LotmConfig.abilityDamageMultiplier());
                    Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, o.position(), 10, 0.4, 0.1);
                }
            }
        }
    }
}

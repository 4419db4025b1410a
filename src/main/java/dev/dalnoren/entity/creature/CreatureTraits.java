/*
 * Turns the trait entries of a creature's catalog record into trait objects, and implements the
 * behaviour behind each of them. create walks the entries, and make maps each name to a class,
 * reading that class's parameters from the entry's JSON object with inline fallbacks. Every trait
 * plugs into the creature's hooks: tick, hurt, incoming-damage scaling, melee hit, cast, death
 * prevention, spawn, goals and save/load. Per-creature state such as counters, hoards and
 * once-only flags lives in the trait instance, and create builds fresh instances on every call.
 * State that must outlive or cross creatures (contracts, split flags, the pressure message timer)
 * is kept in entities' persistent data instead.
 */
package dev.dalnoren.entity.creature;

import com.google.gson.JsonObject;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Builds creature traits from catalog data and holds their implementations.
 */
public final class CreatureTraits {
    private CreatureTraits() {}

    /**
     * Builds a new list of trait objects for one creature, in the iteration order of the catalog's
     * trait map. Names that make resolves to null add nothing, so an empty map or a map of only
     * marker traits gives an empty list.
     */
    public static List<CreatureTrait> create(CreatureCatalog.CreatureInfo info) {
        List<CreatureTrait> out = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : info.traits().entrySet()) {
            CreatureTrait t = make(e.getKey(), e.getValue());
            if (t != null) out.add(t);
        }
        return out;
    }

    /**
     * Maps a trait name to its implementation. Times given in seconds (the cd keys) become ticks
     * by rounding seconds times 20, so cd 8 gives 160 ticks and cd 3 gives 60. Marker names return
     * null without a warning; any other unmatched name is logged and also returns null.
     */
    private static @Nullable CreatureTrait make(String name, JsonObject p) {
        return switch (name) {
            case "ambush" -> new Ambush(JsonHelper.f(p, "radius", 7));
            case "vanish" -> new Vanish(JsonHelper.i(p, "after_attack", 40));
            case "forest_regen" -> new ForestRegen(JsonHelper.f(p, "per_second", 1));
            case "resist" -> new Resist(p);
            case "sun_burn" -> new SunBurn();
            case "phase_on_hit" -> new PhaseOnHit(JsonHelper.f(p, "chance", 0.3f), JsonHelper.i(p, "ticks", 20));
            case "incorporeal" -> new Incorporeal(JsonHelper.f(p, "physical", 0.5f));
            case "shield_front" -> new ShieldFront(JsonHelper.f(p, "reduction", 0.6f));
            case "elite" -> new Elite();
            case "hold_on_hit" -> new HoldOnHit(JsonHelper.i(p, "ticks", 40));
            case "drown_on_hit" -> new DrownOnHit(JsonHelper.i(p, "air", 100));
            case "contract_mark" -> new ContractMark(JsonHelper.f(p, "bonus", 0.3f), JsonHelper.i(p, "ticks", 400));
            case "fire_trail" -> new FireTrail();
            case "lurk" -> new Lurk(JsonHelper.f(p, "reveal", 10));
            case "plunder" -> new Plunder(JsonHelper.f(p, "chance", 0.3f));
            case "breaks_leaves" -> new BreaksLeaves();
            case "reassemble" -> new Reassemble(JsonHelper.i(p, "ticks", 100), JsonHelper.f(p, "health", 0.4f));
            case "rain_empowered" -> new RainEmpowered();
            case "mimic_ability" -> new MimicAbility(Math.round(JsonHelper.f(p, "cd", 8) * 20));
            case "split" -> new Split(JsonHelper.f(p, "at", 0.3f));
            case "frost_aura" -> new FrostAura(JsonHelper.f(p, "radius", 6));
            case "divine_pressure" -> new DivinePressure(JsonHelper.i(p, "below", 4));
            case "revive" -> new Revive(JsonHelper.f(p, "health", 0.5f));
            case "mind_aura" -> new MindAura(JsonHelper.f(p, "radius", 10), JsonHelper.f(p, "sanity", 1));
            case "sanctuary_guard" -> new SanctuaryGuard();
            case "fog_banish" -> new FogBanish();
            case "multi_gaze" -> new MultiGaze(JsonHelper.i(p, "targets", 4), Math.round(JsonHelper.f(p, "cd", 3) * 20),
                    JsonHelper.str(p, "ability", "gaze"));
            case "latch" -> new Latch(JsonHelper.i(p, "ticks", 100), JsonHelper.f(p, "control", 1));
            case "devour" -> new Devour(JsonHelper.f(p, "heal", 1));
            case "enrage" -> new Enrage(JsonHelper.f(p, "at", 0.4f));
            // Known traits that have no trait object here.
            case "pack", "flock", "climber", "dormant", "flee", "kite",
                 "fire_immune", "water_weak", "drift", "sentinel", "trophy" -> null;
            default -> { LotmMod.LOGGER.warn("Unknown creature trait {}", name); yield null; }
        };
    }

    // --- helpers ----------------------------------------------------------------------

    static boolean griefing(LotmCreature c) {
        // False on any level that is not a ServerLevel, so block-changing traits do nothing
        // client-side and obey the mob griefing game rule on the server.
        return c.level() instanceof ServerLevel s && s.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /**
     * Only living players in survival or adventure mode count as targets for the area traits
     * below.
     */
    static boolean counts(Player p) {
        return p.isAlive() && !p.isCreative() && !p.isSpectator();
    }

    static List<Player> playersNear(LotmCreature c, double r) {
        // The inflated box is a cube, so the exact distance check is still needed to trim its
        // corners; with r 6, a player at (5, 0, 5) is inside the box but about 7.07 away and is
        // dropped.
        return c.level().getEntitiesOfClass(Player.class, c.getBoundingBox().inflate(r),
                p -> counts(p) && p.distanceTo(c) <= r);
    }

    /** True for beyonder, mental, magic, wither, sonic boom, fire, lightning and void-like damage. */
    static boolean spiritual(DamageSource s) {
        // Used by Incorporeal to decide which damage passes at full strength; any one matching
        // type or tag is enough.
        return s.is(ModDamageTypes.BEYONDER) || s.is(ModDamageTypes.MENTAL)
                || s.is(DamageTypes.MAGIC) || s.is(DamageTypes.INDIRECT_MAGIC)
                || s.is(DamageTypes.WITHER) || s.is(DamageTypes.SONIC_BOOM)
                || s.is(DamageTypeTags.IS_FIRE) || s.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || s.is(DamageTypeTags.IS_LIGHTNING);
    }

    static void message(LivingEntity target, String key, Object... args) {
        // Shown on the action bar (the true flag) in dark purple, and only to server players;
        // other entities get nothing.
        if (target instanceof ServerPlayer sp) sp.displayClientMessage(
                Component.translatable(key, args).withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    // --- active traits ----------------------------------------------------------------

    /** New target within twice the radius: resets all ability cooldowns. */
    static final class Ambush implements CreatureTrait {
        /**
         * Half the trigger distance: the reset fires when the new target is within radius * 2, so
         * the default 7 gives 14 blocks.
         */
        private final float radius;
        /**
         * Target seen on the previous tick; comparing against it makes the reset fire once per
         * target change rather than every tick.
         */
        private Entity last;

        Ambush(float radius) {
            this.radius = radius;
        }

        /**
         * A switch to a new non-null target in range clears the cooldown of every ability in the
         * catalog entry. last is updated even when the new target is out of range, so that target
         * walking closer later does not trigger a reset.
         */
        @Override
        public void tick(LotmCreature c) {
            LivingEntity t = c.getTarget();
            if (t != null && t != last && c.distanceTo(t) <= radius * 2)
                for (CreatureCatalog.AbilityUse u : c.info().abilities()) c.setCooldown(u.ability(), 0);
            last = t;
        }
    }

    /** Vanishes after a melee hit or a cast; being hurt ends it. */
    static final class Vanish implements CreatureTrait {
        private final int ticks;
        /**
         * Ticks left invisible; zero means visible.
         */
        private int hidden;

        Vanish(int ticks) {
            this.ticks = ticks;
        }

        /**
         * Restarts the full countdown on every melee hit or cast, and sets retreatTicks to the
         * same length so the hidden spell lines up with the creature's retreat.
         */
        private void hide(LotmCreature c) {
            hidden = ticks;
            c.retreatTicks = ticks;
            c.setInvisible(true);
            c.particles(ParticleTypes.SQUID_INK, 10, 0.3);
        }

        @Override
        public void onMeleeHit(LotmCreature c, LivingEntity target) {
            hide(c);
        }

        @Override
        public void onCast(LotmCreature c, CreatureCatalog.AbilityUse use, @Nullable LivingEntity target) {
            hide(c);
        }

        @Override
        public void onHurt(LotmCreature c, DamageSource source, float amount) {
            // Forcing the counter to 1 rather than 0 lets tick run its normal path and make the
            // creature visible on the next tick.
            if (hidden > 0) hidden = 1; // caught: one more tick of blink, then back
        }

        @Override
        public void tick(LotmCreature c) {
            // The pre-decrement means a count of 40 turns visibility back on exactly 40 ticks
            // after hiding.
            if (hidden > 0 && --hidden == 0) c.setInvisible(false);
        }
    }

    /** Heals slowly in forest, taiga and jungle biomes or when standing on dirt. */
    static final class ForestRegen implements CreatureTrait {
        private final float amount;

        ForestRegen(float amount) {
            this.amount = amount;
        }

        @Override
        public void tick(LotmCreature c) {
            // Runs once a second and stops at full health, so amount is health healed per second;
            // the default 1 heals one point each second.
            if (c.tickCount % 20 != 0 || c.getHealth() >= c.getMaxHealth()) return;
            Holder<Biome> biome = c.level().getBiome(c.blockPosition());
            // Any one of the three biome tags or a dirt-tagged block under the feet is enough.
            boolean wild = biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA)
                    || biome.is(BiomeTags.IS_JUNGLE)
                    || c.level().getBlockState(c.blockPosition().below()).is(BlockTags.DIRT);
            if (!wild) return;
            c.heal(amount);
            // Particles appear on about one heal in three.
            if (c.getRandom().nextInt(3) == 0) c.particles(ParticleTypes.HAPPY_VILLAGER, 3, 0.5);
        }
    }

    /** Damage type multipliers. */
    static final class Resist implements CreatureTrait {
        /**
         * Each field multiplies damage of its kind; 1 leaves damage unchanged, 0.5 halves it and 0
         * cancels it.
         */
        private final float fire, lightning, projectile, magic, freeze;

        Resist(JsonObject p) {
            fire = JsonHelper.f(p, "fire", 1);
            lightning = JsonHelper.f(p, "lightning", 1);
            projectile = JsonHelper.f(p, "projectile", 1);
            magic = JsonHelper.f(p, "magic", 1);
            freeze = JsonHelper.f(p, "freeze", 1);
        }

        @Override
        public float modifyIncoming(LotmCreature c, DamageSource s, float a) {
            if (s.is(DamageTypeTags.IS_FIRE)) a *= fire;
            if (s.is(DamageTypeTags.IS_LIGHTNING)) a *= lightning;
            if (s.is(DamageTypeTags.IS_PROJECTILE)) a *= projectile;
            if (s.is(DamageTypeTags.IS_FREEZING)) a *= freeze;
            if (s.is(ModDamageTypes.BEYONDER) || s.is(ModDamageTypes.MENTAL)
                    || s.is(DamageTypes.MAGIC) || s.is(DamageTypes.INDIRECT_MAGIC)) a *= magic;
            return a;
        }
    }

    /** Burns in the day. */
    static final class SunBurn implements CreatureTrait {
        @Override
        public void tick(LotmCreature c) {
            Level l = c.level();
            // Checked every 10 ticks; a creature with AI turned off, at night, or touching water,
            // rain or bubbles never burns.
            if (c.tickCount % 10 != 0 || c.isNoAi() || !l.isDay() || c.isInWaterRainOrBubble()) return;
            // Sky and light are tested at eye height, so a roof over the head protects even if the
            // feet are in open sky.
            BlockPos head = BlockPos.containing(c.getX(), c.getEyeY(), c.getZ());
            if (l.canSeeSky(head) && c.getLightLevelDependentMagicValue() > 0.5f)
                c.igniteForSeconds(8);
        }
    }

    /** Blinks away when hit. */
    static final class PhaseOnHit implements CreatureTrait {
        private final float chance;
        private final int ticks;
        /**
         * Ticks left in the current blink; while above zero the creature ignores all damage that
         * doesn't bypass invulnerability.
         */
        private int phased;

        PhaseOnHit(float chance, int ticks) {
            this.chance = chance;
            this.ticks = ticks;
        }

        /**
         * The order matters: invulnerability-bypassing damage always passes, then any hit during a
         * blink is voided, then only hits with an attacking entity can start a blink, with
         * probability chance. The hit that starts a blink also deals 0.
         */
        @Override
        public float modifyIncoming(LotmCreature c, DamageSource s, float a) {
            if (s.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return a;
            if (phased > 0) return 0; // intangible mid-blink
            if (s.getEntity() == null || c.getRandom().nextFloat() >= chance) return a;
            phased = ticks;
            c.setFlag(2, true);
            c.particles(ParticleTypes.SOUL, 12, 0.4);
            c.level().playSound(null, c.blockPosition(), SoundEvents.VEX_CHARGE, SoundSource.HOSTILE, 1, 0.6f);
            // Up to 8 tries at a random spot within 4 blocks on x and z at the same height; the
            // first success stops the loop, and if all fail the creature stays where it was.
            for (int i = 0; i < 8; i++) { // drop somewhere else on the same ground
                double x = c.getX() + (c.getRandom().nextDouble() - 0.5) * 8;
                double z = c.getZ() + (c.getRandom().nextDouble() - 0.5) * 8;
                if (c.randomTeleport(x, c.getY(), z, false)) break;
            }
            return 0;
        }

        @Override
        public void tick(LotmCreature c) {
            // Clears the flag set at the start of the blink once the countdown reaches zero.
            if (phased > 0 && --phased == 0) c.setFlag(2, false);
        }
    }

    /** Only spiritual harm hits in full; physical damage is scaled down. */
    static final class Incorporeal implements CreatureTrait {
        private final float physical;

        Incorporeal(float physical) {
            this.physical = physical;
        }

        @Override
        public float modifyIncoming(LotmCreature c, DamageSource s, float a) {
            // With the default 0.5, a 10-point sword hit deals 5, while 10 points of fire or magic
            // deal the full 10.
            return spiritual(s) ? a : a * physical;
        }
    }

    /** Blocks part of the damage coming from the front. */
    static final class ShieldFront implements CreatureTrait {
        private final float reduction;

        ShieldFront(float reduction) {
            this.reduction = reduction;
        }

        @Override
        public float modifyIncoming(LotmCreature c, DamageSource s, float a) {
            Vec3 from = s.getSourcePosition();
            if (from == null || s.is(DamageTypeTags.BYPASSES_SHIELD)
                    || c.isAttacking() || c.isCasting()) return a; // shield down while committed
            Vec3 to = from.subtract(c.position()).multiply(1, 0, 1).normalize();
            Vec3 facing = Vec3.directionFromRotation(0, c.yBodyRot);
            if (to.dot(facing) <= 0.45) return a;
            c.level().playSound(null, c.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1, 0.7f);
            return a * (1 - reduction);
        }
    }

    /** Doesn't despawn, slowly heals out of combat. */
    static final class Elite implements CreatureTrait {
        @Override
        public void onSpawn(LotmCreature c, MobSpawnType reason) {
            c.setPersistenceRequired();
        }

        @Override
        public void tick(LotmCreature c) {
            // Out of combat means more than 100 ticks without a target. It then heals 2 percent of
            // max health each second, so 4 points a second at 200 max health.
            if (c.tickCount % 20 == 0 && c.noTargetTicks() > 100 && c.getHealth() < c.getMaxHealth())
                c.heal(c.getMaxHealth() * 0.02f);
        }
    }

    /** Pins the target in place on each melee hit. */
    static final class HoldOnHit implements CreatureTrait {
        private final int ticks;

        HoldOnHit(int ticks) {
            this.ticks = ticks;
        }

        @Override
        public void onMeleeHit(LotmCreature c, LivingEntity target) {
            // Both holds last `ticks` (40 by default) and are reapplied on every hit. Only the
            // slowness is visible. The host keeps an amplifier within 0..255, so no jump boost
            // can forbid jumping; a jump strength of zero does. Each hit has its own modifier, so
            // a renewed hold is not lifted when the one before ends.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 6, false, true), c);
            // The attribute lookup is used directly; the hold assumes the target has a jump
            // strength attribute.
            AttributeInstance jump = target.getAttribute(Attributes.JUMP_STRENGTH);
            // The id comes from the game time, so two holds applied in the same tick share one id,
            // and the second updates the first instead of adding a separate modifier.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("lotm", "creature_hold_" + c.level().getGameTime());
            // ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by 1 + (-1) = 0, which is
            // how jump strength reaches zero.
            jump.addOrUpdateTransientModifier(new AttributeModifier(id, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // The scheduled removal keeps a reference to this attribute instance and removes only
            // this hit's id.
            Scheduler.later(ticks, () -> jump.removeModifier(id));
        }
    }

    /** Pulls struggling targets under. */
    static final class DrownOnHit implements CreatureTrait {
        private final int air;

        DrownOnHit(int air) {
            this.air = air;
        }

        @Override
        public void onMeleeHit(LotmCreature c, LivingEntity target) {
            // Only targets already under water are affected.
            if (!target.isUnderWater()) return;
            // Air drops by the air parameter (default 100), so 300 becomes 200. The floor of -19
            // keeps the value above -20, where the game deals drowning damage and resets air.
            target.setAirSupply(Math.max(-19, target.getAirSupply() - air));
            target.setDeltaMovement(target.getDeltaMovement().add(0, -0.4, 0));
            // Flags the changed velocity so it is sent to the client and the downward pull is felt
            // at once.
            target.hurtMarked = true;
        }
    }

    /** Marks targets with a timed contract that carries a damage bonus. */
    static final class ContractMark implements CreatureTrait {
        /**
         * Persistent-data keys on the target. BY holds the owning creature's UUID, UNTIL the game
         * time at which the contract lapses, and BONUS the extra damage fraction read by
         * multiplier.
         */
        static final String BY = "lotm_contract_by";
        static final String UNTIL = "lotm_contract_until";
        static final String BONUS = "lotm_contract_bonus";
        private final float bonus;
        private final int ticks;

        ContractMark(float bonus, int ticks) {
            this.bonus = bonus;
            this.ticks = ticks;
        }

        /**
         * Every mark rewrites the owner, the expiry and the bonus, so a second contract creature
         * takes over an existing mark. The message and sound play only when there was no owner or
         * the old contract had expired. With ticks 400 at game time 1000, UNTIL becomes 1400.
         */
        private void mark(LotmCreature c, LivingEntity t) {
            CompoundTag d = t.getPersistentData();
            boolean fresh = !d.hasUUID(BY) || d.getLong(UNTIL) < c.level().getGameTime();
            d.putUUID(BY, c.getUUID());
            d.putLong(UNTIL, c.level().getGameTime() + ticks);
            d.putFloat(BONUS, bonus);
            if (fresh) {
                message(t, "message.lotm.creature.contract");
                c.level().playSound(null, t.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                        SoundSource.HOSTILE, 1, 0.5f);
            }
        }

        @Override
        public void onCast(LotmCreature c, CreatureCatalog.AbilityUse use, @Nullable LivingEntity target) {
            // Casts mark only when the ability id ends in "_contract" and there is a target.
            if (target != null && use.ability().endsWith("_contract")) mark(c, target);
        }

        @Override
        public void onMeleeHit(LotmCreature c, LivingEntity target) {
            // Melee hits mark only targets with no owner UUID at all; a target that still carries
            // one, expired or not, is left as it is.
            if (!target.getPersistentData().hasUUID(BY)) mark(c, target);
        }

        @Override
        public void tick(LotmCreature c) {
            LivingEntity t = c.getTarget();
            // Every 10 ticks on the server, a flame marker is drawn above its current target, but
            // only while that target holds a contract owned by this creature whose UNTIL is still
            // in the future.
            if (t == null || c.tickCount % 10 != 0 || !(c.level() instanceof ServerLevel s)) return;
            CompoundTag d = t.getPersistentData();
            if (!d.hasUUID(BY) || !c.getUUID().equals(d.getUUID(BY)) || d.getLong(UNTIL) <= s.getGameTime())
                return;
            s.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, t.getX(), t.getY() + t.getBbHeight() + 0.3,
                    t.getZ(), 3, 0.2, 0.1, 0.2, 0.01);
        }

        /** Damage multiplier for a target, 1 when unmarked or when the devil is gone. */
        static float multiplier(LivingEntity target) {
            CompoundTag d = target.getPersistentData();
            if (!d.hasUUID(BY) || !(target.level() instanceof ServerLevel s)
                    || d.getLong(UNTIL) < s.getGameTime()) return 1;
            Entity devil = s.getEntity(d.getUUID(BY));
            if (devil == null || !devil.isAlive()) {
                d.remove(BY); // its contract died with it
                return 1;
            }
            return 1 + d.getFloat(BONUS);
        }
    }

    /** Leaves fire behind while moving in the Nether. */
    static final class FireTrail implements CreatureTrait {
        @Override
        public void tick(LotmCreature c) {
            // Runs every 6 ticks and only when the creature stands on ground and really moves. A
            // horizontal speed squared of at least 0.002 is about 0.045 blocks per tick. Mob
            // griefing must be on and the creature must be in the Nether.
            if (c.tickCount % 6 != 0 || !c.onGround()
                    || c.getDeltaMovement().horizontalDistanceSqr() < 0.002
                    || !griefing(c) || c.level().dimension() != Level.NETHER) return;
            BlockPos at = c.blockPosition();
            // Fire goes into the creature's own block only if that block is air and fire can be
            // placed there.
            if (c.level().getBlockState(at).isAir()
                    && BaseFireBlock.canBePlacedAt(c.level(), at, c.getDirection()))
                c.level().setBlockAndUpdate(at, BaseFireBlock.getState(c.level(), at));
        }
    }

    /** Stays invisible until its target comes close or it gets hurt. */
    static final class Lurk implements CreatureTrait {
        private final float reveal;
        /**
         * Ticks the creature stays visible after being hurt; any hit resets it to 80.
         */
        private int shown;

        Lurk(float reveal) {
            this.reveal = reveal;
        }

        @Override
        public void onHurt(LotmCreature c, DamageSource source, float amount) {
            shown = 80; // provoked things are seen for four seconds
        }

        @Override
        public void tick(LotmCreature c) {
            if (shown > 0) shown--;
            LivingEntity t = c.getTarget();
            // Hidden only while shown is zero and there is no target or the target is farther than
            // reveal (default 10). visibility is written only when it changes.
            boolean hide = shown == 0 && (t == null || c.distanceTo(t) > reveal);
            if (c.isInvisible() != hide) c.setInvisible(hide);
        }
    }

    /** Steals hotbar items on hit; drops all of them when it dies. */
    static final class Plunder implements CreatureTrait {
        private final float chance;
        /**
         * Stolen stacks, at most six; the list is saved with the creature and emptied when it
         * drops them on death.
         */
        private final List<ItemStack> hoard = new ArrayList<>();

        Plunder(float chance) {
            this.chance = chance;
        }

        @Override
        public void onMeleeHit(LotmCreature c, LivingEntity target) {
            // Only survival server players can be robbed, each hit succeeds with probability
            // chance, and nothing more is taken once six stacks are held.
            if (!(target instanceof ServerPlayer sp) || sp.isCreative()
                    || c.getRandom().nextFloat() >= chance || hoard.size() >= 6) return;
            Inventory inv = sp.getInventory();
            // Prefer the held item; otherwise a random filled hotbar slot.
            int slot = inv.selected;
            // If the selected slot is empty, one of the filled slots 0 to 8 is picked at random; a
            // player with an empty hotbar loses nothing.
            if (inv.getItem(slot).isEmpty()) {
                List<Integer> filled = new ArrayList<>();
                for (int i = 0; i < 9; i++) if (!inv.getItem(i).isEmpty()) filled.add(i);
                if (filled.isEmpty()) return;
                slot = filled.get(c.getRandom().nextInt(filled.size()));
            }
            // Takes the whole stack out of the slot.
            ItemStack taken = inv.removeItemNoUpdate(slot);
            if (taken.isEmpty()) return;
            hoard.add(taken);
            sp.displayClientMessage(Component.translatable("message.lotm.creature.plundered",
                    c.getDisplayName(), taken.getHoverName()).withStyle(ChatFormatting.GOLD), false);
            c.level().playSound(null, c.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.HOSTILE, 1, 0.5f);
            c.particles(ParticleTypes.SOUL, 8, 0.4);
        }

        @Override
        public void onDeath(LotmCreature c, DamageSource source) {
            // The hoard falls like loot.
            for (ItemStack s : hoard) c.spawnAtLocation(s.copy());
            hoard.clear();
        }

        @Override
        public void save(LotmCreature c, CompoundTag tag) {
            ListTag list = new ListTag();
            // Empty stacks are skipped because they are not written as item data.
            for (ItemStack s : hoard) if (!s.isEmpty()) list.add(s.save(c.registryAccess()));
            tag.put("Hoard", list);
        }

        @Override
        public void load(LotmCreature c, CompoundTag tag) {
            // Clearing first makes a repeated load replace the hoard instead of appending
            // duplicates.
            hoard.clear();
            for (Tag t : tag.getList("Hoard", 10)) ItemStack.parse(c.registryAccess(), t).ifPresent(hoard::add);
        }
    }

    /** Breaks leaves it moves through. */
    static final class BreaksLeaves implements CreatureTrait {
        @Override
        public void tick(LotmCreature c) {
            // Every 10 ticks while mob griefing is on, leaves inside the slightly inflated box are
            // broken without drops.
            if (c.tickCount % 10 != 0 || !griefing(c)) return;
            AABB box = c.getBoundingBox().inflate(0.3);
            int broken = 0;
            // The scan starts one block above the box's bottom, so leaves under its feet are not
            // broken. broken++ < 10 caps the pass at 10 leaves, though the loop still visits the
            // remaining positions.
            for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY + 1, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
                if (c.level().getBlockState(p).is(BlockTags.LEAVES) && broken++ < 10)
                    c.level().destroyBlock(p, false, c);
        }
    }

    /** Knocked down instead of dying once: lies still, reassembles, gets up healed. */
    static final class Reassemble implements CreatureTrait {
        private final int ticks;
        private final float health;
        /**
         * True once the single knock-down has been spent; saved so a reload does not grant
         * another.
         */
        private boolean used;
        /**
         * Ticks left lying collapsed; zero means not collapsed.
         */
        private int timer;

        Reassemble(int ticks, float health) {
            this.ticks = ticks;
            this.health = health;
        }

        @Override
        public boolean preventDeath(LotmCreature c, DamageSource source) {
            if (used || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
            used = true;
            timer = ticks;
            c.setHealth(1);
            c.setState(LotmCreature.COLLAPSED);
            c.setDeltaMovement(Vec3.ZERO);
            c.level().playSound(null, c.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 1.5f, 0.6f);
            c.particles(ParticleTypes.POOF, 20, 0.6);
            return true;
        }

        @Override
        public void tick(LotmCreature c) {
            if (timer <= 0) return;
            timer--;
            // Enchant particles every 10 ticks while the timer runs; with the default 100 ticks
            // that is ten bursts.
            if (timer % 10 == 0 && c.level() instanceof ServerLevel s)
                s.sendParticles(ParticleTypes.ENCHANT, c.getX(), c.getY() + 0.5, c.getZ(), 6, 0.6, 0.3, 0.6, 0.2);
            // On reaching zero it rises with the health fraction, for example 80 max health times
            // 0.4 gives 32.
            if (timer == 0) {
                c.setState(LotmCreature.ACTIVE);
                c.setHealth(c.getMaxHealth() * health);
                c.triggerAnim("main", "rise");
                c.level().playSound(null, c.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 1.5f, 0.6f);
            }
        }

        @Override
        public void save(LotmCreature c, CompoundTag tag) {
            tag.putBoolean("Reassembled", used);
        }

        @Override
        public void load(LotmCreature c, CompoundTag tag) {
            used = tag.getBoolean("Reassembled");
        }
    }

    /** Strong in the rain. */
    static final class RainEmpowered implements CreatureTrait {
        @Override
        public void tick(LotmCreature c) {
            // Rain is tested at the block at the top of its height, truncated to whole blocks.
            // Each second in rain it heals 4 and gets 40 ticks of strength, so the buff stays
            // unbroken while the rain lasts and ends about 2 seconds after.
            if (c.tickCount % 20 == 0 && c.level().isRainingAt(c.blockPosition().above((int) c.getBbHeight()))) {
                c.heal(4);
                c.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 0, false, false));
            }
        }
    }

    /** Copies the ability the player used last. */
    static final class MimicAbility implements CreatureTrait {
        private final int cd;
        /**
         * Ability id waiting to be copied; null when nothing is queued.
         */
        private @Nullable String pending;
        /**
         * Ticks until the queued ability fires.
         */
        private int delay;

        MimicAbility(int cd) {
            this.cd = cd;
        }

        @Override
        public void tick(LotmCreature c) {
            LivingEntity t = c.getTarget();
            if (pending != null) {
                // Shown a beat after the player's cast: the creature has to "see" it first.
                if (--delay <= 0) {
                    if (t != null && t.isAlive()) c.castAbility(pending, t);
                    pending = null;
                }
                return;
            }
            // Looks every 10 ticks, and only when the target is a server player, the creature can
            // act, is not mid-cast and its "mimic" cooldown is ready.
            if (c.tickCount % 10 != 0 || !(t instanceof ServerPlayer sp) || !c.canAct()
                    || c.isCasting() || !c.ready("mimic")) return;
            // Asks LastCast for the player's recent ability, passing 600; no id or an unknown id
            // stops here.
            String id = LastCast.recent(sp, 600);
            Ability a = id == null ? null : AbilityRegistry.get(id);
            // The ability must be castable, not a toggle, usable by mobs, in its mob range of the
            // player and in line of sight.
            if (a == null || !a.isCastable() || a.isToggle() || !a.effect().usableByMobs()
                    || c.distanceTo(sp) > a.effect().mobRange() || !c.hasLineOfSight(sp)) return;
            // The cooldown starts when the copy is queued, not when it fires, then the cast
            // animation plays and the copy fires 10 ticks later.
            c.setCooldown("mimic", cd);
            pending = id;
            delay = 10;
            c.triggerAnim("main", "cast");
        }
    }

    /** Below a health fraction, a twin breaks off once. Twins don't split again. */
    static final class Split implements CreatureTrait {
        /**
         * Persistent-data flag set on both the original and its twin, so neither splits again,
         * even after a reload.
         */
        static final String DONE = "lotm_split_done";
        private final float at;

        Split(float at) {
            this.at = at;
        }

        @Override
        public void onHurt(LotmCreature c, DamageSource source, float amount) {
            // Splits once its health is at or under max health times at, so 30 or less with 100
            // max and the default 0.3; server levels only.
            if (c.getPersistentData().getBoolean(DONE) || c.getHealth() > c.getMaxHealth() * at
                    || !(c.level() instanceof ServerLevel s)) return;
            // The flag is written before the twin is created, so a failed create still uses up the
            // split.
            c.getPersistentData().putBoolean(DONE, true);
            @SuppressWarnings("unchecked")
            EntityType<LotmCreature> type = (EntityType<LotmCreature>) c.getType();
            LotmCreature twin = type.create(s);
            if (twin == null) return;
            twin.getPersistentData().putBoolean(DONE, true);
            // The twin appears within a block on x and z, facing the same way.
            twin.moveTo(c.getX() + (c.getRandom().nextDouble() - 0.5) * 2, c.getY(),
                    c.getZ() + (c.getRandom().nextDouble() - 0.5) * 2, c.getYRot(), 0);
            twin.finalizeSpawn(s, s.getCurrentDifficultyAt(c.blockPosition()),
                    MobSpawnType.MOB_SUMMONED, null);
            // It starts with the original's current health and the same target.
            twin.setHealth(c.getHealth());
            twin.setTarget(c.getTarget());
            s.addFreshEntity(twin);
            c.particles(ParticleTypes.SQUID_INK, 20, 0.5);
            s.playSound(null, c.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1, 0.6f);
        }
    }

    /** Slows and freezes everyone close. */
    static final class FrostAura implements CreatureTrait {
        private final float radius;

        FrostAura(float radius) {
            this.radius = radius;
        }

        @Override
        public void tick(LotmCreature c) {
            if (c.tickCount % 20 != 0) return;
            for (Player p : playersNear(c, radius)) {
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0), c);
                // Freeze ticks rise by 30 a second but stop at the freeze threshold plus 40; with
                // a threshold of 140 the value never passes 180.
                p.setTicksFrozen(Math.min(p.getTicksRequiredToFreeze() + 40, p.getTicksFrozen() + 30));
            }
            c.particles(ParticleTypes.SNOWFLAKE, 8, radius * 0.4);
        }
    }

    /** Slows nearby players whose sequence is weaker than the threshold, non-beyonders included. */
    static final class DivinePressure implements CreatureTrait {
        /**
         * Package-visible so pressureBelow can read it from outside the class.
         */
        final int below;

        DivinePressure(int below) {
            this.below = below;
        }

        /**
         * Non-beyonders count as sequence 10, and a lower sequence number is stronger. With below
         * 4, sequences 5 to 9 and non-beyonders are weak, while 4 or less are spared.
         */
        static boolean weak(Player p, int below) {
            int seq = BeyonderManager.get(p).isBeyonder() ? BeyonderManager.get(p).sequence() : 10;
            return seq > below;
        }

        @Override
        public void tick(LotmCreature c) {
            // Every 40 ticks at a fixed 12-block radius, weak players get slowness and mining
            // fatigue for 60 ticks, so the effects do not lapse between pulses.
            if (c.tickCount % 40 != 0) return;
            for (Player p : playersNear(c, 12)) {
                if (!weak(p, below)) continue;
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0, false, true), c);
                p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 60, 0, false, true), c);
                // The message time is stored on the player, so it shows at most once per 1200
                // ticks no matter how many pressuring creatures are near.
                if (p.getPersistentData().getLong("lotm_pressure_msg") < c.level().getGameTime()) {
                    p.getPersistentData().putLong("lotm_pressure_msg", c.level().getGameTime() + 1200);
                    message(p, "message.lotm.creature.pressure");
                }
            }
        }
    }

    /** Below this health fraction: shorter cooldowns, more speed and more attack damage. */
    static final class Enrage implements CreatureTrait {
        /**
         * One shared modifier id, so the attribute boosts can never stack on a creature.
         */
        private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("lotm", "creature_enrage");
        private final float at;
        /**
         * True once enraged; saved so a reloaded creature comes back enraged.
         */
        private boolean active;

        Enrage(float at) {
            this.at = at;
        }

        @Override
        public void onHurt(LotmCreature c, DamageSource source, float amount) {
            // Triggers once, while alive, when health after a hit is at or under max health times
            // at; with 200 max and the default 0.4 that is 80.
            if (active || !c.isAlive() || c.getHealth() > c.getMaxHealth() * at) return;
            active = true;
            apply(c);
            c.particles(ParticleTypes.ANGRY_VILLAGER, 12, 1.0);
            c.particles(ParticleTypes.LARGE_SMOKE, 30, 1.0);
            c.level().playSound(null, c.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2, 0.7f);
        }

        @Override
        public void tick(LotmCreature c) {
            if (!active || c.tickCount % 10 != 0) return;
            c.particles(ParticleTypes.SMOKE, 3, 0.6);
        }

        /**
         * Cooldowns are scaled to 0.6. Speed and damage rise by 25 and 30 percent of their base
         * values, for example 0.3 speed becoming 0.375.
         */
        private void apply(LotmCreature c) {
            c.cooldownScale = 0.60f;
            add(c, Attributes.MOVEMENT_SPEED, 0.25);
            add(c, Attributes.ATTACK_DAMAGE, 0.30);
        }

        private static void add(LotmCreature c, Holder<Attribute> attr, double amount) {
            AttributeInstance inst = c.getAttribute(attr);
            // The hasModifier check makes this safe to call again, as load does.
            if (inst != null && !inst.hasModifier(ID))
                inst.addTransientModifier(new AttributeModifier(ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }

        @Override
        public void save(LotmCreature c, CompoundTag tag) {
            tag.putBoolean("Enraged", active);
        }

        @Override
        public void load(LotmCreature c, CompoundTag tag) {
            active = tag.getBoolean("Enraged");
            // Transient modifiers are not saved with the entity, so they are re-added on load
            // along with the cooldown scale.
            if (active) apply(c);
        }
    }

    /** Burst flames, then rebirth. */
    static final class Revive implements CreatureTrait {
        private final float health;

        private boolean used;

        Revive(float health) {
            this.health = health;
        }

        @Override
        public boolean preventDeath(LotmCreature c, DamageSource source) {
            if (used || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
            used = true;
            c.setHealth(c.getMaxHealth() * health);
            c.removeAllEffects();
            c.clearFire();
            c.invulnerableTime = 40;
            c.triggerAnim("main", "rebirth");
            c.particles(ParticleTypes.FLAME, 60, 1.2);
            c.particles(ParticleTypes.LAVA, 20, 1.0);
            c.level().playSound(null, c.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 2, 0.5f);
            return true;
        }

        @Override
        public void save(LotmCreature c, CompoundTag tag) {
            tag.putBoolean("Revived", used);
        }

        @Override
        public void load(LotmCreature c, CompoundTag tag) {
            used = tag.getBoolean("Revived");
        }
    }

    /** Nearby beyonders lose a little control, others get confused, while it fights. */
    static final class MindAura implements CreatureTrait {
        private final float radius;
        private final float sanity;

        MindAura(float radius, float sanity) {
            this.radius = radius;
            this.sanity = sanity;
        }

        @Override
        public void tick(LotmCreature c) {
            // Works only while it has a target, once a second. Beyonder server players within
            // radius lose sanity worth of control under the "mind" cause; other counted players
            // get 60 ticks of nausea.
            if (c.tickCount % 20 != 0 || c.getTarget() == null) return;
            for (Player p : playersNear(c, radius)) {
                if (p instanceof ServerPlayer sp && BeyonderManager.get(sp).isBeyonder())
                    BeyonderManager.addLossOfControl(sp, sanity, "mind");
                else
                    p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 60, 0), c);
            }
        }
    }

    // --- traits that mostly live in the brain -----------------------------------------

    /** Turns on trespassers near it. */
    static final class SanctuaryGuard implements CreatureTrait {
        @Override
        public void addGoals(LotmCreature c) {
            // Adds a target goal at priority 2 that looks for players matching the trespasser
            // check. The interval is 10, and the two false flags mean no sight or reach is
            // required.
            c.addTargetGoal(2, new NearestAttackableTargetGoal<>(c, Player.class, 10,
                    false, false, CreatureEvents::isTrespasser));
        }
    }

    /** Attacks only trespassers; fades after a minute without a target. */
    static final class FogBanish implements CreatureTrait {
        @Override
        public boolean mayTarget(LotmCreature c, LivingEntity target) {
            return target instanceof Player p && CreatureEvents.isTrespasser(p);
        }

        @Override
        public void tick(LotmCreature c) {
            // After 1200 ticks with no target it plays its vanish effect and removes itself.
            if (c.noTargetTicks() > 1200) {
                c.poof();
                c.discard();
            }
        }
    }

    /** Casts its gaze ability at several visible players at once. */
    static final class MultiGaze implements CreatureTrait {
        private final int targets;
        private final int cd;
        private final String ability;

        MultiGaze(int targets, int cd, String ability) {
            this.targets = targets;
            this.cd = cd;
            this.ability = ability;
        }

        @Override
        public void tick(LotmCreature c) {
            // Tries every 5 ticks when it has a target, can act, is not casting and "multi_gaze"
            // is ready. The cooldown starts before players are checked, so a pass that finds
            // nobody still uses it.
            if (c.tickCount % 5 != 0 || c.getTarget() == null || !c.canAct()
                    || c.isCasting() || !c.ready("multi_gaze")) return;
            c.setCooldown("multi_gaze", cd);
            int n = 0;
            // The id joins catalog id and ability with an underscore; catalog id "x" with the
            // default ability gives "creature:x_gaze".
            String id = "creature:" + c.info().id() + "_" + ability;
            for (Player p : playersNear(c, 26)) {
                // Only players in line of sight within 26 blocks are targeted, at most targets of
                // them; the animation plays only if at least one cast went out.
                if (n >= targets || !c.hasLineOfSight(p)) continue;
                c.castAbility(id, p);
                n++;
            }
            if (n > 0) c.triggerAnim("main", "gaze");
        }
    }

    /** Clings to the back of what it hits until hurt, time runs out or the host dies. */
    static final class Latch implements CreatureTrait {
        private final int ticks;
        private final float control;

        /**
         * The entity it clings to; null when free, and only one host at a time.
         */
        private LivingEntity host;
        /**
         * Ticks of latching left.
         */
        private int left;

        Latch(int ticks, float control) {
            this.ticks = ticks;
            this.control = control;
        }

        @Override
        public void onMeleeHit(LotmCreature c, LivingEntity target) {
            // A hit while already latched, or on a dead target, does nothing; latching turns
            // gravity off so the creature can hang in place.
            if (host != null || !target.isAlive()) return;
            host = target;
            left = ticks;
            c.setNoGravity(true);
        }

        private void release(LotmCreature c) {
            if (host != null) {
                // Pushes it half a block per tick horizontally away from the host, with a small
                // upward hop, before gravity comes back.
                Vec3 away = c.position().subtract(host.position()).multiply(1, 0, 1).normalize().scale(0.5);
                c.setDeltaMovement(away.x, 0.3, away.z);
            }
            host = null;
            left = 0;
            c.setNoGravity(false);
        }

        @Override
        public void onHurt(LotmCreature c, DamageSource source, float amount) {
            release(c);
        }

        @Override
        public void tick(LotmCreature c) {
            if (host == null) return;
            // It lets go when the host dies, the time runs out or the two are in different levels.
            // The pre-decrement means the default 100 ticks gives pulses at 80, 60, 40 and 20 and
            // a release at 0, so four pulses in all.
            if (!host.isAlive() || --left <= 0 || host.level() != c.level()) {
                release(c);
                return;
            }
            // Pinned to the host's back every tick.
            Vec3 back = Vec3.directionFromRotation(0, host.yBodyRot).scale(-0.45);
            // Placed 0.45 blocks behind the host's body facing, at 55 percent of its height, with
            // motion zeroed so nothing drifts between ticks.
            c.setPos(host.getX() + back.x, host.getY() + host.getBbHeight() * 0.55, host.getZ() + back.z);
            c.setDeltaMovement(Vec3.ZERO);
            c.setYRot(host.yBodyRot);
            c.yBodyRot = host.yBodyRot;
            if (left % 20 == 0) {
                // Each pulse costs a beyonder server player control under the "parasite" cause,
                // gives any other host 60 ticks of nausea, and deals 1 damage as a mob attack from
                // the creature.
                if (host instanceof ServerPlayer sp && BeyonderManager.get(sp).isBeyonder())
                    BeyonderManager.addLossOfControl(sp, control, "parasite");
                else
                    host.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 60, 0), c);
                host.hurt(c.damageSources().mobAttack(c), 1);
            }
        }
    }

    /** Eats blocks it touches while fighting and heals from them. */
    static final class Devour implements CreatureTrait {
        private final float heal;

        Devour(float heal) {
            this.heal = heal;
        }

        @Override
        public void tick(LotmCreature c) {
            // Runs every 4 ticks and only while it has a target and mob griefing is on.
            if (c.tickCount % 4 != 0 || c.getTarget() == null || !griefing(c)) return;
            AABB box = c.getBoundingBox().inflate(0.4);
            int eaten = 0;
            // The inflated box reaches 0.4 below the feet, so the block it stands on can be eaten
            // too. At most 6 blocks go per pass.
            for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (eaten >= 6) break;
                BlockState st = c.level().getBlockState(p);
                float hardness = st.getDestroySpeed(c.level(), p);
                // Air, unbreakable blocks (negative hardness), blocks harder than 30, block
                // entities and anything holding fluid are skipped.
                if (st.isAir() || hardness < 0 || hardness > 30
                        || c.level().getBlockEntity(p) != null
                        || !st.getFluidState().isEmpty()) continue;
                c.level().destroyBlock(p, false, c);
                eaten++;
            }
            // Heals heal per block eaten, so 6 blocks at the default 1 heal 6.
            if (eaten > 0) c.heal(heal * eaten);
        }
    }

    private static @Nullable UUID none() {
        return null;
    }

    /**
     * Returns the creature's pressure threshold, or -1 when it has no DivinePressure trait.
     */
    static int pressureBelow(LotmCreature c) {
        DivinePressure d = c.trait(DivinePressure.class);
        return d == null ? -1 : d.below;
    }
}

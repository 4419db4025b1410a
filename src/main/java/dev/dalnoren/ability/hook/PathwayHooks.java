/*
 * Supplies static hook objects that give area, target and summon abilities their pathway-specific
 * behaviour. Each field implements AbilityHooks callbacks (onPulse, onCast, beforeHit, afterHit,
 * adjust or onSpawn) and hands shared work to private helpers. State that outlives a single cast
 * lives in entities' persistent NBT under the public key constants. Contract data written on the
 * bound target is later checked by breaksContract, and the soul list that GRAZE appends to on the
 * caster is drained from its front by RELEASE. Timed effects run through Scheduler and are shown
 * with Looks, Fx and Vfx.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Claims;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Doors;
import dev.dalnoren.ability.FallenLog;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Looks;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pathway-identity hooks for area, target and summon abilities. */
public final class PathwayHooks {
    /**
     * Keys into entities' persistent NBT: STRINGS marks a summon, GRAZED holds the caster's soul
     * list, PETRIFIED_UNTIL and CONTRACT_UNTIL hold absolute game-time ticks, and CONTRACT_WITH
     * holds the caster's UUID on the bound entity.
     */
    public static final String STRINGS = "lotm_strings";
    public static final String GRAZED = "lotm_grazed";
    public static final String PETRIFIED_UNTIL = "lotm_petrified_until";
    public static final String CONTRACT_WITH = "lotm_contract_with";
    public static final String CONTRACT_UNTIL = "lotm_contract_until";

    /**
     * Not instantiable; every member is static.
     */
    private PathwayHooks() {
    }

    /** Shows the caster's look each pulse; optional night buffs and igniting of undead in the area. */
    public static final AbilityHooks.AoeHook LOOK = new AbilityHooks.AoeHook() {
        @Override
        public void onPulse(AbilityContext c, Vec3 center, boolean impact, List<LivingEntity> affected) {
            Looks.send(c.caster, c.p().s("look", "halo"), 45, c.color());
            // The buffs last 60 ticks but are reapplied on each pulse, so they hold while pulses
            // keep arriving at night; amplifier 1 makes the damage boost level II, while speed
            // stays at level I.
            if (c.p().b("night_bonus", false) && !c.level.isDay()) {
                c.caster.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, false, true), c.caster);
                c.caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, true), c.caster);
            }
            // Zero, the default, disables igniting; a positive value is the burn time in seconds
            // given to each undead entity in the affected list.
            float ignite = c.p().f("ignite_undead", 0f);
            if (ignite > 0) {
                for (LivingEntity t : affected) {
                    if (t.getType().is(EntityTypeTags.UNDEAD)) {
                        t.igniteForSeconds(ignite);
                    }
                }
            }
        }
    };

    /** Sends every mob owned or tamed by the caster after the chosen foe. */
    public static final AbilityHooks.AoeHook RALLY = new AbilityHooks.AoeHook() {
        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> affected) {
            // Prefers a foe found by the context's targeting within 48 blocks; otherwise the first
            // affected entity is used, and with neither the hook does nothing.
            LivingEntity foe = c.findTarget(48, true);
            if (foe == null && !affected.isEmpty()) {
                foe = affected.get(0);
            }
            if (foe == null) {
                return;
            }
            // Copied into a local that is never reassigned so the lambda below can capture it,
            // since foe is reassigned above.
            LivingEntity enemy = foe;
            double r = c.p().f("rally_radius", 32f);
            // Scans mobs within rally_radius (default 32) of the caster's bounding box. A mob
            // qualifies when Allies names the caster as its owner, or when it is a tamable animal
            // owned by the caster's UUID; the enemy itself is excluded.
            for (Mob m : c.level.getEntitiesOfClass(Mob.class, c.caster.getBoundingBox().inflate(r),
                    candidate -> candidate != enemy
                            && (c.caster.getUUID().equals(Allies.ownerOf(candidate))
                            || candidate instanceof TamableAnimal tamable
                            && c.caster.getUUID().equals(tamable.getOwnerUUID())))) {
                m.setTarget(enemy);
                Fx.burst(c.level, ParticleTypes.ANGRY_VILLAGER, m.getEyePosition().add(0, 0.4, 0), 2, 0.2, 0);
            }
            Looks.text(enemy, Component.literal("⚔"), 60, 0xFF5030);
        }
    };

    /* ------------------------------------------------------------- water ---------------- */

    /** Lightning chains from wet target to wet target, up to eight jumps. */
    public static final AbilityHooks.AoeHook CONDUCTIVE = new AbilityHooks.AoeHook() {
        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> affected) {
            // struck starts with the area's own targets, so this hook never chain-hits them;
            // frontier is a breadth-first queue of entities the lightning can leap from.
            Set<LivingEntity> struck = new HashSet<>(affected);
            List<LivingEntity> frontier = new ArrayList<>(affected);
            // Chain damage is 60% of the scaled base; for example, a scaled value of 10 gives 6
            // per jump.
            float dmg = c.scaled(c.p().f("damage", 10f)) * 0.6f;
            int jumps = 0;
            // jumps counts every entity struck across the whole chain, not per source, so at most
            // eight new entities take damage.
            while (!frontier.isEmpty() && jumps < 8) {
                LivingEntity from = frontier.remove(0);
                // A dry entity still leaves the queue but does not pass the current on.
                if (!from.isInWaterRainOrBubble()) {
                    continue;
                }
                // Targets must be wet, within 6 blocks of the source, not yet struck and harmable
                // by the caster. Adding them to struck at once keeps a later source from hitting
                // them twice.
                for (LivingEntity to : c.level.getEntitiesOfClass(LivingEntity.class,
                        from.getBoundingBox().inflate(6),
                        e -> e.isInWaterRainOrBubble() && !struck.contains(e)
                                && Allies.canHarm(c.caster, e))) {
                    struck.add(to);
                    frontier.add(to);
                    to.hurt(c.level.damageSources().lightningBolt(), dmg);
                    Fx.line(c.level, ParticleTypes.ELECTRIC_SPARK, from.getEyePosition(), to.getEyePosition(), 0.3);
                    Vfx.beam(c, from.getEyePosition(), to.getEyePosition());
                    // The break only leaves the inner loop; the while condition then ends the
                    // chain.
                    if (++jumps >= 8) {
                        break;
                    }
                }
            }
        }
    };

    /** A whirlpool that spirals items, boats and harmable entities toward the center. */
    public static final AbilityHooks.AoeHook WHIRLPOOL = new AbilityHooks.AoeHook() {
        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> affected) {
            // The pull reaches two blocks past the ability's radius, and three blocks above and
            // below the center.
            double r = AoeEffect.radiusOf(c) + 2;
            Scheduler.repeat(2, 40, i -> {
                // Items and boats are pulled whoever owns them; living entities only when the
                // caster can harm them.
                for (Entity e : c.level.getEntities((Entity) null,
                        new AABB(center, center).inflate(r, 3, r),
                        candidate -> candidate instanceof ItemEntity
                                || candidate instanceof Boat
                                || candidate instanceof LivingEntity living && Allies.canHarm(c.caster, living))) {
                    // Horizontal offset to the center; the vertical part is zeroed, so the swirl
                    // changes only horizontal motion.
                    Vec3 d = center.subtract(e.position()).multiply(1, 0, 1);
                    // Entities within 0.2 blocks of the center (squared distance 0.04) are left
                    // alone, which also avoids normalizing a near-zero vector.
                    if (d.lengthSqr() < 0.04) {
                        continue;
                    }
                    Vec3 in = d.normalize();
                    // The inward vector rotated 90 degrees in the horizontal plane gives the
                    // tangential direction.
                    Vec3 around = new Vec3(-in.z, 0, in.x);
                    // Each run keeps 80% of the current motion and adds a tangential push twice
                    // the inward one, so entities circle as they drift in rather than heading
                    // straight for the center.
                    e.setDeltaMovement(e.getDeltaMovement().scale(0.8)
                            .add(in.scale(0.07)).add(around.scale(0.14)));
                    // Setting hurtMarked makes the server send the changed motion to clients.
                    e.hurtMarked = true;
                }
                // Every third run draws ten splash points 36 degrees apart, with radii growing
                // from 30% to 93% of r. This forms a spiral arm that turns 0.4 radians per run
                // index.
                if (i % 3 == 0) {
                    for (int k = 0; k < 10; k++) {
                        double a = i * 0.4 + k * Math.PI / 5;
                        double rr = r * (0.3 + 0.07 * k);
                        c.level.sendParticles(ParticleTypes.SPLASH,
                                center.x + Math.cos(a) * rr, center.y + 0.2, center.z + Math.sin(a) * rr,
                                2, 0.1, 0, 0.1, 0);
                    }
                }
                // The lambda returns true on every run; it has no stop condition of its own.
                return true;
            });
        }
    };

    /** A wall of temporary water that advances along the look direction, pushing foes ahead.
     *  In ultra-warm dimensions only cloud particles are shown. */
    public static final AbilityHooks.AoeHook WAVE = new AbilityHooks.AoeHook() {
        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> affected) {
            // Horizontal look direction; side is perpendicular to it and spans the wall's width.
            Vec3 dir = c.look().multiply(1, 0, 1).normalize();
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            Vec3 origin = c.caster.position();
            // With an ability radius of 6, half is 3, so the wall is seven columns wide, and steps
            // is 12. Half never drops below 2, so the wall is at least five columns wide.
            int half = Math.max(2, (int) Math.round(AoeEffect.radiusOf(c) * 0.5));
            int steps = (int) Math.round(AoeEffect.radiusOf(c) * 2.0);
            // Ultra-warm dimensions get no water blocks; the loop below only shows clouds there.
            boolean water = !c.level.dimensionType().ultraWarm();
            Scheduler.repeat(1, steps, i -> {
                // origin is captured once at cast time, so the front advances one block per run
                // along a fixed line even if the caster moves.
                Vec3 front = origin.add(dir.scale(2 + i));
                int height = i < steps - 4 ? 3 : 1;   // the wall drops low for the last steps
                for (int s = -half; s <= half; s++) {
                    for (int y = 0; y < height; y++) {
                        BlockPos p = BlockPos.containing(front.add(side.scale(s)).add(0, y, 0));
                        // A cell is skipped when it is not air, is already ledgered by Scheduler,
                        // or sits beside lava, so the wave never replaces blocks and its water
                        // never touches lava. In ultra-warm dimensions every cell takes this
                        // branch.
                        if (!water || !c.level.getBlockState(p).isAir()
                                || Scheduler.isLedgered(c.level, p) || nearLava(c.level, p)) {
                            // Clouds appear on even-indexed runs only.
                            if (!water && i % 2 == 0) {
                                c.level.sendParticles(ParticleTypes.CLOUD, p.getX() + 0.5, p.getY() + 0.5,
                                        p.getZ() + 0.5, 1, 0.2, 0.2, 0.2, 0.0);
                            }
                            continue;
                        }
                        // Only a successful temporary placement is scheduled for revertNow three
                        // ticks later, so each slice of the wall disappears shortly after the
                        // front passes.
                        if (Scheduler.placeTemporary(c.level, p, Blocks.WATER.defaultBlockState(), 20, c.caster)) {
                            Scheduler.later(3, () -> Scheduler.revertNow(c.level, p));
                        }
                    }
                }
                // The push box spans the wall's width plus half a block on each side, rising from
                // the front's height to one block above the wall, and is widened 0.8 blocks
                // horizontally.
                AABB slab = new AABB(front.subtract(side.scale(half + 0.5)),
                        front.add(side.scale(half + 0.5)).add(0, height + 1, 0)).inflate(0.8, 0, 0.8);
                for (LivingEntity e : c.level.getEntitiesOfClass(LivingEntity.class, slab,
                        candidate -> Allies.canHarm(c.caster, candidate))) {
                    // Motion is replaced, not added to, so each caught foe moves at 1.1 blocks per
                    // tick along the wave with a slight lift, whatever its earlier motion.
                    e.setDeltaMovement(dir.scale(1.1).add(0, 0.25, 0));
                    e.hurtMarked = true;
                }
                if (i % 3 == 0) {
                    Fx.play(c.level, front, SoundEvents.GENERIC_SPLASH, 1.2f, 0.6f);
                }
                return true;
            });
        }
    };

    /**
     * Checks the six face neighbours of p for lava; diagonal neighbours are not checked.
     */
    private static boolean nearLava(ServerLevel level, BlockPos p) {
        for (Direction d : Direction.values()) {
            if (level.getFluidState(p.relative(d)).is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    /* ----------------------------------------------- plant growers ---------------------- */

    /** Plants saplings or flowers where hit entities died, and scatters flowers around the area. */
    public static final AbilityHooks.AoeHook BLOOM = new AbilityHooks.AoeHook() {
        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> affected) {
            // Runs two ticks after the cast. Only affected entities that are dead or dying at that
            // moment get a plant; living ones are skipped.
            Scheduler.later(2, () -> {
                for (LivingEntity t : affected) {
                    if (!t.isDeadOrDying() && t.isAlive()) {
                        continue;
                    }
                    // Entities taller than 1.4 blocks leave an oak or birch sapling; shorter ones
                    // leave a flower.
                    plant(c, t.blockPosition(), t.getBbHeight() > 1.4f);
                }
                double r = AoeEffect.radiusOf(c);
                // Fourteen attempts at random spots in the disc. Distance is uniform along the
                // radius, so spots cluster toward the center; an attempt with no valid spot plants
                // nothing.
                for (int i = 0; i < 14; i++) {
                    double a = c.level.random.nextDouble() * Math.PI * 2;
                    double d = c.level.random.nextDouble() * r;
                    plant(c, BlockPos.containing(center.add(Math.cos(a) * d, 0, Math.sin(a) * d)), false);
                }
            });
        }
    };

    private static final Block[] FLOWERS = {
            Blocks.POPPY, Blocks.DANDELION, Blocks.CORNFLOWER, Blocks.OXEYE_DAISY,
            Blocks.AZURE_BLUET, Blocks.LILY_OF_THE_VALLEY, Blocks.ALLIUM
    };

    /**
     * Searches six heights, from two above near down to three below. It plants at the first air
     * block that sits on a dirt-tagged block and that the claim check lets the caster change; if
     * none qualifies, nothing is placed.
     */
    private static void plant(AbilityContext c, BlockPos near, boolean sapling) {
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos p = near.above(dy);
            BlockState below = c.level.getBlockState(p.below());
            if (c.level.getBlockState(p).isAir() && below.is(BlockTags.DIRT)
                    && Claims.canModify(c.level, c.caster, p)) {
                Block b = sapling
                        ? (c.level.random.nextBoolean() ? Blocks.OAK_SAPLING : Blocks.BIRCH_SAPLING)
                        : FLOWERS[c.level.random.nextInt(FLOWERS.length)];
                // Flag 3 notifies neighbours and sends the change to clients.
                c.level.setBlock(p, b.defaultBlockState(), 3);
                c.level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX() + 0.5, p.getY() + 0.4,
                        p.getZ() + 0.5, 4, 0.3, 0.2, 0.3, 0);
                return;
            }
        }
    }

    /* ----------------------------------------------------------- petrification ---------- */

    /** Turns the target to stone: sends the stone look and records when it ends. */
    public static final AbilityHooks.TargetHook PETRIFY_TARGET = new AbilityHooks.TargetHook() {
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            petrify(c, t);
        }
    };
    /**
     * Petrifies every affected entity on each pulse, pushing each one's end time forward every
     * time.
     */
    public static final AbilityHooks.AoeHook PETRIFY_AREA = new AbilityHooks.AoeHook() {
        @Override
        public void onPulse(AbilityContext c, Vec3 center, boolean impact, List<LivingEntity> affected) {
            for (LivingEntity t : affected) {
                petrify(c, t);
            }
        }
    };

    private static void petrify(AbilityContext c, LivingEntity t) {
        // The default three seconds gives 60 ticks. The stored end is absolute game time, and a
        // later petrify overwrites it, so repeated hits extend the effect rather than stacking it.
        int ticks = Math.round(c.p().f("petrify_seconds", 3f) * 20);
        Looks.send(t, "stone", ticks, 0);
        t.getPersistentData().putLong(PETRIFIED_UNTIL, c.level.getGameTime() + ticks);
    }

    /* --------------------------------------------------------- verdicts and contracts ---- */

    /** Pronounces the verdict on everyone in the area. */
    public static final AbilityHooks.AoeHook VERDICT_AREA = new AbilityHooks.AoeHook() {
        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> affected) {
            for (LivingEntity t : affected) {
                verdict(c, t);
            }
        }
    };
    public static final AbilityHooks.TargetHook VERDICT_TARGET = new AbilityHooks.TargetHook() {
        @Override
        public boolean beforeHit(AbilityContext c, LivingEntity t) {
            verdict(c, t);
            // Always returns true after showing the verdict.
            return true;
        }
    };

    private static void verdict(AbilityContext c, LivingEntity t) {
        MutableComponent text = Component.literal("⚖ ")
                .append(Component.translatable(c.p().s("verdict", "message.lotm.verdict.guilty")))
                .withStyle(ChatFormatting.BOLD);
        Looks.text(t, text, 50, 0xFFD54F);
        if (t instanceof ServerPlayer sp) {
            // Copied before restyling because withStyle alters the component it is called on,
            // which would also recolor the floating text.
            sp.displayClientMessage(text.copy().withStyle(ChatFormatting.GOLD), true);
        }
        Fx.play(c.level, t.position(), SoundEvents.ANVIL_LAND, 0.4f, 1.6f);
        // A configured ban opens a decree zone around a harmable target for a limited time.
        String ban = c.p().s("ban", "");
        // An empty ban, the default, opens nothing. With default settings the decree has radius 6
        // and lasts 8 seconds, passed as 160 ticks.
        if (!ban.isEmpty() && Allies.canHarm(c.caster, t)) {
            RuleVolumes.openDecree(c, t.position(), ban,
                    c.p().f("ban_radius", 6f), Math.round(c.p().f("ban_seconds", 8f) * 20));
        }
    }

    /** Binds the target to a contract with the caster; players on both sides receive a copy
     *  as a written book. */
    public static final AbilityHooks.TargetHook CONTRACT = new AbilityHooks.TargetHook() {
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            // The default 30 seconds is 600 ticks.
            int ticks = Math.round(c.p().f("contract_seconds", 30f) * 20);
            CompoundTag tag = t.getPersistentData();
            // The caster's UUID and the absolute end time are stored on the bound target;
            // breaksContract reads these keys from the attacker's own data.
            tag.putUUID(CONTRACT_WITH, c.caster.getUUID());
            tag.putLong(CONTRACT_UNTIL, c.level.getGameTime() + ticks);
            Looks.text(t, Component.literal("📜 ").append(Component.translatable("message.lotm.contract.sealed")),
                    60, 0xF3E5AB);
            if (t instanceof ServerPlayer victim) {
                // Only player targets get a book. The page states the duration in whole seconds;
                // for example, 600 ticks shows 30.
                ItemStack book = contractBook(
                        c.caster.getName().getString(), victim.getName().getString(), ticks / 20);
                // The caster gets a copy only when it is a player; the target receives the
                // original stack.
                if (c.caster instanceof Player cp) {
                    cp.getInventory().add(book.copy());
                }
                victim.getInventory().add(book);
            }
        }
    };

    /**
     * Builds a written book titled Contract, authored by signer, at generation 0. Its single
     * translatable page is filled with signer, bound and seconds, and the content is marked
     * resolved.
     */
    static ItemStack contractBook(String signer, String bound, int seconds) {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        Component page = Component.translatable(
                "message.lotm.contract.page", signer, bound, seconds);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(
                        Filterable.passThrough("Contract"), signer, 0,
                        List.of(Filterable.passThrough(page)), true));
        return book;
    }

    /** If the attacker is under a running contract with the victim, the contract ends and the
     *  attacker is hurt and weakened. */
    public static boolean breaksContract(LivingEntity attacker,
                                          LivingEntity victim) {
        // The contract keys sit on the bound entity, so this fires when that entity attacks the
        // caster it is bound to.
        CompoundTag tag = attacker.getPersistentData();
        // No contract, a different victim, or an end time already passed means no breach; the end
        // tick itself still counts as running.
        if (!tag.hasUUID(CONTRACT_WITH)
                || !tag.getUUID(CONTRACT_WITH).equals(victim.getUUID())
                || tag.getLong(CONTRACT_UNTIL) < attacker.level().getGameTime()) {
            return false;
        }
        // Both keys are cleared before the penalty, so a contract can be broken only once.
        tag.remove(CONTRACT_WITH);
        tag.remove(CONTRACT_UNTIL);
        // Deals 8 damage of the beyonder type, with the victim passed as both entity arguments,
        // then applies Weakness II for 200 ticks (10 seconds).
        attacker.hurt(ModDamageTypes.beyonder(attacker.level(), victim, victim), 8f);
        attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1));
        if (attacker instanceof LivingEntity) {
            Looks.text(attacker, Component.literal("📜 ").append(Component.translatable("message.lotm.contract.broken")),
                    50, 0xFF6B6B);
        }
        // Returns true only when a running contract was just broken.
        return true;
    }

    /** Shows a card over the target: health, armor, weakness, armor durability and cooldowns. */
    public static final AbilityHooks.TargetHook ANALYSIS = new AbilityHooks.TargetHook() {
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            MutableComponent card = Component.empty()
                    .append(t.getDisplayName().copy().withStyle(ChatFormatting.BOLD))
                    .append("\n").append(Component.literal(String.format("❤ %.0f/%.0f   ⛨ %.0f",
                            t.getHealth(), t.getMaxHealth(), t.getAttributeValue(Attributes.ARMOR))))
                    .append("\n").append(Component.translatable("message.lotm.analysis.weak", weakness(t)));
            // worn counts damageable armor pieces; left sums each one's remaining durability as a
            // whole percentage.
            int worn = 0;
            int left = 0;
            for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack st = t.getItemBySlot(s);
                if (st.isDamageableItem()) {
                    worn++;
                    // Integer percentage per piece; for example, 100 of 200 durability left gives
                    // 50.
                    left += 100 * (st.getMaxDamage() - st.getDamageValue()) / st.getMaxDamage();
                }
            }
            // The line shows the truncated mean; for example, pieces at 100 and 50 percent show
            // 75. With no damageable armor the line is left out, so no division by zero occurs.
            if (worn > 0) {
                card.append("\n").append(Component.translatable("message.lotm.analysis.armor", left / worn));
            }
            // Only beyonder players get this line. It counts castable abilities whose cooldown end
            // lies after the current game time.
            if (t instanceof ServerPlayer sp && BeyonderManager.get(sp).isBeyonder()) {
                BeyonderData d = BeyonderManager.get(sp);
                long now = c.level.getGameTime();
                long cooling = AbilityRegistry.castable(d).stream()
                        .filter(a -> d.cooldownEnd(a.id()) > now).count();
                card.append("\n").append(Component.translatable("message.lotm.analysis.cooldowns", cooling));
            }
            Looks.text(t, card, 120, 0xE8E8FF);
        }
    };

    /**
     * Players report their pathway and sequence, or mortal status. Other entities report the first
     * category that matches in the order below, so a fire-immune undead entity reads as undead.
     */
    static Component weakness(LivingEntity t) {
        if (t instanceof ServerPlayer sp) {
            BeyonderData d = BeyonderManager.get(sp);
            return d.isBeyonder()
                    ? Component.translatable("message.lotm.analysis.beyonder",
                    d.pathwayId(), d.sequence())
                    : Component.translatable("message.lotm.analysis.mortal");
        }
        // Fire-immune entities are labelled frost and aquatic ones impaling; anything left is boss
        // when ControlPolicy says so, otherwise none.
        String key = t.getType().is(EntityTypeTags.UNDEAD) ? "undead"
                : t.getType().is(EntityTypeTags.ARTHROPOD) ? "arthropod"
                : t.isSensitiveToWater() ? "water"
                : t.fireImmune() ? "frost"
                : t.getType().is(EntityTypeTags.AQUATIC) ? "impaling"
                : ControlPolicy.isBoss(t) ? "boss" : "none";
        return Component.translatable("message.lotm.analysis." + key);
    }

    /** Shows what the target is thinking about: selected ability, held item, current target,
     *  fear at low health, or nothing in particular. */
    public static final AbilityHooks.TargetHook THOUGHT = new AbilityHooks.TargetHook() {
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            Component thought;
            // Players are judged only by their selected ability or held item, so they never reach
            // the hunting or fear cases.
            if (t instanceof ServerPlayer sp) {
                String sel = BeyonderManager.get(sp).selected();
                // A null or empty selection, or an id the registry returns no ability for, falls
                // through to the held item, then to a blank thought.
                Ability a = sel == null || sel.isEmpty() ? null : AbilityRegistry.get(sel);
                thought = a != null
                        ? Component.translatable("message.lotm.thought.ability", a.displayName())
                        : !sp.getMainHandItem().isEmpty()
                        ? Component.translatable("message.lotm.thought.item", sp.getMainHandItem().getHoverName())
                        : Component.translatable("message.lotm.thought.blank");
            } else if (t instanceof Mob mob && mob.getTarget() != null) {
                // A mob with a current target thinks of that target before its health is
                // considered.
                thought = Component.translatable("message.lotm.thought.hunt", mob.getTarget().getDisplayName());
            } else if (t.getHealth() < t.getMaxHealth() * 0.35f) {
                // Below 35% of max health the entity is afraid; for example, under 7 of 20.
                thought = Component.translatable("message.lotm.thought.afraid");
            } else {
                thought = Component.translatable("message.lotm.thought.idle");
            }
            Looks.text(t, Component.literal("💭 ").append(thought), 100, 0xB3E5FC);
        }
    };

    /** Graze: each kill stores a soul on the caster, up to a small limit. Bosses are skipped. */
    private static final int MAX_GRAZED = 5;

    public static final AbilityHooks.TargetHook GRAZE = new AbilityHooks.TargetHook() {
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            // Only entities dead or dying when the hook runs count as kills; bosses are never
            // stored.
            if (t.isAlive() && !t.isDeadOrDying() || ControlPolicy.isBoss(t)) {
                return;
            }
            // Type 8 requests a list of string tags; a missing key yields a new empty list, which
            // is why the list is put back below.
            ListTag souls = c.caster.getPersistentData().getList(GRAZED, 8);
            if (souls.size() >= MAX_GRAZED) {   // drop the oldest soul first
                souls.remove(0);
            }
            // Players are stored as player: plus their UUID so RELEASE can find their fallen
            // record; other entities are stored as their registry id, such as minecraft:zombie.
            souls.add(StringTag.valueOf(t instanceof Player
                    ? "player:" + t.getUUID()
                    : BuiltInRegistries.ENTITY_TYPE.getKey(t.getType()).toString()));
            c.caster.getPersistentData().put(GRAZED, souls);
            if (c.caster instanceof Player player) {
                player.displayClientMessage(Component.translatable("message.lotm.grazed",
                        t.getDisplayName(), souls.size()).withStyle(ChatFormatting.DARK_RED), true);
            }
        }
    };

    /**
     * Both callbacks use the head of the list, the oldest soul. adjust only reads it and onSpawn
     * removes it, so both refer to the same soul when adjust runs before the spawn.
     */
    public static final AbilityHooks.SummonHook RELEASE = new AbilityHooks.SummonHook() {
        @Override
        public AbilityHooks.SummonParams adjust(AbilityContext c, AbilityHooks.SummonParams base) {
            // The oldest grazed soul's entity type becomes the summon.
            ListTag souls = c.caster.getPersistentData().getList(GRAZED, 8);
            if (souls.isEmpty() || souls.getString(0).startsWith("player:")) {
                return base;   // nothing held, or a player soul (handled in onSpawn)
            }
            // An unparsable id, or one missing from the entity registry, leaves base unchanged.
            ResourceLocation id =
                    ResourceLocation.tryParse(souls.getString(0));
            return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                    ? base.withEntity(id) : base;
        }

        @Override
        public void onSpawn(AbilityContext c, LivingEntity e) {
            ListTag souls = c.caster.getPersistentData().getList(GRAZED, 8);
            if (souls.isEmpty()) {
                return;
            }
            String soul = souls.getString(0);
            // The soul is consumed on every spawn, whether or not a fallen record is found for it.
            souls.remove(0);
            c.caster.getPersistentData().put(GRAZED, souls);
            // A grazed player's soul is raised from that player's fallen record.
            if (soul.startsWith("player:")) {
                FallenLog.Record r = FallenLog.get(
                        c.level.getServer()).find(UUID.fromString(soul.substring(7)));
                if (r != null) {
                    SummonHooks.raise(c, e, r);
                }
            }
        }
    };

    /** Marks the summon as bound by strings. */
    public static final AbilityHooks.SummonHook STRINGS_HOOK = new AbilityHooks.SummonHook() {
        @Override
        public void onSpawn(AbilityContext c, LivingEntity e) {
            e.getPersistentData().putBoolean(STRINGS, true);
        }
    };

    /** Spawns a door at the summon, facing the caster. */
    public static final AbilityHooks.SummonHook SUMMON_DOOR = new AbilityHooks.SummonHook() {
        @Override
        public void onSpawn(AbilityContext c, LivingEntity e) {
            Vec3 d = c.caster.position().subtract(e.position());
            // Minecraft yaw 0 faces +Z, and atan2(-dx, dz) turns the door toward the caster. For
            // example, a caster 5 blocks toward +X gives -90 degrees, which faces +X.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            Doors.spawn(c.level, e.position(), yaw, 40, SpiritDoor.STYLE_BLOOD, c.color());
        }
    };
}

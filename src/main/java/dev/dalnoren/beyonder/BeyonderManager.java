package dev.dalnoren.beyonder;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.effect.PassiveEffect;
import dev.dalnoren.ability.hook.RuleVolumes;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.entity.boss.BossMechanicEvents;
import dev.dalnoren.mysticism.AdvancementRite;
import dev.dalnoren.network.ModNetwork;
import dev.dalnoren.network.SyncBeyonderPayload;
import dev.dalnoren.registry.ModAttachments;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.unique.UniqueEffects;
import dev.dalnoren.vfx.Vfx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class BeyonderManager {
    private BeyonderManager() {}

    public static BeyonderData get(Player player) {
        return player.getData(ModAttachments.BEYONDER);
    }

    // --- ticking ----------------------------------------------------------

    public static final String NO_RISK = "cheat_no_risk";

    /**
     * Cheat mode without advancement risk. Stored as a permanent status on the
     * player's data.
     */
    public static boolean noRisk(Player player) {
        return get(player).hasStatus(NO_RISK, player.level().getGameTime());
    }

    public static void setNoRisk(ServerPlayer sp, boolean on) {
        BeyonderData d = get(sp);
        // An end time of Long.MAX_VALUE keeps the status from expiring through pruneExpired.
        if (on) d.setStatus(NO_RISK, Long.MAX_VALUE, 1.0F);
        else d.removeStatus(NO_RISK);
    }
    /** Set while an advancement backed by a ritual runs through becomeSequence. */
    private static boolean ceremonyRitual;

    public static final String SAVED_HEALTH = "lotm_health";

    public static void tick(ServerPlayer sp) {
        BeyonderData d = get(sp);
        long now = sp.level().getGameTime();

        // Non-Beyonders only have expired statuses pruned; all other upkeep runs for Beyonders
        // only.
        if (d.isBeyonder() && now % 20 == 0) secondTick(sp, d, now);
        if (!d.isBeyonder() && now % 20 == 0) d.pruneExpired(now);

        // Dirty data is synced at most every other tick.
        if (d.isDirty() && now % 2 == 0) sync(sp);
    }

    /** Once per second for Beyonders. */
    private static void secondTick(ServerPlayer sp, BeyonderData d, long now) {
        ServerLevel level = sp.serverLevel();

        // A timed disguise is cleared when its status runs out.
        if (!d.disguise().isEmpty() && d.statusEnd("disguise") > 0
                && d.statusEnd("disguise") <= now + 1) {
            // Cleared one tick early, before pruneExpired can drop the status and its end time.
            dev.dalnoren.ability.effect.DisguiseEffect.clear(sp);
        }
        d.pruneExpired(now);

        // Active toggles drain their cost every second; one that can't be paid, or
        // is silenced, switches off.
        float upkeep = 0;
        // A copy is iterated because setToggle and setToggled change the toggle set during the
        // loop.
        for (String id : java.util.Set.copyOf(d.toggles())) {
            Ability a = AbilityRegistry.get(id, d);
            // A higher sequence number is weaker; an ability whose sequence is below the one held
            // in its pathway is not available.
            if (a == null || a.sequence() < d.sequenceIn(a.pathway())) {
                // Cleared directly without toggleOff, since an unknown ability has no effect to
                // call.
                d.setToggled(id, false); // unknown or no longer available
                continue;
            }
            if (d.spirituality() < a.cost() || Statuses.has(sp, "silence")) {
                setToggle(sp, d, a, false);
                sp.displayClientMessage(Component.translatable("message.lotm.toggle_exhausted", a.displayName())
                        .withStyle(ChatFormatting.GRAY), true);
                continue;
            }
            d.setSpirituality(d.spirituality() - a.cost());
            upkeep += a.cost();
            try {
                AbilityContext tickCtx = context(sp, d, a, null);
                a.effectFor(tickCtx.variant).toggleTick(tickCtx);
                // Upkeep particles show that the toggle is active.
                Vfx.aura(tickCtx);
            } catch (Exception ex) {
                LotmMod.LOGGER.error("Toggle tick failed for {}", id, ex);
            }
        }
        // Spirituality regenerates only when no toggle drew upkeep; sleeping triples it.
        if (upkeep == 0) {
            // Cogitation below adds its own regeneration even when upkeep was drawn.
            float regen = BeyonderStats.spiritualityRegen(d.sequence()) * (sp.isSleeping() ? 3f : 1f);
            d.setSpirituality(Math.min(d.maxSpirituality(), d.spirituality() + regen));
        }

        // Cogitation: sneaking and standing still on the ground.
        applyCogitation(sp, d);

        // Anchor pressure (see BeyonderData.anchorCount).
        applyAnchorPressure(sp, d);

        // A curse deals mental damage every second.
        if (Statuses.has(sp, "curse")) {
            // Without the reset the hurt cooldown from other damage could swallow this tick's
            // curse damage.
            sp.invulnerableTime = 0; // bypasses the hurt cooldown
            // A curse value below 0.5 still deals 0.5.
            sp.hurt(ModDamageTypes.mental(level, null), Math.max(0.5F, Statuses.value(sp, "curse")));
        }

        madnessSymptoms(sp, d, now);

        // Loss of control decays slowly, faster while spirituality is above 60%.
        float loc = d.lossOfControl();
        if (loc > 0) {
            // Decay is 0.04 per second, or 0.10 while spirituality is above 60% of the maximum.
            float decay = 0.04F + (d.spirituality() > d.maxSpirituality() * 0.6F ? 0.06F : 0);
            d.setLossOfControl(loc - decay);
        }
        transcendence(sp, d);

        // Passive mob effects are re-applied in case they were removed.
        if (now % 100 == 0) refreshPassiveEffects(sp, d);
    }

    /**
     * Depending on the sequence, the body no longer needs food or air and
     * regenerates health. Current health is saved for restoreSavedHealth.
     */
    public static void transcendence(ServerPlayer sp, BeyonderData d) {
        int seq = d.sequence();
        if (BeyonderStats.needsNoFood(seq)) {
            sp.getFoodData().setFoodLevel(20);
            sp.getFoodData().setSaturation(20.0F);
            sp.getFoodData().setExhaustion(0.0F);
            sp.removeEffect(MobEffects.HUNGER);
        }
        if (BeyonderStats.needsNoAir(seq)) {
            sp.setAirSupply(sp.getMaxAirSupply());
        }
        float regen = BeyonderStats.regenFraction(seq);
        if (regen > 0 && sp.isAlive() && sp.getHealth() < sp.getMaxHealth()) {
            // At least 1 health per second; with 40 maximum health and a fraction of 0.02 that
            // gives 1 rather than 0.8.
            sp.heal(Math.max(1F, sp.getMaxHealth() * regen));
        }
        // Refreshed once per second, so the saved value can lag the current health by up to 20
        // ticks.
        sp.getPersistentData().putFloat(SAVED_HEALTH, sp.getHealth());
    }

    /**
     * Cogitation: sneaking and standing still on the ground, not using an item
     * and not riding, restores spirituality and lowers loss of control. The
     * notice is shown every 100 ticks.
     */
    public static void applyCogitation(ServerPlayer sp, BeyonderData d) {
        if (!sp.isShiftKeyDown() || !sp.onGround() || sp.isUsingItem() || sp.isPassenger()) return;
        net.minecraft.world.phys.Vec3 motion = sp.getDeltaMovement();
        // Only horizontal motion counts; squared speed above 1e-4 means more than 0.01 blocks per
        // tick.
        if (motion.x * motion.x + motion.z * motion.z > 1.0E-4) return;

        d.setSpirituality(Math.min(d.maxSpirituality(),
                d.spirituality() + BeyonderStats.spiritualityRegen(d.sequence())));
        d.setLossOfControl(d.lossOfControl() - 0.4F);
        // Called only on ticks divisible by 20, so this notice appears on every fifth call.
        if (sp.level().getGameTime() % 100 == 0) {
            sp.displayClientMessage(Component.translatable("message.lotm.cogitating"), true);
        }
    }

    /**
     * Anchor pressure: while the player has fewer anchors than the sequence
     * requires, loss of control rises with each missing anchor. Skipped in
     * no-risk mode.
     */
    public static void applyAnchorPressure(ServerPlayer sp, BeyonderData d) {
        if (noRisk(sp)) return;
        int need = AdvancementRite.anchorsRequired(d.sequence());
        if (need <= 0 || d.anchorCount() >= need) return;
        // Two missing anchors add 0.12 per second, before multipliers.
        addLossOfControl(sp, 0.06F * (need - d.anchorCount()), "anchor");
        // Called on ticks divisible by 20, so the notice appears on every tenth call.
        if (sp.level().getGameTime() % 200 == 0) {
            sp.displayClientMessage(Component.translatable("message.lotm.anchor_fray",
                    d.anchorCount(), need), true);
        }
    }

    /** Raises health to the saved value if that is higher than the current health. */
    public static void restoreSavedHealth(ServerPlayer sp) {
        float saved = sp.getPersistentData().getFloat(SAVED_HEALTH);
        // A missing saved value reads as 0, which never exceeds current health, so nothing is
        // restored.
        if (sp.isAlive() && sp.getHealth() > 0 && saved > sp.getHealth()) {
            sp.setHealth(Math.min(saved, sp.getMaxHealth()));
        }
    }

    /**
     * Re-maps the 40 hotbar slots against the castable set: clears abilities that
     * are no longer castable, moves abilities out of unusable slots, and fills free
     * slots with the abilities of the rank just reached (or all castable ones when
     * the bar is empty). A negative rank only fills an empty bar.
     */
    public static void refreshHotbar(BeyonderData d, int newRank) {
        List<Ability> castable = d.isBeyonder() ? AbilityRegistry.castable(d) : List.of();
        java.util.Set<String> ids = new java.util.HashSet<>();
        castable.forEach(a -> ids.add(a.id()));

        boolean empty = true;
        for (int i = 0; i < BeyonderData.HOTBAR_SIZE; i++) {
            String id = d.hotbarSlot(i);
            // Whether the bar was empty is decided before unusable slots are moved, from castable
            // abilities only.
            if (!id.isEmpty() && !ids.contains(id)) d.setHotbarSlot(i, "");
            else if (!id.isEmpty()) empty = false;
        }
        // Abilities in unusable slots move to the first free slot.
        for (int i = 0; i < BeyonderData.HOTBAR_SIZE; i++) {
            String id = d.hotbarSlot(i);
            if (!id.isEmpty() && !AbilityBar.usable(i)) {
                d.setHotbarSlot(i, "");
                int free = d.firstFreeSlot(0);
                if (free >= 0) d.setHotbarSlot(free, id);
            }
        }
        // With abilities already placed, a negative rank stops after the clean-up without filling
        // anything.
        if (!empty && newRank < 0) return;

        // Auto-fill, skipping anything already placed
        boolean wasEmpty = empty;
        java.util.List<Ability> candidates = castable.stream()
                .filter(a -> wasEmpty || (a.sequence() == newRank && a.pathway().equals(d.pathwayId())))
                .sorted(java.util.Comparator.comparingInt(Ability::sequence)).toList();
        for (Ability a : candidates) {
            if (d.hotbarIndexOf(a.id()) >= 0) continue;
            int slot = d.firstFreeSlot(0);
            // A full bar stops filling; remaining candidates are not placed.
            if (slot < 0) return;
            d.setHotbarSlot(slot, a.id());
        }
    }

    /** Casts the ability in a hotbar slot; unusable slots count as empty. */
    public static void castSlot(ServerPlayer sp, int slot) {
        BeyonderData d = get(sp);
        String id = AbilityBar.usable(slot) ? d.hotbarSlot(slot) : "";
        if (!d.isBeyonder()) sp.displayClientMessage(Component.translatable("message.lotm.not_beyonder")
                .withStyle(ChatFormatting.GRAY), true);
        else if (id.isEmpty()) sp.displayClientMessage(Component.translatable("message.lotm.empty_slot",
                AbilityBar.index(Math.max(0, slot)) + 1).withStyle(ChatFormatting.GRAY), true);
        else tryCast(sp, id);
    }

    /** Place an ability (or "" to clear) into a hotbar slot. */
    public static void assignSlot(ServerPlayer sp, int slot, String abilityId) {
        BeyonderData d = get(sp);
        if (!AbilityBar.usable(slot)) return;
        if (!abilityId.isEmpty()) {
            Ability a = AbilityRegistry.get(abilityId);
            // Only castable abilities can be placed; an empty id always clears the slot.
            if (a == null || !castable(sp).contains(a)) return;
        }
        d.setHotbarSlot(slot, abilityId);
    }

    /**
     * Symptoms that grow with loss of control; at 100 the player loses control.
     */
    private static void madnessSymptoms(ServerPlayer sp, BeyonderData d, long now) {
        float loc = d.lossOfControl();
        if (loc >= 100) {
            loseControl(sp, "madness");
            return;
        }
        net.minecraft.util.RandomSource rnd = sp.getRandom();
        // Whispers are heard only by this player
        if (loc >= 45 && rnd.nextInt(30) == 0) {
            sp.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                    Holder.direct(SoundEvents.AMBIENT_CAVE.value()), SoundSource.AMBIENT,
                    sp.getX(), sp.getY(), sp.getZ(), 0.8F, 0.6F, rnd.nextLong()));
            // The key suffix is a whisper index from 0 to 5.
            sp.displayClientMessage(Component.translatable("message.lotm.whispers." + rnd.nextInt(6))
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
        if (loc >= 70 && rnd.nextInt(20) == 0) {
            sp.addEffect(new MobEffectInstance(rnd.nextBoolean() ? MobEffects.CONFUSION : MobEffects.DARKNESS, 120, 0, false, false));
        }
        if (loc >= 90 && rnd.nextInt(6) == 0) {
            sp.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0, false, false));
            sp.addEffect(new MobEffectInstance(MobEffects.HUNGER, 100, 1, false, false));
        }
    }

    // --- ability usage ----------------------------------------------------

    public static AbilityContext context(ServerPlayer sp, BeyonderData d, Ability a, net.minecraft.world.entity.LivingEntity target) {
        // The ability takes the form of the player's sequence in its pathway; power
        // uses the lower of that and the main sequence.
        int seq = Math.min(d.sequence(), d.sequenceIn(a.pathway()));
        a = a.at(d.sequenceIn(a.pathway()));
        return new AbilityContext(sp.serverLevel(), sp, a, seq,
                BeyonderStats.power(a.sequence(), seq) * dev.dalnoren.gear.Gear.abilityPower(sp), target,
                d.variant(a.id()));
    }

    /** Cycle a variant ability's selection to the next rank-unlocked option (wraps). */
    public static void cycleVariant(ServerPlayer sp, String abilityId) {
        BeyonderData d = get(sp);
        Ability a = AbilityRegistry.get(abilityId, d);
        int next = 0;
        if (a != null) {
            List<String> ids = a.variants(d.sequenceIn(a.pathway()));
            // A variant not in the list gives index -1, so the cycle restarts at 0; max(1, size)
            // guards against an empty list.
            next = (ids.indexOf(a.resolveVariant(d.variant(a.id()), d.sequenceIn(a.pathway())))
                    + 1) % Math.max(1, ids.size());
        }
        setVariant(sp, abilityId, next);
    }

    /** Explicitly choose a variant by index; validates the ability and index. */
    public static boolean setVariant(ServerPlayer sp, String abilityId, int index) {
        BeyonderData d = get(sp);
        Ability a = AbilityRegistry.get(abilityId, d);
        if (a == null || !a.hasVariants() || !castable(sp).contains(a)) {
            // An unknown ability fails silently; a known one without usable variants shows a
            // message.
            if (a != null) sp.displayClientMessage(Component.translatable("message.lotm.no_variants", a.displayName())
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        List<String> ids = a.variants(d.sequenceIn(a.pathway()));
        if (index < 0 || index >= ids.size()) return false;
        String next = ids.get(index);
        d.setVariant(a.id(), next);
        sp.displayClientMessage(Component.translatable("message.lotm.variant_set", a.displayName(), a.variantName(next))
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4F, 1.4F);
        return true;
    }

    public static void tryCast(ServerPlayer sp, String abilityId) {
        BeyonderData d = get(sp);
        Ability a = AbilityRegistry.get(abilityId, d);
        // Gated on the player's sequence in the ability's own pathway.
        if (a == null || !d.isBeyonder() || a.sequence() < d.sequenceIn(a.pathway()) || !a.isCastable()) return;
        if (sp.isSpectator()) return;
        long now = sp.level().getGameTime();

        // Switching a toggle off comes before the rule volume, silence and door checks, so an
        // active toggle can always be turned off.
        if (a.isToggle() && d.isToggled(a.id())) {
            setToggle(sp, d, a, false);
            return;
        }
        if (RuleVolumes.blocksCast(sp, a)) return;
        if (Statuses.has(sp, "silence")) {
            sp.displayClientMessage(Component.translatable("message.lotm.silenced")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        // Door powers may stop the cast before it happens.
        if (dev.dalnoren.ability.DoorPowers.preCast(sp, a)) return;

        // The chosen variant's params scale cost and cooldown.
        String chosen = a.resolveVariant(d.variant(a.id()), d.sequenceIn(a.pathway()));
        Params vp = chosen == null ? Params.EMPTY : a.params().sub("variants").sub(chosen);
        // Cooldowns never drop below 10 ticks for toggles and 4 ticks for other abilities,
        // whatever the multipliers.
        int baseCd = Math.max(a.isToggle() ? 10 : 4,
                Math.round(a.cooldownTicks() * vp.f("cooldown_mult", 1.0F) * LotmConfig.cooldownMultiplier()));
        int charges = Math.max(1, a.params().i("charges", 1));
        // With charges, the cooldown end may run up to (charges - 1) base cooldowns ahead
        if (d.cooldownEnd(a.id()) - (long) baseCd * (charges - 1) > now) {
            float secs = (d.cooldownEnd(a.id()) - (long) baseCd * (charges - 1) - now) / 20f;
            sp.displayClientMessage(Component.translatable("message.lotm.cooldown", a.displayName(),
                    String.format("%.1f", secs)).withStyle(ChatFormatting.GRAY), true);
            return;
        }

        float cost = dev.dalnoren.ability.FarDoor.baseCost(sp, a)
                * vp.f("cost_mult", 1.0F) * dev.dalnoren.ability.DoorPowers.costMultiplier(sp, a, chosen)
                * LotmConfig.spiritualityCostMultiplier()
                * dev.dalnoren.gear.Gear.abilityCost(sp);
        // Creative players skip both the spirituality check and the deduction below.
        if (!sp.isCreative() && d.spirituality() < cost) {
            sp.displayClientMessage(Component.translatable("message.lotm.no_spirituality")
                    .withStyle(ChatFormatting.AQUA), true);
            sp.level().playSound(null, sp.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.4F, 1.6F);
            return;
        }
        // Authorities also cost origin dust outside creative.
        boolean authority = AbilityRegistry.isAuthority(a);
        if (authority && !sp.getAbilities().instabuild && !sp.getInventory().contains(
                new net.minecraft.world.item.ItemStack(dev.dalnoren.gear.ModGear.ORIGIN_DUST.get()))) {
            sp.displayClientMessage(Component.translatable("message.lotm.authority_needs_dust")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return;
        }

        AbilityContext ctx = context(sp, d, a, null);
        // The context is published for the duration of the cast and removed in finally, so a
        // throwing effect does not leave it set for later code on this thread.
        Vfx.CURRENT.set(ctx);
        boolean ok;
        try {
            ok = a.isToggle() ? a.effectFor(ctx.variant).toggleOn(ctx) : a.effectFor(ctx.variant).cast(ctx);
        } catch (Exception ex) {
            LotmMod.LOGGER.error("Ability {} failed", a.id(), ex);
            ok = false;
        } finally {
            Vfx.CURRENT.remove();
        }
        // A failed or throwing cast consumes no spirituality, no origin dust and starts no
        // cooldown.
        if (!ok) return;
        // The dust is only checked before the cast and taken after it succeeds; if none is found
        // now, nothing is taken.
        if (authority && !sp.getAbilities().instabuild) {
            int slot = sp.getInventory().findSlotMatchingItem(new net.minecraft.world.item.ItemStack(
                    dev.dalnoren.gear.ModGear.ORIGIN_DUST.get()));
            if (slot >= 0) sp.getInventory().getItem(slot).shrink(1);
        }
        BossMechanicEvents.onAbility(sp);
        Vfx.cast(ctx);
        dev.dalnoren.entity.creature.LastCast.record(sp, a.id());
        if (ctx.variant != null) sp.displayClientMessage(Component.translatable("message.lotm.cast_variant",
                a.displayName(), a.variantName(ctx.variant)).withStyle(ChatFormatting.LIGHT_PURPLE), true);

        if (!sp.isCreative()) {
            d.setSpirituality(d.spirituality() - cost);
            // Exhaustion backlash: casting with little spirituality left costs the mind.
            if (d.spirituality() < d.maxSpirituality() * 0.1F) {
                // Checked after the cost is paid. The backlash is 1.5 at sequence 9 and 3.3 at
                // sequence 0, before multipliers.
                addLossOfControl(sp, 1.5F + (9 - d.sequence()) * 0.2F, "exhaustion");
            }
        }
        if (a.isToggle()) d.setToggled(a.id(), true);
        int cd = baseCd;
        // time_worm lengthens only the cooldown added by this cast; the charge window check above
        // still uses the unscaled baseCd.
        if (Statuses.has(sp, "time_worm")) cd = Math.round(cd * 1.5F);
        // Cooldowns stack onto any remaining one, which is what allows charges
        d.setCooldown(a.id(), Math.max(now, d.cooldownEnd(a.id())) + cd);
        dev.dalnoren.ability.CastLog.record(sp, a);
        actOnCast(sp, d, a);
    }

    public static void setToggle(ServerPlayer sp, BeyonderData d, Ability a, boolean on) {
        if (!on && d.isToggled(a.id())) {
            d.setToggled(a.id(), false);
            try {
                AbilityContext offCtx = context(sp, d, a, null);
                a.effectFor(offCtx.variant).toggleOff(offCtx);
            } catch (Exception ex) {
                LotmMod.LOGGER.error("Toggle off failed for {}", a.id(), ex);
            }
        }
    }

    public static void disableAllToggles(ServerPlayer sp) {
        BeyonderData d = get(sp);
        for (String id : java.util.Set.copyOf(d.toggles())) {
            Ability a = AbilityRegistry.get(id);
            if (a != null) setToggle(sp, d, a, false);
            else d.setToggled(id, false);
        }
        // Flight granted by toggles ends with them.
        dev.dalnoren.ability.FlightManager.clearGrants(sp);
    }

    /** Lock every castable ability for the duration. Holding the Scepter of Order prevents it. */
    public static void lockAllAbilities(ServerPlayer sp, int ticks) {
        BeyonderData d = get(sp);
        if (!d.isBeyonder() || dev.dalnoren.unique.UniqueEffects.holds(sp, "scepter_of_order")) return;
        long until = sp.level().getGameTime() + ticks;
        for (Ability a : AbilityRegistry.castable(d)) {
            // Only lengthens cooldowns; a cooldown already ending after the lock is kept.
            if (d.cooldownEnd(a.id()) < until) d.setCooldown(a.id(), until);
        }
        disableAllToggles(sp);
        sp.displayClientMessage(Component.translatable("message.lotm.abilities_locked")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    public static float drainSpirituality(ServerPlayer sp, float amount) {
        BeyonderData d = get(sp);
        float taken = Math.min(d.spirituality(), amount);
        d.setSpirituality(d.spirituality() - taken);
        return taken;
    }

    public static void restoreSpirituality(ServerPlayer sp, float amount) {
        BeyonderData d = get(sp);
        if (d.isBeyonder()) d.setSpirituality(Math.min(d.maxSpirituality(), d.spirituality() + amount));
    }

    // --- digestion and loss of control -----------------------------------

    /** Digestion gain per act at the player's own sequence, at scale 1.0. */
    private static float actingGain(int sequence) {
        // Lower sequences digest more slowly
        return 0.012f / (1f + (9 - sequence) * 0.35f) * LotmConfig.digestionMultiplier();
    }

    /** Casting an ability of the player's current sequence counts as a small act. */
    private static void actOnCast(ServerPlayer sp, BeyonderData d, Ability a) {
        // Only abilities of exactly the current sequence count; each ability counts at most once
        // per 60 ticks.
        if (a.sequence() != d.sequence()) return;
        if (!acting(sp, "cast:" + a.id(), 60)) return;
        addDigestion(sp, actingGain(d.sequence()) * 0.35F);
    }

    /**
     * An ability landing on another entity digests the potion: fully for abilities
     * of the current sequence, less for older ones, and more against players and
     * rogue Beyonders.
     */
    public static void onAbilityConnected(ServerPlayer sp, Ability a, LivingEntity target) {
        BeyonderData d = get(sp);
        if (!d.isBeyonder() || target == sp) return;
        // Full gain for abilities of the current sequence, half for the sequence just below it,
        // 0.2 for anything else; players and rogue Beyonders add a further 1.5x.
        float mult = a.sequence() == d.sequence() ? 1.0F
                : a.sequence() == d.sequence() + 1 ? 0.5F : 0.2F;
        if (target instanceof Player || target instanceof RogueBeyonderEntity) mult *= 1.5F;
        if (acting(sp, "hit:" + a.id(), 40)) addDigestion(sp, actingGain(d.sequence()) * mult);
    }

    /**
     * Report an act for digestion. The cooldown is kept per key.
     */
    public static void act(ServerPlayer sp, String key, float strength, int cooldownTicks) {
        BeyonderData d = get(sp);
        if (!d.isBeyonder() || !acting(sp, key, cooldownTicks)) return;
        // At scale 1.0 and multiplier 1.0 an act gives 0.012 at sequence 9 and 0.012 / 2.4 = 0.005
        // at sequence 5.
        addDigestion(sp, actingGain(d.sequence()) * strength);
        d.addAct();
    }

    private static boolean acting(ServerPlayer sp, String key, int cooldownTicks) {
        long now = sp.level().getGameTime();
        Map<String, Long> map =
                ACTING_COOLDOWNS.computeIfAbsent(sp.getUUID(), k -> new HashMap<>());
        Long last = map.get(key);
        // The first act for a key always counts; repeats within cooldownTicks of the last counted
        // one are ignored.
        if (last != null && now - last < cooldownTicks) return false;
        map.put(key, now);
        return true;
    }

    public static void addDigestion(ServerPlayer sp, float amount) {
        BeyonderData d = get(sp);
        // Once digestion reaches 1.0 further gains are ignored, so the fully digested notice plays
        // once per sequence.
        if (!d.isBeyonder() || d.digestion() >= 1.0F) return;
        float before = d.digestion();
        d.setDigestion(before + amount);
        if (d.digestion() >= 1.0F) {
            Sequence s = d.getSequence();
            sp.sendSystemMessage(Component.translatable("message.lotm.fully_digested",
                    s == null ? "" : s.name()).withStyle(ChatFormatting.GOLD));
            sp.level().playSound(null, sp.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 0.7F);
            Fx.burst(sp.serverLevel(), ParticleTypes.TOTEM_OF_UNDYING, sp.position().add(0, 1, 0), 40, 0.5, 0.3);
        } else if ((int) (before * 10) != (int) (d.digestion() * 10)) {
            sp.displayClientMessage(Component.translatable("message.lotm.digestion_progress",
                    Math.round(d.digestion() * 100)).withStyle(ChatFormatting.DARK_AQUA), true);
        }
    }

    public static void addLossOfControl(ServerPlayer sp, float amount, String cause) {
        BeyonderData d = get(sp);
        if (!d.isBeyonder()) return;
        // Only increases are scaled; decreases pass straight through. With full mental immunity
        // and ward_mental an increase shrinks to 0.4 * 0.4 = 0.16 of its size, before the gear
        // factor.
        if (amount > 0) {
            amount *= LotmConfig.lossOfControlMultiplier();
            if (Statuses.has(sp, "ward_mental")) amount *= 0.4F;
            amount *= 1F - immunity(sp, d, "mental") * 0.6F;
            amount *= dev.dalnoren.gear.Gear.lossOfControlFactor(sp);
        }
        d.setLossOfControl(d.lossOfControl() + amount);
        // Any caller, including passive drains, can trigger loss of control from here.
        if (d.lossOfControl() >= 100) loseControl(sp, cause);
    }

    // --- potions -----------------------------------------------------------

    /** Result of drinking a potion. */
    public enum DrinkResult { BECAME_BEYONDER, ADVANCED, SWITCHED, LOST_CONTROL, REJECTED }

    /**
     * Drink a potion of the pathway at {@code rank}.
     */
    public static DrinkResult drinkPotion(ServerPlayer sp, String pathwayId, int rank) {
        Pathway target = PathwayRegistry.get(pathwayId);
        if (target == null) return DrinkResult.REJECTED;
        BeyonderData d = get(sp);
        net.minecraft.util.RandomSource rnd = sp.getRandom();

        // Sequence 0 requires the pathway's uniqueness, unless the player already
        // holds that pathway at sequence 0.
        if (rank == 0 && !d.hasUniqueness(target.id()) && !noRisk(sp) && !(d.isBeyonder()
                && d.hasPathway(target.id()) && d.sequence() == 0)) {
            sp.sendSystemMessage(Component.translatable("message.lotm.needs_uniqueness",
                    Component.literal(target.displayName()).withColor(target.color()))
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return DrinkResult.REJECTED;
        }

        // At sequence 0, another pathway's sequence 0 potion is absorbed: allowed in
        // the same group, for a Great Old One, or in no-risk mode.
        if (d.isBeyonder() && d.sequence() == 0 && rank == 0 && !d.hasPathway(target.id())) {
            boolean sameGroup = target.groupId().equals(d.getPathway().groupId());
            if (sameGroup || !d.greatOldOne().isEmpty() || noRisk(sp)) {
                // Absorbing needs a catalyst outside no-risk mode
                if (!noRisk(sp) && !dev.dalnoren.gear.RiteMaterials.takeCatalyst(sp)) {
                    sp.sendSystemMessage(Component.translatable("message.lotm.absorb_needs_catalyst")
                            .withStyle(ChatFormatting.DARK_PURPLE));
                    return DrinkResult.REJECTED;
                }
                // Absorption strain is added only outside no-risk mode.
                absorbPathway(sp, target, !noRisk(sp));
                return DrinkResult.ADVANCED;
            }
        }

        // This runs before the non-Beyonder check, so in no-risk mode a non-Beyonder may start at
        // any sequence.
        if (noRisk(sp)) { // any lower sequence is taken without risk
            if (d.isBeyonder() && rank >= d.sequence()) {
                sp.displayClientMessage(Component.translatable("message.lotm.potion_useless")
                        .withStyle(ChatFormatting.GRAY), true);
                return DrinkResult.REJECTED;
            }
            boolean wasBeyonder = d.isBeyonder();
            boolean same = wasBeyonder && target.id().equals(d.pathwayId());
            becomeSequence(sp, target, rank, true);
            return !wasBeyonder ? DrinkResult.BECAME_BEYONDER
                    : same ? DrinkResult.ADVANCED : DrinkResult.SWITCHED;
        }

        if (!d.isBeyonder()) {
            // Sequence 9 is the only potion a non-Beyonder can survive.
            if (rank == 9) {
                becomeSequence(sp, target, 9, true);
                return DrinkResult.BECAME_BEYONDER;
            }
            // Anything stronger than sequence 9 overwhelms a non-Beyonder
            sp.sendSystemMessage(Component.translatable("message.lotm.potion_too_strong")
                    .withStyle(ChatFormatting.DARK_RED));
            loseControl(sp, "potion");
            return DrinkResult.LOST_CONTROL;
        }

        int current = d.sequence();
        // A potion of the same or a higher sequence number does nothing.
        if (rank >= current) {
            sp.displayClientMessage(Component.translatable("message.lotm.potion_useless")
                    .withStyle(ChatFormatting.GRAY), true);
            return DrinkResult.REJECTED;
        }

        boolean samePathway = target.id().equals(d.pathwayId());
        // Switching to a neighbouring pathway is allowed by config from a set sequence on.
        boolean neighbour = d.getPathway().isNeighbour(target)
                && LotmConfig.allowPathwaySwitch() && rank <= LotmConfig.pathwaySwitchSequence();

        // Skipping a sequence usually ends in loss of control
        if (rank < current - 1) {
            sp.sendSystemMessage(Component.translatable("message.lotm.skipped_sequence")
                    .withStyle(ChatFormatting.DARK_RED));
            // The slate steadies a skip of a single sequence
            boolean slate = rank == current - 2 && UniqueEffects.slateSteadies(sp);
            // The slate helps only a jump of exactly two sequences; any other skip survives with a
            // 10% chance.
            if (slate) {
                sp.sendSystemMessage(Component.translatable("message.lotm.slate_skip")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else if (rnd.nextFloat() < 0.9F) {
                loseControl(sp, "potion");
                return DrinkResult.LOST_CONTROL;
            }
        } else if (!samePathway && !neighbour) {
            sp.sendSystemMessage(Component.translatable("message.lotm.incompatible_pathway")
                    .withStyle(ChatFormatting.DARK_RED));
            loseControl(sp, "potion");
            return DrinkResult.LOST_CONTROL;
        }

        // A regular advancement goes through the rite checks, and a defined ritual
        // lowers the risk
        boolean ritualHeld = false;
        // Rite checks and the ritual bonus apply only to a one-step advancement.
        if (rank == current - 1) {
            if (dev.dalnoren.mysticism.AdvancementRite.reject(sp, target.id(), rank))
                return DrinkResult.REJECTED;
            Sequence advancing = target.sequence(rank);
            ritualHeld = advancing != null && !advancing.ritual().isEmpty();
        }

        float risk = BeyonderStats.advancementRisk(rank, d.digestion())
                * LotmConfig.advancementRiskMultiplier();
        // A held ritual halves the risk before the rite material factor applies.
        if (ritualHeld) { risk *= 0.5F; risk *= dev.dalnoren.gear.RiteMaterials.riskFactor(sp); }
        // The slate removes the advancement risk
        if (dev.dalnoren.unique.UniqueEffects.slateSteadies(sp)) risk = 0F;
        if (rnd.nextFloat() < risk) {
            sp.sendSystemMessage(Component.translatable("message.lotm.advancement_failed")
                    .withStyle(ChatFormatting.DARK_RED));
            loseControl(sp, "potion");
            return DrinkResult.LOST_CONTROL;
        }

        // Strain grows with undigested potion and is higher for demigod sequences
        float strain = (1f - d.digestion()) * 60f + (rank <= 4 ? 25f : 8f);
        if (ritualHeld) sp.sendSystemMessage(Component.translatable("message.lotm.ritual_holds")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (ritualHeld) dev.dalnoren.gear.RiteMaterials.consumeOffering(sp, rank,
                AdvancementRite.detect(target.sequence(rank).ritual(), rank));
        // becomeSequence reads this static flag for its ceremony visuals; the finally block clears
        // it even if the advancement throws, so a later forced sequence change never inherits it.
        ceremonyRitual = ritualHeld;
        try { becomeSequence(sp, target, rank, true); } finally { ceremonyRitual = false; }
        // Strain is added after the sequence change, so the immunity reduction in addLossOfControl
        // reads the passives of the new sequence. Example: digestion 0.5 at rank 5 gives (0.5 * 60
        // + 8) * 0.5 = 19 before multipliers; digestion 0 at rank 4 gives (60 + 25) * 0.5 = 42.5.
        addLossOfControl(sp, strain * 0.5F, "potion");
        return samePathway ? DrinkResult.ADVANCED : DrinkResult.SWITCHED;
    }

    /**
     * Add a further pathway held at sequence 0, optionally with loss-of-control
     * strain.
     */
    public static void absorbPathway(ServerPlayer sp, Pathway target, boolean strain) {
        BeyonderData d = get(sp);
        // Taken before the pathway is added so announceNewTitles sees only newly gained groups.
        List<String> before = d.heldGroups();
        boolean wasCreator = d.greatOldOne().equals("all");
        List<String> extras = new java.util.ArrayList<>(d.extraPathways());
        extras.add(target.id());
        d.setExtraPathways(extras);
        applyPassives(sp);
        ServerLevel level = sp.serverLevel();
        Fx.sphere(level, Fx.dust(target.color(), 2.5F), sp.position().add(0, 1, 0), 2.4, 200);
        level.playSound(null, sp.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.8F, 0.6F);
        sp.sendSystemMessage(Component.translatable("message.lotm.absorbed_pathway",
                Component.literal(target.displayName()).withColor(target.color())).withStyle(ChatFormatting.GOLD));
        announceNewTitles(sp, before, wasCreator);
        if (strain) addLossOfControl(sp, 35f, "potion");
        sync(sp);
    }

    /**
     * Announce the Great Old One titles gained since {@code before} and place their
     * authorities on free hotbar slots.
     */
    public static void announceNewTitles(ServerPlayer sp, List<String> before, boolean wasCreator) {
        BeyonderData d = get(sp);
        for (String group : d.heldGroups()) {
            if (before.contains(group)) continue;
            announceGreatOldOne(sp, group);
            for (Ability a : AbilityRegistry.authorities(group))
                if (d.hotbarIndexOf(a.id()) < 0) {
                    int free = d.firstFreeSlot(0);
                    // Authorities are placed only on free slots, so a full bar gets none.
                    if (free >= 0) d.setHotbarSlot(free, a.id()); // never evicts anything
                }
            sync(sp);
        }
        if (!wasCreator && d.greatOldOne().equals("all"))
            announceGreatOldOne(sp, "all");
    }

    /** The Great Old One title of a group, or the Original Creator for "all". */
    public static net.minecraft.network.chat.Component greatOldOneTitle(String group) {
        return group.equals("all") ? Component.translatable("title.lotm.original_creator")
                : Component.translatable("title.lotm.great_old_one",
                        PathwayRegistry.groupNames().getOrDefault(group, group));
    }

    public static void announceGreatOldOne(ServerPlayer sp, String group) {
        ServerLevel level = sp.serverLevel();
        level.playSound(null, sp.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0F, 0.5F);
        Fx.burst(level, ParticleTypes.END_ROD, sp.position().add(0, 1, 0), 300, 2.0, 0.3);
        sp.server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.lotm.great_old_one_announce",
                        sp.getDisplayName(), greatOldOneTitle(group))
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
    }

    /** Force-set a pathway and sequence. */
    public static void becomeSequence(ServerPlayer sp, Pathway pathway, int rank, boolean ceremony) {
        BeyonderData d = get(sp);
        boolean wasBeyonder = d.isBeyonder();
        // Captured before any change so announceNewTitles can tell which groups are new.
        List<String> titlesBefore = d.heldGroups(); // compared afterwards for new titles
        boolean wasCreator = d.greatOldOne().equals("all");
        // Toggles are switched off while the old pathway and sequence are still set, so toggleOff
        // runs in the context they were turned on in.
        disableAllToggles(sp);
        String oldPathway = d.isBeyonder() ? d.pathwayId() : "";
        int oldRank = d.sequence();
        d.setPathwayAndSequence(pathway.id(), rank);
        // Extra pathways are kept only at sequence 0; resetActs drops them, so they are put back after.
        List<String> extras = rank == 0 ? new java.util.ArrayList<>(d.extraPathways()) : List.of();
        d.setDigestion(0F);
        d.resetActs();
        d.setExtraPathways(extras);
        d.setAdvancedAt(sp.level().getGameTime());
        d.setSpirituality(d.maxSpirituality());
        d.setSelected("");
        // Fills free slots with the abilities of the new rank; abilities no longer castable are
        // cleared first.
        refreshHotbar(d, rank);
        // Passives are applied before health is refilled, so the refill uses the new maximum
        // health.
        applyPassives(sp);
        sp.setHealth(sp.getMaxHealth());

        if (ceremony) announceNewTitles(sp, titlesBefore, wasCreator);
        // Evolutions are announced only when advancing within the same pathway.
        if (oldPathway.equals(pathway.id()) && rank < oldRank)
            announceEvolutions(sp, pathway.id(), oldRank, rank);

        Sequence s = pathway.sequence(rank);
        if (ceremony && s != null) {
            ServerLevel level = sp.serverLevel();
            Vfx.advance(sp, pathway.color(), ceremonyRitual);
            level.playSound(null, sp.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 0.6F);
            level.playSound(null, sp.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.4F, 1.4F);
            sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0, false, false));
            sp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
            sp.sendSystemMessage(Component.translatable(wasBeyonder ? "message.lotm.advanced" : "message.lotm.became_beyonder",
                    Component.literal(s.title()).withColor(pathway.color()),
                    Component.literal(pathway.displayName()).withColor(pathway.color())));
            if (!s.actingMethod().isEmpty()) {
                sp.sendSystemMessage(Component.translatable("message.lotm.acting_hint", s.actingMethod().get(0))
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            if (rank <= 4 && LotmConfig.announceDemigods()) {
                sp.server.getPlayerList().broadcastSystemMessage(Component.translatable(
                        "message.lotm.demigod_announce", sp.getDisplayName(),
                        Component.literal(s.title()).withColor(pathway.color())).withStyle(ChatFormatting.DARK_PURPLE), false);
            }
        }
        sync(sp);
    }

    /** Tell the player when this rank redefined an ability they already carry. */
    static void announceEvolutions(ServerPlayer sp, String pathway, int fromRank, int toRank) {
        for (Ability a : AbilityRegistry.forPathway(pathway)) {
            // Abilities of a lower sequence number than the old rank were not held before and are
            // skipped.
            if (a.sequence() < fromRank) continue; // only abilities held at the old rank
            Ability before = a.at(fromRank), after = a.at(toRank);
            if (!before.name().equals(after.name())) // a changed name marks an evolved ability
                sp.sendSystemMessage(Component.translatable("message.lotm.ability_evolved",
                        before.displayName(), after.displayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    public static void reset(ServerPlayer sp) {
        disableAllToggles(sp);
        BeyonderData d = get(sp);
        // Read before clear wipes them; both are restored afterwards.
        boolean primer = d.receivedPrimer();
        boolean noRisk = noRisk(sp);
        d.clear();
        d.setReceivedPrimer(primer); // survives the reset
        if (noRisk) setNoRisk(sp, true); // no-risk mode survives the reset too
        applyPassives(sp);
        // Clamped after the bonus health from passives is removed.
        if (sp.getHealth() > sp.getMaxHealth()) sp.setHealth(sp.getMaxHealth());
        sync(sp);
    }

    // --- loss of control: death and monster transformation ----------------

    public static void loseControl(ServerPlayer sp, String cause) {
        BeyonderData d = get(sp);
        Pathway pw = d.getPathway();
        int seq = d.sequence();
        ServerLevel level = sp.serverLevel();
        sp.sendSystemMessage(Component.translatable("message.lotm.lost_control")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        level.playSound(null, sp.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.2F, 0.8F);
        Fx.burst(level, ParticleTypes.SCULK_SOUL, sp.position().add(0, 1, 0), 30, 0.6, 0.1);
        // Used when the player has no pathway.
        Vfx.lostControl(sp, pw != null ? pw.color() : 0x8E1B2B);

        // A monster of the player's pathway and sequence spawns in their place
        if (pw != null && seq < BeyonderData.NONE && LotmConfig.spawnMonsterOnLossOfControl()) {
            RogueBeyonderEntity monster = ModEntities.ROGUE_BEYONDER.get().create(level);
            if (monster != null) {
                monster.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), 0);
                monster.setBeyonder(pw.id(), seq);
                monster.setLostControlOf(sp.getGameProfile().getName());
                monster.finalizeSpawn(level, level.getCurrentDifficultyAt(sp.blockPosition()), MobSpawnType.EVENT, null);
                level.addFreshEntity(monster);
            }
        }

        String penalty = LotmConfig.lossOfControlPenalty();
        if (pw != null && seq < BeyonderData.NONE) {
            switch (penalty) {
                case "reset" -> reset(sp);
                // drop_one resets at sequence 9, as there is no weaker sequence to fall to.
                case "drop_one" -> { if (seq >= 9) reset(sp); else becomeSequence(sp, pw, seq + 1, false); }
                default -> {} // other penalties keep the sequence
            }
        }
        // Loss of control resets either way, then the player dies
        d = get(sp);
        d.setLossOfControl(0F);
        // Float.MAX_VALUE damage kills whatever the health; the penalty above already ran before
        // death.
        sp.hurt(ModDamageTypes.lostControl(level), Float.MAX_VALUE);
    }

    // --- uniqueness transfer ----------------------------------------------

    /** Killers at or below this sequence take uniqueness from their victims. */
    public static final int UNIQUENESS_THIEF_SEQUENCE = 2;

    /** Ticks before a player may lose uniqueness again (30 minutes). */
    public static final long UNIQUENESS_LOSS_COOLDOWN = 36000L;

    private static final String UNIQUENESS_LOST_AT = "lotm_uniqueness_lost_at";

    /**
     * A killer at sequence {@link #UNIQUENESS_THIEF_SEQUENCE} or lower takes one
     * uniqueness from the victim. A victim who had used it at sequence 0 loses the
     * absorbed pathway, or drops to sequence 1 of the main pathway unless a
     * sequence drop follows anyway.
     */
    public static void stealUniqueness(ServerPlayer victim, ServerPlayer killer, boolean sequenceDropFollows) {
        BeyonderData v = get(victim);
        BeyonderData k = get(killer);
        if (v.uniqueness().isEmpty() || !k.isBeyonder() || k.sequence() > UNIQUENESS_THIEF_SEQUENCE) return;

        long now = victim.level().getGameTime();
        var tag = victim.getPersistentData();
        // A uniqueness just lost cannot be lost again within the window
        if (tag.contains(UNIQUENESS_LOST_AT) && now - tag.getLong(UNIQUENESS_LOST_AT) < UNIQUENESS_LOSS_COOLDOWN
                && now >= tag.getLong(UNIQUENESS_LOST_AT)) return;

        // Prefer the uniqueness of the victim's main pathway; otherwise the first
        // one the killer doesn't hold yet.
        String taken = null;
        if (v.isBeyonder() && v.hasUniqueness(v.pathwayId()) && !k.hasUniqueness(v.pathwayId())) {
            taken = v.pathwayId();
        } else {
            for (String id : v.uniqueness()) {
                if (!k.hasUniqueness(id)) { taken = id; break; }
            }
        }
        Pathway pw = taken == null ? null : PathwayRegistry.get(taken);
        if (pw == null) return;

        // Decided before the uniqueness is revoked, so it reflects use at the time of death.
        boolean used = v.isBeyonder() && v.sequence() == 0 && v.hasPathway(taken);
        boolean mainPathway = taken.equals(v.pathwayId());
        v.revokeUniqueness(taken);
        k.grantUniqueness(taken);
        // Stamped only after a uniqueness actually moves; returns before this leave the window
        // untouched.
        tag.putLong(UNIQUENESS_LOST_AT, now);

        if (used && !mainPathway) { // an absorbed pathway leaves with its uniqueness
            List<String> extras = new java.util.ArrayList<>(v.extraPathways());
            extras.remove(taken);
            v.setExtraPathways(extras);
            applyPassives(victim);
        } else if (used && !sequenceDropFollows) {
            // Losing the main pathway's uniqueness at sequence 0 drops the victim to sequence 1,
            // unless the caller will lower the sequence anyway.
            becomeSequence(victim, v.getPathway(), 1, false);
        }

        Component pname = Component.literal(pw.displayName()).withColor(pw.color());
        victim.sendSystemMessage(Component.translatable("message.lotm.uniqueness.lost",
                pname, killer.getDisplayName()).withStyle(ChatFormatting.DARK_RED));
        killer.sendSystemMessage(Component.translatable("message.lotm.uniqueness.taken",
                pname, victim.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        victim.server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.lotm.uniqueness.stolen_broadcast", killer.getDisplayName(), pname,
                victim.getDisplayName()).withStyle(ChatFormatting.GOLD), false);
        sync(victim);
        sync(killer);
    }

    /**
     * On death: drop a characteristic of the pathway and sequence, then fall back
     * one sequence (or reset at sequence 9).
     */
    public static void dropCharacteristicOnDeath(ServerPlayer sp) {
        BeyonderData d = get(sp);
        if (!d.isBeyonder()) return;
        // Created before the sequence drop, so the item carries the sequence held at death.
        var stack = dev.dalnoren.item.CharacteristicItem.create(d.pathwayId(), d.sequence());
        sp.spawnAtLocation(stack);
        Pathway pw = d.getPathway();
        int seq = d.sequence();
        // Sequence 9 has no weaker sequence, so the data is reset instead.
        if (seq >= 9) reset(sp);
        else becomeSequence(sp, pw, seq + 1, false);
    }

    // --- passive attributes -----------------------------------------------

    private static final String PASSIVE_PREFIX = "passive/";
    private static final Map<UUID, Map<String, Long>> ACTING_COOLDOWNS = new HashMap<>();
    /** Ids this mod has applied, so we remove cleanly without guessing. */
    private static final Map<UUID, Set<net.minecraft.resources.ResourceLocation>> APPLIED_MODIFIERS = new HashMap<>();

    /** Recompute all attribute/passive state from the current BeyonderData. */
    public static void applyPassives(ServerPlayer sp) {
        BeyonderData d = get(sp);
        // A negative rank only fills an empty bar, so a passives refresh never adds abilities to a
        // used bar.
        refreshHotbar(d, -1);
        Map<net.minecraft.resources.ResourceLocation, AttrMod> mods = new HashMap<>();

        if (d.isBeyonder()) {
            int seq = d.sequence();
            int steps = BeyonderStats.steps(seq);

            // per-rank baseline
            put(mods, Attributes.MAX_HEALTH, "base_health",
                    BeyonderStats.healthBonus(seq, d.extraPathways().size()), AttributeModifier.Operation.ADD_VALUE);
            put(mods, Attributes.ATTACK_DAMAGE, "base_attack", BeyonderStats.attackBonus(seq), AttributeModifier.Operation.ADD_VALUE);
            // Each step adds 1.2% of base movement speed.
            put(mods, Attributes.MOVEMENT_SPEED, "base_speed", steps * 0.012, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            put(mods, Attributes.SAFE_FALL_DISTANCE, "base_fall", (double) steps + (seq <= 4 ? 12 : 0) + (seq <= 2 ? 40 : 0), AttributeModifier.Operation.ADD_VALUE);
            // A flat 0.8 at sequence 2 or lower and 0.4 at 3 to 4; above that 0.03 per step.
            put(mods, Attributes.KNOCKBACK_RESISTANCE, "base_knockback", seq <= 2 ? 0.8 : seq <= 4 ? 0.4 : steps * 0.03, AttributeModifier.Operation.ADD_VALUE);
            if (seq <= 4) put(mods, Attributes.STEP_HEIGHT, "base_step", 0.5, AttributeModifier.Operation.ADD_VALUE);

            // pathway-defined passive attributes
            for (Ability a : AbilityRegistry.passives(d)) {
                if (a.effect() instanceof PassiveEffect pe) {
                    for (dev.dalnoren.ability.effect.Attrs.Entry e : pe.attributes()) {
                        put(mods, e.attribute(), e.key(), e.amount(), e.op());
                    }
                }
            }
        }

        // swap modifiers
        Set<net.minecraft.resources.ResourceLocation> previous = APPLIED_MODIFIERS.getOrDefault(sp.getUUID(), Set.of());
        Set<net.minecraft.resources.ResourceLocation> now = new HashSet<>();
        for (Map.Entry<net.minecraft.resources.ResourceLocation, AttrMod> e : mods.entrySet()) {
            AttributeInstance inst = sp.getAttribute(e.getValue().attr);
            if (inst == null) continue;
            // Transient modifiers are not written to the player's save, so passives must be
            // reapplied each session.
            inst.addOrUpdateTransientModifier(new AttributeModifier(e.getKey(), e.getValue().amount, e.getValue().op));
            now.add(e.getKey());
        }
        for (net.minecraft.resources.ResourceLocation old : previous) {
            if (!now.contains(old)) {
                // Only the id is stored, so the stale modifier is removed from every attribute.
                for (AttributeInstance attr : sp.getAttributes().getSyncableAttributes()) {
                    attr.removeModifier(old);
                }
                removeEverywhere(sp, old);
            }
        }
        // Stored per UUID so the next call can remove modifiers that are no longer granted.
        APPLIED_MODIFIERS.put(sp.getUUID(), now);

        // Lowering maximum health does not lower current health by itself.
        if (sp.getHealth() > sp.getMaxHealth()) sp.setHealth(sp.getMaxHealth());
        refreshPassiveEffects(sp, d);
        dev.dalnoren.ability.FlightManager.refresh(sp);
    }

    private static void removeEverywhere(ServerPlayer sp, net.minecraft.resources.ResourceLocation id) {
        BuiltInRegistries.ATTRIBUTE.holders().forEach(h -> {
            AttributeInstance inst = sp.getAttribute(h);
            if (inst != null) inst.removeModifier(id);
        });
    }

    private record AttrMod(Holder<Attribute> attr, double amount, AttributeModifier.Operation op) {}

    private static void put(Map<net.minecraft.resources.ResourceLocation, AttrMod> mods, Holder<Attribute> attr,
                            String key, double amount, AttributeModifier.Operation op) {
        // Ids take the form lotm:passive/key_operation, e.g.
        // lotm:passive/base_speed_add_multiplied_base; one id per key and operation.
        var id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm",
                PASSIVE_PREFIX + key + "_" + op.name().toLowerCase());
        AttrMod old = mods.get(id);
        // Entries with the same key and operation add up into one modifier instead of overwriting
        // each other.
        mods.put(id, new AttrMod(attr, (old == null ? 0 : old.amount) + amount, op));
    }

    /** Re-apply passive mob effects that are missing, running low, or weaker than granted. */
    private static void refreshPassiveEffects(ServerPlayer sp, BeyonderData d) {
        if (!d.isBeyonder()) return;
        for (Ability a : AbilityRegistry.passives(d)) {
            if (a.effect() instanceof PassiveEffect pe) {
                for (Params.EffectSpec e : pe.effects()) {
                    MobEffectInstance cur = sp.getEffect(e.effect());
                    // a stronger effect from elsewhere is left alone
                    if (cur == null || (cur.getDuration() < 240 || cur.getAmplifier() < e.amplifier())
                            && cur.getAmplifier() <= e.amplifier()) {
                        sp.addEffect(e.passive());
                    }
                }
            }
        }
    }

    // --- misc ------------------------------------------------------------

    /** Immunity of a category: the strongest passive grant wins, capped at 1. */
    public static float immunity(Player p, BeyonderData d, String category) {
        if (!d.isBeyonder()) return 0F;
        float best = 0F;
        for (Ability a : AbilityRegistry.passives(d)) {
            if (a.effect() instanceof PassiveEffect pe && pe.immunities().contains(category)) {
                best = Math.max(best, pe.immunityAmount());
            }
        }
        // The strongest grant wins; grants never add up.
        return Math.min(1F, best);
    }

    public static void sync(ServerPlayer sp) {
        BeyonderData d = get(sp);
        // Cleared before sending, so the tick loop does not resend the same state.
        d.clearDirty();
        // A copy is sent so later changes to the data cannot alter the payload.
        ModNetwork.send(sp, new SyncBeyonderPayload(d.copy()));
    }

    public static void forget(ServerPlayer sp) {
        // Without this the static maps keep an entry for every player ever seen.
        ACTING_COOLDOWNS.remove(sp.getUUID());
        APPLIED_MODIFIERS.remove(sp.getUUID());
    }

    public static List<Ability> castable(Player p) {
        BeyonderData d = get(p);
        return d.isBeyonder() ? AbilityRegistry.castable(d) : List.of();
    }
}

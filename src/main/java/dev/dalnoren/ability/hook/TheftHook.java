/*
 * Steals from a target through a two-phase hit. beforeHit only peeks at the THEFT resistance and
 * cancels the hit when it is denied or when available finds nothing to take. afterHit then runs
 * once per cast id, consumes the resistance and recomputes the loot kind, because the target can
 * change between the two calls. The chosen branch moves the loot to the caster, and every path
 * that gets past the checks plays a sound and registers a tracker entry.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.config.LotmConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The Theft authority power: steals one thing from the target, chosen by what is available:
 * an item (a random inventory stack from a player, the main-hand item from a mob) first, then the
 * strongest beneficial effect, then another player's currently selected Beyonder power, finally
 * spirituality. Only one loot kind moves per cast.
 */
public final class TheftHook implements AbilityHooks.TargetHook {
    /** Casts that have already stolen, so each cast steals at most once. */
    private static final Set<UUID> DONE = ConcurrentHashMap.newKeySet();

    /**
     * The order of the constants matches the precedence that available checks; NONE makes
     * beforeHit cancel the hit and makes afterHit do nothing in its switch.
     */
    enum Kind { ITEM, EFFECT, POWER, SPIRIT, NONE }

    /**
     * The victim's selected power if it is castable, not a toggle, not an authority and off
     * cooldown; otherwise {@code null}.
     */
    static Ability readyPower(ServerPlayer victim) {
        BeyonderData data = BeyonderManager.get(victim);
        String selectedId = data.selected();
        // A null or empty selected id short-circuits to null before the registry lookup runs.
        Ability ability = selectedId == null || selectedId.isEmpty() ? null : AbilityRegistry.get(selectedId);
        // The power counts as ready only once its cooldown end has passed: with cooldownEnd 1000
        // and game time 990 it is still cooling, so this returns null.
        if (ability == null || !ability.isCastable() || ability.isToggle() || AbilityRegistry.isAuthority(ability)
                || data.cooldownEnd(ability.id()) > victim.level().getGameTime()) {
            return null;
        }
        return ability;
    }

    /** The loot available on {@code target}, by precedence. */
    static Kind available(AbilityContext c, LivingEntity target) {
        if (target instanceof ServerPlayer victim) {
            // Players lose items only when the pvpTheft config is on; with it off, a player with a
            // full inventory falls through to the effect check.
            if (LotmConfig.pvpTheft() && !itemSlots(victim).isEmpty()) return Kind.ITEM;
        } else if (!target.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()
                && !target.getPersistentData().getBoolean("lotm_summon")) {
            // A mob's hand item; summoned mobs are skipped.
            return Kind.ITEM;
        }
        // This check and those below run for players, and for mobs that have no stealable hand
        // item.
        if (beneficial(target) != null) return Kind.EFFECT;
        // POWER also requires a ServerPlayer caster, because the POWER branch casts the caster to
        // ServerPlayer and builds the cast from the thief's own data.
        if (target instanceof ServerPlayer victim && BeyonderManager.get(victim).isBeyonder()
                && readyPower(victim) != null && c.caster instanceof ServerPlayer) {
            return Kind.POWER;
        }
        if (target instanceof ServerPlayer victim && BeyonderManager.get(victim).isBeyonder()
                && BeyonderManager.get(victim).spirituality() > 0.5F) return Kind.SPIRIT;
        return Kind.NONE;
    }

    /**
     * Collects indices into the main items list only, so armor and offhand stacks are never
     * candidates.
     */
    private static List<Integer> itemSlots(ServerPlayer victim) {
        List<Integer> slots = new ArrayList<>();
        Inventory inv = victim.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            if (!inv.items.get(i).isEmpty()) slots.add(i);
        }
        return slots;
    }

    private static MobEffectInstance beneficial(LivingEntity target) {
        MobEffectInstance best = null;
        for (MobEffectInstance inst : target.getActiveEffects()) {
            // The comparison is strictly greater, so when amplifiers tie the first effect found
            // wins; ambient effects are never taken.
            if (inst.getEffect().value().isBeneficial() && !inst.isAmbient()
                    && (best == null || inst.getAmplifier() > best.getAmplifier())) {
                best = inst;
            }
        }
        return best;
    }

    @Override
    public boolean beforeHit(AbilityContext c, LivingEntity target) {
        // Only peeks at the resistance; it is consumed in afterHit.
        if (ControlPolicy.peek(c, target, ControlPolicy.Kind.THEFT).denied()) {
            tell(c, "message.lotm.theft.resisted", target.getDisplayName());
            return false;
        }
        if (available(c, target) == Kind.NONE) {
            tell(c, "message.lotm.theft.nothing", target.getDisplayName());
            return false;
        }
        return true;
    }

    @Override
    public void afterHit(AbilityContext c, LivingEntity target) {
        // Set.add returns false when this cast id has already stolen, so further hits from the
        // same cast stop here.
        if (!DONE.add(c.castId)) return;
        // The id is removed after a delay so the set does not keep growing, while it still blocks
        // repeat hits within that window.
        Scheduler.later(200, () -> DONE.remove(c.castId));
        // Consumes the resistance.
        if (ControlPolicy.check(c, target, ControlPolicy.Kind.THEFT).denied()) return;

        // When the loot has vanished since beforeHit, available returns NONE and the default
        // branch does nothing.
        switch (available(c, target)) {
            case ITEM -> {
                ItemStack stolen;
                if (target instanceof ServerPlayer victim) {
                    // A random non-empty inventory stack moves whole.
                    List<Integer> slots = itemSlots(victim);
                    // The list cannot be empty here, because available has just returned ITEM from
                    // the same non-empty check.
                    int slot = slots.get(c.level.random.nextInt(slots.size()));
                    Inventory inv = victim.getInventory();
                    stolen = inv.items.get(slot);
                    // The slot is emptied before the stack is handed over, so the same stack
                    // object moves rather than being duplicated.
                    inv.items.set(slot, ItemStack.EMPTY);
                    victim.inventoryMenu.broadcastChanges();
                    victim.displayClientMessage(Component.translatable("message.lotm.stolen_from")
                            .withStyle(ChatFormatting.RED), true);
                } else {
                    stolen = target.getItemBySlot(EquipmentSlot.MAINHAND);
                    target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                }
                // The name is read before give, because adding the stack to an inventory can
                // shrink it to empty.
                Component name = stolen.getHoverName();
                give(c, stolen);
                tell(c, "message.lotm.theft.item", name);
            }
            case EFFECT -> {
                MobEffectInstance inst = beneficial(target);
                // An infinite effect becomes a 1200-tick copy; the copy keeps the amplifier and is
                // made non-ambient, visible and showing its icon.
                int remaining = inst.isInfiniteDuration() ? 1200 : inst.getDuration();
                target.removeEffect(inst.getEffect());
                c.caster.addEffect(new MobEffectInstance(inst.getEffect(), remaining, inst.getAmplifier(), false, true, true));
                tell(c, "message.lotm.theft.effect", inst.getEffect().value().getDisplayName());
            }
            case POWER -> {
                ServerPlayer victim = (ServerPlayer) target;
                ServerPlayer thief = (ServerPlayer) c.caster;
                Ability ability = readyPower(victim);
                // The victim's power goes on cooldown while the thief casts it.
                float lockSeconds = c.p().f("theft_power_seconds", 30.0F);
                // Seconds are converted to ticks: the default of 30 seconds adds 600 ticks to the
                // current game time.
                BeyonderManager.get(victim).setCooldown(ability.id(), c.level.getGameTime() + Math.round(lockSeconds * 20.0F));
                // The stolen cast uses a context built from the thief's data, so it scales with
                // the thief and not with the victim.
                AbilityContext stolen = BeyonderManager.context(thief, BeyonderManager.get(thief), ability, null);
                ability.effectFor(stolen.variant).cast(stolen);
                victim.displayClientMessage(Component.translatable("message.lotm.theft.power_lost",
                        ability.displayName()).withStyle(ChatFormatting.RED), true);
                tell(c, "message.lotm.theft.power", ability.displayName());
            }
            case SPIRIT -> {
                ServerPlayer victim = (ServerPlayer) target;
                float drain = c.scaled(c.p().f("theft_drain", 300.0F));
                // The thief regains 75% of what was actually drained, not of what was asked: if
                // 300 is taken, 225 is restored.
                float taken = BeyonderManager.drainSpirituality(victim, drain);
                if (c.caster instanceof ServerPlayer sp) BeyonderManager.restoreSpirituality(sp, taken * 0.75F);
                // The silencing scales with the cast's power, capped at twice the base.
                float power = Math.min(2.0F, c.power);
                Statuses.set(victim, "silence", Math.round(c.p().f("theft_silence", 12.0F) * 20.0F * power), 1.0F);
                BeyonderManager.lockAllAbilities(victim, Math.round(c.p().f("theft_lock", 20.0F) * 20.0F * power));
                victim.displayClientMessage(Component.translatable("message.lotm.silenced")
                        .withStyle(ChatFormatting.DARK_PURPLE), true);
                tell(c, "message.lotm.theft.spirit", Math.round(taken));
            }
            default -> { }
        }

        // This also runs when the switch took its default branch.
        Fx.play(c.level, target.position(), SoundEvents.ITEM_PICKUP, 0.8F, 1.4F);
        AbilityTracker.add(new AbilityTracker.Entry(c.castId, c.caster, c.level, "theft", target.position(), 0.0, 100) {});
    }

    private static void give(AbilityContext c, ItemStack stack) {
        if (c.caster instanceof Player player) {
            // Whatever does not fit in the thief's inventory is dropped at the thief.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        } else {
            // Non-player casters drop the stolen stack at their location.
            c.caster.spawnAtLocation(stack);
        }
    }

    private static void tell(AbilityContext c, String key, Object... args) {
        // Only player casters receive feedback; messages for mob casters are skipped.
        if (c.caster instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable(key, args).withStyle(ChatFormatting.AQUA), true);
        }
    }
}

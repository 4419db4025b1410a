/*
 * Server-side handlers that apply Beyonder gear effects through the Gear rules. Incoming damage
 * first passes the attacker's awake main-hand weapon: a class effect, then a tier effect, then
 * regalia on-hit traits. After that come the target's regalia on-hurt traits, the thunderglass
 * lightning immunity, and finally armor reduction. A higher-priority handler on the same event
 * lets a full Voidglass set refuse a lethal hit. Every 20 ticks, players get socket passives,
 * regalia ticks and set bonuses. Soulbound stacks move from death drops into persisted player data
 * and return on respawn, and new lightning bolts convert nearby thunderglass source blocks.
 */
package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.world.LotmDimensions;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/** Event-bus handlers for the gear system: weapon and armor effects,
 *  set bonuses, socket passives and soulbound items. */
@EventBusSubscriber(modid = "lotm")
public final class GearEvents {
    private GearEvents() {}

    public static boolean spiritLike(LivingEntity living) {
        // Anything in the spirit dimension counts, whatever its type.
        if (living.level().dimension().equals(LotmDimensions.SPIRIT)) return true;
        String path = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(living.getType()).getPath();
        // Substring matching on the registry path, so any entity id containing one of these words
        // qualifies, as does anything tagged undead.
        return path.contains("spirit") || path.contains("wraith") || path.contains("ghost")
                || path.contains("banshee") || path.contains("specter") || path.contains("shadow")
                || living.getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        float amount = event.getAmount();

        // The direct entity must also be the causing entity, so hits from projectiles, whose
        // direct entity is the projectile, skip all weapon effects.
        if (event.getSource().getDirectEntity() instanceof LivingEntity attacker
                && attacker == event.getSource().getEntity()) {
            ItemStack weapon = attacker.getMainHandItem();
            // A dormant weapon gets no class, tier or regalia on-hit effect.
            if (weapon.getItem() instanceof BeyonderWeaponItem w && Gear.awake(attacker, w.tier())) {
                switch (w.weaponClass()) {
                    case BLADE -> {
                        // Blade hits restore some of the attacker's spirituality.
                        if (attacker instanceof ServerPlayer sp)
                            BeyonderManager.restoreSpirituality(sp, w.tier() == GearTier.MOONSILVER ? 3f : 6f);
                    }
                    // This runs before the tier switch, so multipliers compound: an awake
                    // Voidglass heavy hit of 10 becomes 10 × 1.25 × 1.15 = 14.375.
                    case HEAVY -> amount *= 1.25f;
                    default -> {}
                }
                switch (w.tier()) {
                    case MOONSILVER -> { if (spiritLike(target)) amount *= 1.5f; }
                    // Ignites the target whatever the final damage is.
                    case HELLSTEEL -> target.igniteForSeconds(3f);
                    case WRAITHGLASS -> {
                        if (spiritLike(target)) amount *= 1.3f;
                        target.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY);
                    }
                    case RELIC_BRONZE -> {
                        // Both effects last 60 ticks at amplifier 0.
                        target.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.WEAKNESS, 60, 0));
                        target.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 60, 0));
                    }
                    case STARMETAL -> { if (target instanceof BossCreature || target.level().dimension().equals(LotmDimensions.ASTRAL)) amount *= 1.3f; }
                    case FOGSTEEL -> {
                        // Players gain loss of control; other targets are blinded for 40 ticks
                        // instead.
                        if (target instanceof ServerPlayer victim) BeyonderManager.addLossOfControl(victim, 2f, "fogsteel");
                        else target.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.BLINDNESS, 40, 0));
                    }
                    case VOIDGLASS -> {
                        amount *= 1.15f;
                        if (target instanceof ServerPlayer victim) BeyonderManager.drainSpirituality(victim, 10f);
                    }
                }
                amount = RegaliaTraits.onHit(attacker, w, target, amount);
            }
        }
        // Runs for every hit, whether or not the attacker held Beyonder gear.
        amount = RegaliaTraits.onHurt(target, event.getSource(), amount);

        // Socketed thunderglass negates lightning damage.
        if (event.getSource().is(DamageTypes.LIGHTNING_BOLT) && Sockets.count(target, "thunderglass") > 0) {
            // Cancelling here drops the whole hit, and setAmount is never reached.
            event.setCanceled(true);
            return;
        }

        // Armor reduction applies last and skips damage that bypasses invulnerability.
        float reduction = Gear.reduction(target);
        // With 0.225 reduction, a 20-damage hit becomes 20 × 0.775 = 15.5.
        if (reduction > 0 && !event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY))
            amount *= 1f - reduction;
        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        // Only living server players, once every 20 of their ticks. The 50-tick effects below
        // therefore outlast the interval and stay continuous.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 20 != 0 || !sp.isAlive()) return;
        socketTick(sp);
        RegaliaTraits.tick(sp);
        // Set bonuses need all four pieces of one tier, awake.
        GearTier set = Gear.fullSet(sp);
        if (set == null) return;
        switch (set) {
            case MOONSILVER -> BeyonderManager.restoreSpirituality(sp, 2f);
            // Ambient and particle-free, like the other set and socket effects here.
            case HELLSTEEL -> sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 50, 0, true, false));
            case WRAITHGLASS -> {
                // At 260 ticks, night vision stays above the last 200 ticks, where vanilla makes
                // the screen flicker.
                sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.NIGHT_VISION, 260, 0, true, false));
                sp.removeEffect(net.minecraft.world.effect.MobEffects.DARKNESS);
                sp.removeEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
            }
            case STARMETAL -> sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.SLOW_FALLING, 50, 0, true, false));
            default -> {}
        }
    }

    /** Passive effects granted by socketed materials. */
    private static void socketTick(ServerPlayer sp) {
        // Each socket passive only checks that the count is above zero, so extra sockets of the
        // same material add nothing here.
        if (Sockets.count(sp, "tidepearl") > 0)
            sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.WATER_BREATHING, 50, 0, true, false));
        if (Sockets.count(sp, "soulwax") > 0) {
            sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.NIGHT_VISION, 260, 0, true, false));
            sp.removeEffect(net.minecraft.world.effect.MobEffects.DARKNESS);
            sp.removeEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
        }
        if (Sockets.count(sp, "sea_serpent_scale") > 0 && sp.isInWater()) {
            sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.DOLPHINS_GRACE, 50, 0, true, false));
            sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.CONDUIT_POWER, 50, 0, true, false));
        }
        if (Sockets.count(sp, "frost_dragon_scale") > 0) {
            // Frozen ticks are cleared every second, so powder snow freezing never builds up.
            sp.setTicksFrozen(0);
            sp.removeEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
        }
        if (Sockets.count(sp, "giant_torc") > 0)
            sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.DAMAGE_BOOST, 50, 0, true, false));
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // A full Relic Bronze set cancels knockback.
        if (Gear.fullSet(event.getEntity()) == GearTier.RELIC_BRONZE) event.setCanceled(true);
    }

    /** Voidglass set: a lethal hit is refused while the "void_refusal"
     *  cooldown is not active, restoring the wearer to at least 30% health. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onLethal(LivingIncomingDamageEvent event) {
        // HIGH priority runs this before onIncomingDamage, so the amount here has no weapon or
        // regalia changes yet.
        if (!(event.getEntity() instanceof ServerPlayer sp)
                || Gear.fullSet(sp) != GearTier.VOIDGLASS
                || event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Estimates the damage that would land using only armor reduction.
        float after = event.getAmount() * (1f - Gear.reduction(sp));
        // At 6 health with no absorption, a 20-damage hit under 0.55 reduction leaves 20 × 0.45 =
        // 9, so it counts as lethal.
        if (sp.getHealth() + sp.getAbsorptionAmount() - after > 0) return;
        // An existing void_refusal entry acts as the cooldown, blocking a second refusal.
        if (Consumables.has(sp, "void_refusal")) return;

        event.setCanceled(true);
        // A player with 20 max health is raised to at least 6, and keeps any health already above
        // that.
        sp.setHealth(Math.max(sp.getHealth(), sp.getMaxHealth() * 0.3f));
        // Resistance at amplifier 3 (level IV) for 60 ticks.
        sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 60, 3));
        // Grants void_refusal with 300, which starts the cooldown checked above.
        Consumables.grant(sp, "void_refusal", 300);
        sp.serverLevel().sendParticles(ParticleTypes.REVERSE_PORTAL, sp.getX(), sp.getY() + 1, sp.getZ(), 60, 0.5, 0.8, 0.5, 0.1);
        sp.displayClientMessage(Component.translatable("message.lotm.void_refusal").withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        net.minecraft.nbt.ListTag kept = new net.minecraft.nbt.ListTag();
        // Each soulbound stack is serialised before it is removed, so it leaves the drops without
        // being lost.
        event.getDrops().removeIf(drop -> {
            if (drop.getItem().getItem() instanceof SoulboundItem) {
                kept.add(drop.getItem().save(sp.registryAccess()));
                return true;
            }
            return false;
        });
        if (!kept.isEmpty()) {
            // NeoForge copies the PlayerPersisted subtag of persistent data onto the respawned
            // player.
            net.minecraft.nbt.CompoundTag persisted = sp.getPersistentData().getCompound("PlayerPersisted");
            // 10 is the NBT compound tag id. The list is appended to, so stacks from earlier
            // unrestored deaths are kept.
            net.minecraft.nbt.ListTag old = persisted.getList("lotm_soulbound", 10);
            old.addAll(kept);
            persisted.put("lotm_soulbound", old);
            // Written back because getCompound gives a detached empty tag when the key is absent.
            sp.getPersistentData().put("PlayerPersisted", persisted);
        }
    }

    @SubscribeEvent
    public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        net.minecraft.nbt.CompoundTag persisted = sp.getPersistentData().getCompound("PlayerPersisted");
        net.minecraft.nbt.ListTag kept = persisted.getList("lotm_soulbound", 10);
        for (int i = 0; i < kept.size(); i++) {
            // A stack that does not fit the inventory is dropped at the player instead.
            net.minecraft.world.item.ItemStack.parse(sp.registryAccess(), kept.getCompound(i))
                    .ifPresent(stack -> { if (!sp.getInventory().add(stack)) sp.drop(stack, false); });
        }
        // Cleared after restoring, so the same stacks are not handed out again on the next
        // respawn.
        persisted.remove("lotm_soulbound");
    }

    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) Artifacts.dropOnDeath(sp);
    }

    /** A newly spawned lightning bolt converts thunderglass source blocks around
     *  the block it hit: the centre column always, the others by chance. */
    @SubscribeEvent
    public static void onLightning(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Only bolts newly spawned on the server; bolts loaded with chunks are ignored.
        if (!(event.getEntity() instanceof LightningBolt bolt) || !(event.getLevel() instanceof ServerLevel level) || event.loadedFromDisk()) return;
        // The block just under the bolt's position.
        net.minecraft.core.BlockPos hit = net.minecraft.core.BlockPos.containing(bolt.position()).below();
        net.minecraft.util.RandomSource random = level.getRandom();
        // A 3 × 2 × 3 box of 18 positions: x and z from −1 to +1, y from one below the hit up to
        // the hit.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(hit.offset(-1, -1, -1), hit.offset(1, 0, 1))) {
            // The centre column is the two positions straight at the hit's x and z, which always
            // convert; the others convert with a 35% chance each.
            boolean centre = pos.getX() == hit.getX() && pos.getZ() == hit.getZ();
            if (level.getBlockState(pos).is(ModGear.THUNDERGLASS_SOURCE)
                    && (centre || random.nextFloat() < 0.35f)) {
                level.setBlockAndUpdate(pos, ModGear.THUNDERGLASS_BLOCK.get().defaultBlockState());
            }
        }
    }
}

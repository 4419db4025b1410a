/*
 * Handles combat and interaction side effects for players and mobs on the server. The player tick
 * throws riders off players below giant scale (1.9), makes moving giants crush soft blocks and
 * circles soul particles for each grazed soul, and right-clicking a friendly giant mounts it.
 * Incoming damage passes through contracts, carried hit statuses, waking, exposure and
 * petrification in a fixed order, so each step sees the amount left by the one before. Death
 * passes curses on and leaves statues, and a lucky-drop status doubles one set of drops before it
 * is spent.
 */
package dev.dalnoren.event;

import dev.dalnoren.ability.Claims;
import dev.dalnoren.ability.Looks;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.effect.HealEffect;
import dev.dalnoren.ability.hook.PathwayHooks;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.StatueEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * World side effects of Beyonder interaction: giants, contracts, on-hit statuses,
 * curses passing on death, petrification and lucky drops.
 */
@EventBusSubscriber(modid = "lotm")
public final class InteractionEvents {

    private InteractionEvents() {
    }

    // =========================================================================
    // Giants
    // =========================================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on every player tick on both sides, so client copies and players outside a
        // ServerLevel are skipped here; the checks below are spaced by tickCount modulo.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel level)) {
            return;
        }

        // Only giants carry players: a rider on a player below giant scale is thrown off.
        if (p.tickCount % 10 == 0 && p.getScale() < 1.9f) {
            if (p.getFirstPassenger() instanceof Player) {
            p.ejectPassengers();
            // Sends the player's own client the emptied passenger list, so it sees the rider gone.
            p.connection.send(new ClientboundSetPassengersPacket(p));
            }
        }

        // A walking giant tramples soft blocks (leaves, plants, snow, crops...) around
        // its feet, at most 12 per step.
        if (p.tickCount % 4 == 0 && p.getScale() >= 1.9f
                && p.onGround() && p.getDeltaMovement().horizontalDistanceSqr() > 0.002) {
            // Only every fourth tick, on the ground and with horizontal speed squared above 0.002
            // (about 0.045 blocks per tick), so a standing or airborne giant crushes nothing.
            giantStep(level, p);
        }

        // Each grazed soul circles the player.
        if (p.tickCount % 4 == 0) {
            // Reads the persistent lotm_grazed entry as a list of string tags (NBT type 8); with
            // no such list the count is zero and nothing is drawn.
            int souls = p.getPersistentData().getList("lotm_grazed", 8).size();
            for (int i = 0; i < souls; i++) {
                // Spaces the souls evenly around a circle that turns 0.12 radians per tick: with 3
                // souls at tick 100 the angles are 12, 14.09 and 16.19 radians, 0.9 blocks from
                // the player, bobbing 0.15 blocks at twice the angle.
                double a = p.tickCount * 0.12 + i * Math.PI * 2 / souls;
                level.sendParticles(ParticleTypes.SOUL,
                        p.getX() + Math.cos(a) * 0.9,
                        p.getY() + 1.2 + Math.sin(a * 2) * 0.15,
                        p.getZ() + Math.sin(a) * 0.9, 1, 0, 0, 0, 0);
            }
        }
    }

    /** The soft blocks the giant's stride crumbles, and the ground's voice under it. */
    private static void giantStep(ServerLevel level, ServerPlayer p) {
        AABB box = p.getBoundingBox();
        // The scan box reaches 0.3 blocks beyond the hitbox on each side and rises from the feet
        // by half the hitbox height, capped at 3; a giant 3.6 blocks tall scans 1.8 blocks up.
        BlockPos min = BlockPos.containing(box.minX - 0.3, box.minY,
                box.minZ - 0.3);
        BlockPos max = BlockPos.containing(box.maxX + 0.3,
                box.minY + Math.min(3, box.getYsize() * 0.5), box.maxZ + 0.3);
        int broken = 0;
        // Visits every position in the inclusive box; once 12 blocks are broken the rest are still
        // visited but left alone.
        for (BlockPos b : BlockPos.betweenClosed(min, max)) {
            BlockState state = level.getBlockState(b);
            // Besides the tagged soft blocks, a replaceable block counts only if it holds no fluid
            // and is not air, so this rule never destroys water or lava.
            boolean soft = state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS)
                    || state.is(BlockTags.SNOW) || state.is(BlockTags.CROPS)
                    || state.canBeReplaced() && state.getFluidState().isEmpty() && !state.isAir();
            // Positions Claims.canModify refuses for this player are skipped without counting
            // toward the cap of 12.
            if (soft && broken < 12 && Claims.canModify(level, p, b)) {
                // Destroys with drops, crediting the player as the breaker.
                level.destroyBlock(b, true, p);
                broken++;
            }
        }
        // giantStep is only called on ticks divisible by 4, so this fires on every second call,
        // once per 8 ticks of walking.
        if (p.tickCount % 8 == 0) {
            BlockState ground = level.getBlockState(p.blockPosition().below());
            // Air below gives no block particles, but the step sound still plays.
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(
                                ParticleTypes.BLOCK, ground),
                        p.getX(), p.getY() + 0.1, p.getZ(), 14,
                        p.getBbWidth() * 0.5, 0.05, p.getBbWidth() * 0.5, 0.15);
            }
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.RAVAGER_STEP,
                    SoundSource.PLAYERS, 0.9f, 0.6f);
        }
    }

    // =========================================================================
    // Incoming damage: contracts, on-hit statuses, exposure, petrification
    // =========================================================================

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Client copies are ignored, so each effect below happens once, on the server.
        if (victim.level().isClientSide) return;

        // --- Contracts: an attacker bound by a contract deals no damage -----------------
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && PathwayHooks.breaksContract(attacker, victim)) {
            // Cancelling and returning here means a contract breaker's hit also applies no status,
            // does not wake or calm the victim and does not spend the exposed mark.
            event.setCanceled(true);
            return;
        }

        // --- On-hit status: an attacker carrying one applies it to the victim -----------
        if (event.getSource().getEntity() instanceof LivingEntity biter
                && biter.getPersistentData().contains("lotm_hit_status")) {
            // The status name and duration come from the attacker's persistent data and are
            // applied with strength 1; a missing tick value reads as 0.
            CompoundTag bg = biter.getPersistentData();
            Statuses.set(victim,
                    bg.getString("lotm_hit_status"), bg.getInt("lotm_hit_status_ticks"), 1f);
        }

        // --- Taking a hit wakes the sleeper ----------------------------------------------
        if (Statuses.has(victim, "asleep"))
            Statuses.remove(victim, "asleep");
        // --- being hit ends calm -----------------------------------------------------------
        if (Statuses.has(victim, "calm"))
            Statuses.remove(victim, "calm");

        // --- Exposed: the mark is spent on the first hit, which deals half again as much ---
        if (Statuses.has(victim, "exposed")) {
            // Removal before scaling keeps the bonus to one hit. Because this runs before the
            // petrification check, the raised amount counts there: a 4 damage hit on an exposed,
            // petrified target becomes 6, meets the threshold and is doubled to 12.
            Statuses.remove(victim, "exposed");
            event.setAmount(event.getAmount() * 1.5f);
            ((ServerLevel) victim.level()).sendParticles(ParticleTypes.CRIT,
                    victim.getX(), victim.getY() + 1, victim.getZ(), 16, 0.3, 0.4, 0.3, 0.2);
        }

        // --- Petrified living bodies: one heavy blow and the stone gives --------------------
        if (event.getAmount() >= 6f && victim.getPersistentData()
                .getLong("lotm_petrified_until") > victim.level().getGameTime()) {
            // Clearing the timestamp gives the doubling to this blow alone; a timestamp at or
            // before the current game time already counts as not petrified.
            victim.getPersistentData().remove("lotm_petrified_until");
            Looks.send(victim, "stone", 1, 0);
            event.setAmount(event.getAmount() * 2f); // it shatters as it breaks
            ((ServerLevel) victim.level()).sendParticles(
                    new BlockParticleOption(
                            ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                    victim.getX(), victim.getY() + victim.getBbHeight() / 2, victim.getZ(),
                    40, 0.4, 0.6, 0.4, 0.2);
            victim.level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 1.2f, 0.7f);
        }
    }

    // =========================================================================
    // Giants: climbing aboard
    // =========================================================================

    /**
     * Right-clicking a giant player that counts the rider as a friend makes the rider
     * climb on; sneaking skips this.
     */
    @SubscribeEvent
    public static void onInteractGiant(PlayerInteractEvent.EntityInteract event) {
        Player rider = event.getEntity();
        if (rider.level().isClientSide) return;
        // The target must be a server player at giant scale with no passenger yet, and the rider
        // must not already be riding or sneaking.
        if (!(event.getTarget() instanceof ServerPlayer giant) || giant.getScale() < 1.9f
                || rider.isPassenger() || !giant.getPassengers().isEmpty() || rider.isShiftKeyDown()) {
            return;
        }
        if (!HealEffect.isFriend(giant, rider)) return;
        // Riding is forced; only when it succeeds is the giant's client told of its passenger and
        // the interaction cancelled, otherwise the normal right-click goes ahead.
        if (rider.startRiding(giant, true)) {
            giant.connection.send(new ClientboundSetPassengersPacket(giant));
            event.setCanceled(true);
        }
    }

    // =========================================================================
    // Mobs: targeting
    // =========================================================================

    /** Calm or sleeping mobs don't pick up a new target. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // A null new target means the mob is dropping its target; that is always allowed, so calm
        // or sleeping mobs can still lose interest.
        if (event.getNewAboutToBeSetTarget() == null || event.getEntity().level().isClientSide) return;
        if (Statuses.has(event.getEntity(), "calm")
                || Statuses.has(event.getEntity(), "asleep")) {
            event.setCanceled(true);
        }
    }

    // =========================================================================
    // Death: petrification, and curses changing hands
    // =========================================================================

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;

        // --- A cursed body passes its curse on to its killer -------------------------------
        if (Statuses.has(dead, "curse")
                && event.getSource().getEntity() instanceof LivingEntity killer
                && killer != dead && killer.isAlive()) {
            // The killer gets the dead body's curse strength for at least 60 ticks: a curse with
            // 20 ticks left arrives with 60, one with 200 left keeps 200.
            Statuses.set(killer, "curse",
                    Math.max(60, Statuses.remainingTicks(dead, "curse")),
                    Statuses.value(dead, "curse"));
            level.sendParticles(ParticleTypes.SQUID_INK, killer.getX(),
                    killer.getY() + 1, killer.getZ(), 16, 0.3, 0.5, 0.3, 0.02);
            if (killer instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable(
                        "message.lotm.curse_passed").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        }

        // --- Petrified victims, and anything a Gorgon kills, leave a statue -----------------
        boolean petrified = dead.getPersistentData().getLong("lotm_petrified_until")
                > level.getGameTime();
        // A statue is left only when the body was still petrified or a Gorgon player killed it;
        // otherwise the method ends here, after any curse transfer.
        if (!petrified && !(event.getSource().getEntity() instanceof ServerPlayer killer
                && isGorgon(killer))) {
            return;
        }
        Looks.statue(dead, StatueEntity.STONE, 1200);
        level.playSound(null, dead.getX(), dead.getY(), dead.getZ(),
                SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1f, 0.6f);
    }

    /**
     * A Gorgon is a Beyonder of the demoness pathway at sequence 2 or lower.
     */
    private static boolean isGorgon(ServerPlayer p) {
        BeyonderData d = BeyonderManager.get(p);
        return "demoness".equals(d.pathwayId()) && d.isBeyonder() && d.sequence() <= 2;
    }

    // =========================================================================
    // Lucky drop: the next kill or broken block yields double
    // =========================================================================

    @SubscribeEvent
    public static void onMobDrops(LivingDropsEvent event) {
        // consumeLuck is checked after the killer is known to be a player, so other kills leave
        // the status alone; each copy is a new ItemEntity with a copied stack at the same spot, so
        // every drop appears twice.
        if (event.getSource().getEntity() instanceof Player p && consumeLuck(p)) {
            // Double, not more: duplicate the drop list.
            List<ItemEntity> copies = new ArrayList<>();
            for (var ie : event.getDrops()) {
                copies.add(new ItemEntity(ie.level(),
                        ie.getX(), ie.getY(), ie.getZ(), ie.getItem().copy()));
            }
            event.getDrops().addAll(copies);
        }
    }

    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        // The empty check comes before consumeLuck, so breaking a block that drops nothing keeps
        // the lucky status for later.
        if (event.getBreaker() instanceof Player p && !event.getDrops().isEmpty() && consumeLuck(p)) {
            List<ItemEntity> copies = new ArrayList<>();
            for (var ie : event.getDrops()) {
                copies.add(new ItemEntity(ie.level(),
                        ie.getX(), ie.getY(), ie.getZ(), ie.getItem().copy()));
            }
            event.getDrops().addAll(copies);
        }
    }

    /**
     * Public, so the same status key can be used outside this class.
     */
    public static final String LUCKY_DROP = "lucky_drop";

    /**
     * Returns true and removes the status when present, so only the first drop event after gaining
     * it doubles; particles appear only when the player is in a server level.
     */
    private static boolean consumeLuck(Player p) {
        if (!Statuses.has(p, LUCKY_DROP)) return false;
        Statuses.remove(p, LUCKY_DROP);
        if (p.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX(), p.getY() + 1, p.getZ(),
                    12, 0.5, 0.5, 0.5, 0);
        }
        return true;
    }
}

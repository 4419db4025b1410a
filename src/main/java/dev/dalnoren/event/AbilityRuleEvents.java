package dev.dalnoren.event;

import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Claims;
import dev.dalnoren.ability.FallenLog;
import dev.dalnoren.ability.SceneLog;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.hook.NationHook;
import dev.dalnoren.ability.hook.RuleVolumes;
import dev.dalnoren.beyonder.BeyonderManager;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Rule enforcement for abilities: protects ledger-tracked cast blocks from breaks and explosions,
 * keeps summon explosions off their owner and the owner's allies, applies poison hits, records
 * scene events, and cancels an owner's abilities on logout, dimension change or death.
 */
@EventBusSubscriber(modid = "lotm")
public final class AbilityRuleEvents {

    private AbilityRuleEvents() {}

    // Every minute, prune the scene log.
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        // This is overworld game time, not a local counter. At 20 ticks a second, 1200 ticks is
        // one minute, so pruning runs on each tick where that time is a multiple of 1200.
        if (now % 1200L == 0L) {
            SceneLog.prune(now);
        }
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Scheduler.loadLevel(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        Scheduler.clearAll();
        SceneLog.clear();
        NationHook.clear();
    }

    // Cancel an owner's running abilities when they log out or change dimension.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Death cancels the same way through onDeath, so an owner's abilities end on logout,
        // dimension change or death.
        AbilityTracker.cancelOwner(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        AbilityTracker.cancelOwner(event.getEntity().getUUID());
    }

    // Blocks inside rule volumes can't be broken; ledger-tracked cast blocks go through the
    // scheduler instead of breaking normally.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        BlockPos pos = event.getPos();

        // Rule volumes are checked before the ledger, so a ledger block inside a volume never
        // reaches tryBreak.
        if (RuleVolumes.blocksBreak(player, pos)) {
            event.setCanceled(true);
            return;
        }

        Scheduler.TempBlock b = Scheduler.ledgerAt(level, pos);
        if (b != null) {
            // The vanilla break is always cancelled for a ledger block, whether tryBreak succeeds
            // or not. Only the scheduler removes it.
            event.setCanceled(true);
            if (!Scheduler.tryBreak(level, b)) {
                // The block holds: give sound and particle feedback instead.
                level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS, 0.8f, 0.6f);
                // Six particles at the block centre, spread 0.3 on each axis.
                level.sendParticles(ParticleTypes.ENCHANTED_HIT,
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
            }
            return;
        }

        // Other blocks: record the removal in the scene log.
        if (player != null && !player.isCreative()) {
            SceneLog.record(level, SceneLog.Kind.BREAK, pos, player.getUUID(), player.getGameProfile().getName(),
                    seq(player), blockName(event.getState().getBlock()));
        }
    }

    // Scene recording: a player placed a block.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // LOWEST priority runs after other handlers, so a placement cancelled anywhere earlier is
        // not logged.
        if (Claims.probing() || event.isCanceled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        SceneLog.record(level, SceneLog.Kind.PLACE, event.getPos(), player.getUUID(),
                player.getGameProfile().getName(), seq(player), blockName(event.getPlacedBlock().getBlock()));
    }

    // Explosions from a summon (marked lotm_summon) destroy no blocks and spare the summon's owner
    // and everyone the owner counts as an ally.
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity direct = event.getExplosion().getDirectSourceEntity();
        if (direct instanceof LivingEntity source && source.getPersistentData().getBoolean("lotm_summon")) {
            // Clearing the block list first leaves nothing for the ledger loop below. A summon
            // explosion is therefore never logged, because its list is empty.
            event.getAffectedBlocks().clear();
            UUID owner = Allies.ownerOf(source);
            event.getAffectedEntities().removeIf(e -> {
                if (!(e instanceof LivingEntity le)) return false;
                // With no owner, equals(null) is false and no ally check runs, so nothing is
                // spared. Non-living entities are never removed.
                if (le.getUUID().equals(owner)) return true;
                if (owner != null) {
                    // The ally test needs the owner loaded in this level. An owner elsewhere
                    // spares no allies, though the owner is still matched by UUID above.
                    Entity ownerEntity = level.getEntity(owner);
                    return ownerEntity instanceof LivingEntity o && Allies.isAlly(o, le);
                }
                return false;
            });
        }
        // Ledger-tracked blocks are never destroyed by explosions; those with the ANY break policy
        // revert at once.
        Iterator<BlockPos> it = event.getAffectedBlocks().iterator();
        while (it.hasNext()) {
            BlockPos p = it.next();
            Scheduler.TempBlock b = Scheduler.ledgerAt(level, p);
            if (b == null) continue;
            // Removal goes through the iterator so the list can shrink while it is walked. Ledger
            // blocks with any other policy simply stay in place.
            it.remove();
            if (b.policy() == Scheduler.BreakPolicy.ANY) {
                Scheduler.revertNow(level, p);
            }
        }
        // Scene recording: a player-caused explosion that still destroys blocks.
        LivingEntity cause = event.getExplosion().getIndirectSourceEntity();
        // This runs after both filters, so the size logged counts only blocks actually destroyed.
        if (cause instanceof Player player && !event.getAffectedBlocks().isEmpty()) {
            Vec3 c = event.getExplosion().center();
            // containing floors each coordinate of the explosion centre to a block position.
            SceneLog.record(level, SceneLog.Kind.EXPLOSION, BlockPos.containing(c), player.getUUID(),
                    player.getGameProfile().getName(), seq(player),
                    String.valueOf(event.getAffectedBlocks().size()));
        }
    }

    // A dead entity's running abilities are cancelled.
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        // The cancel applies to every living entity, not just players.
        AbilityTracker.cancelOwner(dead.getUUID());
        if (dead instanceof ServerPlayer sp) {
            FallenLog.record(sp);
        }
        NationHook.onDeath(dead);
        // Scene recording: a player's death, or any death caused by a player.
        Entity killer = event.getSource().getEntity();
        // A player's death is logged under the victim even when another player killed them, so a
        // PvP death gives one entry.
        if (dead instanceof Player p) {
            SceneLog.record(level, SceneLog.Kind.DEATH, dead.blockPosition(), p.getUUID(),
                    p.getGameProfile().getName(), seq(p), dead.getDisplayName().getString());
        } else if (killer instanceof Player killingPlayer) {
            SceneLog.record(level, SceneLog.Kind.DEATH, dead.blockPosition(), killingPlayer.getUUID(),
                    killingPlayer.getGameProfile().getName(), seq(killingPlayer), dead.getDisplayName().getString());
        }
    }

    // Mark mobs that come from spawners or trial spawners.
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        MobSpawnType type = event.getSpawnType();
        if (type == MobSpawnType.SPAWNER
                || type == MobSpawnType.TRIAL_SPAWNER) {
            event.getEntity().getPersistentData().putBoolean("lotm_from_spawner", true);
        }
    }

    /** An attacker marked with lotm_poison_hit poisons whatever it damages for three seconds. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (attacker.getPersistentData().getBoolean("lotm_poison_hit")
                && event.getNewDamage() > 0 && event.getEntity().isAlive()) {
            // 60 ticks is three seconds of Poison I. The hit must deal damage after reductions,
            // and a target killed by the hit gets no effect.
            event.getEntity().addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), attacker);
        }
    }

    // Scene recording: a player opened a container.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Sneak-clicks are skipped.
        if (event.getEntity().isShiftKeyDown()) return;
        BlockEntity be = level.getBlockEntity(event.getPos());
        // Only containers that also provide a menu count.
        if (be instanceof Container && be instanceof MenuProvider) {
            Player p = event.getEntity();
            SceneLog.record(level, SceneLog.Kind.CONTAINER, event.getPos(), p.getUUID(),
                    p.getGameProfile().getName(), seq(p), blockName(level.getBlockState(event.getPos()).getBlock()));
        }
    }

    private static int seq(Player p) {
        // A player that is not a ServerPlayer is logged with sequence 10.
        return p instanceof ServerPlayer sp ? BeyonderManager.get(sp).sequence() : 10;
    }

    private static String blockName(Block b) {
        // When the display name is empty, the registry id is used instead.
        return b.getName().getString().isEmpty()
                ? BuiltInRegistries.BLOCK.getKey(b).toString()
                : b.getName().getString();
    }

}

/*
 * Static NeoForge listeners turn server-side events into boss hooks. Damage whose causing entity
 * is a boss is scaled by that boss's outgoing multiplier, and the scaled amount is reported back
 * to it. Jumps, attacks, newly spawned player projectiles and finished item uses become Actions.
 * notify hands each Action to every active, living boss in the same level whose arena holds the
 * player.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Player action events feeding in-fight mechanics (see {@link BossMechanic.Action}). */
@EventBusSubscriber(modid = "lotm")
public final class BossMechanicEvents {
    private BossMechanicEvents() {}

    @SubscribeEvent // a boss's attack lands: scale it, then report it
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide) return;
        // Damage a boss deals to itself is skipped; onDealtDamage receives the scaled amount, not
        // the original one.
        if (event.getSource().getEntity() instanceof BossCreature boss
                && event.getEntity() != boss) {
            float amount = event.getAmount() * boss.outgoingMultiplier(event.getEntity());
            event.setAmount(amount);
            boss.onDealtDamage(event.getEntity(), amount);
        }
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) notify(p, BossMechanic.Action.JUMP);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) notify(p, BossMechanic.Action.MELEE);
    }

    @SubscribeEvent // projectiles a player spawns, not ones loaded from disk
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide) return;
        if (event.getEntity() instanceof Projectile proj
                && proj.getOwner() instanceof ServerPlayer p && !event.loadedFromDisk())
            notify(p, BossMechanic.Action.RANGED);
    }

    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer p) notify(p, BossMechanic.Action.CONSUME);
    }

    /** Called when a player uses an ability. */
    public static void onAbility(ServerPlayer p) { notify(p, BossMechanic.Action.ABILITY); }

    private static void notify(ServerPlayer p, BossMechanic.Action action) {
        // A player standing in several overlapping arenas reports to each of those bosses.
        for (BossCreature boss : BossCreature.active()) {
            if (boss.level() == p.level() && boss.isAlive() && boss.inArena(p))
                boss.mechanicAction(p, action);
        }
    }
}

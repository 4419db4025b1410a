package dev.dalnoren.event;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.registry.ModDamageTypes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Protects Beyonder players from mobs in multiplayer: mob damage is reduced the lower the
 * sequence, and at Sequence 6 or better a lethal mob hit taken at half health or more
 * leaves the player alive.
 *
 * Player vs player damage is never reduced; the server rules over PvP.
 */
@EventBusSubscriber(modid = "lotm")
public final class MultiplayerSafety {

    /** Share of mob damage a Beyonder sheds, reached at sequence 0 (none at sequence 9). */
    private static final float MAX_MOB_REDUCTION = 0.6f;

    /** At or below this sequence, lethal mob hits are capped. */
    private static final int GUARD_SEQUENCE = 6;

    private MultiplayerSafety() {
    }

    /** Reduces mob damage to Beyonders, scaled by how low their sequence is. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!LotmConfig.beyonderMobProtection()) return;
        BeyonderData d = protectedBeyonder(event.getEntity(), event.getSource());
        if (d == null) return;
        // power runs from 0 at Sequence 9 to 1 at Sequence 0. At Sequence 6, power is 1/3 and
        // damage is multiplied by 0.8. At Sequence 0 it is multiplied by 0.4.
        float power = (9 - d.sequence()) / 9.0f;
        event.setAmount(event.getAmount() * (1f - MAX_MOB_REDUCTION * power));
    }

    /** The one-shot guard: a lethal hit taken at 50 % health or more is clipped to leave 2 hp. */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!LotmConfig.oneShotGuard()) return;
        LivingEntity victim = event.getEntity();
        BeyonderData d = protectedBeyonder(victim, event.getSource());
        if (d == null || d.sequence() > GUARD_SEQUENCE) return;
        float health = victim.getHealth();
        // Below half health the guard gives no protection.
        if (health < victim.getMaxHealth() * 0.5f) return; // already hurt — nature takes its course
        if (event.getNewDamage() < health) return;          // not lethal anyway
        // Worked numbers: at 20 health, a 30-damage hit becomes 18 and leaves 2 hp. Math.max keeps
        // the damage at 0 or above when health is under 2.
        event.setNewDamage(Math.max(0f, health - 2f));
    }

    private static BeyonderData protectedBeyonder(LivingEntity victim, DamageSource src) {
        if (!(victim instanceof ServerPlayer player)) return null;
        // Damage from losing control and damage that bypasses invulnerability are never reduced or
        // clipped.
        if (src.is(ModDamageTypes.LOST_CONTROL)
                || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return null;
        if (!isMob(src.getEntity())) return null; // only mob damage is reduced
        BeyonderData d = BeyonderManager.get(player);
        return d.isBeyonder() ? d : null;
    }

    private static boolean isMob(Entity attacker) {
        // Players never count as mobs, so PvP damage is left as it is.
        if (!(attacker instanceof LivingEntity) || attacker instanceof Player) return false;
        // Tamed companions belong to their owner; their strikes are deliberate.
        return !(attacker instanceof OwnableEntity pet
                && pet.getOwner() instanceof Player);
    }
}

package dev.dalnoren.ability;

import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.entity.RogueBeyonderEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Ally and legality checks for ability damage. Entities bound with {@link #bind} count as owned by their master
 * for the bind's duration.
 */
public final class Allies {
    public static final String OWNER_TAG = "lotm_owner";
    public static final String OWNER_UNTIL_TAG = "lotm_owner_until";

    private Allies() {
    }

    /** May {@code caster}'s area/attack harm {@code target}? */
    public static boolean canHarm(LivingEntity caster, Entity target) {
        // Non-living targets, the caster itself, and dead entities are never harmed.
        if (!(target instanceof LivingEntity t) || target == caster || !t.isAlive()) return false;
        // creative and spectator players are never harmed
        if (t instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (isAlly(caster, t)) return false;
        // different players only harm each other when pvpAbilities is on and the server allows PvP
        Player casterPlayer = controllingPlayer(caster);
        Player targetPlayer = controllingPlayer(t);
        // Summons resolve to their owning player, so a summon's attack on another player follows
        // the PvP rules too.
        if (casterPlayer != null && targetPlayer != null && casterPlayer != targetPlayer) {
            // With no server, such as on the client, player-versus-player harm is always refused.
            if (!LotmConfig.pvpAbilities() || caster.getServer() == null || !caster.getServer().isPvpAllowed()) return false;
        }
        // rogue Beyonders do not harm each other
        if (caster instanceof RogueBeyonderEntity && t instanceof RogueBeyonderEntity) return false;

        return true;
    }

    /** Same entity, same team, or owner/summon relations count as allies. */
    public static boolean isAlly(LivingEntity a, LivingEntity b) {
        if (a == b) return true;
        // vanilla Minecraft teams
        if (a.isAlliedTo(b)) return true;
        // owner and summon, in either direction, or two summons of the same owner
        UUID ownerOfB = ownerOf(b);
        if (ownerOfB != null && ownerOfB.equals(a.getUUID())) return true;
        UUID ownerOfA = ownerOf(a);
        // A null ownerOfB never equals ownerOfA, so two unowned entities are not allies here.
        return ownerOfA != null && (ownerOfA.equals(b.getUUID()) || ownerOfA.equals(ownerOfB));
    }

    /** The entity's own `getOwnerUUID()` first, then the persistent owner tag while it has not expired. */
    @Nullable
    public static UUID ownerOf(LivingEntity e) {
        // An OwnableEntity's own owner takes precedence over the bind tag.
        if (e instanceof OwnableEntity own && own.getOwnerUUID() != null) return own.getOwnerUUID();
        CompoundTag tag = e.getPersistentData();
        if (tag.hasUUID(OWNER_TAG)) {
            long until = tag.getLong(OWNER_UNTIL_TAG);
            // 0 means no expiry. An expired tag stays on the entity but is ignored.
            if (until == 0L || until > e.level().getGameTime()) return tag.getUUID(OWNER_TAG);
        }
        return null;
    }

    /** Marks {@code summon} as owned by {@code owner} for durationTicks; zero or less means without expiry. */
    public static void bind(LivingEntity summon, LivingEntity owner, int durationTicks) {
        CompoundTag tag = summon.getPersistentData();
        tag.putUUID(OWNER_TAG, owner.getUUID());
        // At game time 1000, a 200-tick bind stores 1200.
        tag.putLong(OWNER_UNTIL_TAG, durationTicks <= 0 ? 0L : summon.level().getGameTime() + durationTicks);
    }

    @Nullable
    private static Player controllingPlayer(LivingEntity e) {
        if (e instanceof Player p) return p;
        UUID owner = ownerOf(e);
        // An owner who is offline or in another level yields null, so the PvP check does not
        // apply.
        return owner != null && e.level().getPlayerByUUID(owner) instanceof Player p ? p : null;
    }
}

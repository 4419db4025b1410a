package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.FallenLog;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.ability.effect.SummonEffect;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.vfx.VfxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A domain centered on the caster: hostile mobs and players that die inside it are raised as
 * allies bound to the caster, limited per cast and per owner.
 */
public final class NationHook implements AbilityHooks.AoeHook {

    /** Tag a summoner can stamp on its spawns so the domain doesn't raise them. */
    public static final String SPAWNER_TAG = "lotm_from_spawner";

    /** owner → the allies this state has raised (cap bookkeeping, runtime-only). */
    private static final Map<UUID, List<LivingEntity>> RAISED = new HashMap<>();

    @Override
    public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
        // the domain follows the caster (see Domain.tick)
        AbilityTracker.add(new Domain(c, center));
        // Converts seconds to ticks for the visual (200 ticks by default). The Domain itself lasts
        // 10 ticks longer.
        int ticks = Math.round(c.p().f("duration", 10f) * 20);
        Vfx.death(c.level, VfxPayload.NATION,
            c.caster.getId(), center, new Vec3(ticks, 0, 0), (float) AoeEffect.radiusOf(c));
    }

    @Override
    public boolean spares(AbilityContext c, LivingEntity e) {
        return DeathHooks.nationSpares(c, e);
    }

    @Override
    public void onPulse(AbilityContext c, Vec3 center, boolean first, List<LivingEntity> hit) {
        DeathHooks.nationPulse(c, center, hit);
    }

    /** The field's own expiry tracker: generic kind, generic Entry mechanics. */
    static final class Domain extends AbilityTracker.Entry {
        final AbilityContext ctx;
        int raised;
        Domain(AbilityContext c, Vec3 center) {
            super(c.castId, c.caster, c.level, "nation", center,
                AoeEffect.radiusOf(c),
                Math.round(c.p().f("duration", 10f) * 20) + 10);
            this.ctx = c;
        }
        @Override protected boolean tick(long gameTime) {
            // the center follows the caster
            center = owner.position();
            return true;
        }
    }

    /**
     * A hostile mob that died inside an active Nation field raises one ally — a skeleton if a
     * skeleton died, otherwise a zombie — up to the domain's per-cast max and the owner-wide cap.
     * Players, bosses, summons and spawner mobs are not raised this way; players go to raisePlayer.
     */
    public static void onDeath(LivingEntity dead) {
        // Player deaths are handled only by raisePlayer and never reach the mob checks.
        if (dead instanceof ServerPlayer sp) { raisePlayer(sp); return; }
        if (!(dead instanceof Mob) || !(dead instanceof Enemy) || dead instanceof Player
            || ControlPolicy.isBoss(dead)
            || dead.getPersistentData().getBoolean("lotm_summon") || dead.getPersistentData().getBoolean(SPAWNER_TAG)) return;
        for (AbilityTracker.Entry e : AbilityTracker.byKind("nation")) {
            // A death is claimed by the first domain that contains it.
            if (!(e instanceof Domain d) || d.level != dead.level() || dead.position().distanceTo(d.center) > d.radius) continue;
            int perCast = d.ctx.p().i("max_raised", 4);
            // A domain that has reached its per-cast max passes the death on to the next domain.
            if (d.raised >= perCast) continue;
            List<LivingEntity> mine = RAISED.computeIfAbsent(d.ownerId, k -> new ArrayList<>());
            // Dead or removed allies are pruned before counting, so they free up cap slots.
            mine.removeIf(a -> !a.isAlive() || a.isRemoved());
            // The owner-wide cap ends the whole search, not just this domain.
            if (mine.size() >= LotmConfig.maxRaisedAlliesPerOwner()) return;   // owner-wide ceiling
            EntityType<?> type = dead instanceof AbstractSkeleton
                ? EntityType.SKELETON : EntityType.ZOMBIE;
            int ticks = Math.round(d.ctx.p().f("raised_seconds", 30f) * 20);
            LivingEntity risen = SummonEffect.spawnBound(d.ctx, type,
                dead.position(), ticks, "", 0f, 0f, type == EntityType.SKELETON ? "minecraft:bow" : "");
            // A failed spawn counts toward neither limit.
            if (risen != null) { d.raised++; mine.add(risen); }
            // The search stops here even if the spawn failed.
            return;   // one death, one raised ally
        }
    }

    /** Raises a player who died inside another owner's field from their Fallen record. */
    private static void raisePlayer(ServerPlayer dead) {
        FallenLog.Record r = FallenLog.get(dead.server).find(dead.getUUID());
        // A player without a Fallen record is not raised.
        if (r == null) return;
        for (AbilityTracker.Entry e : AbilityTracker.byKind("nation")) {
            // An owner's own domain never raises that owner.
            if (!(e instanceof Domain d) || d.level != dead.level() || d.ownerId.equals(dead.getUUID())
                || dead.position().distanceTo(d.center) > d.radius) continue;
            List<LivingEntity> mine = RAISED.computeIfAbsent(d.ownerId, k -> new ArrayList<>());
            mine.removeIf(a -> !a.isAlive() || a.isRemoved());
            if (mine.size() >= LotmConfig.maxRaisedAlliesPerOwner()) return;
            int ticks = Math.round(d.ctx.p().f("raised_seconds", 30f) * 20);
            LivingEntity marker = SummonEffect.spawnBound(d.ctx,
                EntityType.ZOMBIE, dead.position(), ticks, "", 0f, 0f, "");
            if (marker != null) {
                LivingEntity echo = SummonHooks.raise(d.ctx, marker, r);
                // Only the returned echo counts toward the owner cap. Player raises never
                // increment the domain's per-cast count.
                if (echo != null) mine.add(echo);
            }
            return;
        }
    }

    /** Forgets the raised ledger without touching any still-living mob. */
    public static void clear() {
        // Clearing the ledger drops the cap count to zero for every owner.
        RAISED.clear();
    }
}

package dev.dalnoren.ability;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.entity.creature.LotmCreature;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

/**
 * The single gate that control effects on other creatures pass through: spawn protection,
 * boss immunity, the sequence gap and diminishing returns.
 */
public final class ControlPolicy {

    /**
     * What the control is doing. Kinds share a diminishing bucket by {@link #category()}.
     */
    public enum Kind {
        TETHER,
        TELEPORT,
        REWIND,
        CAGE,
        DECREE,
        THEFT,
        RING;

        /** The bucket the diminishing window counts against. */
        String category() {
            // The switch has no default, so a new Kind will not compile until it is given a
            // bucket. Kinds in one bucket share a count: a TETHER followed by a CAGE lands as a
            // second hold.
            return switch (this) {
                case TETHER, CAGE, RING -> "hold";
                case TELEPORT, REWIND -> "move";
                case DECREE -> "decree";
                case THEFT -> "theft";
            };
        }
    }

    /** Entity types treated as bosses for control purposes. */
    public static final TagKey<EntityType<?>> CONTROL_IMMUNE =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("lotm", "control_immune"));
    private static final String DR_PREFIX = "control_dr_";

    private ControlPolicy() {}

    public static boolean isBoss(LivingEntity e) {
        return e instanceof BossCreature || e instanceof WitherBoss || e instanceof EnderDragon || e.getType().is(CONTROL_IMMUNE);
    }

    public static int sequenceOf(LivingEntity e) {
        if (e instanceof ServerPlayer sp) {
            BeyonderData d = BeyonderManager.get(sp);
            // Non-beyonders count as 10, the weakest value, so they never resist through the
            // sequence gap.
            return d.isBeyonder() ? d.sequence() : 10;
        }
        if (e instanceof RogueBeyonderEntity rogue) return rogue.getSequenceRank();
        if (e instanceof LotmCreature c) return c.sequence();
        return 10;
    }

    /**
     * The verdict, with the strength the control lands at.
     */
    public record Result(boolean denied, float scale, boolean weakened) {
        static final Result DENIED = new Result(true, 0f, false);

        /** Scales a duration by the verdict's strength, never below one tick. */
        public int ticks(int base) {
            // The floor of one tick keeps a landed control from vanishing, e.g. base 5 at scale
            // 0.125 gives 0.625, which rounds to 1.
            return Math.max(1, Math.round(base * scale));
        }
    }

    /**
     * Checks the control and consumes a diminishing charge on the target.
     */
    public static Result check(AbilityContext ctx, LivingEntity target, Kind kind) {
        return check(ctx.caster, ctx.casterSequence, target, kind, true);
    }

    /**
     * The gate without recording anything — for asking whether a control would land at all.
     * {@link #check} is the only one that consumes a diminishing charge.
     */
    public static Result peek(AbilityContext ctx, LivingEntity target, Kind kind) {
        return check(ctx.caster, ctx.casterSequence, target, kind, false);
    }

    public static Result check(LivingEntity caster, int casterSequence, LivingEntity target, Kind kind, boolean record) {
        // A caster can never control itself, whatever the config says.
        if (target == caster) return Result.DENIED;
        // A player cannot control another player standing inside spawn protection.
        if (caster instanceof ServerPlayer sp && target instanceof ServerPlayer
                && sp.server.isUnderSpawnProtection(sp.serverLevel(), target.blockPosition(), sp)) {
            return Result.DENIED;
        }
        // Bosses refuse every kind except RING, which lands but is flagged as weakened.
        boolean weakened = false;
        if (LotmConfig.bossesControlImmune() && isBoss(target)) {
            if (kind != Kind.RING) return Result.DENIED;
            weakened = true;
        }
        float scale = 1f;
        if (LotmConfig.sequenceGap()) {
            int gap = casterSequence - sequenceOf(target);
            // Lower numbers are stronger. A caster at 9 against a target at 6 gives a gap of 3 and
            // is refused; against a target at 7 the gap is 2 and the control is halved.
            if (gap >= 3) {
                // Feedback only plays when recording, so peek stays silent.
                if (record) {
                    resisted(caster, target);
                }
                return Result.DENIED;
            }
            if (gap == 2) scale *= 0.5f;
        }
        if (LotmConfig.controlDiminishing()) {
            String key = DR_PREFIX + kind.category();
            // The count is stored as a float status value and rounded back to a whole hit count.
            int count = Statuses.has(target, key) ? Math.round(Statuses.value(target, key)) : 0;
            // Hits 1, 2 and 3+ land at 1, 0.5 and 0.25. Stacked with a gap of 2, a third hit lands
            // at 0.125.
            scale *= count <= 0 ? 1f : count == 1 ? 0.5f : 0.25f;
            // Every recorded hit writes count+1 with a window of controlWindowSeconds*20 ticks,
            // e.g. 10 s gives 200.
            if (record) Statuses.set(target, key, LotmConfig.controlWindowSeconds() * 20, count + 1);
        }
        // The boss flag does not change scale; callers must read weakened themselves.
        return new Result(false, scale, weakened);
    }

    private static void resisted(LivingEntity caster, LivingEntity target) {
        Fx.play((ServerLevel) target.level(), target.position(), SoundEvents.SHIELD_BLOCK, 0.8f, 0.7f);
        if (caster instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                    Component.translatable("message.lotm.control_resisted", target.getDisplayName())
                            .withStyle(ChatFormatting.GRAY), true);
        }
    }
}

package dev.dalnoren.ability;

import dev.dalnoren.config.LotmConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * "Would the server let THIS caster damage / build / move things here?"
 *
 * Checks spawn protection, then posts a {@link BlockEvent.EntityPlaceEvent} naming the
 * caster so that protection mods listening on NeoForge's event bus can refuse it.
 *
 * PROBING marks that the posted event is only a probe, so our own listeners can tell it
 * apart from a real placement.
 */
public final class Claims {

    private static final ThreadLocal<Boolean> PROBING = ThreadLocal.withInitial(() -> false);

    private Claims() {}

    /** True while a probe event is being posted on this thread. */
    public static boolean probing() {
        return PROBING.get();
    }

    /**
     * May {@code caster} change {@code pos}? A null caster is always allowed.
     */
    public static boolean canModify(ServerLevel level, @Nullable LivingEntity caster, BlockPos pos) {
        if (caster == null) return true;
        MinecraftServer server = level.getServer();
        boolean player = caster instanceof ServerPlayer;
        // Non-player casters skip every check when ability griefing is enabled.
        if (!player && LotmConfig.abilityGriefing()) return true;
        // Players get the server's own spawn protection check; others the overworld spawn ring.
        if (caster instanceof ServerPlayer sp) {
            if (server.isUnderSpawnProtection(level, pos, sp)) return false;
        } else if (underSpawnProtection(server, level, pos)) {
            return false;
        }
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // The block below is passed as the placed-against state; listeners see the caster as the
        // placing entity.
        BlockEvent.EntityPlaceEvent probe = new BlockEvent.EntityPlaceEvent(snapshot, level.getBlockState(pos.below()), caster);
        // The flag is reset in finally, so a listener that throws cannot leave later real
        // placements on this thread marked as probes.
        PROBING.set(true);
        try {
            NeoForge.EVENT_BUS.post(probe);
        } finally {
            PROBING.set(false);
        }
        // A cancel from any listener refuses the change; a probe nobody cancels allows it.
        return !probe.isCanceled();
    }

    /**
     * The spawn ring for a non-player caster. Only applies in the overworld of a
     * dedicated server with a positive protection radius.
     */
    private static boolean underSpawnProtection(MinecraftServer server, ServerLevel level, BlockPos pos) {
        if (level.dimension() != Level.OVERWORLD || !server.isDedicatedServer()) return false;
        int radius = server.getSpawnProtectionRadius();
        if (radius <= 0) return false;
        BlockPos spawn = level.getSharedSpawnPos();
        // The ring is a square and ignores height: with spawn at (0,0) and radius 16, x=16,z=-10
        // is protected but x=17,z=0 is not.
        return Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) <= radius;
    }
}

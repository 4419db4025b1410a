package dev.dalnoren.ability;

import dev.dalnoren.entity.HoloEntity;
import dev.dalnoren.entity.StatueEntity;
import dev.dalnoren.network.LookPayload;
import dev.dalnoren.network.ModNetwork;
import dev.dalnoren.registry.ModEntities;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Look effects: client look payloads, floating text labels ({@link HoloEntity}) and statues
 * ({@link StatueEntity}).
 */
public final class Looks {
    /** Players in the entity's level within this many blocks receive look payloads. */
    private static final double RANGE = 128;

    private Looks() {}

    /** Push an arbitrary look payload to every nearby player. */
    public static void send(Entity e, String kind, int ticks, int data) {
        // On a client-side level nothing is sent.
        if (!(e.level() instanceof ServerLevel level)) return;
        var p = new LookPayload(e.getId(), kind, ticks, data);
        for (ServerPlayer sp : level.players()) {
            // Comparing squared distances skips the square root. The limit is 128² = 16384, and
            // the comparison is strict.
            if (sp.distanceToSqr(e) < RANGE * RANGE) ModNetwork.send(sp, p);
        }
    }

    /** Spawn a fresh floating label above {@code above}. */
    public static HoloEntity text(LivingEntity above, Component text, int ticks, int color) {
        // The cast requires a server-side entity.
        ServerLevel level = (ServerLevel) above.level();
        HoloEntity h = ModEntities.HOLO.get().create(level);
        // The label sits 0.4 blocks above the top of the bounding box.
        Vec3 at = above.position().add(0, above.getBbHeight() + 0.4, 0);
        h.moveTo(at.x, at.y, at.z);
        h.setup(text, ticks, color, above.getId());
        level.addFreshEntity(h);
        return h;
    }

    /** Spawn a statue of {@code of}. */
    public static StatueEntity statue(LivingEntity of, int material, int ticks) {
        ServerLevel level = (ServerLevel) of.level();
        StatueEntity s = ModEntities.STATUE.get().create(level);
        // The statue takes the body yaw with zero pitch.
        s.moveTo(of.getX(), of.getY(), of.getZ(), of.yBodyRot, 0);
        s.setup(of, material, ticks);
        level.addFreshEntity(s);
        return s;
    }
}

package dev.dalnoren.vfx;

import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.entity.AbilityProjectile;
import dev.dalnoren.entity.SpiritDoor;

import java.util.function.Consumer;

/**
 * Client-link hook points. These consumers are no-ops on the common side and
 * can be replaced by client code, so common code can dispatch without
 * importing client classes.
 */
public final class VfxHooks {
    /**
     * The fields are mutable so client setup can replace them. The defaults discard every value,
     * so on a dedicated server these dispatches do nothing.
     */
    public static Consumer<VfxPayload> payload = p -> {};
    public static Consumer<AbilityProjectile> projectileTick = p -> {};
    public static Consumer<RitualCauldronBlockEntity> cauldronTick = be -> {};
    public static Consumer<SpiritDoor> doorTick = d -> {};

    private VfxHooks() {}
}

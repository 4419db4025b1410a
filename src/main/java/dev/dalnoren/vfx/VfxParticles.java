/*
 * Queues fifteen particle types for registration under the lotm namespace through one deferred
 * register. Each is a separate VfxParticleType instance, and they differ only by their registry
 * name. Each instance builds its own map and stream codecs bound to itself, all over the same
 * options class. PARTICLES has to be attached to the mod event bus before any holder is filled,
 * and calling get on a holder before the registry event has run fails.
 */
package dev.dalnoren.vfx;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The small pool of reusable VFX particle types. */
public final class VfxParticles {

    /**
     * Every holder below comes from this register, so adding a type means one more register call
     * here with a unique path.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "lotm");

    /**
     * The supplier runs during registration rather than at class load, and creates a fresh
     * instance for each name.
     */
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> MOTE = PARTICLES.register("mote", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> SPARK = PARTICLES.register("spark", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> FLAME = PARTICLES.register("flame", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> FOG = PARTICLES.register("fog", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> RUNE = PARTICLES.register("rune", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> RING = PARTICLES.register("ring", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> ARC = PARTICLES.register("arc", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> DROPLET = PARTICLES.register("droplet", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> CARD = PARTICLES.register("card", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> STAR = PARTICLES.register("star", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> MIST = PARTICLES.register("mist", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> GLOW = PARTICLES.register("glow", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> SHARD = PARTICLES.register("shard", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> LEAF = PARTICLES.register("leaf", VfxParticleType::new);
    public static final DeferredHolder<ParticleType<?>, VfxParticleType> TWINKLE = PARTICLES.register("twinkle", VfxParticleType::new);

    /**
     * No instances are made; the class only holds the static register and its holders.
     */
    private VfxParticles() {
    }
}

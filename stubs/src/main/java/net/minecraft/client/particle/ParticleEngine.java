/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /**
     * Adds straight to the live list, whereas Minecraft queues new particles until the next tick
     * and caps each render type's list, dropping the oldest.
     */
    public void add(Particle particle) {
        particles.add(particle);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration, SpriteSet sprites) {
        providers.put(type, registration.create(sprites));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(ParticleType<T> type, T options, double x, double y, double z,
                                                               double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(type);
        if (provider == null) return null;
        Particle p = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (p != null) add(p);
        return p;
    }

    /** Ticks every live particle and drops the ones that ended. */
    public void tick() {
        for (Particle p : List.copyOf(particles)) {
            p.tick();
            if (!p.isAlive()) particles.remove(p);
        }
    }

    public List<Particle> particles() { return particles; }

    public String countParticles() { return String.valueOf(particles.size()); }

    public void clearParticles() { particles.clear(); }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}

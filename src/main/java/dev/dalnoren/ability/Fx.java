/*
 * Static helpers that turn a style word, particle id or sound id into Minecraft particle and sound
 * objects, then play them or emit them from the server in simple shapes: a point burst, a line, a
 * flat ring and a random sphere shell. Every lookup ends in a fallback (coloured dust, or a sound
 * the caller supplies), so unknown input still shows or plays something. No state is kept between
 * calls; each shape method just loops over ServerLevel.sendParticles.
 */
package dev.dalnoren.ability;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Particle/sound vocabulary so ability files just say what to show. */
public final class Fx {
    private Fx() {}

    /**
     * rgb is packed as 0xRRGGBB, and each byte is divided by 255 into a 0–1 channel, so 0xFF8000
     * gives (1.0, about 0.502, 0.0); bits above the low 24 are masked away.
     */
    public static DustParticleOptions dust(int rgb, float scale) {
        return new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), scale);
    }

    /** Resolve a simple particle id ("minecraft:end_rod", ...) or fall back to dust. */
    public static ParticleOptions particle(String id, int color) {
        // A null, empty or "dust" id skips the registry lookup and yields dust at scale 1.2 in the
        // given colour.
        if (id == null || id.isEmpty() || id.equals("dust")) return dust(color, 1.2f);
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl != null) {
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(rl);
            // Only a SimpleParticleType can be used as ParticleOptions with no extra data, so an
            // id that is unregistered or needs parameters falls through to dust.
            if (type instanceof SimpleParticleType simple) return simple;
        }
        return dust(color, 1.2f);
    }

    /** Pick a Minecraft particle by aura "style" with a coloured-dust fallback. */
    public static ParticleOptions styleParticle(String style, int color) {
        // A null style becomes "", which matches no case, so it lands in the default dust at scale
        // 1.3; the match is case-sensitive.
        return switch (style == null ? "" : style) {
            case "flame", "fire" -> ParticleTypes.FLAME;
            case "black_flame", "soul" -> ParticleTypes.SOUL_FIRE_FLAME;
            case "light", "holy", "sun" -> ParticleTypes.END_ROD;
            case "shadow", "dark" -> ParticleTypes.SQUID_INK;
            case "ice", "frost" -> ParticleTypes.SNOWFLAKE;
            case "lightning", "thunder" -> ParticleTypes.ELECTRIC_SPARK;
            case "wind", "air" -> ParticleTypes.CLOUD;
            case "water", "sea" -> ParticleTypes.BUBBLE;
            case "bullet", "blade", "paper" -> ParticleTypes.CRIT;
            case "spirit", "ghost" -> ParticleTypes.SOUL;
            case "poison", "plague" -> ParticleTypes.ITEM_SLIME;
            case "star", "magic", "fate" -> ParticleTypes.ENCHANT;
            case "portal", "door", "space" -> ParticleTypes.PORTAL;
            case "corruption", "abyss" -> ParticleTypes.SMOKE;
            case "nature", "life" -> ParticleTypes.HAPPY_VILLAGER;
            case "explosion" -> ParticleTypes.EXPLOSION;
            case "sonic", "mind" -> ParticleTypes.WITCH;
            default -> dust(color, 1.3f);
        };
    }

    /** Pick a Minecraft sound by aura "style". */
    public static SoundEvent styleSound(String style) {
        // The groups differ from styleParticle: "black_flame" shares the fire sound and "soul" the
        // spirit sound, while "star", "magic", "fate" and "explosion" have no case here and get
        // the default.
        return switch (style == null ? "" : style) {
            case "flame", "fire", "black_flame" -> SoundEvents.BLAZE_SHOOT;
            case "light", "holy", "sun" -> SoundEvents.BEACON_ACTIVATE;
            case "shadow", "dark", "corruption", "abyss" -> SoundEvents.WARDEN_SONIC_CHARGE;
            case "ice", "frost" -> SoundEvents.GLASS_BREAK;
            case "lightning", "thunder" -> SoundEvents.LIGHTNING_BOLT_IMPACT;
            case "wind", "air" -> SoundEvents.BREEZE_SHOOT;
            // These constants are registry holders rather than plain SoundEvents, so .value()
            // unwraps them.
            case "water", "sea" -> SoundEvents.TRIDENT_RIPTIDE_1.value();
            case "bullet" -> SoundEvents.GENERIC_EXPLODE.value();
            case "blade", "paper" -> SoundEvents.PLAYER_ATTACK_SWEEP;
            case "spirit", "ghost", "soul" -> SoundEvents.SOUL_ESCAPE.value();
            case "poison", "plague" -> SoundEvents.SLIME_SQUISH;
            case "portal", "door", "space" -> SoundEvents.ENDERMAN_TELEPORT;
            case "nature", "life" -> SoundEvents.AMETHYST_BLOCK_CHIME;
            case "sonic", "mind" -> SoundEvents.EVOKER_CAST_SPELL;
            default -> SoundEvents.ILLUSIONER_CAST_SPELL;
        };
    }

    /** Resolve a sound event by id, with a fallback for missing/invalid ids. */
    public static SoundEvent sound(String id, SoundEvent fallback) {
        // Every failure returns the fallback: a null or empty id, an id that does not parse, or a
        // registry lookup that gives null.
        if (id == null || id.isEmpty()) return fallback;
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return fallback;
        SoundEvent ev = BuiltInRegistries.SOUND_EVENT.get(rl);
        return ev == null ? fallback : ev;
    }

    /** World sound at a position, in the players category. */
    public static void play(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        // Passing null as the player excludes no one from hearing the sound.
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    public static void burst(ServerLevel level, ParticleOptions p, Vec3 pos, int count, double spread, double speed) {
        // The same spread is used on x, y and z, and speed is passed straight to sendParticles as
        // its speed argument.
        level.sendParticles(p, pos.x, pos.y, pos.z, count, spread, spread, spread, speed);
    }

    /**
     * step must be positive or the loop never ends. For a length of 2 and a step of 0.5, particles
     * land at t = 0, 0.5, 1, 1.5 and 2, although floating-point drift can drop the last one.
     */
    public static void line(ServerLevel level, ParticleOptions p, Vec3 from, Vec3 to, double step) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Endpoints closer than 0.001 draw nothing, which also avoids dividing by a near-zero
        // length.
        if (len < 0.001) return;
        Vec3 dir = d.scale(1.0 / len);
        for (double t = 0; t <= len; t += step) {
            Vec3 at = from.add(dir.scale(t));
            level.sendParticles(p, at.x, at.y, at.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /**
     * Points sit at angles 2π·i/points, so 4 points fall at 0°, 90°, 180° and 270°, lifted 0.1
     * above the centre; with 0 points nothing is sent.
     */
    public static void ring(ServerLevel level, ParticleOptions p, Vec3 center, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            level.sendParticles(p, center.x + Mth.cos((float) a) * radius, center.y + 0.1,
                    center.z + Mth.sin((float) a) * radius, 1, 0, 0.05, 0, 0.01);
        }
    }

    public static void sphere(ServerLevel level, ParticleOptions p, Vec3 center, double radius, int points) {
        for (int i = 0; i < points; i++) {
            // u is drawn uniformly in [-1, 1] as the height and th as the azimuth, and s = √(1−u²)
            // is the horizontal radius at that height, which spreads points evenly over the
            // sphere's surface. The points are random, so each call draws a different pattern.
            double u = level.random.nextDouble() * 2 - 1;
            double th = level.random.nextDouble() * Math.PI * 2;
            double s = Math.sqrt(1 - u * u);
            level.sendParticles(p, center.x + radius * s * Math.cos(th),
                    center.y + radius * u, center.z + radius * s * Math.sin(th), 1, 0, 0, 0, 0);
        }
    }
}

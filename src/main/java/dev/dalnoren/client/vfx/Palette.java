/*
 * Maps each motif to the particle kinds and the smoke tint that effects use for it; a motif not
 * listed in a switch takes that switch's default case. glow builds on the other two lookups,
 * preferring the main kind when it is additive.
 */
package dev.dalnoren.client.vfx;

import dev.dalnoren.vfx.Motif;

/** Particle vocabulary per motif.*/
final class Palette {

    private Palette() {}

    /** Main particle kind for a motif. */
    static VfxParticle.Kind main(Motif m) {
        return switch (m) {
            case FOG -> VfxParticle.Kind.FOG;
            case FLAME, BLACK_FLAME, TWILIGHT, SULFUR -> VfxParticle.Kind.FLAME;
            case STORM -> VfxParticle.Kind.ARC;
            case WATER -> VfxParticle.Kind.DROPLET;
            case FROST -> VfxParticle.Kind.SHARD;
            case SHADOW, BLOOD, DEATH, PLAGUE, CORRUPTION -> VfxParticle.Kind.MIST;
            case PAPER -> VfxParticle.Kind.CARD;
            case NATURE -> VfxParticle.Kind.LEAF;
            case FATE, SPACE -> VfxParticle.Kind.STAR;
            case BLADE -> VfxParticle.Kind.SPARK;
            default -> VfxParticle.Kind.MOTE;
        };
    }

    /** Accent particle kind layered over the main one. */
    static VfxParticle.Kind accent(Motif m) {
        return switch (m) {
            case HOLY, ORDER, ARCANE, MIND -> VfxParticle.Kind.STAR;
            case FLAME, TWILIGHT, SULFUR, STORM, CORRUPTION, PAPER -> VfxParticle.Kind.SPARK;
            case FOG, BLADE -> VfxParticle.Kind.STAR;
            case FATE, KNOWLEDGE -> VfxParticle.Kind.RUNE;
            default -> VfxParticle.Kind.MOTE;
        };
    }

    /** The main kind when it is additive, otherwise the accent kind. */
    static VfxParticle.Kind glow(Motif m) {
        VfxParticle.Kind k = main(m);
        // The accent is returned without its own additive check, so a motif whose main and accent
        // kinds are both non-additive still gets a non-additive kind.
        return k.additive ? k : accent(m);
    }

    /** Dark smoke tint per motif. */
    static int smoke(Motif m) {
        // Returned as a packed RGB integer; ProjectileVfx uses it as the color of the mist behind
        // flame-type bolts, and every motif outside the listed cases shares the default tint.
        return switch (m) {
            case FLAME, TWILIGHT -> 0x2A2420;
            case BLACK_FLAME -> 0x150722;
            case SULFUR -> 0x2C0808;
            case SHADOW -> 0x1C1236;
            case BLOOD -> 0x3C0710;
            case PLAGUE -> 0x22300C;
            case CORRUPTION -> 0x24140A;
            case DEATH -> 0x16241C;
            case FOG -> 0xB8BCC8;
            default -> 0x202030;
        };
    }
}

package dev.dalnoren.vfx;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.network.ModNetwork;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server → nearby-player visual dispatcher.
 *
 * <p>Each helper sends a shape-tagged {@link VfxPayload} to every player in
 * range, and some also play a matching sound.
 */
public final class Vfx {
    /**
     * Range is compared squared to avoid a square root: 96 * 96 = 9216. The test is strictly less
     * than, so a player exactly 96 blocks away receives nothing.
     */
    private static final double RANGE = 96.0;
    private static final double RANGE_SQ = RANGE * RANGE;

    /** The ability context of the dispatch in progress; {@link #teleport}
     *  tags its payloads with it. */
    public static final ThreadLocal<AbilityContext> CURRENT = new ThreadLocal<>();

    /** A pair of (cast, impact) vanilla sounds per {@link Motif}, used when an
     *  ability's VfxSpec doesn't name a specific sound. */
    private record Sounds(String cast, float castPitch, String impact, float impactPitch) {}

    /**
     * Every Motif constant must get an entry below. cast, impact and area read fields of
     * SOUNDS.get(motif) with no null check, so a motif added without a line here throws there.
     */
    private static final Map<Motif, Sounds> SOUNDS = new EnumMap<>(Motif.class);
    static {
        // Ids are written without a namespace; s() adds "minecraft:". Pitches are base values and
        // get jitter at play time.
        s(Motif.ARCANE,      "entity.illusioner.cast_spell",  1.2f, "block.amethyst_cluster.break", 0.8f);
        s(Motif.FLAME,       "item.firecharge.use",           1.15f, "entity.blaze.shoot",         0.6f);
        s(Motif.BLACK_FLAME, "particle.soul_escape",          0.7f, "item.firecharge.use",         0.6f);
        s(Motif.SULFUR,      "particle.soul_escape",          0.55f,"item.firecharge.use",         0.5f);
        s(Motif.HOLY,        "block.beacon.power_select",     1.6f, "block.beacon.activate",       1.7f);
        s(Motif.STORM,       "block.respawn_anchor.charge",   1.7f, "entity.lightning_bolt.impact",1.5f);
        s(Motif.WIND,        "entity.breeze.shoot",           1.1f, "entity.wind_charge.wind_burst",1.1f);
        s(Motif.WATER,       "entity.player.splash",          1.4f, "entity.generic.splash",        1.1f);
        s(Motif.FROST,       "block.amethyst_cluster.break",  1.5f, "block.glass.break",            1.3f);
        s(Motif.SHADOW,      "entity.warden.sonic_charge",    1.7f, "entity.phantom.bite",          0.6f);
        s(Motif.FOG,         "block.amethyst_block.resonate", 0.7f, "block.amethyst_cluster.break", 0.6f);
        s(Motif.PAPER,       "item.book.page_turn",           1.3f, "item.book.page_turn",          0.8f);
        s(Motif.SPIRIT,      "particle.soul_escape",          1.3f, "block.amethyst_block.resonate",1.4f);
        s(Motif.MIND,        "block.amethyst_block.resonate", 1.6f, "entity.illusioner.mirror_move",1.3f);
        s(Motif.FATE,        "block.amethyst_block.chime",    0.8f, "block.bell.resonate",          1.6f);
        s(Motif.BLOOD,       "entity.evoker.prepare_attack",  0.7f, "entity.player.hurt_sweet_berry_bush",0.6f);
        s(Motif.PLAGUE,      "block.sculk.spread",            0.8f, "entity.slime.squish",          0.6f);
        s(Motif.CORRUPTION,  "entity.evoker.prepare_wololo",  0.8f, "block.sculk_shrieker.shriek",  1.6f);
        s(Motif.NATURE,      "block.amethyst_block.chime",    1.4f, "block.azalea_leaves.break",    0.9f);
        s(Motif.SPACE,       "block.end_portal_frame.fill",   1.2f, "entity.enderman.teleport",     1.4f);
        s(Motif.DEATH,       "particle.soul_escape",          0.5f, "entity.wither_skeleton.hurt",  0.6f);
        s(Motif.ORDER,       "block.bell.resonate",           1.4f, "block.anvil.land",             1.8f);
        s(Motif.KNOWLEDGE,   "block.enchantment_table.use",   1.0f, "block.amethyst_block.resonate",1.3f);
        s(Motif.TWILIGHT,    "item.armor.equip_netherite",    0.8f, "item.trident.hit",             0.7f);
        s(Motif.BLADE,       "entity.player.attack.sweep",    1.3f, "item.trident.hit",             1.2f);
        s(Motif.SONIC,       "entity.warden.sonic_charge",    1.8f, "entity.warden.sonic_boom",     1.6f);
    }

    /**
     * A second call for the same motif replaces the first entry.
     */
    private static void s(Motif m, String cast, float cp, String impact, float ip) {
        SOUNDS.put(m, new Sounds("minecraft:" + cast, cp, "minecraft:" + impact, ip));
    }

    private Vfx() {}

    /** Sends {@code p} to every player within range of {@code at}. */
    public static void send(ServerLevel level, Vec3 at, VfxPayload p) {
        // Only players in this level are checked, so other dimensions never receive the payload.
        for (ServerPlayer sp : level.players()) {
            if (sp.position().distanceToSqr(at) < RANGE_SQ) ModNetwork.send(sp, p);
        }
    }

    /** Plays the sound registered under {@code id}; if that id doesn't
     *  resolve, plays {@code fallbackId}, and failing that the amethyst
     *  chime. The pitch is jittered slightly. */
    private static void sound(ServerLevel level, Vec3 at, String id, String fallbackId, float volume, float pitch) {
        SoundEvent ev = Fx.sound(id, null);
        // Door, ritual and advancement helpers pass "" as fallbackId. For those, an id that fails
        // to resolve ends at the amethyst chime.
        if (ev == null) ev = Fx.sound(fallbackId,
                SoundEvents.AMETHYST_BLOCK_CHIME);
        // A null player excludes no one from hearing the sound. Pitch is scaled by a factor in
        // [0.95, 1.05); for example 1.2 becomes 1.14 to 1.26.
        level.playSound(null, at.x, at.y, at.z, ev,
                SoundSource.PLAYERS, volume,
                pitch * (0.95f + level.random.nextFloat() * 0.1f));
    }

    private static VfxPayload payload(int shape, @Nullable AbilityContext ctx,
                                      int entity, Vec3 a, Vec3 b, float size, int color, int flags) {
        // The ability id is "" when ctx is null, which is the case in teleport when CURRENT is
        // unset.
        return new VfxPayload(shape, ctx == null ? "" : ctx.ability.id(), entity, a, b, size, color, flags);
    }

    /** Cast effect from the caster's eye along their look, plus the cast
     *  sound; skipped when the spec's cast is NONE. */
    public static void cast(AbilityContext ctx) {
        dev.dalnoren.vfx.VfxSpec s = dev.dalnoren.vfx.VfxSpec.of(ctx.ability);
        // NONE returns before both the payload and the sound.
        if (s.cast == dev.dalnoren.vfx.VfxSpec.Cast.NONE) return;
        // Range is measured from the caster's feet, but the payload carries the eye position and
        // look vector. The size is ctx.power.
        send(ctx.level, ctx.caster.position(),
                payload(VfxPayload.CAST, ctx, ctx.caster.getId(), ctx.eye(), ctx.look(), ctx.power, 0, 0));
        Sounds snd = SOUNDS.get(s.motif);
        // An empty castSound uses the motif's cast sound. The motif's cast sound is also the
        // fallback when a named sound fails to resolve.
        sound(ctx.level, ctx.caster.position(),
                s.castSound.isEmpty() ? snd.cast : s.castSound, snd.cast, 0.55f, snd.castPitch);
    }

    /** Aura around the caster. */
    public static void aura(AbilityContext ctx) {
        send(ctx.level, ctx.caster.position(),
                payload(VfxPayload.AURA, ctx, ctx.caster.getId(), ctx.caster.position(), Vec3.ZERO, ctx.power, 0, 0));
    }

    /**
     * Range is measured from the start point only. A player near the end but more than 96 blocks
     * from the start does not get the beam.
     */
    public static void beam(AbilityContext ctx, Vec3 from, Vec3 to) {
        send(ctx.level, from, payload(VfxPayload.BEAM, ctx, ctx.caster.getId(), from, to, ctx.power, 0, 0));
    }

    /** Tether from just below the caster's eye to {@code target}'s centre.
     *  The payload's {@code entity} field is the target. */
    public static void link(AbilityContext ctx, LivingEntity target) {
        // Range is measured from the target's feet. The start is 0.3 below the caster's eye.
        send(ctx.level, target.position(),
                payload(VfxPayload.LINK, ctx, target.getId(),
                        ctx.eye().subtract(0.0, 0.3, 0.0),
                        target.getBoundingBox().getCenter(), ctx.power, 0, 0));
    }

    /** One-shot burst at {@code at}, plus the impact sound. */
    public static void impact(AbilityContext ctx, Vec3 at, float size) {
        dev.dalnoren.vfx.VfxSpec s = dev.dalnoren.vfx.VfxSpec.of(ctx.ability);
        // Entity -1 marks a burst tied to no entity.
        send(ctx.level, at, payload(VfxPayload.IMPACT, ctx, -1, at, Vec3.ZERO, size, 0, 0));
        Sounds snd = SOUNDS.get(s.motif);
        sound(ctx.level, at, s.impactSound.isEmpty() ? snd.impact : s.impactSound,
                snd.impact, 0.7f, snd.impactPitch);
    }

    /** An area field of effect. The first call sends the opening shape and
     *  plays the impact sound; later calls send the ongoing shape. */
    public static void area(AbilityContext ctx, Vec3 center, double radius, boolean first) {
        // AREA is the opening shape and PULSE the ongoing field. The radius is narrowed to float and
        // sent as the size.
        send(ctx.level, center,
                payload(first ? VfxPayload.AREA : VfxPayload.PULSE, ctx, ctx.caster.getId(),
                        center, Vec3.ZERO, (float) radius, 0, 0));
        if (first) {
            dev.dalnoren.vfx.VfxSpec s = dev.dalnoren.vfx.VfxSpec.of(ctx.ability);
            Sounds snd = SOUNDS.get(s.motif);
            sound(ctx.level, center, s.impactSound.isEmpty() ? snd.impact : s.impactSound,
                    snd.impact, 0.8f, snd.impactPitch * 0.85f);
        }
    }

    /** Effect landing on a target, at its centre. */
    public static void hit(AbilityContext ctx, LivingEntity target) {
        send(ctx.level, target.position(),
                payload(VfxPayload.HIT, ctx, target.getId(), target.getBoundingBox().getCenter(), Vec3.ZERO, ctx.power, 0, 0));
    }

    /** Summon effect at {@code at}. */
    public static void summon(AbilityContext ctx, Vec3 at) {
        send(ctx.level, at, payload(VfxPayload.SUMMON, ctx, -1, at, Vec3.ZERO, 1.0f, 0, 0));
    }

    /** Ward effect on the target. */
    public static void ward(AbilityContext ctx, LivingEntity target) {
        send(ctx.level, target.position(),
                payload(VfxPayload.WARD, ctx, target.getId(), target.position(), Vec3.ZERO, 1.0f, 0, 0));
    }

    /** Healing effect on the target. */
    public static void heal(AbilityContext ctx, LivingEntity target) {
        send(ctx.level, target.position(),
                payload(VfxPayload.HEAL, ctx, target.getId(), target.position(), Vec3.ZERO, 1.0f, 0, 0));
    }

    /** Enhancement effect on a buffed target. */
    public static void buff(AbilityContext ctx, LivingEntity target) {
        send(ctx.level, target.position(),
                payload(VfxPayload.BUFF, ctx, target.getId(), target.position(), Vec3.ZERO, 1.0f, 0, 0));
    }

    /** Vanishing effect at the caster. */
    public static void vanish(AbilityContext ctx) {
        send(ctx.level, ctx.caster.position(),
                payload(VfxPayload.VANISH, ctx, ctx.caster.getId(), ctx.caster.position(), Vec3.ZERO, 1.0f, 0, 0));
    }

    /** Divination gaze from the caster's eye along their look. */
    public static void divine(AbilityContext ctx) {
        send(ctx.level, ctx.caster.position(),
                payload(VfxPayload.DIVINE, ctx, ctx.caster.getId(), ctx.eye(), ctx.look(), 1.0f, 0, 0));
    }

    /** A streak from dash origin to destination. */
    public static void dash(AbilityContext ctx, Vec3 from, Vec3 to) {
        send(ctx.level, from, payload(VfxPayload.DASH, ctx, ctx.caster.getId(), from, to, 1.0f, 0, 0));
    }

    /** Creation effect from the caster's eye along their look. */
    public static void create(AbilityContext ctx) {
        send(ctx.level, ctx.caster.position(),
                payload(VfxPayload.CREATE, ctx, ctx.caster.getId(), ctx.eye(), ctx.look(), 1.0f, 0, 0));
    }

    /** Weather effect anchored at the caster. */
    public static void weather(AbilityContext ctx) {
        send(ctx.level, ctx.caster.position(),
                payload(VfxPayload.WEATHER, ctx, ctx.caster.getId(), ctx.caster.position(), Vec3.ZERO, 1.0f, 0, 0));
    }

    /** Terrain effect around {@code at}; {@code radius} is sent as the size. */
    public static void terrain(AbilityContext ctx, Vec3 at, float radius) {
        send(ctx.level, at, payload(VfxPayload.TERRAIN, ctx, ctx.caster.getId(), at, Vec3.ZERO, radius, 0, 0));
    }

    /**
     * Teleport effect for {@code e} moving from {@code from} to {@code to},
     * tagged with the {@link #CURRENT} ability context.
     */
    public static void teleport(ServerLevel level, LivingEntity e, Vec3 from, Vec3 to) {
        // CURRENT is read on the calling thread only. If nothing set it there, the payloads carry
        // an empty ability id.
        AbilityContext ctx = CURRENT.get();
        // Players near the arrival get flags 0; players only near the origin
        // get flags 1.
        for (ServerPlayer sp : level.players()) {
            // Arrival is tested first, so a player near both ends gets exactly one payload, with
            // flags 0.
            if (sp.position().distanceToSqr(to) < RANGE_SQ) {
                ModNetwork.send(sp, payload(VfxPayload.TELEPORT, ctx, e.getId(), from, to, 1.0f, 0, 0));
            } else if (sp.position().distanceToSqr(from) < RANGE_SQ) {
                ModNetwork.send(sp, payload(VfxPayload.TELEPORT, ctx, e.getId(), from, to, 1.0f, 0, 1));
            }
        }
    }

    // -------- door effects --------

    /** Keyhole effect at {@code at}. */
    public static void keyhole(ServerLevel level, Vec3 at, int color) {
        send(level, at, door(VfxPayload.KEYHOLE, at, Vec3.ZERO, 1.0f, color, 0));
    }

    /** Etch from {@code base} toward {@code side}, sent to everyone nearby. */
    public static void etch(ServerLevel level, Vec3 base, Vec3 side, int color) {
        send(level, base, door(VfxPayload.ETCH, base, side, 1.0f, color, 0));
    }

    /** One viewer's etch, sent to exactly that player with flags 1. */
    public static void etchFor(ServerPlayer viewer, Vec3 base, Vec3 side, int color) {
        // No range check is made; the viewer always receives it.
        ModNetwork.send(viewer, door(VfxPayload.ETCH, base, side, 1.0f, color, 1));
    }

    /** Door slam at {@code base} facing {@code forward}; {@code style} is
     *  sent as the size. */
    public static void doorSlam(ServerLevel level, Vec3 base, Vec3 forward, int style, int color) {
        // The int style is widened to float and travels as the size.
        send(level, base, door(VfxPayload.DOOR_SLAM, base, forward, style, color, 0));
    }

    /** A seam between {@code a} and {@code b}; {@code ticks} is sent as the
     *  size. */
    public static void seam(ServerLevel level, Vec3 a, Vec3 b, int ticks, int color) {
        // Range is measured from the midpoint of a and b, but both sounds play at a.
        send(level, a.add(b).scale(0.5), door(VfxPayload.SEAM, a, b, ticks, color, 0));
        sound(level, a, "minecraft:block.amethyst_cluster.break", "", 0.9f, 0.55f);
        sound(level, a, "minecraft:block.end_portal_frame.fill", "", 0.7f, 0.6f);
    }

    /** Fold effect at {@code at}. */
    public static void fold(ServerLevel level, Vec3 at, float size, int color) {
        send(level, at, door(VfxPayload.FOLD, at, Vec3.ZERO, size, color, 0));
    }

    /** Seal release at {@code at}, with a resonating sound. */
    public static void sealRelease(ServerLevel level, Vec3 at, int color) {
        send(level, at, door(VfxPayload.SEAL_RELEASE, at, Vec3.ZERO, 1.0f, color, 0));
        sound(level, at, "minecraft:block.amethyst_block.resonate", "", 1.0f, 0.7f);
    }

    /** Anchor effect at the feet. */
    public static void anchor(ServerLevel level, Vec3 feet, int color) {
        send(level, feet, door(VfxPayload.ANCHOR, feet, Vec3.ZERO, 1.0f, color, 0));
    }

    /** Shatter effect at {@code at}. */
    public static void shatter(ServerLevel level, Vec3 at, int color) {
        send(level, at, door(VfxPayload.SHATTER, at, Vec3.ZERO, 1.0f, color, 0));
    }

    /** Sends the given shape with no ability id. */
    public static void death(ServerLevel level, int shape, int entity, Vec3 a, Vec3 b, float size) {
        // The shape comes from the caller; colour and flags are always 0.
        send(level, a, new VfxPayload(shape, "", entity, a, b, size, 0, 0));
    }

    /** Substitution effect from {@code from} to {@code to}, with a
     *  fire-charge sound at {@code from}. */
    public static void substitute(ServerLevel level, LivingEntity victim, Vec3 from, Vec3 to) {
        // Shape 11 carries no ability id. The sound is played directly, so unlike sound() its
        // pitch gets no jitter.
        send(level, from, new VfxPayload(VfxPayload.SUBSTITUTE, "", victim.getId(), from, to, 1.0f, 0, 0));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    /**
     * Door shapes carry no ability id and no entity (-1); colour comes from the caller.
     */
    private static VfxPayload door(int shape, Vec3 a, Vec3 b, float size, int color, int flags) {
        return new VfxPayload(shape, "", -1, a, b, size, color, flags);
    }

    /** Ritual start at the block, with beacon and enchanting sounds. */
    public static void ritualStart(ServerLevel level, BlockPos pos, int color) {
        // Centres on the block's floor; for example pos (10, 64, -3) gives (10.5, 64, -2.5).
        Vec3 at = Vec3.atBottomCenterOf(pos);
        send(level, at, new VfxPayload(VfxPayload.RITUAL_START, "", -1, at, Vec3.ZERO, 1.0f, color, 0));
        sound(level, at, "minecraft:block.beacon.activate", "", 0.8f, 1.3f);
        sound(level, at, "minecraft:block.enchantment_table.use", "", 1.0f, 0.7f);
    }

    /** Ritual completion at the block, with beacon, amethyst and bell sounds. */
    public static void ritualComplete(ServerLevel level, BlockPos pos, int color) {
        Vec3 at = Vec3.atBottomCenterOf(pos);
        send(level, at, new VfxPayload(VfxPayload.RITUAL_COMPLETE, "", -1, at, Vec3.ZERO, 1.0f, color, 0));
        sound(level, at, "minecraft:block.beacon.power_select", "", 1.0f, 0.8f);
        sound(level, at, "minecraft:block.amethyst_block.resonate", "", 1.2f, 0.6f);
        sound(level, at, "minecraft:block.bell.resonate", "", 0.7f, 1.2f);
    }

    /** Loss of control around the player, with curse and shriek sounds. */
    public static void lostControl(ServerPlayer sp, int color) {
        send(sp.serverLevel(), sp.position(), new VfxPayload(VfxPayload.LOST_CONTROL, "", sp.getId(),
                sp.position(), Vec3.ZERO, 1.0f, color, 0));
        sound(sp.serverLevel(), sp.position(), "minecraft:entity.elder_guardian.curse", "", 0.8f, 0.6f);
        sound(sp.serverLevel(), sp.position(), "minecraft:block.sculk_shrieker.shriek", "", 0.9f, 0.7f);
    }

    /** Advancement around the player; a ritual advancement is larger, sets
     *  flags 1 and adds the end-portal sound. */
    public static void advance(ServerPlayer sp, int color, boolean ritual) {
        // A ritual advancement sends size 1.5 instead of 1.0 and flags 1 instead of 0.
        send(sp.serverLevel(), sp.position(), new VfxPayload(VfxPayload.ADVANCE, "", sp.getId(),
                sp.position(), Vec3.ZERO, ritual ? 1.5f : 1.0f, color, ritual ? 1 : 0));
        sound(sp.serverLevel(), sp.position(), "minecraft:block.beacon.activate", "", 1.0f, 0.7f);
        if (ritual) sound(sp.serverLevel(), sp.position(), "minecraft:block.end_portal.spawn", "", 0.5f, 1.4f);
    }

}

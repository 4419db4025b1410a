/*
 * Implements a divination ability. The constructor reads a mode and three settings, and cast
 * dispatches on the mode to one private reporter. Each reporter reads the world (entities,
 * structures, blocks, logs, weather or a random roll) and writes chat lines through send. The
 * search range scales with ctx.power, capped at three times the radius. Several reporters blur
 * names or distances when the caster's sequence number is high. skyLine draws a sky trail toward a
 * found spot, and revealTo builds the per-entity reading shared by target_info and beyonders.
 */
package dev.dalnoren.ability;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.world.structure.StructureFinder;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;

/**
 * Reveals information about the surroundings. {@code mode}:
 * <ul>
 *   <li>{@code danger}  — hostiles, rogue beyonders and beyonder players nearby (default)</li>
 *   <li>{@code beyonders} — rogue beyonders and beyonder players nearby, optionally in other dimensions</li>
 *   <li>{@code thin_places} — distance to the nearest mod structure</li>
 *   <li>{@code structure} — nearest mod structure, falling back to the MYSTICAL_SITES tag</li>
 *   <li>{@code ore}      — nearest rare block within reach</li>
 *   <li>{@code target_info} — path/sequence reveal on the targeted entity</li>
 *   <li>{@code player}   — direction and distance of up to three nearest players</li>
 *   <li>{@code death}    — the caster's last death location</li>
 *   <li>{@code scene}    — recent logged events around the looked-at block</li>
 *   <li>{@code weather}  — how long the current weather will last</li>
 *   <li>{@code fortune}  — a random good, neutral or bad omen</li>
 * </ul>
 *
 * With {@code fallen}, logged beyonder deaths nearby are listed as well. Targets with the
 * {@code ward_mental} status can't be read.
 */
public final class Divination implements AbilityEffect {

    /**
     * Chooses the reporter in cast; any string the switch does not match runs danger, just as
     * danger itself does.
     */
    private final String mode;
    /**
     * Base search radius in blocks; cast multiplies it by ctx.power capped at 3, so the default 64
     * reaches at most 192.
     */
    private final double radius;
    /**
     * Only read by beyonders, where it adds beyonder players from other levels to the local
     * results.
     */
    private final boolean otherDims;
    /**
     * When set, cast lists fallen records before the mode's own report, whatever the mode.
     */
    private final boolean fallen;

    public Divination(Params p) {
        this.mode = p.s("mode", "danger");
        this.radius = p.f("radius", 64);
        this.fallen = p.b("fallen", false);
        this.otherDims = p.b("other_dims", false);
    }

    /**
     * Door-pathway casters see a faint trail of particles in the sky toward the target.
     * Purely cosmetic; no-op for other paths.
     */
    static void skyLine(ServerPlayer sp, Vec3 to) {
        // Zeroing y keeps only the horizontal offset, so target height does not tilt the trail.
        // Offsets under one block return early, which also avoids normalizing a near-zero vector.
        Vec3 dir = to.subtract(sp.position()).multiply(1, 0, 1);
        if (dir.lengthSqr() < 1) return;
        if (!BeyonderManager.get(sp).pathwayId().equals("door")) return;
        dir = dir.normalize();
        // The trail starts ten blocks above the caster. Step i sits 1.5*i blocks along the
        // direction and 0.15*i higher: i=2 is 3 out and 0.3 up, i=24 is 36 out and 3.6 up.
        Vec3 base = sp.position().add(0, 10, 0);
        for (int i = 2; i <= 24; i++) {
            Vec3 p = base.add(dir.scale(i * 1.5)).add(0, i * 0.15, 0);
            // Sent only to the caster with the force flag set. Every fourth step (4, 8 and so on
            // up to 24) shows an end rod; the rest show pale blue dust.
            sp.serverLevel().sendParticles(sp, i % 4 == 0 ? ParticleTypes.END_ROD
                    : Fx.dust(0xCFE8FF, 1.2f), true, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Lists up to three logged beyonder deaths in this dimension within range, marking each spot
     * with soul particles.
     */
    private void fallen(AbilityContext ctx, ServerPlayer sp, double range) {
        // Records are matched by comparing their dim value with this dimension id string.
        String dim = ctx.level.dimension().location().toString();
        int shown = 0;
        for (var r : FallenLog.get(ctx.level.getServer()).candidates(ctx.level, sp.position())) {
            if (!r.dim().equals(dim)) continue;
            // Squared distances avoid a square root; with radius 64 and power 1, cast passes range
            // 128, so the cutoff is 16384.
            if (r.pos().distToCenterSqr(sp.position()) > range * range) continue;
            // The cap is checked after the filters, so only matching records count toward the
            // three.
            if (shown >= 3) break;
            // At 1200 ticks per minute, 3000 elapsed ticks show as 2 minutes. The max keeps a
            // record stamped later than now from showing a negative age.
            long mins = Math.max(0, (ctx.level.getGameTime() - r.time()) / 1200);
            send(sp, Component.translatable("message.lotm.divination.fallen",
                    r.name(), r.pos().getX(), r.pos().getY(), r.pos().getZ(), mins)
                    .withStyle(ChatFormatting.GRAY));
            // Eight soul-particle bursts stacked half a block apart, from 0 to 3.5 blocks above
            // the block centre.
            for (int i = 0; i < 8; i++)
                ctx.level.sendParticles(sp, ParticleTypes.SOUL, true,
                        r.pos().getX() + 0.5, r.pos().getY() + i * 0.5, r.pos().getZ() + 0.5,
                        2, 0.2, 0.1, 0.2, 0.01);
            shown++;
        }
        if (shown == 0) {
            send(sp, Component.translatable("message.lotm.divination.no_fallen")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        ServerPlayer sp = ctx.player();
        // Casts with no player get no effects or sound, and the cast reports failure.
        if (sp == null) return false;
        Vfx.divine(ctx);
        Fx.play(ctx.level, sp.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.2f);
        // Power scales the radius but is capped at 3: radius 64 with power 1.5 gives 96, and power
        // 5 gives 192.
        double r = radius * Math.min(3.0f, ctx.power);
        // Runs before the mode switch, so the fallen list appears above the mode's output; its
        // range is twice r.
        if (fallen) fallen(ctx, sp, r * 2);
        return switch (mode) {
            // Player search uses twenty times r, e.g. 1280 blocks at radius 64 and power 1.
            case "player" -> players(ctx, sp, r * 20);
            case "structure" -> structure(ctx, sp);
            // Scan half-width starts at 8, grows by 4 per point of power and is capped at 24;
            // power 1 gives 12, a 25-block cube.
            case "ore" -> ore(ctx, sp, (int) Math.min(24, 8 + 4 * ctx.power));
            case "target_info" -> {
                LivingEntity t = ctx.findTarget(32, false);
                if (t == null) {
                    // Only this mode fails the cast for lack of a target; the notice goes to the
                    // action bar.
                    sp.displayClientMessage(Component.translatable("message.lotm.no_target"), true);
                    yield false;
                }
                revealTo(ctx, t);
                yield true;
            }
            case "beyonders" -> beyonders(ctx, sp, r);
            case "thin_places" -> thinPlaces(ctx, sp);
            case "death" -> death(sp);
            case "scene" -> scene(ctx, sp);
            case "weather" -> weather(ctx, sp);
            case "fortune" -> fortune(ctx, sp);
            default -> danger(ctx, sp, r);
        };
    }

    private static void send(ServerPlayer sp, Component c) {
        // Every line from this class starts with a light-purple star glyph.
        sp.sendSystemMessage(Component.literal("✧ ").withStyle(ChatFormatting.LIGHT_PURPLE).append(c));
    }

    /** Cardinal/ordinal direction from {@code from} toward {@code to}. */
    static String direction(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dz = to.z - from.z;
        // atan2(dz, dx) measures from east (+x) toward south (+z), and adding 450 turns north (-z)
        // into 0 while keeping the value positive. Due east gives (0+450)%360=90, index 2; due
        // north gives (-90+450)%360=0; due south gives 540%360=180, index 4.
        double angle = (Math.toDegrees(Math.atan2(dz, dx)) + 450) % 360; // compass-style
        String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        // Angles of 337.5 or more round to 8, which % 8 wraps back to north.
        return names[(int) Math.round(angle / 45) % 8];
    }

    private boolean players(AbilityContext ctx, ServerPlayer sp, double range) {
        // Non-spectator players in the caster's level within range, nearest first, so the subList
        // below keeps the three closest.
        java.util.List<ServerPlayer> others = ctx.level.players().stream()
                .filter(p -> p != sp && !p.isSpectator() && p.distanceTo(sp) <= range)
                .sorted(java.util.Comparator.comparingDouble(p -> p.distanceToSqr(sp)))
                .toList();
        if (others.isEmpty()) {
            send(sp, Component.translatable("message.lotm.divination.no_player"));
            // An empty result still counts as a successful cast.
            return true;
        }
        // Reveal up to 3 targets; each reveal depends on the sequence gap between seer and seen.
        for (ServerPlayer o : others.subList(0, Math.min(3, others.size()))) {
            // Decoyed targets give a false reading and are told who looked.
            if (dev.dalnoren.ability.Statuses.has(o, "divine_decoy")) {
                // The fake point is shifted by -200 to 199 blocks on x and z, and both the
                // direction and the distance come from it.
                Vec3 fake = o.position().add(ctx.level.random.nextInt(400) - 200, 0,
                        ctx.level.random.nextInt(400) - 200);
                send(sp, Component.translatable("message.lotm.divination.player",
                        Component.translatable("message.lotm.divination.someone"),
                        direction(sp.position(), fake), (int) fake.distanceTo(sp.position())));
                // The decoy holder is told in chat, not on the action bar, who cast.
                o.displayClientMessage(Component.translatable("message.lotm.divination.decoyed",
                        sp.getDisplayName()).withStyle(ChatFormatting.DARK_AQUA), false);
                continue;
            }
            // Hidden when warded, when DoorPowers says so, or when the target's sequence is more
            // than two below the caster's: caster 7 cannot read 4 but can read 5.
            if (dev.dalnoren.ability.Statuses.has(o, "ward_mental")
                    || BeyonderManager.get(o).sequence() < ctx.casterSequence - 2
                    || DoorPowers.unreadable(o, ctx.casterSequence)) {
                send(sp, Component.translatable("message.lotm.divination.player_hidden"));
                continue;
            }
            skyLine(sp, o.position());
            int dist = (int) o.distanceTo(sp);
            // Casters above Sequence 6 only get the distance rounded up to 50 blocks and no name.
            boolean precise = ctx.casterSequence <= 6;
            // Imprecise readings round up to the next multiple of 50: 0 to 49 shows 50, 120 shows
            // 150 and an exact 100 also shows 150.
            int shown = precise ? dist : ((dist / 50) + 1) * 50;
            net.minecraft.network.chat.MutableComponent who = precise
                    ? Component.literal(o.getGameProfile().getName()).withStyle(ChatFormatting.GOLD)
                    : Component.translatable("message.lotm.divination.someone");
            send(sp, Component.translatable("message.lotm.divination.player",
                    who, direction(sp.position(), o.position()), shown));
        }
        return true;
    }

    private boolean thinPlaces(AbilityContext ctx, ServerPlayer sp) {
        // The filter accepts every structure, so the nearest of any kind is used.
        StructureFinder.Found f = StructureFinder.nearest(ctx.level, sp.blockPosition(), x -> true);
        if (f == null) {
            send(sp, Component.translatable("message.lotm.divination.no_structure"));
            return true;
        }
        Vec3 at = Vec3.atCenterOf(f.pos());
        // Horizontal distance only: the structure centre's height is replaced by the caster's own
        // y.
        double dist = Math.sqrt(sp.distanceToSqr(at.x, sp.getY(), at.z));
        if (dist <= 24) {
            // Within 24 blocks the caster gets the thin_place status instead of a trail and
            // direction.
            Statuses.set(sp, "thin_place", 1200, 1);
            send(sp, Component.translatable("message.lotm.divination.thin_here"));
        } else {
            skyLine(sp, at);
            send(sp, Component.translatable("message.lotm.divination.thin_there",
                    direction(sp.position(), at), (int) dist));
        }
        return true;
    }

    private boolean structure(AbilityContext ctx, ServerPlayer sp) {
        StructureFinder.Found f = StructureFinder.nearest(ctx.level, sp.blockPosition(), x -> true);
        if (f == null) {
            // Fall back to the structure tag so map-location places still count.
            net.minecraft.core.BlockPos pos = ctx.level.findNearestMapStructure(
                    dev.dalnoren.registry.ModTags.MYSTICAL_SITES, sp.blockPosition(), 64, false);
            // The tag search reaches 64 chunks out and, with false, does not skip structures found
            // before; null means none was found.
            if (pos == null) {
                send(sp, Component.translatable("message.lotm.divination.no_structure"));
                return true;
            }
            // This fallback distance is full 3D, unlike the horizontal distance in the found
            // branch below.
            int dist = (int) Math.sqrt(pos.distSqr(sp.blockPosition()));
            // Sequences 7 and lower see the exact number; higher ones see it rounded up to the
            // next hundred with a tilde, e.g. 250 shows ~300 and 99 shows ~100.
            send(sp, Component.translatable("message.lotm.divination.structure",
                    direction(sp.position(), Vec3.atCenterOf(pos)),
                    ctx.casterSequence <= 7 ? String.valueOf(dist) : "~" + ((dist / 100) + 1) * 100));
            return true;
        }
        net.minecraft.core.BlockPos pos = f.pos();
        skyLine(sp, Vec3.atCenterOf(pos));
        // Passing the structure's own y cancels the vertical part, so this is a horizontal
        // distance.
        int dist = (int) Math.sqrt(pos.distToCenterSqr(sp.getX(), pos.getY(), sp.getZ()));
        String shown = ctx.casterSequence <= 7 ? String.valueOf(dist) : "~" + ((dist / 100) + 1) * 100;
        // Low sequences know the name; high sequences only get the tier.
        net.minecraft.network.chat.Component what = ctx.casterSequence <= 6
                ? Component.translatable("message.lotm.divination.structure_named",
                        f.def().displayName(), f.def().tierName())
                : f.def().tierName();
        send(sp, Component.translatable("message.lotm.divination.structure_found",
                what, direction(sp.position(), Vec3.atCenterOf(pos)), shown));
        return true;
    }

    /**
     * Block types the ore scan accepts, checked with one set lookup per block.
     */
    private static final java.util.Set<net.minecraft.world.level.block.Block> TREASURE = java.util.Set.of(
            net.minecraft.world.level.block.Blocks.DIAMOND_ORE,
            net.minecraft.world.level.block.Blocks.DEEPSLATE_DIAMOND_ORE,
            net.minecraft.world.level.block.Blocks.EMERALD_ORE,
            net.minecraft.world.level.block.Blocks.DEEPSLATE_EMERALD_ORE,
            net.minecraft.world.level.block.Blocks.ANCIENT_DEBRIS,
            net.minecraft.world.level.block.Blocks.GOLD_ORE,
            net.minecraft.world.level.block.Blocks.DEEPSLATE_GOLD_ORE,
            net.minecraft.world.level.block.Blocks.AMETHYST_CLUSTER);

    private boolean ore(AbilityContext ctx, ServerPlayer sp, int r) {
        net.minecraft.core.BlockPos origin = sp.blockPosition();
        net.minecraft.core.BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Scans a full cube of side 2r+1 around the caster: 15625 block reads at r=12 and 117649
        // at the cap of 24.
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    m.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (TREASURE.contains(ctx.level.getBlockState(m).getBlock())) {
                        // Squared corner-to-corner distance. The strict < keeps the first hit at a
                        // tied distance, the one with the lowest x, then y, then z offset.
                        double d = m.distSqr(origin);
                        if (d < bestD) {
                            bestD = d;
                            // The mutable cursor is reused on every step, so the winner has to be
                            // copied out.
                            best = m.immutable();
                        }
                    }
                }
        if (best == null) {
            send(sp, Component.translatable("message.lotm.divination.no_ore"));
            return true;
        }
        String name = ctx.level.getBlockState(best).getBlock().getName().getString();
        // A see-through label over the find for a while.
        var glint = dev.dalnoren.registry.ModEntities.HOLO.get().create(ctx.level);
        glint.moveTo(best.getX() + 0.5, best.getY() + 0.3, best.getZ() + 0.5);
        glint.setup(net.minecraft.network.chat.Component.literal("✦ " + name), 200, 0x9CFF9C, -1);
        glint.setSeeThrough(true);
        ctx.level.addFreshEntity(glint);
        // Grants the lucky_drop status for two minutes.
        Statuses.set(sp, "lucky_drop", 2400, 1);
        // Height difference shown signed, e.g. +3 or -11, beside the truncated square root of the
        // best squared distance.
        int dy = best.getY() - origin.getY();
        send(sp, Component.translatable("message.lotm.divination.ore",
                name, direction(sp.position(), Vec3.atCenterOf(best)),
                (int) Math.sqrt(bestD), (dy >= 0 ? "+" + dy : String.valueOf(dy))));
        return true;
    }

    private boolean danger(AbilityContext ctx, ServerPlayer sp, double r) {
        // The box is the caster's block grown by r on every side, so its corners lie farther than
        // r; the predicate keeps living monsters, rogue beyonders and beyonder players.
        java.util.List<LivingEntity> threats = ctx.level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(sp.blockPosition()).inflate(r),
                e -> e != sp && e.isAlive() && (e instanceof net.minecraft.world.entity.monster.Enemy
                        || e instanceof RogueBeyonderEntity
                        || (e instanceof Player p && BeyonderManager.get(p).isBeyonder())));
        if (threats.isEmpty()) {
            send(sp, Component.translatable("message.lotm.divination.safe"));
            return true;
        }
        // The threat with the highest max health is the one named and traced.
        LivingEntity worst = threats.stream()
                .max(java.util.Comparator.comparingDouble(LivingEntity::getMaxHealth))
                .orElse(threats.get(0));
        skyLine(sp, worst.position());
        // Mark each threat with an end-rod sparkle.
        for (LivingEntity t : threats) {
            // Sparkles go only to the caster, 0.6 above each threat's head.
            sp.serverLevel().sendParticles(sp, ParticleTypes.END_ROD, true,
                    t.getX(), t.getY() + t.getBbHeight() + 0.6, t.getZ(), 5, 0.1, 0.1, 0.1, 0);
        }
        // The count covers every entity in the cube, while the glow below reaches only those
        // closer than r in a straight line.
        send(sp, Component.translatable("message.lotm.divination.danger",
                threats.size(), worst.getDisplayName(), direction(sp.position(), worst.position())));
        // Glow for a few seconds so the caster can see them through walls.
        for (LivingEntity t : threats)
            if (t.distanceTo(sp) < r)
                t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false));
        return true;
    }

    private boolean beyonders(AbilityContext ctx, ServerPlayer sp, double r) {
        // Copied into an ArrayList so it can be sorted and extended. Unlike danger, there is no
        // isAlive check.
        java.util.List<LivingEntity> found = new java.util.ArrayList<>(ctx.level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(sp.blockPosition()).inflate(r),
                e -> e != sp && (e instanceof RogueBeyonderEntity
                        || (e instanceof Player p && BeyonderManager.get(p).isBeyonder()))));
        // Sorted before players from other levels are appended, so those follow in player-list
        // order, unsorted.
        found.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(sp)));
        // Optionally add beyonder players in other dimensions, except the pocket dimension.
        if (otherDims) {
            for (ServerPlayer o : sp.server.getPlayerList().getPlayers()) {
                if (o.level() == ctx.level) continue; // same-level ones are covered by the area search
                if (!BeyonderManager.get(o).isBeyonder() || o.isSpectator()) continue;
                if (o.level().dimension().equals(dev.dalnoren.world.LotmDimensions.POCKET)) continue;
                found.add(o);
            }
            // Only called when otherDims is set, with the full combined list.
            dev.dalnoren.ability.DoorPowers.recordSighted(sp, found);
        }
        if (found.isEmpty()) {
            send(sp, Component.translatable("message.lotm.divination.no_beyonders"));
            return true;
        }
        // Each entity gets its own revealTo line with its own ward and sequence checks.
        for (LivingEntity e : found) revealTo(ctx, e);
        return true;
    }

    private boolean death(ServerPlayer sp) {
        // Empty when the player has no recorded death.
        var loc = sp.getLastDeathLocation();
        if (loc.isEmpty()) {
            send(sp, Component.translatable("message.lotm.divination.no_death"));
        } else {
            var p = loc.get().pos();
            send(sp, Component.translatable("message.lotm.divination.death",
                    p.getX(), p.getY(), p.getZ(), loc.get().dimension().location().toString()));
        }
        return true;
    }

    /** Read the log of recent events around the targeted block. */
    private boolean scene(AbilityContext ctx, ServerPlayer sp) {
        // A miss falls back to the caster's own block as the centre.
        net.minecraft.world.phys.BlockHitResult hit = ctx.lookBlock(32);
        net.minecraft.core.BlockPos at = hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? hit.getBlockPos() : sp.blockPosition();
        // Entries within 6 of the centre, used to build the listing below.
        java.util.List<SceneLog.Entry> entries = SceneLog.near(ctx.level, at, 6);
        if (entries.isEmpty()) {
            // the fallback: where did I last die?
            return death(sp);
        }
        // Compared with each entry's actorSequence: an equal or lower number sees the name, so
        // viewer 5 sees a sequence-7 actor but not a sequence-3 one.
        int viewer = BeyonderManager.get(sp).sequence();
        long now = ctx.level.getGameTime();
        // The header counts every entry, but only the first eight are listed.
        send(sp, Component.translatable("message.lotm.scene.header", entries.size())
                .withStyle(ChatFormatting.GOLD));
        for (SceneLog.Entry e : entries.subList(0, Math.min(8, entries.size()))) {
            // Your own trace, the actor's name if the viewer's sequence is at or below theirs, or a veil.
            net.minecraft.network.chat.MutableComponent who = e.actor().equals(sp.getUUID())
                    ? Component.translatable("message.lotm.scene.you")
                    : viewer <= e.actorSequence()
                    ? Component.literal(e.actorName()).withStyle(ChatFormatting.YELLOW)
                    : Component.translatable("message.lotm.scene.unknown").withStyle(ChatFormatting.DARK_GRAY);
            // Whole minutes at 1200 ticks each; under one minute shows as just now.
            long mins = (now - e.time()) / 1200;
            Component when = mins < 1
                    ? Component.translatable("message.lotm.scene.just_now")
                    : Component.translatable("message.lotm.scene.minutes_ago", mins);
            // The key comes from the entry kind's lower-case name, so each kind needs its own
            // scene translation.
            send(sp, Component.translatable("message.lotm.scene." + e.kind().name().toLowerCase(java.util.Locale.ROOT),
                    when, who, e.detail(), e.pos().getX(), e.pos().getY(), e.pos().getZ()));
        }
        return true;
    }

    /** Reports how long the current weather will last, in minutes. */
    private boolean weather(AbilityContext ctx, ServerPlayer sp) {
        // Only server level data carries the weather timers; otherwise nothing is sent, but the
        // cast still succeeds.
        if (ctx.level.getLevelData() instanceof ServerLevelData data) {
            boolean raining = ctx.level.isRaining();
            int ticks = raining ? data.getRainTime() : Math.max(data.getClearWeatherTime(), data.getRainTime());
            // Ticks shown as whole minutes, never below 1: 3000 ticks shows 2, and 500 shows 1.
            send(sp, Component.translatable(raining
                    ? "message.lotm.divination.weather_rain" : "message.lotm.divination.weather_clear",
                    Math.max(1, ticks / 1200)));
        }
        return true;
    }

    private boolean fortune(AbilityContext ctx, ServerPlayer sp) {
        // Three equally likely outcomes, 0 to 2, mapped to good, neutral and bad.
        int roll = ctx.level.random.nextInt(3);
        String key = switch (roll) {
            case 0 -> "message.lotm.divination.fortune_good";
            case 1 -> "message.lotm.divination.fortune_neutral";
            default -> "message.lotm.divination.fortune_bad";
        };
        send(sp, Component.translatable(key));
        // A good omen gives Luck for 2400 ticks and a bad one Resistance for 600; neutral gives
        // nothing.
        if (roll == 0) sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.LUCK, 2400, 0));
        else if (roll == 2) sp.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 600, 0));
        return true;
    }

    /** Reveal an entity's name + pathway + sequence to the seer, subject to gap + ward checks. */
    public static void revealTo(AbilityContext ctx, LivingEntity target) {
        // Uses ctx.caster rather than ctx.player(), and sends nothing when the caster is not a
        // server player.
        if (!(ctx.caster instanceof ServerPlayer sp)) return;
        // The line starts with the display name and health rounded half-up to whole numbers, e.g.
        // 13.5 of 20 shows 14/20.
        net.minecraft.network.chat.MutableComponent line = Component.empty()
                .append(target.getDisplayName().copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(String.format(" ♥ %.0f/%.0f", target.getHealth(), target.getMaxHealth()))
                        .withStyle(ChatFormatting.RED));

        // Sequence/pathway lookup.
        int theirSeq = 10;
        // theirSeq stays 10 and pw stays null for mobs and non-beyonder players, which then read
        // as ordinary.
        dev.dalnoren.data.Pathway pw = null;
        if (target instanceof Player p) {
            BeyonderData d = BeyonderManager.get(p);
            if (d.isBeyonder()) {
                theirSeq = d.sequence();
                pw = d.getPathway();
            }
        } else if (target instanceof RogueBeyonderEntity rb) {
            theirSeq = rb.getSequenceRank();
            pw = rb.getPathway();
        }

        // Target in another dimension: show which one.
        if (target.level() != ctx.level)
            line.append(Component.literal(" @ " + target.level().dimension().location().getPath())
                    .withStyle(ChatFormatting.DARK_AQUA));

        // Only pathway holders face the hidden check, and it is stricter than in players: a gap of
        // more than one hides, so caster 7 reads 6 but not 5.
        if (pw != null) {
            // Warded, much stronger or unreadable targets read as "shrouded".
            boolean hidden = dev.dalnoren.ability.Statuses.has(target, "ward_mental")
                    || theirSeq < ctx.casterSequence - 1
                    || DoorPowers.unreadable(target, ctx.casterSequence);
            if (hidden) {
                line.append(Component.translatable("message.lotm.reveal.shrouded")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            } else {
                // A null sequence from the pathway shows as a question mark.
                dev.dalnoren.data.Sequence s = pw.sequence(theirSeq);
                line.append(Component.literal(" • ").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(pw.displayName()).withColor(pw.color()))
                        .append(Component.literal(" • " + (s == null ? "?" : s.title()))
                                .withStyle(ChatFormatting.GRAY));
                if (target instanceof Player p) {
                    // Loss of control is floored to an int and shown in dark red above 60.
                    int loc = net.minecraft.util.Mth.floor(BeyonderManager.get(p).lossOfControl());
                    line.append(Component.translatable("message.lotm.reveal.madness", loc)
                            .withStyle(loc > 60 ? ChatFormatting.DARK_RED : ChatFormatting.DARK_GRAY));
                }
            }
        } else {
            line.append(Component.translatable("message.lotm.reveal.ordinary").withStyle(ChatFormatting.DARK_GRAY));
        }

        send(sp, line);
    }
}

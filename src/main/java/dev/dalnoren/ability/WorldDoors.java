package dev.dalnoren.ability;

import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.world.Domains;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.PocketSpaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Door primitives: open linked door pairs across levels, find safe landings,
 * pick destinations, and handle the pocket-space. The door abilities decide
 * which of these to call and with what parameters.
 */
public final class WorldDoors {

    private WorldDoors() {}

    /** Doors each caster left open, so one activation can slam them all. */
    private static final Map<UUID, List<SpiritDoor>> OPEN = new HashMap<>();

    /** Where a door leads: a level and a position in it. */
    public record Destination(ServerLevel level, Vec3 pos) {}

    /** Open a linked pair of doors: the entrance two blocks in front of the
     *  caster, the exit at {@code to} in {@code there}. The pair is tracked so
     *  {@link #slam} can close it. */
    public static SpiritDoor[] open(AbilityContext ctx, ServerLevel there,
                                    Vec3 to, int lifeTicks, int style,
                                    boolean alliesOnly) {
        var c = ctx.caster;
        float yaw = c.getYRot();
        float rad = yaw * Mth.DEG_TO_RAD;
        // Yaw 0 points along +Z and yaw 90 along -X, so facing is a flat unit vector. For example,
        // yaw 90 gives (-1, 0, 0).
        Vec3 facing = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
        Vec3 entrance = c.position().add(facing.scale(2.0));
        return openAt(ctx, entrance, yaw, there, to, lifeTicks, style, alliesOnly, true);
    }

    /** {@link #open} with the entrance position and facing given by the caller;
     *  {@code track} records the pair for {@link #slam}. */
    public static SpiritDoor[] openAt(AbilityContext ctx, Vec3 entrance, float yaw,
                                      ServerLevel there,
                                      Vec3 to, int lifeTicks, int style,
                                      boolean alliesOnly, boolean track) {
        var c = ctx.caster;
        float rad = yaw * Mth.DEG_TO_RAD;
        Vec3 facing = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
        // The exit door sits one block short of the target. Travellers then land at exit plus 1.3
        // blocks, which is 0.3 blocks past the target along the facing.
        Vec3 exit = to.subtract(facing.scale(1.0));
        // pin the far chunk so the exit doorway gets loaded
        if (there != ctx.level)
            there.getChunkSource().addRegionTicket(TicketType.PORTAL,
                    new ChunkPos(BlockPos.containing(exit)), 3,
                    BlockPos.containing(exit));
        var a = Doors.spawn(ctx.level, entrance, yaw, lifeTicks, style, ctx.color());
        var b = there == ctx.level
                ? Doors.spawn(there, exit, yaw, lifeTicks, style, ctx.color())
                // another level: build the door now and add it once that chunk's
                // entities are loaded
                : deferred(there, exit, yaw, lifeTicks, style, ctx.color());
        // travellers arrive 1.3 blocks out from the opposite door
        a.link(c.getUUID(), there.dimension(), exit.add(facing.scale(1.3)), yaw);
        // The return door lands travellers 1.3 blocks behind the entrance, which is 0.7 blocks in
        // front of where the caster stood. The added 180 degrees turns them to face away from the
        // doorway.
        b.link(c.getUUID(), ctx.level.dimension(), entrance.subtract(facing.scale(1.3)), yaw + 180);
        a.alliesOnly(alliesOnly);
        b.alliesOnly(alliesOnly);
        if (track) {
            List<SpiritDoor> held = OPEN.computeIfAbsent(c.getUUID(), k -> new ArrayList<>());
            // Dead doors are pruned on each open so the caster's list doesn't grow without bound.
            held.removeIf(d -> !d.isAlive());
            // Both halves of a pair are tracked together, so a slam closes both sides.
            held.add(a);
            held.add(b);
        }
        Fx.play(ctx.level, entrance, SoundEvents.WOODEN_DOOR_OPEN, 1.0f, 0.6f);
        return new SpiritDoor[] { a, b };
    }

    /** A door created for {@code there} but only added to it once the chunk at
     *  {@code at} has its entities loaded; the check is retried every few ticks
     *  and stops if the door was removed meanwhile. */
    private static SpiritDoor deferred(ServerLevel there,
                                       Vec3 at, float yaw,
                                       int lifeTicks, int style, int color) {
        SpiritDoor door = ModEntities.SPIRIT_DOOR.get().create(there);
        door.moveTo(at.x, at.y, at.z, yaw, 0f);
        door.setup(lifeTicks, style, color);
        long chunk = new ChunkPos(BlockPos.containing(at)).toLong();
        // Returning true keeps the check going and false ends it. The second argument is never
        // under 40. A 300-tick door gives 60.
        Scheduler.repeat(5, Math.max(40, lifeTicks / 5), n -> {
            // A door removed first, for example by a slam through the tracked list, is never
            // added.
            if (door.isRemoved()) return false;
            // Until the chunk's entities are loaded, it keeps waiting.
            if (!there.areEntitiesLoaded(chunk)) return true;
            there.addFreshEntity(door);
            Fx.play(there, at, SoundEvents.WOODEN_DOOR_OPEN, 1.0f, 0.7f);
            return false;
        });
        return door;
    }

    /** Slam every door the caster left open. Returns false when no door of
     *  theirs is still standing. */
    public static boolean slam(LivingEntity caster, float strength) {
        List<SpiritDoor> held = OPEN.get(caster.getUUID());
        if (held == null) return false;
        held.removeIf(d -> !d.isAlive());
        // Empty lists are dropped so the map doesn't keep an entry per caster.
        if (held.isEmpty()) { OPEN.remove(caster.getUUID()); return false; }
        // The loop runs over a copy so it survives any change to held while a door slams.
        for (SpiritDoor d : List.copyOf(held)) d.slam(caster, strength);
        // After a slam the caster's doors are no longer tracked, whatever the slam did to them.
        OPEN.remove(caster.getUUID());
        return true;
    }

    /** Does the caster still have a standing door waiting for the slam? */
    public static boolean holdsOpen(LivingEntity caster) {
        List<SpiritDoor> held = OPEN.get(caster.getUUID());
        // Dead doors are skipped here without pruning the list.
        return held != null && held.stream().anyMatch(d -> d.isAlive());
    }

    /** Drops every tracked door. */
    public static void clear() { OPEN.clear(); }

    /**
     * Open a door toward the destination named by the ability's "target"
     * parameter, or handle a pending far-door request first.
     */
    public static boolean travel(AbilityContext ctx, double dist) {
        if (!(ctx.caster instanceof ServerPlayer sp)) return false;
        Params p = ctx.p();
        FarDoor.Request pending = FarDoor.pending(sp);
        // A pending far-door request takes priority over the target parameter.
        if (pending != null) return FarDoor.open(ctx, sp, pending);
        // a far target may start a far-door request instead of opening now
        String goal = p.s("target", "");
        // A successful offer opens nothing yet, so travel reports false. A failed offer falls
        // through to the normal far landing.
        if (goal.equals("far") && FarDoor.offer(ctx, sp)) return false;
        Destination dest = destination(ctx, sp, dist);
        if (dest == null) return false;
        // the same gates a player's own travel must pass
        if (dest.level != ctx.level && !Domains.mayEnter(sp, dest.level.dimension())) {
            refuse(sp);
            return false;
        }
        // The "door" parameter is in seconds: 10 gives 200 ticks.
        int lifeTicks = Math.round(p.f("door", 10f) * 20f);
        // the door's look follows the destination dimension
        int style = style(dest.level.dimension());
        open(ctx, dest.level, dest.pos, lifeTicks, style, false);
        DoorPowers.rememberDestination(sp, ctx.variant);
        return true;
    }

    /**
     * Where a door opened from {@code ctx} should lead, or null when there is
     * none. Shared by {@link #travel} and {@link #redirectPortal}.
     */
    @Nullable
    public static Destination destination(AbilityContext ctx, ServerPlayer sp, double dist) {
        Params p = ctx.p();
        return switch (p.s("target", "")) {
            case "far" -> far(ctx, dist);
            case "sighted" -> sighted(ctx, sp);
            default -> null;
        };
    }

    /**
     * Sends a player who touched a portal to their travelers_door destination
     * instead, when they hold that ability at a high enough sequence.
     */
    public static boolean redirectPortal(ServerPlayer sp) {
        var data = BeyonderManager.get(sp);
        Ability door = AbilityRegistry.get("door:travelers_door", data);
        // The redirect happens only when this ability's sequence is not below the player's
        // sequence in "door".
        if (door == null || door.sequence() < data.sequenceIn("door")) return false;
        AbilityContext ctx = BeyonderManager.context(sp, data, door, null);
        // reach scaled by power, capped at two and a half times the base
        Destination dest = destination(ctx, sp,
                ctx.p().f("distance", 400f) * Math.min(2.5f, 0.8f + 0.2f * ctx.power));
        if (dest == null) return false;
        if (dest.level != ctx.level && !Domains.mayEnter(sp, dest.level.dimension())) {
            refuse(sp);
            return false;
        }
        // short cooldown on portal redirection
        Statuses.set(sp, "door_portal_cd", 60, 1f);
        var to = dest.pos;
        // The move runs one tick later, outside the portal-touch call. The player may have died by
        // then, hence the check.
        Scheduler.later(1, () -> {
            if (!sp.isAlive()) return;
            sp.teleportTo(dest.level, to.x, to.y, to.z,
                    sp.getYRot(), sp.getXRot());
            sp.resetFallDistance();
            // a short-lived door at the arrival point
            Doors.spawn(dest.level, to, sp.getYRot(), 30, style(dest.level.dimension()), ctx.color());
        });
        return true;
    }

    /** Tells the player the door was refused, with an iron-door sound. */
    private static void refuse(ServerPlayer sp) {
        sp.displayClientMessage(Component.translatable("message.lotm.door_refused")
                .withStyle(ChatFormatting.GRAY), true);
        sp.level().playSound(null, sp.blockPosition(),
                SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.PLAYERS, 1.0f, 1.6f);
    }

    /** Shows a failure message when the caster is a player. */
    static void fail(LivingEntity c, String key) {
        if (c instanceof ServerPlayer sp)
            sp.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.GRAY), true);
    }

    /** The doorway's look for the destination dimension. */
    public static int style(ResourceKey<Level> dim) {
        if (dim.equals(Level.NETHER)) return SpiritDoor.STYLE_NETHER;
        if (dim.equals(Level.END)) return SpiritDoor.STYLE_END;
        if (dim.equals(LotmDimensions.FORSAKEN)) return SpiritDoor.STYLE_FORSAKEN;
        if (dim.equals(LotmDimensions.ASTRAL)) return SpiritDoor.STYLE_ASTRAL;
        if (dim.equals(LotmDimensions.COSMOS)) return SpiritDoor.STYLE_COSMOS;
        if (dim.equals(LotmDimensions.GRAY_FOG)) return SpiritDoor.STYLE_FOG;
        if (dim.equals(LotmDimensions.POCKET)) return SpiritDoor.STYLE_POCKET;
        if (dim.equals(LotmDimensions.UNDERWORLD)) return SpiritDoor.STYLE_UNDERWORLD;
        return SpiritDoor.STYLE_DOOR;
    }

    /** A landing {@code dist} blocks along the caster's horizontal look, on the
     *  caster's own level. */
    @Nullable
    private static Destination far(AbilityContext ctx, double dist) {
        // Looking straight up or down flattens to a zero vector. The search then starts in the
        // caster's own column.
        Vec3 dir = ctx.look().multiply(1, 0, 1).normalize();
        Vec3 p = ctx.caster.position().add(dir.scale(dist));
        Vec3 spot = arrival(ctx.level, ctx.caster, p.x, p.z, ctx.caster.getY());
        if (spot == null) {
            fail(ctx.caster, "message.lotm.teleport_failed");
            return null;
        }
        return new Destination(ctx.level, spot);
    }

    /** A landing eight blocks off diagonally from the first sighted player who
     *  can be reached. */
    @Nullable
    private static Destination sighted(AbilityContext ctx, ServerPlayer sp) {
        for (UUID id : DoorPowers.sighted(sp)) {
            ServerPlayer o = sp.server.getPlayerList().getPlayer(id);
            // players inside the pocket dimension can't be reached
            if (o == null || o == sp || !o.isAlive() || o.isSpectator()
                    || o.level().dimension().equals(LotmDimensions.POCKET)) continue;
            // Each axis gets plus or minus 8, so the spot is one of four diagonal corners about
            // 11.3 blocks from the target. The landing is sized for the caster but searched on the
            // target's level.
            Vec3 off = o.position().add(ctx.level.random.nextBoolean() ? 8 : -8, 0,
                    ctx.level.random.nextBoolean() ? 8 : -8);
            Vec3 spot = arrival(o.serverLevel(), sp, off.x, off.z, o.getY());
            if (spot != null) return new Destination(o.serverLevel(), spot);
        }
        fail(sp, "message.lotm.door.no_sighted");
        return null;
    }

    /**
     * A safe landing near {@code x}/{@code z}. Open-sky levels start from the
     * MOTION_BLOCKING_NO_LEAVES heightmap; ceiling levels search rings up to 16
     * blocks out, from the top down. Failing both, a temporary glass pad is
     * placed and a spot on it is returned (null if even that doesn't fit).
     */
    @Nullable
    public static Vec3 arrival(ServerLevel there,
            LivingEntity e, double x, double z, double preferY) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // Loading the chunk first makes the heightmap and block reads below see the real terrain.
        there.getChunk(bx >> 4, bz >> 4);
        if (!there.dimensionType().hasCeiling()) {
            int y = there.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            // A column whose heightmap is at or just above the build floor has nothing to stand
            // on. It goes straight to the glass pad.
            if (y > there.getMinBuildHeight() + 1) {
                var s = Teleports.safeSpot(there, e, new Vec3(x, y, z));
                if (s != null) return s;
            }
        } else {
            // The scan starts four blocks under the logical top. A level with min height 0 and
            // logical height 128 starts at 124.
            int top = there.getMinBuildHeight() + there.dimensionType().logicalHeight() - 4;
            // rings of growing radius, each column scanned over the whole logical height
            for (int r = 0; r <= 16; r += 2)
                for (int dx = -r; dx <= r; dx += 2)
                    for (int dz = -r; dz <= r; dz += 2) {
                        // Only cells on the square ring at Chebyshev distance r are kept, stepping
                        // two blocks. Across r = 0..16 this covers all 289 columns of a 17x17 grid
                        // spaced two apart, working outward from the centre.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        // Scanning top-down means the highest floor in a column wins. Stopping
                        // above min + 4 leaves out the lowest layers.
                        for (int y = top; y > there.getMinBuildHeight() + 4; y--) {
                            BlockPos p = new BlockPos(bx + dx, y, bz + dz);
                            BlockState below = there.getBlockState(p.below());
                            // The block below must be sturdy on top and must not be bedrock. The
                            // landing block must be free of fluid and must fit the entity.
                            if (below.isFaceSturdy(there, p.below(), Direction.UP)
                                    && !below.is(Blocks.BEDROCK)
                                    && there.getFluidState(p).isEmpty()
                                    && Teleports.fits(there, e,
                                    Vec3.atBottomCenterOf(p)))
                                return Vec3.atBottomCenterOf(p);
                        }
                    }
        }
        // nothing livable found: raise a temporary 3x3 glass pad to land on
        int y = there.dimensionType().hasCeiling() ? Mth.floor(preferY)
                : Math.max(there.getMinBuildHeight() + 2, there.getSeaLevel());
        BlockPos base = new BlockPos(bx, y - 1, bz);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                Scheduler.placeTemporary(there, base.offset(dx, 0, dz),
                        Blocks.LIGHT_BLUE_STAINED_GLASS
                                .defaultBlockState(), 600, e);
        Vfx.fold(there, Vec3.atCenterOf(base.above()), 1.6f, 0);
        // This can still return null if the spot on the pad doesn't fit the entity.
        return Teleports.safeSpot(there, e,
                Vec3.atBottomCenterOf(base.above()));
    }

    /** Per-variant NBT key for the coordinates anchor. */
    private static String anchorKey(String variant) {
        // A null variant shares the "a" slot. Each call to markAnchor overwrites that variant's
        // anchor.
        return "lotm_coord_" + (variant == null ? "a" : variant);
    }

    /** Store the player's current dimension and position as the anchor. */
    public static void markAnchor(ServerPlayer sp, String variant) {
        CompoundTag anchor = new CompoundTag();
        anchor.putString("dim", sp.level().dimension().location().toString());
        anchor.putDouble("x", sp.getX());
        anchor.putDouble("y", sp.getY());
        anchor.putDouble("z", sp.getZ());
        sp.getPersistentData().put(anchorKey(variant), anchor);
        sp.displayClientMessage(Component
                .translatable("message.lotm.coord_set")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        Vfx.anchor(sp.serverLevel(), sp.position(), 0);
        Fx.play(sp.serverLevel(), sp.position(),
                SoundEvents.LODESTONE_COMPASS_LOCK, 1.0f, 1.2f);
    }

    /** Open a door to the stored anchor. */
    public static boolean coordinates(AbilityContext ctx) {
        if (!(ctx.caster instanceof ServerPlayer sp)) return false;
        CompoundTag anchor =
                sp.getPersistentData().getCompound(anchorKey(ctx.variant));
        ResourceLocation dim =
                ResourceLocation.tryParse(anchor.getString("dim"));
        var there = dim == null ? null : sp.server.getLevel(
                ResourceKey.create(
                        Registries.DIMENSION, dim));
        // A stored dimension that doesn't parse or isn't loaded here gives no level. That case is
        // reported as no anchor.
        if (there == null) { fail(sp, "message.lotm.door.no_anchor"); return false; }
        if (there != ctx.level && !Domains.mayEnter(sp, there.dimension())) {
            refuse(sp);
            return false;
        }
        Vec3 at = new Vec3(anchor.getDouble("x"), anchor.getDouble("y"), anchor.getDouble("z"));
        // prefer a checked landing; fall back to the stored spot itself
        Vec3 spot = Teleports.safeSpot(there, sp, at);
        int style = style(there.dimension());
        // The default of 15 seconds is 300 ticks.
        int lifeTicks = Math.round(ctx.p().f("door", 15f) * 20f);
        open(ctx, there, spot == null ? at : spot, lifeTicks, style, false);
        return true;
    }

    /** Pocket-space actions by the "action" parameter: open a door into the
     *  caster's plot (default), bind the looked-at door, or confine a target. */
    public static boolean pocket(AbilityContext ctx) {
        if (!(ctx.caster instanceof ServerPlayer sp)) return false;
        Params p = ctx.p();
        String action = p.s("action", "open");

        // The plot is ensured before any action, including bind and confine. The default size is
        // 16.
        PocketSpaces.Plot plot = PocketSpaces.ensure(
                sp.server, sp.getUUID(), p.i("size", 16));
        var pocket = PocketSpaces.level(sp.server);
        if (plot == null || pocket == null) { fail(sp, "message.lotm.teleport_failed"); return false; }

        switch (action) {
            case "bind" -> {
                // bind or unbind the door being looked at; the way-out door can't be bound
                BlockPos door = Doors.lookedAtDoor(ctx, 6.0);
                if (door == null || !(ctx.level.getBlockState(door).getBlock()
                        instanceof DoorBlock)
                        || ctx.level.getBlockState(door)
                        .is(ModBlocks.WAY_OUT.get())) {
                    fail(sp, "message.lotm.pocket.no_door");
                    return false;
                }
                int max = p.i("bound_doors", 1);
                String msg = PocketSpaces.toggleBind(
                        ctx.level, door, sp.getUUID(), max);
                // Sealing happens only on a fresh bind. Any other message, such as a refusal,
                // returns false below.
                if (msg.equals("message.lotm.pocket.bound")) Doors.seal(ctx.level, door, sp.getUUID());
                PocketSpaces.tell(sp, msg);
                Vfx.impact(ctx, Vec3.atCenterOf(door), 0.8f);
                return msg.equals("message.lotm.pocket.bound")
                        || msg.equals("message.lotm.pocket.unbound");
            }
            case "confine" -> {
                return confine(ctx, sp, plot, pocket);
            }
            default -> {
                // no door into the pocket from inside it
                if (ctx.level == pocket) {
                    fail(sp, "message.lotm.door.already_here");
                    return false;
                }
                open(ctx, pocket, PocketSpaces.arrival(plot),
                        Math.round(p.f("door", 8f) * 20f), SpiritDoor.STYLE_POCKET, true);
                return true;
            }
        }
    }

    /** Move the targeted entity into the pocket cell and, after a while, back to
     *  where it stood. Bosses and targets already in the pocket resist. */
    private static boolean confine(AbilityContext ctx,
            ServerPlayer sp,
            PocketSpaces.Plot plot,
            ServerLevel pocket) {
        LivingEntity t = ctx.findTarget(ctx.p().f("range", 24f), true);
        if (t == null) return false;
        if (ControlPolicy.isBoss(t) || t.level() == pocket) {
            fail(sp, "message.lotm.pocket.resisted");
            return false;
        }
        ServerLevel from = (ServerLevel) t.level();
        Vec3 back = t.position();
        Vec3 cell = PocketSpaces.cell(plot);
        // players are held for a shorter time than mobs
        int ticks = t instanceof ServerPlayer
                ? Math.round(ctx.p().f("player_seconds", 8f) * 20f)
                : Math.round(ctx.p().f("mob_seconds", 20f) * 20f);
        // The ring appears where the target stood, before it is moved.
        Doors.ring(from, back, 3, 1.4, 20, SpiritDoor.STYLE_POCKET, ctx.color());
        LivingEntity moved = moveAcross(t, pocket, cell);
        if (moved == null) return false;
        // The delayed return uses the moved entity, not the original target.
        Scheduler.later(ticks, () -> {
            // only bring it back if it is still alive in the pocket
            if (!moved.isAlive() || moved.level() != pocket) return;
            Vec3 spot = Teleports.safeSpot(from, moved, back);
            // When no safe spot is found near the old position, it goes back to that exact
            // position.
            moveAcross(moved, from, spot == null ? back : spot);
        });
        return true;
    }

    /**
     * Move {@code e} to {@code at} in {@code to} and return the entity at its
     * destination. Players are teleported directly, same-level moves use
     * {@code teleportTo}, and other entities change dimension. Returns
     * {@code null} when the dimension change gave back no living entity.
     */
    @Nullable
    public static LivingEntity moveAcross(LivingEntity e,
            ServerLevel to, Vec3 at) {
        if (e instanceof ServerPlayer sp) {
            // Players change level through their own teleport, which keeps their look.
            sp.teleportTo(to, at.x, at.y, at.z, sp.getYRot(), sp.getXRot());
            sp.resetFallDistance();
            return sp;
        }
        if (e.level() == to) {
            e.teleportTo(at.x, at.y, at.z);
            return e;
        }
        // The dimension change may give back a different entity object. Callers must keep using
        // the returned one, as confine does. The entity arrives with zero velocity.
        Entity moved = e.changeDimension(new DimensionTransition(to, at,
                Vec3.ZERO, e.getYRot(), e.getXRot(),
                DimensionTransition.DO_NOTHING));
        return moved instanceof LivingEntity le ? le : null;
    }
}

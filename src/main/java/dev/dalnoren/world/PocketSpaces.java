package dev.dalnoren.world;

import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.block.SpatialWallBlock;
import dev.dalnoren.block.WayOutBlock;
import dev.dalnoren.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pocket Spaces live in their own dimension ({@link LotmDimensions#POCKET}),
 * one plot per owner at a fixed spacing. Each plot is enclosed by a solid
 * spatial-wall shell with a way-out door, and grows on demand.
 */
public final class PocketSpaces {
    /** Distance between neighbouring plot origins. */
    public static final int SPACING = 2048;
    /** The floor of every plot sits at the same height. */
    public static final int FLOOR = 64;
    private static final String RETURN = "lotm_pocket_return";

    private PocketSpaces() {
    }

    /** The corner of a plot: index along X, at floor height. */
    public static BlockPos origin(int index) {
        return new BlockPos(index * SPACING, FLOOR, 0);
    }

    /** Where visitors land: the middle of the plot floor. */
    public static Vec3 arrival(Plot plot) {
        BlockPos o = origin(plot.index);
        // Integer halving puts the arrival on the block at floor/2. For size 5 that gives x =
        // origin + 2.5. The shell's bottom layer at FLOOR - 1 is what visitors stand on.
        return new Vec3(o.getX() + plot.size / 2 + 0.5d, FLOOR, o.getZ() + plot.size / 2 + 0.5d);
    }

    /** The centre of the small cell built beside the plot origin. */
    public static Vec3 cell(Plot plot) {
        // The cell sits 24 blocks back on X and Z, so its shell (offsets -25 to -21) stays clear
        // of the plot, whose shell begins at -1.
        BlockPos o = origin(plot.index).offset(-24, 0, -24);
        // The cell interior spans offsets -24 to -22, so +1 is its middle block.
        return Vec3.atBottomCenterOf(o.offset(1, 0, 1));
    }

    /** The server's pocket dimension, if it exists. */
    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        return server.getLevel(LotmDimensions.POCKET);
    }

    /**
     * The owner's plot, created on first contact and grown to {@code size}
     * whenever it is smaller.
     */
    @Nullable
    public static Plot ensure(MinecraftServer server, UUID owner, int size) {
        ServerLevel level = level(server);
        if (level == null) {
            return null;
        }
        State s = State.get(server);
        Plot plot = s.plots.get(owner);
        if (plot == null) {
            // Indices only ever increase and are never reused, so plots never share an origin even
            // after their owners stop using them.
            plot = new Plot(s.next++, 0);
            s.plots.put(owner, plot);
            buildCell(level, plot);
        }
        // Plots only grow. A smaller requested size leaves the plot as it is.
        if (plot.size < size) {
            int old = plot.size;
            plot.size = size;
            buildShell(level, plot, old);
        }
        // This is marked dirty on every call, even when nothing changed.
        s.setDirty();
        return plot;
    }

    @Nullable
    public static Plot plotOf(MinecraftServer server, UUID owner) {
        return State.get(server).plots.get(owner);
    }

    /** Solid shell around the plot, replacing the previous shell when the plot grows. */
    private static void buildShell(ServerLevel level, Plot plot, int oldSize) {
        BlockState wall = ModBlocks.SPATIAL_WALL.get().defaultBlockState()
                .setValue(SpatialWallBlock.SOLID, true);
        BlockPos o = origin(plot.index);
        // A fresh plot has size 0, so its first growth has no old shell to remove.
        if (oldSize > 0) {
            forShell(o, oldSize, p -> {
                // Only blocks that are still spatial wall are cleared, so anything else placed in
                // the old shell's positions stays.
                if (level.getBlockState(p).is(ModBlocks.SPATIAL_WALL.get())) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            });
            // The way-out of the old shell is removed along with it.
            BlockState old = level.getBlockState(wayOut(o, oldSize));
            if (old.is(ModBlocks.WAY_OUT.get())) {
                // UPDATE_KNOWN_SHAPE stops neighbour shape updates, so removing one half does not
                // make the other half react before it is cleared too.
                level.setBlock(wayOut(o, oldSize).above(), Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                level.setBlock(wayOut(o, oldSize), Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        // The new shell overwrites the old one wherever they meet, and the old door spot lies
        // inside the larger interior.
        forShell(o, plot.size, p -> level.setBlock(p, wall, Block.UPDATE_CLIENTS));
        BlockPos door = wayOut(o, plot.size);
        BlockState lower = ModBlocks.WAY_OUT.get().defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH);
        level.setBlock(door, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.setBlock(door.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    /** The way-out position: centred along X on the plot's first row, at floor height. */
    private static BlockPos wayOut(BlockPos o, int size) {
        // z = 0 is the first interior row, not the shell at z = -1, so the door stands just inside
        // the south wall.
        return o.offset(size / 2, 0, 0);
    }

    private static void forShell(BlockPos o, int size, Consumer<BlockPos> body) {
        // Visits only the one-block layer just outside the size³ interior, so the walls sit at
        // offsets -1 and size. For size 4 that is 6³ - 4³ = 152 positions.
        for (int x = -1; x <= size; x++) {
            for (int y = -1; y <= size; y++) {
                for (int z = -1; z <= size; z++) {
                    if (x == -1 || y == -1 || z == -1 || x == size || y == size || z == size) {
                        body.accept(o.offset(x, y, z));
                    }
                }
            }
        }
    }

    /** A small sealed cell beside the plot origin. */
    private static void buildCell(ServerLevel level, Plot plot) {
        BlockState wall = ModBlocks.SPATIAL_WALL.get().defaultBlockState()
                .setValue(SpatialWallBlock.SOLID, true);
        forShell(origin(plot.index).offset(-24, 0, -24), 3, p -> level.setBlock(p, wall, Block.UPDATE_CLIENTS));
    }

    // ---- leaving ---------------------------------------------------------

    public static void rememberReturn(Entity e, ServerLevel from, Vec3 at) {
        // Nothing is recorded when leaving from inside the pocket, so the first outside point is
        // kept across moves between plots.
        if (from.dimension().equals(LotmDimensions.POCKET)) {
            return;
        }
        e.getPersistentData().putString(RETURN,
                from.dimension().location() + "|" + at.x + "|" + at.y + "|" + at.z);
    }

    /** Put a player back where they entered from, or at their spawn if that is unknown. */
    public static void leave(ServerPlayer sp) {
        String r = sp.getPersistentData().getString(RETURN);
        // The entry is cleared before parsing, so a malformed value is used at most once before
        // the spawn fallback.
        sp.getPersistentData().remove(RETURN);
        String[] parts = r.split("\\|");
        ServerLevel to = null;
        Vec3 at = null;
        // The stored form is "dimension|x|y|z". Any other shape, or an unknown dimension, falls
        // back to spawn.
        if (parts.length == 4) {
            ResourceLocation id = ResourceLocation.tryParse(parts[0]);
            to = id == null ? null : sp.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            try {
                at = new Vec3(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                        Double.parseDouble(parts[3]));
            } catch (NumberFormatException ignored) {
                at = null;
            }
        }
        if (to == null || at == null) {
            BlockPos spawn = sp.getRespawnPosition();
            to = sp.server.getLevel(sp.getRespawnDimension());
            // The player's own respawn point is used only when both it and its dimension exist.
            // Otherwise the overworld's shared spawn is used.
            if (spawn == null || to == null) {
                to = sp.server.overworld();
                spawn = to.getSharedSpawnPos();
            }
            at = Vec3.atBottomCenterOf(spawn).add(0, 1, 0);
        }
        Vec3 spot = Teleports.safeSpot(to, sp, at);
        // If no safe spot is found, the player is placed at the raw point.
        Vec3 dest = spot != null ? spot : at;
        sp.teleportTo(to, dest.x, dest.y, dest.z, sp.getYRot(), sp.getXRot());
        sp.resetFallDistance();
        Fx.play(to, dest, SoundEvents.IRON_DOOR_CLOSE, 0.8f, 0.8f);
    }

    // ---- visitors --------------------------------------------------------

    /** Whether {@code e} is the owner, belongs to the owner, or is one of the owner's allies. */
    public static boolean welcome(@Nullable UUID owner, LivingEntity e) {
        if (owner == null) {
            return false;
        }
        if (owner.equals(e.getUUID()) || owner.equals(Allies.ownerOf(e))) {
            return true;
        }
        // Ally status can only be checked while the owner is online. An absent owner admits only
        // themselves and what they own.
        if (e.level() instanceof ServerLevel sl
                && sl.getServer().getPlayerList().getPlayer(owner) instanceof ServerPlayer o) {
            return Allies.isAlly(o, e);
        }
        return false;
    }

    // ---- door binding ----------------------------------------------------

    @Nullable
    public static UUID boundTo(ServerLevel level, BlockPos pos) {
        return State.get(level.getServer()).bound.get(doorKey(level, pos));
    }

    /**
     * Bind this door to the owner, or unbind it if it is already theirs.
     * Returns the message key describing what happened.
     */
    public static String toggleBind(ServerLevel level, BlockPos pos, UUID owner, int max) {
        State s = State.get(level.getServer());
        String key = doorKey(level, pos);
        UUID current = s.bound.get(key);
        // Another owner's binding is never replaced or removed here.
        if (current != null && !current.equals(owner)) {
            return "message.lotm.pocket.bound_other";
        }
        if (current != null) {
            s.bound.remove(key);
            s.setDirty();
            return "message.lotm.pocket.unbound";
        }
        // The limit counts this owner's bindings in every dimension. A max of 0 or less blocks any
        // new binding.
        long mine = s.bound.values().stream().filter(owner::equals).count();
        if (mine >= max) {
            return "message.lotm.pocket.bind_limit";
        }
        s.bound.put(key, owner);
        s.setDirty();
        return "message.lotm.pocket.bound";
    }

    /** Whether a door this owner has bound sits within {@code r} blocks of {@code pos}. */
    public static boolean nearBoundDoor(ServerLevel level, BlockPos pos, UUID owner, int r) {
        // The trailing "|" stops a dimension from matching another whose id merely begins with the
        // same text.
        String dim = level.dimension().location() + "|";
        for (Map.Entry<String, UUID> e : State.get(level.getServer()).bound.entrySet()) {
            if (owner.equals(e.getValue()) && e.getKey().startsWith(dim)
                    && BlockPos.of(Long.parseLong(e.getKey().substring(dim.length()))).distSqr(pos) <= r * r) {
                return true;
            }
        }
        return false;
    }

    public static void unbind(ServerLevel level, BlockPos pos) {
        State s = State.get(level.getServer());
        if (s.bound.remove(doorKey(level, pos)) != null) {
            s.setDirty();
        }
    }

    /** Doors key on their lower half, so both halves give the same key. */
    public static String doorKey(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        // The upper half is only recognised while the door is still present. Once it is gone, the
        // key is built from the given position as is.
        if (st.getBlock() instanceof DoorBlock && st.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            pos = pos.below();
        }
        return level.dimension().location() + "|" + pos.asLong();
    }

    public static boolean enter(ServerPlayer sp, UUID owner, Vec3 returnAt) {
        ServerLevel pocket = level(sp.server);
        Plot plot = plotOf(sp.server, owner);
        if (pocket == null || plot == null) {
            return false;
        }
        rememberReturn(sp, sp.serverLevel(), returnAt);
        Vec3 a = arrival(plot);
        sp.teleportTo(pocket, a.x, a.y, a.z, sp.getYRot(), sp.getXRot());
        sp.resetFallDistance();
        Fx.play(pocket, a, SoundEvents.WOODEN_DOOR_OPEN, 0.8f, 0.7f);
        return true;
    }

    public static void tell(ServerPlayer sp, String key) {
        sp.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.DARK_AQUA), true);
    }

    /** A plot's slot index and size. */
    public static final class Plot {
        public final int index;
        public int size;

        Plot(int index, int size) {
            this.index = index;
            this.size = size;
        }
    }

    /**
     * Stored with the overworld: which owner has which plot, how big it is,
     * and which doors are bound to whom.
     */
    static final class State extends SavedData {
        final Map<UUID, Plot> plots = new HashMap<>();
        final Map<String, UUID> bound = new HashMap<>();
        int next;

        static State get(MinecraftServer server) {
            // Kept in the overworld's storage, so plot and binding data exist even when the pocket
            // dimension is not loaded.
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(State::new, State::load, null), "lotm_pocket_spaces");
        }

        static State load(CompoundTag tag, HolderLookup.Provider registries) {
            State s = new State();
            // Restoring next keeps new plots from reusing indices already handed out.
            s.next = tag.getInt("next");
            // 10 is the NBT compound tag type, so only compound entries are read.
            for (Tag t : tag.getList("plots", 10)) {
                CompoundTag c = (CompoundTag) t;
                s.plots.put(c.getUUID("owner"), new Plot(c.getInt("index"), c.getInt("size")));
            }
            for (Tag t : tag.getList("bound", 10)) {
                CompoundTag c = (CompoundTag) t;
                s.bound.put(c.getString("key"), c.getUUID("owner"));
            }
            return s;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("next", next);
            ListTag plots = new ListTag();
            this.plots.forEach((owner, p) -> {
                CompoundTag c = new CompoundTag();
                c.putUUID("owner", owner);
                c.putInt("index", p.index);
                c.putInt("size", p.size);
                plots.add(c);
            });
            tag.put("plots", plots);
            ListTag bound = new ListTag();
            this.bound.forEach((k, owner) -> {
                CompoundTag c = new CompoundTag();
                c.putString("key", k);
                c.putUUID("owner", owner);
                bound.add(c);
            });
            tag.put("bound", bound);
            return tag;
        }
    }
}

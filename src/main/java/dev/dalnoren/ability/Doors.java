package dev.dalnoren.ability;

import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.vfx.Vfx;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Door powers built on vanilla doors, trapdoors and fence gates: conjured spirit
 * doors, opening and sealing doors at range, jamming doors, and doors bound to
 * pocket spaces.
 */
@EventBusSubscriber(modid = "lotm")
public final class Doors {
    private Doors() {}

    // ---------------------------------------------------------------- conducting

    /** Spawns a single spirit door at {@code at}, turned to {@code yaw}. */
    public static SpiritDoor spawn(ServerLevel level, Vec3 at, float yaw,
                                   int lifeTicks, int style, int color) {
        SpiritDoor door = ModEntities.SPIRIT_DOOR.get().create(level);
        door.moveTo(at.x, at.y, at.z, yaw, 0f);
        door.setup(lifeTicks, style, color);
        level.addFreshEntity(door);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WOODEN_DOOR_OPEN,
                SoundSource.PLAYERS, 1f, 0.7f);
        return door;
    }

    /**
     * Opens a pair of linked doors: one just in front of {@code from} in the
     * source level, the other just behind {@code to} in the exit level, each
     * leading to the other.
     */
    public static void pair(LivingEntity owner, ServerLevel fromLevel, Vec3 from,
                            ServerLevel toLevel, Vec3 to, float yaw,
                            int lifeTicks, int style, int color) {
        // Degrees to radians, then the horizontal facing vector for this yaw. Yaw 0 gives (0, 0,
        // 1), toward +Z; yaw 90 gives (-1, 0, 0).
        float r = yaw * Mth.DEG_TO_RAD;
        Vec3 f = new Vec3(-net.minecraft.util.Mth.sin(r), 0, net.minecraft.util.Mth.cos(r));
        Vec3 entrancePos = from.add(f.scale(0.8)); // in front of the caster
        Vec3 exitPos = to.subtract(f.scale(1.0));  // just behind the target point
        SpiritDoor entrance = spawn(fromLevel, entrancePos, yaw, lifeTicks, style, color);
        SpiritDoor exit = spawn(toLevel, exitPos, yaw, lifeTicks, style, color);
        // Step past each portal on arrival so you don't bounce back through it.
        entrance.link(owner.getUUID(), toLevel.dimension(), exitPos.add(f.scale(1.3)), yaw);
        exit.link(owner.getUUID(), fromLevel.dimension(), entrancePos.subtract(f.scale(1.3)),
                yaw + 180f);
    }

    /** Spawns {@code count} doors evenly spaced on a circle around {@code center}. */
    public static void ring(ServerLevel level, Vec3 center, int count, double radius,
                            int lifeTicks, int style, int color) {
        // A count of zero or less spawns nothing.
        for (int i = 0; i < count; i++) {
            double a = 2 * Math.PI * i / count;
            Vec3 at = center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            // This yaw points each door's facing at the center. For i = 0, the door sits at
            // +radius on X and gets yaw 90, facing (-1, 0, 0).
            float yaw = (float) Math.toDegrees(Math.atan2(at.x - center.x, center.z - at.z));
            spawn(level, at, yaw, lifeTicks, style, color);
        }
    }

    // ------------------------------------------------------------------ targeting

    /** The door block the caster is looking at, or null. */
    @Nullable
    public static BlockPos lookedAtDoor(AbilityContext ctx, double range) {
        Vec3 eye = ctx.caster.getEyePosition();
        // OUTLINE uses each block's outline shape, so an open fence gate with no collision can
        // still be targeted. Fluids are ignored, so water doesn't block the ray.
        BlockHitResult hit = ctx.level.clip(new ClipContext(eye,
                eye.add(ctx.caster.getLookAngle().scale(range)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, ctx.caster));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockState s = ctx.level.getBlockState(hit.getBlockPos());
        return isDoor(s) ? hit.getBlockPos() : null;
    }

    static boolean isDoor(BlockState s) {
        return s.getBlock() instanceof DoorBlock || s.getBlock() instanceof TrapDoorBlock
                || s.getBlock() instanceof FenceGateBlock;
    }

    /** Toggle the door open/closed (locked = refuses), with sound and motes. */
    public static boolean openLookedAt(AbilityContext ctx, double range) {
        BlockPos pos = lookedAtDoor(ctx, range);
        if (pos == null) return false;
        // A refused door still returns true, so the attempt counts as handled.
        if (lockedAgainst(ctx.level, pos, ctx.caster)) {
            sealedMessage(ctx.caster);
            return true;
        }
        ServerLevel level = ctx.level;
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof DoorBlock door) {
            // DoorBlock handles its own open state and sound. Trapdoors and gates are toggled by
            // hand below.
            door.setOpen(ctx.caster, level, s, pos, !s.getValue(DoorBlock.OPEN));
        } else {
            boolean open = !s.getValue(BlockStateProperties.OPEN);
            // Flag 10 is UPDATE_CLIENTS | UPDATE_IMMEDIATE, so neighbours get no block update.
            level.setBlock(pos, s.setValue(BlockStateProperties.OPEN, open), 10);
            boolean gate = s.getBlock() instanceof FenceGateBlock;
            level.playSound(null, pos, gate
                            ? (open ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE)
                            : (open ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE),
                    SoundSource.BLOCKS, 1f, 1f);
        }
        Vfx.impact(ctx, Vec3.atCenterOf(pos), 0.6f);
        return true;
    }

    // ------------------------------------------------------------------ the locks

    /**
     * Seals the targeted door to the caster, or unseals it if the caster already
     * holds the seal. A seal held by someone else is left alone.
     */
    public static boolean toggleLockLookedAt(AbilityContext ctx, double range) {
        BlockPos pos = lookedAtDoor(ctx, range);
        if (pos == null) return false;
        Locks locks = Locks.get(ctx.level);
        String key = key(ctx.level, pos);
        // There is one seal holder per door key. The caster can only claim a free seal or release
        // their own.
        UUID current = locks.owners.get(key);
        String msg;
        if (current == null) {
            locks.owners.put(key, ctx.caster.getUUID()); // seal the door
            msg = "message.lotm.door_locked";
        } else if (current.equals(ctx.caster.getUUID())) {
            locks.owners.remove(key); // unseal the door
            msg = "message.lotm.door_unlocked";
        } else {
            sealedMessage(ctx.caster); // someone else holds this seal
            return true;
        }
        locks.setDirty();
        if (ctx.caster instanceof Player p) {
            p.displayClientMessage(Component.translatable(msg).withStyle(ChatFormatting.DARK_AQUA), true);
        }
        Vfx.impact(ctx, Vec3.atCenterOf(pos), 0.8f);
        return true;
    }

    /** Whether {@code pos} is sealed to others, or currently jammed — either way
     *  nobody can act on it. */
    public static boolean lockedAgainst(Level level, BlockPos pos, Entity who) {
        // Jams and seals exist only on the server, so the client side never refuses.
        if (!(level instanceof ServerLevel sl)) return false;
        // A jammed door denies actuation to everyone, owner included.
        Long jam = JAMMED.get(key(sl, pos));
        // A jam set at time 100 for 40 ticks stores 140. It refuses through tick 139 and lapses at
        // 140.
        if (jam != null && jam > sl.getGameTime()) return true;
        UUID owner = Locks.get(sl).owners.get(key(sl, pos));
        if (owner == null || owner.equals(who.getUUID())) return false; // unsealed / yours
        // A master key lets the player through someone else's seal.
        return !(who instanceof ServerPlayer sp) || !DoorPowers.masterKey(sp, owner);
    }

    /** Seals the door at {@code pos} to {@code owner}. */
    public static void seal(ServerLevel level, BlockPos pos, UUID owner) {
        // This overwrites any existing holder without checking who it was.
        Locks locks = Locks.get(level);
        locks.owners.put(key(level, pos), owner);
        locks.setDirty();
    }

    // ------------------------------------------------------------------ jamming

    private static final java.util.Map<String, Long> JAMMED = new java.util.HashMap<>();

    /**
     * Jams every door within {@code r} blocks of {@code at} for {@code ticks};
     * {@link #lockedAgainst} refuses jammed doors to anyone. Expired jams are
     * pruned afterwards.
     */
    public static void jamNear(ServerLevel level, BlockPos at, int r, int ticks) {
        // This scans a cube of (2r+1)^3 positions, so r = 4 checks 729 blocks. The position is
        // reused between iterations, so only its key is stored.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, -r, -r), at.offset(r, r, r))) {
            if (isDoor(level.getBlockState(p))) {
                // Re-jamming replaces the expiry, even with an earlier one.
                JAMMED.put(key(level, p), level.getGameTime() + ticks);
                Fx.burst(level, net.minecraft.core.particles.ParticleTypes.SNOWFLAKE, Vec3.atCenterOf(p), 8, 0.4, 0.02);
            }
        }
        // Expired jams are pruned only here. An entry expiring exactly this tick survives until
        // the next call.
        JAMMED.values().removeIf(t -> t < level.getGameTime());
    }

    private static void sealedMessage(Entity who) {
        if (who instanceof Player p) {
            p.displayClientMessage(Component.translatable("message.lotm.door_sealed")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * The key reads the current block state, so it must be taken while the door still stands. On
     * break, that is before the block is removed.
     */
    private static String key(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // A door occupies two blocks; both halves are the same door.
        if (s.getBlock() instanceof DoorBlock && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            pos = pos.below();
        }
        // The key has the form "<dimension id>|<packed position>", so identical positions in
        // different dimensions stay apart.
        return level.dimension().location() + "|" + pos.asLong();
    }

    // ------------------------------------------------------------------ use events

    /**
     * Without sneaking, a door bound to a pocket space takes a welcome player into
     * it. Otherwise a door sealed against the player refuses to be used.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide || !isDoor(event.getLevel().getBlockState(event.getPos()))) return;
        // Sneaking skips pocket-space entry and goes straight to the lock check. Without sneaking,
        // a bound door takes in a welcome player even if it is sealed or jammed.
        if (event.getLevel() instanceof ServerLevel sl && event.getEntity() instanceof ServerPlayer sp
                && !event.getEntity().isShiftKeyDown()) {
            java.util.UUID sealer = dev.dalnoren.world.PocketSpaces.boundTo(sl, event.getPos());
            if (sealer != null && dev.dalnoren.world.PocketSpaces.welcome(sealer, sp)
                    && dev.dalnoren.world.PocketSpaces.enter(sp, sealer, sp.position())) {
                // Cancelling with SUCCESS keeps vanilla from also toggling the door.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }
        // Cancelling with FAIL leaves the door as it was.
        if (lockedAgainst(event.getLevel(), event.getPos(), event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            sealedMessage(event.getEntity());
        }
    }

    /** Breaking a door removes its seal and any pocket-space binding. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel sl) || !isDoor(event.getState())) return;
        Locks locks = Locks.get(sl);
        // Marks dirty only when a seal was actually removed. Any jam on the door is left to
        // expire.
        if (locks.owners.remove(key(sl, event.getPos())) != null) locks.setDirty();
        dev.dalnoren.world.PocketSpaces.unbind(sl, event.getPos());
    }

    /** A newly placed door starts unsealed and unbound, whatever stood there before. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // A claims probe names the door that already stands there; it places nothing.
        if (Claims.probing() || !(event.getLevel() instanceof ServerLevel sl) || !isDoor(event.getPlacedBlock())) return;
        Locks locks = Locks.get(sl);
        if (locks.owners.remove(key(sl, event.getPos())) != null) locks.setDirty();
        dev.dalnoren.world.PocketSpaces.unbind(sl, event.getPos());
    }

    // -------------------------------------------------------------------- the lock

    /** Door seals, stored server-side in one overworld-anchored save; entries
     *  are cleared when their door block breaks. */
    static final class Locks extends SavedData {
        /** door key -> the player holding the seal. */
        final java.util.Map<String, UUID> owners = new java.util.HashMap<>();

        /**
         * All seals share one save in the overworld's storage, whatever dimension the door is in.
         */
        static Locks get(ServerLevel level) {
            return level.getServer().overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Locks::new, Locks::load, null), "lotm_door_locks");
        }

        static Locks load(CompoundTag tag, HolderLookup.Provider reg) {
            Locks l = new Locks();
            for (net.minecraft.nbt.Tag t : tag.getList("locks", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                l.owners.put(c.getString("key"), c.getUUID("owner"));
            }
            return l;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag locks = new ListTag();
            owners.forEach((k, v) -> {
                CompoundTag c = new CompoundTag();
                c.putString("key", k);
                c.putUUID("owner", v);
                locks.add(c);
            });
            tag.put("locks", locks);
            return tag;
        }
    }
}

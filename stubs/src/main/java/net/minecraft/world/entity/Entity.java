/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;

    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean noCulling;
    public float fallDistance;
    public int invulnerableTime;
    protected boolean onGround;
    protected boolean wasTouchingWater;

    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean invisible;
    private boolean glowingTag;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean customNameVisible;
    @Nullable private Component customName;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    /** While set (during a death), items this entity drops are collected here instead of entering the level. */
    @Nullable private java.util.Collection<ItemEntity> capturedDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        // Only subclass data goes into this builder; Minecraft's Entity also syncs its shared
        // flags, air, custom name, silent, no-gravity, pose and frozen ticks, which are plain
        // fields here.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---------------------------------------------------------------- identity

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }


    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---------------------------------------------------------------- position / motion

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public double getRandomX(double scale) {
        return getX((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public double getRandomY() {
        return getY(random.nextDouble());
    }

    public double getRandomZ(double scale) {
        return getZ((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public int getBlockX() {
        return Mth.floor(position.x);
    }

    public int getBlockY() {
        return Mth.floor(position.y);
    }

    public int getBlockZ() {
        return Mth.floor(position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }


    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(Vec3 pos, float yRot, float xRot) {
        moveTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        // Moves on either side and leaves riders behind; Minecraft's teleportTo acts only on a
        // server level and carries the passengers along.
        moveTo(x, y, z);
    }


    /**
     * Moves by the delta, stopped by the collision boxes of the blocks in the way (no stepping up), axis by axis
     * (y, x, z); then sets the collision flags, checks fall damage and lets the blocks it stands in act on it.
     */
    public void move(MoverType type, Vec3 delta) {
        // The mover type is ignored here: there is no piston or shulker handling, no collision
        // with entity shapes or the world border, no block speed factor and no stepOn call, all of
        // which Minecraft's move applies.
        if (noPhysics || level == null) {
            setPos(position.add(delta));
            return;
        }
        AABB box = getBoundingBox();
        List<AABB> solids = new ArrayList<>();
        AABB reach = box.expandTowards(delta);
        net.minecraft.world.phys.shapes.CollisionContext ctx = net.minecraft.world.phys.shapes.CollisionContext.of(this);
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(reach.minX), Mth.floor(reach.minY) - 1, Mth.floor(reach.minZ),
                Mth.floor(reach.maxX), Mth.floor(reach.maxY), Mth.floor(reach.maxZ))) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            for (AABB a : s.getCollisionShape(level, p, ctx).toAabbs()) solids.add(a.move(p));
        }
        double dy = delta.y;
        for (AABB a : solids) {
            if (a.maxX <= box.minX || a.minX >= box.maxX || a.maxZ <= box.minZ || a.minZ >= box.maxZ) continue;
            if (dy < 0 && a.maxY <= box.minY + 1.0E-7) dy = Math.max(dy, a.maxY - box.minY);
            else if (dy > 0 && a.minY >= box.maxY - 1.0E-7) dy = Math.min(dy, a.minY - box.maxY);
        }
        box = box.move(0, dy, 0);
        double dx = delta.x;
        for (AABB a : solids) {
            if (a.maxY <= box.minY || a.minY >= box.maxY || a.maxZ <= box.minZ || a.minZ >= box.maxZ) continue;
            if (dx < 0 && a.maxX <= box.minX + 1.0E-7) dx = Math.max(dx, a.maxX - box.minX);
            else if (dx > 0 && a.minX >= box.maxX - 1.0E-7) dx = Math.min(dx, a.minX - box.maxX);
        }
        box = box.move(dx, 0, 0);
        double dz = delta.z;
        for (AABB a : solids) {
            if (a.maxY <= box.minY || a.minY >= box.maxY || a.maxX <= box.minX || a.minX >= box.maxX) continue;
            if (dz < 0 && a.maxZ <= box.minZ + 1.0E-7) dz = Math.max(dz, a.maxZ - box.minZ);
            else if (dz > 0 && a.minZ >= box.maxZ - 1.0E-7) dz = Math.min(dz, a.minZ - box.maxZ);
        }
        setPos(position.x + dx, position.y + dy, position.z + dz);
        horizontalCollision = dx != delta.x || dz != delta.z;
        verticalCollision = dy != delta.y;
        onGround = verticalCollision && delta.y < 0;
        BlockPos below = BlockPos.containing(getX(), getY() - 0.2, getZ());
        checkFallDamage(dy, onGround, level.getBlockState(below), below);
        if (horizontalCollision) setDeltaMovement(dx != delta.x ? 0 : deltaMovement.x, deltaMovement.y, dz != delta.z ? 0 : deltaMovement.z);
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0, deltaMovement.z);
        AABB inside = getBoundingBox().deflate(1.0E-5);
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(inside.minX), Mth.floor(inside.minY), Mth.floor(inside.minZ),
                Mth.floor(inside.maxX), Mth.floor(inside.maxY), Mth.floor(inside.maxZ))) {
            BlockState s = level.getBlockState(p);
            if (!s.isAir()) s.entityInside(level, p.immutable(), this);
            if (isRemoved()) return;
        }
    }

    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        float s = Mth.sin(yRot * ((float) Math.PI / 180F));
        float c = Mth.cos(yRot * ((float) Math.PI / 180F));
        setDeltaMovement(deltaMovement.add(v.x * c - v.z * s, v.y, v.z * c + v.x * s));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(deltaMovement.add(add));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(Entity other) {
        // The noPhysics and same-vehicle checks that Minecraft's push(Entity) makes first are
        // skipped here.
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
        dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
                Mth.lerp(partialTick, zo, getZ()));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // This passes nothing on; Minecraft's Entity forwards the fall to its passengers unless
        // its type is fall-damage immune.
        return false;
    }

    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            // The damage is applied directly; Minecraft calls the landed-on block's fallOn, so
            // blocks that soften or cancel falls have no effect here.
            if (fallDistance > 0.0F) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }

    public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
        resetFallDistance();
        // The stored motion is scaled at once; Minecraft records the multiplier, applies it to the
        // next move and then zeroes the motion.
        setDeltaMovement(deltaMovement.multiply(multiplier));
    }

    // ---------------------------------------------------------------- rotation / look

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, h) * (180F / (float) Math.PI)))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE,
                this));
    }

    /**
     * Plays nothing; Minecraft's Entity plays the sound at its position unless it is silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    // ---------------------------------------------------------------- dimensions

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + getEyeHeight();
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    // ---------------------------------------------------------------- distance

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }


    // ---------------------------------------------------------------- ticking / removal

    public void tick() {
        baseTick();
    }

    /** A passenger's tick: it ticks without motion of its own, then sits on its vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        // The rider sits on top of the vehicle's box; Minecraft asks the vehicle to place the
        // rider at its passenger attachment point.
        if (vehicle != null) setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight(), vehicle.getZ());
    }

    /** A right-click on this entity by the player; nothing happens by default. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        wasTouchingWater = false;
        if (level != null) {
            AABB box = getBoundingBox().deflate(0.001);
            for (BlockPos p : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                    Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
                // Any water block in the box counts, whatever its height, and nothing is pushed or
                // put out; Minecraft checks the fluid height, applies the current and clears fire
                // in water.
                if (level.getFluidState(p).is(net.minecraft.tags.FluidTags.WATER)) wasTouchingWater = true;
            }
        }
        if (wasTouchingWater) resetFallDistance();
        // Burning only counts down here; Minecraft also deals one point of on-fire damage every 20
        // ticks outside lava.
        if (remainingFireTicks > 0) {
            if (fireImmune()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else remainingFireTicks--;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        // The level is not told; Minecraft's setRemoved also reports the removal through the
        // entity's level callback.
        ejectPassengers();
    }

    public void onRemovedFromLevel() {
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** Moves to the transition's level and place: a copy made there, this one removed. */
    @Nullable
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        net.minecraft.server.level.ServerLevel to = transition.newLevel();
        Vec3 pos = transition.pos();
        if (to != level && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, to.dimension())).isCanceled()) {
            return null;
        }
        if (to == level) {
            moveTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            return this;
        }
        if (isRemoved()) return null;
        // Riders are neither sent along nor remounted, and the transition's post-arrival callback
        // is not run; Minecraft moves each passenger first, has it ride the new copy, and then
        // runs that callback.
        Entity copy = type.create(to);
        if (copy == null) return null;
        CompoundTag data = saveWithoutId(new CompoundTag());
        copy.load(data);
        copy.moveTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        to.addFreshEntity(copy);
        return copy;
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return isAlive() && !isPassenger();
    }

    public boolean shouldBeSaved() {
        // A removed entity is never saved here; Minecraft still saves one that was unloaded to its
        // chunk, and skips a vehicle carrying exactly one player.
        return !isRemoved() && !isPassenger();
    }

    // ---------------------------------------------------------------- damage / fire / freezing

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        hurtMarked = true;
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // Only invulnerability counts here; Minecraft also lets creative players through it and
        // makes fire-immune entities ignore fire damage.
        return isRemoved() || (invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }


    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    // ---------------------------------------------------------------- environment

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInLava() {
        // Always false here; Minecraft checks the lava height around the entity.
        return false;
    }

    public boolean isUnderWater() {
        // This is the same as touching water here; Minecraft also needs the eyes to be in water.
        return wasTouchingWater;
    }

    public boolean isInWaterOrRain() {
        return isInWater() || (level != null && level.isRainingAt(blockPosition()));
    }

    public boolean isInWaterOrBubble() {
        return isInWater();
    }

    public boolean isInWaterRainOrBubble() {
        return isInWaterOrRain();
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isControlledByLocalInstance() {
        return level != null && !level.isClientSide;
    }

    public boolean isEffectiveAi() {
        return isControlledByLocalInstance();
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    public float getLightLevelDependentMagicValue() {
        // Always 0 here; Minecraft reads the light level at the entity's eye position.
        return 0.0F;
    }

    // ---------------------------------------------------------------- flags

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }


    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) {
        return isInvisible() && !player.isSpectator();
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean hasGlowingTag() {
        return glowingTag;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowingTag = glowing;
    }

    public boolean isCurrentlyGlowing() {
        return glowingTag;
    }

    // ---------------------------------------------------------------- names

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        // A plain name here; Minecraft's display name is team-formatted and carries a hover card
        // and the UUID as its insertion.
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean shouldShowName() {
        return isCustomNameVisible() && hasCustomName();
    }

    public void sendSystemMessage(Component message) {
    }

    // ---------------------------------------------------------------- teams / alliance

    @Nullable
    public PlayerTeam getTeam() {
        // Always null here, so isAlliedTo is always false; Minecraft looks up the entity's
        // scoreboard name in the level's scoreboard.
        return null;
    }

    public boolean isAlliedTo(Entity other) {
        PlayerTeam team = getTeam();
        return team != null && team == other.getTeam();
    }

    // ---------------------------------------------------------------- passengers

    public List<Entity> getPassengers() {
        return passengers;
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Only the direct loop is refused; Minecraft walks the whole vehicle chain, fires a mount
        // event, and unless forced asks canRide and canAddPassenger.
        if (vehicle == this || vehicle.vehicle == this) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        setPose(Pose.STANDING);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity e : new ArrayList<>(passengers)) e.stopRiding();
    }

    // ---------------------------------------------------------------- tracking / drops

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    /** Starts (a collection) or ends (null) the capture of this entity's drops; returns the previous collection. */
    @Nullable
    public java.util.Collection<ItemEntity> captureDrops(@Nullable java.util.Collection<ItemEntity> drops) {
        java.util.Collection<ItemEntity> old = capturedDrops;
        capturedDrops = drops;
        return old;
    }

    @Nullable
    public java.util.Collection<ItemEntity> captureDrops() {
        return capturedDrops;
    }

    // ---------------------------------------------------------------- save / load

    @Nullable
    public final String getEncodeId() {
        if (!type.canSerialize()) return null;
        net.minecraft.resources.ResourceLocation key = EntityType.getKey(type);
        return key == null ? null : key.toString();
    }

    public boolean save(CompoundTag tag) {
        // Passengers are saved here too; Minecraft's save refuses them and leaves them to their
        // vehicle.
        if (isRemoved() && removalReason != RemovalReason.UNLOADED_TO_CHUNK) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        rotation.add(net.minecraft.nbt.FloatTag.valueOf(yRot));
        rotation.add(net.minecraft.nbt.FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // Stored as plain text here, so styling is lost; Minecraft stores the name as serialized
        // component JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments();
        if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        // Riders are not written here; Minecraft adds a Passengers list holding each rider's save.
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.getList("Pos", 6);
        net.minecraft.nbt.ListTag motion = tag.getList("Motion", 6);
        net.minecraft.nbt.ListTag rotation = tag.getList("Rotation", 5);
        // Taken as stored; Minecraft's load zeroes any motion component larger than 10 in
        // magnitude.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        // Read back as literal text, which matches the save above; Minecraft parses it as
        // component JSON.
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        ticksFrozen = tag.getInt("TicksFrozen");
        // Cleared even without a Tags entry and filled with no cap; Minecraft clears only when
        // Tags is present and keeps at most 1024.
        tags.clear();
        net.minecraft.nbt.ListTag list = tag.getList("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        persistentData = tag.contains("NeoForgeData") ? tag.getCompound("NeoForgeData").copy() : null;
        if (tag.contains(ATTACHMENTS_NBT_KEY)) deserializeAttachments(tag.getCompound(ATTACHMENTS_NBT_KEY));
        readAdditionalSaveData(tag);
    }

    private static net.minecraft.nbt.ListTag doubles(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.valueOf(v));
        return list;
    }

    // ---------------------------------------------------------------- misc

    public boolean is(Entity other) {
        return this == other;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY()
                + ", z=" + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}

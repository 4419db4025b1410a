/*
 * A temporary portal entity moves living entities and moving projectiles that pass through its
 * plane to a bound destination, and it can be slammed shut to knock back and hurt nearby mobs.
 * Callers configure it with setup, link and the optional flags. Lifetime, style, colour and the
 * hold cap live in synced data so clients can draw the opening, while owner and destination stay
 * in server-side fields. Each server tick first extends or ends the lifetime. Once openness
 * reaches 0.6, the tick scans for crossing entities, stamps a shared cooldown tag and either calls
 * travel or redirects projectiles. Until link sets a destination, the door only ages out.
 */
package dev.dalnoren.entity;

import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.FarDoor;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.ability.hook.RuleVolumes;
import dev.dalnoren.registry.ModDamageTypes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 灵界之门：穿过即传送到绑定的坐标；门缓缓打开，到期前合上并消散。
 */
public class SpiritDoor extends Entity {

    public static final int STYLE_DOOR = 0;
    public static final int STYLE_UNDERWORLD = 1;
    public static final int STYLE_BLOOD = 2;
    public static final int STYLE_NETHER = 3;
    public static final int STYLE_END = 4;
    public static final int STYLE_FORSAKEN = 5;
    public static final int STYLE_ASTRAL = 6;
    public static final int STYLE_COSMOS = 7;
    public static final int STYLE_FOG = 8;
    public static final int STYLE_POCKET = 9;
    public static final int STYLE_UNDERWORLD_GATE = 10;

    /**
     * Persistent-data key holding the game time before which an entity cannot pass any SpiritDoor;
     * living entities and projectiles use the same key.
     */
    private static final String COOLDOWN = "lotm_door_cd";
    /** 标记：持有者自己的弹射物穿过了这扇门。 */
    public static final String THROUGH_OWN_DOOR = "lotm_own_door_shot";

    /**
     * Total lifetime in ticks: tick discards the door when tickCount reaches it, and openness
     * closes the door over its last 8 ticks.
     */
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(SpiritDoor.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STYLE =
            SynchedEntityData.defineId(SpiritDoor.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(SpiritDoor.class, EntityDataSerializers.INT);
    // 大于当前寿命时：临近到期且 16 格内有玩家则续命，最多到此上限
    private static final EntityDataAccessor<Integer> HOLD =
            SynchedEntityData.defineId(SpiritDoor.class, EntityDataSerializers.INT);

    /**
     * Owner, destination and the flags below are plain fields, not synced data, and are never
     * written to disk because shouldBeSaved returns false.
     */
    @Nullable private UUID owner;
    @Nullable private ResourceKey<Level> destDim;
    @Nullable private Vec3 dest;
    private float destYaw;
    /**
     * When true, canUse hands the decision to PocketSpaces.welcome once the boss, death,
     * teleport-area and all-doors checks have run.
     */
    private boolean alliesOnly;
    /** 护身门：传送的玩家落地后先做缓冲。 */
    private boolean cushion;

    public SpiritDoor(EntityType<? extends SpiritDoor> type, Level level) {
        super(type, level);
        // noPhysics skips block collision for the door, and noCulling keeps it rendered when its
        // box is outside the view.
        this.noPhysics = true;
        this.noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LIFE, 100);
        builder.define(STYLE, STYLE_DOOR);
        builder.define(COLOR, 0x7FD8FF);
        builder.define(HOLD, 0);
    }

    /** 设置寿命（至少 20 刻）、门型与颜色。 */
    public void setup(int lifeTicks, int style, int color) {
        // The 20-tick floor leaves room for the 3-tick delay, 8-tick opening and 8-tick closing
        // that openness uses; the colour is masked to its low 24 RGB bits.
        this.entityData.set(LIFE, Math.max(20, lifeTicks));
        this.entityData.set(STYLE, style);
        this.entityData.set(COLOR, color & 0xFFFFFF);
    }

    public void cushion() {
        this.cushion = true;
    }

    /** 绑定持有者与目的地。 */
    public void link(@Nullable UUID owner, ResourceKey<Level> dim, Vec3 dest, float yaw) {
        this.owner = owner;
        this.destDim = dim;
        this.dest = dest;
        this.destYaw = yaw;
    }

    public void alliesOnly(boolean v) {
        this.alliesOnly = v;
    }

    /**
     * A cap no greater than the current life disables the extension in tick, because that check
     * needs holdCap() > life().
     */
    public void holdWhileNear(int capTicks) {
        this.entityData.set(HOLD, capTicks);
    }

    public int holdCap() {
        return this.entityData.get(HOLD);
    }

    @Nullable public UUID owner() { return owner; }
    public boolean isLinked() { return dest != null; }
    @Nullable public Vec3 destination() { return dest; }
    @Nullable public ResourceKey<Level> destinationDimension() { return destDim; }
    public int life() { return entityData.get(LIFE); }
    public int style() { return entityData.get(STYLE); }
    public int color() { return entityData.get(COLOR); }

    /** 0→1→0 的开合度：3 刻后用 8 刻打开，到期前 8 刻合上。 */
    public float openness(float partial) {
        // Example with life 100: a rises from 0 at t = 3 to 1 at t = 11, and b falls from 1 at t =
        // 92 to 0 at t = 100. The smaller of the two is eased with the smoothstep curve v²(3 −
        // 2v). At t = 8, a = 0.625 gives about 0.68, the first whole tick past the 0.6 threshold
        // in tick.
        float t = tickCount + partial;
        float a = Mth.clamp((t - 3.0f) / 8.0f, 0.0f, 1.0f);
        float b = Mth.clamp((life() - t) / 8.0f, 0.0f, 1.0f);
        float v = Math.min(a, b);
        return v * v * (3.0f - 2.0f * v);
    }

    /** 门板朝向的水平单位向量。 */
    public Vec3 forward() {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (−1, 0, 0).
        float r = getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(r), 0, Mth.cos(r));
    }

    @Override
    public void tick() {
        super.tick();
        Level level = level();
        // Clients only run the visual hook; lifetime, travel and slam logic all run on the server.
        if (level.isClientSide) {
            dev.dalnoren.vfx.VfxHooks.doorTick.accept(this);
            return;
        }
        // 距到期不足 10 刻且 16 格内有非旁观玩家 → 续命 40 刻（最多到封顶）
        if (holdCap() > life() && tickCount >= life() - 10) {
            AABB scan = getBoundingBox().inflate(16.0);
            if (!level.getEntitiesOfClass(Player.class, scan, p -> !p.isSpectator()).isEmpty()) {
                // Example with life 100, cap 200 and a player in range: at tick 90 life becomes
                // 140, at 130 it becomes 180, and at 170 it is clamped to 200. After that holdCap
                // no longer exceeds life, so the door closes at 200. Because openness reads life,
                // the closing fade moves back as well.
                entityData.set(LIFE, Math.min(holdCap(), life() + 40));
            }
        }
        if (tickCount >= life()) {
            discard();
            return;
        }
        if (dest == null || destDim == null) return;
        if (openness(0f) < 0.6f) return;   // 门还没开透
        // After the client branch this binds the ServerLevel that travel and the effects need.
        if (!(level instanceof ServerLevel sl)) return;
        Vec3 f = forward();
        // Game time rather than tickCount is compared with the cooldown tag, so one stamp holds
        // across every door.
        long now = level.getGameTime();

        // 穿门：门平面前后半米内、侧向 0.7 内的生物
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.5))) {
            Vec3 rel = e.position().subtract(position());
            // depth is the distance along forward() and side is the distance across the door. With
            // yaw 0, depth is rel.z and side is rel.x, so an entity must be within 0.5 of the
            // plane and 0.7 of the centre line.
            double depth = rel.x * f.x + rel.z * f.z;
            double side = rel.x * f.z - rel.z * f.x;
            if (Math.abs(depth) > 0.5 || Math.abs(side) > 0.7) continue;
            if (!canUse(e)) continue;
            if (e.getPersistentData().getLong(COOLDOWN) > now) continue;
            // The 30-tick cooldown is stamped before travel, so it applies even when travel is
            // refused or does not move the entity.
            e.getPersistentData().putLong(COOLDOWN, now + 30);
            travel(sl, e);
        }

        // 穿门：同维度时，运动中的弹射物按两门朝向差旋转速度后从目的地飞出
        if (destDim == level.dimension()) {
            for (net.minecraft.world.entity.projectile.Projectile p : level.getEntitiesOfClass(
                    net.minecraft.world.entity.projectile.Projectile.class, getBoundingBox().inflate(0.6),
                    pr -> pr.getPersistentData().getLong(COOLDOWN) <= now)) {
                Vec3 rel = p.position().subtract(position());
                if (Math.abs(rel.x * f.z - rel.z * f.x) > 0.8) continue;   // 门洞侧阈
                if (p.getDeltaMovement().lengthSqr() < 0.01) continue;   // 几乎静止的不转发
                Vec3 v = p.getDeltaMovement();
                // The velocity is rotated about the vertical by the yaw difference between
                // destination and door. Example: a door at yaw 0, destYaw 90 and velocity (0, 0,
                // 1) give turn π/2 and out (−1, 0, 0), which is forward() for yaw 90.
                double turn = Math.toRadians(destYaw - getYRot());
                double c = Math.cos(turn);
                double sn = Math.sin(turn);
                Vec3 out = new Vec3(v.x * c - v.z * sn, v.y, v.x * sn + v.z * c);
                // The exit point is 1.2 above the destination and offset 0.8 along the new
                // heading.
                Vec3 landAt = dest.add(0, 1.2, 0).add(out.normalize().scale(0.8));
                // Projectiles get a shorter 20-tick cooldown, stamped before the move.
                p.getPersistentData().putLong(COOLDOWN, now + 20);
                // The flag is set only when the door has an owner and that owner shot the
                // projectile; it is never cleared here.
                if (owner != null && p.getOwner() != null && owner.equals(p.getOwner().getUUID()))
                    p.getPersistentData().putBoolean(THROUGH_OWN_DOOR, true);
                p.setPos(landAt.x, landAt.y, landAt.z);
                p.setDeltaMovement(out);
                // These flags make the server send the new position and motion to clients.
                p.hasImpulse = true;
                p.hurtMarked = true;
                dev.dalnoren.vfx.Vfx.fold(sl, landAt, 0.8f, color());
            }
        }
    }

    /**
     * The checks run in order and the first match decides. Bosses and dead or teleport-blocked
     * entities never pass, all-door holders always pass, and allies-only doors ask PocketSpaces.
     * Players then pass unless spectating, and any other mob passes only if it is the owner or its
     * Allies owner is. With no owner, such mobs are kept out.
     */
    private boolean canUse(LivingEntity e) {
        if (ControlPolicy.isBoss(e)) return false;   // Boss 不可穿门
        if (!e.isAlive() || RuleVolumes.forbidsTeleport(e)) return false;   // 已死或身处禁止传送的区域
        // 拥有全门权限者可穿任何门
        if (dev.dalnoren.ability.DoorPowers.allDoorsMine(e)) return true;
        // 仅限自己人的门交给口袋空间判定
        if (alliesOnly) return dev.dalnoren.world.PocketSpaces.welcome(owner, e);
        if (e instanceof Player p) return !p.isSpectator();
        return owner != null && (owner.equals(e.getUUID()) || owner.equals(Allies.ownerOf(e)));
    }

    private void travel(ServerLevel here, LivingEntity e) {
        // When the server has no level for destDim, nothing happens, but the cooldown stamped by
        // the caller remains.
        ServerLevel there = here.getServer().getLevel(destDim);
        if (there == null) return;
        // 跨维度时玩家须获准进入目标领域
        if (there != here && e instanceof ServerPlayer refused
                && !dev.dalnoren.world.Domains.mayEnter(refused, destDim)) {
            // The true flag shows the refusal on the action bar rather than in chat.
            refused.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.lotm.door_refused")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            return;
        }
        Vec3 to = Teleports.safeSpot(there, e, dest);
        if (to == null) to = dest;   // 找不到安全点时直接用目的地
        // 进入口袋空间前记住返回点：门前 1.3 格
        if (destDim.equals(dev.dalnoren.world.LotmDimensions.POCKET)) {
            dev.dalnoren.world.PocketSpaces.rememberReturn(e, here, position().subtract(forward().scale(1.3)));
        }
        // This is called before the move for every entity that reaches here, including a
        // non-player in another dimension that is then left in place.
        dev.dalnoren.ability.DoorPowers.onDoorTravel(this, e);
        if (e instanceof ServerPlayer sp) {
            // Players can change dimension and take destYaw while keeping their pitch; other mobs
            // are moved only within the same level.
            sp.teleportTo(there, to.x, to.y, to.z, destYaw, sp.getXRot());
        } else if (there == here) {
            e.teleportTo(to.x, to.y, to.z);
            e.setYRot(destYaw);
            e.setYHeadRot(destYaw);
        } else {
            return;
        }
        // Resetting fall distance keeps a fall built up before entering from being applied on
        // arrival.
        e.resetFallDistance();
        if (cushion && e instanceof ServerPlayer arrived) FarDoor.settle(arrived);   // 护身门：落地后先做缓冲
        // The closing sound plays at this door and the opening sound at the arrival point, which
        // may be in another dimension.
        Fx.play(here, position(), SoundEvents.WOODEN_DOOR_CLOSE, 0.8f, 0.8f);
        Fx.play(there, to, SoundEvents.WOODEN_DOOR_OPEN, 0.8f, 0.8f);
    }

    /** 猛合门：推开 2 格内的生物，可伤害者受伤，离门 1.1 格内者伤害加倍；随后门消失。 */
    public void slam(LivingEntity by, float damage) {
        if (!(level() instanceof ServerLevel sl)) return;
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.0),
                x -> x != by && x.isAlive())) {
            // Measured between the two entities' positions, so the 1.1 counts from the door's base
            // point.
            boolean jammed = e.distanceTo(this) < 1.1;   // 夹在门洞里
            // 从门中心水平推开；与门重合时沿门朝向推
            Vec3 push = e.position().subtract(position()).multiply(1, 0, 1);
            // Example: a mob 2 blocks east gets direction (1, 0, 0) and is pushed by (1.4, 0.45,
            // 0).
            push = push.lengthSqr() < 1.0e-4 ? forward() : push.normalize();
            e.push(push.x * 1.4, 0.45, push.z * 1.4);
            e.hurtMarked = true;
            // Every living entity in range except by is knocked back, but only those
            // Allies.canHarm allows are damaged, with by as both direct and causing entity.
            if (Allies.canHarm(by, e)) {
                e.invulnerableTime = 0;   // 绕过无敌帧
                e.hurt(ModDamageTypes.beyonder(sl, by, by), jammed ? damage * 2.0f : damage);
            }
        }
        dev.dalnoren.vfx.Vfx.doorSlam(sl, position(), forward(), style(), color());
        Fx.play(sl, position(), SoundEvents.IRON_DOOR_CLOSE, 1.3f, 0.5f);
        Fx.play(sl, position(), SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.5f);
        // The door is removed even when nothing was in range.
        discard();
    }

    /**
     * The door ignores all damage, cannot be picked or pushed, and is never written to disk, so
     * nothing needs saving.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}

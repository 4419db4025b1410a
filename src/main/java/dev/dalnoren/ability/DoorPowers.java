/*
 * Holds the Door pathway's passives and world hooks as static methods and NeoForge event handlers,
 * with no instance state. Abilities call in before a cast (preCast, costMultiplier) and after it
 * (afterMove, onAbilityHit, the hooks installed by registerHooks). Hooks and event handlers share
 * state through named statuses on entities. Seal Storage uses that shared state in three steps:
 * its hook opens a SEAL_STORE total, onIncomingDamage adds cancelled hits to the total, and
 * release() later applies the total as damage. Per-player lists of recent destinations, glimpsed
 * abilities, recorded pages and sighted players live in each entity's persistent NBT and are
 * rewritten whole on every change.
 */
package dev.dalnoren.ability;

import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.ability.hook.Decoys;
import dev.dalnoren.ability.hook.RuleVolumes;
import dev.dalnoren.ability.hook.SummonHooks;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.AbilityDecoy;
import dev.dalnoren.entity.EchoEntity;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.PocketSpaces;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.LockCode;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Door Pathway passives and world hooks: the shared door-flicker visuals, cost discounts,
 * pre-cast intercepts, ability hooks and event handlers.
 */
@EventBusSubscriber(modid = "lotm")
public final class DoorPowers {
    /**
     * Status keys passed to Statuses. Several are set in one method here and read in another
     * (BETWEEN by preCast and the damage and tick handlers, IN_FOG by the fog hook and
     * costMultiplier), so the string value is what links writer to reader.
     */
    public static final String SPACE_LOCKED = "space_locked";
    public static final String FLASHED = "door_flashed";
    public static final String IN_FOG = "door_fog";
    public static final String RECORDING = "recording";
    public static final String SEAL_STORE = "seal_store";
    public static final String WARD_DOOR = "ward_door";
    public static final String WALL_WALK = "wall_walk";
    public static final String BETWEEN = "between_spaces";
    public static final String HOME_EVERYWHERE = "home_everywhere";
    public static final String THIN_PLACE = "thin_place";
    public static final String PORTAL_CD = "door_portal_cd";
    public static final String DIVINE_DECOY = "divine_decoy";
    /**
     * Ability ids handed to has(); each one gates a passive below on the player's sequence in that
     * ability's pathway.
     */
    static final String WALLS = "door:apprentice_spirituality";
    static final String STARSIGN = "door:astrologer_spirituality";
    static final String GLIMPSE = "door:scribe_memory";
    static final String SENSE = "door:traveler_sense";
    static final String UNREADABLE = "door:secrets_sorcerer_body";
    static final String POCKETS = "door:wanderer_body";
    static final String HOME = "door:planeswalker_symbol";
    static final String MASTER_KEY = "door:key_of_stars_body";
    static final String ALL_DOORS = "door:door_authority";
    /**
     * Persistent-NBT keys. PAGES keeps at most three recorded ability ids, GLIMPSED at most 200
     * seen ids, RECENT at most five destinations and SIGHTED at most eight player UUIDs, all as
     * string lists.
     */
    private static final String PAGES = "lotm_record_pages";
    private static final String GLIMPSED = "lotm_glimpsed";
    private static final String RECENT = "lotm_recent_doors";
    private static final String SIGHTED = "lotm_sighted";
    /**
     * Set to true only while release() applies stored damage, so onIncomingDamage passes that one
     * hit instead of storing it again. The flag is per thread and is reset in a finally block.
     */
    private static final ThreadLocal<Boolean> RELEASING = ThreadLocal.withInitial(() -> false);
    /** The latest seal cast on each target; only that seal's scheduled release runs. */
    private static final java.util.Map<LivingEntity, Object> SEAL_TOKENS = new java.util.WeakHashMap<>();
    /**
     * Persistent boolean that marks an EchoEntity as a player's replica; swapWithReplica and
     * onEntityTick act only on entities that carry it.
     */
    static final String REPLICA_TAG = "lotm_replica";

    /**
     * Never instantiated; all behaviour is reached through static calls and the event bus.
     */
    private DoorPowers() {
    }

    /** Whether a player holds the given ability at their current sequence. */
    public static boolean has(@Nullable Entity e, String abilityId) {
        // Non-players never hold abilities.
        if (!(e instanceof Player p)) {
            return false;
        }
        // An unknown ability id yields false. A lower sequence number passes the check: a player
        // at sequence 5 of the pathway holds a sequence-7 ability, since 5 <= 7, but not a
        // sequence-3 one.
        Ability a = AbilityRegistry.get(abilityId);
        BeyonderData d = BeyonderManager.get(p);
        return a != null && d.isBeyonder() && d.sequenceIn(a.pathway()) <= a.sequence();
    }

    // ---------------------------------------------------------------- shared flicker language

    /** A door flicker: the keyhole visual and an iron trapdoor note. */
    public static void flicker(ServerLevel level, Vec3 at, int color) {
        Vfx.keyhole(level, at, color);
        Fx.play(level, at, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.35F, 1.9F);
    }

    /**
     * Etches a doorway line on the first solid block between two points, followed by a delayed
     * door sound. Nothing is drawn if the way is open.
     */
    public static void etch(ServerLevel level, Vec3 from, Vec3 to) {
        // Only the horizontal direction is used, so the marked doorway stands upright. A
        // horizontal span under about 0.01 blocks draws nothing.
        Vec3 dir = to.subtract(from).multiply(1, 0, 1);
        if (dir.lengthSqr() < 1.0E-4) {
            return;
        }
        dir = dir.normalize();
        // Samples every half block from 0.5 up to the full distance, lifted half a block to hit
        // walls at body height. For points 3 blocks apart it tests 0.5, 1.0 and so on up to 2.5.
        for (double t = 0.5; t < from.distanceTo(to); t += 0.5) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.containing(
                    from.add(dir.scale(t)).add(0, 0.5, 0));
            BlockState s = level.getBlockState(p);
            // Air and blocks that are not solid-rendered count as open, and the march continues
            // past them.
            if (s.isAir() || !s.isSolidRender(level, p)) {
                continue;
            }
            Vec3 face = from.add(dir.scale(t - 0.45)); // just before the wall
            // (-z, 0, x) is the horizontal perpendicular of the direction, so the line lies across
            // the path on the wall face.
            Vfx.etch(level, face, new Vec3(-dir.z, 0, dir.x), 0);
            // The door sound plays 16 ticks later at the same spot. The return that follows means
            // only the first solid block is marked.
            Scheduler.later(16, () -> Fx.play(level, face, SoundEvents.WOODEN_DOOR_CLOSE, 0.5F, 0.8F));
            return;
        }
    }

    // ---------------------------------------------------------------- Wanderer

    /** Leave a decoy behind; mobs targeting the caster turn to it. */
    public static void leaveDecoy(AbilityContext ctx, Vec3 at, float seconds) {
        // Seconds become ticks at 20 per second, rounded: 1.5 s gives 30 ticks.
        int ticks = Math.round(seconds * 20);
        AbilityDecoy d = Decoys.spawn(ctx, at, ticks, ctx.caster, null);
        // If no decoy could be spawned, mobs keep their target and the FLASHED status stays.
        if (d == null) {
            return;
        }
        // Only mobs inside the caster's box grown by 24 blocks, and currently targeting the
        // caster, switch to the decoy.
        for (Mob m : ctx.level.getEntitiesOfClass(Mob.class, ctx.caster.getBoundingBox().inflate(24),
                mob -> mob.getTarget() == ctx.caster)) {
            m.setTarget(d);
        }
        // Leaving a decoy uses up the 40-tick FLASHED status that the "flash" hook sets on cast.
        Statuses.remove(ctx.caster, FLASHED);
        Vfx.fold(ctx.level, at.add(0, 1, 0), 1.2F, ctx.color());
    }

    /** Wanderer aggro drop: mobs more than 8 blocks away forget the caster after a move. */
    public static void afterMove(AbilityContext ctx) {
        // Requires the Wanderer body ability; without it every target is kept.
        if (!has(ctx.caster, POCKETS)) {
            return;
        }
        // The search box reaches 48 blocks, but only mobs more than 8 blocks from the caster lose
        // their target. Nearby pursuers keep chasing.
        for (Mob m : ctx.level.getEntitiesOfClass(Mob.class, ctx.caster.getBoundingBox().inflate(48),
                mob -> mob.getTarget() == ctx.caster && mob.distanceTo(ctx.caster) > 8)) {
            m.setTarget(null);
        }
    }

    /** Swaps places with the caster's own replica if one is targeted; true if the swap happened. */
    public static boolean swapWithReplica(AbilityContext ctx, double pullRange) {
        // Searches twice the pull range. Anything but a tagged replica owned by the caster returns
        // false with nothing moved, so the caller can do its normal pull.
        LivingEntity t = ctx.findTarget(pullRange * 2, false);
        if (!(t instanceof EchoEntity echo) || !echo.getPersistentData().getBoolean(REPLICA_TAG)
                || !ctx.caster.getUUID().equals(Allies.ownerOf(echo))) {
            return false;
        }
        // Both positions are read before either move, so each ends at the other's old spot. The
        // caster goes through Teleports and the replica through a plain teleportTo.
        Vec3 a = ctx.caster.position();
        Vec3 b = echo.position();
        Teleports.move(ctx.level, ctx.caster, b, false);
        echo.teleportTo(a.x, a.y, a.z);
        flicker(ctx.level, a, ctx.color());
        flicker(ctx.level, b, ctx.color());
        return true;
    }

    /** Every passive cost discount in one place. */
    public static float costMultiplier(ServerPlayer sp, Ability a, @Nullable String variant) {
        // Factors multiply. Blink in fog costs 0.5. A Traveler's Door to a recent destination with
        // Sense, while on a Thin Place, costs 0.7 × 0.5 = 0.35.
        float m = 1.0f;
        if (a.id().equals("door:blink") && Statuses.has(sp, IN_FOG)) {
            m *= 0.5f;
        }
        // The Starsign discount needs all of these: the door pathway, an effect named divination,
        // the Starsign ability, night, and open sky above the player's block.
        if (a.pathway().equals("door") && a.effectName().equals("divination")
                && has(sp, STARSIGN) && sp.level().isNight() && sp.level().canSeeSky(sp.blockPosition())) {
            m *= 0.5f;
        }
        // The Open Door: recognition is cheaper.
        if (a.id().equals("door:travelers_door") && variant != null && has(sp, SENSE)
                && recent(sp).contains(variant)) {
            m *= 0.7f;
        }
        // Thin Place: the threshold carries the crossing.
        if (a.id().equals("door:travelers_door") && Statuses.has(sp, THIN_PLACE)) {
            m *= 0.5f;
        }
        // A sealed space at the threshold costs nothing more.
        if (a.id().equals("door:concealed_space") && BeyonderManager.get(sp).sequenceIn("door") <= 1
                && PocketSpaces.nearBoundDoor(sp.serverLevel(), sp.blockPosition(), sp.getUUID(), 3)) {
            // This assigns rather than multiplies, so a concealed space cast at sequence 1 or
            // lower within 3 blocks of one's bound door is free, whatever the earlier factors.
            m = 0f;
        }
        return m;
    }

    /** Pre-cast intercept chain; true = consume the cast, false = the ability proceeds. */
    public static boolean preCast(ServerPlayer sp, Ability a) {
        // A pending far-door link lets the cast proceed before any other intercept.
        if (FarDoor.pending(sp) != null) {
            return false;
        }
        // Slam: a door held open is shut on whoever is in it.
        float slam = a.params().f("slam_damage", 0);
        if (slam > 0 && WorldDoors.holdsOpen(sp)) {
            // WorldDoors.slam's own result is returned, so a slam that reports false lets the cast
            // go ahead.
            return WorldDoors.slam(sp, slam);
        }
        // Door authority: slam someone else's spirit door that you are looking at.
        if (slam > 0 && allDoorsMine(sp)) {
            SpiritDoor other = lookedAtDoor(sp, 24);
            // A door with no owner counts as someone else's, because equals(null) is false. The
            // caster's own doors fall through to the later checks.
            if (other != null && !sp.getUUID().equals(other.owner())) {
                other.slam(sp, slam);
                return true;
            }
        }
        // Space Hiding: a second cast steps out where you stand.
        if (a.id().equals("door:space_hiding") && Statuses.has(sp, BETWEEN)) {
            // The second cast ends the hiding: the status and invisibility are both cleared, and
            // the cast is consumed without running the ability.
            Statuses.remove(sp, BETWEEN);
            sp.removeEffect(MobEffects.INVISIBILITY);
            flicker(sp.serverLevel(), sp.position(), 0x7FD8FF);
            return true;
        }
        // Open Door, coordinates mode: shift-cast marks an anchor, a plain cast opens the door.
        BeyonderData d = BeyonderManager.get(sp);
        // The variant comes from the player's saved choice and their sequence, and its parameters
        // decide the mode. A plain cast in coordinates mode falls through to false, so the ability
        // itself opens the door.
        String v = a.resolveVariant(d.variant(a.id()), d.sequenceIn(a.pathway()));
        if ("coordinates".equals(a.params().forVariant(v).s("mode", "")) && sp.isShiftKeyDown()) {
            WorldDoors.markAnchor(sp, v);
            return true;
        }
        return false;
    }

    /** The nearest spirit door along the player's view ray (blocks ignored), or null. */
    @Nullable
    static SpiritDoor lookedAtDoor(ServerPlayer sp, double range) {
        // The search box is the player's box grown by the range. Each door's box is grown by 0.4
        // and clipped against the eye-to-end segment, with no block checks, so doors behind walls
        // can be chosen.
        Vec3 eye = sp.getEyePosition();
        Vec3 end = eye.add(sp.getViewVector(1).scale(range));
        SpiritDoor best = null;
        double bestD = Double.MAX_VALUE;
        for (SpiritDoor d : sp.serverLevel().getEntitiesOfClass(SpiritDoor.class,
                sp.getBoundingBox().inflate(range))) {
            var hit = d.getBoundingBox().inflate(0.4).clip(eye, end);
            // Keeps the hit nearest the eye by squared distance; if no door's box is crossed, the
            // result is null.
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < bestD) {
                bestD = hit.get().distanceToSqr(eye);
                best = d;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- destination memory

    static void rememberDestination(ServerPlayer sp, @Nullable String variant) {
        // A null variant leaves the list untouched.
        if (variant == null) {
            return;
        }
        // The list is kept most-recent-first with no duplicates, capped at five. Remembering b in
        // [a, b, c] gives [b, a, c]; a sixth distinct entry pushes out the oldest.
        java.util.List<String> list = new java.util.ArrayList<>(recent(sp));
        list.remove(variant);
        list.add(0, variant);
        ListTag tag = new ListTag();
        list.subList(0, Math.min(5, list.size())).forEach(s -> tag.add(net.minecraft.nbt.StringTag.valueOf(s)));
        sp.getPersistentData().put(RECENT, tag);
    }

    private static java.util.List<String> recent(ServerPlayer sp) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Reads the string list stored under RECENT; a player with nothing stored yields an empty
        // list.
        for (net.minecraft.nbt.Tag t : sp.getPersistentData().getList(RECENT, Tag.TAG_STRING)) {
            out.add(t.getAsString());
        }
        return out;
    }

    // ---------------------------------------------------------------- Concealed / Secrets

    static java.util.List<UUID> sighted(ServerPlayer sp) {
        java.util.List<UUID> out = new java.util.ArrayList<>();
        // Entries that fail UUID parsing are dropped, so one malformed entry does not discard the
        // rest.
        for (net.minecraft.nbt.Tag t : sp.getPersistentData().getList(SIGHTED, Tag.TAG_STRING)) {
            try {
                out.add(UUID.fromString(t.getAsString()));
            } catch (IllegalArgumentException ignored) {
                // bad id, skip
            }
        }
        return out;
    }

    public static void recordSighted(ServerPlayer sp, java.util.List<? extends Entity> found) {
        // Replaces the whole list on each call. Only the first eight players in the found list are
        // kept, other entities are dropped, and an empty found list clears the record.
        ListTag tag = new ListTag();
        found.stream().filter(e -> e instanceof Player).limit(8)
                .forEach(e -> tag.add(net.minecraft.nbt.StringTag.valueOf(e.getUUID().toString())));
        sp.getPersistentData().put(SIGHTED, tag);
    }

    // ---------------------------------------------------------------- Wanderer: pockets

    /** Opens the player's ender chest inventory as pocket storage, if they hold the Wanderer body. */
    public static void openPockets(ServerPlayer sp) {
        if (!has(sp, POCKETS)) {
            // The true flag shows the message above the hotbar, not in chat.
            sp.displayClientMessage(Component.translatable("message.lotm.pockets.locked")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Shows the player's ender chest inventory in a three-row chest menu, so items match what
        // a placed ender chest holds.
        sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inv, p) -> net.minecraft.world.inventory.ChestMenu.threeRows(id, inv, p.getEnderChestInventory()),
                Component.translatable("container.enderchest")));
        Fx.play(sp.serverLevel(), sp.position(), SoundEvents.ENDER_CHEST_OPEN, 0.6F, 1.3F);
    }

    // ---------------------------------------------------------------- Key of Stars

    /**
     * The Master Key: opens another player's door. Off cooldown it costs spirituality and alerts
     * the owner. Returns true if the caster holds the key.
     */
    public static boolean masterKey(ServerPlayer sp, UUID owner) {
        if (!has(sp, MASTER_KEY)) {
            return false;
        }
        // While the 100-tick master_key_cd status is active, the method still returns true, but
        // the spirituality cost, the owner alert and the sound are skipped.
        if (!Statuses.has(sp, "master_key_cd")) {
            Statuses.set(sp, "master_key_cd", 100, 1f);
            BeyonderManager.drainSpirituality(sp, 10f);
            ServerPlayer o = sp.server.getPlayerList().getPlayer(owner);
            // An owner who is offline, or is the caster, gets no alert.
            if (o != null && o != sp) {
                o.displayClientMessage(Component.translatable("message.lotm.master_key_alert", sp.getDisplayName())
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
            }
            Fx.play(sp.serverLevel(), sp.position(), SoundEvents.IRON_DOOR_OPEN, 0.6F, 1.5F);
        }
        return true;
    }

    public static boolean allDoorsMine(Entity e) {
        return has(e, ALL_DOORS);
    }

    /** Planeswalker: holding the symbol, or carrying the status granted by an owner's door. */
    public static boolean homeEverywhere(ServerPlayer sp) {
        // The literal matches HOME_EVERYWHERE; onDoorTravel grants this status to allies who pass
        // through a planeswalker's door.
        return has(sp, HOME) || Statuses.has(sp, "home_everywhere");
    }

    /** Whether a reader of the given sequence is denied reading the target. */
    public static boolean unreadable(LivingEntity target, int readerSequence) {
        // A Door sequence 0 inside the pocket dimension cannot be read.
        if (target instanceof Player pp && target.level().dimension().equals(LotmDimensions.POCKET)
                && BeyonderManager.get(pp).sequenceIn("door") == 0) {
            return true;
        }
        // Beyond the pocket rule, only players who hold the Secrets Sorcerer body resist reading.
        if (!(target instanceof Player body) || !has(body, UNREADABLE)) {
            return false;
        }
        // A sequence-0 reader always reads. Otherwise the read is denied when the reader's number
        // is not lower: against a sequence-5 body, a reader at 5 or 6 is denied and a reader at 4
        // succeeds.
        return readerSequence != 0 && readerSequence >= BeyonderManager.get(body).sequence();
    }

    // ---------------------------------------------------------------- Planeswalker

    /** A door route completed: if the owner holds planeswalker, allies passing through get its status. */
    public static void onDoorTravel(SpiritDoor door, LivingEntity e) {
        UUID owner = door.owner();
        // Ownerless doors, the owner's own passage and client-side entities are ignored.
        if (owner == null || owner.equals(e.getUUID()) || !(e.level() instanceof ServerLevel sl)) {
            return;
        }
        ServerPlayer o = sl.getServer().getPlayerList().getPlayer(owner);
        // The owner must be online, hold the planeswalker symbol and count the traveller as an
        // ally. The status then lasts 1200 ticks (60 s).
        if (o != null && has(o, HOME) && Allies.isAlly(o, e)) {
            Statuses.set(e, "home_everywhere", 1200, 1f);
        }
    }

    // ---------------------------------------------------------------- scribe memory / apprentice record

    /**
     * An ability hit a player: Scribe Memory notes abilities seen for the first time, and an
     * active recording stores the ability as a page (at most three).
     */
    public static void onAbilityHit(AbilityContext ctx, LivingEntity target) {
        // Only server players hit by someone else's ability count, and creature-pathway abilities
        // are ignored.
        if (!(target instanceof ServerPlayer sp) || ctx.caster == sp
                || ctx.ability.pathway().equals("creature")) {
            return;
        }
        String id = ctx.ability.id();
        boolean glimpsed = false;
        if (has(sp, GLIMPSE)) {
            // The list is written back with put after changes, so a list that did not exist yet is
            // stored as well.
            net.minecraft.nbt.ListTag seen = sp.getPersistentData().getList(GLIMPSED, Tag.TAG_STRING);
            glimpsed = seen.contains(net.minecraft.nbt.StringTag.valueOf(id));
            if (!glimpsed) {
                seen.add(net.minecraft.nbt.StringTag.valueOf(id));
                // Caps memory at 200 ids by dropping the oldest first.
                while (seen.size() > 200) {
                    seen.remove(0);
                }
                sp.getPersistentData().put(GLIMPSED, seen);
                Pathway pw = PathwayRegistry.get(ctx.ability.pathway());
                sp.displayClientMessage(Component.translatable("message.lotm.glimpse",
                        ctx.ability.displayName(), pw == null ? ctx.ability.pathway() : pw.displayName())
                        .withStyle(ChatFormatting.AQUA), true);
            }
        }
        // Authority abilities are never recorded, and nothing is recorded without an active
        // RECORDING status.
        if (!Statuses.has(sp, RECORDING) || AbilityRegistry.isAuthority(ctx.ability)) {
            return;
        }
        net.minecraft.nbt.ListTag pages = sp.getPersistentData().getList(PAGES, Tag.TAG_STRING);
        if (pages.size() >= 3) {
            pages.remove(0); // the record holds three pages; the oldest is overwritten
        }
        // With three pages held, the oldest is removed first, so [x, y, z] plus w becomes [y, z,
        // w].
        pages.add(net.minecraft.nbt.StringTag.valueOf(id));
        sp.getPersistentData().put(PAGES, pages);
        // glimpsed can only be true for a holder of Scribe Memory, so without it every recording
        // closes after one page.
        if (!glimpsed) {
            Statuses.remove(sp, RECORDING); // an already-glimpsed ability keeps the recording open
        }
        sp.displayClientMessage(Component.translatable("message.lotm.recorded", ctx.ability.displayName())
                .withStyle(ChatFormatting.GOLD), false);
        Fx.play(sp.serverLevel(), sp.position(), SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.2F);
    }

    /** Takes the oldest recorded page that is still castable, discarding unusable ones. */
    @Nullable
    public static Ability takePage(LivingEntity caster) {
        // Pages come off the front, oldest first, and the shortened list is saved after each
        // removal. The returned page is used up, and unknown or uncastable pages are thrown away
        // on the way.
        net.minecraft.nbt.ListTag pages = caster.getPersistentData().getList(PAGES, Tag.TAG_STRING);
        while (!pages.isEmpty()) {
            Ability a = AbilityRegistry.get(pages.remove(0).getAsString());
            caster.getPersistentData().put(PAGES, pages);
            if (a != null && a.isCastable()) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- hooks

    public static void registerHooks() {
        // Registers hooks by key with AbilityHooks: AoE hooks run at cast or on each pulse, the
        // target hook after a hit, and the summon hook when an entity is spawned.
        AbilityHooks.registerAoe("flash", new AbilityHooks.AoeHook() {
            @Override
            public void onCast(AbilityContext c, Vec3 at, java.util.List<LivingEntity> hit) {
                // FLASHED lasts 40 ticks (2 s); leaveDecoy clears it early.
                Statuses.set(c.caster, FLASHED, 40, 1f);
            }
        });

        AbilityHooks.registerAoe(IN_FOG, new AbilityHooks.AoeHook() {
            @Override
            public void onPulse(AbilityContext c, Vec3 center, boolean first, java.util.List<LivingEntity> hit) {
                // The area is a cube of half-width r around the centre, not a sphere.
                double r = AoeEffect.radiusOf(c);
                for (LivingEntity e : c.level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(r))) {
                    // The caster and allies get IN_FOG refreshed on every pulse; it runs out 30
                    // ticks after the last pulse.
                    if (e == c.caster || Allies.isAlly(c.caster, e)) {
                        Statuses.set(e, IN_FOG, 30, 1f);
                    } else if (e instanceof Mob m && m.getTarget() != null && m.getTarget().distanceTo(m) > 6) {
                        m.setTarget(null); // lost in the gray
                    }
                }
            }
        });

        AbilityHooks.registerAoe("fragment", new AbilityHooks.AoeHook() {
            @Override
            public void onPulse(AbilityContext c, Vec3 center, boolean first, java.util.List<LivingEntity> hit) {
                double r = AoeEffect.radiusOf(c);
                for (LivingEntity t : hit) {
                    if (ControlPolicy.isBoss(t)) {
                        continue; // bosses stay put
                    }
                    // Up to six random spots are tried per target. The first safe one is used; if
                    // none is found, the target stays where it is.
                    for (int i = 0; i < 6; i++) {
                        // The square root spreads the spots evenly over the disc's area. With r =
                        // 8 and a draw of 0.25, d = 8 × 0.5 = 4.
                        double a = c.level.random.nextDouble() * Math.PI * 2;
                        double d = r * Math.sqrt(c.level.random.nextDouble());
                        Vec3 spot = Teleports.safeSpot(c.level, t,
                                center.add(Math.cos(a) * d, 0, Math.sin(a) * d));
                        if (spot != null) {
                            Vfx.shatter(c.level, t.position().add(0, 1, 0), c.color());
                            Teleports.move(c.level, t, spot, false);
                            DoorPowers.flicker(c.level, spot, c.color());
                            // A mob chasing the caster gives up only if the scatter left it more
                            // than 4 blocks from the caster.
                            if (t instanceof Mob m && m.getTarget() == c.caster && c.caster.distanceTo(m) > 4) {
                                m.setTarget(null);
                            }
                            break;
                        }
                    }
                }
                Fx.play(c.level, center, SoundEvents.GLASS_BREAK, 1.2F, 0.7F);
            }
        });

        AbilityHooks.registerAoe("shuffle", new AbilityHooks.AoeHook() {
            @Override
            public void onCast(AbilityContext c, Vec3 center, java.util.List<LivingEntity> hit) {
                List<LivingEntity> all = new java.util.ArrayList<>();
                for (LivingEntity t : hit) {
                    // Bosses and entities inside volumes that forbid teleporting are left out. The
                    // caster is always added, so a cast with no eligible targets stops at the size
                    // check.
                    if (!ControlPolicy.isBoss(t) && !RuleVolumes.forbidsTeleport(t)) {
                        all.add(t);
                    }
                }
                all.add(c.caster);
                if (all.size() < 2) {
                    return;
                }
                // The order of the entities is shuffled, not their spots, so the rotation below
                // always moves everyone to someone else's spot.
                java.util.Collections.shuffle(all, new java.util.Random(c.level.random.nextLong()));
                List<Vec3> spots = new java.util.ArrayList<>();
                for (LivingEntity e : all) {
                    spots.add(e.position());
                }
                // rotate moves each spot one index later. For [A, B, C], A goes to C's old spot, B
                // to A's and C to B's.
                java.util.Collections.rotate(spots, 1);
                for (int i = 0; i < all.size(); i++) {
                    // The flicker marks the departure point, before the move.
                    DoorPowers.flicker(c.level, all.get(i).position(), c.color());
                    Teleports.move(c.level, all.get(i), spots.get(i), false);
                }
                Fx.play(c.level, center, SoundEvents.ENDERMAN_TELEPORT, 1.2F, 0.6F);
            }
        });

        AbilityHooks.registerAoe("afterimage", new AbilityHooks.AoeHook() {
            @Override
            public void onCast(AbilityContext c, Vec3 origin, java.util.List<LivingEntity> hit) {
                // Takes the first max_targets entries of the hit list (default 6) in their given
                // order.
                int max = c.p().i("max_targets", 6);
                java.util.List<LivingEntity> targets = hit.subList(0, Math.min(max, hit.size()));
                Vec3 home = c.caster.position();
                // Each echo deals half the scaled damage times the config multiplier: a scaled 22
                // with a multiplier of 1 gives 11.
                float echo = c.scaled(c.p().f("damage", 22)) * 0.5F * LotmConfig.abilityDamageMultiplier();
                for (int i = 0; i < targets.size(); i++) {
                    LivingEntity t = targets.get(i);
                    // Jumps are spaced 3 ticks apart, at ticks 1, 4, 7 and so on. A jump is
                    // skipped if the target or the caster has died.
                    Scheduler.later(1 + i * 3, () -> {
                        if (!t.isAlive() || !c.caster.isAlive()) {
                            return;
                        }
                        // The caster lands 1.4 blocks behind the target's horizontal facing and
                        // turns to its eyes. If no safe spot exists, the jump is skipped but the
                        // echo is still scheduled.
                        Vec3 back = t.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.4);
                        Vec3 spot = Teleports.safeSpot(c.level, c.caster, t.position().add(back));
                        if (spot != null) {
                            DoorPowers.flicker(c.level, c.caster.position(), c.color());
                            Teleports.move(c.level, c.caster, spot, false);
                            c.caster.lookAt(EntityAnchorArgument.Anchor.EYES, t.getEyePosition());
                        }
                        Vec3 at = t.position();
                        Scheduler.later(20, () -> {
                            DoorPowers.flicker(c.level, at, c.color());
                            // Twenty ticks later the echo hits only a living, harmable target
                            // still within 4 blocks (squared distance under 16) of where it stood.
                            // invulnerableTime is cleared so a recent hit cannot block it.
                            if (t.isAlive() && t.distanceToSqr(at) < 16 && Allies.canHarm(c.caster, t)) {
                                t.invulnerableTime = 0;
                                t.hurt(ModDamageTypes.beyonder(c.level, c.caster, c.caster), echo);
                            }
                        });
                    });
                }
                // The return home fires one tick after the last jump: with 6 targets, jumps end at
                // tick 16 and the return comes at 20. It is skipped if the caster died or changed
                // level.
                Scheduler.later(2 + targets.size() * 3, () -> {
                    if (!c.caster.isAlive() || c.caster.level() != c.level) {
                        return;
                    }
                    Vec3 spot = Teleports.safeSpot(c.level, c.caster, home);
                    if (spot != null) {
                        Teleports.move(c.level, c.caster, spot, false);
                    }
                });
            }
        });

        AbilityHooks.registerAoe("far_exile", new AbilityHooks.AoeHook() {
            @Override
            public void onCast(AbilityContext c, Vec3 center, java.util.List<LivingEntity> hit) {
                float chance = c.p().f("dimension_chance", 0.5f);
                List<ResourceKey<Level>> keys = List.of(Level.NETHER, Level.END, LotmDimensions.SPIRIT,
                        LotmDimensions.FORSAKEN);
                for (LivingEntity t : hit) {
                    // Players and bosses are never exiled. Others pass when the draw is below
                    // chance, so the default 0.5 passes about half of them.
                    if (t instanceof Player || ControlPolicy.isBoss(t) || c.level.random.nextFloat() >= chance) {
                        continue;
                    }
                    ServerLevel there = c.level.getServer().getLevel(
                            keys.get(c.level.random.nextInt(keys.size())));
                    // Picks one of four dimensions at random; one that is not loaded, or is the
                    // current level, skips that target.
                    if (there == null || there == c.level) {
                        continue;
                    }
                    // Looks for an arrival spot at the target's own X and Z in the other
                    // dimension. The door and the move happen only when one is found.
                    Vec3 spot = WorldDoors.arrival(there, t, t.getX(), t.getZ(), 64);
                    if (spot != null) {
                        Doors.spawn(c.level, t.position(), t.getYRot(), 30,
                                WorldDoors.style(there.dimension()), c.color());
                        WorldDoors.moveAcross(t, there, spot);
                    }
                }
            }
        });

        AbilityHooks.registerTarget("seal_store", new AbilityHooks.TargetHook() {
            @Override
            public void afterHit(AbilityContext c, LivingEntity t) {
                // Duration is lock_abilities seconds at 20 ticks each, at least 20 ticks. The
                // default 8 gives 160 ticks; 0.5 would give 10, raised to 20.
                int ticks = Math.max(20, Math.round(c.p().f("lock_abilities", 8) * 20));
                // The status lasts five ticks longer than the scheduled release, so release()
                // still finds the stored total when it runs. It starts at 0 so the sum begins
                // empty, unless an earlier seal still holds a total, which is kept.
                Statuses.set(t, SEAL_STORE, ticks + 5,
                        Statuses.has(t, SEAL_STORE) ? Statuses.value(t, SEAL_STORE) : 0f);
                // A fresh token replaces any earlier one, so a release scheduled by an older seal
                // finds a different token and does nothing. Only the newest seal's release fires.
                Object token = new Object();
                SEAL_TOKENS.put(t, token);
                // The space lock is optional and lasts the same number of ticks as the seal.
                if (c.p().b("space_lock", false)) {
                    Statuses.set(t, SPACE_LOCKED, ticks, 1f);
                }
                Doors.ring(c.level, t.position(), 6, 1.3, ticks, SpiritDoor.STYLE_ASTRAL, c.color());
                LivingEntity caster = c.caster;
                Scheduler.later(ticks, () -> {
                    if (SEAL_TOKENS.get(t) == token) {
                        SEAL_TOKENS.remove(t);
                        release(t, caster);
                    }
                });
            }
        });

        AbilityHooks.registerSummon("replica", new AbilityHooks.SummonHook() {
            @Override
            public void onSpawn(AbilityContext c, LivingEntity e) {
                if (!(c.caster instanceof ServerPlayer sp)) {
                    return;
                }
                // Copies the first skin texture property of the caster's profile. A missing
                // texture or signature becomes an empty string.
                var tex = sp.getGameProfile().getProperties().get("textures").stream().findFirst().orElse(null);
                List<ItemStack> gear = new java.util.ArrayList<>();
                // Each equipped item is copied, so the replica's gear is separate from the
                // caster's.
                for (EquipmentSlot slot : FallenLog.SLOTS) {
                    gear.add(sp.getItemBySlot(slot).copy());
                }
                FallenLog.Record self = new FallenLog.Record(sp.getUUID(), sp.getGameProfile().getName(),
                        tex == null ? "" : tex.value(), tex == null || tex.signature() == null ? "" : tex.signature(),
                        gear, sp.level().dimension().location().toString(), sp.blockPosition(), sp.level().getGameTime());
                LivingEntity made = SummonHooks.raise(c, e, self);
                if (made != null) {
                    // The tag is set only when raising succeeded; a null result leaves nothing to
                    // mark or flicker.
                    made.getPersistentData().putBoolean(REPLICA_TAG, true);
                    made.setCustomName(Component.translatable("entity.lotm.replica.named",
                            sp.getGameProfile().getName()).withColor(c.color()));
                    flicker(c.level, made.position(), c.color());
                }
            }
        });
    }

    /** Seal Storage release: the stored damage comes back, a quarter stronger. */
    private static void release(LivingEntity t, LivingEntity caster) {
        // A dead target or a client level returns without clearing the status; it then runs out on
        // its own five ticks later.
        if (!t.isAlive() || !(t.level() instanceof ServerLevel sl)) {
            return;
        }
        float stored = Statuses.value(t, SEAL_STORE);
        Statuses.remove(t, SEAL_STORE);
        // A seal that caught no damage ends quietly, with no hit and no effects.
        if (stored <= 0) {
            return;
        }
        RELEASING.set(true);
        try {
            t.invulnerableTime = 0;
            // Stored damage comes back at 1.25 times: 40 stored gives 50. Clearing
            // invulnerableTime lets the hit land even right after another one.
            t.hurt(ModDamageTypes.beyonder(sl, caster, caster), stored * 1.25f);
        } finally {
            RELEASING.set(false);
        }
        Vfx.sealRelease(sl, t.position().add(0, 1, 0), 0);
        Fx.play(sl, t.position(), SoundEvents.IRON_DOOR_OPEN, 1f, 0.5f);
    }

    // ---------------------------------------------------------------- event hooks

    /**
     * Space Hiding and Seal Storage damage handling: a hidden attacker is revealed and placed
     * behind the victim instead of dealing the hit, a hidden victim takes no damage, and a sealed
     * victim stores incoming damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Runs at HIGHEST priority. Handlers on the bus do not get cancelled events by default, so
        // a hit cancelled here never reaches onDoorWard or onDoorShot.
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        // Only another entity's hit counts. A hidden attacker's hit is dropped, its hiding ends,
        // and it reappears 1.6 blocks behind the victim, facing the victim's eyes.
        if (attacker instanceof LivingEntity la && Statuses.has(la, BETWEEN) && la != victim) {
            event.setCanceled(true);
            Statuses.remove(la, BETWEEN);
            la.removeEffect(MobEffects.INVISIBILITY);
            Vec3 back = victim.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.6);
            Vec3 spot = Teleports.safeSpot(level, la, victim.position().add(back));
            // If no safe spot is found, the attacker is still revealed and the hit still dropped;
            // it just stays put.
            if (spot != null) {
                flicker(level, la.position(), 0x7FD8FF);
                Teleports.move(level, la, spot, false); // arrive behind the victim
                la.lookAt(EntityAnchorArgument.Anchor.EYES, victim.getEyePosition());
            }
            return;
        }
        // Space Hiding: nothing reaches someone hidden between spaces.
        if (Statuses.has(victim, BETWEEN)) {
            event.setCanceled(true);
            return;
        }
        // Seal Storage: hits are stored instead of dealt; the damage re-fired at release passes
        // through thanks to the RELEASING guard.
        if (!RELEASING.get() && Statuses.has(victim, SEAL_STORE) && event.getAmount() > 0) {
            // Hits of zero are ignored. Hits of 6 and then 4 store 10, which release() later
            // applies as 12.5.
            Statuses.setValue(victim, SEAL_STORE, Statuses.value(victim, SEAL_STORE) + event.getAmount());
            Vfx.fold(level, victim.getBoundingBox().getCenter(), 0.6F, 0);
            event.setCanceled(true);
        }
    }

    /** Door's Ward: a hit on the warded victim opens a pair of doors behind the attacker and at the victim. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDoorWard(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Needs the ward status on the victim, a living attacker other than the victim, and no
        // active door_ward_cd.
        if (!(victim.level() instanceof ServerLevel level) || !Statuses.has(victim, WARD_DOOR)
                || !(event.getSource().getEntity() instanceof LivingEntity la) || la == victim
                || Statuses.has(victim, "door_ward_cd")) {
            return;
        }
        // A 10-tick cooldown stops a burst of hits from spawning a pair of doors each time.
        Statuses.set(victim, "door_ward_cd", 10, 1f);
        Vec3 f = la.getLookAngle().multiply(1, 0, 1).normalize();
        // One door stands 1.2 blocks behind the attacker along its horizontal facing; the second
        // is at the victim, turned 180 degrees from the attacker's yaw.
        Doors.spawn(level, la.position().subtract(f.scale(1.2)), la.getYRot(), 16, SpiritDoor.STYLE_DOOR, 0x7FD8FF);
        Doors.spawn(level, victim.position().add(0, 0, 0), la.getYRot() + 180, 16, SpiritDoor.STYLE_DOOR, 0x7FD8FF);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !sp.isAlive() || sp.isSpectator()) {
            return;
        }
        // Wall Walk: bonk forward through a wall you're facing.
        if (Statuses.has(sp, WALL_WALK) && sp.horizontalCollision && !Statuses.has(sp, "wall_walk_cd")) {
            wallWalk(sp);
        }
        // Apprentice Spirituality: sneak + lean into a wall = see where the door is behind it.
        if (sp.tickCount % 10 == 0 && sp.isShiftKeyDown() && sp.horizontalCollision
                && has(sp, WALLS)) {
            showWallDoor(sp);
        }
        // Space Hiding: Door beyonders within 32 blocks see an outline where the hidden player stands.
        if (sp.tickCount % 10 == 0 && Statuses.has(sp, BETWEEN)) {
            betweenOutline(sp);
        }
    }

    private static void betweenOutline(ServerPlayer sp) {
        for (ServerPlayer o : sp.serverLevel().players()) {
            // Viewers must be other players in the same level, within 32 blocks inclusive, with a
            // Door sequence of 9 or lower.
            if (o == sp || o.distanceToSqr(sp) > 32 * 32 || BeyonderManager.get(o).sequenceIn("door") > 9) {
                continue;
            }
            Vec3 f = sp.getLookAngle().multiply(1, 0, 1).normalize();
            // Drawn only for that viewer, at the hidden player's feet, across their horizontal
            // facing.
            Vfx.etchFor(o, sp.position(), new Vec3(-f.z, 0, f.x), 0x7FD8FF);
        }
    }

    /** Replicas step behind their target when it is between 5 and 24 blocks away. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Acts every 30 ticks of the replica's own tick count, and only for tagged replicas on a
        // server level.
        if (!(event.getEntity() instanceof EchoEntity echo) || echo.tickCount % 30 != 0
                || !(echo.level() instanceof ServerLevel level)
                || !echo.getPersistentData().getBoolean(REPLICA_TAG)) {
            return;
        }
        LivingEntity t = echo.getTarget();
        // Targets closer than 5 or farther than 24 blocks are left alone.
        if (t == null || !t.isAlive() || echo.distanceTo(t) < 5 || echo.distanceTo(t) > 24) {
            return;
        }
        // The replica lands 1.5 blocks behind the target's horizontal facing. With no safe spot,
        // it skips this round.
        Vec3 back = t.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.5);
        Vec3 spot = Teleports.safeSpot(level, echo, t.position().add(back));
        if (spot != null) {
            flicker(level, echo.position(), 0x7FD8FF);
            Teleports.move(level, echo, spot, false);
        }
    }

    /** Door authority: sneaking into a nether or end portal redirects the crossing through a door. */
    @SubscribeEvent
    public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        // Needs a sneaking server player holding door authority, with no PORTAL_CD status active.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !sp.isShiftKeyDown()
                || Statuses.has(sp, PORTAL_CD) || !allDoorsMine(sp)) {
            return;
        }
        // The block at the player's feet decides which portal is in use; other crossings are left
        // alone.
        BlockState at = sp.level().getBlockState(sp.blockPosition());
        if (at.is(Blocks.NETHER_PORTAL) || at.is(Blocks.END_PORTAL)) {
            // The crossing is cancelled only when the redirect succeeds; otherwise normal portal
            // travel goes ahead.
            if (WorldDoors.redirectPortal(sp)) {
                event.setCanceled(true);
            }
        }
    }

    // ---------------------------------------------------------------- key of stars: accessor

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Bails out for off-hand clicks, spectators, events already cancelled, uses denied by
        // other handlers, non-container blocks and players without the Master Key.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !(event.getLevel() instanceof ServerLevel level)
                || event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND
                || sp.isSpectator() || event.getUseBlock().isFalse()
                || !(level.getBlockEntity(event.getPos()) instanceof BaseContainerBlockEntity box)
                || !has(sp, MASTER_KEY)) {
            return;
        }
        // Sneaking with anything in hand is block placement, not container use; leave it alone.
        if (event.getUseBlock().isDefault() && sp.isSecondaryUseActive()
                && (!sp.getMainHandItem().isEmpty() || !sp.getOffhandItem().isEmpty())) {
            return;
        }
        BlockState state = level.getBlockState(event.getPos());
        MenuProvider menu;
        if (state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock chest) {
            // Double chests: if either half is locked, the key opens the whole chest.
            BlockEntity other = state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                    == net.minecraft.world.level.block.state.properties.ChestType.SINGLE ? null
                    : level.getBlockEntity(event.getPos()
                            .relative(net.minecraft.world.level.block.ChestBlock.getConnectedDirection(state)));
            // A single chest has no other half, and lockedFor treats the null as unlocked. If
            // neither half is locked, the normal open runs.
            if (!lockedFor(sp, box) && !lockedFor(sp, other)) {
                return; // unlocked: vanilla handles it
            }
            // If no container is returned, the event is left to vanilla untouched.
            Container c = net.minecraft.world.level.block.ChestBlock
                    .getContainer(chest, state, level, event.getPos(), false);
            if (c == null) {
                return;
            }
            // Both halves joined get a six-row menu, titled with the clicked half's custom name or
            // the double-chest title. A single chest goes through unlockedMenu.
            menu = c instanceof net.minecraft.world.CompoundContainer
                    ? new SimpleMenuProvider((id, inv, p) -> ChestMenu.sixRows(id, inv, c),
                    box.hasCustomName() ? box.getDisplayName() : Component.translatable("container.chestDouble"))
                    : unlockedMenu(box);
        } else {
            // Other containers: only locked ones are opened by the key.
            if (!lockedFor(sp, box)) {
                return;
            }
            menu = unlockedMenu(box);
        }
        // Cancelling with SUCCESS stops vanilla's own open, which would check the lock.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        sp.openMenu(menu);
        // Every key opening costs 10 spirituality; unlike masterKey, there is no cooldown here.
        BeyonderManager.drainSpirituality(sp, 10f);
        Fx.play(level, Vec3.atCenterOf(event.getPos()), SoundEvents.IRON_DOOR_OPEN, 0.6F, 1.5F);
    }

    private static boolean lockedFor(Player p, @Nullable BlockEntity be) {
        // Reads the lock from the block entity's saved NBT and tests it against the main-hand
        // item. A container with no lock opens for anything, so it counts as unlocked. Null or
        // non-container block entities also count as unlocked.
        return be instanceof BaseContainerBlockEntity box && !LockCode.fromTag(box.saveWithoutMetadata(
                be.getLevel().registryAccess())).unlocksWith(p.getMainHandItem());
    }

    /** A menu built from the container's own createMenu, skipping its lock check. */
    private static MenuProvider unlockedMenu(BaseContainerBlockEntity box) {
        // The menu is built only when the player opens it. A reflection failure at that point
        // comes up as an IllegalStateException.
        return new SimpleMenuProvider((id, inv, p) -> {
            try {
                return (net.minecraft.world.inventory.AbstractContainerMenu) CREATE_MENU.invoke(box, id, inv);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, box.getDisplayName());
    }

    /**
     * Resolved once during class initialisation. If the method cannot be found, initialisation
     * fails instead of failing later on first use.
     */
    private static final java.lang.reflect.Method CREATE_MENU;

    static {
        try {
            // createMenu(int, Inventory) is protected, so it is made accessible before invoke.
            CREATE_MENU = BaseContainerBlockEntity.class.getDeclaredMethod("createMenu", int.class, Inventory.class);
            CREATE_MENU.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Projectiles tagged as shot through one's own door deal 20% more damage. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDoorShot(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // Only projectiles flagged lotm_own_door_shot in their persistent data are boosted.
        if (event.getSource().getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile p
                && p.getPersistentData().getBoolean("lotm_own_door_shot")) {
            // Multiplies the amount in place: 10 becomes 12. This handler runs after the HIGHEST
            // handler has decided whether to cancel.
            event.setAmount(event.getAmount() * 1.2f);
        }
    }

    /**
     * Checks only whether the player holds the key; unlike masterKey, it has no cost, cooldown or
     * alert.
     */
    public static boolean masterKeyFor(Player p) {
        return has(p, MASTER_KEY);
    }

    // ---------------------------------------------------------------- Wall Walk

    /** March forward a half metre at a time; the first clear stretch you find, you go through. */
    private static void wallWalk(ServerPlayer sp) {
        // Only the horizontal part of the look direction is used.
        Vec3 dir = sp.getLookAngle().multiply(1, 0, 1).normalize();
        // Tests seven spots, from 1.0 to 4.0 blocks in half-block steps. A wall thicker than the
        // reach stops the player.
        for (double t = 1.0; t <= 4.0; t += 0.5) {
            Vec3 p = sp.position().add(dir.scale(t));
            if (Teleports.fits(sp.serverLevel(), sp, p)) {
                // The 8-tick cooldown starts only when a spot fits, and the etch is drawn from the
                // old position before the move.
                Statuses.set(sp, "wall_walk_cd", 8, 1f);
                etch(sp.serverLevel(), sp.position(), p);
                Teleports.move(sp.serverLevel(), sp, p, false);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- Apprentice: door in the wall

    /**
     * Leaning into a wall while sneaking: if there is open space past the wall within Door
     * Opening's reach, outline it and show its distance; otherwise report that there is none.
     */
    private static void showWallDoor(ServerPlayer sp) {
        // Without the Door Opening ability registered, nothing is shown.
        Ability a = AbilityRegistry.get("door:door_opening");
        if (a == null) {
            return;
        }
        int seq = BeyonderManager.get(sp).sequenceIn("door");
        Ability stage = a.at(seq);
        // Reach is the stage's distance (default 4) times a factor capped at 2.5. A power of 3
        // gives 0.8 + 0.6 = 1.4, so 5.6 blocks.
        double dist = stage.params().f("distance", 4)
                * Math.min(2.5f, 0.8f + 0.2f * BeyonderStats.power(stage.sequence(), seq));
        // Vertical look counts at 0.4 weight before normalising, so looking up or down tilts the
        // probe less than the view.
        Vec3 dir = sp.getLookAngle().multiply(1, 0.4, 1).normalize();
        boolean passed = false;
        for (double t = 1.0; t <= dist; t += 0.5) {
            Vec3 p = sp.position().add(dir.scale(t));
            // The first blocked sample marks the wall. The first fitting sample after it is the
            // far side, and floor(t) is the distance shown.
            if (!Teleports.fits(sp.serverLevel(), sp, p)) {
                passed = true; // still inside the wall
            } else if (passed) {
                Vfx.etchFor(sp, p, new Vec3(-dir.z, 0, dir.x), 0x9FE8FF);
                sp.displayClientMessage(Component.translatable("message.lotm.wall_door",
                        Mth.floor(t)).withStyle(ChatFormatting.DARK_AQUA), true);
                return;
            }
        }
        // Open air along the whole reach shows nothing. A wall with no open space before the reach
        // runs out reports that there is none.
        if (passed) {
            sp.displayClientMessage(Component.translatable("message.lotm.wall_door_none")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }
}

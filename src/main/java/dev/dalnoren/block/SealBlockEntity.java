/*
 * Runs the guardian encounter of one seal block as a three-phase state machine: DORMANT, AWAKE and
 * CLEARED. serverTick calls tick once every 10 game ticks. tick first handles a guardian death
 * recorded elsewhere, then wakes a proximity-locked seal, keeps an awake guardian leashed and
 * watched, or returns a cleared seal to DORMANT after a timed respawn. interact handles
 * right-clicks for the relic, invocation and linked locks, travel between linked seals, and candle
 * reseals. Every phase change goes through setPhase, which mirrors the phase into the block state
 * and into the shared StructureState status under startKey. Seals linked as "outer" and "inner"
 * find each other through target and set each other's phase.
 */
package dev.dalnoren.block;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.BossMoveset;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.item.InvocationItem;
import dev.dalnoren.registry.ModBlockEntities;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.world.structure.GuardianSpawner;
import dev.dalnoren.world.structure.StructureConfig;
import dev.dalnoren.world.structure.StructureDefs;
import dev.dalnoren.world.structure.StructureState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** State machine, adds and wake behaviour for a seal guardian. */
public class SealBlockEntity extends BlockEntity {

    /**
     * Minimum game ticks between two hints, which is five seconds at 20 ticks per second; lastHint
     * is a single field, so the cooldown is shared by all players near this seal.
     */
    private static final int HINT_COOLDOWN = 100;

    // Config.
    private String structure = "";
    /**
     * Guardian entity id passed to GuardianSpawner together with creature; when it is empty, tick
     * and interact both return at once.
     */
    private String entity = "";
    /**
     * Creature catalog id; guardianName prefers it over entity when it is non-empty.
     */
    private String creature = "";
    /**
     * "proximity" wakes the seal when a qualifying player walks within radius; "relic",
     * "invocation" and "linked" are acted on only in interact. Loading uses this default when the
     * tag has no Lock.
     */
    private String lock = "proximity";
    /**
     * Item id resolved by relicItem; when it names no registered item, the need_relic message
     * shows this raw string.
     */
    private String relic = "";
    /**
     * Highest sequence number allowed to wake the seal, or -1 to skip the check; with gate 5,
     * sequence 6 is refused and sequences 5 and below pass.
     */
    private int gate = -1;
    /**
     * Extra wake requirement read by conditionMet; refusal also builds its message key from this
     * string.
     */
    private String condition = "";
    /**
     * Base distance in blocks. Waking and failed-spawn hints use 1x, respawn and idle checks use
     * 2x and 2.5x, broadcasts use 3x or 4x, and the leash uses 1.6x plus 8. Loading clamps it to
     * at least 4.
     */
    private int radius = 16;
    /**
     * Turns off timed respawn, picks the louder wake sound and gold text, and is passed to
     * recordClear.
     */
    private boolean boss;
    /**
     * Loot table id for the chest placed by placeReward; empty means no chest.
     */
    private String reward = "";
    /**
     * Each entry names Entity, Creature and Count for extra mobs spawned around the seal by
     * awaken.
     */
    private final List<CompoundTag> adds = new ArrayList<>();
    /**
     * "inner" or "outer" for a linked pair of seals; any other value means the seal is not linked.
     */
    private String link = "";
    /**
     * Position of the linked partner seal.
     */
    @Nullable private BlockPos target;
    /**
     * Landing block for travel; openDoor falls back to two blocks above target when this is null.
     */
    @Nullable private BlockPos arrival;

    // Runtime.
    private SealBlock.Phase phase = SealBlock.Phase.DORMANT;
    /**
     * UUID of the spawned guardian, or null when none is out.
     */
    @Nullable private UUID guardian;
    /**
     * UUIDs of the adds spawned by the last awaken, so rest can discard them.
     */
    private final List<UUID> addIds = new ArrayList<>();
    /**
     * Game time of the clear; the respawn timer in tick and the days-left hint in interact count
     * from it.
     */
    private long clearedAt;
    /**
     * Ticks with no player near an awake guardian; it grows by 10 per call because tick runs once
     * every 10 game ticks.
     */
    private int idleTicks;
    /**
     * Consecutive tick calls in which the awake guardian could not be found or was dead.
     */
    private int missingTicks;
    /**
     * Game time of the last hint sent by this seal.
     */
    private long lastHint;
    /**
     * Key of the structure start that holds this seal; it stays null until the first tick or death
     * resolves it, and setPhase writes no status while it is null.
     */
    @Nullable private String startKey;

    public SealBlockEntity(BlockPos pos, BlockState state) {
        // Binds this entity to the registered SEAL block entity type.
        super(ModBlockEntities.SEAL.get(), pos, state);
    }

    public SealBlock.Phase phase() {
        return phase;
    }

    public String structureId() {
        return structure;
    }

    @Nullable
    public StructureDefs.Def def() {
        // Returns whatever StructureDefs holds for this structure id, which can be null.
        return StructureDefs.get(structure);
    }

    /**
     * Adding pos.asLong() staggers seals so they do not all run on the same tick; each seal still
     * runs once every 10 game ticks. For example, a seal whose pos.asLong() is 13 runs when the
     * game time is 7, 17, 27 and so on.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SealBlockEntity be) {
        if (!(level instanceof ServerLevel sl) || (level.getGameTime() + pos.asLong()) % 10L != 0) {
            return;
        }
        be.tick(sl);
    }

    /**
     * The pending-death check runs before the phase switch so that an offline kill clears the seal
     * before any wake or leash logic runs.
     */
    private void tick(ServerLevel level) {
        if (entity.isEmpty()) {
            return; // a seal without a guardian never wakes
        }
        StructureState state = StructureState.get(level.getServer());
        if (startKey == null) {
            // Resolved here, before any phase change, so that later setPhase calls can write the
            // status.
            startKey = resolveStartKey(level);
            state.setStatus(startKey, statusOf(phase)); // sync the stored status with the current phase
        }
        // A guardian death recorded while this seal was not ticking.
        if (state.consumePendingDeath(StructureState.sealKey(level.dimension(), worldPosition))) {
            onGuardianDeath(level, null);
            return;
        }

        Vec3 center = Vec3.atCenterOf(worldPosition);

        switch (phase) {
            case DORMANT -> {
                if (!"proximity".equals(lock)) {
                    return; // other locks are handled by right-click, not by walking near
                }
                for (ServerPlayer p : level.players()) {
                    // Compares squared distances; with radius 16, a player counts when the squared
                    // distance is at most 256.
                    if (!GuardianSpawner.counts(p) || p.distanceToSqr(center) > (double) radius * radius) {
                        continue;
                    }
                    // The first qualifying player who passes refusal wakes the seal; players who
                    // are refused get a hint, but the shared cooldown lets only one hint through
                    // per window.
                    Component refusal = refusal(level, p);
                    if (refusal == null) {
                        // Returns so that the loop does not go on to hint other players once the
                        // seal has woken.
                        awaken(level);
                        return;
                    }
                    hint(level, p, refusal);
                }
            }
            case AWAKE -> tickAwake(level, center);
            case CLEARED -> {
                // A boss seal, or a respawn setting of zero or less, never returns to DORMANT on a
                // timer.
                int days = boss ? 0 : StructureConfig.eliteRespawnDays();
                // With a respawn of 2 days and a clear at game time 100000, the seal rearms from
                // game time 148000 on, and only once no player is within twice the radius. Inner
                // linked seals are excluded from the timer.
                if (days > 0 && !"inner".equals(link)
                        && level.getGameTime() - clearedAt >= days * 24000L
                        && !GuardianSpawner.anyPlayerNear(level, center, radius * 2.0)) {
                    setPhase(level, SealBlock.Phase.DORMANT);
                }
            }
        }
    }

    private void tickAwake(ServerLevel level, Vec3 center) {
        if (guardian == null && "outer".equals(link) && target != null) {
            return; // an outer linked seal has no guardian; its inner partner drives its phase
        }
        Entity g = guardian == null ? null : level.getEntity(guardian);
        if (g == null || !g.isAlive()) {
            // Not a death (those flip CLEARED) — the guardian despawned or its chunk unloaded.
            // Re-arm so the dungeon is not soft-locked by a dead link. Bound a little so the
            // boss is not reset for one frame while its chunk reloads.
            if (++missingTicks > 20) {
                LotmMod.LOGGER.debug("Seal at {} lost its guardian; re-arming", worldPosition);
                // Passes false so that no particles are shown, because the guardian is usually not
                // loaded at this point.
                rest(level, false);
            }
            return;
        }
        // The guardian was found alive, so the count of missing ticks starts over.
        missingTicks = 0;
        // Leash: a fight that drifts the guardian out of its room is a soft lock.
        double leash = radius * 1.6 + 8.0;
        if (g.distanceToSqr(center) > leash * leash) {
            g.teleportTo(center.x, worldPosition.getY() + 1, center.z);
        }
        // The abandonment clock counts ticks with no player near; players inside the room stop it.
        if (GuardianSpawner.anyPlayerNear(level, center, radius * 2.5)) {
            idleTicks = 0;
        } else if ((idleTicks += 10) >= StructureConfig.abandonTicks()) {
            // Passes true so that the guardian vanishes with a visible particle burst.
            rest(level, true);
        }
    }

    /** Put the guardian and its adds away and return to DORMANT. */
    private void rest(ServerLevel level, boolean announce) {
        // Only entities that getEntity can still find in the level are discarded; the lists and
        // the UUIDs are cleared in any case.
        Entity g = guardian == null ? null : level.getEntity(guardian);
        if (g != null) {
            if (announce) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, g.getX(), g.getY() + 1.0,
                        g.getZ(), 60, 0.6, 1.0, 0.6, 0.05);
            }
            g.discard();
        }
        for (UUID id : addIds) {
            Entity a = level.getEntity(id);
            if (a != null) {
                a.discard();
            }
        }
        addIds.clear();
        guardian = null;
        idleTicks = 0;
        missingTicks = 0;
        setPhase(level, SealBlock.Phase.DORMANT);
        // An inner seal also returns its outer partner to DORMANT, so the door can be opened
        // again.
        if ("inner".equals(link) && target != null
                && level.getBlockEntity(target) instanceof SealBlockEntity outer) {
            outer.setPhase(level, SealBlock.Phase.DORMANT);
        }
    }

    /** Why a beyonder cannot wake this, or null when they can. */
    @Nullable
    private Component refusal(ServerLevel level, Player p) {
        // The gate check comes before the condition check, so a player who fails both sees only
        // the sequence message.
        if (gate >= 0) {
            BeyonderData d = BeyonderManager.get(p);
            // A player with no data or who is not a beyonder fails; lower sequence numbers pass,
            // so sequence 3 passes gate 5.
            if (d == null || !d.isBeyonder() || d.sequence() > gate) {
                return Component.translatable("message.lotm.seal.need_sequence", gate);
            }
        }
        if (!condition.isEmpty() && !conditionMet(level, p)) {
            // The message key ends in the condition string itself, for example
            // message.lotm.seal.need.night.
            return Component.translatable("message.lotm.seal.need." + condition);
        }
        return null;
    }

    private boolean conditionMet(ServerLevel level, Player p) {
        return switch (condition) {
            case "night" -> level.isNight();
            case "rain" -> level.isRaining();
            // A kill counts for 1200 game ticks, which is one minute; when no kill time is stored,
            // getLong returns 0 and the check passes only early in a world's life.
            case "recent_kill" -> level.getGameTime() - p.getPersistentData().getLong("lotm_last_kill") <= 1200;
            // Sequence 0 beyonders pass; everyone else needs all three bosses defeated.
            case "bosses" -> {
                BeyonderData d = BeyonderManager.get(p);
                if (d != null && d.isBeyonder() && d.sequence() == 0) {
                    yield true;
                }
                StructureState s = StructureState.get(level.getServer());
                // All three named boss structures must be recorded as defeated in the shared
                // StructureState.
                yield s.bossDefeated("drowned_flagship")
                        && s.bossDefeated("red_summer_citadel")
                        && s.bossDefeated("fools_parlor");
            }
            // An unrecognised condition does not block waking.
            default -> true;
        };
    }

    private void hint(ServerLevel level, Player p, Component msg) {
        // The cooldown is measured against any earlier hint from this seal, whichever player
        // received it.
        if (level.getGameTime() - lastHint < HINT_COOLDOWN) {
            return;
        }
        lastHint = level.getGameTime();
        // The component is copied before styling so that the caller's component is left unchanged;
        // the true flag shows it on the action bar.
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /** Right-click handling on the block. Server side. */
    public void interact(Player player, ItemStack stack) {
        // Runs on the server only; on the client the right-click has no effect here.
        if (!(level instanceof ServerLevel sl) || entity.isEmpty()) {
            return; // seals without a guardian do nothing
        }
        // Invocation locks take the item ahead of the phase logic, except while awake.
        if ("invocation".equals(lock) && phase != SealBlock.Phase.AWAKE) {
            invoke(sl, player, stack);
            return;
        }
        switch (phase) {
            case DORMANT -> {
                // A dormant linked seal only moves players; only an inner seal with an arrival set
                // sends them there.
                if ("linked".equals(lock)) {
                    if (arrival != null && "inner".equals(link)) {
                        travel(sl, player, arrival);
                    }
                    return;
                }
                // Proximity and other non-relic locks only explain, on right-click, why the seal
                // sleeps or what it is waiting for.
                if (!"relic".equals(lock)) {
                    Component refusal = refusal(sl, player);
                    player.displayClientMessage((refusal != null ? refusal
                            : Component.translatable("message.lotm.seal.dormant", name()))
                            .copy().withStyle(ChatFormatting.DARK_PURPLE), true);
                    return;
                }
                Item wanted = relicItem();
                // A master key stands in for the relic, and it is also exempt from being used up
                // below.
                boolean key = DoorPowers.masterKeyFor(player);
                if (!key && (wanted == null || !stack.is(wanted))) {
                    player.displayClientMessage(Component.translatable("message.lotm.seal.need_relic",
                            wanted == null ? Component.literal(relic) : wanted.getDescription())
                            .withStyle(ChatFormatting.DARK_PURPLE), true);
                    return;
                }
                Component refusal = refusal(sl, player);
                if (refusal != null) {
                    player.displayClientMessage(refusal.copy().withStyle(ChatFormatting.DARK_PURPLE),
                            true);
                    return;
                }
                // Guardian availability is checked before the relic is used up, so a failed spawn
                // costs nothing.
                if (!GuardianSpawner.available(entity, creature)) {
                    player.displayClientMessage(Component.translatable("message.lotm.seal.empty",
                            guardianName()).withStyle(ChatFormatting.GRAY), true);
                    return;
                }
                // Creative players (instabuild) and master-key holders keep their item.
                if (!player.getAbilities().instabuild && !key) {
                    stack.shrink(1); // a master key is not consumed
                }
                sl.playSound(null, worldPosition, SoundEvents.END_PORTAL_FRAME_FILL,
                        SoundSource.BLOCKS, 1.4F, 0.6F);
                // An outer seal with a partner opens the door to that partner instead of spawning
                // a guardian itself.
                if ("outer".equals(link) && target != null) {
                    openDoor(sl);
                } else {
                    awaken(sl);
                }
            }
            case AWAKE -> player.displayClientMessage(
                    Component.translatable("message.lotm.seal.awake", guardianName())
                            .withStyle(ChatFormatting.RED), true);
            case CLEARED -> {
                // A cleared inner seal acts as the exit and sends the player back to arrival.
                if ("inner".equals(link)) {
                    if (arrival != null) {
                        travel(sl, player, arrival);
                    }
                    return;
                }
                int candles = candlesAround(sl);
                // Needs four or more ritual candles in the box that candlesAround scans.
                if (candles >= 4) {
                    reseal(sl, player);
                    return;
                }
                int days = boss ? 0 : StructureConfig.eliteRespawnDays();
                // Counts whole days left, rounded up. With 3 days, a clear at 0 and a current time
                // of 30000: (72000 − 30000) / 24000 + 1 = 2. A value of -1 means no timer applies,
                // which selects the plain reseal hint.
                long left = days <= 0 ? -1L
                        : Math.max(0L, (clearedAt + days * 24000L - sl.getGameTime()) / 24000L + 1L);
                player.displayClientMessage(left < 0
                                ? Component.translatable("message.lotm.seal.reseal_hint")
                                      .withStyle(ChatFormatting.GRAY)
                                : Component.translatable("message.lotm.seal.reseal_hint_timer", left)
                                      .withStyle(ChatFormatting.GRAY),
                        true);
            }
        }
    }

    /** This seal's guardian, when it follows a boss roster. */
    @Nullable
    public BossMoveset.BossDef bossDef() {
        // Only the path of the resolved guardian id is used for the BossMoveset lookup, so the
        // namespace plays no part.
        ResourceLocation id = ResourceLocation.tryParse(
                GuardianSpawner.resolve(entity, creature));
        return id == null ? null : BossMoveset.get(id.getPath());
    }

    /** Wake the guardian with an invocation item. {@code true} when the guardian woke as a boss carrying the claim. */
    public boolean invoke(ServerLevel sl, Player player, ItemStack stack) {
        BossMoveset.BossDef def = bossDef();
        String claim = InvocationItem.pathwayOf(stack);
        // The item's pathway must be one of the boss's claims; with no boss definition, the group
        // in the message shows "?".
        if (def == null || claim == null || !def.claims().contains(claim)) {
            Component group = def == null ? Component.literal("?")
                    : Component.translatable("group.lotm." + def.group());
            player.displayClientMessage(Component.translatable("message.lotm.seal.need_invocation", group)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return false;
        }
        Component refusal = refusal(sl, player);
        if (refusal != null) {
            player.displayClientMessage(refusal.copy().withStyle(ChatFormatting.DARK_PURPLE), true);
            return false;
        }
        if (!GuardianSpawner.available(entity, creature)) {
            player.displayClientMessage(Component.translatable("message.lotm.seal.empty", guardianName())
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // Creative players keep the invocation item.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // awaken only works from DORMANT, so a cleared seal is dropped to DORMANT first, which
        // lets an invocation restart a finished fight.
        if (phase == SealBlock.Phase.CLEARED) {
            setPhase(sl, SealBlock.Phase.DORMANT);
        }
        sl.playSound(null, worldPosition, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 1.0F, 0.6F);
        awaken(sl);
        Entity g = guardian == null ? null : sl.getEntity(guardian);
        // Only a BossCreature guardian takes the claim; true is returned only on this path.
        if (g instanceof BossCreature boss) {
            boss.setClaim(claim, player.getUUID());
            Pathway p = PathwayRegistry.get(claim);
            Component pname = p == null ? Component.literal(claim)
                    : Component.literal(p.displayName()).withColor(p.color());
            Component msg = Component.translatable("message.lotm.seal.invoked",
                    player.getDisplayName(), boss.getDisplayName(), pname)
                    .withStyle(ChatFormatting.GOLD);
            for (ServerPlayer sp : sl.players()) {
                // Squared distance against radius × 4; with radius 16, players within 64 blocks
                // see the announcement.
                if (sp.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= radius * 4.0 * (radius * 4.0)) {
                    sp.displayClientMessage(msg, false);
                }
            }
            return true;
        }
        return false;
    }

    @Nullable
    private Item relicItem() {
        // Returns null when the id does not parse or names no registered item.
        ResourceLocation id = ResourceLocation.tryParse(relic);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
    }

    /** Counts ritual candles near the seal. Four allow a reseal. */
    private int candlesAround(ServerLevel level) {
        // Scans the inclusive box from −5 to +5 on x and z and from −2 to +3 on y, which is 11 × 6
        // × 11 = 726 blocks.
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(
                worldPosition.offset(-5, -2, -5), worldPosition.offset(5, 3, 5))) {
            if (level.getBlockState(p).is(ModBlocks.RITUAL_CANDLE.get())) {
                n++;
            }
        }
        return n;
    }

    /** Remove the candles and return the seal to DORMANT. */
    private void reseal(ServerLevel level, Player player) {
        // Removes every candle in the same box that candlesAround counts, even when there are more
        // than four.
        for (BlockPos p : BlockPos.betweenClosed(
                worldPosition.offset(-5, -2, -5), worldPosition.offset(5, 3, 5))) {
            if (level.getBlockState(p).is(ModBlocks.RITUAL_CANDLE.get())) {
                level.sendParticles(ParticleTypes.SMOKE, p.getX() + 0.5, p.getY() + 0.8,
                        p.getZ() + 0.5, 8, 0.1, 0.1, 0.1, 0.01);
                level.removeBlock(p, false);
            }
        }
        level.sendParticles(ParticleTypes.ENCHANT, worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.5, worldPosition.getZ() + 0.5, 80, 1.5, 1.0, 1.5, 0.4);
        level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.2F, 0.7F);
        // A linked inner seal goes back to DORMANT as well.
        setPhase(level, SealBlock.Phase.DORMANT);
        // Mirrors rest, but in the other direction: an outer seal resets its inner partner.
        if ("outer".equals(link) && target != null
                && level.getBlockEntity(target) instanceof SealBlockEntity inner) {
            inner.setPhase(level, SealBlock.Phase.DORMANT);
        }
        player.displayClientMessage(Component.translatable("message.lotm.seal.resealed", name())
                .withStyle(ChatFormatting.DARK_PURPLE), false);
    }

    private void openDoor(ServerLevel level) {
        level.getChunkAt(target); // load the partner's chunk so its block entity is there
        // Callers check target for null before calling this method.
        if (level.getBlockEntity(target) instanceof SealBlockEntity inner) {
            // Defaults to two blocks above the partner seal, which keeps arriving players off the
            // block itself.
            BlockPos land = arrival != null ? arrival : target.above(2);
            // Everyone within 12 blocks of the door steps through it.
            for (ServerPlayer p : level.players()) {
                // Non-spectator players within 12 blocks (squared distance 144) of the door are
                // moved.
                if (!p.isSpectator() && p.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 12 * 12) {
                    travel(level, p, land);
                }
            }
            // The outer seal is marked AWAKE before the inner one wakes; the inner awaken does
            // nothing unless that seal is DORMANT.
            setPhase(level, SealBlock.Phase.AWAKE);
            inner.awaken(level);
        } else {
            LotmMod.LOGGER.warn("Linked seal at {} has no partner at {}", worldPosition, target);
        }
    }

    private void travel(ServerLevel level, Player player, BlockPos to) {
        // Only server players are moved; the move stays in the same level and lands on the centre
        // of the block.
        if (player instanceof ServerPlayer sp) {
            level.sendParticles(ParticleTypes.END_ROD, sp.getX(), sp.getY() + 1.0,
                    sp.getZ(), 40, 0.4, 0.8, 0.4, 0.05);
            sp.teleportTo(level, to.getX() + 0.5, to.getY(), to.getZ() + 0.5,
                    sp.getYRot(), sp.getXRot());
            level.playSound(null, to, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    /** Spawn the guardian and its adds and switch to AWAKE. */
    public void awaken(ServerLevel level) {
        // The DORMANT guard makes repeated calls harmless while the seal is awake or cleared.
        if (phase != SealBlock.Phase.DORMANT) {
            return;
        }
        BlockPos spawnAt = worldPosition.above();
        Mob g = GuardianSpawner.spawn(level, spawnAt, entity, creature, true);
        if (g == null) {
            // The guardian could not spawn; tell the players nearby.
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= (double) radius * radius) {
                    hint(level, p, Component.translatable("message.lotm.seal.empty", guardianName()));
                }
            }
            return;
        }
        // Tags the guardian with this seal's key, the same key tick uses when it looks for a
        // pending death.
        g.getPersistentData().putString("lotm_seal", StructureState.sealKey(level.dimension(), worldPosition));
        // Keeps the guardian from despawning naturally, which would leave the seal with no
        // guardian.
        g.setPersistenceRequired();
        guardian = g.getUUID();

        // Old UUIDs are dropped, so only adds from this spawn are tracked.
        addIds.clear();
        for (CompoundTag add : adds) {
            // A missing or zero Count reads as 0 and is raised to one spawn.
            int count = Math.max(1, add.getInt("Count"));
            for (int i = 0; i < count; i++) {
                // Search radius is radius / 2, but at least 3; radius 16 gives 8 and radius 4
                // gives 3. When no standable spot is found, that add is skipped.
                BlockPos at = GuardianSpawner.standable(level, worldPosition.above(),
                        Math.max(3, radius / 2), level.random);
                if (at != null) {
                    Mob m = GuardianSpawner.spawn(level, at, add.getString("Entity"),
                            add.getString("Creature"), true);
                    if (m != null) {
                        addIds.add(m.getUUID());
                    }
                }
            }
        }
        // Both counters start over so that the new fight is not abandoned or re-armed at once.
        idleTicks = 0;
        missingTicks = 0;
        setPhase(level, SealBlock.Phase.AWAKE);

        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, spawnAt.getX() + 0.5, spawnAt.getY() + 0.5,
                spawnAt.getZ() + 0.5, 120, 1.2, 1.5, 1.2, 0.08);
        level.playSound(null, worldPosition, boss ? SoundEvents.WITHER_SPAWN : SoundEvents.WARDEN_EMERGE,
                SoundSource.HOSTILE, boss ? 1.6F : 2.0F, 0.8F);
        // Everyone within three times the radius sees the wake message in chat.
        Component msg = Component.translatable("message.lotm.seal.wakes", name(), g.getDisplayName())
                .withStyle(boss ? ChatFormatting.GOLD : ChatFormatting.RED);
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= (double) radius * 3 * (radius * 3)) {
                p.displayClientMessage(msg, false);
            }
        }
    }

    /** Marks the seal cleared when the guardian dies, places the reward and grants the advancement. */
    public void onGuardianDeath(ServerLevel level, @Nullable ServerPlayer killer) {
        // Returns at once when the seal is already CLEARED, so a second report of the same death
        // does not give a second reward or advancement.
        if (phase == SealBlock.Phase.CLEARED) {
            return;
        }
        guardian = null;
        addIds.clear();
        // Starts the respawn timer that tick and the days-left hint both read.
        clearedAt = level.getGameTime();
        setPhase(level, SealBlock.Phase.CLEARED);

        StructureState state = StructureState.get(level.getServer());
        // A death can arrive before the first tick, so the start key may still need resolving
        // here.
        if (startKey == null) {
            startKey = resolveStartKey(level);
        }
        state.recordClear(startKey, structure, boss);
        // An inner seal clears its outer partner and copies clearedAt, so both seals share one
        // timer. The outer seal's clear is recorded separately because an inner seal's setPhase
        // writes no status.
        if ("inner".equals(link) && target != null
                && level.getBlockEntity(target) instanceof SealBlockEntity outer) {
            outer.setPhase(level, SealBlock.Phase.CLEARED);
            outer.clearedAt = clearedAt;
            state.recordClear(outer.resolveStartKey(level), outer.structure, outer.boss);
        }

        placeReward(level);
        level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.5F, 0.5F);
        level.sendParticles(ParticleTypes.END_ROD, worldPosition.getX() + 0.5, worldPosition.getY() + 1.5,
                worldPosition.getZ() + 0.5, 60, 0.8, 1.2, 0.8, 0.1);

        Component msg = Component.translatable("message.lotm.seal.cleared", name()).withStyle(ChatFormatting.GOLD);
        // The advancement id is lotm:sanctums/ followed by the structure id; when no such
        // advancement exists, only the chat message is sent.
        ResourceLocation advId = ResourceLocation.fromNamespaceAndPath("lotm", "sanctums/" + structure);
        AdvancementHolder adv = level.getServer().getAdvancements().get(advId);
        for (ServerPlayer p : level.players()) {
            // The killer is always included, even from far away; killer is null when the death is
            // handled from tick or forcePhase.
            if (p == killer || p.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= (double) radius * 3 * (radius * 3)) {
                p.displayClientMessage(msg, false);
                if (adv != null) {
                    // Grants the criterion named "cleared" of that advancement.
                    p.getAdvancements().award(adv, "cleared");
                }
            }
        }
    }

    /** A loot chest above the seal. */
    private void placeReward(ServerLevel level) {
        if (reward.isEmpty()) {
            return;
        }
        // Find a replaceable spot, up to three blocks above the one over the seal.
        BlockPos at = worldPosition.above();
        // At most four spots are tried, from one to four blocks above the seal; if none can be
        // replaced, no chest is placed.
        for (int i = 0; i < 3 && !level.getBlockState(at).canBeReplaced(); i++) {
            at = at.above();
        }
        if (!level.getBlockState(at).canBeReplaced()) {
            return;
        }
        BlockState chest = Blocks.CHEST.defaultBlockState();
        // Waterlogs the chest when it is placed in a water source block, so the water stays.
        if (level.getFluidState(at).isSource()) {
            chest = chest.setValue(ChestBlock.WATERLOGGED, true);
        }
        level.setBlock(at, chest, Block.UPDATE_ALL);
        if (level.getBlockEntity(at) instanceof ChestBlockEntity c) {
            // An id that does not parse leaves the chest empty; the random seed makes each chest
            // roll its loot on its own.
            ResourceLocation table = ResourceLocation.tryParse(reward);
            if (table != null) {
                c.setLootTable(
                        ResourceKey.create(Registries.LOOT_TABLE, table),
                        level.random.nextLong());
            }
        }
    }

    private void setPhase(ServerLevel level, SealBlock.Phase next) {
        phase = next;
        BlockState st = level.getBlockState(worldPosition);
        // The block is updated only when its property differs, which avoids needless block updates
        // and neighbour notifications.
        if (st.hasProperty(SealBlock.PHASE) && st.getValue(SealBlock.PHASE) != next) {
            level.setBlock(worldPosition, st.setValue(SealBlock.PHASE, next), Block.UPDATE_ALL);
        }
        // Inner seals never write the structure status, so it follows the outer seal or an
        // unlinked seal.
        if (startKey != null && !"inner".equals(link)) {
            StructureState.get(level.getServer()).setStatus(startKey, statusOf(next));
        }
        // Marks the entity as changed so that the new phase and runtime fields are saved.
        setChanged();
    }

    /**
     * Maps each phase to the structure status of the same meaning; DORMANT is shown as SEALED.
     */
    private static StructureState.Status statusOf(SealBlock.Phase phase) {
        return switch (phase) {
            case DORMANT -> StructureState.Status.SEALED;
            case AWAKE -> StructureState.Status.AWAKE;
            case CLEARED -> StructureState.Status.CLEARED;
        };
    }

    /** The key of the structure start containing this seal, falling back to the seal's own chunk. */
    String resolveStartKey(ServerLevel level) {
        StructureDefs.Def def = def();
        // A structure with a fixed position is keyed by the chunk of that position, without any
        // world lookup.
        if (def != null && def.fixedPos() != null) {
            return StructureState.startKey(level.dimension(), structure,
                    new ChunkPos(def.fixedPos()));
        }
        // Looks up the structure under the lotm namespace with this seal's structure id.
        Structure s = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.fromNamespaceAndPath("lotm", structure));
        if (s != null) {
            // Finds the structure start whose pieces cover the seal's block, if one is present.
            StructureStart start = level.structureManager().getStructureWithPieceAt(worldPosition, s);
            if (start.isValid()) {
                return StructureState.startKey(level.dimension(), structure, start.getChunkPos());
            }
        }
        // Last fallback: the seal's own chunk is used as the start chunk.
        return StructureState.startKey(level.dimension(), structure, new ChunkPos(worldPosition));
    }

    private Component name() {
        return Component.translatable("structure.lotm." + structure);
    }

    private Component guardianName() {
        // A creature id wins over the entity id; a catalog entry gives a literal name, and
        // anything else falls back to a translation key.
        if (!creature.isEmpty()) {
            CreatureCatalog.CreatureInfo info = CreatureCatalog.get(creature);
            return info != null ? Component.literal(info.name())
                    : Component.translatable("creature.lotm." + creature);
        }
        ResourceLocation id = ResourceLocation.tryParse(entity);
        // Uses the entity type's name when the id is registered; otherwise the raw id string is
        // shown.
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                ? BuiltInRegistries.ENTITY_TYPE.get(id).getDescription()
                : Component.literal(entity);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // getString returns an empty string for absent keys, so missing string fields load as
        // empty.
        structure = tag.getString("Structure");
        entity = tag.getString("Entity");
        creature = tag.getString("Creature");
        lock = tag.contains("Lock") ? tag.getString("Lock") : "proximity";
        relic = tag.getString("Relic");
        gate = tag.contains("Gate") ? tag.getInt("Gate") : -1;
        condition = tag.getString("Condition");
        // Radius is clamped to at least 4, and defaults to 16 when absent.
        radius = tag.contains("Radius") ? Math.max(4, tag.getInt("Radius")) : 16;
        boss = tag.getBoolean("Boss");
        reward = tag.getString("Reward");
        adds.clear();
        ListTag list = tag.getList("Adds", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            adds.add(list.getCompound(i));
        }
        link = tag.getString("Link");
        target = readPos(tag, "Target");
        arrival = readPos(tag, "Arrival");

        // A missing Phase keeps the current value; an unknown name falls back to DORMANT.
        if (tag.contains("Phase")) {
            try {
                phase = SealBlock.Phase.valueOf(tag.getString("Phase"));
            } catch (IllegalArgumentException ignored) {
                phase = SealBlock.Phase.DORMANT;
            }
        }
        guardian = tag.hasUUID("Guardian") ? tag.getUUID("Guardian") : null;
        addIds.clear();
        // Add UUIDs are read from int-array tags, the form that saveAdditional writes them in.
        ListTag ids = tag.getList("AddIds", Tag.TAG_INT_ARRAY);
        for (Tag t : ids) {
            addIds.add(NbtUtils.loadUUID(t));
        }
        clearedAt = tag.getLong("ClearedAt");
        startKey = tag.contains("StartKey") ? tag.getString("StartKey") : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // Writes the same keys that loadAdditional reads; Target, Arrival, Guardian and StartKey
        // are left out when null.
        super.saveAdditional(tag, provider);
        tag.putString("Structure", structure);
        tag.putString("Entity", entity);
        tag.putString("Creature", creature);
        tag.putString("Lock", lock);
        tag.putString("Relic", relic);
        tag.putInt("Gate", gate);
        tag.putString("Condition", condition);
        tag.putInt("Radius", radius);
        tag.putBoolean("Boss", boss);
        tag.putString("Reward", reward);
        ListTag list = new ListTag();
        list.addAll(adds);
        tag.put("Adds", list);
        tag.putString("Link", link);
        writePos(tag, "Target", target);
        writePos(tag, "Arrival", arrival);

        // Stored by enum name, to match valueOf in loadAdditional.
        tag.putString("Phase", phase.name());
        if (guardian != null) {
            tag.putUUID("Guardian", guardian);
        }
        ListTag ids = new ListTag();
        for (UUID id : addIds) {
            ids.add(NbtUtils.createUUID(id));
        }
        tag.put("AddIds", ids);
        tag.putLong("ClearedAt", clearedAt);
        if (startKey != null) {
            tag.putString("StartKey", startKey);
        }
    }

    @Nullable
    private static BlockPos readPos(CompoundTag tag, String key) {
        // Accepts an int array first, then a list of three ints; any other length gives null.
        if (tag.contains(key, Tag.TAG_INT_ARRAY)) {
            int[] a = tag.getIntArray(key);
            return a.length == 3 ? new BlockPos(a[0], a[1], a[2]) : null;
        }
        // Also accept a list of three ints.
        ListTag l = tag.getList(key, Tag.TAG_INT);
        return l.size() == 3 ? new BlockPos(l.getInt(0), l.getInt(1), l.getInt(2)) : null;
    }

    private static void writePos(CompoundTag tag, String key, @Nullable BlockPos pos) {
        if (pos != null) {
            // Always writes an int array, so a position read from a list is stored back as an
            // array.
            tag.putIntArray(key, new int[] {pos.getX(), pos.getY(), pos.getZ()});
        }
    }

    /** Force the seal into the given phase. */
    public void forcePhase(ServerLevel level, SealBlock.Phase next) {
        // DORMANT goes through rest, so the guardian and adds are removed without a reward.
        if (next == SealBlock.Phase.DORMANT) {
            rest(level, false);
        } else if (next == SealBlock.Phase.AWAKE) {
            // Any non-dormant seal is rested first, because awaken only acts from DORMANT.
            if (phase != SealBlock.Phase.DORMANT) {
                rest(level, false);
            }
            awaken(level);
        } else {
            // Clearing removes a live guardian and then runs the death handling with no killer; a
            // seal that is already CLEARED gets no second reward.
            Entity g = guardian == null ? null : level.getEntity(guardian);
            if (g != null) {
                g.discard();
            }
            onGuardianDeath(level, null);
        }
    }

    /** The box within the seal's radius. */
    @Nullable
    public AABB arena() {
        // The box covers the seal block grown by radius on every side; with radius 16, each side
        // is 33 blocks long.
        return new AABB(worldPosition).inflate(radius);
    }
}

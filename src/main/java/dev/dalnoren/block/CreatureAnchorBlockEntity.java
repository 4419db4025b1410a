/*
 * Spawns guardian mobs around an anchor when a player is in range, tracks them by UUID and waits
 * out a cooldown once they are gone. serverTick runs tick every 40 game ticks; tick first prunes
 * the tracked list and spawns nothing while any guardian remains, then, once readyAt has passed
 * and a player is near, makes count weighted picks among the spawn entries GuardianSpawner reports
 * as available. All settings, tracked UUIDs and readyAt are kept in the block's NBT.
 */
package dev.dalnoren.block;

import dev.dalnoren.registry.ModBlockEntities;
import dev.dalnoren.world.structure.GuardianSpawner;
import dev.dalnoren.world.structure.StructureConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Spawner-style anchor: when a player approaches, it summons up to {@code count}
 * guardian entities from its configured pool, then enters a cooldown once all of
 * them are dead (or despawned).
 */
public class CreatureAnchorBlockEntity extends BlockEntity {
    /** Each entry: {Entity, Creature, Weight} (Weight optional, default 1). */
    private final List<CompoundTag> spawns = new ArrayList<>();
    /**
     * Number of spawn attempts per wave; a slot whose position search fails spawns nothing.
     */
    private int count = 2;
    /**
     * Radius handed to GuardianSpawner.standable when placing each guardian.
     */
    private int spread = 5;
    /**
     * Distance passed to GuardianSpawner.anyPlayerNear, measured from the block's centre.
     */
    private int range = 20;
    /** Cooldown after the whole pack is cleared; -1 = use the global config. */
    private int cooldown = -1;
    private final List<UUID> alive = new ArrayList<>();
    /**
     * Game time before which no new wave spawns.
     */
    private long readyAt = 0;

    public CreatureAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CREATURE_ANCHOR.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CreatureAnchorBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        // The sum grows by one each tick, so each anchor fires once per 40 ticks, and adding
        // pos.asLong() offsets anchors from one another.
        if ((level.getGameTime() + pos.asLong()) % 40 != 0) return; // 2s cadence, staggered per anchor
        be.tick(sl);
    }

    private void tick(ServerLevel level) {
        if (spawns.isEmpty()) return;
        // Drop references to dead/despawned guardians
        if (!alive.isEmpty()) {
            alive.removeIf(id -> {
                Entity e = level.getEntity(id);
                return e == null || !e.isAlive();
            });
            if (alive.isEmpty()) {
                // Only a positive cooldown overrides; 0 and -1 both use the config value, while a
                // cooldown of 600 sets readyAt to now plus 600.
                readyAt = level.getGameTime() + (cooldown > 0 ? cooldown : StructureConfig.anchorCooldownTicks());
            }
            setChanged();
            // Returning here means no wave spawns on the same tick the pack is found cleared.
            return;
        }
        if (level.getGameTime() < readyAt) return;
        if (!GuardianSpawner.anyPlayerNear(level, Vec3.atCenterOf(worldPosition), range)) return;

        // Weighted pick among the spawn entries that are available
        List<CompoundTag> usable = new ArrayList<>();
        int total = 0;
        for (CompoundTag s : spawns) {
            if (GuardianSpawner.available(s.getString("Entity"), s.getString("Creature"))) {
                usable.add(s);
                // Missing or non-positive weights count as 1.
                total += Math.max(1, s.getInt("Weight"));
            }
        }
        if (usable.isEmpty()) {
            readyAt = level.getGameTime() + 1200; // retry in 60s
            return;
        }
        for (int i = 0; i < count; i++) {
            // For example weights 3 and 1 make total 4; rolls 0 to 2 pick the first entry and 3
            // picks the second.
            int roll = level.random.nextInt(total);
            CompoundTag pick = usable.get(0);
            for (CompoundTag s : usable) {
                roll -= Math.max(1, s.getInt("Weight"));
                if (roll < 0) { pick = s; break; }
            }
            BlockPos at = GuardianSpawner.standable(level, worldPosition, spread, level.random);
            if (at == null) continue;
            Mob m = GuardianSpawner.spawn(level, at, pick.getString("Entity"), pick.getString("Creature"), false);
            if (m != null) alive.add(m.getUUID());
        }
        if (alive.isEmpty()) readyAt = level.getGameTime() + 400; // spawning failed; retry in 20s
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        spawns.clear();
        ListTag list = tag.getList("Spawns", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) spawns.add(list.getCompound(i));
        // Count is kept at 1 or more; absent keys fall back to the field defaults.
        count = tag.contains("Count") ? Math.max(1, tag.getInt("Count")) : 2;
        spread = tag.contains("Spread") ? tag.getInt("Spread") : 5;
        range = tag.contains("Range") ? tag.getInt("Range") : 20;
        cooldown = tag.contains("Cooldown") ? tag.getInt("Cooldown") : -1;
        alive.clear();
        // Tracked guardians survive a reload as UUID int arrays, so a loaded anchor keeps waiting
        // for them.
        for (Tag t : tag.getList("Alive", Tag.TAG_INT_ARRAY)) alive.add(NbtUtils.loadUUID(t));
        readyAt = tag.getLong("ReadyAt");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        ListTag list = new ListTag();
        list.addAll(spawns);
        tag.put("Spawns", list);
        tag.putInt("Count", count);
        tag.putInt("Spread", spread);
        tag.putInt("Range", range);
        tag.putInt("Cooldown", cooldown);
        ListTag ids = new ListTag();
        for (UUID id : alive) ids.add(NbtUtils.createUUID(id));
        tag.put("Alive", ids);
        tag.putLong("ReadyAt", readyAt);
    }
}

/*
 * Reports the death of a seal guardian to its seal block and records, for every player, the game
 * time of their latest kill. The guardian carries a tag giving dimension and position. If the
 * seal's block entity is reachable, it is told directly; otherwise the death is stored as pending
 * in StructureState under the same tag string.
 */
package dev.dalnoren.event;

import dev.dalnoren.LotmMod;
import dev.dalnoren.block.SealBlockEntity;
import dev.dalnoren.world.structure.StructureState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** A guardian's death is reported to its seal. */
@EventBusSubscriber(modid = "lotm")
public final class StructureEvents {

    private StructureEvents() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        // A kill counts only when the damage source's entity is a server player; other deaths
        // leave the killer null.
        ServerPlayer killer = event.getSource().getEntity() instanceof ServerPlayer sp ? sp : null;

        // remember when the killer last made a kill
        if (killer != null) killer.getPersistentData().putLong("lotm_last_kill", level.getGameTime());

        if (!dead.getPersistentData().contains("lotm_seal")) return;
        String key = dead.getPersistentData().getString("lotm_seal");
        // The tag has the form dimension|x|y|z, for example "minecraft:overworld|10|64|-5", which
        // splits into four parts.
        String[] parts = key.split("\\|");
        if (parts.length != 4) return; // malformed tag

        try {
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(parts[0]));
            BlockPos pos = new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            ServerLevel sealLevel = level.getServer().getLevel(dim);
            // Checking isLoaded first keeps the block entity lookup from reaching into an unloaded
            // chunk. An unknown dimension also falls through to the pending record.
            if (sealLevel != null && sealLevel.isLoaded(pos)
                    && sealLevel.getBlockEntity(pos) instanceof SealBlockEntity seal) {
                seal.onGuardianDeath(sealLevel, killer);
            } else {
                // seal not loaded; record the death as pending
                StructureState.get(level.getServer()).markPendingDeath(key);
            }
        } catch (RuntimeException ex) {
            // Bad ids or non-numeric coordinates throw RuntimeExceptions from parse or parseInt.
            // They are logged here so the death event itself completes.
            LotmMod.LOGGER.warn("Bad seal tag on {}: {}", dead, key); // must never propagate into combat
        }
    }
}

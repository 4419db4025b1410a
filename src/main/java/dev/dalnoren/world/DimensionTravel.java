package dev.dalnoren.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Moves beings between dimensions, keeping one door home
 * (persistent data). Entry into a domain the player may not enter
 * is refused with a message.
 */
public final class DimensionTravel {

    private DimensionTravel() {}

    private static final String DIM = "lotm_return_dim";
    private static final String X = "lotm_return_x";
    private static final String Y = "lotm_return_y";
    private static final String Z = "lotm_return_z";
    private static final String YAW = "lotm_return_yaw";

    /** Enters the destination, remembering where the player stood. */
    public static boolean travel(ServerPlayer player, ResourceKey<Level> destination) {
        // Choosing the dimension the player is already in acts as a way home. This path skips the
        // entry check.
        if (player.level().dimension().equals(destination)) {
            return returnHome(player);
        }
        if (!Domains.mayEnter(player, destination)) {
            player.displayClientMessage(
                    Component.translatable("message.lotm.domain.barred."
                            + LotmDimensions.style(destination).id), true);
            return false;
        }
        // Null when the dimension is not registered on this server, as with one that
        // GameTestDimensions skipped.
        ServerLevel target = player.server.getLevel(destination);
        if (target == null) {
            player.displayClientMessage(Component.translatable(
                    "message.lotm.dimension_missing", destination.location().toString()), true);
            return false;
        }
        // The door is saved before the teleport so that it records where the player stood.
        // saveReturn leaves it unchanged when leaving a Lotm dimension.
        saveReturn(player);
        BlockPos arrival = LotmTerrain.arrival(LotmDimensions.style(destination));
        // The +0.5 offsets stand the player at the block centre. Pitch is reset to level.
        player.teleportTo(target, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5,
                player.getYRot(), 0);
        target.playSound(null, arrival, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS,
                0.35f, 1.2f);
        player.displayClientMessage(Component.translatable(
                "message.lotm.entered_" + LotmDimensions.style(destination).id), false);
        return true;
    }

    /**
     * Returns the player to where they stood before their last crossing,
     * or to the spawn of the saved (or overworld) level if nothing was saved.
     *
     * @return true if a return was applied
     */
    public static boolean returnHome(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // A missing or unparsable saved dimension falls back to the overworld.
        ResourceLocation saved = ResourceLocation.tryParse(tag.getString(DIM));
        ResourceKey<Level> key = saved == null ? Level.OVERWORLD
                : ResourceKey.create(Registries.DIMENSION, saved);
        ServerLevel target = player.server.getLevel(key);
        // A saved level that no longer loads also falls back to the overworld, but saved
        // coordinates still apply there.
        if (target == null) {
            target = player.server.overworld();
        }
        // Each axis falls back on its own to the target's shared spawn, centred on the block.
        double x = tag.contains(X) ? tag.getDouble(X) : target.getSharedSpawnPos().getX() + 0.5;
        double y = tag.contains(Y) ? tag.getDouble(Y) : target.getSharedSpawnPos().getY();
        double z = tag.contains(Z) ? tag.getDouble(Z) : target.getSharedSpawnPos().getZ() + 0.5;
        float yaw = tag.getFloat(YAW);
        // The door is cleared before teleporting, so a second return without a new crossing goes
        // to spawn.
        tag.remove(DIM);
        tag.remove(X);
        tag.remove(Y);
        tag.remove(Z);
        tag.remove(YAW);
        player.teleportTo(target, x, y, z, yaw, player.getXRot());
        player.displayClientMessage(Component.translatable("message.lotm.returned"), false);
        return true;
    }

    private static void saveReturn(ServerPlayer player) {
        // Only record the door when leaving a non-Lotm dimension, so
        // hopping between Lotm worlds keeps the original way home.
        if (LotmDimensions.isSpecial(player.level().dimension())) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.putString(DIM, player.level().dimension().location().toString());
        tag.putDouble(X, player.getX());
        tag.putDouble(Y, player.getY());
        tag.putDouble(Z, player.getZ());
        tag.putFloat(YAW, player.getYRot());
    }

}

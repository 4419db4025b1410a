/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private CompoundTag transformation = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Kept as a raw tag; Minecraft's Display decodes it into a transformation and also saves
        // billboard, brightness, interpolation and view settings, which are absent here.
        if (tag.contains("transformation")) transformation = tag.getCompound("transformation").copy();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("transformation", transformation.copy());
    }

    public CompoundTag transformation() {
        return transformation;
    }

    public static class BlockDisplay extends Display {
        private CompoundTag blockState = new CompoundTag();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        /** The saved block state tag, as NbtUtils.writeBlockState wrote it. */
        public CompoundTag blockStateTag() {
            return blockState;
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state")) blockState = tag.getCompound("block_state").copy();
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("block_state", blockState.copy());
        }
    }
}

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.border;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * The host border also has damage, warning and size-lerp settings; this stub keeps only the
 * center, the size and the listeners.
 */
public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private final List<BorderChangeListener> listeners = new ArrayList<>();
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public void addListener(BorderChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BorderChangeListener listener) {
        listeners.remove(listener);
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.onBorderCenterSet(this, x, z);
    }

    public void setSize(double size) {
        this.size = size;
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.onBorderSizeSet(this, size);
    }

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -2.9999984E7);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -2.9999984E7);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, 2.9999984E7);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, 2.9999984E7);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ());
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
    }
}

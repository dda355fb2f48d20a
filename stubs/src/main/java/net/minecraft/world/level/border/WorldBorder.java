// Stand-in for Minecraft's WorldBorder (the game cannot be had here): a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ());
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x + 1.0 <= getMaxX() && z >= getMinZ() && z + 1.0 <= getMaxZ();
    }

    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Mth.clamp(x, getMinX(), getMaxX() - 1.0), y, Mth.clamp(z, getMinZ(), getMaxZ() - 1.0));
    }

    public double getMinX() { return Math.max(centerX - size / 2.0, -MAX_SIZE); }

    public double getMinZ() { return Math.max(centerZ - size / 2.0, -MAX_SIZE); }

    public double getMaxX() { return Math.min(centerX + size / 2.0, MAX_SIZE); }

    public double getMaxZ() { return Math.min(centerZ + size / 2.0, MAX_SIZE); }

    public double getCenterX() { return centerX; }

    public double getCenterZ() { return centerZ; }

    /**
     * Here setCenter and setSize only store the new value. The game's WorldBorder also tells its
     * registered change listeners.
     */
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public double getSize() { return size; }

    public void setSize(double size) { this.size = size; }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
    }
}

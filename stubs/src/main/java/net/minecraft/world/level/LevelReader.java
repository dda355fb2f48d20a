// Stand-in for Minecraft's LevelReader (the game cannot be had here): reads of a level beyond single blocks (chunks, sky, biome, heights).
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    boolean hasChunk(int chunkX, int chunkZ);

    ChunkAccess getChunk(int chunkX, int chunkZ);

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    RegistryAccess registryAccess();

    Holder<Biome> getBiome(BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /**
     * This stub fixes the sea level at 63 for every level, unlike Minecraft, where a server level
     * reads it from its chunk generator.
     */
    default int getSeaLevel() { return 63; }

    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }

    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    default boolean hasChunksAt(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (y1 < getMinBuildHeight() || y0 >= getMaxBuildHeight()) return false;
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                if (!hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default boolean isWaterAt(BlockPos pos) { return getFluidState(pos).is(FluidTags.WATER); }

    /** No block's collision shape (as seen by the entity) overlaps the box. */
    default boolean noBlockCollision(@Nullable Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        // This stub checks only the blocks inside the box's own cells, unlike Minecraft's
        // collision scan, which also looks one block further out so that tall shapes such as
        // fences count.
        int x0 = Mth.floor(box.minX), y0 = Mth.floor(box.minY), z0 = Mth.floor(box.minZ);
        int x1 = Mth.floor(box.maxX), y1 = Mth.floor(box.maxY), z1 = Mth.floor(box.maxZ);
        for (BlockPos p : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) {
            var s = getBlockState(p);
            if (s.isAir()) continue;
            for (AABB b : s.getCollisionShape(this, p, ctx).toAabbs()) {
                if (b.move(p.getX(), p.getY(), p.getZ()).intersects(box)) return false;
            }
        }
        return true;
    }

    /** Open sky: the block and every block above it let skylight straight down. */
    default boolean canSeeSky(BlockPos pos) {
        // This stub walks the column of blocks, unlike Minecraft, which compares the stored sky
        // light at pos with the maximum light level.
        if (pos.getY() >= getMaxBuildHeight()) return true;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.getX(), Math.max(pos.getY(), getMinBuildHeight()), pos.getZ());
        for (; p.getY() < getMaxBuildHeight(); p.move(0, 1, 0)) {
            var s = getBlockState(p);
            if (!s.isAir() && !s.propagatesSkylightDown(this, p)) return false;
        }
        return true;
    }
}

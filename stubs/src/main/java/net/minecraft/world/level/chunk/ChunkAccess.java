// Stand-in for Minecraft's ChunkAccess (the game cannot be had here): a 16-wide column of block states and block entities.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    /** Non-air states by packed position. */
    protected final Long2ObjectMap<BlockState> estados = new Long2ObjectOpenHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() { return chunkPos; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = estados.get(pos.asLong());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void removeBlockEntity(BlockPos pos);

    public Map<BlockPos, BlockEntity> getBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    public Set<BlockPos> getBlockEntitiesPos() { return Collections.unmodifiableSet(blockEntities.keySet()); }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    public boolean isUnsaved() { return unsaved; }

    /** One above the highest block of the column that counts for the heightmap type (the bottom if none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // This stub reads x and z as world block coordinates. The game's class masks them to the
        // chunk (x & 15) and returns the y of the top counting block itself, one lower than here.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, getMaxBuildHeight() - 1, z);
        for (; p.getY() >= getMinBuildHeight(); p.move(0, -1, 0)) {
            BlockState s = estados.get(p.asLong());
            if (s != null && type.isOpaque().test(s)) return p.getY() + 1;
        }
        return getMinBuildHeight();
    }

    @Override
    public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }

    @Override
    public int getHeight() { return levelHeightAccessor.getHeight(); }
}

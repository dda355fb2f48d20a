// Stand-in for Minecraft's ChunkSource (the game cannot be had here): the chunks of a level; new chunks are empty (air).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkSource implements AutoCloseable {
    protected final Level level;
    /** Every chunk the level has data for, loaded or not. */
    protected final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkSource(Level level) { this.level = level; }

    public BlockGetter getLevel() { return level; }

    /** The chunk if it is loaded; never loads one. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        LevelChunk c = chunks.get(ChunkPos.asLong(x, z));
        return c != null && c.isLoaded() ? c : null;
    }

    /** The chunk, loading it (or making an empty one) when asked to. */
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        long clave = ChunkPos.asLong(x, z);
        LevelChunk c = chunks.get(clave);
        if (c != null && c.isLoaded()) return c;
        if (!load) return null;
        if (c == null) {
            c = new LevelChunk(level, new ChunkPos(x, z));
            generar(c);
            chunks.put(clave, c);
        }
        cargar(c);
        return c;
    }

    /** Fills a brand-new chunk with what the world generates there. */
    protected void generar(LevelChunk c) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x0 = c.getPos().getMinBlockX(), z0 = c.getPos().getMinBlockZ();
        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
            if (generado(p.set(x0, y, z0)).isAir()) continue;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) c.ponerAlGenerar(p.set(x0 + x, y, z0 + z), generado(p));
            }
        }
    }

    /** The state the world generates at a position (the same in every column); here, air. */
    public BlockState generado(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }

    /** Data of a chunk whether loaded or not (null if it never had any). */
    @Nullable
    public LevelChunk datos(long chunkPos) { return chunks.get(chunkPos); }

    /** Loading a chunk makes it block and entity ticking. */
    protected void cargar(LevelChunk c) {
        // Every loaded chunk is made entity ticking; in the game the level comes from nearby
        // tickets, so a loaded chunk may not tick.
        c.ponerNivel(ChunkLevel.ENTITY_TICKING_LEVEL);
        c.cargar();
        level.invalidateCapabilities(c.getPos());
    }

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }

    public int getLoadedChunksCount() {
        int n = 0;
        for (LevelChunk c : chunks.values()) if (c.isLoaded()) n++;
        return n;
    }

    /** The loaded chunks, in the order they were first made. */
    public List<LevelChunk> cargados() {
        List<LevelChunk> l = new ArrayList<>();
        for (LevelChunk c : chunks.values()) if (c.isLoaded()) l.add(c);
        return l;
    }

    /** Ticket level of a chunk (ChunkLevel.MAX_LEVEL when it is not loaded). */
    public int nivel(long chunkPos) {
        LevelChunk c = chunks.get(chunkPos);
        return c != null && c.isLoaded() ? c.nivel() : ChunkLevel.MAX_LEVEL;
    }

    public String gatherStats() { return "Chunks[C] W: " + getLoadedChunksCount(); }

    @Override
    public void close() {}
}

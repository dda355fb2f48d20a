// Stand-in for Minecraft's LevelChunk (the game cannot be had here): a loaded chunk that keeps block states and block entities and their tickers.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    /** Positions holding a randomly ticking state. */
    private final LongSet aleatorios = new LongLinkedOpenHashSet();
    private final Map<BlockPos, Ticker<?>> tickers = new LinkedHashMap<>();
    /** Ticket level (ChunkLevel): 33 and below is loaded, 32 block-ticking, 31 entity-ticking. */
    private int nivel = net.minecraft.server.level.ChunkLevel.MAX_LEVEL;
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() { return level; }

    public boolean isEmpty() { return estados.isEmpty(); }

    @Override
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        long clave = pos.asLong();
        BlockState antes = getBlockState(pos);
        if (antes == state) return null;
        // Only states and random ticks are updated; the game's chunk also updates heightmaps and
        // light.
        if (state.isAir()) estados.remove(clave); else estados.put(clave, state);
        if (state.isRandomlyTicking()) aleatorios.add(clave); else aleatorios.remove(clave);
        boolean otroBloque = !antes.is(state.getBlock());
        if (!level.isClientSide()) {
            antes.onRemove(level, pos, state, movedByPiston);
        } else if (otroBloque && antes.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        // onRemove may have changed the block again; then this change is over.
        if (!getBlockState(pos).is(state.getBlock())) return null;
        if (!level.isClientSide()) state.onPlace(level, pos, antes, movedByPiston);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (be != null) addAndRegisterBlockEntity(be);
            } else {
                be.setBlockState(state);
                updateBlockEntityTicker(be);
            }
        }
        setUnsaved(true);
        return antes;
    }

    /** Puts a state while the chunk is being generated: no block hooks, no block entities. */
    public void ponerAlGenerar(BlockPos pos, BlockState state) {
        long clave = pos.asLong();
        if (state.isAir()) estados.remove(clave); else estados.put(clave, state);
        if (state.isRandomlyTicking()) aleatorios.add(clave); else aleatorios.remove(clave);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return getBlockEntity(pos, EntityCreationType.CHECK); }

    /** With IMMEDIATE, a state that should hold a block entity and has none gets one made now. */
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creation) {
        BlockEntity be = blockEntities.get(pos);
        // With IMMEDIATE, a removed block entity is replaced at once; the game's chunk returns
        // null then and makes none.
        if (be != null && be.isRemoved()) {
            blockEntities.remove(pos);
            be = null;
        }
        if (be == null && creation == EntityCreationType.IMMEDIATE) {
            BlockState s = getBlockState(pos);
            if (s.hasBlockEntity()) {
                be = ((EntityBlock) s.getBlock()).newBlockEntity(pos.immutable(), s);
                if (be != null) addAndRegisterBlockEntity(be);
            }
        }
        return be;
    }

    public void addAndRegisterBlockEntity(BlockEntity be) {
        setBlockEntity(be);
        if (loaded) {
            updateBlockEntityTicker(be);
            level.addFreshBlockEntity(be);
        }
    }

    @Override
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity viejo = blockEntities.put(pos.immutable(), be);
        if (viejo != null && viejo != be) viejo.setRemoved();
        level.invalidateCapabilities(pos);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        if (!loaded) return;
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
        Ticker<?> t = tickers.remove(pos);
        if (t != null) t.ticker = null;
    }

    /** Binds (or rebinds, after a state change) the block entity to the ticker its block gives. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateBlockEntityTicker(BlockEntity be) {
        BlockState s = be.getBlockState();
        BlockEntityTicker ticker = s.getTicker(level, be.getType());
        BlockPos pos = be.getBlockPos();
        Ticker t = tickers.get(pos);
        if (ticker == null) {
            if (t != null) {
                t.ticker = null;
                tickers.remove(pos);
            }
            return;
        }
        if (t != null && t.be == be) {
            t.ticker = ticker;
            return;
        }
        if (t != null) t.ticker = null;
        t = new Ticker(this, be, ticker);
        tickers.put(pos, t);
        level.addBlockEntityTicker(t);
    }

    /** The chunk enters the world: block entities get their tickers and are handed to onLoad. */
    public void cargar() {
        if (loaded) return;
        loaded = true;
        for (BlockEntity be : blockEntities.values()) {
            be.setLevel(level);
            be.clearRemoved();
            updateBlockEntityTicker(be);
            level.addFreshBlockEntity(be);
        }
    }

    /** The chunk leaves the world; its data stays so it can be loaded again. */
    public void descargar() {
        if (!loaded) return;
        loaded = false;
        for (Ticker<?> t : tickers.values()) t.ticker = null;
        tickers.clear();
        for (BlockEntity be : blockEntities.values()) be.onChunkUnloaded();
    }

    public boolean isLoaded() { return loaded; }

    public int nivel() { return nivel; }

    public void ponerNivel(int nivel) { this.nivel = nivel; }

    /** The randomly ticking positions, as packed longs. */
    public LongSet aleatorios() { return aleatorios; }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }

    /** A block entity and its current ticker; a null ticker means it has stopped. */
    public static final class Ticker<T extends BlockEntity> {
        private final LevelChunk chunk;
        public final T be;
        @Nullable
        BlockEntityTicker<T> ticker;

        Ticker(LevelChunk chunk, T be, BlockEntityTicker<T> ticker) {
            this.chunk = chunk;
            this.be = be;
            this.ticker = ticker;
        }

        public boolean isRemoved() { return ticker == null || be.isRemoved(); }

        public void tick() {
            BlockEntityTicker<T> t = ticker;
            if (t == null || be.isRemoved()) return;
            BlockPos pos = be.getBlockPos();
            if (!chunk.level.shouldTickBlocksAt(pos)) return;
            BlockState s = chunk.getBlockState(pos);
            // A mismatched state is skipped silently and exceptions escape; the game logs the
            // mismatch and wraps tick failures in a crash report.
            if (be.getType().isValid(s)) t.tick(chunk.level, pos, s, be);
        }
    }
}

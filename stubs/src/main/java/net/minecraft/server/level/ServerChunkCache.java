// Stand-in for Minecraft's ServerChunkCache (the game cannot be had here): server chunks with ticket levels; level changes post NeoForge's event.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkTicketLevelUpdatedEvent;

/**
 * Every chunk the level touches stays loaded at ENTITY_TICKING_LEVEL (as if a player were near);
 * tickets may lower a chunk's level (and load chunks), and the host may set a chunk's own level
 * with {@link #ponerNivelTicket} (above FULL_CHUNK_LEVEL it unloads, keeping its data).
 */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel serverLevel;
    /** Tickets by the chunk they reach, each with the level it gives there. */
    private final Map<Long, List<Ticket>> tickets = new HashMap<>();
    /** A chunk's own level when the host set one. */
    private final Long2IntOpenHashMap bases = new Long2IntOpenHashMap();

    private record Ticket(TicketType<?> type, Object value, int nivel, long expira) {}

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.serverLevel = level;
        bases.defaultReturnValue(ChunkLevel.ENTITY_TICKING_LEVEL);
    }

    @Override
    public ServerLevel getLevel() { return serverLevel; }

    @Override
    protected void cargar(LevelChunk c) {
        super.cargar(c);
        c.ponerNivel(nivelQueToca(c.getPos().toLong()));
        NeoForge.EVENT_BUS.post(new ChunkTicketLevelUpdatedEvent(serverLevel, c.getPos().toLong(), ChunkLevel.MAX_LEVEL, c.nivel()));
    }

    /** The overworld is flat (bedrock, two dirt, grass on top, as a default superflat world); other dimensions are air. */
    @Override
    public BlockState generado(BlockPos pos) {
        if (serverLevel.dimension() != Level.OVERWORLD) return Blocks.AIR.defaultBlockState();
        return switch (pos.getY() - serverLevel.getMinBuildHeight()) {
            case 0 -> Blocks.BEDROCK.defaultBlockState();
            case 1, 2 -> Blocks.DIRT.defaultBlockState();
            case 3 -> Blocks.GRASS_BLOCK.defaultBlockState();
            default -> Blocks.AIR.defaultBlockState();
        };
    }

    /** A ticket whose level spreads out from pos: FULL_CHUNK_LEVEL - distance at pos, one more per chunk away. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        long expira = type.timeout() > 0 ? serverLevel.getGameTime() + type.timeout() : Long.MAX_VALUE;
        alrededor(pos, distance, (clave, d) -> {
            tickets.computeIfAbsent(clave, k -> new ArrayList<>()).add(new Ticket(type, value, ChunkLevel.FULL_CHUNK_LEVEL - distance + d, expira));
            actualizar(clave);
        });
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        alrededor(pos, distance, (clave, d) -> {
            List<Ticket> l = tickets.get(clave);
            if (l != null && l.removeIf(t -> t.type() == type && t.value().equals(value)
                    && t.nivel() == ChunkLevel.FULL_CHUNK_LEVEL - distance + d)) actualizar(clave);
        });
    }

    private interface PorChunk {
        void en(long clave, int distancia);
    }

    private static void alrededor(ChunkPos pos, int distance, PorChunk f) {
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                f.en(ChunkPos.asLong(pos.x + dx, pos.z + dz), Math.max(Math.abs(dx), Math.abs(dz)));
            }
        }
    }

    /**
     * Loads the chunks within radio of a player's chunk, as the player's view would, except those
     * whose level the host set itself.
     */
    public void cargarAlrededor(ChunkPos centro, int radio) {
        for (int dx = -radio; dx <= radio; dx++) {
            for (int dz = -radio; dz <= radio; dz++) {
                long clave = ChunkPos.asLong(centro.x + dx, centro.z + dz);
                if (!bases.containsKey(clave) && !ChunkLevel.isLoaded(nivel(clave))) getChunk(centro.x + dx, centro.z + dz, true);
            }
        }
    }

    /** Drops the tickets whose time ran out (each server level tick). */
    public void tick() {
        long ahora = serverLevel.getGameTime();
        List<Long> tocados = new ArrayList<>();
        tickets.forEach((clave, l) -> {
            if (l.removeIf(t -> t.expira() <= ahora)) tocados.add(clave);
        });
        for (long c : tocados) actualizar(c);
        tickets.values().removeIf(List::isEmpty);
    }

    private int nivelQueToca(long clave) {
        int n = bases.get(clave);
        List<Ticket> l = tickets.get(clave);
        if (l != null) for (Ticket t : l) n = Math.min(n, t.nivel());
        return n;
    }

    /** Sets a chunk's own ticket level (as a player coming or going would), then applies it. */
    public void ponerNivelTicket(int chunkX, int chunkZ, int nivel) {
        long clave = ChunkPos.asLong(chunkX, chunkZ);
        bases.put(clave, nivel);
        actualizar(clave);
    }

    /** Brings a chunk to the level its tickets give: loading it, unloading it or just changing its level. */
    private void actualizar(long clave) {
        int nuevo = nivelQueToca(clave);
        int antes = nivel(clave);
        if (antes == nuevo) return;
        if (ChunkLevel.isLoaded(nuevo)) {
            LevelChunk c = getChunk(ChunkPos.getX(clave), ChunkPos.getZ(clave), true);
            if (c.nivel() == nuevo) return;
            antes = c.nivel();
            c.ponerNivel(nuevo);
        } else {
            LevelChunk c = datos(clave);
            if (c == null || !c.isLoaded()) return;
            c.ponerNivel(nuevo);
            c.descargar();
            serverLevel.invalidateCapabilities(c.getPos());
        }
        NeoForge.EVENT_BUS.post(new ChunkTicketLevelUpdatedEvent(serverLevel, clave, antes, nuevo));
    }

    public boolean isPositionTicking(long chunkPos) { return ChunkLevel.isBlockTicking(nivel(chunkPos)); }

    /**
     * This stub writes nothing, unlike Minecraft, which saves the loaded chunks here.
     */
    public void save(boolean flush) {}
}

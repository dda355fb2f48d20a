package com.velnevex.celestech.energia;

import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBE;
import com.velnevex.celestech.fluidos.RedTuberias;
import com.velnevex.celestech.transporte.RedTubos;
import com.velnevex.celestech.transporte.TuboItemsBE;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkTicketLevelUpdatedEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Gestor de las redes de conductos (cables, tuberías y tubos de items), una tabla por nivel.
 *
 * <p>Cada tick retira los conductos rotos de sus redes, descarta las redes inválidas,
 * vuelve a dar red a las posiciones pendientes y hace avanzar todas las redes vivas.</p>
 */
@EventBusSubscriber(modid = "celestech")
public final class GestorRedes {

    /**
     * Per-level state; rotos and redesDeRotos must always be added and cleared together to stay
     * paired by index.
     */
    private static final class Mundo {
        /** Redes activas del nivel. */
        final List<RedConducto> redes = new ArrayList<>();
        /** Posiciones cuya red hay que confirmar. Dedupe por BlockPos. */
        final Set<BlockPos> pendientes = new LinkedHashSet<>();
        /** Copia de trabajo de las pendientes, reutilizada en cada tick. */
        final List<BlockPos> turno = new ArrayList<>();
        /** Posiciones rotas, emparejadas por índice con {@link #redesDeRotos}. */
        final List<BlockPos> rotos = new ArrayList<>();
        final List<RedConducto> redesDeRotos = new ArrayList<>();
    }

    /** Una entrada por nivel. {@link WeakHashMap} para que un nivel descargado no se quede con su cola. */
    private static final Map<ServerLevel, Mundo> MUNDOS = new WeakHashMap<>();

    private GestorRedes() {}

    private static Mundo mundo(ServerLevel level) {
        // Created on demand, so tick and chunk events do nothing until some BE has registered a
        // network or position.
        return MUNDOS.computeIfAbsent(level, k -> new Mundo());
    }

    // ---------- Lo que llama cada BE ----------

    /** Registra una red nueva en el nivel. */
    public static void apuntar(ServerLevel level, RedConducto red) {
        mundo(level).redes.add(red);
    }

    /** Marca una posición para que se le confirme o asigne red en el próximo tick. */
    public static void pendiente(Level level, BlockPos pos) {
        if (level instanceof ServerLevel s) mundo(s).pendientes.add(pos.immutable());
    }

    /** Anota un conducto roto y su red, para quitarlo de ella en el próximo tick. */
    public static void roto(Level level, BlockPos pos, RedConducto red) {
        if (!(level instanceof ServerLevel s) || red == null) return;
        Mundo m = mundo(s);
        m.rotos.add(pos.immutable());
        m.redesDeRotos.add(red);
    }

    // ---------- Estado ----------

    /** Cuántas redes hay ahora mismo en ese mundo. Solo lectura. */
    public static int redes(ServerLevel level) {
        Mundo m = MUNDOS.get(level);
        return m == null ? 0 : m.redes.size();
    }

    // ---------- Tick ----------

    @SubscribeEvent
    static void tick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        Mundo m = MUNDOS.get(level);
        if (m == null) return;

        // --- 0. Quitar los rotos de sus redes, si siguen válidas ---
        if (!m.rotos.isEmpty()) {
            for (int i = 0; i < m.rotos.size(); i++) {
                // A network already invalid is skipped; its positions are requeued in step 1
                // instead.
                if (m.redesDeRotos.get(i).esValida()) m.redesDeRotos.get(i).quitar(m.rotos.get(i));
            }
            m.rotos.clear();
            m.redesDeRotos.clear();
        }

        // --- 1. Descartar redes inválidas ---
        for (int i = m.redes.size() - 1; i >= 0; i--) {
            RedConducto r = m.redes.get(i);
            if (!r.esValida()) {
                // Si ninguna otra red la ha adoptado, sus posiciones vuelven a pendientes.
                if (!r.adoptada()){
                    r.soltarDeposito();
                    m.pendientes.addAll(r.posiciones());
                }
                m.redes.remove(i);
            }
        }

        // Dar red a las pendientes; las que aún no están activas esperan al siguiente tick.
        if (!m.pendientes.isEmpty()) {
            // The pending set is emptied before iterating, so positions readded in this loop wait
            // for the next tick instead of being revisited now.
            m.turno.clear();
            m.turno.addAll(m.pendientes);
            m.pendientes.clear();
            for (BlockPos p : m.turno) {
                // Unloaded positions are dropped, not requeued; the chunk event readds them when
                // the chunk becomes active.
                if (!level.isLoaded(p)) continue;
                if (!RedCables.activo(level, p)) { m.pendientes.add(p); continue; }
                BlockEntity be = level.getBlockEntity(p);
                if (be instanceof CableBE c) {
                    if (c.red() == null || !c.red().esValida()) RedCables.darRed(level, p);
                } else if (be instanceof TuberiaBE t) {
                    if (t.red() == null || !t.red().esValida()) RedTuberias.darRed(level, p);
                } else if (be instanceof TuboItemsBE t) {
                    if (t.red() == null || !t.red().esValida()) RedTubos.darRed(level, p);
                }
            }
        }

        // --- 2. Tick de cada red ---
        int n = m.redes.size();
        for (int i = 0; i < n; i++) m.redes.get(i).tick(level);

    }

    // ---------- Carga / descarga de chunks ----------

    /**
     * El nivel de ticket de un chunk cruzó el umbral de tick de bloques.
     *
     * <p>Se invalidan las redes que pasan por ese chunk y, si el chunk pasa a estar activo,
     * sus conductos quedan pendientes de red.</p>
     */
    @SubscribeEvent
    static void nivelDeChunk(ChunkTicketLevelUpdatedEvent e) {
        boolean antes = ChunkLevel.isBlockTicking(e.getOldTicketLevel());
        boolean ahora = ChunkLevel.isBlockTicking(e.getNewTicketLevel());
        // Only crossings of the block-ticking threshold matter; other ticket changes are ignored.
        if (antes == ahora) return;

        Mundo m = MUNDOS.get(e.getLevel());
        if (m == null) return;

        long chunk = e.getChunkPos();
        for (RedConducto r : m.redes) {
            // Invalidated networks are discarded and requeued in the next tick's step 1.
            if (r.pasaPor(chunk)) r.invalidar();
        }
        if (!ahora) return;

        LevelChunk c = e.getLevel().getChunkSource().getChunkNow(
            ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
        // If the chunk is not available yet, its conduits are not queued here.
        if (c == null) return;
        for (BlockEntity be : c.getBlockEntities().values()) {
            if (be instanceof CableBE || be instanceof TuberiaBE || be instanceof TuboItemsBE) {
                m.pendientes.add(be.getBlockPos());
            }
        }
    }

    /** Al descargar un mundo tiramos sus tablas para que no se mezclen con una carga nueva. */
    @SubscribeEvent
    static void alDescargarMundo(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel s) {
            MUNDOS.remove(s);
        }
    }
}

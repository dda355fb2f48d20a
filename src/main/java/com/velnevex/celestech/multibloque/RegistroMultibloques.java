package com.velnevex.celestech.multibloque;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Índice de las piezas con dueño en cada mundo, separado por lado (cliente y servidor). */
public final class RegistroMultibloques {

    private RegistroMultibloques() {
    }

    /**
     * One map per side, because the client and server worlds on the same process hold separate
     * indexes; weak keys let an unloaded Level be dropped with its map.
     */
    private static final Map<Level, Long2ObjectOpenHashMap<BlockPos>> SERVIDOR = new WeakHashMap<>();
    private static final Map<Level, Long2ObjectOpenHashMap<BlockPos>> CLIENTE = new WeakHashMap<>();

    private static Map<Level, Long2ObjectOpenHashMap<BlockPos>> lado(Level level) {
        return level.isClientSide() ? CLIENTE : SERVIDOR;
    }

    /** Apunta las piezas de una forma al controlador que la gobierna. */
    static void apuntar(Level level, Iterable<BlockPos> paredes, BlockPos controlador) {
        Long2ObjectOpenHashMap<BlockPos> mapa = lado(level)
                .computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>());
        // A later call for the same position overwrites its owner, which is why quitar checks the
        // owner before removing.
        for (BlockPos p : paredes) mapa.put(p.asLong(), controlador);
    }

    /** Suelta las piezas de una forma, solo las que todavía apunten a {@code controlador}. */
    static void quitar(Level level, Iterable<BlockPos> paredes, BlockPos controlador) {
        Long2ObjectOpenHashMap<BlockPos> mapa = lado(level).get(level);
        if (mapa == null) return;
        for (BlockPos p : paredes) {
            long clave = p.asLong();
            // Only entries that still point to this controller are removed, so taking down one
            // machine does not drop pieces that another has claimed since.
            if (controlador.equals(mapa.get(clave))) mapa.remove(clave);
        }
    }

    /** El controlador de la máquina formada que posee {@code pos}, si hay alguna. */
    @Nullable
    public static ControladorBE controladorDe(Level level, BlockPos pos) {
        Long2ObjectOpenHashMap<BlockPos> mapa = lado(level).get(level);
        BlockPos c = mapa == null ? null : mapa.get(pos.asLong());
        // Positions in unloaded chunks give null rather than loading the chunk to read its block
        // entity.
        if (c == null || !level.isLoaded(c)) return null;
        return level.getBlockEntity(c) instanceof ControladorBE controlador
                && controlador.isFormado() ? controlador : null;
    }

    /**
     * La posición del controlador que posee {@code pos}, sea pieza de la carcasa o
     * fantasma, sin comprobar que siga formada.
     */
    @Nullable
    public static BlockPos duenoDe(Level level, BlockPos pos) {
        Long2ObjectOpenHashMap<BlockPos> mapa = lado(level).get(level);
        BlockPos pared = mapa == null ? null : mapa.get(pos.asLong());
        // Carcass pieces come before ghosts when a position is in both maps.
        if (pared != null) return pared;
        Fantasma f = fantasmaDe(level, pos);
        return f == null ? null : f.controlador();
    }

    /** Lo que hay en un hueco: el controlador que lo gobierna y su forma. */
    public record Fantasma(BlockPos controlador, VoxelShape forma) {
    }

    private static final Map<Level, Long2ObjectOpenHashMap<Fantasma>> FANTASMAS_SERVIDOR = new WeakHashMap<>();
    private static final Map<Level, Long2ObjectOpenHashMap<Fantasma>> FANTASMAS_CLIENTE = new WeakHashMap<>();

    private static Map<Level, Long2ObjectOpenHashMap<Fantasma>> ladoFantasmas(Level level) {
        return level.isClientSide() ? FANTASMAS_CLIENTE : FANTASMAS_SERVIDOR;
    }

    /** Apunta cada posición del plan al controlador, con su forma ya girada. */
    static void apuntarFantasmas(Level level, TablaHitbox.Plan plan, BlockPos controlador, Direction frente) {
        Long2ObjectOpenHashMap<Fantasma> mapa = ladoFantasmas(level)
                .computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>());
        for (int i = 0; i < plan.tamano(); i++) {
            mapa.put(plan.posicion(i, controlador, frente).asLong(),
                    new Fantasma(controlador, plan.forma(i, frente)));
        }
    }

    /**
     * Suelta las posiciones de un plan. Como {@link #quitar}: borra solo las que sigan
     * apuntando a {@code controlador}.
     */
    static void quitarFantasmas(Level level, TablaHitbox.Plan plan, BlockPos controlador, Direction frente) {
        Long2ObjectOpenHashMap<Fantasma> mapa = ladoFantasmas(level).get(level);
        if (mapa == null) return;
        for (int i = 0; i < plan.tamano(); i++) {
            long clave = plan.posicion(i, controlador, frente).asLong();
            Fantasma f = mapa.get(clave);
            if (f != null && controlador.equals(f.controlador())) mapa.remove(clave);
        }
    }

    /** El fantasma que ocupa {@code pos}, o {@code null} si aquí no hay nada. */
    @Nullable
    public static Fantasma fantasmaDe(Level level, BlockPos pos) {
        Long2ObjectOpenHashMap<Fantasma> mapa = ladoFantasmas(level).get(level);
        return mapa == null ? null : mapa.get(pos.asLong());
    }

    /**
     * El controlador de la máquina que ocupa el {@code fantasma}, si sigue formada. El
     * mismo chequeo que {@link #controladorDe}, para este mapa.
     */
    @Nullable
    public static ControladorBE controladorDeFantasma(Level level, BlockPos fantasma) {
        Fantasma f = fantasmaDe(level, fantasma);
        if (f == null || !level.isLoaded(f.controlador())) return null;
        return level.getBlockEntity(f.controlador()) instanceof ControladorBE c && c.isFormado() ? c : null;
    }

    /** Cuántos fantasmas apuntan a {@code controlador}. */
    public static int fantasmasDe(Level level, BlockPos controlador) {
        Long2ObjectOpenHashMap<Fantasma> mapa = ladoFantasmas(level).get(level);
        if (mapa == null) return 0;
        int n = 0;
        // Walks the whole map for this side, so the cost grows with every ghost in the world.
        for (Fantasma f : mapa.values()) if (controlador.equals(f.controlador())) n++;
        return n;
    }
}

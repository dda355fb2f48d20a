package com.velnevex.celestech.mejoras;

import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Registro de máquinas con telemetría y snapshot de su estado para el cliente.
 *
 * <p>Las máquinas se apuntan al cargarse su BlockEntity, el servidor compone una lista de
 * entradas livianas por jugador y el cliente la lee de {@link #cliente()}.
 */
public final class RegistroTelemetria {

    private RegistroTelemetria() {}

    /** Estados que puede mostrar el televisor. */
    public static final int EN_LINEA = 0, SOBRECARGA = 1, CALIENTE = 2, SIN_ESTRUCTURA = 3, ENERGIA_BAJA = 4;

    /** Máximo de entradas por paquete (guardarraíl de tamaño). */
    public static final int MAXIMO = 48;

    /** Una máquina en la red, como la ve el televisor. */
    public record Entrada(String bloque, String dimension, BlockPos pos,
                          int distancia, int energia, int estado, int chips) {

        /**
         * Field order in encode and decode must match exactly.
         */
        public static final StreamCodec<ByteBuf, Entrada> CODEC = StreamCodec.of(
                (buf, e) -> {
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.bloque);
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.dimension);
                    BlockPos.STREAM_CODEC.encode(buf, e.pos);
                    // Distance and energy use -1 as "unknown"; shifting by one keeps VAR_INT
                    // values non-negative on the wire, and decode subtracts the one again.
                    ByteBufCodecs.VAR_INT.encode(buf, e.distancia + 1);  // -1 → 0
                    ByteBufCodecs.VAR_INT.encode(buf, e.energia + 1);    // -1 (sin banco) → 0
                    ByteBufCodecs.VAR_INT.encode(buf, e.estado);
                    ByteBufCodecs.VAR_INT.encode(buf, e.chips);
                },
                buf -> new Entrada(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        BlockPos.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf) - 1,
                        ByteBufCodecs.VAR_INT.decode(buf) - 1,
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf)));
    }

    /** Máquinas mejorables apuntadas (servidor). */
    private static final Set<BlockEntity> MAQUINAS = Collections.newSetFromMap(new WeakHashMap<>());

    /** Snapshot recibido por el cliente. Inmutable y swap atómico. */
    private static volatile List<Entrada> cliente = List.of();

    public static void alCargar(BlockEntity be) {
        // Only server-side Mejorable block entities are tracked; client copies and entities
        // without a level are ignored.
        if (be.getLevel() != null && !be.getLevel().isClientSide
                && be instanceof Mejorable) MAQUINAS.add(be);
    }

    public static void alQuitar(BlockEntity be) {
        if (be.getLevel() != null && be.getLevel().isClientSide) return;
        MAQUINAS.remove(be);
    }

    /** Snapshot para un jugador: máquinas con telemetría, más cercanas primero (tope {@link #MAXIMO}). */
    public static List<Entrada> para(Player jugador) {
        List<Entrada> lista = new ArrayList<>();
        // Iterates a copy so loading or unloading during the loop cannot throw
        // ConcurrentModificationException.
        for (BlockEntity be : new ArrayList<>(MAQUINAS)) {
            if (be.isRemoved() || be.getLevel() == null) continue;
            if (!(be instanceof Mejorable m) || !m.efectos().telemetria()) continue;
            // Una multibloque solo expone su estado a quien tiene permiso para ver su monitor.
            if (be instanceof ControladorBE c
                    && !SeguridadRed.tienePermiso(jugador, c, PermisoSeguridad.VER_MONITOR))
                continue;
            boolean mismaDimension = be.getLevel() == jugador.level();
            // Rounded Euclidean distance in blocks; -1 means the machine is in another dimension.
            int distancia = mismaDimension
                    ? (int) Math.round(Math.sqrt(jugador.distanceToSqr(be.getBlockPos().getCenter())))
                    : -1;
            int energia = porcentajeEnergia(be);
            lista.add(new Entrada(
                    be.getBlockState().getBlock().getDescriptionId(),
                    be.getLevel().dimension().location().toString(),
                    be.getBlockPos().immutable(),
                    distancia,
                    energia,
                    estado(be, m, energia),
                    m.mejoras().chips().size()));
        }
        // Más cercanas primero; las de otra dimensión al final.
        lista.sort(Comparator
                .comparingInt((Entrada e) -> e.distancia() < 0 ? Integer.MAX_VALUE : e.distancia())
                .thenComparing(Entrada::dimension));
        // Copies the sublist so the result does not keep the full list alive or share its backing
        // array.
        return lista.size() > MAXIMO ? new ArrayList<>(lista.subList(0, MAXIMO)) : lista;
    }

    /** % de energía interna (multibloque o fluido), o -1 si no tiene banco. */
    private static int porcentajeEnergia(BlockEntity be) {
        IEnergyStorage e = be instanceof ControladorBE c ? c.energia()
                : be instanceof MaquinaFluidosBE f ? f.energia() : null;
        // A zero or negative capacity counts as no storage, which also avoids dividing by zero;
        // e.g. 450 of 1000 stored gives 45.
        return e == null || e.getMaxEnergyStored() <= 0 ? -1
                : (int) Math.round(100.0 * e.getEnergyStored() / e.getMaxEnergyStored());
    }

    private static int estado(BlockEntity be, Mejorable m, int porcentajeEnergia) {
        // Order sets priority: unformed structure beats overheating, which beats heating, which
        // beats low energy.
        if (be instanceof ControladorBE c && !c.isFormado()) return SIN_ESTRUCTURA;
        if (m.mejoras().sobrecalentada()) return SOBRECARGA;
        if (m.mejoras().seCalienta()) return CALIENTE;
        // Sin banco (-1) no hay aviso de energía baja.
        if (porcentajeEnergia >= 0 && porcentajeEnergia < 10) return ENERGIA_BAJA;
        return EN_LINEA;
    }

    /* ----------------------------------------------------------- cliente */

    public static void recibir(List<Entrada> lista) {
        // Takes an unmodifiable copy so later changes to the caller's list do not show up in the
        // snapshot.
        cliente = List.copyOf(lista);
    }

    public static List<Entrada> cliente() {
        return cliente;
    }

    /* ---------------------------------------------------------- consultas */

    public static List<BlockEntity> maquinas() {
        return new ArrayList<>(MAQUINAS);
    }

    public static int apuntadas() {
        return MAQUINAS.size();
    }

    public static boolean apuntada(@Nullable BlockEntity be) {
        return be != null && MAQUINAS.contains(be);
    }
}

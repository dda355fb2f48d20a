package com.velnevex.celestech.visor;

import com.velnevex.celestech.multibloque.ControladorBE;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Aviso de trabajo terminado y de máquina llena al dueño, por el visor.
 *
 * <p>Hermana de {@link AlertasMaquinas}: recorre las mismas máquinas apuntadas.</p>
 */
@EventBusSubscriber(modid = "celestech")
public final class VigilanciaMaquinas {

    /** Tics de trabajo seguido para contar como trabajo largo. */
    public static final int TRABAJO_LARGO = 600;
    /** Tics parada antes de darla por terminada. */
    public static final int LIBRE_SEGUIDO = 60;

    /** Cada cuánto mira, igual que lo de energía. */
    public static final int CADA = 20;
    /** Tics con sitio antes de poder volver a avisar de llena. */
    public static final int CALMA = 60;

    public static final int LLENA = 1, TERMINADO = 2;

    /** Estado de seguimiento de una máquina. */
    public static final class Seguimiento {
        /**
         * trabajaDesde marks the start of the current job; -1 means no job is being tracked.
         */
        long trabajaDesde = -1;
        long libreDesde = -1;
        long sitioDesde = -1;
        boolean llenoAvisado;

        /** Devuelve los bits de lo que hay que avisar ahora. */
        public int paso(long ahora, boolean trabajando, boolean llena) {
            int r = 0;
            if (llena) {
                sitioDesde = -1;
                if (!llenoAvisado) { llenoAvisado = true; r |= LLENA; }
            } else if (llenoAvisado) {
                if (sitioDesde < 0) sitioDesde = ahora;
                // The same 60-tick calm as in AlertasMaquinas, but with its own latch, so the two
                // classes give full-output warnings independently.
                if (ahora - sitioDesde >= CALMA) { llenoAvisado = false; sitioDesde = -1; }
            }
            if (trabajando) {
                if (trabajaDesde < 0) trabajaDesde = ahora;
                libreDesde = -1;
            } else if (trabajaDesde >= 0) {
                if (libreDesde < 0) libreDesde = ahora;
                if (ahora - libreDesde >= LIBRE_SEGUIDO) {
                    // Job length is measured up to when it stopped, not to now: working from 0 and
                    // stopping at 600 counts as long, even though it is only reported at 660.
                    if (libreDesde - trabajaDesde >= TRABAJO_LARGO) r |= TERMINADO;
                    // A pause shorter than LIBRE_SEGUIDO resets libreDesde, so brief stops stay
                    // part of the same job.
                    trabajaDesde = -1; libreDesde = -1;
                }
            }
            return r;
        }
    }

    private static final java.util.Map<BlockEntity, Seguimiento> ESTADOS =
            new com.velnevex.celestech.maquina.MapaDeMaquinas<>();

    private VigilanciaMaquinas() {}

    @SubscribeEvent
    static void tick(ServerTickEvent.Post e) {
        var servidor = e.getServer();
        if (servidor.getTickCount() % CADA != 0) return;
        // Entries that are not ConAvisos or not controllers are filtered out in revisar.
        for (BlockEntity be : AlertasMaquinas.maquinas()) revisar(servidor, be);
    }

    /** Revisa una máquina y avisa a su dueño si toca. */
    public static void revisar(net.minecraft.server.MinecraftServer servidor, BlockEntity be) {
        if (be.isRemoved() || be.getLevel() == null) return;
        if (!(be instanceof ConAvisos a) || !(be instanceof ControladorBE c)) return;
        // Uses world game time, unlike AlertasMaquinas, so each dimension has its own clock.
        long ahora = be.getLevel().getGameTime();
        // The state advances even if the owner is offline; a missed warning is not repeated later.
        int r = ESTADOS.computeIfAbsent(be, k -> new Seguimiento())
                .paso(ahora, a.trabajando(), a.salidaLlena());
        java.util.UUID dueno = c.propietario();
        String nombre = be.getBlockState().getBlock().getDescriptionId();
        if ((r & LLENA) != 0) avisar(servidor, dueno, "maquina_llena", nombre);
        // Trabajo terminado solo si la máquina tiene telemetría.
        if ((r & TERMINADO) != 0 && be instanceof com.velnevex.celestech.mejoras.Mejorable m
                && m.efectos().telemetria())
            avisar(servidor, dueno, "trabajo_terminado", nombre);
    }

    /** Al dueño, si está conectado. */
    private static void avisar(net.minecraft.server.MinecraftServer servidor,
                               java.util.UUID dueno, String tipo, String nombre) {
        // Machines with no owner never notify.
        if (dueno == null) return;
        net.minecraft.server.level.ServerPlayer jugador =
                servidor.getPlayerList().getPlayer(dueno);
        // Sin tiempo límite.
        if (jugador != null) Notificaciones.enviar(jugador, tipo, 0, nombre);
    }
}

package com.velnevex.celestech.visor;

import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.energia.EnergiaEnUnSentido;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Vigilancia de las máquinas cuando no las estás mirando: si se queda sin
 * energía avisa la primera vez y lo recuerda unas pocas veces más mientras
 * siga así; si la salida se llena, avisa una vez.
 *
 * <p>La vigilancia no entra en cada BE: recorre las máquinas apuntadas por su
 * cuenta. Cada una se apunta al cargarse y se borra al quitarse, y cada
 * máquina decide cuándo está parada y cuándo tiene la salida atascada.</p>
 */
@EventBusSubscriber(modid = "celestech")
public final class AlertasMaquinas {

    /** Bits del resultado de {@link Alerta#paso}. */
    public static final int SIN_ENERGIA = 1, LLENA = 2;

    /** Cada cuántos tics mira el estado. */
    public static final int CADA = 20;

    /** Tics entre recordatorios mientras siga sin energía, hasta {@link #MAX_AVISOS} avisos. */
    public static final int RECORDATORIO = 400;
    public static final int MAX_AVISOS = 3;

    /** Tics seguidos sin el problema antes de poder volver a avisar. */
    public static final int CALMA = 60;

    /** Tics desde el último fallo del almacén en que aún cuenta como falta de energía. */
    public static final int FALLO_RECIENTE = 30;

    /** Qué ha cambiado desde la última vez mirada. */
    public static final class Alerta {
        /**
         * sinEnergia and llenoAvisado latch until the condition has been absent for CALMA ticks,
         * so a machine that flickers on and off warns only once.
         */
        private boolean sinEnergia, llenoAvisado, vista;
        private long ultimoAviso;
        /**
         * -1 means "no clean stretch started yet"; any value of 0 or more is the tick the problem
         * was last seen gone.
         */
        private long libreDesde = -1, sitioDesde = -1;
        private int avisos;

        /** Devuelve los bits de lo que hay que avisar ahora. */
        public int paso(long ahora, boolean faltaEnergia, boolean llena) {
            int r = 0;
            if (faltaEnergia) {
                libreDesde = -1;
                // The first warning counts as one of MAX_AVISOS; with RECORDATORIO 400 that gives
                // warnings at t, t+400 and t+800, then silence.
                if (!sinEnergia) { sinEnergia = true; avisos = 1; ultimoAviso = ahora; r |= SIN_ENERGIA; }
                else if (avisos < MAX_AVISOS && ahora - ultimoAviso >= RECORDATORIO)
                { avisos++; ultimoAviso = ahora; r |= SIN_ENERGIA; }
            } else if (sinEnergia) {
                // Checked every CADA ticks, so CALMA 60 means three clean checks in a row before
                // the latch resets.
                if (libreDesde < 0) libreDesde = ahora;
                if (ahora - libreDesde >= CALMA) { sinEnergia = false; libreDesde = -1; avisos = 0; }
            }
            // Primera vez: marca el estado sin avisar. Así no suenan todas a la vez en el arranque.
            if (!vista) { vista = true; llenoAvisado = llena; }
            else if (llena) { sitioDesde = -1; if (!llenoAvisado) { llenoAvisado = true; r |= LLENA; } }
            else if (llenoAvisado) {
                // A single full reading clears sitioDesde, so the 60 calm ticks must be
                // uninterrupted.
                if (sitioDesde < 0) sitioDesde = ahora;
                if (ahora - sitioDesde >= CALMA) { llenoAvisado = false; sitioDesde = -1; }
            }
            // Both bits can be set in one call when energy runs out and the output fills at the
            // same check.
            return r;
        }
    }

    /** Las máquinas apuntadas. Débil para que las que ya no se usan se suelten solas. */
    private static final Set<ControladorBE> MAQUINAS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Estado de alerta de cada máquina. */
    private static final Map<ControladorBE, Alerta> ESTADOS = new MapaDeMaquinas<>();

    private AlertasMaquinas() {}

    public static void alCargar(ControladorBE be) {
        // Client-side copies are never registered; only the server world drives the alerts.
        if (be.getLevel() != null && !be.getLevel().isClientSide) MAQUINAS.add(be);
    }

    public static void alQuitar(ControladorBE be) {
        // A null level falls through and is removed anyway, so a block entity unloaded before it
        // had a level still leaves both maps.
        if (be.getLevel() != null && be.getLevel().isClientSide) return;
        MAQUINAS.remove(be);
        ESTADOS.remove(be);
    }

    /** Copia para recorrer sin tocar el conjunto. */
    public static List<ControladorBE> maquinas() { return new ArrayList<>(MAQUINAS); }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post e) {
        // The server tick count is used as the clock both here and for the stores' ultimoFallo, so
        // the two can be subtracted directly.
        long t = e.getServer().getTickCount();
        // Reloj del servidor para los almacenes de energía.
        AlmacenEnergia.reloj = t;
        // The clock is updated every tick before this early return, so stores see the current tick
        // even between checks.
        if (t % CADA != 0) return;
        // Iterating a copy lets alQuitar or the weak set change MAQUINAS during the loop without a
        // ConcurrentModificationException.
        for (ControladorBE c : maquinas()) revisar(c, t);
    }

    /** Revisa una máquina, suena si toca y dice qué ha pasado por el log. */
    public static int revisar(ControladorBE c, long ahora) {
        // Machines still being built are skipped and get no Alerta, so their first check after
        // completion is the one that records the output state without warning.
        if (c.isRemoved() || c.getLevel() == null || c.getLevel().isClientSide
                || c.enConstruccion()) return 0;
        int r = ESTADOS.computeIfAbsent(c, k -> new Alerta())
                .paso(ahora, faltaEnergia(c, ahora), estaLlena(c));
        // When both bits are set the log only says "sin energia"; the full-output case is still
        // announced by its sound below.
        if (r != 0) com.velnevex.celestech.CelesTech.LOGGER.debug(
                "ALERTA_MAQUINA {} en {}: {}", (r & SIN_ENERGIA) != 0
                    ? "sin energia" : "llena", c.getBlockPos(), c.getBlockState().getBlock().getDescriptionId());
        // A scale of 0 mutes the sound only; the state still advances and the log still records
        // the alert.
        float escala = escalaVolumen(c);
        if ((r & SIN_ENERGIA) != 0 && escala > 0)
            c.getLevel().playSound(null, c.getBlockPos(), ModSonidos.ALERTA_SIN_ENERGIA.get(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.45f * escala, 1.0f);
        if ((r & LLENA) != 0 && escala > 0)
            c.getLevel().playSound(null, c.getBlockPos(), ModSonidos.ALERTA_LLENA.get(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f * escala, 1.0f);
        return r;
    }

    /** Cuánto se oye una alerta, según el estado de la máquina. 1 por defecto. */
    public static float escalaVolumen(ControladorBE be) {
        if (be instanceof BombaAguaBE b) return b.estadoOs().escalaVolumen();
        if (be instanceof ProcesadoBE p) return p.estadoOs().escalaVolumen();
        if (be instanceof MaquinaFluidosBE f) return f.estadoOs().escalaVolumen();
        if (be instanceof AntenaRastreoBE a) return a.estadoOs().escalaVolumen();
        if (be instanceof GeneradorTermoBE g) return g.estadoOs().escalaVolumen();
        return 1;
    }

    /** Sin energía según la propia máquina o por un fallo reciente de su almacén. */
    static boolean faltaEnergia(ControladorBE c, long ahora) {
        // The checks run from most to least specific: the machine's own report, then fluid state
        // 2, then a recent store failure.
        if (c instanceof ConAvisos a && a.sinEnergia()) return true;
        if (c instanceof MaquinaFluidosBE f && f.estado() == 2) return true;
        AlmacenEnergia almacen = almacen(c.energia());
        // With FALLO_RECIENTE 30 and checks every 20 ticks, a single failure at tick 100 is still
        // seen at 120 but no longer at 140.
        return almacen != null && ahora - almacen.ultimoFallo <= FALLO_RECIENTE;
    }

    /** Desenvuelve hasta cuatro capas de {@link EnergiaEnUnSentido} buscando el almacén. */
    @Nullable
    static AlmacenEnergia almacen(@Nullable IEnergyStorage e) {
        // The depth limit of four also stops a loop of wrappers that point back at each other.
        for (int i = 0; i < 4 && e != null; i++) {
            if (e instanceof AlmacenEnergia a) return a;
            // Any other storage type ends the search; only direction wrappers are unwrapped.
            if (!(e instanceof EnergiaEnUnSentido u)) return null;
            e = u.almacen();
        }
        return null;
    }

    static boolean estaLlena(ControladorBE c) {
        if (c instanceof ConAvisos a && a.salidaLlena()) return true;
        // For fluid machines, state 3 counts as full output, while state 2 is handled as missing
        // energy.
        return c instanceof MaquinaFluidosBE f && f.estado() == 3;
    }
}

package com.velnevex.celestech.cliente.mesa;

import com.velnevex.celestech.implantes.mesa.CinematicaMesa;
import com.velnevex.celestech.implantes.mesa.CoreografiaMesa;
import com.velnevex.celestech.implantes.mesa.EstadoMesa;
import com.velnevex.celestech.implantes.mesa.FisicaBrazos;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Estado VISUAL de la Mesa en el cliente: la pose actual de los brazos, el láser, el agarre, las compuertas y la
 * placa. La meta la da {@link CoreografiaMesa}; aquí se suaviza y se hace avanzar la física de los brazos.
 */
public final class VisualMesa {

    /** Visuales por mesa. */
    private static final Map<MesaImplantesBE, VisualMesa> TODAS = new MapaDeMaquinas<>();

    /** Física de los dos brazos. */
    public final FisicaBrazos fisica = new FisicaBrazos();

    /** Extensión del láser 0..1, suavizada hacia el objetivo. */
    public double laser;
    /** Agarre de la pinza 0..1, suavizado hacia el objetivo. */
    public double agarre;
    /** Apertura de las compuertas 0..1. */
    public double compIn;
    public double compOut;

    /** Último objetivo de la coreografía. */
    public CoreografiaMesa.Objetivo objetivo;
    /** {x, y, z} de la placa del implante. */
    public double[] placa() {
        return placa;
    }

    /**
     * Each visual gets its own copy, because placa is written every frame.
     */
    private double[] placa = PLATO.clone();

    /** Reposo de la placa. */
    private static final double[] PLATO = {0.0, 19.7, 0.0};

    /** Tiempo del último fotograma procesado (NaN hasta el primero). */
    private float ultimoT = Float.NaN;

    private VisualMesa() {
    }

    /** La placa se ve si el objetivo lo pide y está por encima de 18,55. */
    public boolean placaVisible() {
        return objetivo != null && objetivo.placaVisible() && placa[1] > 18.55;
    }

    public static VisualMesa de(MesaImplantesBE mesa) {
        return TODAS.computeIfAbsent(mesa, k -> new VisualMesa());
    }

    /**
     * Avanza el visual hacia lo que pauta la coreografía. Si el tiempo no avanzó (mismo fotograma) no hace nada,
     * salvo que el reloj haya dado la vuelta.
     */
    public void actualizar(MesaImplantesBE mesa, float partialTick, float t) {
        // Several renders in the same frame share one t; this lets the state advance only once. A
        // clock wraparound is still allowed through.
        if (!Float.isNaN(ultimoT) && t <= ultimoT && !RelojAnimacion.dioLaVuelta(ultimoT, t)) {
            return;
        }
        // The first frame gives dt 0. Capping at 0.05 s keeps a long pause from making the arms
        // and smoothed values jump.
        double dt = Float.isNaN(ultimoT) ? 0 : Mth.clamp(t - ultimoT, 0f, 0.05f);
        ultimoT = t;

        EstadoMesa e = mesa.estado();
        double p = mesa.fabricando() && e == EstadoMesa.FUNCIONANDO ? mesa.progresoVivo(partialTick) : 0.0;
        CoreografiaMesa.Objetivo o = CoreografiaMesa.objetivo(e, mesa.segundosEnEstado(t), p, t);
        this.objetivo = o;

        // Exponential approach: with dt 0.05 the laser covers 70% of its distance to the target.
        laser += (o.laser() - laser) * Math.min(1.0, dt * 14.0);
        agarre += (o.agarre() - agarre) * Math.min(1.0, dt * 16.0);
        compIn += (o.compIn() - compIn) * Math.min(1.0, dt * 18.0);
        compOut += (o.compOut() - compOut) * Math.min(1.0, dt * 18.0);

        // La primera vez se colocan los brazos directamente; después avanzan hacia el objetivo.
        if (!fisica.colocada()) {
            // Without this, the arms would sweep in from the physics' default pose on the first
            // frame.
            fisica.fijar(o);
        } else {
            fisica.avanzar(dt, o);
        }

        // Placa: mezcla entre su posición de reposo y la punta del brazo derecho según el agarre.
        double[] r = o.placa();
        // Point 4 in the list is taken as the tip of the right arm.
        double[] tip = CinematicaMesa.puntos(-1, fisica.der())[4];
        double w = agarre;
        placa[0] = r[0] + (tip[0] - r[0]) * w;
        // The 0.25 on Y places the placa slightly below the tip while it is being held.
        placa[1] = r[1] + (tip[1] - 0.25 - r[1]) * w;
        placa[2] = r[2] + (tip[2] - r[2]) * w;
    }

}

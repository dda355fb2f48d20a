package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.fabricador.PasoFabricador;
import com.velnevex.celestech.fabricador.celula.BrazoCelula;
import com.velnevex.celestech.fabricador.celula.FormasCelula;
import com.velnevex.celestech.fabricador.celula.GuionCelula;
import com.velnevex.celestech.fabricador.celula.ItemsCelula;
import com.velnevex.celestech.fabricador.celula.Objetivo;
import com.velnevex.celestech.fabricador.celula.PasoCelula;
import com.velnevex.celestech.fabricador.celula.Servo;
import com.velnevex.celestech.fabricador.celula.SimulacionCelula;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Estado visual de cada célula fabricadora: simulación de los brazos y
 * animaciones derivadas del paso en curso.
 */
public final class VisualCelula {
    private static final Map<FabricadorBE, VisualCelula> TODAS = new MapaDeMaquinas<>();

    public final SimulacionCelula sim = new SimulacionCelula();
    public Objetivo objetivo = new Objetivo();
    public FormasCelula.Estado estado = new FormasCelula.Estado();
    public GuionCelula.Contexto contexto;
    public double pinza, herramienta, campo, laser;

    /** Servo de la torreta de herramienta. */
    private final Servo torreta = new Servo(15, 4.5, 0.0);

    /** Actividad de cada eje de los brazos (carro, a1, a2, a3),
     * rango 0..1: qué parte del robot viene moviéndose más. */
    public final double[][] actividad = new double[2][4];
    private final double[][] anterior = new double[2][4];
    private boolean hayAnterior;

    /** Cierre de la pinza. */
    public double pinzaCerrada = 8.0;

    /** Forma de cada objeto (plano o cubo). */
    public final ItemsCelula.Forma[] formas = new ItemsCelula.Forma[6];

    /** Objetos de la maqueta; null donde no hay. */
    public final ItemsCelula.Item[] items = new ItemsCelula.Item[6];

    /** Fin del rayo láser (mundo) y objeto que toca, o -1. */
    public double[] laserFin;
    public int laserToca = -1;
    /** Intensidad con la que se pinta el disparo: limitada al soldar
     * sin acertar a ningún objeto. */
    public double laserVisible;
    /** Cordón de soldadura por objeto: puntos en el plano del objeto. */
    public final List<List<double[]>> cordones = new ArrayList<>();

    /** Apertura de los cajones 0..2. */
    public final double[] cajon = new double[3];

    /** Grados acumulados de giro del halo. */
    public double giroHalo;

    /** Intensidad 0..1 de la fusión al entregar. */
    public double fusion;

    /** Impulso de golpe 0..1 (ensamblado y unión). */
    public double golpe;

    /** Muelle del retroceso del brazo en el ensamblado. */
    public double retroceso;

    /** Animación 0..1 de la unión de cada objeto. */
    public final double[] union = new double[6];

    /** Segundos de reloj de juego, para animaciones continuas
     * independientes del paso. */
    public float t;

    private float ultimo = Float.NaN;
    private int pasoAnterior = -2;
    private boolean colocada;
    private boolean aparcando;

    private VisualCelula() {
        for (int j = 0; j < 6; j++) {
            formas[j] = ItemsCelula.Forma.PLANO;
            cordones.add(new ArrayList<>());
        }
    }

    public static ItemsCelula.Forma forma(ItemStack st) {
        if (st.isEmpty()) return ItemsCelula.Forma.PLANO;
        Minecraft mc = Minecraft.getInstance();
        return mc.getItemRenderer().getModel(st, mc.level, null, 0).isGui3d()
                ? ItemsCelula.Forma.CUBO : ItemsCelula.Forma.PLANO;
    }

    public static ItemStack enBandeja(FabricadorBE b, int c) {
        int visto = 0;
        for (int s = 0; s < 9; s++) {
            ItemStack st = b.inventario().getStackInSlot(s);
            // c counts only non-empty slots among the first 9, so gaps in the tray are skipped;
            // when fewer than c + 1 stacks exist, an empty stack is returned.
            if (!st.isEmpty() && visto++ == c) return st;
        }
        return ItemStack.EMPTY;
    }

    public static VisualCelula de(FabricadorBE b) {
        return TODAS.computeIfAbsent(b, k -> new VisualCelula());
    }

    public static PasoCelula paso(PasoFabricador p) {
        // This relies on PasoCelula declaring its constants in the same order as PasoFabricador.
        return PasoCelula.values()[p.ordinal()];
    }

    public void actualizar(FabricadorBE b, float partialTick, float tJuego) {
        // Skips the update when the game clock has not moved forward, so several render calls in
        // one tick do not advance the simulation twice; a backwards jump still updates when
        // RelojAnimacion reports the clock wrapped around.
        if (!Float.isNaN(ultimo) && tJuego <= ultimo
                && !RelojAnimacion.dioLaVuelta(ultimo, tJuego)) {
            return; // el reloj no avanzó: nada que actualizar
        }
        // The first call after creation has no previous clock value, so it uses dt 0; later steps
        // are capped at 0.05 s, so a long frame gap moves the simulation at most one small step
        // instead of jumping the arms.
        double dt = Float.isNaN(ultimo) ? 0.0 : Mth.clamp(tJuego - ultimo, 0, 0.05f);
        ultimo = tJuego;
        t = tJuego;

        FabricadorBE.Instante in = b.instante(partialTick);
        if (in.pausado()) dt = 0.0; // pausado: nada avanza
        List<PasoFabricador> sec = b.secuencia();
        java.util.List<ItemStack> dentro = b.dentro();

        // formas: de los objetos dentro mientras trabaja; si no, de la bandeja
        boolean trabaja = in.paso() >= 0 && in.paso() < sec.size();
        for (int j = 0; j < 6; j++) {
            formas[j] = forma(trabaja
                    ? (j < dentro.size() ? dentro.get(j) : ItemStack.EMPTY)
                    : enBandeja(b, j));
        }

        if (in.paso() >= 0 && in.paso() < sec.size()) {
            contexto = contexto(b, in, sec);
            objetivo = GuionCelula.objetivo(contexto);
            // Used only for the first frame seen mid-sequence: the arms are placed straight on the
            // target and the join animations copied, so a cell that loads while working shows no
            // sweep from rest.
            if (!colocada) {
                sim.fijar(objetivo); // primera vez a mitad de secuencia: sin salto
                sim.comenzarPaso();
                System.arraycopy(objetivo.union, 0, union, 0, union.length);
                colocada = true;
            } else if (in.paso() != pasoAnterior) {
                sim.comenzarPaso();
            }
            pasoAnterior = in.paso();
            aparcando = false;
            sim.avanzar(dt, objetivo);
        } else {
            contexto = null;
            if (!colocada) { sim.fijarReposo(); colocada = true; } // ya aparcado al cargar
            // The parking motion starts only once per idle period; aparcando is cleared as soon as
            // a step runs again.
            if (!aparcando) { sim.iniciarReposo(); aparcando = true; }
            pasoAnterior = -1;
            objetivo = new Objetivo();
            sim.avanzarReposo(dt); // hacia el reposo
        }
        estado = sim.estado();

        // actividad = rapidez de las articulaciones del frame (según la
        // velocidad SIMULADA, así la pausa la frena sola)
        for (int i = 0; i < 2; i++) {
            double[] ahora = {estado.brazo[i].carro(),
                    estado.brazo[i].a1(), estado.brazo[i].a2(), estado.brazo[i].a3()};
            double[] escala = {45, 70, 90, 120};
            for (int j = 0; j < 4; j++) {
                // Speed is normalised per axis by escala (carriage 45, a1 70, a2 90, a3 120 per
                // second) and capped at 1. For example, a2 turning 45 over dt 0.05 gives 900,
                // 900/90 = 10, clamped to 1. With no previous pose or a tiny dt the speed is 0,
                // which avoids dividing by near zero.
                double veloz = hayAnterior && dt > 1e-4
                        ? Math.min(1, Math.abs(ahora[j] - anterior[i][j]) / dt / escala[j])
                        : 0;
                // sube rápido al mover, cae despacio (las articulaciones
                // quietas siguen calientes un instante)
                actividad[i][j] += (veloz - actividad[i][j])
                        * (1 - Math.exp(-dt * (veloz > actividad[i][j] ? 14 : 2.2)));
                // The pose is stored even when dt is 0, so the next frame measures only the
                // movement since this one.
                anterior[i][j] = ahora[j];
            }
        }
        hayAnterior = true;

        // Exponential approach toward the target at rate 12 per second, independent of frame rate.
        // With dt 0, k is 0 and the value holds still, which is how a pause freezes it.
        double k = 1 - Math.exp(-dt * 12);
        pinza = objetivo.pinza;
        // cierre de la pinza: contrapunta (negativo) al soldar y ensamblar;
        // al coger un cubo, -3
        boolean contrapunta = contexto != null && (contexto.paso() == PasoCelula.SOLDAR
                || contexto.paso() == PasoCelula.ENSAMBLAR);
        pinzaCerrada = contrapunta ? -5
                : (contexto != null && contexto.paso() == PasoCelula.COGER
                        && formas[contexto.k() % 6] == ItemsCelula.Forma.CUBO) ? -3 : 8;
        torreta.avanzar(dt, objetivo.herramienta);
        herramienta = torreta.x;
        for (int i = 0; i < 3; i++) cajon[i] += (objetivo.cajon[i] - cajon[i]) * k;

        campo += (objetivo.campo - campo) * (1 - Math.exp(-dt * 5));
        laser += (objetivo.laser - laser) * (1 - Math.exp(-dt * 20));
        // el halo gira más rápido cuanto más sale de su posición
        double fuera = Mth.clamp((estado.halo - 14.2) / 6, 0, 1);
        // The angle is kept in 0..360. It only turns once the halo is more than 14.2 out, reaching
        // full speed of 540 degrees per second at 20.2.
        giroHalo = (giroHalo + dt * 540 * fuera) % 360;

        // impulso del ensamblado: dos picos (u≈0.88 y u≈1.32)
        double g = 0;
        if (contexto != null && contexto.paso() == PasoCelula.ENSAMBLAR) {
            double u = contexto.t();
            double a = (u - 0.88) / 0.07;
            double c2 = (u - 1.32) / 0.07;
            // Two Gaussian pulses of width 0.07 centred at u = 0.88 and u = 1.32; each peaks at 1.
            g = Math.max(Math.exp(-a * a), Math.exp(-c2 * c2));
        }
        // muelle al unir y al coger desde el segundo objeto: pico en t≈1.5,
        // menor que el del ensamblado
        double gu = 0;
        if (contexto != null && (contexto.paso() == PasoCelula.UNIR
                || (contexto.paso() == PasoCelula.COGER && contexto.k() >= 1))) {
            double a = (contexto.t() - 1.5) / 0.08;
            gu = 0.7 * Math.exp(-a * a);
        }
        // retroceso follows only the assembly pulse, before g is raised by the joining spring, so
        // the arm does not recoil when joining.
        retroceso += (g - retroceso) * (1 - Math.exp(-dt * 40));
        g = Math.max(g, gu);
        golpe += (g - golpe) * (1 - Math.exp(-dt * 40));
        // onda de fusión al entregar
        double f = 0;
        if (contexto != null && contexto.paso() == PasoCelula.ENTREGAR) {
            double u = contexto.t();
            // Piecewise ramp: 0 before 0.6, rising to 0.3 at 1.35, to 1 at 1.6, then falling back
            // to 0 at 2.05.
            f = u < 0.6 ? 0 : u < 1.35 ? 0.3 * (u - 0.6) / 0.75
                    : u < 1.6 ? 0.3 + 0.7 * (u - 1.35) / 0.25
                    : Math.max(0, 1 - (u - 1.6) / 0.45);
        }
        fusion += (f - fusion) * (1 - Math.exp(-dt * 14));

        // uniones de los objetos
        ItemsCelula.uniones(objetivo, estado, herramienta, union, formas, dt);

        // objetos dentro, solo mientras hay paso en curso
        int n = Math.min(contexto == null ? 0 : dentro.size(), 6);
        for (int j = 0; j < 6; j++) {
            items[j] = j < n
                    ? ItemsCelula.ingrediente(contexto, estado, union, j, formas[j])
                    : null;
        }

        // cordón de soldadura: se borra al arrancar la pasada, y el láser
        // va escribiéndolo sobre el plano del objeto mientras dispara
        if (contexto == null || contexto.paso() == PasoCelula.PREPARAR
                || contexto.paso() == PasoCelula.COGER && contexto.k() == 0
                        && contexto.t() < 0.5) {
            for (List<double[]> cordon : cordones) cordon.clear();
        }

        // láser: rayo desde la punta del brazo 1 hasta el objeto que toque;
        // el cordón solo crece al acertar con el láser encendido
        laserFin = null;
        laserToca = -1;
        laserVisible = laser;
        if (laser > 0.02) {
            double[][] p = BrazoCelula.puntos(1, estado.brazo[1]);
            double[] dir = ItemsCelula.norm(ItemsCelula.resta(p[3], p[2]));
            int[] quien = new int[1];
            // quien is a one-element output array that returns the index of the item hit, or a
            // negative value on a miss.
            double d = ItemsCelula.rayo(p[3], dir, items, formas, estado.elev, 6, quien);
            laserFin = ItemsCelula.suma(p[3], ItemsCelula.mul(dir, d));
            laserToca = quien[0];
            // al soldar sin acertar, el rayo se pinta tenue
            if (contexto != null && contexto.paso() == PasoCelula.SOLDAR && quien[0] < 0) {
                laserVisible = Math.min(laser, 0.15);
            }
            // The seam grows only when the beam is strong, actually hits something and time moved
            // on, so a paused cell adds no points.
            if (laser > 0.5 && quien[0] >= 0 && dt > 0) {
                ItemsCelula.Item it = items[quien[0]];
                double[] q = ItemsCelula.resta(laserFin, it.centro());
                List<double[]> cordon = cordones.get(quien[0]);
                double[] pt = {ItemsCelula.dot(q, it.derecha()), ItemsCelula.dot(q, it.arriba()), tJuego};
                double[] ult = cordon.isEmpty() ? null : cordon.get(cordon.size() - 1);
                // A new point is added only when it lies more than 0.08 from the last one in the
                // object's plane. The third entry records the game time it was written.
                if (ult == null || Math.hypot(ult[0] - pt[0], ult[1] - pt[1]) > 0.08) cordon.add(pt);
                // Each seam keeps at most 240 points; the oldest is dropped first.
                if (cordon.size() > 240) cordon.remove(0);
            }
        }

    }

    /**
     * Si el objeto k sigue en el cartucho: sin paso, al preparar, o al
     * coger mientras aún no se ha sacado.
     */
    public static boolean sigueEnCartucho(GuionCelula.Contexto c, int k) {
        if (c == null || c.paso() == PasoCelula.PREPARAR) return true;
        if (c.paso() != PasoCelula.COGER) return false;
        // Objects after the current pick are still in the cartridge. The current one stays there
        // until its step time reaches 1.
        return k > c.k() || (k == c.k() && c.t() < 1);
    }

    private static GuionCelula.Contexto contexto(FabricadorBE b, FabricadorBE.Instante in,
                                                 List<PasoFabricador> sec) {
        int i = in.paso();
        // pasos coger ya hechos (k) y totales (n) en la secuencia
        int k = 0, n = 0;
        for (int j = 0; j < sec.size(); j++) {
            if (sec.get(j) == PasoFabricador.COGER) { if (j < i) k++; n++; }
        }
        PasoCelula p = paso(sec.get(i));
        // The previous step is read only when i > 0, and the next only when i + 1 is inside the
        // sequence; at either end entrar or salir is true.
        boolean entrar = i <= 0 || !paso(sec.get(i - 1)).garaje();
        boolean salir = i + 1 >= sec.size() || !paso(sec.get(i + 1)).garaje();
        java.util.List<ItemStack> dentro = b.dentro();
        // forma del objeto que se coge
        ItemsCelula.Forma f = p == PasoCelula.COGER && k < dentro.size()
                ? forma(dentro.get(k)) : ItemsCelula.Forma.PLANO;
        // forma del objeto que se une
        int une = p == PasoCelula.COGER ? k - 1 : n - 1;
        ItemsCelula.Forma fu = une >= 0 && une < dentro.size()
                ? forma(dentro.get(une)) : ItemsCelula.Forma.PLANO;
        // Step time is capped at the step's own length, so a late instant never pushes the script
        // past its end. floorMod keeps the count of finished pieces in 0..2 even if it is
        // negative.
        return new GuionCelula.Contexto(p, Math.min(in.segundos(), p.segundos()),
                k, n, entrar, salir, Math.floorMod(b.hechos(), 3), f, fu);
    }
}

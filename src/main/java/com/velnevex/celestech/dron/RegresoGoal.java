package com.velnevex.celestech.dron;

import com.velnevex.celestech.hangar.HangarBE;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * VUELO DE REGRESO AL HANGAR. Llega por encima, baja por el pozo, se alinea y aterriza.
 *
 * Solo pasa a ATERRIZANDO cuando está alineado y casi sobre la cubierta, con la escotilla
 * abierta; mientras tanto vuela. Si queda por debajo de la cubierta, se escabulle de lado.
 */
public class RegresoGoal extends Goal {

    public static final double ESPERA = 6;
    public static final double ALINEADO = 0.8;
    private static final double INICIO_ATERRIZAJE = 1.6;
    private static final double ZONA = 4.5;

    private final DronCombate dron;
    private Vec3 ultima = Vec3.ZERO;
    private int atasco;
    private int trepando;
    private int ticks;
    private int prohibidos;
    private static final int RUMBOS = 16;

    public RegresoGoal(DronCombate dron) {
        this.dron = dron;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return dron.regresando()
            && dron.iaActiva()
            && dron.estado() == EstadoDron.VUELO
            && dron.hangarBE() != null;
    }

    @Override public boolean canContinueToUse() { return canUse(); }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void start() {
        // Regresa limpio: sin objetivo ni rumbos de salida tachados.
        dron.setObjetivoCombate(null);
        ultima = dron.position();
        atasco = 0;
        trepando = 0;
        prohibidos = 0;
        // salida and rumboSalida are declared further down, but they are fields and are reset here
        // along with the banned headings.
        salida = null;
        rumboSalida = -1;
    }

    @Override
    public void tick() {
        HangarBE h = dron.hangarBE();
        if (h == null) return;
        ControlVuelo control = (ControlVuelo) dron.getMoveControl();
        // The deck sits 78 units above the hangar origin in its local frame; all alignment and
        // landing heights are measured from this point.
        Vec3 cubierta = h.enMundo(0, 78, 0);
        Vec3 pos = dron.position();
        double dx = pos.x - cubierta.x, dz = pos.z - cubierta.z;
        double horizontal = Math.hypot(dx, dz);
        double yEspera = cubierta.y + ESPERA;

        // Opening is requested every tick of the return, not only once near the deck.
        h.pedirApertura();

        // bajo means more than 1.5 below the waiting height, i.e. below cubierta.y + 4.5.
        boolean bajo = pos.y < yEspera - 1.5;
        // En el pozo no hay "a los lados" que recorrer: basta con tener la vertical encima.
        boolean enPozo = horizontal <= ALINEADO + 0.6 && pos.y >= cubierta.y - 0.5;

        if (bajo && !enPozo) {
            // When almost exactly above or below the deck (under 0.3 horizontally), the direction
            // is undefined, so +Z is used as the outward direction.
            double ux = horizontal > 0.3 ? dx / horizontal : 0;
            double uz = horizontal > 0.3 ? dz / horizontal : 1;
            boolean techo = !ControlVuelo.caminoLibre(dron, pos, pos.add(0, 2, 0));
            // Cerca y por debajo de la cubierta, o lejos pero con techo encima: se escabulle
            // de lado hacia el exterior.
            boolean atrapado = (horizontal < ZONA && pos.y < cubierta.y - 0.5) || (horizontal >= ZONA && techo);
            if (atrapado) {
                salirDeLado(control, cubierta, pos, ux, uz);
            } else if (horizontal < ZONA) {
                volarA(control, pos.x, yEspera, pos.z, 0.4); // sube en vertical a la altura de espera
            } else {
                // Lejos: va al borde de la zona, a la altura de espera.
                volarA(control, cubierta.x + ux * (ZONA + 1), yEspera, cubierta.z + uz * (ZONA + 1),
                       horizontal > 12 ? 0.9 : 0.5);
            }
            // The escape point is kept only while one of the trapped conditions still holds;
            // otherwise a later escape chooses a fresh one.
            if (!(horizontal < ZONA && pos.y < cubierta.y - 0.5)
                && !(horizontal >= ZONA && techo)) salida = null;
            return;
        }
        salida = null;

        // Above the waiting band, it first lines up with the deck within ALINEADO (0.8) at the
        // waiting height before descending.
        if (horizontal > ALINEADO) {
            volarA(control, cubierta.x, yEspera, cubierta.z, horizontal > 12 ? 0.9 : 0.5);
            return;
        }

        // Once aligned, escape state is cleared, so headings banned during an earlier escape do
        // not carry into the next one.
        prohibidos = 0;
        salida = null;
        rumboSalida = -1;

        if (h.efectiva() != HangarBE.Escotilla.ABIERTO) {
            atasco = 0;
            // With the hatch not yet open, it holds above the deck and never goes below yEspera -
            // 0.5, but also never climbs down from higher up.
            control.setWantedPosition(cubierta.x, Math.max(pos.y, yEspera - 0.5), cubierta.z, 0.3);
            return;
        }

        atasco = 0;
        double sobre = pos.y - cubierta.y;
        // The handover to ATERRIZANDO needs all of these at once: the hatch open, at most 1.6
        // above the deck, and within 0.5 horizontally, which is tighter than ALINEADO.
        if (sobre <= INICIO_ATERRIZAJE && horizontal < 0.5) {
            dron.ponerEstado(EstadoDron.ATERRIZANDO);
            return;
        }
        // It aims 0.4 above the deck so that descending gets it into the landing window.
        control.setWantedPosition(cubierta.x, cubierta.y + 0.4, cubierta.z, 0.45);
    }

    /**
     * Escabullida bajo la cubierta: barre {@value #RUMBOS} rumbos a varias alturas y, entre
     * los libres, elige el más cercano a la dirección radial. Si no hay ninguno, sale en
     * línea recta hacia fuera. Los rumbos en los que se atasca quedan tachados.
     */
    private static final double[] ALTURAS = {0, -0.5, -1, 0.5, 1};
    private Vec3 salida;         // el punto intermedio de esta escapada (o null si se acaba)
    private int rumboSalida = -1; // qué gajo eligió, para tacharlo si no logra avanzar

    private void salirDeLado(ControlVuelo control, Vec3 cubierta, Vec3 pos, double ux, double uz) {
        // Se reelige cuando se llega al punto, o cuando se atasca de verdad.
        if (salida != null && pos.distanceToSqr(salida) < 0.5) salida = null;
        if (salida == null) elegirSalida(cubierta, pos, ux, uz);

        // ticks is shared with volarA; checks happen every 20 ticks, and moving under 0.15 blocks
        // (0.0225 squared) counts as a stalled sample.
        if (++ticks % 20 == 0) {
            atasco = pos.distanceToSqr(ultima) < 0.0225 ? atasco + 1 : 0;
            ultima = pos;
        }
        if (atasco >= 3) {
            // The heading is banned as a bit in prohibidos, one bit per each of the 16 headings; a
            // straight-out fallback (-1) is never banned.
            if (rumboSalida >= 0) prohibidos |= 1 << rumboSalida;
            salida = null;
            rumboSalida = -1;
            atasco = 0;
            return;
        }
        // salida is never null here, since elegirSalida always assigns it.
        control.setWantedPosition(salida.x, salida.y, salida.z, 0.5);
    }

    private void elegirSalida(Vec3 cubierta, Vec3 pos, double ux, double uz) {
        double radial = Math.atan2(uz, ux);
        final double largo = 7;
        // Prueba primero a la misma altura, luego más abajo y después más arriba.
        for (double dy : ALTURAS) {
            int mejor = -1;
            double mejorDif = Math.PI * 2;
            for (int i = 0; i < RUMBOS; i++) {
                if ((prohibidos >> i & 1) != 0) continue;
                double ang = i * 2 * Math.PI / RUMBOS;
                // dif is the wrapped angular distance to the radial direction, from 0 to π; for
                // example, heading 350° against radial 10° gives 20°, not 340°.
                double dif = Math.abs(Math.atan2(Math.sin(ang - radial), Math.cos(ang - radial)));
                if (dif >= mejorDif) continue;
                Vec3 fin = new Vec3(pos.x + Math.cos(ang) * largo, pos.y + dy, pos.z + Math.sin(ang) * largo);
                // An endpoint still within ZONA + 0.5 = 5 of the deck centre does not count as
                // getting out.
                if (Math.hypot(fin.x - cubierta.x, fin.z - cubierta.z) < ZONA + 0.5) continue;
                if (!ControlVuelo.caminoLibre(dron, pos, fin)) continue;
                // The endpoint also needs 3 clear blocks above it, so it can climb to the waiting
                // height once outside.
                if (!ControlVuelo.caminoLibre(dron, fin, fin.add(0, ZONA - 1.5, 0))) continue;
                mejor = i;
                mejorDif = dif;
            }
            if (mejor >= 0) {
                double ang = mejor * 2 * Math.PI / RUMBOS;
                salida = new Vec3(pos.x + Math.cos(ang) * largo, pos.y + dy, pos.z + Math.sin(ang) * largo);
                rumboSalida = mejor;
                return;
            }
        }
        // If every height and heading fails, it heads 6 blocks out along the radial direction at
        // the current height, with no path check.
        salida = new Vec3(cubierta.x + ux * (ZONA + 1.5), pos.y, cubierta.z + uz * (ZONA + 1.5));
        rumboSalida = -1;
    }

    /** Vuelo al punto: si no progresa, trepa y lo intenta por encima. */
    private void volarA(ControlVuelo control, double x, double y, double z, double velocidad) {
        Vec3 pos = dron.position();
        if (++ticks % 20 == 0) {
            // In the open-flight stall check, any move under 0.5 blocks (0.25 squared) in 20 ticks
            // counts; three stalled samples in a row, about 60 ticks, start a climb.
            atasco = pos.distanceToSqr(ultima) < 0.25 ? atasco + 1 : 0;
            ultima = pos;
        }
        if (atasco >= 3 || trepando > 0) {
            // A climb lasts 50 ticks aiming 8 above the current position, and ignores the target
            // until it is over.
            if (trepando == 0) { trepando = 50; atasco = 0; }
            trepando--;
            control.setWantedPosition(pos.x, pos.y + 8, pos.z, 0.4);
            return;
        }
        control.setWantedPosition(x, y, z, velocidad);
    }
}

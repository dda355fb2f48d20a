/*
 * Flies the combat drone between random points around its patrol origin while it is in VUELO with
 * its AI active. Each tick either watches the current flight for arrival, collision or a stall, or
 * counts down a rest and then picks a new destination with elegirDestino. When no destination is
 * found or the drone stalls, subir asks for a short climb capped below the patrol ceiling, and a
 * pause follows before the next try.
 */
package com.velnevex.celestech.dron;

import com.velnevex.celestech.Configuracion;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Vuela de un punto a otro alrededor de su origen de patrulla. Si no encuentra destino o se
 * atasca por el camino, da un salto vertical y lo reintenta tras una pausa.
 */
public class PatrullaGoal extends Goal {

    /**
     * Destinations land 4 to 12 blocks from the origin horizontally; the climb ceiling is origin.y
     * + RADIO - 2.
     */
    public static final double RADIO = 12;
    public static final double SALTO_MINIMO = 4;

    private static final double VELOCIDAD = 0.65;

    private final DronCombate dron;
    private boolean enCamino;
    private int pausa;
    private final DetectorAtasco atasco = new DetectorAtasco();

    public PatrullaGoal(DronCombate dron) {
        this.dron = dron;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override public boolean canUse() {
        return dron.estado() == EstadoDron.VUELO && dron.iaActiva();
    }

    @Override public boolean canContinueToUse() { return canUse(); }

    @Override public void start() {
        enCamino = false;
        pausa = 0;
        atasco.reiniciar(dron.position());
    }

    @Override
    public void tick() {
        ControlVuelo control = (ControlVuelo) dron.getMoveControl();
        if (enCamino) {
            if (control.enMarcha() && !dron.horizontalCollision) {
                if (atasco.tick(dron.position(), true)) {
                    enCamino = false;
                    pausa = 10;
                    subir(control);
                }
            } else {
                // Llegó o chocó: descansa un rato antes del siguiente destino.
                enCamino = false;
                // nextInt(60) gives 0..59, so the rest lasts 30 to 89 ticks.
                pausa = 30 + dron.getRandom().nextInt(60);
                control.parar();
            }
            return;
        }
        // Post-decrement: with pausa = 20 the goal skips 20 ticks and picks a destination on the
        // 21st, leaving pausa at -1.
        if (pausa-- > 0) return;
        Vec3 destino = elegirDestino();
        if (destino == null) {
            pausa = 20;
            subir(control);
            return;
        }
        control.setWantedPosition(destino.x, destino.y, destino.z, VELOCIDAD);
        enCamino = true;
    }

    /** Salto vertical para salir de un sitio atascado, sin pasar del techo de patrulla. */
    private void subir(ControlVuelo control) {
        Vec3 pos = dron.position();
        // The climb is 3 blocks; with origin y 64 it is only ordered if the target stays at or
        // below 74.
        Vec3 arriba = pos.add(0, SALTO_MINIMO - 1, 0);
        if (arriba.y <= dron.origenPatrulla().y + RADIO - 2 && ControlVuelo.caminoLibre(dron, pos, arriba)) {
            control.setWantedPosition(arriba.x, arriba.y, arriba.z, 0.4);
        }
    }

    private Vec3 elegirDestino() {
        Vec3 centro = dron.origenPatrulla();
        Vec3 desde = dron.position();
        for (int i = 0; i < 8; i++) {
            double ang = dron.getRandom().nextDouble() * Math.PI * 2;
            double r = 4 + dron.getRandom().nextDouble() * (RADIO - 4);
            double x = centro.x + Math.cos(ang) * r;
            double z = centro.z + Math.sin(ang) * r;
            double suelo = dron.sueloEn(x, desde.y + 0.5, z);
            // A NaN ground height or an unloaded chunk rejects this sample.
            if (Double.isNaN(suelo) || !dron.level().hasChunkAt(BlockPos.containing(x, desde.y, z))) continue;
            // Adds up to ±0.5 of random jitter to the configured height above the ground.
            double y = suelo + Configuracion.dronAlturaPatrulla() + (dron.getRandom().nextDouble() - 0.5);
            Vec3 destino = new Vec3(x, y, z);
            if (destino.distanceTo(desde) < SALTO_MINIMO) continue;
            if (ControlVuelo.sitioLibre(dron, destino)
                && ControlVuelo.caminoLibre(dron, desde, destino)) {
                return destino;
            }
        }
        // All 8 samples failed; tick then climbs and waits 20 ticks.
        return null;
    }
}

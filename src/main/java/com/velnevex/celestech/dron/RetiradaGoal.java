package com.velnevex.celestech.dron;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.hangar.HangarBE;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Retirada rápida hacia el hangar, en línea recta a su altura de patrulla. Ya encima y casi
 * parado, pasa a aterrizar.
 */
public class RetiradaGoal extends Goal {

    private static final double LLEGADA = 1.2;
    private static final double VELOCIDAD = 0.9;

    private final DronCombate dron;

    public RetiradaGoal(DronCombate dron) {
        this.dron = dron;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return dron.retirandose() && dron.estado() == EstadoDron.VUELO;
    }

    @Override public boolean canContinueToUse() { return canUse(); }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    private Vec3 casa() {
        HangarBE h = dron.hangarBE();
        // The hangar block entity is preferred; otherwise it falls back to the stored hangar
        // position, and if there is none, to the patrol origin.
        if (h != null) return h.enMundo(0, 0, 0);
        return dron.hangar() != null ? Vec3.atBottomCenterOf(dron.hangar()) : dron.origenPatrulla();
    }

    @Override
    public void tick() {
        ControlVuelo control = (ControlVuelo) dron.getMoveControl();
        Vec3 casa = casa();
        Vec3 pos = dron.position();
        double horizontal = Math.hypot(casa.x - pos.x, casa.z - pos.z);

        if (horizontal < LLEGADA) {
            // Ya encima de la casa: si avanza despacio aterriza; si no, frena primero encima.
            Vec3 vel = new Vec3(dron.getDeltaMovement().x, 0, dron.getDeltaMovement().z);
            // Landing only starts when horizontal speed is under 0.08 per tick; faster than that,
            // it first brakes over home at its current height.
            if (vel.length() < 0.08) {
                dron.ponerEstado(EstadoDron.ATERRIZANDO);
            } else {
                control.setWantedPosition(casa.x, pos.y, casa.z, 0.5);
            }
            return;
        }
        // Encima de la casa, a su altura de patrulla sobre el suelo que haya allí.
        double suelo = dron.sueloEn(casa.x, Math.max(casa.y, pos.y) + 0.5, casa.z);
        double y = (Double.isNaN(suelo) ? casa.y : suelo) + com.velnevex.celestech.Configuracion.dronAlturaPatrulla();
        // Nunca a menos de 2 bloques sobre la casa; si el camino está tapado, sube más.
        Vec3 destino = new Vec3(casa.x, Math.max(y, casa.y + 2), casa.z);
        if (!ControlVuelo.caminoLibre(dron, pos, destino)) {
            // When the direct path is blocked, the target rises to at least 4 above the drone's
            // current height, which climbs over obstacles step by step.
            destino = new Vec3(destino.x, Math.max(destino.y, pos.y + 4), destino.z);
        }
        control.setWantedPosition(destino.x, destino.y, destino.z, VELOCIDAD);
    }
}

/*
 * Each frame, turns the "giro" bone about Y and the "cabeza" bone about X using angles and
 * velocities kept in the panel's shared visual state. While the panel tracks the sun, both angles
 * spring toward the target from seguimientoEnModelo. While it levels, they spring toward zero. In
 * any other state, both angles and velocities snap to zero. The step time comes from wall-clock
 * milliseconds stored in that same visual state, so the motion does not depend on the tick rate.
 */
package com.velnevex.celestech.cliente.solar;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.radar.RadarModel;
import com.velnevex.celestech.solar.EstadoPanel;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.solar.VisualPanel;

import net.minecraft.Util;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Modelo del soporte con seguimiento mecánico: rota {@code giro} (azimut) y {@code cabeza}
 * (inclinación) hacia los ángulos del sol con un muelle amortiguado.
 */
public class PanelSolarModel extends DefaultedBlockGeoModel<PanelSolarBE> {

    /**
     * Passed to RadarModel.muelle as the time parameter for the azimuth spring; the inclination
     * spring uses the slightly smaller value below.
     */
    private static final float TIEMPO_GIRO = 1.3f;
    private static final float TIEMPO_INCLINACION = 1.1f;

    public PanelSolarModel() {
        super(CelesTech.id("panel_solar"));
    }

    @Override
    public void setCustomAnimations(PanelSolarBE panel, long instanceId, AnimationState<PanelSolarBE> estado) {
        GeoBone giro = this.getAnimationProcessor().getBone("giro");
        GeoBone cabeza = this.getAnimationProcessor().getBone("cabeza");
        // Without both bones there is nothing to drive, so the visual state is left untouched.
        if (giro == null || cabeza == null) return;

        VisualPanel v = panel.visual;
        long ahora = Util.getMillis();
        // dt is zero on the first frame and capped at 0.1 s, so a 2000 ms gap advances the springs
        // by only 0.1 s instead of 2 s.
        float dt = v.ultimoFotograma == 0L ? 0f : Math.min(0.1f, (ahora - v.ultimoFotograma) / 1000f);
        v.ultimoFotograma = ahora;

        EstadoPanel e = panel.estado();
        if (e == EstadoPanel.SIGUIENDO) {
            float[] objetivo = panel.seguimientoEnModelo(estado.getPartialTick());
            // iniciado is set after every branch, so this snap to the target only happens if the
            // very first processed frame is already in tracking state; it avoids an initial swing
            // from zero.
            if (!v.iniciado) {
                v.giro = objetivo[0];
                v.inclinacion = objetivo[1];
            }
            float[] r = RadarModel.muelle(v.giro, objetivo[0], v.velGiro, TIEMPO_GIRO, dt);
            v.giro = r[0];
            v.velGiro = r[1];
            r = RadarModel.muelle(v.inclinacion, objetivo[1], v.velInclinacion, TIEMPO_INCLINACION, dt);
            v.inclinacion = r[0];
            v.velInclinacion = r[1];
        } else if (e == EstadoPanel.NIVELANDO) {
            // Al recoger: vuelve a nivel antes de doblarse.
            float[] r = RadarModel.muelle(v.giro, 0f, v.velGiro, TIEMPO_GIRO, dt);
            v.giro = r[0];
            v.velGiro = r[1];
            r = RadarModel.muelle(v.inclinacion, 0f, v.velInclinacion, TIEMPO_INCLINACION, dt);
            v.inclinacion = r[0];
            v.velInclinacion = r[1];
        } else {
            // Guarded or moving states hold the support flat and clear velocities, so a later
            // spring starts from rest.
            v.velGiro = v.velInclinacion = 0f;
            v.giro = v.inclinacion = 0f;
        }
        v.iniciado = true;

        giro.setRotY(v.giro);
        cabeza.setRotX(v.inclinacion);
    }
}

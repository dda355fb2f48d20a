package com.velnevex.celestech.cliente.dron;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.dron.EstadoDron;
import com.velnevex.celestech.dron.VisualDron;

import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;

/**
 * Animación por código sobre los huesos del .geo: balanceo del cuerpo, góndolas
 * y torreta.
 */
public class ModeloDron extends DefaultedEntityGeoModel<DronCombate> {

    /** Grados de cabeceo y alabeo al acelerar/frenar y al girar. */
    private static final float K_CABECEO = 120f, K_ALABEO = 1.2f, K_LATERAL = 120f,
            MAX_CABECEO = 12f, MAX_ALABEO = 15f;

    /** Grados que retroceden las góndolas al disparar. */
    private static final float RETROCESO_MOTORES = -5f;

    public ModeloDron() {
        super(CelesTech.id("dron_combate"));
    }

    @Override
    public void setCustomAnimations(DronCombate d, long id, AnimationState<DronCombate> estado) {
        VisualDron v = d.visual;
        float tick = estado.getPartialTick();
        float t = d.tickCount + tick;
        // Elapsed time is taken as 0 on the first frame (NaN), when time goes backwards, or after
        // a gap of more than 10 ticks, so smoothing does not jump after a reload or a pause.
        float dt = Float.isNaN(v.ultimoT) || t < v.ultimoT || t - v.ultimoT > 10 ? 0 : t - v.ultimoT;
        v.ultimoT = t;

        EstadoDron estadoDron = d.estado();

        // Recoil only applies in flight.
        float recoil = estadoDron == EstadoDron.VUELO ? v.pulsoDisparo(t) : 0;

        balanceo(d, v, dt, estadoDron, recoil);

        // Góndolas: retroceso al disparar; los lanzadores compensan su giro.
        GeoBone gI = getAnimationProcessor().getBone("gondola_izq");
        GeoBone gD = getAnimationProcessor().getBone("gondola_der");
        if (recoil > 0) {
            if (gI != null) gI.setRotX(gI.getRotX() + RETROCESO_MOTORES * recoil * Mth.DEG_TO_RAD);
            if (gD != null) gD.setRotX(gD.getRotX() + RETROCESO_MOTORES * recoil * Mth.DEG_TO_RAD);
        }
        // Runs after the gondola recoil so the launchers cancel the final gondola rotation, recoil
        // included.
        contragiro(gI, "cohetes_gondola_izq");
        contragiro(gD, "cohetes_gondola_der");

        // Must come after balanceo because the turret reads the body's rotation to compensate it.
        torreta(d, v, estadoDron, tick, recoil);
    }

    /** Retroceso del disparo: grados que cabecea el cuerpo y que sube la boca de la torreta. */
    private static final float RETROCESO_CUERPO = 0.4f, SUBIDA_BOCA = 2.2f;

    /** Balanceo del cuerpo en respuesta lineal a las aceleraciones del VisualDron,
     *  suavizado exponencialmente para que no avance a saltos. */
    private void balanceo(DronCombate d, VisualDron v, float dt,
            EstadoDron estadoDron, float retroceso) {
        float cabeceo = 0, alabeo = 0;
        if (estadoDron == EstadoDron.VUELO) {
            // Clamped so a sharp acceleration tilts at most 12 degrees of pitch and 15 of roll.
            cabeceo = Mth.clamp(-K_CABECEO * v.acelLong, -MAX_CABECEO, MAX_CABECEO);
            alabeo = Mth.clamp(-(K_ALABEO * v.giroYaw + K_LATERAL * v.acelLat),
                    -MAX_ALABEO, MAX_ALABEO);
            // Durante un giro en sitio se atenúa el alabeo.
            if (v.fase == VisualDron.Fase.GIRO_IZQ || v.fase == VisualDron.Fase.GIRO_DER)
                alabeo *= 0.3f;
        }
        // Frame-rate independent smoothing with a time constant of 4 ticks: for dt=1, k≈0.22; for
        // dt=0 nothing moves.
        float k = 1 - (float) Math.exp(-dt / 4f);
        v.cuerpoCabeceo += (cabeceo - v.cuerpoCabeceo) * k;
        v.cuerpoAlabeo += (alabeo - v.cuerpoAlabeo) * k;

        GeoBone cuerpo = getAnimationProcessor().getBone("cuerpo");
        if (cuerpo != null) {
            cuerpo.setRotX(cuerpo.getRotX()
                    + (v.cuerpoCabeceo + RETROCESO_CUERPO * retroceso) * Mth.DEG_TO_RAD);
            cuerpo.setRotZ(cuerpo.getRotZ() + v.cuerpoAlabeo * Mth.DEG_TO_RAD);
        }
    }

    /** El lanzador anula la rotación X de su góndola. */
    private void contragiro(GeoBone tubo, String lanzador) {
        GeoBone carril = getAnimationProcessor().getBone(lanzador);
        // Only when both bones exist; otherwise the launcher keeps its own rotation.
        if (tubo != null && carril != null) carril.setRotX(-tubo.getRotX());
    }

    private void torreta(DronCombate d, VisualDron v, EstadoDron estadoDron,
            float tick, float retroceso) {
        GeoBone giro = getAnimationProcessor().getBone("torreta");
        GeoBone cañon = getAnimationProcessor().getBone("torreta_arma");
        if (giro == null || cañon == null) return;

        if (estadoDron == EstadoDron.APARCADO || estadoDron == EstadoDron.MUERTO) {
            // Parado o muerto: se borra la puntería.
            v.giroN = v.giroO = 0;
            v.elevN = v.elevO = 0;
            // When parked the turret yaw is left as the animation set it.
            if (estadoDron == EstadoDron.MUERTO) giro.setRotY(0);
            return;
        }

        float yaw = Mth.lerp(tick, v.giroO, v.giroN);
        float pitch = Mth.lerp(tick, v.elevO, v.elevN);

        giro.setRotY(yaw * Mth.DEG_TO_RAD);

        // La elevación se resta de la inclinación actual del cuerpo.
        GeoBone cuerpo = getAnimationProcessor().getBone("cuerpo");
        // Converted to degrees to subtract in the same units as the elevation.
        float inclinacion = cuerpo == null ? 0 : cuerpo.getRotX() * Mth.RAD_TO_DEG;
        cañon.setRotX((pitch - inclinacion + SUBIDA_BOCA * retroceso) * Mth.DEG_TO_RAD);
    }

}

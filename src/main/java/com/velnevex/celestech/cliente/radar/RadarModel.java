package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.radar.VisualRadar;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class RadarModel extends DefaultedBlockGeoModel<RadarBE> {
    /** Tiempo de suavizado del plato cuando apunta a una dirección. */
    private static final float TIEMPO_APUNTAR = 0.9f;
    /** Y, más lento, cuando vuelve a la pose de la animación. */
    private static final float TIEMPO_REPOSO = 1.4f;
    /** Techo de la velocidad del plato. */
    private static final float VELOCIDAD_MAXIMA = 2.2f; // rad/s
    /** Tope de la inclinación del plato: unos 65° desde el cenit. */
    private static final float INCLINACION_MAXIMA = 1.134464f;

    /** Huesos de brillo del modelo que se ocultan siempre. */
    private static final String[] OCULTOS = {"haz_brillo", "anillo_escaneo_1_brillo", "anillo_escaneo_2_brillo"};

    public RadarModel() {
        super(CelesTech.id("radar_estelar"));
    }

    @Override
    public void setCustomAnimations(RadarBE radar, long instanceId, AnimationState<RadarBE> estado) {
        for (String n : OCULTOS) {
            GeoBone b = getAnimationProcessor().getBone(n);
            if (b != null) b.setHidden(true);
        }

        // La orientación de torreta y plato se lleva aquí (en VisualRadar), suavizada con un muelle.
        GeoBone torreta = getAnimationProcessor().getBone("torreta");
        GeoBone plato = getAnimationProcessor().getBone("plato");
        if (torreta == null || plato == null)
            return;

        VisualRadar v = radar.visual;
        long ahora = Util.getMillis();
        // This model has its own clock (ultimoFotograma), separate from EfectosRadar's; same 0.1 s
        // cap.
        float dt = v.ultimoFotograma == 0 ? 0f : Math.min(0.1f, (ahora - v.ultimoFotograma) / 1000f);
        v.ultimoFotograma = ahora;

        // Objetivo por defecto: la pose que deja la animación.
        float yawObjetivo = torreta.getRotY();
        float inclObjetivo = plato.getRotX();
        // Si gira por código, mantiene su orientación actual mientras no haya dirección.
        if (radar.giraPorCodigo() && v.iniciado) {
            yawObjetivo = v.yaw;
            inclObjetivo = v.inclinacion;
        }
        // Con dirección, el plato apunta hacia ella, con la inclinación limitada al tope.
        Vec3 d = radar.giraPorCodigo() ? radar.direccionEnModelo(estado.getPartialTick()) : null;
        if (d != null) {
            // atan2(x, z) measures yaw from +Z; the tilt is the angle from the zenith, capped at
            // about 65°.
            yawObjetivo = (float) Math.atan2(d.x, d.z);
            inclObjetivo = (float) Math.min(INCLINACION_MAXIMA,
                    Math.acos(Mth.clamp(d.y, -1, 1)));
        }

        // On the first frame the plate is placed directly on the target, with no springing from 0.
        if (!v.iniciado) {
            v.yaw = yawObjetivo;
            v.inclinacion = inclObjetivo;
            v.iniciado = true;
        }

        // El yaw objetivo se lleva al equivalente más cercano para girar por el camino corto.
        float t = d != null ? TIEMPO_APUNTAR : TIEMPO_REPOSO;
        // The difference is wrapped to ±180° so the turret never turns the long way round.
        float yawCercano = v.yaw + Mth.wrapDegrees((yawObjetivo - v.yaw) * Mth.RAD_TO_DEG)
                * Mth.DEG_TO_RAD;

        float[] r = muelle(v.yaw, yawCercano, v.velYaw, t, dt);
        v.yaw = r[0];
        v.velYaw = r[1];
        r = muelle(v.inclinacion, inclObjetivo, v.velInclinacion, t, dt);
        v.inclinacion = r[0];
        v.velInclinacion = r[1];

        torreta.setRotY(v.yaw);
        plato.setRotX(v.inclinacion);
    }

    /**
     * Avanza un paso de amortiguado crítico con tiempo de suavizado {@code t}: acota la velocidad y
     * no deja pasar el objetivo. Devuelve {@code {posición, velocidad}}.
     */
    public static float[] muelle(float actual, float objetivo, float velocidad, float t, float dt) {
        if (dt <= 0f) return new float[]{actual, velocidad};
        // Smoothing time t gives omega = 2/t; the polynomial approximates e^(-x) without calling
        // exp.
        float omega = 2f / t;
        float x = omega * dt;
        float exp = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x);
        // Limiting the distance to VELOCIDAD_MAXIMA·t caps how fast the plate moves.
        float cambio = Mth.clamp(actual - objetivo, -VELOCIDAD_MAXIMA * t, VELOCIDAD_MAXIMA * t);
        float objetivoLimitado = actual - cambio;
        float temp = (velocidad + omega * cambio) * dt;
        velocidad = (velocidad - omega * temp) * exp;
        float salida = objetivoLimitado + (cambio + temp) * exp;
        // If the step would overshoot the target, it stops on it and the velocity is reset.
        if ((objetivo - actual > 0f) == (salida > objetivo)) {
            salida = objetivo;
            velocidad = 0f;
        }
        return new float[]{salida, velocidad};
    }
}

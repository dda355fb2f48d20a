package com.velnevex.celestech.cliente.meteorito;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.radar.RadarModel;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.TrayectoriaBolido;
import com.velnevex.celestech.radar.VisualRadar;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * GeckoLib de la antena de rastreo: orienta la torreta y el plato hacia el
 * meteorito seleccionado con el mismo muelle que el radar. Sin objetivo, la
 * antena se queda donde está.
 */
public class AntenaRastreoModel extends DefaultedBlockGeoModel<AntenaRastreoBE> {

    /** Tiempo de giro hasta apuntar al meteorito. */
    private static final float TIEMPO_APUNTAR = 0.9f;
    /** Tiempo del muelle en reposo, sin objetivo. */
    private static final float TIEMPO_REPOSO = 1.4f;
    /** Inclinación máxima del plato (85°, en radianes). */
    private static final float INCLINACION_MAXIMA = 1.4835298f;

    public AntenaRastreoModel() {
        super(CelesTech.id("antena_rastreo"));
    }

    /**
     * Vector hacia el meteorito objetivo, en el sistema del modelo (girado
     * según el frente del bloque). Null sin objetivo, fuera de órbita o con
     * el bólido por debajo de 5° de elevación. Usa el reloj de animación del
     * cliente ({@link RelojAnimacion}).
     */
    private static @Nullable Vec3 direccionEnModelo(AntenaRastreoBE b, float partialTick) {
        // Without a scan target or a level there is nothing to aim at, so the antenna keeps
        // whatever pose it already has.
        if (!b.escaneando() || b.getLevel() == null) {
            return null;
        }
        TrayectoriaBolido bolido = GestorLluviaMeteoritos.bolidoCliente(b.objetivo());
        if (bolido == null) {
            return null;
        }
        // Time is measured from the client-side start of the shower, with partialTick added so
        // that aiming stays smooth between ticks.
        float t = RelojAnimacion.desde(b.getLevel().getGameTime(),
                GestorLluviaMeteoritos.inicioCliente(), partialTick);
        // Below 5° of elevation the bolide counts as unreachable, and the model goes to the rest
        // spring.
        if (!bolido.enOrbita(t) || bolido.elevacion(t) < 5.0f) {
            return null;
        }
        Vec3 d = bolido.direccion(t);
        // Rotating by the negative of the block's facing turns the world direction into model
        // space, so a rotated block still aims at the same point.
        Vector3f v = new Vector3f((float) d.x, (float) d.y, (float) d.z)
                .rotateY(-b.giroFrente() * Mth.DEG_TO_RAD);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public void setCustomAnimations(AntenaRastreoBE b, long instanceId,
                                    AnimationState<AntenaRastreoBE> animState) {
        GeoBone torreta = getAnimationProcessor().getBone("torreta");
        GeoBone plato = getAnimationProcessor().getBone("plato");
        if (torreta == null || plato == null) {
            return;
        }
        VisualRadar v = b.visual;
        long ahora = Util.getMillis(); // reloj real para el paso del muelle
        // The first frame has no previous timestamp and gets dt 0. After that dt is capped at 0.1
        // s, so a long pause (for example 2 s) can't make the spring overshoot.
        float dt = v.ultimoFotograma == 0L ? 0.0f : Math.min(0.1f, (ahora - v.ultimoFotograma) / 1000.0f);
        v.ultimoFotograma = ahora;

        // Arranca donde el modelo esté (sin pose cargada de golpe).
        float objYaw = torreta.getRotY();
        // With no target these start values equal the current bone pose, so the spring settles
        // with no jump.
        float objIncl = plato.getRotX();
        Vec3 dir = direccionEnModelo(b, animState.getPartialTick());
        if (dir != null) {
            // atan2(x, z) measures yaw from +Z. For example, d = (1, 0, 1) gives π/4.
            objYaw = (float) Math.atan2(dir.x, dir.z);
            // Inclinación desde la vertical, sin pasar de INCLINACION_MAXIMA.
            objIncl = Math.min(INCLINACION_MAXIMA, (float) Math.acos(Mth.clamp(dir.y, -1.0, 1.0)));
        }
        // The first visual frame copies the target directly, so a newly loaded antenna doesn't
        // sweep in from zero.
        if (!v.iniciado) {
            v.yaw = objYaw;
            v.inclinacion = objIncl;
            v.iniciado = true;
        }

        float tMuelle = dir != null ? TIEMPO_APUNTAR : TIEMPO_REPOSO;
        // Objetivo de yaw por el camino más corto.
        float objetivoYaw = v.yaw + Mth.wrapDegrees((objYaw - v.yaw) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
        float[] r;
        // muelle returns {position, velocity}. Both must be stored, or the spring loses its
        // momentum between frames.
        r = RadarModel.muelle(v.yaw, objetivoYaw, v.velYaw, tMuelle, dt);
        v.yaw = r[0];
        v.velYaw = r[1];
        r = RadarModel.muelle(v.inclinacion, objIncl, v.velInclinacion, tMuelle, dt);
        v.inclinacion = r[0];
        v.velInclinacion = r[1];

        torreta.setRotY(v.yaw);
        plato.setRotX(v.inclinacion);
    }
}

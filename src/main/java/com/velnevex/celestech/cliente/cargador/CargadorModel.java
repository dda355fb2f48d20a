/*
 * Drives the charger's GeckoLib model by pointing it at its fixed geometry, texture and animation
 * files and, on each animation pass, overriding bone positions from the per-machine client state
 * in VisualCargador. The probe bones and the scanner arc take their Z from that state, which must
 * be advanced first.
 */
package com.velnevex.celestech.cliente.cargador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cargador.CargadorBE;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class CargadorModel extends GeoModel<CargadorBE> {

    private static final ResourceLocation GEO =
            CelesTech.id("geo/block/cargador.geo.json");
    private static final ResourceLocation TEX =
            CelesTech.id("textures/block/cargador.png");
    private static final ResourceLocation ANIM =
            CelesTech.id("animations/block/cargador.animation.json");

    @Override
    public ResourceLocation getModelResource(CargadorBE a) { return GEO; }

    @Override
    public ResourceLocation getTextureResource(CargadorBE a) { return TEX; }

    @Override
    public ResourceLocation getAnimationResource(CargadorBE a) { return ANIM; }

    @Override
    public void setCustomAnimations(CargadorBE c, long instanceId,
                                    AnimationState<CargadorBE> estado) {
        // Without a level there is no game time to read, so the bones keep their animation values.
        if (c.getLevel() == null) return;

        VisualCargador v = VisualCargador.de(c);
        // This must run before the bones are read, so salida and mezclaArco reflect the time
        // elapsed since the last frame.
        v.actualizar(c);

        // 1) Sondas: su Z sigue la salida suavizada de cada ranura.
        for (int i = 0; i < 4; i++) {
            GeoBone sonda = getAnimationProcessor().getBone("sonda_" + (i + 1));
            // The bones named sonda_1 to sonda_4 map to slots 0 to 3, and a missing bone is
            // skipped. A probe at half travel has a smoothstep output of 0.5, giving Z = -1.3 ×
            // 0.5 = -0.65.
            if (sonda != null) sonda.setPosZ(-VisualCargador.SALE * v.salida(i));
        }

        // 2) Arco escáner: mezcla su Z actual con el recorrido del escaneo
        // según mezclaArco, que crece al escanear y decae al terminar.
        GeoBone arco = getAnimationProcessor().getBone("escaner");
        // With a weight of zero the arc keeps the animation's own Z.
        if (arco != null && v.mezclaArco > 0) {
            float p = VisualCargador.progresoEscaneo(c);
            float suave = p * p * (3 - 2 * p); // smoothstep: arranca y frena
            // Z spans -3.4 to 3.4. For example, p = 0.5 gives suave = 0.5 and escaneo = 0.
            float escaneo = -3.4f + 6.8f * suave;
            // At a weight of 1 the arc follows the scan fully; smaller weights blend it with the
            // animated value.
            arco.setPosZ(Mth.lerp(v.mezclaArco, arco.getPosZ(), escaneo));
        }
    }
}

package com.velnevex.celestech.cliente.mesa;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.implantes.mesa.CinematicaMesa;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Modelo animado de la Mesa (GeckoLib). La pose de los brazos, la placa y las compuertas se fija en
 * {@link #setCustomAnimations} a partir de {@link VisualMesa}.
 */
public class MesaImplantesModel extends GeoModel<MesaImplantesBE> {

    /** Recorrido de cada hoja de las compuertas al abrirse del todo. */
    private static final float RECORRIDO_HOJA = 1.45f;

    private static final ResourceLocation GEO = CelesTech.id("geo/block/mesa_implantes.geo.json");
    private static final ResourceLocation TEX = CelesTech.id("textures/block/mesa_implantes.png");
    private static final ResourceLocation ANIM = CelesTech.id("animations/block/mesa_implantes.animation.json");

    @Override
    public ResourceLocation getModelResource(MesaImplantesBE animatable) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(MesaImplantesBE animatable) {
        return TEX;
    }

    @Override
    public ResourceLocation getAnimationResource(MesaImplantesBE animatable) {
        return ANIM;
    }

    @Override
    public void setCustomAnimations(MesaImplantesBE mesa, long instanceId, AnimationState<MesaImplantesBE> estado) {
        // With no level there is no game time to drive the animation, so the pose from the
        // previous frame is left as it is.
        if (mesa.getLevel() == null) {
            return;
        }
        float partial = estado.getPartialTick();
        // The visual state is advanced here, once per rendered frame; VisualMesa itself ignores
        // repeated calls with the same t.
        float t = RelojAnimacion.segundos(mesa.getLevel().getGameTime(), partial);
        VisualMesa visual = VisualMesa.de(mesa);
        visual.actualizar(mesa, partial, t);
        // Pose de los dos brazos según la física.
        poner("i", visual.fisica.izq());
        poner("d", visual.fisica.der());
        placaYCompuertas(visual);
    }

    /** Coloca la placa del implante (oculta con escala 0 cuando no se ve) y abre las hojas de cada compuerta. */
    private void placaYCompuertas(VisualMesa v) {
        GeoBone placa = getAnimationProcessor().getBone("placa");
        if (placa != null) {
            double[] p = v.placa();
            boolean ve = v.placaVisible();
            // X is mirrored and Y is offset by 19.7, the placa's resting height in VisualMesa, so
            // the resting position ends up at the bone's origin.
            placa.setPosX((float) -p[0]);
            placa.setPosY((float) (p[1] - 19.7));
            placa.setPosZ((float) p[2]);
            float e = ve ? 1f : 0f;
            // Zero scale hides the bone without removing it from the hierarchy.
            placa.setScaleX(e); placa.setScaleY(e); placa.setScaleZ(e);
        }
        hojas("compuerta_in", v.compIn);
        hojas("compuerta_out", v.compOut);
    }

    /** Abre una compuerta: sus dos hojas deslizan en X separándose. */
    private void hojas(String nombre, double abierta) {
        software.bernie.geckolib.cache.object.GeoBone a = getAnimationProcessor().getBone(nombre + "_a");
        software.bernie.geckolib.cache.object.GeoBone b = getAnimationProcessor().getBone(nombre + "_b");
        // Hoja A hacia +X, hoja B hacia -X.
        if (a != null) a.setPosX((float) (RECORRIDO_HOJA * abierta));
        if (b != null) b.setPosX((float) (-RECORRIDO_HOJA * abierta));
    }

    /** Un brazo entero: la base gira en Y, el resto de juntas en X. */
    private void poner(String lado, CinematicaMesa.Pose p) {
        // Pose angles come in degrees and bones take radians. The base uses only Y and the other
        // joints only X; setting both axes overwrites any rotation from the animation file.
        giro("brazo_" + lado + "_base", 0, Math.toRadians(p.yaw()));
        giro("brazo_" + lado + "_hombro", Math.toRadians(p.hombro()), 0);
        giro("brazo_" + lado + "_codo", Math.toRadians(p.codo()), 0);
        giro("brazo_" + lado + "_muneca", Math.toRadians(p.muneca()), 0);
    }

    /** Rotación X y Y de un hueso (rad). */
    private void giro(String hueso, double rx, double ry) {
        software.bernie.geckolib.cache.object.GeoBone b = getAnimationProcessor().getBone(hueso);
        if (b == null) {
            return;
        }
        b.setRotX((float) rx);
        b.setRotY((float) ry);
    }

}

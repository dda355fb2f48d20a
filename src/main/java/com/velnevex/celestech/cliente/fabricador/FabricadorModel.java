package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.fabricador.celula.BrazoCelula;
import com.velnevex.celestech.fabricador.celula.FormasCelula;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/** Modelo GeckoLib de la célula de fabricación; coloca los huesos según {@link VisualCelula}. */
public class FabricadorModel extends GeoModel<FabricadorBE> {

    private static final ResourceLocation GEO = CelesTech.id("geo/block/fabricador_celula.geo.json");
    private static final ResourceLocation TEXTURA = CelesTech.id("textures/block/fabricador_celula.png");
    private static final ResourceLocation ANIMACIONES = CelesTech.id("animations/block/fabricador_celula.animation.json");

    @Override
    public ResourceLocation getModelResource(FabricadorBE b) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(FabricadorBE b) {
        return TEXTURA;
    }

    @Override
    public ResourceLocation getAnimationResource(FabricadorBE b) {
        return ANIMACIONES;
    }

    /** Dirección (x, z) de cada dedo de la pinza en el plano de la mano. Si falta un hueso se salta en silencio. */
    private static final float[][] DEDOS = {{-1f, 0f}, {0.9f, -0.8f}, {0.9f, 0.8f}};

    VisualCelula visual;

    /** Traduce el estado de VisualCelula a la posición y rotación (en grados) de cada hueso. */
    @Override
    public void setCustomAnimations(FabricadorBE b, long instanceId, AnimationState<FabricadorBE> estado) {
        // Without a level there is no game time to drive the clock, so the bones keep their
        // previous pose.
        if (b.getLevel() == null) return;
        float partial = estado.getPartialTick();
        // Actualiza la visual antes de colocar los huesos y la deja guardada en el modelo.
        VisualCelula v = VisualCelula.de(b);
        v.actualizar(b, partial, RelojAnimacion.segundos(b.getLevel().getGameTime(), partial));
        // The visual state is stored on the model after it is updated. Other code reading it then
        // sees this frame's values.
        visual = v;
        FormasCelula.Estado e = v.estado;

        // Index 0 is arm "a" and index 1 is arm "b". e.brazo must hold at least two poses.
        for (int i = 0; i < 2; i++) {
            String l = i == 0 ? "a" : "b";
            BrazoCelula.Pose p = e.brazo[i];
            // Cada articulación gira respecto a la anterior, así que se resta el ángulo del padre.
            pos("brazo_" + l, (float) -p.carro(), 0, 0);
            rot("brazo_" + l + "_hombro", p.a1(), 0, 0);
            rot("brazo_" + l + "_codo", p.a2() - p.a1(), 0, 0);
            // Solo el brazo A acusa el retroceso en la muñeca.
            double retro = i == 0 ? v.retroceso : 0;
            rot("brazo_" + l + "_muneca", p.a3() - p.a2() + 2.2 * retro, 0, 0);
        }

        // Apertura de la pinza: 22º abierta, hasta el ángulo de cierre de la visual.
        float abre = (float) Mth.lerp(v.pinza, 22.0, v.pinzaCerrada);
        for (int i = 0; i < 3; i++) {
            float d1 = DEDOS[i][0], d2 = DEDOS[i][1];
            // Normalises each finger direction so only abre sets the size of the bend. Example:
            // (0.9, -0.8) has length about 1.204.
            float n = Mth.sqrt(d1 * d1 + d2 * d2);
            rot("brazo_a_dedo_" + i, abre * d2 / n, 0, abre * d1 / n);
        }
        // Las puntas se curvan más cuanto más cerrada está la pinza.
        float cierre = Mth.clamp((22 - abre) / 27f, 0, 1);
        float curva = -34 * cierre * cierre;
        for (int i = 0; i < 3; i++) {
            float d1 = DEDOS[i][0], d2 = DEDOS[i][1];
            float n = Mth.sqrt(d1 * d1 + d2 * d2);
            rot("brazo_a_dedo_" + i + "_punta", curva * d2 / n, 0, curva * d1 / n);
        }

        // Torreta de herramientas del brazo B: se desliza para poner una en el centro; las demás se recogen.
        double h = v.herramienta;
        // h from 0 to 1 slides 0 to 1.9, and h from 1 to 2 slides 1.9 to -1.9. The three tools sit
        // 1.9 apart.
        double desliz = h <= 1 ? 1.9 * h : 1.9 - 3.8 * (h - 1);
        pos("brazo_b_torreta", (float) -desliz, 0, 0);
        for (String[] herr : new String[][]{{"laser", "0"}, {"prensa", "-1.9"}, {"sonda", "1.9"}}) {
            double x = Double.parseDouble(herr[1]) + desliz;
            // A tool at x = 0 stays fully out. At |x| ≥ 1.9 it is fully retracted, down -0.9.
            double recogida = Mth.clamp(Math.abs(x) / 1.9, 0, 1);
            pos("brazo_b_herr_" + herr[0], 0, (float) (-0.9 * recogida), 0);
        }

        pos("platina", 0, (float) (e.elev - 14.0), 0);
        rot("platina", 0, v.sim.giro(), 0);
        pos("halo", 0, (float) (e.halo - 14.0), 0);
        rot("halo_giro", 0, v.giroHalo, 0);
        // Las bobinas recogidas del todo se ocultan.
        boolean bobinasAbajo = e.bobinas < 0.015;
        for (int i = 0; i < 4; i++) {
            pos("bobina_" + i, 0, (float) (-9.2 + 16.0 * e.bobinas), 0);
            GeoBone bo = hueso("bobina_" + i);
            if (bo != null) {
                bo.setHidden(bobinasAbajo);
                bo.setChildrenHidden(bobinasAbajo);
            }
        }
        pos("puerta_a", 0, (float) (-24.0 * e.puerta[0]), 0);
        pos("puerta_b", 0, (float) (-24.0 * e.puerta[1]), 0);
        pos("puerto", 0, (float) (e.puertoCara() - 14.5), 0);

        pos("lanzadera", (float) -e.lanzaderaX, 0, 0);
        pos("lanzadera_gancho", 0, (float) (5.1 * e.gancho), 0);
        rot("lanzadera_pala", -90.0 * e.pala, 0, 0);

        for (int i = 0; i < 6; i++) {
            boolean sirve = i == e.cartucho;
            // Solo el cartucho que sirve asoma y abre su trampilla.
            pos("cartucho_" + i, 0, 0, sirve ? (float) (-0.6499999999999986 * e.salida) : 0);
            pos("cartucho_" + i + "_trampilla", 0, 0, sirve ? (float) (1.2 * e.trampilla) : 0);
        }
        for (int i = 0; i < 3; i++) pos("cajon_" + i, 0, 0, (float) -(5.0 * v.cajon[i]));
    }

    private GeoBone hueso(String n) {
        return getAnimationProcessor().getBone(n);
    }

    private void rot(String n, double gx, double gy, double gz) {
        GeoBone b = hueso(n);
        // A bone missing from the geo file is skipped, so renaming a bone fails silently.
        if (b == null) return;
        // Callers pass degrees, and GeckoLib bones take radians.
        b.setRotX((float) Math.toRadians(gx));
        b.setRotY((float) Math.toRadians(gy));
        b.setRotZ((float) Math.toRadians(gz));
    }

    private void pos(String n, float x, float y, float z) {
        GeoBone b = hueso(n);
        if (b == null) return;
        b.setPosX(x);
        b.setPosY(y);
        b.setPosZ(z);
    }
}

package com.velnevex.celestech.cliente.astro;

import com.velnevex.celestech.astro.ConAstroVisible;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Capa GeckoLib que dibuja el astro de la máquina en el hueso {@code ancla_astro}, con el
 * tipo, tinte, velocidad y escala que la máquina indica.
 */
public class CapaAstro<T extends GeoAnimatable & ConAstroVisible> extends GeoRenderLayer<T> {

    private static final String HUESO_ANCLA = "ancla_astro";

    private final AstroRenderer astroRenderer = new AstroRenderer();
    /**
     * Weak keys: a machine that disappears releases its animable without explicit cleanup, and
     * each machine keeps its own animation state.
     */
    private final Map<T, AstroAnimable> animables = new WeakHashMap<>();

    public CapaAstro(GeoRenderer<T> renderer) {
        super(renderer);
    }

    // Distancia en bloques a partir de la cual el astro va por el LOD ligero.
    private static final float LEJOS = 24f;

    @Override
    public void renderForBone(PoseStack pila, T maquina, GeoBone hueso, RenderType tipoRender, MultiBufferSource buffers, VertexConsumer buffer, float frame, int luz, int overlay) {
        // This layer draws nothing on any bone other than the anchor.
        if (!HUESO_ANCLA.equals(hueso.getName())) return;
        TipoAstro tipo = ((ConAstroVisible) maquina).astroDibujado();
        if (tipo == null) return;
        AstroAnimable animable = animables.computeIfAbsent(maquina, m -> new AstroAnimable());
        animable.setTipo(tipo);
        // Tint and speed are recomputed every frame from the machine, so they can vary over time.
        animable.setDanza(((ConAstroVisible) maquina).tinteAstroDibujado(frame), ((ConAstroVisible) maquina).velocidadAstroDibujado(frame));

        pila.pushPose();
        RenderUtil.translateToPivotPoint(pila, hueso);
        // Lower bound of 0.05 so a zero or negative scale never collapses or flips the model.
        float escala = Math.max(0.05f, ((ConAstroVisible) maquina).escalaAstroDibujado(frame));
        if (maquina instanceof ControladorBE c && c.enConstruccion()) {
            // Durante la construcción el astro no aparece hasta los 5.7 s y luego crece
            // con una curva suave durante 0.6 s.
            float t = c.segundosDeConstruccion(frame) - 5.7f;
            // Before 5.7 s the pose must be popped here, since the push has already been done.
            if (t <= 0f) {
                pila.popPose();
                return;
            }
            float f = Math.min(1f, t / 0.6f);
            // Smoothstep 3f² − 2f³: starts and ends with zero slope; e.g. at 0.3 s f=0.5 gives
            // 0.5, and from 6.3 s onward it is 1.
            escala *= f * f * (3 - 2 * f);
        }
        pila.scale(escala, escala, escala);
        // Más allá de LEJOS bloques va por el LOD ligero, salvo con la calidad máxima.
        boolean ligera = !EstadoRodaje.calidadMaxima()
                && pila.last().pose().getTranslation(new Vector3f()).lengthSquared() > LEJOS * LEJOS;
        astroRenderer.renderAstro(pila, animable, buffers, frame, ligera);
        pila.popPose();
    }
}

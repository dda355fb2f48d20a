package com.velnevex.celestech.cliente.astro;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.GeometriaCacheada;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

/**
 * El motor que dibuja los modelos de astro con GeckoLib. Lo comparten los bloques
 * ({@link CapaAstro}) y los iconos ({@link CeldaRenderer}); cada llamada trae su animable
 * con su tinte.
 */
public class AstroRenderer extends GeoObjectRenderer<AstroAnimable> {

    // Si la pasada en curso es la del destello aditivo: cada hueso dibuja solo en la pasada
    // que le toca.
    private boolean pasadaAditiva;
    // LOD: con el astro lejano se pide la geometría ligera.
    private boolean ligera;

    public AstroRenderer() {
        super(new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(AstroAnimable astro) {
                return CelesTech.id("geo/astro/" + astro.tipo().modelo() + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(AstroAnimable astro) {
                return CelesTech.id("textures/astro/" + astro.tipo().modelo() + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(AstroAnimable astro) {
                return CelesTech.id("animations/astro/" + astro.tipo().modelo() + ".animation.json");
            }
        });

        // El destello: el mismo modelo otra vez, con suma de luz y a luz máxima, sobre la pasada sólida.
        addRenderLayer(new GeoRenderLayer<AstroAnimable>(this) {
            @Override
            public void render(PoseStack pila, AstroAnimable astro, BakedGeoModel modelo, RenderType tipoRender, MultiBufferSource buffers, VertexConsumer buffer, float frame, int luz, int overlay) {
                RenderType aditivo = TiposRender.aditivo(getTextureResource(astro));
                // The flag must be reset after reRender, or the next solid pass would skip all
                // non-additive bones.
                pasadaAditiva = true;
                // 15728880 is full block and sky light, so the glow is not darkened by the
                // surroundings; the flag confines this second pass to the additive bones.
                getRenderer().reRender(modelo, pila, buffers, astro, aditivo, buffers.getBuffer(aditivo), frame, 15728880, overlay, getRenderColor(astro, frame, luz).argbInt());
                pasadaAditiva = false;
            }
        });
    }

    /** Dibuja el astro con todo detalle, en la posición que el llamador deja en la pila. */
    public void renderAstro(PoseStack pila, AstroAnimable astro, MultiBufferSource buffers, float frame) {
        renderAstro(pila, astro, buffers, frame, false);
    }

    /** Igual, pero con {@code ligera} se usa la geometría simplificada (LOD). */
    public void renderAstro(PoseStack pila, AstroAnimable astro, MultiBufferSource buffers, float frame, boolean ligera) {
        // Stored in a field because renderCubesOfBone reads it during the traversal; the renderer
        // therefore isn't reentrant between two interleaved calls.
        this.ligera = ligera;
        long t = Medicion.empezar(3);
        // 0xF000F0 is full light for the solid pass; the timing is closed in finally even if the
        // draw throws.
        try { render(pila, astro, buffers, null, null, 0xF000F0, frame); }
        finally { Medicion.acabar(3, t); }
    }

    @Override
    public void preRender(PoseStack pila, AstroAnimable astro, BakedGeoModel modelo, MultiBufferSource buffers, VertexConsumer buffer, boolean reRender, float frame, int luz, int overlay, int color) {
        // La traslación del objeto es la pose tal como llega en la pila.
        objectRenderTranslations = new Matrix4f(pila.last().pose());
    }

    @Override
    public Color getRenderColor(AstroAnimable astro, float frame, int luz) {
        // Per-channel multiply divided by 255, e.g. base 0x80FF00 with tint 0xFF8000 gives
        // 0x808000; pure white skips the arithmetic.
        int base = astro.tipo().tenir() ? astro.tipo().color() : 0xFFFFFF;
        int tinte = astro.tinte();
        if (tinte == 0xFFFFFF) return Color.ofOpaque(base);
        return Color.ofOpaque(((base >> 16 & 255) * (tinte >> 16 & 255) / 255) << 16
                | ((base >> 8 & 255) * (tinte >> 8 & 255) / 255) << 8
                | (base & 255) * (tinte & 255) / 255);
    }

    // Un hueso es aditivo si él o algún antecesor termina en _aditivo.
    private static boolean esAditivo(GeoBone hueso) {
        for (GeoBone h = hueso; h != null; h = h.getParent())
            if (h.getName().endsWith("_aditivo")) return true;
        return false;
    }

    @Override
    public void renderCubesOfBone(PoseStack pila, GeoBone hueso, VertexConsumer buffer, int luz, int overlay, int color) {
        // Each bone draws in exactly one of the two passes: the solid one when not additive, the
        // glow one when it or an ancestor is.
        if (esAditivo(hueso) != pasadaAditiva) return;
        // Cached geometry replaces GeckoLib's per-cube drawing and is the only path that honours
        // the light LOD.
        if (GeometriaCacheada.activa) {
            GeometriaCacheada.dibujar(pila, hueso, buffer, luz, overlay, color, ligera);
            return;
        }
        super.renderCubesOfBone(pila, hueso, buffer, luz, overlay, color);
    }

    // Los huesos con _camara en el nombre se orientan hacia la cámara; el resto sigue el
    // recorrido normal de GeckoLib.
    @Override
    public void renderRecursively(PoseStack pila, AstroAnimable astro, GeoBone hueso, RenderType tipoRender, MultiBufferSource buffers, VertexConsumer buffer, boolean reRender, float frame, int luz, int overlay, int color) {
        if (!hueso.getName().contains("_camara")) {
            super.renderRecursively(pila, astro, hueso, tipoRender, buffers, buffer, reRender, frame, luz, overlay, color);
            return;
        }
        // Same steps as GeckoLib's traversal but with rotation swapped for facing the camera;
        // children inherit that orientation.
        pila.pushPose();
        RenderUtil.translateMatrixToBone(pila, hueso);
        RenderUtil.translateToPivotPoint(pila, hueso);
        // Applied at the pivot point and before scaling, so the bone turns around its own pivot
        // and scale stays along the camera-facing axes.
        mirarACamara(pila, hueso.getRotZ());
        RenderUtil.scaleMatrixForBone(pila, hueso);
        RenderUtil.translateAwayFromPivotPoint(pila, hueso);
        buffer = checkAndRefreshBuffer(reRender, buffer, buffers, tipoRender);

        renderCubesOfBone(pila, hueso, buffer, luz, overlay, color);
        renderChildBones(pila, astro, hueso, tipoRender, buffers, buffer, reRender, frame, luz, overlay, color);
        pila.popPose();
    }

    /**
     * Gira la pose hasta que mira a la cámara: se deshace el giro en vista (Rᵀ, ortogonalizado)
     * dejando la traslación; encima se aplica el giro Z del hueso.
     */
    private static void mirarACamara(PoseStack pila, float giroZ) {
        PoseStack.Pose pose = pila.last();
        Matrix4f enVista = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose());
        // Gram-Schmidt over the rows of the model-view matrix: removing scale and shear makes the
        // transpose an exact inverse of the rotation.
        Vector3f x = new Vector3f(enVista.m00(), enVista.m01(), enVista.m02()).normalize();
        Vector3f y = new Vector3f(enVista.m10(), enVista.m11(), enVista.m12());
        y.sub(new Vector3f(x).mul(y.dot(x))).normalize();
        Vector3f z = new Vector3f(enVista.m20(), enVista.m21(), enVista.m22());
        z.sub(new Vector3f(x).mul(z.dot(x))).sub(new Vector3f(y).mul(z.dot(y))).normalize();
        Matrix3f deshacer = new Matrix3f(x, y, z).transpose();
        deshacer.rotateZ(giroZ);
        // The normal matrix receives the same rotation so lighting matches the new orientation.
        pose.pose().mul(new Matrix4f().set(deshacer));
        pose.normal().mul(deshacer);
    }
}

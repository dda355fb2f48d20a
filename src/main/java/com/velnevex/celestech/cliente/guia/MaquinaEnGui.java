package com.velnevex.celestech.cliente.guia;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.GeometriaCacheada;
import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.guia.Plano;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Dibuja el modelo 3D de un {@link Plano} dentro de una GUI, con su animación de
 * trabajo en bucle, o como retrato fantasma tintado.
 */
public final class MaquinaEnGui {

    /** Animable ficticio sin bloque, solo lleva el plano cuyo modelo se dibuja. */
    static final class Vista implements GeoAnimatable {
        final Plano plano;
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        Vista(Plano plano) {
            this.plano = plano;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
            // The clip name follows "animation.<model>.<animation>" and must exist in the plan's
            // animation file, or nothing plays.
            RawAnimation anim = RawAnimation.begin().thenLoop("animation." + plano.modelo() + "." + plano.animacion());
            controladores.add(new AnimationController<>(this, "trabajo", 0, e -> e.setAndContinue(anim)));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object objeto) {
            // Uses the global render clock, since there is no block or level time to drive the
            // animation.
            return RenderUtil.getCurrentTick();
        }
    }

    /** Una vista por plano: la animación vive en la vista y avanza con el reloj. */
    private static final Map<Plano, Vista> VISTAS = new EnumMap<>(Plano.class);

    private static Renderer renderer;
    private static RendererFantasma fantasma;

    private MaquinaEnGui() {
    }

    /**
     * Dibuja la máquina del plano sobre el origen de la pose actual, con luz plena.
     * Las mallas apuntadas se descartan antes y se vacían al buffer después.
     */
    public static void dibujar(PoseStack pose, MultiBufferSource buffers, Plano plano, float partialTick) {
        if (renderer == null) renderer = new Renderer();
        Vista v = VISTAS.computeIfAbsent(plano, Vista::new);
        pose.pushPose();
        // Centra en el bloque y aplica el desplazamiento propio del modelo.
        pose.translate(0.5, 0.0, 0.5);
        // The model offset is stored in model pixels; dividing by 16 converts it to blocks.
        pose.translate(plano.modeloX() / 16f, 0f, plano.modeloZ() / 16f);
        // Clears pending meshes before rendering and flushes them after, so meshes collected for
        // this model are not mixed with others in the same buffer.
        MallasMaquina.descartar();
        // 0xF000F0 is full block and sky light, so the GUI model is never darkened by the world.
        renderer.render(pose, v, buffers, null, null, 0xF000F0, partialTick);
        MallasMaquina.vaciar(buffers);
        pose.popPose();
    }

    /** Tinte de los cubos en el retrato fantasma. */
    private static int tinteFantasma = 0x66A8EEFF;

    /** Alfa de las mallas en el retrato fantasma. */
    private static float alfaMallasFantasma = 0.28f;

    /** Retrato fantasma del plano con el tinte y el alfa por defecto. */
    public static void dibujarFantasma(PoseStack pose, MultiBufferSource buffers, Plano plano, float partialTick) {
        dibujarFantasma(pose, buffers, plano, partialTick, 0x66A8EEFF, 0.28f);
    }

    /** Retrato fantasma del plano con el tinte de cubos y el alfa de mallas dados. */
    public static void dibujarFantasma(PoseStack pose, MultiBufferSource buffers, Plano plano,
                                       float partialTick, int tinteCubos, float alfaMallas) {
        if (fantasma == null) fantasma = new RendererFantasma();
        // These values go into shared static fields that renderCubesOfBone reads. A later call
        // with other values overrides them for every ghost drawn afterwards.
        tinteFantasma = tinteCubos;
        alfaMallasFantasma = alfaMallas;
        Vista v = VISTAS.computeIfAbsent(plano, Vista::new);
        pose.pushPose();
        // Centra en el bloque y aplica el desplazamiento propio del modelo.
        pose.translate(0.5, 0.0, 0.5);
        pose.translate(plano.modeloX() / 16f, 0f, plano.modeloZ() / 16f);
        MallasMaquina.descartar();
        fantasma.render(pose, v, buffers, null, null, 0xF000F0, partialTick);
        MallasMaquina.vaciar(buffers);
        pose.popPose();
    }

    /** Retrato fantasma: cubos tintados con el tipo de render de holograma y luz
     *  plena, sin el hueso del holograma ni los destellos. */
    private static final class RendererFantasma extends GeoObjectRenderer<Vista> {
        RendererFantasma() {
            super(new GeoModel<>() {
                @Override
                public ResourceLocation getModelResource(Vista v) {
                    return CelesTech.id("geo/block/" + v.plano.modelo() + ".geo.json");
                }

                @Override
                public ResourceLocation getTextureResource(Vista v) {
                    return CelesTech.id("textures/block/" + v.plano.modelo() + ".png");
                }

                @Override
                public ResourceLocation getAnimationResource(Vista v) {
                    return CelesTech.id("animations/block/" + v.plano.modelo() + ".animation.json");
                }
            });
        }

        @Override
        public RenderType getRenderType(Vista v, ResourceLocation textura, MultiBufferSource buffers, float partialTick) {
            return TiposRender.cuerpoHolograma(textura);
        }

        @Override
        public void preRender(PoseStack poseStack, Vista v, BakedGeoModel modelo, MultiBufferSource buffers,
                              VertexConsumer buffer, boolean reRender, float partialTick, int luz, int overlay, int color) {
            // Replaces the parent's preRender; it only records the current pose so cube and mesh
            // positions follow this model's transform.
            objectRenderTranslations = new Matrix4f(poseStack.last().pose());
        }

        @Override
        public void renderCubesOfBone(PoseStack poseStack, GeoBone hueso, VertexConsumer buffer, int luz, int overlay, int color) {
            // The ghost skips both the hologram bone and the flash bones entirely and draws cubes
            // with the tint as their colour.
            if (hueso.getName().equals("holograma") || hueso.getName().startsWith("destello")) return;
            GeometriaCacheada.dibujar(poseStack, hueso, buffer, 0xF000F0, overlay, tinteFantasma);
            ResourceLocation geo = getGeoModel().getModelResource((Vista) getAnimatable());
            if (MallasMaquina.tiene(geo)) {
                // -1 as colour leaves mesh tint to the alpha argument alone.
                MallasMaquina.apuntarFantasma(poseStack, geo, hueso, 0xF000F0, overlay, -1, alfaMallasFantasma);
            }
        }
    }

    /** Renderer normal de la vista: omite el holograma y, en el hangar, las antenas. */
    private static final class Renderer extends GeoObjectRenderer<Vista> {
        Renderer() {
            super(new GeoModel<>() {
                @Override
                public ResourceLocation getModelResource(Vista v) {
                    return CelesTech.id("geo/block/" + v.plano.modelo() + ".geo.json");
                }

                @Override
                public ResourceLocation getTextureResource(Vista v) {
                    return CelesTech.id("textures/block/" + v.plano.modelo() + ".png");
                }

                @Override
                public ResourceLocation getAnimationResource(Vista v) {
                    return CelesTech.id("animations/block/" + v.plano.modelo() + ".animation.json");
                }
            });
        }

        @Override
        public void preRender(PoseStack poseStack, Vista v, BakedGeoModel modelo, MultiBufferSource buffers,
                              VertexConsumer buffer, boolean reRender, float partialTick, int luz, int overlay, int color) {
            objectRenderTranslations = new Matrix4f(poseStack.last().pose());
        }

        @Override
        public void renderCubesOfBone(PoseStack poseStack, GeoBone hueso, VertexConsumer buffer, int luz, int overlay, int color) {
            if (hueso.getName().equals("holograma")) return;
            // Hangar: las antenas no se dibujan.
            if (((Vista) getAnimatable()).plano == Plano.HANGAR && (hueso.getName().startsWith("antena_1") || hueso.getName().startsWith("antena_2"))) return;
            GeometriaCacheada.dibujar(poseStack, hueso, buffer, luz, overlay, color);
            // Flash bones keep their cubes but never add attached meshes.
            if (hueso.getName().startsWith("destello")) return;
            ResourceLocation geo = getGeoModel().getModelResource((Vista) getAnimatable());
            if (MallasMaquina.tiene(geo)) {
                MallasMaquina.apuntar(poseStack, geo, hueso, luz, overlay, color);
            }
        }
    }
}

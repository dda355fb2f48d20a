package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.Resplandores;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.item.GafasEstelaresItem;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Renderer GeckoLib de las gafas ({@link GafasEstelaresItem}).
 *
 * <ul>
 *   <li>Los huesos terminados en <i>_brillo</i> llevan luz propia y color de
 *       lámpara según la intensidad que da {@link LucesVisor}.</li>
 *   <li>Los LEDs de la corona se pintan cubo a cubo, cada uno con su propio
 *       brillo.</li>
 *   <li>Los resplandores se apuntan en {@link Resplandores} mientras se pintan
 *       los cubos y se dibujan al final de {@code actuallyRender}.</li>
 * </ul>
 */
public class RendererVisor extends GeoArmorRenderer<GafasEstelaresItem> {

    /**
     * Shared by every render of this renderer; it is only asked for intensities and halo colours
     * by bone name, so it holds no state per wearer here.
     */
    private final LucesVisor luces = new LucesVisor();
    /** Resplandores de las gafas. */
    private final Resplandores resplandores = new Resplandores(0.5F);

    /** Quien lleva las gafas ahora mismo; {@code null} si no es una entidad viva. */
    @Nullable private LivingEntity portador;
    /** Tiempo de la animación, en segundos. */
    private float tiempo;
    /** ¿Se dibujan los resplandores este cuadro? (no en la pasada de sombras
        con shaders, ni fuera del mundo). */
    private boolean conResplandores;
    /** Brillo y halo del hueso actual (se fijan en {@link #renderRecursively},
        se leen en {@link #renderCubesOfBone}). */
    private float brilloActual;
    /**
     * Null means the current bone gets no glow; it is reset at the start of every bone and again
     * after the whole model, so a glow never leaks to the next bone or frame.
     */
    private float @Nullable [] haloActual;

    public RendererVisor() {
        super(new ModeloVisor());
    }

    @Override
    public RenderType getRenderType(GafasEstelaresItem animatable, ResourceLocation texture,
                                      @Nullable MultiBufferSource bufferSource, float partialTick) {
        return TiposRender.armadura(texture);
    }

    @Override
    public void preRender(PoseStack poseStack, GafasEstelaresItem animatable, BakedGeoModel model,
                           @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                           boolean isReRender, float partialTicks, int packedLight, int packedOverlay,
                           int colour) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTicks, packedLight, packedOverlay, colour);
        // Re-render passes keep the wearer, time and glow list of the first pass; resetting here
        // would drop the glows already queued.
        if (isReRender) return;
        // Sin entidad viva no hay portador y el tiempo queda a cero.
        portador = getCurrentEntity() instanceof LivingEntity vivo ? vivo : null;
        // Time comes from the wearer's world game time plus the partial tick, so the lights stay
        // in step across entities in the same world.
        tiempo = portador == null ? 0f : RelojAnimacion.segundos(portador.level().getGameTime(), partialTicks);
        // Solo se está en el mundo si el dispatcher usa la misma orientación que la
        // cámara principal.
        Minecraft mc = Minecraft.getInstance();
        // Compared by reference, not by value: inventory and GUI previews use their own
        // orientation object, so they never match even when the angles are equal.
        boolean enMundo = mc.getEntityRenderDispatcher().cameraOrientation()
                == mc.gameRenderer.getMainCamera().rotation();
        conResplandores = enMundo && !CompatShaders.pasadaSombras();
        // The list starts empty each frame so glows from a frame that never reached actuallyRender
        // are not drawn twice.
        resplandores.vaciar();
    }

    @Override
    public void actuallyRender(PoseStack poseStack, GafasEstelaresItem animatable, BakedGeoModel model,
                                @Nullable RenderType renderType, MultiBufferSource bufferSource,
                                @Nullable VertexConsumer buffer, boolean isReRender, float partialTick,
                                int packedLight, int packedOverlay, int colour) {
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource,
                buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
        // Glows are drawn once, after the super call has painted every cube and queued them all.
        if (isReRender) return;
        if (conResplandores) {
            resplandores.dibujar(bufferSource);
        } else {
            // When glows are off the queue is still emptied, so nothing stays behind for the next
            // frame.
            resplandores.vaciar();
        }
        haloActual = null; // ya no hay cubo en curso
    }

    @Override
    public void renderRecursively(PoseStack poseStack, GafasEstelaresItem animatable,
                                   GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                                   VertexConsumer buffer, boolean isReRender, float partialTick,
                                   int packedLight, int packedOverlay, int colour) {
        String nombre = bone.getName();
        haloActual = null;
        // The crown bone also ends in "_brillo" but is excluded here because renderCubesOfBone
        // lights it cube by cube; without a wearer no bone is lit.
        if (nombre.endsWith("_brillo") && !CORONA.equals(nombre) && portador != null) {
            // Hueso luminoso: luz propia, color de lámpara y su halo.
            float brillo = luces.intensidad(nombre, portador, tiempo);
            // The raw value is kept for the halo threshold, while light and colour get it clamped
            // to 0..1.
            float b = Mth.clamp(brillo, 0f, 1f);
            packedLight = ProgramaLuces.luzPropia(packedLight, b);
            colour = ProgramaLuces.colorLampara(colour, b, 0xFFFFFF);
            // Set before the super call, because renderCubesOfBone for this same bone reads them
            // during it.
            brilloActual = brillo;
            haloActual = luces.halo(nombre);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                   int packedLight, int packedOverlay, int colour) {
        // Hidden bones paint nothing and queue no glow, including the crown.
        if (bone.isHidden()) return;
        if (CORONA.equals(bone.getName()) && portador != null) {
            // Cada LED de la corona brilla por separado.
            List<GeoCube> cubos = bone.getCubes();
            float[] halo = luces.halo(CORONA);
            for (int i = 0; i < cubos.size(); i++) {
                // Each LED's brightness depends on its index and the cube count, e.g. cube 2 of 8.
                float brillo = luces.piloto(i, cubos.size(), portador, tiempo);
                float b = Mth.clamp(brillo, 0f, 1f);
                // The push/pop pair is balanced around the cube, so the pose read for the glow
                // below is the bone's pose, not the cube's.
                poseStack.pushPose();
                renderCube(poseStack, cubos.get(i), buffer,
                        ProgramaLuces.luzPropia(packedLight, b), packedOverlay,
                        ProgramaLuces.colorLampara(colour, b, 0xFFFFFF));
                poseStack.popPose();
                // Below 0.05 brightness the LED queues no glow; the raw value, not the clamped
                // one, is compared.
                if (conResplandores && halo != null && brillo > 0.05f) {
                    resplandores.apuntar(poseStack.last().pose(),
                            java.util.List.of(cubos.get(i)), brillo, halo);
                }
            }
            // The crown never goes through the normal cube painting, or its cubes would be painted
            // twice.
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        // Resplandor del hueso, con sus cubos.
        if (conResplandores && haloActual != null && brilloActual > 0.05f
                && !bone.getCubes().isEmpty()) {
            resplandores.apuntar(poseStack.last().pose(), bone.getCubes(), brilloActual, haloActual);
        }
    }

    /** Hueso de los LEDs de la corona, que se pintan cubo a cubo. */
    private static final String CORONA = "leds_corona_brillo";
}

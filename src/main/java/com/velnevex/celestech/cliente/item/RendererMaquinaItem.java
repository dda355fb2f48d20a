package com.velnevex.celestech.cliente.item;

import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.item.MaquinaGeoItem;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Renderizador GeoItemRenderer (GeckoLib) de la carcasa de las máquinas como
 * ítem. Los huesos de luz (terminados en {@code _brillo}) se pintan con luz y
 * color propios en {@link #renderRecursively}, y las mallas asociadas a los
 * huesos se apuntan en {@link MallasMaquina}.
 */
public class RendererMaquinaItem extends GeoItemRenderer<MaquinaGeoItem> {

    /** Brillo de las luces del ítem. */
    private static final float LAMPARA = 0.7F;

    /** Intensidad de los pilotos apagados. */
    private static final float PILOTO_APAGADO = 0.1F;

    public RendererMaquinaItem() {
        super(new ModeloMaquinaItem());
    }

    @Override
    public void setupLightingForGuiRender() {
        // Luz de dibujo en 3D también en el inventario.
        Lighting.setupFor3DItems();
    }

    /**
     * Nivel de brillo (luz y color) de una luz según su hueso: -1 si no se
     * pinta en el ítem; si no, tenue para los pilotos y {@link #LAMPARA} para
     * el resto.
     */
    static float brillo(String hueso) {
        // Bones listed here return -1, so renderRecursively drops the bone and all of its children
        // in the item view.
        switch (hueso) {
            // Luces que el ítem no pinta.
            case "plasma_brillo", "corona_brillo", "arco_brillo", "colada_brillo", "descarga_brillo",
                 "laser_brillo", "burbujas_brillo", "burbujas_h_brillo", "burbujas_o_brillo", "tocho_brillo",
                 "entrada_brillo", "agua_brillo", "flujo_brillo", "llamas_brillo" -> {
                return -1F;
            }
            default -> {
            }
        }
        // Pilotos de estado: aquí se ven tenues.
        if (hueso.startsWith("carga_") || hueso.startsWith("presion_") || hueso.startsWith("temp_")
                || hueso.startsWith("punta_") || hueso.startsWith("nivel_") || hueso.startsWith("piloto_")) {
            return PILOTO_APAGADO;
        }
        return LAMPARA;
    }

    @Override
    public void renderRecursively(PoseStack poseStack, MaquinaGeoItem animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int color) {
        String nombre = bone.getName();
        // Los huesos de luz terminan en "_brillo".
        if (nombre.endsWith("_brillo")) {
            float b = brillo(nombre);
            // Returning before super.renderRecursively also skips every child bone, not only this
            // bone's cubes.
            if (b < 0F) {
                return; // luz que no se pinta en el ítem
            }
            // Only "_brillo" bones get their own light and colour; every other bone keeps the
            // incoming packedLight and color.
            packedLight = ProgramaLuces.luzPropia(packedLight, b);
            color = ProgramaLuces.colorLampara(color, b, 0xFFFFFF);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, color);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                  int packedOverlay, int color) {
        String nombre = bone.getName();
        // En el ítem se omite el holograma y, en el hangar de drones, las
        // antenas 1 y 2.
        if (nombre.equals("holograma")
                || (((MaquinaGeoItem) this.getAnimatable()).geo().getPath().contains("hangar_drones")
                    && (nombre.startsWith("antena_1") || nombre.startsWith("antena_2")))) {
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, color);
        // The cubes are drawn first; hidden bones and "destello" bones stop here so that no meshes
        // are recorded for them.
        if (bone.isHidden() || bone.getName().startsWith("destello")) {
            return;
        }

        // Mallas del modelo asociadas al hueso.
        ResourceLocation geo = this.getGeoModel().getModelResource((MaquinaGeoItem) this.getAnimatable());
        // Meshes are only recorded for models that MallasMaquina knows about; other geo files draw
        // only their cubes.
        if (MallasMaquina.tiene(geo)) {
            MallasMaquina.apuntar(poseStack, geo, bone, packedLight, packedOverlay, color);
        }
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext transformType,
                             PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Se descarta lo que quedara apuntado antes de dibujar este ítem.
        MallasMaquina.descartar();
        // The order matters: discard leftovers, draw the item so its bones record meshes, then
        // flush them; flushing before drawing would lose this item's meshes.
        super.renderByItem(stack, transformType, poseStack, bufferSource, packedLight, packedOverlay);
        // Se dibujan las mallas apuntadas durante el dibujo.
        MallasMaquina.vaciar(bufferSource);
    }
}

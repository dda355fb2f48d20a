/*
 * Draws a visor worn in a Curios slot by reusing the GeckoLib RendererVisor on the head of the
 * parent layer's humanoid model. registrar binds the same factory to each of the three visor
 * items. render gives up unless the parent model is humanoid and the head armour slot holds no
 * visor. It then prepares the renderer as if the stack sat in the head slot, copies the humanoid
 * pose into it and draws.
 */
package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.visor.VisorDatos;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Renderer de Curios para los visores: pinta el modelo GeckoLib de las gafas
 * en la cabeza del modelo humanoide de la capa padre.
 */
public final class VisorEnCurios implements ICurioRenderer {

    /** Registra este renderer para los tres visores. */
    public static void registrar() {
        CuriosRendererRegistry.register(ModItems.GAFAS_ESTELARES.get(), VisorEnCurios::new);
        CuriosRendererRegistry.register(ModItems.VISOR_AVANZADO.get(), VisorEnCurios::new);
        CuriosRendererRegistry.register(ModItems.VISOR_HIPERAVANZADO.get(), VisorEnCurios::new);
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack,
            SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource renderTypeBuffer, int light, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!(renderLayerParent.getModel() instanceof HumanoidModel cabeza)) return;
        // Si ya lleva un visor en la cabeza, ese se pinta como armadura.
        if (VisorDatos.esVisor(slotContext.entity().getItemBySlot(EquipmentSlot.HEAD))) return;
        RendererVisor renderer = ProveedorVisor.renderer();
        // Binds the wearer, the stack and the HEAD slot before drawing. RendererVisor.preRender
        // reads the current entity from this to set its wearer and animation time.
        renderer.prepForRender(slotContext.entity(), stack,
                EquipmentSlot.HEAD, cabeza, renderTypeBuffer,
                partialTicks, limbSwing, limbSwingAmount, netHeadYaw, headPitch);
        // Copies the humanoid's part poses so the glasses follow the head's yaw and pitch.
        cabeza.copyPropertiesTo(renderer);
        // A colour of -1 has every channel at full, so the model is drawn without a tint.
        renderer.renderToBuffer(poseStack, null,
                light, OverlayTexture.NO_OVERLAY, -1);
    }
}

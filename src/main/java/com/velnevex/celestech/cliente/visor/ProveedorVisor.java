/*
 * Supplies GeckoLib with the visor's armour renderer: a single RendererVisor built on the first
 * request and returned for every later call.
 */
package com.velnevex.celestech.cliente.visor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

/** Da a GeckoLib el renderer de armadura del visor, creado una sola
 * vez y compartido. */
public final class ProveedorVisor implements GeoRenderProvider {
    @Nullable
    private static RendererVisor renderer;

    public static RendererVisor renderer() {
        if (renderer == null) {
            renderer = new RendererVisor();
        }
        return renderer;
    }

    /**
     * Every parameter is ignored, so each entity, stack and slot gets the same renderer object.
     */
    @Override
    public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
            @Nullable T entidad,
            ItemStack stack,
            @Nullable EquipmentSlot ranura,
            @Nullable HumanoidModel<T> original
    ) {
        return renderer();
    }
}

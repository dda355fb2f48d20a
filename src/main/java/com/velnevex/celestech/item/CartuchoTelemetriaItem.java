package com.velnevex.celestech.item;

import net.minecraft.world.item.Item;

/**
 * Cartucho de telemetría; sin comportamiento propio.
 */
public class CartuchoTelemetriaItem extends Item {

    /**
     * The class itself adds no state or behaviour beyond Item.
     */
    public CartuchoTelemetriaItem(Item.Properties propiedades) {
        super(propiedades);
    }
}

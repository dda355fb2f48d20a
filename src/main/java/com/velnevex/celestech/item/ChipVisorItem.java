package com.velnevex.celestech.item;

import net.minecraft.world.item.Item;

/**
 * Chip visor identificado por su {@code id}; sin comportamiento propio.
 */
public class ChipVisorItem extends Item {

    /**
     * Only stored and exposed through id(); this class does not interpret it.
     */
    private final String id;

    public ChipVisorItem(Properties propiedades, String id) {
        // Forced to a stack size of 1.
        super(propiedades.stacksTo(1));
        this.id = id;
    }

    public String id() {
        return id;
    }
}

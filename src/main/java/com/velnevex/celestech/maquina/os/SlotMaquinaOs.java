/*
 * A container slot backed by an item handler whose visibility is decided by a supplier, so a
 * screen can show or hide it without rebuilding the slot list.
 */
package com.velnevex.celestech.maquina.os;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/** Ranura que solo está activa mientras el proveedor dado lo indique. */
public class SlotMaquinaOs extends SlotItemHandler {

    /**
     * Queried on every isActive call, so the result follows whatever state the supplier reads at
     * that moment.
     */
    private final BooleanSupplier activa;

    public SlotMaquinaOs(IItemHandler itemHandler, int index, int xPosition, int yPosition,
                         BooleanSupplier activa) {
        super(itemHandler, index, xPosition, yPosition);
        this.activa = activa;
    }

    @Override
    public boolean isActive() { return activa.getAsBoolean(); }
}

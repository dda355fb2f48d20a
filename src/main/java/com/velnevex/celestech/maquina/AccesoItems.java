/*
 * Wraps another item handler and forwards every call to it, except that inserts and extracts must
 * first pass per-slot checks from the two predicates; slot count, contents and limits pass through
 * unchanged.
 */
package com.velnevex.celestech.maquina;

import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Vista de un inventario que filtra, ranura por ranura, qué se puede meter y qué se puede sacar. */
public record AccesoItems(IItemHandler inventario, BiPredicate<Integer, ItemStack> puedeMeter,
	IntPredicate puedeSacar) implements IItemHandler {

    @Override
    public int getSlots() {
	return inventario.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
	return inventario.getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simular) {
	if (!puedeMeter.test(slot, stack)) {
	    // Returning the stack unchanged means nothing was accepted; the inner handler is never
	    // called, even when simulating.
	    return stack;
	}
	return inventario.insertItem(slot, stack, simular);
    }

    @Override
    public ItemStack extractItem(int slot, int cantidad, boolean simular) {
	if (!puedeSacar.test(slot)) {
	    // Blocked slots yield an empty stack, though getStackInSlot still shows their contents.
	    return ItemStack.EMPTY;
	}
	return inventario.extractItem(slot, cantidad, simular);
    }

    @Override
    public int getSlotLimit(int slot) {
	return inventario.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
	return puedeMeter.test(slot, stack) && inventario.isItemValid(slot, stack);
    }
}

/*
 * Presents several item handlers as one, numbering slots consecutively in the order the parts were
 * given; each call finds the owning part with de, converts the index with local, then forwards.
 * Part sizes are re-read on every call, so a part that changes size shifts every later slot.
 */
package com.velnevex.celestech.maquina;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Varios inventarios vistos como uno solo, con sus slots corridos uno tras otro. */
public final class ItemsUnidos implements IItemHandler {

    private final IItemHandler[] partes;

    public ItemsUnidos(IItemHandler... partes) {
	this.partes = partes;
    }

    /**
     * Subtracts each part's slot count until the index fits: with parts of 2 and 3 slots, slot 3
     * skips the first and lands in the second; past the total it throws.
     */
    private IItemHandler de(int slot) {
	for (IItemHandler p : partes) {
	    if (slot < p.getSlots()) {
		return p;
	    }
	    slot -= p.getSlots();
	}
	throw new IndexOutOfBoundsException();
    }

    /** El slot que le toca adentro de su parte. */
    private int local(int slot) {
	// Same walk as de, so both agree; in that example slot 3 becomes index 1.
	for (IItemHandler p : partes) {
	    if (slot < p.getSlots()) {
		return slot;
	    }
	    slot -= p.getSlots();
	}
	throw new IndexOutOfBoundsException();
    }

    @Override
    public int getSlots() {
	int n = 0;
	for (IItemHandler p : partes) {
	    n += p.getSlots();
	}
	return n;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
	return de(slot).getStackInSlot(local(slot));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simular) {
	return de(slot).insertItem(local(slot), stack, simular);
    }

    @Override
    public ItemStack extractItem(int slot, int cantidad, boolean simular) {
	return de(slot).extractItem(local(slot), cantidad, simular);
    }

    @Override
    public int getSlotLimit(int slot) {
	return de(slot).getSlotLimit(local(slot));
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
	return de(slot).isItemValid(local(slot), stack);
    }
}

/*
 * Wraps Curios API lookups on a living entity's equipped-curio slots: whether an item is worn, the
 * first stack matching a filter, all non-empty stacks, and whether any stack matches. Each query
 * falls back to false, an empty stack or an empty list when the entity has no curios inventory.
 */
package com.velnevex.celestech.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;

public final class CompatCurios {

	/**
	 * Evaluated once, when the class loads, from the mod list's record of the curios mod.
	 */
	public static final boolean CARGADO = ModList.get().isLoaded("curios");

	private CompatCurios() {
	}

	public static boolean lleva(LivingEntity entidad, Item item) {
		return CuriosApi.getCuriosInventory(entidad).map(inventario -> inventario.isEquipped(item)).orElse(false);
	}

	/**
	 * Slots are tested in index order with empty ones included, so the filter must cope with empty
	 * stacks.
	 */
	public static ItemStack primero(LivingEntity entidad, Predicate<ItemStack> filtro) {
		return CuriosApi.getCuriosInventory(entidad).map(inv -> {
			IItemHandlerModifiable handler = inv.getEquippedCurios();
			for (int i = 0; i < handler.getSlots(); i++) {
				ItemStack pila = handler.getStackInSlot(i);
				if (filtro.test(pila)) {
					return pila;
				}
			}
			return ItemStack.EMPTY;
		}).orElse(ItemStack.EMPTY);
	}

	public static List<ItemStack> equipados(LivingEntity entidad) {
		List<ItemStack> l = new ArrayList<>();
		CuriosApi.getCuriosInventory(entidad).ifPresent(inv -> {
			IItemHandlerModifiable handler = inv.getEquippedCurios();
			for (int i = 0; i < handler.getSlots(); i++) {
				// Empty slots are skipped, and the list is built fresh on each call.
				if (!handler.getStackInSlot(i).isEmpty())
					l.add(handler.getStackInSlot(i));
			}
		});
		return l;
	}

	public static boolean buscar(LivingEntity entidad, Predicate<ItemStack> filtro) {
		return CuriosApi.getCuriosInventory(entidad).map(inv -> {
			IItemHandlerModifiable handler = inv.getEquippedCurios();
			for (int i = 0; i < handler.getSlots(); i++) {
				if (filtro.test(handler.getStackInSlot(i)))
					return true;
			}
			return false;
		}).orElse(false);
	}
}

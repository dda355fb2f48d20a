/*
 * Container menu for the condenser, made of three input slots and two take-only output slots on
 * the block entity's inventory, followed by the player's inventory. Thirteen synced integers hold
 * the condenser's data, and the accessor methods decode them into energy, state, target, fluid
 * amounts, progress and angles. The network constructor reads the block position from the buffer,
 * looks up the block entity, and pairs it with a blank data array that addDataSlots keeps filled.
 */
package com.velnevex.celestech.condensador;

import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.maquina.os.SlotMaquinaOs;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class CondensadorMenu extends AbstractContainerMenu implements MenuDeMaquina {

	public static final int X_ENTRADA = 207;
	public static final int Y_ENTRADA = 48;
	public static final int PASO = 19;
	public static final int X_SALIDA = 207;
	public static final int Y_SALIDA = 76;
	public static final int X_INVENTARIO = 69;
	public static final int Y_INVENTARIO = 176;
	/**
	 * Must equal the 3 input plus 2 output slots added first, because quickMoveStack splits the
	 * slot list at this index.
	 */
	private static final int RANURAS_PROPIAS = 5;

	public final CondensadorBE condensador;
	private final ContainerData datos;
	/**
	 * Every machine slot reads this through a lambda, so changing it also affects slots already
	 * added, and quickMoveStack refuses to insert while it is false.
	 */
	public boolean mostrarRanurasProduccion = true;

	public CondensadorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), CondensadorBE.class), new SimpleContainerData(13));
	}

	public CondensadorMenu(int id, Inventory inv, CondensadorBE condensador, ContainerData datos) {
		super(ModMenus.CONDENSADOR.get(), id);
		this.condensador = condensador;
		this.datos = datos;

		for (int i = 0; i < 3; i++)
			addSlot(new SlotMaquinaOs(condensador.inventario(), 0 + i, X_ENTRADA + i * PASO, Y_ENTRADA, () -> mostrarRanurasProduccion));
		for (int i = 0; i < 2; i++) {
			addSlot(new SlotMaquinaOs(condensador.inventario(), 3 + i, X_SALIDA + i * PASO, Y_SALIDA, () -> mostrarRanurasProduccion) {
				@Override
				public boolean mayPlace(ItemStack stack) {
					return false;
				}
			});
		}

		// The main inventory uses player indices 9 to 35, so row 1, column 2 is index 20, drawn at
		// x 105, y 194.
		for (int fila = 0; fila < 3; fila++) {
			for (int col = 0; col < 9; col++)
				addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
		}
		for (int col = 0; col < 9; col++)
			addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
		addDataSlots(datos);
	}

	public float energia() {
		return datos.get(0) / 1000f;
	}

	public EstadoCondensador estado() {
		// floorMod turns any out-of-range value into a valid index, so -1 maps to 3, which is
		// VOLVIENDO.
		return EstadoCondensador.values()[Math.floorMod(datos.get(1), EstadoCondensador.values().length)];
	}

	public int pausa() {
		return datos.get(2);
	}

	@Nullable
	public ObjetoProfundo objetivo() {
		return ObjetoProfundo.porIndice(datos.get(3));
	}

	public int gas() {
		return datos.get(4) * 10;
	}

	public int entrada() {
		return datos.get(5) * 10;
	}

	public int entrada2() {
		return datos.get(11) * 10;
	}

	public float progreso() {
		return datos.get(6) / 1000f;
	}

	public boolean condensando() {
		return datos.get(7) != 0;
	}

	public float giro() {
		// The short cast reads the value as signed 16-bit, so a raw 65526 becomes -10 and yields
		// -1.0.
		return (short) datos.get(8) / 10f;
	}

	public float elevacion() {
		return (short) datos.get(9) / 10f;
	}

	public int energiaK() {
		return datos.get(10);
	}

	public int estadoOsPack() {
		return datos.get(12);
	}

	@Override
	public ItemStack quickMoveStack(Player jugador, int indice) {
		Slot slot = slots.get(indice);
		if (!slot.hasItem())
			return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack copia = stack.copy();
		// Stacks from the player side go only to input slots 0 to 2, never to the outputs.
		if (indice < RANURAS_PROPIAS) {
			// A stack from a machine slot goes to the player slots, which are filled starting from
			// the last slot.
			if (!moveItemStackTo(stack, RANURAS_PROPIAS, slots.size(), true))
				return ItemStack.EMPTY;
		} else if (!mostrarRanurasProduccion || !moveItemStackTo(stack, 0, 3, false))
			return ItemStack.EMPTY;
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		// Returning the copy reports that something moved, and EMPTY reports that nothing did.
		return copia;
	}

	@Override
	public BlockPos posicionMaquina() {
		return condensador.getBlockPos();
	}

	@Override
	public boolean stillValid(Player jugador) {
		// 100 is a squared distance, so the player must be within ten blocks of the block's
		// center.
		return !condensador.isRemoved() && jugador.distanceToSqr(condensador.getBlockPos().getCenter()) <= 100d && MenuDeMaquina.puedeSeguir(jugador, condensador);
	}
}

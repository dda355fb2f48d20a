/*
 * Builds the container for a machine block entity, adding 12 input slots and 8 take-only output
 * slots from the machine's item handler, then the player's 27 inventory and 9 hotbar slots, and
 * finally 11 synced integers. The client constructor reads a block position from the network
 * buffer, finds the machine there and starts from a blank data array that synchronisation fills
 * in. The server constructor passes the live data instead. Accessors decode the integers for the
 * screen, and shift-click moves stacks between the machine's slots and the player's.
 */
package com.velnevex.celestech.astillero;

import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.MenuDeMaquina;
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
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Container del {@linkplain AstilleroBE Astillero}: las 12
 * ranuras de entrada, las 8 de SALIDA (extraer, no poner a mano), el inventario del jugador y los
 * datos sincronizados (energía, motivo de parada, progreso de la parte, pedido y selección).
 */
public class AstilleroMenu extends AbstractContainerMenu implements MenuDeMaquina {
	// Geometría de las ranuras.
	public static final int X_ENTRADA = 12;
	public static final int Y_RANURAS = 150;
	public static final int X_SALIDA = 200;
	public static final int X_INVENTARIO = 69;
	public static final int Y_INVENTARIO = 209;
	public static final int COLUMNAS_ENTRADA = 6;
	public static final int COLUMNAS_SALIDA = 4;

	/**
	 * Number of machine slots (12 input plus 8 output), so indices below it belong to the machine
	 * and the rest to the player.
	 */
	private static final int PROPIAS = 20;

	public final AstilleroBE astillero;
	private final ContainerData datos;

	/** Constructor de cliente (vía menú por red). */
	public AstilleroMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		// The 11 entries must match the server's data, because addDataSlots registers one synced
		// slot per entry, in order.
		this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), AstilleroBE.class),
				new SimpleContainerData(11));
	}

	/** Constructor de servidor. */
	public AstilleroMenu(int id, Inventory inv, AstilleroBE astillero, ContainerData datos) {
		super(ModMenus.ASTILLERO.get(), id);
		this.astillero = astillero;
		this.datos = datos;

		// Entrada (0..11), 6×2.
		for (int s = 0; s < 12; s++)
			addSlot(new SlotItemHandler(astillero.inventario(), s,
					X_ENTRADA + (s % COLUMNAS_ENTRADA) * 18, Y_RANURAS + (s / COLUMNAS_ENTRADA) * 18));
		// Salida (12..19), 4×2 — solo extraer.
		for (int s = 0; s < 8; s++)
			addSlot(new SlotItemHandler(astillero.inventario(), 12 + s,
					X_SALIDA + (s % COLUMNAS_SALIDA) * 18, Y_RANURAS + (s / COLUMNAS_SALIDA) * 18) {
				// Refusing placement makes indices 12..19 take-only, and shift-click never targets
				// them either.
				@Override
				public boolean mayPlace(ItemStack stack) {
					return false;
				}
			});

		// Inventario del jugador y barra.
		for (int fila = 0; fila < 3; fila++)
			for (int col = 0; col < 9; col++)
				addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
		// The hotbar row sits 58 pixels below the first inventory row, which is three 18-pixel
		// rows plus a 4-pixel gap.
		for (int col = 0; col < 9; col++)
			addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));

		// Registered after all slots, and the accessors below read these entries by fixed index.
		addDataSlots(datos);
	}

	/**
	 * Stored times 1000, so a raw 750 reads as 0.75.
	 */
	public float energia() { return datos.get(0) / 1000f; }
	public int energiaFE() { return DatosMenu.unir(datos.get(1), datos.get(2)); }
	public AstilleroBE.Motivo motivo() { return AstilleroBE.Motivo.de(datos.get(3)); }
	public float progreso() { return datos.get(4) / 1000f; }
	public int segundosRestantes() { return datos.get(5); }
	public int pendientes() { return datos.get(6); }
	public int cantidad() { return datos.get(7); }
	/**
	 * Any nonzero value counts as true.
	 */
	public boolean fabricando() { return datos.get(8) != 0; }
	public int cohete() { return datos.get(9); }
	public int parte() { return datos.get(10); }

	@Override
	public ItemStack quickMoveStack(Player jugador, int indice) {
		Slot slot = slots.get(indice);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack copia = stack.copy();
		// A machine stack goes to the player slots, filled from the end (hotbar first). A player
		// stack is only tried against input slots 0..11.
		if (indice < PROPIAS) {
			if (!moveItemStackTo(stack, PROPIAS, slots.size(), true)) return ItemStack.EMPTY;
		} else if (!moveItemStackTo(stack, 0, 12, false)) {
			return ItemStack.EMPTY;
		}
		// An emptied slot is cleared and a partial move is marked changed. Returning the copy
		// signals that something moved, while EMPTY ends repeated shift-click moves.
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return copia;
	}

	@Override
	public BlockPos posicionMaquina() { return astillero.getBlockPos(); }

	@Override
	public boolean stillValid(Player jugador) {
		return MenuDeMaquina.valida(jugador, astillero);
	}
}

/*
 * Opens a slotless menu for a server player under a translated title, stays open only while the
 * player has an assembler, and moves nothing on shift-click.
 */
package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Menú de la biblioteca del ensamblador: sin slots, solo se abre y se lee. */
public class BibliotecaMenu extends AbstractContainerMenu {
	/**
	 * The buffer is ignored, so the client builds the same empty menu as the server.
	 */
	public BibliotecaMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		this(id, inv);
	}

	public BibliotecaMenu(int id, Inventory inv) {
		super(ModMenus.BIBLIOTECA_ENSAMBLADOR.get(), id);
	}

	public static void abrir(ServerPlayer jugador) {
		jugador.openMenu(new SimpleMenuProvider(
				(id, inv, p) -> new BibliotecaMenu(id, inv),
				Component.translatable("gui.celestech.biblioteca.titulo")));
	}

	@Override
	public ItemStack quickMoveStack(Player jugador, int indice) {
		// With no slots, shift-click has nothing to move.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player jugador) {
		// Closes the menu once Colocacion.ensamblador returns an empty stack for this player.
		return !Colocacion.ensamblador(jugador).isEmpty();
	}
}

package com.velnevex.celestech.banco;

import com.velnevex.celestech.maquina.DatosMenu;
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

/**
 * Menú del banco de energía: sus celdas en ranuras ({@link BancoBE#CELDAS_POR_PISO} por piso)
 * y el inventario del jugador.
 */
public class BancoMenu extends AbstractContainerMenu implements MenuDeMaquina {

	/** X del inventario del jugador. */
	public static final int X_INVENTARIO = 69;
	/** Y de las 3 filas de la mochila. La hotbar va 58px abajo. */
	public static final int Y_INVENTARIO = 176;

	// ── La cuadrícula de las celdas sobre la textura ──

	/** X de origen del módulo en la textura. */
	public static final float OX = 118f;
	/** Píxeles de imagen por píxel de la UV. */
	public static final float K = 2.25f;

	/** Margen inferior del módulo, en píxeles de la UV. */
	public static final float BASE = 8f;
	/** Alto de cada fila de celdas, en píxeles de la UV. */
	public static final float FILA = 16f;

	/** Suelo del módulo en píxeles de imagen; más abajo con 5 pisos o más. */
	public static float suelo(int pisos) {
		// From 5 floors up the module is drawn 10 px lower.
		return pisos >= 5 ? 264f : 254f;
	}

	/**
	 * Caja en píxeles de imagen de la celda de la fila {@code h} (h = 0 abajo) y la columna
	 * {@code c} (c = 0 a la izquierda).
	 */
	public static int[] caja(int h, int c, int pisos) {
		// Centro vertical de la fila, subiendo desde el suelo.
		float piso = suelo(pisos) - K * (BASE + h * FILA + 8f);
		// Example: h=0, c=2, 3 floors: piso = 254 − 2.25·16 = 218, so the box is {282, 200}.
		return new int[] {
			// Columnas cada 40 px, con 16 px más de separación entre la segunda y la tercera.
			186 + c * 40 + (c >= 2 ? 16 : 0),
			// Esquina superior, redondeada a par.
			2 * Math.round((piso - 18f) / 2f)
		};
	}

	/** Posición de la ranura del slot {@code s}: la caja de su celda a mitad de escala. */
	public static int[] posicion(int s, int pisos) {
		int[] c = caja(s / CELDAS_POR_PISO, s % CELDAS_POR_PISO, pisos);
		// Halves the image box, rounding up: {282,200} becomes slot position {142,101}.
		return new int[] { (c[0] + 2) / 2, (c[1] + 2) / 2 };
	}

	private static final int CELDAS_POR_PISO = BancoBE.CELDAS_POR_PISO;

	public final BancoBE banco;
	private final ContainerData datos;

	/** Si se muestran las ranuras de celdas. */
	public boolean mostrarRanurasProduccion = true;

	/** Lado del cliente: recupera el banco de la posición enviada por {@link RegistryFriendlyByteBuf}. */
	public BancoMenu(int id, Inventory inventarioJugador, RegistryFriendlyByteBuf buf) {
		this(id, inventarioJugador,
				MenuDeMaquina.maquinaEn(inventarioJugador, buf.readBlockPos(), BancoBE.class),
				new SimpleContainerData(BancoBE.DATOS));
	}

	/**
	 * Constructor común (servidor y cliente).
	 *
	 * @param datos Estado del banco.
	 *             <ul>
	 *                 <li>Servidor: vivo, del {@link BancoBE}.</li>
	 *                 <li>Cliente: sincronizado ({@link BancoBE#datos()}).</li>
	 *             </ul>
	 */
	public BancoMenu(int id, Inventory inventarioJugador, BancoBE banco, ContainerData datos) {
		super(ModMenus.BANCO.get(), id);
		this.banco = banco;
		this.datos = datos;

		// Las celdas; las que no caben en el alto actual se ocultan y toman la posición
		// del último hueco.
		int pisos = banco.pisos();
		for (int slot = 0; slot < BancoBE.CELDAS_MAX; slot++) {
			final int s = slot;
			// Slots beyond the current height reuse the last visible slot position and stay
			// hidden; the max(0, …) avoids −1 if there were no floors.
			int[] p = posicion(Math.min(slot, Math.max(0, pisos * CELDAS_POR_PISO - 1)), pisos);
			// Hidden slots are inactive, but they still exist so that indices 0..19 stay stable.
			addSlot(new SlotMaquinaOs(banco.celdas(), s, p[0], p[1], () -> mostrarRanurasProduccion && s < banco.huecos()));
		}

		// Mochila (sin la hotbar) y barra de acceso rápido.
		for (int fila = 0; fila < 3; fila++)
			for (int col = 0; col < 9; col++)
				addSlot(new Slot(inventarioJugador, col + fila * 9 + 9,
						X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
		for (int col = 0; col < 9; col++)
			addSlot(new Slot(inventarioJugador, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));

		// On the server datos is live from the bank; on the client a SimpleContainerData of size
		// DATOS filled by sync.
		addDataSlots(datos);
	}

	/** @return Carga de energía, 0..1, para la caja del menú. */
	public float carga() {
		return datos.get(0) / 1000f;
	}

	/** @return Energía actual en FE. */
	public int energiaFE() {
		return DatosMenu.unir(datos.get(1), datos.get(2));
	}

	/** @return Capacidad total en FE — crece con las celdas puestas. */
	public int capacidad() {
		return DatosMenu.unir(datos.get(3), datos.get(4));
	}

	/** @return Flujo neto por tick; negativo = descargando. */
	public int flujo() {
		return datos.get(5);
	}

	/** @return Altura del banco en pisos (3–6). */
	public int alto() {
		return datos.get(6);
	}

	/** @return Estado actual (REPOSO/CARGANDO/DESCARGANDO). */
	public BancoBE.Estado estado() {
		BancoBE.Estado[] estados = BancoBE.Estado.values();
		// floorMod keeps a corrupt or unsynced value inside the enum range.
		return estados[Math.floorMod(datos.get(7), estados.length)];
	}

	/** Estado empaquetado del OS del banco. */
	public int estadoOsPack() {
		return datos.get(8);
	}

	/** @return ¿Está el banco en pausa? */
	public boolean enPausa() {
		return datos.get(9) != 0;
	}

	@Override
	public ItemStack quickMoveStack(Player jugador, int indice) {
		Slot slot = slots.get(indice);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack copia = stack.copy();

		// Slots 0..19 are the bank's, then 27 backpack slots and 9 hotbar slots.
		if (indice < BancoBE.CELDAS_MAX) {
			// Slot del banco → mochila o barra rápida.
			if (!moveItemStackTo(stack, BancoBE.CELDAS_MAX, slots.size(), true))
				return ItemStack.EMPTY;
		} else if (!mostrarRanurasProduccion || !BancoBE.esCelda(stack)
				|| !moveItemStackTo(stack, 0, banco.huecos(), false)) {
			// Mochila/barra → si no es celda, no entra al banco.
			return ItemStack.EMPTY;
		}

		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return copia;
	}

	@Override
	public BlockPos posicionMaquina() {
		return banco.getBlockPos();
	}

	@Override
	public boolean stillValid(Player jugador) {
		// Within 10 blocks of the block centre (100 is that distance squared).
		return !banco.isRemoved() && jugador.distanceToSqr(banco.getBlockPos().getCenter()) <= 100.0
				&& MenuDeMaquina.puedeSeguir(jugador, banco);
	}
}

package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.util.Equivalentes;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * El <span class="celes">Cargador de Estructuras</span>: fábrica de estructuras para el
 * <i>Ensamblador de Estructuras</i>. El jugador pone materiales y un ensamblador en la
 * máquina y elige plano y tier; la máquina cobra el coste (energía y materiales), tarda,
 * y suma una unidad de esa estructura a la biblioteca del ensamblador.
 *
 * <p>13 slots: 12 materiales + 1 solo para el ensamblador.
 */
public class CargadorEstructurasBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAcciones, ConAvisos {
	public static final Multibloque ESTRUCTURA = Multibloque.porCapas(new String[][]{{
			"MC",
			"CC",
	}});
	public static final float OFFSET_X = 8.0f;
	public static final float OFFSET_Z = 8.0f;

	public static final int MATERIALES = 12;
	/**
	 * The assembler slot follows the 12 material slots, indexes 0..11, so the inventory holds
	 * MATERIALES + 1.
	 */
	public static final int SLOT_ENSAMBLADOR = 12;

	// Acciones del menú.
	public static final int ACCION_PLANO = 0;   // valor = índice de Plano.values()
	public static final int ACCION_TIER = 1;
	public static final int ACCION_FABRICAR = 2;

	// Vector de datos hacia el menú (orden fijo).
	public static final int DATOS = 9;
	public static final int TICKS_PULSO = 40;

	// Motivo del estado (visor): por qué no fabrica ahora.
	public static final int OK = 0;
	/**
	 * Reasons are checked in this order by motivo: missing assembler first, then full library,
	 * then materials.
	 */
	public static final int SIN_ENSAMBLADOR = 1;
	public static final int ENSAMBLADOR_LLENO = 2;
	public static final int FALTAN_MATERIALES = 3;

	private static final RawAnimation ANIM_REPOSO = RawAnimation.begin().thenLoop("animation.cargador_estructuras.reposo");
	private static final RawAnimation ANIM_FUNCIONANDO = RawAnimation.begin().thenLoop("animation.cargador_estructuras.funcionando");
	/** Al terminar una fabricación: se reproduce una vez y vuelve al reposo. */
	private static final RawAnimation ANIM_LISTO = RawAnimation.begin().then("animation.cargador_estructuras.listo", Animation.LoopType.PLAY_ONCE)
			.thenLoop("animation.cargador_estructuras.reposo");

	private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);
	/** Energía que consume mientras fabrica. */
	private final AlmacenEnergia energia = new AlmacenEnergia(800_000, 80_000, 0, this::marcarSucio);
	private int energiaEnviada;
	/**
	 * Every content change syncs to clients so the menu and the monitor show the current
	 * inventory.
	 */
	private final ItemStackHandler inventario = new ItemStackHandler(MATERIALES + 1) {
		@Override
		protected void onContentsChanged(int slot) {
			setChanged();
			sincronizar();
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			// Keeps assemblers out of material slots, so tengo and pagar never count or spend one.
			return slot == SLOT_ENSAMBLADOR
					? stack.getItem() instanceof EnsambladorItem
					: !(stack.getItem() instanceof EnsambladorItem);
		}

		/** El slot del ensamblador admite uno solo. */
		@Override
		public int getSlotLimit(int slot) {
			return slot == SLOT_ENSAMBLADOR ? 1 : 64;
		}
	};
	/** Los puertos insertan en cualquier slot; solo se extrae el ensamblador, y solo si ya
	 *  tiene estructuras. */
	private final IItemHandler itemsPuertos = new IItemHandler() {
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
			return inventario.insertItem(slot, stack, simular);
		}

		@Override
		public int getSlotLimit(int slot) {
			return inventario.getSlotLimit(slot);
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return inventario.isItemValid(slot, stack);
		}

		@Override
		public ItemStack extractItem(int slot, int cantidad, boolean simular) {
			// Ports may pull the assembler only after it holds a structure, so automation does not
			// take an empty one away mid-order.
			return slot == SLOT_ENSAMBLADOR && !Biblioteca.vacia(inventario.getStackInSlot(slot))
					? inventario.extractItem(slot, cantidad, simular) : ItemStack.EMPTY;
		}
	};

	/** Gancho del cliente: se llama cada tick con la estructura formada. */
	public static Consumer<CargadorEstructurasBE> alTickEnCliente = c -> {};

	private int plano;
	private int tier = 1;
	private int progreso;
	private int pulso;
	private boolean trabajando;
	/** ¿Orden en curso? Se sube al dar la orden y se baja al completar, al cancelarla
	 *  o cuando ya no se puede fabricar (sin ensamblador, lleno o faltan materiales). */
	private boolean ordenado;

	/** Datos para el menú: energía (‰), progreso (‰), plano, tier, estado, motivo, ticks, pulso, orden. */
	private final ContainerData datos = DatosMenu.de(
			() -> (int) ((long) energia.getEnergyStored() * 1000 / Math.max(1, energia.getMaxEnergyStored())),
			() -> (int) ((long) progreso * 1000 / Math.max(1, ticksTotales())),
			() -> plano,
			() -> tier,
			() -> trabajando ? 1 : (pulso > 0 ? 2 : 0),
			this::motivo,
			this::ticksTotales,
			() -> pulso,
			() -> ordenado ? 1 : 0);

	public CargadorEstructurasBE(BlockPos pos, BlockState state) {
		super(ModBlockEntities.CARGADOR_ESTRUCTURAS.get(), pos, state);
		// Starts at the first plan's minimum tier; loadAdditional overrides it from saved data.
		tier = planoElegido().tierMinimo();
	}

	// --- Capacidades y hitbox -------------------------------------------

	@Override
	protected Multibloque estructura() {
		return ESTRUCTURA;
	}

	/** Pantallita inclinada sobre el panel de la máquina. */
	private static final Monitor MONITOR = Monitor.inclinado(
			-4.7f, 13.7f, 11.6f, 21.4f,
			-3.1999998f, 20.0f, 16.5f, -1.6000004f);

	@Override
	public Monitor monitor() {
		return MONITOR;
	}

	@Override
	protected String tablaHitbox() {
		return "cargador_estructuras";
	}

	/** Las piezas se ocultan: el modelo animado representa la máquina. */
	@Override
	protected boolean ocultaPiezas() {
		return true;
	}

	@Override
	public IEnergyStorage energia() {
		return energia;
	}

	@Override
	public IItemHandler items() {
		return itemsPuertos;
	}

	@Override
	public IItemHandler inventarioParaSoltar() {
		return inventario;
	}

	public ItemStackHandler inventario() {
		return inventario;
	}

	public Plano planoElegido() {
		Plano[] todos = Plano.values();
		// floorMod keeps any stored index, even negative or out of range, inside the plan array.
		return todos[Math.floorMod(plano, todos.length)];
	}

	public int tierElegido() {
		return tier;
	}

	/** Lo que cuesta fabricar el plano y tier elegidos. */
	public List<ItemStack> coste() {
		return CosteEstructura.coste(planoElegido(), tier);
	}

	/** Ticks de esta fabricación. */
	public int ticksTotales() {
		return CosteEstructura.ticks(planoElegido(), tier);
	}

	/** Cuántos hay de un material en los 12 slots. */
	public int tengo(ItemStack tipo) {
		int n = 0;
		for (int i = 0; i < MATERIALES; i++)
			if (Equivalentes.vale(inventario.getStackInSlot(i), tipo))
				n += inventario.getStackInSlot(i).getCount();
		return n;
	}

	private boolean puedePagar() {
		for (ItemStack c : coste())
			if (tengo(c) < c.getCount()) return false;
		return true;
	}

	/** Se descuenta cada material entre todos sus slots. */
	private void pagar() {
		for (ItemStack c : coste()) {
			int faltan = c.getCount();
			for (int i = 0; i < MATERIALES && faltan > 0; i++)
				if (Equivalentes.vale(inventario.getStackInSlot(i), c))
					faltan -= inventario.extractItem(i, faltan, false).getCount();
		}
	}

	/** Qué falta para fabricar ahora (OK = puede arrancar). */
	public int motivo() {
		ItemStack e = inventario.getStackInSlot(SLOT_ENSAMBLADOR);
		if (!(e.getItem() instanceof EnsambladorItem)) return SIN_ENSAMBLADOR;
		if (!Biblioteca.hayHueco(e, planoElegido().id(), tier)) return ENSAMBLADOR_LLENO;
		return puedePagar() ? OK : FALTAN_MATERIALES;
	}

	// --- Ciclo de vida --------------------------------------------------

	@Override
	public void tickServidor() {
		super.tickServidor();

		boolean antes = trabajando;
		trabajando = false;
		if (pulso > 0) pulso--;

		// Conditions are rechecked every tick, so removing materials or the assembler stops work
		// before any payment.
		if (ordenado && motivo() == OK) {
			// Cobra la energía por tick: sin energía se detiene sin perder el progreso.
			if (energia.consumir(CosteEstructura.energiaPorTick(tier))) {
				trabajando = true;
				if (!antes && level != null)
					level.playSound(null, worldPosition, ModSonidos.CARGADOR_ARRANQUE.get(),
							SoundSource.BLOCKS, 0.6f, 1f);
				if (++progreso >= ticksTotales()) completar();
			}
		} else {
			if (ordenado) {
				// La orden se cancela sola si ya no se puede fabricar.
				ordenado = false;
				sincronizar();
			}
			// Any tick without an active valid order resets progress to zero.
			progreso = 0;
		}

		if (trabajando != antes) {
			sincronizar();
		} else if (level != null && level.getGameTime() % 20 == 0
				&& (trabajando || energia.getEnergyStored() != energiaEnviada)) {
			energiaEnviada = energia.getEnergyStored();
			sincronizar();
		}
	}

	/** Termina la fabricación: cobra los materiales y suma una unidad del plano y tier
	 *  elegidos a la biblioteca del ensamblador. */
	private void completar() {
		Plano p = planoElegido();
		// Materials are charged only on completion, so a cancelled or stopped order costs only the
		// energy already spent.
		pagar();
		// Modifies a copy and writes it back through setStackInSlot so the handler sees the change
		// and fires its sync.
		ItemStack e = inventario.getStackInSlot(SLOT_ENSAMBLADOR).copy();
		Biblioteca.agregar(e, p.id(), tier, 1);
		inventario.setStackInSlot(SLOT_ENSAMBLADOR, e);
		progreso = 0;
		ordenado = false;
		pulso = TICKS_PULSO;
		if (level != null)
			level.playSound(null, worldPosition, ModSonidos.CARGADOR_HECHO.get(),
					SoundSource.BLOCKS, 0.7f, 1f);
		sincronizar();
	}

	@Override
	public void tickCliente() {
		if (pulso > 0) pulso--;
		// The client advances progress locally between syncs to animate smoothly; the server value
		// replaces it on the next sync.
		if (trabajando) progreso++;
		if (level != null && isFormado()) alTickEnCliente.accept(this);
	}

	/** Coloca la máquina entera (núcleo + partes) mirando al norte. */
	@Nullable
	public static CargadorEstructurasBE ponerEntero(Level level, BlockPos pos) {
		NucleoCargadorEstructurasBlock bloque = ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get();
		// Primero se limpia el sitio; luego núcleo y partes.
		for (BlockPos q : bloque.posPartes(pos, Direction.NORTH))
			level.setBlock(q, Blocks.AIR.defaultBlockState(), 3);
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		level.setBlock(pos, bloque.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
		for (BlockPos q : bloque.posPartes(pos, Direction.NORTH))
			level.setBlock(q, ModBloques.PARTE_MAQUINA.get().defaultBlockState(), 3);

		// Null if the core block did not produce this block entity.
		if (level.getBlockEntity(pos) instanceof CargadorEstructurasBE c) {
			c.comprobarEstructura();
			return c;
		}
		return null;
	}

	// --- Pruebas --------------------------------------------------------

	/** Para pruebas: elige plano y tier (acotado entre el mínimo del plano y 5). */
	public void elegirParaPruebas(Plano p, int t) {
		accion(null, ACCION_PLANO, p.ordinal());
		// Set after the plan action because that action resets the tier to the plan minimum.
		tier = Math.max(p.tierMinimo(), Math.min(5, t));
	}

	/** ACCION_FABRICAR da la orden si se puede fabricar, o la cancela si ya está en
	 *  curso; ACCION_PLANO cambia el plano. Otras acciones no hacen nada. */
	@Override
	public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
		if (accion == ACCION_FABRICAR) {
			// Pressing again while ordered or working cancels instead of starting a second order.
			if (!ordenado && !trabajando) {
				if (motivo() != OK) return;
				ordenado = true; // arranca (el tick cobra la energía)
			} else {
				// Cancela: se pierde el progreso.
				ordenado = false;
				progreso = 0;
			}
		} else if (accion == ACCION_PLANO) {
			// Out-of-range plan indexes are ignored without saving or syncing anything.
			if (valor < 0 || valor >= Plano.values().length) return;
			plano = valor;
			// El tier se reinicia al mínimo del plano.
			tier = planoElegido().tierMinimo();
			// Changing plan cancels any order and discards its progress.
			ordenado = false;
			progreso = 0;
		} else {
			return;
		}
		setChanged();
		sincronizar();
	}

	/** Para pruebas: da la orden de fabricar. */
	public void ordenarParaPruebas() {
		accion(null, ACCION_FABRICAR, 0);
	}

	/** Clic sin item: abre el menú. Shift-clic vacía el inventario en el del jugador. */
	@Override
	protected void usarSinItem(Player jugador) {
		if (jugador.isShiftKeyDown()) {
			for (int i = 0; i < inventario.getSlots(); i++)
				jugador.getInventory().placeItemBackInInventory(inventario.extractItem(i, 64, false));
		} else if (jugador instanceof ServerPlayer sp) {
			sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
		}
	}

	// --- Acceso de lectura ------------------------------------------------

	@Override
	public boolean trabajando() {
		return trabajando;
	}

	public int pulso() {
		return pulso;
	}

	public int progresoTicks() {
		return progreso;
	}

	public float progresoVisible(float parcial) {
		return Math.min(1f, (progreso + parcial) / Math.max(1, ticksTotales()));
	}

	public ContainerData datos() {
		return datos;
	}

	// --- Menú --------------------------------------------------------------

	@Override
	public Component getDisplayName() {
		return Component.translatable("contenedor.celestech.cargador_estructuras");
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
		return new CargadorEstructurasMenu(id, inventarioJugador, this, datos);
	}

	// --- Animaciones --------------------------------------------------------

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
		controladores.add(new AnimationController<>(this, "cargador", 6, e -> e.setAndContinue(
				pulso > 0 ? ANIM_LISTO : trabajando ? ANIM_FUNCIONANDO : ANIM_REPOSO)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cacheAnimaciones;
	}

	// --- Persistencia -----------------------------------------------------

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
		super.saveAdditional(tag, registros);
		tag.put("energia", energia.serializeNBT(registros));
		tag.put("inventario", inventario.serializeNBT(registros));
		tag.putInt("plano", plano);
		tag.putInt("tierElegido", tier);
		tag.putInt("progreso", progreso);
		tag.putBoolean("trabajando", trabajando);
		tag.putBoolean("ordenado", ordenado);
		tag.putInt("pulso", pulso);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
		super.loadAdditional(tag, registros);
		if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
		if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
		plano = tag.getInt("plano");
		// A saved tier is clamped to 1..5; without one the tier falls back to the minimum of the
		// loaded plan.
		tier = tag.contains("tierElegido")
				? Math.max(1, Math.min(5, tag.getInt("tierElegido")))
				: planoElegido().tierMinimo();
		progreso = tag.getInt("progreso");
		trabajando = tag.getBoolean("trabajando");
		ordenado = tag.getBoolean("ordenado");
		pulso = tag.getInt("pulso");
	}
}

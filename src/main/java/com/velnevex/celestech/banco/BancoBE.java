package com.velnevex.celestech.banco;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.MiembroMultibloque;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Entidad de bloque del banco de energía: un multibloque de 3 a 6 pisos cuya capacidad y
 * caudal crecen con las celdas puestas.
 */
public class BancoBE extends ControladorBE implements
		GeoBlockEntity, MenuProvider, Mejorable, ConAvisos, ConAcciones {

	/** Alto mínimo (pisos) del banco. */
	public static final int ALTO_MIN = 3;
	/** Alto máximo (pisos) del banco. */
	public static final int ALTO_MAX = 6;

	/** Celdas que caben en cada piso. */
	public static final int CELDAS_POR_PISO = 4;

	/** Tamaño del inventario de celdas. */
	public static final int CELDAS_MAX = 20;

	/** Capacidad base, sin celdas (FE). */
	public static final int CAPACIDAD_BASE = 100_000;
	/** FE de capacidad que añade cada celda de batería. */
	public static final int POR_CELDA = 1_000_000;

	/** Caudal base (FE/t), sin celdas ni mejoras. */
	public static final int ENTRADA = 4_000;
	/** FE de capacidad que añade cada celda de singularidad. */
	public static final long POR_CELDA_SINGULARIDAD = 2_000_000_000L;
	/** Caudal (FE/t) que aporta cada celda de batería. */
	public static final int CAUDAL_CELDA = 2_000_000;
	/** Caudal (FE/t) que aporta cada celda de singularidad. */
	public static final int CAUDAL_CELDA_SINGULARIDAD = 1_000_000_000;

	/**
	 * Caudal sin mejoras: la base más lo que aporta cada celda puesta en los huecos actuales,
	 * con tope en {@link Integer#MAX_VALUE}.
	 */
	public int caudalBase() {
		long total = ENTRADA;
		// Only slots below huecos() count, so cells left in slots above the current height add
		// nothing until the bank grows again.
		for (int slot = 0; slot < huecos(); slot++) {
			ItemStack celda = celdas.getStackInSlot(slot);
			if (celda.is(ModItems.CELDA_SINGULARIDAD.get())) {
				total += CAUDAL_CELDA_SINGULARIDAD;
			} else if (!celda.isEmpty()) {
				total += CAUDAL_CELDA;
			}
		}
		// Summed in a long because a single singularity cell adds a billion and a few overflow an
		// int; the cast is only safe after the min clamp.
		return (int) Math.min(Integer.MAX_VALUE, total);
	}

	/** ¿Se puede meter esto en una celda del banco? */
	public static boolean esCelda(ItemStack stack) {
		return stack.is(ModItems.CELDA_BATERIA_1.get()) || stack.is(ModItems.CELDA_SINGULARIDAD.get());
	}

	/** Estado de la animación del banco según el flujo. */
	public enum Estado {
		/** Sin flujo apreciable. */
		REPOSO,
		/** Su energía sube. */
		CARGANDO,
		/** Su energía baja. */
		DESCARGANDO
	}

	private static final Monitor MONITOR = Monitor.inclinado(5f / 2f, 27f / 2f, 6f, 62f / 5f,
			-11f, 28f, 46f / 5f, -47f / 5f);

	/** Posición dentro de la fila del slot de cada bahía. */
	private static final int[] BAHIA = { 1, 0, 3, 2 }; // slot = fila*4 + BAHIA[bahía]

	/** Patrón del multibloque para cada alto, indexado por el alto. */
	private static final Multibloque[] FORMAS = new Multibloque[ALTO_MAX + 1];

	/** Slot de la celda en la fila {@code fila} y la bahía {@code bahia}. */
	public static int hueco(int fila, int bahia) {
		// Row 0 with bay 0 maps to slot 1, bay 1 to slot 0: bays are swapped in pairs inside each
		// row of four.
		return fila * 4 + BAHIA[bahia];
	}

	/** Patrón del banco para un alto, llevado al rango {@link #ALTO_MIN}–{@link #ALTO_MAX}. */
	public static Multibloque forma(int alto) {
		// Heights outside 3..6 are clamped, so FORMAS is never indexed at an empty entry; slots
		// 0..2 of the array stay null.
		return FORMAS[Math.max(ALTO_MIN, Math.min(ALTO_MAX, alto))];
	}

	// ── Estado ──

	/** Lo que guarda, con el tope que crece con las celdas. */
	private final Almacen energia = new Almacen();

	/** {@code true} si el hueco tenía celda en el último cambio: el sonido sólo cuando cambia de verdad. */
	private final boolean[] celdaAntes = new boolean[CELDAS_MAX];

	/** Silencia el sonido de poner/quitar celdas mientras se restaura el NBT. */
	private boolean sinSonido;

	/** Las celdas de batería, en su inventario propio. */
	private final ItemStackHandler celdas = new ItemStackHandler(CELDAS_MAX) {
		@Override
		protected void onContentsChanged(int slot) {
			// Runs on every change, including a stack swapped for another non-empty one; the sound
			// only fires on an empty/occupied transition, but capacity and sync always follow.
			boolean ponen = !getStackInSlot(slot).isEmpty();
			// Sólo cuando el hueco pasa de vacío a ocupado o al revés.
			if (slot >= 0 && slot < celdaAntes.length && ponen != celdaAntes[slot]) {
				celdaAntes[slot] = ponen;
				// Sonido al poner o quitar una celda, sólo con el banco formado.
				if (!sinSonido && level != null && !level.isClientSide && formado
						&& volumenOs() > 0f) {
					level.playSound(null, worldPosition.above(), ponen
							? ModSonidos.BANCO_CELDA_PUESTA.get() : ModSonidos.BANCO_CELDA_QUITADA.get(),
							SoundSource.BLOCKS, 0.8f * volumenOs(), 1f);
				}
			}
			setChanged();
			// recalcular also re-applies the flow, so removing a cell may drop stored energy to
			// the new capacity.
			recalcular(); // capacidad nueva con las celdas puestas
			sincronizar();
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			// Sólo celdas, y sólo en los huecos que cubren los pisos actuales.
			return esCelda(stack) && slot < huecos();
		}

		@Override
		public int getSlotLimit(int slot) {
			return 1; // una celda por hueco
		}
	};

	private int alto = ALTO_MIN;

	private Estado estado = Estado.REPOSO;
	private float flujo;
	/** Última energía guardada, para calcular el flujo por diferencia. -1 = primer tick. */
	private int energiaAntes = -1;

	private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

	/** Animaciones de los tres estados. */
	private static final RawAnimation REPOSO = RawAnimation.begin().thenLoop("animation.banco_energia.reposo");
	private static final RawAnimation CARGANDO = RawAnimation.begin().thenLoop("animation.banco_energia.cargando");
	private static final RawAnimation DESCARGANDO = RawAnimation.begin().thenLoop("animation.banco_energia.descargando");

	public BancoBE(BlockPos posicion, BlockState estado) {
		super(ModBlockEntities.BANCO.get(), posicion, estado);
	}

	// ── Mejoras ──

	/** Ranuras de mejora. */
	public static final int ZOCALOS = 2;

	private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS,
			// Sólo mejoras de caudal.
			t -> t == TipoMejora.CAUDAL,
			() -> { setChanged(); aplicarCaudal(); sincronizar(); });

	@Override public AlmacenMejoras mejoras() { return mejoras; }

	/**
	 * Fija el caudal de entrada y salida del almacén: el de {@link #caudalBase()} por el
	 * efecto de las mejoras, o cero en pausa.
	 */
	private void aplicarCaudal() {
		int caudal = enPausa ? 0
				: (int) Math.min(Integer.MAX_VALUE, Math.round(caudalBase() * mejoras.efectos().caudal()));
		energia.fijarFlujo(caudal, caudal);
	}

	// ── Almacén (la energía) ──

	/**
	 * El almacén del banco: la capacidad cambia con las celdas y, al bajar, la energía que
	 * sobra se pierde.
	 */
	private final class Almacen extends AlmacenEnergia {

		Almacen() {
			super(CAPACIDAD_BASE, ENTRADA, ENTRADA, BancoBE.this::marcarSucio);
		}

		void capacidad(int total) {
			this.capacity = total;
			// Lowering capacity discards the excess energy rather than keeping it above the cap.
			this.energy = Math.min(energy, total);
		}

		void poner(int valor) {
			// Clamps to 0..capacity, so capacity must be set before calling this.
			this.energy = Math.max(0, Math.min(capacity, valor));
		}
	}

	@Override
	protected Multibloque estructura() {
		return forma(alto);
	}

	@Override
	public Plano planoDeMaquina() {
		// Same 3..6 clamp as forma(): an out-of-range height falls back to the default blueprint.
		return switch (Math.max(ALTO_MIN, Math.min(ALTO_MAX, alto))) {
			case 4 -> Plano.BANCO_4;
			case 5 -> Plano.BANCO_5;
			case 6 -> Plano.BANCO_6;
			default -> Plano.BANCO;
		};
	}

	/** Pisos con celdas: todos menos el de abajo. */
	public int pisos() {
		// Heights 3..6 give 2..5 cell floors, that is 8..20 slots through huecos().
		return alto - 1;
	}

	/** ¿Hay celda en el hueco {@code slot}? */
	public boolean tieneCelda(int slot) {
		return slot < huecos() && !celdas.getStackInSlot(slot).isEmpty();
	}

	/** Huecos para celdas del banco actual. */
	public int huecos() {
		return pisos() * CELDAS_POR_PISO;
	}

	/** Celdas metidas, para el readout. */
	public int celdasPuestas() {
		int n = 0;
		for (int i = 0; i < huecos(); i++) if (!celdas.getStackInSlot(i).isEmpty()) n++;
		return n;
	}

	public Estado estado() { return estado; }

	public float flujo() { return flujo; }

	/** Carga como 0..1, para la caja de energía del monitor. */
	public float carga() {
		// Guards the division when capacity is zero.
		return energia.getMaxEnergyStored() <= 0 ? 0f
				: (float) energia.getEnergyStored() / energia.getMaxEnergyStored();
	}

	/**
	 * Recalcula la capacidad según las celdas puestas: la base más lo que aporta cada una,
	 * sumado en long y con tope en {@link Integer#MAX_VALUE}.
	 */
	private void recalcular() {
		long total = CAPACIDAD_BASE;
		for (int slot = 0; slot < huecos(); slot++) {
			ItemStack celda = celdas.getStackInSlot(slot);
			if (celda.is(ModItems.CELDA_SINGULARIDAD.get())) {
				total += POR_CELDA_SINGULARIDAD; // supera los ints: por eso se va por long
			} else if (!celda.isEmpty()) {
				total += POR_CELDA;
			}
		}
		energia.capacidad((int) Math.min(Integer.MAX_VALUE, total));
		if (mejoras != null) aplicarCaudal(); // el caudal también crece con las celdas
	}

	// ── Estructura ──

	@Override protected boolean ocultaPiezas() { return true; }

	/** Al formarse, recalcula capacidad y caudal. */
	@Override protected void alFormar() {
		recalcular(); // por si había celdas puestas con el banco deshecho
	}

	/** Sin banco no hay animación trabajando. */
	@Override protected void alDeshacer() { estado = Estado.REPOSO; }

	@Override public Monitor monitor() { return MONITOR; }

	/** El banco recibe y entrega energía. */
	@Override public boolean energiaEnAmbosSentidos() { return true; }

	@Override public IEnergyStorage energia() { return energia; }

	/**
	 * Al llenarse del todo se marca lleno, y sigue así hasta que la carga baje de
	 * {@link #REARME_LLENO} de la capacidad.
	 */
	private boolean llenoRetenido;

	@Override
	public boolean salidaLlena() {
		int max = energia.getMaxEnergyStored();
		// The latch resets whenever the bank is unformed or has no capacity.
		if (!formado || max <= 0) { llenoRetenido = false; return false; }
		int hay = energia.getEnergyStored();
		if (hay >= max) {
			llenoRetenido = true;                   // al tope del todo
		} else if (hay < max * REARME_LLENO) {
			llenoRetenido = false;                  // ya bajó del 75%
		}
		return llenoRetenido;
	}

	/** Fracción de la capacidad bajo la cual deja de contar como lleno. */
	public static final float REARME_LLENO = 0.75f;

	/** Las celdas y las mejoras salen al romperlo. */
	@Override public IItemHandler inventarioParaSoltar() { return new ItemsUnidos(celdas, mejoras); }

	@Override
	protected void usarSinItem(Player jugador) {
		if (!formado) {
			AvisoError.enviar(jugador, Component.translatable("banco.celestech.error.estructura"));
			return;
		}
		if (jugador instanceof ServerPlayer sp
				&& !abrirPantallaHermanaDelOs(sp, estadoOs, BancoMenu.X_INVENTARIO, BancoMenu.Y_INVENTARIO)) {
			sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
		}
	}

	public ItemStackHandler celdas() { return celdas; }

	/**
	 * @return El almacén, para leer capacidad/energía (readouts y la caja del monitor).
	 */
	public AlmacenEnergia almacen() {
		return energia;
	}

	/** Altura actual, en pisos (3–6). */
	public int alto() {
		return alto;
	}

	// ── Tick ──

	/**
	 * Mide el alto contando las piezas del multibloque sobre la columna de detrás del
	 * controlador, y comprueba la estructura con ese alto.
	 */
	@Override
	public void comprobarEstructura() {
		if (level != null && !level.isClientSide) {
			BlockPos centro = worldPosition.offset(
					Multibloque.girar(new BlockPos(0, 0, 1), frente()));
			int h = 1;
			// Counts stacked multiblock members from the second level up, stopping at ALTO_MAX;
			// the result is raised to ALTO_MIN.
			while (h < ALTO_MAX && level.getBlockState(centro.above(h)).getBlock() instanceof MiembroMultibloque) {
				h++;
			}
			alto = Math.max(ALTO_MIN, h);
		}
		// The height is measured first, because the base check uses estructura(), which depends on
		// alto.
		super.comprobarEstructura();
	}

	/** Lógica del servidor: pausa del OS y estado derivado del flujo real de energía. */
	@Override
	public void tickServidor() {
		super.tickServidor();
		if (level == null || !formado) return;
		if (estadoOs.vigilarPulso(level, worldPosition)) setChanged();
		boolean pausa = parada();
		if (pausa != enPausa) {
			enPausa = pausa;
			// Pausing sets the flow to zero both ways; the stored energy stays.
			aplicarCaudal(); // congelar y descongelar el caudal
			sincronizar();
		}

		int ahora = energia.getEnergyStored();
		if (energiaAntes >= 0) {
			// Suavizado (EMA): evita el parpadeo tick a tick del estado.
			flujo += ((ahora - energiaAntes) - flujo) * 0.1f;
		}
		energiaAntes = ahora;

		// Flujos de ±2 FE/t o menos cuentan como reposo.
		Estado nuevo = flujo > 2f ? Estado.CARGANDO
				: flujo < -2f ? Estado.DESCARGANDO : Estado.REPOSO;
		// The state change is sent immediately; otherwise a resync every 20 ticks keeps the
		// displayed energy current.
		if (nuevo != estado) {
			estado = nuevo;
			sincronizar();
		} else if (level.getGameTime() % 20L == 0) {
			// Reenvío periódico para que se vea variar la energía.
			sincronizar();
		}
	}

	/** Lógica del cliente: delega en {@link #alTickEnCliente}. */
	@Override
	public void tickCliente() {
		if (level != null && formado) alTickEnCliente.accept(this);
	}

	/** Gancho del cliente, llamado cada tick con el banco formado; vacío por defecto. */
	public static Consumer<BancoBE> alTickEnCliente = b -> {};

	// ── Datos del menú ──

	/** Qué se sincroniza al menú, en el orden que lee {@link BancoMenu}. */
	private final ContainerData datos = DatosMenu.de(
			// Energía en permil, para la caja del menú y la del monitor.
			() -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
			// Energía en FE, partida en parte baja y alta.
			() -> DatosMenu.bajo(energia.getEnergyStored()),
			() -> DatosMenu.alto(energia.getEnergyStored()),
			// Capacidad, partida igual; crece con las celdas puestas.
			() -> DatosMenu.bajo(energia.getMaxEnergyStored()),
			() -> DatosMenu.alto(energia.getMaxEnergyStored()),
			// Flujo neto por tick; negativo = se está descargando.
			() -> Math.round(flujo),
			// Alto en pisos (3–6).
			() -> alto,
			() -> estado.ordinal(),
			() -> this.estadoOs.packEstado(),
			() -> this.enPausa ? 1 : 0);

	/** Tamaño exacto del {@link ContainerData}. */
	public static final int DATOS = 10;

	/** El OS del monitor del banco. */
	private final EstadoOs estadoOs = new EstadoOs();
	/** Si el banco está en pausa; se compara cada tick para actuar sólo cuando cambia. */
	private boolean enPausa;

	static {
		for (int h = ALTO_MIN; h <= ALTO_MAX; h++) {
			// Una capa por piso; la de abajo lleva el controlador.
			String[][] capas = new String[h][];
			// The controller M sits at a front corner of the 2x2 bottom layer; every upper floor
			// is four C pieces.
			capas[0] = new String[] { "MC", "CC" };
			for (int y = 1; y < h; y++) capas[y] = new String[] { "CC", "CC" };
			FORMAS[h] = Multibloque.porCapas(capas);
		}
	}

	/** Lo consumen la pantalla y el menú. */
	public EstadoOs estadoOs() { return estadoOs; }

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
		return new BancoMenu(id, inv, this, datos);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("block.celestech.energy_bank");
	}

	/** Escala de volumen que fija el OS. */
	public float volumenOs() { return estadoOs.escalaVolumen(); }

	/** ¿Está el banco parado por el OS? */
	public boolean parada() { return level != null && estadoOs.parada(level, worldPosition); }

	/** Botón del terminal del banco. */
	@Override
	public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
		if (jugador == null) return;
		if (estadoOs.manejarAccion(jugador, accion, valor)) {
			setChanged();
			sincronizar();
		}
	}

	/**
	 * @return El {@link ContainerData} del estado sincronizado al cliente; agregarlo con {@code addDataSlots}.
	 */
	public ContainerData datos() {
		return datos;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
		controladores.add(new AnimationController<>(this, "banco", 10,
				// Las tres animaciones son bucles; el estado sólo elige cuál.
				e -> e.setAndContinue(switch (estado) {
					case CARGANDO -> CARGANDO;
					case DESCARGANDO -> DESCARGANDO;
					default -> REPOSO;
				})));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cacheAnimaciones;
	}

	// ── Persistencia ──

	@Override
	protected void saveAdditional(CompoundTag etiqueta, HolderLookup.Provider registros) {
		super.saveAdditional(etiqueta, registros);
		etiqueta.put("celdas", celdas.serializeNBT(registros));
		etiqueta.put("mejoras", mejoras.serializeNBT(registros));
		etiqueta.putInt("energia", energia.getEnergyStored());
		etiqueta.putInt("capacidad", energia.getMaxEnergyStored());
		etiqueta.putInt("alto", alto);
		etiqueta.putString("estado", estado.name());
		etiqueta.putFloat("flujo", flujo);
		estadoOs.guardar(etiqueta);
	}

	@Override
	protected void loadAdditional(CompoundTag etiqueta, HolderLookup.Provider registros) {
		super.loadAdditional(etiqueta, registros);
		// Las mejoras primero: recalcular() dispara aplicarCaudal y si no leería zócalos vacíos.
		if (etiqueta.contains("mejoras")) mejoras.deserializeNBT(registros, etiqueta.getCompound("mejoras"));
		// Applied here with the restored upgrades; setting the cells below calls it again.
		aplicarCaudal();
		// Y las celdas después, sin sonido: restaurar no es poner ni quitar celdas.
		if (etiqueta.contains("celdas")) {
			ItemStackHandler leidas = new ItemStackHandler();
			leidas.deserializeNBT(registros, etiqueta.getCompound("celdas"));
			// Each setStackInSlot triggers onContentsChanged, hence the flag around the loop.
			sinSonido = true;
			for (int slot = 0; slot < CELDAS_MAX; slot++) {
				// Slots beyond those saved are emptied, so no previous content lingers.
				celdas.setStackInSlot(slot, slot < leidas.getSlots()
						? leidas.getStackInSlot(slot) : ItemStack.EMPTY);
			}
			sinSonido = false;
		}
		alto = etiqueta.contains("alto") ? etiqueta.getInt("alto") : ALTO_MIN;
		aplicarCaudal(); // con el alto leído, para contar todas las celdas
		// Saved capacity is applied after the cells to restore exactly what was persisted, so that
		// energy is not cut to a recalculated value.
		energia.capacidad(etiqueta.contains("capacidad") ? etiqueta.getInt("capacidad") : CAPACIDAD_BASE);
		energia.poner(etiqueta.getInt("energia"));
		try {
			// An unknown or missing name falls back to REPOSO.
			estado = Estado.valueOf(etiqueta.getString("estado"));
		} catch (IllegalArgumentException e) {
			estado = Estado.REPOSO;
		}
		flujo = etiqueta.getFloat("flujo");
		estadoOs.cargar(etiqueta);
	}
}

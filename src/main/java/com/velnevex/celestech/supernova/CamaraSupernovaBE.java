package com.velnevex.celestech.supernova;

import com.velnevex.celestech.astro.ConAstroVisible;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.function.Consumer;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * La cámara de supernova: carga de energía una estrella masiva contenida en una celda, la hace
 * estallar y guarda el remanente en una segunda celda vacía, junto con el gas enriquecido y las
 * eyecciones que deja el estallido.
 *
 * <p>Es un multibloque de 5×5×5 descrito {@linkplain #ESTRUCTURA capa a capa}.
 */
public class CamaraSupernovaBE extends ControladorBE
        implements GeoBlockEntity, MenuProvider, ConAstroVisible, ConAvisos, ConAcciones {

    /** La estructura de la cámara, capa a capa; la primera capa lleva el controlador en el centro. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[]{"CCCCC", "CCCCC", "CCMCC", "CCCCC", "CCCCC"},
            new String[]{"C   C", "     ", "     ", "     ", "C   C"},
            new String[]{"C   C", "     ", "     ", "     ", "C   C"},
            new String[]{"C   C", "     ", "     ", "     ", "C   C"},
            new String[]{"C   C", "     ", "     ", "     ", "C   C"});

    /** Las ranuras del inventario de entrada. */
    public static final int SLOT_ESTRELLA = 0, SLOT_CELDA = 1, SLOT_BOBINA = 2;

    /** El tier mínimo de la carcasa para poder empezar. */
    public static final int TIER_MINIMO = 3;

    /** Lo que se mete en la carga por tick, en FE. */
    public static final int CARGA_POR_TICK = 50_000;

    /** La capacidad del tanque de gas enriquecido, en milibuckets. */
    public static final int CAPACIDAD_GAS = 64_000;

    /** La altura de la vasija, en dieciseisavos de bloque sobre la base. */
    public static final float Y_VASIJA = 46.0F;

    private static final RawAnimation ANIM_REPOSO = RawAnimation.begin().thenLoop("animation.camara_supernova.reposo");

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    // ── Almacenes ───────────────────────────────────────────────────────────────────────────────

    private final AlmacenEnergia energia = new AlmacenEnergia(1_000_000, CARGA_POR_TICK, 0, this::marcarSucio);

    /**
     * The tank only accepts enriched gas. It is filled only by estallar, because the ports refuse
     * filling.
     */
    private final FluidTank gas = new FluidTank(CAPACIDAD_GAS, f -> f.is(ModFluidos.GAS_ENRIQUECIDO.fuente().get())) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };

    private final IFluidHandler fluidosPuertos = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tanque) {
            return gas.getFluid();
        }

        @Override
        public int getTankCapacity(int tanque) {
            return CAPACIDAD_GAS;
        }

        @Override
        public boolean isFluidValid(int tanque, FluidStack fluido) {
            // Outside handlers see this tank as drain-only.
            return false;
        }

        @Override
        public int fill(FluidStack recurso, FluidAction accion) {
            return 0; // De aquí se saca, no se mete.
        }

        @Override
        public FluidStack drain(FluidStack recurso, FluidAction accion) {
            return gas.drain(recurso, accion);
        }

        @Override
        public FluidStack drain(int max, FluidAction accion) {
            return gas.drain(max, accion);
        }
    };

    private final ItemStackHandler inventario = new ItemStackHandler(3) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                case SLOT_ESTRELLA -> stack.getItem() instanceof CeldaContencionItem
                        && esMasiva(stack.get(ModComponentes.ASTRO.get()));
                case SLOT_CELDA -> stack.getItem() instanceof CeldaContencionItem
                        && !stack.has(ModComponentes.ASTRO.get());
                case SLOT_BOBINA -> stack.is(ModItems.SUPERCONDUCTOR.get());
                default -> false;
            };
        }

        @Override
        public int getSlotLimit(int slot) {
            // Each astro cell slot holds a single cell, while coils stack up to 64.
            return slot == SLOT_BOBINA ? 64 : 1;
        }
    };

    /** Las cinco plazas de salida de la eyección. */
    private final ItemStackHandler eyecciones = new ItemStackHandler(5) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /** Entradas y eyecciones juntas, para soltarlas al romper la cámara. */
    private final IItemHandler todoElInventario = new CombinedInvWrapper(inventario, eyecciones);

    /**
     * Lo que ven los puertos: las tres ranuras de entrada y detrás las eyecciones. De la estrella solo
     * sale la celda ya vacía y de la celda solo la ya llena; las eyecciones solo se sacan.
     */
    private final IItemHandler itemsPuertos = new IItemHandler() {
        @Override
        public int getSlots() {
            return 8;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Port slots 0–2 are the input slots. Slots 3–7 map to output slots 0–4, through slot
            // − 3.
            return slot < 3
                    ? inventario.getStackInSlot(slot)
                    : eyecciones.getStackInSlot(slot - 3);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Output slots reject insertion by handing the whole stack back.
            return slot < 3 ? inventario.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public int getSlotLimit(int slot) {
            return slot < 3
                    ? inventario.getSlotLimit(slot)
                    : eyecciones.getSlotLimit(slot - 3);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot < 3 && inventario.isItemValid(slot, stack);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot >= 3) {
                return eyecciones.extractItem(slot - 3, amount, simulate);
            }
            var en = inventario.getStackInSlot(slot);
            // The star slot only releases a cell with no astro, meaning one already emptied by the
            // blast. The cell slot only releases a cell that already holds one, meaning a remnant.
            // The coil slot is never extractable through the ports.
            var permitido = slot == SLOT_ESTRELLA
                    ? !en.has(ModComponentes.ASTRO.get())
                    : slot == SLOT_CELDA && en.has(ModComponentes.ASTRO.get());
            return permitido ? inventario.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }
    };

    // ── Estado ──────────────────────────────────────────────────────────────────────────────────

    private EstadoCamara estado = EstadoCamara.INACTIVA;

    /** La estrella del ciclo en curso. */
    @Nullable
    private TipoAstro estrella;

    /** Lo que quedó, tirada hecha. */
    @Nullable
    private TipoAstro remanente;

    /** Cuánto se le ha metido, en FE. */
    private long carga;

    /** Cuánto lleva en la fase actual, en ticks. */
    private int ticksEstado;

    /** Si el ciclo en curso lleva bobina. */
    private boolean conBobina;

    /** Marca de {@link #inicioFase} sin fijar. */
    private static final long SIN_DATO = Long.MIN_VALUE;

    /**
     * El instante de servidor (gameTime, en ticks) en que empezó la fase actual — el origen del reloj de
     * la animación. Vale {@link #SIN_DATO} hasta que se conoce.
     */
    private long inicioFase = SIN_DATO;

    /**
     * El ancla del reloj de la animación: el arco ya recorrido al empezar la fase y la velocidad con la
     * que se corre. Cada cambio de fase lo recalcula para que el giro se encadene sin saltos.
     */
    private double anguloAncla;

    /**
     * This is the animation speed before any phase change has recomputed the anchor.
     */
    private double velocidadAncla = 30.0;

    private final EstadoOs estadoOs = new EstadoOs();

    /** Los datos que miran la pantalla y los botones. */
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> estrellaMostrada() == null ? 0 : DatosMenu.permil(carga, energiaNecesaria(estrellaMostrada())),
            () -> estado.ordinal(),
            () -> estrellaMostrada() == null ? 0 : estrellaMostrada().ordinal() + 1,
            () -> remanente == null ? 0 : remanente.ordinal() + 1,
            () -> Math.min(ticksEstado, 32_000),
            () -> DatosMenu.permil(gas.getFluidAmount(), CAPACIDAD_GAS),
            () -> tier,
            () -> estrellaMostrada() == null ? 0 : (int) (energiaNecesaria(estrellaMostrada()) / 1000),
            () -> inventario.getStackInSlot(SLOT_BOBINA).isEmpty() ? 0 : 1,
            () -> estadoOs.packEstado());
    /**
     * This must equal the number of suppliers passed to DatosMenu.de above, which is 11.
     */
    public static final int DATOS = 11;

    public EstadoOs estadoOs() {
        return estadoOs;
    }

    public float volumenOs() {
        return estadoOs.escalaVolumen();
    }

    public boolean parada() {
        return level != null && estadoOs.parada(level, worldPosition);
    }

    private void sonar(SoundEvent sonido, float volumen) {
        // When the OS volume is zero, the sound is skipped entirely.
        if (level == null || volumenOs() <= 0.0F) return;
        level.playSound(null, worldPosition.above(3), sonido, SoundSource.BLOCKS, volumen * volumenOs(), 1.0f);
    }

    /** El reloj del lado cliente, que lo pone el propio cliente. {@code null} hasta entonces. */
    public static ToDoubleBiFunction<CamaraSupernovaBE, Float> relojCliente = null;

    /** La fase con la que se calcularon las partículas del tick anterior, para ver cuándo salta. */
    private int estadoParticulas = -1;

    public CamaraSupernovaBE(BlockPos pos, BlockState estadoBloque) {
        super(ModBlockEntities.CAMARA_SUPERNOVA.get(), pos, estadoBloque);
    }

    // ── Qué estrella y qué celda ────────────────────────────────────────────────────────────────

    /** Una estrella lo bastante masiva como para hacer supernova. */
    public static boolean esMasiva(@Nullable TipoAstro astro) {
        return astro == TipoAstro.ESTRELLA_AZUL || astro == TipoAstro.SUPERGIGANTE_ROJA
                || astro == TipoAstro.HIPERGIGANTE;
    }

    public static int tierCeldaNecesario(TipoAstro estrella) {
        // Blue stars need a cell of the pulsar's tier. Every other massive star needs the tier of
        // a stellar black hole, its worst-case remnant.
        return estrella == TipoAstro.ESTRELLA_AZUL
                ? TipoAstro.PULSAR.tier()
                : TipoAstro.AGUJERO_NEGRO_ESTELAR.tier();
    }

    public static long energiaNecesaria(TipoAstro estrella) {
        return switch (estrella) {
            case SUPERGIGANTE_ROJA -> 2_000_000L;
            case HIPERGIGANTE -> 4_000_000L;
            default -> 1_000_000L;
        };
    }

    /** El gas enriquecido que deja el estallido, en milibuckets. */
    public static int gasDelResto(TipoAstro estrella) {
        // A hypergiant fills the whole tank with 64,000 mB. Every other star leaves 32,000 mB.
        // Starting a cycle requires that much free space.
        return estrella == TipoAstro.HIPERGIGANTE ? CAPACIDAD_GAS : CAPACIDAD_GAS / 2;
    }

    /** [pulsar, magnetar, agujero negro]: las probabilidades del remanente de esta estrella. */
    public static float[] probabilidades(TipoAstro estrella, boolean conBobina) {
        // Each row sums to 1. With a coil, a blue star always becomes a magnetar. Without one, a
        // red supergiant never becomes a magnetar.
        return switch (estrella) {
            case ESTRELLA_AZUL -> conBobina
                    ? new float[]{0f, 1f, 0f}
                    : new float[]{0.9f, 0.1f, 0f};
            case SUPERGIGANTE_ROJA -> conBobina
                    ? new float[]{0f, 0.7f, 0.3f}
                    : new float[]{0.7f, 0f, 0.3f};
            default -> new float[]{0f, 0f, 1f};
        };
    }

    /** El remanente, dada una tirada en [0,1). */
    public static TipoAstro remanenteDe(TipoAstro estrella, boolean conBobina, float tirada) {
        var probs = probabilidades(estrella, conBobina);
        // The thresholds are cumulative over [pulsar, magnetar, black hole]. For a red supergiant
        // with a coil ({0, 0.7, 0.3}), a roll of 0.5 gives a magnetar and a roll of 0.8 gives a
        // stellar black hole. Any roll at or beyond the sum of the first two falls through to the
        // black hole.
        if (tirada < probs[0]) return TipoAstro.PULSAR;
        if (tirada < probs[0] + probs[1]) return TipoAstro.MAGNETAR;
        return TipoAstro.AGUJERO_NEGRO_ESTELAR;
    }

    // ── Multibloque ─────────────────────────────────────────────────────────────────────────────

    @Override
    protected Multibloque estructura() {
        return ESTRUCTURA;
    }

    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    @Override
    @Nullable
    protected String tablaHitbox() {
        return "camara_supernova";
    }

    /**
     * Si se deshace el montaje a mitad de un ciclo (fuera del reposo y de la apertura), el ciclo se
     * aborta: se pierde la carga y la cámara vuelve a reposo.
     */
    @Override
    protected void alDeshacer() {
        // Resting and opening are left alone. In those states nothing is being charged or sealed,
        // and the remnant is already in its cell.
        if (estado == EstadoCamara.INACTIVA || estado == EstadoCamara.ABRIENDO) return;
        carga = 0;
        estrella = null;
        cambiarEstado(EstadoCamara.INACTIVA);
    }

    // ── Puertos ─────────────────────────────────────────────────────────────────────────────────

    @Override
    public IEnergyStorage energia() {
        return energia;
    }

    @Override
    public IItemHandler items() {
        return itemsPuertos;
    }

    @Override
    public IFluidHandler fluidos() {
        return fluidosPuertos;
    }

    /** Al picar: estrella, celda, bobinas y eyecciones. */
    @Override
    public IItemHandler inventarioParaSoltar() {
        return todoElInventario;
    }

    public ItemStackHandler inventario() {
        return inventario;
    }

    public ItemStackHandler eyecciones() {
        return eyecciones;
    }

    /**
     * Si cabe en la salida lo máximo que puede soltar esta estrella. Se comprueba simulando plaza por
     * plaza.
     */
    public boolean hayEspacioParaEyecciones(TipoAstro estrella) {
        var max = ProductosSupernova.maximo(estrella);
        for (int i = 0; i < max.length; i++) {
            // Each slot is checked by simulating the insertion, so nothing moves. The first
            // maximum product that would leave a remainder means there is no room.
            if (!max[i].isEmpty() && !eyecciones.insertItem(i, max[i], true).isEmpty()) return false;
        }
        return true;
    }

    public FluidTank gas() {
        return gas;
    }

    // ── Interacción ─────────────────────────────────────────────────────────────────────────────

    /**
     * Agachado, devuelve al jugador lo que se pueda sacar y todas las eyecciones. Si no, abre la
     * pantalla, o avisa si aún no hay estructura.
     */
    @Override
    protected void usarSinItem(Player jugador) {
        if (jugador.isShiftKeyDown()) {
            // Con un ciclo en marcha la estrella se queda dentro; sellada, solo salen las bobinas.
            for (int i = 0; i < inventario.getSlots(); i++) {
                // The first condition keeps a star that still has an astro inside during any
                // cycle. The second allows only coils out while the chamber is sealed. Both must
                // hold.
                if ((estado == EstadoCamara.INACTIVA || i != SLOT_ESTRELLA
                        || !inventario.getStackInSlot(i).has(ModComponentes.ASTRO.get()))
                        && (!estado.sellada() || i == SLOT_BOBINA)) {
                    // Extracting 64 covers the full coil stack. The other slots hold at most 1.
                    jugador.getInventory().placeItemBackInInventory(inventario.extractItem(i, 64, false));
                }
            }
            for (int i = 0; i < eyecciones.getSlots(); i++) {
                jugador.getInventory().placeItemBackInInventory(eyecciones.extractItem(i, 64, false));
            }
        } else if (formado && jugador instanceof ServerPlayer sp) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        } else if (!formado) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.camara.sin_estructura")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** Las acciones que llegan desde la pantalla; las maneja el estado del sistema. */
    @Override
    public void accion(@Nullable ServerPlayer actor, int tipo, int arg) {
        // Actions without a player are ignored. State is saved and synced only when the OS state
        // reports that it handled the action.
        if (actor == null) return;
        if (!estadoOs.manejarAccion(actor, tipo, arg)) return;
        setChanged();
        sincronizar();
    }

    // ── Astros ──────────────────────────────────────────────────────────────────────────────────

    /** La estrella de la ranura de estrella, si la hay y es masiva. */
    @Nullable
    public TipoAstro estrellaEnCelda() {
        TipoAstro astro = inventario.getStackInSlot(SLOT_ESTRELLA).get(ModComponentes.ASTRO.get());
        return esMasiva(astro) ? astro : null;
    }

    /** Lo que falta, traducido, para que el ciclo pueda empezar. Null si nada lo impide. */
    @Nullable
    public Component motivoParaNoEmpezar() {
        if (!formado) return Component.translatable("mensaje.celestech.camara.sin_estructura");
        // Checks run in a fixed order, and only the first reason found is reported.
        if (tier < TIER_MINIMO) return Component.translatable("mensaje.celestech.camara.tier_carcasa", TIER_MINIMO);

        TipoAstro estrella = estrellaEnCelda();
        if (estrella == null) return Component.translatable("mensaje.celestech.camara.falta_estrella");

        ItemStack celda = inventario.getStackInSlot(SLOT_CELDA);
        // The cell slot must hold an empty containment cell. Anything else reports the missing
        // cell along with the tier it needs.
        if (celda.isEmpty() || !(celda.getItem() instanceof CeldaContencionItem item)
                || celda.has(ModComponentes.ASTRO.get())) {
            return Component.translatable("mensaje.celestech.camara.falta_celda", tierCeldaNecesario(estrella));
        }
        if (item.tier() < tierCeldaNecesario(estrella)) {
            return Component.translatable("mensaje.celestech.camara.tier_celda", tierCeldaNecesario(estrella));
        }
        if (gas.getSpace() < gasDelResto(estrella)) {
            return Component.translatable("mensaje.celestech.camara.gas_lleno");
        }
        if (!hayEspacioParaEyecciones(estrella)) {
            return Component.translatable("mensaje.celestech.camara.salida_llena");
        }
        return null;
    }

    // ── Reloj (servidor) ────────────────────────────────────────────────────────────────────────

    @Override
    public void tickServidor() {
        super.tickServidor();
        // El reloj se fija cuando ya se conoce el gameTime, respetando lo que la fase ya llevaba.
        if (inicioFase == SIN_DATO && level != null) {
            // Back-dates the phase start so the animation clock keeps the ticks already spent in
            // this phase. For example, gameTime 1000 with ticksEstado 40 gives inicioFase 960.
            // This only runs while inicioFase is still SIN_DATO, such as after loading a tag that
            // had no "inicioFase".
            inicioFase = level.getGameTime() - ticksEstado;
            sincronizar();
        }
        ticksEstado++;

        if (level != null && estadoOs.vigilarPulso(level, worldPosition)) setChanged();

        switch (estado) {
            case INACTIVA -> {
                // Each tick at rest retries the start, so the cycle begins as soon as every
                // requirement holds and there is no stop signal.
                if (formado && motivoParaNoEmpezar() == null && !parada()) {
                    estrella = estrellaEnCelda();
                    carga = 0;
                    cambiarEstado(EstadoCamara.CARGANDO);
                    sonar(ModSonidos.SUPERNOVA_ARRANQUE.get(), 1.5f);
                }
            }
            case CARGANDO -> {
                // The cycle drops back to rest and loses its charge if any start condition stops
                // holding, or if the star in the slot is no longer the one the cycle began with.
                if (motivoParaNoEmpezar() != null || estrella != estrellaEnCelda()) {
                    carga = 0;
                    estrella = null;
                    cambiarEstado(EstadoCamara.INACTIVA);
                    return;
                }
                // A stop pauses charging without losing progress. The start conditions are still
                // checked every tick.
                if (parada()) return;
                // Mete lo que falte, hasta CARGA_POR_TICK y lo que haya almacenado.
                long falta = energiaNecesaria(estrella) - carga;
                // The cast to int cannot overflow because the value is capped at CARGA_POR_TICK.
                // For example, a blue star needs 1,000,000 FE. With carga at 980,000 and 30,000
                // stored, falta is 20,000, so aportar is 20,000 and the charge lands exactly on
                // the target.
                int aportar = (int) Math.min(Math.min(falta, CARGA_POR_TICK), energia.getEnergyStored());
                // The charge grows only when the store actually gives up the energy, so carga
                // never counts FE that was not taken.
                if (aportar > 0 && energia.consumir(aportar)) carga += aportar;

                if (carga >= energiaNecesaria(estrella)) {
                    // Whether a coil is used is decided once, when charging completes. That value
                    // drives the roll and the coil consumption in estallar, even if the slot has
                    // changed by then.
                    conBobina = !inventario.getStackInSlot(SLOT_BOBINA).isEmpty();
                    cambiarEstado(EstadoCamara.SELLANDO);
                    sonar(ModSonidos.SUPERNOVA_SELLADO.get(), 1.5f);
                } else if (ticksEstado % 20 == 0) {
                    sincronizar();
                }
            }
            case SELLANDO -> {
                if (ticksEstado >= estado.duracion()) cambiarEstado(EstadoCamara.COLAPSO);
            }
            case COLAPSO -> {
                if (ticksEstado >= estado.duracion()) estallar();
            }
            case ESTALLIDO -> {
                if (ticksEstado >= estado.duracion()) {
                    cambiarEstado(EstadoCamara.ABRIENDO);
                    sonar(ModSonidos.SUPERNOVA_APAGADO.get(), 1.5f);
                }
            }
            case ABRIENDO -> {
                if (ticksEstado >= estado.duracion()) {
                    // The astros are cleared only at the end of the opening, so the remnant stays
                    // drawn until then.
                    estrella = null;
                    remanente = null;
                    cambiarEstado(EstadoCamara.INACTIVA);
                }
            }
        }
    }

    /** Para pruebas: pasa directamente al sellado con la carga completa. */
    public void sellarParaPruebas() {
        // This skips the start checks and charging. With no massive star in the slot, it does
        // nothing.
        estrella = estrellaEnCelda();
        if (estrella == null) return;
        carga = energiaNecesaria(estrella);
        conBobina = !inventario.getStackInSlot(SLOT_BOBINA).isEmpty();
        cambiarEstado(EstadoCamara.SELLANDO);
    }

    /**
     * El estallido: se tira el remanente, la celda de la estrella queda vacía, el remanente pasa a la
     * celda vacía y salen el gas y las eyecciones.
     */
    private void estallar() {
        // A blast with no star recorded, such as one loaded from an incomplete tag, just returns
        // to rest.
        if (estrella == null || level == null) {
            cambiarEstado(EstadoCamara.INACTIVA);
            return;
        }
        var random = level.random;
        remanente = remanenteDe(estrella, conBobina, random.nextFloat());

        // A hypergiant's odds ignore the coil, so the coil is not spent on it. If the coil slot
        // was emptied after sealing, extractItem takes nothing.
        if (conBobina && estrella != TipoAstro.HIPERGIGANTE) {
            inventario.extractItem(SLOT_BOBINA, 1, false);
        }

        // La celda de la estrella se vacía.
        ItemStack vacia = inventario.getStackInSlot(SLOT_ESTRELLA).copy();
        vacia.remove(ModComponentes.ASTRO.get());
        vacia.remove(ModComponentes.VIDA.get());
        inventario.setStackInSlot(SLOT_ESTRELLA, vacia);

        // Only one cell receives the remnant. The slot limit is 1 anyway, so this just guarantees
        // a single filled cell.
        ItemStack llena = inventario.getStackInSlot(SLOT_CELDA).copyWithCount(1);
        llena.set(ModComponentes.ASTRO.get(), remanente);
        inventario.setStackInSlot(SLOT_CELDA, llena);
        // This fill cannot overflow. The cycle only starts or continues while gas.getSpace() is at
        // least gasDelResto(estrella), as checked in motivoParaNoEmpezar.
        gas.fill(new FluidStack(ModFluidos.GAS_ENRIQUECIDO.fuente().get(), gasDelResto(estrella)),
                IFluidHandler.FluidAction.EXECUTE);

        // Las eyecciones a la salida; ya se comprobó que caben.
        ItemStack[] suelta = ProductosSupernova.para(estrella, remanente);
        // Index i of the products maps to output slot i. hayEspacioParaEyecciones checks this same
        // mapping using the maximum products.
        for (int i = 0; i < suelta.length; i++) {
            if (!suelta[i].isEmpty()) eyecciones.insertItem(i, suelta[i], false);
        }

        carga = 0;
        conBobina = false;
        sonar(ModSonidos.SUPERNOVA_ESTALLIDO.get(), 3f);
        cambiarEstado(EstadoCamara.ESTALLIDO);
    }

    /**
     * The anchor must be computed from the old phase before estado is overwritten.
     * GiroCamara.estadoEn integrates the phase that is ending, so swapping these steps would carry
     * the new phase's speed back over the old stretch and make the spin jump.
     */
    private void cambiarEstado(EstadoCamara nuevo) {
        // Se guarda el arco ya recorrido y a qué velocidad se corría, para retomarlo exacto donde iba
        // con la fase nueva. Con eso el giro se encadena sin saltos.
        double segundos = inicioFase == SIN_DATO || level == null
                ? ticksEstado / 20.0
                : (level.getGameTime() - inicioFase) / 20.0;
        double[] ancla = GiroCamara.estadoEn(estado, segundos, anguloAncla, velocidadAncla);
        anguloAncla = ancla[0];
        velocidadAncla = ancla[1];

        // The new phase starts now. With no level the clock stays unknown, and tickServidor fixes
        // it on its first tick, subtracting ticksEstado, which is 0 here.
        inicioFase = level != null ? level.getGameTime() : SIN_DATO;
        estado = nuevo;
        ticksEstado = 0;
        setChanged();
        sincronizar();
    }

    // ── Reloj (cliente) ─────────────────────────────────────────────────────────────────────────

    /** Lo que el cliente cuelga para cada tick de la cámara formada. Por defecto, nada. */
    public static Consumer<CamaraSupernovaBE> alTickEnCliente = cam -> {};

    @Override
    public void tickCliente() {
        ticksEstado++;
        if (level == null) return;
        if (formado) alTickEnCliente.accept(this);
        var random = level.random;
        // Y_VASIJA is in sixteenths of a block. For example, 46/16 puts the centre 2.875 blocks
        // above the base.
        Vec3 centro = Vec3.atBottomCenterOf(worldPosition).add(0, Y_VASIJA / 16.0, 0);

        // Mientras colapsa, viento hacia la vasija.
        if (estado == EstadoCamara.COLAPSO && estrella != null && random.nextFloat() < 0.5f) {
            Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.6, random.nextGaussian())
                    .normalize();
            Vec3 origen = centro.add(dir.scale(0.9));
            level.addParticle(
                    ModParticulas.de(ModParticulas.VIENTO, estrella.color(), 0.6f),
                    origen.x, origen.y, origen.z,
                    -dir.x * 0.05, -dir.y * 0.05, -dir.z * 0.05);
        }

        // Al estallar: una explosión de chispas, viento y fulgores, en parte del color del remanente.
        if (estadoParticulas == EstadoCamara.COLAPSO.ordinal() && estado == EstadoCamara.ESTALLIDO) {
            int color = remanente == null ? 0xFFFFFF : remanente.color();
            for (int i = 0; i < 80; i++) {
                Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
                        .normalize();
                Vec3 origen = centro.add(dir.scale(0.4));
                level.addParticle(
                        ModParticulas.de(ModParticulas.CHISPA, i % 3 == 0 ? color : 0xFFF4E0, 1.4f),
                        origen.x, origen.y, origen.z,
                        dir.x * 0.45, dir.y * 0.45, dir.z * 0.45);
                if (i % 2 == 0) {
                    level.addParticle(
                            ModParticulas.de(ModParticulas.VIENTO, 0xFFE2B0, 2.2f + random.nextFloat()),
                            origen.x, origen.y, origen.z,
                            dir.x * 0.16, dir.y * 0.16, dir.z * 0.16);
                }
                if (i % 8 == 0) {
                    level.addParticle(
                            ModParticulas.de(ModParticulas.FULGOR, 0xFFFFFF, 3f),
                            origen.x, origen.y, origen.z,
                            dir.x * 0.05, dir.y * 0.05, dir.z * 0.05);
                }
            }
        }
        estadoParticulas = estado.ordinal();
    }

    // ── Lo que mira el render y la pantalla ─────────────────────────────────────────────────────

    public EstadoCamara estado() {
        return estado;
    }

    public int ticksEstado() {
        return ticksEstado;
    }

    public long carga() {
        return carga;
    }

    @Nullable
    public TipoAstro remanente() {
        return remanente;
    }

    /** La estrella del ciclo o, si no hay, la de la ranura. */
    @Nullable
    public TipoAstro estrellaMostrada() {
        // The screen and render fall back to the slot's star when no cycle is running.
        return estrella != null ? estrella : estrellaEnCelda();
    }

    /** Qué cerrada está la vasija según la fase. */
    public float compresion(float partialTick) {
        return GiroCamara.compresion(estado, segundosFase(partialTick));
    }

    /** Lo que lleva la fase corriendo, con fracción. */
    public double ticksFase(float partialTick) {
        if (level != null && level.isClientSide) {
            // Before the phase start has been synced, the client shows the phase at its origin
            // instead of trusting its own tick count.
            if (inicioFase == SIN_DATO) return 0;
            if (relojCliente != null) return relojCliente.applyAsDouble(this, partialTick);
        }
        // On the server, or when no client clock is hooked, the locally counted ticks are used.
        return ticksEstado + partialTick;
    }

    public double segundosFase(float partialTick) {
        return ticksFase(partialTick) / 20.0;
    }

    /** El instante (gameTime) en que empezó la fase actual, o {@link #SIN_DATO}. Para el reloj del cliente. */
    public long inicioFase() {
        return inicioFase;
    }

    /** El arco ya recorrido al empezar la fase actual (ancla del reloj de la animación). */
    public double anguloAncla() {
        return anguloAncla;
    }

    /** La velocidad con la que se corre el tramo actual. */
    public double velocidadAncla() {
        return velocidadAncla;
    }

    /**
     * Lo que se dibuja: durante el estallido nada los primeros ticks y luego el remanente; durante la
     * apertura el remanente; si no, la estrella mostrada.
     */
    @Override
    @Nullable
    public TipoAstro astroDibujado() {
        return switch (estado) {
            // For the first 6 ticks of the blast nothing is drawn, then the remnant appears.
            case ESTALLIDO -> ticksEstado < 6 ? null : remanente;
            case ABRIENDO -> remanente;
            default -> estrellaMostrada();
        };
    }

    @Override
    public float escalaAstroDibujado(float partialTick) {
        TipoAstro astro = astroDibujado();
        if (astro == null) return 0;
        // Tras el estallido el remanente se muestra a escala fija.
        if (astro == remanente && (estado == EstadoCamara.ESTALLIDO || estado == EstadoCamara.ABRIENDO)) {
            // Once the remnant is showing, it keeps a fixed 80% of its generator scale, with no
            // compression or breathing.
            return astro.escalaGenerador() * 0.8f;
        }
        // Escalado al radio, encogido con la compresión y con la respiración de la fase.
        float latido = 1f - 0.82f * compresion(partialTick);
        return astro.escalaGenerador()
                * (9f / astro.radio())
                * latido
                * GiroCamara.respiracionEstrella(estado, segundosFase(partialTick));
    }

    private static final Monitor MONITOR = Monitor.inclinado(
            -15, 15, 19, 35, -36.5f, 2f, 27f, -34.9f);

    @Override
    public Monitor monitor() {
        return MONITOR;
    }

    public ContainerData datos() {
        return datos;
    }

    @Override
    public boolean trabajando() {
        return estado != EstadoCamara.INACTIVA;
    }

    // ── MenuProvider ────────────────────────────────────────────────────────────────────────────

    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.camara_supernova");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
        return new CamaraSupernovaMenu(id, inv, this, datos);
    }

    // ── GeckoLib ────────────────────────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controles) {
        controles.add(new AnimationController<>(this, "camara", 0, evento ->
                evento.setAndContinue(ANIM_REPOSO)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // ── NBT ─────────────────────────────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("gas", gas.writeToNBT(registros, new CompoundTag()));
        tag.put("eyecciones", eyecciones.serializeNBT(registros));
        tag.putString("estado", estado.name());
        if (estrella != null) tag.putString("estrella", estrella.getSerializedName());
        if (remanente != null) tag.putString("remanente", remanente.getSerializedName());
        tag.putLong("carga", carga);
        tag.putInt("ticksEstado", ticksEstado);
        estadoOs.guardar(tag);
        tag.putBoolean("bobina", conBobina);
        // An unknown phase start is not written. On load its absence restores SIN_DATO, and the
        // clock is re-anchored on the next server tick.
        if (inicioFase != SIN_DATO) tag.putLong("inicioFase", inicioFase);
        tag.putDouble("anguloAncla", anguloAncla);
        tag.putDouble("velocidadAncla", velocidadAncla);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        if (tag.contains("gas")) gas.readFromNBT(registros, tag.getCompound("gas"));
        if (tag.contains("eyecciones")) eyecciones.deserializeNBT(registros, tag.getCompound("eyecciones"));

        try {
            // An unknown or missing state name loads as rest instead of failing.
            estado = EstadoCamara.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException invalido) {
            estado = EstadoCamara.INACTIVA;
        }
        estrella = tag.contains("estrella") ? TipoAstro.porId(tag.getString("estrella")) : null;
        remanente = tag.contains("remanente") ? TipoAstro.porId(tag.getString("remanente")) : null;
        carga = tag.getLong("carga");
        ticksEstado = tag.getInt("ticksEstado");
        estadoOs.cargar(tag);
        conBobina = tag.getBoolean("bobina");
        inicioFase = tag.contains("inicioFase") ? tag.getLong("inicioFase") : SIN_DATO;
        anguloAncla = tag.getDouble("anguloAncla");
        // Sin velocidad guardada, la de por defecto.
        velocidadAncla = tag.contains("velocidadAncla") ? tag.getDouble("velocidadAncla") : 30.0;
    }
}

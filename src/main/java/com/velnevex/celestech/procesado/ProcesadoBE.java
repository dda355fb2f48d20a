/*
 * Block entity for the controller of a multiblock processing machine; its variant is read from the
 * block and sets its slot counts, tanks, structure, ports, sounds and animations. On each server
 * tick, while the structure is formed, it may empty a water bucket into the tank, lets the screen
 * OS check its pulse, and then runs procesar. That step looks up the recipe again after inventory
 * or tank changes, gates progress on free output space, upgrades, energy and heat, and on
 * completion moves items and gases. The tick then updates arc-furnace heat, steps the idle, start,
 * running and stop state machine, and syncs to clients when something visible changed. The
 * inventory and tank callbacks share two flags with the tick: recetaVieja forces a recipe lookup
 * and cambioVisible requests a throttled sync.
 */
package com.velnevex.celestech.procesado;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.automatizacion.FluidoDePuerto;
import com.velnevex.celestech.automatizacion.ItemsDePuerto;
import com.velnevex.celestech.automatizacion.Puerto;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.fluidos.FluidosPosibles;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;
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
 * Controlador de una máquina multibloque de procesado: energía, ítems,
 * fluidos, mejoras y tier.
 */
public class ProcesadoBE extends ControladorBE
        implements GeoBlockEntity, MenuProvider, ConAcciones, FluidosPosibles.Declara, Mejorable, ConAvisos {

    /** Acción: ventear el hidrógeno (valor 0) o el oxígeno (valor 1). */
    public static final int ACCION_VENTEAR = 0;

    /** Motivos de pausa. 0 = avanza. */
    public static final int PAUSA_NINGUNA = 0;
    /** No hay receta para las entradas. */
    public static final int PAUSA_VACIA = 1;
    /** Falta energía. */
    public static final int PAUSA_ENERGIA = 2;
    /** No caben las salidas. */
    public static final int PAUSA_LLENA = 3;
    /** Aún está subiendo de temperatura. */
    public static final int PAUSA_PRECALENTANDO = 4;
    /** Mejoras sobrecalentadas. */
    public static final int PAUSA_SOBRECARGA = 5;
    /** Parada por el SO: no consume. */
    public static final int PAUSA_APAGADA = 6;

    /** Capacidad de cada tanque de la máquina, en mB. */
    public static final int CAPACIDAD_TANQUE = 8 * FluidType.BUCKET_VOLUME;

    public static final int ZOCALOS = 3;

    /**
     * Upgrade types every variant accepts; the constructor adds AISLAMIENTO for the arc furnace
     * only.
     */
    private static final Predicate<TipoMejora> ACEPTA = t -> switch (t) {
        case VELOCIDAD, EFICIENCIA, RENDIMIENTO, CAPACIDAD, REFRIGERACION -> true;
        default -> false;
    };

    /** Ticks sin trabajar antes de apagarse. */
    private static final int ESPERA_APAGADO = 30;
    /**
     * Upper bound of the heat scale; tickServidor clamps calor to 0..1000 and calor() divides by
     * this to give 0..1.
     */
    private static final int CALOR_MAX = 1000;

    /** Multiplicador de velocidad según el tier; el consumo por tick sube
     * igual. */
    public static final float[] VELOCIDAD_TIER = {1.0f, 1.35f, 1.8f, 2.5f, 3.5f};

    public static final float MONTAJE_TIER = 1.4f;

    /** Multiplicador de la capacidad de energía según el tier. */
    public static final int[] BUFER_TIER = {1, 2, 4, 8, 16};

    /**
     * Fixed at construction from the block and never reassigned; nearly every branch in this class
     * keys on it.
     */
    private final TipoProcesado tipo;
    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    /**
     * Its capacity is replaced by aplicarCapacidad whenever the tier or the upgrades change, and
     * again on load.
     */
    private final AlmacenEnergia energia;
    /**
     * Input slots come first (0 to entradas-1), followed by the output slots; every slot index in
     * this class relies on that layout.
     */
    private final ItemStackHandler inventario;
    /**
     * External item view: its predicates let items go only into input slots and come out only from
     * output slots.
     */
    private final AccesoItems accesoItems;
    private final AlmacenMejoras mejoras;
    /**
     * All four tanks exist for every variant; only the arc furnace uses argon, and only the fluid
     * variants use water, hydrogen and oxygen.
     */
    private final FluidTank agua;
    private final FluidTank hidrogeno;
    private final FluidTank oxigeno;
    private final FluidTank argon;
    private final IFluidHandler accesoFluidos;

    /**
     * Built once per variant from the animation prefix; registerControllers picks one of them from
     * estado.
     */
    private final RawAnimation animReposo;
    private final RawAnimation animArranque;
    private final RawAnimation animFuncionando;
    private final RawAnimation animApagado;

    /**
     * Synced to clients and saved; the client animation and the start and stop sounds follow it.
     */
    private EstadoProcesado estado = EstadoProcesado.REPOSO;
    /** Ticks que lleva la máquina en el estado actual (animación y sonidos). */
    private int ticksEstado;
    /**
     * May hold a synthesized recipe (the doubled arc-furnace recipe or a wrapped smelting recipe)
     * that the recipe manager does not contain itself, which is why only idReceta is saved.
     */
    @Nullable
    private RecipeHolder<RecetaMaquina> receta;
    /** Id de la receta actual; es lo que se guarda en disco. */
    @Nullable
    private ResourceLocation idReceta;
    /**
     * Accumulated work in ticks, advanced by velocidad() each tick, so it can be fractional and is
     * compared against the recipe's ticks.
     */
    private float progreso;
    // Empieza a cierto para buscar receta en el primer tick.
    private boolean recetaVieja = true;
    /**
     * Starts as "no recipe" so the first sync does not report a running machine.
     */
    private int pausa = PAUSA_VACIA;
    /**
     * Starting at ESPERA_APAGADO means the first idle tick takes it to 31, so activa is false and
     * the machine stays in REPOSO until it actually works.
     */
    private int sinTrabajar = ESPERA_APAGADO;
    /**
     * True on ticks where energy was paid, which includes preheating; it drives heat gain and the
     * idle counter, unlike trabajando(), which also needs an unpaused state.
     */
    private boolean trabajando;
    /**
     * Only changes for the arc furnace.
     */
    private int calor;
    /**
     * Number of completed recipes; shown in the menu data and saved.
     */
    private int hechas;
    /**
     * Set by inventory, tank, upgrade, recipe and heat changes and cleared by sincronizar; it
     * triggers a sync at most every 10 ticks.
     */
    private boolean cambioVisible;
    /** Energía almacenada en la última sincronización. */
    private int energiaEnviada = -1;
    /** Tier de la máquina (1 a 5). */
    private int nivel = 1;

    /** Tiempo de juego de la última subida de tier vista en este cliente.
     * {@link Long#MIN_VALUE} es nunca. */
    public long mejoraDesdeCliente = Long.MIN_VALUE;

    /** Tiempo de juego en que empezó el estado actual en este cliente. */
    public long desdeEstadoCliente = Long.MIN_VALUE;

    /** Gancho del cliente en cada tick. */
    public static Consumer<ProcesadoBE> alTickEnCliente = p -> {};

    /** SO de las pantallas. */
    private final EstadoOs estadoOs = new EstadoOs();

    public EstadoOs estadoOs() {
        return estadoOs;
    }

    /** Número de valores de {@link #datos}. */
    public static final int DATOS = 18;

    /**
     * Menu values read by index; the order of the suppliers in the constructor sets those indices,
     * and their number must stay equal to DATOS (18).
     */
    private final ContainerData datos;

    public ProcesadoBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PROCESADO.get(), pos, state);
        // Any block other than BloqueProcesado falls back to the arc furnace variant.
        this.tipo = state.getBlock() instanceof BloqueProcesado b ? b.tipo() : TipoProcesado.HORNO_ARCO;
        // Starts at the configured base capacity; aplicarCapacidad later scales it by tier and
        // upgrades.
        this.energia = new AlmacenEnergia(Configuracion.procesadoCapacidad(), 4000, 0, this::marcarSucio);
        // One slot per recipe input plus one per output, as set by the variant.
        this.inventario = new ItemStackHandler(tipo.entradas() + tipo.salidas()) {
            @Override
            protected void onContentsChanged(int slot) {
                // Any slot change saves, forces a recipe lookup on the next tick and asks for a
                // visible sync.
                setChanged();
                recetaVieja = true;
                cambioVisible = true;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // En las máquinas de fluidos la ranura 0 solo acepta cubos de
                // agua: se vacían al tanque.
                return !tipo.fluidos() || slot != 0 || stack.is(Items.WATER_BUCKET);
            }
        };
        // Besides the common upgrades, only the arc furnace accepts insulation; every change
        // saves, flags a visible change and resizes the energy buffer and tanks.
        this.mejoras = new AlmacenMejoras(3,
                t -> ACEPTA.test(t) || (t == TipoMejora.AISLAMIENTO && tipo == TipoProcesado.HORNO_ARCO), () -> {
                    setChanged();
                    cambioVisible = true;
                    aplicarCapacidad();
                });
        // Slots below entradas are the insertable side and slots from entradas upward are the
        // extractable side.
        this.accesoItems = new AccesoItems(inventario, (slot, stack) -> slot < tipo.entradas(),
                slot -> slot >= tipo.entradas());

        // Water is accepted by tag, while the three gases each match only their own source fluid.
        this.agua = tanque(f -> f.is(FluidTags.WATER));
        this.hidrogeno = tanque(f -> f.is(ModFluidos.HIDROGENO.fuente().get()));
        this.oxigeno = tanque(f -> f.is(ModFluidos.OXIGENO.fuente().get()));
        this.argon = tanque(f -> f.is(ModFluidos.ARGON.fuente().get()));
        this.accesoFluidos = new Tanques();

        // Animation names are built from the variant id, for example "animation.<id>.reposo".
        String prefijo = "animation." + tipo.id() + ".";
        this.animReposo = RawAnimation.begin().thenLoop(prefijo + "reposo");
        // The start clip plays once and then loops the running clip, so staying in ARRANQUE longer
        // than the clip still shows the machine running.
        this.animArranque = RawAnimation.begin()
                .then(prefijo + "arranque", Animation.LoopType.PLAY_ONCE)
                .thenLoop(prefijo + "funcionando");
        this.animFuncionando = RawAnimation.begin().thenLoop(prefijo + "funcionando");
        // The stop clip plays once and then falls back to the idle loop.
        this.animApagado = RawAnimation.begin()
                .then(prefijo + "apagado", Animation.LoopType.PLAY_ONCE)
                .thenLoop(prefijo + "reposo");

        // The order here fixes each index: energy per-mille, state ordinal, progress per-mille,
        // pause, heat, heat requirement, shown consumption, energy low and high parts, input tank,
        // hydrogen, oxygen, tier, real duration, completed count and three packed OS values.
        this.datos = DatosMenu.de(
                () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
                () -> estado.ordinal(),
                () -> receta == null ? 0 : DatosMenu.permil(Math.round(progreso), receta.value().ticks()),
                () -> pausa,
                () -> calor,
                () -> requisitoCalor(),
                // Consumo mostrado: 0 si no corre; precalentando también
                // cuenta.
                () -> receta != null && estado.activa()
                        && (pausa == PAUSA_NINGUNA || pausa == PAUSA_PRECALENTANDO)
                        ? consumoPorTick(receta.value()) : 0,
                // Energía partida en parte baja y alta.
                () -> DatosMenu.bajo(energia.getEnergyStored()),
                () -> DatosMenu.alto(energia.getEnergyStored()),
                // Tanque de entrada: el argón del horno de arco, el agua en
                // el resto.
                () -> tipo == TipoProcesado.HORNO_ARCO ? argon.getFluidAmount() : agua.getFluidAmount(),
                () -> hidrogeno.getFluidAmount(),
                () -> oxigeno.getFluidAmount(),
                () -> nivel,
                // Duración real en ticks, con velocidad y tier.
                () -> receta == null ? 0 : Math.round(receta.value().ticks() / velocidad()),
                () -> hechas,
                // Estado del SO de las pantallas.
                estadoOs.caras::packItems,
                estadoOs.caras::packFluidosEnergia,
                estadoOs::packEstado);
    }

    /**
     * Every tank starts at the base capacity and accepts only what the predicate allows; a change
     * marks the block dirty, forces a recipe lookup and requests a visible sync.
     */
    private FluidTank tanque(Predicate<FluidStack> valido) {
        return new FluidTank(CAPACIDAD_TANQUE, valido) {
            @Override
            protected void onContentsChanged() {
                marcarSucio();
                recetaVieja = true;
                cambioVisible = true;
            }
        };
    }

    public TipoProcesado tipo() {
        return tipo;
    }

    @Override
    protected Multibloque estructura() {
        return tipo.estructura();
    }

    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    @Override
    protected void alDeshacer() {
        if (estado != EstadoProcesado.REPOSO) {
            cambiarEstado(EstadoProcesado.REPOSO);
        }
    }

    @Override
    public IEnergyStorage energia() {
        return energia;
    }

    @Override
    public IItemHandler items() {
        return accesoItems;
    }

    @Override
    @Nullable
    public IFluidHandler fluidos() {
        // The arc furnace exposes only its fill-only argon view; other fluid variants expose all
        // three tanks through Tanques, and the rest expose none.
        if (tipo == TipoProcesado.HORNO_ARCO) {
            return accesoArgon;
        }
        return tipo.fluidos() ? accesoFluidos : null;
    }

    @Override
    public List<Puerto> puertos() {
        // Drops the base "i" port for every variant and the generic "f" port for the electrolyzer,
        // then appends its own ports; the last argument of each Puerto is its position in the list
        // at the moment it is added.
        java.util.ArrayList<Puerto> l = new java.util.ArrayList<>();
        for (Puerto p : super.puertos()) {
            if ("i".equals(p.id()) || (tipo == TipoProcesado.ELECTROLIZADOR && "f".equals(p.id()))) {
                continue;
            }
            l.add(p);
        }
        if (tipo == TipoProcesado.ELECTROLIZADOR) {
            var LIQ = com.velnevex.celestech.automatizacion.TipoPuerto.LIQUIDO;
            var GAS = com.velnevex.celestech.automatizacion.TipoPuerto.GAS;
            // Water in, hydrogen and oxygen out; indices 0 to 2 match the water, hydrogen and
            // oxygen order used by Tanques.
            l.add(new Puerto("f0", LIQ, true, false,
                    Component.translatable("automatizacion.celestech.puerto.entrada_de",
                            Fluids.WATER.getFluidType().getDescription()), 0, l.size()));
            l.add(new Puerto("f1", GAS, false, true,
                    ModFluidos.HIDROGENO.fuente().get().getFluidType().getDescription(), 1, l.size()));
            l.add(new Puerto("f2", GAS, false, true,
                    ModFluidos.OXIGENO.fuente().get().getFluidType().getDescription(), 2, l.size()));
        }
        // Un puerto por cada entrada y cada salida de ítems; con varias
        // entradas, además uno que las reúne todas.
        var ITEM = com.velnevex.celestech.automatizacion.TipoPuerto.ITEM;
        // For example, with 2 inputs and 2 outputs this adds i0 and i1 (slots 0 and 1), ia (index
        // -1), then o0 as the main output on slot 2 and o1 as the secondary output on slot 3.
        int e = tipo.entradas();
        int s = tipo.salidas();
        for (int k = 0; k < e; k++) {
            l.add(new Puerto("i" + k, ITEM, true, false,
                    e == 1 ? Component.translatable("automatizacion.celestech.puerto.entrada")
                            : Component.translatable("automatizacion.celestech.puerto.entrada_n", k + 1),
                    k, l.size()));
        }
        if (e > 1) {
            l.add(new Puerto("ia", ITEM, true, false,
                    Component.translatable("automatizacion.celestech.puerto.entradas"), -1, l.size()));
        }
        for (int k = 0; k < s; k++) {
            l.add(new Puerto("o" + k, ITEM, false, true,
                    s == 1 ? Component.translatable("automatizacion.celestech.puerto.salida")
                            : Component.translatable("automatizacion.celestech.puerto."
                                    + (k == 0 ? "salida_principal" : "salida_secundaria")),
                    e + k, l.size()));
        }
        return l;
    }

    /**
     * Shared by every electrolyzer: fluid type, both directions and index -1; returned only by the
     * id lookup below.
     */
    private static final Puerto PUERTO_FLUIDOS_ANTIGUO =
            new Puerto("f", com.velnevex.celestech.automatizacion.TipoPuerto.FLUIDO, true, true,
                    Component.translatable("automatizacion.celestech.puerto.fluidos"), -1, 0);

    @Override
    @Nullable
    public Puerto puerto(String id) {
        // El electrolizador ya no lista el puerto genérico "f", pero lo
        // sigue resolviendo por id.
        if (tipo == TipoProcesado.ELECTROLIZADOR && "f".equals(id)) {
            return PUERTO_FLUIDOS_ANTIGUO;
        }
        return super.puerto(id);
    }

    @Override
    public java.util.Set<net.minecraft.world.level.material.Fluid> fluidosDe(Puerto p) {
        if (tipo == TipoProcesado.ELECTROLIZADOR) {
            // Each electrolyzer port restricts itself to one fluid; unknown ids and every other
            // variant use the base answer.
            return switch (p.id()) {
                case "f0" -> java.util.Set.of(Fluids.WATER);
                case "f1" -> java.util.Set.of(ModFluidos.HIDROGENO.fuente().get());
                case "f2" -> java.util.Set.of(ModFluidos.OXIGENO.fuente().get());
                default -> super.fluidosDe(p);
            };
        }
        return super.fluidosDe(p);
    }

    @Override
    @Nullable
    public IFluidHandler fluidosDePuerto(Puerto p) {
        if (tipo == TipoProcesado.ELECTROLIZADOR) {
            // A new wrapper on each call; water is fill-only and both gases are drain-only, and
            // each one saves through setChanged.
            return switch (p.id()) {
                case "f0" -> new FluidoDePuerto(agua, true, false, this::setChanged);
                case "f1" -> new FluidoDePuerto(hidrogeno, false, true, this::setChanged);
                case "f2" -> new FluidoDePuerto(oxigeno, false, true, this::setChanged);
                default -> super.fluidosDePuerto(p);
            };
        }
        return super.fluidosDePuerto(p);
    }

    @Override
    @Nullable
    public IItemHandler itemsDePuerto(Puerto p) {
        int e = tipo.entradas();
        int s = tipo.salidas();
        // "ia" carries index -1, so it would fail the range check below; it is handled first and
        // maps every input slot as insert-only, for example slots {0, 1} with two inputs.
        if ("ia".equals(p.id())) {
            int[] r = new int[e];
            for (int k = 0; k < e; k++) {
                r[k] = k;
            }
            return ItemsDePuerto.de(accesoItems, r, true, false);
        }
        // Any other item port maps to the single slot in its index, with the port's own
        // directions; ports outside the inventory range get no handler.
        if (p.tipo() == com.velnevex.celestech.automatizacion.TipoPuerto.ITEM
                && p.indice() >= 0 && p.indice() < e + s) {
            return ItemsDePuerto.de(accesoItems, new int[] {p.indice()}, p.entra(), p.sale());
        }
        return null;
    }

    @Override
    @Nullable
    public IItemHandler itemsDePuertos(List<Puerto> ps) {
        // Keeps only ports that resolved to an ItemsDePuerto; none gives null, one is returned as
        // it is, and several are joined into one handler.
        var l = new java.util.ArrayList<ItemsDePuerto>();
        for (Puerto p : ps) {
            if (itemsDePuerto(p) instanceof ItemsDePuerto h) {
                l.add(h);
            }
        }
        return l.isEmpty() ? null : l.size() == 1 ? l.get(0) : ItemsDePuerto.juntar(l);
    }

    /** Acceso de fluidos del horno de arco: expone el argón como único
     * tanque, solo de entrada. */
    private final IFluidHandler accesoArgon = new IFluidHandler() {
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int i) { return argon.getFluid(); }
        @Override public int getTankCapacity(int i) { return argon.getCapacity(); }
        @Override public boolean isFluidValid(int i, FluidStack f) { return argon.isFluidValid(f); }
        @Override public int fill(FluidStack f, FluidAction a) { return argon.fill(f, a); }
        // Both drain methods return nothing, so pipes can add argon but never pull it out.
        @Override public FluidStack drain(FluidStack f, FluidAction a) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int a, FluidAction b) { return FluidStack.EMPTY; }
    };

    // -------- FluidosPosibles.Declara --------

    @Override
    public java.util.Set<Fluid> fluidosQueAcepta() {
        // The arc furnace declares argon whether or not its variant counts as a fluid machine;
        // other fluid variants declare water.
        if (tipo == TipoProcesado.HORNO_ARCO) {
            return FluidosPosibles.aceptadosPor(argon);
        }
        return tipo.fluidos() ? FluidosPosibles.aceptadosPor(agua) : java.util.Set.of();
    }

    @Override
    public java.util.Set<Fluid> fluidosQueOfrece() {
        if (!tipo.fluidos()) {
            return java.util.Set.of();
        }
        // The linked set keeps hydrogen before oxygen in the declared order.
        var res = new java.util.LinkedHashSet<Fluid>(FluidosPosibles.aceptadosPor(hidrogeno));
        res.addAll(FluidosPosibles.aceptadosPor(oxigeno));
        return res;
    }

    @Override
    public IItemHandler inventarioParaSoltar() {
        // Joins the machine inventory and the upgrade slots into one handler.
        return new ItemsUnidos(inventario, mejoras);
    }

    public ItemStackHandler inventario() {
        return inventario;
    }

    @Override
    public Monitor monitor() {
        return tipo.monitor();
    }

    @Override
    protected void usarSinItem(Player jugador) {
        // Only the server opens menus; on the client this does nothing.
        if (jugador instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Con el SO arrancado, la app activa decide qué menú se abre.
            if (estadoOs.osIniciado) {
                // The same two values go to the server-side menu and into the buffer, so the
                // client builds its menu with matching values.
                int ix = 69, iy = 176;
                // App 3 opens the upgrades menu; app 4 opens the tier menu only for variants with
                // tiers, and any other case falls through to the main menu.
                if (estadoOs.appActivaId == 3) {
                    sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                                    (id, inv, jug) -> new MejorasMenu(id, inv, this, ix, iy),
                                    Component.translatable("gui.celestech.mejoras.titulo", getDisplayName())),
                            buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(ix); buf.writeInt(iy); });
                    return;
                }
                if (estadoOs.appActivaId == 4 && tipo.conTiers()) {
                    sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                                    (id, inv, jug) -> new TierMenu(id, inv, this, ix, iy),
                                    Component.translatable("gui.celestech.tier.titulo", getDisplayName())),
                            buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(ix); buf.writeInt(iy); });
                    return;
                }
            }
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    @Override
    public void accion(@Nullable net.minecraft.server.level.ServerPlayer jugador, int accion, int valor) {
        // The screen OS gets the action first when a player is known; if it handled it, only a
        // sync follows. A null player skips straight to venting.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
            sincronizar();
            return;
        }
        if (accion == ACCION_VENTEAR && tipo.fluidos()) {
            // A value of 0 vents hydrogen and any other value vents oxygen; the whole tank is
            // emptied at once, and an empty tank does nothing, not even a sync.
            FluidTank t = valor == 0 ? hidrogeno : oxigeno;
            if (t.isEmpty()) {
                return;
            }
            t.setFluid(FluidStack.EMPTY);
            sonar(ModSonidos.ELECTROLIZADOR_VENTEO.get(), 0.8f, valor == 0 ? 1.1f : 0.9f);
            if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                // Vapor en la salida del gas venteado: hidrógeno u oxígeno.
                Vec3 p = enMundo(valor == 0 ? 6.4f : 12.6f, 18f, valor == 0 ? 0.6f : 1.6f);
                sl.sendParticles(ModParticulas.de(ModParticulas.VAPOR,
                                valor == 0 ? 0xD8E4F0 : 0xB8D0E8, 1.4f),
                        p.x, p.y, p.z, 14, 0.12, 0.1, 0.12, 0.03);
            }
            sincronizar();
        }
    }

    @Override
    public void tickServidor() {
        super.tickServidor();
        // Nothing advances while unformed: no processing, heat, state changes or syncs.
        if (level == null || !formado) {
            return;
        }
        ticksEstado++;
        // The bucket is emptied before procesar; the fill marks the recipe stale, so the same tick
        // looks the recipe up again with the new water.
        if (tipo.fluidos()) {
            vaciarCubo();
        }

        // Kept to sync immediately if procesar changes the pause reason.
        int pausaAntes = pausa;
        if (estadoOs.vigilarPulso(level, worldPosition)) {
            setChanged();
            sincronizar();
        }
        procesar();

        // Heat rises by 4 per paid tick (6 with insulation) and falls by 2 per idle tick (1 with
        // insulation). Paid ticks include preheating, so heating happens while waiting. From 0, an
        // insulated furnace reaches 600 in 100 ticks, and an uninsulated one in 150.
        if (tipo == TipoProcesado.HORNO_ARCO) {
            int antes = calor;
            boolean aislado = mejoras.efectos().aislamiento();
            calor = Mth.clamp(calor + (trabajando ? (aislado ? 6 : 4) : (aislado ? -1 : -2)), 0, CALOR_MAX);
            // The change must land exactly on a multiple of 100; from 0 with the +6 step that
            // happens only at 300, 600, 900 and at the clamped 1000.
            if (calor != antes && calor % 100 == 0) {
                // El calor solo se marca como cambio visible a tramos de 100.
                cambioVisible = true;
            }
        }

        // activa stays true for 29 idle ticks after the last paid tick and turns false on the
        // 30th.
        sinTrabajar = trabajando ? 0 : sinTrabajar + 1;
        boolean activa = sinTrabajar < ESPERA_APAGADO;
        // ticksEstado was already increased this tick and cambiarEstado resets it to 0. ARRANQUE
        // always runs its full length before choosing FUNCIONANDO or APAGADO, and APAGADO always
        // finishes before REPOSO, which starts again on the next tick if the machine works.
        switch (estado) {
            case REPOSO -> {
                if (activa) {
                    cambiarEstado(EstadoProcesado.ARRANQUE);
                }
            }
            case ARRANQUE -> {
                if (ticksEstado >= tipo.ticksArranque()) {
                    cambiarEstado(activa ? EstadoProcesado.FUNCIONANDO : EstadoProcesado.APAGADO);
                }
            }
            case FUNCIONANDO -> {
                if (!activa) {
                    cambiarEstado(EstadoProcesado.APAGADO);
                }
            }
            case APAGADO -> {
                if (ticksEstado >= tipo.ticksApagado()) {
                    cambiarEstado(EstadoProcesado.REPOSO);
                }
            }
        }

        // A pause change syncs at once; other visible changes wait for a game time divisible by
        // 10, and energy alone syncs every 20 ticks only if it differs from the last value sent.
        if (pausa != pausaAntes
                || (cambioVisible && level.getGameTime() % 10 == 0)
                || (level.getGameTime() % 20 == 0 && energia.getEnergyStored() != energiaEnviada)) {
            sincronizar();
        }
    }

    private void procesar() {
        long ahora = level.getGameTime();
        // A lookup runs when something changed, or every REPASO_SIN_RECETA ticks while there is no
        // recipe; repasoSinReceta starts at 0, so the first no-recipe check is due at once.
        if (recetaVieja || (receta == null && ahora >= repasoSinReceta)) {
            recetaVieja = false;
            RecipeHolder<RecetaMaquina> nueva = buscarReceta().orElse(null);
            repasoSinReceta = ahora + REPASO_SIN_RECETA;
            // Progress survives only when the new recipe has the same id; the doubled arc-furnace
            // recipe shares its base recipe's id, so switching between single and doubled keeps
            // the progress.
            if (nueva == null || !nueva.id().equals(idReceta)) {
                // Receta distinta por id: el progreso empieza de cero.
                progreso = 0;
            }
            // Compared by reference; synthesized holders are new objects on every lookup, so they
            // always count as a visible change.
            if (nueva != receta) {
                cambioVisible = true;
            }
            receta = nueva;
            idReceta = nueva == null ? null : nueva.id();
        }
        // Cleared on every tick and set again only when energy is actually paid below.
        trabajando = false;

        // An OS stop pauses before anything else: no energy is spent and progress is kept.
        if (estadoOs.parada(level, worldPosition)) {
            pausa = PAUSA_APAGADA;
            return;
        }

        // Without a recipe the progress is lost.
        if (receta == null) {
            pausa = PAUSA_VACIA;
            progreso = 0;
            return;
        }
        RecetaMaquina r = receta.value();

        // Full outputs pause without spending energy and without losing progress.
        if (!cabenSalidas(r)) {
            pausa = PAUSA_LLENA;
            return;
        }
        // Overheated upgrades: the store is still called with false, and the tick ends before any
        // energy is paid.
        if (mejoras.sobrecalentada()) {
            mejoras.puedeTrabajar(false);
            pausa = PAUSA_SOBRECARGA;
            return;
        }
        // Energy is paid before the heat check, so preheating costs power. A failed payment loses
        // 0.5 progress per tick, never below 0; for example, 10 ticks of progress are gone after
        // 20 unpowered ticks.
        if (!energia.consumir(consumoPorTick(r))) {
            pausa = PAUSA_ENERGIA;
            progreso = Math.max(0, progreso - 0.5f); // baja pero no reinicia del todo
            return;
        }
        trabajando = true;

        // Energy was spent and trabajando is true, so heat rises, but progress does not move.
        if (calor < requisitoCalor()) {
            pausa = PAUSA_PRECALENTANDO;
            return;
        }
        // A second overload check made after paying; this time the store is asked with true.
        if (!mejoras.puedeTrabajar(true)) {
            pausa = PAUSA_SOBRECARGA;
            return;
        }
        pausa = 0;
        // For example, a 200-tick recipe at speed 1.8 (tier 3, config and upgrades at 1) completes
        // on tick 112, since 111 × 1.8 = 199.8; any overshoot is dropped because completar sets
        // progress to 0.
        progreso += velocidad();

        if (progreso >= r.ticks()) {
            completar(r);
        }
    }

    // -------- Mejorable / nivel --------

    /** Tier de la máquina (1 a 5). */
    public int nivel() {
        return nivel;
    }

    // El tier no sube por estructura.

    @Override
    public int getTier() {
        return nivel;
    }
    @Override
    public int nivelMejora() {
        // Variants without tiers report the top level 5.
        return tipo.conTiers() ? nivel : 5;
    }
    @Override
    public boolean mejoraPorEstructura() {
        return false;
    }
    @Override
    @Nullable
    public String subirNivelPropio(int nuevo) {
        // Same checks and effects as mejorarCon.
        return mejorarCon(nuevo);
    }

    /** Sube un tier; solo acepta el siguiente al actual. Devuelve la clave
     * del motivo de fallo, o null si subió. */
    @Nullable
    public String mejorarCon(int nuevo) {
        if (!tipo.conTiers()) {
            return "sin_tiers";
        }
        if (nivel >= 5) {
            return "maximo";
        }
        if (nuevo != nivel + 1) {
            return "orden";
        }
        // Capacity, recipe timing and the menu all follow the new tier, so capacity is applied, a
        // lookup is forced, and the state is saved and synced.
        nivel = nuevo;
        aplicarCapacidad();
        recetaVieja = true; // el factor de velocidad cambió
        // Pitch rises with the new tier: 1.0 at tier 2 and 1.3 at tier 5.
        sonar(ModSonidos.COHETE_MONTAJE_TRAMO.get(), 0.9f, 0.8f + 0.1f * nivel);
        setChanged();
        sincronizar();
        return null;
    }

    private void aplicarCapacidad() {
        // The clamp keeps the array index in 0..4. At tier 3 the buffer is 4 × the configured
        // capacity and the second value is 16000, both before upgrades.
        int t = BUFER_TIER[Mth.clamp(nivel, 1, 5) - 1];
        energia.fijarCapacidad(mejoras.capacidad(Configuracion.procesadoCapacidad() * t), mejoras.capacidad(4000 * t));
        // Tank capacity depends only on upgrades, not on tier.
        int tanque = mejoras.capacidad(CAPACIDAD_TANQUE);
        // The tanks are assigned after the upgrade store in the constructor, so this guard skips
        // them if the method runs before that point.
        if (agua != null) {
            agua.setCapacity(tanque);
            hidrogeno.setCapacity(tanque);
            oxigeno.setCapacity(tanque);
            argon.setCapacity(tanque);
        }
    }

    private float velocidad() {
        // Ticks of progress per tick: configured speed × the upgrades' rhythm × the tier factor;
        // tier 1 with neutral values gives 1.0.
        return (float) (Configuracion.procesadoVelocidad() * efectos().ritmo()
                * VELOCIDAD_TIER[Mth.clamp(nivel, 1, 5) - 1]);
    }

    /** Energía por tick, nunca menos de 1. La eficiencia la reduce y el tier
     * la sube con la misma curva que la velocidad. */
    public int consumoPorTick(RecetaMaquina r) {
        // For example, a recipe of 40 per tick at tier 2 with a neutral efficiency factor costs
        // round(40 × 1.35) = 54 per tick.
        return Math.max(1, (int) Math.round(r.energia() * efectos().consumoPorTick()
                * VELOCIDAD_TIER[Mth.clamp(nivel, 1, 5) - 1]));
    }

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    /** Calor mínimo del horno de arco para recetas de 60 o más de energía
     * por tick; el resto de máquinas no necesita calor. */
    public int requisitoCalor() {
        // Depends on the current recipe, so it drops to 0 when the recipe goes away; the menu also
        // reads it through datos.
        return tipo == TipoProcesado.HORNO_ARCO && receta != null && receta.value().energia() >= 60
                ? Configuracion.hornoCalorAleaciones() : 0;
    }

    // Sin receta, se vuelve a buscar cada cierto tiempo.
    private static final int REPASO_SIN_RECETA = 600; // ticks = 30 s
    /**
     * Game time after which a lookup may run again while there is no recipe; it is set after every
     * lookup.
     */
    private long repasoSinReceta;
    /**
     * Increased on every call to buscarReceta, including calls that find nothing.
     */
    private int busquedasDeReceta;

    /** Número de búsquedas de receta hechas. */
    public int busquedasDeReceta() {
        return busquedasDeReceta;
    }

    private Optional<RecipeHolder<RecetaMaquina>> buscarReceta() {
        busquedasDeReceta++;
        // Fluid variants search with no items, so their recipes match on the input tank alone.
        List<ItemStack> items = new ArrayList<>();
        if (!tipo.fluidos()) {
            for (int i = 0; i < tipo.entradas(); i++) {
                items.add(inventario.getStackInSlot(i));
            }
        }
        // The input fluid is always included: argon for the arc furnace and water for the other
        // variants.
        RecetaMaquina.Entrada e = new RecetaMaquina.Entrada(items, List.of(tanqueDeEntrada().getFluid()));
        Optional<RecipeHolder<RecetaMaquina>> propia = level.getRecipeManager()
                .getRecipeFor(tipo.receta().tipo().get(), e, level);
        // Only the arc furnace with at least two inputs tries the parallel and smelting paths;
        // every other case returns the machine's own match.
        if (tipo == TipoProcesado.HORNO_ARCO && items.size() >= 2) {
            ItemStack in0 = items.get(0);
            ItemStack in1 = items.get(1);
            // Paralela solo si las dos ranuras traen el mismo ítem.
            boolean mismoEnAmbas = !in0.isEmpty() && !in1.isEmpty()
                    && ItemStack.isSameItemSameComponents(in0, in1);
            if (propia.isPresent()) {
                // Receta propia de una entrada y una salida: la paralela usa
                // el doble de entradas, de salida y de energía.
                RecetaMaquina r = propia.get().value();
                // Doubling needs the same item in both slots and a recipe with one item input, no
                // fluid input and one output; otherwise the plain recipe is returned.
                if (mismoEnAmbas && r.entradas().size() == 1 && r.fluidosEntrada().isEmpty()
                        && r.salidas().size() == 1) {
                    var ing = r.entradas().get(0);
                    // Each slot must hold a full ingredient count. For example, an ingredient of
                    // 1, an output of 1 and 50 energy become two ingredients of 1, an output of 2
                    // and 100 energy, with the same duration and output chance.
                    if (in0.getCount() >= ing.count() && in1.getCount() >= ing.count()) {
                        var sal = r.salidas().get(0);
                        RecetaMaquina doble = new RecetaMaquina(r.tipo(), r.serializador(),
                                List.of(ing, ing), List.of(),
                                List.of(new RecetaMaquina.Salida(
                                        sal.item().copyWithCount(sal.item().getCount() * 2),
                                        sal.probabilidad())), r.fluidosSalida(), r.ticks(), r.energia() * 2);
                        return Optional.of(new RecipeHolder<>(propia.get().id(), doble));
                    }
                }
                return propia;
            }
            // Fundición del vanilla: paralela con el mismo ítem en ambas
            // ranuras, simple con una sola ranura ocupada.
            ItemStack muestra = mismoEnAmbas ? in0
                    : (!in0.isEmpty() && in1.isEmpty()) ? in0
                    : (in0.isEmpty() && !in1.isEmpty()) ? in1 : ItemStack.EMPTY;
            if (muestra.isEmpty()) {
                return Optional.empty();
            }
            // Smelting runs doubled only with the same item in both slots.
            int paralelo = mismoEnAmbas ? 2 : 1;
            return level.getRecipeManager()
                    .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(muestra), level)
                    .map(h -> envolverHorno(h.id(), h.value(), paralelo));
        }
        return propia;
    }

    /** Convierte una fundición del vanilla en una {@link RecetaMaquina} del
     * horno: la mitad de tiempo (mínimo 40 ticks) y 20 de energía por
     * unidad. */
    private RecipeHolder<RecetaMaquina> envolverHorno(ResourceLocation id, net.minecraft.world.item.crafting.SmeltingRecipe s,
                                                      int cantidad) {
        // The result is copied before its count is changed, so the smelting recipe's own stack is
        // left as it was.
        ItemStack res = s.getResultItem(level.registryAccess()).copy();
        res.setCount(res.getCount() * cantidad);
        // Half the cooking time with a floor of 40; for example, 200 gives 100 ticks and 60 gives
        // 40.
        int ticks = Math.max(40, s.getCookingTime() / 2);
        // Only the first ingredient is used, at a count of 1; the doubled form lists it twice, one
        // per input slot.
        SizedIngredient ing = new SizedIngredient(s.getIngredients().get(0), 1);
        List<SizedIngredient> entradas = cantidad > 1 ? List.of(ing, ing) : List.of(ing);
        RecetaMaquina rm = new RecetaMaquina(tipo.receta().tipo(), tipo.receta().serializador(),
                entradas,
                List.of(), List.of(new RecetaMaquina.Salida(res, 1f)), List.of(), ticks, 20 * cantidad);
        return new RecipeHolder<>(id, rm);
    }

    private FluidTank tanqueDeEntrada() {
        return tipo == TipoProcesado.HORNO_ARCO ? argon : agua;
    }

    private boolean cabenSalidas(RecetaMaquina r) {
        // Works on copies of the output slots, so the real inventory is never touched.
        List<ItemStack> salidas = new ArrayList<>();
        for (int i = 0; i < tipo.salidas(); i++) {
            salidas.add(inventario.getStackInSlot(tipo.entradas() + i).copy());
        }
        ItemStackHandler prueba = new ItemStackHandler(NonNullList.of(ItemStack.EMPTY,
                salidas.toArray(new ItemStack[0])));
        // Inserting for real into the copy makes each later output see the earlier ones. Output i
        // tries slot min(i, outputs-1), so with one output slot every listed output has to fit
        // there together.
        for (int i = 0; i < r.salidas().size(); i++) {
            ItemStack resto = r.salidas().get(i).item().copy();
            int ranura = Math.min(i, tipo.salidas() - 1);
            resto = prueba.insertItem(ranura, resto, false);
            if (!resto.isEmpty()) {
                return false;
            }
        }
        // Each gas output must fit completely in the hydrogen or oxygen tank; a fluid neither tank
        // accepts blocks the recipe.
        for (FluidStack f : r.fluidosSalida()) {
            FluidTank t = tanqueDeGas(f);
            if (t == null || t.fill(f, IFluidHandler.FluidAction.SIMULATE) < f.getAmount()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private FluidTank tanqueDeGas(FluidStack f) {
        // Hydrogen is checked first; null means no tank accepts the fluid.
        if (hidrogeno.isFluidValid(f)) {
            return hidrogeno;
        }
        if (oxigeno.isFluidValid(f)) {
            return oxigeno;
        }
        return null;
    }

    private void completar(RecetaMaquina r) {
        // Progress is cleared before anything is consumed, so it is gone even if the slot mapping
        // below fails.
        progreso = 0;
        if (!tipo.fluidos()) {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < tipo.entradas(); i++) {
                items.add(inventario.getStackInSlot(i));
            }
            // Each entry gives the input slot for the recipe ingredient at the same index, and
            // that ingredient's count is taken from it; null means the items no longer match, and
            // nothing is consumed or produced.
            int[] ranuras = r.asignar(items);
            if (ranuras == null) {
                return;
            }
            for (int i = 0; i < ranuras.length; i++) {
                inventario.extractItem(ranuras[i], r.entradas().get(i).count(), false);
            }
        }
        // Fluid inputs are always drained from the input tank (argon or water), by the
        // ingredient's amount.
        for (SizedFluidIngredient f : r.fluidosEntrada()) {
            tanqueDeEntrada().drain(f.amount(), IFluidHandler.FluidAction.EXECUTE);
        }
        List<ItemStack> sale = r.tirar(level.random);
        // Rendimiento: con esa probabilidad la primera salida lleva una
        // unidad más.
        if (!sale.isEmpty() && level.random.nextFloat() < mejoras.efectos().extra()) {
            sale.get(0).grow(1);
        }
        for (int i = 0; i < sale.size(); i++) {
            // The first output goes to the first output slot and every later output to the second
            // (or to the first if there is only one); a leftover is retried in the first output
            // slot.
            int ranura = tipo.entradas() + Math.min(i == 0 ? 0 : 1, tipo.salidas() - 1);
            ItemStack resto = inventario.insertItem(ranura, sale.get(i), false);
            if (!resto.isEmpty()) {
                inventario.insertItem(tipo.entradas(), resto, false);
            }
        }
        for (FluidStack f : r.fluidosSalida()) {
            FluidTank t = tanqueDeGas(f);
            if (t != null) {
                // Gas output is scaled by the same bonus; for example, 500 mB with a bonus of 0.25
                // fills 625 mB.
                t.fill(f.copyWithAmount((int) Math.round(f.getAmount() * (1 + mejoras.efectos().extra()))),
                        IFluidHandler.FluidAction.EXECUTE);
            }
        }
        hechas++;
        // Only item variants play the completion sound.
        if (!tipo.fluidos()) {
            sonar(ModSonidos.PROCESADO_HECHO.get(), 0.45f, 1f);
        }
        // Se vuelve a buscar receta con las entradas que queden.
        recetaVieja = true;
        cambioVisible = true;
    }

    private void vaciarCubo() {
        // One bucket per tick: slot 0 must hold a water bucket, the tank must have room for a full
        // bucket, and slot 1 must accept an empty bucket, which is simulated first so nothing is
        // lost.
        ItemStack cubo = inventario.getStackInSlot(0);
        if (cubo.is(Items.WATER_BUCKET) && agua.getSpace() >= FluidType.BUCKET_VOLUME) {
            ItemStack vacio = new ItemStack(Items.BUCKET);
            if (!inventario.insertItem(1, vacio, true).isEmpty()) {
                return; // el cubo vacío no cabe en la ranura: espera a que se vacíe
            }
            // Fill, then take the full bucket, then put back the empty one; each step fires its
            // own change callback.
            agua.fill(new FluidStack(Fluids.WATER, FluidType.BUCKET_VOLUME), IFluidHandler.FluidAction.EXECUTE);
            inventario.extractItem(0, 1, false);
            inventario.insertItem(1, vacio, false);
        }
    }

    private void cambiarEstado(EstadoProcesado nuevo) {
        EstadoProcesado antes = estado;
        estado = nuevo;
        // Resetting here makes ARRANQUE and APAGADO count their length from the transition.
        ticksEstado = 0;
        if (nuevo == EstadoProcesado.ARRANQUE) {
            sonar(arranque(), 0.8f, 1f);
        } else if (nuevo == EstadoProcesado.APAGADO && antes.activa()) {
            // El apagado solo suena si venía de un estado activo.
            sonar(apagado(), 0.75f, 1f);
        }
        // Every transition syncs at once, so clients see the state change without waiting for the
        // throttled sync.
        sincronizar();
    }

    private SoundEvent arranque() {
        // A switch with no default, so a new variant will not compile until it gets a sound here
        // and in apagado().
        return switch (tipo) {
            case HORNO_ARCO -> ModSonidos.HORNO_ARRANQUE.get();
            case TRITURADOR -> ModSonidos.TRITURADOR_ARRANQUE.get();
            case COMPRESOR -> ModSonidos.COMPRESOR_ARRANQUE.get();
            case ELECTROLIZADOR -> ModSonidos.ELECTROLIZADOR_ARRANQUE.get();
        };
    }

    private SoundEvent apagado() {
        return switch (tipo) {
            case HORNO_ARCO -> ModSonidos.HORNO_APAGADO.get();
            case TRITURADOR -> ModSonidos.TRITURADOR_APAGADO.get();
            case COMPRESOR -> ModSonidos.COMPRESOR_APAGADO.get();
            case ELECTROLIZADOR -> ModSonidos.ELECTROLIZADOR_APAGADO.get();
        };
    }

    private void sonar(SoundEvent sonido, float volumen, float tono) {
        if (level == null) {
            return;
        }
        // The OS volume scale can silence the machine; a result of 0 or less plays nothing.
        float vol = volumen * estadoOs.escalaVolumen();
        if (vol <= 0) {
            return;
        }
        Vec3 c = centro();
        // A null player makes the server send the sound to every nearby player, placed at the
        // machine's centre.
        level.playSound(null, c.x, c.y, c.z, sonido, SoundSource.BLOCKS, vol, tono);
    }

    @Override
    protected void sincronizar() {
        // Clearing the flag and recording the energy sent is what the throttled checks in
        // tickServidor compare against.
        cambioVisible = false;
        energiaEnviada = energia.getEnergyStored();
        super.sincronizar();
    }

    @Override
    public void tickCliente() {
        if (level == null || !formado) {
            return;
        }
        // The state clock starts on the first formed client tick rather than at game time 0.
        if (desdeEstadoCliente == Long.MIN_VALUE) {
            // Empieza a contar ahora y no desde el tiempo cero.
            desdeEstadoCliente = level.getGameTime();
        }
        // Entre sincronizaciones el progreso avanza en el cliente.
        if (pausa == PAUSA_NINGUNA && receta != null && estado.activa()) {
            progreso = Math.min(progreso + velocidad(), receta.value().ticks());
        }
        alTickEnCliente.accept(this);
    }

    /** Segundos que lleva en el estado actual en este cliente, con el tick
     * parcial (0 sin origen). */
    public float segundosEnEstado(float partialTick) {
        if (level == null || desdeEstadoCliente == Long.MIN_VALUE) {
            return 0f;
        }
        // For example, 30 ticks with a partial tick of 0.5 gives 1.525 seconds.
        return (level.getGameTime() - desdeEstadoCliente + partialTick) / 20f;
    }

    // Lectura (pantalla de inventario, pieza, visor)

    public EstadoProcesado estado() {
        return estado;
    }

    @Override
    public boolean trabajando() {
        // Needs progress and no pause, so preheating and the very first tick of a recipe do not
        // count.
        return progreso > 0 && pausa == PAUSA_NINGUNA;
    }

    @Override
    public boolean salidaLlena() {
        return pausa == PAUSA_LLENA;
    }

    /** Motivo por el que no avanza (0 = avanza). */
    public int pausa() {
        return pausa;
    }

    /** Avanza de verdad: falso mientras espera calor. */
    public boolean avanzando() {
        // False while preheating, unlike the energy-based working flag used for heat.
        return pausa == PAUSA_NINGUNA && receta != null && estado.activa();
    }

    public float calor() {
        // For example, a heat of 600 reads as 0.6.
        return calor / (float) CALOR_MAX;
    }

    public float progreso() {
        // Clamped to 0..1; 0 without a recipe.
        return receta == null ? 0 : Mth.clamp(progreso / receta.value().ticks(), 0, 1);
    }

    @Nullable
    public RecetaMaquina receta() {
        return receta == null ? null : receta.value();
    }

    public FluidTank agua() {
        return agua;
    }

    public FluidTank hidrogeno() {
        return hidrogeno;
    }

    public FluidTank oxigeno() {
        return oxigeno;
    }

    public ContainerData datos() {
        return datos;
    }

    public Vec3 enMundo(float x, float y, float z) {
        // Model coordinates are in pixels (1/16 block) from the block centre and are turned around
        // the vertical axis by the front angle; y is measured from the block's bottom and is not
        // rotated. At 0° a point maps to +x/16 and +z/16; at 90° it maps to +z/16 on X and -x/16
        // on Z.
        double r = Math.toRadians(giroFrente());
        double c = Math.cos(r);
        double s = Math.sin(r);
        return new Vec3(worldPosition.getX() + 0.5 + (x * c + z * s) / 16.0,
                worldPosition.getY() + y / 16.0f,
                worldPosition.getZ() + 0.5 + (-x * s + z * c) / 16.0);
    }

    /** Centro de la máquina en el mundo. */
    public Vec3 centro() {
        // Lying variants use a point 8 pixels off along x at half height; upright variants use one
        // block above the base's centre.
        return tipo.tumbada() ? enMundo(8, 8, 0) : enMundo(0, 16, 0);
    }

    // Menú

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new ProcesadoMenu(id, inventarioJugador, this, datos);
    }

    // GeckoLib

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // No transition time; the animation is picked again from the synced state on every
        // controller update.
        controladores.add(new AnimationController<>(this, "procesado", 0, animacion -> animacion.setAndContinue(
                switch (estado) {
                    case REPOSO -> animReposo;
                    case ARRANQUE -> animArranque;
                    case FUNCIONANDO -> animFuncionando;
                    case APAGADO -> animApagado;
                })));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // Persistencia

    private static final String ID_AGUA = "f0";
    private static final String ID_HIDROGENO = "f1";
    private static final String ID_OXIGENO = "f2";
    private static final String ID_FLUIDOS_ANTIGUO = "f";

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("agua", agua.writeToNBT(registros, new CompoundTag()));
        tag.put("hidrogeno", hidrogeno.writeToNBT(registros, new CompoundTag()));
        tag.put("oxigeno", oxigeno.writeToNBT(registros, new CompoundTag()));
        tag.put("argon", argon.writeToNBT(registros, new CompoundTag()));
        // The state is saved by name and read back with valueOf, so renaming a constant makes old
        // saves fall back to REPOSO.
        tag.putString("estado", estado.name());
        tag.putInt("ticksEstado", ticksEstado);
        tag.putFloat("progreso", progreso);
        if (idReceta != null) {
            // Se guarda el id; la receta se resuelve al cargar.
            tag.putString("receta", idReceta.toString());
        }
        tag.putInt("pausa", pausa);
        tag.putInt("calor", calor);
        tag.putInt("hechas", hechas);
        tag.putInt("nivel", nivel);
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Kept to detect a tier rise arriving by sync on the client.
        int nivelAntes = nivel;
        // A missing tier loads as 1 and out-of-range values are clamped to 1..5.
        nivel = tag.contains("nivel") ? Mth.clamp(tag.getInt("nivel"), 1, 5) : 1;
        // Solo en cliente y con el origen ya fijado: marca la subida de tier
        // que llega por red.
        if (level != null && level.isClientSide && nivel > nivelAntes && desdeEstadoCliente != Long.MIN_VALUE) {
            mejoraDesdeCliente = level.getGameTime();
        }
        // Mejoras antes del tope: aplicarCapacidad depende de las mejoras de
        // capacidad.
        if (tag.contains("mejoras")) {
            mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        }
        // Capacity is set before energy is read, so the stored amount is read against the capacity
        // of the loaded tier and upgrades.
        aplicarCapacidad(); // el tope depende del nivel
        if (tag.contains("energia")) {
            energia.deserializeNBT(registros, tag.get("energia"));
        }
        if (tag.contains("inventario")) {
            inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        }
        agua.readFromNBT(registros, tag.getCompound("agua"));
        hidrogeno.readFromNBT(registros, tag.getCompound("hidrogeno"));
        oxigeno.readFromNBT(registros, tag.getCompound("oxigeno"));
        argon.readFromNBT(registros, tag.getCompound("argon"));
        // Kept to detect a state change arriving by sync on the client.
        EstadoProcesado antes = estado;
        try {
            // An unrecognised name loads as REPOSO.
            estado = EstadoProcesado.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            estado = EstadoProcesado.REPOSO;
        }
        ticksEstado = tag.getInt("ticksEstado");
        progreso = tag.getFloat("progreso");
        pausa = tag.getInt("pausa");
        calor = tag.getInt("calor");
        hechas = tag.getInt("hechas");
        estadoOs.cargar(tag);
        // Moves the origin back by the server's ticks in the state; for example, 12 ticks at
        // client time 1000 gives 988, so segundosEnEstado starts at 0.6 s.
        if (level != null && level.isClientSide && estado != antes && desdeEstadoCliente != Long.MIN_VALUE) {
            // Origen del estado en el reloj local, restando los ticks que ya
            // llevaba en el servidor.
            desdeEstadoCliente = level.getGameTime() - ticksEstado;
        }
        // tryParse gives null for an invalid id, which loads as no recipe.
        idReceta = tag.contains("receta") ? ResourceLocation.tryParse(tag.getString("receta")) : null;
        // Without a level the recipe can't be resolved and stays null; in that case recetaVieja is
        // true below, so the next server tick looks it up.
        receta = idReceta == null || level == null ? null : recetaPorId(idReceta);
        // El cliente no vuelve a buscar receta; el servidor sí.
        recetaVieja = level == null || !level.isClientSide;
    }

    @Nullable
    private RecipeHolder<RecetaMaquina> recetaPorId(ResourceLocation id) {
        // A machine recipe is used as it is; any other recipe type gives null except smelting on
        // the arc furnace.
        RecipeHolder<?> h = level.getRecipeManager().byKey(id).orElse(null);
        if (h != null && h.value() instanceof RecetaMaquina) {
            @SuppressWarnings("unchecked")
            RecipeHolder<RecetaMaquina> rm = (RecipeHolder<RecetaMaquina>) h;
            return rm;
        }
        // Fundición del vanilla guardada por id: se vuelve a envolver.
        if (tipo == TipoProcesado.HORNO_ARCO && h != null
                && h.value() instanceof net.minecraft.world.item.crafting.SmeltingRecipe s) {
            // Always rebuilt as a single recipe; a doubled smelting recipe shares the smelting id,
            // so it comes back single until the server's next lookup.
            return envolverHorno(h.id(), s, 1);
        }
        return null;
    }

    /** Tanques del electrolizador: entra agua, salen hidrógeno y oxígeno. */
    private final class Tanques implements IFluidHandler {
        private FluidTank tanque(int i) {
            // Index 0 is water and 1 is hydrogen; any other index maps to oxygen.
            return i == 0 ? agua : i == 1 ? hidrogeno : oxigeno;
        }

        @Override
        public int getTanks() {
            return 3;
        }

        @Override
        public FluidStack getFluidInTank(int i) {
            return tanque(i).getFluid();
        }

        @Override
        public int getTankCapacity(int i) {
            // Reports CAPACIDAD_TANQUE for every index.
            return CAPACIDAD_TANQUE;
        }

        @Override
        public boolean isFluidValid(int i, FluidStack f) {
            // Only the water tank accepts fluid from outside.
            return i == 0 && agua.isFluidValid(f);
        }

        @Override
        public int fill(FluidStack f, FluidAction accion) {
            // Only water is filled; gases offered from outside are refused with 0.
            return agua.isFluidValid(f) ? agua.fill(f, accion) : 0;
        }

        @Override
        public FluidStack drain(FluidStack f, FluidAction accion) {
            // Draining by stack reaches only the gas tank that matches; water cannot be drained
            // through this handler.
            FluidTank t = tanqueDeGas(f);
            return t == null ? FluidStack.EMPTY : t.drain(f, accion);
        }

        @Override
        public FluidStack drain(int cantidad, FluidAction accion) {
            // Draining by amount empties hydrogen first and reaches oxygen only once hydrogen is
            // empty.
            return !hidrogeno.isEmpty() ? hidrogeno.drain(cantidad, accion) : oxigeno.drain(cantidad, accion);
        }
    }

    @Override
    protected String tablaHitbox() {
        return tipo.id();
    }
}

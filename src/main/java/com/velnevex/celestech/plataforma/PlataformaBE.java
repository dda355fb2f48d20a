package com.velnevex.celestech.plataforma;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.espacio.Mineria;
import com.velnevex.celestech.espacio.PlanMision;
import com.velnevex.celestech.espacio.SistemaSolar;
import com.velnevex.celestech.item.DatosMision;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.multibloque.Anexo;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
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

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Plataforma de lanzamiento: multibloque de 9 × 11 × 3 que monta un cohete minero
 * módulo a módulo con la grúa de la torre y, tras una cuenta atrás de 10 s con todos
 * los requisitos verificados, lo lanza hacia el cuerpo de la tableta consumiendo
 * hidrógeno y oxígeno líquidos y energía. Al volver deja la carga minada en la bodega.
 * Sin energía para el frío, los criogénicos se evaporan.
 */
public class PlataformaBE extends ControladorBE implements MenuProvider, ConAcciones, GeoBlockEntity, Mejorable,
        ConAvisos {

    public static final int CAPACIDAD_OXIGENO = 64_000;
    public static final int CAPACIDAD_HIDROGENO = 192_000;
    public static final int CAPACIDAD_ENERGIA = 200_000;
    public static final int ENTRADA_ENERGIA = 2_000;
    public static final int CONSUMO_FRIO = 60;
    /** Energía base del lanzamiento (escalada por las mejoras). */
    public static final int ENERGIA_PARA_LANZAR = 5_000;
    public static final int TICKS_EVAPORACION = 20;
    public static final int TICKS_CUENTA = 200;
    public static final int TICKS_ASENTAR = 40;
    public static final int ACCION_LANZAR = 0;
    public static final int ACCION_ABORTAR = 1;
    public static final int ACCION_DESMONTAR = 2;
    public static final int ACCION_MONTAR = 3;
    public static final int ACCION_CANCELAR = 4;
    public static final int ACCION_RETIRAR = 5;
    public static final int ACCION_RECOGER = 6;
    /** Elige el mineral objetivo; valor = ordinal+1, 0 = sin objetivo. */
    public static final int ACCION_PROSPECCION = 7;
    /** Ranuras iniciales de la bodega de carga. */
    public static final int DESCARGA = 108;
    /** Tier de minería del cohete. */
    public static final int TIER_MINERIA = 4;

    /** Zócalos para partes de cohete. */
    public static final int ALMACEN = 16;
    public static final int PRIMERA_PARTE = 1;
    /** Duración del paseo de la grúa (52,8 s). */
    public static final int TICKS_GRUA = 1056;
    /** Ranura de la tableta. */
    public static final int SLOT_TABLETA = 0;
    public static final int DATOS = 20;
    public static final int ANCHO = 9;
    public static final int FONDO = 11;
    public static final int ALTO = 3;
    public static final int ALTO_TORRE = 36;
    public static final int TRAMOS_NIVEL = 8;

    public enum Estado { REPOSO, CUENTA_ATRAS, EN_VUELO }

    public enum Motivo { OK, NO_FORMADA, EN_VUELO, CUENTA_ATRAS, SIN_COHETE, SIN_TABLETA, TABLETA_VACIA,
            CUERPO_PERDIDO, SIN_COMBUSTIBLE, SIN_ENERGIA, DESCARGA_PENDIENTE }

    // === Forma: 9 × 11 × 3, controlador M en el frente ===

    /** Capa base con el controlador M en (x 4, z 0), capa media de solo bordes y techo lleno. */
    private static final Multibloque FORMA = Multibloque.porCapas(
            Anexo.ampliar(capa(true, true), 0, 11),
            Anexo.ampliar(capa(false, false), 1, 11),   // solo los bordes en la capa media
            Anexo.ampliar(capa(true, false), 2, 11));

    /** Una capa de 9 × 11: llena o solo borde; la M marca el controlador. */
    private static String[] capa(boolean llena, boolean controlador) {
        String[] filas = new String[11];
        for (int z = 0; z < 11; z++) {
            // Rows z 0 and 10 and columns x 0 and 8 are the edges. Only row 0, column 4 of the
            // controller layer gets the M.
            boolean borde = z == 0 || z == 10;
            StringBuilder s = new StringBuilder();
            for (int x = 0; x < 9; x++) {
                boolean bordeX = x == 0 || x == 8;
                s.append(controlador && z == 0 && x == 4 ? 'M'
                        : (llena || borde || bordeX) ? 'C' : '.');
            }
            filas[z] = s.toString();
        }
        return filas;
    }

    public static Multibloque forma() { return FORMA; }

    private static final Monitor MONITOR = Monitor.inclinado(78, 162, 56, 108, 149.4f, 0.01f, 82, 149.4f);

    @Override
    public boolean enConstruccion() { return false; }

    // === Almacenes ===

    private final AlmacenEnergia energia = new AlmacenEnergia(CAPACIDAD_ENERGIA, ENTRADA_ENERGIA, 0, this::marcarSucio);

    public static final int ZOCALOS = 6;
    /**
     * Only these upgrade types are accepted. A change resizes the energy store and syncs to the
     * client.
     */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS, t -> switch (t) {
        case EFICIENCIA, CAPACIDAD, FLOTA, BODEGA, PROSPECCION, REGRESO -> true;
        default -> false;
    }, () -> {
        setChanged();
        aplicarCapacidad();
        sincronizar();
    }).sinSobrecarga();

    @Override
    public AlmacenMejoras mejoras() { return mejoras; }

    private void aplicarCapacidad() {
        // Both the capacity and the input rate scale with the upgrades.
        energia.fijarCapacidad(mejoras.capacidad(CAPACIDAD_ENERGIA), mejoras.capacidad(ENTRADA_ENERGIA));
    }

    /** Energía por operación escalada por las mejoras (mínimo 1). */
    private int eop(int base) {
        // The result is rounded and kept to at least 1. For example, a base of 100 at a factor of
        // 0.004 gives 0.4, which becomes 1.
        return Math.max(1, (int) Math.round(base * mejoras.efectos().energiaPorOperacion()));
    }

    private final FluidTank hidrogeno = tanque(CAPACIDAD_HIDROGENO, ModFluidos.HIDROGENO_LIQUIDO);
    private final FluidTank oxigeno = tanque(CAPACIDAD_OXIGENO, ModFluidos.OXIGENO_LIQUIDO);

    /** 17 ranuras: la tableta y los zócalos de partes de cohete. La tableta no sale
     *  mientras la plataforma no esté en reposo. */
    private final ItemStackHandler inventario = new ItemStackHandler(1 + 16) {
        @Override protected void onContentsChanged(int slot) { setChanged(); }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return slot == SLOT_TABLETA
                    ? stack.is(ModItems.TABLETA_MISION.get())
                    : stack.is(ModItems.PARTE_DE_COHETE.get());
        }
        @Override public int getSlotLimit(int slot) {
            // Each part slot holds one part. The tablet slot keeps the normal limit.
            return slot == SLOT_TABLETA ? super.getSlotLimit(slot) : 1;
        }
        @Override public ItemStack extractItem(int slot, int cantidad, boolean simular) {
            // While a countdown or flight is under way, the tablet cannot be taken out, because
            // the mission is read from it.
            return slot == SLOT_TABLETA && estado != Estado.REPOSO ? ItemStack.EMPTY
                    : super.extractItem(slot, cantidad, simular);
        }
    };

    /** Bodega de carga del viaje; crece si la carga no cabe. */
    private final ItemStackHandler descarga = new ItemStackHandler(DESCARGA) {
        @Override protected void onContentsChanged(int slot) { setChanged(); descargaCambiada = true; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
    };

    /** Acceso a los tanques: solo llenado. */
    private final IFluidHandler acceso = new Tanques();

    private final ContainerData datos = new ContainerData() {
        @Override public int get(int i) { return dato(i); }
        // Values are computed on the server. The client cannot write them.
        @Override public void set(int i, int valor) { }
        @Override public int getCount() { return DATOS; }
    };

    private Estado estado = Estado.REPOSO;
    /** Reloj de juego de despegue y de comienzo de la cuenta atrás. */
    private long inicioVuelo;
    private long inicioCuenta;
    private int duracionVuelo;
    /** Parámetros de la misión en curso. */
    @Nullable
    private Mineria.Parametros mision;
    /** Tic de retirada anticipada o {@code -1}. */
    private int retirada = -1;
    /** Mineral objetivo de prospección elegido en el monitor, o -1. */
    private int objetivoProspeccion = -1;
    /** La bodega cambió y hay que sincronizar. */
    private boolean descargaCambiada;
    private String cuerpoVuelo = "";
    private int misiones;
    /** Máscara de módulos montados y módulo en montaje ({@code -1} = nada). */
    private int modulos;
    private int montando = -1;
    /** Última pieza instalada (animación). */
    private int ultimoMontado = -1;
    /** Pieza que lleva la grúa de la torre (-1 = parada). */
    private int gruaModulo = -1;
    private long gruaInicio;
    /** El montaje actual usa la grúa. */
    private boolean montajeConGrua;
    /** Grúa bajando la pieza al suelo (fin de un desmontaje). */
    private boolean gruaInversa;
    /** Reloj en que el paseo se paró por falta de energía, o -1. */
    private long pausaDesde = -1;
    private long inicioMontaje;
    private boolean desmontando;
    /** A quién se devuelve la pieza. */
    @Nullable
    private java.util.UUID entregarA;
    /** Sin energía para mantener el frío de los criogénicos. */
    private boolean sinFrio;
    private int ticksSinFrio;

    /* Poses visuales que usa el cliente; no se persisten. */
    public FaseCohete.Pose poseVisual;
    public TrayectoriaCohete.Movimiento movimientoVisual;
    public FaseTorre.Pose poseTorreVisual;
    public FaseMontaje.Pose poseMontajeVisual;
    public CinematicaPluma.Pose gruaPoseVisual = CinematicaPluma.REPOSO;
    public int gruaModuloVisual = -1;
    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);
    private final CoheteVisual cohete = new CoheteVisual(this);

    public PlataformaBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLATAFORMA.get(), pos, state);
    }

    private FluidTank tanque(int capacidad, ModFluidos.Fluido fluido) {
        return new FluidTank(capacidad, f -> f.is(fluido.fuente().get())) {
            @Override protected void onContentsChanged() { marcarSucio(); }
        };
    }

    @Override
    protected Multibloque estructura() { return FORMA; }

    @Override
    public IEnergyStorage energia() { return energia; }

    @Override
    public IFluidHandler fluidos() { return acceso; }

    /** Une la tableta y la bodega: primero las ranuras del inventario, luego las de la bodega. */
    @Override
    public IItemHandler items() {
        IItemHandler a = accesoInventario();
        // The hold is extract-only from outside: its insertion filter always rejects.
        IItemHandler b = new AccesoItems(descarga, (slot, stack) -> false, slot -> true);
        return new IItemHandler() {
            // Indices below the size of the tablet view go to it. The rest go to the hold, shifted
            // by that size. For example, with 17 slots in front, slot 17 is hold slot 0.
            private IItemHandler de(int slot) { return slot < a.getSlots() ? a : b; }
            private int local(int slot) { return slot < a.getSlots() ? slot : slot - a.getSlots(); }
            @Override public int getSlots() { return a.getSlots() + b.getSlots(); }
            @Override public ItemStack getStackInSlot(int slot) { return de(slot).getStackInSlot(local(slot)); }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simular) {
                return de(slot).insertItem(local(slot), stack, simular);
            }
            @Override public ItemStack extractItem(int slot, int cantidad, boolean simular) {
                return de(slot).extractItem(local(slot), cantidad, simular);
            }
            @Override public int getSlotLimit(int slot) { return de(slot).getSlotLimit(local(slot)); }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return de(slot).isItemValid(local(slot), stack);
            }
        };
    }

    /** Contenido a soltar al romperse: inventario, módulos montados o en curso y mejoras. */
    @Override
    public IItemHandler inventarioParaSoltar() {
        // Layout: inventory slots, then 4 module slots, 1 crane slot, then the upgrade slots.
        ItemStackHandler suelta = new ItemStackHandler(inventario.getSlots() + 4 + 1 + mejoras.getSlots());
        for (int s = 0; s < inventario.getSlots(); s++) suelta.setStackInSlot(s, inventario.getStackInSlot(s).copy());
        int k = inventario.getSlots();
        for (int i = 0; i < 4; i++) {
            // A module counts as mounted unless it is the one being taken off without the crane in
            // a normal removal. A piece on the support in a bare (crane-less) assembly is not in
            // the mask yet, but its part left its slot, so it must be dropped too.
            boolean estaba = (modulos >> i & 1) != 0 && (!desmontando || montando != i || montajeConGrua);
            if (estaba || !desmontando && montando == i && !montajeConGrua) {
                suelta.setStackInSlot(k + i, ParteCoheteItem.minero(i));
            }
        }
        // The crane piece goes in its own extra slot (k + 4). A piece that finished the climb and
        // is turning on the support is counted in the slot for its index.
        if (gruaModulo >= 0) {
            suelta.setStackInSlot(k + 4, ParteCoheteItem.minero(gruaModulo));
        } else if (montando >= 0 && !desmontando && montajeConGrua) {
            suelta.setStackInSlot(k + montando, ParteCoheteItem.minero(montando));
        }
        for (int i = 0; i < mejoras.getSlots(); i++) {
            suelta.setStackInSlot(k + 4 + 1 + i, mejoras.getStackInSlot(i).copy());
        }
        return suelta;
    }

    public ItemStackHandler inventario() { return inventario; }
    public AlmacenEnergia almacen() { return energia; }
    public FluidTank hidrogeno() { return hidrogeno; }
    public FluidTank oxigeno() { return oxigeno; }
    public Estado estado() { return estado; }
    /**
     * These divide by the base tank capacities.
     */
    public float nivelHidrogeno() { return hidrogeno.getFluidAmount() / (float) CAPACIDAD_HIDROGENO; }
    public float nivelOxigeno() { return oxigeno.getFluidAmount() / (float) CAPACIDAD_OXIGENO; }
    public int misiones() { return misiones; }
    public boolean sinFrio() { return sinFrio; }
    public ContainerData datos() { return datos; }

    private final class Tanques implements IFluidHandler {
        @Override public int getTanks() { return 2; }
        @Override public FluidStack getFluidInTank(int i) { return (i == 0 ? hidrogeno : oxigeno).getFluid(); }
        @Override public int getTankCapacity(int i) { return i == 0 ? CAPACIDAD_HIDROGENO : CAPACIDAD_OXIGENO; }
        @Override public boolean isFluidValid(int i, FluidStack f) { return (i == 0 ? hidrogeno : oxigeno).isFluidValid(f); }
        /**
         * Fills the first tank that accepts the fluid. Draining is always refused, so fuel only
         * leaves through launch and evaporation.
         */
        @Override public int fill(FluidStack f, FluidAction accion) {
            if (hidrogeno.isFluidValid(f)) return hidrogeno.fill(f, accion);
            if (oxigeno.isFluidValid(f)) return oxigeno.fill(f, accion);
            return 0;
        }
        @Override public FluidStack drain(FluidStack f, FluidAction accion) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int cantidad, FluidAction accion) { return FluidStack.EMPTY; }
    }

    /* === Misión derivada de la tableta === */

    /** Vista del inventario hacia fuera: solo entra y sale la tableta. */
    private IItemHandler accesoInventario() {
        return new AccesoItems(inventario,
                (slot, stack) -> slot == SLOT_TABLETA && stack.is(com.velnevex.celestech.registro.ModItems.TABLETA_MISION.get()),
                slot -> slot == SLOT_TABLETA);
    }

    @Nullable
    public CuerpoMenor cuerpo() {
        DatosMision d = inventario.getStackInSlot(SLOT_TABLETA).get(ModComponentes.MISION.get());
        return d == null ? null : d.datosCuerpo();
    }

    /** Plan según la posición del cuerpo en el día actual. */
    @Nullable
    public PlanMision plan() {
        CuerpoMenor c = cuerpo();
        return c == null || level == null ? null : SistemaSolar.plan(c, level.getDayTime() / 24_000.0);
    }

    /** Primer requisito insatisfecho (motivos del monitor). */
    public Motivo motivo() {
        if (!formado) return Motivo.NO_FORMADA;
        if (estado == Estado.EN_VUELO) return Motivo.EN_VUELO;
        if (estado == Estado.CUENTA_ATRAS) return Motivo.CUENTA_ATRAS;
        return requisitos();
    }

    private Motivo requisitos() {
        if (!formado) return Motivo.NO_FORMADA;
        if (!coheteCompleto()) return Motivo.SIN_COHETE;
        if (!descargaVacia()) return Motivo.DESCARGA_PENDIENTE;   // hay que recoger antes
        ItemStack tableta = inventario.getStackInSlot(SLOT_TABLETA);
        if (tableta.isEmpty()) return Motivo.SIN_TABLETA;
        DatosMision d = tableta.get(ModComponentes.MISION.get());
        if (d == null) return Motivo.TABLETA_VACIA;
        if (d.datosCuerpo() == null) return Motivo.CUERPO_PERDIDO;
        PlanMision plan = plan();
        // By this point the tablet, its mission data and its body have all been checked, so plan()
        // is not null here.
        if (oxigeno.getFluidAmount() < plan.oxigenoMb()
                || hidrogeno.getFluidAmount() < plan.hidrogenoMb()) return Motivo.SIN_COMBUSTIBLE;
        // Checks the unscaled base, while lanzar() charges eop(base). If upgrades raise the cost
        // above the base, the charge can be more than what was checked.
        if (energia.getEnergyStored() < ENERGIA_PARA_LANZAR) return Motivo.SIN_ENERGIA;
        return Motivo.OK;
    }

    /** Lanzamiento directo (el flujo normal pasa por la cuenta atrás). */
    public boolean lanzar(@Nullable ServerPlayer jugador) {
        Motivo motivo = motivo();
        if (motivo != Motivo.OK) {
            if (jugador != null) AvisoError.enviar(jugador,
                    Component.translatable("plataforma.celestech.motivo." + motivo.name().toLowerCase(Locale.ROOT)));
            return false;
        }
        PlanMision plan = plan();
        CuerpoMenor cuerpo = cuerpo();
        oxigeno.drain(plan.oxigenoMb(), IFluidHandler.FluidAction.EXECUTE);
        hidrogeno.drain(plan.hidrogenoMb(), IFluidHandler.FluidAction.EXECUTE);
        energia.consumir(eop(ENERGIA_PARA_LANZAR));
        estado = Estado.EN_VUELO;
        inicioVuelo = level.getGameTime();
        // The outbound trip takes 22 % of the plan's base ticks. For example, 10 000 base ticks
        // gives 2 200 outbound, and 1 760 back with assisted return.
        int viaje = Math.round(plan.ticksBase() * 0.22f);
        /* Regreso asistido: la vuelta dura un 20 % menos que la ida. */
        var ef = mejoras.efectos();
        int regreso = ef.regresoAsistido() ? Math.round(viaje * 0.80f) : viaje;
        /* Con prospección, el objetivo vale solo si el cuerpo lo revela. */
        int objetivo = ef.prospeccion() && objetivoProspeccion >= 0
                && mineralesRevelados().contains(Mineria.Mineral.values()[objetivoProspeccion])
                ? objetivoProspeccion : -1;
        mision = new Mineria.Parametros(cuerpo.semilla(), cuerpo.tipo(), cuerpo.tamanoMetros(),
                TIER_MINERIA, viaje, regreso, plan.ticksBase(),
                ef.dronesExtra(), ef.bodega(), objetivo);
        retirada = -1;
        // -1 means no early return: the full duration of the mission.
        duracionVuelo = Mineria.ticksTotales(mision, -1);
        cuerpoVuelo = cuerpo.nombre();
        setChanged();
        sincronizar();
        if (jugador != null) jugador.displayClientMessage(
                Component.translatable("plataforma.celestech.lanzado", cuerpoVuelo), true);
        if (level instanceof ServerLevel sl) Hitos.dar(sl, propietario, worldPosition, "cohete_lanzado");
        return true;
    }

    /* === Cuenta atrás (10 s, se cancela si cae algún requisito) === */

    public boolean iniciarCuentaAtras(@Nullable ServerPlayer jugador) {
        Motivo motivo = motivo();
        if (motivo != Motivo.OK) {
            if (jugador != null) AvisoError.enviar(jugador,
                    Component.translatable("plataforma.celestech.motivo." + motivo.name().toLowerCase(Locale.ROOT)));
            return false;
        }
        estado = Estado.CUENTA_ATRAS;
        inicioCuenta = level.getGameTime();
        setChanged();
        sincronizar();
        sonar(SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 0.6f);
        return true;
    }

    /** Aborto manual durante la cuenta. */
    public void abortar(@Nullable ServerPlayer jugador) {
        if (estado != Estado.CUENTA_ATRAS) return;
        cancelarCuenta(null);
        if (jugador != null) jugador.displayClientMessage(
                Component.translatable("plataforma.celestech.abortado"), true);
    }

    private void cancelarCuenta(@Nullable Motivo motivo) {
        estado = Estado.REPOSO;
        setChanged();
        sincronizar();
        sonar(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
        if (motivo != null && propietario != null && level != null && level.getServer() != null) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(propietario);
            if (p != null) p.displayClientMessage(Component.translatable(
                    "plataforma.celestech.cuenta_cancelada",
                    Component.translatable("plataforma.celestech.motivo." + motivo.name().toLowerCase(Locale.ROOT))), false);
        }
    }

    /** Valida cada tic de cuenta y dispara al expirar. */
    private void tickCuentaAtras() {
        int restan = ticksCuentaRestantes();
        Motivo m = requisitos();
        if (m != Motivo.OK) {
            cancelarCuenta(m);
            return;
        }
        /* Bips en los 10 s finales. */
        if (restan > 0 && restan % 20 == 0 && restan / 20 <= 10) {
            sonar(SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 0.7f + (10 - restan / 20) * 0.07f);
        }
        if (restan <= 0) {
            /* REPOSO antes de lanzar(): en CUENTA_ATRAS motivo() no daría OK. */
            estado = Estado.REPOSO;
            if (!lanzar(null)) cancelarCuenta(motivo());
        }
    }

    private void sonar(SoundEvent sonido, float volumen, float base) {
        if (level != null) level.playSound(null, worldPosition, sonido, SoundSource.BLOCKS, volumen, base);
    }

    public int ticksCuentaRestantes() {
        return estado == Estado.CUENTA_ATRAS && level != null
                ? (int) Math.max(0, TICKS_CUENTA - (level.getGameTime() - inicioCuenta)) : 0;
    }

    /** Tics transcurridos desde el despegue (animación del ascenso). */
    public int ticksDesdeLanzamiento() {
        return estado == Estado.EN_VUELO && level != null
                ? (int) Math.min(32_000L, Math.max(0, level.getGameTime() - inicioVuelo)) : 0;
    }

    /** Adelanta la cuenta atrás (para pruebas). */
    public void adelantarCuentaParaPruebas(int ticks) {
        inicioCuenta -= ticks;
        sincronizar();
    }

    /* === Bastidor de montaje === */

    public int modulos() { return modulos; }
    public int montando() { return montando; }
    public boolean desmontando() { return desmontando || gruaInversa; }
    public long inicioMontaje() { return inicioMontaje; }
    public int ultimoMontado() { return ultimoMontado; }

    public boolean coheteCompleto() { return modulos == 0b1111 && montando < 0; }

    /** Índice del módulo a montar (el primero aún vacío) o -1. */
    public int siguienteModulo() {
        for (int i = 0; i < 4; i++) {
            if ((modulos >> i & 1) == 0) return i;
        }
        return -1;
    }

    /** Índice del último módulo montado o -1. */
    public int ultimoInstalado() {
        for (int i = 3; i >= 0; i--) {
            if ((modulos >> i & 1) != 0) return i;
        }
        return -1;
    }

    public enum ResultadoMontaje { OK, NO_FORMADA, NO_REPOSO, OCUPADA, YA_INSTALADO, FALTA_ANTERIOR, FALTA_PARTE }

    /** ¿Se puede iniciar el montaje del módulo dado? */
    public ResultadoMontaje puedeInstalar(int indice) {
        // An index outside 0-3 is reported as FALTA_ANTERIOR.
        if (indice < 0 || indice >= 4) return ResultadoMontaje.FALTA_ANTERIOR;
        if (!formado) return ResultadoMontaje.NO_FORMADA;
        if (estado != Estado.REPOSO) return ResultadoMontaje.NO_REPOSO;
        if (montando >= 0 || gruaModulo >= 0) return ResultadoMontaje.OCUPADA;
        if ((modulos >> indice & 1) != 0) return ResultadoMontaje.YA_INSTALADO;
        // Modules go in strict order: only the lowest empty one is accepted.
        return indice == siguienteModulo() ? ResultadoMontaje.OK : ResultadoMontaje.FALTA_ANTERIOR;
    }

    public boolean instalarModulo(@Nullable Player jugador, int indice) {
        ResultadoMontaje r = puedeInstalar(indice);
        if (r != ResultadoMontaje.OK) {
            if (jugador != null) jugador.displayClientMessage(mensajeMontaje(r, indice), true);
            return false;
        }
        montando = indice;
        desmontando = false;
        montajeConGrua = false;
        inicioMontaje = level.getGameTime();
        setChanged();
        sincronizar();
        if (jugador != null) jugador.displayClientMessage(
                Component.translatable("plataforma.celestech.modulo_montando", nombreModulo(indice)), true);
        return true;
    }

    /* === Grúa de la torre === */

    /** Zócalo que guarda la parte del módulo, o -1. */
    public int ranuraDeParte(int modulo) {
        for (int s = 1; s <= ALMACEN; s++) {
            if (ParteCoheteItem.indiceMinero(inventario.getStackInSlot(s)) == modulo) return s;
        }
        return -1;
    }

    public int partesGuardadas() {
        int n = 0;
        for (int s = 1; s <= ALMACEN; s++) if (!inventario.getStackInSlot(s).isEmpty()) n++;
        return n;
    }

    /** Guarda una parte en el primer zócalo libre. */
    public boolean almacenarParte(net.minecraft.world.item.ItemStack stack) {
        if (!stack.is(ModItems.PARTE_DE_COHETE.get())) return false;
        ItemStack una = stack.copyWithCount(1);
        for (int s = 1; s <= ALMACEN; s++) {
            if (inventario.getStackInSlot(s).isEmpty()) {
                inventario.setStackInSlot(s, una);
                sincronizar();
                return true;
            }
        }
        return false;
    }

    public ResultadoMontaje puedeMontar() { return puedeMontarCon(null); }

    /** Vale la parte guardada en un zócalo o una que lleve el jugador. */
    public ResultadoMontaje puedeMontarCon(@Nullable Player jugador) {
        int m = siguienteModulo();
        if (m < 0) return ResultadoMontaje.YA_INSTALADO;
        ResultadoMontaje r = puedeInstalar(m);
        if (r != ResultadoMontaje.OK) return r;
        return ranuraDeParte(m) >= 0 || llevaLaParte(jugador, m) ? ResultadoMontaje.OK : ResultadoMontaje.FALTA_PARTE;
    }

    /** Variante con la pieza que se lleva en la mano. */
    public ResultadoMontaje puedeMontarCon(@Nullable Player jugador, net.minecraft.world.item.ItemStack propia) {
        int m = siguienteModulo();
        // A part in hand for the right module skips the slot check. Any other item falls back to
        // the general check.
        if (m >= 0 && com.velnevex.celestech.item.ParteCoheteItem.indiceMinero(propia) == m) {
            return puedeInstalar(m);   // con la pieza en la mano no hace falta la del zócalo
        }
        return puedeMontarCon(jugador);
    }

    /** ¿Lleva el jugador la parte del módulo? */
    public static boolean llevaLaParte(@Nullable Player jugador, int m) {
        return jugador != null && posicionDeLaParte(jugador, m) != null;
    }

    /** La pila del inventario principal o de la mano secundaria con la parte; null si no la lleva. */
    @Nullable
    private static ItemStack posicionDeLaParte(Player jugador, int m) {
        for (ItemStack i : jugador.getInventory().items) {
            if (ParteCoheteItem.indiceMinero(i) == m) return i;
        }
        for (ItemStack i : jugador.getInventory().offhand) {
            if (ParteCoheteItem.indiceMinero(i) == m) return i;
        }
        return null;
    }

    /** Inicia el montaje del siguiente módulo: la parte sale de su zócalo (o del jugador)
     *  y la grúa la sube. */
    public boolean montar(@Nullable Player jugador) {
        ResultadoMontaje r = puedeMontarCon(jugador);
        int m = siguienteModulo();
        if (r != ResultadoMontaje.OK) {
            if (jugador != null) jugador.displayClientMessage(mensajeMontaje(r, Math.max(0, m)), true);
            return false;
        }
        // With no stored part, the one the player carries is moved into a slot first. r == OK
        // together with no slot means llevaLaParte was true, so jugador and propia are not null
        // here. The part is then taken from that slot in the same way in both cases; with all
        // part slots full it goes from the player straight to the crane.
        if (ranuraDeParte(m) < 0) {    // sin parte guardada: se toma la del jugador
            ItemStack propia = posicionDeLaParte(jugador, m);
            almacenarParte(propia);
            // In creative mode the player's part is not used up.
            if (!jugador.isCreative()) propia.shrink(1);   // en creativo no se gasta
        }
        entregarA = jugador == null ? null : jugador.getUUID();
        int ranura = ranuraDeParte(m);
        if (ranura >= 0) inventario.setStackInSlot(ranura, ItemStack.EMPTY);
        gruaModulo = m;
        gruaInicio = level.getGameTime();
        setChanged();
        sincronizar();
        if (jugador != null) jugador.displayClientMessage(
                Component.translatable("plataforma.celestech.modulo_montando", nombreModulo(m)), true);
        return true;
    }

    /** Pieza que lleva la grúa (para que el renderer la dibuje). */
    public int gruaModuloVisual() { return gruaModulo; }
    public int enCurso() { return gruaModulo >= 0 ? gruaModulo : montando; }

    /** Segundos del paseo de la grúa (cuenta atrás si baja), o -1 si no hay paseo. */
    public double segundosGrua(float partialTick) {
        if (level == null) return -1;
        double ahora = reloj(partialTick);
        if (gruaModulo < 0) return -1;
        double transcurrido = Math.max(0, (ahora - gruaInicio) / 20.0);
        // On the way down the seconds count backwards, so the boom path runs in reverse from 52.8
        // s to 0.
        return gruaInversa ? Math.max(0, TICKS_GRUA / 20.0 - transcurrido) : transcurrido;
    }

    public CinematicaPluma.Pose poseGrua(float partialTick) {
        int m = gruaModuloVisual();
        double s = segundosGrua(partialTick);
        return m >= 0 && s >= 0 ? CinematicaPluma.calcular(s, m) : CinematicaPluma.REPOSO;
    }

    private Component mensajeMontaje(ResultadoMontaje r, int indice) {
        return switch (r) {
            case NO_FORMADA -> Component.translatable("plataforma.celestech.motivo.no_formada");
            case NO_REPOSO -> Component.translatable("plataforma.celestech.modulo_reposo");
            case OCUPADA -> Component.translatable("plataforma.celestech.modulo_ocupada");
            case YA_INSTALADO -> Component.translatable("plataforma.celestech.modulo_ya", nombreModulo(indice));
            case FALTA_PARTE -> Component.translatable("plataforma.celestech.falta_parte", nombreModulo(indice));
            default -> Component.translatable("plataforma.celestech.modulo_falta", nombreModulo(siguienteModulo()));
        };
    }

    public static Component nombreModulo(int indice) {
        return Component.translatable("plataforma.celestech.nombre_modulo." + Math.max(0, Math.min(3, indice)));
    }

    /** Desmonta el último módulo instalado; la grúa lo baja después al suelo. */
    public boolean desmontar(@Nullable Player jugador) {
        if (level == null || !formado || estado != Estado.REPOSO || montando >= 0 || gruaModulo >= 0) {
            if (jugador != null) AvisoError.enviar(jugador, Component.translatable(!formado
                    ? "plataforma.celestech.motivo.no_formada"
                    : estado != Estado.REPOSO ? "plataforma.celestech.modulo_reposo"
                    : "plataforma.celestech.modulo_ocupada"));
            return false;
        }
        int ultimo = ultimoInstalado();
        if (ultimo < 0) {
            if (jugador != null) AvisoError.enviar(jugador, Component.translatable("plataforma.celestech.desmontar_nada"));
            return false;
        }
        entregarA = jugador == null ? null : jugador.getUUID();
        montando = ultimo;
        desmontando = true;
        montajeConGrua = true;
        gruaInversa = false;
        inicioMontaje = level.getGameTime();
        setChanged();
        sincronizar();
        if (jugador != null) jugador.displayClientMessage(
                Component.translatable("plataforma.celestech.modulo_desmontando", nombreModulo(ultimo)), true);
        return true;
    }

    /** Reloj continuo en ticks (con partialTick); congelado mientras el paseo está en pausa. */
    private double reloj(float partialTick) {
        if (level == null) return 0;
        // While paused, the clock is held at the tick of the pause, so the animation freezes too.
        return pausaDesde >= 0 ? pausaDesde : com.velnevex.celestech.util.RelojAnimacion.exacto(level.getGameTime(), partialTick);
    }

    public boolean pausada() { return pausaDesde >= 0; }

    /** Energía por tic mientras la grúa lleva una pieza. */
    public static final int COSTE_GRUA = 100;

    /** Coste sin escalar a este reloj: solo mientras dura el paseo de la grúa. */
    private int costeMontaje(long t) {
        if (gruaModulo >= 0) return t < gruaInicio + TICKS_GRUA ? COSTE_GRUA : 0;
        return 0;
    }

    /** Gasta el coste de este tic (escalado por las mejoras); sin energía congela el
     *  paseo y, al reanudar, desplaza los relojes lo que estuvo parado. */
    private boolean consumirMontaje() {
        long reloj = level.getGameTime();
        // While paused, the cost is worked out at the frozen clock, so a trip that stopped before
        // its end still asks for energy on every retry. That way it cannot quietly finish during
        // the stop.
        int coste = costeMontaje(pausaDesde >= 0 ? pausaDesde : reloj);
        if (coste > 0 && !energia.consumir(eop(coste))) {
            if (pausaDesde < 0) { pausaDesde = reloj; setChanged(); sincronizar(); }
            return false;
        }
        // On resuming, both start clocks move forward by the paused time, so progress continues
        // from the frozen pose instead of jumping ahead.
        if (pausaDesde >= 0) {
            long parado = reloj - pausaDesde;
            if (gruaModulo >= 0) gruaInicio += parado;
            if (montando >= 0) inicioMontaje += parado;
            pausaDesde = -1;
            setChanged();
            sincronizar();
        }
        return true;
    }

    /** ¿Hay un paseo de grúa o un montaje con grúa que cancelar? */
    public boolean puedeCancelar() {
        return gruaModulo >= 0 || montando >= 0 && montajeConGrua;
    }

    /** Cancela el montaje o desmontaje en curso; la pieza en juego vuelve al jugador. */
    public boolean cancelar(@Nullable Player jugador) {
        if (level == null || !puedeCancelar()) {
            if (jugador != null) AvisoError.enviar(jugador, Component.translatable("plataforma.celestech.cancelar_nada"));
            return false;
        }
        if (jugador != null) entregarA = jugador.getUUID();
        // The part on the crane is always given back, whether it was going up or coming down.
        if (gruaModulo >= 0) {             // pieza en la grúa: vuelve al jugador
            devolverParte(gruaModulo);
            gruaModulo = -1;
            gruaInversa = false;
        } else if (!desmontando) {         // montaje en el apoyo: la parte vuelve al jugador
            devolverParte(montando);
            montando = -1;
        } else {                           // desmontaje sin empezar a bajar: el módulo sigue instalado
            montando = -1;
            desmontando = false;
        }
        montajeConGrua = false;
        // Clears the pause without shifting the clocks, since nothing is in progress any more.
        pausaDesde = -1;
        setChanged();
        sincronizar();
        if (jugador != null) jugador.displayClientMessage(
                Component.translatable("plataforma.celestech.montaje_cancelado"), true);
        return true;
    }

    /** Devuelve la pieza al jugador. */
    private void devolverParte(int m) {
        entregarParte(m);
    }

    /** Entrega la pieza a quien la reclamó si está cerca y le cabe; si no, la suelta
     *  delante de la plataforma. */
    private void entregarParte(int m) {
        ItemStack parte = com.velnevex.celestech.item.ParteCoheteItem.minero(m);
        Player quien = entregarA != null && level instanceof ServerLevel sl ? sl.getPlayerByUUID(entregarA) : null;
        // Hands the part over only within 48 blocks (2304 = 48²). If it is further away or the
        // inventory is full, it drops 1.2 blocks in front of the controller.
        if (quien != null && quien.distanceToSqr(worldPosition.getCenter()) < 2304) {
            quien.displayClientMessage(
                    Component.translatable("plataforma.celestech.parte_devuelta", nombreModulo(m)), true);
            // add() can leave part of the stack behind, and the loop then drops the rest at the
            // platform.
            if (quien.getInventory().add(parte)) return;
        }
        Direction f = frente();
        level.addFreshEntity(new ItemEntity(level, worldPosition.getX() + 0.5 + f.getStepX() * 1.2,
                worldPosition.getY() + 0.6, worldPosition.getZ() + 0.5 + f.getStepZ() * 1.2, parte));
    }

    /** Avanza el montaje o desmontaje (cada tic de servidor); sin energía no avanza. */
    private void tickMontaje() {
        if (!consumirMontaje()) return;
        long ahora = level.getGameTime();
        // End of the crane trip. It either leaves the part on the ground after a removal, or sets
        // it on the support to begin the turn.
        if (gruaModulo >= 0 && ahora >= gruaInicio + TICKS_GRUA) {
            int m = gruaModulo;
            gruaModulo = -1;
            if (gruaInversa) {             // pieza en tierra: fin del desmontaje
                gruaInversa = false;
                entregarParte(m);
            } else {                       // fin de la subida: queda el giro en el apoyo
                montando = m;
                desmontando = false;
                montajeConGrua = true;
                // Start of the support phase after a climb: 818.4 ticks (40.92 s) into the
                // 1056-tick crane trip, so the three-second support turn overlaps the end of the
                // trip. poseMontaje uses the same offset for the first module.
                inicioMontaje = gruaInicio + Math.round(818.4);
            }
            setChanged();
            sincronizar();
            return;
        }
        if (montando < 0) return;
        /* Desmontaje con grúa: tras 3 s en el apoyo, el módulo se quita y la grúa baja la pieza. */
        if (desmontando && montajeConGrua) {
            // Removal with the crane: 60 ticks on the support, then the module leaves the mask and
            // the crane runs backwards.
            if (ahora >= inicioMontaje + 60L) {
                modulos &= ~(1 << montando);
                ultimoMontado = -1;
                gruaModulo = montando;
                gruaInversa = true;
                gruaInicio = ahora;
                montando = -1;
                desmontando = false;
                setChanged();
                sincronizar();
            }
            return;
        }
        // Piece on the support: 120 ticks for a removal without the crane, 60 for the turn after
        // the crane, and 200 for a bare assembly.
        int duracion = desmontando ? 120
                : montajeConGrua ? 60 : 200;
        if (ahora < inicioMontaje + duracion) return;
        if (desmontando) {
            modulos &= ~(1 << montando);
            ultimoMontado = -1;
        } else {
            modulos |= 1 << montando;
            ultimoMontado = montando;
        }
        montando = -1;
        desmontando = false;
        setChanged();
        sincronizar();
    }

    /** Pose del bastidor y de la pieza en montaje. */
    public FaseMontaje.Pose poseMontaje(float partialTick) {
        double ahora = reloj(partialTick);
        /* Primer módulo: la pose de apoyo empieza antes de que acabe el paseo de la grúa. */
        if (gruaModulo == 0 && !gruaInversa && montando < 0) {
            long apoyo = gruaInicio + Math.round(818.4);
            if (ahora >= apoyo) {
                return FaseMontaje.calcular(modulos, 0, false, apoyo, ultimoMontado, ahora, true);
            }
        }
        return FaseMontaje.calcular(modulos, montando, desmontando, inicioMontaje, ultimoMontado, ahora, montajeConGrua);
    }

    /** Monta todos los módulos (para pruebas). */
    public void instalarTodosParaPruebas() {
        fijarModulosParaPruebas(0b1111);
    }

    /** Fija el cohete a una máscara de módulos (para pruebas): limpia montajes en
     *  curso, grúa y pausa, y sincroniza a los clientes. */
    public void fijarModulosParaPruebas(int mascara) {
        modulos = mascara & 0b1111;
        montando = -1;
        gruaModulo = -1;
        gruaInversa = false;
        pausaDesde = -1;
        montajeConGrua = false;
        desmontando = false;
        ultimoMontado = -1;
        sincronizar();
    }

    /** Adelanta el montaje y la grúa (para pruebas). */
    public void adelantarMontajeParaPruebas(int ticks) {
        inicioMontaje -= ticks;
        gruaInicio -= ticks;
        sincronizar();
    }

    /** Progreso del montaje o desmontaje en curso, para la barra del monitor. */
    public float progresoMontaje() {
        if (level == null) return 0;
        /* Con grúa: 52,8 s de paseo y 3 s en el apoyo. */
        if (montajeConGrua && (montando >= 0 || gruaModulo >= 0)) {
            double ahora = reloj(0);
            // Total 55.8 s = 52.8 s of crane trip + 3 s on the support. The return adds those 3 s
            // before the trip down.
            double total = 55.8;
            double hecho;
            if (gruaModulo >= 0) {
                double t = java.lang.Math.max(0.0, (ahora - gruaInicio) / 20.0);
                hecho = gruaInversa ? 3.0 + t                                               // bajada tras el apoyo
                        : t;                                                                // subida
            } else {
                hecho = desmontando ? (ahora - inicioMontaje) / 20.0                        // apoyo antes de bajar
                        : TICKS_GRUA / 20.0                                                 // subida completa
                          + (ahora - inicioMontaje) / 20.0;                                 // más el apoyo
            }
            return (float) java.lang.Math.max(0.0, java.lang.Math.min(1.0, hecho / total));
        }
        if (montando < 0) return 0;
        // Bare assembly or removal: 200 or 120 ticks.
        int duracion = desmontando ? 120 : 200;
        return (float) java.lang.Math.max(0.0, java.lang.Math.min(1.0, (reloj(0) - inicioMontaje) / duracion));
    }

    public long inicioCuenta() { return inicioCuenta; }
    public long inicioVuelo() { return inicioVuelo; }
    public int duracionVuelo() { return duracionVuelo; }

    /** Pose actual del cohete (cliente y servidor: misma fórmula del reloj de juego). */
    public FaseCohete.Pose poseCohete(float partialTick) {
        double ahora = (level == null ? 0 : level.getGameTime()) + partialTick;
        return FaseCohete.calcular(estado, ahora, inicioCuenta, inicioVuelo, duracionVuelo);
    }

    /** Pose de la torre según la fase del vuelo. */
    public FaseTorre.Pose poseTorre(float partialTick) {
        double ahora = (level == null ? 0 : level.getGameTime()) + partialTick;
        return FaseTorre.calcular(estado, ahora, inicioCuenta, inicioVuelo, duracionVuelo, misiones);
    }

    public CoheteVisual cohete() { return cohete; }

    /** Punto del modelo (px, origen en el controlador) → mundo, girado con el frente. */
    public Vec3 modeloAMundo(double px, double py, double pz) {
        // Model pixels are 1/16 of a block, turned by the front angle in radians (0.017453292 =
        // π/180).
        Vector3f v = new Vector3f((float) (px / 16.0), (float) (py / 16.0), (float) (pz / 16.0))
                .rotateY(giroFrente() * 0.017453292f);
        return new Vec3(worldPosition.getX() + 0.5 + v.x, worldPosition.getY() + v.y, worldPosition.getZ() + 0.5 + v.z);
    }

    public Vec3 anclaVuelo(FaseCohete.Pose pose) {
        return anclaVuelo(TrayectoriaCohete.de(pose));
    }

    /** Ancla del cohete desplazada por el movimiento (adelante y a la derecha del frente). */
    public Vec3 anclaVuelo(TrayectoriaCohete.Movimiento m) {
        Direction f = frente();
        Direction d = f.getClockWise();
        Vec3 a = anclaCohete();
        return new Vec3(a.x + f.getStepX() * m.adelante() + d.getStepX() * m.derecha(), a.y,
                a.z + f.getStepZ() * m.adelante() + d.getStepZ() * m.derecha());
    }

    /** Pie del cohete: 3 bloques detrás del controlador y 3 por encima. */
    public Vec3 anclaCohete() {
        Direction f = frente();
        // Three blocks behind the controller, opposite the front, and three blocks up, on top of
        // the structure.
        return new Vec3(worldPosition.getX() + 0.5 - 3 * f.getStepX(),
                worldPosition.getY() + 3,
                worldPosition.getZ() + 0.5 - 3 * f.getStepZ());
    }

    /** Giro del cohete: el del frente más media vuelta. */
    public float giroCohete() {
        return giroFrente() + 180f;
    }

    public Vec3 posicionTobera(int m, FaseCohete.Pose pose) {
        double[] local = FaseCohete.toberaLocal(m);
        return puntoDelCohete(TrayectoriaCohete.de(pose), local[0], 0.80375, local[1]);
    }

    /** Punto local del cohete → mundo, con su actitud y la altitud de la fase. */
    public Vec3 puntoDelCohete(TrayectoriaCohete.Movimiento mv, double x, double y, double z) {
        Vec3 pies = anclaVuelo(mv);
        Vec3 d = CoheteActitud.aMundo(mv, frente(), giroCohete(), x, y, z);
        return new Vec3(pies.x + d.x, pies.y + mv.pose().altitud() + d.y, pies.z + d.z);
    }

    /** Tobera con la orientación estática del cohete. */
    public Vec3 posicionTobera(int m, double altitud) {
        double[] local = FaseCohete.toberaLocal(m);
        double giro = java.lang.Math.toRadians(giroCohete());
        double c = java.lang.Math.cos(giro), s = java.lang.Math.sin(giro);
        // Same rotation as dirModelo, applied to the nozzle's local offset. 0.80375 is its height
        // above the base.
        double dx = local[0] * c + local[1] * s, dz = -local[0] * s + local[1] * c;
        Vec3 a = anclaCohete();
        return new Vec3(a.x + dx, a.y + altitud + 0.80375, a.z + dz);
    }

    /** Píxeles del modelo → mundo. */
    public Vec3 enModelo(double mx, double my, double mz) {
        Vec3 d = dirModelo(mx, 0, mz);
        return new Vec3(worldPosition.getX() + 0.5 + d.x,
                worldPosition.getY() + my / 16.0,
                worldPosition.getZ() + 0.5 + d.z);
    }

    /** Dirección de modelo (px) a dirección de mundo: el giro del frente. */
    public Vec3 dirModelo(double dx, double dy, double dz) {
        double giro = java.lang.Math.toRadians(giroFrente());
        double c = java.lang.Math.cos(giro), s = java.lang.Math.sin(giro);
        double lx = dx / 16.0, lz = dz / 16.0;
        return new Vec3(lx * c + lz * s, dy / 16.0, -lx * s + lz * c);
    }

    /** Gancho que se llama en cada tic de cliente con la plataforma formada. */
    public static java.util.function.Consumer<PlataformaBE> alTickEnCliente = p -> { };

    @Override
    public void tickCliente() {
        if (level != null && formado) alTickEnCliente.accept(this);
    }

    @Override public Monitor monitor() { return MONITOR; }
    @Override protected String tablaHitbox() { return "plataforma_lanzamiento"; }

    @Override protected boolean ocultaPiezas() { return true; }

    /* === Animación de la torre === */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        controladores.add(new AnimacionTorre(this));
    }

    @Override
    public double getBoneResetTime() {
        return 10.0;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    /* === Interfaz === */

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        if (accion == ACCION_LANZAR) iniciarCuentaAtras(jugador);
        else if (accion == ACCION_ABORTAR) abortar(jugador);
        else if (accion == ACCION_DESMONTAR) desmontar(jugador);
        else if (accion == ACCION_MONTAR) montar(jugador);
        else if (accion == ACCION_CANCELAR) cancelar(jugador);
        else if (accion == ACCION_RETIRAR) retirar(jugador);
        else if (accion == ACCION_RECOGER) recoger(jugador);
        else if (accion == ACCION_PROSPECCION) elegirObjetivo(valor);
    }

    /* === Prospección === */

    /** Minerales que la tableta ya revela: 3 con nivel 1, todos con nivel 2 o más. */
    public java.util.List<Mineria.Mineral> mineralesRevelados() {
        ItemStack t = inventario.getStackInSlot(SLOT_TABLETA);
        com.velnevex.celestech.item.DatosMision d = t.get(com.velnevex.celestech.registro.ModComponentes.MISION.get());
        com.velnevex.celestech.espacio.CuerpoMenor c = d == null ? null : d.datosCuerpo();
        if (c == null || d.nivel() <= 0) return java.util.List.of();
        java.util.List<Mineria.Mineral> todos = com.velnevex.celestech.espacio.Composicion.de(c.semilla(), c.tipo()).minerales();
        // Level 1 shows the first three minerals in the composition, level 2 or higher shows all
        // of them, and 0 or no body shows none.
        return d.nivel() >= 2 ? todos : todos.subList(0, Math.min(3, todos.size()));
    }

    /** Objetivo vigente para la bonificación de drones (null si no hay o no procede). */
    @Nullable
    public Mineria.Mineral objetivoProspeccion() {
        if (objetivoProspeccion < 0 || !mejoras.efectos().prospeccion()) return null;
        Mineria.Mineral m = Mineria.Mineral.values()[objetivoProspeccion];
        return mineralesRevelados().contains(m) ? m : null;
    }

    private void elegirObjetivo(int valor) {
        if (estado != Estado.REPOSO) return;   // en vuelo y en cuenta no se cambia
        if (valor <= 0) objetivoProspeccion = -1;
        else {
            int ord = valor - 1;
            // valor is ordinal + 1. The choice is accepted only with the upgrade on and the
            // mineral revealed, and otherwise is ignored with no change. Values of 0 or below
            // clear the target.
            if (ord >= Mineria.Mineral.values().length
                    || !mejoras.efectos().prospeccion()
                    || !mineralesRevelados().contains(Mineria.Mineral.values()[ord])) return;
            objetivoProspeccion = ord;
        }
        setChanged();
        sincronizar();
    }

    /** Misión en curso si el cohete está en vuelo (la de la cuenta se crea al lanzar). */
    @Nullable
    public Mineria.Parametros mineria() {
        return estado == Estado.EN_VUELO ? mision : null;
    }

    /** Tic de retirada anticipada, o -1. */
    public int retirada() { return retirada; }

    /** ¿Está el cohete en la fase de extracción ahora mismo (para la animación)? */
    public boolean minando() {
        if (estado != Estado.EN_VUELO || mision == null) return false;
        int t = ticksDesdeLanzamiento();
        // Mining runs from the end of the outbound leg until the end of mining, which an early
        // return brings forward.
        return t >= mision.ticksIda() && t < Mineria.finMineria(mision, retirada);
    }

    /** ¿Se puede ordenar la retirada anticipada (ya minando y sin retirada previa)? */
    public boolean puedeRetirar() {
        if (estado != Estado.EN_VUELO || mision == null || retirada >= 0) return false;
        int t = ticksDesdeLanzamiento();
        return t >= mision.ticksIda() && t < Mineria.finMineria(mision, -1);
    }

    /** Decide volver con lo minado hasta ahora: el regreso corre desde el tic actual. */
    public void retirar(@Nullable ServerPlayer jugador) {
        if (!puedeRetirar()) return;
        retirada = ticksDesdeLanzamiento();
        // With an early return the total is worked out again so the return leg runs from the
        // current tick.
        duracionVuelo = Mineria.ticksTotales(mision, retirada);
        setChanged();
        sincronizar();
        if (jugador != null) jugador.displayClientMessage(
                Component.translatable("plataforma.celestech.retirada", cuerpoVuelo), true);
    }

    /* === Bodega de carga === */

    /** La bodega de carga. */
    public IItemHandler descarga() { return descarga; }

    public boolean descargaVacia() {
        for (int s = 0; s < descarga.getSlots(); s++) if (!descarga.getStackInSlot(s).isEmpty()) return false;
        return true;
    }

    public int unidadesEnDescarga() {
        int n = 0;
        for (int s = 0; s < descarga.getSlots(); s++) n += descarga.getStackInSlot(s).getCount();
        return n;
    }

    /** Pasa la carga de la bodega al inventario del jugador. */
    public void recoger(@Nullable net.minecraft.world.entity.player.Player jugador) {
        if (jugador == null || descargaVacia()) return;
        int movidas = 0;
        for (int s = 0; s < descarga.getSlots(); s++) {
            ItemStack hay = descarga.getStackInSlot(s);
            if (hay.isEmpty()) continue;
            ItemStack resto = net.neoforged.neoforge.items.ItemHandlerHelper.insertItemStacked(
                    new net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper(jugador.getInventory()),
                    hay.copy(), false);
            // Counts what actually moved. Anything that does not fit stays in its hold slot.
            movidas += hay.getCount() - resto.getCount();
            descarga.setStackInSlot(s, resto);
        }
        jugador.displayClientMessage(descargaVacia()
                ? Component.translatable("plataforma.celestech.descarga_recogida", movidas)
                : Component.translatable("plataforma.celestech.descarga_parcial", movidas), true);
    }

    /** Llena la bodega con la carga real del viaje (regreso completo o retirada). */
    private void entregarCarga() {
        if (mision == null) return;
        // Integer.MAX_VALUE means no cap on the cargo. Anything that does not fit makes the hold
        // grow.
        Mineria.Inventario traido = Mineria.inventario(mision, retirada, Integer.MAX_VALUE);   // sin tope
        for (Mineria.Mineral m : Mineria.Mineral.values()) {
            int n = traido.de(m);
            var item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getOptional(net.minecraft.resources.ResourceLocation.parse(m.item()));
            if (n <= 0 || item.isEmpty()) continue;
            // Splits the amount into stacks of the item's default maximum size. For example, 150
            // units of a 64-stack item become 64 + 64 + 22.
            while (n > 0) {
                ItemStack monton = new ItemStack(item.get(), Math.min(n, item.get().getDefaultMaxStackSize()));
                n -= monton.getCount();
                meterEnDescarga(monton);
            }
        }
    }

    /** Mete en la bodega, ampliándola de 9 en 9 ranuras si la carga no cabe. */
    public void meterEnDescarga(ItemStack monton) {
        while (!monton.isEmpty()) {
            for (int s = 0; s < descarga.getSlots() && !monton.isEmpty(); s++) monton = descarga.insertItem(s, monton, false);
            // If it still does not fit after trying every slot, 9 more slots are added and the
            // loop tries again, so nothing is lost.
            if (!monton.isEmpty()) ensancharDescarga(descarga.getSlots() + 9);
        }
    }

    /** Amplía la bodega sin perder lo guardado. */
    private void ensancharDescarga(int ranuras) {
        if (ranuras <= descarga.getSlots()) return;
        List<ItemStack> antes = new ArrayList<>();
        for (int s = 0; s < descarga.getSlots(); s++) antes.add(descarga.getStackInSlot(s));
        // The contents are copied before setSize and written back afterwards, because resizing the
        // handler empties its slots.
        descarga.setSize(ranuras);
        for (int s = 0; s < antes.size(); s++) descarga.setStackInSlot(s, antes.get(s));
    }

    public int ticksRestantes() {
        return estado == Estado.EN_VUELO && level != null
                ? (int) Math.max(0, inicioVuelo + duracionVuelo - level.getGameTime()) : 0;
    }

    /** Niveles enviados a los clientes (para pruebas). */
    public int[] nivelesEnviadosParaPruebas() {
        return new int[]{nivelHidrogenoEnviado, nivelOxigenoEnviado};
    }

    /** Adelanta el vuelo (para pruebas). */
    public void adelantarVueloParaPruebas(int ticks) {
        inicioVuelo -= ticks;
        sincronizar();
    }

    @Override
    public boolean trabajando() {
        return enCurso() >= 0;
    }

    /** Vuelve el cohete tras recorrer la misión: la carga va a la bodega y se avisa
     *  al propietario. */
    private void regresar() {
        // Cargo is delivered before mision and retirada are cleared, because it is worked out from
        // them.
        entregarCarga();
        estado = Estado.REPOSO;
        mision = null;
        retirada = -1;
        misiones++;
        setChanged();
        sincronizar();
        if (propietario != null && level != null && level.getServer() != null) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(propietario);
            if (p != null) {
                p.displayClientMessage(Component.translatable("plataforma.celestech.regreso", cuerpoVuelo), false);
                /* Notificación con las unidades que hay en la bodega. */
                com.velnevex.celestech.visor.Notificaciones.enviar(p, "cohete_vuelta", 0,
                        String.valueOf(unidadesEnDescarga()));
            }
        }
    }

    /* === Tick === */

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null || !formado) return;

        sincronizarEnergiaCadaSegundo(energia.getEnergyStored());
        // Cold holds when both tanks are empty or this tick's cooling energy was paid. The ||
        // short-circuit means no energy is charged when there is nothing to keep cold.
        boolean frio = oxigeno.getFluidAmount() <= 0 && hidrogeno.getFluidAmount() <= 0
                || energia.consumir(eop(CONSUMO_FRIO));
        // sinFrio stores the opposite of frio, so equal values mean the state just flipped.
        // Clients are synced only on that flip, not every tick.
        if (sinFrio == frio) {   // cambió el estado del frío: se sincroniza
            sinFrio = !frio;
            sincronizar();
        }
        if (frio) ticksSinFrio = 0;
        else if (++ticksSinFrio >= TICKS_EVAPORACION) {
            ticksSinFrio = 0;
            // Each 20-tick window without cold drains 2/100 of the hydrogen and 5/1000 of the
            // oxygen, at least 1 mB each. For example, 192 000 mB of hydrogen loses 3 840 mB.
            evaporar(hidrogeno, 2, 100);      // 2 % del hidrógeno, 0,5 % del oxígeno
            evaporar(oxigeno, 5, 1000);
        }

        mandarNiveles();
        if (descargaCambiada) {
            descargaCambiada = false;
            sincronizar();
        }
        tickMontaje();
        if (estado == Estado.CUENTA_ATRAS) tickCuentaAtras();

        /* Regreso 2 s después de acabar el vuelo. */
        if (estado == Estado.EN_VUELO && level.getGameTime() >= inicioVuelo + duracionVuelo + 40) {
            regresar();
        }
    }

    /* === Niveles de los depósitos hacia los clientes === */

    /** Niveles ya enviados, cuantizados a 64 pasos y revisados cada 10 tics. */
    private int nivelHidrogenoEnviado = -1;
    private int nivelOxigenoEnviado = -1;
    private int ticksNivel;
    private static final int PASOS_NIVEL = 64;
    private static final int TICKS_ENTRE_NIVELES = 10;

    private void mandarNiveles() {
        // Checked once every 10 ticks.
        if (++ticksNivel < TICKS_ENTRE_NIVELES) return;
        ticksNivel = 0;
        // Levels are sent in 64 steps, so a sync goes out only when a tank crosses a step. With
        // hydrogen, one step is 3 000 mB.
        int h = Math.round(nivelHidrogeno() * PASOS_NIVEL);
        int o = Math.round(nivelOxigeno() * PASOS_NIVEL);
        if (h == nivelHidrogenoEnviado && o == nivelOxigenoEnviado) return;
        nivelHidrogenoEnviado = h;
        nivelOxigenoEnviado = o;
        sincronizar();
    }

    /** Evapora la fracción por/de del tanque (mínimo 1 mB). */
    private static void evaporar(FluidTank t, int por, int de) {
        if (t.isEmpty()) return;
        t.drain(Math.max(1, t.getFluidAmount() * por / de), IFluidHandler.FluidAction.EXECUTE);
    }

    /* === Interacción y menú === */

    /** Sin ítem en la mano, abre el menú. */
    @Override
    protected void usarSinItem(Player jugador) {
        if (jugador instanceof ServerPlayer sp) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.celestech.launch_platform");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
        return new PlataformaMenu(id, inv, this, datos);
    }

    private int dato(int i) {
        PlanMision plan = plan();
        return switch (i) {
            case 0 -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored());
            case 1 -> estado.ordinal();
            case 2 -> motivo().ordinal();
            case 3 -> DatosMenu.bajo(hidrogeno.getFluidAmount());
            case 4 -> DatosMenu.alto(hidrogeno.getFluidAmount());
            case 5 -> DatosMenu.bajo(oxigeno.getFluidAmount());
            case 6 -> DatosMenu.alto(oxigeno.getFluidAmount());
            case 7 -> plan == null ? 0 : DatosMenu.bajo(plan.hidrogenoMb());
            case 8 -> plan == null ? 0 : DatosMenu.alto(plan.hidrogenoMb());
            case 9 -> plan == null ? 0 : DatosMenu.bajo(plan.oxigenoMb());
            case 10 -> plan == null ? 0 : DatosMenu.alto(plan.oxigenoMb());
            case 11 -> estado == Estado.EN_VUELO
                    ? DatosMenu.permil(duracionVuelo - ticksRestantes(), duracionVuelo) : 0;
            case 12 -> ticksRestantes() / 20;
            case 13 -> sinFrio ? 1 : 0;
            // Capped at 32 000 so it fits the synced menu value.
            case 14 -> Math.min(misiones, 32_000);
            // Distance in thousandths of an AU, capped at 32 000 so it fits the synced menu value.
            // For example, 1.5 AU is sent as 1500.
            case 15 -> plan == null ? 0 : (int) Math.min(32_000L, Math.round(plan.distanciaUA() * 1000));
            case 16 -> ticksCuentaRestantes();   // 0 si no hay cuenta atrás
            case 17 -> ticksDesdeLanzamiento();  // 0 si no hay vuelo
            // Packs the menu field: bits 0-3 are the mounted mask, bits 4-6 are the piece in
            // progress + 1 (0 = none, 1-4 = module 0-3), and bit 7 is the removal flag.
            case 18 -> modulos | (enCurso() + 1) << 4 | (desmontando() ? 1 : 0) << 7;
            case 19 -> Math.round(progresoMontaje() * 1000);
            default -> 0;
        };
    }

    /* === Persistencia === */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("hidrogeno", hidrogeno.writeToNBT(registros, new CompoundTag()));
        tag.put("oxigeno", oxigeno.writeToNBT(registros, new CompoundTag()));
        tag.putString("estado", estado.name());
        tag.putLong("inicioVuelo", inicioVuelo);
        tag.putLong("inicioCuenta", inicioCuenta);
        tag.putInt("duracionVuelo", duracionVuelo);
        tag.put("descarga", descarga.serializeNBT(registros));
        tag.putInt("objetivoProspeccion", objetivoProspeccion);
        tag.putInt("retirada", retirada);
        if (mision != null) {
            CompoundTag m = new CompoundTag();
            m.putLong("semilla", mision.semilla());
            m.putInt("tipo", mision.tipo().ordinal());
            m.putDouble("tamano", mision.tamanoMetros());
            m.putInt("tier", mision.tier());
            m.putInt("ida", mision.ticksIda());
            m.putInt("regreso", mision.ticksRegreso());
            m.putInt("total", mision.ticksTotales());
            m.putInt("extra", mision.dronesExtra());
            m.putDouble("bodega", mision.bodega());
            m.putInt("objetivo", mision.objetivo());
            tag.put("mision", m);
        }
        tag.putString("cuerpoVuelo", cuerpoVuelo);
        tag.putInt("misiones", misiones);
        tag.putBoolean("sinFrio", sinFrio);
        tag.putInt("modulos", modulos);
        tag.putInt("montando", montando);
        tag.putLong("inicioMontaje", inicioMontaje);
        tag.putBoolean("desmontando", desmontando);
        tag.putInt("ultimoMontado", ultimoMontado);
        /* Grúa y pausa persisten para seguir el paseo al recargar. */
        tag.putInt("gruaModulo", gruaModulo);
        tag.putLong("gruaInicio", gruaInicio);
        tag.putBoolean("montajeConGrua", montajeConGrua);
        tag.putBoolean("gruaInversa", gruaInversa);
        tag.putLong("pausaDesde", pausaDesde);
        if (entregarA != null) tag.putUUID("entregarA", entregarA);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        /* Las mejoras van antes que la energía: la capacidad depende de ellas. */
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        aplicarCapacidad();
        if (tag.contains("energia")) {
            energia.deserializeNBT(registros, tag.get("energia"));
        }
        if (tag.contains("inventario")) {
            inventario.deserializeNBT(registros, tag.getCompound("inventario"));
            /* Inventario guardado más pequeño: se amplía conservando lo guardado. */
            if (inventario.getSlots() < 1 + 16) {
                List<ItemStack> antes = new ArrayList<>();
                for (int s = 0; s < inventario.getSlots(); s++) antes.add(inventario.getStackInSlot(s));
                inventario.setSize(1 + 16);
                for (int s = 0; s < antes.size(); s++) inventario.setStackInSlot(s, antes.get(s));
            }
        }
        hidrogeno.readFromNBT(registros, tag.getCompound("hidrogeno"));
        oxigeno.readFromNBT(registros, tag.getCompound("oxigeno"));
        try {
            // An unknown or empty name falls back to REPOSO instead of failing the load.
            estado = Estado.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException ignorado) {
            estado = Estado.REPOSO;
        }
        inicioVuelo = tag.getLong("inicioVuelo");
        inicioCuenta = tag.getLong("inicioCuenta");
        duracionVuelo = tag.getInt("duracionVuelo");
        if (tag.contains("descarga")) {
            descarga.deserializeNBT(registros, tag.getCompound("descarga"));
            // Only grows. A hold saved larger than 108 slots keeps its size.
            ensancharDescarga(DESCARGA);   // bodegas guardadas más pequeñas
        }
        retirada = tag.contains("retirada") ? tag.getInt("retirada") : -1;
        objetivoProspeccion = tag.contains("objetivoProspeccion") ? tag.getInt("objetivoProspeccion") : -1;
        mision = null;
        if (tag.contains("mision")) {
            CompoundTag m = tag.getCompound("mision");
            com.velnevex.celestech.espacio.TipoCuerpo[] tipos = com.velnevex.celestech.espacio.TipoCuerpo.values();
            mision = new Mineria.Parametros(m.getLong("semilla"),
                    tipos[Math.floorMod(m.getInt("tipo"), tipos.length)],
                    m.getDouble("tamano"), m.getInt("tier"),
                    m.getInt("ida"), m.getInt("regreso"), m.getInt("total"),
                    m.getInt("extra"), m.contains("bodega") ? m.getDouble("bodega") : 1.0,
                    m.contains("objetivo") ? m.getInt("objetivo") : -1);
        }
        cuerpoVuelo = tag.getString("cuerpoVuelo");
        misiones = tag.getInt("misiones");
        sinFrio = tag.getBoolean("sinFrio");
        /* Sin módulos guardados, el cohete se carga completo. */
        modulos = tag.contains("modulos") ? tag.getInt("modulos")
                & 0b1111 : 0b1111;
        montando = tag.contains("montando") ? tag.getInt("montando") : -1;
        inicioMontaje = tag.getLong("inicioMontaje");
        desmontando = tag.getBoolean("desmontando");
        ultimoMontado = tag.contains("ultimoMontado") ? tag.getInt("ultimoMontado") : -1;
        gruaModulo = tag.contains("gruaModulo") ? tag.getInt("gruaModulo") : -1;
        gruaInicio = tag.getLong("gruaInicio");
        montajeConGrua = tag.getBoolean("montajeConGrua");
        gruaInversa = tag.getBoolean("gruaInversa");
        // -1 means not paused, and is also the value when the key is missing.
        pausaDesde = tag.contains("pausaDesde") ? tag.getLong("pausaDesde") : -1;
        entregarA = tag.hasUUID("entregarA") ? tag.getUUID("entregarA") : null;
    }
}

package com.velnevex.celestech.termoelectrico;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.TierMaquina;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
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
 * Generador termoeléctrico: multibloque de 2 capas (controlador + corona).
 *
 * <p>Convierte combustible en energía tick a tick: mientras tenga carga y hueco
 * en el buffer, entrega FE a su ritmo. Dos fuentes:
 * <ul>
 *   <li>el <b>combustible sólido del hueco</b>: cualquier item que arda en el
 *       horno; la carga dura según su tiempo de quemado, y su RESTO (p. ej. el
 *       recipiente vacío) se acumula en su slot;</li>
 *   <li>el <b>hidrógeno y el oxígeno en tanque</b>: combustible más eficiente.</li>
 * </ul>
 * Prioridad: gas si hay lo suficiente; si no, combustible sólido.
 *
 * <p>Su máquina de estados dirige la ANIMACIÓN: Reposo → Arranque →
 * Funcionando → Apagado → Reposo, con sonidos de arranque (distinto con gas)
 * y de apagado.
 */
public class GeneradorTermoBE extends ControladorBE
        implements GeoBlockEntity, MenuProvider, ConAcciones, Mejorable, TierMaquina.ConTier {

    // ── ajustes afinables ─────────────────────────────────────────────────
    public static final int CAPACIDAD = 100_000;     // buffer interno (FE)
    public static final int SALIDA_MAX = 2_000;      // FE/tick de salida
    public static final int FE_CARBON = 160;         // FE/tick quemando combustible sólido
    public static final int FE_GAS = 240;            // FE/tick con H₂+O₂ (más eficiente)
    public static final int CARGA_H2 = 100;          // mB de H₂ por carga
    public static final int CARGA_O2 = 50;           // mB de O₂ por carga
    public static final int TICKS_CARGA_GAS = 160;   // 8 s de combustión con una carga
    public static final int CAPACIDAD_TANQUE = 4_000;// mB por gas

    public static final int SLOT_COMBUSTIBLE = 0;
    public static final int SLOT_RESTO = 1;          // recipiente vacío, etc.

    /** Duración de las transiciones (= clips de la animación). */
    public static final int TICKS_ARRANQUE = 50;
    public static final int TICKS_APAGADO = 60;

    /** Fuente de la carga en quemado (sonido + FE). */
    public static final int NADA = 0;
    public static final int CARBON = 1;
    public static final int GAS = 2;

    private static final Multibloque DE_PIE = Multibloque.porCapas(
            new String[] { "M" }, new String[] { "C" });

    /** Monitor inclinado del generador (medidas del modelo). */
    private static final Monitor MONITOR = Monitor.inclinado(
            -6.0f, 6.0f,
            20.4f, 26.8f,
            -9.8f, 4.0f,
            23.6f, -8.2f);

    // ── buffer de energía ─────────────────────────────────────────────────
    /**
     * Buffer interno: no admite entrada y entrega hasta {@link #SALIDA_MAX}
     * FE/tick. El tick de quemado lo rellena vía {@link AlmacenEnergia#producir}.
     */
    private final AlmacenEnergia energia = new AlmacenEnergia(CAPACIDAD, 0, SALIDA_MAX, this::marcarSucio);

    // ── mejoras ───────────────────────────────────────────────────────────
    public static final int ZOCALOS = 3; // este bloque tiene 3 zócalos

    /** Acepta sólo mejoras de las que SÍ afectan al generador. */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS,
            t -> switch (t) {
                case RENDIMIENTO, CAPACIDAD, COMBUSTION -> true;
                default -> false;
            },
            () -> {
                setChanged();
                aplicarCapacidad();
                sincronizar();
            });

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    // ── armazón modular ───────────────────────────────────────────────────
    /** Kits de mejora: escalan ritmo y buffer. */
    private final TierMaquina kits = new TierMaquina(() -> {
        aplicarCapacidad();
        sonar(ModSonidos.COHETE_MONTAJE_TRAMO.get(), 0.9f);
        setChanged();
        sincronizar();
    });

    @Override
    public TierMaquina tierMaquina() {
        return kits;
    }

    @Override
    public int nivelMejora() {
        return kits.nivel();
    }

    @Override
    public int getTier() {
        return kits.nivel();
    }

    /** Aplica la capacidad del buffer = buffer base × kits × tesis. */
    private void aplicarCapacidad() {
        // The kit buffer multiplier is applied first and upgrades are applied on top; e.g. with a
        // kit buffer of 2 the base is 200000 FE.
        energia.fijarCapacidad(mejoras.capacidad(CAPACIDAD * kits.bufer()), 0);
    }

    // ── inventario ────────────────────────────────────────────────────────
    /** Slot 0: sólo combustible; slot 1: cualquier item (el resto). */
    private final ItemStackHandler inventario = new ItemStackHandler(2) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            cambioVisible = true;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only the fuel slot filters; the leftover slot accepts any item.
            return slot != SLOT_COMBUSTIBLE || esCombustible(stack);
        }
    };

    /** Acceso externo: entra combustible al slot 0; sólo sale del slot de resto. */
    private final AccesoItems accesoItems = new AccesoItems(inventario,
            (slot, stack) -> slot == SLOT_COMBUSTIBLE && esCombustible(stack),
            slot -> slot == SLOT_RESTO);

    private final FluidTank hidrogeno = tanque(ModFluidos.HIDROGENO.fuente()::get);
    private final FluidTank oxigeno = tanque(ModFluidos.OXIGENO.fuente()::get);

    private FluidTank tanque(Supplier<Fluid> fluido) {
        return new FluidTank(CAPACIDAD_TANQUE, f -> f.is(fluido.get())) {
            @Override
            protected void onContentsChanged() {
                marcarSucio();
                cambioVisible = true;
            }
        };
    }

    /** ¿Es combustible sólido? Saca las duraciones del horno vanilla. */
    public static boolean esCombustible(ItemStack stack) {
        return stack.getBurnTime(RecipeType.SMELTING) > 0;
    }

    private final IFluidHandler accesoFluidos = new Tanques();

    // ── estado y quemado ──────────────────────────────────────────────────
    private EstadoProcesado estado = EstadoProcesado.REPOSO;
    /** Ticks en el estado actual. */
    private int ticksEstado;

    private int quema;        // ticks de FE restantes en la carga actual
    private int quemaTotal;   // ticks de la carga actual (para la barra del GUI)
    private int fuente = NADA;
    private int produccion;   // FE/tick entregados
    private long generado;
    private boolean cambioVisible;

    /** Gametime del cliente en que empezó el estado actual (−∞ = aún no sincronizado). */
    public long desdeEstadoCliente = Long.MIN_VALUE;

    /** Hook de efectos de CLIENTE, llamado en cada tick de cliente. */
    public static Consumer<GeneradorTermoBE> alTickEnCliente = g -> {};

    // ── animación ─────────────────────────────────────────────────────────
    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);
    /** Prefijo de los nombres de animación. */
    private static final String A = "animation.generador_termoelectrico.";

    private static final RawAnimation REPOSO = RawAnimation.begin().thenLoop(A + "reposo");
    private static final RawAnimation ARRANQUE = RawAnimation.begin()
            .then(A + "arranque", Animation.LoopType.PLAY_ONCE)
            .thenLoop(A + "funcionando");
    private static final RawAnimation FUNCIONANDO = RawAnimation.begin().thenLoop(A + "funcionando");
    private static final RawAnimation APAGADO = RawAnimation.begin()
            .then(A + "apagado", Animation.LoopType.PLAY_ONCE)
            .thenLoop(A + "reposo");

    // ── vida del bloque ───────────────────────────────────────────────────
    public GeneradorTermoBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GENERADOR_TERMO.get(), pos, state);
    }

    @Override
    protected Multibloque estructura() {
        return DE_PIE;
    }

    /** Oculta las piezas de la estructura en el modelo de bloque. */
    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    @Override
    public Monitor monitor() {
        return MONITOR;
    }

    @Override
    public IEnergyStorage energia() {
        return energia;
    }

    @Override
    public boolean energiaSaleDeLasParedes() {
        return true;
    }

    @Override
    public IItemHandler items() {
        return accesoItems;
    }

    @Override
    public IFluidHandler fluidos() {
        return accesoFluidos;
    }

    /** Al soltar: el inventario + las mejoras. */
    @Override
    public IItemHandler inventarioParaSoltar() {
        return new ItemsUnidos(inventario, mejoras);
    }

    @Override
    public boolean mejoraPorEstructura() {
        return false; // sólo por kits
    }

    @Override
    @Nullable
    public String subirNivelPropio(int nuevo) {
        return kits.mejorarCon(nuevo);
    }

    public ItemStackHandler inventario() {
        return inventario;
    }

    public AlmacenEnergia almacen() {
        return energia;
    }

    public FluidTank hidrogeno() {
        return hidrogeno;
    }

    public FluidTank oxigeno() {
        return oxigeno;
    }

    @Override
    protected void alDeshacer() {
        // Leaving the structure from an active state always returns to idle, playing the shutdown
        // sound if it was running.
        if (estado == EstadoProcesado.REPOSO) return;
        // estructura deshecha: vuelve a reposo
        cambiarEstado(EstadoProcesado.REPOSO);
    }

    // ── OS de la máquina ──────────────────────────────────────────────────
    private final EstadoOs estadoOs = new EstadoOs();

    public EstadoOs estadoOs() { return estadoOs; }

    @Override
    protected void usarSinItem(Player jugador) {
        if (!(jugador instanceof ServerPlayer sp)) return;
        if (estadoOs.osIniciado) {
            // Inventory coordinates for the upgrade and tier menus; the same values go both to the
            // server menu and to the buffer the client reads.
            final int ix = 69, iy = 176;
            if (estadoOs.appActivaId == 3) { // app 3 → mejoras del bloque
                sp.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, j) -> new MejorasMenu(id, inv, this, ix, iy),
                                Component.translatable("gui.celestech.mejoras.titulo", getDisplayName())),
                        buf -> {
                            buf.writeBlockPos(worldPosition);
                            buf.writeInt(ix);
                            buf.writeInt(iy);
                        });
                return;
            }
            if (estadoOs.appActivaId == 4) { // app 4 → el TIER de la máquina
                sp.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, j) -> new TierMenu(id, inv, this, ix, iy),
                                Component.translatable("gui.celestech.tier.titulo", getDisplayName())),
                        buf -> {
                            buf.writeBlockPos(worldPosition);
                            buf.writeInt(ix);
                            buf.writeInt(iy);
                        });
                return;
            }
        }
        // With the OS off, or any other app open, the generator's own menu opens.
        sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }
    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int v) {
        // Only player actions the OS handles mark the block changed.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, v)) { setChanged(); sincronizar(); }
    }

    // ── tick de servidor: la máquina de estados + el quemado ──────────────

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null || !formado) return;
        ticksEstado++;

        int antes = produccion;
        // OS: vigilancia del pulso + parada elegida
        if (estadoOs.vigilarPulso(level, worldPosition)) { setChanged(); sincronizar(); }
        if (estadoOs.parada(level, worldPosition)) {
            // While the OS stop is active the load is not consumed and production drops to 0,
            // which walks the state machine toward shutdown.
            produccion = 0; // OS elige parar: no quema NI mete energía
        } else {
            quemar();
        }
        // Active means fuel is actually burning this tick; it drives every transition below.
        boolean activo = produccion > 0; // combustible + hueco donde meterla

        // transiciones: mientras dure un estado, la animación corre sola
        switch (estado) {
            case REPOSO -> {
                if (activo) cambiarEstado(EstadoProcesado.ARRANQUE);
            }
            case ARRANQUE -> {
                // Startup always runs its full clip length before deciding, so the animation
                // finishes even if fuel ran out meanwhile.
                if (ticksEstado >= TICKS_ARRANQUE) {
                    cambiarEstado(activo ? EstadoProcesado.FUNCIONANDO : EstadoProcesado.APAGADO);
                }
            }
            case FUNCIONANDO -> {
                if (!activo) cambiarEstado(EstadoProcesado.APAGADO);
            }
            case APAGADO -> {
                if (ticksEstado >= TICKS_APAGADO) cambiarEstado(EstadoProcesado.REPOSO);
            }
            default -> {
            }
        }

        // Syncs immediately when production changes, otherwise throttles: pending visible changes
        // every 10 ticks, and every 20 ticks while producing.
        if (produccion != antes
                || (cambioVisible && level.getGameTime() % 10 == 0)
                || (produccion > 0 && level.getGameTime() % 20 == 0)) {
            sincronizar();
        }
    }

    /**
     * Consume la carga actual; cuando se acaba, escoge la siguiente fuente.
     * No empieza una carga nueva si el buffer propio ya está lleno.
     */
    private void quemar() {
        int hueco = energia.getMaxEnergyStored() - energia.getEnergyStored();
        if (quema <= 0) {
            fuente = NADA;
            // A new load is only started when the buffer has room, so a full buffer never consumes
            // fuel; a load already burning keeps counting down even when full.
            if (hueco <= 0) {
                produccion = 0;
                return;  // buffer lleno: no se inventa una carga que no metería
            }
            // prioridad 1: H₂ + O₂ (más eficiente)
            if (hidrogeno.getFluidAmount() >= CARGA_H2 && oxigeno.getFluidAmount() >= CARGA_O2) {
                hidrogeno.drain(CARGA_H2, IFluidHandler.FluidAction.EXECUTE);
                oxigeno.drain(CARGA_O2, IFluidHandler.FluidAction.EXECUTE);
                // The duration shrinks as the kit pace grows, and it is clamped to at least 1
                // tick; e.g. with pace 2 a gas load lasts 160 / 2 = 80 ticks instead of 160.
                quema = quemaTotal = Math.max(1, Math.round((float) TICKS_CARGA_GAS / kits.ritmo()));
                fuente = GAS;
            }
            // prioridad 2: combustible sólido del hueco
            if (fuente == NADA) {
                ItemStack c = inventario.getStackInSlot(SLOT_COMBUSTIBLE);
                int t = c.getBurnTime(RecipeType.SMELTING);
                if (t <= 0) {
                    produccion = 0;
                    return;
                }
                // el resto (recipiente vacío, etc.) debe caber antes de consumir
                ItemStack resto = c.getCraftingRemainingItem();
                // The leftover is simulated into its slot before anything is consumed; if it would
                // not fit, the load is refused, so a fuel item is never eaten with its container
                // lost.
                if (!resto.isEmpty() && !inventario.insertItem(SLOT_RESTO, resto.copy(), true).isEmpty()) {
                    produccion = 0;
                    return;
                }
                // Order matters: one item is taken, then the leftover is inserted for real,
                // relying on the simulation above having proved it fits.
                inventario.extractItem(SLOT_COMBUSTIBLE, 1, false);
                if (!resto.isEmpty()) inventario.insertItem(SLOT_RESTO, resto.copy(), false);
                // la tesis de combustión escala la duración de la carga
                quema = quemaTotal = Math.max(1, (int) Math.round(
                        t * mejoras.efectos().combustion() / kits.ritmo()));
                fuente = CARBON;
            }
            // sonido de carga, sólo con la máquina ya en marcha
            if (estado != EstadoProcesado.REPOSO && estado != EstadoProcesado.ARRANQUE) {
                sonar(fuente == GAS ? ModSonidos.TERMO_CARGA_GAS.get() : ModSonidos.TERMO_CARGA_CARBON.get(),
                        fuente == GAS ? 1f : 0.8f);
            }
            cambioVisible = true;
        }

        // The counter is decremented every burning tick, and a load that reaches zero forces the
        // next visible sync.
        quema--;
        // la tesis de rendimiento suma hasta un 30 % de FE; los kits escalan el ritmo
        int fe = Math.round((float) ((fuente == GAS ? FE_GAS : FE_CARBON)
                * (1.0 + Math.min(0.30, mejoras.efectos().extra()))
                * kits.ritmo()));
        int metido = energia.producir(fe);
        // Production records the FE offered, not what fit, so the state machine keeps running
        // while a load burns even if the buffer is full; only the amount accepted is added to the
        // total generated.
        produccion = fe;
        generado += metido;
        if (quema <= 0) cambioVisible = true;
    }

    private void cambiarEstado(EstadoProcesado nuevo) {
        EstadoProcesado antes = estado;
        estado = nuevo;
        ticksEstado = 0;
        // The startup sound depends on the source already picked, because the burn step runs
        // before the transition in the same tick.
        if (nuevo == EstadoProcesado.ARRANQUE) {
            if (fuente == GAS) {
                sonar(ModSonidos.TERMO_ARRANQUE_GAS.get(), 1f);
            } else {
                sonar(ModSonidos.TERMO_ARRANQUE.get(), 0.8f);
            }
        } else if (nuevo == EstadoProcesado.APAGADO && antes.activa()) {
            sonar(ModSonidos.TERMO_APAGADO.get(), 0.75f);
        }
        sincronizar();
    }

    /** Reproduce un sonido desde el centro de la máquina. */
    private void sonar(SoundEvent s, float volumen) {
        if (level == null) return;
        // el volumen maestro del OS escala todos los sonidos del generador
        volumen *= estadoOs.escalaVolumen();
        // An OS volume of 0 or less mutes the generator entirely.
        if (volumen <= 0) return;
        Vec3 c = centro();
        level.playSound(null, c.x, c.y, c.z, s,
                SoundSource.BLOCKS, volumen, 1f);
    }

    @Override
    protected void sincronizar() {
        // Clearing the flag here lets every sync path, including state changes, settle pending
        // visible changes.
        cambioVisible = false;
        super.sincronizar();
    }

    // ── tick de cliente: tiempo local y efectos visuales ──────────────────
    @Override
    public void tickCliente() {
        if (level == null || !formado) return;
        // The client clock starts at the first formed tick; until then animation time reads 0.
        if (desdeEstadoCliente == Long.MIN_VALUE) desdeEstadoCliente = level.getGameTime();
        // The client counts the load down itself between syncs so the bar moves smoothly; the
        // server value overwrites it on each sync.
        if (quema > 0 && produccion > 0) quema--; // decidido local para fluidez
        alTickEnCliente.accept(this);
    }

    /**
     * Segundos en el estado actual (con parte fraccional) para muestrear la
     * animación en el cliente, sin esperar sincronizaciones.
     */
    public float segundosEnEstado(float partialTick) {
        if (level == null || desdeEstadoCliente == Long.MIN_VALUE) return 0f;
        return ((level.getGameTime() - desdeEstadoCliente) + partialTick) / 20f;
    }

    public EstadoProcesado estado() {
        return estado;
    }

    /** ¿Ahora mismo hay llama viva en el hueco? */
    public boolean ardiendo() {
        return quema > 0 && produccion > 0;
    }

    /** La fuente de la carga (NADA/CARBON/GAS). */
    public int fuente() {
        return fuente;
    }

    /** FE/tick entregados. */
    public int produccion() {
        return produccion;
    }

    /** 0..1: fracción de la carga por quemar (barra del GUI). */
    public float carga() {
        // Returns 0 without a load so it never divides by zero, and a negative counter counts as
        // empty.
        return quemaTotal <= 0 ? 0f : Math.max(0, quema) / (float) quemaTotal;
    }

    /**
     * Punto del MUNDO para un píxel del modelo (X y Z relativos al centro del
     * bloque, Y = altura): aplica el giro del multibloque.
     */
    public Vec3 enMundo(float x, float y, float z) {
        double r = Math.toRadians(giroFrente());
        double c = Math.cos(r);
        double s = Math.sin(r);
        // Rotates the model pixel by the front angle about the block centre and converts pixels to
        // blocks at 16 per block; Y is not rotated.
        return new Vec3(
                worldPosition.getX() + 0.5 + (x * c + z * s) / 16.0,
                worldPosition.getY() + y / 16.0f,
                worldPosition.getZ() + 0.5 + (-x * s + z * c) / 16.0);
    }

    /** El centro de la máquina (píxel X0, Y16, Z0 del modelo) ya en coordenadas de mundo. */
    public Vec3 centro() {
        return enMundo(0f, 16f, 0f);
    }

    // ── GUI ───────────────────────────────────────────────────────────────
    /**
     * Datos del menú. Los valores grandes (energía, generado) salen PARTIDOS
     * en dos enteros bajo/alto y se reúnen en el cliente (DatosMenu).
     */
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> DatosMenu.bajo(energia.getEnergyStored()),
            () -> DatosMenu.alto(energia.getEnergyStored()),
            () -> estado.ordinal(),
            () -> ardiendo() ? produccion : 0,
            () -> Math.round(carga() * 1000),
            () -> fuente,
            () -> hidrogeno.getFluidAmount(),
            () -> oxigeno.getFluidAmount(),
            () -> DatosMenu.bajo((int) Math.min(Integer.MAX_VALUE, generado / 1000)),
            () -> DatosMenu.alto((int) Math.min(Integer.MAX_VALUE, generado / 1000)),
            () -> estadoOs.packEstado(),
            () -> DatosMenu.bajo(energia.getMaxEnergyStored()),
            () -> DatosMenu.alto(energia.getMaxEnergyStored()));
    /** Número de entradas de {@link #datos}. */
    public static final int DATOS = 14;

    public ContainerData datos() {
        return datos;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.celestech.thermoelectric_generator");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
        return new GeneradorTermoMenu(id, inv, this, datos);
    }

    // ── animación ─────────────────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // The controller uses no transition time; each machine state maps straight to its clip,
        // and the startup and shutdown clips chain into their loops.
        controladores.add(new AnimationController<>(this, "generador", 0, e -> e.setAndContinue(switch (estado) {
            case REPOSO -> REPOSO;
            case ARRANQUE -> ARRANQUE;
            case FUNCIONANDO -> FUNCIONANDO;
            case APAGADO -> APAGADO;
        })));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // ── persistencia e intercambio de datos ───────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("hidrogeno", hidrogeno.writeToNBT(registros, new CompoundTag()));
        tag.put("oxigeno", oxigeno.writeToNBT(registros, new CompoundTag()));
        tag.putString("estado", estado.name());
        tag.putInt("ticksEstado", ticksEstado);
        tag.putInt("quema", quema);
        tag.putInt("quemaTotal", quemaTotal);
        tag.putInt("fuente", fuente);
        tag.putInt("produccion", produccion);
        tag.putLong("generado", generado);
        kits.guardar(tag);
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        kits.cargar(tag, level);
        estadoOs.cargar(tag);
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        // Capacity is applied after upgrades and kits are loaded but before the energy, so the
        // stored amount is read against the right maximum.
        aplicarCapacidad();
        if (tag.contains("energia"))
            energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        hidrogeno.readFromNBT(registros, tag.getCompound("hidrogeno"));
        oxigeno.readFromNBT(registros, tag.getCompound("oxigeno"));

        EstadoProcesado antes = estado;
        try {
            estado = EstadoProcesado.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            // An unknown or missing state name falls back to idle instead of failing the load.
            estado = EstadoProcesado.REPOSO;
        }
        ticksEstado = tag.getInt("ticksEstado");
        quema = tag.getInt("quema");
        quemaTotal = tag.getInt("quemaTotal");
        fuente = tag.getInt("fuente");
        produccion = tag.getInt("produccion");
        generado = tag.getLong("generado");
        // cambio de estado visto EN el cliente: reajusta el reloj local
        if (level != null && level.isClientSide() && estado != antes
                && desdeEstadoCliente != Long.MIN_VALUE) {
            // Moves the local clock back by the ticks the server already spent in the new state,
            // so the animation does not restart from zero; only once the clock has been started.
            desdeEstadoCliente = level.getGameTime() - ticksEstado;
        }
    }

    /**
     * Acceso externo a los tanques: sólo llenan, cada uno con su gas; desde
     * fuera no se vacían.
     */
    private final class Tanques implements IFluidHandler {
        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        public FluidStack getFluidInTank(int i) {
            return (i == 0 ? hidrogeno : oxigeno).getFluid();
        }

        @Override
        public int getTankCapacity(int i) {
            return CAPACIDAD_TANQUE;
        }

        @Override
        public boolean isFluidValid(int i, FluidStack f) {
            return (i == 0 ? hidrogeno : oxigeno).isFluidValid(f);
        }

        @Override
        public int fill(FluidStack f, FluidAction accion) {
            // Each gas goes into its own tank, and fluids valid for neither are rejected with 0.
            if (hidrogeno.isFluidValid(f)) return hidrogeno.fill(f, accion);
            if (oxigeno.isFluidValid(f)) return oxigeno.fill(f, accion);
            return 0;
        }

        /**
         * Tanks can never be drained from outside; only burning empties them.
         */
        @Override
        public FluidStack drain(FluidStack f, FluidAction accion) { return FluidStack.EMPTY; }
        @Override
        public FluidStack drain(int cantidad, FluidAction accion) { return FluidStack.EMPTY; }
    }

    @Override
    protected String tablaHitbox() {
        return "generador_termoelectrico";
    }
}

package com.velnevex.celestech.criogenia;

import com.velnevex.celestech.automatizacion.Automatizable;
import com.velnevex.celestech.automatizacion.Automatizacion;
import com.velnevex.celestech.automatizacion.FluidoDePuerto;
import com.velnevex.celestech.automatizacion.Puerto;
import com.velnevex.celestech.automatizacion.TipoPuerto;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.energia.EnergiaEnUnSentido;
import com.velnevex.celestech.fluidos.FluidosPosibles;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.TierMaquina;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Base de las máquinas de fluidos: depósitos, energía, mejoras, kits de tier,
 * sistema operativo, animación y puertos de automatización.
 */
public abstract class MaquinaFluidosBE extends ControladorBE
        implements MenuProvider, FluidosPosibles.Declara, Mejorable, TierMaquina.ConTier, ConAcciones, GeoBlockEntity, Automatizable {

    // ---------------------------------------------------------------------
    // datos compartidos con la pantalla
    // ---------------------------------------------------------------------

    public static final int DATOS = 23;

    public static final int MAX_DEPOSITOS = 6;

    /** Estado del sistema operativo de la máquina. */
    protected final EstadoOs estadoOs = new EstadoOs();

    /** Parada pedida por el sistema operativo. Se actualiza en el servidor a cada tic. */
    protected boolean apagado;

    public static final int INACTIVA = 0;

    public static final int TRABAJANDO = 1;

    public static final int SIN_ENERGIA = 2;

    public static final int SALIDA_LLENA = 3;

    public static final int SIN_REFRIGERANTE = 4;

    public static final int ACELERANDO = 5;

    public static final int EVAPORANDO = 6;

    public static final int SIN_AGUA = 7;

    public static final int SOBRECARGA = 8;

    public static final int APAGADA = 9;

    /** Zócalos de mejora de la máquina. */
    public static final int ZOCALOS = 2;

    /** Batería de la máquina. */
    protected final AlmacenEnergia energia;

    /** Un depósito: su fluido, su color y si es de salida. */
    public record DepositoInfo(String fluido, int color, boolean salida) {}

    // ---------------------------------------------------------------------
    // estado
    // ---------------------------------------------------------------------

    /** Uno de los estados de arriba. */
    protected int estado = INACTIVA;

    /** Tics del paso en marcha. */
    protected int progreso;

    /** Batería y paso por defecto de la máquina, antes de aplicar mejoras y kits. */
    private final int capacidadBase;
    private final int entradaBase;

    /** Capacidades por defecto de cada depósito, para poder reescalarlas sin acumular. */
    private int[] capacidadesTanques;

    /** Las mejoras instaladas; al cambiar se recalculan las capacidades. */
    protected final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS, this::aceptaChip, () -> {
        setChanged();
        aplicarCapacidad();
        sincronizar();
    });

    /** El kit de tier instalado; al cambiar se recalculan las capacidades y suena. */
    protected final TierMaquina kits = new TierMaquina(() -> {
        aplicarCapacidad();
        // Pitch rises with kit level by 0.1 per level, from 0.8 at level 0.
        sonarOs(ModSonidos.COHETE_MONTAJE_TRAMO.get(), 0.9f, 0.8f + 0.1f * kitsNivel());
        setChanged();
        sincronizar();
    });

    /**
     * Fractional step carry for pasosConTier; not saved, so it starts again at 0 after loading.
     */
    private float restoPasos;

    // ---------------------------------------------------------------------
    // cacharro
    // ---------------------------------------------------------------------

    /** Estructura de la máquina: dos capas de un bloque. */
    private static final Multibloque DE_PIE = Multibloque.porCapas(
            new String[] {"M"},
            new String[] {"C"}
    );

    /** La pantalla inclinada de la máquina. */
    public static final Monitor MONITOR = Monitor.inclinado(
            -6.0f, 6f,
            7.4f, 13.8f,
            -10, 30,
            10.6f, -8.4f
    );

    // ---------------------------------------------------------------------
    // animación
    // ---------------------------------------------------------------------

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    public EstadoProcesado visual = EstadoProcesado.REPOSO;
    /**
     * Long.MIN_VALUE marks that the client has not ticked yet.
     */
    public long desdeVisualCliente = Long.MIN_VALUE;

    /**
     * Last tank fingerprint sent; starts at 0, so the first check syncs unless every tank is under
     * 250 mB.
     */
    private int huellaEnviada;

    // ---------------------------------------------------------------------

    /** Datos que mandamos a la pantalla. */
    private final ContainerData datos;

    /** Los tanques vistos como un almacén de fluido al uso. */
    private final IFluidHandler acceso = new Acceso();

    /** Puertos de automatización: se calculan una vez y se reutilizan. */
    private List<Puerto> puertos;

    protected MaquinaFluidosBE(
            BlockEntityType<?> tipo,
            BlockPos pos,
            BlockState estadoBloque,
            int capacidadEnergia,
            int entradaMax
    ) {
        super(tipo, pos, estadoBloque);

        this.energia = new AlmacenEnergia(capacidadEnergia, entradaMax, 0, this::setChanged);
        this.capacidadBase = capacidadEnergia;
        this.entradaBase = entradaMax;

        this.datos = new ContainerData() {
            @Override
            public int get(int i) {
                return dato(i);
            }

            @Override
            public void set(int i, int valor) {
                // no se escribe desde el servidor
            }

            @Override
            public int getCount() {
                return DATOS;
            }
        };
    }

    // ---------------------------------------------------------------------
    // mejoras
    // ---------------------------------------------------------------------

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    /** Qué chips de mejora aceptan estas máquinas. */
    protected boolean aceptaChip(TipoMejora tipo) {
        return switch (tipo) {
            case VELOCIDAD, EFICIENCIA, CAPACIDAD, REFRIGERACION -> true;
            default -> false;
        };
    }

    /** Recalcula la batería, su entrada y las capacidades de los tanques con chips y kits. */
    private void aplicarCapacidad() {
        // Both capacity and input rate scale by the kit's buffer factor and then by the capacity
        // chips; the output rate stays 0 as set in the constructor.
        this.energia.fijarCapacidad(
                this.mejoras.capacidad(this.capacidadBase * this.kits.bufer()),
                this.mejoras.capacidad(this.entradaBase * this.kits.bufer())
        );

        FluidTank[] t = tanques();
        // Base tank capacities are captured only on the first call, before any rescaling, so later
        // upgrade changes always scale from the base and never compound. Subclasses must create
        // tanks at their base size before this first runs.
        if (this.capacidadesTanques == null) {
            this.capacidadesTanques = new int[t.length];
            for (int i = 0; i < t.length; i++) {
                this.capacidadesTanques[i] = t[i].getCapacity();
            }
        }
        for (int i = 0; i < t.length; i++) {
            t[i].setCapacity(this.mejoras.capacidad(this.capacidadesTanques[i]));
        }
    }

    @Override
    public TierMaquina tierMaquina() {
        return this.kits;
    }

    private int kitsNivel() {
        return this.kits.nivel();
    }

    @Override
    public int getTier() {
        return this.kits.nivel();
    }

    /**
     * Pasos de este tic según las mejoras de velocidad y el ritmo del kit. El
     * resto fraccionario se acumula para no perderse.
     */
    protected int pasosConTier() {
        // Example: speed 1 and a 1.5 rate give 1, then 2, 1, 2 steps on successive ticks; the
        // remainder stays between 0 and 1.
        this.restoPasos += this.mejoras.pasos() * this.kits.ritmo();
        int n = (int) this.restoPasos;
        this.restoPasos -= n;
        return n;
    }

    /** Consumo por tic con las mejoras de eficiencia y el ritmo del kit; al menos 1. */
    protected int consumoConTier(int base) {
        // The consumption floor is 1 FE per tick, so efficiency upgrades never make work free.
        return Math.max(1, Math.round(this.mejoras.consumo(base) * this.kits.ritmo()));
    }

    @Override
    protected Multibloque estructura() {
        return DE_PIE;
    }

    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    @Override
    public Monitor monitor() {
        return MONITOR;
    }

    @Override
    protected String tablaHitbox() {
        return idMaquina();
    }

    @Override
    public IItemHandler inventarioParaSoltar() {
        return this.mejoras;
    }

    // --- kit de tier ---

    @Override
    public int nivelMejora() {
        return this.kits.nivel();
    }

    @Override
    public boolean mejoraPorEstructura() {
        return false;
    }

    @Override
    @Nullable
    public String subirNivelPropio(int nuevo) {
        return this.kits.mejorarCon(nuevo);
    }

    @Override
    protected void usarSinItem(Player jugador) {
        if (!(jugador instanceof ServerPlayer sp)) {
            return;
        }
        // Con el sistema operativo iniciado, las apps de mejoras y de tier abren su propio menú.
        if (this.estadoOs.osIniciado) {
            int ix = xInventario();
            int iy = yInventario();
            if (this.estadoOs.appActivaId == 3) {
                sp.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, p) -> new MejorasMenu(id, inv, this, ix, iy),
                                Component.translatable("gui.celestech.mejoras.titulo", getDisplayName())
                        ),
                        buf -> {
                            buf.writeBlockPos(this.worldPosition);
                            buf.writeInt(ix);
                            buf.writeInt(iy);
                        }
                );
                return;
            }
            if (this.estadoOs.appActivaId == 4) {
                sp.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, p) -> new TierMenu(id, inv, this, ix, iy),
                                Component.translatable("gui.celestech.tier.titulo", getDisplayName())
                        ),
                        buf -> {
                            buf.writeBlockPos(this.worldPosition);
                            buf.writeInt(ix);
                            buf.writeInt(iy);
                        }
                );
                return;
            }
        }
        // Cause code 3 sends the liquid-pipe warning before opening the normal menu; the menu
        // still opens.
        if (DiagnosticoFluidos.causaDe(diagnostico()) == 3) {
            AvisoError.enviar(sp, Component.translatable("aviso.celestech.fluidos.tuberia_liquidos"));
        }
        sp.openMenu(this, buf -> buf.writeBlockPos(this.worldPosition));
    }

    /** Toca el sonido del sistema operativo escalado por su volumen. */
    protected void sonarOs(SoundEvent sonido, float volumen, float tono) {
        if (this.level == null) {
            return;
        }
        float vol = volumen * estadoOs().escalaVolumen();
        if (vol <= 0.0f) {
            return;
        }
        this.level.playSound(null, this.worldPosition.above(), sonido, SoundSource.BLOCKS, vol, tono);
    }

    public EstadoOs estadoOs() {
        return this.estadoOs;
    }

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // Primero las acciones de automatización; el resto las maneja el sistema operativo.
        if (jugador != null && Automatizacion.accion(this, jugador, accion, valor)) {
            return;
        }
        if (jugador != null && this.estadoOs.manejarAccion(jugador, accion, valor)) {
            setChanged();
            sincronizar();
        }
    }

    /** Si está en marcha según el estado que manda el servidor. */
    public boolean activaVisual() {
        return this.estado == TRABAJANDO || this.estado == ACELERANDO;
    }

    /** Tics que tarda en arrancar del todo. */
    public int ticksArranqueVisual() {
        return 60;
    }

    /** Tics que tarda en parar del todo. */
    public int ticksApagadoVisual() {
        return 60;
    }

    /** Cuánto se ha encendido la máquina, de 0 a 1, según la fase visual y el tiempo en ella. */
    public float encendida(float tParcial) {
        // Seconds since the visual phase began, with tParcial taken as the caller's time in
        // seconds; before the first client tick it is 0. The value is clamped so it never goes
        // negative.
        float s = this.desdeVisualCliente == Long.MIN_VALUE
                ? 0.0f
                : Math.max(0.0f, tParcial - this.desdeVisualCliente / 20.0f);
        return switch (this.visual) {
            case REPOSO -> 0.0f;
            // Ramps 0 to 1 over the start-up ticks; APAGADO mirrors this, going down from 1 to 0.
            case ARRANQUE -> Math.min(1.0f, s * 20.0f / ticksArranqueVisual());
            case FUNCIONANDO -> 1.0f;
            case APAGADO -> 1.0f - Math.min(1.0f, s * 20.0f / ticksApagadoVisual());
        };
    }

    /** Enganche que se ejecuta a cada tic de cliente; por defecto no hace nada. */
    public static Consumer<MaquinaFluidosBE> alTickEnCliente = m -> {
    };

    /** Hace avanzar la animación hacia donde le pide el estado del servidor. */
    @Override
    public void tickCliente() {
        if (this.level == null) {
            return;
        }
        alTickEnCliente.accept(this);
        long t = this.level.getGameTime();
        boolean activa = activaVisual();

        // On the first client tick the machine jumps straight to its steady phase without playing
        // start-up, so machines already running on load appear running.
        if (this.desdeVisualCliente == Long.MIN_VALUE) {
            this.desdeVisualCliente = t;
            this.visual = activa ? EstadoProcesado.FUNCIONANDO : EstadoProcesado.REPOSO;
            return;
        }
        long s = t - this.desdeVisualCliente;

        EstadoProcesado nuevo = switch (this.visual) {
            case REPOSO -> activa ? EstadoProcesado.ARRANQUE : null;
            // Start-up and shutdown always play out in full before the next change; a flip during
            // them takes effect only when they end.
            case ARRANQUE -> s >= ticksArranqueVisual()
                    ? (activa ? EstadoProcesado.FUNCIONANDO : EstadoProcesado.APAGADO)
                    : null;
            case FUNCIONANDO -> activa ? null : EstadoProcesado.APAGADO;
            // At the end of shutdown, if the machine was switched on again, it goes straight back
            // into start-up.
            case APAGADO -> s >= ticksApagadoVisual()
                    ? (activa ? EstadoProcesado.ARRANQUE : EstadoProcesado.REPOSO)
                    : null;
        };

        if (nuevo != null) {
            this.visual = nuevo;
            this.desdeVisualCliente = t;
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        String a = "animation." + idMaquina() + ".";
        RawAnimation reposo = RawAnimation.begin().thenLoop(a + "reposo");
        RawAnimation arranque = RawAnimation.begin().then(a + "arranque", Animation.LoopType.PLAY_ONCE)
                .thenLoop(a + "funcionando");
        RawAnimation fnc = RawAnimation.begin().thenLoop(a + "funcionando");
        RawAnimation apagado = RawAnimation.begin().then(a + "apagado", Animation.LoopType.PLAY_ONCE)
                .thenLoop(a + "reposo");

        // Transition time 0: phase changes cut over at once; one-shot clips chain into their loop.
        controladores.add(new AnimationController<>(this, "maquina", 0, e -> e.setAndContinue(switch (this.visual) {
            case REPOSO -> reposo;
            case ARRANQUE -> arranque;
            case FUNCIONANDO -> fnc;
            case APAGADO -> apagado;
        })));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cacheAnimaciones;
    }

    /** Dónde se pinta el inventario del jugador en los menús de mejoras y de tier. */
    public int xInventario() {
        return 69;
    }

    public int yInventario() {
        return 150;
    }

    // ---------------------------------------------------------------------
    // lo que define cada máquina
    // ---------------------------------------------------------------------

    /** Los depósitos de la máquina; su orden fija el de los datos y los puertos. */
    public abstract FluidTank[] tanques();

    /** Qué es cada depósito, en el mismo orden de {@link #tanques()}. */
    public abstract DepositoInfo[] info();

    /** Si el depósito recibe fluido desde fuera. */
    protected abstract boolean entra(int deposito);

    /** Si el depósito entrega fluido hacia fuera. */
    protected abstract boolean sale(int deposito);

    /** Si en este momento deja meterle fluido. Por defecto, sí. */
    protected boolean permiteMeter(int deposito) {
        return true;
    }

    /** Si en este momento deja sacarle fluido. Por defecto, sí. */
    protected boolean permiteSacar(int deposito) {
        return true;
    }

    /** FE por tic en marcha. Es también lo que pinta la barra de "consumo". */
    public abstract int consumo();

    /** La lógica de cada máquina, una vez por tic de servidor. */
    protected abstract void tickInterno();

    public abstract String idMaquina();

    public abstract String claveBarra();

    /** Lleno del paso en marcha, de 0 a 1, para la barra. */
    public abstract float barra();

    /** Dato extra que cada máquina puede mandar a la pantalla. Cero por defecto. */
    protected int datoLibre() {
        return 0;
    }

    /**
     * Lo que le falta para trabajar, cifrado para la pantalla (véase {@link
     * DiagnosticoFluidos}). Cero por defecto.
     */
    protected int diagnostico() {
        return 0;
    }

    /** Las tuberías unidas a la máquina, en caché: se recalculan como mucho cada 10 tics. */
    private DiagnosticoFluidos.Tuberias tuberiasCache = new DiagnosticoFluidos.Tuberias(0, 0, 0);
    private long tuberiasTic = -1000;

    protected DiagnosticoFluidos.Tuberias tuberias() {
        if (this.level == null) {
            return this.tuberiasCache;
        }
        long ahora = this.level.getGameTime();
        // Refresh when 10 or more ticks have passed, or when game time went backwards (the cached
        // tick is in the future); the initial -1000 forces a query on the first call.
        if (ahora - this.tuberiasTic >= 10 || ahora < this.tuberiasTic) {
            this.tuberiasTic = ahora;
            this.tuberiasCache = DiagnosticoFluidos.tuberiasUnidas(this.level, this.worldPosition);
        }
        return this.tuberiasCache;
    }

    /** Estado común cuando falta la batería para seguir. */
    protected boolean sinEnergiaParaTrabajar() {
        // EVAPORANDO also counts as lacking energy for work, as does an empty battery regardless
        // of state.
        return this.estado == SIN_ENERGIA || this.estado == EVAPORANDO || this.energia.getEnergyStored() <= 0;
    }

    protected void guardar(CompoundTag tag, HolderLookup.Provider registros) {
    }

    protected void cargar(CompoundTag tag, HolderLookup.Provider registros) {
    }

    // ---------------------------------------------------------------------
    // tics
    // ---------------------------------------------------------------------

    @Override
    public void tickServidor() {
        super.tickServidor();

        // Pulso y parada del sistema operativo.
        if (this.level != null) {
            if (this.estadoOs.vigilarPulso(this.level, this.worldPosition)) {
                setChanged();
                sincronizar();
            }
            this.apagado = this.estadoOs.parada(this.level, this.worldPosition);
        }

        int antes = this.estado;
        tickInterno();
        // Cada 10 tics se expulsan fluidos a lo que haya conectado.
        if (this.level != null && (this.level.getGameTime() + this.worldPosition.hashCode()) % 10 == 0) {
            Automatizacion.expulsarFluidos(this, 1000);
        }
        // A state change syncs and returns at once, skipping this tick's fill-level check; the
        // fingerprint is compared again on a later multiple of 20.
        if (antes != this.estado) {
            // Un cambio de estado se sincroniza al instante.
            sincronizar();
            return;
        }
        // Cada segundo, se sincroniza si algún depósito ha cambiado en pasos de 250 mB.
        if (this.level != null && (this.level.getGameTime() + this.worldPosition.hashCode()) % 20 == 0) {
            // Fingerprint in 250 mB steps, so small level changes cause no packet. Example: two
            // tanks with 1200 and 600 mB give (0*31+4)*31+2 = 126. Different levels can collide on
            // the same value and then skip a sync.
            int huella = 0;
            for (FluidTank t : tanques()) {
                huella = huella * 31 + t.getFluidAmount() / 250;
            }
            if (huella != this.huellaEnviada) {
                this.huellaEnviada = huella;
                sincronizar();
            }
        }
    }

    // ---------------------------------------------------------------------
    // capabilities
    // ---------------------------------------------------------------------

    @Override
    public IEnergyStorage energia() {
        return this.energia;
    }

    @Override
    public IFluidHandler fluidos() {
        return this.acceso;
    }

    @Override
    public Set<Fluid> fluidosQueAcepta() {
        Set<Fluid> res = new LinkedHashSet<>();
        FluidTank[] t = tanques();
        for (int i = 0; i < t.length; i++) {
            if (entra(i)) {
                res.addAll(FluidosPosibles.aceptadosPor(t[i]));
            }
        }
        return res;
    }

    @Override
    public Set<Fluid> fluidosQueOfrece() {
        Set<Fluid> res = new LinkedHashSet<>();
        FluidTank[] t = tanques();
        for (int i = 0; i < t.length; i++) {
            if (sale(i)) {
                res.addAll(FluidosPosibles.aceptadosPor(t[i]));
            }
        }
        return res;
    }

    /** Uno de los estados de arriba, para la pantalla. */
    public int estado() {
        return this.estado;
    }

    /** Si el botón de vaciar aplica a este depósito: solo a los que reciben fluido de fuera. */
    public boolean puedeVaciar(int i) {
        FluidTank[] t = tanques();
        // Tanks past MAX_DEPOSITOS cannot be emptied because the screen has no data slots for
        // them.
        return i >= 0 && i < t.length && i < MAX_DEPOSITOS && entra(i);
    }

    /** Vacía un depósito de entrada. */
    public boolean vaciarEntrada(int i) {
        if (!puedeVaciar(i)) {
            return false;
        }
        FluidTank t = tanques()[i];
        if (t.isEmpty()) {
            return false;
        }
        // The contents are discarded, not sent anywhere.
        t.setFluid(FluidStack.EMPTY);
        setChanged();
        sincronizar();
        return true;
    }

    public ContainerData datos() {
        return this.datos;
    }

    private int dato(int i) {
        FluidTank[] t = tanques();
        return switch (i) {
            case 0 -> DatosMenu.permil(this.energia.getEnergyStored(), this.energia.getMaxEnergyStored());
            case 1 -> Math.round(Math.max(0.0f, Math.min(1.0f, barra())) * 1000.0f);
            case 2 -> this.estado;
            case 15 -> datoLibre();
            case 16 -> this.estadoOs.packEstado();

            case 17 -> DatosMenu.bajo(this.energia.getEnergyStored());
            case 18 -> DatosMenu.alto(this.energia.getEnergyStored());
            case 19 -> DatosMenu.bajo(this.energia.getMaxEnergyStored());
            case 20 -> DatosMenu.alto(this.energia.getMaxEnergyStored());
            case 21 -> (this.estado == TRABAJANDO || this.estado == ACELERANDO) ? consumo() : 0;
            case 22 -> diagnostico();
            default -> {
                // Cada depósito ocupa dos datos, parte baja y alta de su cantidad, a partir del 3.
                int k = (i - 3) / 2;
                // Indexes 3 to 14 cover at most MAX_DEPOSITOS tanks, two slots each; tank k uses
                // 3+2k (low) and 4+2k (high). Example: index 8 gives k = 2, the low half of the
                // third tank. Slots beyond the real tank count read 0.
                if (k >= 0 && k < t.length && k < MAX_DEPOSITOS) {
                    yield ((i - 3) % 2 == 0)
                            ? DatosMenu.bajo(t[k].getFluidAmount())
                            : DatosMenu.alto(t[k].getFluidAmount());
                }
                yield 0;
            }
        };
    }

    /** Si en el depósito cabe entero el fluido que se le ofrece. */
    protected static boolean cabe(FluidTank deposito, FluidStack fluido) {
        return deposito.fill(fluido, IFluidHandler.FluidAction.SIMULATE) >= fluido.getAmount();
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventario, Player jugador) {
        return new MaquinaFluidosMenu(id, inventario, this, this.datos);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", this.energia.serializeNBT(registros));
        tag.put("mejoras", this.mejoras.serializeNBT(registros));

        FluidTank[] t = tanques();
        for (int i = 0; i < t.length; i++) {
            tag.put("deposito" + i, t[i].writeToNBT(registros, new CompoundTag()));
        }

        tag.putInt("estado", this.estado);
        tag.putInt("progreso", this.progreso);
        this.kits.guardar(tag);
        this.estadoOs.guardar(tag);
        guardar(tag, registros);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);

        // Kits and OS load first; the kit level feeds the multiplier that aplicarCapacidad uses
        // below.
        this.kits.cargar(tag, this.level);
        this.estadoOs.cargar(tag);

        // Las mejoras antes que la energía: su bufer de baterías decide la
        // capacidad con la que se carga el contenido.
        if (tag.contains("mejoras")) {
            this.mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        }
        // Capacities must be rescaled before the energy and tanks are read, or stored contents
        // above the base capacity would be limited by the smaller one.
        aplicarCapacidad();

        if (tag.contains("energia")) {
            this.energia.deserializeNBT(registros, tag.get("energia"));
        }

        FluidTank[] t = tanques();
        for (int i = 0; i < t.length; i++) {
            t[i].readFromNBT(registros, tag.getCompound("deposito" + i));
        }

        this.estado = tag.getInt("estado");
        this.progreso = tag.getInt("progreso");
        cargar(tag, registros);
    }

    // ---------------------------------------------------------------------
    // puertos de automatización
    // ---------------------------------------------------------------------

    @Override
    public List<Puerto> puertos() {
        if (this.puertos != null) {
            return this.puertos;
        }
        ArrayList<Puerto> l = new ArrayList<>();
        l.add(new Puerto("e", TipoPuerto.ENERGIA, true, false, Component.translatable("automatizacion.celestech.puerto.energia"), -1, 0));
        FluidTank[] t = tanques();
        for (int i = 0; i < t.length; i++) {
            Set<Fluid> lleva = FluidosPosibles.aceptadosPor(t[i]);
            // With no fluids known, both flags are false and the port falls back to the generic
            // FLUIDO type.
            boolean gas = !lleva.isEmpty() && lleva.stream().allMatch(f -> f.getFluidType().isLighterThanAir());
            boolean liquido = !lleva.isEmpty() && lleva.stream().noneMatch(f -> f.getFluidType().isLighterThanAir());
            TipoPuerto tipo = gas ? TipoPuerto.GAS : (liquido ? TipoPuerto.LIQUIDO : TipoPuerto.FLUIDO);
            Component nombre;
            // Un depósito de salida con un único fluido se nombra por ese fluido.
            if (sale(i) && lleva.size() == 1) {
                nombre = lleva.iterator().next().getFluidType().getDescription();
            } else if (lleva.size() == 1) {
                nombre = Component.translatable("automatizacion.celestech.puerto.entrada_de", lleva.iterator().next().getFluidType().getDescription());
            } else if (lleva.size() == 2) {
                // Dos fluidos posibles: se nombran ambos, ordenados por su id de registro.
                Iterator<Fluid> it = lleva.stream()
                        .sorted(Comparator.comparing(f -> BuiltInRegistries.FLUID.getKey(f).toString()))
                        .iterator();
                nombre = Component.translatable("automatizacion.celestech.puerto.o", it.next().getFluidType().getDescription(), it.next().getFluidType().getDescription());
            } else {
                nombre = Component.translatable("automatizacion.celestech.puerto." + (sale(i) ? "salida_" : "entrada_") + tipo.clave());
            }
            // Port index i maps to tank i; the energy port uses -1 so tank lookups reject it.
            l.add(new Puerto("f" + i, tipo, entra(i), sale(i), nombre, i, i + 1));
        }
        // Built once and kept, so tanks() must not change count or fluids after the first call.
        this.puertos = List.copyOf(l);
        return this.puertos;
    }

    @Override
    public Set<Fluid> fluidosDe(Puerto p) {
        FluidTank[] t = tanques();
        return p.indice() >= 0 && p.indice() < t.length
                ? FluidosPosibles.aceptadosPor(t[p.indice()])
                : Set.of();
    }

    @Override
    @Nullable
    public IFluidHandler fluidosDePuerto(Puerto p) {
        FluidTank[] t = tanques();
        if (p.indice() >= 0 && p.indice() < t.length) {
            int i = p.indice();
            // Direction checks are lambdas, so the live permiteMeter and permiteSacar state is
            // read on every transfer.
            return new FluidoDePuerto(t[i], () -> p.entra() && permiteMeter(i), () -> p.sale() && permiteSacar(i), this::setChanged);
        }
        return null;
    }

    @Override
    @Nullable
    public IEnergyStorage energiaDePuerto(Puerto p) {
        // Energy port only accepts input, matching the battery's zero output.
        return p.tipo() == TipoPuerto.ENERGIA ? new EnergiaEnUnSentido(this.energia, true) : null;
    }

    /** La cara que se expone al mundo como un almacén de fluido más. */
    private final class Acceso implements IFluidHandler {

        @Override
        public int getTanks() {
            return tanques().length;
        }

        @Override
        public FluidStack getFluidInTank(int i) {
            return tanques()[i].getFluid();
        }

        @Override
        public int getTankCapacity(int i) {
            return tanques()[i].getCapacity();
        }

        @Override
        public boolean isFluidValid(int i, FluidStack f) {
            return entra(i) && permiteMeter(i) && tanques()[i].isFluidValid(f);
        }

        @Override
        public int fill(FluidStack f, FluidAction accion) {
            FluidTank[] t = tanques();
            // Fills only the first valid input that takes anything; it never splits across tanks.
            for (int i = 0; i < t.length; i++) {
                if (entra(i) && permiteMeter(i) && t[i].isFluidValid(f)) {
                    int metido = t[i].fill(f, accion);
                    if (metido > 0) {
                        return metido;
                    }
                }
            }
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack f, FluidAction accion) {
            FluidTank[] t = tanques();
            for (int i = 0; i < t.length; i++) {
                // Only the first output whose fluid matches is drained, even if it holds less than
                // requested.
                if (sale(i) && permiteSacar(i) && FluidStack.isSameFluidSameComponents(t[i].getFluid(), f)) {
                    return t[i].drain(f, accion);
                }
            }
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int cantidad, FluidAction accion) {
            FluidTank[] t = tanques();
            for (int i = 0; i < t.length; i++) {
                // Drains the first non-empty output only; other outputs wait for later calls.
                if (sale(i) && permiteSacar(i) && !t[i].isEmpty()) {
                    return t[i].drain(cantidad, accion);
                }
            }
            return FluidStack.EMPTY;
        }
    }
}

package com.velnevex.celestech.cargador;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.implantes.EnergiaCuerpo;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.function.Consumer;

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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Cargador de energías: máquina multibloque de dos capas.
 *
 * Tiene un búfer interno de FE que se llena desde fuera (capability de
 * energía) y cuatro ranuras para ítems con IEnergyStorage. Cada tick, cada
 * ranura recibe hasta FE_POR_TICK del búfer.
 *
 * Además puede cargar el cuerpo del jugador que tiene abierto su menú: tras
 * ESCANEO_TICKS de escaneo se le pasan hasta CUERPO_POR_TICK por tick del
 * búfer, o se indica que no tiene núcleo, que el cargador no tiene energía
 * o que ya está lleno (con un aviso sonoro al cambiar de estado).
 *
 * Servicio animado: REPOSO → ARRANCANDO → FUNCIONANDO → APAGANDO → REPOSO.
 * `ultimoTrabajo` registra el último tick con carga real (ranuras o
 * cuerpo); mientras han pasado menos de TICKS_GRACIA ticks la máquina está
 * activa. Arrancar y apagar duran TICKS_FASE ticks, y si cambia la
 * actividad en plena transición se pasa directamente a la contraria.
 */
public class CargadorBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAcciones {
    public static final int RANURAS = 4;          // ranuras para ítems con energía
    public static final int FE_POR_TICK = 500;    // FE que mete cada ítem
    public static final int CUERPO_POR_TICK = 2000; //FE que mete al jugador
    public static final int ESCANEO_TICKS = 24;
    public static final int CAPACIDAD_ENERGIA = 200_000;
    public static final int ENTRADA_MAXIMA = 4_000;

    public static final int ACCION_CUERPO = 1;

    public static final int REPOSO = 0;
    public static final int CARGANDO = 1;
    public static final int SIN_NUCLEO = 2;
    public static final int SIN_ENERGIA = 3;
    public static final int LLENO = 4;

    /** Ranuras de datos para el menú: energía, estado, cuerpo, cargas
     *  (×4), nivel bajo y alto de la energía exacta, ritmo de las
     *  herramientas y fase del servicio. */
    public static final int DATOS = 1 + 1 + 1 + RANURAS + 2 + 1 + 1;

    /** Duración de arranque/apagado (4 s a 20 t/s). */
    public static final int TICKS_FASE = 80;
    /** Margen sin trabajo antes de empezar a bajar. */
    public static final int TICKS_GRACIA = 40;

    public enum Fase { REPOSO, ARRANCANDO, FUNCIONANDO, APAGANDO }

    /** Dos capas de un solo bloque: la pieza 'M' y el controlador 'C'. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[] { "M" },
            new String[] { "C" }
    );

    private static final Monitor MONITOR = Monitor.inclinado(
            -7.2f, 7.2f, 20.16f, 27.84f, -3.0f, 3.6f, 24.0f, -1.4f);

    private static final RawAnimation ANIM_REPOSO = RawAnimation.begin()
            .thenLoop("animation.cargador.reposo");
    private static final RawAnimation ANIM_ARRANQUE = RawAnimation.begin()
            .thenPlay("animation.cargador.arranque")
            .thenLoop("animation.cargador.funcionando");
    private static final RawAnimation ANIM_FUNCIONANDO = RawAnimation.begin()
            .thenLoop("animation.cargador.funcionando");
    private static final RawAnimation ANIM_APAGADO = RawAnimation.begin()
            .thenPlay("animation.cargador.apagado")
            .thenLoop("animation.cargador.reposo");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** FE interna: aquí entra lo que meten cable y máquinas ajenas (capability
     *  de energía) y de aquí consumen las ranuras del cargador. */
    private final AlmacenEnergia energia = new AlmacenEnergia(
            CAPACIDAD_ENERGIA, ENTRADA_MAXIMA, 0, this::setChanged);

    /** Solo ítems con IEnergyStorage (ver conEnergia); cada ranura limita
     *  a 1 para que las cargas del menú sean de un ítem por ranura. */
    private final ItemStackHandler ranuras = new ItemStackHandler(RANURAS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return conEnergia(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            sincronizar();
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    };

    /** Jugador al que se le carga el cuerpo, o null. Solo en memoria, no se
     *  persiste. */
    @Nullable
    private ServerPlayer usuario;

    //Campos de estado del servicio y de la carga del cuerpo

    /** Fase del servicio animado (ver doc de clase). */
    private Fase fase = Fase.REPOSO;
    private int ticksFase;
    /** Último tick en que hubo captura real (ranuras o cuerpo). */
    private long ultimoTrabajo = -1000;
    private int estadoCuerpo = REPOSO;
    private int cuerpoActual;
    private int manoTicks;
    private int herramientasActual;
    private long escaneoDesde = -1;


    public CargadorBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.CARGADOR.get(), pos, estado);
    }

    /** ¿Es un ítem con batería de NeoForge que puede recibir energía? */
    public static boolean conEnergia(ItemStack pila) {
        IEnergyStorage e = pila.isEmpty() ? null
                : pila.getCapability(Capabilities.EnergyStorage.ITEM);
        return e != null && e.canReceive();
    }

    @Override protected Multibloque estructura() {
        return ESTRUCTURA;
    }

    /** Oculta las piezas de la estructura. */
    @Override protected boolean ocultaPiezas() {
        return true;
    }

    @Override @Nullable public Monitor monitor() {
        return MONITOR;
    }

    @Override protected String tablaHitbox() {
        return "cargador";
    }

    // --- Conexión de energía ---

    @Override
    public IEnergyStorage energia() {
        return energia;
    }

    @Override
    public IItemHandler items() {
        return ranuras;
    }

    /** Acceso directo a las ranuras (lo usa el menú). */
    public ItemStackHandler ranuras() {
        return ranuras;
    }

    @Override
    public IItemHandler inventarioParaSoltar() {
        return ranuras;
    }

    // --- Consulta (renderer / HUD) ---

    public int estadoCuerpo() {
        return estadoCuerpo;
    }

    public Fase fase() {
        return fase;
    }

    /** El servicio está arrancando o funcionando. */
    public boolean trabajando() {
        return fase == Fase.ARRANCANDO || fase == Fase.FUNCIONANDO;
    }

    public long escaneoDesde() {
        return escaneoDesde;
    }

    public float nivelEnergia() {
        // Assumes a capacity above zero; the buffer is created with CAPACIDAD_ENERGIA, so it is
        // never 0.
        return (float) energia.getEnergyStored() / energia.getMaxEnergyStored();
    }

    // --- Empezar y dejar de cargar el cuerpo ---

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // Only the body action from a real player is handled; valor 1 starts charging, any other
        // value stops it, but only for the current user.
        if (accion != ACCION_CUERPO || jugador == null) return;
        if (valor == 1) {
            // The scan restarts only if the player changes; repeating the action with the same
            // player does not reset manoTicks or the scan.
            if (usuario != jugador) {
                manoTicks = 0;
                escaneoDesde = level == null ? -1 : level.getGameTime();
                sincronizar();
                if (level != null) level.playSound(null, worldPosition.above(),
                        ModSonidos.CARGADOR_ENERGIA_ESCANEO.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
            }
            usuario = jugador;
        } else if (jugador == usuario) {
            soltarMano();
            sincronizar();
        }
    }

    /** El escaneo arranca desde la acción del cliente. Los tests sin
     *  cliente lo fuerzan aquí para observar la fase normal. */
    public void escaneoParaPruebas(boolean si, int estado) {
        if (level == null) return;
        escaneoDesde = si ? level.getGameTime() : -1;
        estadoCuerpo = si ? estado : REPOSO;
        sincronizar();
    }

    /** Suelta al jugador y borra el estado de carga del cuerpo. */
    private void soltarMano() {
        usuario = null;
        manoTicks = 0;
        estadoCuerpo = REPOSO;
        cuerpoActual = 0;
        escaneoDesde = -1;
    }

    // --- Ciclo servidor ---

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null || level.isClientSide) return;
        boolean herramientas = false;
        int recibidoPorHerramientas = 0;
        // The loop stops as soon as the buffer is empty, so later slots get nothing that tick;
        // with 4 full-demand items and 1200 FE stored, slots 0-2 take 500, 500 and 200.
        for (int i = 0; i < RANURAS && energia.getEnergyStored() > 0; i++) {
            ItemStack pila = ranuras.getStackInSlot(i);
            if (pila.isEmpty()) continue;
            IEnergyStorage destino = pila.getCapability(Capabilities.EnergyStorage.ITEM);
            if (destino == null) continue;
            // Asks for at most FE_POR_TICK but never more than is stored, and consumes only what
            // the item really accepted, so the buffer never goes negative.
            int dada = destino.receiveEnergy(Math.min(FE_POR_TICK, energia.getEnergyStored()), false);
            if (dada > 0) {
                energia.consumir(dada);
                herramientas = true;
                recibidoPorHerramientas += dada;
            }
        }

        //Calcular los cambios de estado
        int antesRitmo = herramientasActual;
        // Holds the FE actually delivered this tick (0 to 4 × 500 = 2000); the menu shows it as
        // the tools' rate.
        herramientasActual = recibidoPorHerramientas;
        int antesCuerpo = estadoCuerpo;
        long antesEscaneo = escaneoDesde;
        int nuevo = REPOSO;
        int entra = 0;
        if (usuario != null) {
            Player p = usuario;
            // Releases the player if they left, closed the menu or opened another machine's menu,
            // so charging never continues without an open menu.
            if (p.isRemoved() || !(p.containerMenu instanceof CargadorMenu m) || m.cargador != this) {
                soltarMano();
            } else if (++manoTicks < ESCANEO_TICKS) {
                nuevo = REPOSO;
            } else if (EnergiaCuerpo.capacidad(p) <= 0.0) {
                nuevo = SIN_NUCLEO;
            } else if (EnergiaCuerpo.energia(p) >= EnergiaCuerpo.capacidad(p) - 0.5) {
                nuevo = LLENO;
            } else if (energia.getEnergyStored() <= 0) {
                nuevo = SIN_ENERGIA;
            } else {
                // Consumes only what the body accepted; if it accepts 0 the state stays REPOSO and
                // no FE is spent.
                entra = (int) EnergiaCuerpo.cargar(p,
                        Math.min(CUERPO_POR_TICK, energia.getEnergyStored()));
                if (entra > 0) {
                    energia.consumir(entra);
                    nuevo = CARGANDO;
                }
            }
        }
        // Checked again because soltarMano may have cleared usuario above; in that case soltarMano
        // already left the state in REPOSO.
        if (usuario != null) {
            estadoCuerpo = nuevo;
            cuerpoActual = entra;
            // Aviso sonoro al cambiar de estado
            if (estadoCuerpo != antesCuerpo) {
                // REPOSO and CARGANDO have no warning sound; only the three blocked states play
                // one.
                DeferredHolder<SoundEvent, SoundEvent> aviso = switch (estadoCuerpo) {
                    case SIN_NUCLEO -> ModSonidos.CARGADOR_ENERGIA_SIN_NUCLEO;
                    case SIN_ENERGIA -> ModSonidos.CARGADOR_ENERGIA_SIN_ENERGIA;
                    case LLENO -> ModSonidos.CARGADOR_ENERGIA_LLENO;
                    default -> null;
                };
                if (aviso != null) level.playSound(null, worldPosition.above(),
                        aviso.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
            }
        }
        long ahora = level.getGameTime();
        boolean trabaja = herramientas || estadoCuerpo == CARGANDO;
        if (trabaja) ultimoTrabajo = ahora;
        // With ultimoTrabajo starting at -1000 the machine begins inactive; after the last real
        // charge it stays active for 40 more ticks, so short gaps do not cause a shutdown.
        boolean activo = ahora - ultimoTrabajo < TICKS_GRACIA;

        //Cálculo del estado de la máquina
        Fase antesFase = fase;
        // ticksFase only advances during ARRANCANDO and APAGANDO; a change in activity in the
        // middle of a transition jumps to the opposite one with the counter reset to 0.
        switch (fase) {
            case REPOSO -> { if (activo) cambiar(Fase.ARRANCANDO); }
            case ARRANCANDO -> {
                if (!activo) cambiar(Fase.APAGANDO);
                else if (++ticksFase >= TICKS_FASE) cambiar(Fase.FUNCIONANDO);
            }
            case FUNCIONANDO -> { if (!activo) cambiar(Fase.APAGANDO); }
            case APAGANDO -> {
                if (activo) cambiar(Fase.ARRANCANDO);
                else if (++ticksFase >= TICKS_FASE) cambiar(Fase.REPOSO);
            }
        }
        // Only syncs on visible changes, plus every 10 ticks while active so that the energy and
        // rates shown do not freeze.
        if (fase != antesFase || estadoCuerpo != antesCuerpo
                || (herramientasActual > 0) != (antesRitmo > 0)
                || escaneoDesde != antesEscaneo
                || (activo && ahora % 10 == 0)) {
            sincronizar();
        }
    }

    //método para cambiar de estado
    private void cambiar(Fase nueva) {
        fase = nueva;
        ticksFase = 0;
    }

    /** Gancho del lado cliente, llamado cada tick mientras la estructura
     *  está formada. */
    public static Consumer<CargadorBE> alTickEnCliente = c -> {};

    // --- Ciclo cliente ---

    @Override
    public void tickCliente() {
        if (level != null && formado) alTickEnCliente.accept(this);
    }

    /** Carga del ítem de la ranura, 0.0-1.0; -1 = ranura vacía o sin batería. */
    public float cargaDelItem(int i) {
        ItemStack pila = ranuras.getStackInSlot(i);
        IEnergyStorage e = pila.isEmpty() ? null
                : pila.getCapability(Capabilities.EnergyStorage.ITEM);
        // A capacity of 0 is treated as no battery, to avoid dividing by zero.
        return (e == null || e.getMaxEnergyStored() <= 0) ? -1
                : (float) e.getEnergyStored() / e.getMaxEnergyStored();
    }

    // --- GUI ---

    public ContainerData datos() {
        // The order of these suppliers defines the indices CargadorMenu reads: 0 energy, 1 state,
        // 2 body, 3-6 loads, 7-8 exact energy, 9 rate, 10 phase.
        return DatosMenu.de(
                () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
                () -> estadoCuerpo,
                () -> cuerpoActual,
                () -> Math.round(cargaDelItem(0) * 1000),
                () -> Math.round(cargaDelItem(1) * 1000),
                () -> Math.round(cargaDelItem(2) * 1000),
                () -> Math.round(cargaDelItem(3) * 1000),
                () -> DatosMenu.bajo(energia.getEnergyStored()),
                () -> DatosMenu.alto(energia.getEnergyStored()),
                () -> herramientasActual,
                () -> fase.ordinal()
        );
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
        return new CargadorMenu(id, inv, this, datos());
    }

    // --- Abrir el menú ---

    @Override
    protected void usarSinItem(Player jugador) {
        if (jugador instanceof ServerPlayer sp) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    /** Un único controlador: cada fase del servicio reproduce su animación. */
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // The 6-tick transition smooths the switch between animations when the phase changes.
        controladores.add(new AnimationController<>(this, "cargador", 6, estado -> estado.setAndContinue(switch (fase) {
            case REPOSO -> ANIM_REPOSO;
            case ARRANCANDO -> ANIM_ARRANQUE;
            case FUNCIONANDO -> ANIM_FUNCIONANDO;
            case APAGANDO -> ANIM_APAGADO;
        })));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // --- Persistencia ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("ranuras", ranuras.serializeNBT(registros));
        tag.putInt("fase", fase.ordinal());
        tag.putInt("estadoCuerpo", estadoCuerpo);
        tag.putInt("cuerpoActual", cuerpoActual);
        tag.putInt("herramientasActual", herramientasActual);
        tag.putLong("escaneoDesde", escaneoDesde);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("ranuras")) {
            ranuras.deserializeNBT(registros, tag.getCompound("ranuras"));
        } else if (tag.contains("ranura")) { // formato antiguo con una sola ranura
            ItemStackHandler vieja = new ItemStackHandler(1);
            vieja.deserializeNBT(registros, tag.getCompound("ranura"));
            ranuras.setStackInSlot(0, vieja.getStackInSlot(0));
        }
        if (tag.contains("fase")) {
            // The saved ordinal is clamped to the enum's range, so a value that is out of range
            // does not throw when loading.
            fase = Fase.values()[Math.max(0, Math.min(Fase.values().length - 1, tag.getInt("fase")))];
        }
        estadoCuerpo = tag.getInt("estadoCuerpo");
        cuerpoActual = tag.getInt("cuerpoActual");
        herramientasActual = tag.getInt("herramientasActual");
        escaneoDesde = tag.contains("escaneoDesde") ? tag.getLong("escaneoDesde") : -1;
    }
}

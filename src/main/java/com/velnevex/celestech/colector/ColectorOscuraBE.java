package com.velnevex.celestech.colector;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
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
 * Colector de materia oscura: multibloque que, formado con el tier minimo y
 * situado en el End (o en modo prueba), consume energia cada tick y va
 * depositando materia oscura en su almacen interno.
 * <p>
 * El tiempo por unidad depende de la distancia al origen (ver
 * {@link #ticksPorMateria(double, double)}). Sin energia no avanza.
 */
public class ColectorOscuraBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAvisos, ConAcciones {

    /** Estructura 3x3x3 con el centro hueco. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[]{"CCC", "CMC", "CCC"},
            new String[]{"CCC", "C.C", "CCC"},
            new String[]{"CCC", "CCC", "CCC"});

    /** El colector solo arranca con el controlador en este tier. */
    public static final int TIER_MINIMO = 5;

    public static final int ENERGIA_TICK = 4000;
    /** Tiempo base (ticks) por unidad de materia lejos del origen. */
    public static final int TICKS_LEJOS = 12000;
    /** Factor multiplicativo sobre el tiempo justo en el origen. */
    public static final int FACTOR_ISLA = 5;
    /** Distancia (en bloques, en X/Z) en la que el tiempo vuelve a ser minimo. */
    public static final double DISTANCIA_TOPE = 1000.;
    public static final int CAPACIDAD = 64;
    /** Ticks que dura el pulso al depositar cada unidad. */
    public static final int TICKS_PULSO = 60;

    /** Animaciones GeckoLib por fase. */
    private static final RawAnimation ANIM_REPOSO =
            RawAnimation.begin().thenLoop("animation.colector_materia_oscura.reposo");
    private static final RawAnimation ANIM_ARRANQUE =
            RawAnimation.begin()
                    .then("animation.colector_materia_oscura.arranque", Animation.LoopType.PLAY_ONCE)
                    .thenLoop("animation.colector_materia_oscura.funcionando");
    private static final RawAnimation ANIM_FUNCIONANDO =
            RawAnimation.begin().thenLoop("animation.colector_materia_oscura.funcionando");
    private static final RawAnimation ANIM_PRODUCCION =
            RawAnimation.begin()
                    .then("animation.colector_materia_oscura.produccion", Animation.LoopType.PLAY_ONCE)
                    .thenLoop("animation.colector_materia_oscura.funcionando");
    private static final RawAnimation ANIM_APAGADO =
            RawAnimation.begin()
                    .then("animation.colector_materia_oscura.apagado", Animation.LoopType.PLAY_ONCE)
                    .thenLoop("animation.colector_materia_oscura.reposo");

    /**
     * Ticks por materia en (x,z). Curva continua sobre la distancia al
     * origen en el plano X/Z: {@link #FACTOR_ISLA} veces {@link #TICKS_LEJOS}
     * en el origen, bajando linealmente hasta {@link #TICKS_LEJOS} a partir
     * de {@link #DISTANCIA_TOPE} bloques.
     */
    public static int ticksPorMateria(double x, double z) {
        // Cerca del origen = 1; en/fuera del radio tope ya vale 0 -> base.
        double cerca = Math.max(0.0, 1.0 - Math.hypot(x, z) / DISTANCIA_TOPE);
        // Worked example: at the origin cerca is 1, so 12000 * (1 + 4 * 1) = 60000 ticks; at 500
        // blocks cerca is 0.5, giving 12000 * 3 = 36000; from 1000 blocks outward cerca is 0,
        // giving 12000. The result never drops below TICKS_LEJOS.
        return (int) Math.round(TICKS_LEJOS * (1 + (FACTOR_ISLA - 1) * cerca));
    }

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    private final AlmacenEnergia energia = new AlmacenEnergia(400000, 40000,
            0, this::marcarSucio);

    /** Interno de 1 slot; la automatizacion solo extrae (nunca mete). */
    private final ItemStackHandler almacen = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        @Override
        public int getSlotLimit(int slot) {
            return CAPACIDAD;
        }
    };

    /**
     * This is the face shown to automation. Insertion always returns the stack untouched and
     * isItemValid is false, so pipes and hoppers can only extract.
     */
    private final IItemHandler itemsPuertos = new IItemHandler() {
        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return almacen.getStackInSlot(slot); }
        // Returning the whole stack means nothing was accepted, for both simulated and real
        // inserts.
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simular) { return stack; }
        @Override public ItemStack extractItem(int slot, int amount, boolean simular) {
            return almacen.extractItem(slot, amount, simular);
        }
        @Override public int getSlotLimit(int slot) { return CAPACIDAD; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
    };

    private int progreso;
    private boolean trabajando;
    /** Ticks restantes del pulso tras depositar una unidad (se persiste). */
    private int pulso;
    /** Fase de la animacion (solo lado cliente; el servidor solo sabe si trabaja). */
    private FaseColector fase = FaseColector.PARADO;
    private int ticksFase;

    /** Modo prueba: trabaja en cualquier dimension y acelerado. */
    private boolean paraPruebas;
    private int aceleracion = 1;

    private final EstadoOs estadoOs = new EstadoOs();

    /**
     * The slot order is fixed and must match what ColectorMenu reads. The state slot is 2 while
     * pulsing, 1 while working and 0 otherwise. Time values are divided by 20 and capped at 32000
     * to fit the synced short.
     */
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> DatosMenu.permil(progreso, ticksNecesarios()),
            () -> pulso > 0 ? 2 : (trabajando ? 1 : 0),
            () -> tier,
            () -> enElEnd() ? 1 : 0,
            () -> Math.min(32000,
                    Math.max(0, ticksNecesarios() - progreso) / 20),
            () -> Math.min(32000, ticksNecesarios() / 20),
            () -> DatosMenu.permil(TICKS_LEJOS, ticksNecesarios()),
            () -> almacen.getStackInSlot(0).getCount(),
            // 9 = pack estado OS.
            () -> estadoOs.packEstado());
    /**
     * This must equal the number of suppliers passed to DatosMenu.de above.
     */
    public static final int DATOS = 10;

    public EstadoOs estadoOs() {
        return estadoOs;
    }

    /** Escala 0..1 del volumen, para atenuar los sonidos propios. */
    public float volumenOs() {
        return estadoOs.escalaVolumen();
    }

    /** Parada ordenada desde el estado del OS. */
    public boolean parada() {
        return level != null && estadoOs.parada(level, worldPosition);
    }

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
            setChanged();
            sincronizar();
        }
    }

    public ColectorOscuraBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.COLECTOR_OSCURA.get(), pos, estado);
    }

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
        return "colector_materia_oscura";
    }

    @Override
    public net.neoforged.neoforge.energy.IEnergyStorage energia() {
        return energia;
    }

    @Override
    public net.neoforged.neoforge.items.IItemHandler items() {
        return itemsPuertos;
    }

    @Override
    public net.neoforged.neoforge.items.IItemHandler inventarioParaSoltar() {
        return almacen;
    }

    public ItemStackHandler almacen() {
        return almacen;
    }

    /** Modo prueba: trabaja en cualquier dimension y a {@code f} veces la velocidad (>=1). */
    public void prepararParaPruebas(int f) {
        paraPruebas = true;
        // Factors below 1 are raised to 1, so test mode is never slower than normal.
        aceleracion = Math.max(1, f);
    }

    /** El colector solo trabaja en el mundo END (o en modo prueba). */
    private boolean enElEnd() {
        // The dimension is compared against the END key. Test mode bypasses the check in any
        // dimension.
        return paraPruebas || (level != null && level.dimension() == Level.END);
    }

    /** Ticks que cuesta extraer una unidad (segun la distancia al origen). */
    public int ticksNecesarios() {
        // Dividing by aceleracion can round down to 0 at large factors, so the result is floored
        // at 1. That keeps progreso >= ticksNecesarios reachable and avoids a zero divisor in
        // avance() and the permil values.
        return Math.max(1, ticksPorMateria(worldPosition.getX(), worldPosition.getZ()) / aceleracion);
    }

    /**
     * Por que no trabaja AHORA (null = trabajando / a punto).
     */
    @Nullable
    public Component motivoParado() {
        if (!formado) {
            return Component.translatable("mensaje.celestech.colector.sin_estructura");
        }
        if (tier < TIER_MINIMO) return Component.translatable(
                "mensaje.celestech.colector.tier_carcasa", TIER_MINIMO);
        if (!enElEnd()) return Component.translatable("mensaje.celestech.colector.solo_end");
        // A full store is reported as a stop reason, so the tick does not consume energy or
        // advance.
        if (almacen.getStackInSlot(0).getCount() >= CAPACIDAD) {
            return Component.translatable("mensaje.celestech.colector.lleno");
        }
        // No energy still returns null: the UI treats the collector as ready, and tickServidor
        // simply fails consumir.
        return null; // la falta de energia no cuenta aqui
    }

    @Override
    public void tickServidor() {
        super.tickServidor();

        // antes keeps the previous tick's state, and trabajando is cleared so that it only stays
        // true when this tick actually consumed energy. The comparison at the end relies on that
        // to sync only on changes.
        boolean antes = trabajando;
        trabajando = false;
        if (pulso > 0) {
            pulso--;
        }
        if (level != null && estadoOs.vigilarPulso(level, worldPosition)) setChanged();

        // The order is motivoParado, then parada, then consumir. Energy is only drawn when nothing
        // else blocks the tick, so a full, unformed or stopped collector keeps its charge.
        if (motivoParado() == null && !parada()
                && energia.consumir(ENERGIA_TICK)) {
            trabajando = true;
            progreso++;
            // progreso resets to 0 on every deposit. If ticksNecesarios shrinks, because
            // aceleracion changed, the next tick deposits at once.
            if (progreso >= ticksNecesarios()) {
                progreso = 0;
                ItemStack almacenado = almacen.getStackInSlot(0);
                // The slot is rebuilt with count + 1 instead of going through insertItem, because
                // isItemValid rejects every stack. The CAPACIDAD check in motivoParado must stay
                // ahead of this line, or the count would grow past the slot limit.
                almacen.setStackInSlot(0, new ItemStack(ModItems.MATERIA_OSCURA.get(),
                        almacenado.getCount() + 1));
                // Unidad depositada: arranca el pulso.
                pulso = TICKS_PULSO;
                sincronizar(); // el pulso llega al cliente en cuanto pasa
            }
        }

        // The client counts pulso and progreso down and up locally between syncs. A sync on state
        // changes plus one every 40 game ticks corrects any drift.
        if (trabajando != antes) {
            sincronizar(); // la animacion arranca/para de inmediato en el cliente
        } else if (trabajando && level != null
                && level.getGameTime() % 40 == 0) {
            sincronizar(); // resincroniza el progreso periodicamente
        }
    }

    /**
     * Cliente: avanza el pulso y el progreso locales y la maquina de fases
     * de la animacion.
     */
    @Override
    public void tickCliente() {
        // The client repeats the server's countdown locally, so pulso == TICKS_PULSO - 1 marks the
        // first client tick after a deposit sync.
        if (pulso > 0) pulso--;          // cuenta atras local del pulso
        if (trabajando) progreso++;      // tic local de la barra

        ticksFase++;
        // pulso takes priority over every other phase: PRODUCIENDO is entered at any point while
        // the pulse lasts, even from PARADO.
        if (pulso > 0) {
            if (fase != FaseColector.PRODUCIENDO) cambiarFase(FaseColector.PRODUCIENDO);
        } else if (trabajando) {
            switch (fase) {
                // APAGANDO is cut short here, so a restart during the shutdown plays arranque
                // again from tick 0.
                case PARADO, APAGANDO -> cambiarFase(FaseColector.ARRANCANDO);
                case ARRANCANDO -> {
                    if (ticksFase >= FaseColector.ARRANCANDO.duracion()) {
                        cambiarFase(FaseColector.TRABAJANDO);
                    }
                }
                // After the pulse ends while still working, the transition goes straight to
                // TRABAJANDO with no second arranque.
                case PRODUCIENDO -> cambiarFase(FaseColector.TRABAJANDO);
                default -> { }
            }
        } else {
            switch (fase) {
                case APAGANDO -> {
                    if (ticksFase >= FaseColector.APAGANDO.duracion()) {
                        cambiarFase(FaseColector.PARADO);
                    }
                }
                // Any active phase without work drops to APAGANDO, which plays its animation once
                // and lands on PARADO after APAGANDO.duracion ticks.
                case ARRANCANDO, PRODUCIENDO, TRABAJANDO -> cambiarFase(FaseColector.APAGANDO);
                default -> { }
            }
        }

        if (level != null && formado) {
            alTickEnCliente.accept(this);
        }

        // Particulas suaves mientras la maquina no esta parada.
        if (level != null && formado && fase != FaseColector.PARADO) {
            RandomSource r = level.random;
            Vec3 centro = Vec3.atBottomCenterOf(worldPosition).add(0, 1.75, 0);
            // Particula de viento ocasional girando alrededor de la carcasa.
            if (r.nextFloat() < (fase == FaseColector.PRODUCIENDO ? 0.9f : 0.4f)) {
                double ang = r.nextDouble() * Math.PI * 2;
                double rad = 0.9 + r.nextDouble() * 0.5;
                Vec3 p = centro.add(Math.cos(ang) * rad,
                        (r.nextDouble() - 0.5) * 1.6, Math.sin(ang) * rad);
                level.addParticle(ModParticulas.de(ModParticulas.VIENTO, 0x7a4fd0, 0.4f),
                        p.x, p.y, p.z,
                        -Math.cos(ang) * 0.05 - Math.sin(ang) * 0.03, 0,
                        -Math.sin(ang) * 0.05 + Math.cos(ang) * 0.03);
            }
            // Al depositar (primer tick del pulso): estallido de chispas desde el centro.
            if (fase == FaseColector.PRODUCIENDO && pulso == TICKS_PULSO - 1) {
                for (int i = 0; i < 40; i++) {
                    Vec3 dir = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian())
                            .normalize();
                    level.addParticle(ModParticulas.de(ModParticulas.CHISPA,
                                    i % 3 == 0 ? 0xb06aff : 0xfff4e0, 1.1f),
                            centro.x, centro.y, centro.z,
                            dir.x * 0.3, dir.y * 0.3, dir.z * 0.3);
                }
            }
        }
    }

    private void cambiarFase(FaseColector nueva) {
        fase = nueva;
        ticksFase = 0;
        if (level != null && formado) {
            // PARADO and TRABAJANDO have no transition sound.
            SoundEvent se = switch (nueva) {
                case ARRANCANDO -> ModSonidos.COLECTOR_ARRANQUE.get();
                case PRODUCIENDO -> ModSonidos.COLECTOR_PRODUCCION.get();
                case APAGANDO -> ModSonidos.COLECTOR_APAGADO.get();
                default -> null;
            };
            // Atenuados con el volumen del OS.
            if (se != null && volumenOs() > 0f) level.playLocalSound(
                    worldPosition.getX() + 0.5, worldPosition.getY() + 2.5,
                    worldPosition.getZ() + 0.5, se, SoundSource.BLOCKS,
                    (nueva == FaseColector.PRODUCIENDO ? 0.9f : 0.8f) * volumenOs(), 1f, false);
        }
    }

    /** Enganche de cliente llamado en cada tick con el colector formado. */
    public static Consumer<ColectorOscuraBE> alTickEnCliente = colector -> { };

    /** Sin item en mano: agachado recoge lo almacenado; si no, abre la UI del colector. */
    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.colector.sin_estructura")
                    .withStyle(ChatFormatting.RED));
        } else if (jugador.isShiftKeyDown()) {
            // Agachado: recoges todo lo almacenado.
            int n = almacen.getStackInSlot(0).getCount();
            // An empty store opens nothing and prints no message. Anything the inventory cannot
            // hold is dropped by placeItemBackInInventory.
            if (n > 0) {
                jugador.getInventory().placeItemBackInInventory(almacen.extractItem(0, n, false));
                jugador.displayClientMessage(Component.translatable(
                        "mensaje.celestech.colector.recogida", n), true);
            }
        } else if (jugador instanceof ServerPlayer sp) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    /** Si trabajo en el ultimo tick. */
    @Override
    public boolean trabajando() {
        return trabajando;
    }

    @Override
    public boolean salidaLlena() {
        return almacen.getStackInSlot(0).getCount() >= CAPACIDAD;
    }

    /** Progreso de la unidad en curso, en ticks. */
    public int progreso() {
        return progreso;
    }

    // --------------------------------------------------------------
    // Lecturas para la animacion (calculadas sobre el estado sincronizado)
    // --------------------------------------------------------------

    /** Fase de la animacion de piezas en la presentacion local. */
    public FaseColector fase() {
        return fase;
    }

    /** Ticks transcurridos dentro de la fase de presentacion local. */
    public int ticksFase() {
        return ticksFase;
    }

    /** Ticks restantes del pulso tras depositar una unidad. */
    public int pulso() {
        return pulso;
    }

    /** Avance de la barra local, 0..1. */
    public float avance() {
        // The value is clamped to 1 because client-side progreso keeps counting until the server
        // resync.
        return Math.min(1f, (float) progreso / ticksNecesarios());
    }

    private static final Monitor MONITOR = Monitor.inclinado(-10.5f, 10.5f, 1.8f, 13f,
            -27.5f, 30f, 7.4f, -25.9f);

    @Override
    public Monitor monitor() {
        return MONITOR;
    }

    // --------------------------------------------------------------
    // UI / MenuProvider
    // --------------------------------------------------------------

    public ContainerData datos() {
        return datos;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.colector");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new ColectorMenu(id, inventarioJugador, this, datos);
    }

    // --------------------------------------------------------------
    // GeckoLib
    // --------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // The fase field is only advanced in tickCliente, so on the client this switch follows
        // local presentation state. The 6 is the controller's transition length in ticks.
        controladores.add(new AnimationController<>(this, "colector", 6, estado -> estado.setAndContinue(switch (fase) {
            case PARADO -> ANIM_REPOSO;
            case APAGANDO -> ANIM_APAGADO;
            case ARRANCANDO -> ANIM_ARRANQUE;
            case PRODUCIENDO -> ANIM_PRODUCCION;
            case TRABAJANDO -> ANIM_FUNCIONANDO;
        })));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // --------------------------------------------------------------
    // Persistencia
    // --------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("almacen", almacen.serializeNBT(registros));
        tag.putInt("progreso", progreso);
        tag.putBoolean("trabajando", trabajando);
        tag.putInt("pulso", pulso);
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("almacen")) almacen.deserializeNBT(registros, tag.getCompound("almacen"));
        // Missing keys read as 0 or false, so older saves start with no progress and no pulse.
        progreso = tag.getInt("progreso");
        trabajando = tag.getBoolean("trabajando");
        pulso = tag.getInt("pulso");
        estadoOs.cargar(tag);
    }
}

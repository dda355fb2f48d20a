package com.velnevex.celestech.condensador;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.canon.Punteria;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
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
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Condensador de nebulosas: apunta su cañón a una nebulosa del cielo, extrae su gas y, con ese gas,
 * ítems y fluidos de suministro, condensa productos por recetas con energía.
 */
public class CondensadorBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAcciones,
        Mejorable, ConAvisos {

    // Acciones del menú.
    /** Fijar el objetivo (valor = índice de {@link ObjetoProfundo}): gira y eleva hasta la nebulosa. */
    public static final int ACCION_FIJAR = 0;
    /** Dejar de extraer: baja el cañón a reposo. */
    public static final int ACCION_SOLTAR = 1;

    // Causa de la pausa de la extracción: NINGUNA = extrayendo.
    public static final int PAUSA_NINGUNA = 0;
    /** La nebulosa cayó bajo la elevación mínima del cañón. */
    public static final int PAUSA_HORIZONTE = 1;
    /** Algo sólido tapa el cañón. */
    public static final int PAUSA_TAPADO = 2;
    /** El tanque del gas está lleno. */
    public static final int PAUSA_LLENO = 3;
    /** Sin energía para extraer. */
    public static final int PAUSA_ENERGIA = 4;
    /** El tanque ya guarda otro gas y este no se mezcla. */
    public static final int PAUSA_OTRO_GAS = 5;
    /** Parada por el OS: no extrae ni condensa. */
    public static final int PAUSA_APAGADA = 6;

    /** Primera ranura de entrada. */
    public static final int SLOT_ENTRADA = 0;
    /** Cantidad de ranuras de entrada. */
    public static final int ENTRADAS = 3;
    /** Primera ranura de salida. */
    public static final int SLOT_SALIDA = 3;
    /** Ranuras de salida. */
    public static final int SALIDAS = 2;

    /** Capacidad del tanque de gas de nebulosa (mB). */
    public static final int CAPACIDAD_GAS = 16_000;
    /** Capacidad de cada tanque de suministro (mB). */
    public static final int CAPACIDAD_ENTRADA = 8_000;

    /** Multibloque: cuatro capas de 4×5. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(new String[] {
            "CMCC",
            "CCCC",
            "CCCC",
            "CCCC",
            "CCCC"
    }, new String[] {
            "CCCC",
            "CCCC",
            "CCCC",
            "CCCC",
            "CCCC"
    }, new String[] {
            "    ",
            "    ",
            "    ",
            "CCCC",
            "CCCC"
    }, new String[] {
            "    ",
            "    ",
            "    ",
            "CCCC",
            "CCCC"
    });

    // ── Geometría de la torreta (coordenadas locales del modelo) ──
    /** Desplazamiento X del modelo respecto al bloque controlador, en píxeles. */
    public static final float OFFSET_X = 8.0F;
    /** Desplazamiento Z del modelo respecto al bloque controlador, en píxeles. */
    public static final float OFFSET_Z = 32.0F;
    /** Altura del eje de giro de la torreta, en píxeles locales. */
    public static final float GIRO_Y = 23.0F;
    /** Altura del eje de elevación del cañón, en píxeles locales. */
    public static final float MUNON_Y = 58.0F;
    /** Profundidad de la boca del cañón medida desde el eje, en píxeles. */
    public static final float BOCA_Z = -61.0F;
    /** Z donde están los ejes de giro y de elevación, en píxeles locales. */
    public static final float EJE_Z = -8.0F;

    // ── Puntería ──
    /** Elevación mínima del cañón mirando de frente. */
    public static final float ELEVACION_MINIMA = 20.0F;
    /** Elevación de reposo. */
    public static final float ELEVACION_REPOSO = 18.0F;
    /** Elevación mínima del cañón mirando hacia atrás. */
    public static final float ELEVACION_MINIMA_ATRAS = 42.0F;
    /** Rapidez de la puntería. */
    public static final float RAPIDEZ = 2.0F;
    /** Tiempo que avanza la puntería en cada tic del servidor. */
    private static final float PASO = 0.1F;

    /** Elevación mínima del cañón según el giro: 20° de frente y hasta 42° hacia atrás, con una curva
     *  suave entre 80° y 115° de giro. */
    public static float elevacionMinima(float giro) {
        // Blend factor: 0 up to 80° of turn, 1 from 115° on; e.g. a turn of 97.5° gives
        // (97.5-80)/35 = 0.5. Turns are wrapped to [-180, 180] first, so left and right behave
        // alike.
        float atras = Mth.clamp((Math.abs(Mth.wrapDegrees(giro)) - 80.0F) / 35.0F, 0.0F, 1.0F);
        // Smoothstep of the blend factor, adding 0 to 22 degrees: at 0.5 it adds 22·0.25·2 = 11,
        // giving 31°; at 1 it gives 20+22 = 42°, matching ELEVACION_MINIMA_ATRAS.
        return ELEVACION_MINIMA + 22.0F * atras * atras * (3.0F - 2.0F * atras);
    }

    /** Avanza la puntería {@code dt} en pasos de como mucho 0,05; devuelve si llegó. */
    public static boolean avanzar(Punteria p, float giro, float elevacion, Punteria.Orden orden, float dt) {
        // Splits dt into steps of at most 0.05; the small epsilon stops float error from adding a
        // step, so PASO = 0.1 gives exactly 2 steps of 0.05. Always at least one step, even with
        // dt at or below zero.
        int pasos = Math.max(1, (int) Math.ceil((dt / 0.05F) - 1.0e-4F));
        boolean llegado = false;
        for (int i = 0; i < pasos; i++)
            llegado = p.avanzar(giro, elevacion, orden, dt / pasos);
        return llegado;
    }

    private static final Monitor MONITOR = new Monitor(
            -12.5F, 9.5F, 4.55F, 16.25F, -5.299999F);

    private static final RawAnimation ANIM_REPOSO = RawAnimation.begin().thenLoop("animation.condensador_nebulosas.reposo");
    private static final RawAnimation ANIM_EXTRAYENDO = RawAnimation.begin().thenLoop("animation.condensador_nebulosas.extrayendo");

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    // ── Capacidades ──
    /** Energía (FE). */
    private final AlmacenEnergia energia = new AlmacenEnergia(
            400_000, 20_000, 0, this::marcarSucio);

    // Zócalos de chips: velocidad, eficiencia, rendimiento, capacidad, escáner y refrigeración.
    public static final int ZOCALOS = 4;
    /**
     * Only these six chip types are accepted; any other type is rejected by the filter.
     */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS,
            t -> switch (t) {
                case VELOCIDAD, EFICIENCIA, RENDIMIENTO, CAPACIDAD, ESCANER, REFRIGERACION -> true;
                default -> false;
            }, () -> {
                // Runs on every chip change; the capacity update must come before sync so the
                // client sees the new maximum.
                setChanged();
                // La capacidad se aplica al momento, sin esperar al siguiente tic.
                aplicarCapacidad();
                sincronizar();
            });

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    /** Ajusta la capacidad y la recepción de energía según los chips de capacidad. */
    private void aplicarCapacidad() {
        // Both the capacity (base 400,000 FE) and the receive rate (base 20,000 FE) scale with the
        // capacity chips.
        energia.fijarCapacidad(
                mejoras.capacidad(400_000),
                mejoras.capacidad(20_000));
    }

    /** Ranuras: 0-2 entrada, 3-4 salida. */
    private final ItemStackHandler inventario = new ItemStackHandler(5) {
        @Override protected void onContentsChanged(int slot) {
            CondensadorBE.this.setChanged();
            // Any item change can change which recipe matches, so the recipe is looked up again on
            // the next condensing tick.
            CondensadorBE.this.recetaVieja = true;
        }
    };

    /** Lado de ítems: se inserta en las entradas y se extrae de las salidas. */
    private final AccesoItems accesoItems = new AccesoItems(inventario,
            (slot, stack) -> slot < ENTRADAS,
            slot -> slot >= SLOT_SALIDA);

    /** Gas de nebulosa almacenado; solo acepta gas de nebulosa. */
    private final FluidTank gas = new FluidTank(CAPACIDAD_GAS, CondensadorBE::esGasDeNebulosa) {
        @Override protected void onContentsChanged() {
            CondensadorBE.this.marcarSucio();
            CondensadorBE.this.recetaVieja = true;
            // Fluid changes mark a throttled sync; the server tick sends it at most once every 4
            // ticks.
            CondensadorBE.this.fluidosSucios = true;
        }
    };

    /** Primer tanque de suministro: cualquier fluido que no sea gas de nebulosa. */
    private final FluidTank entrada = new FluidTank(CAPACIDAD_ENTRADA, f -> !esGasDeNebulosa(f)) {
        @Override protected void onContentsChanged() {
            CondensadorBE.this.marcarSucio();
            CondensadorBE.this.recetaVieja = true;
            CondensadorBE.this.fluidosSucios = true;
        }
    };

    /** Segundo tanque de suministro. */
    private final FluidTank entrada2 = new FluidTank(CAPACIDAD_ENTRADA, f -> !esGasDeNebulosa(f)) {
        @Override protected void onContentsChanged() {
            CondensadorBE.this.marcarSucio();
            CondensadorBE.this.recetaVieja = true;
            CondensadorBE.this.fluidosSucios = true;
        }
    };

    private boolean fluidosSucios;
    /**
     * Starts far in the past so the first fluid sync is not held back, while the subtraction game
     * time minus this value stays clear of long overflow.
     */
    private long ultimoSyncFluidos = Long.MIN_VALUE / 2;

    /** Mete un fluido de suministro: primero en el tanque que ya tiene ese fluido, si no en uno vacío. */
    private int meter(FluidStack f, IFluidHandler.FluidAction accion) {
        // Empty stacks and nebula gas never go into supply tanks; nebula gas has its own tank.
        if (f.isEmpty() || esGasDeNebulosa(f))
            return 0;
        // A tank already holding the same fluid takes priority, so one fluid never ends up split
        // over both tanks while the other stays empty.
        if (!entrada.isEmpty() && FluidStack.isSameFluidSameComponents(entrada.getFluid(), f))
            return entrada.fill(f, accion);
        if (!entrada2.isEmpty() && FluidStack.isSameFluidSameComponents(entrada2.getFluid(), f))
            return entrada2.fill(f, accion);
        if (entrada.isEmpty())
            return entrada.fill(f, accion);
        if (entrada2.isEmpty())
            return entrada2.fill(f, accion);
        // Both tanks hold other fluids: nothing goes in.
        return 0;
    }

    private final IFluidHandler accesoFluidos = new Tanques();

    /** Máquina de estados, en el servidor. */
    private EstadoCondensador estado = EstadoCondensador.REPOSO;
    /** Tics en el estado actual. */
    private int ticksEstado;
    /** Nebulosa fijada — null si se soltó. */
    @Nullable private ObjetoProfundo objetivo;
    /** Causa de la pausa de extracción (PAUSA_*); se manda al menú por el ContainerData. */
    private int pausa;
    /** Hay algo sólido delante de la boca; se recalcula una vez por segundo mientras extrae. */
    private boolean tapado;
    /** Puntería actual del cañón. */
    private final Punteria punteria = new Punteria();
    private float giroServidor;
    private float elevacionServidor = ELEVACION_REPOSO;

    // ── Condensación ──
    @Nullable private RecipeHolder<RecetaMaquina> receta;
    private int progreso;
    private boolean recetaVieja = true;
    private boolean condensando;

    /** Estado que el render usa cada frame. */
    public final VisualCondensador visual = new VisualCondensador();

    // Solo cliente.
    public static Consumer<CondensadorBE> alCambiarEnCliente = c -> {};
    public static Consumer<CondensadorBE> alQuitarEnCliente = c -> {};
    public static Consumer<CondensadorBE> alTickEnCliente = c -> {};
    public static Consumer<CondensadorBE> alSonidoEnCliente = c -> {};

    /** Datos que la interfaz muestra, en este orden. */
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> estado.ordinal(),
            () -> pausa,
            () -> objetivo == null ? -1 : objetivo.ordinal(),
            () -> gas.getFluidAmount() / 10,
            () -> entrada.getFluidAmount() / 10,
            () -> receta == null ? 0 : DatosMenu.permil(progreso, receta.value().ticks()),
            () -> condensando ? 1 : 0,
            // Ángulos en décimas de grado.
            () -> Math.round(punteria.giro * 10),
            () -> Math.round(punteria.elevacion * 10),
            () -> energia.getEnergyStored() / 1000,
            () -> entrada2.getFluidAmount() / 10,
            () -> this.estadoOs.packEstado());
    /** Cantidad de datos. */
    public static final int DATOS = 13;

    /** Estado del OS de la máquina. */
    private final EstadoOs estadoOs = new EstadoOs();
    /** El jugador soltó el objetivo: el escáner no fija otro por su cuenta. */
    private boolean soltadoAMano;

    public EstadoOs estadoOs() {
        return estadoOs;
    }

    /** Escala de volumen de los sonidos según el OS. */
    public float volumenOs() {
        return estadoOs.escalaVolumen();
    }

    /** ¿Está parada por el OS? Parada, no extrae ni condensa. */
    public boolean parada() {
        return level != null && estadoOs.parada(level, worldPosition);
    }

    public CondensadorBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONDENSADOR.get(), pos, state);
        punteria.fijar(0.0F, ELEVACION_REPOSO);
    }

    /** ¿Es gas de nebulosa, normal o enriquecido? */
    public static boolean esGasDeNebulosa(FluidStack f) {
        return f.is(ModFluidos.GAS_NEBULOSA.fuente().get()) || f.is(ModFluidos.GAS_ENRIQUECIDO.fuente().get());
    }

    @Override protected Multibloque estructura() { return ESTRUCTURA; }

    @Override protected boolean ocultaPiezas() { return true; }

    @Override protected void alDeshacer() {
        // Devuelve el cañón a reposo al deshacer la estructura.
        punteria.fijar(0.0F, ELEVACION_REPOSO);
        if (estado != EstadoCondensador.REPOSO) cambiarEstado(EstadoCondensador.REPOSO);
    }

    @Override public IEnergyStorage energia() { return energia; }
    @Override public IItemHandler items() { return accesoItems; }
    @Override public IFluidHandler fluidos() { return accesoFluidos; }

    /** Al romperse suelta también los chips. */
    @Override
    public IItemHandler inventarioParaSoltar() {
        return new ItemsUnidos(inventario, mejoras);
    }
    /** El inventario interno. */
    public ItemStackHandler inventario() { return inventario; }

    @Override public Monitor monitor() { return MONITOR; }

    // ── Interacción ──

    /** Sin estructura avisa; si no, abre la pantalla del OS o el menú. */
    @Override protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador,
                    Component.translatable("mensaje.celestech.condensador.sin_estructura").withStyle(ChatFormatting.RED));
            return;
        }
        if (jugador instanceof ServerPlayer sp
                && !abrirPantallaHermanaDelOs(sp, estadoOs, 69, 176)) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    @Override public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // OS actions are handled first; if the OS takes the action, the aim actions below are not
        // checked. Calls from automation pass a null player and skip the OS.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
            setChanged();
            sincronizar();
            return;
        }
        switch (accion) {
            case ACCION_FIJAR -> {
                ObjetoProfundo o = ObjetoProfundo.porIndice(valor);
                // Unknown index or the same target: no change, so the cannon does not restart its
                // aim.
                if (o == null || o == objetivo) return;
                soltadoAMano = false;
                objetivo = o;
                cambiarEstado(EstadoCondensador.APUNTANDO);
            }
            case ACCION_SOLTAR -> {
                if (objetivo == null) return;
                // Marks the release as manual so the scanner does not pick a new target by itself.
                soltadoAMano = true;
                objetivo = null;
                cambiarEstado(EstadoCondensador.VOLVIENDO);
            }
        }
    }

    /** ¿La nebulosa está sobre la elevación mínima del cañón, con {@code margen} grados de sobra? */
    private boolean alcanzable(ObjetoProfundo o, float margen) {
        float[] a = angulosDe(o, 1.0F);
        // Compares the sky height with the minimum for the turn it would need, not the current
        // turn, since minimum elevation depends on turn.
        return Cielo.altura(o.direccion(level.getTimeOfDay(1.0F))) >= elevacionMinima(a[0]) + margen;
    }

    /** Chip escáner: si el objetivo ya no se alcanza, fija la nebulosa alcanzable de mayor caudal. */
    private void escanear() {
        // A manual release turns the scanner off until the player sets a target again.
        if (soltadoAMano || level == null) return;
        // Se mantiene el objetivo mientras siga alcanzable.
        if (objetivo != null && alcanzable(objetivo, 0.0F)) return;
        ObjetoProfundo mejor = null;
        for (ObjetoProfundo o : ObjetoProfundo.values()) {
            // New candidates need a 3° margin over the minimum while the current target keeps it
            // with 0°, so the scanner does not jump back and forth near the horizon.
            if (o == objetivo || !alcanzable(o, 3.0F)) continue;
            if (mejor == null || o.caudal() > mejor.caudal()) mejor = o;
        }
        // With nothing in reach the current target stays, even if it is out of reach; extraction
        // then pauses with PAUSA_HORIZONTE.
        if (mejor == null) return;

        objetivo = mejor;
        cambiarEstado(EstadoCondensador.APUNTANDO);
    }

    /** Automatización: fijar/soltar objetivo. */
    public void fijarObjetivo(@Nullable ObjetoProfundo o) {
        // Sends the same action as the menu with no player, so the OS is skipped and the same
        // rules apply.
        accion(null, o == null ? ACCION_SOLTAR : ACCION_FIJAR, o == null ? 0 : o.ordinal());
    }

    // ── Servidor ──

    @Override public void tickServidor() {
        super.tickServidor();
        // Mantenimiento de chips.
        if (level != null)
            for (var chip : mejoras.sacarSobrantes())
                Block.popResource(level, worldPosition.above(), chip);
        // Extra chips are dropped before the formed check, so they come out even with the
        // structure broken.
        if (level == null || !formado) return;
        ticksEstado++;
        if (estadoOs.vigilarPulso(level, worldPosition)) setChanged();

        // El escáner tantea cada dos segundos.
        if (mejoras.efectos().escaner() && level.getGameTime() % 40L == 7L)
            escanear();

        switch (estado) {
            // At rest it keeps easing toward the rest pose, elevating first so the barrel clears
            // the body before turning.
            case REPOSO -> avanzar(punteria, 0F, ELEVACION_REPOSO, Punteria.Orden.ELEVACION_PRIMERO, PASO);

            case APUNTANDO -> {
                if (objetivo == null) {
                    cambiarEstado(EstadoCondensador.VOLVIENDO);
                    break;
                }
                // Turns first and then elevates on the way up; the state changes only on arrival.
                float[] obj = angulosObjetivo(1.0F);
                if (avanzar(punteria, obj[0], obj[1], Punteria.Orden.GIRO_PRIMERO, PASO)) {
                    sonar(ModSonidos.CONDENSADOR_ENCAJE.get(), 0.5F, 1.0F);
                    cambiarEstado(EstadoCondensador.EXTRAYENDO);
                }
            }

            case EXTRAYENDO -> tickExtrayendo();

            case VOLVIENDO -> {
                if (avanzar(punteria, 0F, ELEVACION_REPOSO, Punteria.Orden.ELEVACION_PRIMERO, PASO))
                    cambiarEstado(EstadoCondensador.REPOSO);
            }
        }

        // Condensación: va aparte de la extracción.
        tickCondensar();

        // Flushes fluid changes at most every 4 ticks, so a pipe that changes every tick does not
        // send a sync every tick.
        if (fluidosSucios && level.getGameTime() - ultimoSyncFluidos >= 4) {
            fluidosSucios = false;
            ultimoSyncFluidos = level.getGameTime();
            sincronizar();
        }
    }

    private void tickExtrayendo() {
        if (objetivo == null) {
            cambiarEstado(EstadoCondensador.VOLVIENDO);
            return;
        }
        // Sigue a la nebulosa, girando y elevando a la vez.
        float[] obj = angulosObjetivo(1.0F);
        // Tracks every tick while extracting; arrival does not matter here because the sky keeps
        // moving.
        avanzar(punteria, obj[0], obj[1], Punteria.Orden.A_LA_VEZ, PASO);

        // El raycast se hace una vez por segundo.
        if (ticksEstado % 20 == 1) tapado = obstruido();

        // Kept so a change in pause state triggers an immediate sync.
        int antes = pausa;
        // Caudal de la nebulosa por la configuración y los efectos de los chips.
        FluidStack sale = new FluidStack(objetivo.gas(),
                Math.max(1, Math.round((float) (objetivo.caudal() * Configuracion.condensadorCaudal()
                        * mejoras.efectos().ritmo() * (1.0 + mejoras.efectos().extra())))));

        // The order sets the priority of the reported cause; energy is checked last, so it is only
        // spent when everything else allows filling.
        if (parada()) pausa = PAUSA_APAGADA;
        else if (Cielo.altura(objetivo.direccion(level.getTimeOfDay(1.0F))) < elevacionMinima(obj[0]))
            pausa = PAUSA_HORIZONTE;
        else if (tapado) pausa = PAUSA_TAPADO;
        else if (!gas.isEmpty() && !gas.getFluid().is(sale.getFluid())) pausa = PAUSA_OTRO_GAS;
        else if (gas.getSpace() <= 0) pausa = PAUSA_LLENO;
        else if (!energia.consumir(mejoras.consumo(Configuracion.condensadorConsumo())))
            pausa = PAUSA_ENERGIA;
        else {
            pausa = PAUSA_NINGUNA;
            // Filling past free space is cut off by the tank; energy is already spent for this
            // tick.
            gas.fill(sale, IFluidHandler.FluidAction.EXECUTE);
        }

        // Sincroniza al cambiar la pausa y cada segundo.
        if (pausa != antes || ticksEstado % 20 == 0) {
            // This full sync also sends the fluids, so the throttled flag is cleared.
            fluidosSucios = false;
            ultimoSyncFluidos = level.getGameTime();
            sincronizar();
        }
    }

    /** Convierte hidrógeno estelar en fluido y avanza la receta en curso. Va aparte de apuntar y
     *  extraer: condensa haya o no nebulosa a tiro. */
    private void tickCondensar() {
        if (parada()) {
            // Stopped by the OS: turns off the flag and syncs only when it changes.
            if (condensando) { condensando = false; sincronizar(); }
            return;
        }
        // Un hidrógeno estelar se vuelve 1000 mB de hidrógeno si cabe.
        for (int i = 0; i < ENTRADAS; i++) {
            if (inventario.getStackInSlot(SLOT_ENTRADA + i).is(ModItems.HIDROGENO_ESTELAR.get())) {
                FluidStack h = new FluidStack(ModFluidos.HIDROGENO.fuente().get(), 1000);
                // Only converts when the full 1000 mB fits, so no item is spent on a partial fill.
                if (meter(h, IFluidHandler.FluidAction.SIMULATE) >= 1000) {
                    meter(h, IFluidHandler.FluidAction.EXECUTE);
                    inventario.extractItem(SLOT_ENTRADA + i, 1, false);
                }
                // At most one item per tick, even if more slots hold hydrogen or it did not fit.
                break;
            }
        }
        // Busca la receta al cambiar lo de dentro, o cada segundo si no hay ninguna.
        if (recetaVieja || (receta == null && level.getGameTime() % 20L == 0)) {
            recetaVieja = false;
            RecipeHolder<RecetaMaquina> nueva = buscarReceta().orElse(null);
            // Si cambia la receta, el progreso vuelve a 0; con la misma se conserva.
            if (nueva == null || receta == null || !nueva.id().equals(receta.id()))
                progreso = 0;
            receta = nueva;
        }

        boolean antes = condensando;
        condensando = false;
        // Checks output space before spending energy, so a full output never burns energy.
        if (receta != null && cabenSalidas(receta.value())) {
            // Sobrecalentada: no trabaja.
            if (mejoras.sobrecalentada()) { mejoras.puedeTrabajar(false); }
            else if (energia.consumir(mejoras.consumo(
                receta.value().energia()))) {
                condensando = true;
                // Energy is already spent here even if the chips refuse the step.
                if (mejoras.puedeTrabajar(true)) progreso += mejoras.pasos();
                // Progress can pass the tick count when pasos() is above 1; completion resets it
                // to 0, so the extra is lost.
                if (progreso >= receta.value().ticks()) completar(receta.value());
            }
        }
        if (condensando != antes) sincronizar();
    }

    /** Receta que casa con las ranuras de entrada y los tres tanques. */
    private Optional<RecipeHolder<RecetaMaquina>> buscarReceta() {
        if (level == null) return Optional.empty();
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < ENTRADAS; i++) items.add(inventario.getStackInSlot(SLOT_ENTRADA + i));
        RecetaMaquina.Entrada e = new RecetaMaquina.Entrada(items, List.of(gas.getFluid(), entrada.getFluid(), entrada2.getFluid()));
        return level.getRecipeManager().getRecipeFor(ModRecetas.CONDENSADOR.tipo().get(), e, level);
    }

    /** ¿Caben todas las salidas a la vez? Si no, se para en vez de perder los ítems extra. */
    private boolean cabenSalidas(RecetaMaquina r) {
        ItemStackHandler copia = new ItemStackHandler(SALIDAS);
        for (int i = 0; i < SALIDAS; i++)
            copia.setStackInSlot(i, inventario.getStackInSlot(SLOT_SALIDA + i).copy());
        for (var s : r.salidas()) {
            ItemStack resto = s.item().copy();
            for (int i = 0; i < SALIDAS && !resto.isEmpty(); i++)
                resto = copia.insertItem(i, resto, false);
            if (!resto.isEmpty()) return false;
        }
        return true;
    }

    /** Para pruebas: deja la condensación a lo más {@code ticks} de terminar, sin retrasar el
     *  progreso si ya va más adelante. */
    public void faltanParaPruebas(int ticks) {
        // Only moves forward: progress never goes down.
        if (receta != null) progreso = Math.max(progreso, receta.value().ticks() - ticks);
    }

    private void completar(RecetaMaquina r) {
        // Reset first, so an early return for no slot match still restarts the cycle.
        progreso = 0;
        // Consume de cada ranura lo que le asigna la receta y vacía los tanques.
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < ENTRADAS; i++) items.add(inventario.getStackInSlot(SLOT_ENTRADA + i));
        // Maps each recipe item input to an input slot; null means the items no longer match.
        int[] ranuras = r.asignar(items);
        if (ranuras == null) return;
        for (int k = 0; k < ranuras.length; k++)
            inventario.extractItem(SLOT_ENTRADA + ranuras[k],
                    r.entradas().get(k).count(), false);
        for (var f : r.fluidosEntrada())
            (f.test(gas.getFluid()) ? gas : f.test(entrada.getFluid()) ? entrada : entrada2)
                    .drain(f.amount(), IFluidHandler.FluidAction.EXECUTE);
        // La salida se reparte entre las 2 ranuras.
        for (ItemStack sale : r.tirar(level.random)) {
            // Anything that fits in neither slot is lost; cabenSalidas checks space only before
            // random outputs are rolled.
            for (int i = 0; i < SALIDAS && !sale.isEmpty(); i++)
                sale = inventario.insertItem(SLOT_SALIDA + i, sale, false);
        }
        sonar(ModSonidos.CONDENSADOR_LISTO.get(), 0.5F, 1.0F);
        // Inputs changed, so the recipe is looked up again.
        recetaVieja = true;
    }

    /** ¿Hay algo sólido en la recta de la boca hacia el cielo (256 bloques)? Las barreras y los
     *  bloques sin cargar no cuentan. */
    private boolean obstruido() {
        if (level == null) return false;
        Vec3 boca = boca(punteria.giro, punteria.elevacion);
        Vec3 dir = direccionTubo(punteria.giro, punteria.elevacion);
        // Empieza algo por delante de la boca.
        Vec3 inicio = boca.add(dir.scale(0.6));
        Vec3 fin = boca.add(dir.scale(256.0));
        BlockHitResult golpe = BlockGetter.traverseBlocks(inicio, fin, level, (l, pos) -> {
            // Unloaded blocks count as clear and do not force a chunk load.
            if (!l.isLoaded(pos)) return null;
            BlockState s = l.getBlockState(pos);
            if (s.isAir() || s.is(Blocks.BARRIER)) return null;
            return l.clipWithInteractionOverride(inicio, fin, pos, s.getCollisionShape(l, pos), s);
        }, l -> null);
        return golpe != null;
    }

    private void cambiarEstado(EstadoCondensador nuevo) {
        estado = nuevo;
        ticksEstado = 0;
        // A new state clears the old pause cause.
        pausa = PAUSA_NINGUNA;
        // Guarda la puntería desde la que parte el nuevo estado.
        giroServidor = punteria.giro;
        elevacionServidor = punteria.elevacion;
        if (nuevo == EstadoCondensador.EXTRAYENDO) sonar(ModSonidos.CONDENSADOR_ARRANQUE.get(), 0.8F, 1.0F);
        if (nuevo == EstadoCondensador.VOLVIENDO) sonar(ModSonidos.CONDENSADOR_APAGADO.get(), 0.75F, 1.0F);
        sincronizar();
    }

    private void sonar(SoundEvent sonido, float volumen, float tono) {
        if (level == null) return;
        // Sin volumen del OS no suena.
        if (volumenOs() <= 0.0F) return;
        Vec3 c = enMundo(0, 50, 0);
        level.playSound(null, c.x, c.y, c.z, sonido, SoundSource.BLOCKS, volumen * volumenOs(), tono);
    }

    // ── Cliente ──

    @Override public void tickCliente() {
        // El visual sigue mientras extrae, queda chorro o hay gas en el tanque.
        if (level != null && formado && (estado == EstadoCondensador.EXTRAYENDO || visual.chorro > 0
                || llenado() > 0)) {
            alTickEnCliente.accept(this);
        }
        if (level != null && formado) alSonidoEnCliente.accept(this);

        // Particles only with a strong enough stream and once the renderer has drawn the boca
        // position.
        if (level == null || !formado || visual.chorro < 0.30F || visual.ultimoDibujo == 0) return;

        RandomSource r = level.random;
        int color = objetivo != null ? objetivo.color() : 0xB25CFF;
        Vec3 b = new Vec3(visual.bocaX, visual.bocaY, visual.bocaZ);
        Vec3 d = new Vec3(visual.dirX, visual.dirY, visual.dirZ);
        // Base ortonormal alrededor del chorro.
        Vec3 u = d.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 w = d.cross(u).normalize();

        // Partículas del chorro: nacen delante de la boca y vuelven hacia ella en espiral.
        for (int i = 0; i < 6; i++) {
            // Stream strength sets how many of the 6 tries create a particle.
            if (r.nextFloat() > visual.chorro) continue;
            double s = 1.0 + Math.pow(r.nextDouble(), 1.6) * 14.0; // más denso cerca de la boca
            double ang = r.nextDouble() * Math.PI * 2;
            double rad = (0.20 + s * 0.09) * (0.4 + 0.6 * r.nextDouble());
            Vec3 p = b.add(d.scale(s)).add(u.scale(Math.cos(ang) * rad)).add(w.scale(Math.sin(ang) * rad));
            double hacia = 0.30 + s * 0.035 + r.nextDouble() * 0.10;
            double giro = 0.06 + 0.04 * r.nextDouble();
            // Velocity goes back toward the mouth and adds a tangent spin, so particles spiral
            // inward.
            Vec3 v = d.scale(-hacia)
                    .add(u.scale(-Math.sin(ang) * giro - Math.cos(ang) * rad * 0.04))
                    .add(w.scale(Math.cos(ang) * giro - Math.sin(ang) * rad * 0.04));
            int c = r.nextFloat() < 0.25F ? 0xFFB070 : r.nextFloat() < 0.5F ? 0xE8A0FF : color;
            level.addParticle(ModParticulas.de(ModParticulas.VIENTO, c, 0.7F + r.nextFloat() * 0.6F),
                    p.x, p.y, p.z, v.x, v.y, v.z);
        }

        // Vapor que sale por detrás de la torreta mientras el chorro es fuerte.
        if (visual.chorro > 0.5F && level.getGameTime() % 3 == 0 && r.nextFloat() < 0.80F) {
            float giro = visual.punteria.giro;
            Vec3 p = enTorreta(giro, (r.nextFloat() - 0.5F) * 16.0F, 30.0F + r.nextFloat() * 8.0F, -1.8000002F);
            Vec3 detras = enTorreta(giro, 0, GIRO_Y, 8.0F)
                    .subtract(enTorreta(giro, 0, GIRO_Y, -8.0F)).normalize();
            double vel = 0.03 + r.nextDouble() * 0.03;
            int gris = r.nextFloat() < 0.3F ? 0xB8A6D8 : 0xA9A4B6;
            level.addParticle(ModParticulas.de(ModParticulas.VAPOR, gris, 0.5F + r.nextFloat() * 0.5F),
                    p.x, p.y, p.z, detras.x * vel, 0.012 + r.nextDouble() * 0.010, detras.z * vel);
        }

    }

    // ── Geometría ──

    /** Un punto local del modelo (en píxeles) a coordenadas de mundo, según el frente de la máquina. */
    public Vec3 enMundo(float x, float y, float z) {
        float g = giroFrente() * Mth.DEG_TO_RAD;
        float cs = Mth.cos(g);
        float sn = Mth.sin(g);
        // Same as OFFSET_X and OFFSET_Z: moves the model origin to the controller in pixels before
        // turning with the front.
        float mx = x + 8.0f;
        float mz = z + 32.0f;
        // Divides by 16 to go from pixels to blocks; the centre of the controller is at +0.5.
        return new Vec3(worldPosition.getX() + 0.5 + (mx * cs + mz * sn) / 16.0f,
                worldPosition.getY() + y / 16.0f,
                worldPosition.getZ() + 0.5 + (-mx * sn + mz * cs) / 16.0f);
    }

    /** La boca del cañón para una puntería, en mundo: de dónde sale el chorro. */
    public Vec3 boca(float giro, float elevacion) {
        return enCanon(giro, elevacion, 0, MUNON_Y, BOCA_Z + EJE_Z);
    }

    /** Un punto del cañón a mundo: se eleva sobre el eje del munón y luego gira con la torreta. */
    public Vec3 enCanon(float giro, float elevacion, float x, float y, float z) {
        // Turns about the trunnion axis at (y=MUNON_Y, z=EJE_Z) and moves back, so the barrel
        // pivots there.
        Vector3f v = new Vector3f(x, y - MUNON_Y, z - EJE_Z).rotateX(elevacion * Mth.DEG_TO_RAD)
                .add(0, MUNON_Y, EJE_Z);
        return enTorreta(giro, v.x, v.y, v.z);
    }

    /** Un punto de la torreta a mundo, en píxeles locales: gira alrededor del eje de la torreta. */
    public Vec3 enTorreta(float giro, float x, float y, float z) {
        Vector3f v = new Vector3f(x, y - GIRO_Y, z - EJE_Z).rotateY(giro * Mth.DEG_TO_RAD)
                .add(0, GIRO_Y, EJE_Z);
        return enMundo(v.x, v.y, v.z);
    }

    /** Hacia dónde apunta el tubo para una puntería, en mundo. */
    public Vec3 direccionTubo(float giro, float elevacion) {
        // Unit vector -Z elevated, then turned by the aim plus the front: the same order as
        // enCanon and enTorreta.
        Vector3f d = new Vector3f(0, 0, -1).rotateX(elevacion * Mth.DEG_TO_RAD)
                .rotateY((giro + giroFrente()) * Mth.DEG_TO_RAD);
        return new Vec3(d.x, d.y, d.z);
    }

    /**
     * Los ángulos de la puntería hacia el objetivo; sin objetivo, la puntería actual. La elevación
     * queda en [elevacionMinima, 85°].
     */
    public float[] angulosObjetivo(float partialTick) {
        if (objetivo == null || level == null)
            return new float[] { punteria.giro, punteria.elevacion };
        return angulosDe(objetivo, partialTick);
    }

    /** Giro y elevación hacia una nebulosa, relativos al frente de la máquina. */
    private float[] angulosDe(ObjetoProfundo o, float partialTick) {
        Vec3 w = o.direccion(level.getTimeOfDay(partialTick));
        Vector3f m = new Vector3f((float) w.x, (float) w.y, (float) w.z).rotateY(-giroFrente() * Mth.DEG_TO_RAD);
        // Turn 0 is the machine's -Z; atan2 gives a turn in [-180, 180].
        float giro = (float) Math.toDegrees(Math.atan2(-m.x, -m.z));
        float elevacion = (float) Math.toDegrees(Math.asin(Mth.clamp(m.y, -1, 1)));
        // The clamp means a target below the minimum is still aimed at, at the minimum; extraction
        // checks the real height.
        return new float[] { giro, Mth.clamp(elevacion, elevacionMinima(giro), 85) };
    }

    // ── Getters para render, visual y menú ──

    public EstadoCondensador estado() { return estado; }
    public int pausa() { return pausa; }
    @Nullable public ObjetoProfundo objetivo() { return objetivo; }
    public boolean condensando() { return condensando; }
    public float llenado() { return gas.getFluidAmount() / (float) CAPACIDAD_GAS; }
    public FluidStack gas() { return gas.getFluid(); }

    /** ¿El tanque guarda gas enriquecido? */
    public boolean gasEnriquecido() {
        return gas.getFluid().is(ModFluidos.GAS_ENRIQUECIDO.fuente().get());
    }
    public FluidStack fluidoEntrada2(){return entrada2.getFluid();}
    public FluidStack fluidoEntrada(){return entrada.getFluid();}
    /** Progreso de la condensación en curso (0-1), para la barra. */
    public float progresoCondensado() {
        return receta == null ? 0 : Math.min(1F, (float) progreso / receta.value().ticks());
    }
    public float giroActual() { return punteria.giro; }
    public float elevacionActual() { return punteria.elevacion; }
    public float giroServidor() { return giroServidor; }
    public float elevacionServidor() { return elevacionServidor; }
    public ContainerData datos() { return datos; }

    // ── Menú ──

    @Override public Component getDisplayName() { return Component.translatable("contenedor.celestech.condensador"); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new CondensadorMenu(id, inventarioJugador, this, datos);
    }

    // ── Animación ──

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        controladores.add(new AnimationController<>(this, "condensador", 6,
                e -> e.setAndContinue(estado == EstadoCondensador.EXTRAYENDO && pausa == PAUSA_NINGUNA
                        ? ANIM_EXTRAYENDO : ANIM_REPOSO)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cacheAnimaciones; }

    // ── Ciclo de vida ──

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide) alCambiarEnCliente.accept(this);
    }

    @Override
    public void setRemoved() {
        if (level != null && level.isClientSide) alQuitarEnCliente.accept(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("gas", gas.writeToNBT(registros, new CompoundTag()));
        tag.put("entrada", entrada.writeToNBT(registros, new CompoundTag()));
        tag.put("entrada2", entrada2.writeToNBT(registros, new CompoundTag()));
        tag.putString("estado", estado.name());
        tag.putInt("ticksEstado", ticksEstado);
        tag.putInt("objetivo", objetivo == null ? -1 : objetivo.ordinal());
        tag.putInt("pausa", pausa);
        tag.putInt("progreso", progreso);
        tag.putBoolean("condensando", condensando);
        tag.putFloat("giro", punteria.giro);
        tag.putFloat("elevacion", punteria.elevacion);
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Primero las mejoras: fijan la capacidad de energía antes de cargarla.
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros,tag.getCompound("mejoras"));
        aplicarCapacidad();
        // Energy loads after the capacity is set, so a stored value above the base capacity is not
        // cut down.
        if (tag.contains("energia")) energia.deserializeNBT(registros,tag.get("energia"));
        if (tag.contains("inventario")) inventario.deserializeNBT(registros,tag.getCompound("inventario"));
        gas.readFromNBT(registros,tag.getCompound("gas"));
        entrada.readFromNBT(registros,tag.getCompound("entrada"));
        entrada2.readFromNBT(registros,tag.getCompound("entrada2"));
        try {
            // A missing or unknown name falls back to REPOSO rather than failing to load.
            estado = EstadoCondensador.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException ignorado) {
            estado = EstadoCondensador.REPOSO;
        }
        ticksEstado = tag.getInt("ticksEstado");
        objetivo = ObjetoProfundo.porIndice(tag.contains("objetivo") ? tag.getInt("objetivo") : -1);
        pausa = tag.getInt("pausa");
        progreso = tag.getInt("progreso");
        condensando = tag.getBoolean("condensando");
        giroServidor = tag.getFloat("giro");
        // An old save with no elevation key starts at rest elevation instead of 0.
        elevacionServidor = tag.contains("elevacion") ? tag.getFloat("elevacion") : ELEVACION_REPOSO;
        estadoOs.cargar(tag);
        recetaVieja = true;
        // La puntería salta a lo guardado salvo en el cliente.
        if (level == null || !level.isClientSide) punteria.fijar(giroServidor, elevacionServidor);
        if (level != null && level.isClientSide) alCambiarEnCliente.accept(this);
    }

    /** Tres tanques vistos como uno: el gas (0) y los dos de suministro (1 y 2). Solo se extrae gas,
     *  sin tocar lo que reserva la receta en curso. */
    private final class Tanques implements IFluidHandler {
        @Override public int getTanks() { return 3; }
        @Override public FluidStack getFluidInTank(int tanque) {
            return tanque == 0 ? gas.getFluid() : tanque == 1 ? entrada.getFluid() : entrada2.getFluid();
        }
        @Override public int getTankCapacity(int tanque) { return tanque == 0 ? CAPACIDAD_GAS : CAPACIDAD_ENTRADA; }
        @Override public boolean isFluidValid(int tanque, FluidStack stack) {
            return tanque == 0 ? gas.isFluidValid(stack)
                    : (tanque == 1 ? entrada : entrada2).isFluidValid(stack);
        }
        @Override public int fill(FluidStack recurso, FluidAction accion) {
            return esGasDeNebulosa(recurso) ? gas.fill(recurso, accion) : meter(recurso, accion);
        }
        @Override public FluidStack drain(FluidStack recurso, FluidAction accion) {
            // Extraction from outside never takes the gas the current recipe needs; it can only
            // take what is above that.
            int libre = gas.getFluidAmount() - gasReservado();
            if (libre <= 0 || recurso.isEmpty()) return FluidStack.EMPTY;
            // Caps the amount at the free gas; the tank itself checks the fluid type.
            return gas.drain(recurso.copyWithAmount(Math.min(recurso.getAmount(), libre)), accion);
        }
        @Override public FluidStack drain(int cantidad, FluidAction accion) {
            int libre = gas.getFluidAmount() - gasReservado();
            if (libre <= 0) return FluidStack.EMPTY;
            return gas.drain(Math.min(cantidad, libre), accion);
        }
    }

    /** Gas que pide la receta actual y que no se deja extraer. */
    private int gasReservado() {
        if (level == null || gas.isEmpty()) return 0;
        // If the recipe is stale it is looked up now, so reserves match the current contents.
        RecipeHolder<RecetaMaquina> r = recetaVieja
                ? buscarReceta().orElse(null) : receta;
        if (r == null) return 0;
        int n = 0;
        for (var fl : r.value().fluidosEntrada())
            if (fl.ingredient().test(gas.getFluid())) n += fl.amount();
        return n;
    }


    @Override protected String tablaHitbox() { return "condensador_nebulosas"; }
    /** Trabaja mientras extrae sin pausa. */
    @Override public boolean trabajando(){return estado==EstadoCondensador.EXTRAYENDO&&pausa==PAUSA_NINGUNA;}
}

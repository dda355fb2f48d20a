package com.velnevex.celestech.generador;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.astro.ConAstroVisible;
import com.velnevex.celestech.astro.DanzaAstro;
import com.velnevex.celestech.astro.ParticulasAstro;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.util.Ondas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Entidad de bloque del Generador de Astros. La familia se deriva del bloque al
 * colocarse y define el multibloque, el modelo, el monitor, la materia que admite y
 * la capacidad base de su buffer. Enciende la animación por estado y guarda el
 * {@link EstadoOs} junto con el resto de su estado.
 */
public class GeneradorBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAstroVisible,
        Mejorable, ConAvisos, ConAcciones {

    public static final int SLOT_CELDA = 0;
    /** Input slot for the matter the black holes swallow. */
    public static final int SLOT_MATERIA = 1;
    public static final int SLOT_SALIDA = 2;
    public static final int SLOT_EXOTICA = 3;
    public static final int SLOT_CORONA = 4;

    /** Units of matter swallowed per Exotic Matter. */
    public static final int TRAGADAS_POR_EXOTICA = 20;
    /** Same, for the Supermassive Black Hole. */
    public static final int TRAGADAS_POR_EXOTICA_SUPERMASIVO = 10;
    /** Same, for the Quasar. */
    public static final int TRAGADAS_POR_EXOTICA_CUASAR = 5;
    /** Units of matter swallowed with a Quasar Crown in place needed to ignite the Quasar. */
    public static final int TRAGADAS_PARA_CUASAR = 32;
    /** Ticks without food before a Quasar turns back into a Supermassive Black Hole. */
    public static final int TICKS_SIN_COMER_APAGA_CUASAR = 400;
    /** Compressed Matter counts as this many units of matter. */
    public static final int PESO_COMPRIMIDA = 64;

    /** Units of matter swallowed per Graviton when nothing changes it. */
    public static final int TRAGADAS_POR_GRAVITON = 16;

    private final FamiliaAstro familia;
    /** Animations prebuilt for this family's model. */
    private final RawAnimation animReposo;
    private final RawAnimation animFuncionando;
    private final RawAnimation animArranque;
    private final RawAnimation animApagado;
    private final RawAnimation animEvento;
    /** Last on/off state seen by the animation controller; null before the first frame. */
    @Nullable
    private Boolean encendidoAntes;
    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);
    private final AlmacenEnergia energia;
    private final ItemStackHandler inventario = new ItemStackHandler(5) {
        @Override
        protected void onContentsChanged(int slot) {
            // Every slot marks the entity for saving; only the cell slot syncs, since the star it
            // holds drives what clients draw.
            setChanged();
            if (slot == SLOT_CELDA) sincronizar();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                // Output slots refuse insertion through the handler; items reach them only through
                // setStackInSlot in darSalida.
                case SLOT_SALIDA, SLOT_EXOTICA -> false;
                case SLOT_CORONA -> familia.necesitaMateria() && stack.is(ModItems.CORONA_CUASAR.get());
                case SLOT_CELDA -> stack.getItem() instanceof CeldaContencionItem;
                // The matter slot accepts anything but a cell or a Crown, and only for families
                // that eat matter.
                default -> familia.necesitaMateria()
                        && !(stack.getItem() instanceof CeldaContencionItem
                                || stack.is(ModItems.CORONA_CUASAR.get()));
            };
        }

        @Override
        public int getSlotLimit(int slot) {
            // The cell and the Crown slots hold one item each; the rest hold a full stack of 64.
            return slot == SLOT_CELDA || slot == SLOT_CORONA ? 1 : 64;
        }
    };
    private final AccesoItems accesoItems;

    private EstadoGenerador estado = EstadoGenerador.SIN_ASTRO;
    private int produccion;
    /** Production value at the last sync, to know when it needs sending again. */
    private int produccionSincronizada;
    /** Ticks of matter left to burn. Each unit of fuel loads {@code ticksDeUnaCosa()} here. */
    private int ticksMateria;
    /** Matter swallowed toward the next Graviton. */
    private int tragadas;
    /** Matter swallowed toward the next Exotic Matter. */
    private int tragadasExoticas;
    /** Matter swallowed toward the ignition of the Quasar. */
    private int tragadasCuasar;
    /** Ticks without food; at {@link #TICKS_SIN_COMER_APAGA_CUASAR} a Quasar turns off. */
    private int sinComer;
    /** Tick-per-food override, only for gametests. 0 = config. */
    private int ticksPorMateriaPruebas;
    private int ticksEvento;

    /** Tests: sets the ticks per unit of fuel. */
    public void tragarCadaParaPruebas(int ticks) {
        ticksPorMateriaPruebas = ticks;
    }

    /** Test hook: called every client tick while formed. Does nothing by default. */
    public static Consumer<GeneradorBE> alTickEnCliente = g -> {};
    /** Consecutive client ticks the machine has been on. */
    private int ticksEncendido;
    /** Current event multiplier: 1 is the normal day. */
    private float factorEvento = 1f;
    /** Ticks of life left when the Dance starts. See {@link DanzaAstro}. */
    public static final int DANZA_TICKS = 600;
    public static final float VIDA_AVISO = 0.1F;
    /** Ticks of Dance left; 0 when the star is not dancing. */
    private int danza;
    /** {@code gameTime} of the last death, or {@code Long.MIN_VALUE} if there was none. */
    private long explosion = Long.MIN_VALUE;
    /** What {@link #explosion} was the last time the client saw it, to detect the change. */
    private long explosionVista = Long.MIN_VALUE + 1;
    /** Whether the Final is playing on this client. */
    private boolean finalVivo;
    /** Star that died last; {@code null} if none. */
    @Nullable
    private TipoAstro astroExplotado;
    /** Tests: life span in minutes. 0 = the real one. */
    private float vidaMinutosPruebas;

    /** Tests: overrides the life span in minutes. 0 = the real one. */
    public void vidaParaPruebas(float minutos) {
        vidaMinutosPruebas = minutos;
    }

    private final EstadoOs estadoOs = new EstadoOs();
    /** Upgrade slots. */
    public static final int ZOCALOS = 3;

    private final AlmacenMejoras mejoras;

    public EstadoOs estadoOs() {
        return estadoOs;
    }

    /** Global volume (0 to 1): what the desktop slider sets and what the sounds multiply. */
    public float volumenOs() {
        return estadoOs.escalaVolumen();
    }

    /** Machine sound at the slider volume; silent when the volume is 0. */
    private void sonar(SoundEvent sonido, float volumen) {
        if (level == null || volumenOs() <= 0f) return;
        level.playSound(null, worldPosition.above(3), sonido, SoundSource.BLOCKS,
                volumen * volumenOs(), 1f);
    }

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    /** Capacity: the base of its family scaled by the upgrades. */
    private void aplicarCapacidad() {
        energia.fijarCapacidad(mejoras.capacidad(familia.capacidad()), 0);
    }


    public GeneradorBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GENERADOR.get(), pos, state);
        // A block that is not a BloqueGenerador falls back to the ENANAS family.
        familia = state.getBlock() instanceof BloqueGenerador bloque ? bloque.familia() : FamiliaAstro.ENANAS;
        energia = new AlmacenEnergia(familia.capacidad(), 0, familia.capacidad(), this::marcarSucio);
        mejoras = new AlmacenMejoras(3,
                // Black holes take Combustion instead of Capacity.
                t -> t == TipoMejora.RENDIMIENTO
                        || (t == TipoMejora.CAPACIDAD && familia != FamiliaAstro.AGUJEROS)
                        || (t == TipoMejora.COMBUSTION && familia == FamiliaAstro.AGUJEROS),
                () -> { setChanged(); aplicarCapacidad(); sincronizar(); });
        String prefijo = "animation." + familia.modelo() + ".";
        animReposo = RawAnimation.begin().thenLoop(prefijo + "reposo");
        animFuncionando = RawAnimation.begin().thenLoop(prefijo + "funcionando");
        animArranque = RawAnimation.begin().thenPlay(prefijo + "arranque").thenLoop(prefijo + "funcionando");
        animApagado = RawAnimation.begin().thenPlay(prefijo + "apagado").thenLoop(prefijo + "reposo");
        animEvento = RawAnimation.begin().thenLoop(prefijo + "evento");
        this.accesoItems = new AccesoItems(inventario,
                (slot, stack) -> switch (slot) {
                    case SLOT_CELDA -> true;
                    case SLOT_MATERIA, SLOT_CORONA -> familia.necesitaMateria();
                    default -> false;
                },
                slot -> slot == SLOT_SALIDA || slot == SLOT_EXOTICA
                        || ((slot == SLOT_CELDA || slot == SLOT_CORONA) && !estado.produce()));
    }

    public FamiliaAstro familia() {
        return familia;
    }

    @Override
    protected Multibloque estructura() {
        return familia.estructura();
    }

    @Override
    public Monitor monitor() {
        return familia.monitor();
    }

    @Override
    protected boolean ocultaPiezas() {
        return true;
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
    public IItemHandler inventarioParaSoltar() {
        // The installed upgrades drop along with the inventory when breaking.
        return new ItemsUnidos(inventario, mejoras);
    }

    public ItemStackHandler inventario() {
        return inventario;
    }

    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.generador.sin_estructura."
                    + familia.modelo()).withStyle(ChatFormatting.RED));
            return;
        }
        if (jugador instanceof ServerPlayer sp) {
            if (estadoOs.osIniciado) {
                // With the upgrades or tier app open, that screen opens instead of the generator's.
                final int ixp = 69;
                final int iyp = 176;
                if (estadoOs.appActivaId == 3) {
                    sp.openMenu(new SimpleMenuProvider(
                                    (id, inv, jug) -> new MejorasMenu(id, inv, this, ixp, iyp),
                                    Component.translatable("gui.celestech.mejoras.titulo", getDisplayName())),
                            buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(ixp); buf.writeInt(iyp); });
                    return;
                }
                if (estadoOs.appActivaId == 4) {
                    sp.openMenu(new SimpleMenuProvider(
                                    (id, inv, jug) -> new TierMenu(id, inv, this, ixp, iyp),
                                    Component.translatable("gui.celestech.tier.titulo", getDisplayName())),
                            buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(ixp); buf.writeInt(iyp); });
                    return;
                }
            }
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        if (jugador == null) return;
        // Only an action the OS handled is saved and synced.
        if (estadoOs.manejarAccion(jugador, accion, valor)) {
            setChanged();
            sincronizar();
        }
    }

    @Nullable
    public TipoAstro astroEnCelda() {
        return inventario.getStackInSlot(SLOT_CELDA).get(ModComponentes.ASTRO.get());
    }

    /**
     * Variable Cepheid: production factor oscillating between 1/3 and 5/3 over a
     * 400-tick cycle, based on {@code gameTime}.
     */
    public static float factorCefeida(long tiempoJuego) {
        // The phase makes one full turn every 400 ticks; with amplitude 2/3 the factor ranges from
        // 1/3 to 5/3, for example 5/3 at tick 100.
        double fase = tiempoJuego * 2L * Math.PI / 400d; // 400 ticks = 20 seconds
        return (float) (1d + 0.6666666666666666d * Ondas.sin(fase));
    }

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null) return;
        EstadoGenerador antes = estado;
        produccion = 0;
        TipoAstro astro = astroEnCelda();

        if (estadoOs.vigilarPulso(level, worldPosition)) setChanged();

        // The checks run in order and the first failing one sets the state; an unformed structure
        // or an empty cell wins over everything else.
        if (!formado || astro == null) {
            estado = EstadoGenerador.SIN_ASTRO;
        } else if (estadoOs.parada(level, worldPosition)) {
            // Stopped from the OS.
            estado = EstadoGenerador.PARADO;
        } else if (!familia.contiene(astro)) {
            estado = EstadoGenerador.ASTRO_EQUIVOCADO;
        } else if (astro.tier() > tier) {
            estado = EstadoGenerador.TIER_INSUFICIENTE;
        } else if (energia.getEnergyStored() >= energia.getMaxEnergyStored() * (antes == EstadoGenerador.LLENO ? 0.95 : 1.0)) {
            estado = EstadoGenerador.LLENO;
        } else if (familia.necesitaMateria() && !alimentar()) {
            estado = EstadoGenerador.SIN_MATERIA;
            // sinComer only grows while a Quasar is out of matter; it resets to 0 whenever the
            // generator runs, so 400 ticks must pass with no food at all before the Quasar turns
            // back.
            if (astro == TipoAstro.CUASAR && ++sinComer >= TICKS_SIN_COMER_APAGA_CUASAR) {
                apagarCuasar();
            }
        } else {
            sinComer = 0;
            estado = EstadoGenerador.FUNCIONANDO;
            produccion = energia.producir(produccionDe(astro));
            // Life only drains while producing.
            if (Configuracion.generadorVidaAstros()) {
                gastarVida(astro);
            }
            // The milestone is checked once every 200 ticks, not on each tick.
            if (produccion > 0 && level.getGameTime() % 200 == 0 && level instanceof ServerLevel sl) {
                Hitos.dar(sl, propietario, worldPosition, "energia_astro");
            }
            // Fuel burns only on ticks that produce; a full or stopped generator keeps its
            // remaining ticks of matter.
            if (familia.necesitaMateria()) ticksMateria--;
        }

        // Start/stop sound on turning on or off, and a rejection sound on entering an error state.
        boolean estabaOn = antes == EstadoGenerador.FUNCIONANDO || antes == EstadoGenerador.LLENO;
        // A sound plays only on the edge between off and on, comparing the state before this tick
        // with the new one.
        if (estabaOn != encendido()) {
            sonar((encendido() ? SonidosGenerador.arranque(familia) : SonidosGenerador.apagado(familia)).get(),
                    0.8f);
        }
        if (estado != antes) {
            var rechazo = switch (estado) {
                case SIN_MATERIA -> ModSonidos.GENERADOR_SIN_MATERIA;
                case TIER_INSUFICIENTE -> ModSonidos.GENERADOR_TIER;
                case ASTRO_EQUIVOCADO -> ModSonidos.GENERADOR_ASTRO;
                default -> null;
            };
            if (rechazo != null) sonar(rechazo.get(), 0.8f);
        }

        // Sync at once on a state change; otherwise once a second if the production
        // changed or the machine is producing.
        if (estado != antes) {
            sincronizar();
        } else if (level.getGameTime() % 20 == 0
                && (produccion != produccionSincronizada || estado.produce())) {
            sincronizar();
        }
    }

    /** Life left in the cell, from 0 to 1; 1 if it has none set. */
    public float vida() {
        Float vida = inventario.getStackInSlot(SLOT_CELDA).get(ModComponentes.VIDA.get());
        // A missing life component reads as full; a negative value is held at 0.
        return vida == null ? 1f : Math.max(0f, vida);
    }

    /** How many ticks a full life lasts, scaled by the upgrades' consumption per tick. */
    private double ticksDeVida(TipoAstro astro) {
        double minutos = vidaMinutosPruebas > 0 ? vidaMinutosPruebas
                : astro.vidaMinutos() * Configuracion.generadorMultiplicadorVida();
        // Consumption is held to at least 0.05 so the division never blows up, and the result to
        // at least 1 tick so the life per tick in gastarVida stays finite.
        return Math.max(1d, minutos * 1200d / Math.max(0.05d, mejoras.efectos().consumoPorTick()));
    }

    /** Remaining life in seconds. */
    public int segundosDeVida() {
        TipoAstro astro = astroEnCelda();
        if (astro == null) return 0;
        // Example: life 0.5 with 12000 total ticks gives 300 seconds.
        return (int) Math.min(Integer.MAX_VALUE, Math.round(vida() * ticksDeVida(astro) / 20d));
    }

    /** Ticks of Dance left; 0 when the star is not dancing. */
    public int danza() {
        return danza;
    }

    /** When it last died, on the level's clock. */
    public long explosion() {
        return explosion;
    }

    /** Star that died last. {@code null} if none. */
    @Nullable
    public TipoAstro astroExplotado() {
        return astroExplotado;
    }

    /** Drains one tick of life from the cell; starts the Dance near the end and kills the star at 0. */
    private void gastarVida(TipoAstro astro) {
        ItemStack celda = inventario.getStackInSlot(SLOT_CELDA);
        double total = ticksDeVida(astro);
        // One tick takes 1/total of the full life. Example: 10 minutes with a consumption of 1
        // give 12000 ticks, so each tick removes about 0.0000833.
        float restante = (float) (vida() - 1d / total);
        if (restante <= 0f) {
            morir(astro);
            return;
        }
        celda.set(ModComponentes.VIDA.get(), restante);
        setChanged();
        // Ticks still left at this rate; the Dance starts once this reaches 600 (DANZA_TICKS) or
        // less, which is 30 seconds.
        int quedan = (int) Math.ceil(restante * total);
        if (quedan <= DANZA_TICKS && danza == 0) {
            danza = quedan;
            sonar(SonidosGenerador.agonia(familia).get(), 0.9f);
            sincronizar();
        } else if (danza > 0) {
            danza = quedan;
        }
    }

    private void morir(TipoAstro astro) {
        // The cell is copied and set back so the inventory sees the change; it stays in the slot
        // emptied of star and life.
        ItemStack vacia = inventario.getStackInSlot(SLOT_CELDA).copy();
        vacia.remove(ModComponentes.ASTRO.get());
        vacia.remove(ModComponentes.VIDA.get());
        danza = 0;
        // With no level the death time is 0, which still differs from Long.MIN_VALUE, so it counts
        // as a recorded death.
        explosion = level == null ? 0 : level.getGameTime();
        astroExplotado = astro;
        // Any event in progress ends with the star.
        ticksEvento = 0;
        factorEvento = 1f;
        inventario.setStackInSlot(SLOT_CELDA, vacia);
        sonar(SonidosGenerador.muerte(familia).get(), 1f);
        sincronizar();
    }

    /** Burns one unit of fuel if none is left burning. False without fuel. */
    private boolean alimentar() {
        // A unit still burning counts as food, so a new item is taken only when ticksMateria has
        // reached 0.
        if (ticksMateria > 0) return true;
        ItemStack comida = inventario.extractItem(SLOT_MATERIA, 1, false);
        if (comida.isEmpty()) return false;
        // Compressed Matter counts as PESO_COMPRIMIDA units of matter.
        int peso = comida.is(ModItems.MATERIA_COMPRIMIDA.get()) ? PESO_COMPRIMIDA : 1;
        // Example: 200 configured ticks with a combustion effect of 1 gives 200 ticks for one
        // unit, and 12800 for one Compressed Matter (weight 64).
        ticksMateria = ticksDeUnaCosa() * peso;
        tragar(peso);
        return true;
    }

    private int ticksDeUnaCosa() {
        return ticksPorMateriaPruebas > 0
                ? ticksPorMateriaPruebas
                : (int) Math.round(Configuracion.generadorTicksPorMateria()
                        * mejoras.efectos().combustion());
    }

    /**
     * Counts swallowed matter toward Gravitons, Exotic Matter and the ignition of the Quasar.
     * @param peso units swallowed: 1, or {@code PESO_COMPRIMIDA} for Compressed Matter.
     */
    private void tragar(int peso) {
        // The Supermassive Black Hole and the Quasar need less matter per product.
        TipoAstro astro = astroEnCelda();
        int cadaGraviton = astro == TipoAstro.CUASAR ? 4
                : astro == TipoAstro.AGUJERO_NEGRO_SUPERMASIVO ? 8 : TRAGADAS_POR_GRAVITON;
        int cadaExotica = astro == TipoAstro.CUASAR ? TRAGADAS_POR_EXOTICA_CUASAR
                : astro == TipoAstro.AGUJERO_NEGRO_SUPERMASIVO ? TRAGADAS_POR_EXOTICA_SUPERMASIVO
                : TRAGADAS_POR_EXOTICA;
        tragadas += peso;
        // Loops instead of one check because one Compressed Matter can yield several products at
        // once: weight 64 with 16 per Graviton gives 4 Gravitons.
        while (tragadas >= cadaGraviton) {
            tragadas -= cadaGraviton;
            darSalida(SLOT_SALIDA, ModItems.GRAVITONES.get());
        }
        tragadasExoticas += peso;
        while (tragadasExoticas >= cadaExotica) {
            tragadasExoticas -= cadaExotica;
            darSalida(SLOT_EXOTICA, ModItems.MATERIA_EXOTICA.get());
        }
        // With a Quasar Crown in place, a Supermassive Black Hole becomes a Quasar after
        // swallowing enough matter; without the Crown the count resets.
        if (astro == TipoAstro.AGUJERO_NEGRO_SUPERMASIVO) {
            if (!inventario.getStackInSlot(SLOT_CORONA).isEmpty()) {
                tragadasCuasar += peso;
                // encenderCuasar resets the counter; any weight beyond 32 in the same swallow is
                // lost.
                if (tragadasCuasar >= TRAGADAS_PARA_CUASAR) encenderCuasar();
            } else {
                tragadasCuasar = 0;
            }
        }
    }

    private void darSalida(int slot, Item item) {
        ItemStack salida = inventario.getStackInSlot(slot);
        // At 64 the output slot is full and the product is dropped, while the counter has already
        // been reduced.
        if (salida.getCount() < 64) {
            inventario.setStackInSlot(slot, new ItemStack(item, salida.getCount() + 1));
        }
    }

    /**
     * Whether an injection of compressed matter is accepted: formed, a family that eats
     * matter, a valid star of a reachable tier and little fuel left burning.
     */
    public boolean puedeRecibirInyeccion() {
        TipoAstro astro = astroEnCelda();
        // The same checks as the server tick, minus the full buffer and the OS stop, plus the
        // limit on fuel already loaded.
        return formado
                && familia.necesitaMateria()
                && astro != null
                && familia.contiene(astro)
                && astro.tier() <= tier
                && ticksMateria < 200;
    }

    /** Injects one compressed matter if it is allowed; returns whether it did. */
    public boolean inyectar() {
        if (!puedeRecibirInyeccion()) return false;
        // Same as burning one Compressed Matter, without going through the inventory.
        ticksMateria += ticksDeUnaCosa() * PESO_COMPRIMIDA;
        tragar(PESO_COMPRIMIDA);
        sincronizar();
        return true;
    }

    /** The Supermassive Black Hole in the cell becomes a Quasar. */
    private void encenderCuasar() {
        tragadasCuasar = 0;
        cambiarAstroDeLaCelda(TipoAstro.CUASAR);
        if (level instanceof ServerLevel sl) Hitos.dar(sl, propietario, worldPosition, "cuasar_encendido");
        if (level != null) sonar(ModSonidos.CUASAR_ENCENDIDO.get(), 0.9f);
    }

    /** The Quasar turns back into a Supermassive Black Hole in the cell. */
    private void apagarCuasar() {
        sinComer = 0;
        tragadasCuasar = 0;
        cambiarAstroDeLaCelda(TipoAstro.AGUJERO_NEGRO_SUPERMASIVO);
        sonar(ModSonidos.CUASAR_APAGADO.get(), 0.8f);
    }

    private void cambiarAstroDeLaCelda(TipoAstro nuevo) {
        ItemStack copia = inventario.getStackInSlot(SLOT_CELDA).copy();
        // An empty cell is left as it is.
        if (copia.isEmpty()) return;
        copia.set(ModComponentes.ASTRO.get(), nuevo);
        inventario.setStackInSlot(SLOT_CELDA, copia);
        sincronizar();
    }

    /**
     * Generation per tick: the base of the star, the configured multiplier, the upgrade
     * bonus (capped at 30%) and the random events or the Cepheid oscillation.
     */
    private int produccionDe(TipoAstro astro) {
        double base = astro.fePorTick() * Configuracion.generadorMultiplicador()
                * (1d + Math.min(0.30d, mejoras.efectos().extra()));
        // The event counter drops one per producing tick; at 0 the factor falls back to 1 before a
        // new event may start on the same tick.
        if (ticksEvento > 0) ticksEvento--;
        else factorEvento = 1f;
        // Chances per tick of each event.
        float azar = level.random.nextFloat();
        switch (astro) {
            case ESTRELLA_FULGURANTE -> {
                if (ticksEvento == 0 && azar < 1f / 600f) {
                    empezarEvento(60, 5f, ModSonidos.REACTOR_FULGURACION.get());
                }
            }
            case HIPERGIGANTE -> {
                if (ticksEvento == 0 && azar < 1f / 900f) {
                    empezarEvento(40, 3f, ModSonidos.CRISOL_ERUPCION.get());
                }
            }
            case MAGNETAR -> {
                if (ticksEvento == 0 && azar < 1f / 1200f) {
                    empezarEvento(20, 4f, ModSonidos.ESTABILIZADOR_ESTALLIDO.get());
                }
            }
            case VARIABLE_CEFEIDA -> base *= factorCefeida(level.getGameTime());
            default -> {
            }
        }
        // Rounded and held to Integer.MAX_VALUE, so a large multiplier cannot overflow the int.
        return (int) Math.min(Integer.MAX_VALUE, Math.round(base * factorEvento));
    }

    private void empezarEvento(int ticks, float factor, SoundEvent sonido) {
        ticksEvento = ticks;
        factorEvento = factor;
        sonar(sonido, 0.75f);
    }

    private void sincronizarProduccion() {
        produccionSincronizada = produccion;
    }

    @Override
    protected void sincronizar() {
        sincronizarProduccion();
        super.sincronizar();
    }

    @Override
    public void tickCliente() {
        if (level != null && formado) {
            // The counter resets to 0 on any tick the machine is off.
            ticksEncendido = encendido() ? ticksEncendido + 1 : 0;
            alTickEnCliente.accept(this);
        }
        // The Dance counts down only while producing.
        if (danza > 0 && estado.produce()) danza--;

        // A new death seen within a second of happening plays the Final on this client.
        if (level != null && formado && explosion != explosionVista) {
            // The sentinel explosionVista starts one above Long.MIN_VALUE, so the first comparison
            // always differs; that first sighting only records the value and never plays the
            // Final, so loading a chunk does not replay an old death.
            finalVivo = explosionVista != Long.MIN_VALUE + 1
                    && level.getGameTime() - explosion < 20L
                    && astroExplotado != null;
            explosionVista = explosion;
        }
        if (finalVivo && level != null && astroExplotado != null) {
            float tAbs = (level.getGameTime() - explosion) / 20f;
            if (tAbs > DanzaAstro.duracionFinal(astroExplotado)) {
                finalVivo = false;
            } else {
                ParticulasAstro.finalTic(level,
                        Vec3.atCenterOf(worldPosition).add(0, familia.centroY() - 0.5d, 0),
                        astroExplotado.radio() / 16f, astroExplotado, tAbs,
                        Math.max(0.8d, familia.medioAncho() * 0.95d));
            }
        }
        if (level == null || !formado || !estado.produce()) return;
        TipoAstro astro = astroEnCelda();
        if (astro == null) return;
        double radioMundo = astro.radio() / 16f;
        Vec3 centro = Vec3.atCenterOf(worldPosition).add(0, familia.centroY() - 0.5d, 0);
        ParticulasAstro.emitir(level, centro, radioMundo, astro, 0.5f, 0.35f);
        if (danza > 0) {
            // More and faster particles as the Dance advances.
            float avance = DanzaAstro.avance(danza, DANZA_TICKS);
            // One particle burst at the start of the Dance, up to four near its end.
            for (int i = 0; i < 1 + (int) (avance * 3f); i++) {
                ParticulasAstro.emitir(level, centro, radioMundo, astro, 0.5f, 0.35f + 0.4f * avance);
            }
        }
    }

    @Override
    @Nullable
    public TipoAstro astroDibujado() {
        // Only a star this family can hold is drawn.
        TipoAstro astro = astroEnCelda();
        return formado && astro != null && familia.contiene(astro) ? astro : null;
    }

    @Override
    public float escalaAstroDibujado(float partialTick) {
        TipoAstro astro = astroDibujado();
        return astro == null ? 0f : astro.escalaGenerador() * poseDanza(partialTick).escala();
    }

    @Override
    public int tinteAstroDibujado(float partialTick) {
        return poseDanza(partialTick).tinte();
    }

    @Override
    public float velocidadAstroDibujado(float partialTick) {
        return poseDanza(partialTick).velocidad();
    }

    /** Light of the star in the current Dance pose. */
    public float luzDanza(float partialTick) {
        return poseDanza(partialTick).luz();
    }

    /**
     * Pose of the drawn star while the Dance lasts; {@link DanzaAstro.Pose#NORMAL} otherwise.
     * Uses the {@link RelojAnimacion#segundos} clock.
     */
    public DanzaAstro.Pose poseDanza(float partialTick) {
        TipoAstro astro = astroDibujado();
        if (astro == null || danza <= 0 || level == null) {
            return DanzaAstro.Pose.NORMAL;
        }
        // Subtracting partialTick makes the progress move smoothly between ticks.
        float avance = DanzaAstro.avance(danza - partialTick, DANZA_TICKS);
        return DanzaAstro.pose(astro, avance,
                RelojAnimacion.segundos(level.getGameTime(), partialTick), worldPosition.hashCode());
    }

    @Override
    public boolean salidaLlena() {
        return estado == EstadoGenerador.LLENO;
    }

    public int ticksEncendido() {
        return ticksEncendido;
    }

    public EstadoGenerador estado() {
        return estado;
    }

    public boolean evento() {
        return ticksEvento > 0;
    }

    public int produccion() {
        return produccion;
    }

    private final ContainerData datos = crearDatos();

    /** Number of values shared with the menu. */
    public static final int DATOS = 16;

    private ContainerData crearDatos() {
        return DatosMenu.de(
                () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
                () -> estado.ordinal(),
                () -> astroEnCelda() == null ? 0 : astroEnCelda().ordinal() + 1,
                () -> tier,
                () -> DatosMenu.bajo(produccion),
                () -> DatosMenu.alto(produccion),
                () -> DatosMenu.bajo(energia.getEnergyStored()),
                () -> DatosMenu.alto(energia.getEnergyStored()),
                // Seconds of fuel left, counting the matter slot.
                () -> Math.min(ticksMateria / 20
                        + inventario.getStackInSlot(SLOT_MATERIA).getCount()
                        * Configuracion.generadorTicksPorMateria() / 20,
                        32000),
                () -> ticksEvento > 0 ? 1 : 0,
                () -> estadoOs.packEstado(),
                () -> Math.min(tragadas, 32000),
                () -> DatosMenu.permil(Math.round(vida() * 1000), 1000L),
                () -> DatosMenu.bajo(segundosDeVida()),
                () -> DatosMenu.alto(segundosDeVida()),
                () -> danza > 0 ? 1 : 0
        );
    }

    public ContainerData datos() {
        return datos;
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new GeneradorMenu(id, inventarioJugador, this, datos);
    }

    /** Running or full: the star is lit. */
    public boolean encendido() {
        return estado == EstadoGenerador.FUNCIONANDO || estado == EstadoGenerador.LLENO;
    }

    /**
     * Animation by on/off state. The clips are named after the model
     * (`{modelo}.reposo`, `.arranque`, `.funcionando`, `.apagado`, `.evento`). The
     * animation is only set when the state changes; families with full animations
     * play the start or stop clip on the change.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        controladores.add(new AnimationController<>(this, "generador", 10, e -> {
            var on = encendido();
            RawAnimation anim;
            // Families without full animations, the first frame (encendidoAntes null) and frames
            // with no change all pick the looping clip; only a real on/off change of a full family
            // picks the start or stop clip.
            if (!familia.animacionesCompletas() || encendidoAntes == null || encendidoAntes == on) {
                anim = on ? animFuncionando : animReposo;
            } else {
                anim = on ? animArranque : animApagado;
            }
            // Setting the animation only on the first frame or on a change keeps the controller
            // from restarting the start or stop clip every frame.
            if (encendidoAntes == null || encendidoAntes != on) {
                e.getController().setAnimation(anim);
            }
            encendidoAntes = on;
            return PlayState.CONTINUE;
        }));
        // Event clip, only for families with full animations and while an event is running.
        controladores.add(new AnimationController<>(this, "evento", 4,
                e -> familia.animacionesCompletas() && encendido() && evento()
                        ? e.setAndContinue(animEvento)
                        : PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.putInt("tragadas", tragadas);
        tag.putInt("tragadasExoticas", tragadasExoticas);
        tag.putInt("tragadasCuasar", tragadasCuasar);
        tag.putInt("sinComer", sinComer);
        tag.putString("estado", estado.name());
        tag.putInt("produccion", produccion);
        tag.putInt("ticksMateria", ticksMateria);
        tag.putInt("ticksEvento", ticksEvento);
        tag.putFloat("factorEvento", factorEvento);
        tag.putInt("danza", danza);
        tag.putLong("explosion", explosion);
        if (astroExplotado != null) tag.putString("astroExplotado", astroExplotado.getSerializedName());
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Capacity first: the energy does not fit in a smaller buffer than the real one.
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        aplicarCapacidad();
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        tragadas = tag.getInt("tragadas");
        tragadasExoticas = tag.getInt("tragadasExoticas");
        tragadasCuasar = tag.getInt("tragadasCuasar");
        sinComer = tag.getInt("sinComer");
        try {
            // An unknown or missing name falls back to SIN_ASTRO instead of failing the load.
            estado = EstadoGenerador.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            estado = EstadoGenerador.SIN_ASTRO;
        }
        produccion = tag.getInt("produccion");
        ticksMateria = tag.getInt("ticksMateria");
        ticksEvento = tag.getInt("ticksEvento");
        factorEvento = tag.contains("factorEvento") ? tag.getFloat("factorEvento") : 1f;
        danza = tag.getInt("danza");
        // With no saved death the value stays at the "no death" sentinel.
        explosion = tag.contains("explosion") ? tag.getLong("explosion") : Long.MIN_VALUE;
        astroExplotado = tag.contains("astroExplotado")
                ? TipoAstro.porId(tag.getString("astroExplotado")) : null;
        estadoOs.cargar(tag);
    }

    @Override
    protected String tablaHitbox() {
        return familia.modelo();
    }

}

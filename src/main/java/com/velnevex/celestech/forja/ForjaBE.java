/*
 * Runs a multiblock forge that takes one nebula core carrying an astro and writes that astro onto
 * a single empty containment cell, spending energy each tick. The server tick drives a state
 * machine: INACTIVA tries to start, FORJANDO spends energy and advances progreso until it reaches
 * duracion, and COMPLETADA or APAGANDO wait out their duration before returning to INACTIVA. Every
 * state change goes through cambiarEstado, which resets ticksEstado, plays a sound, lights the
 * central block and syncs. The client predicts progress between syncs, emits particles and lets
 * GeckoLib pick the animation from estado. Menus read live values through datos, and pipes reach
 * the slots only through a view that blocks taking out the core.
 */
package com.velnevex.celestech.forja;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.astro.ConAstroVisible;
import com.velnevex.celestech.astro.ParticulasAstro;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.item.CeldaContencionItem;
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
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.Locale;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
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
 * Controlador del multibloque de la forja: convierte el astro de un núcleo de nebulosa en una
 * celda de contención llena.
 */
public class ForjaBE extends ControladorBE
        implements GeoBlockEntity, MenuProvider, ConAstroVisible, Mejorable, ConAvisos, ConAcciones {

    /**
     * Carcasa 3×3 de cuatro capas. {@code M} marca el controlador y {@code .} el hueco interior.
     */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[]{ "CCC", "CMC", "CCC" },
            new String[]{ "CCC", "C.C", "CCC" },
            new String[]{ "CCC", "C.C", "CCC" },
            new String[]{ "CCC", "CCC", "CCC" });

    /**
     * Slot 0 holds cores, up to 64. Slot 1 holds a single cell that is both the input, while
     * empty, and the output once the astro is written into it.
     */
    public static final int SLOT_NUCLEO = 0;
    public static final int SLOT_CELDA = 1;

    /** Tier máximo de astro que admite la forja. */
    public static final int TIER_MAXIMO = 4;

    /** Ticks sin energía antes de rendirse. */
    private static final int PACIENCIA_SIN_ENERGIA = 200;

    /** Último progreso sincronizado, para no reenviar a cada tick. */
    private int progresoEnviado = -1;

    // --- Animaciones ------------------------------------------------------------------------
    /** Color de las chispas en las puntas de los brazos. */
    private static final int CHISPA_BRAZO = 0xFF9A3A;

    /**
     * One animation per EstadoForja value, chosen in registerControllers; the idle loop also
     * closes the completion and shutdown sequences.
     */
    private static final RawAnimation ANIM_INACTIVA =
            RawAnimation.begin().thenLoop("animation.forja.inactiva");
    /**
     * Plays the start-up clip once, then loops the forging clip for as long as estado stays
     * FORJANDO.
     */
    private static final RawAnimation ANIM_FORJANDO = RawAnimation.begin()
            .then("animation.forja.arranque", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.forja.forjando");
    /**
     * Completion plays its clip, then the shutdown clip, then settles into the idle loop without
     * needing a new state.
     */
    private static final RawAnimation ANIM_COMPLETADA = RawAnimation.begin()
            .then("animation.forja.completada", Animation.LoopType.PLAY_ONCE)
            .then("animation.forja.apagado", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.forja.inactiva");
    private static final RawAnimation ANIM_APAGADO = RawAnimation.begin()
            .then("animation.forja.apagado", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.forja.inactiva");

    /**
     * Per-instance GeckoLib cache, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    /**
     * The two base figures are the same ones aplicarCapacidad later scales through the upgrades,
     * so they must be kept in step with it; the store is handed this::marcarSucio.
     */
    private final AlmacenEnergia energia = new AlmacenEnergia(200_000, 20_000, 0, this::marcarSucio);

    // --- Mejoras ----------------------------------------------------------------------------
    /** Zócalos de mejora de la forja. */
    public static final int ZOCALOS = 3;
    /**
     * Three upgrade slots. The filter accepts only the four listed upgrade types and rejects any
     * other. The change callback saves, recomputes the energy limits and syncs, in that order.
     */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS, t -> switch (t) {
        case VELOCIDAD, EFICIENCIA, CAPACIDAD, REFRIGERACION -> true;
        default -> false;
    }, () -> {
        setChanged();
        aplicarCapacidad(); // la capacidad depende de las mejoras
        sincronizar();
    });

    /**
     * Mejorable hook; upgrade menus and the drop handler reach the upgrade slots through this
     * store.
     */
    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    /** Recalcula capacidad y transferencia de energía con las mejoras vigentes. */
    private void aplicarCapacidad() {
        energia.fijarCapacidad(
                mejoras.capacidad(200_000),
                mejoras.capacidad(20_000));
    }

    /**
     * Raw two-slot storage with no port restriction. A change only marks the block entity for
     * saving and does not sync.
     */
    private final ItemStackHandler inventario = new ItemStackHandler(2) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // A core without the ASTRO component is rejected, and so is a cell that already
            // carries one. Cell tier is not checked here; motivoParaNoEmpezar compares it with the
            // astro later.
            return slot == SLOT_NUCLEO
                    // Sólo núcleos de nebulosa que ya llevan un astro.
                    ? stack.is(ModItems.NUCLEO_NEBULOSA.get()) && stack.has(ModComponentes.ASTRO.get())
                    // Sólo celdas vacías: una celda con astro no entra.
                    : stack.getItem() instanceof CeldaContencionItem
                            && !stack.has(ModComponentes.ASTRO.get());
        }

        @Override
        public int getSlotLimit(int slot) {
            // A limit of 1 in the cell slot means each cycle fills exactly one cell; tickForjando
            // also copies it with a count of 1.
            return slot == SLOT_CELDA ? 1 : 64;
        }
    };

    /** Acceso desde puertos: el núcleo nunca se extrae por aquí. */
    private final IItemHandler itemsPuertos = new IItemHandler() {
        @Override
        public int getSlots() {
            // Port view over the same two slots. Insertion, limits and validity all delegate to
            // inventario, so the filters above also apply to pipes.
            return 2;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inventario.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simular) {
            return inventario.insertItem(slot, stack, simular);
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventario.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return inventario.isItemValid(slot, stack);
        }

        @Override
        public ItemStack extractItem(int slot, int cantidad, boolean simular) {
            // Por el puerto sólo se sacan celdas que ya tienen un astro forjado.
            if (slot == SLOT_CELDA && inventario.getStackInSlot(SLOT_CELDA).has(ModComponentes.ASTRO.get())) {
                // Only the cell slot gives anything, and only once the cell holds an astro. Both
                // an empty cell and the core return EMPTY, and the simulate flag is passed through
                // unchanged.
                return inventario.extractItem(slot, cantidad, simular);
            }
            return ItemStack.EMPTY;
        }
    };

    /**
     * Menu values in a fixed index order the screen depends on: energy, progress, estado ordinal,
     * astro ordinal plus one, tier, seconds, ticksEstado, consumption and packed OS state.
     * Progress reports 1000 in COMPLETADA and 0 outside a cycle. ticksEstado is capped at 32000 so
     * it stays within the 16-bit range of synced container data. The lambdas read fields when they
     * are called, so it does not matter that estadoOs is declared further down.
     */
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> this.estado == EstadoForja.FORJANDO
                    ? DatosMenu.permil(this.progreso, this.duracion)
                    : this.estado == EstadoForja.COMPLETADA ? 1000 : 0,
            () -> this.estado.ordinal(),
            () -> {
                TipoAstro astroActual = astroMostrado();
                // The ordinal is shifted by one so that 0 can mean no astro; the first TipoAstro
                // is sent as 1.
                return astroActual == null ? 0 : astroActual.ordinal() + 1;
            },
            () -> tier,
            () -> {
                // Segundos restantes al forjar; si no, la duración total del astro mostrado.
                TipoAstro astroActual = astroMostrado();
                // Ceiling division by 20 ticks per second. With duracion 300 and progreso 281 it
                // gives (19+19)/20 = 1 second; with progreso 300 it gives 0.
                return this.estado == EstadoForja.FORJANDO
                        ? (this.duracion - this.progreso + 19) / 20
                        : astroActual == null ? 0 : (ticksDeForja(astroActual.tier()) + 19) / 20;
            },
            () -> Math.min(this.ticksEstado, 32000),
            () -> astroMostrado() == null ? 0 : consumoPorTick(astroMostrado().tier()),
            () -> this.estadoOs.packEstado());

    /** Estado del OS de la máquina. */
    private final EstadoOs estadoOs = new EstadoOs();

    public EstadoOs estadoOs() {
        return estadoOs;
    }

    /** Escala de volumen fijada en el OS. */
    public float volumenOs() {
        // Multiplies every sound in sonar; a value of 0 or less mutes the forge entirely.
        return estadoOs.escalaVolumen();
    }

    /** Paro del OS: congela el progreso. */
    public boolean parada() {
        // False while level is unset. When true it stops INACTIVA from starting, freezes FORJANDO
        // without spending energy, and halts the client's progress prediction.
        return level != null && estadoOs.parada(level, worldPosition);
    }

    /** Puntas de los brazos, de donde salen las chispas en cliente. */
    public final VisualForja visual = new VisualForja();

    /**
     * estado is the state machine's current value. astro is set for a whole cycle and through the
     * COMPLETADA or APAGANDO tail, and is cleared when the forge returns to INACTIVA.
     */
    private EstadoForja estado = EstadoForja.INACTIVA;
    @Nullable
    private TipoAstro astro;
    /**
     * Work units from 0 up to duracion; each powered tick adds mejoras.pasos(), capped at
     * duracion.
     */
    private int progreso;
    /**
     * Starts at 1, and loading keeps it at least 1, because progresoPorcentaje and crecimiento
     * divide by it.
     */
    private int duracion = 1;

    /** Duración forzada para pruebas (0 = la normal). */
    private int duracionForzada;

    /** Ticks desde el último cambio de estado. */
    private int ticksEstado;

    /**
     * Consecutive ticks where consumption failed. Pause, overheating and any successful tick reset
     * it to 0.
     */
    private int ticksSinEnergia;

    public ForjaBE(BlockPos pos, BlockState estadoBloque) {
        super(ModBlockEntities.FORJA.get(), pos, estadoBloque);
    }

    /**
     * Layout the base class checks: the controller sits in the top layer's centre above a
     * two-block hollow core.
     */
    @Override
    protected Multibloque estructura() {
        return ESTRUCTURA;
    }

    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    /** Si la estructura se deshace mientras forja, la forja se apaga. */
    @Override
    protected void alDeshacer() {
        // Only an active cycle is interrupted. COMPLETADA and APAGANDO simply run out their timers
        // in tickServidor.
        if (estado == EstadoForja.FORJANDO) {
            cambiarEstado(EstadoForja.APAGANDO);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Energía e ítems
    // ------------------------------------------------------------------------------------------

    @Override
    public IEnergyStorage energia() {
        // The energy store is exposed directly, while items() returns the restricted port view
        // instead of inventario.
        return energia;
    }

    @Override
    public IItemHandler items() {
        // Pipes get itemsPuertos, so they can never pull the core or an unfilled cell.
        return itemsPuertos;
    }

    @Override
    public IItemHandler inventarioParaSoltar() {
        // Al romperse suelta el inventario y también los módulos.
        return new ItemsUnidos(inventario, mejoras);
    }

    /**
     * Unrestricted handler for code that must reach both slots, such as the menu.
     */
    public ItemStackHandler inventario() {
        return inventario;
    }

    // ------------------------------------------------------------------------------------------
    // Botón derecho
    // ------------------------------------------------------------------------------------------

    @Override
    protected void usarSinItem(Player jugador) {
        // Shift-use empties the slots straight from the raw handler, bypassing the port rules. The
        // core stays in place while forging, but the cell is still taken out; the next server tick
        // then finds no cell and switches to APAGANDO.
        if (jugador.isShiftKeyDown()) {
            // Todo al inventario del jugador, salvo el núcleo mientras se forja.
            for (int i = 0; i < inventario.getSlots(); i++) {
                if (estado == EstadoForja.FORJANDO && i == SLOT_NUCLEO) {
                    continue;
                }
                jugador.getInventory()
                        .placeItemBackInInventory(inventario.extractItem(i, 64, false));
            }
            return;
        }

        // The else branch runs whenever either test fails, so it also handles a formed forge used
        // by a player that is not a ServerPlayer.
        if (formado && jugador instanceof ServerPlayer sp) {
            if (estadoOs.osIniciado) {
                // Con el OS iniciado, algunas apps abren su propio menú.
                int ix = 69;
                int iy = 176;
                // appActivaId 3 opens the upgrades menu and 4 opens the tier menu. Any other app,
                // or an OS that is not started, falls through to the forge's own menu.
                if (estadoOs.appActivaId == 3) {
                    sp.openMenu(
                            new SimpleMenuProvider(
                                    (id, inv, j) -> new MejorasMenu(
                                            id, inv, this, ix, iy),
                                    Component.translatable(
                                            "gui.celestech.mejoras.titulo", getDisplayName())),
                            buf -> {
                                buf.writeBlockPos(worldPosition);
                                buf.writeInt(ix);
                                buf.writeInt(iy);
                            });
                    return;
                }
                if (estadoOs.appActivaId == 4) {
                    sp.openMenu(
                            new SimpleMenuProvider(
                                    (id, inv, j) -> new TierMenu(
                                            id, inv, this, ix, iy),
                                    Component.translatable(
                                            "gui.celestech.tier.titulo", getDisplayName())),
                            buf -> {
                                buf.writeBlockPos(worldPosition);
                                buf.writeInt(ix);
                                buf.writeInt(iy);
                            });
                    return;
                }
            }
            // The forge's own menu sends only the position in its buffer.
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        } else {
            // Sin estructura el estado se informa por chat.
            mostrarEstado(jugador);
        }
    }

    @Override
    public void accion(
            @Nullable ServerPlayer jugador,
            int accion,
            int valor
    ) {
        // An action is forwarded only with a player present, and the forge saves and syncs only
        // when estadoOs reports it handled the action.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
            setChanged();
            sincronizar();
        }
    }

    private void mostrarEstado(Player jugador) {
        // Without a structure, only a red error is sent and the status lines are skipped.
        if (!formado) {
            AvisoError.enviar(jugador,
                    Component.translatable("mensaje.celestech.forja.sin_estructura")
                            .withStyle(ChatFormatting.RED));
            return;
        }

        // The state key is built from the lowercased enum name, so FORJANDO becomes
        // estado.celestech.forjando. Locale.ROOT keeps that lowercasing independent of the
        // server's locale.
        jugador.displayClientMessage(
                Component.translatable(
                        "mensaje.celestech.forja.estado",
                        tier,
                        Component.translatable(
                                "estado.celestech." + estado.name().toLowerCase(Locale.ROOT)
                        ),
                        energia.getEnergyStored(),
                        energia.getMaxEnergyStored()
                ).withStyle(ChatFormatting.AQUA),
                false
        );

        // While forging with an astro it shows the percentage. Otherwise it shows the first
        // blocking reason in yellow, or nothing if the forge could start.
        if (estado == EstadoForja.FORJANDO && astro != null) {
            jugador.displayClientMessage(
                    Component.translatable(
                            "mensaje.celestech.forja.progreso",
                            astro.nombre(),
                            progresoPorcentaje()
                    ),
                    false
            );
        } else {
            Component motivo = motivoParaNoEmpezar();
            if (motivo != null) {
                jugador.displayClientMessage(
                        motivo.copy().withStyle(ChatFormatting.YELLOW),
                        false
                );
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Consumo y duración por tier, según la configuración
    // ------------------------------------------------------------------------------------------

    public static int consumoPorTick(int tier) {
        // Per-tier energy per tick read from Configuracion before upgrades; intentarEmpezar and
        // tickForjando pass it through mejoras.consumo. It is static so callers can query it
        // without an instance.
        return Configuracion.forjaConsumo(tier);
    }

    /**
     * Base cycle length in ticks for a tier, used unless a test duration is forced.
     */
    public static int ticksDeForja(int tier) {
        return Configuracion.forjaTicks(tier);
    }

    // ------------------------------------------------------------------------------------------
    // Tick y visuales
    // ------------------------------------------------------------------------------------------

    @Override
    public void tickServidor() {
        // The base tick runs before the OS watch and the state machine.
        super.tickServidor();

        // Vigilancia periódica del OS.
        if (level != null && estadoOs.vigilarPulso(level, worldPosition)) {
            setChanged();
        }

        // INACTIVA retries the start on every tick, so inserting a missing item or adding energy
        // lets it start without any other trigger.
        switch (estado) {
            case INACTIVA -> {
                // Sólo arranca con la estructura formada y sin paro.
                if (formado && !parada()) {
                    intentarEmpezar();
                }
            }
            case FORJANDO -> tickForjando();
            // The server counts ticksEstado only in these two states. When a state reaches its
            // duracion(), the forge clears the astro and goes idle. The shutdown sound at tick 60
            // of COMPLETADA plays only if that state lasts longer than 60 ticks.
            case COMPLETADA, APAGANDO -> {
                ticksEstado++;
                if (ticksEstado >= estado.duracion()) {
                    // Clearing astro makes astroMostrado fall back to the core in the slot and
                    // hides the drawn astro.
                    astro = null;
                    cambiarEstado(EstadoForja.INACTIVA);
                } else if (estado == EstadoForja.COMPLETADA && ticksEstado == 60) {
                    sonar(ModSonidos.FORJA_APAGADO.get(), 0.75f);
                }
            }
        }
    }

    /** Gancho de cliente, llamado cada tick mientras la forja está formada. */
    public static Consumer<ForjaBE> alTickEnCliente = fb -> {};

    @Override
    public void tickCliente() {
        // The client hook is a static no-op by default and is called only when a level is set and
        // the structure is formed.
        if (level != null && formado) {
            alTickEnCliente.accept(this);
        }
        // El cliente avanza el progreso por su cuenta entre sincronizaciones.
        if (estado == EstadoForja.FORJANDO && progreso < duracion
                && !mejoras.sobrecalentada() && !parada()) {
            // Uses the same step size and the same overheat and pause stops as the server, capped
            // at duracion. The server sends its own progreso at multiples of 20.
            progreso = Math.min(duracion, progreso + mejoras.pasos());
        }
        // Unlike the server, the client counts ticksEstado in every state; that count drives the
        // 25-tick visibility window and the screen.
        ticksEstado++;

        // Partículas del astro, con un radio que crece junto con él.
        if (level != null && astroVisible()) {
            // astroVisible guarantees astro is non-null here. The radius grows with the cycle: a
            // radioForja of 8 at half progress gives 8 × 0.5 / 16 = 0.25.
            double radio = astro.radioForja() * crecimiento(0f) / 16.0f;
            ParticulasAstro.emitir(level,
                    Vec3.atCenterOf(worldPosition).add(0, 1.5, 0),
                    radio, astro, 0.5f, 0.35f);
        }

        if (level != null) {
            particulasMaquina();
        }
    }

    /** Último estado visto por las partículas, para detectar el final de una forja. */
    private int estadoParticulas = -1;

    /**
     * Runs on every client tick that has a level: arm sparks while forging, plus a one-time burst
     * when a cycle ends.
     */
    private void particulasMaquina() {
        RandomSource r = level.random;

        if (estado == EstadoForja.FORJANDO && formado) {
            // Picks one of eight arm tips at random. A tip whose y is 0 emits nothing; otherwise
            // there is a 40% chance of sparks.
            double[] punta = visual.puntas[r.nextInt(8)];
            if (punta[1] != 0 && r.nextFloat() < 0.4f) {
                // Chispas en la punta de un brazo.
                for (int i = 1 + r.nextInt(3); i > 0; i--) {
                    level.addParticle(
                            ModParticulas.de(ModParticulas.CHISPA, CHISPA_BRAZO, 0.8f + 0.4f * r.nextFloat()),
                            punta[0], punta[1], punta[2],
                            (r.nextFloat() - 0.5f) * 0.12f, r.nextFloat() * 0.07f,
                            (r.nextFloat() - 0.5f) * 0.12f);
                }
                // There is an extra 20% chance of a glow at the tip whenever sparks were emitted.
                if (r.nextFloat() < 0.2f) {
                    level.addParticle(ModParticulas.de(ModParticulas.FULGOR, CHISPA_BRAZO, 0.7f),
                            punta[0], punta[1], punta[2], 0, 0, 0);
                }
            }
        }

        // Estallido al pasar de FORJANDO a COMPLETADA.
        if (estadoParticulas == EstadoForja.FORJANDO.ordinal()
                && estado == EstadoForja.COMPLETADA && astro != null) {
            Vec3 c = Vec3.atCenterOf(worldPosition)
                    .add(0, 1.5, 0);
            int col = astro.color();
            for (int i = 0; i < 40; i++) {
                // Normalised Gaussian components give a uniformly random direction. Each particle
                // starts 0.3 blocks out from the centre and moves along that direction.
                Vec3 d = new Vec3(
                        r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize();
                Vec3 p = c.add(d.scale(0.3));
                level.addParticle(ModParticulas.de(ModParticulas.CHISPA, col, 1.2f),
                        p.x, p.y, p.z, d.x * 0.32, d.y * 0.32 + 0.05, d.z * 0.32);
                // Over the 40 iterations, every second one adds a wind particle (20 in total), and
                // every seventh one (i = 0, 7, …, 35) adds a glow (6 in total).
                if (i % 2 == 0) {
                    level.addParticle(ModParticulas.de(ModParticulas.VIENTO, col, 1.8f + r.nextFloat()),
                            p.x, p.y, p.z, d.x * 0.12, d.y * 0.12, d.z * 0.12);
                }
                if (i % 7 == 0) {
                    level.addParticle(ModParticulas.de(ModParticulas.FULGOR, col, 2.2f),
                            p.x, p.y, p.z, d.x * 0.06, d.y * 0.06, d.z * 0.06);
                }
            }
        }
        // Recorded after both checks so that the next tick compares against this tick's state.
        estadoParticulas = estado.ordinal();
    }

    /** Suena sólo en el servidor, escalado por el volumen del OS. */
    private void sonar(SoundEvent sonido, float volumen) {
        // Sounds play only on the server, with no excluded player, so all nearby players hear
        // them. The final volume is the base times the OS scale, for example 0.8 × 0.5 = 0.4.
        if (level == null || level.isClientSide || volumenOs() <= 0) {
            return;
        }
        Vec3 c = Vec3.atCenterOf(worldPosition).add(0, 1.5, 0);
        level.playSound(null, c.x, c.y, c.z, sonido, SoundSource.BLOCKS, volumen * volumenOs(), 1f);
    }

    /** Fuerza una duración de forja concreta para pruebas (0 = la normal). */
    public void fijarDuracionParaPruebas(int ticks) {
        // Negative values clamp to 0, which means the normal configured duration.
        duracionForzada = Math.max(0, ticks);
    }

    /**
     * Para pruebas: fija la duración y, si se da {@code otro}, cambia el astro del núcleo. Si ya
     * se está forjando con duración forzada, reinicia el ciclo con ella.
     */
    public void reforjarParaPruebas(int ticks, @Nullable TipoAstro otro) {
        // The core's astro is replaced even when the forge is idle, so the next start picks up the
        // new astro. The running cycle restarts from 0 only when the forge is forging and a
        // duration above 0 is forced.
        fijarDuracionParaPruebas(ticks);
        ItemStack nucleo = inventario.getStackInSlot(SLOT_NUCLEO);
        if (otro != null && !nucleo.isEmpty()) {
            nucleo.set(ModComponentes.ASTRO.get(), otro);
        }
        if (estado != EstadoForja.FORJANDO || duracionForzada <= 0) {
            return;
        }
        if (otro != null) {
            astro = otro;
        }
        duracion = duracionForzada;
        progreso = 0;
        setChanged();
        sincronizar();
    }

    /** Motivo por el que la forja no puede trabajar, o null si todo está en orden. */
    @Nullable
    public Component motivoParaNoEmpezar() {
        // Checks run in order and the first failure is returned. A tier-3 astro in a tier-2 casing
        // gives tier_carcasa with 3; a tier-2 cell for a tier-3 astro gives tier_celda. The cell
        // check looks only at item type and tier.
        ItemStack nucleo = inventario.getStackInSlot(SLOT_NUCLEO);
        ItemStack celda = inventario.getStackInSlot(SLOT_CELDA);

        if (!formado) {
            return Component.translatable("mensaje.celestech.forja.sin_estructura");
        }
        if (nucleo.isEmpty()) {
            return Component.translatable("mensaje.celestech.forja.falta_nucleo");
        }

        // A core with no ASTRO component yields null and reports the same missing-core message.
        TipoAstro tipo = nucleo.get(ModComponentes.ASTRO.get());
        if (tipo == null) {
            return Component.translatable("mensaje.celestech.forja.falta_nucleo");
        }
        if (tipo.tier() > TIER_MAXIMO) {
            return Component.translatable("mensaje.celestech.forja.tier_maximo");
        }

        // El tier del astro no puede superar el de la carcasa.
        if (tipo.tier() > tier) {
            return Component.translatable("mensaje.celestech.forja.tier_carcasa", tipo.tier());
        }

        if (celda.isEmpty() || !(celda.getItem() instanceof CeldaContencionItem c)) {
            return Component.translatable("mensaje.celestech.forja.falta_celda");
        }
        if (c.tier() < tipo.tier()) {
            return Component.translatable("mensaje.celestech.forja.tier_celda", tipo.tier());
        }
        return null;
    }

    /**
     * All start checks must pass, and there must be enough stored energy for one tick at the
     * upgraded consumption rate.
     */
    private void intentarEmpezar() {
        if (motivoParaNoEmpezar() != null) {
            return;
        }

        TipoAstro pedido = inventario.getStackInSlot(SLOT_NUCLEO)
                .get(ModComponentes.ASTRO.get());

        if (pedido == null || energia.getEnergyStored() < mejoras.consumo(consumoPorTick(pedido.tier())))
        {
            return;
        }

        // Starts the cycle: it fixes the astro and duration, zeroes progress, sets progresoEnviado
        // to 0 so the first progress sync comes at 20, and resets the no-energy count.
        astro = pedido;
        duracion = duracionForzada > 0 ? duracionForzada : ticksDeForja(astro.tier());
        progreso = 0;
        progresoEnviado = 0;
        ticksSinEnergia = 0;
        cambiarEstado(EstadoForja.FORJANDO);
    }

    /**
     * All start conditions are rechecked every tick, so removing the core or the cell, or the
     * structure breaking, ends the cycle in APAGANDO.
     */
    private void tickForjando() {
        if (astro == null || !formado || motivoParaNoEmpezar() != null) {
            // Falta el astro, la estructura o algún requisito: se apaga.
            cambiarEstado(EstadoForja.APAGANDO);
            return;
        }

        // Con paro, ni avanza ni consume.
        if (parada()) {
            // A pause neither spends energy nor counts toward the no-energy limit.
            ticksSinEnergia = 0;
            return;
        }

        // Sobrecalentada no avanza ni consume.
        if (mejoras.sobrecalentada()) {
            // Overheating reports puedeTrabajar(false) and skips consumption. When energy is
            // spent, progress advances only if puedeTrabajar(true) returns true.
            mejoras.puedeTrabajar(false);
            ticksSinEnergia = 0;
        } else if (energia.consumir(mejoras.consumo(consumoPorTick(astro.tier())))) {
            if (mejoras.puedeTrabajar(true)) {
                progreso = Math.min(duracion, progreso + mejoras.pasos());
            }
            ticksSinEnergia = 0;
        } else if (++ticksSinEnergia > PACIENCIA_SIN_ENERGIA) {
            cambiarEstado(EstadoForja.APAGANDO);
            return;
        }

        // Completion takes one core, replaces the cell with a one-count copy carrying the astro,
        // grants the owner the astro_forjado milestone on a server level, and then changes state.
        if (progreso >= duracion) {
            inventario.extractItem(SLOT_NUCLEO, 1, false);

            ItemStack llena = inventario.getStackInSlot(SLOT_CELDA).copyWithCount(1);
            llena.set(ModComponentes.ASTRO.get(), astro);
            inventario.setStackInSlot(SLOT_CELDA, llena);

            // Hito del propietario.
            if (level instanceof ServerLevel sl) {
                Hitos.dar(sl, propietario, worldPosition, "astro_forjado");
            }

            cambiarEstado(EstadoForja.COMPLETADA);
        } else if (progreso % 20 == 0 && progreso != progresoEnviado) {
            progresoEnviado = progreso;
            // Sincroniza el progreso con el cliente cada 20 pasos.
            sincronizar();
        }
    }

    /**
     * The single path for changing state: it resets ticksEstado, plays that state's sound, toggles
     * the lit property and syncs.
     */
    private void cambiarEstado(EstadoForja nuevo) {
        estado = nuevo;
        ticksEstado = 0;

        switch (nuevo) {
            case FORJANDO -> sonar(ModSonidos.FORJA_ARRANQUE.get(), 0.8f);
            case COMPLETADA -> sonar(ModSonidos.FORJA_COMPLETADA.get(), 0.9f);
            case APAGANDO -> sonar(ModSonidos.FORJA_APAGADO.get(), 0.75f);
            default -> {
            }
        }

        // El bloque central se muestra encendido sólo mientras se forja.
        if (level != null && getBlockState().hasProperty(NucleoForjaBlock.ENCENDIDA)
                && level.getBlockState(worldPosition).is(getBlockState().getBlock())) {
            // The block is changed only if it still has the property and the world position still
            // holds this block, and only when the value actually differs.
            boolean encendida = nuevo == EstadoForja.FORJANDO;
            if (getBlockState().getValue(NucleoForjaBlock.ENCENDIDA) != encendida) {
                level.setBlock(worldPosition,
                        getBlockState().setValue(NucleoForjaBlock.ENCENDIDA, encendida),
                        Block.UPDATE_ALL);
            }
        }
        sincronizar();
    }

    // ------------------------------------------------------------------------------------------
    // Visuales expuestos
    // ------------------------------------------------------------------------------------------

    public EstadoForja estado() {
        return estado;
    }

    @Nullable
    public TipoAstro astro() {
        return astro;
    }

    // ------------------------------------------------------------------------------------------
    // ConAstroVisible
    // ------------------------------------------------------------------------------------------

    public boolean astroVisible() {
        // Visible for the whole cycle and for the first 25 ticks of COMPLETADA. On the client,
        // ticksEstado counts in every state.
        return astro != null
                && (estado == EstadoForja.FORJANDO
                    || (estado == EstadoForja.COMPLETADA && ticksEstado < 25));
    }

    @Override
    @Nullable
    public TipoAstro astroDibujado() {
        return astroVisible() ? astro : null;
    }

    @Override
    public float escalaAstroDibujado(float ticksParciales) {
        // Scales the astro by its own size times the cycle's growth, so it grows from nothing to
        // full size while forging.
        return astro == null
                ? 0f
                : astro.escala() * crecimiento(ticksParciales);
    }

    /** Crece de 0 a 1 a lo largo de la forja; vale 1 en cualquier otro estado. */
    public float crecimiento(float ticksParciales) {
        // Example: progreso 150, duracion 300 and a partial tick of 0.5 give 150.5 / 300 ≈ 0.502.
        // The value is capped at 1.
        if (estado != EstadoForja.FORJANDO) {
            return 1f;
        }
        return Math.min(1f, (progreso + ticksParciales) / duracion);
    }

    /** Rectángulo de la pantalla en la cara de la forja. */
    private static final Monitor MONITOR =
            new Monitor(-14f, 14f, 45f, 60f, -26.5f);

    @Override
    public Monitor monitor() {
        return MONITOR;
    }

    /** Ticks desde el último cambio de estado, para la pantalla. */
    public int ticksEstado() {
        return ticksEstado;
    }

    /** Porcentaje del ciclo en curso; 0 si no se está forjando. */
    public int progresoPorcentaje() {
        // Integer percentage: 299 of 300 gives 99. The cap at 100 covers progreso reaching
        // duracion.
        return estado == EstadoForja.FORJANDO
                ? Math.min(100, progreso * 100 / duracion)
                : 0;
    }

    /** Trabaja sólo mientras forja. */
    @Override
    public boolean trabajando() {
        // Only FORJANDO counts as working; COMPLETADA and APAGANDO do not.
        return estado == EstadoForja.FORJANDO;
    }

    /** El astro en curso o, si no hay, el del núcleo colocado. */
    @Nullable
    private TipoAstro astroMostrado() {
        // Lets the menu show the astro, its duration and its consumption before a cycle starts;
        // returns null with no cycle and no astro on the core.
        if (astro != null) {
            return astro;
        }
        return inventario.getStackInSlot(SLOT_NUCLEO).get(ModComponentes.ASTRO.get());
    }

    // ------------------------------------------------------------------------------------------
    // MenuProvider
    // ------------------------------------------------------------------------------------------

    public ContainerData datos() {
        return datos;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.forja");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        // The server-side menu gets the same datos, so it tracks the live values listed above.
        return new ForjaMenu(id, inventarioJugador, this, datos);
    }

    // ------------------------------------------------------------------------------------------
    // GeckoLib
    // ------------------------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // The controller is named forja with a 4-tick transition. The switch over estado picks the
        // animation on each evaluation and covers all four states.
        controladores.add(new AnimationController<>(this, "forja", 4, estadoAnimacion ->
                switch (estado) {
                    case INACTIVA -> estadoAnimacion.setAndContinue(ANIM_INACTIVA);
                    case FORJANDO -> estadoAnimacion.setAndContinue(ANIM_FORJANDO);
                    case COMPLETADA -> estadoAnimacion.setAndContinue(ANIM_COMPLETADA);
                    case APAGANDO -> estadoAnimacion.setAndContinue(ANIM_APAGADO);
                }
        ));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // ------------------------------------------------------------------------------------------
    // Persistencia
    // ------------------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        // astro is written only when set; loading treats a missing key as null. ticksSinEnergia,
        // duracionForzada and progresoEnviado are not saved, so after loading they restart from
        // their field defaults.
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.putString("estado", estado.name());
        if (astro != null) {
            tag.putString("astro", astro.getSerializedName());
        }
        tag.putInt("progreso", progreso);
        tag.putInt("duracion", duracion);
        tag.putInt("ticksEstado", ticksEstado);
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Las mejoras van primero: la capacidad de energía depende de ellas.
        if (tag.contains("mejoras")) {
            mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        }
        // Runs even when there is no mejoras tag, resetting the limits to what the current
        // upgrades give before the energy value is read.
        aplicarCapacidad();
        if (tag.contains("energia")) {
            energia.deserializeNBT(registros, tag.get("energia"));
        }
        if (tag.contains("inventario")) {
            inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        }

        try {
            // A missing or unknown state name falls back to INACTIVA.
            estado = EstadoForja.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            estado = EstadoForja.INACTIVA;
        }

        astro = tag.contains("astro")
                ? TipoAstro.porId(tag.getString("astro"))
                : null;
        progreso = tag.getInt("progreso");
        // Clamped to at least 1 so that loaded data can never make the progress divisions divide
        // by zero.
        duracion = Math.max(1, tag.getInt("duracion"));
        ticksEstado = tag.getInt("ticksEstado");
        estadoOs.cargar(tag);
    }

    /** Tabla de hitbox de la forja. */
    @Override
    protected String tablaHitbox() {
        // Name of the hitbox table passed to the base class.
        return "forja";
    }
}

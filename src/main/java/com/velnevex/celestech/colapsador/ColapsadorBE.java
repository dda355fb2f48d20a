/*
 * Runs a multiblock machine that consumes up to four astro cells, matter and energy to make a new
 * astro in an empty cell and/or kilonova gold. The server tick drives a state machine: INACTIVA →
 * ARRANCANDO → FUNCIONANDO → COLISION → APAGANDO → INACTIVA. It starts on its own once
 * motivoParaNoEmpezar returns null and the OS is not in stop. The recipe is fixed in trabajo at
 * start and compared with the live input on every tick; any mismatch or missing requirement aborts
 * to APAGANDO. colisionar applies the recipe to the inventory. State, progress and result feed the
 * GeckoLib animation, the menu data, the drawn astro and client particles, and persist through
 * NBT.
 */
package com.velnevex.celestech.colapsador;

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
 * Colapsador gravitatorio: fabricación por colisión.
 *
 * Consume los astros de entrada, materia (oscura o gravitones) y energía; produce
 * un astro en una celda vacía y/o oro kilonova.
 */
public class ColapsadorBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAstroVisible, ConAvisos, ConAcciones {

    /** Estructura del multibloque, por capas de 7×7; M es el controlador. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(new String[]{
            "CCCCCCC",
            "CCCCCCC",
            "CCCCCCC",
            "CCCMCCC",
            "CCCCCCC",
            "CCCCCCC",
            "CCCCCCC"
    }, new String[]{
            "C     C",
            "       ",
            "       ",
            "       ",
            " CCCCC ",
            " CCCCC ",
            "C     C"
    }, new String[]{
            "C     C",
            "       ",
            "       ",
            "       ",
            " CCCCC ",
            " CCCCC ",
            "C     C"
    }, new String[]{
            "C     C",
            "       ",
            "       ",
            "       ",
            " CCCCC ",
            " CCCCC ",
            "C     C"
    }, new String[]{
            "C     C",
            "       ",
            "       ",
            "       ",
            "       ",
            "       ",
            "C     C"
    }, new String[]{
            "C     C",
            "       ",
            "       ",
            "       ",
            "       ",
            "       ",
            "C     C"
    }, new String[]{
            "C     C",
            "       ",
            "       ",
            "       ",
            "       ",
            "       ",
            "C     C"
    });

    // slots: 0–3 entradas, 4 materia, 5 celda de salida, 6 oro
    public static final int SLOT_ASTRO_0 = 0;
    /**
     * Input cells occupy every slot below SLOT_MATERIA (0–3); isItemValid and the port filter rely
     * on that ordering.
     */
    public static final int SLOT_MATERIA = 4;
    public static final int SLOT_CELDA   = 5;
    public static final int SLOT_ORO     = 6;
    /**
     * Size shared by the internal handler and the port view, which reports the same slot count.
     */
    public static final int RANURAS      = 7;

    /**
     * Compared against the inherited casing tier in motivoParaNoEmpezar; a lower tier blocks any
     * start.
     */
    public static final int TIER_MINIMO = 5;
    /** Altura del centro del haz, en píxeles sobre la base del controlador. */
    public static final float Y_CENTRO = 58f;

    // =====================================================================
    //  Animaciones
    // =====================================================================

    private static final RawAnimation ANIM_REPOSO = RawAnimation.begin()
            .thenLoop("animation.colapsador_gravitatorio.reposo");
    /**
     * Plays the startup clip once and then keeps looping the running clip, so the model stays
     * animated even if the state lasts longer than the clip.
     */
    private static final RawAnimation ANIM_ARRANQUE = RawAnimation.begin()
            .then("animation.colapsador_gravitatorio.arranque", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.colapsador_gravitatorio.funcionando");
    private static final RawAnimation ANIM_FUNCIONANDO = RawAnimation.begin()
            .thenLoop("animation.colapsador_gravitatorio.funcionando");
    /**
     * Loops until the state leaves COLISION; the controller picks the next clip from the new
     * state.
     */
    private static final RawAnimation ANIM_COLISION = RawAnimation.begin()
            .thenLoop("animation.colapsador_gravitatorio.colision");
    /**
     * Shutdown plays once and then settles into the idle loop, matching the return to INACTIVA.
     */
    private static final RawAnimation ANIM_APAGADO = RawAnimation.begin()
            .then("animation.colapsador_gravitatorio.apagado", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.colapsador_gravitatorio.reposo");

    /**
     * Per-instance GeckoLib cache, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    // =====================================================================
    //  Estado, energía e inventario
    // =====================================================================

    private final AlmacenEnergia energia = new AlmacenEnergia(
            400_000, 40_000, 0, () -> marcarSucio());

    /**
     * Raw seven-slot storage used by the menu, the drops and colisionar; automation goes through
     * itemsPuertos, which adds extraction rules on top of it.
     */
    private final ItemStackHandler inventario = new ItemStackHandler(RANURAS) {
        @Override
        protected void onContentsChanged(int slot) {
            // Marks the block entity dirty so every slot change is saved with the chunk.
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Input slots take only containment cells that already hold an admitted astro; an
            // empty cell yields a null astro and is rejected.
            if (slot < SLOT_MATERIA) {
                return stack.getItem() instanceof CeldaContencionItem
                        && admiteComoEntrada(stack.get(ModComponentes.ASTRO.get()));
            }
            return switch (slot) {
                case SLOT_MATERIA -> stack.is(ModItems.MATERIA_OSCURA.get())
                        || stack.is(ModItems.GRAVITONES.get());
                // The output slot takes only empty cells; the tier requirement is not checked here
                // but when starting, in celdaVaciaSuficiente. The gold slot falls to default and
                // rejects all insertion, so only colisionar fills it.
                case SLOT_CELDA -> stack.getItem() instanceof CeldaContencionItem
                        && !stack.has(ModComponentes.ASTRO.get());
                default -> false;
            };
        }

        // Limits of 64 for matter and gold and 1 elsewhere; the gold cap in motivoParaNoEmpezar
        // uses the same 64.
        @Override
        public int getSlotLimit(int slot) {
            // la materia y el oro se apilan; las celdas son de una en una
            return (slot == SLOT_MATERIA || slot == SLOT_ORO) ? 64 : 1;
        }
    };

    /**
     * Matches the ten suppliers registered in datos, in the same order.
     */
    public static final int DATOS = 10;
    /**
     * Server-authoritative state; every change goes through cambiarEstado so it is saved and
     * synced.
     */
    private EstadoColapsador estado = EstadoColapsador.INACTIVA;
    /**
     * Snapshot of the recipe taken at start; because RecetaColapsador is an enum, the != checks in
     * the tick compare the actual recipe.
     */
    @Nullable
    private RecetaColapsador trabajo;     // la sesión en curso
    /**
     * Set only by colisionar when the recipe yields an astro; cleared at start and on return to
     * INACTIVA, so it is null for aborted or gold-only sessions.
     */
    @Nullable
    private TipoAstro resultado;          // el astro producido, el que queda en la celda
    /**
     * Counts only ticks in which energy was paid; the client also increments it as an estimate
     * between syncs.
     */
    private int progreso;                 // ticks de consumo hechos
    /**
     * Reset to 0 by cambiarEstado and incremented on both sides, so it measures time spent in the
     * current state against estado.duracion().
     */
    private int ticksEstado;
    /**
     * True while the last FUNCIONANDO tick could not pay its energy; it is reset on abort and
     * collision.
     */
    private boolean sinEnergia;

    // =====================================================================
    //  Gancho del cliente
    // =====================================================================

    public static Consumer<ColapsadorBE> alTickEnCliente = c -> { };

    // Factor de aceleración del ciclo, sólo para pruebas.
    private int aceleracion = 1;

    /**
     * The factor is clamped to at least 1 and divides the recipe time in ticksTotales. For
     * example, a 600-tick recipe with factor 4 lasts 150 ticks.
     */
    public void acelerarParaPruebas(int factor) { this.aceleracion = Math.max(1, factor); }

    /**
     * Ensures the charge sound plays once per session; it is reset when a session starts.
     */
    private boolean cargaSonada;

    /**
     * Ordinal of the state seen on the previous client tick; -1 means none yet. It lets the
     * collision burst fire only on entry into COLISION.
     */
    private int estadoParticulas = -1;

    /** El OS del colapsador. */
    private final EstadoOs estadoOs = new EstadoOs();

    /**
     * Exposes the OS state, which also supplies the volume scale, stop flag and packed menu value.
     */
    public EstadoOs estadoOs() { return estadoOs; }

    /** La escala de volumen del OS. */
    public float volumenOs() { return estadoOs.escalaVolumen(); }

    /** Si el OS tiene la máquina en parada. */
    public boolean parada() {
        // Without a level the machine is never considered stopped.
        return level != null && estadoOs.parada(level, worldPosition);
    }

    private void sonar(SoundEvent sonido, float volumen) {
        // A zero OS volume scale mutes every machine sound. Otherwise the sound plays three blocks
        // above the controller, with the requested volume scaled by the OS; the null player
        // excludes nobody.
        if (level == null || volumenOs() <= 0f) return;
        level.playSound(null, worldPosition.above(3), sonido, SoundSource.BLOCKS, volumen * volumenOs(), 1f);
    }

    public ColapsadorBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.COLAPSADOR.get(), pos, estado);
    }

    // Entrada: pulsares, magnetares y agujeros negros estelares.
    public static boolean admiteComoEntrada(@Nullable TipoAstro a) {
        // A null astro, such as from an empty cell, is never admitted.
        return a == TipoAstro.PULSAR || a == TipoAstro.MAGNETAR || a == TipoAstro.AGUJERO_NEGRO_ESTELAR;
    }

    @Override protected Multibloque estructura() { return ESTRUCTURA; }
    @Override protected boolean ocultaPiezas() { return true; }
    /**
     * Name of the hitbox table used by the controller base for this model.
     */
    @Nullable @Override protected String tablaHitbox() { return "colapsador_gravitatorio"; }

    @Override
    protected void alDeshacer() {
        // Breaking the structure mid-session drops straight to INACTIVA without the shutdown
        // phase; inputs that were not yet consumed stay in their slots. Idle and
        // already-shutting-down states are left alone, so APAGANDO finishes its own cleanup.
        if (estado != EstadoColapsador.INACTIVA && estado != EstadoColapsador.APAGANDO) {
            progreso = 0;
            trabajo = null;
            cambiarEstado(EstadoColapsador.INACTIVA);
        }
    }

    // =====================================================================
    //  Puertos
    // =====================================================================

    @Override public IEnergyStorage energia() { return energia; }

    /**
     * Automation sees the filtered port view, never the raw handler.
     */
    @Override
    public IItemHandler items() {
        return itemsPuertos;
    }

    /**
     * Drops use the raw inventory, so matter, which ports never release, is also dropped.
     */
    @Override public IItemHandler inventarioParaSoltar() { return inventario; }

    public ItemStackHandler inventario() { return inventario; }

    @Override
    protected void usarSinItem(Player jugador) {
        // A sneaking player empties every slot into their inventory unless the state reports
        // enMarcha. Each slot is extracted with 64, which covers the largest slot limit, and it
        // bypasses the port filters.
        if (jugador.isShiftKeyDown()) {
            // con la máquina en marcha no se vacía
            if (estado.enMarcha()) return;
            for (int i = 0; i < inventario.getSlots(); i++) {
                jugador.getInventory().placeItemBackInInventory(inventario.extractItem(i, 64, false));
            }
        } else if (formado && jugador instanceof ServerPlayer sp) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        } else if (!formado) {
            // On the client side with a formed structure none of these branches applies, so
            // nothing happens.
            AvisoError.enviar(jugador,
                    Component.translatable("mensaje.celestech.colapsador.sin_estructura").withStyle(ChatFormatting.RED));
        }
    }

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // The OS decides whether the action changed anything; only then is the block saved and
        // resynced.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
            setChanged();
            sincronizar();
        }
    }

    /**
     * Insertion delegates to the raw handler, so its isItemValid and slot limits apply to
     * automation as well; only extraction adds rules.
     */
    private final IItemHandler itemsPuertos = new IItemHandler() {
        @Override public int getSlots() { return RANURAS; }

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
            ItemStack s = inventario.getStackInSlot(slot);
            // For example, a filled output cell stays put while the machine runs, an input cell
            // whose astro was removed by colisionar can be pulled out, and gold is always free to
            // leave.
            boolean sale = switch (slot) {
                // la materia no sale por los puertos
                case SLOT_MATERIA -> false;
                // la celda llena sólo sale con la máquina parada
                case SLOT_CELDA -> s.has(ModComponentes.ASTRO.get()) && !estado.enMarcha();
                // el oro siempre sale
                case SLOT_ORO -> true;
                // las celdas de entrada sólo salen vacías
                default -> !s.has(ModComponentes.ASTRO.get());
            };
            return sale ? inventario.extractItem(slot, cantidad, simular) : ItemStack.EMPTY;
        }
    };

    // =====================================================================
    //  La sesión
    // =====================================================================

    /** Las entradas como están AHORA. */
    @Nullable public RecetaColapsador recetaDeLaEntrada() {
        // Built from the astros in slots 0–3; a null recipe is treated as missing input by
        // motivoParaNoEmpezar.
        return RecetaColapsador.de(astroEn(0), astroEn(1), astroEn(2), astroEn(3));
    }

    /** La que el HUD debe mostrar: la sesión, o la que ocuparía si se arrancara ya. */
    @Nullable public RecetaColapsador recetaMostrada() {
        // The HUD keeps showing the fixed session even if the slots change, until the tick aborts
        // it.
        return trabajo != null ? trabajo : recetaDeLaEntrada();
    }

    /** La duración de lo que se muestra: la de la sesión una vez en marcha. */
    public int ticksTotales() {
        RecetaColapsador r = recetaMostrada();
        // Zero when there is no recipe to show; otherwise the recipe ticks divided by the test
        // factor, never below 1. For example, 600 ticks at factor 1 gives 600.
        return r == null ? 0 : Math.max(1, r.ticks() / aceleracion);
    }

    @Nullable private TipoAstro astroEn(int slot) {
        // Returns null when the slot holds no astro component, which every check here treats as an
        // empty input.
        return inventario.getStackInSlot(slot).get(ModComponentes.ASTRO.get());
    }

    private boolean materiaSuficiente(RecetaColapsador r) {
        ItemStack m = inventario.getStackInSlot(SLOT_MATERIA);
        // Matter must be the kind the recipe asks for and at least its amount; a recipe using
        // neither kind needs none.
        if (r.usaOscura()) return m.is(ModItems.MATERIA_OSCURA.get()) && m.getCount() >= r.materia();
        if (r.usaGravitones()) return m.is(ModItems.GRAVITONES.get()) && m.getCount() >= r.materia();
        return true;
    }

    private boolean celdaVaciaSuficiente(RecetaColapsador r) {
        ItemStack c = inventario.getStackInSlot(SLOT_CELDA);
        // The output cell must be a containment cell, be empty and have a tier at least the
        // recipe's tierCelda.
        return c.getItem() instanceof CeldaContencionItem cel
                && !c.has(ModComponentes.ASTRO.get())
                && cel.tier() >= r.tierCelda();
    }

    /** Por qué no se puede EMPEZAR ahora, o null si todo está en orden. */
    @Nullable public Component motivoParaNoEmpezar() {
        // Checks run in a fixed order and the first failure is the reason reported. The same
        // method gates start and is re-run every tick of ARRANCANDO and FUNCIONANDO.
        if (!formado) return Component.translatable("mensaje.celestech.colapsador.sin_estructura");
        if (tier < TIER_MINIMO) return Component.translatable("mensaje.celestech.colapsador.tier_carcasa", TIER_MINIMO);
        RecetaColapsador r = recetaDeLaEntrada();
        if (r == null) return Component.translatable("mensaje.celestech.colapsador.falta_entrada");
        if (!materiaSuficiente(r))
            return Component.translatable(r.usaOscura() ? "mensaje.celestech.colapsador.falta_oscura"
                    : "mensaje.celestech.colapsador.falta_gravitones", r.materia());
        // Only recipes that produce an astro need an output cell; gold-only recipes skip this
        // check.
        if (r.resultado() != null && !celdaVaciaSuficiente(r))
            return Component.translatable("mensaje.celestech.colapsador.falta_celda", r.tierCelda());
        // The gold already present plus the recipe's gold must fit in 64. For example, 60 held
        // plus 5 produced is 65, which blocks the start.
        if (r.oro() > 0 && inventario.getStackInSlot(SLOT_ORO).getCount() + r.oro() > 64)
            return Component.translatable("mensaje.celestech.colapsador.salida_llena");
        return null;
    }

    // =====================================================================
    //  Tick de servidor
    // =====================================================================

    @Override
    public void tickServidor() {
        super.tickServidor();
        // Incremented before the state switch, so a state with duration N changes on the N-th tick
        // after entering it.
        ticksEstado++;
        // vigilancia del pulso del OS
        if (level != null && estadoOs.vigilarPulso(level, worldPosition)) setChanged();
        switch (estado) {
            case INACTIVA -> {
                // Auto-start requires no blocking reason and no OS stop; motivoParaNoEmpezar
                // already covers formado.
                Component m = motivoParaNoEmpezar();
                // el OS gobierna el autoarranque
                if (formado && m == null && !parada()) {
                    // Fixes the recipe for this session and clears any leftovers from a previous
                    // one.
                    trabajo = recetaDeLaEntrada();
                    progreso = 0;
                    resultado = null;
                    cargaSonada = false;
                    cambiarEstado(EstadoColapsador.ARRANCANDO);
                    sonar(ModSonidos.COLAPSADOR_ARRANQUE.get(), 0.8f);
                }
            }
            case ARRANCANDO -> {
                // empezar es un COMPROMISO: si lo que se metió ya no encaja, se cancela
                if (motivoParaNoEmpezar() != null || recetaDeLaEntrada() != trabajo) { abortar(); return; }
                // Startup is timed only; the checks above still abort it if inputs change during
                // the ramp.
                if (ticksEstado >= estado.duracion()) cambiarEstado(EstadoColapsador.FUNCIONANDO);
            }
            // Each tick re-validates the session, holds still under an OS stop with a sync every
            // 20 ticks, pays energy, advances, and may trigger the charge sound and the collision.
            case FUNCIONANDO -> {
                // si la entrada deja de encajar, se cancela
                if (motivoParaNoEmpezar() != null || recetaDeLaEntrada() != trabajo) { abortar(); return; }
                // en parada no avanza; sólo se sincroniza cada segundo
                if (parada()) { if (ticksEstado % 20 == 0) { sincronizar(); } return; }
                // consumo por tick: sin energía no avanza
                boolean habiaEnergia = !sinEnergia;
                // habiaEnergia holds the inverse of the previous flag, so a later equality means
                // the energy state just flipped and warrants an immediate sync. At 4 000 per tick,
                // a full 400 000 buffer covers 100 ticks.
                sinEnergia = !energia.consumir(4_000);
                if (!sinEnergia) progreso++;
                // sonido de carga al final de los ciclos largos, una sola vez por sesión
                if (!cargaSonada && !sinEnergia
                        && ticksTotales() >= 100 && ticksTotales() - progreso <= 60) {
                    // Only sessions of at least 100 ticks get the charge sound, once the remaining
                    // ticks are 60 or fewer. For example, a 300-tick session plays it at progress
                    // 240.
                    cargaSonada = true;
                    sonar(ModSonidos.COLAPSADOR_CARGA.get(), 0.8f);
                }
                // sincroniza al cambiar el estado de la energía o cada segundo
                if (sinEnergia == habiaEnergia || ticksEstado % 20 == 0) { sincronizar(); }
                // The total is recomputed from trabajo each tick, so the collision fires on the
                // first tick progress reaches it.
                if (progreso >= ticksTotales()) colisionar();
            }
            case COLISION -> {
                // The collision visuals last the state's duration before shutdown begins; the
                // result stays drawn through both phases.
                if (ticksEstado >= estado.duracion()) {
                    cambiarEstado(EstadoColapsador.APAGANDO);
                    sonar(ModSonidos.COLAPSADOR_APAGADO.get(), 0.8f);
                }
            }
            case APAGANDO -> {
                if (ticksEstado >= estado.duracion()) {
                    // End of shutdown clears the whole session, including a trabajo left behind by
                    // abortar.
                    trabajo = null;
                    resultado = null;
                    progreso = 0;
                    cambiarEstado(EstadoColapsador.INACTIVA);
                }
            }
        }
    }

    /** Cancela la sesión y pasa a apagado. */
    private void abortar() {
        // Nothing is consumed on abort; trabajo stays set until APAGANDO ends. Because resultado
        // was cleared at start, no astro is drawn during this shutdown.
        progreso = 0;
        sinEnergia = false;
        cambiarEstado(EstadoColapsador.APAGANDO);
        sonar(ModSonidos.COLAPSADOR_APAGADO.get(), 0.8f);
    }

    /** Deja la celda del hueco sin astro ni vida. */
    private void vaciarCelda(int slot) {
        // Works on a copy and writes it back through setStackInSlot, so onContentsChanged marks
        // the change. The cell item itself is kept, only emptied.
        ItemStack s = inventario.getStackInSlot(slot).copy();
        s.remove(ModComponentes.ASTRO.get());
        s.remove(ModComponentes.VIDA.get());
        inventario.setStackInSlot(slot, s);
    }

    /**
     * El momento de la colisión: vacía las entradas, consume la materia, llena
     * la celda de salida con el resultado y añade el oro.
     */
    private void colisionar() {
        // A missing session or level cannot be applied, so it falls back to abort.
        RecetaColapsador r = trabajo;
        if (r == null || level == null) { abortar(); return; }

        // vaciar las celdas de entrada
        for (int i = 0; i < 4; i++) {
            // Only input cells that actually carry an astro are emptied; the emptied cells then
            // become extractable through the ports.
            if (astroEn(i) != null) vaciarCelda(i);
        }
        // The amount was verified on this same tick by motivoParaNoEmpezar, so the full amount is
        // present.
        if (r.materia() > 0) inventario.extractItem(SLOT_MATERIA, r.materia(), false);

        if (r.resultado() != null) {
            // Keeps the output cell's own item, and so its tier, at count 1 and adds the astro.
            // The cell was confirmed empty and present during validation.
            ItemStack d = inventario.getStackInSlot(SLOT_CELDA).copyWithCount(1);
            d.set(ModComponentes.ASTRO.get(), r.resultado());
            inventario.setStackInSlot(SLOT_CELDA, d);
            resultado = r.resultado();
        }
        if (r.oro() > 0) {
            // Replaces the gold slot with the old count plus the recipe amount. For example, 10 +
            // 3 gives 13; the 64 bound was checked before.
            inventario.setStackInSlot(SLOT_ORO,
                    new ItemStack(ModItems.ORO_KILONOVA.get(),
                            inventario.getStackInSlot(SLOT_ORO).getCount() + r.oro()));
        }

        // Clears any stale no-energy flag so the HUD and trabajando do not report it during the
        // collision.
        sinEnergia = false;
        sonar(ModSonidos.COLAPSADOR_COLISION.get(), 1f);
        // la sesión sigue hasta el apagado: el resultado se dibuja durante
        // la colisión y el apagado.
        cambiarEstado(EstadoColapsador.COLISION);
    }

    /**
     * Every transition resets the per-state timer, marks the block dirty and pushes the new state
     * to clients.
     */
    private void cambiarEstado(EstadoColapsador nuevo) {
        estado = nuevo;
        ticksEstado = 0;
        setChanged();
        sincronizar();
    }

    @Override
    public void tickCliente() {
        // Client ticks mirror the server's timer and, while running with energy, estimate progress
        // between syncs.
        ticksEstado++;
        // The client hook only runs for formed structures with a level.
        if (level != null && formado) alTickEnCliente.accept(this);
        // el progreso se estima en el cliente mientras funciona con energía
        if (estado == EstadoColapsador.FUNCIONANDO && !sinEnergia) progreso++;
        if (level == null) return;

        RandomSource r = level.random;
        // The beam centre sits 58 px, that is 3.625 blocks, above the bottom centre of the
        // controller.
        Vec3 c = Vec3.atBottomCenterOf(worldPosition).add(0, Y_CENTRO / 16f, 0);

        // Viento discreto durante la marcha
        if (estado == EstadoColapsador.FUNCIONANDO && trabajo != null && r.nextFloat() < 0.35f) {
            // With a 35 % chance per tick, one wind particle spawns 0.8 blocks out in a direction
            // flattened along z and drifts back toward the centre.
            Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian() * 0.2).normalize();
            Vec3 p = c.add(d.scale(0.8));
            level.addParticle(ModParticulas.de(ModParticulas.VIENTO, 0xFFB56A, 0.5f),
                    p.x, p.y, p.z, -d.x * 0.05, -d.y * 0.05, -d.z * 0.05);
        }
        // La explosión, toda junta, en un único disparo al entrar en colisión
        if (estadoParticulas != EstadoColapsador.COLISION.ordinal()
                && estado == EstadoColapsador.COLISION) {
            // One burst of 100 sparks, with every third spark (34 in total) in the alternate
            // colour, plus 50 wind particles on even indices and 10 glow particles on multiples of
            // ten, all pushed outward from 0.4 blocks off centre.
            for (int i = 0; i < 100; i++) {
                Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize();
                Vec3 p = c.add(d.scale(0.4));
                // chispas, viento y fulgor
                level.addParticle(ModParticulas.de(ModParticulas.CHISPA,
                                i % 3 == 0 ? 0xB06AFF : 0xFFF4E0, 1.4f),
                        p.x, p.y, p.z, d.x * 0.5, d.y * 0.5, d.z * 0.5);
                if (i % 2 == 0) {
                    level.addParticle(ModParticulas.de(ModParticulas.VIENTO,
                                    0xFFE2B0, 2.2f + r.nextFloat()),
                            p.x, p.y, p.z, d.x * 0.18, d.y * 0.18, d.z * 0.18);
                }
                if (i % 10 == 0) {
                    level.addParticle(ModParticulas.de(ModParticulas.FULGOR, 0xFFFFFF, 3f),
                            p.x, p.y, p.z, d.x * 0.05, d.y * 0.05, d.z * 0.05);
                }
            }
        }
        // Recorded after the checks, so the burst fires only on the first client tick spent in
        // COLISION.
        estadoParticulas = estado.ordinal();
    }

    // =====================================================================
    //  Lecturas para la animación, el HUD y el render
    // =====================================================================

    public EstadoColapsador estado() { return estado; }
    public int ticksEstado() { return ticksEstado; }
    public int progreso() { return progreso; }
    @Override public boolean sinEnergia() { return sinEnergia; }
    @Nullable public RecetaColapsador trabajo() { return trabajo; }
    @Nullable public TipoAstro resultado() { return resultado; }
    /**
     * Clamped to 1 because the client's estimated progress can overshoot. For example, 150 of 600
     * ticks gives 0.25.
     */
    public float avance() { return Math.min(1f, progreso / (float) Math.max(1, ticksTotales())); }

    @Override
    @Nullable
    public TipoAstro astroDibujado() {
        // The first 4 collision ticks draw nothing; afterwards the result is drawn, and it stays
        // drawn through shutdown. It is null for aborted or gold-only sessions.
        if (estado == EstadoColapsador.COLISION) return ticksEstado < 4 ? null : resultado;
        if (estado == EstadoColapsador.APAGANDO) return resultado;
        if (estado == EstadoColapsador.INACTIVA && trabajo == null) return null;
        // la sesión en curso o preparada: el primer astro de la entrada
        for (int i = 0; i < 4; i++) if (astroEn(i) != null) return astroEn(i);
        return null;
    }

    @Override
    public float escalaAstroDibujado(float parcial) {
        TipoAstro a = astroDibujado();
        if (a == null) return 0f;
        // El resultado, a su escala de generador reducida.
        if (a == resultado && (estado == EstadoColapsador.COLISION || estado == EstadoColapsador.APAGANDO)) {
            // The result is drawn at 0.8 of its generator scale.
            return a.escalaGenerador() * 0.8f;
        }
        // Los astros de entrada se normalizan por radio y se comprimen con el avance.
        float compresion = estado == EstadoColapsador.FUNCIONANDO ? avance() : 0f;
        // Inputs are normalised to a radius of 6.5 and shrink by up to 45 % as the run advances.
        // For example, radius 13 halves the scale, and at full progress it is multiplied by 0.55.
        return a.escalaGenerador() * (6.5f / a.radio()) * (1f - 0.45f * compresion);
    }

    // El monitor del colapsador.
    private static final Monitor MONITOR = Monitor.inclinado(
            -16f, 16f, 16.4665f, 33.5335f, -50f, 2f, 25f, -48.4f);

    @Override public Monitor monitor() { return MONITOR; }

    /**
     * Menu indices follow the supplier order. The recipe and result are sent as ordinal plus 1, so
     * 0 means none. Remaining seconds use integer division, for example (600 − 150) / 20 = 22.
     */
    public ContainerData datos() { return datos; }

    // Los valores se recortan a 32 000 para que quepan en los datos del menú.
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> DatosMenu.permil(progreso, Math.max(1, ticksTotales())),
            () -> estado.ordinal(),
            () -> recetaMostrada() == null ? 0 : recetaMostrada().ordinal() + 1,
            () -> resultado == null ? 0 : resultado.ordinal() + 1,
            () -> Math.min(ticksEstado, 32_000),
            () -> tier,
            () -> sinEnergia ? 1 : 0,
            // segundos restantes
            () -> Math.min(32_000, Math.max(0, ticksTotales() - progreso) / 20),
            // estado del OS empaquetado
            () -> estadoOs.packEstado());

    // =====================================================================
    //  MenuProvider
    // =====================================================================

    @Override public boolean trabajando() { return estado == EstadoColapsador.FUNCIONANDO && !sinEnergia; }

    /**
     * Title shown on the machine's menu screen.
     */
    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.colapsador");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        // The menu receives the shared data view, so its fields track the suppliers above.
        return new ColapsadorMenu(id, inventarioJugador, this, datos);
    }

    // =====================================================================
    //  GeckoLib
    // =====================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // Blends over 6 ticks into the clip matching the current state; the switch covers all five
        // states.
        controladores.add(new AnimationController<>(this, "colapsador", 6, e ->
                e.setAndContinue(switch (estado) {
                    case INACTIVA -> ANIM_REPOSO;
                    case ARRANCANDO -> ANIM_ARRANQUE;
                    case FUNCIONANDO -> ANIM_FUNCIONANDO;
                    case COLISION -> ANIM_COLISION;
                    case APAGANDO -> ANIM_APAGADO;
                })));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cacheAnimaciones; }

    // =====================================================================
    //  Persistencia
    // =====================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        // Enums are stored by name and the astro by its serialized name; trabajo and resultado are
        // written only when present.
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.putString("estado", estado.name());
        if (trabajo != null) tag.putString("trabajo", trabajo.name());
        if (resultado != null) tag.putString("resultado", resultado.getSerializedName());
        tag.putInt("progreso", progreso);
        tag.putInt("ticksEstado", ticksEstado);
        estadoOs.guardar(tag);
        tag.putBoolean("sinEnergia", sinEnergia);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Missing keys leave fields at their defaults; an unknown state name falls back to
        // INACTIVA and an unknown recipe to null, so a session restored mid-run continues from the
        // saved progress.
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        try {
            estado = EstadoColapsador.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            estado = EstadoColapsador.INACTIVA;
        }
        try {
            trabajo = tag.contains("trabajo") ? RecetaColapsador.valueOf(tag.getString("trabajo")) : null;
        } catch (IllegalArgumentException e) {
            trabajo = null;
        }
        // The astro is resolved through TipoAstro.porId from its serialized name.
        resultado = tag.contains("resultado") ? TipoAstro.porId(tag.getString("resultado")) : null;
        progreso = tag.getInt("progreso");
        ticksEstado = tag.getInt("ticksEstado");
        estadoOs.cargar(tag);
        sinEnergia = tag.getBoolean("sinEnergia");
    }
}

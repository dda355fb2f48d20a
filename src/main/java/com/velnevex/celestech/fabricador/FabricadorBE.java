package com.velnevex.celestech.fabricador;

import com.velnevex.celestech.energia.AlmacenEnergia;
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
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.util.RelojAnimacion;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Fabricador estelar: multibloque que fabrica componentes siguiendo la secuencia de fases de un
 * plano. Los ingredientes se colocan en la bandeja; el plano se marca a mano o se detecta por lo
 * que hay en ella.
 */
public class FabricadorBE extends ControladorBE implements GeoBlockEntity, MenuProvider,
        ConAcciones, Mejorable, ConAvisos {

    // ─── Inventario ──────────────────────────────────────────────────────────

    /** Nueve celdas de bandeja y tres de salida. */
    public static final int BANDEJA = 9;
    /**
     * The output slots start right after the tray, so slots 0–8 are the tray and 9–11 are the
     * outputs.
     */
    public static final int SLOT_SALIDA = BANDEJA;
    public static final int SALIDAS = 3;
    public static final int RANURAS = BANDEJA + SALIDAS;

    public static final int CAPACIDAD = 250_000;
    public static final int ENTRADA_MAX = 10_000;

    // ─── Estructura ──────────────────────────────────────────────────────────

    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[] { "CCC", "CMC", "CCC" },
            new String[] { "C.C", "...", "CCC" });

    private static final Monitor MONITOR = Monitor.inclinado(-2.400f, 13.600f, 20.0335f, 28.5665f, -26.400f, 9, 24.3f, -24.3f);

    private final ItemStackHandler inventario = new ItemStackHandler(RANURAS) {
        @Override protected void onContentsChanged(int ranura) { setChanged(); sincronizar(); }
    };
    /**
     * Outside access may insert only into tray slots and extract only from output slots.
     */
    private final AccesoItems accesoItems = new AccesoItems(inventario,
            (r, item) -> r < BANDEJA, r -> r >= BANDEJA);
    /**
     * No energy can be pulled out from outside. Dirty marking goes through marcarSucio rather than
     * a full sync.
     */
    private final AlmacenEnergia energia = new AlmacenEnergia(CAPACIDAD, ENTRADA_MAX, 0, this::marcarSucio);

    public static final int ZOCALOS = 3;
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS,
            t -> switch (t) {
                case VELOCIDAD, EFICIENCIA, RENDIMIENTO, CAPACIDAD, REFRIGERACION -> true;
                default -> false;
            },
            () -> { setChanged(); aplicarCapacidad(); sincronizar(); });
    @Override public AlmacenMejoras mejoras() { return mejoras; }
    private final EstadoOs estadoOs = new EstadoOs();
    /** Plano marcado por el jugador; null si se detecta por la bandeja. */
    @Nullable private ResourceLocation plano;
    public EstadoOs estadoOs() { return estadoOs; }
    /** Escala de volumen según el estado del sistema operativo. */
    public float volumenOs() { return estadoOs.escalaVolumen(); }
    /** Parada por el sistema operativo: la secuencia no avanza, pero no se reinicia. */
    public boolean parada() { return level != null && estadoOs.parada(level, worldPosition); }
    /** La energía interna depende de la mejora de capacidad instalada. */
    private void aplicarCapacidad() {
        // The capacity upgrade scales both the buffer and the input rate from the same base
        // values.
        energia.fijarCapacidad(mejoras.capacidad(CAPACIDAD), mejoras.capacidad(ENTRADA_MAX));
    }
    /**
     * Only 0, 1 and 8 are accepted from the menu. Loading falls back to 1 when the key is missing.
     */
    private int cantidad = 1;      // 0 = tantas como quepan; si no, las que pida el jugador
    private int pendientes;        // fabricaciones que faltan de la orden actual
    private int hechos;            // terminadas en la orden actual
    private boolean repetir;       // modo continuo: seguir hasta que se corte o falte material
    private boolean automatico;    // comprobar solo y empezar cuando el plano encaja
    /** Señal de redstone del tick anterior, para disparar solo en el flanco de subida. */
    private boolean senalAntes = true;
    /** Último nivel de comparador emitido, para avisar a los vecinos solo al cambiar. */
    private int ultimaSenal = -1;
    /** Adónde enviar el resultado de una tanda recibida de otra máquina. */
    @Nullable private BlockPos devolverA;
    @Nullable private Direction devolverCara;
    @Nullable private ResourceLocation devolverReceta;
    @Nullable private ResourceLocation receta;
    /**
     * This list is non-empty only while a job is running, and trabajando() relies on that.
     */
    private final List<PasoFabricador> secuencia = new ArrayList<>();
    private int paso;
    /**
     * This is the game time at which the current phase started, in world ticks. It is shifted
     * forward by pauses and by each finished phase.
     */
    private long inicioPaso;
    /**
     * A value of -1 means not paused. Otherwise it holds the game time when the pause began.
     */
    private long pausadoDesde = -1L;
    /** Ingredientes sacados de la bandeja para la fabricación en curso. */
    private final List<ItemStack> dentro = new ArrayList<>();
    /**
     * This is computed from the exact items taken from the tray, so it can depend on which
     * variants went in.
     */
    private ItemStack resultado = ItemStack.EMPTY;

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation REPOSO = RawAnimation.begin().thenLoop("animation.fabricador_celula.reposo");

    public FabricadorBE(BlockPos posicion, BlockState estado) {
        super(ModBlockEntities.FABRICADOR.get(), posicion, estado);
    }

    @Override protected Multibloque estructura() { return ESTRUCTURA; }
    @Override public Monitor monitor() { return MONITOR; }
    @Override protected boolean ocultaPiezas() { return true; }
    @Override public IItemHandler items() { return accesoItems; }
    @Override public IEnergyStorage energia() { return energia; }
    /** Inventario y mejoras juntos, para soltarlos al romper. */
    @Override public IItemHandler inventarioParaSoltar() { return new ItemsUnidos(inventario, mejoras); }

    // ─── Etapas ──────────────────────────────────────────────────────────────

    /** Etapa según el tier. */
    public int etapa() { return tier >= 5 ? 3 : tier >= 3 ? 2 : 1; }

    public ItemStackHandler inventario() { return inventario; }
    public AlmacenEnergia almacen() { return energia; }

    // ─── Jugador ─────────────────────────────────────────────────────────────

    /** Al deshacer la estructura devuelve lo que estaba dentro y cancela la orden. */
    @Override protected void alDeshacer() { if (trabajando()) devolver(); pendientes = 0; }

    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador, Component.translatable("fabricador.celestech.error.estructura")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (jugador instanceof ServerPlayer sp) {
            // Con el sistema iniciado, las apps de mejoras y de tier abren su propio menú.
            if (estadoOs.osIniciado) {
                // App 3 opens the upgrades menu and app 4 opens the tier menu. The two numbers
                // written to the buffer must match the ones passed to the server-side menu.
                if (estadoOs.appActivaId == 3) {
                    sp.openMenu(new SimpleMenuProvider(
                            (id, inv, p) -> new MejorasMenu(id, inv, this, 69, 176),
                            Component.translatable("gui.celestech.mejoras.titulo", getDisplayName())),
                            buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(69); buf.writeInt(176); });
                    return;
                }
                if (estadoOs.appActivaId == 4) {
                    sp.openMenu(new SimpleMenuProvider(
                            (id, inv, p) -> new TierMenu(id, inv, this, 69, 176),
                            Component.translatable("gui.celestech.tier.titulo", getDisplayName())),
                            buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(69); buf.writeInt(176); });
                    return;
                }
            }
            // With any other app, or with the system off, the machine's own menu opens.
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    // ─── Recetas ─────────────────────────────────────────────────────────────

    /** Todos los planos del fabricador, ordenados por tier y por id. */
    public static List<RecipeHolder<RecetaFabricador>> planos(Level level) {
        List<RecipeHolder<RecetaFabricador>> lista = new ArrayList<>(level.getRecipeManager()
                .getAllRecipesFor(ModRecetas.FABRICADOR.get()));
        // The fixed order matters: ACCION_ELEGIR sends an index into this list, so client and
        // server must sort it the same way.
        lista.sort(Comparator.<RecipeHolder<RecetaFabricador>>comparingInt(h -> h.value().tier())
                .thenComparing(h -> h.id().toString()));
        return lista;
    }

    /** La receta con ese id, si existe y es del fabricador. */
    @Nullable
    public static RecetaFabricador receta(@Nullable Level level, @Nullable ResourceLocation id) {
        if (id == null || level == null) return null;
        return level.getRecipeManager().byKey(id).map(h ->
                h.value() instanceof RecetaFabricador r ? r : null).orElse(null);
    }

    /** Lo que hay dentro de la bandeja ahora mismo. */
    public List<ItemStack> bandeja() {
        List<ItemStack> l = new ArrayList<>(BANDEJA);
        for (int s = 0; s < BANDEJA; s++) l.add(inventario.getStackInSlot(s));
        return l;
    }

    /** El plano marcado, o null si no hay ninguno marcado. */
    @Nullable
    public ResourceLocation plano() { return plano; }

    /** El plano que se ejecutaría: el marcado manda; si no, el primero que encaja entre los de su tier. */
    @Nullable
    public RecipeHolder<RecetaFabricador> recetaElegida() {
        if (level == null) return null;
        List<RecipeHolder<RecetaFabricador>> todos = planos(level);
        // A marked plan is returned even if its tier is too high or the tray does not match.
        // porQueNo reports those cases separately.
        if (plano != null) return todos.stream().filter(h -> h.id().equals(plano)).findFirst().orElse(null);
        List<ItemStack> b = bandeja();
        // Only one craft's worth of ingredients needs to be present here.
        return todos.stream().filter(h -> h.value().tier() <= tier && h.value().alcanza(b, 1))
                .findFirst().orElse(null);
    }

    // ─── Fabricación en curso ────────────────────────────────────────────────

    @Override public boolean trabajando() { return receta != null && !secuencia.isEmpty(); }
    @Nullable public RecetaFabricador recetaEnCurso() { return receta(level, receta); }
    public List<PasoFabricador> secuencia() { return secuencia; }
    public int paso() { return paso; }
    public List<ItemStack> dentro() { return dentro; }
    public ItemStack resultado() { return resultado; }
    public int cantidad() { return cantidad; }
    public int pendientes() { return pendientes; }
    public int hechos() { return hechos; }
    public boolean repetir() { return repetir; }
    public boolean automatico() { return automatico; }
    public boolean pausado() { return pausadoDesde >= 0; }

    /** Fase en curso y segundos transcurridos dentro de ella. */
    public record Instante(int paso, float segundos, boolean pausado) {
        public static final Instante NINGUNO = new Instante(-1, 0f, false);
    }

    /** Multiplicador de ritmo de cada tier. */
    public static final double[] RITMO_TIER = { 1.0, 4.0 / 3, 20.0 / 11, 2.5, 10.0 / 3 };
    /**
     * The tier is clamped to 1–5 before indexing. Tier 0 uses 1.0 and tier 7 uses 10/3.
     */
    public double ritmoTier() { return RITMO_TIER[Math.max(1, Math.min(5, tier)) - 1]; }

    /** Ritmo con todo encima: el del tier por la mejora de velocidad instalada. */
    public double ritmo() { return ritmoTier() * mejoras.efectos().ritmo(); }

    /**
     * Posición dentro de la secuencia en este instante. Mientras está en pausa, el reloj queda
     * congelado en el momento en que se paró.
     */
    public Instante instante(float partialTick) {
        if (!trabajando() || level == null) return Instante.NINGUNO;
        boolean parado = pausadoDesde >= 0;
        // While paused, the clock stays at the pause moment, so the display does not run ahead.
        double ahora = parado ? pausadoDesde : RelojAnimacion.exacto(level.getGameTime(), partialTick);
        // Elapsed world ticks are converted to recipe ticks by the rate. For example, 40 world
        // ticks at rate 2.5 gives 100 recipe ticks.
        double t = Math.max(0, ahora - inicioPaso) * ritmo();
        // The stored step is clamped because, on the client, it can briefly point past the end of
        // a sequence that was just replaced.
        int p = Math.min(paso, secuencia.size() - 1);
        // Whole phases that are already finished are skipped, so the client can show progress
        // between server syncs.
        while (p < secuencia.size() - 1 && t >= secuencia.get(p).ticks()) {
            t -= secuencia.get(p).ticks();
            p++;
        }
        // The last phase never reports more time than it lasts, even if the server has not closed
        // it yet.
        t = Math.min(t, secuencia.get(p).ticks());
        return new Instante(p, (float) (t / 20.0), parado);
    }

    /** Fracción completada del plano en curso, de 0 a 1. */
    public float progreso(Instante in) {
        if (in.paso() < 0) return 0;
        float total = 0, hecho = 0;
        for (int i = 0; i < secuencia.size(); i++) {
            float s = secuencia.get(i).segundos();
            total += s;
            if (i < in.paso()) hecho += s;
        }
        // For example, phases of 5, 10 and 5 seconds, in phase 1 with 4 seconds done: (5 + 4) / 20
        // = 0.45. An empty or zero-length sequence gives 0.
        return total <= 0 ? 0 : Math.min(1f, (hecho + in.segundos()) / total);
    }

    // ─── Órdenes ─────────────────────────────────────────────────────────────

    /** Lotes ofrecidos: una, ocho o tantas como quepan con lo que haya dentro. */
    public static final int[] CANTIDADES = { 1, 8, 0 };

    public static final int ACCION_ELEGIR = 0;
    public static final int ACCION_CANTIDAD = 1;
    public static final int ACCION_RELLENAR = 2;
    public static final int ACCION_MONTAR = 3;
    public static final int ACCION_ABORTAR = 4;
    public static final int ACCION_REPETIR = 5;
    public static final int ACCION_AUTOMATICO = 6;

    @Override
    public void accion(@Nullable ServerPlayer jugador, int id, int argumento) {
        if (level == null) return;
        // Las acciones desde 100 son del sistema operativo.
        if (id >= 100) {
            if (jugador != null && estadoOs.manejarAccion(jugador, id, argumento)) {
                setChanged();
                sincronizar();
            }
            return;
        }
        switch (id) {
            case ACCION_ELEGIR -> {
                List<RecipeHolder<RecetaFabricador>> todos = planos(level);
                // An out-of-range index, including a negative one, clears the mark and returns to
                // detection by the tray.
                plano = argumento >= 0 && argumento < todos.size() ? todos.get(argumento).id() : null;
                sincronizar();
            }
            case ACCION_CANTIDAD -> {
                // Any other amount is ignored, but a sync is still sent so the client reverts its
                // display.
                if (argumento == 0 || argumento == 1 || argumento == 8) cantidad = argumento;
                sincronizar();
            }
            case ACCION_RELLENAR -> { if (jugador != null) rellenar(jugador); }
            case ACCION_MONTAR -> {
                Component error = montar();
                if (error != null && jugador != null)
                    AvisoError.enviar(jugador, error.copy().withStyle(ChatFormatting.RED));
            }
            case ACCION_ABORTAR -> abortar();
            case ACCION_REPETIR -> { repetir = !repetir; sincronizar(); }
            case ACCION_AUTOMATICO -> { automatico = !automatico; sincronizar(); }
        }
    }

    /**
     * Mueve a la bandeja, desde el inventario del jugador, lo que el plano elegido pide para la
     * cantidad marcada («tantas como quepan» cuenta como 64).
     */
    public void rellenar(Player jugador) {
        RecipeHolder<RecetaFabricador> h = recetaElegida();
        if (h == null) return;
        // «As many as fit» fills the tray for 64 crafts. For example, an ingredient of 2 per craft
        // with 30 already in the tray asks for 98 more.
        int n = cantidad == 0 ? 64 : cantidad;
        Inventory inv = jugador.getInventory();
        for (SizedIngredient e : h.value().entradas()) {
            int hay = 0;
            for (int s = 0; s < BANDEJA; s++)
                if (e.ingredient().test(inventario.getStackInSlot(s))) hay += inventario.getStackInSlot(s).getCount();
            int falta = e.count() * n - hay;
            for (int k = 0; k < inv.items.size() && falta > 0; k++) {
                ItemStack st = inv.items.get(k);
                if (st.isEmpty() || !e.ingredient().test(st)) continue;
                ItemStack mover = st.copyWithCount(Math.min(falta, st.getCount()));
                ItemStack resto = mover;
                for (int s = 0; s < BANDEJA && !resto.isEmpty(); s++) resto = inventario.insertItem(s, resto, false);
                int movidos = mover.getCount() - resto.getCount();
                st.shrink(movidos);
                falta -= movidos;
                // A stack that moved nothing means the tray is full for this item. Later inventory
                // stacks would fail the same way.
                if (movidos == 0) break;          // ya no cabe más en la bandeja
            }
        }
        inv.setChanged();
    }

    /** Por qué no se puede fabricar ahora mismo, o {@code null} si se puede. */
    @Nullable
    public Component porQueNo() { return porQueNo(recetaElegida()); }

    @Nullable
    private Component porQueNo(@Nullable RecipeHolder<RecetaFabricador> h) {
        // The order of checks decides which message the player sees when several problems apply at
        // once.
        if (!formado) return Component.translatable("fabricador.celestech.error.estructura");
        if (trabajando()) return Component.translatable("fabricador.celestech.error.trabajando");
        if (parada()) return Component.translatable("fabricador.celestech.error.apagada");
        if (h == null) return Component.translatable(plano == null
                ? "fabricador.celestech.error.sin_plano" : "fabricador.celestech.error.plano_desconocido");
        RecetaFabricador r = h.value();
        if (r.tier() > tier)
            return Component.translatable("fabricador.celestech.error.tier", r.tier());
        if (!r.alcanza(bandeja(), 1)) return Component.translatable("fabricador.celestech.error.faltan");
        if (!cabeSalida(r.salida())) return Component.translatable("fabricador.celestech.error.salida_llena");
        return null;
    }

    /** Si el resultado cabe en las ranuras de salida. */
    private boolean cabeSalida(ItemStack salida) {
        ItemStack resto = salida.copy();
        // This is a simulated insertion (true), so nothing is actually moved.
        for (int s = SLOT_SALIDA; s < RANURAS && !resto.isEmpty(); s++) resto = inventario.insertItem(s, resto, true);
        return resto.isEmpty();
    }

    /** Resultado de detectar el plano por el contenido de la bandeja. */
    public enum Deteccion { VACIA, NINGUNO, VARIOS, UNO }

    /**
     * El plano único que encaja con la bandeja. El marcado a mano manda siempre; entre los demás
     * gana el que más ingredientes pide en total. Si dos empatan, no encaja ninguno.
     */
    @Nullable
    public RecipeHolder<RecetaFabricador> detectarPlano() {
        if (level == null) return null;
        List<ItemStack> b = bandeja();
        // An empty tray never detects a plan, even if some recipe could match with no ingredients.
        if (b.stream().allMatch(ItemStack::isEmpty)) return null;
        RecipeHolder<RecetaFabricador> mejor = null;
        int pesoMejor = -1;
        boolean empate = false;
        for (RecipeHolder<RecetaFabricador> h : planos(level)) {
            RecetaFabricador r = h.value();
            if (r.tier() <= tier && r.alcanza(b, 1)) {
                // The marked plan is taken as soon as it matches, ignoring weight and ties.
                if (h.id().equals(plano)) return h;  // lo marcado a mano manda y se acabó
                int peso = 0;
                for (SizedIngredient e : r.entradas())
                    peso += e.count();
                // Weight is the total count of all entries. A later plan with the same best weight
                // makes the result ambiguous. A heavier one clears the tie.
                if (peso > pesoMejor) { mejor = h; pesoMejor = peso; empate = false; }
                else if (peso == pesoMejor) empate = true;
            }
        }
        return empate ? null : mejor;
    }

    /** Estado del detector para la pantalla. */
    public Deteccion deteccion() {
        if (bandeja().stream().allMatch(ItemStack::isEmpty))
            return Deteccion.VACIA;
        // This calls detectarPlano first, so VARIOS is reported only when the tie produced no
        // single plan.
        if (detectarPlano() != null) return Deteccion.UNO;
        if (level == null) return Deteccion.NINGUNO;
        List<ItemStack> b = bandeja();
        int encajan = 0;
        for (RecipeHolder<RecetaFabricador> h : planos(level)) {
            if (h.value().tier() <= tier && h.value().alcanza(b, 1)) encajan++;
        }
        return encajan >= 2 ? Deteccion.VARIOS : Deteccion.NINGUNO;
    }

    /** El plano listo para lanzar solo: encaja sin ambigüedad y la máquina puede servirlo. */
    @Nullable
    private RecipeHolder<RecetaFabricador> autoListo() {
        RecipeHolder<RecetaFabricador> h = detectarPlano();
        // The plan must match and must also pass every porQueNo check: structure, idle, no stop,
        // tier and output space.
        return h != null && porQueNo(h) == null ? h : null;
    }

    /** Monta una tanda de un plano detectado (el plano pasa a quedar marcado). */
    private void montarDetectado(RecipeHolder<RecetaFabricador> h, boolean preparar, long inicio) {
        plano = h.id();
        // A pending count of zero becomes one, so an automatic launch always runs at least one
        // craft.
        if (pendientes <= 0) pendientes = 1;
        empezar(h, preparar, inicio);
    }

    /** Si puede aceptar una tanda de otra máquina: formado, sin trabajar, sin parada y con la bandeja vacía. */
    public boolean aceptaTanda() {
        return formado && !trabajando() && !parada()
                && bandeja().stream().allMatch(ItemStack::isEmpty);
    }

    /**
     * Recibe una tanda de otra máquina: los ingredientes van a la bandeja y la receta se busca por
     * la salida. El resultado se enviará al destino indicado. Devuelve si la aceptó.
     */
    public boolean recibirTanda(List<ItemStack> entradas, ItemStack salida, BlockPos destino, Direction cara) {
        if (level == null || level.isClientSide || !aceptaTanda()
                || salida.isEmpty() || entradas.isEmpty()) return false;
        // El plano por la salida
        RecipeHolder<RecetaFabricador> h = null;
        for (RecipeHolder<RecetaFabricador> p : planos(level)) {
            RecetaFabricador r = p.value();
            // The first plan in planos order that makes this item in at least the requested
            // amount, and that the given inputs can pay for, is taken.
            if (r.tier() <= tier
                    && ItemStack.isSameItemSameComponents(r.salida(), salida)
                    && r.salida().getCount() >= salida.getCount()
                    && r.alcanza(entradas, 1)) { h = p; break; }
        }
        if (h == null) return false;
        if (!cabeSalida(h.value().salida())) return false;
        // ¿Caben todos los ingredientes? (simulación sobre una bandeja paralela)
        ItemStackHandler prueba = new ItemStackHandler(BANDEJA);
        for (ItemStack e : entradas) {
            ItemStack resto = ItemHandlerHelper.insertItemStacked(prueba, e.copy(), false);
            if (!resto.isEmpty()) return false; // no caben
        }
        // ¿La receta consume la tanda entera? (sobre una copia de la simulación)
        ItemStackHandler r2 = new ItemStackHandler(BANDEJA);
        for (int s = 0; s < BANDEJA; s++) r2.setStackInSlot(s, prueba.getStackInSlot(s).copy());
        // The recipe draws from a copy. Anything left over means the batch carries extra items,
        // and it is refused.
        h.value().sacar(r2, 0, BANDEJA);
        boolean monta = true;
        for (int s = 0; s < BANDEJA; s++) if (!r2.getStackInSlot(s).isEmpty()) { monta = false; break; }
        if (!monta) return false;
        // Acepta: la tanda pasa a la bandeja real
        for (int s = 0; s < BANDEJA; s++) inventario.setStackInSlot(s, prueba.getStackInSlot(s).copy());
        // In this case the items stay in the tray with no return target. They are handled like any
        // hand-loaded tray.
        if (porQueNo(h) != null) return true; // aceptada, pero no se puede montar ahora
        this.devolverA = destino.immutable();
        this.devolverCara = cara;
        // The recipe id is stored so that terminar sends only the result of this same recipe to
        // the destination.
        this.devolverReceta = h.id();
        // The batch starts a fresh count, as a single-craft order.
        hechos = 0;
        montarDetectado(h, true, level.getGameTime());
        return true;
    }

    /** Pulso de redstone: en automático monta el plano detectado; si no, monta el elegido. */
    private void pulso() {
        if (trabajando()) return;
        if (automatico) {
            RecipeHolder<RecetaFabricador> h = autoListo();
            if (h != null) { hechos = 0; montarDetectado(h, true, level.getGameTime()); }
        } else montar();
    }

    /** 1–14 según el progreso mientras trabaja; 15 si hay algo en las salidas; 0 en otro caso. */
    @Override
    public int senalComparador() {
        if (trabajando())
            return 1 + Math.round(13 * Mth.clamp(progreso(instante(0)), 0, 1));
        for (int s = SLOT_SALIDA; s < RANURAS; s++)
            if (!inventario.getStackInSlot(s).isEmpty()) return 15;
        return 0;
    }

    /**
     * Lanza la fabricación con lo que hay y la cantidad pedida. «Tantas como quepan» se traduce
     * aquí a un número concreto.
     * @return el motivo si no se pudo, o {@code null} si se puso en marcha.
     */
    @Nullable
    public Component montar() {
        Component error = porQueNo();
        if (error != null) return error;
        RecipeHolder<RecetaFabricador> h = recetaElegida();
        // «As many as fit» is fixed now from how many crafts the tray pays for, with at least 1.
        // Later tray changes do not raise it.
        pendientes = cantidad == 0 ? Math.max(1, h.value().veces(bandeja())) : cantidad;
        hechos = 0;
        empezar(h, true, level.getGameTime());
        return null;
    }

    /**
     * With preparar false, the preparation phases are skipped. This is used when a craft chains
     * straight from the previous one.
     */
    private void empezar(RecipeHolder<RecetaFabricador> h, boolean preparar, long inicio) {
        RecetaFabricador r = h.value();
        dentro.clear();
        // The ingredients leave the tray now. From here on they live only in dentro until the
        // craft finishes or is returned.
        dentro.addAll(r.sacar(inventario, 0, BANDEJA));
        resultado = r.salidaDe(dentro);
        receta = h.id();
        secuencia.clear();
        secuencia.addAll(r.secuencia(preparar));
        paso = 0;
        // The start time is a parameter so that chained crafts can start exactly where the
        // previous one ended.
        inicioPaso = inicio;
        pausadoDesde = -1L;
        sincronizar();
    }

    /** Corta el proceso y devuelve los materiales a la bandeja. */
    public void abortar() {
        // When idle, this still cancels any pending order, so the tick loop does not start a new
        // craft.
        if (!trabajando()) { pendientes = 0; sincronizar(); return; }
        devolver();
        pendientes = 0;
        // Aborting also turns off continuous mode. Otherwise the tick loop would restart on the
        // next multiple of 10.
        repetir = false;
        sonarApagado();
        sincronizar();
    }

    /** Devuelve a la bandeja las entradas de la receta en curso; lo que no cabe cae al suelo. */
    private void devolver() {
        RecetaFabricador r = recetaEnCurso();
        if (r != null) {
            for (SizedIngredient e : r.entradas()) {
                ItemStack[] posibles = e.getItems();
                // An ingredient with no possible items cannot be rebuilt and is skipped.
                if (posibles.length == 0) continue;
                // Usa el ejemplar que entró, si lo hay, en vez del primero que admite el ingrediente.
                ItemStack visto = dentro.stream().filter(d -> e.ingredient().test(d)).findFirst().orElse(posibles[0]);
                // This returns the per-craft count from the recipe, not the actual stacks held in
                // dentro.
                ItemStack resto = visto.copyWithCount(e.count());
                for (int s = 0; s < BANDEJA && !resto.isEmpty(); s++) resto = inventario.insertItem(s, resto, false);
                soltar(resto);   // si la bandeja ya se llenó, al suelo
            }
        }
        limpiar();
    }

    private void limpiar() {
        receta = null;
        secuencia.clear();
        dentro.clear();
        resultado = ItemStack.EMPTY;
        paso = 0;
        pausadoDesde = -1L;
    }

    // ─── Servidor ────────────────────────────────────────────────────────────

    @Override
    public void tickServidor() {
        // The base tick runs first, so formado is up to date before it is checked.
        super.tickServidor();
        if (level == null || !formado) return;
        long ahora = level.getGameTime();
        if (estadoOs.vigilarPulso(level, worldPosition)) { setChanged(); sincronizar(); }
        // Pulso de redstone en el flanco de subida.
        boolean senal = hayRedstone();
        // A pulse fires only on the rising edge, only with modoRedstone equal to 0, and never
        // while the system has the machine stopped.
        if (senal && !senalAntes && estadoOs.modoRedstone == 0 && !parada()) pulso();
        senalAntes = senal;
        // Cada 5 ticks se avisa a los comparadores, solo si el nivel cambió.
        boolean parada = parada();
        // The comparator is checked every 5 ticks, and neighbours are notified only when the level
        // changes.
        if (ahora % 5 == 0) {
            int s = senalComparador();
            if (s != ultimaSenal) { ultimaSenal = s; avisarComparadores(); }
        }
        if (!trabajando()) {
            // Siguiente fabricación si quedan pedidas, o la detectada en automático.
            // Una fabricación nueva no arranca mientras la máquina está parada.
            if (parada) return;
            // The check runs only every 10 ticks, because porQueNo scans every plan and the tray.
            if ((pendientes > 0 || repetir) && ahora % 10 == 0 && porQueNo() == null) {
                if (pendientes <= 0) pendientes = 1;   // el modo continuo fabrica una a una
                empezar(recetaElegida(), true, ahora);
            }
            else if (automatico && ahora % 10 == 0) {
                RecipeHolder<RecetaFabricador> h = autoListo();
                if (h != null) montarDetectado(h, true, ahora);
            }
            return;
        }
        RecetaFabricador r = recetaEnCurso();
        if (r == null) { abortar(); return; }     // el plano ya no existe
        // Parada o sin poder avanzar: el reloj se para donde está.
        if (parada || !puedeAvanzar(r)) {
            if (pausadoDesde < 0) { pausadoDesde = ahora; sincronizar(); }
            return;
        }
        if (pausadoDesde >= 0) {                  // al retomar, el tiempo en pausa no cuenta
            // The start is shifted by the paused time. For example, a pause from tick 1000 to tick
            // 1060 moves inicioPaso 60 ticks later.
            inicioPaso += ahora - pausadoDesde;
            pausadoDesde = -1L;
            sincronizar();
        }
        // The phase closes once the scaled elapsed time reaches its length. Only one phase can
        // close per tick.
        if (((ahora - inicioPaso) * ritmo()) >= secuencia.get(paso).ticks()) avanzar();
        else if (ahora % 20 == 0) sincronizar();  // para que el cliente pueda mostrar el avance
    }

    /** Consume la energía del tick y comprueba si las mejoras dejan trabajar. */
    private boolean puedeAvanzar(RecetaFabricador r) {
        // Sobrecalentada: no gasta energía; las mejoras deciden si sigue.
        if (mejoras.sobrecalentada()) return mejoras.puedeTrabajar(false);
        // Energy is charged every tick the job advances, scaled by the efficiency upgrade. If the
        // buffer runs short, the tick pauses the clock instead.
        if (!energia.consumir(mejoras.consumo(r.energia()))) return false;
        return mejoras.puedeTrabajar(true);
    }

    /** Cierra la fase en curso y salta a la siguiente. */
    private void avanzar() {
        // La fase siguiente empieza justo donde acaba esta.
        inicioPaso += Math.max(1, Math.round(secuencia.get(paso).ticks() / ritmo()));
        paso++;
        // Finishing the last phase delivers the result in the same tick.
        if (paso >= secuencia.size()) terminar();
        else sincronizar();
    }

    /** Entrega el resultado y sigue con la orden, si toca. */
    private void terminar() {
        // Working on a copy leaves resultado intact for the doubling below.
        ItemStack resto = resultado.copy();
        // Mejora de rendimiento: probabilidad de duplicar el resultado.
        if (level != null && level.random.nextFloat() < mejoras.efectos().extra())
            resto.grow(resultado.getCount());
        // Una tanda recibida de otra máquina envía su resultado al destino indicado.
        if (devolverA != null && devolverCara != null && level != null
                && receta != null && receta.equals(devolverReceta)) {
            // The destination is used only if its chunk is loaded. Otherwise, or if it has no
            // handler, the whole result goes to the outputs. The return target is cleared either
            // way.
            if (level.isLoaded(devolverA)) {
                IItemHandler destino = level.getCapability(Capabilities.ItemHandler.BLOCK,
                        devolverA, devolverCara);
                if (destino != null) resto = ItemHandlerHelper
                        .insertItemStacked(destino, resto, false);
            }
            devolverA = null; devolverCara = null; devolverReceta = null;
        }
        // Whatever the destination did not accept falls through to the output slots, and then to
        // the ground.
        for (int s = SLOT_SALIDA; s < RANURAS && !resto.isEmpty(); s++) resto = inventario.insertItem(s, resto, false);
        soltar(resto);    // si no cabe, al suelo
        hechos++;
        pendientes = Math.max(0, pendientes - 1);
        // inicioPaso already points at the end of the last phase after avanzar, so the next craft
        // keeps the same clock.
        long fin = inicioPaso;   // la siguiente empieza donde acabó esta
        limpiar();
        // Continúa si quedan pendientes o en modo continuo, o en automático si detecta un plano.
        if ((pendientes > 0 || repetir) && porQueNo() == null) {
            if (pendientes <= 0) pendientes = 1;   // el modo continuo fabrica una a una
            // The next craft in the order skips preparation (false).
            empezar(recetaElegida(), false, fin);
        } else {
            RecipeHolder<RecetaFabricador> h;
            if (automatico && (h = autoListo()) != null)
                montarDetectado(h, false, fin);
            else {
                // A stop caused by a problem cancels what was left of the order.
                if (porQueNo() != null) pendientes = 0;
                sonarApagado();
                sincronizar();
            }
        }
    }

    /** Sonido de apagado al acabar o cortar la orden; calla si el volumen del sistema es cero. */
    private void sonarApagado() {
        if (level == null || level.isClientSide) return;
        // With system volume at zero, no sound is played at all, not even a silent one.
        if (volumenOs() <= 0) return;
        level.playSound(null, worldPosition.getX() + 0.5, worldPosition.getY() + 1.5,
                worldPosition.getZ() + 0.5, ModSonidos.FABRICADOR_APAGADO.get(),
                SoundSource.BLOCKS, 0.75f * volumenOs(), 1.0f);
    }

    /** Gancho para los efectos de cliente. */
    public static Consumer<FabricadorBE> alTickEnCliente = f -> {};

    @Override
    public void tickCliente() {
        if (level == null || !formado) return;
        alTickEnCliente.accept(this);
    }

    private void soltar(ItemStack resto) {
        if (!resto.isEmpty() && level != null)
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.2,
                    worldPosition.getZ() + 0.5, resto);
    }

    // ─── GUI ─────────────────────────────────────────────────────────────────

    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> DatosMenu.bajo(energia.getEnergyStored()),
            () -> DatosMenu.alto(energia.getEnergyStored()),
            () -> tier, () -> pendientes, () -> hechos,
            () -> estadoOs.packEstado());

    /**
     * This must match the number of suppliers in datos. Energy takes three: per mille, low part
     * and high part.
     */
    public static final int DATOS = 7;

    public ContainerData datos() { return datos; }

    @Override public Component getDisplayName() {
        return Component.translatable("block.celestech.stellar_fabricator");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new FabricadorMenu(id, inventarioJugador, this, datos);
    }

    // ─── Geckolib ────────────────────────────────────────────────────────────

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // There is only an idle loop. Working effects go through alTickEnCliente.
        controladores.add(new AnimationController<>(this, "fabricador", 0, estado -> estado.setAndContinue(REPOSO)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cacheAnimaciones; }

    // ─── NBT ─────────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        // A missing key on load means "no marked plan".
        if (plano != null) tag.putString("plano", plano.toString());
        tag.putInt("cantidad", cantidad);
        tag.putInt("pendientes", pendientes);
        tag.putInt("hechos", hechos);
        tag.putBoolean("repetir", repetir);
        tag.putBoolean("automatico", automatico);
        // The return target is saved only when both position and face exist. Otherwise loading
        // leaves it null.
        if (devolverA != null && devolverCara != null) {
            tag.putLong("devolverA", devolverA.asLong());
            tag.putInt("devolverCara", devolverCara.get3DDataValue());
            if (devolverReceta != null) tag.putString("devolverReceta", devolverReceta.toString());
        }
        tag.putBoolean("senalAntes", senalAntes);
        estadoOs.guardar(tag);
        if (receta != null) tag.putString("receta", receta.toString());
        ListTag pasos = new ListTag();
        // Phases are saved by ordinal, so reordering PasoFabricador would change the saved
        // sequences.
        for (PasoFabricador p : secuencia) pasos.add(IntTag.valueOf(p.ordinal()));
        tag.put("secuencia", pasos);
        tag.putInt("paso", paso);
        tag.putLong("inicioPaso", inicioPaso);
        tag.putLong("pausadoDesde", pausadoDesde);
        ListTag lista = new ListTag();
        // Empty stacks are saved as an empty compound to keep the list length and positions.
        for (ItemStack d : dentro) lista.add(d.isEmpty() ? new CompoundTag() : d.save(registros));
        tag.put("dentro", lista);
        if (!resultado.isEmpty()) tag.put("resultado", resultado.save(registros));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        // Mejoras y capacidad antes que la energía, para que la carga use el tope correcto.
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        aplicarCapacidad();
        // The energy is loaded after aplicarCapacidad.
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        plano = tag.contains("plano") ? ResourceLocation.tryParse(tag.getString("plano")) : null;
        cantidad = tag.contains("cantidad") ? tag.getInt("cantidad") : 1;
        pendientes = tag.getInt("pendientes");
        hechos = tag.getInt("hechos");
        repetir = tag.getBoolean("repetir");
        automatico = tag.getBoolean("automatico");
        devolverA = tag.contains("devolverA") ? BlockPos.of(tag.getLong("devolverA")) : null;
        devolverCara = tag.contains("devolverCara") ? Direction.from3DDataValue(tag.getInt("devolverCara")) : null;
        devolverReceta = tag.contains("devolverReceta") ? ResourceLocation.tryParse(tag.getString("devolverReceta")) : null;
        // A missing key counts as "signal on", so loading old data never fires a pulse.
        senalAntes = !tag.contains("senalAntes") || tag.getBoolean("senalAntes");
        estadoOs.cargar(tag);
        receta = tag.contains("receta") ? ResourceLocation.tryParse(tag.getString("receta")) : null;
        secuencia.clear();
        // Type 3 is the integer tag list and type 10 is the compound list. Entries of any other
        // type are skipped by getList.
        for (Tag t : tag.getList("secuencia", 3)) secuencia.add(PasoFabricador.de(((IntTag) t).getAsInt()));
        paso = tag.getInt("paso");
        inicioPaso = tag.getLong("inicioPaso");
        // Old data without this key loads as not paused.
        pausadoDesde = tag.contains("pausadoDesde") ? tag.getLong("pausadoDesde") : -1L;
        dentro.clear();
        for (Tag t : tag.getList("dentro", 10)) dentro.add(ItemStack.parseOptional(registros, (CompoundTag) t));
        resultado = tag.contains("resultado") ? ItemStack.parseOptional(registros, tag.getCompound("resultado")) : ItemStack.EMPTY;
        // Mantiene el paso dentro de la secuencia cargada.
        if (paso >= secuencia.size()) paso = Math.max(0, secuencia.size() - 1);
    }

    @Override
    protected String tablaHitbox() { return "fabricador_celula"; }
}

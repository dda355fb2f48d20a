package com.velnevex.celestech.implantes.mesa;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.implantes.CatalogoImplantes;
import com.velnevex.celestech.implantes.ImplanteItem;
import com.velnevex.celestech.implantes.Mejora;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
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
 * Mesa de implantes: multibloque controlado desde este BE que fabrica un encargo a la vez a partir de nueve ranuras
 * de entrada y una de salida, con repetición opcional y cinco niveles.
 */
public class MesaImplantesBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAcciones {

    /* —— acciones que llegan del cliente —— */
    public static final int ACCION_FABRICAR = 0;  /* en el dato: índice de la receta pulsada */
    public static final int ACCION_RELLENAR = 1;  /* en el dato: índice de la receta cuyos ingredientes se autorrellenan */
    public static final int ACCION_REPETIR = 2;
    public static final int ACCION_CANCELAR = 3;

    /* —— geometría del molde —— */
    public static final int ENTRADAS = 9;  /* 3×3 */
    public static final int SALIDA = 9;    /* ranura del producto final */
    public static final int RANURAS = 10;
    public static final int DATOS = 12;

    /* —— motivos por los que un encargo está parado —— */
    public static final int PAUSA_NINGUNA = 0;
    public static final int PAUSA_ENERGIA = 1;
    public static final int PAUSA_SALIDA = 2;

    /* —— niveles: energía almacenada y velocidad —— */
    public static final int[] CAPACIDADES = {60_000, 120_000, 240_000, 480_000, 960_000};
    public static final int[] ADMISION = {2_000, 4_000, 8_000, 16_000, 32_000};
    /** Factor de velocidad: 1.0, +35%, +80%, +150%, +250%. */
    public static final float[] VELOCIDADES = {1.0f, 1.35f, 1.80f, 2.50f, 3.50f};

    /** Valores del nivel I. */
    public static final int CAPACIDAD = CAPACIDADES[0];
    public static final int ENTRADA_MAX = ADMISION[0];

    /** Estructura de dos capas de un bloque cada una. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(new String[] {"M"}, new String[] {"C"});

    /** Monitor por nivel (I–V). */
    private static final Monitor[] MONITORES = {
        Monitor.inclinado(-6, 6, 9.35f, 15.75f, -9.2f, 24, 12.55f, -7.6f),
        Monitor.inclinado(-6, 6, 9.35f, 15.75f, -9.2f, 24, 12.55f, -7.6f),
        Monitor.inclinado(-6.75f, 6.75f, 8.55f, 15.75f, -9.2f, 24, 12.15f, -7.6f),
        Monitor.inclinado(-6.75f, 6.75f, 8.55f, 15.75f, -9.2f, 24, 12.15f, -7.6f),
        Monitor.inclinado(-6.75f, 6.75f, 8.55f, 15.75f, -9.2f, 24, 12.15f, -7.6f)};

    /* —— animación —— */
    private static final RawAnimation ANIM_REPOSO = RawAnimation.begin().thenLoop("animation.mesa_implantes.reposo");
    private static final RawAnimation ANIM_FUNCIONANDO = RawAnimation.begin().thenLoop("animation.mesa_implantes.funcionando");
    private static final RawAnimation ANIM_ARRANQUE = RawAnimation.begin()
        .then("animation.mesa_implantes.arranque", Animation.LoopType.PLAY_ONCE)
        .thenLoop("animation.mesa_implantes.funcionando");
    private static final RawAnimation ANIM_APAGADO = RawAnimation.begin()
        .then("animation.mesa_implantes.apagado", Animation.LoopType.PLAY_ONCE)
        .thenLoop("animation.mesa_implantes.reposo");

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    private final int nivel;
    private final AlmacenEnergia energia;
    private final ItemStackHandler inventario = new ItemStackHandler(RANURAS) {
        @Override
        protected void onContentsChanged(int slot) {
            MesaImplantesBE.this.setChanged();
        }
    };
    private final AccesoItems accesoItems = new AccesoItems(inventario,
        (slot, stack) -> slot < SALIDA,
        slot -> slot == SALIDA);

    /* —— qué está haciendo —— */
    private EstadoMesa estado = EstadoMesa.REPOSO;
    /** Ticks que llevamos en {@link #estado}: decide cuándo pasar a la siguiente fase de la animación. */
    private int ticksEstado;
    /** Segundo (tiempo de juego) en que empezó el estado en curso. */
    private double inicioEstado;

    /* —— el encargo (un único producto por fabricación) —— */
    @Nullable
    private ResourceLocation encargoId;
    @Nullable
    private RecipeHolder<RecetaMaquina> encargo;     /* caché del holder; se recupera por id tras cargar mundo */
    private float progreso;
    /** Tick de juego del último progreso conocido: el render interpola desde aquí. */
    private long progresoDesde;
    private int pausa = PAUSA_NINGUNA;
    /** Lo que el encargo tomó de las ranuras, por ingrediente: es lo que se devuelve al cancelar. */
    private final List<ItemStack> consumidos = new ArrayList<>();

    /** Receta señalada en la lista; es la que se repite. */
    @Nullable
    private ResourceLocation seleccion;
    private boolean repetir;
    private int hechas;                              /* encargos terminados */

    private double terminadoDesde = -100.0;  /* segundo en que se acabó el encargo (dispara la animación de cambio) */
    private int esperaSincronizar;

    private final ContainerData datos;

    /* Lista ordenada de recetas, ligada al gestor de recetas que la generó. */
    private static volatile Cache CACHE;

    /** Para pruebas: si está encendido, el progreso no avanza. */
    public static volatile boolean CONGELADO_PARA_PRUEBAS;

    public MesaImplantesBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MESA_IMPLANTES.get(), pos, state);
        // A block that is not a MesaImplantesBlock falls back to level 1; nivel is used as a
        // 1-based index into CAPACIDADES, ADMISION and VELOCIDADES, so it must stay between 1 and
        // 5.
        this.nivel = state.getBlock() instanceof MesaImplantesBlock mb ? mb.nivel() : 1;
        this.energia = new AlmacenEnergia(CAPACIDADES[nivel - 1], ADMISION[nivel - 1], 0, this::marcarSucio);
        this.tier = nivel;

        this.datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> estado.ordinal(),
            () -> DatosMenu.permil(Math.round(progreso), duracion()),
            () -> pausa,
            () -> repetir ? 1 : 0,
            () -> nivel,
            () -> duracion(),
            () -> encargo == null ? 0 : Math.min(32_000, consumoPorTick(encargo.value())),
            () -> DatosMenu.bajo(energia.getEnergyStored()),
            () -> DatosMenu.alto(energia.getEnergyStored()),
            () -> hechas,
            () -> indiceDe(seleccion));
    }

    /* ================= nivel y velocidad ================= */

    public int nivel() {
        return nivel;
    }

    public float velocidad() {
        return VELOCIDADES[nivel - 1];
    }

    /** Energía que la receta gasta por tick a este nivel. */
    public int consumoPorTick(RecetaMaquina r) {
        // Example: a recipe using 100 per tick at level IV (2.50) uses 250; the minimum of 1 means
        // a recipe always draws some energy.
        return Math.max(1, Math.round(r.energia() * velocidad()));
    }

    /* ================= multibloque ================= */

    @Override
    public int getTier() { return nivel; }

    @Override
    protected Multibloque estructura() {
        return ESTRUCTURA;
    }

    @Override protected boolean ocultaPiezas() { return true; }

    @Override
    protected void alDeshacer() {
        /* deshecho el multibloque, la animación vuelve a reposo. */
        if (estado != EstadoMesa.REPOSO) cambiarEstado(EstadoMesa.REPOSO);
    }


    @Override
    protected void alRomper() {
        /* Romper la mesa con un encargo en curso devuelve los ingredientes: no se quema material por destruir un bloque. */
        if (encargoId != null) cancelar(null);
    }

    @Override protected String tablaHitbox() { return "mesa_implantes"; }

    @Override @Nullable public IEnergyStorage energia() { return energia; }
    @Override @Nullable public IItemHandler items() { return accesoItems; }
    @Override public IItemHandler inventarioParaSoltar() { return inventario; }

    public ItemStackHandler inventario() { return inventario; }

    /**
     * The level is clamped to 1..5 before indexing, so an out-of-range level still picks a
     * monitor.
     */
    @Override public Monitor monitor() { return MONITORES[Math.max(1, Math.min(MONITORES.length, nivel)) - 1]; }

    /** Cualquier punto de la mesa cuenta como monitor. */
    @Override public boolean enMonitor(Player jugador, BlockHitResult golpe) { return true; }

    @Override
    protected void usarSinItem(Player jugador) {
        if (jugador instanceof ServerPlayer sp) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    /* ================= recetas ================= */

    /** Todas las recetas de la mesa, en orden estable (el id de receta), con caché que se invalida al cambiar el gestor de recetas. */
    public static List<RecipeHolder<RecetaMaquina>> recetas(Level level) {
        net.minecraft.world.item.crafting.RecipeManager gestor = level.getRecipeManager();
        Cache c = CACHE;
        List<RecipeHolder<RecetaMaquina>> actuales = gestor.getAllRecipesFor(ModRecetas.MESA_IMPLANTES.tipo().get());
        // The cache compares the manager and its recipe holders, in the manager's order, by identity
        // (holders are equal by id alone); a reload, whether it creates a new manager or refills
        // the existing one with new holders, rebuilds the sorted list.
        if (c != null && c.gestor == gestor && mismos(c.fuente, actuales)) return c.lista;
        List<RecipeHolder<RecetaMaquina>> lista = new ArrayList<>(actuales);
        // Sorting by id keeps each recipe's index stable across server and client, since the menu
        // sends recipes by index.
        lista.sort(Comparator.comparing(h -> h.id().toString()));
        List<RecipeHolder<RecetaMaquina>> fija = Collections.unmodifiableList(lista);
        CACHE = new Cache(gestor, List.copyOf(actuales), fija); /* la lista nace inmutable: el caché nunca deja de servir la misma foto */
        return fija;
    }
    
    private record Cache(net.minecraft.world.item.crafting.RecipeManager gestor, List<RecipeHolder<RecetaMaquina>> fuente,
                         List<RecipeHolder<RecetaMaquina>> lista) {}

    /** Las mismas recetas, los mismos objetos y en el mismo orden. */
    private static boolean mismos(List<?> a, List<?> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (a.get(i) != b.get(i)) return false;
        return true;
    }

    private int indiceDe(@Nullable ResourceLocation id) {
        if (id == null || level == null) return -1;
        List<RecipeHolder<RecetaMaquina>> lista = recetas(level);
        for (int i = 0; i < lista.size(); i++) if (lista.get(i).id().equals(id)) return i;
        return -1;
    }

    @Nullable
    private RecipeHolder<RecetaMaquina> receta(@Nullable ResourceLocation id) {
        if (id == null || level == null) return null;
        for (RecipeHolder<RecetaMaquina> h : recetas(level)) if (h.id().equals(id)) return h;
        return null;
    }

    @Nullable
    public RecetaMaquina recetaEnCurso() {
        if (encargoId == null) { encargo = null; return null; }
        // The holder is looked up again if it is missing or belongs to a different id, so it
        // always matches encargoId.
        if (encargo == null || !encargo.id().equals(encargoId)) encargo = receta(encargoId);
        return encargo == null ? null : encargo.value();
    }

    /* ================= acciones del menú ================= */

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // Actions are handled only on the server and only while the structure is formed.
        if (level == null || level.isClientSide || !formado) return;
        switch (accion) {
            case ACCION_FABRICAR -> {
                List<RecipeHolder<RecetaMaquina>> lista = recetas(level);
                if (valor < 0 || valor >= lista.size()) return;
                seleccion = lista.get(valor).id();            /* se recuerda la receta pulsada */
                /* Si no se puede empezar (ocupada / baja de tier / faltan ingredientes / salida llena), se avisa por chat del motivo. */
                String error = iniciar(lista.get(valor));
                if (error != null) avisar(jugador, error);
                sincronizar();
            }
            case ACCION_RELLENAR -> {
                List<RecipeHolder<RecetaMaquina>> lista = recetas(level);
                if (jugador == null || valor < 0 || valor >= lista.size()) return;
                // The job's ingredients were already consumed; filling the slots now would mix in
                // the next job's ingredients.
                if (encargo != null || encargoId != null) { avisar(jugador, "ocupada"); return; }   /* rellenar pisaría el encargo en curso */
                rellenar(jugador, lista.get(valor).value());
                seleccion = lista.get(valor).id();
                sincronizar();
            }
            case ACCION_REPETIR -> {
                repetir = !repetir;
                setChanged();
                sincronizar();
            }
            case ACCION_CANCELAR -> {
                if (encargoId == null) return;
                cancelar(jugador);
                sincronizar();
            }
        }
    }

    /** Mensaje de por qué la mesa se queda parada, por chat. Claves en el idioma: mensaje.celestech.mesa_implantes.*. */
    private void avisar(@Nullable ServerPlayer jugador, String clave) {
        if (jugador == null) return;
        AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.mesa_implantes." + clave)
            .withStyle(net.minecraft.ChatFormatting.YELLOW));
    }

    /** Nivel de mesa que una receta exige: el de la mejora del implante resultante, o el nivel del implante si no está en
        el catálogo; 1 si el resultado no es un implante. */
    public int tierMesaNecesario(RecetaMaquina r) {
        // Needs level to be set, because the result is read through the registry access.
        if (r.getResultItem(level.registryAccess()).getItem() instanceof ImplanteItem ii) {
            Mejora m = CatalogoImplantes.actual().de(ii.familia().id(), ii.nivel());
            return m == null ? ii.nivel() : m.tierMesa();
        }
        return 1;
    }

    /** Comprueba y consume los ingredientes y abre el encargo. Devuelve la clave del motivo si no se pudo arrancar
        (null si sí), para avisarlo por chat. */
    @Nullable
    private String iniciar(RecipeHolder<RecetaMaquina> holder) {
        // Only one job at a time: a second press while busy is refused.
        if (encargoId != null) return "ocupada";                /* un único producto: esperar al encargo actual */
        RecetaMaquina r = holder.value();
        if (tierMesaNecesario(r) > nivel) return "mesa_baja";
        List<ItemStack> entradas = new ArrayList<>(ENTRADAS);
        for (int i = 0; i < ENTRADAS; i++) entradas.add(inventario.getStackInSlot(i));
        int[] ranura = r.asignar(entradas);
        if (ranura == null) return "faltan";
        /* la salida debe poder recibir el resultado antes de empezar */
        ItemStack resultado = r.getResultItem(level.registryAccess());
        ItemStack salida = inventario.getStackInSlot(SALIDA);
        if (!salida.isEmpty() && (!ItemStack.isSameItemSameComponents(salida, resultado)
            || salida.getCount() + resultado.getCount() > salida.getMaxStackSize())) return "salida_llena";

        /* consumir los ingredientes emparejados (no los sobrantes) */
        consumidos.clear();
        for (int k = 0; k < ranura.length; k++) {
            net.neoforged.neoforge.common.crafting.SizedIngredient ing = r.entradas().get(k);
            consumidos.add(inventario.extractItem(ranura[k], ing.count(), false));
        }
        encargoId = holder.id();
        encargo = holder;
        progreso = 0;
        progresoDesde = level.getGameTime();
        pausa = PAUSA_NINGUNA;
        setChanged();
        sonar(SoundEvents.BEACON_ACTIVATE, 0.6f, 1.6f);
        return null;
    }

    /** Cancela el encargo en curso devolviendo los ingredientes al jugador (o soltándolos sobre la mesa si no hay). */
    private void cancelar(@Nullable ServerPlayer jugador) {
        RecetaMaquina r = recetaEnCurso();
        var tomados = consumidos.iterator();
        if (r != null) for (net.neoforged.neoforge.common.crafting.SizedIngredient ing : r.entradas()) {
            ItemStack[] posibles = ing.getItems();
            // Each ingredient gets back the stack taken for it, as it was. A job saved without them
            // gives back the first listed item; an ingredient with no matching items is then skipped.
            if (!tomados.hasNext() && posibles.length == 0) continue;
            ItemStack devolver = tomados.hasNext() ? tomados.next() : posibles[0].copyWithCount(ing.count());
            if (jugador != null) jugador.getInventory().placeItemBackInInventory(devolver);
            else Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, devolver);
        }
        encargoId = null;
        encargo = null;
        consumidos.clear();
        progreso = 0;
        pausa = PAUSA_NINGUNA;
        setChanged();
    }

    /**
     * Rellena las ranuras de entrada con los ingredientes de la receta tomados del inventario del jugador, hasta la
     * cantidad que pide cada uno. Lo que ya había en una ranura y no encaja en la receta se le devuelve primero.
     */
    private void rellenar(ServerPlayer jugador, RecetaMaquina r) {
        for (int k = 0; k < ENTRADAS; k++) {
            ItemStack actual = inventario.getStackInSlot(k);
            net.neoforged.neoforge.common.crafting.SizedIngredient ing =
                k < r.entradas().size() ? r.entradas().get(k) : null;
            // Slots past the recipe's ingredient list, or holding something that doesn't match,
            // are emptied into the player's inventory first.
            if (!actual.isEmpty() && (ing == null || !ing.ingredient().test(actual))) {
                jugador.getInventory().placeItemBackInInventory(actual.copy());   /* lo que sobra se devuelve */
                inventario.setStackInSlot(k, ItemStack.EMPTY);
                actual = ItemStack.EMPTY;
            }
            if (ing == null) continue;
            int falta = ing.count() - actual.getCount();   /* puede ser <=0: ya hay de sobra para esta receta */
            Inventory inv = jugador.getInventory();
            for (int i = 0; i < inv.getContainerSize() && falta > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty() || !ing.ingredient().test(s)) continue;
                if (!actual.isEmpty() && !ItemStack.isSameItemSameComponents(actual, s)) continue; /* no mezclar variantes */
                // Example: falta 5, stack 3, slot at 62 of 64 gives 2 moved; limited by what is
                // missing, what the player has, and room left in the slot.
                int mover = Math.min(falta, Math.min(s.getCount(), s.getMaxStackSize() - actual.getCount()));
                if (mover <= 0) continue;
                ItemStack nuevo = s.copyWithCount(actual.getCount() + mover);
                inventario.setStackInSlot(k, nuevo);
                actual = nuevo;
                s.shrink(mover);
                falta -= mover;
            }
        }
        // Pushes the changed player inventory and slots to the open menu.
        jugador.containerMenu.broadcastChanges();
    }

    /* ================= tick ================= */

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null) return;

        // With the structure not formed, the animation goes to REPOSO but the job and its progress
        // are kept.
        if (!formado) {
            /* sin estructura formada la mesa queda en reposo; un encargo en curso NO se cancela. */
            if (estado != EstadoMesa.REPOSO) cambiarEstado(EstadoMesa.REPOSO);
            return;
        }

        ticksEstado++;

        /* encargo huérfano: si su receta ya no existe (y hay recetas de la mesa cargadas), se descarta. Se revisa cada 40 ticks. */
        if (encargoId != null && recetaEnCurso() == null && level.getGameTime() % 40 == 0
            && !level.getRecipeManager().getAllRecipesFor(ModRecetas.MESA_IMPLANTES.tipo().get()).isEmpty())
            encargoId = null;

        RecetaMaquina r = recetaEnCurso();
        if (r != null) trabajar(r);
        /* repetir: sin encargo, se intenta arrancar la receta señalada cada 20 ticks. */
        else if (repetir && seleccion != null && level.getGameTime() % 20 == 0) {
            RecipeHolder<RecetaMaquina> h = receta(seleccion);
            if (h != null && iniciar(h) == null) sincronizar();
        }

        boolean enMarcha = encargoId != null;
        switch (estado) {
            case REPOSO -> { if (enMarcha) cambiarEstado(EstadoMesa.ARRANCANDO); }
            case ARRANCANDO -> {
                // ARRANCANDO lasts at least 80 ticks before FUNCIONANDO, so the one-shot start
                // animation can play; stopping first goes straight to APAGANDO.
                if (!enMarcha) cambiarEstado(EstadoMesa.APAGANDO);
                else if (ticksEstado >= 80) cambiarEstado(EstadoMesa.FUNCIONANDO);
            }
            case FUNCIONANDO -> { if (!enMarcha) cambiarEstado(EstadoMesa.APAGANDO); }
            case APAGANDO -> {
                /* reencender durante el apagado vuelve a arrancar. */
                if (enMarcha) cambiarEstado(EstadoMesa.ARRANCANDO);
                else if (ticksEstado >= 72) cambiarEstado(EstadoMesa.REPOSO);
            }
        }

        /* mientras haya encargo, sincroniza el progreso (y cualquier pausa) cada 20 ticks. */
        if (encargoId != null && ++esperaSincronizar >= 20) {
            esperaSincronizar = 0;
            sincronizar();
        }
    }

    /** Avanza el progreso y entrega el resultado; con la salida llena se queda en pausa. */
    private void trabajar(RecetaMaquina r) {
        int antes = pausa;

        /* avance: solo consume energía y avanza arrancando o funcionando. */
        if (progreso < r.ticks()) {
            if (estado == EstadoMesa.REPOSO || estado == EstadoMesa.APAGANDO) {
                // In REPOSO or APAGANDO no energy is used and no pause is reported; the job
                // continues after ARRANCANDO.
                pausa = PAUSA_NINGUNA;                       /* en reposo o apagando se espera sin pausa */
            } else if (energia.consumir(consumoPorTick(r))) {
                // Progress grows by velocidad() per tick, so a 200-tick recipe at level III (1.80)
                // finishes in about 112 game ticks; the cap stops it from passing the total.
                if (!CONGELADO_PARA_PRUEBAS) progreso = Math.min(r.ticks(), progreso + velocidad());
                pausa = PAUSA_NINGUNA;
            } else {
                // Without enough energy, progress stays where it is and the pause reason goes to
                // the client on the next sync.
                pausa = PAUSA_ENERGIA;                       /* sin energía: no avanza, pero tampoco decae */
            }
        }

        /* emisión: la salida debe tener hueco. */
        if (progreso >= r.ticks()) {
            ItemStack resultado = r.getResultItem(level.registryAccess());
            ItemStack salida = inventario.getStackInSlot(SALIDA);
            if (salida.isEmpty()) {
                inventario.setStackInSlot(SALIDA, resultado.copy());
            } else if (ItemStack.isSameItemSameComponents(salida, resultado)
                && salida.getCount() + resultado.getCount() <= salida.getMaxStackSize()) {
                salida.grow(resultado.getCount());
            } else {
                pausa = PAUSA_SALIDA;                        /* producto listo pero sin hueco: espera a que se vacíe */
                // Syncing only when the pause reason changes avoids sending the same state every
                // tick while the output stays full.
                if (antes != pausa) sincronizar();
                return;
            }

            encargoId = null;
            encargo = null;
            consumidos.clear();
            progreso = 0;
            pausa = PAUSA_NINGUNA;
            hechas++;
            setChanged();
            sonar(SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 1.3f);
            sincronizar();                               /* el contador de "hechas" y la lista van al cliente ya */
            return;
        }

        if (antes != pausa) sincronizar();
    }

    /* ============ avance manual (solo pruebas) ============ */

    /** Adelanta el progreso del encargo a mano, sin gastar energía, para pruebas. Sincroniza al instante. */
    public void adelantarParaPruebas(int ticks) {
        RecetaMaquina r = recetaEnCurso();
        if (r == null) return;
        // Capping at ticks() - 1 keeps progreso below the total, so the job is only closed by
        // trabajar on a later server tick, which delivers the output and counts it in hechas.
        progreso = Math.min(r.ticks() - 1, progreso + ticks);   /* un tic menos que tope: el cierre del encargo sigue siendo del servidor */
        sincronizar();
    }

    /** Pone el progreso a una fracción del encargo (0..1) y lo sincroniza con el cliente. Solo para pruebas. */
    public void fijarProgresoParaPruebas(float fraccion) {
        RecetaMaquina r = recetaEnCurso();
        if (r == null) return;
        // Example: fraccion 0.5 with a 200-tick recipe gives progreso 100; a fraccion of 1 or more
        // still stops at 199, and a negative one gives 0.
        progreso = Math.min(r.ticks() - 1, Math.max(0f, fraccion * r.ticks()));
        progresoDesde = level.getGameTime();
        sincronizar();
    }

    /* ================= estado y animación ================= */

    private void cambiarEstado(EstadoMesa nuevo) {
        estado = nuevo;
        ticksEstado = 0;
        inicioEstado = level == null ? 0.0 : level.getGameTime() / 20.0;
        sincronizar();
    }

    private void sonar(net.minecraft.sounds.SoundEvent sonido, float volumen, float tono) {
        if (level != null) level.playSound(null, worldPosition, sonido, SoundSource.BLOCKS, volumen, tono);
    }

    /** Gancho del cliente, llamado cada tick mientras la mesa está formada. */
    public static java.util.function.Consumer<MesaImplantesBE> alTickEnCliente = m -> {};

    @Override
    public void tickCliente() {
        if (level == null || !formado) return;
        alTickEnCliente.accept(this);
    }

    public EstadoMesa estado() { return estado; }

    /** Segundos que llevamos en el estado actual. */
    public float segundosEnEstado(float t) { return (float) Math.max(0, t - inicioEstado); }

    /* ---- accesores ---- */

    public boolean fabricando() { return encargoId != null; }

    public int pausa() { return pausa; }
    public boolean repetir() { return repetir; }
    public int hechas() { return hechas; }

    public int duracion() {
        RecetaMaquina r = recetaEnCurso();
        return r == null ? 0 : r.ticks();
    }

    /**
     * Progreso del encargo en [0,1]. En el cliente, mientras trabaja sin pausa, se interpola desde el último dato
     * recibido; sin receta se queda en 0.
     */
    public float progresoVivo(float partialTick) {
        int total = duracion();
        if (total <= 0) return 0f;
        float p = progreso;
        if (!CONGELADO_PARA_PRUEBAS && level != null && level.isClientSide
            && pausa == PAUSA_NINGUNA && estado != EstadoMesa.REPOSO && estado != EstadoMesa.APAGANDO) {
            // The client guesses progress between syncs from the ticks passed since progresoDesde
            // times the speed, the same rate the server uses; it stops guessing when paused or not
            // running, and the result is capped at 1.
            float transcurrido = Math.max(0, RelojAnimacion.desde(level.getGameTime(), progresoDesde, partialTick));
            p += transcurrido * velocidad();
        }
        // Example: progreso 50 plus 10 interpolated ticks at speed 1.35 over a 200-tick recipe
        // gives (50 + 13.5) / 200 ≈ 0.32.
        return Math.min(1f, p / total);
    }

    public float segundosDesdeTerminar(float t) { return (float) (t - terminadoDesde); }

    public ContainerData datos() { return datos; }

    @Override
    public Component getDisplayName() {
        Component base = Component.translatable("contenedor.celestech.mesa_implantes");
        // The array's first entry is empty, so nivel indexes it directly; level 1 shows no
        // numeral.
        return nivel > 1 ? Component.empty().append(base).append(" " + new String[] {"", "I", "II", "III", "IV", "V"}[nivel]) : base;
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new MesaImplantesMenu(id, inventarioJugador, this, datos);
    }

    /* ================= GeckoLib ================= */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        controladores.add(new AnimationController<>(this, "mesa", 0, e -> e.setAndContinue(switch (estado) {
            case REPOSO -> ANIM_REPOSO;
            case ARRANCANDO -> ANIM_ARRANQUE;
            case FUNCIONANDO -> ANIM_FUNCIONANDO;
            case APAGANDO -> ANIM_APAGADO;
        })));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    /* ================= persistencia ================= */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("energia", energia.serializeNBT(registros));
        tag.putString("estado", estado.name());
        tag.putInt("ticksEstado", ticksEstado);
        tag.putFloat("progreso", progreso);
        tag.putInt("pausa", pausa);
        tag.putBoolean("repetir", repetir);
        tag.putInt("hechas", hechas);
        if (encargoId != null) tag.putString("encargo", encargoId.toString());
        var cons = new net.minecraft.nbt.ListTag();
        for (ItemStack s : consumidos) if (!s.isEmpty()) cons.add(s.save(registros));
        tag.put("consumidos", cons);
        if (seleccion != null) tag.putString("seleccion", seleccion.toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));

        boolean habiaEncargo;
        EstadoMesa nuevo;
        try {
            nuevo = EstadoMesa.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            nuevo = EstadoMesa.REPOSO;
        }
        // The state start time is reset only when the loaded state differs, so repeated syncs of
        // the same state don't restart the animation timer.
        if (nuevo != estado && level != null) inicioEstado = level.getGameTime() / 20.0;
        estado = nuevo;
        ticksEstado = tag.getInt("ticksEstado");
        // This reads the job id from before the load, because the id from the tag is set only
        // below; so a job that was present before and is gone now is seen as one that just ended.
        habiaEncargo = encargoId != null;
        progreso = tag.getFloat("progreso");
        pausa = tag.getInt("pausa");
        repetir = tag.getBoolean("repetir");
        hechas = tag.getInt("hechas");

        encargoId = tag.contains("encargo") ? ResourceLocation.tryParse(tag.getString("encargo")) : null;
        consumidos.clear();
        for (var t : tag.getList("consumidos", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            consumidos.add(ItemStack.parseOptional(registros, (CompoundTag) t));
        }
        seleccion = tag.contains("seleccion") ? ResourceLocation.tryParse(tag.getString("seleccion")) : null;
        if (level != null) {
            progresoDesde = level.getGameTime();   /* el reloj del cliente empieza aquí: el último tic ya avisado */
            /* en el cliente, un encargo que desaparece marca el momento en que terminó. */
            if (habiaEncargo && encargoId == null && level.isClientSide) {
                terminadoDesde = level.getGameTime() / 20.0;
            }
        }
        // The cached holder is dropped because the id may have changed; recetaEnCurso() looks it
        // up again when it is next needed.
        encargo = null;   /* se recupera por id al necesitarlo */
    }
}

package com.velnevex.celestech.astillero;

import com.velnevex.celestech.cliente.astillero.SonidosAstillero;
import com.velnevex.celestech.cohete.TipoCohete;
import com.velnevex.celestech.cohete.TiposCohete;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Materiales;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.multibloque.Anexo;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.util.RelojAnimacion;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.energy.IEnergyStorage;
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
 * Block entity del astillero: el controlador del multibloque que fabrica las
 * partes de los cohetes.
 *
 * <p>Fabrica la parte elegida a partir de las ranuras de entrada y de las dos
 * cubas de fluido, y deja el resultado en las ranuras de salida. Lo consumido
 * se guarda para poder devolverlo si se cancela o se rompe la estructura.</p>
 */
public class AstilleroBE extends ControladorBE
        implements MenuProvider, ConAcciones, GeoBlockEntity, Mejorable, ConAvisos {

    // --- constantes -------------------------------------------------------

    // --- tamaño del contenedor -------------------------------------------

    /** Ranuras de entrada. */
    public static final int ENTRADAS = 12;
    /** Ranuras de partes ya fabricadas. */
    public static final int SALIDAS = 8;

    /** Primera ranura de salida: las entradas ocupan de la 0 a la 11. */
    public static final int SLOT_SALIDA = ENTRADAS;

    /** Total de ranuras internas. */
    public static final int RANURAS = ENTRADAS + SALIDAS;

    // --- energía ----------------------------------------------------------

    /** Energía almacenada. */
    public static final int CAPACIDAD_ENERGIA = 250_000;

    /** Entrada máxima de energía por tick. */
    public static final int ENTRADA_ENERGIA = 6_000;

    // --- fluidos ----------------------------------------------------------

    /** Cubas de fluido para las recetas que piden fluidos. */
    public static final int TANQUES = 2;

    /** Capacidad de cada cuba, en mB. */
    public static final int CAPACIDAD_TANQUE = 16_000;

    // --- fabricación: la cola --------------------------------------------

    /** Cuántas piezas se pueden encargar de una vez. */
    public static final int MAX_COLA = 8;

    // --- la grúa ----------------------------------------------------------

    /** Cuánto tarda la grúa en llevarse la pieza, en ticks (la mitad con la grúa rápida). */
    public static final int ENTREGA_TICKS = 300;

    /** Duración de la entrega cuando corre en el servidor de pruebas. */
    public static int entregaTicksPruebas = 0;

    // --- mejoras ----------------------------------------------------------

    // --- estructura -------------------------------------------------------

    /** Medidas de la estructura, en bloques. */
    public static final int ANCHO = 9;
    public static final int FONDO = 9;
    public static final int ALTO = 3;
    public static final int ALTO_NAVE = 15;

    // --- acciones del menú ------------------------------------------------

    public static final int ACCION_COHETE = 0;
    public static final int ACCION_PARTE = 1;
    public static final int ACCION_CANTIDAD = 2;
    public static final int ACCION_FABRICAR = 3;
    public static final int ACCION_CANCELAR = 4;
    public static final int ACCION_RELLENAR = 5;

    /** Zócalos de mejora. */
    public static final int ZOCALOS = 5;

    @Override
    public com.velnevex.celestech.mejoras.AlmacenMejoras mejoras() {
        return mejoras;
    }

    /** Ajusta la batería a las mejoras de capacidad instaladas, partiendo de la base. */
    private void aplicarCapacidad() {

        energia.fijarCapacidad(mejoras.capacidad(CAPACIDAD_ENERGIA),
                mejoras.capacidad(ENTRADA_ENERGIA));

    }

    private final net.neoforged.neoforge.fluids.capability.templates
            .FluidTank[] tanques;

    /** Interfaz de fluidos que expone el astillero. */
    private final net.neoforged.neoforge.fluids.capability.IFluidHandler
            accesoFluidos = new Tanques();

    /** Las dos cubas vistas como un solo manejador que solo admite llenado. */

    private final class Tanques
            implements net.neoforged.neoforge.fluids.capability.IFluidHandler {

        @Override public int getTanks() { return TANQUES; }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack getFluidInTank(int t) {
            return tanques[t].getFluid();
        }

        @Override public int getTankCapacity(int t) { return CAPACIDAD_TANQUE; }

        @Override
        public boolean isFluidValid(int t,
                                    net.neoforged.neoforge.fluids.FluidStack f) {
            return tanques[t].isFluidValid(f);
        }

        /** Rellena el tanque que ya contiene ese fluido, o el primero vacío. */
        @Override
        public int fill(net.neoforged.neoforge.fluids.FluidStack f,
                        net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction acc) {
            for (var t : tanques) {
                // A tank already holding the same fluid with the same components is filled first,
                // so one fluid does not spread across both tanks.
                if (!t.isEmpty()
                        && net.neoforged.neoforge.fluids.FluidStack
                        .isSameFluidSameComponents(t.getFluid(), f)) {
                    return t.fill(f, acc);
                }
            }
            for (var t : tanques) {
                // Otherwise the first empty tank takes it; if both hold other fluids, nothing is
                // accepted.
                if (t.isEmpty()) return t.fill(f, acc);
            }
            return 0;
        }

        /** No se vacía desde fuera: el fluido solo se gasta al fabricar. */
        @Override
        public net.neoforged.neoforge.fluids.FluidStack drain(
                net.neoforged.neoforge.fluids.FluidStack f,
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction a) {
            // Draining is refused from outside; only empezar drains the tanks directly.
            return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack drain(int n,
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction a) {
            return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        }
    }

     // --- estado de fabricación -------------------------------------------

    /** Lo que se desea fabricar. La receta concreta sale de cohete+parte+tier. */
    @Nullable private ResourceLocation cohete;
    private String parte = "";

    /** Cuántas piezas se encargan de una vez. */
    private int cantidad = 1;

    /** Lo que queda por fabricar del encargo, contando la pieza en curso. */
    private int pendientes;

    /** Tick del cliente en que llegó el último progreso, para interpolar el avance. */
    private long recibidoEn = -1;

    private boolean fabricando;
    @Nullable private ResourceLocation receta;
    private int progreso;
    private int total;

    /** Entradas que se consumieron para la fabricación en curso. */
    private final java.util.List<ItemStack> consumidos = new java.util.ArrayList<>();

    /** Fluido(s) consumido(s) por la fabricación en curso (se devuelve si se cancela). */
    private final java.util.List<net.neoforged.neoforge.fluids.FluidStack> fluidosConsumidos = new java.util.ArrayList<>();

    /** Último motivo conocido, para saber cuándo cambia y sincronizar. */
    private Motivo motivo = Motivo.LISTA;

    /**
     * Motivo por el que el astillero no fabrica (o {@link Motivo#LISTA} si sí).
     *
     * <p>Un solo texto bajo el botón: son incompatibles entre sí.</p>
     */
    public enum Motivo {
        LISTA, FABRICANDO, SIN_ENERGIA, FALTAN_MATERIALES, SALIDA_LLENA,
        /** Las paredes no se han cerrado todavía. */
        ESTRUCTURA_INCOMPLETA,
        SIN_RECETA,
        /** La receta pide un nivel mayor que el del bloque. */
        TIER_INSUFICIENTE;

        public String clave() {
            return "astillero.celestech.motivo." + name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * floorMod maps any synced int onto a valid value, e.g. -1 gives the last one, instead of
         * throwing.
         */
        public static Motivo de(int ordinal) {
            var v = values();
            return v[Math.floorMod(ordinal, v.length)];
        }

        /** Si es una parada: falta energía, faltan materiales o no cabe la salida. */
        public boolean parada() {
            return this == SIN_ENERGIA || this == FALTAN_MATERIALES
                    || this == SALIDA_LLENA;
        }
    }

    // --- animaciones ------------------------------------------------------

    /** Estado visual del astillero en el cliente. */
    public final VisualAstillero visual = new VisualAstillero();

    /** Pieza que se dibuja en el astillero. */
    public final ParteVisual parteVisual = new ParteVisual(this);
    /** GeckoLib pide la instancia por esta caché, no por el bloque. */
    private final AnimatableInstanceCache cacheAnimaciones =
            GeckoLibUtil.createInstanceCache(this);

    /** Animación en reposo. */
    private static final RawAnimation REPOSO =
            RawAnimation.begin().thenLoop("animation.astillero_cohetes.reposo");

    /** Animación mientras fabrica, en bucle. */
    private static final RawAnimation FABRICANDO =
                   RawAnimation.begin().thenLoop("animation.astillero_cohetes.fabricando");

    public AstilleroBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.ASTILLERO.get(), pos, estado);
        tanques = new net.neoforged.neoforge.fluids.capability.templates.FluidTank[TANQUES];
        for (int t = 0; t < TANQUES; t++) {
            tanques[t] = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(
                    CAPACIDAD_TANQUE) {
                @Override
                protected void onContentsChanged() {
                    marcarSucio();
                }
            };
        }
    }

    /** La forma fija del astillero: tres capas de 9x9. */
    private static final Multibloque FORMA = Multibloque.porCapas(
            Anexo.ampliar(capa(true, true), 0, 9),
            Anexo.ampliar(capa(false, false), 1, 9),
            Anexo.ampliar(capa(true, false), 2, 9));

    /**
     * Una capa en planos: {@code M} controlador, {@code C} paredes,
     * {@code .} el hueco.
     */
    private static String[] capa(boolean llena, boolean controlador) {
        String[] filas = new String[9];
        for (int z = 0; z < 9; z++) {
            // Rows 0 and 8 and columns 0 and 8 are walls; an unfilled layer leaves a 7x7 hole in
            // the middle.
            boolean borde = z == 0 || z == 8;
            StringBuilder s = new StringBuilder();
            for (int x = 0; x < 9; x++) {
                boolean bordeX = x == 0 || x == 8;
                // The controller sits in the middle of the front row, x 4 of 0..8, only on the
                // layer marked as such.
                s.append(controlador && z == 0 && x == 4 ? 'M'
                        : llena || borde || bordeX ? 'C' : '.');
            }
            filas[z] = s.toString();
        }
        return filas;
    }

    /** La forma del multibloque, para quien necesite consultarla. */
    public static Multibloque forma() {
        return FORMA;
    }

    /** Dónde pinta el cartel, en píxeles del modelo; el marco va inclinado. */
    private static final Monitor MONITOR =
            Monitor.inclinado(91, 133, 58.2F, 85.8F, 116.5F, -15, 72, 118.1F);

    // --- inventario ------------------------------------------------------

    private final ItemStackHandler inventario = new ItemStackHandler(RANURAS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * Entradas se meten, salidas se sacan. Nada más: la fabricación se consume
     * internamente.
     */
    private final AccesoItems accesoItems = new AccesoItems(
        inventario,
        (slot, stack) -> slot < SLOT_SALIDA,
        slot -> slot >= SLOT_SALIDA);
    private final AlmacenEnergia energia =
            new AlmacenEnergia(CAPACIDAD_ENERGIA, ENTRADA_ENERGIA, 0, this::marcarSucio);

    /** Solo las mejoras que el bloque usa de veras. */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS, t -> switch (t) { case VELOCIDAD, EFICIENCIA, CAPACIDAD, GRUA, REFRIGERACION -> true; default -> false; }, () -> { setChanged(); aplicarCapacidad(); sincronizar(); });

    @Override
    protected Multibloque estructura() {
        return FORMA;
    }

    @Override
    public Monitor monitor() {
        return MONITOR;
    }

    @Override
    protected boolean ocultaPiezas() {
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

    @Override
    public IEnergyStorage energia() {
        return energia;
    }

    /** Lo que se suelta al romper el bloque: el inventario y las mejoras. */
    @Override
    public net.neoforged.neoforge.items.IItemHandler inventarioParaSoltar() {
        return new ItemsUnidos(inventario, mejoras);
    }

    /** Inventario interno: 12 entradas y 8 salidas. */
    public ItemStackHandler inventario() {
        return inventario;
    }

    /** La batería del astillero. */
    public AlmacenEnergia almacen() {
        return energia;
    }

    public FluidTank tanque(int i) {
        return tanques[i];
    }

    // --- estructura -------------------------------------------------------

    /** Al romperse la estructura se devuelve lo consumido y se vacía la cola. */
    @Override
    protected void alDeshacer() {
        // Una fabricación a medias ya consumió sus entradas: se devuelven enteras.
        if (fabricando) devolver();
        pendientes = 0;
        motivo = Motivo.ESTRUCTURA_INCOMPLETA;
    }

    @Override
    protected void alFormar() {
        motivo = Motivo.LISTA;
    }

    // --- interacción ------------------------------------------------------

    /** Con la mano vacía se abre el menú, o se avisa si la estructura no está completa. */
    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            com.velnevex.celestech.maquina.AvisoError.enviar(jugador,
                    Component.translatable(Motivo.ESTRUCTURA_INCOMPLETA.clave())
                            .withStyle(ChatFormatting.RED));
            return;
        }
        if (jugador instanceof ServerPlayer sp) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    // --- elección y fabricación ------------------------------------------

    /** Las recetas que fabrican esta parte de este cohete, por nivel y luego por id. */
    public static java.util.List<RecipeHolder<RecetaAstillero>> recetasDe(
            Level level, @Nullable ResourceLocation cohete, String parte) {
        var lista = new java.util.ArrayList<RecipeHolder<RecetaAstillero>>();
        if (cohete == null) return lista;
        for (var h : level.getRecipeManager().getAllRecipesFor(ModRecetas.ASTILLERO.get())) {
            var r = h.value().resultado();
            if (r.cohete().equals(cohete) && r.parte().equals(parte)) lista.add(h);
        }
        lista.sort(Comparator.comparingInt((RecipeHolder<RecetaAstillero> h) -> h.value().tier())
                .thenComparing(h -> h.id().toString()));
        return lista;
    }

    /**
     * Receta por defecto: la primera que el tier del astillero permite; si no hay
     * ninguna, la de menor nivel.
     */
    @Nullable
    public static RecipeHolder<RecetaAstillero> recetaDe(
            Level level, @Nullable ResourceLocation cohete, String parte, int tier) {
        var lista = recetasDe(level, cohete, parte);
        for (var h : lista) {
            if (h.value().tier() <= tier) return h;
        }
        // Ninguna está al alcance: se muestra la de menor nivel.
        return lista.isEmpty() ? null : lista.get(0);
    }

    /** La receta del astillero con ese id, o {@code null}. */
    @Nullable
    public static RecetaAstillero recetaPorId(@Nullable Level level,
                                              @Nullable ResourceLocation id) {
        if (id == null || level == null) return null;
        return level.getRecipeManager().byKey(id)
                .map(h -> h.value() instanceof RecetaAstillero r ? r : null)
                .orElse(null);
    }

    /** El cohete elegido, o {@code null} si no hay ninguno registrado. */
    @Nullable
    public TipoCohete tipoElegido() {
        TipoCohete t = TiposCohete.get(cohete);
        return t != null ? t : (TiposCohete.todos().isEmpty() ? null : TiposCohete.todos().get(0));
    }

    /** La parte elegida dentro del tipo, o {@code null} si no hay ninguna. */
    public TipoCohete.@Nullable Parte parteElegida() {
        TipoCohete tipo = tipoElegido();
        if (tipo == null) return null;
        TipoCohete.Parte p = tipo.parte(parte);
        return p != null ? p : tipo.partes().get(0);
    }

    /** Índice del cohete elegido en la pestaña (-1 si no hay ninguno). */
    public int indiceCohete() {
        TipoCohete tipo = tipoElegido();
        return tipo == null ? -1 : TiposCohete.todos().indexOf(tipo);
    }

    /** Índice de la parte elegida dentro del cohete (-1 si no hay ninguna). */
    public int indiceParte() {
        TipoCohete tipo = tipoElegido();
        TipoCohete.Parte p = parteElegida();
        return (tipo == null || p == null) ? -1 : tipo.indiceDe(p.id());
    }

    /** La receta que corresponde a la selección actual, o nada. Se calcula al vuelo. */
    @Nullable
    public RecipeHolder<RecetaAstillero> recetaElegida() {
        TipoCohete tipo = tipoElegido();
        TipoCohete.Parte p = parteElegida();
        if (level == null || tipo == null || p == null) return null;
        return recetaDe(level, tipo.id(), p.id(), getTier());
    }

    @Nullable
    public ResourceLocation recetaId() { return receta; }

    /** Entradas consumidas por la fabricación en curso. */
    public java.util.List<ItemStack> consumidos() { return consumidos; }

    /** La receta del encargo en curso, o {@code null} si no hay ninguno. */
    @Nullable
    public RecetaAstillero recetaEnCurso() {
        return recetaPorId(level, receta);
    }

    /** Lo que hay en las 12 ranuras de entrada. */
    public java.util.List<ItemStack> entradas() {
        var l = new java.util.ArrayList<ItemStack>(ENTRADAS);
        for (int s = 0; s < ENTRADAS; s++) l.add(inventario.getStackInSlot(s));
        return l;
    }

    /** Lo que hay en las cubas. */
    public java.util.List<net.neoforged.neoforge.fluids.FluidStack>
            fluidosEnTanques() {
        var l = new java.util.ArrayList<net.neoforged.neoforge.fluids.FluidStack>(TANQUES);
        for (var t : tanques) l.add(t.getFluid());
        return l;
    }

    public int cantidad() { return cantidad; }
    public int pendientes() { return pendientes; }
    public boolean fabricando() { return fabricando; }

    public int progresoTicks() { return progreso; }
    public int totalTicks() { return total; }

    public Motivo motivo() { return motivo; }

    // --- escena de fabricación en el cliente ------------------------------

    /** El guion de la parte que se está fabricando, o {@code null} si no tiene. */
    @Nullable
    public GuionFabricacion guion() {
        int m = parteEnCurso();
        // Guion time in seconds, at 20 ticks per second; Math.max keeps a zero total from giving a
        // zero length.
        return m < 0 ? null : GuionFabricacion.de(m, Math.max(1, total) / 20.0);
    }

    /** Índice de la parte del minero que se fabrica ahora, o -1. */
    public int parteEnCurso() {
        RecetaAstillero r = fabricando ? recetaEnCurso() : null;
        // Only parts of the MINERO rocket have a scene; any other recipe gives -1 and no effects.
        if (r != null && ParteCoheteItem.MINERO.equals(r.resultado().cohete())) {
            return ParteCoheteItem.PARTES_MINERO.indexOf(r.resultado().parte());
        }
        return -1;
    }

    /** Pasa un punto en píxeles del modelo a coordenadas del mundo, girado con el frente. */
    public Vec3 modeloAMundo(double px, double py, double pz) {
        // 0.017453292F: grados a radianes.
        Vector3f v = new Vector3f((float) (-px / 16.0), (float) (py / 16.0), (float) (pz / 16.0))
                .rotateY(giroFrente() * 0.017453292F);
        return new Vec3(worldPosition.getX() + 0.5 + v.x, worldPosition.getY() + v.y,
                worldPosition.getZ() + 0.5 + v.z);
    }

    /**
     * Tick del cliente: partículas y sonidos de la fabricación y de la entrega,
     * solo con algún jugador cerca.
     */
    @Override
    public void tickCliente() {
        super.tickCliente();
        int m = parteEnCurso();
        if (level == null || m < 0) return;
        if (entregando()) {
            float u = faseEntrega(0.0F);
            // Cloud particles only in the middle of the delivery, 6% to 94%, roughly every other
            // tick, and only with a player within 48 blocks.
            if (u >= 0.06 && u < 0.94 && level.random.nextInt(2) == 0
                    && level.getNearestPlayer(worldPosition.getX(), worldPosition.getY() + 6,
                            worldPosition.getZ(), 48.0, false) != null) {
                Vec3 w = modeloAMundo((level.random.nextDouble() - 0.5) * 50.0, 65.0,
                        64.0 + (level.random.nextDouble() - 0.5) * 50.0);
                level.addParticle(ParticleTypes.CLOUD, w.x, w.y, w.z, (level.random.nextDouble() - 0.5) * 0.03,
                        0.03 + level.random.nextDouble() * 0.04, (level.random.nextDouble() - 0.5) * 0.03);
                if (u >= 0.18 && u < 0.56) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, w.x, w.y, w.z,
                            (level.random.nextDouble() - 0.5) * 0.2, 0.1 + level.random.nextDouble() * 0.15,
                            (level.random.nextDouble() - 0.5) * 0.2);
                }
            }
            // A ring of clouds on the ground during the 62% to 72% window of the delivery.
            if (u >= 0.62 && u < 0.62 + 0.1 && level.getNearestPlayer(worldPosition.getX(),
                    worldPosition.getY() + 6, worldPosition.getZ(), 48.0, false) != null) {
                double ang = level.random.nextDouble() * Math.PI * 2.0;
                double r = 12.0 + level.random.nextDouble() * 12.0;
                Vec3 w = modeloAMundo(Math.cos(ang) * r, 4.0, 64.0 + Math.sin(ang) * r);
                level.addParticle(ParticleTypes.CLOUD, w.x, w.y, w.z, Math.cos(ang) * 0.02, 0.01,
                        Math.sin(ang) * 0.02);
            }
            return;
        }
        GuionFabricacion gf = guion();
        if (gf != null) {
            if (trabajando() && level.getNearestPlayer(worldPosition.getX(), worldPosition.getY() + 6,
                    worldPosition.getZ(), 48.0, false) != null) {
                double tg = gf.segundo(avance(0.0F));
                SonidosAstillero.tick(this, gf, tg);
                BrazosFabricacion br = BrazosFabricacion.de(gf);
                GuionFabricacion.Fase fase = gf.fase(tg);
                boolean enfria = fase != null && "enfria".equals(fase.clave());
                RandomSource azar = level.random;
                for (int n = 0; n < 4; n++) {
                    BrazosFabricacion.Pose b = br.pose(n, tg);
                    if (b.punta() == null) continue;
                    Vec3 w = modeloAMundo(-b.punta()[0], b.punta()[1], b.punta()[2]);
                    if (b.arco() > 0.0) {
                        for (int k = 0; k < 2; k++) {
                            level.addParticle(ParticleTypes.ELECTRIC_SPARK, w.x, w.y, w.z,
                                    (azar.nextDouble() - 0.5) * 0.12, azar.nextDouble() * 0.06,
                                    (azar.nextDouble() - 0.5) * 0.12);
                        }
                        if (azar.nextFloat() < 0.25F) {
                            level.addParticle(ParticleTypes.SMALL_FLAME, w.x, w.y, w.z,
                                    (azar.nextDouble() - 0.5) * 0.05, -0.02, (azar.nextDouble() - 0.5) * 0.05);
                        }
                    } else if (enfria && azar.nextFloat() < 0.35F) {
                        level.addParticle(ParticleTypes.CLOUD, w.x, w.y + 0.05, w.z, 0.0, 0.015, 0.0);
                    }
                }
            }
            return;
        }
        if (!trabajando()) return;
        float p = avance(0.0F);
        int pieza = FaseFabricacion.tramoEnCurso(m, p);
        if (pieza < 0 || FaseFabricacion.costura(m, p) < 0.0F || level.getNearestPlayer(worldPosition.getX(),
                worldPosition.getY() + 6, worldPosition.getZ(), 48.0, false) == null) {
            return;
        }
        RandomSource azar = level.random;
        double junta = FaseFabricacion.frenteTramoPx(m, pieza, p);
        for (int n = 0; n < 4; n++) {
            if (azar.nextInt(3) != 0) continue;
            // Height is limited to 100..172 model pixels so sparks stay inside the hull area.
            double yAst = Mth.clamp(GeometriaAstillero.yAstillero(m, junta), 100.0, 172.0);
            double yCohete = GeometriaAstillero.yCohete(m, yAst);
            double[] s = GeometriaAstillero.superficie(n, yAst, GeometriaAstillero.radio(m, yCohete) + 1.0F);
            Vec3 w = modeloAMundo(s[0], s[1], s[2]);
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, w.x, w.y, w.z, (azar.nextDouble() - 0.5) * 0.35,
                    0.05 + azar.nextDouble() * 0.2, (azar.nextDouble() - 0.5) * 0.35);
            if (azar.nextInt(10) == 0) {
                level.playLocalSound(w.x, w.y, w.z, ModSonidos.HORNO_ARCO.get(),
                        SoundSource.BLOCKS, 0.25F, 1.5F + azar.nextFloat() * 0.5F, false);
            }
        }
    }

    /** Tabla de hitbox del modelo. */
    @Override
    protected String tablaHitbox() {
        return "astillero_cohetes";
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.celestech.rocket_shipyard");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new AstilleroMenu(id, inventarioJugador, this, datos);
    }

    // --- GeckoLib ------------------------------------------------------------

    /** Un controlador que alterna entre la animación de reposo y la de fabricar. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        controladores.add(new AnimationController<>(this, "astillero", 10,
                e -> e.setAndContinue(trabajando() ? FABRICANDO : REPOSO)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // --- persistencia ------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        var lt = new net.minecraft.nbt.ListTag();
        for (var t : tanques) lt.add(t.writeToNBT(registros, new CompoundTag()));
        tag.put("tanques", lt);
        if (cohete != null) tag.putString("cohete", cohete.toString());
        tag.putString("parte", parte);
        tag.putInt("cantidad", cantidad);
        tag.putInt("pendientes", pendientes);
        tag.putBoolean("fabricando", fabricando);
        if (receta != null) tag.putString("receta", receta.toString());
        tag.putInt("progreso", progreso);
        tag.putLong("entregaInicio", entregaInicio);
        tag.putInt("total", total);

        var cons = new net.minecraft.nbt.ListTag();
        // Empty stacks are skipped, so a reload may give a shorter list than the one saved.
        for (ItemStack s : consumidos) if (!s.isEmpty()) cons.add(s.save(registros));
        tag.put("consumidos", cons);
        var fl = new net.minecraft.nbt.ListTag();
        for (var f : fluidosConsumidos) if (!f.isEmpty()) fl.add(f.save(registros));
        tag.put("fluidosConsumidos", fl);
        // Stored by name rather than ordinal; an unknown name on load falls back to LISTA.
        tag.putString("motivo", motivo.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("inventario")) {
            inventario.deserializeNBT(registros, tag.getCompound("inventario"));
            // Guardado con otro número de ranuras: se ajusta a RANURAS
            // conservando lo que quepa.
            if (inventario.getSlots() != RANURAS) {
                // Stacks are copied before setSize, which replaces the slot list; slots past
                // RANURAS are dropped, so a larger old inventory loses its tail.
                java.util.List<ItemStack> viejo = new java.util.ArrayList<>();
                for (int s = 0; s < inventario.getSlots(); s++) {
                    viejo.add(inventario.getStackInSlot(s).copy());
                }
                inventario.setSize(RANURAS);
                for (int s = 0; s < Math.min(viejo.size(), RANURAS); s++) {
                    inventario.setStackInSlot(s, viejo.get(s));
                }
            }
        }
        // Las mejoras van ANTES de aplicar la capacidad y de cargar la energía,
        // para que la batería no se recorte a la capacidad base.
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        // Capacity is always recomputed from the base values, so loading twice never stacks the
        // upgrade bonus.
        aplicarCapacidad();
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        var lt = tag.getList("tanques", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int t = 0; t < TANQUES; t++) {
            if (t < lt.size()) tanques[t].readFromNBT(registros, lt.getCompound(t));
            else tanques[t].setFluid(net.neoforged.neoforge.fluids.FluidStack.EMPTY);
        }
        cohete = tag.contains("cohete") ? ResourceLocation.tryParse(tag.getString("cohete")) : null;
        parte = tag.getString("parte");
        // Clamped to 1..8, the same range as MAX_COLA, so a bad tag cannot queue zero or more than
        // eight pieces.
        cantidad = tag.contains("cantidad") ? Math.max(1, Math.min(8, tag.getInt("cantidad"))) : 1;
        pendientes = tag.getInt("pendientes");
        fabricando = tag.getBoolean("fabricando");
        receta = tag.contains("receta") ? ResourceLocation.tryParse(tag.getString("receta")) : null;
        progreso = tag.getInt("progreso");
        // A missing key means no delivery in progress; -1 is the "not started" value that
        // entregando() tests for.
        entregaInicio = tag.contains("entregaInicio") ? tag.getLong("entregaInicio") : -1;
        total = tag.getInt("total");

        consumidos.clear();
        for (var t : tag.getList("consumidos", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            consumidos.add(net.minecraft.world.item.ItemStack.parseOptional(registros, (CompoundTag) t));
        }
        fluidosConsumidos.clear();
        for (var t : tag.getList("fluidosConsumidos", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            fluidosConsumidos.add(net.neoforged.neoforge.fluids.FluidStack.parseOptional(
                    registros, (CompoundTag) t));
        }
        try {
            motivo = Motivo.valueOf(tag.getString("motivo"));
        } catch (IllegalArgumentException e) {
            motivo = Motivo.LISTA;
        }
        // Resets the client interpolation base: avance() counts ticks from this moment on top of
        // the progress just received.
        recibidoEn = level == null ? -1 : level.getGameTime();
    }

    // --- tick del servidor ------------------------------------------------

    /** Tick del servidor: avanza la fabricación, la entrega y la cola. */
    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null || !formado) return;

        sincronizarEnergiaCadaSegundo(energia.getEnergyStored());

        if (fabricando) {
            RecetaAstillero r = recetaEnCurso();
            if (r == null) {
                // La receta ya no existe: se cancela y se devuelve lo consumido.
                cancelar();
                return;
            }
            if (progreso < total) {
                if (mejoras.sobrecalentada()) {
                    // Sobrecalentada: no avanza.
                    mejoras.puedeTrabajar(false);
                    return;
                }
                if (!energia.consumir(mejoras.consumo(r.energia()))) {
                    fijarMotivo(Motivo.SIN_ENERGIA);
                    return;
                }
                // Energy is charged even when puedeTrabajar(true) returns false and progress does
                // not move.
                if (mejoras.puedeTrabajar(true)) progreso = Math.min(total, progreso + mejoras.pasos());
                fijarMotivo(Motivo.FABRICANDO);
                // Cada 20 ticks basta para que el menú vea avanzar la barra.
                if (progreso < total && level.getGameTime() % 20L == 0L) sincronizar();
            }
            if (progreso >= total) {
                // entregaInicio stays -1 until the piece is finished; the first tick at total
                // starts the crane clock and syncs once.
                if (entregaInicio < 0) {
                    // La grúa empieza a llevarse la pieza desde aquí.
                    entregaInicio = level.getGameTime();
                    sincronizar();
                }
                // While the output is full entregar returns early without clearing, so this check
                // repeats every tick until the piece fits.
                if (level.getGameTime() - entregaInicio >= duracionEntrega()) entregar(r);
            }
            return;
        }

        // Sin nada fabricándose: arrancar el siguiente pendiente si es posible.
        if (pendientes > 0) {
            // Starting the next queued piece is retried only every 10 ticks, which limits how
            // often recipe lookup and material checks run.
            if (level.getGameTime() % 10 == 0) {
                Motivo m = motivoDeInicio();
                if (m == Motivo.LISTA) empezar();
                else fijarMotivo(m);
            }
        } else {
            fijarMotivo(Motivo.LISTA);
        }
    }

    /** Mete la pieza acabada en las salidas y arranca la siguiente de la cola. */
    private void entregar(RecetaAstillero r) {
        ItemStack salida = r.salida();
        // Si no cabe, se espera en vez de perder la pieza.
        if (!cabeSalida(salida)) {
            fijarMotivo(Motivo.SALIDA_LLENA);
            return;
        }
        for (int s = SLOT_SALIDA; s < RANURAS && !salida.isEmpty(); s++) {
            salida = inventario.insertItem(s, salida, false);
        }
        // Floor at 0 so a delivery after a cancel or reload cannot make the queue negative.
        pendientes = Math.max(0, pendientes - 1);
        limpiar();
        // Set directly without syncing: both branches below either start the next piece or sync.
        motivo = Motivo.LISTA;

        // Si quedan pendientes, se arranca la siguiente en seguida.
        if (pendientes > 0) {
            Motivo m = motivoDeInicio();
            if (m == Motivo.LISTA) empezar();
            else fijarMotivo(m);
        } else {
            sincronizar();
        }
    }

    /** Cambia el motivo y sincroniza solo si es distinto. */
    private void fijarMotivo(Motivo nuevo) {
        if (nuevo == motivo) return;
        motivo = nuevo;
        sincronizar();
    }

    /** Salta la fabricación en curso a esa fracción del total. */
    public boolean saltarA(float fraccion) {
        if (!fabricando || total <= 0) return false;
        progreso = Math.max(0, Math.min(total, Math.round(total * fraccion)));
        // Jumping back from a finished piece to an earlier point cancels the delivery in progress.
        if (progreso < total) entregaInicio = -1;
        sincronizar();
        return true;
    }

    public void adelantarParaPruebas(int ticks) {
        if (!fabricando) return;
        progreso = Math.min(total, progreso + ticks);
        sincronizar();
    }

    /** Ticks que dura la entrega; en el servidor de pruebas, {@link #entregaTicksPruebas}. */
    private int duracionEntrega() {
        // Under the game test server the delivery length comes from the static
        // entregaTicksPruebas, 0 by default, so tests deliver at once.
        return level != null && level.getServer() instanceof net.minecraft.gametest.framework.GameTestServer
                ? entregaTicksPruebas : ticksDeEntrega();
    }

    /** Duración de la entrega con las mejoras instaladas. */
    public int ticksDeEntrega() {
        // The fast crane halves the delivery: 150 ticks instead of 300.
        return mejoras.efectos().gruaRapida() ? 150 : ENTREGA_TICKS;
    }

    /** Cuántas ranuras de salida están ocupadas. */
    public int partesGuardadas() {
        int n = 0;
        for (int s = SLOT_SALIDA; s < RANURAS; s++) if (!inventario.getStackInSlot(s).isEmpty()) n++; return n;
    }

    public boolean contenedorLleno() { return partesGuardadas() >= SALIDAS; }

    /** Desde cuándo se está entregando (reloj del juego). */
    private long entregaInicio = -1L;

    /** Si la pieza está acabada y la grúa se la está llevando. */
    public boolean entregando() {
        return fabricando && total > 0 && progreso >= total && entregaInicio >= 0;
    }

    /**
     * Fase {@code [0..1]} de la entrega.
     *
     * <p>Con la salida llena se queda al principio.</p>
     */
    public float faseEntrega(float partialTick) {
        if (!entregando() || level == null) return 0;
        float u = Math.max(0.0F, Math.min(1.0F,
                RelojAnimacion.desde(level.getGameTime(), entregaInicio, partialTick)
                        / ticksDeEntrega()));
        // With the output full the crane animation holds at 5% instead of running to the end.
        return motivo == Motivo.SALIDA_LLENA ? Math.min(u, 0.05F) : u;
    }

    @Override
    public boolean sinEnergia() { return motivo == Motivo.SIN_ENERGIA; }

    /** La pieza no tiene dónde ir. */
    @Override
    public boolean salidaLlena() { return motivo == Motivo.SALIDA_LLENA; }

    @Override
    public boolean enConstruccion() { return false; }

    /** Fabricando y sin ninguna parada. */
    @Override
    public boolean trabajando() { return fabricando && motivo == Motivo.FABRICANDO; }

    /** Si es {@code >= 0}, el cliente usa este avance fijo en vez del real. */
    public static float avanceBanco = -1f;

    /** Avance {@code [0..1]} de la pieza; en el cliente se interpola desde el último progreso recibido. */
    public float avance(float partialTick) {
        if (!fabricando || total <= 0) return 0;
        // A non-negative avanceBanco overrides the real progress on the client only.
        if (avanceBanco >= 0 && level != null && level.isClientSide) return avanceBanco;
        float p = progreso;
        if (level != null && level.isClientSide && motivo == Motivo.FABRICANDO) {
            // If no progress packet has arrived yet, interpolation starts from now.
            if (recibidoEn < 0) recibidoEn = level.getGameTime();
            // Adds the client ticks since the last packet, e.g. progreso 100 received 7 ticks ago
            // at partialTick 0.5 gives 107.5.
            p += (level.getGameTime() - recibidoEn) + partialTick;
        }
        // Result clamped to [0,1] so interpolation past a late packet never exceeds a full piece.
        return Math.max(0f, Math.min(1f, p / total));
    }

    /**
     * El primer motivo por el que este encargo NO podría arrancar ahora mismo,
     * o {@link Motivo#LISTA} si todo está bien.
     */
    public Motivo motivoDeInicio() {
        if (!formado) return Motivo.ESTRUCTURA_INCOMPLETA;
        var h = recetaElegida();
        if (h == null) return Motivo.SIN_RECETA;
        RecetaAstillero r = h.value();
        if (r.tier() > getTier()) return Motivo.TIER_INSUFICIENTE;
        // Only one piece's worth of inputs is required to start; each queued piece checks again
        // when it begins.
        if (!r.alcanza(entradas(), 1)
                || !r.fluidosBastan(fluidosEnTanques()))
            return Motivo.FALTAN_MATERIALES;
        if (!cabeSalida(r.salida())) return Motivo.SALIDA_LLENA;
        return Motivo.LISTA;
    }

    /**
     * ¿Hay sitio en la salida para esta pieza?
     *
     * <p>Simula la inserción sobre una copia.</p>
     */
    private boolean cabeSalida(ItemStack salida) {
        // insertItem with simulate true does not change the inventory; working on a copy keeps the
        // caller's stack intact.
        ItemStack resto = salida.copy();
        for (int s = SLOT_SALIDA; s < RANURAS && !resto.isEmpty(); s++) {
            resto = inventario.insertItem(s, resto, true);
        }
        return resto.isEmpty();
    }

    // --- acciones desde el menú ------------------------------------------

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        if (level == null) return;
        switch (accion) {
            case ACCION_COHETE -> {
                // Out-of-range indices from the menu are ignored.
                if (valor < 0 || valor >= TiposCohete.cantidad()) break;
                TipoCohete t = TiposCohete.todos().get(valor);
                // Cambiar de cohete resetea la parte a la primera: la anterior
                // puede no pertenecer al nuevo.
                if (!t.id().equals(cohete)) {
                    cohete = t.id();
                    parte = t.partes().get(0).id();
                }
                sincronizar();
            }
            case ACCION_PARTE -> {
                TipoCohete tipo = tipoElegido();
                // The part index is checked against the currently shown rocket; cohete is also
                // set, which fixes the default rocket if none was stored.
                if (tipo != null && valor >= 0 && valor < tipo.partes().size()) {
                    cohete = tipo.id();
                    parte = tipo.partes().get(valor).id();
                    sincronizar();
                }
            }
            case ACCION_CANTIDAD -> { cantidad = Math.max(1, Math.min(MAX_COLA, valor)); sincronizar(); }
            case ACCION_FABRICAR -> {
                Motivo m = fabricar();
                if (m != Motivo.LISTA && jugador != null) {
                    // Se avisa al jugador de por qué no arranca.
                    com.velnevex.celestech.maquina.AvisoError.enviar(jugador,
                            Component.translatable(m.clave())
                                    .withStyle(ChatFormatting.RED));
                }
            }
            case ACCION_CANCELAR -> cancelar();
            case ACCION_RELLENAR -> { if (jugador != null) rellenar(jugador); }
            default -> {}
        }
    }

    /** Lanza la fabricación. Devuelve el motivo si la rechaza, o {@link Motivo#LISTA}. */
    public Motivo fabricar() {
        // A new order is refused while one is running or queued; the reason reported is
        // FABRICANDO.
        if (fabricando || pendientes > 0) return Motivo.FABRICANDO;
        Motivo m = motivoDeInicio();
        if (m != Motivo.LISTA) return m;
        // Se encarga la cantidad elegida y se empieza la primera.
        this.pendientes = cantidad;
        empezar();
        return Motivo.LISTA;
    }

    /** Empieza la siguiente pieza: consume sus materiales y fluidos. */
    private void empezar() {
        var h = recetaElegida();
        if (h == null) return;
        RecetaAstillero r = h.value();
        // Se guarda lo consumido para poder devolverlo si se cancela.
        consumidos.clear();
        // Items are taken from the input slots 0..11 only, and the stacks returned are kept so
        // devolver can give back exactly what was taken.
        consumidos.addAll(Materiales.sacar(r.entradas(), inventario, 0, ENTRADAS));
        // Each tank feeds at most one fluid ingredient: once a tank matches, it is marked used and
        // the loop moves to the next ingredient, so two ingredients of the same fluid need two
        // tanks. An ingredient that matches no tank drains nothing; motivoDeInicio checked
        // fluidosBastan just before.
        fluidosConsumidos.clear(); boolean[] usado = new boolean[TANQUES];
        for (var f : r.fluidos()) for (int t = 0; t < TANQUES; t++) {
            if (!usado[t] && f.test(tanques[t].getFluid())) {
                usado[t] = true;
                fluidosConsumidos.add(tanques[t].drain(f.amount(),
                        net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE)); break; } }
        receta = h.id();
        total = r.duracion();
        progreso = 0;
        fabricando = true;
        motivo = Motivo.FABRICANDO;
        sincronizar();
    }

    /** Vacía la cola y devuelve la fabricación en curso (si la hay). */
    public void cancelar() {
        pendientes = 0;
        // Only the piece in progress has consumed inputs; queued pieces consumed nothing, so
        // clearing pendientes is enough for them.
        if (fabricando) devolver();
        motivo = Motivo.LISTA;
        sincronizar();
    }

    /** Devuelve al inventario las entradas y cada fluido de la fabricación en curso (si algo no cabe, se suelta). */
    private void devolver() {
        for (ItemStack s : consumidos) {
            ItemStack resto = s.copy();
            // Items go back to the input slots only; whatever does not fit is dropped in the
            // world, not discarded.
            for (int k = 0; k < ENTRADAS && !resto.isEmpty(); k++) {
                resto = inventario.insertItem(k, resto, false);
            }
            soltar(resto);
        }
        // Fluids go back through the fill-only handler, which prefers a tank already holding that
        // fluid; any amount that does not fit is lost.
        for (var f : fluidosConsumidos) if (!f.isEmpty())
            accesoFluidos.fill(f, net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        limpiar();
    }

    private void limpiar() {
        fabricando = false;
        entregaInicio = -1;
        receta = null;
        progreso = 0;
        total = 0;
        consumidos.clear();
        fluidosConsumidos.clear();
    }

    /** Suelta al mundo lo que no cupo al devolver (no se pierde nunca). */
    private void soltar(ItemStack resto) {
        if (resto.isEmpty() || level == null) return;
        net.minecraft.world.Containers.dropItemStack(level, worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.2, worldPosition.getZ() + 0.5, resto);
    }

    /**
     * Pasa del inventario del jugador a las entradas lo que falta para la
     * cantidad elegida.
     */
    public void rellenar(Player jugador) {
        var h = recetaElegida();
        if (h == null) return;
        // Fills inputs for the whole order, e.g. an ingredient of 4 with cantidad 3 tops the
        // inputs up to 12.
        int n = Math.max(1, cantidad);
        Inventory inv = jugador.getInventory();
        for (SizedIngredient e : h.value().entradas()) {
            // Counts what is already in the inputs, so repeated use only moves the shortfall.
            int falta = e.count() * n - Materiales.hay(e, entradas());
            for (int k = 0; k < inv.items.size() && falta > 0; k++) {
                ItemStack s = inv.items.get(k);
                if (s.isEmpty() || !e.ingredient().test(s)) continue;
                ItemStack mover = s.copyWithCount(Math.min(falta, s.getCount()));
                ItemStack resto = mover;
                for (int t = 0; t < ENTRADAS && !resto.isEmpty(); t++) {
                    resto = inventario.insertItem(t, resto, false);
                }
                int movidos = mover.getCount() - resto.getCount();
                // The player's stack is shrunk only by what the inputs actually accepted.
                s.shrink(movidos);
                falta -= movidos;
                // If nothing fit, the inputs are full for this item and further player stacks are
                // not tried.
                if (movidos == 0) break;
            }
        }
        // Needed because the player's stacks were shrunk in place rather than through the
        // inventory's setters.
        inv.setChanged();
    }

    // --- datos para el menú ------------------------------------------------

    /** Valores que el menú sincroniza, por índice. */
    private final net.minecraft.world.inventory.ContainerData datos = DatosMenu.de(
            // 0: energía (permil, para la barra).
            () -> com.velnevex.celestech.maquina.DatosMenu.permil(
                    energia.getEnergyStored(), energia.getMaxEnergyStored()),
            // 1 y 2: energía en bruto, parte baja y parte alta.
            () -> com.velnevex.celestech.maquina.DatosMenu.bajo(energia.getEnergyStored()),
            () -> com.velnevex.celestech.maquina.DatosMenu.alto(energia.getEnergyStored()),
            // 3: motivo por el que no fabrica.
            () -> motivo.ordinal(),
            // 4: progreso de la pieza en curso (permil).
            () -> fabricando && total > 0
                    ? com.velnevex.celestech.maquina.DatosMenu.permil(progreso, total) : 0,
            // 5: segundos que quedan para la pieza en curso.
            () -> fabricando ? Math.max(0, total - progreso) / 20 : 0,
            () -> pendientes,                   // 6: cuántas quedan
            () -> cantidad,                     // 7: cantidad elegida
            () -> fabricando ? 1 : 0,           // 8: 1 = hay encargo en curso
            // 9 y 10: qué cohete y qué parte están elegidos.
            this::indiceCohete,
            this::indiceParte);

    /** Número de valores en {@link #datos}. */
    public static final int DATOS = 11;

    public ContainerData datos() {
        return datos;
    }
}

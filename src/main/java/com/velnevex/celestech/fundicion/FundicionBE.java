package com.velnevex.celestech.fundicion;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.astro.ConAstroVisible;
import com.velnevex.celestech.astro.DanzaAstro;
import com.velnevex.celestech.astro.ParticulasAstro;
import com.velnevex.celestech.astro.TipoAstro;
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
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.util.RelojAnimacion;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Controlador de la fundición estelar: un multibloque con cuatro crisoles,
 * cada uno con su entrada, su aditivo y su salida. Cada crisol funde según
 * su órbita respecto al astro de la celda, y la máquina pasa por una serie
 * de fases (carga, alineación, fusión, descarga...).
 */
public class FundicionBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAstroVisible,
        ConAcciones, Mejorable, ConAvisos {
    // ------------------------------------------------------------------
    // Geometría del patrón: capas de 9×9. C = pieza de la estructura,
    // '.' = aire.
    // ------------------------------------------------------------------
    public static final int CRISOLES = 4;

    // ------------------------------------------------------------------
    // Inventario: índices fijos. Entrada y aditivo cargan por lote: el tope
    // de esas ranuras es LOTE.
    // ------------------------------------------------------------------
    public static final int SLOT_CELDA = 0;
    public static final int SLOT_ENTRADA = 1;      // 1..4, uno por crisol
    public static final int SLOT_SALIDA = 5;       // 5..8, uno por crisol
    public static final int SLOT_ESCORIA = 9;
    public static final int SLOT_ADITIVO = 10;     // 10..13, uno por crisol
    public static final int RANURAS = 14;
    /** Lote de producción: el tope de cada ranura de entrada/aditivo. */
    public static final int LOTE = 16;

    /** Slots de carga: la entrada y el aditivo de cada crisol. */
    public static boolean esCarga(int slot) {
        // Load slots are the inputs 1..4 and the additives 10..13. The output (5..8), slag (9) and
        // cell (0) slots are not load slots.
        return (slot >= 1 && slot < 5) || (slot >= 10 && slot < 14);
    }

    // '-' = capa con el borde exterior completo y el marco en las filas
    // intermedias.
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            capa("CCCCMCCCC", "CCCCCCCCC", 'C'),    // 0
            capa(null, null, '.'),                  // 1
            capa(null, null, '.'),                  // 2
            capa(null, null, '.'),                  // 3
            capa(null, null, '.'),                  // 4
            capa("CCCCCCCCC", "C.......C", '-'));  // 5
    public static final float OFFSET_Z = 64.0f;

    /**
     * Builds one 9-row layer. A null primera gives a layer with only the four corner columns on
     * the front and back rows. With tipo '-', the front and back rows are solid and every middle
     * row is medio. Otherwise row 0 is primera and rows 1..8 are medio.
     */
    private static String[] capa(@Nullable String primera, @Nullable String medio, char tipo) {
        String[] filas = new String[9];
        for (int z = 0; z < 9; z++) {
            boolean borde = z == 0 || z == 8;
            if (primera == null) {
                filas[z] = borde ? "C.......C" : ".........";
            } else if (tipo == '-') {
                filas[z] = borde ? "CCCCCCCCC" : medio;
            } else {
                filas[z] = (z == 0) ? primera : medio;
            }
        }
        return filas;
    }

    private static final Monitor MONITOR = new Monitor(-52f, -28f, 2f, 14.8f, -9.400002f);

    // ------------------------------------------------------------------
    // Estado.
    // ------------------------------------------------------------------

    /** 0 celda · [1..4] entrada · [5..8] salida · 9 escoria · [10..13] aditivo. */
    private final ItemStackHandler inventario = new ItemStackHandler(RANURAS) {
        @Override protected void onContentsChanged(int slot) {
            setChanged();
            // Only the cell slot syncs at once, so the client reads the new star and life without
            // waiting for the next sync.
            if (slot == SLOT_CELDA) sincronizar(); // lectura inmediata de la celda
        }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            // La ranura de la celda solo admite celdas; las de carga, ninguna.
            if (slot == SLOT_CELDA) return stack.getItem() instanceof CeldaContencionItem;
            // Outputs and slag accept any item, cells included. Only the load slots reject cells.
            return !esCarga(slot) || !(stack.getItem() instanceof CeldaContencionItem);
        }
        @Override public int getSlotLimit(int slot) {
            // The cell slot holds one item, load slots hold LOTE (16), and outputs and slag keep
            // the usual 64.
            return slot == SLOT_CELDA ? 1 : (esCarga(slot) ? LOTE : 64);
        }
        @Override public void deserializeNBT(HolderLookup.Provider registros, CompoundTag tag) {
            super.deserializeNBT(registros, tag);
            // A saved inventory with fewer than RANURAS slots is grown to 14. Old items keep their
            // indices and the new slots start empty, so the fixed slot constants stay valid.
            if (stacks.size() < RANURAS) {
                // Inventarios guardados con menos ranuras: se amplían
                // conservando los objetos.
                NonNullList<ItemStack> viejas = stacks;
                stacks = NonNullList.withSize(RANURAS, ItemStack.EMPTY);
                for (int i = 0; i < viejas.size(); i++) stacks.set(i, viejas.get(i));
            }
        }
    };
    /** Acceso automático: se cargan entradas y aditivos, se sacan salidas y
     *  escoria; la celda solo entra y sale fuera de fase. */
    private final AccesoItems accesoItems = new AccesoItems(inventario,
            (slot, stack) -> slot == SLOT_CELDA ? !this.fase.trabajando() : esCarga(slot),
            slot -> (slot >= SLOT_SALIDA && slot <= SLOT_ESCORIA)
                    || (slot == SLOT_CELDA && !this.fase.trabajando()));

    private FaseFundicion fase = FaseFundicion.REPOSO;
    private long inicioFase;
    private float giroInicial;
    private boolean repetir;
    private boolean automatico;
    /** Último estado de la señal de redstone (para detectar flancos). */
    private boolean senalAntes = true;
    /** Última señal de comparador avisada. */
    private int ultimaSenal = -1;
    /** Fin de la llamarada en curso (gameTime). */
    private long llamaradaHasta;
    /**
     * Always holds CRISOLES entries, all created in the constructor and never null.
     */
    private final Crisol[] crisoles = new Crisol[CRISOLES];

    /** Estado de un crisol. */
    public static final class Crisol {
        /** Órbita del crisol respecto al astro. */
        public float orbita = 30f;
        /** La receta que se cocina: null = crisol fuera de servicio. */
        @Nullable public ResourceLocation receta;
        /** Los materiales cargados (×1). */
        public ItemStack entrada = ItemStack.EMPTY;
        public ItemStack aditivo = ItemStack.EMPTY;
        /** El resultado de una pieza. */
        public ItemStack salida = ItemStack.EMPTY;
        /** Stock cargado de cada material y su gasto por pieza. */
        public int cargados, cargadosAditivo;
        /**
         * cargados and cargadosAditivo are total units still loaded. porPieza and porPiezaAditivo
         * are spent per finished or slagged piece.
         */
        public int hechas, escoria, temple, porPieza, porPiezaAditivo;
        public float progreso;
        public boolean listo, soloAditivo;
        public ReglasFundicion.Estado estado = ReglasFundicion.Estado.SIN_RECETA;
        public float velocidad;

        /**
         * A crucible is in service only while it has a recipe id. vaciar clears it.
         */
        boolean activo() { return receta != null; }

        void vaciar() {
            receta = null;
            entrada = aditivo = salida = ItemStack.EMPTY;
            porPiezaAditivo = porPieza = temple = escoria = hechas = cargadosAditivo = cargados = 0;
            progreso = 0f;
            listo = soloAditivo = false;
            estado = ReglasFundicion.Estado.SIN_RECETA;
            velocidad = 0f;
        }

        CompoundTag guardar(HolderLookup.Provider r) {
            CompoundTag t = new CompoundTag();
            t.putFloat("orbita", orbita);
            if (receta != null) t.putString("receta", receta.toString());
            if (!entrada.isEmpty()) t.put("entrada", entrada.save(r));
            if (!salida.isEmpty()) t.put("salida", salida.save(r));
            if (!aditivo.isEmpty()) t.put("aditivo", aditivo.save(r));
            t.putInt("cargados", cargados);
            t.putInt("cargadosAditivo", cargadosAditivo);
            t.putInt("porPieza", porPieza);
            t.putInt("porPiezaAditivo", porPiezaAditivo);
            t.putInt("hechas", hechas);
            t.putInt("escoria", escoria);
            t.putInt("temple", temple);
            t.putFloat("progreso", progreso);
            t.putBoolean("listo", listo);
            t.putBoolean("soloAditivo", soloAditivo);
            t.putInt("estado", estado.ordinal());
            t.putFloat("velocidad", velocidad);
            return t;
        }

        void cargar(CompoundTag t, HolderLookup.Provider r) {
            orbita = t.contains("orbita") ? t.getFloat("orbita") : 30f;
            receta = t.contains("receta") ? ResourceLocation.tryParse(t.getString("receta")) : null;
            entrada = t.contains("entrada") ? ItemStack.parseOptional(r, t.getCompound("entrada")) : ItemStack.EMPTY;
            salida = t.contains("salida") ? ItemStack.parseOptional(r, t.getCompound("salida")) : ItemStack.EMPTY;
            aditivo = t.contains("aditivo") ? ItemStack.parseOptional(r, t.getCompound("aditivo")) : ItemStack.EMPTY;
            cargados = t.getInt("cargados");
            cargadosAditivo = t.getInt("cargadosAditivo");
            // Sin el dato: una ración por pieza.
            porPieza = t.contains("porPieza") ? t.getInt("porPieza") : 1;
            porPiezaAditivo = t.getInt("porPiezaAditivo");
            hechas = t.getInt("hechas");
            escoria = t.getInt("escoria");
            temple = t.getInt("temple");
            progreso = t.getFloat("progreso");
            listo = t.getBoolean("listo");
            soloAditivo = t.getBoolean("soloAditivo");
            // floorMod maps any stored ordinal into range, so a bad value picks some state instead
            // of throwing.
            estado = ReglasFundicion.Estado.values()[Math.floorMod(t.getInt("estado"),
                    ReglasFundicion.Estado.values().length)];
            velocidad = t.getFloat("velocidad");
        }
    }

    /** Ganchos del cliente: al cargar o cambiar la BE y al quitarla. */
    public static Consumer<FundicionBE> alCambiarEnCliente = f -> {};
    public static Consumer<FundicionBE> alQuitarEnCliente = f -> {};

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation REPOSO = RawAnimation.begin()
            .thenLoop("animation.fundicion_estelar.reposo");

    public FundicionBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FUNDICION.get(), pos, state);
        for (int i = 0; i < CRISOLES; i++) crisoles[i] = new Crisol();
    }

    @Override protected Multibloque estructura() { return ESTRUCTURA; }
    @Override public Monitor monitor() { return MONITOR; }
    @Override protected boolean ocultaPiezas() { return true; }

    @Override public IItemHandler items() { return accesoItems; }
    /** Al romperse suelta el inventario y las mejoras. */
    @Override public IItemHandler inventarioParaSoltar() { return new ItemsUnidos(inventario, mejoras); }
    public ItemStackHandler inventario() { return inventario; }

    @Override
    protected void alDeshacer() {
        // Con la estructura deshecha se pierde el avance y los materiales
        // vuelven a sus ranuras.
        if (fase.trabajando()) devolverMateriales();
        fase = FaseFundicion.REPOSO;
    }

    /** Sin estructura avisa; con el OS iniciado abre la app activa
     *  (mejoras o tier); si no, el menú de la fundición. */
    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador,
                    Component.translatable("mensaje.celestech.fundicion.sin_estructura")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        if (jugador instanceof ServerPlayer sp) {
            if (estadoOs.osIniciado) {
                int ix = 69;
                int iy = 176;
                if (estadoOs.appActivaId == 3) {
                    sp.openMenu(new SimpleMenuProvider(
                            (id, inv, jug) -> new MejorasMenu(id, inv, this, ix, iy),
                            Component.translatable("gui.celestech.mejoras.titulo", getDisplayName())),
                        buf -> {
                            buf.writeBlockPos(worldPosition);
                            buf.writeInt(ix); buf.writeInt(iy);
                        });
                    return;
                }
                if (estadoOs.appActivaId == 4) {
                    sp.openMenu(new SimpleMenuProvider(
                            (id, inv, jug) -> new TierMenu(id, inv, this, ix, iy),
                            Component.translatable("gui.celestech.tier.titulo", getDisplayName())),
                        buf -> {
                            buf.writeBlockPos(worldPosition);
                            buf.writeInt(ix); buf.writeInt(iy);
                        });
                    return;
                }
            }
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    /** El astro de la celda, si sirve para calentar. */
    @Nullable
    public TipoAstro astro() {
        TipoAstro a = inventario.getStackInSlot(SLOT_CELDA).get(ModComponentes.ASTRO.get());
        return CalorAstro.sirve(a) ? a : null;
    }

    /** La vida de la celda puesta, 1,0 si no tiene el dato. */
    public float vida() {
        return vidaDe(inventario.getStackInSlot(SLOT_CELDA));
    }

    /** La vida de una celda cualquiera (1,0 si no tiene el dato). */
    public static float vidaDe(ItemStack celda) {
        Float v = celda.get(ModComponentes.VIDA.get());
        return v == null ? 1f : v;
    }

    /** Crisoles que puede usar el astro de la celda. */
    public int crisolesUsables() {
        TipoAstro a = astro();
        return a == null ? 0 : CalorAstro.crisoles(a);
    }

    /** Gancho del cliente llamado cada tick con la estructura formada. */
    public static Consumer<FundicionBE> alTickEnCliente = f -> {};

    /** Por debajo de esta vida el astro empieza a danzar. */
    public static final float VIDA_DANZA = 0.02f;

    @Override
    public void tickCliente() {
        if (level != null && isFormado()) alTickEnCliente.accept(this);
        if (level != null && explosion != explosionVista) {
            // La primera lectura (al cargar) no reproduce una explosión vieja.
            finalVivo = explosionVista != Long.MIN_VALUE + 1 && level.getGameTime() - explosion < 20L
                    && astroExplotado != null;
            explosionVista = explosion;
        }
        if (finalVivo && level != null && astroExplotado != null) {
            // Seconds since the explosion; the effect ends once this passes the star's final
            // duration.
            float s = (level.getGameTime() - explosion) / 20f;
            if (s > DanzaAstro.duracionFinal(astroExplotado)) {
                finalVivo = false;
            } else {
                ParticulasAstro.finalTic(level, Vec3.atCenterOf(worldPosition).add(0.0, 2.5, 0.0),
                        astroExplotado.radio() / 16f * 1.4f, astroExplotado, s, 1.6);
            }
        }
    }

    /** Momento (gameTime) de la última explosión de la celda. */
    private long explosion = Long.MIN_VALUE;
    /** La última explosión ya procesada en el cliente. */
    private long explosionVista = Long.MIN_VALUE + 1;
    @Nullable private TipoAstro astroExplotado;
    /** Efecto final de la explosión en curso (solo cliente). */
    private boolean finalVivo;

    // ------------------------------------------------------------------
    // Acciones del menú (ConAcciones).
    // ------------------------------------------------------------------

    public static final int ACCION_ORBITA = 0;          // valor = valorOrbita(crisol, órbita)
    /** Pone la órbita óptima de un crisol. */
    public static final int ACCION_OPTIMA = 1;          // valor = crisol (0..CRISOLES-1)
    public static final int ACCION_CONFIRMAR = 2;
    public static final int ACCION_ABORTAR = 3;
    public static final int ACCION_REPETIR = 4;
    public static final int ACCION_AUTOMATICO = 5;

    /** Pose de la danza del astro cuando a la celda le queda poca vida. */
    public DanzaAstro.Pose poseDanza(float partialTick) {
        TipoAstro a = astro();
        float v = vida();
        if (a == null || level == null || v >= VIDA_DANZA) return DanzaAstro.Pose.NORMAL;
        // Dance intensity grows as life drops below VIDA_DANZA. For example, life 0.01 gives 1 −
        // 0.01/0.02 = 0.5, and life near 0 gives almost 1.
        return DanzaAstro.pose(a, 1f - v / VIDA_DANZA,
                RelojAnimacion.segundos(level.getGameTime(), partialTick),
                worldPosition.hashCode());
    }

    @Override public int tinteAstroDibujado(float partialTick) { return poseDanza(partialTick).tinte(); }

    @Override public float velocidadAstroDibujado(float partialTick) { return poseDanza(partialTick).velocidad(); }

    /** Reproduce un sonido en el servidor, escalado por el volumen del OS. */
    private void sonar(SoundEvent sonido, float volumen) {
        // Sounds play only on the server and are skipped when the OS volume is zero or below.
        if (level == null || level.isClientSide || volumenOs() <= 0f) return;
        level.playSound(null, worldPosition.getX() + 0.5, worldPosition.getY() + 3,
                worldPosition.getZ() + 0.5, sonido, SoundSource.BLOCKS,
                volumen * volumenOs(), 1f);
    }

    // --- accesores para el render y el menú -----------------------------

    public FaseFundicion fase() { return fase; }
    public long inicioFase() { return inicioFase; }
    public float giroInicial() { return giroInicial; }
    public Crisol crisol(int i) { return crisoles[i]; }
    public boolean repetir() { return repetir; }
    public boolean automatico() { return automatico; }

    /** Hay una llamarada en curso. */
    public boolean llamarada() {
        return level != null && level.getGameTime() < llamaradaHasta;
    }

    // --- recetas ---------------------------------------------------------

    /**
     * La receta que acepta esta carga, o null. Si varias la aceptan, gana la
     * firmada con la firma del astro; si no, la primera sin firma; si no, la
     * primera cualquiera.
     */
    @Nullable
    public static RecipeHolder<RecetaFundicion> recetaDe(Level level, ItemStack principal,
            ItemStack aditivo, Firma firmaAstro) {
        // An empty load never matches, even if a recipe takes nothing.
        if (principal.isEmpty() && aditivo.isEmpty()) return null;
        List<RecipeHolder<RecetaFundicion>> todas =
                level.getRecipeManager().getAllRecipesFor(ModRecetas.FUNDICION.get());
        RecipeHolder<RecetaFundicion> sinFirma = null;
        RecipeHolder<RecetaFundicion> otra = null;
        for (RecipeHolder<RecetaFundicion> h : todas) {
            // Only recipes that can split this load are considered. A signed recipe matching the
            // star's signature wins at once. Otherwise the first unsigned match is used, then the
            // first match of any kind. Order follows the recipe manager's listing.
            if (h.value().reparto(principal, aditivo) == null) continue;
            if (h.value().firma() != Firma.NINGUNA
                    && h.value().firma() == firmaAstro) return h;
            if (h.value().firma() == Firma.NINGUNA && sinFirma == null) sinFirma = h;
            if (otra == null) otra = h;
        }
        return sinFirma != null ? sinFirma : otra;
    }

    /** Lo que le falta a la carga para completar alguna receta: una opción
     *  por ingrediente, sin repetir items. */
    public static List<ItemStack> faltaEn(Level level, ItemStack principal,
            ItemStack aditivo) {
        List<ItemStack> faltan = new ArrayList<>();
        level.getRecipeManager().getAllRecipesFor(ModRecetas.FUNDICION.get()).stream()
                // Orden estable: por id de receta.
                .sorted(Comparator.comparing(h -> h.id().toString()))
                .map(h -> h.value().falta(principal, aditivo))
                .filter(f -> f != null && f.getItems().length > 0)
                .map(f -> f.getItems()[0])
                .forEach(s -> {
                    // Only the first option of each missing ingredient is kept, and an item
                    // already listed is not added twice.
                    if (faltan.stream().noneMatch(o -> o.is(s.getItem()))) faltan.add(s);
                });
        return faltan;
    }

    /** "A o B ... o Y". */
    private static Component unaU(List<ItemStack> opciones) {
        // The list must not be empty. The only caller checks this first.
        MutableComponent texto = opciones.get(0).getHoverName().copy();
        for (int k = 1; k < opciones.size(); k++) {
            texto = texto.append(Component.translatable("fundicion.celestech.error.o"))
                    .append(opciones.get(k).getHoverName());
        }
        return texto;
    }

    /** La receta registrada con ese id, o null. */
    @Nullable
    private RecetaFundicion receta(@Nullable ResourceLocation id) {
        if (id == null || level == null) return null;
        return level.getRecipeManager().byKey(id)
                .map(h -> h.value() instanceof RecetaFundicion r ? r : null)
                .orElse(null);
    }

    public ItemStack entrada(int i) { return inventario.getStackInSlot(SLOT_ENTRADA + i); }
    public ItemStack aditivo(int i) { return inventario.getStackInSlot(SLOT_ADITIVO + i); }

    /** La receta de un crisol: en fase, la que se cocina; fuera de fase, la
     *  que daría su carga actual. */
    @Nullable
    public RecetaFundicion recetaDelCrisol(int i) {
        // During a run the crucible's stored recipe is used even if the slots change. Outside a
        // run the recipe is recomputed from the current load and the star's signature.
        if (fase.trabajando()) return receta(crisoles[i].receta);
        RecipeHolder<RecetaFundicion> h = level == null ? null
                : recetaDe(level, entrada(i), aditivo(i), CalorAstro.firma(astro()));
        return h == null ? null : h.value();
    }

    /** Empaqueta crisol+órbita en un int (crisol en los 16 bits altos). */
    public static int valorOrbita(int crisol, float orbita) {
        // The orbit is stored as tenths in the low 16 bits. For example, crucible 2 at orbit 12.34
        // gives (2 << 16) | 123 = 131195. Orbits are clamped to at most 40, so 400 fits easily.
        return (crisol << 16) | Math.round(orbita * 10f);
    }

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // 100 en adelante son acciones del OS.
        if (accion >= 100) {
            if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
                setChanged();
                sincronizar();
            }
            return;
        }
        switch (accion) {
            case ACCION_ORBITA -> {
                // The unsigned shift turns a negative value into a large index, which the i <
                // CRISOLES check then rejects.
                int i = valor >>> 16;
                // Orbits cannot change during a working phase.
                if (i < CRISOLES && !fase.trabajando()) ponerOrbita(i, (valor & 0xffff) / 10f);
            }
            case ACCION_OPTIMA -> {
                TipoAstro a = astro();
                if (valor >= 0 && valor < CRISOLES && a != null && !fase.trabajando()) {
                    float d = ReglasFundicion.optima(recetaDelCrisol(valor), a, tier);
                    // NaN from optima means no orbit works for this recipe and star, so the orbit
                    // is left as it was.
                    if (!Float.isNaN(d)) ponerOrbita(valor, d);
                }
            }
            case ACCION_CONFIRMAR -> {
                // Si no puede arrancar, dice por qué en rojo y el menú sigue
                // abierto; si arranca, se cierra.
                Component error = confirmar();
                // With a player, an error is shown and the menu stays open; success closes it.
                // With no player, such as a redstone or automatic start, the error is dropped.
                if (error != null && jugador != null) {
                    AvisoError.enviar(jugador, error.copy().withStyle(ChatFormatting.RED));
                } else if (jugador != null) {
                    jugador.closeContainer();
                }
            }
            case ACCION_ABORTAR -> abortar();
            case ACCION_REPETIR -> {
                repetir = !repetir;
                sincronizar();
            }
            case ACCION_AUTOMATICO -> {
                automatico = !automatico;
                sincronizar();
            }
        }
    }

    private void ponerOrbita(int i, float d) {
        // Entre la órbita mínima del astro (1 sin astro) y 40.
        TipoAstro a = astro();
        float min = a == null ? 1f : CalorAstro.orbitaMin(a);
        // Clamps between the star's minimum orbit (1 with no star) and 40. An unchanged value
        // skips the sync.
        float nueva = Math.max(min, Math.min(40f, d));
        if (nueva == crisoles[i].orbita) return;
        crisoles[i].orbita = nueva;
        sincronizar();
    }

    // ------------------------------------------------------------------
    // Encendido.
    // ------------------------------------------------------------------

    /** Por qué no puede arrancar ahora, o null si puede. */
    @Nullable
    public Component porQueNo() {
        if (!formado) return Component.translatable("fundicion.celestech.error.estructura");
        if (fase.trabajando()) return Component.translatable("fundicion.celestech.error.trabajando");
        // This key uses the fabricador namespace, unlike the other errors here.
        if (parada()) return Component.translatable("fabricador.celestech.error.apagada");
        TipoAstro a = astro();
        if (a == null) return Component.translatable("fundicion.celestech.error.astro");
        // A star of a higher tier than the machine cannot be used.
        if (a.tier() > tier) return Component.translatable("fundicion.celestech.error.tier",
                a.tier());
        int activos = 0;
        // Only crucibles the star can use are checked. Material sitting in the other crucibles'
        // slots is ignored and does not block a start.
        for (int i = 0; i < crisolesUsables(); i++) {
            ItemStack e = entrada(i), ad = aditivo(i);
            if (e.isEmpty() && ad.isEmpty()) continue; // crisol vacío = fuera de servicio
            RecetaFundicion r = recetaDelCrisol(i);
            if (r == null) {
                List<ItemStack> falta = level == null ? List.of() : faltaEn(level, e, ad);
                if (!falta.isEmpty()) return Component.translatable(
                        "fundicion.celestech.error.falta", i + 1, unaU(falta));
                return Component.translatable("fundicion.celestech.error.sin_receta", i + 1);
            }
            RecetaFundicion.Reparto reparto = r.reparto(e, ad);
            // The recipe must yield at least one whole piece from what is in the slots.
            if (reparto == null || reparto.piezas(e, ad) < 1) {
                return Component.translatable("fundicion.celestech.error.poco_crisol", i + 1);
            }
            // Un crisol que no fundiría en su órbita impide arrancar.
            var situacion = ReglasFundicion.enOrbita(r, a, tier, crisoles[i].orbita);
            // A single crucible that would not melt at its current orbit blocks the whole start.
            if (!situacion.estado().funde()) {
                return avisoCrisol(i, r, a, situacion.estado());
            }
            activos++;
        }
        // Every usable crucible was empty.
        if (activos == 0) return Component.translatable("fundicion.celestech.error.vacia");
        return null;
    }

    /** El aviso de un crisol que no fundiría: su estado y el remedio. */
    private Component avisoCrisol(int i, RecetaFundicion r, TipoAstro a, ReglasFundicion.Estado estado) {
        // Si hay órbita óptima, basta con moverla; si no, hace falta otro astro.
        boolean cabe = !Float.isNaN(ReglasFundicion.optima(r, a, tier));
        return switch (estado) {
            case ESCORIA -> cabe
                    ? Component.translatable("fundicion.celestech.error.escoria_lejos", i + 1)
                    : Component.translatable("fundicion.celestech.error.escoria_astro", i + 1,
                            r.fusion(), Math.round(r.fusion() * 1.5f));
            case FRIO -> cabe
                    ? Component.translatable("fundicion.celestech.error.frio_cerca", i + 1)
                    : Component.translatable("fundicion.celestech.error.frio_astro", i + 1, r.fusion());
            default -> Component.translatable("fundicion.celestech.error.crisol", i + 1,
                    estado.nombre());
        };
    }

    @Nullable
    public Component confirmar() {
        Component error = porQueNo();
        // Past this point porQueNo has passed, so every non-empty usable crucible has a recipe and
        // at least one piece.
        if (error != null) return error;
        for (int i = 0; i < CRISOLES; i++) {
            Crisol c = crisoles[i];
            // Every crucible is reset, unusable ones included, so a run never carries over old
            // counters.
            c.vaciar(); // la órbita se conserva
            if (i >= crisolesUsables()) continue;
            ItemStack e = entrada(i), ad = aditivo(i);
            RecipeHolder<RecetaFundicion> h =
                    level == null ? null : recetaDe(level, e, ad, CalorAstro.firma(astro()));
            RecetaFundicion.Reparto reparto = h == null ? null : h.value().reparto(e, ad);
            if (reparto == null) continue;
            int piezas = reparto.piezas(e, ad);
            if (piezas < 1) continue;
            c.receta = h.id();
            c.porPieza = reparto.principal();
            c.porPiezaAditivo = reparto.aditivo();
            // Only whole pieces are taken from the slots. For example, 3 pieces at 4 input and 1
            // additive each take 12 and 3 units, and any remainder stays in the slots.
            c.cargados = piezas * reparto.principal();
            c.cargadosAditivo = piezas * reparto.aditivo();
            // Only a one-unit template is kept per material. The count lives in cargados and
            // cargadosAditivo, and the template is used to rebuild stacks when returning material.
            c.entrada = c.cargados > 0 ? e.copyWithCount(1) : ItemStack.EMPTY;
            c.aditivo = c.cargadosAditivo > 0 ? ad.copyWithCount(1) : ItemStack.EMPTY;
            c.salida = h.value().resultado().copy();
            if (c.cargados > 0) inventario.extractItem(SLOT_ENTRADA + i, c.cargados, false);
            if (c.cargadosAditivo > 0) inventario.extractItem(SLOT_ADITIVO + i, c.cargadosAditivo, false);
            // Solo se cargó aditivo: pasa a ocupar el lugar de la entrada.
            if (c.entrada.isEmpty()) {
                c.entrada = c.aditivo;
                c.aditivo = ItemStack.EMPTY;
                c.cargados = c.cargadosAditivo;
                c.porPieza = c.porPiezaAditivo;
                c.porPiezaAditivo = 0;
                c.cargadosAditivo = 0;
                c.soloAditivo = true;
            }
        }
        // The run starts in CARGA with zero initial spin.
        cambiarFase(FaseFundicion.CARGA, 0f);
        return null;
    }

    /** Hay material en alguna ranura de carga de los crisoles usables. */
    private boolean hayMaterial() {
        // Only usable crucibles count, matching the checks in porQueNo.
        for (int i = 0; i < crisolesUsables(); i++) {
            if (!entrada(i).isEmpty() || !aditivo(i).isEmpty()) return true;
        }
        return false;
    }

    /** Pone la órbita óptima en cada crisol con receta que la tenga. */
    private void orbitasOptimas() {
        TipoAstro a = astro();
        if (a == null) return;
        for (int i = 0; i < crisolesUsables(); i++) {
            RecetaFundicion r = recetaDelCrisol(i);
            if (r == null) continue;
            float d = ReglasFundicion.optima(r, a, tier);
            if (!Float.isNaN(d)) ponerOrbita(i, d);
        }
    }

    /** Arranque sin el menú (redstone/automático): en automático ajusta antes
     *  las órbitas; solo arranca si nada lo impide. */
    private void arrancar() {
        if (automatico) orbitasOptimas();
        // porQueNo is checked first so a failed start stays silent. confirmar would return the
        // same error, but nothing here shows it.
        if (porQueNo() == null) confirmar();
    }

    /** En marcha, 1..14 según la fase; en reposo, 15 si hay algo en las
     *  salidas y 0 si no. */
    @Override
    public int senalComparador() {
        // While working, ordinal 1 gives 1 and ordinal length−1 gives 14, scaled linearly between
        // them. The max(1, …) guards against division by zero.
        if (fase.trabajando()) return 1 + Math.round(13f * (fase.ordinal() - 1)
                / Math.max(1, FaseFundicion.values().length - 2));
        for (int i = 0; i < CRISOLES; i++) {
            // At rest, any output slot with items gives full strength 15. Slag does not count.
            if (!inventario.getStackInSlot(SLOT_SALIDA + i).isEmpty()) return 15;
        }
        return 0;
    }

    /** Aborta la tanda: pasa a descarga y desactiva repetir. */
    public void abortar() {
        // Abort does nothing at rest or while already discharging. From any other phase it jumps
        // to DESCARGA, keeping the current spin so the drum does not snap.
        if (fase == FaseFundicion.REPOSO || fase == FaseFundicion.DESCARGA) return;
        repetir = false;
        cambiarFase(FaseFundicion.DESCARGA, giroActual());
    }

    // ------------------------------------------------------------------
    // Tick del servidor.
    // ------------------------------------------------------------------

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null) return;
        if (formado) {
            long ahora = level.getGameTime();
            if (estadoOs.vigilarPulso(level, worldPosition)) {
                setChanged();
                sincronizar();
            }
            // Un flanco de subida de redstone arranca la máquina.
            boolean senal = hayRedstone();
            // Only a rising edge starts a run, and only in redstone mode 0, while idle and not
            // stopped by the OS. senalAntes updates every formed tick, so holding the signal on
            // does not restart.
            if (senal && !senalAntes && !fase.trabajando() && estadoOs.modoRedstone == 0
                    && !parada()) {
                arrancar();
            }
            senalAntes = senal;
            // Cada 5 ticks, avisa a los comparadores si cambió la señal.
            if (ahora % 5L == 0L) {
                int sc = senalComparador();
                if (sc != ultimaSenal) {
                    ultimaSenal = sc;
                    avisarComparadores();
                }
            }
            // Automatic mode retries every 10 ticks while idle with material loaded.
            if (automatico && !fase.trabajando() && ahora % 10L == 0L && hayMaterial() && !parada()) {
                arrancar();
            }
        }
        // The phase clock keeps running even when the structure is not formed. alDeshacer resets
        // the phase when the structure breaks.
        if (!fase.trabajando()) return;      // en reposo no hay reloj

        long t = level.getGameTime() - inicioFase;

        // The ignition sound plays on exactly tick 62 of alignment, so a skipped tick would miss
        // it.
        if (fase == FaseFundicion.ALINEACION && t == 62) {
            sonar(ModSonidos.FUNDICION_IGNICION.get(), 0.8f);
        }
        // FUNDIENDO has no fixed length and ends only when every active crucible is done. While
        // melting, the state syncs every 10 ticks.
        if (fase == FaseFundicion.FUNDIENDO) {
            fundir(t);
            if (todosListos()) {
                cambiarFase(FaseFundicion.DESCARGA, giroActual());
            } else if (level.getGameTime() % 10L == 0L) {
                sincronizar();
            }
        } else if (t >= fase.ticks()) {
            if (fase == FaseFundicion.DESCARGA) terminar();
            else cambiarFase(fase.siguiente(), fase == FaseFundicion.ALINEACION ? 45f : 0f);
        }
    }

    /**
     * El giro actual del cilindro: en fusión avanza 24° por segundo; en la
     * alineación sube hasta 45° a lo largo de la fase.
     */
    public float giroActual() {
        if (level == null) return 0f;
        return switch (fase) {
            // For example, 40 ticks into melting from 45° gives 45 + 24·2 = 93°.
            case FUNDIENDO -> giroInicial + 24f
                    * (level.getGameTime() - inicioFase) / 20f;
            // Alignment reaches 45° when t equals the phase length and holds there.
            case ALINEACION -> 45f
                    * Math.min(1f, (float) (level.getGameTime() - inicioFase) / fase.ticks());
            default -> giroInicial;
        };
    }

    /**
     * Un tick de fusión: cada crisol recibe el calor de su órbita y avanza,
     * echa escoria o se rompe según su estado. La vida de la celda se gasta
     * una vez por tick, con el total.
     */
    private void fundir(long t) {
        TipoAstro a = astro();
        if (a == null) {
            // Sin astro no hay calor: los crisoles se dan por acabados.
            for (Crisol c : crisoles) c.listo = true;
            return;
        }
        // Con firma de llamaradas, de vez en cuando empieza una llamarada de
        // 50 ticks que multiplica el calor por 1,5.
        Firma firma = CalorAstro.firma(a);
        if (firma == Firma.LLAMARADAS && !llamarada()
                && level.random.nextFloat() < 0.007142857f) {
            llamaradaHasta = level.getGameTime() + 50L;
            sincronizar();
        }
        double segundos = level.getGameTime() / 20.0;
        // A flare (×1.5) takes priority over the pulse factor. Stars with other signatures use 1.
        float factor = llamarada() ? 1.5f : firma == Firma.PULSOS ? ReglasFundicion.pulso(segundos) : 1f;
        float limite = ReglasFundicion.limiteCrisol(tier);
        float gasto = 0f;
        float giro = giroActual();
        for (int i = 0; i < CRISOLES; i++) {
            Crisol c = crisoles[i];
            if (!c.activo() || c.listo) continue;
            RecetaFundicion r = receta(c.receta);
            if (r == null) { c.listo = true; continue; }

            // Heat depends on the crucible's own orbit, so each crucible can be in a different
            // state.
            float temp = CalorAstro.temperatura(a, c.orbita) * factor;
            ReglasFundicion.Situacion s = ReglasFundicion.situacion(r, firma,
                    limite, temp, (float) mejoras.efectos().margenK());
            c.estado = s.estado();
            c.velocidad = s.velocidad();
            // Cold crucibles cost no cell life. Every other state adds to the tick's total cost,
            // even a broken crucible that makes no progress.
            if (s.estado() != ReglasFundicion.Estado.FRIO) gasto += ReglasFundicion.gasto(a, temp);

            switch (s.estado()) {
                case ESCORIA -> {             // no llega a fundir: cae escoria
                    // Slag progresses at a fixed rate of one piece per r.ticks() ticks, regardless
                    // of speed or upgrades.
                    c.progreso += 1f / r.ticks();
                    if (c.progreso >= 1f) {
                        c.progreso -= 1f;
                        gastarPieza(c);
                        // El reciclaje puede salvar la pieza.
                        if (level.random.nextFloat() < mejoras.efectos().reciclaje()) c.hechas++;
                        else c.escoria++;
                    }
                }
                // A broken crucible loses its progress each tick but keeps its material, so it
                // ends only if the run is aborted or the star runs out.
                case ROTO -> c.progreso = 0f;
                case BIEN, TOPE -> {
                    float avance = s.velocidad() / r.ticks()
                            * (mejoras.sobrecalentada() ? 0f : (float) mejoras.efectos().ritmo());
                    // La firma de la receta decide cuándo avanza.
                    avance = switch (r.firma()) {
                        case LLAMARADAS -> llamarada() ? avance * 3f : 0f;
                        case PULSOS -> ReglasFundicion.pulsoSube(segundos) ? avance * 2f : 0f;
                        // Solo avanza cuando el haz pasa por el crisol.
                        case NEUTRONES -> Planetario.enHaz(
                                Planetario.atraque(i) + giro, segundos) ? avance * 6f : 0f;
                        default -> avance;
                    };
                    c.progreso += avance;
                    if (c.progreso >= 1f) {
                        c.progreso -= 1f;
                        gastarPieza(c);
                        c.hechas++;
                        if (s.temple()) c.temple++;
                        if (level.random.nextFloat() < mejoras.efectos().extra()) c.temple++;
                    }
                }
                default -> {}
            }
            // A crucible with too little material left for another piece finishes here. Its
            // leftover material stays counted and returns in terminar.
            if (!quedaPieza(c)) { c.listo = true; c.progreso = 0f; }
        }
        // puedeTrabajar is called when heat is applied or the store is overheated. It gets false
        // while overheated, so an idle, cold tick does not change it.
        if (gasto > 0f || mejoras.sobrecalentada()) {
            mejoras.puedeTrabajar(gasto > 0f && !mejoras.sobrecalentada());
        }
        // Life is spent once per tick for all crucibles together, scaled by the configured rate
        // and the upgrades.
        if (gasto > 0f) gastarVida(gasto * Configuracion.fundicionGastoPorTick()
                * (float) mejoras.efectos().consumoPorTick());
    }

    /** Descuenta los materiales de una pieza. */
    private static void gastarPieza(Crisol c) {
        c.cargados -= c.porPieza;
        c.cargadosAditivo -= c.porPiezaAditivo;
    }

    /** Queda material para otra pieza. */
    private static boolean quedaPieza(Crisol c) {
        // Requiring a nonzero per-piece cost stops an endless loop of free pieces when both costs
        // are 0.
        return c.cargados >= c.porPieza
                && c.cargadosAditivo >= c.porPiezaAditivo
                && (c.porPieza > 0 || c.porPiezaAditivo > 0);
    }

    /** Todos los crisoles activos están listos. */
    private boolean todosListos() {
        // Inactive crucibles count as done, so a run with none active ends at once.
        for (Crisol c : crisoles) if (c.activo() && !c.listo) return false;
        return true;
    }

    /** Gasta vida de la celda; al llegar a 0 el astro estalla y la celda queda vacía. */
    private void gastarVida(float cuanto) {
        ItemStack celda = inventario.getStackInSlot(SLOT_CELDA);
        if (celda.isEmpty()) return;
        float antes = vidaDe(celda);
        float v = antes - cuanto;
        // Aviso al cruzar el umbral de la danza, no en cada tick bajo él.
        if (antes >= VIDA_DANZA && v < VIDA_DANZA && v > 0f) {
            sonar(ModSonidos.CRISOL_ERUPCION.get(), 0.9f);
            sincronizar();
        }
        if (v <= 0f) {
            // The star is read before being removed so the client can draw the final effect.
            explosion = level == null ? 0 : level.getGameTime();
            astroExplotado = celda.get(ModComponentes.ASTRO.get());
            sonar(ModSonidos.SUPERNOVA_ESTALLIDO.get(), 1f);
            // The cell item stays and only loses its star and life. The next read of astro()
            // returns null, and fundir then finishes every crucible.
            ItemStack vacia = celda.copy();
            vacia.remove(ModComponentes.ASTRO.get());
            vacia.remove(ModComponentes.VIDA.get());
            inventario.setStackInSlot(SLOT_CELDA, vacia);
            sincronizar();
        } else {
            // The component is set on the stack in place, so onContentsChanged does not run and
            // setChanged is called by hand.
            celda.set(ModComponentes.VIDA.get(), v);
            setChanged();
        }
    }

    private void cambiarFase(FaseFundicion nueva, float giro) {
        fase = nueva;
        // Every phase change resets the phase clock that the ticks and giroActual are measured
        // from.
        inicioFase = level == null ? 0 : level.getGameTime();
        giroInicial = giro;
        switch (nueva) {
            case ALINEACION -> sonar(ModSonidos.FUNDICION_ALINEACION.get(), 0.7f);
            case CARGA -> sonar(ModSonidos.FUNDICION_CARGA.get(), 0.7f);
            case SELLADO -> sonar(ModSonidos.FUNDICION_SELLADO.get(), 0.7f);
            case DESCARGA -> sonar(ModSonidos.FUNDICION_DESCARGA.get(), 0.7f);
            default -> {}
        }
        sincronizar();
    }

    /** Fin de la descarga: salidas y escoria a sus ranurass (lo que no cabe
     *  cae al suelo), materiales sobrantes de vuelta y a reposo. Después,
     *  repetir o automático pueden encadenar otra tanda. */
    private void terminar() {
        for (int i = 0; i < CRISOLES; i++) {
            Crisol c = crisoles[i];
            if (!c.activo()) continue;
            // Cada 4 de temple dan una pieza más.
            int piezas = c.hechas + c.temple / 4;
            if (piezas > 0 && !c.salida.isEmpty()) {
                ItemStack resto = inventario.insertItem(SLOT_SALIDA + i,
                        c.salida.copyWithCount(piezas * c.salida.getCount()), false);
                // Whatever does not fit in the output or slag slot drops above the block.
                soltar(resto);
            }
            if (c.escoria > 0) {
                soltar(inventario.insertItem(SLOT_ESCORIA,
                        new ItemStack(ModItems.ESCORIA_ESTELAR.get(), c.escoria), false));
            }
        }
        devolverMateriales();
        fase = FaseFundicion.REPOSO;
        inicioFase = level == null ? 0 : level.getGameTime();
        giroInicial = 0f;
        sincronizar();
        // Repeat starts a new run only if nothing blocks it, and it skips orbit tuning. Automatic
        // mode is tried only when repeat did not apply or failed.
        if (repetir && porQueNo() == null) {
            confirmar();
        } else if (automatico) {
            if (hayMaterial() && !parada()) arrancar();
        }
    }

    /** Devuelve a sus ranuras los materiales no gastados (lo que no cabe cae
     *  al suelo) y vacía los crisoles, conservando su órbita. */
    private void devolverMateriales() {
        for (int i = 0; i < CRISOLES; i++) {
            Crisol c = crisoles[i];
            if (c.cargados > 0 && !c.entrada.isEmpty()) {
                // Leftover units are rebuilt from the one-unit template. If the slot was refilled
                // meanwhile, the overflow drops.
                soltar(inventario.insertItem((c.soloAditivo ? SLOT_ADITIVO : SLOT_ENTRADA) + i,
                        c.entrada.copyWithCount(c.cargados), false));
            }
            if (c.cargadosAditivo > 0 && !c.aditivo.isEmpty()) {
                soltar(inventario.insertItem(SLOT_ADITIVO + i, c.aditivo.copyWithCount(c.cargadosAditivo), false));
            }
            // The orbit survives vaciar so the player's setting carries over to the next run.
            float orbita = c.orbita;
            c.vaciar();
            c.orbita = orbita;
        }
    }

    private void soltar(ItemStack resto) {
        if (resto.isEmpty() || level == null) return;
        Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                worldPosition.getZ() + 0.5, resto);
    }

    // ------------------------------------------------------------------
    // ConAstroVisible.
    // ------------------------------------------------------------------

    @Override
    @Nullable
    public TipoAstro astroDibujado() {
        if (!formado || level == null) return null;
        float t = (level.getGameTime() - inicioFase) / 20f;
        boolean abierto = Planetario.astroVisible(fase, t);
        return abierto ? astro() : null;
    }

    @Override
    public float escalaAstroDibujado(float partialTick) {
        TipoAstro a = astroDibujado();
        return a == null ? 0f : a.escalaGenerador()
                * 1.4f * poseDanza(partialTick).escala();
    }

    // ------------------------------------------------------------------
    // Menú.
    // ------------------------------------------------------------------

    private final ContainerData datos = crearDatos();

    /** Datos generales (5), 6 por crisol y, al final, el estado del OS. */
    public static final int GENERALES = 5, POR_CRISOL = 6;
    /**
     * 5 + 6·4 + 1 = 30 slots. The last one holds the packed OS state.
     */
    public static final int DATOS = GENERALES + POR_CRISOL * CRISOLES + 1;
    public static final int ZOCALOS = 4;

    private ContainerData crearDatos() {
        IntSupplier[] v = new IntSupplier[DATOS];
        v[0] = () -> fase.ordinal();
        // Cell life is sent in thousandths.
        v[1] = () -> DatosMenu.permil(Math.round(vida() * 1000f), 1000L);
        v[2] = () -> tier;
        v[3] = () -> repetir ? 1 : 0;
        v[4] = () -> llamarada() ? 1 : 0;
        for (int i = 0; i < CRISOLES; i++) {
            int k = i, b = GENERALES + i * POR_CRISOL;
            // The orbit is sent in tenths, the same scale as valorOrbita.
            v[b] = () -> Math.round(crisoles[k].orbita * 10f);
            v[b + 1] = () -> DatosMenu.permil(Math.round(crisoles[k].progreso * 1000f), 1000);
            v[b + 2] = () -> crisoles[k].cargados;
            v[b + 3] = () -> crisoles[k].hechas;
            v[b + 4] = () -> crisoles[k].estado.ordinal();
            v[b + 5] = () -> crisoles[k].listo ? 1 : 0;
        }
        v[DATOS - 1] = () -> estadoOs.packEstado();
        return DatosMenu.de(v);
    }

    public ContainerData datos() { return datos; }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.celestech.foundry_core");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new FundicionMenu(id, inventarioJugador, this, datos);
    }

    // ------------------------------------------------------------------
    // GeckoLib.
    // ------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        controladores.add(new AnimationController<>(this, "fundicion", 0,
                e -> e.setAndContinue(REPOSO)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Client hooks run on load and again in loadAdditional, so listeners must handle being
        // called repeatedly.
        if (level != null && level.isClientSide) alCambiarEnCliente.accept(this);
    }

    @Override
    public void setRemoved() {
        if (level != null && level.isClientSide) alQuitarEnCliente.accept(this);
        super.setRemoved();
    }

    // ------------------------------------------------------------------
    // Mejoras y OS.
    // ------------------------------------------------------------------

    /** Hasta 4 mejoras, de los tipos que admite la fundición. */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(4,
            t -> switch (t) {
                case VELOCIDAD, EFICIENCIA, RENDIMIENTO, ESTABILIDAD,
                     RECICLAJE, REFRIGERACION -> true;
                default -> false; },
            () -> {
                setChanged();
                sincronizar();
            });

    @Override public AlmacenMejoras mejoras() { return mejoras; }

    private final EstadoOs estadoOs = new EstadoOs();
    public EstadoOs estadoOs() { return estadoOs; }
    public float volumenOs() { return estadoOs.escalaVolumen(); }
    public boolean parada() {
        return level != null && estadoOs.parada(level, worldPosition);
    }

    // ------------------------------------------------------------------
    // Persistencia.
    // ------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.putString("fase", fase.name());
        tag.putLong("explosion", explosion);
        if (astroExplotado != null) tag.putString("astroExplotado", astroExplotado.getSerializedName());
        tag.putLong("inicioFase", inicioFase);
        tag.putFloat("giroInicial", giroInicial);
        tag.putBoolean("repetir", repetir);
        tag.putBoolean("automatico", automatico);
        tag.putBoolean("senalAntes", senalAntes);
        tag.putLong("llamaradaHasta", llamaradaHasta);
        estadoOs.guardar(tag);
        ListTag lista = new ListTag();
        for (Crisol c : crisoles) lista.add(c.guardar(registros));
        tag.put("crisoles", lista);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        try {
            fase = FaseFundicion.valueOf(tag.getString("fase"));
        } catch (IllegalArgumentException e) {
            // A missing or unknown phase name falls back to rest instead of failing the load.
            fase = FaseFundicion.REPOSO; // fase desconocida: reposo
        }
        inicioFase = tag.getLong("inicioFase");
        giroInicial = tag.getFloat("giroInicial");
        explosion = tag.contains("explosion") ? tag.getLong("explosion") : Long.MIN_VALUE;
        astroExplotado = tag.contains("astroExplotado")
                ? TipoAstro.porId(tag.getString("astroExplotado")) : null;
        repetir = tag.getBoolean("repetir");
        automatico = tag.getBoolean("automatico");
        // A missing tag gives true, so loading never counts as a rising edge.
        senalAntes = !tag.contains("senalAntes") || tag.getBoolean("senalAntes");
        llamaradaHasta = tag.getLong("llamaradaHasta");
        estadoOs.cargar(tag);
        ListTag lista = tag.getList("crisoles", net.minecraft.nbt.Tag.TAG_COMPOUND);
        // Extra saved entries are ignored. Missing ones keep their current state.
        for (int i = 0; i < CRISOLES && i < lista.size(); i++) {
            crisoles[i].cargar(lista.getCompound(i), registros);
        }
        // En el cliente, avisa del cambio al recibir los datos.
        if (level != null && level.isClientSide) alCambiarEnCliente.accept(this);
    }

    @Override
    protected String tablaHitbox() { return "fundicion_estelar"; }

    @Override
    public boolean trabajando() { return fase.trabajando(); }
}

/*
 * Plugs the mod's content into the EMI recipe viewer. register wraps everything in a catch;
 * registrar resets the shared category map and counter, then sets up comparisons, hidden stacks,
 * screen bounds and guide hooks. After that it creates each category with its workstations and
 * adds recipes. Recipes from static catalogs come first with synthetic ids, and those read from
 * the recipe manager come last, skipped when the manager is null. The map that nueva fills is
 * later read by mostrarCategoria and categorias, so both only see categories from the latest
 * registration pass.
 */
package com.velnevex.celestech.integracion.emi;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.canon.RecetaCanon;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.fabricador.FabricadorScreen;
import com.velnevex.celestech.cliente.guia.AccesoJei;
import com.velnevex.celestech.cliente.guia.CatalogoPlanos;
import com.velnevex.celestech.cliente.guia.TeclaVer;
import com.velnevex.celestech.cliente.mesa.MesaImplantesScreen;
import com.velnevex.celestech.colapsador.RecetaColapsador;
import com.velnevex.celestech.criogenia.RecetasGases;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.integracion.InfoVisores;
import com.velnevex.celestech.integracion.ModeloMaquina;
import com.velnevex.celestech.integracion.NucleosImposibles;
import com.velnevex.celestech.integracion.PanelRecetaMaquina;
import com.velnevex.celestech.integracion.VistasReceta;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.supernova.RecetaSupernova;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.neoforge.NeoForgeEmiStack;
import dev.emi.emi.api.recipe.EmiInfoRecipe;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.render.EmiRenderable;
import dev.emi.emi.api.stack.Comparison;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.Bounds;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Integración con <b>EMI</b>: registra las categorías y recetas de CelesTech (multibloques,
 * fundición, fabricador, cañón, astillero, supernova, gases, forja, colapsador y máquinas),
 * las fichas de información, las comparaciones y los objetos ocultos, y enlaza los accesos
 * de la guía con EMI.
 */
@EmiEntrypoint
public class PluginEmi implements EmiPlugin {

    /** Categorías registradas, por la ruta de su id. */
    private static final Map<String, EmiRecipeCategory> CATEGORIAS = new LinkedHashMap<>();

    /** Recetas registradas (para la bitácora). */
    public static int recetasRegistradas;

    /** Una categoría con el modelo de la máquina como icono (si tiene plano) y título
     * traducido. */
    private static EmiRecipeCategory categoria(String id, String clave, ItemLike icono) {
        // When the icon has a machine plan, the category draws that model over a 16x16 box at
        // scale 1.2; otherwise it falls back to the plain item stack.
        Plano plano = ModeloMaquina.planoDe(icono);
        EmiRenderable dibujo = plano == null ? EmiStack.of(icono)
                : (g, x, y, d) -> ModeloMaquina.dibujar(g, plano, x, y, x + 16, y + 16, 1.2f);
        // The name is built once and returned by every getName call; the key gets the
        // "jei.celestech." prefix, so clave "forja" looks up "jei.celestech.forja".
        var nombre = net.minecraft.network.chat.Component.translatable("jei.celestech." + clave);
        // The anonymous subclass only overrides getName; the simplified icon passed third is the
        // plain item stack even when the main icon is a model.
        return new EmiRecipeCategory(CelesTech.id(id), dibujo, EmiStack.of(icono)) {
            @Override
            public net.minecraft.network.chat.Component getName() {
                return nombre;
            }
        };
    }

    /** Panel de una máquina de procesado según su tipo. */
    private static PanelRecetaMaquina.Maquina procesado(TipoProcesado tipo, PanelRecetaMaquina.Animacion animacion) {
        // The four processing machines share the same panel numbers and differ only in block and
        // animation; the block comes from ModBloques.PROCESADO keyed by type.
        return new PanelRecetaMaquina.Maquina(ModBloques.PROCESADO.get(tipo).get(),
                1, animacion, 8000, 8000);
    }

    @Override
    public void register(EmiRegistry registro) {
        // Registration stops at the first failure, so categories and recipes added before it stay
        // registered while everything after it is skipped.
        try {
            registrar(registro);
        } catch (RuntimeException | LinkageError e) {
            // Un fallo al registrar las recetas queda en la bitácora en vez de tumbar EMI.
            CelesTech.LOGGER.error("EMI: no se pudieron registrar las recetas de CelesTech", e);
        }
    }

    private void registrar(EmiRegistry registro) {
        // Both fields are static, so without this reset a second registration pass would keep
        // stale categories and keep adding to the old count.
        CATEGORIAS.clear();
        recetasRegistradas = 0;

        comparaciones(registro);
        ocultos(registro);
        pantallas(registro);
        // Reassigns the static guide hooks in AccesoJei and TeclaVer on every pass; it does not
        // depend on any category created below.
        accesos();

        // The multiblock category gets two workstations: the holotablet and the structure loader
        // core.
        EmiRecipeCategory multibloques = nueva(registro,
                categoria("multibloques", "multibloques", ModItems.HOLOTABLETA.get()),
                ModItems.HOLOTABLETA.get(), ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get());
        EmiRecipeCategory fundicion = nueva(registro,
                categoria("fundicion", "fundicion", ModBloques.NUCLEO_FUNDICION.get()),
                ModBloques.NUCLEO_FUNDICION.get());
        EmiRecipeCategory fabricador = nueva(registro,
                categoria("fabricador", "fabricador", ModBloques.NUCLEO_FABRICADOR.get()),
                ModBloques.NUCLEO_FABRICADOR.get());
        EmiRecipeCategory canon = nueva(registro,
                categoria("canon", "canon", ModBloques.MONTURA_CANON.get()),
                ModBloques.MONTURA_CANON.get());
        EmiRecipeCategory astillero = nueva(registro,
                categoria("astillero", "astillero", ModBloques.ASTILLERO_COHETES.get()),
                ModBloques.ASTILLERO_COHETES.get());
        EmiRecipeCategory supernova = nueva(registro,
                categoria("supernova", "supernova", ModBloques.NUCLEO_CAMARA_SUPERNOVA.get()),
                ModBloques.NUCLEO_CAMARA_SUPERNOVA.get());

        // Una categoría por tipo de máquina.
        var maquinas = new LinkedHashMap<ModRecetas.TipoMaquina, PanelRecetaMaquina.Maquina>();
        // The LinkedHashMap keeps insertion order, so machine categories, and later their manager
        // recipes, are added in exactly this order.
        maquinas.put(ModRecetas.TRITURADOR, procesado(TipoProcesado.TRITURADOR,
                PanelRecetaMaquina.Animacion.GOLPES));
        maquinas.put(ModRecetas.HORNO_ARCO, procesado(TipoProcesado.HORNO_ARCO,
                PanelRecetaMaquina.Animacion.CHISPA));
        maquinas.put(ModRecetas.ELECTROLIZADOR, procesado(TipoProcesado.ELECTROLIZADOR,
                PanelRecetaMaquina.Animacion.BURBUJAS));
        maquinas.put(ModRecetas.COMPRESOR, procesado(TipoProcesado.COMPRESOR,
                PanelRecetaMaquina.Animacion.PRENSA));
        maquinas.put(ModRecetas.MESA_IMPLANTES, new PanelRecetaMaquina.Maquina(
                ModBloques.MESA_IMPLANTES.get(), 1, PanelRecetaMaquina.Animacion.ANILLOS, 0, 0));
        maquinas.put(ModRecetas.CONDENSADOR, new PanelRecetaMaquina.Maquina(
                ModBloques.NUCLEO_CONDENSADOR.get(), 1, PanelRecetaMaquina.Animacion.REMOLINO,
                8000, 16000));

        var catMaquinas = new LinkedHashMap<ModRecetas.TipoMaquina, EmiRecipeCategory>();
        for (var e : maquinas.entrySet()) {
            ModRecetas.TipoMaquina tipo = e.getKey();
            // The machine type's id serves both as category id path and as translation key, with
            // the machine's block as icon and workstation.
            EmiRecipeCategory cat = nueva(registro,
                    categoria(tipo.id(), tipo.id(), e.getValue().bloque()), e.getValue().bloque());
            catMaquinas.put(tipo, cat);
        }
        // Todas las mesas de implantes son workstation de su categoría.
        for (var mesa : ModBloques.MESAS_IMPLANTES) {
            // catMaquinas holds the category built just above, since MESA_IMPLANTES is one of the
            // keys of maquinas; each table in MESAS_IMPLANTES becomes a workstation of it.
            registro.addWorkstation(catMaquinas.get(ModRecetas.MESA_IMPLANTES), EmiStack.of(mesa.get()));
        }

        // Paneles de las máquinas de gases.
        var bomba = new PanelRecetaMaquina.Maquina(ModBloques.BOMBA_AGUA.get(), 1,
                PanelRecetaMaquina.Animacion.GOTAS, 4000, 4000);
        var centrifugadora = new PanelRecetaMaquina.Maquina(ModBloques.CENTRIFUGADORA.get(), 1,
                PanelRecetaMaquina.Animacion.ANILLOS, 16000, 16000);
        var criogenizador = new PanelRecetaMaquina.Maquina(ModBloques.CRIOGENIZADOR.get(), 1,
                PanelRecetaMaquina.Animacion.ESCARCHA, 16000, 32000);

        EmiRecipeCategory bombeo = nueva(registro,
                categoria("bombeo", "bombeo", ModBloques.BOMBA_AGUA.get()), ModBloques.BOMBA_AGUA.get());
        EmiRecipeCategory centrifugado = nueva(registro,
                categoria("centrifugado", "centrifugado", ModBloques.CENTRIFUGADORA.get()),
                ModBloques.CENTRIFUGADORA.get());
        EmiRecipeCategory licuado = nueva(registro,
                categoria("licuado", "licuado", ModBloques.CRIOGENIZADOR.get()), ModBloques.CRIOGENIZADOR.get());
        EmiRecipeCategory forja = nueva(registro,
                categoria("forja", "forja", ModBloques.NUCLEO_FORJA.get()), ModBloques.NUCLEO_FORJA.get());
        EmiRecipeCategory colapsador = nueva(registro,
                categoria("colapsador", "colapsador", ModBloques.NUCLEO_COLAPSADOR.get()),
                ModBloques.NUCLEO_COLAPSADOR.get());

        var maqForja = new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_FORJA.get(), 1,
                PanelRecetaMaquina.Animacion.ANILLOS, 0, 0);
        var maqColapsador = new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_COLAPSADOR.get(), 5,
                PanelRecetaMaquina.Animacion.REMOLINO, 0, 0);

        // Una receta de multibloque por plano.
        for (Plano p : CatalogoPlanos.ordenados()) {
            // One multiblock recipe per plan, in the order CatalogoPlanos.ordenados returns them.
            agregar(registro, new RecetasEmi.Multibloque(multibloques, p));
        }

        // Recetas del cañón, con ids sintéticos.
        var maqCanon = new PanelRecetaMaquina.Maquina(ModBloques.MONTURA_CANON.get(), 1,
                PanelRecetaMaquina.Animacion.GENERICA, 0, 0);
        // The counter restarts for every static catalog, so ids are per-type positions: the third
        // cannon recipe gets path "/canon/2". Reordering a catalog therefore changes its recipe
        // ids.
        int i = 0;
        for (RecetaCanon r : RecetaCanon.todas()) {
            // Catalog recipes pass null as last argument because they have no recipe holder,
            // unlike the manager recipes further down, which pass h.
            agregar(registro, new RecetasEmi.Panel(canon, sintetico("canon", i++), VistasReceta.de(r), maqCanon, null));
        }

        // Recetas de la cámara de supernova.
        var maqSupernova = new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_CAMARA_SUPERNOVA.get(), 3,
                PanelRecetaMaquina.Animacion.ANILLOS, 0, 64000);
        i = 0;
        for (RecetaSupernova r : RecetaSupernova.todas()) {
            agregar(registro, new RecetasEmi.Panel(supernova, sintetico("supernova", i++),
                    VistasReceta.de(r), maqSupernova, null));
        }

        // Licuados, separaciones y bombeo, del catálogo de RecetasGases.
        i = 0;
        for (RecetasGases.Licuado l : RecetasGases.LICUADOS) {
            agregar(registro, new RecetasEmi.Panel(licuado, sintetico("licuado", i++),
                    VistasReceta.de(l.vista()), criogenizador, null));
        }
        i = 0;
        for (RecetasGases.Separacion s : RecetasGases.SEPARACIONES) {
            agregar(registro, new RecetasEmi.Panel(centrifugado, sintetico("centrifugado", i++),
                    VistasReceta.de(s.vista()), centrifugadora, null));
        }
        // Pumping has a single recipe, so its id index is fixed at 0.
        agregar(registro, new RecetasEmi.Panel(bombeo, sintetico("bombeo", 0),
                VistasReceta.de(RecetasGases.bombeo()), bomba, null));
        // El Colapsador: una receta por cada valor de RecetaColapsador.
        for (RecetaColapsador r : RecetaColapsador.values()) {
            // Collapser ids come from the enum constant's name lowercased with Locale.ROOT, so
            // they do not depend on order; a constant ALGO becomes "/colapsador/algo".
            agregar(registro, new RecetasEmi.Panel(colapsador,
                    CelesTech.id("/colapsador/" + r.name().toLowerCase(Locale.ROOT)),
                    VistasReceta.colapsador(r), maqColapsador, null));
        }

        // Fichas de información de objetos.
        for (InfoVisores.Ficha f : InfoVisores.todas()) {
            // Info cards go straight to registro.addRecipe, not through agregar, so they are not
            // counted in recetasRegistradas. The cast makes the mapped list a List of
            // EmiIngredient.
            registro.addRecipe(new EmiInfoRecipe(
                    f.objetos().stream().map(s -> (EmiIngredient) EmiStack.of(s)).toList(),
                    List.of(net.minecraft.network.chat.Component.translatable(f.clave())),
                    CelesTech.id("/info/" + f.id())));
        }
        // Fichas de información de fluidos.
        for (InfoVisores.FichaFluido f : InfoVisores.fluidos()) {
            // Fluid cards show the fluid as a 1000-unit stack.
            registro.addRecipe(new EmiInfoRecipe(
                    List.of((EmiIngredient) NeoForgeEmiStack.of(new FluidStack(f.fluido().get(), 1000))),
                    List.of(net.minecraft.network.chat.Component.translatable(f.clave())),
                    CelesTech.id("/info/" + f.id())));
        }

        // Las recetas que dependen del gestor de recetas.
        RecipeManager gestor = registro.getRecipeManager();
        // With no manager the method returns here: the categories already exist but the forge,
        // foundry, fabricator, shipyard and machine recipes below are not added, and the final
        // summary is not logged.
        if (gestor == null) {
            CelesTech.LOGGER.warn("EMI: todavía no hay gestor de recetas; no se registran las "
                    + "recetas de la Fundición, el Fabricador, el Astillero ni las máquinas");
            return;
        }
        for (TipoAstro a : VistasReceta.astrosForjables(gestor)) {
            // One forge recipe per astro that VistasReceta.astrosForjables finds in the manager,
            // with the id path built from the astro's serialized name.
            agregar(registro, new RecetasEmi.Panel(forja, CelesTech.id("/forja/" + a.getSerializedName()),
                    VistasReceta.forja(a), maqForja, null));
        }
        for (var h : gestor.getAllRecipesFor(ModRecetas.FUNDICION.get())) {
            // Foundry and fabricator have their own recipe classes, each built from the manager's
            // recipe holder.
            agregar(registro, new RecetasEmi.Fundicion(fundicion, h));
        }
        for (var h : gestor.getAllRecipesFor(ModRecetas.FABRICADOR.get())) {
            agregar(registro, new RecetasEmi.Fabricador(fabricador, h));
        }
        var maqAstillero = new PanelRecetaMaquina.Maquina(ModBloques.ASTILLERO_COHETES.get(), 1,
                PanelRecetaMaquina.Animacion.GENERICA, 16000, 0);
        for (var h : gestor.getAllRecipesFor(ModRecetas.ASTILLERO.get())) {
            // Shipyard recipes keep the manager's recipe id and also receive the holder.
            agregar(registro, new RecetasEmi.Panel(astillero, h.id(), VistasReceta.de(h.value()),
                    maqAstillero, h));
        }
        // Recetas de máquina de cada tipo, en su categoría.
        int deMaquina = 0;
        for (var e : maquinas.entrySet()) {
            // Each machine type supplies its recipe type through tipo(); every recipe found goes
            // to the category built for that type, with the panel stored in maquinas.
            for (var h : gestor.getAllRecipesFor(e.getKey().tipo().get())) {
                agregar(registro, new RecetasEmi.Panel(catMaquinas.get(e.getKey()), h.id(),
                        VistasReceta.de(h.value()), e.getValue(), h));
                deMaquina++;
            }
        }
        // deMaquina counts only the machine loop, so zero means the manager has no recipe of any
        // of the six machine types, even if foundry or shipyard recipes exist.
        if (deMaquina == 0) {
            CelesTech.LOGGER.warn("EMI: el gestor de recetas no tiene ninguna receta de máquina del mod");
        }
        // The total covers every recipe added through agregar during this pass, info cards
        // excluded.
        CelesTech.LOGGER.info("EMI: recetas de CelesTech registradas: {} ({} de máquina)",
                recetasRegistradas, deMaquina);
    }

    /** Registra una categoría con sus workstations y la guarda por la ruta de su id. */
    private static EmiRecipeCategory nueva(EmiRegistry registro, EmiRecipeCategory cat, ItemLike... maquinas) {
        // The category is added before its workstations, and each ItemLike passed becomes one
        // workstation stack; with no ItemLike it has none.
        registro.addCategory(cat);
        for (ItemLike m : maquinas) {
            registro.addWorkstation(cat, EmiStack.of(m));
        }
        // The map is keyed by the id path only, so mostrarCategoria("fundicion") finds the
        // foundry; a later category with the same path would replace the earlier entry here while
        // both stay registered in EMI.
        CATEGORIAS.put(cat.getId().getPath(), cat);
        return cat;
    }

    /** Registra una receta y la cuenta. */
    private static void agregar(EmiRegistry registro, EmiRecipe receta) {
        registro.addRecipe(receta);
        // Every recipe added through this method bumps the static counter that registrar reports
        // at the end.
        recetasRegistradas++;
    }

    /** Id sintético estable por tipo y número. */
    private static ResourceLocation sintetico(String tipo, int n) {
        // For example sintetico("licuado", 4) yields CelesTech.id("/licuado/4"); the id is stable
        // only while the catalog order stays the same.
        return CelesTech.id("/" + tipo + "/" + n);
    }

    /** Comparaciones de EMI para los objetos que se distinguen por sus componentes. */
    private static void comparaciones(EmiRegistry registro) {
        // Compares stacks by their ASTRO component, so two nebula cores with different astros
        // count as distinct entries while stacks lacking the component compare equal to each
        // other.
        Comparison porAstro = Comparison.compareData(s -> s.getItemStack().get(ModComponentes.ASTRO.get()));
        registro.setDefaultComparison(ModItems.NUCLEO_NEBULOSA.get(), porAstro);
        registro.setDefaultComparison(ModItems.MATERIA_ESTELAR.get(), porAstro);
        // Every cell in CELDAS shares the same astro comparison as the nebula core and stellar
        // matter.
        ModItems.CELDAS.forEach(c -> registro.setDefaultComparison(c.get(), porAstro));
        // Las partes de cohete se distinguen por cohete y por parte.
        registro.setDefaultComparison(ModItems.PARTE_DE_COHETE.get(),
                Comparison.compareData(s -> Objects.hash(ParteCoheteItem.cohete(s.getItemStack()),
                        ParteCoheteItem.parte(s.getItemStack()))));
    }

    /** Quita del lector los chips no disponibles, las mesas de implantes salvo la primera y
     * los núcleos de nebulosa imposibles. */
    private static void ocultos(EmiRegistry registro) {
        Set<Item> ocultos = new HashSet<>();
        // Chips whose type reports itself as not available are collected for hiding.
        ModItems.CHIPS.stream().map(c -> c.get())
                .filter(c -> !c.tipo().disponible()).forEach(ocultos::add);
        // skip(1) leaves the first table in MESAS_IMPLANTES visible and hides the rest.
        ModBloques.MESAS_IMPLANTES.stream().skip(1).forEach(m -> ocultos.add(m.get().asItem()));
        if (!ocultos.isEmpty()) {
            // Empty item stacks, such as those of non-item entries, are excluded before the set
            // lookup; the removal is only registered when something needs hiding.
            registro.removeEmiStacks(s -> !s.getItemStack().isEmpty()
                    && ocultos.contains(s.getItemStack().getItem()));
        }
        // Núcleos de nebulosa cuyo astro no se puede obtener.
        Set<TipoAstro> imposibles = new HashSet<>();
        // NucleosImposibles.de returns nebula core stacks; only their ASTRO component is kept, so
        // removal below matches by astro rather than by stack.
        for (ItemStack n : NucleosImposibles.de(registro.getRecipeManager())) {
            imposibles.add(n.get(ModComponentes.ASTRO.get()));
        }
        if (!imposibles.isEmpty()) {
            // Only nebula cores whose astro is in the set are removed; cores of other astros stay
            // visible.
            registro.removeEmiStacks(s -> s.getItemStack().is(ModItems.NUCLEO_NEBULOSA.get())
                    && imposibles.contains(s.getItemStack().get(ModComponentes.ASTRO.get())));
        }
    }

    /** Límites de las pantallas finas y objetos bajo el ratón en el fabricador y la mesa. */
    private static void pantallas(EmiRegistry registro) {
        // EMI usa el área real de las pantallas finas.
        registro.addGenericScreenBoundsProvider(pantalla -> {
            // Screens built on PantallaFina report their real drawn area to EMI; any other screen
            // gets Bounds.EMPTY from this provider.
            if (pantalla instanceof PantallaFina<?> fina) {
                Rect2i r = fina.areaReal();
                return new Bounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
            }
            return Bounds.EMPTY;
        });
        // El objeto de la zona bajo el ratón, si la hay.
        registro.addStackProvider(FabricadorScreen.class,
                (pantalla, x, y) -> {
                    // zonaBajo returns null when the cursor is over no zone, which maps to EMPTY;
                    // otherwise the zone's stack is wrapped by sinRaton.
                    FabricadorScreen.Zona z = pantalla.zonaBajo(x, y);
                    return z == null ? EmiStackInteraction.EMPTY : sinRaton(EmiStack.of(z.stack()));
                });
        registro.addStackProvider(MesaImplantesScreen.class,
                (pantalla, x, y) -> {
                    MesaImplantesScreen.Zona z = pantalla.zonaBajo(x, y);
                    // Same lookup as the fabricator, applied to the implant table screen.
                    return z == null ? EmiStackInteraction.EMPTY : sinRaton(EmiStack.of(z.stack()));
                });
    }

    /** Una {@code EmiStackInteraction} sin receta asociada y no clicable. */
    public static EmiStackInteraction sinRaton(EmiStack s) {
        // The interaction carries the stack with a null recipe and false as its flag.
        return new EmiStackInteraction(s, null, false);
    }

    /** Enlaza los accesos de la guía (recetas y usos de objetos y fluidos) con EMI. */
    private static void accesos() {
        // Static hooks let the guide open EMI's recipe or uses view for an item without referring
        // to EMI itself.
        AccesoJei.items = (objeto, usos) -> mostrar(EmiStack.of(objeto), usos);
        AccesoJei.fluidos = (fluido, usos) ->
                mostrar(NeoForgeEmiStack.of(fluido.copyWithAmount(Math.max(1, fluido.getAmount()))), usos);
        // Set only after both hooks are assigned, so the guide sees EMI as available once the
        // hooks can be called.
        AccesoJei.disponible = true;
        // Objeto bajo el ratón en EMI, para la tecla de ver.
        TeclaVer.objetoJei = () -> {
            try {
                if (EmiApi.isSearchFocused()) {
                    return ItemStack.EMPTY;                           // con la búsqueda enfocada no se consulta nada
                }
                // An ingredient that is null or empty means nothing is under the cursor.
                EmiIngredient ing = EmiApi.getHoveredStack(false).getStack();
                if (ing == null || ing.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                // For an ingredient that holds several stacks only the first is used, and a null
                // item stack becomes EMPTY.
                ItemStack s = ing.getEmiStacks().get(0).getItemStack();
                return s == null ? ItemStack.EMPTY : s;
            } catch (RuntimeException ex) {
                // Cualquier fallo de EMI cuenta como nada bajo el ratón.
                return ItemStack.EMPTY;
            }
        };
    }

    private static void mostrar(EmiStack s, boolean usos) {
        // usos true opens the uses of the stack; false opens the recipes that produce it.
        if (usos) {
            EmiApi.displayUses(s);
        } else {
            EmiApi.displayRecipes(s);
        }
    }

    /** Abre una categoría de recetas por la ruta de su id. */
    public static boolean mostrarCategoria(String id) {
        // Returns false when no registered category has that path, including before registration
        // or after a pass that failed before creating it.
        EmiRecipeCategory c = CATEGORIAS.get(id);
        if (c == null) {
            return false;
        }
        EmiApi.displayRecipeCategory(c);
        return true;
    }

    /** Las rutas de las categorías registradas. */
    public static List<String> categorias() {
        // Returns an unmodifiable copy in registration order, so later passes do not change a list
        // already handed out.
        return List.copyOf(CATEGORIAS.keySet());
    }
}

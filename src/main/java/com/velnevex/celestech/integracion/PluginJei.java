/*
 * Connects the mod to JEI. JEI first calls the registration hooks, which declare item subtypes,
 * categories, recipes, catalysts and screen handlers. It then passes its runtime to
 * onRuntimeAvailable, which keeps it in a static field, installs the callbacks that AccesoJei and
 * TeclaVer use, and hides some items from the ingredient list. The static mostrar* methods read
 * that field and do nothing until it is set. World recipes come from the client's recipe manager,
 * so without one only the built-in lists are registered.
 */
package com.velnevex.celestech.integracion;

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
import com.velnevex.celestech.implantes.mesa.MesaImplantesBlock;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.procesado.BloqueProcesado;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.supernova.RecetaSupernova;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Integración con JEI: subtipos, categorías, recetas, catalizadores y
 * manejadores de pantalla del mod.
 */
@JeiPlugin
public class PluginJei implements IModPlugin {

    @Override
    public ResourceLocation getPluginUid() {
        // JEI identifies the plugin by this id, so the value has to stay unique among loaded
        // plugins.
        return CelesTech.id("jei");
    }

    /** Distingue los subtipos de un objeto por el astro que lleva. */
    private static final ISubtypeInterpreter<ItemStack> POR_ASTRO = new ISubtypeInterpreter<>() {
        @Override
        public Object getSubtypeData(ItemStack stack, UidContext ctx) {
            // The astro component value itself is the subtype key, so two stacks of the same item
            // become separate JEI entries when their astro values differ.
            return stack.get(ModComponentes.ASTRO.get());
        }

        @Override
        public String getLegacyStringSubtypeInfo(ItemStack stack, UidContext ctx) {
            TipoAstro astro = stack.get(ModComponentes.ASTRO.get());
            // The legacy string is empty when the stack has no astro and otherwise is the astro's
            // serialized name, so it tracks the same split as the data above.
            return astro == null ? "" : astro.getSerializedName();
        }
    };

    /** El JeiRuntime llega más tarde; lo usan los métodos mostrar* para abrir recetas. */
    private static IJeiRuntime runtime;

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registro) {
        // One interpreter instance is shared by the nebula core, the stellar matter and every cell
        // registered below.
        registro.registerSubtypeInterpreter(ModItems.NUCLEO_NEBULOSA.get(), POR_ASTRO);
        registro.registerSubtypeInterpreter(ModItems.MATERIA_ESTELAR.get(), POR_ASTRO);
        ModItems.CELDAS.forEach(celda -> registro.registerSubtypeInterpreter(celda.get(), POR_ASTRO));

        // Rocket parts are keyed by rocket and part joined with "/", so a stack is its own entry
        // for each rocket and part pair.
        registro.registerSubtypeInterpreter(ModItems.PARTE_DE_COHETE.get(), new ISubtypeInterpreter<>() {
            @Override
            public Object getSubtypeData(ItemStack stack, UidContext ctx) {
                return ParteCoheteItem.cohete(stack) + "/" + ParteCoheteItem.parte(stack);
            }

            @Override
            public String getLegacyStringSubtypeInfo(ItemStack stack, UidContext ctx) {
                // Builds the same string as getSubtypeData, which keeps legacy and current subtype
                // ids in agreement.
                return ParteCoheteItem.cohete(stack) + "/" + ParteCoheteItem.parte(stack);
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime r) {
        // Kept in a static field so the static mostrar* methods can reach it; until this runs,
        // each of them returns without doing anything.
        runtime = r;

        // Enlaces para abrir en JEI las recetas o los usos de un objeto o un fluido.
        AccesoJei.items = (objeto, usos) -> r.getRecipesGui().show(r.getJeiHelpers()
                .getFocusFactory()
                .createFocus(usos ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT,
                        VanillaTypes.ITEM_STACK, objeto));
        // The usos flag picks the focus role: true becomes INPUT, so JEI lists recipes that
        // consume the fluid, and false becomes OUTPUT, so it lists recipes that produce it. The
        // item link above uses the same mapping.
        AccesoJei.fluidos = (fluido, usos) -> r.getRecipesGui().show(r.getJeiHelpers()
                .getFocusFactory()
                .createFocus(usos ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT,
                        NeoForgeTypes.FLUID_STACK, fluido));
        // Set only after both links are assigned.
        AccesoJei.disponible = true;

        // Objeto de JEI bajo el ratón: en la lista, en los marcadores o en la pantalla de recetas.
        TeclaVer.objetoJei = () -> {
            try {
                // Si el buscador tiene el foco, las teclas son para escribir en él.
                if (r.getIngredientListOverlay().hasKeyboardFocus()) {
                    // Returning EMPTY means typing in the search box never triggers the view key.
                    return ItemStack.EMPTY;
                }
                // The lookup tries the ingredient list first, then the bookmarks, then the recipe
                // screen, and the first non-empty stack found wins.
                ItemStack s = r.getIngredientListOverlay().getIngredientUnderMouse(VanillaTypes.ITEM_STACK);
                if (s == null || s.isEmpty()) {
                    s = r.getBookmarkOverlay().getItemStackUnderMouse();
                }
                if (s == null || s.isEmpty()) {
                    // The recipe screen returns an Optional, so a miss there becomes EMPTY rather
                    // than null.
                    s = r.getRecipesGui().getIngredientUnderMouse(VanillaTypes.ITEM_STACK).orElse(ItemStack.EMPTY);
                }
                // Guards against a null left over from the bookmark overlay, so callers always get
                // a stack and never null.
                return s == null ? ItemStack.EMPTY : s;
            } catch (RuntimeException duranteElDeshabilitado) {
                // Si JEI falla aquí, no hay objeto.
                return ItemStack.EMPTY;
            }
        };

        // Los chips de mejora cuyo tipo no está disponible no se muestran.
        var ocultos = new ArrayList<ItemStack>(ModItems.CHIPS.stream()
                .map(c -> c.get())
                .filter(c -> !c.tipo().disponible())
                .map(ItemStack::new)
                .toList());
        // De las mesas de implantes solo se muestra la primera.
        ModBloques.MESAS_IMPLANTES.stream().skip(1).forEach(m -> ocultos.add(new ItemStack(m.get())));
        // Y los núcleos imposibles según las recetas de este mundo.
        ocultos.addAll(NucleosImposibles.de(gestorDeRecetas()));
        // The hidden list starts as an ArrayList because the stream's toList() result cannot take
        // the table and core additions. The removal call runs only when something is hidden: with
        // every chip type available, a single implant table and no impossible cores, the list is
        // empty and JEI is left untouched.
        if (!ocultos.isEmpty()) {
            r.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, ocultos);
        }
    }

    /**
     * Abre la vista de una categoría entera por su clave; las claves que no
     * son de una categoría propia se toman como máquinas del mod.
     */
    public static void mostrarCategoria(String id) {
        // Before JEI hands over its runtime, a request to open a category is dropped without any
        // message.
        if (runtime == null) {
            return;
        }
        RecipeType<?> tipo = switch (id) {
            case "fundicion" -> CategoriaFundicion.TIPO;
            case "fabricador" -> CategoriaFabricador.TIPO;
            case "canon" -> CategoriaPanel.tipoCanon();
            case "supernova" -> CategoriaPanel.tipoSupernova();
            case "astillero" -> CategoriaPanel.tipoAstillero();
            case "forja" -> CategoriaPanel.tipoForja();
            // These three keys are passed through as they are, so the key names the gas category
            // directly.
            case "licuado", "centrifugado", "bombeo" -> CategoriaPanel.tipoGases(id);
            case "colapsador" -> CategoriaPanel.tipoColapsador();
            // Any other key builds a machine recipe type in the "celestech" namespace, so a key
            // "x" looks up the category celestech:x.
            default -> RecipeType.create("celestech", id, RecetaMaquina.class);
        };
        // Exactly one type is shown, so JEI opens on that single category.
        runtime.getRecipesGui().showTypes(List.of(tipo));
    }

    /** Abre JEI en una receta concreta de gases. */
    @SuppressWarnings("unchecked")
    public static void mostrarRecetaGases(String categoria, RecetasGases.Receta receta) {
        if (runtime == null) {
            return;
        }
        // The gas recipe type is looked up by the same key that registerCategories and
        // registerRecipes use for it.
        RecipeType<RecetasGases.Receta> tipo = CategoriaPanel.tipoGases(categoria);
        // The lookup is limited to the single gas type, so the first category found is the one for
        // this recipe, which is why the cast is unchecked. If no such category is registered,
        // nothing opens. The empty list passes no focuses.
        runtime.getRecipeManager().createRecipeCategoryLookup()
                .limitTypes(List.of(tipo)).get()
                .findFirst().ifPresent(c -> runtime.getRecipesGui().showRecipes(
                        (IRecipeCategory<RecetasGases.Receta>) c, List.of(receta), List.of()));
    }

    /** Abre en JEI las recetas que usan o producen un fluido. */
    public static void mostrarFluido(Fluid fluido, boolean comoSalida) {
        if (runtime == null) {
            return;
        }
        // A true flag means OUTPUT, so JEI shows the recipes that make the fluid. The focus uses a
        // stack of 1000 units, one bucket.
        IFocus<FluidStack> foco = runtime.getJeiHelpers().getFocusFactory()
                .createFocus(comoSalida ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT,
                        NeoForgeTypes.FLUID_STACK, new FluidStack(fluido, 1000));
        runtime.getRecipesGui().show(foco);
    }

    /** Lo mismo para un objeto. */
    public static void mostrarItem(ItemStack stack, boolean comoSalida) {
        if (runtime == null) {
            return;
        }
        // Same role mapping as the fluid version; the stack is passed on as given.
        IFocus<ItemStack> foco = runtime.getJeiHelpers().getFocusFactory()
                .createFocus(comoSalida ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT,
                        VanillaTypes.ITEM_STACK, stack);
        runtime.getRecipesGui().show(foco);
    }

    /** Abre la categoría de multibloques. */
    public static void mostrarMultibloques() {
        // Same guard as the other mostrar* methods, written as a single condition.
        if (runtime != null) {
            runtime.getRecipesGui().showTypes(List.of(CategoriaMultibloques.TIPO));
        }
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registro) {
        // One GUI helper is shared by every category built below.
        IGuiHelper ayuda = registro.getJeiHelpers().getGuiHelper();
        registro.addRecipeCategories(new CategoriaMultibloques(ayuda));
        registro.addRecipeCategories(new CategoriaFundicion(ayuda));
        registro.addRecipeCategories(new CategoriaFabricador(ayuda));
        // The canon, shipyard and supernova panels get their own factory methods, while the
        // processing machines, implant table and condenser go through deMaquina with a recipe type
        // from ModRecetas.
        registro.addRecipeCategories(CategoriaPanel.deCanon(ayuda, new PanelRecetaMaquina.Maquina(
                ModBloques.MONTURA_CANON.get(), 1, PanelRecetaMaquina.Animacion.GENERICA, 0, 0)));
        registro.addRecipeCategories(CategoriaPanel.deAstillero(ayuda, new PanelRecetaMaquina.Maquina(
                ModBloques.ASTILLERO_COHETES.get(), 1, PanelRecetaMaquina.Animacion.GENERICA, 16000, 0)));
        registro.addRecipeCategories(CategoriaPanel.deSupernova(ayuda, new PanelRecetaMaquina.Maquina(
                ModBloques.NUCLEO_CAMARA_SUPERNOVA.get(), 3, PanelRecetaMaquina.Animacion.ANILLOS, 0, 64000)));
        // All four processing machines go through procesado, which fixes the second argument at 1
        // and both trailing values at 8000 and takes only the animation from the caller.
        registro.addRecipeCategories(CategoriaPanel.deMaquina(ayuda, ModRecetas.TRITURADOR,
                procesado(TipoProcesado.TRITURADOR, PanelRecetaMaquina.Animacion.GOLPES)));
        registro.addRecipeCategories(CategoriaPanel.deMaquina(ayuda, ModRecetas.HORNO_ARCO,
                procesado(TipoProcesado.HORNO_ARCO, PanelRecetaMaquina.Animacion.CHISPA)));
        registro.addRecipeCategories(CategoriaPanel.deMaquina(ayuda, ModRecetas.ELECTROLIZADOR,
                procesado(TipoProcesado.ELECTROLIZADOR, PanelRecetaMaquina.Animacion.BURBUJAS)));
        registro.addRecipeCategories(CategoriaPanel.deMaquina(ayuda, ModRecetas.COMPRESOR,
                procesado(TipoProcesado.COMPRESOR, PanelRecetaMaquina.Animacion.PRENSA)));
        registro.addRecipeCategories(CategoriaPanel.deMaquina(ayuda, ModRecetas.MESA_IMPLANTES, new PanelRecetaMaquina.Maquina(
                ModBloques.MESA_IMPLANTES.get(), 1, PanelRecetaMaquina.Animacion.ANILLOS, 0, 0)));
        registro.addRecipeCategories(CategoriaPanel.deMaquina(ayuda, ModRecetas.CONDENSADOR, new PanelRecetaMaquina.Maquina(
                ModBloques.NUCLEO_CONDENSADOR.get(), 1, PanelRecetaMaquina.Animacion.REMOLINO, 8000,
                16000)));
        // The three gas categories are keyed by the same strings that tipoGases, registerRecipes
        // and mostrarCategoria use.
        registro.addRecipeCategories(CategoriaPanel.deGases(ayuda, "bombeo", new PanelRecetaMaquina.Maquina(
                ModBloques.BOMBA_AGUA.get(), 1, PanelRecetaMaquina.Animacion.GOTAS, 4000, 4000)));
        registro.addRecipeCategories(CategoriaPanel.deGases(ayuda, "centrifugado", new PanelRecetaMaquina.Maquina(
                ModBloques.CENTRIFUGADORA.get(), 1, PanelRecetaMaquina.Animacion.ANILLOS,
                16000, 16000)));
        registro.addRecipeCategories(CategoriaPanel.deGases(ayuda, "licuado", new PanelRecetaMaquina.Maquina(
                ModBloques.CRIOGENIZADOR.get(), 1, PanelRecetaMaquina.Animacion.ESCARCHA,
                16000, 32000)));
        // The forge and collapser machines come from public static methods instead of being built
        // inline like the others.
        registro.addRecipeCategories(CategoriaPanel.deForja(ayuda, maquinaForja()));
        registro.addRecipeCategories(CategoriaPanel.deColapsador(ayuda, maquinaColapsador()));
    }

    /** Máquina que se pinta en la categoría de la forja. */
    public static PanelRecetaMaquina.Maquina maquinaForja() {
        return new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_FORJA.get(), 1,
                PanelRecetaMaquina.Animacion.ANILLOS, 0, 0);
    }

    /** Máquina que se pinta en la categoría del colapsador. */
    public static PanelRecetaMaquina.Maquina maquinaColapsador() {
        // Unlike the other machines, the collapser passes 5 as its second argument.
        return new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_COLAPSADOR.get(), 5,
                PanelRecetaMaquina.Animacion.REMOLINO, 0, 0);
    }

    private static PanelRecetaMaquina.Maquina procesado(TipoProcesado tipo,
            PanelRecetaMaquina.Animacion animacion) {
        // The block comes from ModBloques.PROCESADO, so every TipoProcesado passed here needs an
        // entry in that map.
        return new PanelRecetaMaquina.Maquina(ModBloques.PROCESADO.get(tipo).get(), 1,
                animacion, 8000, 8000);
    }

    /**
     * El gestor de recetas del mundo o, si aún no hay mundo, el de la
     * conexión; null si no hay ninguno.
     */
    private static RecipeManager gestorDeRecetas() {
        Minecraft mc = Minecraft.getInstance();
        // The loaded level's manager is preferred; the connection's is the fallback. Callers must
        // handle null: registerRecipes skips world recipes, and onRuntimeAvailable passes the
        // value on to NucleosImposibles.
        if (mc.level != null) {
            return mc.level.getRecipeManager();
        }
        ClientPacketListener conexion = mc.getConnection();
        return conexion == null ? null : conexion.getRecipeManager();
    }

    /** Mete las recetas del mundo de un tipo en su categoría. */
    private static <C extends RecipeInput, T extends Recipe<C>> void recetasDe(IRecipeRegistration registro,
            RecipeManager gestor, RecipeType<T> tipo, net.minecraft.world.item.crafting.RecipeType<T> tipoReceta) {
        // The holders are unwrapped to bare recipes, dropping their ids, since the categories take
        // recipe values.
        List<T> recetas = gestor.getAllRecipesFor(tipoReceta).stream().map(RecipeHolder::value).toList();
        registro.addRecipes(tipo, recetas);
        // Avisa si la categoría se queda vacía.
        if (recetas.isEmpty()) {
            // An empty list is still registered; the empty case only adds a warning to the log.
            CelesTech.LOGGER.warn("JEI: el gestor de recetas no tiene ninguna receta de {}", tipo.getUid());
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registro) {
        // These lists come from code rather than from world data, so they are registered before
        // the manager check and appear even without a world.
        registro.addRecipes(CategoriaMultibloques.TIPO, CatalogoPlanos.ordenados());
        registro.addRecipes(CategoriaPanel.tipoCanon(), RecetaCanon.todas());
        registro.addRecipes(CategoriaPanel.tipoSupernova(), RecetaSupernova.todas());
        registro.addRecipes(CategoriaPanel.tipoGases("licuado"),
                RecetasGases.LICUADOS.stream().map(RecetasGases.Licuado::vista).toList());
        registro.addRecipes(CategoriaPanel.tipoGases("centrifugado"),
                RecetasGases.SEPARACIONES.stream().map(RecetasGases.Separacion::vista).toList());
        registro.addRecipes(CategoriaPanel.tipoGases("bombeo"), List.of(RecetasGases.bombeo()));
        // Every constant of the collapser enum becomes one recipe in its category.
        registro.addRecipes(CategoriaPanel.tipoColapsador(), List.of(RecetaColapsador.values()));

        // Fichas de información de objetos.
        for (InfoVisores.Ficha f : InfoVisores.todas()) {
            // Each info entry attaches the same translated text to every object it lists.
            registro.addIngredientInfo(f.objetos(), VanillaTypes.ITEM_STACK,
                    Component.translatable(f.clave()));
        }
        // Y de fluidos.
        for (InfoVisores.FichaFluido f : InfoVisores.fluidos()) {
            // Fluid info is attached to a 1000-unit stack of each fluid.
            registro.addIngredientInfo(new FluidStack(f.fluido().get(), 1000),
                    NeoForgeTypes.FLUID_STACK, Component.translatable(f.clave()));
        }

        // Las recetas del mundo necesitan un gestor de recetas; sin él no se registran.
        RecipeManager gestor = gestorDeRecetas();
        // Returning here leaves the forge, foundry, fabricator, shipyard and every machine
        // category without recipes for this load.
        if (gestor == null) {
            CelesTech.LOGGER.warn("JEI: todavía no hay gestor de recetas; no se registran las recetas de la Fundición, el Fabricador, el Astillero ni las máquinas");
            return;
        }
        // The forge views are derived from the world's recipes instead of being read as a single
        // recipe type.
        registro.addRecipes(CategoriaPanel.tipoForja(), VistasReceta.astrosForjables(gestor));
        recetasDe(registro, gestor, CategoriaFundicion.TIPO, ModRecetas.FUNDICION.get());
        recetasDe(registro, gestor, CategoriaFabricador.TIPO, ModRecetas.FABRICADOR.get());
        recetasDe(registro, gestor, CategoriaPanel.tipoAstillero(), ModRecetas.ASTILLERO.get());

        // Unlike recetasDe, no single machine is warned about; only the sum is checked. For
        // example, two machines with 3 and 0 recipes give a total of 3, so there is no warning,
        // and the log reports 3.
        int total = 0;
        for (ModRecetas.TipoMaquina maquina : ModRecetas.MAQUINAS) {
            List<RecetaMaquina> recetas = gestor.getAllRecipesFor(maquina.tipo().get()).stream()
                    .map(RecipeHolder::value).toList();
            registro.addRecipes(CategoriaPanel.tipoDe(maquina), recetas);
            total += recetas.size();
        }
        if (total == 0) {
            CelesTech.LOGGER.warn("JEI: el gestor de recetas no tiene ninguna receta de máquina del mod");
        }
        CelesTech.LOGGER.info("JEI: recetas de las máquinas del mod registradas: {}", total);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registro) {
        // The holotablet item, not a block, is the catalyst for the multiblock category.
        registro.addRecipeCatalysts(CategoriaMultibloques.TIPO, ModItems.HOLOTABLETA.get());
        registro.addRecipeCatalysts(CategoriaFundicion.TIPO, ModBloques.NUCLEO_FUNDICION.get());
        registro.addRecipeCatalysts(CategoriaFabricador.TIPO, ModBloques.NUCLEO_FABRICADOR.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoCanon(), ModBloques.MONTURA_CANON.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoSupernova(), ModBloques.NUCLEO_CAMARA_SUPERNOVA.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoAstillero(), ModBloques.ASTILLERO_COHETES.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoDe(ModRecetas.CONDENSADOR),
                ModBloques.NUCLEO_CONDENSADOR.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoGases("licuado"), ModBloques.CRIOGENIZADOR.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoGases("centrifugado"), ModBloques.CENTRIFUGADORA.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoGases("bombeo"), ModBloques.BOMBA_AGUA.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoForja(), ModBloques.NUCLEO_FORJA.get());
        registro.addRecipeCatalysts(CategoriaPanel.tipoColapsador(), ModBloques.NUCLEO_COLAPSADOR.get());
        // Every implant table is a catalyst for the implant recipes, even though
        // onRuntimeAvailable hides all but the first from the ingredient list.
        for (DeferredBlock<MesaImplantesBlock> mesa : ModBloques.MESAS_IMPLANTES) {
            registro.addRecipeCatalysts(CategoriaPanel.tipoDe(ModRecetas.MESA_IMPLANTES), mesa.get());
        }
        // Each processing block becomes the catalyst of the machine recipe type that its
        // TipoProcesado maps to through receta().
        for (Map.Entry<TipoProcesado, DeferredBlock<BloqueProcesado>> p : ModBloques.PROCESADO.entrySet()) {
            registro.addRecipeCatalysts(CategoriaPanel.tipoDe(p.getKey().receta()), p.getValue().get());
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registro) {
        // Las pantallas finas indican a JEI el área que ocupan de verdad.
        registro.addGenericGuiContainerHandler(PantallaFina.class,
                new IGuiContainerHandler<AbstractContainerScreen<?>>() {
                    @Override
                    public List<Rect2i> getGuiExtraAreas(AbstractContainerScreen<?> pantalla) {
                        // Only PantallaFina screens report an extra area, their real bounds; any
                        // other screen reports none.
                        return pantalla instanceof PantallaFina<?> f ? List.of(f.areaReal()) : List.of();
                    }
                });
        // En el fabricador y la mesa, JEI puede abrir el objeto de la zona bajo el ratón.
        registro.addGuiContainerHandler(FabricadorScreen.class,
                new IGuiContainerHandler<FabricadorScreen>() {
                    @Override
                    public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                            IClickableIngredientFactory fabrica, FabricadorScreen pantalla, double mx, double my) {
                        // zonaBajo finds the zone under the cursor, and null means empty space, so
                        // JEI gets no ingredient there.
                        FabricadorScreen.Zona z = pantalla.zonaBajo(mx, my);
                        if (z == null) {
                            return Optional.empty();
                        }
                        // The width and height come from the corner differences: a zone from x0 10
                        // to x1 28 gives a width of 18.
                        return fabrica.createBuilder(z.stack())
                                .buildWithArea(z.x0(), z.y0(), z.x1() - z.x0(), z.y1() - z.y0());
                    }
                });
        registro.addGuiContainerHandler(MesaImplantesScreen.class,
                new IGuiContainerHandler<MesaImplantesScreen>() {
                    @Override
                    public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                            IClickableIngredientFactory fabrica, MesaImplantesScreen pantalla, double mx, double my) {
                        // Mirrors the fabricator handler: with no zone under the cursor there is
                        // no clickable ingredient.
                        MesaImplantesScreen.Zona z = pantalla.zonaBajo(mx, my);
                        if (z == null) {
                            return Optional.empty();
                        }
                        // Same area math as the fabricator handler: width is x1 minus x0 and
                        // height is y1 minus y0.
                        return fabrica.createBuilder(z.stack())
                                .buildWithArea(z.x0(), z.y0(), z.x1() - z.x0(), z.y1() - z.y0());
                    }
                });
    }
}

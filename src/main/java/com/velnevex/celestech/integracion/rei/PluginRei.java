/*
 * Registers this mod's content with the REI client: category identifiers under the "celestech"
 * namespace, comparators that tell stacks apart by their components, categories with their
 * workstations, displays, hidden entries, an exclusion zone and the stack under the mouse. REI
 * calls each hook on its own. The categories and the displays are built from the same identifier
 * constants and helpers, so each display lands in the category made for it. Most recipes go
 * through VistasReceta into a PanelRecetaMaquina.Vista, and ReiWidgets turns that vista into the
 * display's input and output ingredients.
 */
package com.velnevex.celestech.integracion.rei;

import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.canon.RecetaCanon;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.fabricador.FabricadorScreen;
import com.velnevex.celestech.cliente.guia.CatalogoPlanos;
import com.velnevex.celestech.cliente.mesa.MesaImplantesScreen;
import com.velnevex.celestech.colapsador.RecetaColapsador;
import com.velnevex.celestech.criogenia.RecetasGases;
import com.velnevex.celestech.ensamblador.CosteEstructura;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.integracion.InfoVisores;
import com.velnevex.celestech.integracion.NucleosImposibles;
import com.velnevex.celestech.integracion.PanelRecetaMaquina;
import com.velnevex.celestech.integracion.VistasReceta;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.supernova.RecetaSupernova;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.fluid.FluidStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.comparison.ItemComparatorRegistry;
import me.shedaniel.rei.api.common.util.EntryIngredients;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.forge.REIPluginClient;
import me.shedaniel.rei.plugin.common.displays.DefaultInformationDisplay;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Integración con Roughly Enough Items (REI): categorías, fichas, comparadores
 * de objetos, zonas de exclusión y entradas ocultas.
 */
@REIPluginClient
public class PluginRei implements REIClientPlugin {

    /**
     * Category for structure blueprints; its displays list a blueprint's cost at its minimum tier
     * as inputs.
     */
    public static final CategoryIdentifier<ReiDisplay<Plano>> MULTIBLOQUES = cat("multibloques");
    /** Ficha de la forja de un astro. */
    public static final CategoryIdentifier<ReiDisplay<TipoAstro>> FORJA = cat("forja");
    /**
     * Foundry and fabricator use their own category classes, not the generic panel.
     */
    public static final CategoryIdentifier<ReiDisplay<RecetaFundicion>> FUNDICION = cat("fundicion");
    public static final CategoryIdentifier<ReiDisplay<RecetaFabricador>> FABRICADOR = cat("fabricador");
    /**
     * The three gas categories share the display type RecetasGases.Receta and differ only by
     * identifier, so a display must be added with the right one.
     */
    public static final CategoryIdentifier<ReiDisplay<RecetasGases.Receta>> BOMBEO = cat("bombeo");
    public static final CategoryIdentifier<ReiDisplay<RecetasGases.Receta>> CENTRIFUGADO = cat("centrifugado");
    public static final CategoryIdentifier<ReiDisplay<RecetasGases.Receta>> LICUADO = cat("licuado");
    /** Ficha de un disparo de cañón. */
    public static final CategoryIdentifier<ReiDisplay<RecetaCanon>> CANON = cat("canon");
    /** Recetas de la cámara de supernova. */
    public static final CategoryIdentifier<ReiDisplay<RecetaSupernova>> SUPERNOVA = cat("supernova");
    /** Montar un cohete en el astillero. */
    public static final CategoryIdentifier<ReiDisplay<RecetaAstillero>> ASTILLERO = cat("astillero");
    /**
     * Collapser displays come from RecetaColapsador.values(), so they need no recipe manager.
     */
    public static final CategoryIdentifier<ReiDisplay<RecetaColapsador>> COLAPSADOR = cat("colapsador");

    /**
     * Only the caller's declared type fixes T; the identifier itself is just namespace and path,
     * so two constants with the same path would name the same category.
     */
    private static <T> CategoryIdentifier<ReiDisplay<T>> cat(String id) {
        return CategoryIdentifier.of("celestech", id);
    }

    /**
     * Builds the path from the machine's id(); registerCategories and registerDisplays both call
     * this, so the displays find the category registered for that machine.
     */
    private static CategoryIdentifier<ReiDisplay<RecetaMaquina>> catMaquina(ModRecetas.TipoMaquina maquina) {
        return CategoryIdentifier.of("celestech", maquina.id());
    }

    /** Máquina de procesado que muestra su receta en un panel animado. */
    private static PanelRecetaMaquina.Maquina procesado(TipoProcesado tipo, PanelRecetaMaquina.Animacion animacion) {
        // All processing machines share the same numeric arguments; only the block, taken from
        // ModBloques.PROCESADO for the type, and the animation differ.
        return new PanelRecetaMaquina.Maquina(ModBloques.PROCESADO.get(tipo).get(), 1, animacion, 8000, 8000);
    }

    /** Comparadores de objetos que se distinguen por sus componentes. */
    @Override
    public void registerItemComparators(ItemComparatorRegistry registro) {
        // Como en EMI: por astro, y las partes de cohete por cohete y parte.
        List<Item> porAstro = new ArrayList<>(List.of(ModItems.NUCLEO_NEBULOSA.get(),
                ModItems.MATERIA_ESTELAR.get()));
        // Every cell item joins the list, so cells with different astros count as different
        // entries.
        ModItems.CELDAS.forEach(c -> porAstro.add(c.get()));
        // Hashes only the ASTRO component; a stack without it gives Objects.hashCode(null), which
        // is 0, so all such stacks of one item compare equal.
        registro.register((ctx, s) -> Objects.hashCode(s.get(ModComponentes.ASTRO.get())),
                porAstro.toArray(Item[]::new));
        // Two rocket parts are one entry only when both the rocket and the part match.
        registro.register((ctx, s) -> Objects.hash(ParteCoheteItem.cohete(s), ParteCoheteItem.parte(s)),
                ModItems.PARTE_DE_COHETE.get());
    }

    /**
     * The three dedicated categories get explicit workstations below; every other category goes
     * through categoria, which makes the panel's block its workstation.
     */
    @Override
    public void registerCategories(CategoryRegistry registro) {
        registro.add(new ReiCategorias.Multibloques(MULTIBLOQUES), new ReiCategorias.Fundicion(FUNDICION),
                new ReiCategorias.Fabricador(FABRICADOR));
        // Blueprints have two workstations: the holotablet item and the structure loader core
        // block.
        registro.addWorkstations(MULTIBLOQUES, EntryStacks.of(ModItems.HOLOTABLETA.get()),
                EntryStacks.of(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get()));
        registro.addWorkstations(FUNDICION, EntryStacks.of(ModBloques.NUCLEO_FUNDICION.get()));
        registro.addWorkstations(FABRICADOR, EntryStacks.of(ModBloques.NUCLEO_FABRICADOR.get()));
        // Las mismas máquinas que en JEI y EMI; la máquina del panel es su estación de trabajo.
        categoria(registro, CANON, "canon", new PanelRecetaMaquina.Maquina(ModBloques.MONTURA_CANON.get(), 1,
                PanelRecetaMaquina.Animacion.GENERICA, 0, 0), VistasReceta::de);
        // The integer after the block is 1 for most machines; supernova passes 3 and the collapser
        // 5.
        categoria(registro, ASTILLERO, "astillero", new PanelRecetaMaquina.Maquina(
                ModBloques.ASTILLERO_COHETES.get(), 1, PanelRecetaMaquina.Animacion.GENERICA, 16000, 0),
                VistasReceta::de);
        categoria(registro, SUPERNOVA, "supernova", new PanelRecetaMaquina.Maquina(
                ModBloques.NUCLEO_CAMARA_SUPERNOVA.get(), 3, PanelRecetaMaquina.Animacion.ANILLOS, 0, 64000),
                VistasReceta::de);
        categoria(registro, catMaquina(ModRecetas.TRITURADOR), ModRecetas.TRITURADOR.id(),
                procesado(TipoProcesado.TRITURADOR, PanelRecetaMaquina.Animacion.GOLPES), VistasReceta::de);
        categoria(registro, catMaquina(ModRecetas.HORNO_ARCO), ModRecetas.HORNO_ARCO.id(),
                procesado(TipoProcesado.HORNO_ARCO, PanelRecetaMaquina.Animacion.CHISPA), VistasReceta::de);
        categoria(registro, catMaquina(ModRecetas.ELECTROLIZADOR), ModRecetas.ELECTROLIZADOR.id(),
                procesado(TipoProcesado.ELECTROLIZADOR, PanelRecetaMaquina.Animacion.BURBUJAS), VistasReceta::de);
        categoria(registro, catMaquina(ModRecetas.COMPRESOR), ModRecetas.COMPRESOR.id(),
                procesado(TipoProcesado.COMPRESOR, PanelRecetaMaquina.Animacion.PRENSA), VistasReceta::de);
        categoria(registro, catMaquina(ModRecetas.MESA_IMPLANTES), ModRecetas.MESA_IMPLANTES.id(),
                new PanelRecetaMaquina.Maquina(ModBloques.MESA_IMPLANTES.get(), 1,
                        PanelRecetaMaquina.Animacion.ANILLOS, 0, 0), VistasReceta::de);
        // Tables after the first in MESAS_IMPLANTES become extra workstations of the implant
        // category; registerEntries hides the same tables from the entry list.
        ModBloques.MESAS_IMPLANTES.stream().skip(1).forEach(m ->
                registro.addWorkstations(catMaquina(ModRecetas.MESA_IMPLANTES), EntryStacks.of(m.get())));
        // Each category here pairs a machine from the code with its own animation and numbers.
        categoria(registro, catMaquina(ModRecetas.CONDENSADOR), ModRecetas.CONDENSADOR.id(),
                new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_CONDENSADOR.get(), 1,
                        PanelRecetaMaquina.Animacion.REMOLINO, 8000, 16000), VistasReceta::de);
        categoria(registro, BOMBEO, "bombeo", new PanelRecetaMaquina.Maquina(ModBloques.BOMBA_AGUA.get(), 1,
                PanelRecetaMaquina.Animacion.GOTAS, 4000, 4000), VistasReceta::de);
        categoria(registro, CENTRIFUGADO, "centrifugado", new PanelRecetaMaquina.Maquina(
                ModBloques.CENTRIFUGADORA.get(), 1, PanelRecetaMaquina.Animacion.ANILLOS, 16000, 16000),
                VistasReceta::de);
        categoria(registro, LICUADO, "licuado", new PanelRecetaMaquina.Maquina(ModBloques.CRIOGENIZADOR.get(), 1,
                PanelRecetaMaquina.Animacion.ESCARCHA, 16000, 32000), VistasReceta::de);
        // Forge and collapser build their vista with their own factories instead of
        // VistasReceta::de, and their displays below use the same factories.
        categoria(registro, FORJA, "forja", new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_FORJA.get(), 1,
                PanelRecetaMaquina.Animacion.ANILLOS, 0, 0), VistasReceta::forja);
        categoria(registro, COLAPSADOR, "colapsador", new PanelRecetaMaquina.Maquina(
                ModBloques.NUCLEO_COLAPSADOR.get(), 5, PanelRecetaMaquina.Animacion.REMOLINO, 0, 0),
                VistasReceta::colapsador);
    }

    /** Registra un panel genérico con su máquina como estación de trabajo. */
    private static <T> void categoria(CategoryRegistry registro, CategoryIdentifier<ReiDisplay<T>> id, String clave,
            PanelRecetaMaquina.Maquina maquina, Function<T, PanelRecetaMaquina.Vista> vista) {
        // The category keeps the vista function and renders each display's value through it.
        registro.add(new ReiCategorias.Panel<>(id, clave, maquina, vista));
        // The workstation is taken from the same Maquina the panel shows, so both always name one
        // block.
        registro.addWorkstations(id, EntryStacks.of(maquina.bloque()));
    }

    /**
     * Works in two phases: first lists that need no world data, then recipes read from the recipe
     * manager.
     */
    @Override
    public void registerDisplays(DisplayRegistry registro) {
        // For each blueprint the inputs are its cost items at p.tierMinimo(), one ingredient each.
        // The outputs are the assembler item set up for that blueprint and tier, plus the
        // controller block.
        for (Plano p : CatalogoPlanos.ordenados()) {
            registro.add(new ReiDisplay<>(MULTIBLOQUES, p,
                    CosteEstructura.coste(p, p.tierMinimo()).stream().map(EntryIngredients::of).toList(),
                    List.of(EntryIngredients.of(EnsambladorItem.con(p, p.tierMinimo())),
                            EntryIngredients.of(new ItemStack(p.controlador())))));
        }
        RecetaCanon.todas().forEach(r -> display(registro, CANON, r, VistasReceta.de(r)));
        RecetaSupernova.todas().forEach(r -> display(registro, SUPERNOVA, r, VistasReceta.de(r)));
        // The vista of each liquefaction or separation is both the stored value and the source of
        // its ingredients.
        RecetasGases.LICUADOS.forEach(l -> display(registro, LICUADO, l.vista(), VistasReceta.de(l.vista())));
        RecetasGases.SEPARACIONES.forEach(s ->
                display(registro, CENTRIFUGADO, s.vista(), VistasReceta.de(s.vista())));
        // Pumping has a single display.
        display(registro, BOMBEO, RecetasGases.bombeo(), VistasReceta.de(RecetasGases.bombeo()));
        for (RecetaColapsador r : RecetaColapsador.values()) {
            display(registro, COLAPSADOR, r, VistasReceta.colapsador(r));
        }
        // One information page per entry; the title is the first object's hover name, so each
        // entry needs at least one object.
        for (InfoVisores.Ficha f : InfoVisores.todas()) {
            registro.add(DefaultInformationDisplay.createFromEntries(EntryIngredients.ofItemStacks(f.objetos()),
                    f.objetos().get(0).getHoverName()).line(Component.translatable(f.clave())));
        }
        // Fluid pages show a 1000-unit stack of the fluid and use its fluid type's description as
        // the title.
        for (InfoVisores.FichaFluido f : InfoVisores.fluidos()) {
            registro.add(DefaultInformationDisplay.createFromEntry(
                    EntryStacks.of(FluidStack.create(f.fluido().get(), 1000)),
                    f.fluido().get().getFluidType().getDescription()).line(Component.translatable(f.clave())));
        }

        // Las recetas del mundo necesitan un gestor de recetas.
        RecipeManager gestor = registro.getRecipeManager();
        // With no manager, forge, foundry, fabricator, shipyard and machine displays are all
        // skipped, while the earlier ones stay registered.
        if (gestor == null) {
            return;
        }
        // Which astros can be forged depends on the manager's recipes.
        VistasReceta.astrosForjables(gestor).forEach(a -> display(registro, FORJA, a, VistasReceta.forja(a)));
        // Foundry and fabricator displays build their slots straight from the recipe, through
        // entradas, and not through a vista.
        gestor.getAllRecipesFor(ModRecetas.FUNDICION.get()).forEach(h -> registro.add(new ReiDisplay<>(FUNDICION,
                h.value(), entradas(h.value().entradas()), List.of(EntryIngredients.of(h.value().resultado())))));
        gestor.getAllRecipesFor(ModRecetas.FABRICADOR.get()).forEach(h -> registro.add(new ReiDisplay<>(FABRICADOR,
                h.value(), entradas(h.value().entradas()), List.of(EntryIngredients.of(h.value().salida())))));
        gestor.getAllRecipesFor(ModRecetas.ASTILLERO.get())
                .forEach(h -> display(registro, ASTILLERO, h.value(), VistasReceta.de(h.value())));
        // Each machine in MAQUINAS gets its recipes under its catMaquina identifier.
        for (ModRecetas.TipoMaquina m : ModRecetas.MAQUINAS) {
            gestor.getAllRecipesFor(m.tipo().get())
                    .forEach(h -> display(registro, catMaquina(m), h.value(), VistasReceta.de(h.value())));
        }
    }

    /** Un display de panel con las entradas y salidas de su vista. */
    private static <T> void display(DisplayRegistry registro, CategoryIdentifier<ReiDisplay<T>> id, T valor,
            PanelRecetaMaquina.Vista v) {
        // Ingredients come from the same vista the panel draws, so what REI indexes matches what
        // is shown.
        registro.add(new ReiDisplay<>(id, valor, ReiWidgets.entradasDe(v), ReiWidgets.salidasDe(v)));
    }

    /**
     * Each sized ingredient becomes one slot listing every stack from getItems(); an ingredient
     * matching two items shows both as alternatives in one slot.
     */
    private static List<EntryIngredient> entradas(List<SizedIngredient> entradas) {
        return entradas.stream().map(e -> EntryIngredients.ofItemStacks(List.of(e.getItems()))).toList();
    }

    /**
     * Items in ocultos are hidden by item alone; impossible cores are hidden only when item and
     * components both match.
     */
    @Override
    public void registerEntries(EntryRegistry registro) {
        // Como en JEI y EMI: chips no disponibles, mesas salvo la primera y núcleos imposibles.
        var ocultos = new HashSet<Item>();
        // Hides chips whose type reports it is not available.
        ModItems.CHIPS.stream().map(c -> c.get()).filter(c -> !c.tipo().disponible())
                .forEach(ocultos::add);
        ModBloques.MESAS_IMPLANTES.stream().skip(1).forEach(m -> ocultos.add(m.get().asItem()));
        var mc = Minecraft.getInstance();
        // Outside a world mc.level is null, and null is passed instead of a manager.
        List<ItemStack> imposibles = NucleosImposibles.de(mc.level == null ? null : mc.level.getRecipeManager());
        // Only item stacks are tested; other variants of an impossible core's item stay visible
        // because the match also compares components.
        registro.removeEntryIf(e -> e.getValue() instanceof ItemStack s && (ocultos.contains(s.getItem())
                || imposibles.stream().anyMatch(n -> ItemStack.isSameItemSameComponents(n, s))));
    }

    @Override
    public void registerExclusionZones(ExclusionZones zonas) {
        // The rectangle is copied from areaReal(), so REI keeps its overlay out of the screen's
        // real area.
        zonas.register(PantallaFina.class, p -> List.of(new Rectangle(p.areaReal().getX(), p.areaReal().getY(),
                p.areaReal().getWidth(), p.areaReal().getHeight())));
    }

    @Override
    public void registerScreens(ScreenRegistry registro) {
        // En el fabricador y la mesa, el objeto de la zona bajo el ratón.
        registro.registerFocusedStack((pantalla, raton) -> {
            // The fabricator is tried first, then the implant table; a screen of either kind
            // returns its zone's stack only when zonaBajo gives a Zona, otherwise s is null.
            ItemStack s = pantalla instanceof FabricadorScreen f
                    && f.zonaBajo(raton.x, raton.y) instanceof FabricadorScreen.Zona z ? z.stack()
                    : pantalla instanceof MesaImplantesScreen m
                    && m.zonaBajo(raton.x, raton.y) instanceof MesaImplantesScreen.Zona w ? w.stack() : null;
            // With no stack, pass() leaves the lookup to other handlers; otherwise the stack is
            // returned as the focused entry.
            return s == null ? CompoundEventResult.pass() : CompoundEventResult.interruptTrue(EntryStacks.of(s));
        });
    }
}

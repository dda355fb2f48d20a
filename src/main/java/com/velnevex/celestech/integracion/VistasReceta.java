/*
 * Converts the game's real recipes into PanelRecetaMaquina.Vista values: data-driven machine,
 * shipyard, cannon and supernova records, plus gas recipes defined in code. Each overload turns
 * inputs into slots, where each slot is a list of alternative stacks. It keeps outputs and
 * probabilities index-aligned and passes ticks, energy and an optional translation-key note.
 * Helpers build cell stacks by tier, optionally tagged with an ASTRO component, and read which
 * astros exist from the condenser recipes in a RecipeManager. forja and colapsador build their
 * views from those helpers.
 */
package com.velnevex.celestech.integracion;

import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.canon.RecetaCanon;
import com.velnevex.celestech.colapsador.RecetaColapsador;
import com.velnevex.celestech.criogenia.RecetasGases;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.item.NucleoNebulosaItem;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.supernova.RecetaSupernova;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.jetbrains.annotations.Nullable;

/**
 * Traduce las recetas reales del juego al modelo ({@link PanelRecetaMaquina.Vista}) que consumen los
 * paneles de recetas. Así las recetas visibles son <em>las mismas</em> que fabrican las máquinas.
 */
public final class VistasReceta {

    /**
     * Only static members, so no instances are made.
     */
    private VistasReceta() {}

    // --- desde recetas data-driven ------------------------------------------------------------

    public static PanelRecetaMaquina.Vista de(RecetaMaquina r) {
        List<List<ItemStack>> items = new ArrayList<>();
        // Each sized ingredient becomes one slot listing its alternative stacks, in recipe order.
        for (SizedIngredient e : r.entradas()) items.add(Arrays.asList(e.getItems()));
        List<List<FluidStack>> fluidos = new ArrayList<>();
        for (SizedFluidIngredient f : r.fluidosEntrada()) fluidos.add(Arrays.asList(f.getFluids()));
        List<ItemStack> salidas = new ArrayList<>();
        List<Float> probabilidades = new ArrayList<>();
        // Outputs and their probabilities are added in the same loop, so index i of both lists
        // describes the same output.
        for (RecetaMaquina.Salida s : r.salidas()) {
            salidas.add(s.item());
            probabilidades.add(s.probabilidad());
        }
        return new PanelRecetaMaquina.Vista(items, fluidos, salidas, probabilidades,
                r.fluidosSalida(), r.ticks(), r.energia(), null);
    }

    public static PanelRecetaMaquina.Vista de(RecetaAstillero r) {
        List<List<ItemStack>> items = new ArrayList<>();
        for (SizedIngredient e : r.entradas()) items.add(Arrays.asList(e.getItems()));
        List<List<FluidStack>> fluidos = new ArrayList<>();
        for (SizedFluidIngredient f : r.fluidos()) fluidos.add(Arrays.asList(f.getFluids()));
        // A shipyard recipe has exactly one item output, shown with probability 1 and no fluid
        // output.
        return new PanelRecetaMaquina.Vista(items, fluidos, List.of(r.salida()), List.of(1f),
                List.of(), r.duracion(), r.energia(), null);
    }

    public static PanelRecetaMaquina.Vista de(RecetaCanon r) {
        List<ItemStack> salidas = new ArrayList<>();
        List<Float> probabilidades = new ArrayList<>();
        salidas.add(r.materia()); probabilidades.add(1f);
        // The signature stack is added only when it is not empty, and gets its own 1f so the two
        // lists stay aligned.
        if (!r.firma().isEmpty()) { salidas.add(r.firma()); probabilidades.add(1f); }
        // The only input slot shown is a single stellar tablet.
        return new PanelRecetaMaquina.Vista(List.of(List.of(new ItemStack(ModItems.TABLETA_ESTELAR.get()))),
                List.of(), salidas, probabilidades, List.of(), r.ticks(),
                r.fePorTick(), "jei.celestech.nota.canon");
    }

    public static PanelRecetaMaquina.Vista de(RecetaSupernova r) {
        List<List<ItemStack>> entradas = new ArrayList<>();
        entradas.add(r.celdasConEstrella());                 // celdas cargadas
        entradas.add(r.celdasVacias());
        // The superconductor slot appears only for coil recipes, which also select the other note
        // key below.
        if (r.conBobina()) entradas.add(List.of(new ItemStack(ModItems.SUPERCONDUCTOR.get())));
        // salidas con su probabilidad; el resto, siempre (probabilidad 1)
        List<Float> probabilidades = new ArrayList<>();
        // The probability list is handed to celdasConRemanente before the remaining outputs are
        // appended, so its entries come first and line up with the stacks it returns.
        List<ItemStack> salidas = new ArrayList<>(r.celdasConRemanente(probabilidades));
        for (ItemStack s : r.resto()) { salidas.add(s); probabilidades.add(1f); }
        return new PanelRecetaMaquina.Vista(entradas, List.of(), salidas, probabilidades,
                List.of(new FluidStack(ModFluidos.GAS_ENRIQUECIDO.fuente().get(), r.gasMb())),
                r.ticks(), r.fePorTick(),
                r.conBobina() ? "jei.celestech.nota.supernova_bobina" : "jei.celestech.nota.supernova");
    }

    // --- desde recetas en código (Java puro) --------------------------------------------------

    public static PanelRecetaMaquina.Vista de(RecetasGases.Receta r) {
        List<List<FluidStack>> fluidos = new ArrayList<>();
        // Each gas input is its own slot with exactly one alternative.
        for (FluidStack f : r.entradas()) fluidos.add(List.of(f));
        return new PanelRecetaMaquina.Vista(List.of(), fluidos, List.of(), List.of(),
                r.salidas(), r.ticks(), r.fePorTick(), r.nota());
    }

    // --- celda de un tier, cargada de un astro si se da ---------------------------------------

    public static ItemStack celda(int tier, @Nullable TipoAstro astro) {
        // The tier is clamped to the range 1 to CELDAS.size() and then made zero-based. With 5
        // cells, tier 0 gives index 0, tier 3 gives index 2 and tier 7 gives index 4.
        ItemStack c = new ItemStack(ModItems.CELDAS.get(Math.max(1, Math.min(tier, ModItems.CELDAS.size())) - 1).get());
        // With a null astro the cell is left without the ASTRO component, which is how the views
        // show empty cells.
        if (astro != null) c.set(ModComponentes.ASTRO.get(), astro);
        return c;
    }

    /** Celdas cargadas de un astro desde {@code tier} hasta el último tier de celda. */
    public static List<ItemStack> celdasDesde(int tier, @Nullable TipoAstro astro) {
        List<ItemStack> l = new ArrayList<>();
        // Tiers below 1 start at 1. With 5 cells, tier 3 yields three cells for tiers 3, 4 and 5,
        // and a tier above the size yields an empty list.
        for (int t = Math.max(1, tier); t <= ModItems.CELDAS.size(); t++) l.add(celda(t, astro));
        return l;
    }

    // --- astros que se obtienen de una nebulosa -----------------------------------------------

    /** Astros que la nebulosa entrega de tier 4 o menor. */
    public static List<TipoAstro> astrosForjables(RecipeManager gestor) {
        // The EnumSet removes duplicates and keeps enum declaration order, and List.copyOf returns
        // an unmodifiable list in that order.
        EnumSet<TipoAstro> s = EnumSet.noneOf(TipoAstro.class);
        for (TipoAstro a : astrosDeNebulosa(gestor)) if (a.tier() <= 4) s.add(a);
        return List.copyOf(s);
    }

    /** TODOS los astros que da la nebulosa, deducidos de las recetas del condensador. */
    public static Set<TipoAstro> astrosDeNebulosa(RecipeManager gestor) {
        EnumSet<TipoAstro> s = EnumSet.noneOf(TipoAstro.class);
        // A null manager yields an empty set instead of failing.
        if (gestor == null) return s;
        for (RecipeHolder<RecetaMaquina> h : gestor.getAllRecipesFor(ModRecetas.CONDENSADOR.tipo().get())) {
            for (RecetaMaquina.Salida sal : h.value().salidas()) {
                // Only nebula-nucleus outputs count, and those without an ASTRO component are
                // skipped.
                if (!sal.item().is(ModItems.NUCLEO_NEBULOSA.get())) continue;
                TipoAstro a = sal.item().get(ModComponentes.ASTRO.get());
                if (a != null) s.add(a);
            }
        }
        return s;
    }

    // --- vista de la receta de la forja para un astro -----------------------------------------

    public static PanelRecetaMaquina.Vista forja(TipoAstro a) {
        ItemStack nucleo = NucleoNebulosaItem.de(ModItems.NUCLEO_NEBULOSA.get(), a);
        // Inputs are the nucleus carrying the astro plus any empty cell from its tier up. The
        // output is one cell of that tier loaded with the astro, and the time and power come from
        // ForjaBE for that tier.
        return new PanelRecetaMaquina.Vista(
                List.of(List.of(nucleo), celdasDesde(a.tier(), null)),   // núcleo + celdas vacías desde su tier
                List.of(), List.of(celda(a.tier(), a)), List.of(1f), List.of(),
                ForjaBE.ticksDeForja(a.tier()), ForjaBE.consumoPorTick(a.tier()), "jei.celestech.nota.forja");
    }

    // --- vista del colapsador -----------------------------------------------------------------

    /**
     * Las celdas cargadas ofrecidas son, para cada astro que la receta acepta ({@code acepta(...)}),
     * las de su tier en adelante.
     */
    public static PanelRecetaMaquina.Vista colapsador(RecetaColapsador r) {
        List<List<ItemStack>> entradas = new ArrayList<>();
        List<ItemStack> aceptados = new ArrayList<>();
        // Accepted astros are visited in declaration order, and each one's cells, from its tier
        // upward, are appended to one combined list.
        for (TipoAstro a : TipoAstro.values())
            if (r.acepta(a)) aceptados.addAll(celdasDesde(a.tier(), a));
        // Every astro slot shares the same list instance, and a recipe with zero astros gets no
        // such slots.
        for (int i = 0; i < r.astros(); i++) entradas.add(aceptados);
        // Dark matter and gravitons both take r.materia() as their stack count.
        if (r.usaOscura()) entradas.add(List.of(new ItemStack(ModItems.MATERIA_OSCURA.get(), r.materia())));
        if (r.usaGravitones()) entradas.add(List.of(new ItemStack(ModItems.GRAVITONES.get(), r.materia())));
        // An empty-cell slot appears only when the recipe has a result, and the matching output is
        // a cell of tierCelda loaded with that result.
        if (r.resultado() != null) entradas.add(celdasDesde(r.tierCelda(), null));
        List<ItemStack> salidas = new ArrayList<>();
        if (r.resultado() != null) salidas.add(celda(r.tierCelda(), r.resultado()));
        if (r.oro() > 0) salidas.add(new ItemStack(ModItems.ORO_KILONOVA.get(), r.oro()));
        // Every colapsador output is shown with probability 1, and the energy argument below is
        // fixed at 4000.
        List<Float> prob = salidas.stream().map(s -> 1f).toList();
        return new PanelRecetaMaquina.Vista(entradas, List.of(), salidas, prob, List.of(),
                r.ticks(), 4000, "jei.celestech.nota.colapsador");
    }
}

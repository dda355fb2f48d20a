/*
 * Checks, in one client JVM with REI and EMI marked loaded, that both viewers get the mod's
 * categories, workstations, displays or recipes, widgets, stack comparators and hidden entries.
 * The counts are matched against the server's recipe manager and against each other. A second test
 * opens the fabricator screen through PantallaFabricador and compares the exclusion area and
 * hovered stack each viewer reads with the screen's own area and stack. The third test drives the
 * guide's key bindings and category links, reading back the last request recorded in
 * EmiApi.ultima.
 */
package com.velnevex.celestech.visores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import anfitrion.Visores;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.fabricador.FabricadorScreen;
import com.velnevex.celestech.cliente.guia.AccesoJei;
import com.velnevex.celestech.cliente.guia.TeclaVer;
import com.velnevex.celestech.integracion.emi.PluginEmi;
import com.velnevex.celestech.item.NucleoNebulosaItem;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModRecetas;
import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiInfoRecipe;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.WidgetHolder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.comparison.ComparisonContext;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.plugin.common.displays.DefaultInformationDisplay;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** REI and EMI loaded, in the client. */
class ReiEmiTest {
    static {
        // These must be set before the static field a below runs Anfitrion.arrancar. The host
        // boots once per JVM, so they only take effect if this class is the first to boot it.
        System.setProperty("anfitrion.mods", "roughlyenoughitems,emi");
        // Makes the host start the client side, which the screen test needs.
        System.setProperty("anfitrion.cliente", "true");
    }

    private static final Anfitrion a = Anfitrion.arrancar();
    /**
     * Two nebula cores that differ only by astro type; the comparator and hiding checks below tell
     * them apart.
     */
    private static final ItemStack PULSAR = NucleoNebulosaItem.de(ModItems.NUCLEO_NEBULOSA.get(), TipoAstro.PULSAR);
    private static final ItemStack CUASAR = NucleoNebulosaItem.de(ModItems.NUCLEO_NEBULOSA.get(), TipoAstro.CUASAR);
    /**
     * One smelting display or recipe per data-driven recipe is expected from each viewer, so this
     * count is the reference for both.
     */
    private static final int FUNDICIONES = a.servidor().getRecipeManager().getAllRecipesFor(ModRecetas.FUNDICION.get()).size();

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void reiMuestraLasCategoriasConSusDisplaysWidgetsEstacionesFichasComparadoresYOcultos() {
        Visores v = Visores.actual();
        // 17 categories, each with its machines as workstations, displays from the catalogues and the
        // recipes of data/, and widgets to draw them.
        Map<CategoryIdentifier<?>, DisplayCategory<?>> cats = v.reiCategorias.categories;
        // Every category must also have workstations, with no extra keys on either side.
        assertEquals(17, cats.size());
        assertEquals(cats.keySet(), v.reiCategorias.workstations.keySet());
        for (var e : cats.entrySet()) {
            List<Display> ds = v.reiDisplays.get(e.getKey());
            assertFalse(ds.isEmpty(), e.getKey().toString());
            DisplayCategory c = e.getValue();
            Display d = ds.get(0);
            // Only the first display of each category is laid out, in a rectangle of the
            // category's own size; an empty widget list fails with the category id.
            assertFalse(c.setupDisplay(d, new Rectangle(0, 0, c.getDisplayWidth(d), c.getDisplayHeight())).isEmpty(), e.getKey().toString());
        }
        assertEquals(FUNDICIONES, v.reiDisplays.get(CategoryIdentifier.of("celestech", "fundicion")).size());
        // The information pages are counted separately from the mod's own categories; EMI must
        // show the same 12.
        assertEquals(12, v.reiDisplays.get(DefaultInformationDisplay.INFO).size());
        // Comparators by astro and by rocket part.
        assertNotEquals(v.reiComparadores.hash(ComparisonContext.EXACT, PULSAR), v.reiComparadores.hash(ComparisonContext.EXACT, CUASAR));
        // Rocket parts from minero with different arguments must hash apart under the exact
        // comparison.
        assertNotEquals(v.reiComparadores.hash(ComparisonContext.EXACT, ParteCoheteItem.minero(0)),
                v.reiComparadores.hash(ComparisonContext.EXACT, ParteCoheteItem.minero(1)));
        // Hidden: the implant tables but the first, and the impossible cores.
        var entradas = v.reiEntradas.getEntryStacks().map(s -> s.getValue()).toList();
        // The first implant table must stay in the entry list, while the second must be absent.
        assertTrue(entradas.stream().anyMatch(o -> o instanceof ItemStack s && s.is(ModBloques.MESAS_IMPLANTES.get(0).get().asItem())));
        assertFalse(entradas.stream().anyMatch(o -> o instanceof ItemStack s && s.is(ModBloques.MESAS_IMPLANTES.get(1).get().asItem())));
        // Hiding of cores goes through removal predicates, not the entry list: a cuasar core
        // matches one, a pulsar core none.
        assertTrue(v.reiEntradas.removals.stream().anyMatch(p -> p.test(EntryStacks.of(CUASAR))));
        assertFalse(v.reiEntradas.removals.stream().anyMatch(p -> p.test(EntryStacks.of(PULSAR))));
    }

    @Test
    void reiYEmiTomanElAreaRealDeLasPantallasFinasYElObjetoBajoElRatonDelFabricador() {
        Visores v = Visores.actual();
        // Builds the fabricator, opens its production screen and draws one frame, so its areas
        // exist.
        FabricadorScreen s = PantallaFabricador.abrir(a, new BlockPos(380, 80, 380));
        Rect2i r = s.areaReal();
        // REI's exclusion zone for the screen must equal the screen's real area exactly.
        Rectangle zona = v.reiZonas.zonas(s).get(0);
        assertEquals(List.of(r.getX(), r.getY(), r.getWidth(), r.getHeight()), List.of(zona.x, zona.y, zona.width, zona.height));
        Bounds b = v.emi.limites(s).get(0);
        assertEquals(List.of(r.getX(), r.getY(), r.getWidth(), r.getHeight()), List.of(b.x(), b.y(), b.width(), b.height()));
        // Scans the real area on a 2-pixel grid; if no point has a stack, p is null and the next
        // line fails the test.
        double[] p = PantallaFabricador.puntoConZona(s);
        ItemStack bajo = s.zonaBajo(p[0], p[1]).stack();
        assertTrue(ItemStack.matches(bajo, (ItemStack) v.reiPantallas.getFocusedStack(s, new Point((int) p[0], (int) p[1])).getValue()));
        assertTrue(ItemStack.matches(bajo, ((EmiStack) v.emi.pilaEn(s, (int) p[0], (int) p[1]).getStack()).getItemStack()));
        // A point 10 pixels above and left of the area lies outside it: REI gives no focus and EMI
        // an empty stack.
        assertNull(v.reiPantallas.getFocusedStack(s, new Point(r.getX() - 10, r.getY() - 10)));
        assertTrue(v.emi.pilaEn(s, r.getX() - 10, r.getY() - 10).getStack().isEmpty());
    }

    @Test
    void emiMuestraLasCategoriasRecetasWidgetsFichasComparacionesOcultosYLosEnlacesDeLaGuia() {
        Visores v = Visores.actual();
        assertEquals(17, v.emi.categories.size());
        // Compared as sets, so order does not matter but each category needs workstations.
        assertEquals(new HashSet<>(v.emi.categories), v.emi.workstations.keySet());
        Map<Object, List<EmiRecipe>> porCategoria = v.emi.recipes.stream().collect(Collectors.groupingBy(EmiRecipe::getCategory));
        // Each category must own at least one recipe; the message names the missing one.
        v.emi.categories.forEach(c -> assertTrue(porCategoria.containsKey(c), c.getId().toString()));
        for (EmiRecipe r : v.emi.recipes) {
            // Each recipe gets a holder of its own display size and must add at least one widget.
            WidgetHolder w = new WidgetHolder(r.getDisplayWidth(), r.getDisplayHeight());
            r.addWidgets(w);
            assertFalse(w.widgets.isEmpty(), String.valueOf(r.getId()));
        }
        assertEquals(FUNDICIONES, porCategoria.get(v.emi.categories.stream()
                .filter(c -> c.getId().getPath().equals("fundicion")).findFirst().orElseThrow()).size());
        assertEquals(12, porCategoria.get(EmiInfoRecipe.INFO).size());
        // EMI's total is the mod's registered recipes plus the 12 information pages, so nothing
        // else may be added.
        assertEquals(PluginEmi.recetasRegistradas + 12, v.emi.recipes.size());
        // Comparison by astro; hidden tables and impossible cores.
        assertFalse(v.emi.comparisons.get(ModItems.NUCLEO_NEBULOSA.get()).compare(EmiStack.of(PULSAR), EmiStack.of(CUASAR)));
        assertFalse(v.emi.stacks.stream().anyMatch(s -> s.getItemStack().is(ModBloques.MESAS_IMPLANTES.get(1).get().asItem())));
        assertTrue(v.emi.removals.stream().anyMatch(p -> p.test(EmiStack.of(CUASAR))));
        assertFalse(v.emi.removals.stream().anyMatch(p -> p.test(EmiStack.of(PULSAR))));

        // The guide's R and U keys open EMI; the view key reads EMI's hovered stack; categories open by id.
        ItemStack ilmenita = new ItemStack(ModItems.ILMENITA.get());
        // R asks for recipes of the item; the fluid is empty, so the item is what is sent.
        assertTrue(AccesoJei.pulsar(GLFW.GLFW_KEY_R, 0, ilmenita, FluidStack.EMPTY));
        assertEquals("recetas", EmiApi.ultima.tipo());
        assertTrue(ItemStack.matches(ilmenita, ((EmiStack) EmiApi.ultima.objeto()).getItemStack()));
        // U with an empty item falls back to the fluid: uses of 1000 mB of water, keyed by the
        // fluid.
        assertTrue(AccesoJei.pulsar(GLFW.GLFW_KEY_U, 0, ItemStack.EMPTY, new FluidStack(Fluids.WATER, 1000)));
        assertEquals("usos", EmiApi.ultima.tipo());
        assertEquals(Fluids.WATER, ((EmiStack) EmiApi.ultima.objeto()).getKey());
        EmiApi.bajoRaton = new EmiStackInteraction(EmiStack.of(ilmenita));
        // The view key reads EMI's hovered stack when no search field has focus.
        assertTrue(ItemStack.matches(ilmenita, TeclaVer.objetoJei.get()));
        EmiApi.busquedaEnfocada = true;
        // With EMI's search focused, the view key must yield an empty stack.
        assertTrue(TeclaVer.objetoJei.get().isEmpty());
        // Categories are opened by path id; an unknown id returns false instead of opening
        // anything.
        assertTrue(PluginEmi.mostrarCategoria("fundicion"));
        assertEquals("fundicion", ((dev.emi.emi.api.recipe.EmiRecipeCategory) EmiApi.ultima.objeto()).getId().getPath());
        assertFalse(PluginEmi.mostrarCategoria("no_existe"));
    }
}

/*
 * Wraps any recipe class in a JEI category that reuses the in-game machine panel. A Function turns
 * each recipe into a PanelRecetaMaquina.Vista. setRecipe passes that view to PanelRecetaJei to
 * place slots, draw passes it to PanelRecetaMaquina to paint, and getTooltip passes it to
 * PanelRecetaJei for hover text. Static pairs of tipoX/deX build the RecipeType and the matching
 * category for each recipe family. The overloaded vistaDe methods let the factories pass
 * CategoriaPanel::vistaDe, and Java picks the overload from T.
 */
package com.velnevex.celestech.integracion;

import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.canon.RecetaCanon;
import com.velnevex.celestech.colapsador.RecetaColapsador;
import com.velnevex.celestech.criogenia.RecetasGases;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.supernova.RecetaSupernova;

import java.util.function.Function;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Categoría JEI genérica con la MISMA representación que el panel en juego: la receta se
 *  convierte en una vista del panel y se dibuja y monta a partir de ella. */
public class CategoriaPanel<T> implements IRecipeCategory<T> {

    /**
     * JEI recipe type this category answers for; set once by the factory that built it.
     */
    private final RecipeType<T> tipo;
    /**
     * Suffix of the title's translation key, "jei.celestech." + clave. For machine recipes it is
     * the TipoMaquina id, and for gases the id given to deGases.
     */
    private final String clave;
    /**
     * Machine descriptor passed to both panel building and drawing. Its bloque() also supplies the
     * icon.
     */
    private final PanelRecetaMaquina.Maquina maquina;
    /**
     * Converts a recipe into the panel view. It runs again on every setRecipe, draw and getTooltip
     * call, so nothing is cached between frames.
     */
    private final Function<T, PanelRecetaMaquina.Vista> vista;
    private final IDrawable icono;

    /**
     * The icon comes from Modelo3D.icono. It draws the machine's plan hologram at 16 px, or the
     * plain block item when the block controls no plan.
     */
    public CategoriaPanel(IGuiHelper ayuda, RecipeType<T> tipo, String clave,
                          PanelRecetaMaquina.Maquina maquina, Function<T, PanelRecetaMaquina.Vista> vista) {
        this.tipo = tipo;
        this.clave = clave;
        this.maquina = maquina;
        this.vista = vista;
        // Icono = la MISMA representación que el panel, a 16px.
        this.icono = Modelo3D.icono(ayuda, maquina.bloque());
    }

    // --- tipos --------------------------------------------------------------------------

    public static RecipeType<RecetaMaquina> tipoDe(ModRecetas.TipoMaquina r) {
        // The uid path is the machine type's own id, so each TipoMaquina gets its own category
        // under the celestech namespace.
        return RecipeType.create("celestech", r.id(), RecetaMaquina.class);
    }

    public static RecipeType<RecetaAstillero> tipoAstillero() {
        return RecipeType.create("celestech", "astillero", RecetaAstillero.class);
    }

    public static CategoriaPanel<RecetaAstillero> deAstillero(IGuiHelper ayuda,
            PanelRecetaMaquina.Maquina maquina) {
        // The method reference picks vistaDe(RecetaAstillero), since T is fixed to RecetaAstillero
        // by tipoAstillero().
        return new CategoriaPanel<>(ayuda, tipoAstillero(), "astillero", maquina, CategoriaPanel::vistaDe);
    }

    public static RecipeType<RecetaCanon> tipoCanon() {
        return RecipeType.create("celestech", "canon", RecetaCanon.class);
    }

    public static CategoriaPanel<RecetaCanon> deCanon(IGuiHelper ayuda,
            PanelRecetaMaquina.Maquina maquina) {
        return new CategoriaPanel<>(ayuda, tipoCanon(), "canon", maquina, CategoriaPanel::vistaDe);
    }

    public static RecipeType<RecetaSupernova> tipoSupernova() {
        return RecipeType.create("celestech", "supernova", RecetaSupernova.class);
    }

    public static CategoriaPanel<RecetaSupernova> deSupernova(IGuiHelper ayuda,
            PanelRecetaMaquina.Maquina maquina) {
        return new CategoriaPanel<>(ayuda, tipoSupernova(), "supernova", maquina, CategoriaPanel::vistaDe);
    }

    public static RecipeType<TipoAstro> tipoForja() {
        return RecipeType.create("celestech", "forja", TipoAstro.class);
    }

    public static CategoriaPanel<TipoAstro> deForja(IGuiHelper ayuda,
            PanelRecetaMaquina.Maquina maquina) {
        // The forge works on TipoAstro values rather than a recipe class, so the view comes
        // straight from VistasReceta.forja instead of a vistaDe overload.
        return new CategoriaPanel<>(ayuda, tipoForja(), "forja", maquina, VistasReceta::forja);
    }

    public static RecipeType<RecetaColapsador> tipoColapsador() {
        return RecipeType.create("celestech", "colapsador", RecetaColapsador.class);
    }

    public static CategoriaPanel<RecetaColapsador> deColapsador(IGuiHelper ayuda,
            PanelRecetaMaquina.Maquina maquina) {
        // The collapser also skips the vistaDe overloads and uses VistasReceta.colapsador
        // directly.
        return new CategoriaPanel<>(ayuda, tipoColapsador(), "colapsador", maquina, VistasReceta::colapsador);
    }

    /**
     * Unlike the other families, gas types take their uid path from the caller, so one recipe
     * class can back several categories with distinct ids.
     */
    public static RecipeType<RecetasGases.Receta> tipoGases(String id) {
        return RecipeType.create("celestech", id, RecetasGases.Receta.class);
    }

    public static CategoriaPanel<RecetaMaquina> deMaquina(
            IGuiHelper ayuda, ModRecetas.TipoMaquina receta, PanelRecetaMaquina.Maquina maquina) {
        return new CategoriaPanel<>(ayuda, tipoDe(receta), receta.id(), maquina, CategoriaPanel::vistaDe);
    }

    public static CategoriaPanel<RecetasGases.Receta> deGases(
            IGuiHelper ayuda, String id, PanelRecetaMaquina.Maquina maquina) {
        // The same id serves as the uid path and as the translation-key suffix, so a gas category
        // titled "jei.celestech.<id>" pairs with type celestech:<id>.
        return new CategoriaPanel<>(ayuda, tipoGases(id), id, maquina, CategoriaPanel::vistaDe);
    }

    /**
     * Typed adapter for method references. Each overload forwards to the VistasReceta.de overload
     * for the same class, so a reference fits Function<T, Vista> without a cast.
     */
    public static PanelRecetaMaquina.Vista vistaDe(RecetaMaquina r) {
        return VistasReceta.de(r);
    }

    public static PanelRecetaMaquina.Vista vistaDe(RecetaAstillero r) {
        return VistasReceta.de(r);
    }

    public static PanelRecetaMaquina.Vista vistaDe(RecetaCanon r) {
        return VistasReceta.de(r);
    }

    public static PanelRecetaMaquina.Vista vistaDe(RecetaSupernova r) {
        return VistasReceta.de(r);
    }

    public static PanelRecetaMaquina.Vista vistaDe(RecetasGases.Receta r) {
        return VistasReceta.de(r);
    }

    // --- categoría ----------------------------------------------------------------------

    @Override public RecipeType<T> getRecipeType() { return tipo; }
    /**
     * The key is built per call from clave; a missing translation shows the raw key.
     */
    @Override public Component getTitle() { return Component.translatable("jei.celestech." + clave); }
    @Override public int getWidth() { return 224; }
    @Override public int getHeight() { return 100; }
    @Override public IDrawable getIcon() { return icono; }
    /**
     * JEI draws no border of its own; the 224×100 area is painted only by
     * PanelRecetaMaquina.dibujar.
     */
    @Override public boolean needsRecipeBorder() { return false; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder layout, T receta, IFocusGroup focos) {
        // Slot positions come from the same view and machine as draw, so slots line up with the
        // painted panel.
        PanelRecetaJei.construir(layout, vista.apply(receta), maquina);
    }

    @Override
    public void draw(T receta, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
        // Called every frame, so the recipe is converted to a fresh view each time it is painted.
        PanelRecetaMaquina.dibujar(g, vista.apply(receta), maquina);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, T receta, IRecipeSlotsView slots, double mx, double my) {
        // The mouse coordinates are passed on so PanelRecetaJei can choose the hover text from the
        // view.
        PanelRecetaJei.tooltip(tooltip, vista.apply(receta), mx, my);
    }
}

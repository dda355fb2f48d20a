/*
 * Finds recipes in the client world's recipe manager and draws one of them as a wiki card. The
 * card has an input grid on the left, the machine icon and an arrow in the middle, outputs on the
 * right, fluid lines under the grid and a detail line at the bottom right. alto and dibujar both
 * take the card height from medidas, so a caller can reserve space before drawing. Ingredients
 * with several options cycle with the float t that is passed in. Every drawn item or fluid adds a
 * Hueco rectangle to the caller's list, which is used later to find tooltips.
 */
package com.velnevex.celestech.cliente.guia.wiki;

import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.registro.ModBloques;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/**
 * Búsqueda y dibujo de recetas para la wiki.
 */
final class RecetasWiki {

    private RecetasWiki() {}

    /** Recetas cuyo resultado es el item dado, las de crafteo primero. */
    static List<RecipeHolder<?>> que(Item item) {
        Minecraft mc = Minecraft.getInstance();
        List<RecipeHolder<?>> l = new ArrayList<>();
        // Without a loaded client world there is no recipe manager, so the result is an empty list
        // rather than null.
        if (mc.level == null) return l;
        for (RecipeHolder<?> r : mc.level.getRecipeManager().getRecipes()) {
            ItemStack res = resultado(r.value());
            if (!res.isEmpty() && res.is(item)) l.add(r);
        }
        // List.sort is stable, so crafting recipes move to the front while every group keeps the
        // manager's iteration order.
        l.sort(Comparator.comparingInt(r -> r.value() instanceof CraftingRecipe ? 0 : 1));
        return l;
    }

    /** Receta por id, o null si no existe o no hay mundo. */
    static RecipeHolder<?> porId(String id) {
        Minecraft mc = Minecraft.getInstance();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // Returns null when there is no world, when the id cannot be parsed as a ResourceLocation,
        // or when the manager has no recipe with that key.
        return mc.level == null || rl == null ? null
                : mc.level.getRecipeManager().byKey(rl).orElse(null);
    }

    /**
     * Mod recipe types are read from their own fields, and these checks run before the world
     * check, so they work without a level. A RecetaMaquina with no outputs gives EMPTY.
     */
    static ItemStack resultado(Recipe<?> r) {
        Minecraft mc = Minecraft.getInstance();
        if (r instanceof RecetaMaquina m)
            return m.salidas().isEmpty() ? ItemStack.EMPTY : m.salidas().get(0).item();
        if (r instanceof RecetaFundicion f) return f.resultado();
        if (r instanceof RecetaFabricador f) return f.salida();
        if (r instanceof RecetaAstillero a) return a.salida();
        // Vanilla getResultItem needs registry access from the world. A null result or a thrown
        // RuntimeException both become EMPTY, so callers only ever test isEmpty.
        if (mc.level == null) return ItemStack.EMPTY;
        try {
            ItemStack res = r.getResultItem(mc.level.registryAccess());
            return res == null ? ItemStack.EMPTY : res;
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    /** La máquina que hace esta receta. */
    static ItemStack maquina(Recipe<?> r) {
        // Picks the stack shown as the block that runs the recipe. Known recipe classes are
        // matched first, then the path of the recipe type's registry key.
        if (r instanceof CraftingRecipe) return new ItemStack(Items.CRAFTING_TABLE);
        if (r instanceof AbstractCookingRecipe) return new ItemStack(Items.FURNACE);
        if (r instanceof RecetaFabricador) return new ItemStack(ModBloques.NUCLEO_FABRICADOR.get());
        if (r instanceof RecetaFundicion) return new ItemStack(ModBloques.NUCLEO_FUNDICION.get());
        if (r instanceof RecetaAstillero) return new ItemStack(ModBloques.ASTILLERO_COHETES.get());
        // An unregistered type gives an empty path, which matches none of the names below and
        // falls through to the crafting table.
        ResourceLocation tipo = BuiltInRegistries.RECIPE_TYPE.getKey(r.getType());
        String t = tipo == null ? "" : tipo.getPath();
        if (t.equals("condensador")) return new ItemStack(ModBloques.NUCLEO_CONDENSADOR.get());
        if (t.equals("mesa_implantes") || t.equals("implant_table"))
            return new ItemStack(ModBloques.MESA_IMPLANTES.get());
        // Any type path that TipoProcesado recognises selects that processing block from
        // ModBloques.PROCESADO.
        TipoProcesado procesado = TipoProcesado.porId(t);
        if (procesado != null) return new ItemStack(ModBloques.PROCESADO.get(procesado).get());
        return new ItemStack(Items.CRAFTING_TABLE);
    }

    static final int ALTO = 132;

    /** Lado de una celda de la cuadrícula, en píxeles. */
    static final int CELDA = 36;

    /**
     * Builds the translated detail line for the bottom right of the card. An empty string means
     * dibujar draws nothing there.
     */
    private static String detalle(Recipe<?> r) {
        if (r instanceof RecetaMaquina m)
            return Component.translatable("wiki.celestech.receta.maquina",
                    String.format(Locale.ROOT, "%.1f", m.ticks() / 20f),
                    m.energia()).getString();
        if (r instanceof RecetaFabricador f)
            return Component.translatable("wiki.celestech.receta.fabricador",
                    f.tier(), f.energia()).getString();
        if (r instanceof RecetaFundicion f)
            return Component.translatable("wiki.celestech.receta.fundicion",
                    f.fusion()).getString();
        if (r instanceof RecetaAstillero a)
            return Component.translatable("wiki.celestech.receta.astillero",
                    a.tier(), a.energia()).getString();
        if (r instanceof AbstractCookingRecipe c) {
            return Component.translatable("wiki.celestech.receta.horno",
                    String.format(Locale.ROOT, "%.1f", c.getCookingTime() / 20f)).getString();
        }
        return "";
    }

    /**
     * Screen rectangle from (x0, y0) to (x1, y1) holding the item or the fluid drawn there. The
     * unused one is EMPTY.
     */
    record Hueco(int x0, int y0, int x1, int y1, ItemStack item, FluidStack fluido) {}

    /** Alto del dibujo según las medidas (cuadrícula + fluidos + margen). */
    static int alto(Recipe<?> r) {
        int[] m = medidas(r);
        int filas = Math.max(2, Math.max(m[0], m[1]));
        // The grid always reserves at least 2 rows. Example: a crafting recipe gives medidas
        // {3,1,0}, so 12 + 3*36 + 0 + 24 = 144. A machine recipe with 4 inputs, 1 output and 1
        // fluid gives 2 rows, so 12 + 72 + 14 + 24 = 122.
        return 12 + filas * CELDA + m[2] * 14 + 24;
    }

    /**
     * Dibuja la receta, apunta en huecos qué hay en cada sitio para los
     * tooltips y devuelve el alto usado.
     */
    static int dibujar(GuiGraphics g, Font font, Recipe<?> r,
            int x, int y, int ancho, float t, List<Hueco> huecos) {
        int[] m = medidas(r);
        int filas = Math.max(2, Math.max(m[0], m[1]));
        int alto = alto(r);
        // Translucent background over the full card height, then a 3-pixel opaque accent bar on
        // the left edge.
        g.fill(x, y, x + ancho, y + alto, 0x30000000);
        g.fill(x, y, x + 3, y + alto, 0xA0FF8A1F);

        int gx = x + 14, gy = y + 12;
        List<ItemStack> entradas = new ArrayList<>();
        List<FluidStack> fluidoEntrada = new ArrayList<>();
        List<FluidStack> fluidoSalida = new ArrayList<>();
        List<ItemStack> salidas = new ArrayList<>();
        List<String> prob = new ArrayList<>();

        // Entradas, cada una en su posición real (3×3 según el ancho de la receta).
        if (r instanceof CraftingRecipe c) {
            // A shapeless crafting recipe is laid out as if it were 3 wide.
            int w = c instanceof ShapedRecipe s ? s.getWidth() : 3;
            List<Ingredient> ing = c.getIngredients();
            for (int i = 0; i < 9; i++) {
                int cx = gx + (i % 3) * 36, cy = gy + (i / 3) * 36;
                g.fill(cx, cy, cx + 36 - 2, cy + 36 - 2, 0x40000000);
                int col = i % 3, fila = i / 3;
                // For a shaped recipe, grid column col maps to ingredient fila*w+col, and columns
                // beyond the recipe width get -1. With width 2, the cell at column 1, row 1 reads
                // ingredient 3. Rows past the recipe height are left empty by the k < ing.size()
                // check.
                int k = c instanceof ShapedRecipe ? (col < w ? fila * w + col : -1) : i;
                ItemStack st = k >= 0 && k < ing.size()
                        ? turno(opciones(ing.get(k)), t, 0) : ItemStack.EMPTY;
                if (!st.isEmpty()) huecos.add(item(g, font, st, cx + 1, cy + 1));
            }
            salidas.add(resultado(r));
        } else {
            if (r instanceof RecetaMaquina ma) {
                // turno takes the option for the current t and forces the stack count to the
                // ingredient's count, so the cell shows how many are needed.
                for (var s : ma.entradas()) entradas.add(turno(s.getItems(), t, s.count()));
                for (var f : ma.fluidosEntrada()) fluidoEntrada.add(fluido(f, t));
                for (var s : ma.salidas()) {
                    salidas.add(s.item());
                    // Guaranteed outputs get an empty label. Others get a rounded percentage, so a
                    // probability of 0.25 shows as "25%".
                    prob.add(s.segura() ? "" : Math.round(s.probabilidad() * 100) + "%");
                }
                for (var f : ma.fluidosSalida()) fluidoSalida.add(f);
            } else if (r instanceof RecetaFabricador f) {
                for (var s : f.entradas()) entradas.add(turno(s.getItems(), t, s.count()));
                salidas.add(f.salida());
            } else if (r instanceof RecetaFundicion f) {
                for (var s : f.entradas()) entradas.add(turno(s.getItems(), t, s.count()));
                salidas.add(f.resultado());
            } else if (r instanceof RecetaAstillero a) {
                for (var s : a.entradas()) entradas.add(turno(s.getItems(), t, s.count()));
                for (var f : a.fluidos()) fluidoEntrada.add(fluido(f, t));
                salidas.add(a.salida());
            } else {
                for (Ingredient i : r.getIngredients()) entradas.add(turno(opciones(i), t, 0));
                salidas.add(resultado(r));
            }
            // Only the first 9 inputs fit the 3x3 grid, and only the cells that are used get a
            // background.
            for (int i = 0; i < entradas.size() && i < 9; i++) {
                int cx = gx + (i % 3) * 36, cy = gy + (i / 3) * 36;
                g.fill(cx, cy, cx + 36 - 2, cy + 36 - 2, 0x40000000);
                if (!entradas.get(i).isEmpty())
                    huecos.add(item(g, font, entradas.get(i), cx + 1, cy + 1));
            }
        }

        // La máquina y las salidas, a la derecha.
        int ax = gx + 3 * 36 + 14;
        // The arrow's vertical centre is the middle of the grid minus 8. The machine icon sits 40
        // pixels above it.
        int ay = gy + (filas * 36) / 2 - 8;
        ItemStack maq = maquina(r);
        huecos.add(item(g, font, maq, ax + 22, ay - 40));
        g.fill(ax, ay + 6, ax + 70, ay + 10, 0xFFFF8A1F);
        // Arrowhead made of 8 one-pixel columns whose height shrinks from 16 at k=0 to 2 at k=7,
        // giving a triangle that points right at the end of the 70-pixel bar.
        for (int k = 0; k < 8; k++)
            g.fill(ax + 70 + k, ay + 8 - (8 - k), ax + 71 + k, ay + 8 + (8 - k), 0xFFFF8A1F);
        TextoFino.ajustado(g, font, maq.getHoverName().getString(),
                ax - 6, ay + 20, 94f, 0xFF8A919B, 1.1f);

        int sx = ax + 104;
        // Centres the output rows against the grid. Example: 3 grid rows and 1 output row start
        // (3-1)*36/2 = 36 pixels down.
        int sy = gy + Math.max(0, (filas - m[1]) * 36 / 2);
        // Outputs use 2 columns and at most 6 cells, which matches the row count that medidas
        // gives for salidas.
        for (int i = 0; i < salidas.size() && i < 6; i++) {
            int cx = sx + (i % 2) * 36, cy = sy + (i / 2) * 36;
            g.fill(cx, cy, cx + 36 - 2, cy + 36 - 2, 0x50FF8A1F);
            huecos.add(item(g, font, salidas.get(i), cx + 1, cy + 1));
            if (i < prob.size() && !prob.get(i).isEmpty())
                TextoFino.dibujar(g, font, prob.get(i), cx + 2, cy + 36 - 12, 0xFFFFC24D, 0.9f);
        }

        // Fluidos.
        int fy = gy + filas * 36 + 4;
        int fx = gx;
        // Each fluid line advances fy by 14, the same per-line height that alto reserves. Inputs
        // are marked "+ " and outputs "→ ".
        for (var f : fluidoEntrada) fy = lineaFluido(g, font, f, fx, fy, "+ ", huecos);
        for (var f : fluidoSalida) fy = lineaFluido(g, font, f, fx, fy, "→ ", huecos);

        // Información según el tipo, a la derecha y abajo.
        String d = detalle(r);
        if (!d.isEmpty())
            TextoFino.derecha(g, font, d, x + ancho - 8, y + alto - 16, 0xFF8A919B, 1.1f);
        return alto;
    }

    private static FluidStack fluido(SizedFluidIngredient f, float t) {
        // (int) t is taken before the modulo, so the option changes once per whole unit of t. The
        // copy keeps the ingredient's own stacks untouched.
        var op = f.getFluids();
        return op.length == 0 ? FluidStack.EMPTY
                : op[(int) t % op.length].copy();
    }

    private static int lineaFluido(GuiGraphics g, Font font,
            FluidStack f, int x, int y, String flecha, List<Hueco> huecos) {
        // An empty fluid still uses its 14-pixel line, so the height stays equal to what alto
        // counted, but it adds no Hueco.
        if (f.isEmpty()) return y + 14;
        int color = IClientFluidTypeExtensions
                .of(f.getFluid()).getTintColor(f);
        // The tint's alpha is forced to opaque so the 8x8 swatch always shows.
        g.fill(x, y + 1, x + 8, y + 9, 0xFF000000 | color);
        String txt = flecha + f.getHoverName().getString() + ", "
                + String.format(Locale.ROOT, "%,d", f.getAmount()) + " mB";
        TextoFino.dibujar(g, font, txt, x + 12, y, 0xFFC9D1DB, 1.1f);
        // The hit box width scales the font width by 1.1 to match the scale that TextoFino draws
        // the text at.
        huecos.add(new Hueco(x, y, x + 12 + (int) (font.width(txt) * 1.1f), y + 11,
                ItemStack.EMPTY, f));
        return y + 14;
    }

    /** Filas de entradas, filas de salidas y número de líneas de fluido. */
    private static int[] medidas(Recipe<?> r) {
        // Crafting always uses the full 3x3 grid, one output row and no fluid lines.
        if (r instanceof CraftingRecipe) return new int[] {3, 1, 0};
        int ent, sal = 1, flu = 0;
        if (r instanceof RecetaMaquina m) {
            ent = m.entradas().size();
            sal = m.salidas().size();
            flu = m.fluidosEntrada().size() + m.fluidosSalida().size();
        } else if (r instanceof RecetaFabricador f) ent = f.entradas().size();
        else if (r instanceof RecetaFundicion f) ent = f.entradas().size();
        else if (r instanceof RecetaAstillero a) {
            ent = a.entradas().size();
            flu = a.fluidos().size();
        } else ent = r.getIngredients().size();
        // Rounds up to whole rows of 3, capped at 9 inputs and at least 1 row. For example, 5
        // inputs give (5+2)/3 = 2 rows.
        int filas = Math.max(1, (Math.min(ent, 9) + 2) / 3);
        // Rounds up to rows of 2 outputs, capped at 6 and at least 1, so 3 outputs give 2 rows.
        int salidas = Math.max(1, (Math.min(sal, 6) + 1) / 2);
        return new int[] {filas, salidas, flu};
    }

    static Hueco item(GuiGraphics g, Font font, ItemStack st, int x, int y) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // At 2x scale the 16-pixel item fills the 32x32 Hueco returned below. The push/pop keeps
        // that transform away from the rest of the drawing.
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(st, 0, 0);
        g.renderItemDecorations(font, st, 0, 0);
        g.pose().popPose();
        return new Hueco(x, y, x + 32, y + 32, st, FluidStack.EMPTY);
    }

    private static ItemStack[] opciones(Ingredient i) {
        // A null ingredient counts as having no options, so turno then returns EMPTY.
        return i == null ? new ItemStack[0] : i.getItems();
    }

    private static ItemStack turno(ItemStack[] op, float t, int cuantos) {
        if (op.length == 0) return ItemStack.EMPTY;
        ItemStack s = op[(int) t % op.length].copy();
        // A count of 0 keeps the option's own count. The count is only changed on the copy.
        if (cuantos > 0) s.setCount(cuantos);
        return s;
    }

    static List<ItemStack> lista(ItemStack... s) {
        // Returns a fixed-size list backed by the argument array.
        return Arrays.asList(s);
    }
}

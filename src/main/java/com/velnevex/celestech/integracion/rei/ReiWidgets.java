/*
 * Builds the REI widgets and entry ingredients that recipe displays use, taking their data from a
 * recipe panel view. Inputs and outputs become one EntryIngredient per slot. Item slots come first
 * and fluid slots follow. NeoForge fluid stacks are converted to Architectury stacks so REI can
 * hold them. The agregar methods append widgets to a list the caller owns, mixing drawables and
 * slots and layering them with z translation. The other methods return a single widget or draw
 * directly, and none of them keeps any state.
 */
package com.velnevex.celestech.integracion.rei;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.VistaPlano;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.integracion.PanelRecetaMaquina;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.widgets.Slot;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.gui.widgets.Widgets;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.util.EntryIngredients;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Fábrica de widgets reutilizables para los displays de REI: items y fluidos
 * con tooltip, lienzos, visor 3D de plano, slots de máquina, ranuras e
 * insignias.
 */
final class ReiWidgets {

    /**
     * Private so the class is only used through its static helpers.
     */
    private ReiWidgets() {
    }

    /**
     * Drawing callback whose mouse coordinates lienzo has already shifted into the canvas's local
     * space.
     */
    @FunctionalInterface
    interface Dibujo {
        void dibujar(GuiGraphics g, int mx, int my);
    }

    /** Convierte una lista de fluidos de NeoForge al EntryIngredient de REI. */
    static EntryIngredient fluidos(List<net.neoforged.neoforge.fluids.FluidStack> lista) {
        // All stacks in the list go into one ingredient, so REI treats them as alternatives for a
        // single slot. An amount of zero is raised to 1, and the components patch is carried over
        // to each new stack.
        List<EntryStack<dev.architectury.fluid.FluidStack>> out =
                new ArrayList<>(lista.size());
        for (net.neoforged.neoforge.fluids.FluidStack f : lista) {
            out.add(EntryStacks.of(
                    dev.architectury.fluid.FluidStack.create(f.getFluid(),
                            Math.max(1, f.getAmount()), f.getComponentsPatch())));
        }
        return EntryIngredient.of(out);
    }

    static List<EntryIngredient> entradasDe(PanelRecetaMaquina.Vista v) {
        // One ingredient per input slot, with items before fluids, so a fluid's index is offset by
        // the number of item inputs. A view with no inputs yields an empty list.
        List<EntryIngredient> l = new ArrayList<>();
        for (List<ItemStack> e : v.entradasItem()) {
            l.add(EntryIngredients.ofItemStacks(e));
        }
        for (List<net.neoforged.neoforge.fluids.FluidStack> f : v.entradasFluido()) {
            l.add(fluidos(f));
        }
        return l;
    }

    static List<EntryIngredient> salidasDe(PanelRecetaMaquina.Vista v) {
        List<EntryIngredient> l = new ArrayList<>();
        for (ItemStack s : v.salidasItem()) {
            // Cada salida se muestra con sus alternativas de celda.
            l.add(EntryIngredients.ofItemStacks(PanelRecetaMaquina.alternativasDeCelda(s)));
        }
        for (net.neoforged.neoforge.fluids.FluidStack f : v.salidasFluido()) {
            l.add(fluidos(List.of(f)));
        }
        return l;
    }

    /**
     * Lienzo genérico en coordenadas locales, con tooltip propio que se
     * dibuja después del contenido.
     */
    static Widget lienzo(Rectangle bounds, Dibujo dibujo,
            BiFunction<Double, Double, List<Component>> tooltip) {
        return Widgets.createDrawableWidget((g, mx, my, delta) -> {
            // The translation puts (0,0) at the top-left of bounds. With bounds.x 10 and the mouse
            // at x 25, dibujo receives 15.
            g.pose().pushPose();
            g.pose().translate(bounds.x, bounds.y, 0);
            dibujo.dibujar(g, mx - bounds.x, my - bounds.y);
            g.pose().popPose();
            // Checked after popPose, so the tooltip is placed in screen coordinates and drawn over
            // the content. A null tooltip function turns tooltips off, and an empty list shows
            // nothing.
            if (tooltip != null && bounds.contains(mx, my)) {
                List<Component> tt = tooltip.apply((double) (mx - bounds.x),
                        (double) (my - bounds.y));
                if (!tt.isEmpty()) {
                    g.renderTooltip(Minecraft.getInstance().font, tt, Optional.empty(), mx, my);
                }
            }
        });
    }

    /** Slot de item sin fondo, marcado como entrada o salida. */
    static Widget slotItem(int x, int y, List<ItemStack> items, boolean entrada) {
        Slot s = Widgets.createSlot(new Point(x, y)).entries(EntryIngredients.ofItemStacks(items))
                .disableBackground();
        // markInput or markOutput sets the slot's role for REI. The background is disabled, so no
        // frame is drawn by the slot itself.
        return entrada ? s.markInput() : s.markOutput();
    }

    /** Etiqueta del porcentaje de probabilidad. */
    static Widget insigniaProbabilidad(int x, int y, float probabilidad) {
        // Converts the fraction to a whole percent. For example, 0.125 becomes 12.5, which
        // Math.round turns into "13%".
        String texto = Math.round(probabilidad * 100) + "%";
        return Widgets.createDrawableWidget((g, mx, my, delta) -> {
            g.pose().pushPose();
            // z 250 lifts the text above item renders. After the 0.5 scale, the offsets 31 and 1
            // land about 15.5 and 0.5 screen pixels from (x, y).
            g.pose().translate(x, y, 250);
            g.pose().scale(0.5f, 0.5f, 1f);
            TextoFino.derecha(g, Minecraft.getInstance().font,
                    texto, 31, 1, 0xFFFFD27A, 1.3f);
            g.pose().popPose();
        });
    }

    /** Ranura de fluido con su cristal dibujado encima. */
    static void agregarFluido(List<Widget> out, int x, int y,
            List<net.neoforged.neoforge.fluids.FluidStack> alternativas, boolean entrada) {
        EntryIngredient ei = fluidos(alternativas);
        // The 16x44 rectangle covers a tall tank rather than a 16x16 item cell.
        Slot s = Widgets.createSlot(new Rectangle(x, y, 16, 44)).entries(
                        ei.map(stack -> {
                            Object valor = stack.getValue();
                            if (valor instanceof dev.architectury.fluid.FluidStack fs) {
                                // Fluids whose type temperature is below 200 K get an extra
                                // tooltip line showing Celsius and Kelvin. For example, 77 K gives
                                // round(-196.15) = -196. Any other value passes through unchanged.
                                int kelvin = fs.getFluid().getFluidType().getTemperature();
                                if (kelvin < 200) {
                                    return stack.tooltip(Component.translatable(
                                            "jei.celestech.temperatura",
                                            Math.round(kelvin - 273.15f), kelvin)
                                            .withStyle(ChatFormatting.AQUA));
                                }
                            }
                            return stack;
                        }))
                .disableBackground();
        // The slot is added before the glass drawable.
        out.add(entrada ? s.markInput() : s.markOutput());
        // El cristal se dibuja por delante de los ítems.
        out.add(Widgets.createDrawableWidget((g, mx, my, delta) -> {
            g.pose().pushPose();
            // z 220 places the glass above the fluid shown by the slot.
            g.pose().translate(0, 0, 220);
            PanelRecetaMaquina.dibujarCristal(g, x, y);
            g.pose().popPose();
        }));
    }

    /** Visor 3D de plano en un recuadro, con su ícono al centro. */
    static void agregarVisor3D(List<Widget> out, int x0, int y0, int x1, int y1,
            Plano plano, ItemStack icono) {
        out.add(Widgets.createDrawableWidget((g, mx, my, delta) -> {
            // The modulo keeps t below 1000 seconds. The first Estado value therefore grows by 14
            // per second from 200 and wraps back every 1000 seconds.
            float t = (net.minecraft.Util.getMillis() % 1_000_000L) / 1000f;
            float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            VistaPlano.dibujar(g, plano, x0, y0, x1, y1,
                    new VistaPlano.Estado(200f + t * 14f, 24f, 1f, 0xFFFFFFFF,
                            0f, -1f, plano.tierMinimo()), pt);
        }));
        // Centers the 16x16 icon slot in the box. For a box from 0 to 100, the center is 50, so
        // the slot spans 42 to 58.
        int sx = (x0 + x1) / 2 - 8;
        int sy = (y0 + y1) / 2 - 8;
        out.add(Widgets.createSlot(new Point(sx, sy)).entry(EntryStacks.of(icono))
                .disableBackground());
    }

    /**
     * Slot de máquina: el ícono se dibuja a 1,5x centrado sobre el hueco de
     * 16x16, con la animación de la máquina encima.
     */
    static void agregarMaquina1x1(List<Widget> out, int cx, int y,
            PanelRecetaMaquina.Maquina m, int ticks) {
        // Left edge of a 16-pixel slot centered on cx.
        int sx = cx - 8;
        out.add(Widgets.createDrawableWidget((g, mx, my, delta) -> {
            g.pose().pushPose();
            // At 1.5x the icon is 24 pixels wide. Shifting it 4 pixels left and up centers it over
            // the 16-pixel slot, since (24-16)/2 = 4.
            g.pose().translate(sx - 4, y - 4, 0);
            g.pose().scale(1.5f, 1.5f, 1f);
            g.renderItem(m.icono(), 0, 0);
            g.pose().popPose();
            g.pose().pushPose();
            // The animation is drawn in half-scale space at z 200, so it sits over the enlarged
            // icon.
            g.pose().translate(sx, y, 200);
            g.pose().scale(0.5f, 0.5f, 1f);
            PanelRecetaMaquina.animar(g, m.animacion(), 16, 16,
                    PanelRecetaMaquina.tiempo(), PanelRecetaMaquina.fase(ticks));
            g.pose().popPose();
        }));
        // An invisible slot over the icon gives it REI hover and lookup.
        out.add(Widgets.createSlot(new Point(sx, y)).entry(EntryStacks.of(m.icono()))
                .disableBackground());
    }

    /** Ranuras de entradas y salidas del panel de receta. */
    static void dibujarRanurasPanel(GuiGraphics g, PanelRecetaMaquina.Vista v) {
        // Frames only the item cells, using the panel's layout. Inputs start at x 7 and outputs
        // start at xSalidas. itemY receives the count, so the vertical placement depends on how
        // many items there are. Fluid slots get no frame here.
        int ni = v.entradasItem().size();
        for (int i = 0; i < ni; i++) {
            ChasisFino.ranura(g, PanelRecetaMaquina.itemX(7, i),
                    PanelRecetaMaquina.itemY(ni, i));
        }
        int xs = PanelRecetaMaquina.xSalidas(v);
        int no = v.salidasItem().size();
        for (int i = 0; i < no; i++) {
            ChasisFino.ranura(g, PanelRecetaMaquina.itemX(xs, i),
                    PanelRecetaMaquina.itemY(no, i));
        }
    }
}

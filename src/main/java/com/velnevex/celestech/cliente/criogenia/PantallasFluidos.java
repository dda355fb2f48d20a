package com.velnevex.celestech.cliente.criogenia;

import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.criogenia.CentrifugadoraBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosMenu;
import com.velnevex.celestech.criogenia.RecetasGases;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Despacho de las pantallas de la familia de fluidos: abierta conectada (según la clase del BE)
 * o en seco sobre un monitor (la réplica para la imagen del monitor en el mundo).
 */
public final class PantallasFluidos {

    private PantallasFluidos() {}

    /** La centrifugadora tiene su propia pantalla; el resto, la del criogenizador. */
    public static AbstractContainerScreen<MaquinaFluidosMenu> para(MaquinaFluidosMenu menu, Inventory inv, Component titulo) {
        if (menu.maquina instanceof CentrifugadoraBE) return new CentrifugadoraScreen(menu, inv, titulo);
        return new CriogenizadorScreen(menu, inv, titulo);
    }

    /** Réplica en seco de la pantalla para el monitor, con los datos de la máquina. */
    public static PantallaEnMonitor enMonitor(MaquinaFluidosBE m) {
        Minecraft mc = Minecraft.getInstance();
        // Needs a local player, so this only works once the client is in a world.
        var inv = mc.player.getInventory();
        // Window id 0 and a fresh menu over the player's inventory, so this copy is never
        // registered as an open container; it only reads the machine's data.
        var pantalla = para(new MaquinaFluidosMenu(0, inv, m, m.datos()), inv, m.getDisplayName());
        // init has to run before drawing so the screen lays out its widgets for the 300x256
        // canvas.
        pantalla.init(mc, 300, 256); // tamaño fijo del lienzo del monitor
        // The cast holds only while both CentrifugadoraScreen and CriogenizadorScreen implement
        // PantallaEnMonitor.
        return (PantallaEnMonitor) pantalla;
    }

    /** Líneas de ayuda de un fluido (con sus números como argumentos). */
    public static void ayuda(List<String> lineas, List<Integer> colores, String fluido) {
        String clave = "gui.celestech.fluidos.ayuda." + fluido;
        // Fluids with no translation key add no line and no colour, which keeps both lists the
        // same length.
        if (!I18n.exists(clave)) return;
        Object[] datos = switch (fluido) {
            case "oxigeno_liquido" -> numeros(RecetasGases.OXIGENO_A_LIQUIDO.consumo(), RecetasGases.OXIGENO_A_LIQUIDO.produce());
            case "hidrogeno_liquido" -> numeros(RecetasGases.HIDROGENO_A_LIQUIDO.consumo(), RecetasGases.HIDROGENO_A_LIQUIDO.produce());
            case "nitrogeno_liquido" -> numeros(RecetasGases.NITROGENO_A_LIQUIDO.consumo(), RecetasGases.NITROGENO_A_LIQUIDO.produce());
            case "helio_liquido" -> numeros(RecetasGases.HELIO_A_LIQUIDO.consumo(), RecetasGases.HELIO_A_LIQUIDO.produce());
            // A fluid that has a key but no recipe here is translated with no arguments.
            default -> new Object[0];
        };
        // Each line gets its colour at the same index, so the two lists must always grow together.
        lineas.add(Component.translatable(clave, datos).getString()); colores.add(0xFF7FD8E8);
        if (fluido.equals("hidrogeno_liquido")) {
            lineas.add(Component.translatable(clave + ".2", numeros(RecetasGases.HIDROGENO_A_LIQUIDO.refrigerante())).getString());
            colores.add(0xFF7FD8E8);
        }
    }

    private static Object[] numeros(int... valores) {
        Object[] r = new Object[valores.length];
        // The German locale uses a dot as the thousands separator, e.g. 12000 prints as "12.000"
        // whatever the client's language.
        for (int i = 0; i < valores.length; i++) r[i] = String.format(Locale.GERMAN, "%,d", valores[i]);
        return r;
    }
}

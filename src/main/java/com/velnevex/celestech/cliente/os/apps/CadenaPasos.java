/*
 * Draws the diagnostic step list for the fluid machines: four steps for the cryogenizer and three
 * otherwise, each with a state square, a label and, where valorDe has one, a value. The step
 * states, the failing step and the cause are all decoded from the single diagnostic int the menu
 * holds. The cause picks a translated hint through pistaDe, whose numbers come from gasNecesario
 * and lotesDeRefrigerante, and that hint is wrapped below the rows.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EnvolverTexto;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.criogenia.DiagnosticoFluidos;
import com.velnevex.celestech.criogenia.MaquinaFluidosMenu;
import com.velnevex.celestech.criogenia.RecetasGases;
import com.velnevex.celestech.registro.ModFluidos;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Lista de estado de la cadena: cada paso con su indicador, su valor actual y
 * el paso que falla resaltado y parpadeando, con la causa debajo.
 */
final class CadenaPasos {

    /**
     * Fixed screen positions in pixels: rows sit 12 apart from Y_FILAS, and hint text may not
     * reach below Y_FIN.
     */
    private static final int X = 428;
    private static final int Y_TITULO = 163;
    private static final int Y_FILAS = 177;
    private static final int ALTO_FILA = 12;
    private static final int ANCHO = 140;
    private static final int Y_FIN = 265;

    private CadenaPasos() {}

    static void dibujar(GuiGraphics g, Font font, MaquinaFluidosMenu menu,
                        boolean criogenizador, float t) {
        int diag = menu.diagnostico();
        String[] pasos = criogenizador
                ? new String[] { "energia", "gas", "refrigerante", "salida" }
                : new String[] { "energia", "mezcla", "salidas" };
        // When this is negative no row index matches it, so no row is highlighted or blinks.
        int falla = DiagnosticoFluidos.pasoQueFalla(diag);

        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.pasos").getString(),
                X, Y_TITULO, ANCHO, 0xFF5CA8E6, 1.05f);

        for (int i = 0; i < pasos.length; i++) {
            int y = Y_FILAS + i * ALTO_FILA;
            int como = DiagnosticoFluidos.estadoDe(diag, i);
            // States 1 to 3 each get their own colour; 0 and any unknown value fall back to grey.
            int color = switch (como) {
                case 1 -> 0xFF58D68D;
                case 2 -> 0xFFFFD27A;
                case 3 -> 0xFFFF6A5A;
                default -> 0xFF556070;
            };

            if (i == falla) {
                // Resalta la fila del paso que falla.
                DibujoGui.rect(g, X - 4, y - 1, X + ANCHO + 4, y + ALTO_FILA - 2,
                        DibujoGui.alfa(color, 0x26));
            }

            // The failing row's square blinks. It is fully lit while sin(7t) > −0.2, about 56% of
            // each cycle of 2π/7 ≈ 0.9 in t, and faded to alpha 0x46 otherwise.
            boolean enciende = i != falla || Mth.sin(t * 7f) > -0.2f;
            DibujoGui.rect(g, X, y + 1, X + 7, y + 8,
                    enciende ? color : DibujoGui.alfa(color, 0x46));

            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.fluidos.paso." + pasos[i]).getString(),
                    X + 12, y,
                    78,
                    como == 0 ? 0xFF7D8A99 : 0xFFEBF1F7, 0.9f);

            // A null value draws nothing, leaving the right side of that row empty.
            String valor = valorDe(menu, criogenizador, i);
            if (valor != null) {
                TextoFino.derechaAjustado(g, font, valor, X + ANCHO, y,
                        52, color, 0.85f);
            }
        }

        // Bajo la cadena: la causa del fallo, recortada para no pasar de Y_FIN.
        Component pista = pistaDe(menu, criogenizador, DiagnosticoFluidos.causaDe(diag));
        if (pista != null) {
            // The hint is red only when the failing step is in state 3. It is amber when that step
            // is in another state or when no step fails.
            int color = falla >= 0 && DiagnosticoFluidos.estadoDe(diag, falla) == 3
                    ? 0xFFFF6A5A : 0xFFFFD27A;
            int y0 = Y_FILAS + pasos.length * ALTO_FILA + 3;
            List<String> lineas = EnvolverTexto.lineas(font, pista.getString(), ANCHO, 0.8f);
            // Lines are 9 pixels apart and each needs 8 pixels above Y_FIN. With four rows the
            // hint starts at 228 and fits four lines; with three rows it starts at 216 and fits
            // five.
            for (int i = 0; i < lineas.size() && y0 + i * 9 + 8 <= Y_FIN; i++) {
                TextoFino.dibujar(g, font, lineas.get(i), X, y0 + i * 9, color, 0.8f);
            }
        }
    }

    /**
     * Step 0 shows energia() as a percentage, e.g. 0.456 → 46%. Step 1 always shows tank 0,
     * reading 0 mB when it is zero or less. Step 2 shows tank 1 only for the cryogenizer and only
     * when it holds something. Every other step has no value.
     */
    private static String valorDe(MaquinaFluidosMenu menu, boolean criogenizador, int paso) {
        if (paso == 0) {
            return Math.round(menu.energia() * 100f) + "%";
        } else if (paso == 1) {
            int mb = menu.cantidad(0);
            return mb > 0 ? Numeros.miles(mb) + " mB" : "0 mB";
        } else if (criogenizador && paso == 2) {
            int mb = menu.cantidad(1);
            return mb > 0 ? Numeros.miles(mb) + " mB" : null;
        }
        return null;
    }

    /** Pista para la causa del fallo, o null si no hay ninguna. */
    private static Component pistaDe(MaquinaFluidosMenu menu, boolean criogenizador, int causa) {
        // Case 4 fills in the current and required gas amounts plus the vent label. Case 5 fills
        // in half (at least 1) and all of the hydrogen recipe's coolant. Any unlisted cause yields
        // null, so no hint is drawn.
        return switch (causa) {
            case 1 ->
                    Component.translatable("gui.celestech.fluidos.causa.sin_energia");
            case 2 ->
                    Component.translatable("gui.celestech.fluidos.causa.sin_gas");
            case 3 ->
                    Component.translatable("gui.celestech.fluidos.causa.tuberia_liquidos");
            case 4 ->
                    Component.translatable("gui.celestech.fluidos.causa.gas_poco",
                            Numeros.miles(menu.cantidad(0)),
                            Numeros.miles(gasNecesario(menu, criogenizador)),
                            Component.translatable("gui.celestech.fluidos.ventear"));
            case 5 ->
                    Component.translatable("gui.celestech.fluidos.pista.criogenizador.refrigerante",
                            Math.max(1, RecetasGases.HIDROGENO_A_LIQUIDO.refrigerante() / 2),
                            RecetasGases.HIDROGENO_A_LIQUIDO.refrigerante());
            case 6 ->
                    Component.translatable("gui.celestech.fluidos.causa.poco_refrigerante",
                            lotesDeRefrigerante(menu));
            case 7 -> Component.translatable(
                    criogenizador ? "gui.celestech.fluidos.pista.criogenizador.llena"
                            : "gui.celestech.fluidos.pista.centrifugadora.llena");
            case 8 ->
                    Component.translatable("gui.celestech.fluidos.causa.frio_tuberia");
            case 9 ->
                    Component.translatable("gui.celestech.fluidos.pista.criogenizador.evaporando");
            case 10 ->
                    Component.translatable("gui.celestech.fluidos.causa.sin_mezcla");
            case 11 ->
                    Component.translatable("gui.celestech.fluidos.causa.apagada");
            case 12 ->
                    Component.translatable("gui.celestech.fluidos.pista.criogenizador.ventilando");
            default -> null;
        };
    }

    /** Consumo de la receta que corresponde al gas del tanque; 1000 si ninguna encaja. */
    private static int gasNecesario(MaquinaFluidosMenu menu, boolean criogenizador) {
        // The first recipe that matches tank 0's fluid wins: liquefactions are matched by esDe for
        // the cryogenizer, and separations by their input test otherwise.
        FluidStack gas = menu.maquina.tanques()[0].getFluid();
        if (criogenizador) {
            for (RecetasGases.Licuado r : RecetasGases.LICUADOS) {
                if (r.esDe(gas)) return r.consumo();
            }
        } else {
            for (RecetasGases.Separacion r : RecetasGases.SEPARACIONES) {
                if (r.entrada().test(gas)) return r.consumo();
            }
        }
        return 1000;
    }

    /** Lotes que el depósito de refrigerante aguanta al coste del hidrógeno; el helio líquido cuesta la mitad. */
    private static int lotesDeRefrigerante(MaquinaFluidosMenu menu) {
        int pide = RecetasGases.HIDROGENO_A_LIQUIDO.refrigerante();
        if (menu.maquina.tanques()[1].getFluid().is((Fluid) ModFluidos.HELIO_LIQUIDO.fuente().get())) {
            pide = Math.max(1, pide / 2);
        }
        // Integer division rounds down, and max(1, …) keeps a zero cost from dividing by zero. For
        // example, a cost of 100 with 350 mB in tank 1 gives 3 batches, or 7 with liquid helium at
        // cost 50.
        return menu.cantidad(1) / Math.max(1, pide);
    }
}

package com.velnevex.celestech.cliente.comun;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Parte un texto en líneas que caben en un ancho al dibujarse a una escala.
 */
public final class EnvolverTexto {

    private EnvolverTexto() {
    }

    /**
     * Las líneas del texto, cortadas por palabras, que caben en {@code ancho} píxeles de
     * pantalla dibujadas a {@code escala}. Una palabra que no cabe sola se parte por letras.
     */
    public static List<String> lineas(Font font, String texto, int ancho, float escala) {
        // El ancho disponible en píxeles de la fuente sin escalar.
        float max = ancho / escala;
        List<String> lineas = new ArrayList<>();
        // Limit -1 keeps trailing empty paragraphs. Each paragraph, empty or not, adds at least
        // one line.
        for (String parrafo : texto.split("\n", -1)) {
            StringBuilder linea = new StringBuilder();
            for (String palabra : parrafo.split(" +")) {
                // Leading spaces give an empty first token.
                if (palabra.isEmpty()) continue;
                String prueba = linea.isEmpty() ? palabra : linea + " " + palabra;
                // Widths are compared in unscaled font pixels. Example: width 100 at scale 0.5
                // allows 200.
                if (font.width(prueba) <= max) {
                    linea.setLength(0);
                    linea.append(prueba);
                    continue;
                }
                if (!linea.isEmpty()) {
                    lineas.add(linea.toString());
                    linea.setLength(0);
                }
                // La palabra sola no cabe: se parte por letras.
                while (font.width(palabra) > max && palabra.length() > 1) {
                    // Shortens one letter at a time but never below one, so a single glyph wider
                    // than the limit still forms its own line.
                    int n = palabra.length() - 1;
                    while (n > 1 && font.width(palabra.substring(0, n)) > max) n--;
                    lineas.add(palabra.substring(0, n));
                    palabra = palabra.substring(n);
                }
                // The leftover piece starts the next line, since linea is always empty here.
                linea.append(palabra);
            }
            lineas.add(linea.toString());
        }
        return lineas;
    }
}

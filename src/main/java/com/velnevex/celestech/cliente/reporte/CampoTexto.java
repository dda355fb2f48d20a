package com.velnevex.celestech.cliente.reporte;

import com.velnevex.celestech.cliente.comun.TextoFino;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Campo de texto de la app de reportes, de una línea o de varias: guarda el texto con su cursor,
 * lo parte en líneas a la anchura de su caja, lo dibuja siguiendo al cursor y atiende letras,
 * teclas de edición y clics.
 */
public final class CampoTexto {
    // Códigos de tecla de GLFW.
    private static final int INTRO = 257, INTRO_NUM = 335, BORRAR = 259, SUPRIMIR = 261,
            DERECHA = 262, IZQUIERDA = 263, ABAJO = 264, ARRIBA = 265, INICIO = 268, FIN = 269, V = 86;
    /** Bit de Ctrl en los modificadores. */
    private static final int CTRL = 2;
    /**
     * Inner padding in px on every side. Text starts at x0 + MARGEN, and the visible line count is
     * taken from the box height minus twice this.
     */
    private static final int MARGEN = 6;

    private final int max;
    private final boolean multi;

    /** El texto actual; lo lee la app. */
    public String texto = "";
    private int cursor;

    // Lo del último dibujo, para los clics.
    private int x0, y0, x1, y1;
    private float escala = 1f;
    /**
     * First visible line when multi-line. On a single line it is instead the index of the first
     * visible character.
     */
    private int primera;
    /**
     * Each entry is {start, end}, end exclusive, as offsets into texto. It is rebuilt on every
     * draw, so clicks and keys work on the last frame's layout, and it stays empty until the first
     * draw.
     */
    private List<int[]> lineas = List.of();

    public CampoTexto(int max, boolean multi) {
        this.max = max;
        this.multi = multi;
    }

    /** Pone el texto (recortado a su máximo y, si es de una línea, sin saltos) y lleva el cursor al final. */
    public void poner(String nuevo) {
        String t = multi ? nuevo : nuevo.replace('\n', ' ').replace('\r', ' ');
        // Newlines are replaced before cutting, so a single-line field never holds more than max
        // characters and never a line break.
        texto = t.length() > max ? t.substring(0, max) : t;
        cursor = texto.length();
    }

    /** Si el punto cae dentro de la caja del último dibujo. */
    public boolean dentro(double mx, double my) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    private int altoLinea(Font font) {
        // Never below 1, so visibles and clic never divide by zero. Example: lineHeight 9 at scale
        // 0.5 gives round(5.5) = 6.
        return Math.max(1, Math.round((font.lineHeight + 2) * escala));
    }

    private int visibles(Font font) {
        // Example: a box 100 px high with line height 11 shows (100 - 12) / 11 = 8 lines.
        return multi ? Math.max(1, (y1 - y0 - 2 * MARGEN) / altoLinea(font)) : 1;
    }

    /** Lleva el cursor a donde se hizo clic. */
    public void clic(Font font, double mx, double my) {
        if (lineas.isEmpty()) {
            cursor = texto.length();
            return;
        }
        // A single-line field has only one entry, so its line index starts at 0.
        int i = (multi ? primera : 0) + (int) Math.floor((my - y0 - MARGEN) / altoLinea(font));
        i = Math.max(0, Math.min(lineas.size() - 1, i));
        int[] l = lineas.get(i);
        int x = x0 + MARGEN;
        int c = l[0];
        // Avanza mientras el clic quede más allá de la mitad de la siguiente letra.
        while (c < l[1]) {
            // Characters are measured one at a time, the same way partir splits lines.
            float w = font.width(texto.substring(c, c + 1)) * escala;
            if (mx < x + w / 2) break;
            x += w;
            c++;
        }
        // The text may have changed since the layout was built, so the cursor is clamped to its
        // length.
        cursor = Math.min(c, texto.length());
    }

    /** Escribe una letra en el cursor si cabe. */
    public void letra(char c) {
        // Control characters, '\n' included, are ignored here. Line breaks only come from Intro or
        // a paste. A full field inserts nothing.
        if (c < ' ' || texto.length() >= max) return;
        texto = texto.substring(0, cursor) + c + texto.substring(cursor);
        cursor++;
    }

    /** Una tecla de edición; {@code true} si la ha usado. */
    public boolean tecla(int tecla, int mods) {
        switch (tecla) {
            case BORRAR -> {
                if (cursor > 0) {
                    texto = texto.substring(0, cursor - 1) + texto.substring(cursor);
                    cursor--;
                }
            }
            case SUPRIMIR -> {
                if (cursor < texto.length()) texto = texto.substring(0, cursor) + texto.substring(cursor + 1);
            }
            case IZQUIERDA -> cursor = Math.max(0, cursor - 1);
            case DERECHA -> cursor = Math.min(texto.length(), cursor + 1);
            case INICIO -> cursor = inicioDeLinea();
            case FIN -> cursor = finDeLinea();
            case ARRIBA, ABAJO -> {
                // Returning false lets the caller use up and down on a single-line field.
                if (!multi) return false;
                moverLinea(tecla == ARRIBA ? -1 : 1);
            }
            case INTRO, INTRO_NUM -> {
                // En los de una línea, Intro no es suyo.
                if (!multi || texto.length() >= max) return multi;
                texto = texto.substring(0, cursor) + '\n' + texto.substring(cursor);
                cursor++;
            }
            case V -> {
                // Plain V is left alone; the letter itself arrives through letra.
                if ((mods & CTRL) == 0) return false;
                pegar(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void pegar(String pegado) {
        // '\r' is always dropped. On a single line, '\n' becomes a space.
        String p = multi ? pegado.replace("\r", "") : pegado.replace('\n', ' ').replace("\r", "");
        StringBuilder limpio = new StringBuilder();
        // Any other control character, tab included, is dropped.
        for (char c : p.toCharArray()) if (c >= ' ' || c == '\n') limpio.append(c);
        // Only what fits is inserted. Example: max 100, 95 used, a 10-character paste inserts 5.
        int cabe = Math.max(0, max - texto.length());
        String trozo = limpio.length() > cabe ? limpio.substring(0, cabe) : limpio.toString();
        texto = texto.substring(0, cursor) + trozo + texto.substring(cursor);
        cursor += trozo.length();
    }

    private int lineaDelCursor() {
        if (!multi) return 0;
        for (int i = 0; i < lineas.size(); i++) {
            int[] l = lineas.get(i);
            // El cursor al final de una línea partida va al principio de la siguiente.
            if (cursor >= l[0] && (cursor < l[1] || cursor == l[1] && (i == lineas.size() - 1
                    || lineas.get(i + 1)[0] > l[1]))) return i;
        }
        // Reached when the cursor lies outside the last layout; it falls back to the last line.
        return Math.max(0, lineas.size() - 1);
    }

    private int inicioDeLinea() {
        if (!multi || lineas.isEmpty()) return 0;
        return lineas.get(lineaDelCursor())[0];
    }

    private int finDeLinea() {
        if (!multi || lineas.isEmpty()) return texto.length();
        return lineas.get(lineaDelCursor())[1];
    }

    private void moverLinea(int paso) {
        if (lineas.isEmpty()) return;
        int i = lineaDelCursor();
        int j = Math.max(0, Math.min(lineas.size() - 1, i + paso));
        if (i == j) return;
        int col = cursor - lineas.get(i)[0];
        // Keeps the column in characters, clamped to the end of the target line. Column 12 moved
        // onto a 5-character line lands at its end.
        cursor = Math.min(lineas.get(j)[0] + col, lineas.get(j)[1]);
    }

    /**
     * Parte {@code texto} en líneas de como mucho {@code ancho} px: por los saltos y, dentro de cada
     * párrafo, por el último espacio que cabe (o a media palabra si no hay ninguno).
     */
    private List<int[]> partir(Font font, String texto, float ancho) {
        List<int[]> l = new ArrayList<>();
        int inicio = 0;
        while (true) {
            int salto = texto.indexOf('\n', inicio);
            int finParrafo = salto < 0 ? texto.length() : salto;
            int a = inicio;
            do {
                int b = a;
                float w = 0;
                int espacio = -1;
                while (b < finParrafo) {
                    float wc = font.width(texto.substring(b, b + 1)) * escala;
                    // b > a lets at least one character onto each line even if it is wider than
                    // the box, so the loop always advances.
                    if (w + wc > ancho && b > a) break;
                    if (texto.charAt(b) == ' ') espacio = b;
                    w += wc;
                    b++;
                }
                // The break goes after the space, so it ends its line. A space at the very start
                // of the line is not used, which avoids an empty line.
                if (b < finParrafo && espacio > a) b = espacio + 1;
                l.add(new int[] {a, b});
                a = b;
            } while (a < finParrafo);
            if (salto < 0) break;
            // The '\n' belongs to no line. A cursor on it sits at the end of the line before.
            inicio = salto + 1;
        }
        return l;
    }

    /**
     * Dibuja la caja con su texto (o el texto de ayuda si está vacío y sin foco) y, con foco, el
     * cursor parpadeando.
     */
    public void dibujar(GuiGraphics g, Font font, int x0, int y0, int x1, int y1, boolean foco, float t,
                        int color, int colorCursor, float escala, String ayuda) {
        this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
        // Set before measuring, because partir, altoLinea and the single-line slice all read
        // this.escala.
        this.escala = TextoFino.nitida(g, escala);
        g.fill(x0, y0, x1, y1, foco ? 0xFF1E1A14 : 0xFF161A20);
        g.fill(x0, y1 - 2, x1, y1, foco ? colorCursor : 0x50FF8A1F);
        float ancho = x1 - x0 - 2f * MARGEN;
        int alto = altoLinea(font);
        if (multi) {
            lineas = partir(font, texto, ancho);
        } else {
            // De una línea: se ve el trozo que acaba en el cursor, o desde el principio si cabe.
            primera = 0;
            while (primera < cursor && font.width(texto.substring(primera, cursor)) * this.escala > ancho) primera++;
            int fin = primera;
            float w = 0;
            while (fin < texto.length()) {
                float wc = font.width(texto.substring(fin, fin + 1)) * this.escala;
                if (w + wc > ancho) break;
                w += wc;
                fin++;
            }
            // fin is the first character that no longer fits after primera.
            lineas = List.<int[]>of(new int[] {primera, fin});
        }
        if (texto.isEmpty() && !foco) {
            // La ayuda se parte como el texto, hasta donde quepa.
            List<int[]> partes = multi ? partir(font, ayuda, ancho) : List.<int[]>of(new int[] {0, ayuda.length()});
            for (int i = 0; i < Math.min(partes.size(), visibles(font)); i++) {
                dibujarTexto(g, font, ayuda.substring(partes.get(i)[0], partes.get(i)[1]),
                        x0 + MARGEN, y0 + MARGEN + i * alto, 0xFF5E6672);
            }
            return;
        }
        int ver = visibles(font);
        int lc = lineaDelCursor();
        if (multi) {
            // El cursor siempre a la vista.
            primera = Math.max(0, Math.min(primera, lc));
            if (lc >= primera + ver) primera = lc - ver + 1;
        }
        int desde = multi ? primera : 0;
        for (int i = desde; i < Math.min(lineas.size(), desde + ver); i++) {
            int[] l = lineas.get(i);
            int y = y0 + MARGEN + (i - desde) * alto;
            dibujarTexto(g, font, texto.substring(l[0], l[1]).replace('\n', ' '), x0 + MARGEN, y, color);
            // El cursor parpadea una vez por segundo.
            if (foco && i == lc && (t * 2) % 2 < 1.3f) {
                // Measured from the line start. Clamping to l[1] keeps a cursor on the line's end,
                // or on the next line's start, inside this line.
                float cx = x0 + MARGEN + font.width(texto.substring(l[0], Math.min(cursor, l[1]))) * this.escala;
                g.fill(Math.round(cx), y - 1, Math.round(cx) + 1, y + alto - 1, colorCursor);
            }
        }
    }

    private void dibujarTexto(GuiGraphics g, Font font, String s, int x, int y, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(escala, escala, 1f);
        g.drawString(font, s, 0, 0, color, false);
        g.pose().popPose();
    }
}

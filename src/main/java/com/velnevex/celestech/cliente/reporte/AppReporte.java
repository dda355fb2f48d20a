/*
 * An in-game bug-report screen that runs as a small state machine: editing, preview, sending, sent
 * and error. Each frame, dibujar first polls the pending send and then draws the view for the
 * current state. clic, tecla and letra route input using the same geometry the drawing uses, and
 * some of it (yConsent, yBotonMensaje) is recorded during the last draw. Form text lives in static
 * CampoTexto fields, which sincronizarDatos copies into the shared static DatosReporte before a
 * preview or a send. The demo and status methods drive the same state from outside.
 */
package com.velnevex.celestech.cliente.reporte;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.misiones.AppMisiones;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * App de reportes: fila de categorías, formulario con sus campos y casillas,
 * vista previa de lo que se enviará y envío.
 */
public final class AppReporte {
    private static final int NARANJA = 0xFFFF8A1F, AMBAR = 0xFFFFC24D, TEXTO = 0xFFE6E9ED,
            GRIS = 0xFF8A919B, VERDE = 0xFF8FE3A8, ROJO = 0xFFFF6A5A;

    /**
     * EDITANDO moves to VISTA or ENVIANDO, and ENVIANDO resolves to ENVIADO or ERROR. The button
     * in ENVIADO or ERROR returns to EDITANDO, and ENVIANDO ignores clicks.
     */
    private enum Estado { EDITANDO, VISTA, ENVIANDO, ENVIADO, ERROR }

    // Estado estático: los campos se conservan entre aperturas de la app.
    private static final DatosReporte DATOS = new DatosReporte();
    /**
     * The title field gets false and the three longer fields get true. All four are static, so
     * typed text survives closing and reopening the app.
     */
    private static final CampoTexto TITULO = new CampoTexto(100,false),
            QUE_PASO = new CampoTexto(1400,true), ESPERABA = new CampoTexto(700,true),
            PASOS = new CampoTexto(1000,true);
    /**
     * Array order sets the index shared by enfoque, campoY0/campoY1, the label arrays and Tab
     * cycling.
     */
    private static final CampoTexto[] CAMPOS = { TITULO, QUE_PASO, ESPERABA, PASOS };

    // Enlace que abre el botón Discord del pie.
    private static final String ENLACE_DISCORD = "https://chat.example/invitacion";

    // Ventana de la app en pantalla.
    private final int sx0, sy0, sx1, sy1;
    /**
     * Receives the invite link when the footer Discord button is clicked.
     */
    private final Consumer<String> abrirEnlace;

    private Estado estado = Estado.EDITANDO;
    private int enfoque = -1;                 // campo enfocado (-1 ninguno)
    /**
     * Pending send, polled by recogerEnvio; it is non-null only while a send is in flight.
     */
    private CompletableFuture<EnvioReporte.Resultado> envio;
    private EnvioReporte.Resultado resultado;
    /**
     * Reference and published value from the last successful send; they stay set after the form is
     * cleared.
     */
    private String ultimaRef = "", ultimaPublicada = "";
    /**
     * Cached request body for the preview, built lazily by vista; it is reset to null on each
     * entry into preview so it reflects current data.
     */
    private Map<String, Object> cuerpoVista;

    /**
     * Used to give each field's draw the seconds elapsed since this instance was created.
     */
    private long abierta = System.currentTimeMillis();
    /** Coordenada Y de la fila del consentimiento (la fija el último dibujo). */
    private int yConsent = 0;
    /** Coordenada Y del botón de los mensajes de estado (la fija el último dibujo). */
    private int yBotonMensaje = 0;

    /**
     * The four coordinates are the app's window in screen space; every layout helper offsets from
     * them.
     */
    public AppReporte(int sx0, int sy0, int sx1, int sy1, Consumer<String> abrirEnlace) {
        this.sx0 = sx0; this.sy0 = sy0; this.sx1 = sx1; this.sy1 = sy1; this.abrirEnlace = abrirEnlace;
    }

    static String tr(String clave, Object... a) {
        // All UI strings share the holotableta.celestech.reporte. key prefix, with arguments
        // filling the translation's placeholders.
        return Component.translatable("holotableta.celestech.reporte." + clave, a).getString();
    }

    // Maquetación: formulario a la izquierda, casillas/envío a la derecha.
    private int lx0() { return sx0 + 10; }
    /**
     * The form column spans 390 px from lx0, and the right column starts 16 px after it, at
     * sx0+416.
     */
    private int lx1() { return sx0 + 400; }
    private int rx0() { return sx0 + 416; }
    private int rx1() { return sx1 - 10; }

    // Límites verticales de cada campo (0 título, 1 qué pasó, 2 esperaba, 3 pasos).
    private int campoY0(int i) { return sy0 + switch (i) { case 0 -> 74; case 1 -> 126; case 2 -> 244; default -> 316; }; }
    /**
     * Field 0 spans sy0+74 to sy0+98; the label sits 13 px above each field's top edge.
     */
    private int campoY1(int i) { return sy0 + switch (i) { case 0 -> 98;  case 1 -> 226; case 2 -> 296; default -> 372; }; }

    public void dibujar(GuiGraphics g, Font font, int mx, int my, float t) {
        // Polling here means the state flips to ENVIADO or ERROR on the first frame after the
        // future completes.
        recogerEnvio();
        ChasisFino.enFino(g, () -> {
            switch (estado) {
                case EDITANDO -> formulario(g, font, mx, my, t);
                case VISTA -> vista(g, font, mx, my);
                case ENVIANDO -> mensaje(g, font, tr("enviando"), "", GRIS, mx, my, null, null);
                // When the server returned a published value, the thanks note gets an extra
                // sentence about it appended.
                case ENVIADO -> mensaje(g, font, tr("enviado.titulo"),
                        tr("enviado.ref", ultimaRef), VERDE, mx, my, tr("boton.nuevo"),
                        ultimaPublicada.isEmpty() ? tr("enviado.gracias")
                                : tr("enviado.gracias") + " " + tr("enviado.vieja", ultimaPublicada));
                // The error title is the translated error key from the result, with error.conexion
                // as the fallback when there is no result.
                case ERROR -> mensaje(g, font, tr(resultado == null ? "error.conexion" : resultado.error()),
                        "", ROJO, mx, my, tr("boton.reintentar"), null);
            }
        });
    }

    private void formulario(GuiGraphics g, Font font, int mx, int my, float t) {
        // Seconds since creation as a float, passed to each field's draw.
        float tt = (System.currentTimeMillis() - abierta) / 1000f;

        // Sincronizar campos -> datos (para que la vista previa sea fiel).
        sincronizarDatos();

        // Categorías (fila de pestañas).
        int ancho = (lx1() - lx0() - 20) / 6;
        // Tab width is (390-20)/6 = 61 px with a 4 px gap, so slot i starts at lx0 + 65*i and six
        // slots end at 386 px.
        for (int i = 0; i < DatosReporte.CATEGORIAS.length; i++) {
            int x = lx0() + i * (ancho + 4), y = sy0 + 34;
            boolean sel = DatosReporte.CATEGORIAS[i].equals(DATOS.categoria);
            boolean sobre = dentro(mx, my, x, y, x + ancho, y + 22);
            g.fill(x, y, x + ancho, y + 22, sel ? 0x70FF8A1F : sobre ? 0x40FF8A1F : 0x22FFFFFF);
            g.fill(x, y + 20, x + ancho, y + 22, sel || sobre ? NARANJA : 0x50FF8A1F);
            TextoFino.centradoAjustado(g, font, tr("cat." + DatosReporte.CATEGORIAS[i]), x + ancho / 2f, y + 6,
                    ancho - 4, sel ? 0xFFFFF2E0 : TEXTO, 1.15f);
        }

        // Campos de texto.
        String[] etiquetas = {"campo.titulo", "campo.que_paso", "campo.esperaba", "campo.pasos"};
        String[] vacios = {"ph.titulo", "ph.que_paso", "ph.esperaba", "ph.pasos"};
        for (int i = 0; i < CAMPOS.length; i++) {
            TextoFino.dibujar(g, font, tr(etiquetas[i]), lx0() + 2, campoY0(i) - 13, GRIS, 1.1f);
            // Only the field whose index equals enfoque is drawn focused.
            CAMPOS[i].dibujar(g, font, lx0(), campoY0(i), lx1(), campoY1(i),
                    enfoque == i, tt, TEXTO, AMBAR, 1.25f, tr(vacios[i]));
        }

        // Columna derecha: casillas, aviso y botón enviar.
        int x0 = rx0(), x1 = rx1(), y = sy0 + 34;
        TextoFino.dibujar(g, font, tr("envia.titulo"), x0, y, AMBAR, 1.5f); y += 26;
        casilla(g, font, mx, my, x0, y, x1, DATOS.incluirDatos, tr("envia.datos")); y += 28;
        casilla(g, font, mx, my, x0, y, x1, DATOS.incluirRegistro, tr("envia.registro")); y += 28;
        casilla(g, font, mx, my, x0, y, x1, DATOS.incluirNombre, tr("envia.nombre")); y += 34;

        // The privacy paragraph's height varies with language and wrapping, so everything below it
        // is positioned from its returned height.
        int h = AppMisiones.parrafo(g, font, tr("privacidad"), x0, y, x1 - x0, GRIS, 1.1f, 5);
        y += h + 8;

        // Recorded so clic can hit-test the consent box and the buttons below it. It stays 0 until
        // the first draw.
        this.yConsent = y;
        casilla(g, font, mx, my, x0, y, x1, DATOS.consentimiento, tr("consentimiento")); y += 40;

        // Botones: vista previa · enviar.
        int mitad = (x1 - x0 - 8) / 2;
        boton(g, font, mx, my, x0, y, mitad, tr("boton.vista"), false, true);
        // The send button is drawn inactive unless the data is sendable and no cooldown is left;
        // clic repeats the same test.
        boolean listo = DATOS.enviable() && EnvioReporte.segundosDeEspera() == 0;
        boton(g, font, mx, my, x0 + mitad + 8, y, mitad, tr("boton.enviar"), true, listo); y += 34;

        // Aviso: lo que falta o la espera entre envíos.
        String aviso = DATOS.falta() != null ? tr(DATOS.falta())
                : EnvioReporte.segundosDeEspera() > 0 ? tr("espera", EnvioReporte.segundosDeEspera()) : "";
        if (!aviso.isEmpty()) AppMisiones.parrafo(g, font, aviso, x0, y, x1 - x0, AMBAR, 1.1f, 2);

        // Pie: borrar · Discord.
        int yb = sy1 - 38;
        boton(g, font, mx, my, x0, yb, mitad, tr("boton.borrar"), false, true);
        boton(g, font, mx, my, x0 + mitad + 8, yb, mitad, tr("boton.discord"), false, true);
    }

    /**
     * The hover region runs from y-3 to y+22 across the full column, matching the hit areas used
     * in clic.
     */
    private void casilla(GuiGraphics g, Font font, int mx, int my, int x0, int y, int x1,
                         boolean marcada, String texto) {
        boolean sobre = dentro(mx, my, x0, y - 3, x1, y + 22);
        g.fill(x0, y, x0 + 16, y + 16, sobre ? 0xFF2A2116 : 0xFF161A20);
        g.fill(x0, y, x0 + 16, y + 1, NARANJA);
        g.fill(x0, y + 15, x0 + 16, y + 16, 0x80FF8A1F);
        g.fill(x0, y, x0 + 1, y + 16, 0x80FF8A1F);
        g.fill(x0 + 15, y, x0 + 16, y + 16, 0x80FF8A1F);
        if (marcada) g.fill(x0 + 4, y + 4, x0 + 12, y + 12, NARANJA);
        AppMisiones.parrafo(g, font, texto, x0 + 24, y + 1, x1 - x0 - 26, sobre ? 0xFFFFF2E0 : TEXTO, 1.15f, 2);
    }

    private void boton(GuiGraphics g, Font font, int mx, int my, int x, int y, int w,
                       String txt, boolean principal, boolean activo) {
        // Inactive buttons never show hover, but they still swallow clicks in clic.
        boolean sobre = activo && dentro(mx, my, x, y, x + w, y + 26);
        int base = principal ? 0x55FF8A1F : 0x22FFFFFF;
        g.fill(x, y, x + w, y + 26, !activo ? 0x14FFFFFF : sobre ? 0x80FF8A1F : base);
        g.fill(x, y + 24, x + w, y + 26,
                !activo ? 0x30FF8A1F : (sobre || principal ? NARANJA : 0x50FF8A1F));
        TextoFino.centradoAjustado(g, font, txt, x + w / 2f, y + 7, w - 8,
                !activo ? 0xFF5E6672 : sobre ? 0xFFFFF2E0 : TEXTO, 1.3f);
    }

    private void vista(GuiGraphics g, Font font, int mx, int my) {
        int x0 = sx0 + 12, x1 = sx1 - 12, y = sy0 + 32;
        // The panel stops 52 px above the bottom, leaving room for the buttons at sy1-44.
        g.fill(x0 - 4, y - 4, x1 + 4, sy1 - 52, 0x9011151C);
        TextoFino.dibujar(g, font, tr("vista.titulo"), x0, y, AMBAR, 1.4f); y += 22;

        // The body is built once per preview entry from the current DATOS.
        if (cuerpoVista == null) cuerpoVista = EnvioReporte.cuerpo(DATOS);
        String[][] filas = {
                {tr("campo.titulo"), cadena("titulo")},
                {tr("cat.tipo"), tr("cat." + DATOS.categoria)},
                {tr("campo.que_paso"), cadena("que_paso")},
                {tr("campo.esperaba"), cadena("esperaba")},
                {tr("campo.pasos"), cadena("pasos")},
                {tr("vista.datos"), DATOS.incluirDatos ? resumenEntorno() : tr("vista.sin")},
                {tr("vista.jugador"), cuerpoVista.containsKey("jugador") ? String.valueOf(cuerpoVista.get("jugador")) : tr("vista.sin")},
                {tr("vista.registro"), cuerpoVista.containsKey("log")
                        ? tr("vista.lineas", String.valueOf(cuerpoVista.get("log")).split("\\R").length)
                        : tr("vista.sin")},
        };
        // One line limit per row of filas, in the same order. For example, the third row (what
        // happened) may wrap to 4 lines.
        int[] maxLineas = {1, 1, 4, 2, 4, 2, 1, 1};
        for (int i = 0; i < filas.length; i++) {
            TextoFino.dibujar(g, font, filas[i][0], x0, y, GRIS, 1.05f);
            // Rows whose value is blank, including missing body keys, show the translated
            // vista.sin text.
            String v = filas[i][1].isBlank() ? tr("vista.sin") : filas[i][1];
            // Each row advances by 13 px for the label, plus the value's height, plus a 3 px gap.
            y += 13 + parrafos(g, font, v, x0 + 10, y + 13, x1 - x0 - 12, maxLineas[i]) + 3;
        }

        // Fixed 170 px buttons; the VISTA branch of clic uses the same x0, x1, width and yb.
        int mitad = 170, yb = sy1 - 44;
        boton(g, font, mx, my, x0, yb, mitad, tr("boton.volver"), false, true);
        boolean listo = DATOS.enviable() && EnvioReporte.segundosDeEspera() == 0;
        boton(g, font, mx, my, x1 - mitad, yb, mitad, tr("boton.enviar"), true, listo);
    }

    /** Párrafos manteniendo los saltos de línea. Devuelve altura. */
    private static int parrafos(GuiGraphics g, Font font, String texto, int x0, int y0, int ancho, int maxLineas) {
        int y = y0, restantes = maxLineas;
        // The -1 limit keeps trailing empty segments, so trailing line breaks still add spacing.
        for (String p : texto.split("\\R", -1)) {
            if (restantes <= 0) break;
            // A blank line adds 8 px and does not use up any of the line budget.
            if (p.isBlank()) { y += 8; continue; }
            int h = AppMisiones.parrafo(g, font, p, x0, y, ancho, TEXTO, 1.15f, restantes);
            // Line count is estimated from height. With a 9 px font, the step is
            // round(9*1.15*1.45) = 15, so h=30 counts as 2 lines.
            int lineas = Math.max(1, Math.round((float) h / Math.max(1, Math.round(
                    font.lineHeight * 1.15f * 1.45f))));
            restantes -= lineas; y += h;
        }
        return y - y0;
    }

    private String cadena(String clave) {
        // A missing key gives "", which the row loop then shows as vista.sin.
        return cuerpoVista.containsKey(clave) ? String.valueOf(cuerpoVista.get(clave)) : "";
    }

    private String resumenEntorno() {
        StringBuilder b = new StringBuilder();
        // Keys are checked in this fixed order; absent or blank ones are skipped.
        for (String k : new String[]{"version", "mc", "loader", "idioma", "so", "java", "maquina"}) {
            // Entries are joined with " | ", and only version and mc get a name prefix. For
            // example, version and mc alone give "CelesTech x | Minecraft y".
            if (cuerpoVista.containsKey(k) && !String.valueOf(cuerpoVista.get(k)).isBlank())
                b.append(b.length() > 0 ? " | " : "").append(k.equals("version") ? "CelesTech " :
                        k.equals("mc") ? "Minecraft " : "").append(cuerpoVista.get(k));
        }
        return b.toString();
    }

    // ===================== Mensajes de estado =====================

    private void mensaje(GuiGraphics g, Font font, String titulo, String linea2, int color,
                         int mx, int my, String boton, String nota) {
        int cx = (sx0 + sx1) / 2, y = sy0 + 100;
        // Titles longer than 26 characters wrap into a 600 px paragraph of up to 4 lines. The y
        // offset then shifts by the paragraph height minus 38, so the lines below move down with
        // it.
        if (titulo.length() > 26) {
            int h = AppMisiones.parrafo(g, font, titulo, cx - 300, y, 600, color, 1.6f, 4);
            y += h - 38;
        } else {
            TextoFino.centrado(g, font, titulo, cx, y, color, 2.2f);
        }
        if (!linea2.isEmpty()) TextoFino.centrado(g, font, linea2, cx, y + 38, 0xFFFFF2E0, 2.0f);
        if (nota != null) AppMisiones.parrafo(g, font, nota, cx - 240, y + 84, 480, GRIS, 1.2f, 4);
        // Stored even when no button is drawn, so clic in ENVIADO or ERROR always tests the latest
        // drawn position.
        this.yBotonMensaje = y + 160;
        if (boton != null) boton(g, font, mx, my, cx - 90, y + 160, 180, boton, true, true);
    }

    // ===================== Interacción =====================

    private void recogerEnvio() {
        if (estado == Estado.ENVIANDO && envio != null && envio.isDone()) {
            // Any failure while getting the result, including an exceptional completion, becomes a
            // connection-error result.
            try { resultado = envio.get(); } catch (Exception e) {
                resultado = new EnvioReporte.Resultado(false, "", "error.conexion");
            }
            envio = null;
            if (resultado.ok()) {
                ultimaRef = resultado.ref(); ultimaPublicada = resultado.ultima();
                // Success clears the form. After an error the typed report is kept, so Retry can
                // resend it.
                estado = Estado.ENVIADO; limpiar();
            } else estado = Estado.ERROR;
        }
    }

    /**
     * Returns true when the click was consumed. Hit boxes mirror the drawing code, so layout
     * changes must be made in both places.
     */
    public boolean clic(double mx, double my) {
        switch (estado) {
            case EDITANDO -> {
                // Categorías
                int ancho = (lx1() - lx0() - 20) / 6;
                for (int i = 0; i < DatosReporte.CATEGORIAS.length; i++) {
                    int x = lx0() + i * (ancho + 4);
                    if (dentro(mx, my, x, sy0 + 34, x + ancho, sy0 + 56)) {
                        // Choosing a category drops text focus.
                        DATOS.categoria = DatosReporte.CATEGORIAS[i]; enfoque = -1; return true;
                    }
                }
                // Campos
                for (int i = 0; i < CAMPOS.length; i++) {
                    if (CAMPOS[i].dentro(mx, my)) {
                        enfoque = i;
                        // The field receives the client font along with the click point.
                        CAMPOS[i].clic(Minecraft.getInstance().font, mx, my);
                        return true;
                    }
                }
                // Casillas (columna derecha) — mismas coordenadas que el dibujo.
                int x0 = rx0(), x1 = rx1(), y = sy0 + 60;
                if (dentro(mx, my, x0, y - 3, x1, y + 22)) { DATOS.incluirDatos = !DATOS.incluirDatos; return true; }
                y += 28;
                if (dentro(mx, my, x0, y - 3, x1, y + 22)) { DATOS.incluirRegistro = !DATOS.incluirRegistro; return true; }
                y += 28;
                if (dentro(mx, my, x0, y - 3, x1, y + 22)) { DATOS.incluirNombre = !DATOS.incluirNombre; return true; }
                // Consentimiento (posición medida al dibujar)
                int yc = this.yConsent;
                if (dentro(mx, my, x0, yc - 3, x1, yc + 22)) { DATOS.consentimiento = !DATOS.consentimiento; return true; }
                // Botones vista previa / enviar (justo debajo del consentimiento)
                int yBotones = yc + 40;
                int mitad = (x1 - x0 - 8) / 2;
                if (dentro(mx, my, x0, yBotones, x0 + mitad, yBotones + 26)) {
                    cuerpoVista = null; estado = Estado.VISTA; enfoque = -1; return true;
                }
                // The click is consumed even when sending is not allowed, so it never falls
                // through to other targets.
                if (dentro(mx, my, x0 + mitad + 8, yBotones, x1, yBotones + 26)) {
                    if (DATOS.enviable() && EnvioReporte.segundosDeEspera() == 0) enviar();
                    return true;
                }
                // Pie: borrar · Discord
                int yb = sy1 - 38;
                if (dentro(mx, my, x0, yb, x0 + mitad, yb + 26)) { limpiar(); return true; }
                if (dentro(mx, my, x0 + mitad + 8, yb, x1, yb + 26)) { abrirEnlace.accept(ENLACE_DISCORD); return true; }
                // A click on empty space in the form clears focus but is reported as not consumed.
                enfoque = -1;
            }
            case VISTA -> {
                int x0 = sx0 + 12, x1 = sx1 - 12, mitad = 170, yb = sy1 - 44;
                if (dentro(mx, my, x0, yb, x0 + mitad, yb + 26)) { estado = Estado.EDITANDO; return true; }
                if (dentro(mx, my, x1 - mitad, yb, x1, yb + 26)) {
                    if (DATOS.enviable() && EnvioReporte.segundosDeEspera() == 0) enviar();
                    return true;
                }
            }
            case ENVIADO, ERROR -> {
                // This is the button position measured by the last drawing of mensaje, which
                // accounts for a wrapped title.
                int cx = (sx0 + sx1) / 2, y = this.yBotonMensaje;
                // The shown button returns to editing in both states. After success the form is
                // already cleared.
                if (dentro(mx, my, cx - 90, y, cx + 90, y + 26)) { estado = Estado.EDITANDO; return true; }
            }
            default -> {}
        }
        return false;
    }

    public boolean tecla(int tecla, int mods) {
        if (estado == Estado.EDITANDO && enfoque >= 0) {
            // Key code 258 is Tab; it cycles focus 0→1→2→3→0 and never leaves the fields.
            if (tecla == 258) { enfoque = (enfoque + 1) % CAMPOS.length; return true; } // Tab
            return CAMPOS[enfoque].tecla(tecla, mods);
        }
        return false;
    }

    public boolean letra(char c) {
        // Characters go to the focused field and are always reported as consumed while a field has
        // focus.
        if (estado == Estado.EDITANDO && enfoque >= 0) { CAMPOS[enfoque].letra(c); return true; }
        return false;
    }

    /**
     * True exactly when tecla and letra would route input into a field.
     */
    public boolean escribiendo() { return estado == Estado.EDITANDO && enfoque >= 0; }

    // ===================== Acciones =====================

    private void enviar() {
        // Focus is cleared and the fields are synced first, because a send can start from clic or
        // enviarYa without a fresh draw.
        estado = Estado.ENVIANDO; enfoque = -1;
        sincronizarDatos();
        // The returned future is stored and read later by recogerEnvio.
        envio = EnvioReporte.enviar(DATOS);
    }

    private static void sincronizarDatos() {
        DATOS.titulo = TITULO.texto; DATOS.quePaso = QUE_PASO.texto;
        DATOS.esperaba = ESPERABA.texto; DATOS.pasos = PASOS.texto;
    }

    private void limpiar() {
        for (CampoTexto c : CAMPOS) c.poner("");
        // Category and consent are reset, but the three include checkboxes keep their values.
        DATOS.categoria = "bug"; DATOS.consentimiento = false; sincronizarDatos(); enfoque = -1;
    }

    // ===================== Control externo (demo) =====================

    /** Rellena el formulario con los valores dados y vuelve a la edición. */
    public void demo(String categoria, String titulo, String quePaso, String esperaba,
                     String pasos, boolean consentimiento) {
        // Only the fields are filled here; their text reaches DATOS on the next sync by
        // formulario, verVista, enviar or toString.
        DATOS.categoria = categoria;
        TITULO.poner(titulo); QUE_PASO.poner(quePaso);
        ESPERABA.poner(esperaba); PASOS.poner(pasos);
        DATOS.consentimiento = consentimiento;
        estado = Estado.EDITANDO;
    }

    /** Enfoca un campo (0..3). */
    public void enfocar(int campo) { this.enfoque = campo; }

    /**
     * Reads the live field text, which may be newer than DATOS.
     */
    public String textoCampo(int campo) { return CAMPOS[campo].texto; }

    /** Pasa a la vista previa. */
    public void verVista() { sincronizarDatos(); cuerpoVista = null; estado = Estado.VISTA; }

    public void verEditando() { estado = Estado.EDITANDO; }

    /**
     * Starts a send straight away through enviar.
     */
    public void enviarYa() { enviar(); }

    public String estadoActual() {
        // The root locale keeps the lowercasing the same in every language. The reference is
        // appended when present, and the error key when the last result failed.
        return estado.name().toLowerCase(Locale.ROOT)
                + (ultimaRef.isEmpty() ? "" : " " + ultimaRef)
                + (resultado != null && !resultado.ok() ? " " + resultado.error() : "");
    }

    /** Sincroniza los datos y devuelve el estado actual. */
    @Override
    public String toString() { sincronizarDatos(); return estadoActual(); }

    /**
     * The bounds are half-open, so adjacent boxes that share an edge never both match one point.
     */
    private static boolean dentro(double mx, double my, double x0, double y0, double x1, double y1) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }
}

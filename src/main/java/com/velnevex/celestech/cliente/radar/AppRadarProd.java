/*
 * Client screen app for a radar block's desktop computer. It draws either a sky view or a
 * solar-system view, scaled into the left area, and a control column on the right with the tablet,
 * energy, analysis progress, a status plate and buttons. All machine state is read from RadarMenu.
 * Clicks are sent to the server as AccionMaquinaPayload actions: 0 selects a target, 1 starts
 * analysis, 2 cancels and 3 switches view. A local clock offset is advanced each frame only in
 * solar mode. The rectangles hit-tested in alClic repeat the ones drawn in dibujar, so both must
 * change together.
 */
package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.EstacionProduccionOs;
import com.velnevex.celestech.cliente.os.apps.Lienzo2D;
import com.velnevex.celestech.cliente.os.apps.PlacaEstadoOs;
import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.espacio.SistemaSolar;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.DatosMision;
import com.velnevex.celestech.item.TabletaEstelarItem;
import com.velnevex.celestech.item.TabletaMisionItem;
import com.velnevex.celestech.radar.EstadoRadar;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.radar.RadarMenu;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * «Producción» del ordenador del radar: vista de cielo o del sistema solar, reloj del
 * sistema y columna de control del análisis.
 */
public final class AppRadarProd implements AppOs {

    /** Origen y fondo de la zona de vista. */
    private static final int X0 = 24, Y0 = 46, Y1 = 266;
    /** Columna derecha. */
    private static final int C0 = 446, C1 = 576;
    /** Placa de estado. */
    private static final int PLACA_Y0 = 204, PLACA_Y1 = 224;
    /** Escalas de las dos vistas. */
    private static final float ESC_ASTROS = 0.6875F;
    /**
     * enVista multiplies each scale by 2, so one view pixel covers 2·esc desktop pixels. For
     * example, 0.6875 gives 1.375 pixels.
     */
    private static final float ESC_SOLAR = 0.71034485F;
    /** Botones de analizar y cancelar. */
    private static final int BY0 = 231, BY1 = 245;
    /**
     * The analyze and cancel buttons share the BY0–BY1 row. alClic reuses the same constants for
     * its hit tests.
     */
    private static final int BA0 = 446, BA1 = 509;   // analizar / cancelar
    private static final int BC0 = 513, BC1 = 570;

    /** Velocidades del reloj del sistema en días por segundo; la primera es tiempo real. */
    private static final double[] VELOCIDADES = {0, 1, 4, 16};
    /**
     * Runs parallel to VELOCIDADES and is indexed by velocidad. The null entry means the
     * translated real-time label is shown instead.
     */
    private static final String[] NOMBRE_VELOCIDAD = {null, "1d", "4d", "16d"};

    /**
     * Source of every state query. Its radar field gives the inventory whose slot 0 holds the
     * tablet.
     */
    private final RadarMenu menu;
    /**
     * bajoRaton() is later called without coordinates, so the hovered target comes from the view's
     * own state, which dibujar feeds with the mouse position.
     */
    private final VistaAstros vistaAstros;
    private final VistaSistemaSolar vistaSolar;
    /** Adelanto del reloj del sistema, en días. */
    private double desfase;
    /**
     * Index into VELOCIDADES. Index 0 means the clock never advances.
     */
    private int velocidad;
    /**
     * Zero means no frame has been timed yet, so the first frame adds nothing to the offset.
     */
    private long ultimoNs;

    public AppRadarProd(RadarMenu menu, Font font) {
        this.menu = menu;
        vistaAstros = new VistaAstros(font);
        vistaSolar = new VistaSistemaSolar(font);
    }

    @Override
    public int id() {
        return 1;
    }

    @Override
    public String nombre() {
        return Component.translatable("gui.celestech.os.app.produccion").getString();
    }

    @Override
    public int indiceIcono() {
        return 0;
    }

    @Override
    public int colorAcento() {
        return 0xFFF5A642;
    }

    @Override
    public boolean usaRanurasProduccion() {
        return true;
    }

    // ───────────────────────────── estado

    /** ¿Hay una tableta que no corresponde a la modalidad (misión en solar, estelar en astros)? */
    private boolean tabletaIncorrecta() {
        ItemStack t = menu.radar.inventario().getStackInSlot(0);
        if (t.isEmpty())
            return false;
        // Solar mode needs a TabletaMisionItem and sky mode needs a TabletaEstelarItem. An empty
        // slot is not reported as wrong here; puedeAnalizar and columna handle it separately.
        return menu.solar() ? !(t.getItem() instanceof TabletaMisionItem) : !(t.getItem() instanceof TabletaEstelarItem);
    }

    /** Categoría/tier de lo que hay elegido (estrella o cuerpo), o -1 si no hay nada válido. */
    private int tierDelElegido() {
        // Returns -1 when the selected body or star id does not resolve to any data.
        if (menu.solar()) {
            CuerpoMenor c = SistemaSolar.cuerpo(menu.cuerpo());
            return c == null ? -1 : c.tipo().tier();
        }
        EstrellaCielo e = FirmamentoCliente.porId(menu.estrella());
        return e == null ? -1 : e.tipo().tier();
    }

    /** ¿El tier elegido está por encima del que el radar permite analizar? */
    private boolean tierInsuficiente() {
        // A missing choice gives -1, so this only reports insufficient when an actual tier exceeds
        // the radar's.
        return tierDelElegido() > menu.tier();
    }

    /** Texto del estado para la placa. */
    public Component textoEstado() {
        // In REPOSO the checks run in priority order. An insufficient tier hides a wrong tablet,
        // and "ready" appears only when both pass.
        return switch (menu.estado()) {
            case REPOSO -> tierInsuficiente()
                    ? Component.translatable("gui.celestech.radar.tier_insuficiente", tierDelElegido())
                    : tabletaIncorrecta()
                    ? Component.translatable(menu.solar() ? "gui.celestech.radar.pon_tableta_mision"
                    : "gui.celestech.radar.pon_tableta_estelar")
                    : Component.translatable("gui.celestech.radar.listo");
            case APUNTANDO -> Component.translatable("gui.celestech.radar.apuntando");
            // Pause codes 1 to 4 pick fixed messages. Code 0 shows progress and remaining time;
            // for example, progreso 0.42 and restante 125 give 42, 2 and "05".
            case ANALIZANDO -> switch (menu.pausa()) {
                case 1 -> Component.translatable("gui.celestech.radar.pausa_horizonte");
                case 2 -> Component.translatable("gui.celestech.radar.pausa_tapado");
                case 3 -> Component.translatable("gui.celestech.radar.pausa_energia");
                case 4 -> Component.translatable("gui.celestech.os.en_pausa");
                default -> Component.translatable("gui.celestech.radar.analizando",
                        Math.round(menu.progreso() * 100),
                        menu.restante() / 60, String.format("%02d", menu.restante() % 60));
            };
        };
    }

    /** Color del texto de estado. */
    public int colorEstado() {
        // Mirrors the branches of textoEstado, so the colour matches the text that is shown.
        return switch (menu.estado()) {
            case REPOSO -> tierInsuficiente() ? 0xFFFF6A5A
                    : tabletaIncorrecta() ? 0xFFFF9A5A : 0xFF8FE3A8;
            case APUNTANDO -> 0xFFFFD27A;
            case ANALIZANDO -> menu.pausa() == 4 ? 0xFF8A919B
                    : menu.pausa() == 0 ? 0xFFFF9A3A : 0xFFFF9A5A;
        };
    }

    /** Texto y color del estado a partir del propio bloque, sin menú. */
    public static Component textoEstado(RadarBE r) {
        // For callers that only have the block entity. It skips the tier and tablet checks, so
        // REPOSO always reads as ready, and any nonzero pause other than 4 shares one waiting
        // message.
        return switch (r.estado()) {
            case REPOSO -> Component.translatable("gui.celestech.radar.listo");
            case APUNTANDO -> Component.translatable("gui.celestech.radar.apuntando");
            case ANALIZANDO -> Component.translatable(r.pausa() == 4 ? "gui.celestech.os.en_pausa"
                    : r.pausa() == 0 ? "gui.celestech.radar.os.analizando" : "gui.celestech.radar.os.en_espera");
        };
    }

    public static int colorEstado(RadarBE r) {
        return switch (r.estado()) {
            case REPOSO -> 0xFF8FE3A8;
            case APUNTANDO -> 0xFFFFD27A;
            case ANALIZANDO -> r.pausa() == 4 ? 0xFF8A919B
                    : r.pausa() == 0 ? 0xFFFF9A3A : 0xFFFF9A5A;
        };
    }

    /** Icono de la placa de estado. */
    private PlacaEstadoOs.Icono iconoEstado() {
        // Same branch structure as colorEstado. REPOSO shows a warning only for the two blocking
        // problems.
        return switch (menu.estado()) {
            case REPOSO -> tierInsuficiente() || tabletaIncorrecta()
                    ? PlacaEstadoOs.Icono.AVISO : PlacaEstadoOs.Icono.VACIO;
            case APUNTANDO -> PlacaEstadoOs.Icono.PUNTO;
            case ANALIZANDO -> menu.pausa() == 4 ? PlacaEstadoOs.Icono.PAUSA
                    : menu.pausa() == 0 ? PlacaEstadoOs.Icono.PUNTO : PlacaEstadoOs.Icono.AVISO;
        };
    }

    /** ¿El botón Analizar tiene sentido ahora mismo? */
    private boolean puedeAnalizar() {
        // A body must resolve through SistemaSolar, but a star only needs a non-negative id and is
        // not looked up.
        boolean haySeleccion = menu.solar() ? SistemaSolar.cuerpo(menu.cuerpo()) != null : menu.estrella() >= 0;
        // Combines the same checks the status plate reports with a non-empty slot. It enables the
        // button and also gates the click in alClic.
        return menu.estado() == EstadoRadar.REPOSO && haySeleccion && !tierInsuficiente()
                && !menu.radar.inventario().getStackInSlot(0).isEmpty()
                && !tabletaIncorrecta();
    }

    // ───────────────────────────── render

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        // Without a client level there is no day time or sky to draw, so the whole app is skipped.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
            return;
        DibujoGui.vaciar(g);
        if (menu.solar()) {
            // Runs only in solar mode, so ultimoNs stops updating while the sky view is open. On
            // return, the 0.25 s cap limits the first jump.
            avanzarReloj();
            // Time in days is dayTime/24000 plus the offset. For example, 36000 ticks with desfase
            // 3 gives 4.5.
            VistaSistemaSolar.Contexto ctx = new VistaSistemaSolar.Contexto(menu.tier(), menu.cuerpo(),
                    menu.estado() != EstadoRadar.REPOSO, menu.progreso(), cuerpoEnTableta(),
                    RelojAnimacion.exacto(level.getDayTime(), pt) / 24000.0 + desfase,
                    textoEstado().getString(), colorEstado(), menu.restante());
            // The mouse goes through the inverse of the enVista transform with the same scale and
            // origin, so hover matches what is drawn.
            enVista(g, ESC_SOLAR, () -> vistaSolar.dibujar(g, 0, 0, ctx,
                    raton(mxf, ESC_SOLAR, X0), raton(myf, ESC_SOLAR, Y0)));
            relojYModo(g, font, mxf, myf);
        } else {
            // The sky view receives the level and partial tick directly. The "go to solar system"
            // button below uses the same rectangle that alClic tests.
            enVista(g, ESC_ASTROS, () -> vistaAstros.dibujar(g, menu, level, pt,
                    raton(mxf, ESC_ASTROS, X0), raton(myf, ESC_ASTROS, Y0), textoEstado().getString(), colorEstado()));
            // botón «Ir al sistema solar» si hay módulo
            if (menu.modulo())
                boton(g, font, vistaX(232, ESC_ASTROS), vistaY(80, ESC_ASTROS),
                        vistaX(291, ESC_ASTROS), vistaY(92, ESC_ASTROS),
                        Component.translatable("gui.celestech.radar.ir_sistema").getString(),
                        menu.estado() == EstadoRadar.REPOSO, false, mxf, myf);
        }
        // Frame for the right column. Its colour equals colorAcento.
        EstacionProduccionOs.tarjeta(g, 440, Y0, C1, Y1, 0xFFF5A642);
        DibujoGui.vaciar(g);
        // Drawn after the view, outside the view transform, so the column uses plain desktop
        // coordinates.
        columna(g, font, mxf, myf, t);
    }

    // ───────────────────── transformación de la vista

    /** Dibuja una vista en sus propias coordenadas: desplaza al origen de la zona de vista,
     *  escala y anida los recortes para la escala pedida. */
    private static void enVista(GuiGraphics g, float esc, Runnable dibujo) {
        // Pose and clip are restored in finally, so an exception while drawing a view cannot leave
        // them nested for the rest of the screen.
        g.pose().pushPose();
        g.pose().translate(X0, Y0, 0);
        g.pose().scale(2.0F * esc, 2.0F * esc, 1.0F);
        // The finally block resets this with (0, 0, 1).
        DibujoGui.anidarRecortes(12, 23, esc);
        try {
            dibujo.run();
        } finally {
            DibujoGui.anidarRecortes(0, 0, 1);
            DibujoGui.vaciar(g);
            g.pose().popPose();
        }
    }

    /** Ratón en píxeles de escritorio → píxel de vista (a la escala de esa vista). */
    private static int raton(int f, float esc, int origen) {
        // Values at or below -1000 pass through unchanged as -1000. Otherwise it undoes the
        // translation and scale; for example, f=124 at 0.6875 gives (124−24)/1.375 ≈ 73.
        return f <= -1000 ? -1000 : Math.round((f - origen) / (2.0F * esc));
    }

    /** Coordenada de vista → coordenada de la ranura del ordenador a ESA escala (para botones). */
    private static float vistaX(float u, float esc) {
        // Forward transform for buttons drawn outside the view. For example, u=232 at ESC_ASTROS
        // gives 24 + 232·1.375 = 343.
        return X0 + u * 2.0F * esc;
    }

    private static float vistaY(float u, float esc) {
        return Y0 + u * 2.0F * esc;
    }

    /** Franja de reloj y de cambio de modo de la vista del sistema (en coordenadas de vista). */
    private void relojYModo(GuiGraphics g, Font font, int mxf, int myf) {
        // Four buttons, each 21 view pixels wide on a 23-pixel step; index 1 spans 33 to 54. The
        // button at index velocidad is drawn as marked.
        for (int i = 0; i < VELOCIDADES.length; i++) {
            String txt = NOMBRE_VELOCIDAD[i] == null
                    ? Component.translatable("gui.celestech.radar.tiempo_real").getString() : NOMBRE_VELOCIDAD[i];
            boton(g, font, vistaX(10 + i * 23, ESC_SOLAR), vistaY(139, ESC_SOLAR),
                    vistaX(31 + i * 23, ESC_SOLAR), vistaY(151, ESC_SOLAR),
                    txt, true, velocidad == i, mxf, myf);
        }
        // Enabled only at rest. alClic still consumes the click when it is disabled, so it never
        // reaches the view below.
        boton(g, font, vistaX(100, ESC_SOLAR), vistaY(139, ESC_SOLAR), vistaX(158, ESC_SOLAR), vistaY(151, ESC_SOLAR),
                Component.translatable("gui.celestech.radar.ir_astros").getString(),
                menu.estado() == EstadoRadar.REPOSO, false, mxf, myf);
    }

    /** Avanza el reloj con el tiempo real transcurrido (como mucho 0,25 s por fotograma). */
    private void avanzarReloj() {
        // For example, at 4 days/s a 16 ms frame adds 0.064 days. A 2 s stall is capped at 0.25 s
        // and adds 1 day.
        long ahora = System.nanoTime();
        if (ultimoNs != 0 && velocidad > 0)
            desfase += VELOCIDADES[velocidad] * Math.min(0.25, (ahora - ultimoNs) / 1.0e9);
        ultimoNs = ahora;
    }

    /** Índice del cuerpo inscrito en la tableta de misión (o -1). */
    private int cuerpoEnTableta() {
        // Returns -1 when the stack lacks the mission component, which also covers a star tablet.
        DatosMision d = menu.radar.inventario().getStackInSlot(0).get(ModComponentes.MISION.get());
        return d == null ? -1 : d.cuerpo();
    }

    // ───────────────────────────── widgets

    private static void boton(GuiGraphics g, Font font, float x0, float y0, float x1, float y1,
            String texto, boolean activo, boolean marcado, int mxf, int myf) {
        // Half-open rectangle, like dentro. Inactive buttons never show hover.
        boolean sobre = activo && mxf >= x0 && mxf < x1 && myf >= y0 && myf < y1;
        // The marked state takes precedence over hover for both fill and edge.
        int fondo = marcado ? 0xFF5A3412 : sobre ? 0xFF2A323F : 0xFF1D2127;
        int canto = marcado ? 0xFFFF9A3A : sobre ? 0xFFF5A642 : 0xFF3A414B;
        DibujoGui.lote(g, () -> {
            Lienzo2D.caja(g, x0, y0, x1, y1, fondo);
            // A one-pixel top edge in the accent or neutral colour.
            Lienzo2D.caja(g, x0, y0, x1, y0 + 1, canto);
        });
        DibujoGui.vaciar(g);
        // Centred 3 pixels above the midpoint and limited to the width minus 4. Inactive buttons
        // use a dim grey whether or not they are marked.
        TextoFino.centradoAjustado(g, font, texto, (x0 + x1) / 2F, y0 + (y1 - y0) / 2F - 3F, x1 - x0 - 4F,
                activo ? (marcado ? 0xFFFFE2B8 : 0xFFC8CDD3) : 0xFF5A616B, 0.80F);
    }

    // ───────────────────────────── columna derecha

    /**
     * Columna de control: tableta, energía, análisis, placa de estado y botones.
     */
    private void columna(GuiGraphics g, Font font, int mxf, int myf, float t) {
        // Top-left of the tablet slot. The tablet text is placed 42 pixels to its right.
        int xs = C0 + 2, ys = 62;
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.radar.os.tableta").getString(),
                C0, 52F, 0xFF8A919B, 0.8F);
        // nombre y estado de la tableta
        ItemStack tableta = menu.radar.inventario().getStackInSlot(0);
        String texto;
        int color;
        // Order matters: missing, wrong type, then mission data (body name, or "?" if the body is
        // unknown), then empty, then destroyed, and finally the star name.
        if (tableta.isEmpty()) {
            texto = Component.translatable("gui.celestech.radar.tableta_falta").getString();
            color = 0xFFFF6A5A;
        } else if (tabletaIncorrecta()) {
            texto = Component.translatable(menu.solar() ? "gui.celestech.radar.tableta_no_mision"
                    : "gui.celestech.radar.tableta_no_estelar").getString();
            color = 0xFFFF6A5A;
        } else {
            DatosEstrella d = tableta.get(ModComponentes.ESTRELLA.get());
            DatosMision dm = tableta.get(ModComponentes.MISION.get());
            CuerpoMenor cm = dm == null ? null : dm.datosCuerpo();
            if (dm != null) {
                texto = cm == null ? "?" : cm.nombre(); // tableta de misión: muestra el cuerpo
                color = 0xFFFF9A3A;
            } else if (tableta.getItem() instanceof TabletaMisionItem || d == null) {
                texto = Component.translatable("gui.celestech.radar.tableta_vacia").getString();
                color = 0xFFFFD27A;
            } else if (d.deshecha()) {
                texto = Component.translatable("gui.celestech.radar.tableta_deshecha").getString();
                color = 0xFFFF6A5A;
            } else {
                texto = d.nombre();
                color = 0xFFFF9A3A;
            }
        }
        // True only while analysis runs unpaused. The slot border then blinks on the sign of
        // sin(t·9); colour 0 means no border.
        boolean analiza = menu.estado() == EstadoRadar.ANALIZANDO && menu.pausa() == 0;
        DibujoGui.lote(g,
                () -> EstacionProduccionOs.slot36(g, xs, ys, analiza ? (Mth.sin(t * 9F) > 0 ? 0xFFFF9A3A : 0) : 0));
        DibujoGui.vaciar(g);
        // Limits the text to the space up to x=568.
        TextoFino.ajustado(g, font, texto, xs + 42, ys + 13, 568 - xs - 42, color, 0.85F);
        // energía
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.radar.os.energia").getString(),
                C0, 108F, 0xFF8A919B, 0.8F);
        // Energy is shown as a percentage of the same fraction that scales the bar.
        TextoFino.derecha(g, font, Math.round(menu.energia() * 100) + "%", 568F, 108F, 0xFFFFC24D, 0.8F);
        // The progress bar is empty in every state except ANALIZANDO.
        float avance = menu.estado() == EstadoRadar.ANALIZANDO ? menu.progreso() : 0F;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, C0, 118, 570, 122, 0xFF1C2128);
            // 124 pixels is the full track width, since C0 + 124 = 570. For example, energia 0.5
            // fills 62 pixels.
            DibujoGui.rect(g, C0, 118, C0 + Math.round(124F * menu.energia()), 122, 0xFFFFC24D);
            DibujoGui.rect(g, C0, 150, 570, 154, 0xFF1C2128);
            DibujoGui.rect(g, C0, 150, C0 + Math.round(124F * avance), 154, 0xFFFF9A3A);
        });
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.radar.os.analisis").getString(),
                C0, 140F, 0xFF8A919B, 0.8F);
        if (menu.estado() == EstadoRadar.ANALIZANDO) {
            // Remaining seconds as m:ss; for example, 75 shows "1:15".
            TextoFino.derecha(g, font, menu.restante() / 60 + ":"
                    + String.format("%02d", menu.restante() % 60), 568F, 140F, 0xFFC8CDD3, 0.8F);
        }
        // placa de estado y botones
        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        // Returns whether the mouse is over the plate. Its label is drawn last so it sits above
        // the buttons and the hint.
        boolean encima = PlacaEstadoOs.dibujar(g, font, C0, PLACA_Y0, 570, PLACA_Y1, textoEstado().getString(),
                colorEstado(), iconoEstado(), apagada, analiza, mxf, myf);
        boton(g, font, BA0, BY0, BA1, BY1, Component.translatable("boton.celestech.radar.analizar").getString(),
                puedeAnalizar(), false, mxf, myf);
        // Cancel is active in every state other than rest.
        boton(g, font, BC0, BY0, BC1, BY1, Component.translatable("boton.celestech.radar.cancelar").getString(),
                menu.estado() != EstadoRadar.REPOSO, false, mxf, myf);
        // pista cuando la máquina está parada
        if (apagada)
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.generador.pista.parado").getString(), 508, 253, 122,
                    0xFF8A919B, 0.7F);
        // Deferred to the end so nothing drawn afterwards covers it.
        if (encima)
            PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    // ───────────────────────────── clics

    private static boolean dentro(double mxf, double myf, float x0, float y0, float x1, float y1) {
        return mxf >= x0 && mxf < x1 && myf >= y0 && myf < y1;
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Any button other than the left one is handled only by the status plate.
        if (boton != 0)
            return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(), 570, PLACA_Y0, PLACA_Y1,
                    mxf, myf, boton);
        BlockPosEnvio pos = new BlockPosEnvio(menu);
        // puedeAnalizar is checked again so a disabled button cannot send. The value is the body
        // index in solar mode and the star id otherwise.
        if (dentro(mxf, myf, BA0, BY0, BA1, BY1) && puedeAnalizar()) {
            EscritorioOs.sonarClic(1.06F);
            pos.enviar(1, menu.solar() ? menu.cuerpo() : menu.estrella());
            return true;
        }
        // Cancel sends action 2. Its value is -1 and is not used here.
        if (dentro(mxf, myf, BC0, BY0, BC1, BY1) && menu.estado() != EstadoRadar.REPOSO) {
            EscritorioOs.sonarClic(0.94F);
            pos.enviar(2, -1);
            return true;
        }
        // The plate gets a left click only when neither action button took it.
        if (PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(), 570, PLACA_Y0, PLACA_Y1,
                mxf, myf, boton))
            return true;
        // This branch ends with return false, so the sky-view checks below never run in solar
        // mode.
        if (menu.solar()) {
            // control del tiempo (en coordenadas de vista del sistema)
            for (int i = 0; i < VELOCIDADES.length; i++) {
                if (dentro(mxf, myf, vistaX(10 + i * 23, ESC_SOLAR), vistaY(139, ESC_SOLAR),
                        vistaX(31 + i * 23, ESC_SOLAR), vistaY(151, ESC_SOLAR))) {
                    // Switching back to real time clears the offset, so the clock again follows
                    // the world's day time.
                    velocidad = i;
                    if (i == 0)
                        desfase = 0; // tiempo real: sin adelanto
                    EscritorioOs.sonarClic(1F);
                    return true;
                }
            }
            // Action 3 with 0 returns to the sky view. It is sent only at rest, but the click is
            // consumed in either case.
            if (dentro(mxf, myf, vistaX(100, ESC_SOLAR), vistaY(139, ESC_SOLAR),
                    vistaX(158, ESC_SOLAR), vistaY(151, ESC_SOLAR))) {
                if (menu.estado() == EstadoRadar.REPOSO)
                    pos.enviar(3, 0);
                return true;
            }
            // Picking uses the rectangle from the view origin to view point (290,150). A hit sends
            // action 0 with the body id; an empty spot outside the panel clears the selection only
            // if something is selected.
            if (menu.estado() == EstadoRadar.REPOSO
                    && dentro(mxf, myf, X0, Y0, vistaX(290, ESC_SOLAR), vistaY(150, ESC_SOLAR))) {
                int id = vistaSolar.bajoRaton();
                if (id >= 0) {
                    pos.enviar(0, id);
                    return true;
                }
                if (!vistaSolar.ratonEnPanel() && menu.cuerpo() >= 0) { // clic en vacío: quita la selección
                    pos.enviar(0, -1);
                    return true;
                }
            }
            return false;
        }
        // Same rectangle as the button drawn in dibujar. Action 3 with 1 switches to the solar
        // system and is consumed even when not at rest.
        if (menu.modulo() && dentro(mxf, myf, vistaX(232, ESC_ASTROS), vistaY(80, ESC_ASTROS),
                vistaX(291, ESC_ASTROS), vistaY(92, ESC_ASTROS))) {
            if (menu.estado() == EstadoRadar.REPOSO)
                pos.enviar(3, 1);
            return true;
        }
        // Sends action 0 with the star under the mouse, only while the radar is at rest.
        if (menu.estado() == EstadoRadar.REPOSO && vistaAstros.bajoRaton() >= 0) {
            pos.enviar(0, vistaAstros.bajoRaton());
            return true;
        }
        return false;
    }

    /** Envío de acción del radar pasando por {@link AccionMaquinaPayload}. */
    private record BlockPosEnvio(RadarMenu menu) {
        /**
         * Every action is addressed to the machine's position taken from the menu.
         */
        void enviar(int accion, int valor) {
            AccionMaquinaPayload.enviar(menu.posicionMaquina(), accion, valor);
        }
    }
}

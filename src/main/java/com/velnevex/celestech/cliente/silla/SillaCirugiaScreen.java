package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.cliente.comun.Animador;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.FondoHolografico;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.implantes.CatalogoImplantes;
import com.velnevex.celestech.implantes.DatosImplantes;
import com.velnevex.celestech.implantes.ReglasImplantes;
import com.velnevex.celestech.red.AccionImplantePayload;
import com.velnevex.celestech.registro.ModImplantes;
import com.velnevex.celestech.silla.EstadoSilla;
import com.velnevex.celestech.silla.ReglasZona;
import com.velnevex.celestech.silla.SillaCirugiaBE;
import com.velnevex.celestech.silla.SillaCirugiaMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.opengl.GL11;

/**
 * Silla de Cirugía: pantalla holográfica con el cuerpo del jugador (modelo real
 * con su skin) y las 8 zonas repartidas a ambos lados con glifos. Al elegir una
 * zona, la cámara se acerca a ella, el resto se atenúa y se abre el panel de la
 * zona con sus zócalos y el estante de implantes.
 */
public class SillaCirugiaScreen extends PantallaFina<SillaCirugiaMenu> implements PantallaEnMonitor {

    public static final int ANCHO = 360, ALTO = 192;
    /**
     * The id is the 1-based zone number used for the rail order, the arrow keys and the number
     * keys. It is separate from the position in ZONAS.
     */
    private record Zona(int id, String clave, boolean izquierda, CuerpoHolograma.Punto punto, GlifosSilla glifo) {}

    /**
     * Zonas del cuerpo: id, clave de traducción (zona.<clave>), lado del riel en
     * la vista general, punto de anclaje en el modelo y glifo.
     */
    private static final Zona[] ZONAS = {
            new Zona(1, "corteza",   true,  new CuerpoHolograma.Punto(m -> m.head,     -4f, -4f, 0f), GlifosSilla.CORTEZA),
            new Zona(3, "brazos",    true,  new CuerpoHolograma.Punto(m -> m.rightArm, -1f,  3f, 0f), GlifosSilla.BRAZOS),
            new Zona(4, "manos",     true,  new CuerpoHolograma.Punto(m -> m.rightArm, -1f, 10f, 0f), GlifosSilla.MANOS),
            new Zona(7, "esqueleto", true,  new CuerpoHolograma.Punto(m -> m.body,     -4f, 10f, 0f), GlifosSilla.ESQUELETO),
            new Zona(2, "nervioso",  false, new CuerpoHolograma.Punto(m -> m.body,      4f,  1f, 0f), GlifosSilla.NERVIOSO),
            new Zona(6, "torso",     false, new CuerpoHolograma.Punto(m -> m.body,      4f,  6f, 0f), GlifosSilla.TORSO),
            new Zona(5, "piernas",   false, new CuerpoHolograma.Punto(m -> m.leftLeg,   0f,  7f, 0f), GlifosSilla.PIERNAS),
            new Zona(8, "piel",      false, new CuerpoHolograma.Punto(m -> m.leftArm,   2f,  5f, 0f), GlifosSilla.PIEL),
    };
    /**
     * PUNTOS keeps the same order as ZONAS, so anclas[i] belongs to ZONAS[i].
     */
    private static final CuerpoHolograma.Punto[] PUNTOS = new CuerpoHolograma.Punto[ZONAS.length];
    static { for (int i = 0; i < ZONAS.length; i++) PUNTOS[i] = ZONAS[i].punto(); }

    // --- Entradas sintéticas para pruebas ---
    /** Un {@code mx} no negativo simula el ratón en esa posición;
     *  {@code mx<0} vuelve al ratón real. */
    public static void ratonParaPruebas(int mx, int my) { ratonPruebas = mx < 0 ? null : new int[] { mx, my }; }
    private static int[] ratonPruebas;

    /* Medición: N fotogramas tras un calentamiento, con la GPU drenada
       (glFinish) en cada uno para cronometrarlos. */
    private static boolean midiendo;
    private static boolean medidaLista;
    private static int cuenta, objetivo;
    private static double sumaCpu, sumaTotal;

    /** Arranca una medición de N fotogramas reales en pantalla tras {@code descarte}
     *  de calentamiento. Se lee con medidaLista()/medidaResultado(). */
    public static void medir(int descarte, int n) { cuenta = -descarte; objetivo = n; sumaCpu = sumaTotal = 0.0; medidaLista = false; midiendo = true; }
    public static boolean medidaLista() { return medidaLista; }
    /** Resultado en ms/frame: con drenado de GPU (lo visible) y solo CPU (construcción). */
    public static String medidaResultado() {
        // Totals are in nanoseconds; dividing by the frame count and by 1e6 gives milliseconds per
        // frame. If objetivo is 0, the division gives NaN or infinity.
        return String.format(java.util.Locale.ROOT, "%.3f (con GPU, glFinish); solo CPU: %.3f",
                sumaTotal / objetivo / 1e6, sumaCpu / objetivo / 1e6);
    }

    /** Contadores de texturas de PielHolograma, para detectar fugas. */
    public static int pielesCreadas() { return PielHolograma.creadas; }
    public static int pielesLiberadas() { return PielHolograma.liberadas; }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (!midiendo) { super.render(g, mx, my, partialTick); return; }
        // Draining the GPU before starting the timer keeps work queued by earlier frames out of
        // this frame's measurement.
        GL11.glFinish();
        long t0 = System.nanoTime();
        super.render(g, mx, my, partialTick);
        long t1 = System.nanoTime();
        GL11.glFinish();
        long t2 = System.nanoTime();
        // Warm-up frames run with cuenta below zero and are not added to the totals. The CPU time
        // (t0 to t1) measures only command building. The total also includes waiting for the GPU
        // to drain.
        if (cuenta >= 0) { sumaCpu += t1 - t0; sumaTotal += t2 - t0; }
        if (++cuenta >= objetivo) { midiendo = false; medidaLista = true; }
    }

    // --- Cuerpo, piel y animación ---
    private final CuerpoHolograma cuerpo = new CuerpoHolograma();
    private final PielHolograma piel = new PielHolograma();
    private final Animador anim = new Animador();
    // --- Ids de animación (declarados antes de los campos que los usan) ---
    private final int iApertura = anim.pedir("apertura", 0f);
    private final int iHover = anim.pedirVarios("hover", ZONAS.length, 0f);
    private final int iElegido = anim.pedirVarios("elegido", ZONAS.length, 0f);
    private final int iSel = anim.pedir("sel", 0f);        // [0,1] vista → ficha
    private final int iCamX = anim.pedir("camX", 180f);
    private final int iCamY = anim.pedir("camY", 101f);
    private final int iCamE = anim.pedir("camE", 56f);

    private final int iPanel = anim.pedir("panel", 0f);
    private final int iContenido = anim.pedir("contenido", 1f); // entra el contenido al cambiar de zona
    private final int iMin = anim.pedir("min", 0f);         // minimizado del panel
    private final int iAviso = anim.pedir("aviso", 0f);     // destello de zócalo bloqueado
    /** Hover y pulsación por zócalo: 3 animaciones c/u. */
    private final int iZH = anim.pedirVarios("zocaloHover", 3, 0f);
    private final int iZP = anim.pedirVarios("zocaloPulsado", 3, 0f);
    private final int iBMin = anim.pedir("botonMin", 0f);
    private final int iBCerrar = anim.pedir("botonCerrar", 0f);
    private final int iOcupa = anim.pedirVarios("ocupa", 3, 0f); // 1 = pieza asentada en el zócalo (transición)
    private final int iCuenta = anim.pedir("cuenta", 0f);        // 0 → zócalos abiertos del tier, al abrir la zona
    // Controles visibles: el giro automático parte de la preferencia guardada; los demás son pulsos.
    private final int iGiroAuto = anim.pedir("giroAuto", giroAutoActivo ? 1f : 0f);
    private final int iGiroM    = anim.pedir("giroManual", 0f);  // suma del giro MANUAL (arrastre)
    private final int iGiroH    = anim.pedir("giroHover", 0f);
    private final int iVistaH   = anim.pedir("vistaHover", 0f);
    private final int iVistaP   = anim.pedir("vistaPulsado", 0f);
    /** Preferencia de sesión: si el modelo gira solo.
     *  Estático = sobrevive a reaperturas de la misma sesión. */
    private static boolean giroAutoActivo = true;
    private boolean cerrando;
    private final float[] ocupaZ = new float[3];
    private final PanelZona panel = new PanelZona();

    private final float[] hoverZ = new float[3], pulsadoZ = new float[3];
    private int avisoZocalo = -1;
    /**
     * The clip box is given as left, top, right, bottom. Only the right edge, caja[2], changes.
     */
    private final int[] caja = { 5, 5, 355, 175 };          // recorte del cuerpo; se estrecha con el panel abierto
    private int elegida = -1;                       // -1 = vista general
    /** Última zona elegida; sobrevive a la vuelta a la vista general para que el
     *  cuerpo la siga resaltando mientras se cierra el panel. */
    private int ultimaElegida = -1;

    /** Puntos de anclaje del frame en curso (en unidades de pantalla), para el hit-test. */
    private float[][] anclas = new float[ZONAS.length][2];
    /** Posición de cada nodo del riel (ya repartida sin solapes) y su columna. */
    private final int[] nx = new int[ZONAS.length], ny = new int[ZONAS.length];
    private final int[] columna = new int[4];
    private int hoverAnterior = -1;
    private float tHover;                           // tiempo sobre la zona actual (popover suave)
    private boolean montada;                        // hay un frame dibujado: el hit-test usa los nodos

    private final Consola consola = new Consola();
    private int bootPaso;

    public SillaCirugiaScreen(SillaCirugiaMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        anim.hacia(iApertura, 1f, 1.2f, Animador.Curva.LINEAL); // arranque de 1,2 s
    }

    /* Búferes por zona reutilizados en cada frame. */
    private final float[] ENTRADAS = new float[ZONAS.length], OCULTOS = new float[ZONAS.length];

    /** Gemelo para dibujar la silla en el monitor del bloque: entra ya abierto, sin
     *  secuencia de arranque y con la ayuda en la consola. */
    public static SillaCirugiaScreen enMonitor(SillaCirugiaBE silla) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Inventory inv = mc.player.getInventory();
        // The copy shown on the monitor builds its own menu with id 0 from the block's data. It
        // needs a client player, because mc.player is used directly.
        SillaCirugiaScreen s = new SillaCirugiaScreen(
                new SillaCirugiaMenu(0, inv, silla, silla.datos()), inv, silla.getDisplayName());
        s.anim.fijar(s.iApertura, 1f);
        // Jumping past every boot step stops the boot lines from ever appearing on the monitor.
        s.bootPaso = BOOT_T.length;
        s.consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.ayuda").getString());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO; }
    @Override public int altoEnMonitor() { return ALTO; }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float tiempo) {
        // Ratón fuera de rango: en el monitor nada reacciona al cursor.
        dibujarFondo(g, tiempo, -1000, -1000);
        // The monitor passes a mouse position far off screen so nothing reacts to the cursor. The
        // enMonitor checks inside dibujarFondo also skip the body, the panel and sounds.
        DibujoGui.vaciar(g);
    }

    @Override
    protected void init() {
        super.init();
        // Botones de mejoras de la esquina; el candado solo si la silla lo ofrece.
        addRenderableWidget(com.velnevex.celestech.cliente.mejoras.BotonMaquina.abierta(menu.silla));
        addRenderableWidget(com.velnevex.celestech.cliente.mejoras.BotonTier.de(menu.silla));
        var candado = com.velnevex.celestech.cliente.mejoras.BotonCandado.de(menu.silla);
        if (candado != null) addRenderableWidget(candado);
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // The close is delayed until the closing animation reaches 0. keyPressed starts it by
        // setting cerrando.
        if (cerrando && anim.valor(iApertura) <= 0.001f) onClose();
    }

    /* El monitor no recibe ticks de pantalla: se le reenvían aquí. */
    @Override
    public void tickEnMonitor() { containerTick(); }

    @Override
    public void removed() {
        // The skin textures are released before super.removed(). pielesCreadas and pielesLiberadas
        // count them to detect leaks.
        piel.liberar();
        // Las texturas creadas durante la GUI deben liberarse al cerrar. Solo se
        // registra con el canal de pruebas (ratón sintético) activo.
        if (ratonPruebas != null) {
            com.velnevex.celestech.CelesTech.LOGGER.info("BANCO silla: texturas de piel creadas {} liberadas {}",
                    PielHolograma.creadas, PielHolograma.liberadas);
        }
        super.removed();
    }

    private int colorEstado(EstadoSilla e) {
        return switch (e) {
            case FUNCIONANDO -> 0xFF8FE3A8;
            case ARRANCANDO, APAGANDO -> 0xFFFFD27A;
            case REPOSO -> 0xFF8A919B;
        };
    }

    /** Reparte los nodos en dos columnas, una a cada lado del cuerpo (las cuatro
     *  primeras zonas a la izquierda, las otras a la derecha), y con una zona
     *  elegida los desliza al riel vertical ordenado por id. */
    private void colocarNodos(float[][] anclas, float sel) {
        for (int lado = 0; lado < 2; lado++) {
            // Rail coordinates are at twice screen scale, so anchor y values are doubled here.
            // This relies on ZONAS listing the four left-side zones first and the four right-side
            // zones after; the index lado * 4 + k depends on that order.
            for (int k = 0; k < 4; k++) columna[k] = Math.round(anclas[lado * 4 + k][1] * 2);
            NodosZona.repartir(columna, 4);
            // 130 and 590 are the columns on either side of the body, in 2× coordinates.
            for (int k = 0; k < 4; k++) { int i = lado * 4 + k; nx[i] = lado == 0 ? 130 : 590; ny[i] = columna[k]; }
        }
        if (sel > 0.001f) {
            for (int i = 0; i < ZONAS.length; i++) {
                nx[i] = Math.round(Mth.lerp(sel, nx[i], RIEL_X));
                // On the selected-zone rail, nodes are ordered by id rather than by array
                // position. Id 1 sits at y = 62, and each following id is 34 lower, so id 8 sits
                // at 300.
                ny[i] = Math.round(Mth.lerp(sel, ny[i], RIEL_Y0 + (ZONAS[i].id() - 1) * RIEL_PASO));
            }
        }
    }

    /** La zona bajo la coordenada de trabajo (2× pantalla). Gobierna clic y
     *  popover. Primero se prueba la posición real de los nodos del riel; si no
     *  cae en ninguno, el ancla más cercana del cuerpo dentro de un radio (solo la
     *  elegida si hay una). */
    private int zonaBajo(float mxf, float myf) {
        if (!montada) return -1;               // antes del primer frame no hay nada que apuntar
        // The node box test is checked first, so a node covering an anchor always wins.
        int mitad = 22;                        // mitad del cuadro del glifo
        for (int i = 0; i < ZONAS.length; i++) {
            if (Math.abs(mxf - nx[i]) <= mitad && Math.abs(myf - ny[i]) <= mitad) return i;
        }
        // The fallback radius is 22 units in 2× coordinates, compared as squared distances to
        // avoid a square root. While a zone is selected, only that zone's anchor can be hit, so
        // the dimmed zones cannot be clicked through the body.
        int mejor = -1; float cerca = 22f * 22f;
        for (int i = 0; i < ZONAS.length; i++) {
            if (elegida >= 0 && i != elegida) continue;
            float dx = mxf - anclas[i][0] * 2f, dy = myf - anclas[i][1] * 2f;
            float d = dx * dx + dy * dy;
            if (d < cerca) { cerca = d; mejor = i; }
        }
        return mejor;
    }

    /** Rotación total del modelo = vaivén automático (se funde con giroAuto) + manual (arrastre).
     *  Reducir movimiento quita el vaivén. */
    private float giro(float t) {
        return anim.valor(iGiroM) + (ConfiguracionCliente.reducirMovimiento() ? 0f
                : 0.32f * Mth.sin(t * 0.55f) * anim.valor(iGiroAuto));
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        float dt = anim.avanzar();
        float t = entrada.tiempo();

        /* En el monitor no hay ratón, ni cuerpo con skin, ni panel, ni sonidos. */
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // Ratón sintético del canal de pruebas.
        if (ratonPruebas != null && !enMonitor) { mx = ratonPruebas[0]; my = ratonPruebas[1]; }
        EstadoSilla estado = menu.estado();
        int color = colorEstado(estado);
        // At most three slots are shown, whatever the tier.
        int abiertos = Math.min(3, menu.tier());
        // iApertura runs from 0 to 1 over 1.2 s, so multiplying by 1.2 turns it back into elapsed
        // seconds for the staged fade-ins.
        float tau = anim.valor(iApertura) * 1.2f;     // segundos de arranque transcurridos
        float aFondo = EntradaDePantalla.progreso(tau, 0.0f, 0.4f);
        float aTexto = EntradaDePantalla.progreso(tau, 0.0f, 0.3f);
        float aPeana = Mth.clamp((tau - 0.1f) / 0.9f, 0f, 1f);
        float aCuerpo = EntradaDePantalla.progreso(tau, 0.3f, 0.6f);

        int hover = enMonitor ? -1 : zonaBajo(mx * 2, my * 2);
        // tHover restarts whenever the hovered zone changes, including a change to no zone. The
        // popover then waits 0.35 s and fades in over 0.10 s (see the clamp below).
        if (hover != hoverAnterior) { hoverAnterior = hover; tHover = 0f; } else tHover += dt;
        for (int i = 0; i < ZONAS.length; i++) {
            anim.hacia(iHover + i, i == hover ? 1f : 0f, 0.12f, Animador.Curva.SALIDA);
            anim.hacia(iElegido + i, i == elegida ? 1f : 0f, 0.30f, Animador.Curva.SALIDA);
        }
        anim.hacia(iSel, elegida >= 0 ? 1f : 0f, 0.30f, Animador.Curva.SALIDA);
        float sel = anim.valor(iSel);
        // ultimaElegida is not reset to -1 when the selection is dropped. This keeps the body
        // highlighted while sel falls back to 0.
        if (elegida >= 0) ultimaElegida = elegida;          // la zona recién abierta manda
        float mxf = mx * 2f, myf = my * 2f;

        /* Panel abierto: se refresca con los datos del jugador y se detectan los
           cambios en los zócalos. */
        boolean panelVivo = !enMonitor && elegida >= 0 && anim.valor(iPanel) > 0.5f;
        float minimizado = anim.valor(iMin);
        if (elegida >= 0 && !enMonitor) {
            // Refreshing every frame lets sincronizarZocalos see implants added or removed by the
            // server and animate them.
            panel.actualizar(net.minecraft.client.Minecraft.getInstance().player);
            sincronizarZocalos(false);
        }
        int zocaloBajo = panelVivo ? panel.zocaloBajo(mxf, myf, minimizado) : -1;
        int estanteBajo = panelVivo ? panel.estanteBajo(mxf, myf, minimizado) : -1;

        anim.hacia(iPanel, elegida >= 0 ? 1f : 0f, 0.35f, Animador.Curva.SALIDA);
        anim.hacia(iBMin, panelVivo && panel.enMinimizar(mxf, myf) ? 1f : 0f, 0.12f, Animador.Curva.SALIDA);
        anim.hacia(iBCerrar, panelVivo && panel.enCerrar(mxf, myf) ? 1f : 0f, 0.12f, Animador.Curva.SALIDA);
        for (int k = 0; k < 3; k++) {
            anim.hacia(iZH + k, k == zocaloBajo ? 1f : 0f, 0.12f, Animador.Curva.SALIDA);
            hoverZ[k] = anim.valor(iZH + k);
            pulsadoZ[k] = anim.valor(iZP + k);
        }
        // Hover de los controles superiores (mismos rectángulos que en alClic).
        boolean enInterruptor = !enMonitor && mxf >= 276 && mxf < 342 && myf >= 20 && myf < 46;
        boolean enVista      = !enMonitor && mxf >= 360 && mxf < 408 && myf >= 22 && myf < 44;
        anim.hacia(iGiroH, enInterruptor ? 1f : 0f, 0.12f, Animador.Curva.SALIDA);
        anim.hacia(iVistaH, enVista ? 1f : 0f, 0.12f, Animador.Curva.SALIDA);
        for (int k = 0; k < 3; k++) ocupaZ[k] = anim.valor(iOcupa + k);

        float entraPanel = anim.valor(iPanel);   // 0 = cerrado, 1 = abierto
        float contenidoPanel = anim.valor(iContenido);
        float aviso = anim.valor(iAviso);

        // Narrowing the body clip from x 355 to 188 as sel goes from 0 to 1 leaves room for the
        // panel.
        caja[2] = Math.round(Mth.lerp(sel, 355f, 188f));      // el recorte del cuerpo se encoge si hay panel
        consola.avanzar(dt);
        // More than one boot line may be printed in a single frame if time jumped. bootPaso only
        // moves forward.
        while (!enMonitor && bootPaso < BOOT_T.length && t >= BOOT_T[bootPaso]) { consola.poner(mensajeArranque(bootPaso)); bootPaso++; }

        float hoverAny = 0f;
        for (int i = 0; i < ZONAS.length; i++) hoverAny = Math.max(hoverAny, anim.valor(iHover + i));
        float hoverMax = hoverAny;
        float giro = giro(t);
        /* El holograma entra subiendo suave mientras aparece. */
        float subida = (1f - aCuerpo) * 3f;
        /* Con una zona elegida el giro se anula para que la cámara encuadre la zona. */
        float giroVista = Mth.lerp(sel, giro, 0f);
        // The resting anchor points always use the default camera (180, 101, 56) and the full
        // spin. Nodes are laid out from these, so the rail does not jump while the camera travels.
        float[][] reposo = cuerpo.puntos(PUNTOS, 180f, 101f + subida, 56f, giro);
        /* Con la cámara asentada en la vista general las anclas coinciden con las de
           reposo y se reutilizan sin recalcularlas. */
        boolean camaraReposo = sel < 0.001f && !anim.enCurso(iCamX) && !anim.enCurso(iCamY) && !anim.enCurso(iCamE);
        float camX = anim.valor(iCamX), camY = anim.valor(iCamY), camE = anim.valor(iCamE);
        // anclas may end up pointing at the same array as reposo. Nothing may write into it after
        // this, because that would alter both.
        anclas = camaraReposo ? reposo
                : cuerpo.puntos(PUNTOS, camX, camY + subida, camE, giroVista);
        colocarNodos(reposo, sel);                      // el riel parte del cuerpo de REPOSO
        // From this point zonaBajo may use the nodes. Before the first frame nx and ny are all
        // zero and would catch clicks near the corner.
        montada = true;

        // --- 1) Marco, fondo y cabecera. ---
        ChasisFino.enFino(g, () -> {
            ChasisFino.marco(g, 0, 0, 720, 384);
            ChasisFino.hueco(g, 10, 10, 710, 350);
            FondoHolografico.pantalla(g, 10, 10, 710, 350, t, aFondo, !ConfiguracionCliente.reducirMovimiento());
            FondoHolografico.halo(g, 360, 202, 150, aFondo);
            FondoHolografico.cotas(g, 34, 98, 314, aFondo * (1f - sel));          // se atenúa al evaluar una zona
            FondoHolografico.peana(g, 360, 314, aPeana, 1f - sel);
            ChasisFino.franjaDeAviso(g, 8, 350, 712, 364);

            TextoFino.dibujar(g, font, titulo(), 28f, 24f,
                    DibujoGui.alfa(0xFFFF9A3A, Math.round(255 * aTexto)), 1.6f);
            // Cápsula de estado a la derecha, con LED (parpadea en reposo).
            ChasisFino.capsula(g, 500, 18, 696, 44, color);
            TextoFino.centrado(g, font, textoDeEstado(estado), 598f, 25f, color, 1.3f);
            InstrumentosFinos.led(g, 484, 31, 5, color, estado != EstadoSilla.REPOSO || Math.sin(t * 3.0f) > 0);
            if (!enMonitor) controles(g, aTexto);
        });

        // --- 2) Cuerpo del jugador con su skin. ---
        if (!enMonitor && aCuerpo > 0.01f) {
            var mc = net.minecraft.client.Minecraft.getInstance();
            var tex = piel.obtener(mc.player.getSkin().texture());
            // For these three zones the highlighted part is the whole body, so its alpha is
            // lowered to 0.85.
            boolean entero = ultimaElegida >= 0 && (ZONAS[ultimaElegida].clave().equals("nervioso")
                    || ZONAS[ultimaElegida].clave().equals("esqueleto")
                    || ZONAS[ultimaElegida].clave().equals("piel"));
            // The body fades to 38% of its alpha (1 - 0.62) while a zone is being examined.
            float alfa = 0.72f * aCuerpo * (1f - 0.62f * sel);
            float alfaParte = (entero ? 0.85f : 1f) * aCuerpo;
            cuerpo.dibujar(g, camX, camY + subida, camE, giroVista,
                    tex, piel.obtenerLuminosa(mc.player.getSkin().texture()), alfa,
                    sel > 0.01f && ultimaElegida >= 0 ? ZONAS[ultimaElegida].clave() : null, alfaParte, caja);
        }

        // --- 3) Por encima del cuerpo: nodos, panel, popover, consola y reloj. ---
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);
        ChasisFino.enFino(g, () -> {
            if (enMonitor) esquema(g);

            float[] entradas = ENTRADAS, ocultos = OCULTOS;
            for (int i = 0; i < ZONAS.length; i++) {
                // Each zone starts 0.06 s after the previous one, beginning at 0.5 s into the
                // opening.
                entradas[i] = EntradaDePantalla.progreso(tau, 0.5f + 0.06f * i, 0.35f);
                float h = anim.valor(iHover + i), e = anim.valor(iElegido + i);
                // Con una zona elegida, las demás se atenúan.
                ocultos[i] = (1f - 0.55f * sel * (1f - e));
            }
            // Hilos, nodos y formas del panel en un solo lote.
            DibujoGui.lote(g, () -> {
                for (int i = 0; i < ZONAS.length; i++) {
                    float h = anim.valor(iHover + i), e = anim.valor(iElegido + i);
                    NodosZona.hilo(g, ZONAS[i].izquierda() || sel > 0.5f, nx[i], ny[i],
                            Math.round(anclas[i][0] * 2f), Math.round(anclas[i][1] * 2f), ZONAS[i].id(), entradas[i], h, e,
                            ocultos[i] * (1f - 0.5f * hoverMax * (1f - h)) * (1f - 0.92f * sel * (1f - e)));
                }
                // Dos pases: la zona elegida se dibuja la última, encima de las demás.
                for (int pase = 0; pase < 2; pase++)
                for (int i = 0; i < ZONAS.length; i++) {
                    // Pass 0 draws every zone except the selected one, and pass 1 draws only the
                    // selected one. With no selection, pass 1 draws nothing.
                    if ((i == elegida) != (pase == 1)) continue;
                    float h = anim.valor(iHover + i), e = anim.valor(iElegido + i);
                    NodosZona.nodo(g, ZONAS[i].glifo(), nx[i], ny[i], entradas[i], h, e, ocultos[i], sel, abiertos, 0);
                }
                panel.formas(g, entraPanel, anim.valor(iMin), contenidoPanel, hoverZ, pulsadoZ, ocupaZ,
                        anim.valor(iBMin), anim.valor(iBCerrar), estanteBajo);
            });
            // Glifos de los nodos, con el mismo orden de pases.
            for (int pase = 0; pase < 2; pase++)
            for (int i = 0; i < ZONAS.length; i++) {
                if ((i == elegida) != (pase == 1)) continue;
                float h = anim.valor(iHover + i), e = anim.valor(iElegido + i);
                NodosZona.nodoGlifo(g, ZONAS[i].glifo(), nx[i], ny[i], entradas[i], h, e, ocultos[i]);
            }
            // Panel: texturas, items encima y luego los textos.
            panel.texturas(g, entraPanel, anim.valor(iMin), contenidoPanel, ocupaZ);
            panel.items(g, font, entraPanel, anim.valor(iMin), contenidoPanel, ocupaZ);
            panel.textos(g, font, entraPanel, anim.valor(iMin), contenidoPanel, aviso, avisoZocalo, anim.valor(iCuenta));
            if (panelVivo && (zocaloBajo >= 0 || estanteBajo >= 0))
                panel.nota(g, font, Math.round(mxf), Math.round(myf), zocaloBajo, estanteBajo);
            // Popover de la zona bajo el cursor, tras una breve espera.
            if (hover >= 0) {
                float a = Mth.clamp((tHover - 0.35f) / 0.10f, 0f, 1f);
                String nombre = Component.translatable("gui.celestech.silla_cirugia.zona." + ZONAS[hover].clave()).getString();
                // The popover always shows 0 occupied out of the open slots. Only the total
                // depends on the tier.
                String zocalos = Component.translatable("gui.celestech.silla_cirugia.zocalos", 0, abiertos).getString();
                NodosZona.etiqueta(g, font, ZONAS[hover].izquierda() && sel < 0.5f, nx[hover], ny[hover], nombre, zocalos, a);
            }
            // Consola en la franja inferior, reloj y aviso de cierre a la derecha.
            consola.dibujar(g, font, 14, 328, 520, 348, aTexto, t);
            TextoFino.derecha(g, font, reloj(), 706f, 329f, DibujoGui.alfa(0xFFFF9A3A, Math.round(255 * aTexto)), 1.2f);
            TextoFino.derecha(g, font, cerrar(), 706f, 340f, DibujoGui.alfa(0xFF8A919B, Math.round(255 * aTexto)), 0.75f);

            ChasisFino.tornillos(g, 0, 0, 720, 384, 14);
        });
        g.pose().popPose();
    }

    /** Controles superiores: interruptor GIRAR (giro automático, persistente) y
     *  botón VISTA (pulso al pulsarlo). */
    private void controles(GuiGraphics g, float a) {
        float on = anim.valor(iGiroAuto), hg = anim.valor(iGiroH);
        float hv = anim.valor(iVistaH), pv = anim.valor(iVistaP);
        int tx = 306, ty = 26;
        DibujoGui.lote(g, () -> {
            // Interruptor: marco, hueco, relleno según el estado y bolita deslizante.
            DibujoGui.rect(g, tx, ty, tx + 30, ty + 14,
                    DibujoGui.alfa(DibujoGui.mezcla(0xFF434953, 0xFFFF9A3A, Math.max(on * 0.85f, hg * 0.6f)), Math.round(255 * a)));
            DibujoGui.rect(g, tx + 1, ty + 1, tx + 29, ty + 13, DibujoGui.alfa(0xFF0B0908, Math.round(255 * a)));
            DibujoGui.rect(g, tx + 1, ty + 1, tx + 1 + Math.round(28f * on), ty + 13,
                    DibujoGui.alfa(DibujoGui.mezcla(0xFF3A1D08, 0xFF8A4A10, on), Math.round(230 * a)));
            int kx = tx + 2 + Math.round(16f * on);
            DibujoGui.rect(g, kx, ty + 2, kx + 10, ty + 12,
                    DibujoGui.alfa(DibujoGui.mezcla(0xFF8A919B, 0xFFFFE2B8, on), Math.round(255 * a)));
            DibujoGui.rect(g, kx, ty + 2, kx + 10, ty + 3, DibujoGui.alfa(0xFFFFFFFF, Math.round(70 * a)));   // reflejo de la bolita
            // Botón VISTA, que se hunde al pulsarlo.
            int bx = 360 + Math.round(pv), by = 22 + Math.round(pv);
            DibujoGui.rect(g, bx, by, bx + 48, by + 22, DibujoGui.alfa(DibujoGui.mezcla(0xFF434953, 0xFFFF9A3A, hv), Math.round(255 * a)));
            DibujoGui.rect(g, bx + 1, by + 1, bx + 47, by + 21, DibujoGui.alfa(DibujoGui.mezcla(DibujoGui.mezcla(0xFF15110E, 0xFF2E1B0B, hv), 0xFF4A2608, pv), Math.round(255 * a)));
        });
        TextoFino.derecha(g, font, textoControl(0), 298f, 28f, DibujoGui.alfa(DibujoGui.mezcla(0xFF8A919B, 0xFFFF9A3A, Math.max(on, hg)), Math.round(255 * a)), 0.85f);
        TextoFino.centrado(g, font, textoControl(1), 384f + pv, 29f + pv, DibujoGui.alfa(DibujoGui.mezcla(0xFFC8CDD3, 0xFFFFC24D, hv), Math.round(255 * a)), 0.9f);
    }
    private final String[] textoControl = new String[2];
    /**
     * Each label is translated the first time it is needed and then kept, so a language change
     * does not refresh it while the screen is open.
     */
    private String textoControl(int i) {                  // 0 = GIRAR, 1 = VISTA
        if (textoControl[i] == null)
            textoControl[i] = Component.translatable("gui.celestech.silla_cirugia.control." + (i == 0 ? "giro" : "vista")).getString();
        return textoControl[i];
    }

    // --- Textos en caché: cada traducción se resuelve una sola vez. ---
    private String textoTitulo;
    private String titulo() {
        if (textoTitulo == null)
            textoTitulo = title.getString().toUpperCase(java.util.Locale.ROOT) + " - MK " + toRomano(menu.tier());
        return textoTitulo;
    }
    private String textoDeEstado(EstadoSilla e) {
        int i = e.ordinal();
        if (textoEstado[i] == null)
            textoEstado[i] = Component.translatable("gui.celestech.silla_cirugia.estado." + e.name().toLowerCase(java.util.Locale.ROOT)).getString();
        return textoEstado[i];
    }
    private final String[] textoEstado = new String[EstadoSilla.values().length];
    private String textoCerrar;
    private String cerrar() {
        if (textoCerrar == null)
            textoCerrar = Component.translatable("gui.celestech.silla_cirugia.cerrar").getString();
        return textoCerrar;
    }

    /** Líneas de la secuencia de arranque, localizadas. */
    private String mensajeArranque(int paso) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        return switch (paso) {
            case 0 -> Component.translatable("gui.celestech.silla_cirugia.term.arranque1").getString();
            case 1 -> Component.translatable("gui.celestech.silla_cirugia.term.arranque2").getString();
            case 2 -> Component.translatable("gui.celestech.silla_cirugia.term.arranque3",
                                              mc.player == null ? "-" : mc.player.getName().getString().toUpperCase(java.util.Locale.ROOT)).getString();
            case 3 -> Component.translatable("gui.celestech.silla_cirugia.term.arranque4").getString();
            default -> Component.translatable("gui.celestech.silla_cirugia.term.ayuda").getString();
        };
    }

    /** Reloj del juego HH:MM (el tick 0 del día son las 06:00; una hora = 1000 ticks).
     *  El texto solo se rehace cuando cambia el minuto. */
    private String textoReloj;
    private long relojMinuto = -1L;
    private String reloj() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Adding 6000 before the modulo moves tick 0 to 06:00. Day time 0 becomes t = 6000, and
        // 6000 / 1000 gives hour 6. With no level loaded the clock shows 00:00.
        long t = mc.level == null ? 0L : (mc.level.getDayTime() + 6000L) % 24000L;
        // Converts day ticks to minutes of the day: whole hours times 60, plus the leftover ticks
        // scaled from 1000 to 60. For t = 13500 this gives 13 * 60 + 500 * 60 / 1000 = 810, which
        // is 13:30.
        long minuto = (t / 1000L) * 60L + (t % 1000L) * 60L / 1000L;
        if (minuto != relojMinuto || textoReloj == null) {
            relojMinuto = minuto;
            textoReloj = String.format(java.util.Locale.ROOT, "%02d:%02d", minuto / 60, minuto % 60);
        }
        return textoReloj;
    }

    /** Silueta esquemática del cuerpo para el monitor, donde no se dibuja el
     *  modelo con la skin del jugador. */
    private void esquema(GuiGraphics g) {
        int cx = 360;
        int cabezaY = Math.round(anclas[0][1] * 2f);          // corteza
        int cuelloY = Math.round(anclas[4][1] * 2f);          // nervioso
        int pelvisY = Math.round(anclas[3][1] * 2f);          // esqueleto
        int lineta = 0x66FF8A1F;
        g.fill(cx - 15, cabezaY - 15, cx + 15, cabezaY + 15, lineta);      // cráneo
        g.fill(cx - 24, cuelloY - 2, cx + 24, pelvisY + 4, lineta);        // espina + caja
        for (int k = 0; k < 9; k++) {
            int d = 30 + k * 9, y = cuelloY + k * 9;                        // costillas
            g.fill(cx - d - 5, y, cx - d + 5, y + 10, lineta);
            g.fill(cx + d - 5, y, cx + d + 5, y + 10, lineta);
        }
        g.fill(cx - 24, pelvisY + 4, cx - 3, pelvisY + 84, lineta);        // pelvis + piernas
        g.fill(cx + 3, pelvisY + 4, cx + 24, pelvisY + 84, lineta);
    }

    /** Alarma de error de la silla. */
    private static void alarma() {
        if (DibujoGui.fueraDeVentana()) return;                // en el monitor no suena
        var son = net.minecraft.client.Minecraft.getInstance().getSoundManager();
        son.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                com.velnevex.celestech.registro.ModSonidos.SILLA_ERROR.get(), 1.0f, 0.7f));
    }

    /** Clic de interfaz con el tono dado. */
    private static void sonido(float tono) {
        if (DibujoGui.fueraDeVentana()) return;                // en el monitor no suena
        net.minecraft.client.Minecraft.getInstance().getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), tono, 0.45f));
    }

    /**
     * Passing -1 returns to the general view. The sound and the camera move happen even when the
     * same zone is chosen again.
     */
    private void elegir(int i) {
        int previa = elegida;
        elegida = i;
        if (i >= 0) {
            panel.ficha(font, ZONAS[i].glifo(), ZONAS[i].clave(), menu.tier());
            panel.actualizar(net.minecraft.client.Minecraft.getInstance().player);
            sincronizarZocalos(true);
            // Cambio de zona con el panel ya abierto: el contenido nuevo entra animado.
            if (previa >= 0 && previa != i) {
                anim.fijar(iContenido, 0f);
                anim.hacia(iContenido, 1f, 0.20f, Animador.Curva.SALIDA);
            } else {
                anim.fijar(iContenido, 1f);
                // The minimized state is kept when switching zones and is only cleared when the
                // panel opens fresh.
                if (previa < 0) anim.fijar(iMin, 0f);   // el panel nuevo nace sin minimizar
            }
            // The open-slot counter restarts whenever the zone changes.
            if (previa < 0 || previa != i) {
                anim.fijar(iCuenta, 0f);
                anim.hacia(iCuenta, ReglasZona.abiertos(menu.tier()), 0.40f, Animador.Curva.SALIDA);
            }
        }
        // Any selection ends the boot sequence, so boot lines do not mix with zone messages.
        bootPaso = BOOT_T.length;
        sonido(i < 0 ? 0.85f : 1.35f);
        // Cámara: vista general, o acercamiento que lleva el centro de la zona a META_X×META_Y.
        float tx = 180f, ty = 101f, te = 56f;
        if (i >= 0) {
            // The centres are computed with rotation 0 because the view rotation fades to zero
            // while a zone is selected (giroVista). Using the current spin would frame the wrong
            // spot once the turn settles.
            float[][] a0 = cuerpo.puntos(CENTROS, 180f, 101f, 56f, 0f);
            // ZOOM is indexed by position in ZONAS, not by id, so the two arrays must keep the
            // same order and length. CENTROS must too.
            te = 56f * ZOOM[i];
            // Moves the camera so the zone centre, taken at rest (no rotation, default camera),
            // lands at META_X after scaling about the rest centre 180. The offset from 180 is
            // multiplied by the zone's zoom and subtracted from the target. For a centre at 200
            // with zoom 1.7, tx = 128 - 20 * 1.7 = 94.
            tx = 128f - (a0[i][0] - 180f) * ZOOM[i];
            ty = 98f - (a0[i][1] - 101f) * ZOOM[i];
        }
        anim.hacia(iCamX, tx, 0.45f, Animador.Curva.ENTRADA_SALIDA);
        anim.hacia(iCamY, ty, 0.45f, Animador.Curva.ENTRADA_SALIDA);
        anim.hacia(iCamE, te, 0.45f, Animador.Curva.ENTRADA_SALIDA);

        if (i < 0) { consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.vista").getString()); return; }
        int abiertos = Math.min(3, menu.tier());
        consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.zona",
                ZONAS[i].id(), Component.translatable("gui.celestech.silla_cirugia.zona." + ZONAS[i].clave()).getString()).getString()
                + ", " + Component.translatable("gui.celestech.silla_cirugia.term.zocalos", abiertos, 3 - abiertos).getString());
    }

    /* Arrastrar sobre el cuerpo lo gira a mano. */
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // Only a drag over the body band (screen x 110 to 250) rotates the model. Manual rotation
        // is limited to ±1.6.
        if (mx > 110 && mx < 250) {
            anim.fijar(iGiroM, Mth.clamp(anim.valor(iGiroM) + (float) dx * 0.03f, -1.6f, 1.6f));
            return true;
        }
        return super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Un clic durante el arranque lo completa de golpe.
        if (anim.valor(iApertura) < 1f) { anim.fijar(iApertura, 1f); return true; }
        if (cerrando) return true;
        // Interruptor GIRAR y botón VISTA.
        float fmx = (float) mx * 2, fmy = (float) my * 2;
        if (fmx >= 276 && fmx < 342 && fmy >= 20 && fmy < 46) { alternarGiro(); return true; }
        if (fmx >= 360 && fmx < 408 && fmy >= 22 && fmy < 44) { restablecerVista(); return true; }
        if (elegida >= 0 && anim.valor(iPanel) > 0.5f) {
            if (panel.enCerrar(fmx, fmy)) { elegir(-1); return true; }
            if (panel.enMinimizar(fmx, fmy)) { anim.hacia(iMin, anim.objetivo(iMin) < 0.5f ? 1f : 0f, 0.25f, Animador.Curva.ENTRADA_SALIDA); sonido(1.10f); return true; }
            int e = panel.estanteBajo(fmx, fmy, anim.valor(iMin));
            if (e >= 0) { instalarDeEstante(e); return true; }
            int k = panel.zocaloBajo(fmx, fmy, anim.valor(iMin));
            if (k >= 0) { pulsarZocalo(k); return true; }
            // Clicks that land on the panel background are absorbed so they do not select a zone
            // behind it.
            if (panel.dentro(fmx, fmy, anim.valor(iMin))) return true;   // encima del panel: no hay cuerpo debajo
        }
        int i = zonaBajo(fmx, fmy);                 // mismo hit-test que el hover
        if (i >= 0) { elegir(i == elegida ? -1 : i); return true; }
        // A click on empty space while a zone is selected goes back to the general view, and does
        // not reach the parent screen.
        if (elegida >= 0) { elegir(-1); return true; }                   // clic vacío = vista general
        return super.alClic(mx, my, boton);
    }

    /** Conmutador GIRAR: voltea la preferencia (sobrevive a reaperturas) y lo anuncia en la consola. */
    private void alternarGiro() {
        // giroAutoActivo is static, so the choice survives reopening the screen and is shared with
        // the monitor copy.
        giroAutoActivo = !giroAutoActivo;
        anim.hacia(iGiroAuto, giroAutoActivo ? 1f : 0f, giroAutoActivo ? 0.18f : 0.14f,
                giroAutoActivo ? Animador.Curva.SALIDA_REBOTE : Animador.Curva.SALIDA);
        consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.giro_" + (giroAutoActivo ? "on" : "off")).getString());
        sonido(giroAutoActivo ? 1.5f : 1.0f);
    }
    /** Botón VISTA: anula el giro manual y vuelve a la vista general. */
    private void restablecerVista() {
        anim.fijar(iVistaP, 1f);                    // pulso del botón
        anim.hacia(iVistaP, 0f, 0.15f, Animador.Curva.SALIDA);
        anim.hacia(iGiroM, 0f, 0.40f, Animador.Curva.ENTRADA_SALIDA);
        if (elegida >= 0) elegir(-1); else consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.vista").getString());
        sonido(1.20f);
    }

    /** Instala el implante i del estante, por el mismo camino que el clic. Entrada sintética de pruebas. */
    public void instalarParaPruebas(int i) { instalarDeEstante(i); }

    /** Clic sintético en un zócalo: instalación, desinstalación o consola según
     *  su estado. Entrada sintética de pruebas. */
    public void quitarParaPruebas(int k) { pulsarZocalo(k); }

    /** Controles visibles, como entradas sintéticas de pruebas. */
    public void alternarGiroParaPruebas() { alternarGiro(); }
    public void restablecerParaPruebas() { restablecerVista(); }

    /** Pide al servidor instalar el implante i del estante si las reglas lo permiten;
     *  el resultado llega con los datos sincronizados y lo refleja sincronizarZocalos. */
    private void instalarDeEstante(int i) {
        ReglasImplantes.Resultado r = panel.resultadoEstante(i);
        if (r == ReglasImplantes.Resultado.SIN_NUCLEO) {
            /* Sin núcleo: la caja parpadea y suena la alarma. */
            panel.golpearAlerta();
            consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.sin_nucleo").getString());
            alarma();
            return;
        }
        // Any result other than OK or SIN_NUCLEO is shown using the result's translation key, with
        // a low tone.
        if (r != ReglasImplantes.Resultado.OK) { consola.poner(Component.translatable(r.clave()).getString()); sonido(0.7f); return; }
        // Only the request is sent here. The slot is updated when the synced data comes back and
        // sincronizarZocalos notices the change.
        com.velnevex.celestech.red.AccionImplantePayload.instalar(panel.ranuraEstante(i));
        sonido(1.30f);
    }

    /** Compara la ocupación de cada zócalo con la anterior: anima y anuncia lo
     *  instalado o quitado. Con {@code inicial} solo fija el estado, sin animar. */
    private void sincronizarZocalos(boolean inicial) {
        for (int k = 0; k < 3; k++) {
            boolean hay = panel.hayPuesto(k);
            // The initial sync sets the occupancy animation directly and makes no announcement.
            // This avoids reporting implants that were already installed as new.
            if (inicial) anim.fijar(iOcupa + k, hay ? 1f : 0f);
            else if (hay && !puestoAntes[k]) {
                anim.fijar(iOcupa + k, 0f);
                anim.hacia(iOcupa + k, 1f, 0.30f, Animador.Curva.SALIDA_REBOTE);
                nombreAntes[k] = panel.nombrePuesto(k);
                consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.instalado", nombreAntes[k]).getString());
                sonido(1.50f);
            } else if (!hay && puestoAntes[k]) {
                anim.fijar(iOcupa + k, 1f);
                anim.hacia(iOcupa + k, 0f, 0.25f, Animador.Curva.SALIDA);
                consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.quitado", nombreAntes[k]).getString());
                sonido(0.90f);
            } else if (hay) nombreAntes[k] = panel.nombrePuesto(k);
            puestoAntes[k] = hay;
        }
    }
    private final boolean[] puestoAntes = new boolean[3];
    private final String[] nombreAntes = new String[3];

    /** Clic en un zócalo: si está ocupado, pide desinstalar; si está abierto,
     *  instala desde el estante; si está bloqueado por el tier, lo avisa. */
    private void pulsarZocalo(int k) {
        anim.fijar(iZP + k, 1f);
        anim.hacia(iZP + k, 0f, 0.18f, Animador.Curva.SALIDA);
        if (panel.hayPuesto(k)) {
            String familia = panel.familiaPuesta(k);
            // Removal rules are checked on the client first. An implant is removed only when they
            // return OK.
            ReglasImplantes.Resultado r = ReglasImplantes.puedeDesinstalar(
                    (DatosImplantes) Minecraft.getInstance().player.getData(ModImplantes.CUERPO), menu.tier(), familia,
                    CatalogoImplantes.actual());
            if (r != ReglasImplantes.Resultado.OK) { consola.poner(Component.translatable(r.clave()).getString()); sonido(0.7f); }
            else AccionImplantePayload.desinstalar(familia);
            return;
        }
        if (k < panel.abiertos()) {
            int i = panel.primerInstalable();
            if (i >= 0) instalarDeEstante(i);
            else if (panel.nEstante() > 0) instalarDeEstante(0);
            else {
                consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.sin_implantes").getString());
                sonido(1.2f);
            }
            return;
        }
        if (k >= panel.abiertos()) {
            avisoZocalo = k;
            anim.fijar(iAviso, 1f);
            anim.hacia(iAviso, 0f, 0.9f, Animador.Curva.LINEAL);
            consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.zocalo_bloqueado",
                    toRomano(k + 1), toRomano(k + 1)).getString());
            sonido(0.7f);
        } else {
            consola.poner(Component.translatable("gui.celestech.silla_cirugia.term.sin_mejoras").getString());
            sonido(1.2f);
        }
    }

    /** Clic sintético en un zócalo. Entrada sintética de pruebas. */
    public void pulsarParaPruebas(int k) { pulsarZocalo(k); }

    /** Alterna el minimizado del panel. Entrada sintética de pruebas. */
    public void minimizarParaPruebas() {
        anim.hacia(iMin, anim.objetivo(iMin) < 0.5f ? 1f : 0f, 0.25f, Animador.Curva.ENTRADA_SALIDA);
    }

    @Override
    public boolean keyPressed(int tecla, int codigo, int modificadores) {
        // ESC: primero vuelve a la vista general; después cierra con animación.
        if (tecla == 256 && elegida >= 0) { elegir(-1); return true; }
        if (tecla == 256 && !cerrando) {
            cerrando = true;
            anim.hacia(iApertura, 0f, 0.25f, Animador.Curva.SALIDA);
            return true;
        }
        // Flechas derecha/izquierda: zona siguiente/anterior por id.
        if ((tecla == 262 || tecla == 263) && elegida >= 0) {
            // Steps the 1-based zone id around the ring 1..8. Adding ZONAS.length - 1 instead of
            // subtracting 1 keeps the value non-negative before the modulo. From id 8, right gives
            // (7 + 1) % 8 + 1 = 1. From id 1, left gives (0 + 7) % 8 + 1 = 8.
            int siguiente = (ZONAS[elegida].id() - 1 + (tecla == 262 ? 1 : ZONAS.length - 1)) % ZONAS.length + 1;
            for (int i = 0; i < ZONAS.length; i++) {
                if (ZONAS[i].id() == siguiente) { elegir(i); return true; }
            }
        }
        // Teclas 1..8: elegir (o soltar) la zona con ese id.
        if (tecla >= 49 && tecla <= 56) {
            int id = tecla - 48;
            for (int i = 0; i < ZONAS.length; i++) {
                if (ZONAS[i].id() == id) { elegir(i == elegida ? -1 : i); return true; }
            }
        }
        return super.keyPressed(tecla, codigo, modificadores);
    }

    /** Zoom objetivo por zona. */
    private static final float[] ZOOM = { 1.7f, 1.3f, 1.7f, 1.35f, 1.35f, 1.4f, 1.3f, 1.2f };
    private static final float META_X = 128f, META_Y = 98f;  // donde se centra la zona elegida
    /* Riel vertical de los nodos con una zona elegida (coordenadas 2×). */
    private static final int RIEL_X = 56, RIEL_Y0 = 62, RIEL_PASO = 34;
    /** Punto del cuerpo que se centra en META_X×META_Y al elegir cada zona, en el orden de ZONAS. */
    private static final CuerpoHolograma.Punto[] CENTROS = {
            new CuerpoHolograma.Punto(m -> m.head,      0f, -4f, 0f),   // corteza
            new CuerpoHolograma.Punto(m -> m.body,      0f,  5f, 0f),   // brazos
            new CuerpoHolograma.Punto(m -> m.rightArm, -1f,  9f, 0f),   // manos
            new CuerpoHolograma.Punto(m -> m.body,      0f,  7f, 0f),   // esqueleto
            new CuerpoHolograma.Punto(m -> m.body,      0f,  4f, 0f),   // nervioso
            new CuerpoHolograma.Punto(m -> m.body,      0f,  6f, 0f),   // torso
            new CuerpoHolograma.Punto(m -> m.leftLeg,   0f,  6f, 0f),   // piernas
            new CuerpoHolograma.Punto(m -> m.body,      0f, 10f, 0f),   // piel
    };
    /** Segundos en que aparece cada línea de la secuencia de arranque en la consola. */
    private static final float[] BOOT_T = { 0.30f, 0.90f, 1.50f, 2.10f, 2.90f };

    /**
     * Every value outside 1 to 4, including 0 and negatives, shows as "V".
     */
    private static String toRomano(int n) { return switch (n) { case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; default -> "V"; }; }
}

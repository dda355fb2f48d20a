package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.CanonMenu;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.canon.VisualCanon;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.EstacionProduccionOs;
import com.velnevex.celestech.cliente.os.apps.Lienzo2D;
import com.velnevex.celestech.cliente.os.apps.PlacaEstadoOs;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * App de producción del cañón: a la izquierda una escena lateral del cañón con su rayo y la estrella
 * objetivo; a la derecha el objetivo, la tableta, la salida, el progreso, la placa de estado y los
 * botones Disparar y Parar.
 */
public final class AppCanonProd implements AppOs {

    // ── disposición de la app ────────────────────────────────────────────────
    private static final int X0 = 24, Y0 = 46, X1 = 404, Y1 = 266; // la escena
    private static final int C0 = 412, C1 = 576;                    // la columna de la derecha
    private static final int PLACA_Y0 = 206, PLACA_Y1 = 226;        // la placa de estado
    private static final int BY0 = 233, BY1 = 247;                  // los dos botones de abajo
    private static final int BD0 = 412, BD1 = 490;
    private static final int BP0 = 496, BP1 = 570;

    // ── la escena: un corte lateral del cañón ────────────────────────────────
    // El suelo está en y=254.
    private static final float SUELO = 254f;
    private static final Lienzo2D.Vista V = new Lienzo2D.Vista(318, SUELO, 1.32f, false);
    private static final float MUNON_Z = 16f, MUNON_Y = 56f, LARGO = 80f; // el muñón y el largo del tubo

    // ── la paleta de la escena ───────────────────────────────────────────────
    private static final int GRAF = 0xFF2B3038;  // piezas compactas
    private static final int GRAF2 = 0xFF3A4049; // carcasas y brazos
    private static final int GRAF3 = 0xFF20242A; // huecos y juntas

    private static final int NARANJA = 0xFFFF8A1F;

    /** 110 estrellas de fondo, fijas entre vistas. */
    private static final float[][] ESTRELLAS = DibujoGui.estrellasDeFondo(110, 0xCA70DL);

    private final CanonMenu menu;

    public AppCanonProd(CanonMenu menu) {
        this.menu = menu;
    }

    @Override public int id() {
        return 1;
    }

    @Override public String nombre() {
        return Component.translatable("gui.celestech.os.app.produccion").getString();
    }

    @Override public int indiceIcono() {
        return 0;
    }

    @Override public int colorAcento() {
        return 0xFFF5A642;
    }

    @Override public boolean usaRanurasProduccion() {
        return true;
    }

    // ── el estado ────────────────────────────────────────────────────────────

    /** El estado del cañón en palabras; la pausa 4 es la parada a mano. */
    public static Component textoEstado(EstadoCanon e, int pausa) {
        // The manual stop (pause 4) has to be checked before the generic firing case, or it would
        // read as firing.
        if (e == EstadoCanon.DISPARANDO && pausa == 4)
            return Component.translatable("gui.celestech.os.en_pausa");
        if (e == EstadoCanon.DISPARANDO) return Component.translatable("gui.celestech.canon.os.disparando");
        return Component.translatable("gui.celestech.canon.estado." + e.name().toLowerCase(Locale.ROOT));
    }

    /** Claro mientras dispara, ámbar si el disparo está en pausa, gris en reposo o parado a mano. */
    public static int colorEstado(EstadoCanon e, int pausa) {
        // While firing, pause 0 is the bright color, pause 4 (manual stop) is grey, and any other
        // pause is amber.
        if (e == EstadoCanon.DISPARANDO)
            return pausa == 4 ? 0xFF8A919B
                : pausa == 0 ? 0xFFFFE6C0 : 0xFFFFD27A;
        return switch (e) {
            case REPOSO, RECOGIENDO -> 0xFF8A919B;
            default -> 0xFFFF9A3A;
        };
    }

    /** El icono de la placa de estado. */
    private PlacaEstadoOs.Icono iconoEstado() {
        EstadoCanon e = menu.estado();
        if (e == EstadoCanon.DISPARANDO)
            return menu.pausa() == 4 ? PlacaEstadoOs.Icono.PAUSA
                : menu.pausa() == 0 ? PlacaEstadoOs.Icono.PUNTO_GRANDE
                    : PlacaEstadoOs.Icono.AVISO;
        // At rest, the icon shows a warning whenever aviso() has something to say.
        if (e == EstadoCanon.REPOSO) return aviso() != null ? PlacaEstadoOs.Icono.AVISO : PlacaEstadoOs.Icono.VACIO;
        return PlacaEstadoOs.Icono.PUNTO;
    }

    /**
     * La razón por la que el cañón no avanza, si la tiene; {@code null} si no hay nada que avisar.
     */
    Component aviso() {
        // The checks run in priority order, and the first match wins. A stopped machine outranks
        // every other reason.
        if (menu.detenido()) return Component.translatable("gui.celestech.canon.detenido");
        if (menu.estado() == EstadoCanon.APUNTANDO && menu.canon.manual())
            return Component.translatable("gui.celestech.canon.apunta_a_mano");
        // Only pauses 1 to 4 carry a message. Any other pause value while firing returns null.
        if (menu.estado() == EstadoCanon.DISPARANDO) return switch (menu.pausa()) {
            case 1 -> Component.translatable("gui.celestech.canon.pausa_horizonte");
            case 2 -> Component.translatable("gui.celestech.canon.pausa_tapado");
            case 3 -> Component.translatable("gui.celestech.canon.pausa_energia");
            case 4 -> Component.translatable("gui.celestech.generador.pista.parado");
            default -> null;
        };
        // States other than rest and firing have nothing to warn about, except manual aiming.
        if (menu.estado() != EstadoCanon.REPOSO) return null;
        DatosEstrella d = menu.canon.objetivo();
        // La tableta primero: con la casilla vacía no hay nada que decir del objetivo.
        if (menu.canon.inventario().getStackInSlot(0).isEmpty())
            return Component.translatable("mensaje.celestech.canon.falta_tableta");
        if (d == null) return Component.translatable("gui.celestech.canon.tableta_vacia");
        if (d.deshecha()) return Component.translatable("mensaje.celestech.canon.deshecha");
        // A target above the machine's tier blocks firing. puedeDisparar() applies the same test.
        if (d.tipo().tier() > menu.tier())
            return Component.translatable("mensaje.celestech.canon.tier", d.tipo().tier());
        if (EstacionProduccionOs.apagada(menu.estadoOsPack()))
            return Component.translatable("gui.celestech.generador.pista.parado");
        return null;
    }

    /** Disparar sólo en reposo y con un objetivo entero de un tier al alcance. */
    private boolean puedeDisparar() {
        DatosEstrella d = menu.canon.objetivo();
        // Keep this in step with aviso(): firing is offered only when none of its tablet or tier
        // warnings would apply.
        return menu.estado() == EstadoCanon.REPOSO && d != null && !d.deshecha()
            && d.tipo().tier() <= menu.tier();
    }

    /** Parar mientras el cañón esté en marcha y no recogiendo. */
    private boolean puedeParar() {
        // Stop is offered in every running state except collecting, and never once the machine is
        // already stopped.
        return !menu.detenido()
            && menu.estado() != EstadoCanon.REPOSO && menu.estado() != EstadoCanon.RECOGIENDO;
    }

    // ── dibujo ────────────────────────────────────────────────────────────────

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        escena(g, t);
        EstacionProduccionOs.tarjeta(g, X0 + 382, Y0, C1, Y1, 0xFFF5A642);
        // The scene and card are drawn before the column, so the column's slots, text and buttons
        // end up on top.
        DibujoGui.vaciar(g);
        columna(g, font, mxf, myf, t);
    }

    /** Lleva la elevación real (0 a 80 grados) a la de la escena, entre 4 y 18 grados. */
    private static float elevacionEscena(float real) {
        // Maps the real elevation linearly and clamps it, so values outside 0 to 80 stick to the
        // ends. For example, 40 degrees gives 4 + 14 × 0.5 = 11 degrees on screen.
        return 4f + 14f * Mth.clamp(real / 80f, 0f, 1f);
    }

    /** El cielo, la estrella objetivo, el suelo, el cañón y su rayo. */
    private void escena(GuiGraphics g, float t) {
        CanonBE c = menu.canon;
        VisualCanon v = c.visual;
        DatosEstrella d = c.objetivo();
        // The star type's color is ORed with an opaque alpha so it is always drawn fully visible.
        int colorEstrella = d == null ? 0xFFFF7A3A : 0xFF000000 | d.tipo().color();

        // la elevación que se ve y la boca del tubo
        float e = elevacionEscena(v.iniciado ? v.elevacionVista() : menu.elevacion()) * Mth.DEG_TO_RAD;
        float ca = Mth.cos(e), sa = Mth.sin(e);
        Tubo q = new Tubo(ca, sa);

        float bx = q.x(LARGO, 0), by = q.y(LARGO, 0);
        // La estrella, en la prolongación del tubo hasta x = 64 y sin bajar de y = 64.
        float lejos = (bx - 64f) / ca;
        // The height is floored at MUNON_Y + 8 = 64, so a shallow tube never puts the star below
        // that line.
        float ex = bx - ca * lejos, ey = Math.max(MUNON_Y + 8f, by - sa * lejos);

        EstadoCanon estado = menu.estado();
        boolean conObjetivo = d != null && !d.deshecha() && estado.conObjetivo();
        float rayo = v.intensidad;
        // While charging, the larger of the visual charge and the menu progress is used, so the
        // glow never lags the progress bar. While firing, the charge is full.
        float carga = estado == EstadoCanon.CARGANDO
            ? Math.max(v.carga, menu.progreso())
            : estado == EstadoCanon.DISPARANDO ? 1f : v.carga;
        // el tiempo del visual si lo hay; si no, el de la app
        float tt = v.tiempo > 0 ? v.tiempo : t;

        DibujoGui.vaciar(g);
        // The clip rectangle is given at half scale, covering the scene from just outside its
        // top-left corner.
        DibujoGui.recortar(g, X0 - 12, Y0 - 23, 202, 133); // la escena, a media escala
        DibujoGui.lote(g, () -> {
            // ── el cielo ──
            DibujoGui.degradado(g, X0, Y0, X1, SUELO, 0xFF05060C, 0xFF141018);

            // ── las estrellas de fondo, parpadeando una a una ──
            for (float[] s : ESTRELLAS) {
                float x = X0 + (s[0] * 0.5f + 0.5f) * (X1 - X0);
                float y = Y0 + (s[1] * 0.5f + 0.5f) * 198f;
                Lienzo2D.caja(g, x, y, x + 1, y + 1, DibujoGui.alfa(0xFFDCE6FF,
                    (int) (s[2] * 200 * (0.6f + 0.4f * Mth.sin(t * 1.5f + s[3] * 9))))); // brillo sutil
            }

            // ── la estrella objetivo, que encoge mientras se dispara ──
            if (conObjetivo) {
                // While firing, the star shrinks linearly to half its size as progress goes from 0
                // to 1.
                float queda = estado == EstadoCanon.DISPARANDO
                    ? 1 - 0.5f * menu.progreso() : 1;
                Lienzo2D.mota(g, ex, ey, 40 * queda, 40 * queda, colorEstrella, 90);
                Lienzo2D.disco(g, ex, ey, 6 * queda + 1, DibujoGui.mezcla(colorEstrella, 0xFFFFFFFF, 0.45f));
                Lienzo2D.mota(g, ex, ey, 10, 10, 0x00FFFFFF, 130);
            }

            // ── el suelo ──
            DibujoGui.degradado(g, X0, SUELO, X1, Y1, 0xFF0E1014, 0xFF08090B);
            Lienzo2D.caja(g, X0, SUELO, X1, SUELO + 1, 0xFF2A2F36); // el canto que lo separa del cielo

            maquina(g, q, estado, carga, rayo, tt);

            // ── el disparo ──
            if (rayo > 0.01f && conObjetivo)
                rayo(g, bx, by, ex, ey, colorEstrella, rayo, Math.min(1f, v.lanzamiento + 0.0001f), ca, sa, tt);
            // ── la carga en la boca, sin haz todavía ──
            else if (carga > 0.01f)
                Lienzo2D.mota(g, bx, by, 6 + 14 * carga, 6 + 14 * carga, NARANJA, (int) (130 * carga));

            // ── el destello de salida en la boca ──
            if (v.destello > 0.01f)
                Lienzo2D.mota(g, bx, by, 30 * v.destello, 30 * v.destello, 0x00FFE6C0, (int) (200 * v.destello));
            // ── la sombra del pie sobre el suelo ──
            Lienzo2D.mota(g, V.x(0), SUELO + 3, 90, 4, 0x00000000, 130);
        });
        DibujoGui.vaciar(g);
        DibujoGui.soltarRecorte(g);
    }
    // ── la máquina ───────────────────────────────────────────────────────────

    /** El cañón de perfil: el pie con sus indicadores de energía, el soporte, el tubo con sus anillos y el muñón. */
    private void maquina(GuiGraphics g, Tubo q, EstadoCanon estado,
                         float carga, float rayo, float t) {
        // ── el pie ──
        V.pieza(g, -48, 0, 48, 2, GRAF3, 1);
        V.pieza(g, -48, 2, 48, 32, GRAF, 2);
        // Cinco columnas de cuatro segmentos: los encendidos marcan la energía y parpadean al disparar.
        int llenos = Math.round(menu.energia() * 4);
        for (int k = 0; k < 5; k++) {
            V.pieza(g, -40 + k * 16, 6, -30 + k * 16, 26, GRAF2, 10 + k);
            for (int s = 0; s < 4; s++) {
                // When firing, each column blinks with its own phase offset of k × 0.2.
                boolean on = s < llenos
                    && (estado != EstadoCanon.DISPARANDO || Lienzo2D.frac(t * 2f + k * 0.2f) > 0.15f);
                V.plano(g, -38.5f + k * 16, 9 + s * 4.5f, -31.5f + k * 16, 11.4f + s * 4.5f, on ? NARANJA : 0xFF2A1A0C);
            }
        }
        V.luz(g, -48, 30, 48, 31, NARANJA, 0.8f); // la junta del pie

        // ── el soporte del muñón ──
        V.pieza(g, 0, 32, 48, 80, GRAF2, 20);
        V.pieza(g, 2, 74, 46, 80, GRAF, 21);
        V.luz(g, 4, 76, 44, 77, NARANJA, estado == EstadoCanon.REPOSO ? 0.3f : 0.9f);
        // ── el tubo: la culata detrás del muñón y el cuerpo hasta la boca ──
        q.caja(g, -20, 10, 10, GRAF2, 1);
        q.caja(g, 10, 72, 7, GRAF, 1);
        // Cinco anillos que se encienden con la carga y laten al disparar.
        for (int k = 0; k < 5; k++) {
            float u = 16 + k * 11;
            // The rings light in order with the charge. For example, a charge of 0.5 gives 2.5,
            // which lights rings 0, 1 and 2.
            boolean on = carga * 5 > k;
            q.caja(g, u, u + 5, 10, GRAF3, 1.1f);
            float brillo = on ? (estado == EstadoCanon.DISPARANDO
                ? 0.6f + 0.4f * Mth.sin(t * 9 - k) : 0.85f) : 0.1f;
            q.cuad(g, u + 1.5f, -10.2f, u + 3.5f, 10.2f,
                DibujoGui.mezcla(0xFF2A1A0C, NARANJA, brillo));
            if (on && rayo > 0.05f)
                Lienzo2D.mota(g, q.x(u + 2.5f, 0), q.y(u + 2.5f, 0), 14, 14, NARANJA, (int) (60 * rayo));
        }

        // ── la boca ──
        q.caja(g, 72, 80, 9, GRAF2, 1);
        for (float w : new float[] {-6, 6})
            q.cuad(g, 74, w - 1, 80, w + 1, 0xFF101215); // las ranuras de la boca
        V.pieza(g, 6, 44, 28, 66, GRAF, 30);
        // El muñón: un disco con su aro y el eje en el centro.
        float mx = V.x(MUNON_Z), my = V.y(MUNON_Y), r = 9 * V.k();
        Lienzo2D.disco(g, mx, my, r + 0.8f, DibujoGui.mezcla(0xFF2A1A0C, NARANJA, 0.8f));
        Lienzo2D.disco(g, mx, my, r, GRAF2);
        Lienzo2D.disco(g, mx, my, 3.5f * V.k(), GRAF3);
    }

    /** El eje del cañón con su perpendicular, en coordenadas de pantalla. */
    private record Tubo(float ca, float sa) {
        /**
         * u runs along the tube from the trunnion (u = 0) toward the muzzle, and w runs across it.
         * Both are measured in scene units before the view's transform.
         */
        float x(float u, float w) {
            return V.x(MUNON_Z - u * ca + w * sa);
        }

        float y(float u, float w) {
            return V.y(MUNON_Y + u * sa + w * ca);
        }

        void cuad(GuiGraphics g, float u0, float w0, float u1, float w1, int c) {
            DibujoGui.cuad(g, x(u0, w0), y(u0, w0), c, x(u1, w0), y(u1, w0), c,
                x(u1, w1), y(u1, w1), c, x(u0, w1), y(u0, w1), c);
        }

        /** Una caja del tubo: el cuerpo, una franja clara y una franja en sombra. */
        void caja(GuiGraphics g, float u0, float u1, float r, int c, float k) {
            // The light band covers the top 45 % of the half-width and the shadow band the bottom
            // 40 %, both over the same u span as the body.
            cuad(g, u0, -r, u1, r, Lienzo2D.escala(c, k));
            cuad(g, u0, r * 0.55f, u1, r, Lienzo2D.escala(c, k * 1.18f));
            cuad(g, u0, -r, u1, -r * 0.6f, Lienzo2D.escala(c, k * 0.7f));
        }
    }
    // ── el rayo ──────────────────────────────────────────────────────────────

    /**
     * El rayo de la boca a la estrella: tres capas que se estrechan hacia la estrella, motas,
     * chispas y una onda en la boca. {@code llega} es la parte del camino que ya ha recorrido.
     */
    private static void rayo(GuiGraphics g, float bx, float by, float ex, float ey, int colorEstrella,
                             float n, float llega, float ca, float sa, float t) {
        float dx = (ex - bx) * llega, dy = (ey - by) * llega;
        float l = Mth.sqrt(dx * dx + dy * dy);
        // A beam shorter than one pixel draws nothing. This also keeps the normal below from
        // dividing by a zero length.
        if (l < 1) return;
        // The unit normal to the beam gives the layer widths and the sideways wobble of the
        // particles.
        float nx = -dy / l, ny = dx / l;
        float fx = bx + dx, fy = by + dy;
        // Capas del haz: ancha roja, media naranja y un hilo claro, todas sobre el mismo eje.
        int[] colores = {0xFFC21A0A, NARANJA, 0xFFFFF4E0};
        float[] w0 = {12f, 6f, 2.2f}, w1 = {4f, 2f, 0.7f}, a = {0.22f, 0.5f, 0.9f};
        for (int k = 0; k < 3; k++) {
            int c0 = DibujoGui.alfa(colores[k], (int) (255 * a[k] * n));
            int c1 = DibujoGui.alfa(colores[k], (int) (255 * a[k] * n * 0.5f));
            DibujoGui.cuad(g, bx + nx * w0[k], by + ny * w0[k], c0, fx + nx * w1[k], fy + ny * w1[k], c1,
                fx - nx * w1[k], fy - ny * w1[k], c1, bx - nx * w0[k], by - ny * w0[k], c0);
        }
        // Mientras el rayo no ha llegado, sólo el frente que avanza.
        if (llega < 0.999f) {
            Lienzo2D.mota(g, fx, fy, 9, 9, 0x00FFE6C0, (int) (200 * n));
            return;
        }
        // Motas que salen de la boca hacia la estrella.
        for (int k = 0; k < 8; k++) {
            float u = Lienzo2D.frac(t * 0.6f + k / 8f);
            Lienzo2D.mota(g, bx + dx * u, by + dy * u, 7 * (1 - u * 0.6f), 7 * (1 - u * 0.6f), 0x00FFD27A, (int) (100 * n));
        }
        // La materia de la estrella que vuelve por el rayo, serpenteando.
        for (int k = 0; k < 30; k++) {
            // u runs from 1 down to 0, so the star's matter flows from the star back to the
            // muzzle.
            float u = 1 - Lienzo2D.frac(t * 0.35f + k / 30f), ang = u * 20 + t * 3 + k;
            float w = Mth.sin(ang) * (3 + 5 * (1 - u)), r = 2 + 2 * (1 - u);
            Lienzo2D.mota(g, bx + dx * u + nx * w, by + dy * u + ny * w, r, r,
                k % 3 == 0 ? DibujoGui.mezcla(0xFF000000 | colorEstrella, 0xFFFFFFFF, 0.5f) : colorEstrella, (int) (130 * n));
        }
        // Chispas en zigzag junto a la boca, que cambian con el fotograma.
        int salto = (int) Math.floor(t * 14);
        for (int k = 0; k < 3; k++) {
            float px = bx, py = by;
            for (int i = 1; i < 7; i++) {
                float u = i * 0.04f;
                // The spark offsets stay within ±7 across the beam and over the first 24 % of its
                // length.
                float x = bx + dx * u + nx * (Lienzo2D.hsh(i, k + salto * 7) - 0.5f) * 14;
                float y = by + dy * u + ny * (Lienzo2D.hsh(i + 5, k + salto * 7) - 0.5f) * 14;
                Lienzo2D.trazo(g, px, py, x, y, 0.8f, DibujoGui.alfa(0xFFFFDCAA, (int) (180 * n)));
                px = x;
                py = y;
            }
        }
        // La onda que se abre en la boca, perpendicular al tubo.
        float o = Lienzo2D.frac(t * 1.2f);
        float ancho = 4 + 8 * o, alto = 10 + 26 * o;
        for (int i = 0; i < 20; i++) {
            // The ring is drawn as 20 segments of an ellipse whose axes turn with the tube, so it
            // stays perpendicular to it. It grows and fades over each cycle.
            float a0 = i * 6.2831855f / 20, a1 = (i + 1) * 6.2831855f / 20;
            float x0 = bx - ca * Mth.cos(a0) * ancho - sa * Mth.sin(a0) * alto;
            float y0 = by + sa * Mth.cos(a0) * ancho - ca * Mth.sin(a0) * alto;
            float x1 = bx - ca * Mth.cos(a1) * ancho - sa * Mth.sin(a1) * alto;
            float y1 = by + sa * Mth.cos(a1) * ancho - ca * Mth.sin(a1) * alto;
            Lienzo2D.trazo(g, x0, y0, x1, y1, 1.2f, DibujoGui.alfa(0xFFFFD27A, (int) (130 * (1 - o) * n)));
        }
        // El brillo en la estrella y en la boca.
        Lienzo2D.mota(g, ex, ey, 26 + 4 * Mth.sin(t * 9), 26, 0x00FFD27A, (int) (150 * n));
        Lienzo2D.mota(g, bx, by, 20, 20, 0x00FFD27A, (int) (130 * n));
    }
    // ── la columna de la derecha ─────────────────────────────────────────────

    /** Objetivo, tableta, salida, progreso, placa de estado y botones. */
    private void columna(GuiGraphics g, Font font, int mxf, int myf, float t) {
        DatosEstrella d = menu.canon.objetivo();
        ClientLevel level = Minecraft.getInstance().level;
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.condensador.objetivo").getString(), C0, Y0 + 6, 0xFF8A919B, 0.8f);
        if (d == null) TextoFino.ajustado(g, font, Component.translatable("gui.celestech.canon.mete_tableta").getString(), C0, Y0 + 16, C1 - C0 - 8, 0xFF8A919B, 0.9f);
        else {
            boolean masTier = !d.deshecha() && d.tipo().tier() > menu.tier();
            // The tier is clamped to 0..5 before indexing COLOR_TIER, so out-of-range tiers take
            // an end color. A tier above the machine's own is shown in red instead.
            TextoFino.derecha(g, font, "T" + d.tipo().tier(), C1 - 8, Y0 + 6, masTier ? 0xFFFF6A5A : DibujoGui.COLOR_TIER[Mth.clamp(d.tipo().tier(), 0, 5)], 0.85f);
            TextoFino.ajustado(g, font, d.nombre() + ", " + d.tipo().nombre().getString(), C0, Y0 + 16, C1 - C0 - 8, 0xFFEBF1F7, 0.9f);
            if (level != null) {
                // The target's position depends on the time of day, so it is only computed once a
                // client level exists. The height turns red below the cannon's minimum.
                Vec3 dir = Cielo.direccion(level.getTimeOfDay(1f), d.ascension(), d.declinacion());
                float alt = Cielo.altura(dir);
                TextoFino.ajustado(g, font, Component.translatable("gui.celestech.canon.posicion",
                        Math.round(alt), Math.round(Cielo.acimut(dir))).getString(),
                    C0, Y0 + 28, C1 - C0 - 8, alt < CanonBE.alturaMinima() ? 0xFFFF6A5A : 0xFF8A919B, 0.8f);
            }
        }
        // ── la tableta: su casilla parpadea si falta o no sirve ──
        int xt = C0, yt = Y0 + 54;
        int ys = Y0 + 104;
        boolean hay = !menu.canon.inventario().getStackInSlot(0).isEmpty();
        // The slot only blinks for warnings that changing the tablet would fix: a missing tablet,
        // no target, or a spent target. All of these apply only at rest.
        boolean falta = aviso() != null && menu.estado() == EstadoCanon.REPOSO
            && (!hay || d == null || d.deshecha()); // sólo los avisos que se arreglan cambiando la tableta
        DibujoGui.lote(g, () -> {
            EstacionProduccionOs.slot36(g, xt, yt, falta ? (Mth.sin(t * 4) > 0 ? 0xFFFFD27A : 0) : hay ? 0xFFFF9A3A : 0);
            // las cuatro casillas de salida
            for (int i = 0; i < 4; i++)
                EstacionProduccionOs.slot36(g, (207 + i * 19) * 2 - 2, ys, 0);
        });
        DibujoGui.vaciar(g);
        // El rótulo y el nombre, a la derecha de la casilla.
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.radar.os.tableta").getString(), xt + 42, yt + 8, 0xFF8A919B, 0.8f);
        TextoFino.ajustado(g, font, d == null ? "-" : d.nombre(), xt + 42, yt + 20, C1 - 8 - xt - 42, d == null ? 0xFF8A919B : 0xFFC8CDD3, 0.85f);

        // ── la salida y el progreso de la extracción ──
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.compactador.salida").getString(), C0, ys - 10, 0xFF8A919B, 0.8f);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.canon.l_extraccion").getString(), C0, Y0 + 144, 0xFF8A919B, 0.8f);
        if (menu.estado() == EstadoCanon.DISPARANDO) {
            int s = menu.restante();
            String consumo = d == null ? "" : ", " + CanonBE.consumoPorTick(d.tipo().tier()) + " FE/t";
            // The remaining value is shown as minutes and seconds with two digits. For example,
            // 125 becomes "2:05".
            TextoFino.derechaAjustado(g, font, s / 60 + ":" + String.format("%02d", s % 60) + consumo,
                C1 - 8, Y0 + 144, 100, 0xFFC8CDD3, 0.8f);
        }
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, C0, 199, BP1, 203, 0xFF1C2128);
            // ── la barra de progreso ──
            DibujoGui.rect(g, C0, 199, C0 + Math.round(158f * menu.progreso()), 203, NARANJA);
        });

        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        boolean encima = PlacaEstadoOs.dibujar(g, font, C0, PLACA_Y0, BP1, PLACA_Y1,
            textoEstado(menu.estado(), menu.pausa()).getString(), colorEstado(menu.estado(), menu.pausa()), iconoEstado(), apagada,
            menu.estado() == EstadoCanon.DISPARANDO && menu.pausa() == 0,
            mxf, myf);

        // ── los dos botones ──
        boton(g, font, BD0, BD1, Component.translatable("boton.celestech.canon.disparar").getString(), puedeDisparar(), false, mxf, myf);
        boton(g, font, BP0, BP1, Component.translatable("boton.celestech.canon.parar").getString(), puedeParar(), true, mxf, myf);
        Component aviso = aviso();
        if (aviso != null) {
            // The warning shows in red while firing or stopped, and in amber otherwise.
            boolean grave = menu.estado() == EstadoCanon.DISPARANDO || menu.detenido();
            TextoFino.centradoAjustado(g, font, aviso.getString(), (C0 + BP1) / 2f, BY1 + 7, C1 - C0 - 8,
                grave ? 0xFFFF6A5A : 0xFFFFD27A, 0.7f);
        }
        // The plate's label is drawn last, so it covers the buttons and warning text beneath it.
        if (encima) PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    private static void boton(GuiGraphics g, Font font, int x0, int x1, String texto, boolean activo,
                              boolean rojo, int mxf, int myf) {
        // A disabled button never shows hover.
        boolean sobre = activo && mxf >= x0 && mxf < x1 && myf >= BY0 && myf < BY1;
        int fondo = !activo ? 0xFF1A1D22 : rojo ? (sobre ? 0xFF4A2018 : 0xFF3A1810)
            : (sobre ? 0xFF4A2E14 : 0xFF3A2410);
        int canto = !activo ? 0xFF2A2E35 : rojo ? 0xFF6A3020 : 0xFF6A4420;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, BY0, x1, BY1, fondo);
            DibujoGui.rect(g, x0, BY0, x1, BY0 + 1, sobre ? (rojo ? 0xFFFF8A70 : 0xFFFFB070) : canto);
        });
        DibujoGui.vaciar(g);
        TextoFino.centradoAjustado(g, font, texto, (x0 + x1) / 2f, BY0 + 3, x1 - x0 - 6,
            !activo ? 0xFF5A616B : rojo ? 0xFFFFB0A0 : 0xFFFFE2B8, 0.85f);
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Only left clicks in the button row are handled here. Clicks on a disabled button fall
        // through to the status plate like any other click.
        if (boton == 0 && myf >= BY0 && myf < BY1) {
            if (mxf >= BD0 && mxf < BD1 && puedeDisparar()) {
                EscritorioOs.sonarClic(1.06f);
                // Action 0 fires and action 1 stops. The button checks are repeated here so a
                // click on a disabled button sends nothing.
                AccionMaquinaPayload.enviar(menu.posicionMaquina(), 0, 0);
                return true;
            }
            if (mxf >= BP0 && mxf < BP1 && puedeParar()) {
                EscritorioOs.sonarClic(0.94f);
                AccionMaquinaPayload.enviar(menu.posicionMaquina(), 1, 0);
                return true;
            }
        }
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(), BP1, PLACA_Y0, PLACA_Y1, mxf, myf, boton);
    }
}

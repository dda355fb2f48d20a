package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.CondensadorMenu;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * La app del escáner del condensador: a la izquierda el radar con el cielo
 * proyectado según el frente de la máquina y un barrido giratorio, y a la
 * derecha la lista de objetos con su altura sobre el horizonte. Un clic sobre
 * un objeto, en la lista o en el radar, lo envía como objetivo al condensador.
 */
public final class AppCondensadorEscaner implements AppOs {
    /** Color de acento del escáner. */
    public static final int ACENTO = 0xFF5AD2FF;

    // Geometría del radar: centro y radio.
    private static final int RX = 132, RY = 156, RR = 96;
    // Columna derecha: lista y panel del objetivo.
    private static final int L0 = 250, L1 = 572, LY = 69, FILA = 15;

    /** Estrellas de fondo del radar, con semilla fija. */
    private static final float[][] ESTRELLAS = DibujoGui.estrellasDeFondo(60, 0xC0DE5EL);

    private final CondensadorMenu menu;
    /** Objeto bajo el ratón, para resaltarlo y mostrar su nota. */
    @Nullable
    private ObjetoProfundo bajoRaton;

    public AppCondensadorEscaner(CondensadorMenu menu) {
        this.menu = menu;
    }

    @Override public int id() { return 10; }
    @Override public String nombre() { return Component.translatable("gui.celestech.os.app.escaner").getString(); }
    @Override public int indiceIcono() { return -1; /* arte propio: el radar barriendo */ }
    @Override public int colorAcento() { return ACENTO; }

    @Override
    public void dibujarIcono(GuiGraphics g, int x, int y, int tam, float t) {
        dibujarIconoEscaner(g, x, y, tam, t);
    }

    /** El radar barriendo dentro del plato (origen de píxeles, {@code tam}). */
    public static void dibujarIconoEscaner(GuiGraphics g, int x, int y, int tam, float t) {
        int cx = x + tam / 2, cy = y + tam / 2;
        int r = tam / 2 - 1;
        // Plato oscuro con un anillo interior.
        DibujoGui.disco(g, cx, cy, r, 0xFF2C333C);
        DibujoGui.disco(g, cx, cy, r - 1, 0xFF071016);
        DibujoGui.anillo(g, cx, cy, Math.max(2, r / 2), DibujoGui.alfa(ACENTO, 120), 1);
        // Aguja del barrido + eco brillante.
        float a = t * 1.6f;
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < r - 1; k++) {
                int px = Math.round(cx + Mth.cos(a) * k);
                int py = Math.round(cy + Mth.sin(a) * k);
                DibujoGui.rect(g, px, py, px + 1, py + 1, DibujoGui.alfa(ACENTO, 230));
            }
        });
        int ex = cx + r / 2, ey = cy - r / 3;
        DibujoGui.brillo(g, ex, ey, Math.max(1, tam / 16), 0xFFFF9AC8);
    }

    // ---- Proyección al radar ----

    /** Hora del día efectiva (la del nivel; 0 si no hay mundo que la lea). */
    private static float horaDelDia(float pt) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, the hour is 0, so the sky is drawn in a fixed orientation.
        return mc.level == null ? 0f : mc.level.getTimeOfDay(pt);
    }

    /** Una dirección mundo → sistema girado con el frente de la máquina. */
    private static Vector3f enMaquina(CondensadorBE c, Vec3 mundo) {
        return new Vector3f((float) mundo.x, (float) mundo.y, (float) mundo.z)
                .rotateY(-c.giroFrente() * Mth.DEG_TO_RAD);
    }

    /** Vector girado → píxel del radar (el radio crece linealmente al bajar la altura). */
    private static float[] enRadar(Vector3f m) {
        // The clamp guards asin against a y that rounding has pushed slightly past ±1. Altitude
        // 90° maps to the centre and 0° to the edge RR. For example, 30° gives a radius of 64.
        float alt = (float) Math.toDegrees(Math.asin(Mth.clamp(m.y, -1f, 1f)));
        float h = Mth.sqrt(m.x * m.x + m.z * m.z);
        float rr = (90f - alt) / 90f * RR;
        // Straight overhead, the horizontal length is about 0, so there is no azimuth. The point
        // falls back to the centre instead of dividing by zero.
        float ux = h < 1e-4f ? 0f : m.x / h;
        float uz = h < 1e-4f ? 0f : m.z / h;
        return new float[]{RX + rr * ux, RY + rr * uz};
    }

    /** Altura real de un objeto sobre el horizonte físico del planeta (grados). */
    public static float altura(ObjetoProfundo o, float pt) {
        return Cielo.altura(o.direccion(horaDelDia(pt)));
    }

    /** Elevación mínima que pide el hardware para apuntar a {@code o} ahora. */
    public static float elevacionMinima(CondensadorBE c, ObjetoProfundo o, float pt) {
        Vector3f m = enMaquina(c, o.direccion(horaDelDia(pt)));
        return CondensadorBE.elevacionMinima(
                (float) Math.toDegrees(Math.atan2(-m.x, -m.z)));
    }

    /**
     * La causa legible de la pausa larga, si la hay. La pausa 1 se explica por
     * los tanques cuando la elevación mínima pasa de 20,5°.
     */
    @Nullable
    public static String pausaLarga(CondensadorMenu menu, float pt) {
        int pausa = menu.pausa();
        ObjetoProfundo o = menu.objetivo();
        // Pause codes 0 and 6 have no long explanation, and nothing is shown without a target.
        if (pausa == 0
                || pausa == 6
                || o == null) return null;
        float min = elevacionMinima(menu.condensador, o, pt);
        // The rounded minimum elevation is passed as a format argument to every key, even to keys
        // that do not use it.
        String clave = pausa == 1 && min > 20.5f
                ? "condensador.celestech.pausa.1.tanques"
                : "condensador.celestech.pausa." + pausa + ".largo";
        return Component.translatable(clave, Math.round(min)).getString();
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        // On the monitor there is no hover, so there is no highlight or note, and the mouse hit
        // test is skipped.
        this.bajoRaton = enMonitor ? null : objetoBajo(mxf, myf, pt);
        EstacionProduccionOs.tarjeta(g, 26, 48, 238, 264, ACENTO);
        EstacionProduccionOs.tarjeta(g, 244, 48, 574, 264, ACENTO);
        // This flushes what the cards have drawn before the radar starts its own batches.
        DibujoGui.vaciar(g);
        radar(g, font, pt, t);
        lista(g, font, pt);
        objetivo(g, font, pt);
        if (bajoRaton != null) nota(g, font, bajoRaton, mxf, myf);
    }

    private void radar(GuiGraphics g, Font font, float pt, float t) {
        CondensadorBE c = menu.condensador;
        int cx = RX, cy = RY;
        DibujoGui.disco(g, cx, cy, RR + 4, 0xFF2C333C);
        DibujoGui.disco(g, cx, cy, RR + 2, 0xFF0B0D10);
        DibujoGui.disco(g, cx, cy, RR, 0xFF06090D);
        // Estrellas de fondo que giran con la hora del día y titilan.
        float giroCielo = horaDelDia(pt) * Mth.TWO_PI;
        DibujoGui.lote(g, () -> {
            for (float[] e : ESTRELLAS) {
                float a = (float) Math.atan2(e[1], e[0]) + giroCielo;
                // The background star positions are scaled by RR - 4, which keeps the stars inside
                // the dark disc.
                float r = Mth.sqrt(e[0] * e[0] + e[1] * e[1]) * (RR - 4);
                float b = 0.35f + 0.65f * (0.5f + 0.5f * Mth.sin(t * e[3] + e[2] * 10f));
                int px = Math.round(cx + r * Mth.cos(a));
                int py = Math.round(cy + r * Mth.sin(a));
                DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(0xFFFFFFFF, (int) (e[2] * 90 * b)));
            }
        });
        // Anillos de elevación y ejes.
        DibujoGui.anillo(g, cx, cy, Math.round(RR * 2f / 3), DibujoGui.alfa(0xFF5A6470, 110), 3);
        DibujoGui.anillo(g, cx, cy, Math.round(RR / 3f), DibujoGui.alfa(0xFF5A6470, 110), 3);
        // This ring sits at 7/9 of the radius, which is an altitude of 20°, since (90 - 20)/90 =
        // 7/9.
        DibujoGui.anillo(g, cx, cy, Math.round(RR * 7f / 9), DibujoGui.alfa(0xFFFF6A5A, 90), 4);
        DibujoGui.linea(g, cx - RR, cy, cx + RR, cy, DibujoGui.alfa(0xFF5A6470, 60));
        DibujoGui.linea(g, cx, cy - RR, cx, cy + RR, DibujoGui.alfa(0xFF5A6470, 60));
        // Barrido con estela que se desvanece.
        float barrido = t * 1.4f;
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 28; k++) {
                float a = barrido - k * 0.03f;
                // The trail has 28 angular steps 0.03 rad apart. Alpha decays from 130 by
                // e^(-k/9), so the last step is about 6.
                int al = (int) (130.0 * Math.exp(-k / 9.0));
                for (float r = 4f; r < RR; r += 2f) {
                    int px = Math.round(cx + r * Mth.cos(a));
                    int py = Math.round(cy + r * Mth.sin(a));
                    DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(0xFFFFC24D, al));
                }
            }
        });

        // Objetos: bajo el horizonte físico no se pintan (están tapados por el terreno).
        ObjetoProfundo fijo = menu.objetivo();
        float hora = horaDelDia(pt);
        for (ObjetoProfundo o : ObjetoProfundo.values()) {
            Vector3f m = enMaquina(c, o.direccion(hora));
            // Here y < 0 is tested in the machine frame. Rotation about Y does not change y, so
            // this is the same as being below the world horizon.
            if (m.y < 0f) continue;
            float[] p = enRadar(m);
            int px = Math.round(p[0]), py = Math.round(p[1]);
            // Eco del barrido: cuanto antes lo acaba de pasar, más brilla.
            float ang = (float) Math.atan2(p[1] - RY, p[0] - RX);
            // This is how far the sweep has gone past the object, in the range [0, 2π). Right
            // after it passes, eco is 1, and after one radian it is about 0.2.
            float eco = (float) Math.exp(-Mth.positiveModulo(barrido - ang, Mth.TWO_PI) * 1.6f);
            int col = 0xFF000000 | o.color();
            DibujoGui.brillo(g, px, py, 2, DibujoGui.alfa(col, 120 + (int) (135f * eco)));
            if (eco > 0.25f) DibujoGui.brilloSuave(g, px, py, 10, col, (int) (90f * eco));
            // Fijado: anillo y esquinas. Bajo el ratón: esquinas.
            if (o == fijo) {
                DibujoGui.anillo(g, px, py, 10, 0xFFFFC24D, 1);
                DibujoGui.esquinasCaja(g, px - 14, py - 14, px + 14, py + 14, 6, DibujoGui.alfa(0xFFFFC24D, 200));
            } else if (o == bajoRaton) {
                DibujoGui.esquinasCaja(g, px - 10, py - 10, px + 10, py + 10, 5, 0xC0FFFFFF);
            }
        }
        // Cruz en la dirección a la que apunta la máquina.
        float a = menu.giro() * Mth.DEG_TO_RAD, e = menu.elevacion() * Mth.DEG_TO_RAD;
        float[] q = enRadar(new Vector3f(-Mth.sin(a) * Mth.cos(e), Mth.sin(e), -Mth.cos(a) * Mth.cos(e)));
        int qx = Math.round(q[0]), qy = Math.round(q[1]);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, qx - 8, qy, qx - 2, qy + 2, 0xFFF2F4F6);
            DibujoGui.rect(g, qx + 4, qy, qx + 10, qy + 2, 0xFFF2F4F6);
            DibujoGui.rect(g, qx, qy - 8, qx + 2, qy - 2, 0xFFF2F4F6);
            DibujoGui.rect(g, qx, qy + 4, qx + 2, qy + 10, 0xFFF2F4F6);
            // Marca en lo alto del radar, por fuera del anillo.
            DibujoGui.rect(g, cx - 2, cy - RR - 8, cx + 4, cy - RR - 4, ACENTO);
        });
    }

    private void lista(GuiGraphics g, Font font, float pt) {
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.condensador.objetos").getString(),
                L0, LY - 15, 0xFF8A919B, 0.85f);
        ObjetoProfundo fijo = menu.objetivo();
        ObjetoProfundo[] todos = ObjetoProfundo.values();
        for (int i = 0; i < todos.length; i++) {
            ObjetoProfundo o = todos[i];
            int fy = LY + i * FILA;
            if (o == fijo) {
                g.fill(L0 - 2, fy - 2, L1 - 2, fy + FILA - 2, 0xFF2E2418);
                g.fill(L0 - 2, fy - 2, L0 + 1, fy + FILA - 2, 0xFFFFC24D);
            } else if (o == bajoRaton) {
                g.fill(L0 - 2, fy - 2, L1 - 2, fy + FILA - 2, 0xFF20262E);
            }
            float alt = altura(o, pt); // sobre el horizonte físico
            boolean alto = alt >= elevacionMinima(menu.condensador, o, pt);
            g.fill(L0 + 6, fy + 2, L0 + 13, fy + 9, DibujoGui.alfa(0xFF000000 | o.color(), alto ? 255 : 90));
            int color = o == fijo ? 0xFFFFFFFF : alto ? 0xFFC8CDD3 : 0xFF5A616B;
            TextoFino.ajustado(g, font, o.nombre().getString(), L0 + 20, fy + 1, 200, color, 0.95f);
            TextoFino.derecha(g, font, Math.round(alt) + "°", L1 - 8, fy + 1,
                    alto ? (o == fijo ? 0xFFFFC24D : 0xFF8A919B) : 0xFF8A4A44, 0.95f);
        }
    }

    private void objetivo(GuiGraphics g, Font font, float pt) {
        ObjetoProfundo o = menu.objetivo();
        // The target panel starts below the last row of the list, so its position depends on how
        // many objects there are.
        int y = LY + ObjetoProfundo.values().length * FILA + 6;
        int ancho = L1 - L0 - 4;
        // Separador entre la lista y el panel del objetivo.
        g.fill(L0, y - 4, L1 - 4, y - 3, 0xFF2A3038);
        if (o == null) {
            TextoFino.ajustado(g, font, Component.translatable("condensador.celestech.sin_objetivo").getString(),
                    L0, y + 4, ancho, 0xFF8A919B, 0.85f);
            return;
        }

        TextoFino.ajustado(g, font, o.nombre().getString(), L0, y, ancho - 90, 0xFFFFFFFF, 1.05f);
        TextoFino.derecha(g, font, Component.translatable("condensador.celestech.caudal", o.caudal()).getString(),
                L1 - 8, y + 1, 0xFF8A919B, 0.85f);
        TextoFino.ajustado(g, font,
                o.tipo().nombre().getString() + ", " + Math.round(altura(o, pt)) + "°",
                L0, y + 13, ancho, 0xFFC8CDD3, 0.85f);
        String pausa = pausaLarga(menu, pt);
        if (pausa != null) {
            TextoFino.ajustado(g, font, pausa, L0, y + 25, ancho, 0xFFFF6A5A, 0.8f);
        }
    }

    private void nota(GuiGraphics g, Font font, ObjetoProfundo o, int mxf, int myf) {
        List<String> lineas = new ArrayList<>();
        List<Integer> colores = new ArrayList<>();
        lineas.add(o.nombre().getString());
        colores.add(0xFF000000 | o.color());
        lineas.add(o.tipo().nombre().getString());
        colores.add(0xFF8A919B);
        lineas.add(Component.translatable("condensador.celestech.caudal", o.caudal()).getString());
        colores.add(0xFFC8CDD3);
        ChasisFino.nota(g, font, mxf, myf, lineas, colores, 600, 512);
    }

    /** Fila de la lista bajo el ratón (columna derecha), o null. */
    @Nullable
    private ObjetoProfundo filaBajo(double mxf, double myf) {
        int n = ObjetoProfundo.values().length;
        if (mxf < L0 - 2 || mxf >= L1 - 2 || myf < LY - 2 || myf >= LY - 2 + n * FILA) return null;
        // The division truncates. The range check above guarantees the index is between 0 and n -
        // 1.
        return ObjetoProfundo.porIndice((int) ((myf - (LY - 2)) / FILA));
    }

    /** Entrada del radar más cercana al ratón (< 14px), o null. */
    @Nullable
    private ObjetoProfundo enRadarBajo(double mxf, double myf, float pt) {
        float hora = horaDelDia(pt);
        ObjetoProfundo mejor = null;
        // The comparison is against squared distance, so no square root is needed. Only objects
        // closer than 14 px count.
        double distMejor = 14 * 14.0;
        for (ObjetoProfundo o : ObjetoProfundo.values()) {
            Vector3f m = enMaquina(menu.condensador, o.direccion(hora));
            if (m.y < 0f) continue; // bajo el horizonte: no hay blanco que señalar
            float[] p = enRadar(m);
            double d = Mth.square(mxf - p[0]) + Mth.square(myf - p[1]);
            if (d < distMejor) { distMejor = d; mejor = o; }
        }
        return mejor;
    }

    @Nullable
    private ObjetoProfundo objetoBajo(double mxf, double myf, float pt) {
        ObjetoProfundo o = filaBajo(mxf, myf);
        // The list takes priority over the radar when both could match.
        return o != null ? o : enRadarBajo(mxf, myf, pt);
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        if (boton != 0) return false;
        // A click uses hour 0 instead of the current partial tick, so a radar hit may not match
        // the drawn position exactly. A list hit does not depend on the hour.
        ObjetoProfundo o = objetoBajo(mxf, myf, 0f);
        if (o == null) return false;
        EscritorioOs.sonarClic(1.06f);
        // Acción 0: fijar el objeto como objetivo.
        AccionMaquinaPayload.enviar(menu.posicionMaquina(), 0, o.ordinal());
        return true;
    }
}

package com.velnevex.celestech.cliente.anexo;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.GuionFabricacion;
import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.cliente.astillero.SiluetaParte;
import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.LienzoMonitor;
import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.espacio.Mineria;
import com.velnevex.celestech.espacio.PlanMision;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.item.TabletaMisionItem;
import com.velnevex.celestech.plataforma.FaseCohete;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.plataforma.TrayectoriaCohete;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Contenido de las pantallas del anexo: las tres del astillero —contenedor, cola,
 * energía— y las tres de la plataforma —misión, suministros, montaje—.
 */
public final class PantallasAnexo {

    private PantallasAnexo() {}

    public static final Map<String, ContenidoMonitor<AstilleroBE>> ASTILLERO =
            Map.of("pantalla_contenedor_brillo", PantallasAnexo::contenedor,
                    "pantalla_cola_brillo", PantallasAnexo::cola,
                    "pantalla_energia_brillo", PantallasAnexo::energiaAstillero);

    public static final Map<String, ContenidoMonitor<PlataformaBE>> PLATAFORMA =
            Map.of("pantalla_1_brillo", PantallasAnexo::mision,
                    "pantalla_2_brillo", PantallasAnexo::suministros,
                    "pantalla_3_brillo", PantallasAnexo::montaje);

    // ---------------------------------------------------------------- léxico compartido

    private static final int VERDE = 0xFF8FE3A8;
    private static final int ROJO = 0xFFFF6A5A;
    private static final int CIAN = 0xFF7FD6FF;
    private static final int TENUE = 0x0CFF8A1F;
    private static final int NIVEL_BIEN = 0xFF38D070;
    private static final int NIVEL_POCO = 0xFFFFA81C;
    private static final int NIVEL_CASI_NADA = 0xFFFF4636;
    private static final int LINEA = 0x90FF8A1F;
    private static final int MARCO = 0xA0FF8A1F;

    private static String tr(String clave, Object... args) {
        return Component.translatable("pantalla.celestech." + clave, args).getString();
    }

    /** El mismo color al alfa que se pida. */
    private static int conAlfa(int argb, int alfa) {
        // Replaces the top byte and keeps the RGB. The alpha is not masked, so values above 255
        // would spill into the sign bits; callers pass 0..255.
        return (alfa << 24) | (argb & 0xFFFFFF);
    }

    /** Color de un nivel de llenado ({@code >0.5} bien, {@code >0.2} poco, el resto casi nada). */
    private static int colorNivel(float nivel) {
        return nivel > 0.5f ? NIVEL_BIEN : nivel > 0.2f ? NIVEL_POCO : NIVEL_CASI_NADA;
    }

    // ---------------------------------------------------------------- piezas compartidas

    /** Título de la pantalla con su filete debajo. */
    private static void cabecera(LienzoMonitor l, String titulo, float escala) {
        l.texto(l.ajustar(titulo, l.ancho - 10, escala), 5, 4, escala, 0xFFFFB35C);
        l.rect(4, 15, l.ancho - 4, 16.2f, LINEA);
    }

    /** Ficha: fondo translúcido del color, línea arriba y el texto centrado. */
    private static void ficha(LienzoMonitor l, String texto, float x0, float y0, float x1, float y1,
                              float escala, int color) {
        l.rect(x0, y0, x1, y1, conAlfa(color, 52));
        l.rect(x0, y0, x1, y0 + 1, conAlfa(color, 208));
        l.textoCentro(l.ajustar(texto, x1 - x0 - 4, escala), (x0 + x1) / 2, (y0 + y1) / 2 - 4 * escala + 0.4f,
                escala, color);
    }

    // ---------------------------------------------------------------- primitivas de dibujo

    /** Marco fino de 1.2 px. */
    private static void marco(LienzoMonitor l, float x0, float y0, float x1, float y1, int argb) {
        l.rect(x0, y0, x1, y0 + 1.2f, argb);
        l.rect(x0, y1 - 1.2f, x1, y1, argb);
        l.rect(x0, y0, x0 + 1.2f, y1, argb);
        l.rect(x1 - 1.2f, y0, x1, y1, argb);
    }

    /** Párrafo centrado que parte por palabras hasta {@code maxLineas}. */
    private static void parrafo(LienzoMonitor l, String texto, float cx, float y, float ancho, float escala,
                                int color, int maxLineas) {
        String[] palabras = texto.split(" ");
        StringBuilder linea = new StringBuilder();
        int n = 0;
        for (String p : palabras) {
            String prueba = linea.length() == 0 ? p : linea + " " + p;
            // A word that is wider than the line on its own stays on its line instead of leaving
            // an empty line; only the last line is trimmed by ajustar.
            if (linea.length() > 0 && l.anchoTexto(prueba, escala) > ancho) {
                l.textoCentro(linea.toString(), cx, y + n * (8 * escala + 2), escala, color);
                // The cap counts lines already drawn. Once maxLineas is reached the remaining text
                // is dropped without an ellipsis.
                if (++n >= maxLineas) return;
                linea = new StringBuilder(p);
            } else {
                linea = new StringBuilder(prueba);
            }
        }
        if (linea.length() > 0) {
            l.textoCentro(l.ajustar(linea.toString(), ancho, escala), cx, y + n * (8 * escala + 2), escala, color);
        }
    }

    /** Depósito con el nivel subiendo por segmentos. */
    private static void deposito(LienzoMonitor l, float x0, float y0, float x1, float y1, float nivel, int color,
                                 int segmentos, boolean tapa) {
        float cx = (x0 + x1) / 2;
        float top = tapa ? y0 + 4 : y0;
        if (tapa) {
            l.rect(cx - 6, y0, cx + 6, y0 + 4.5f, MARCO);
        }
        marco(l, x0, top, x1, y1, MARCO);
        float ix0 = x0 + 3.5f, ix1 = x1 - 3.5f, iy0 = top + 3.5f, iy1 = y1 - 3.5f;
        // Segment height inside the 3.5 px inset. Each segment is drawn 1.4 px shorter, which
        // leaves a gap between segments.
        float paso = (iy1 - iy0) / segmentos;
        // The level is clamped to 0..1 first, so out-of-range input fills either no segment or all
        // of them. Example: 0.5 with 12 segments lights 6.
        int llenos = Math.round(Mth.clamp(nivel, 0, 1) * segmentos);
        for (int i = 0; i < segmentos; i++) {
            float yb = iy1 - i * paso;
            l.rect(ix0, yb - paso + 1.4f, ix1, yb, i < llenos ? conAlfa(color, 184) : conAlfa(color, 22));
        }
    }

    /** Rayo de la carga; {@code u} su tamaño. */
    private static void rayo(LienzoMonitor l, float cx, float cy, float u, int color) {
        l.rect(cx, cy - 8 * u, cx + 4 * u, cy - 5 * u, color);
        l.rect(cx - 2 * u, cy - 5 * u, cx + 2 * u, cy - 2 * u, color);
        l.rect(cx - 4 * u, cy - 2 * u, cx + 5 * u, cy + 1 * u, color);
        l.rect(cx - 1 * u, cy + 1 * u, cx + 3 * u, cy + 4 * u, color);
        l.rect(cx - 3 * u, cy + 4 * u, cx + 1 * u, cy + 8 * u, color);
    }

    /**
     * Gota del frío, hecha de filas {@code [medio ancho, y]} centradas en {@code cx},
     * desde la punta en {@code cy-7u} hasta la base redonda.
     */
    private static void gota(LienzoMonitor l, float cx, float cy, float u, int color) {
        float[][] filas = {
                {0.6f, -7.0f}, {1.6f, -5.5f}, {2.6f, -4.0f}, {3.6f, -2.5f},
                {4.4f, -1.0f}, {4.6f, 0.5f}, {4.4f, 2.0f}, {3.6f, 3.5f}, {2.4f, 4.8f},
        };
        for (var f : filas) {
            l.rect(cx - f[0] * u, cy + f[1] * u, cx + f[0] * u, cy + (f[1] + 1.6f) * u, color);
        }
    }

    /**
     * El cohete: punta, cuerpo, aletas, ventana y estela. {@code u} su tamaño. La
     * estela luce a tres cuartos de la opacidad pedida.
     */
    private static void cohete(LienzoMonitor l, float cx, float cy, float u, int color) {
        l.rect(cx - 0.5f * u, cy - 9.5f * u, cx + 0.5f * u, cy - 8 * u, color); // punta
        l.rect(cx - 1.4f * u, cy - 8 * u, cx + 1.4f * u, cy - 5 * u, color);
        // The body spans -5u to +4u; the fins hang 1u below the body and the trail continues below
        // them.
        l.rect(cx - 2.2f * u, cy - 5 * u, cx + 2.2f * u, cy + 4 * u, color); // cuerpo
        l.rect(cx - 4.2f * u, cy + 1 * u, cx - 2.2f * u, cy + 5 * u, color); // aleta izquierda
        l.rect(cx + 2.2f * u, cy + 1 * u, cx + 4.2f * u, cy + 5 * u, color); // aleta derecha
        int a = color >>> 24;
        l.rect(cx - 1 * u, cy - 3.4f * u, cx + 1 * u, cy - 1 * u, conAlfa(CIAN, a)); // ventana
        // The trail uses three quarters of the requested alpha, with integer rounding down.
        l.rect(cx - 1.2f * u, cy + 4 * u, cx + 1.2f * u, cy + 7 * u, conAlfa(0xFFFFB35C, a * 3 / 4)); // estela
    }

    // --- iconos del cielo y del clima ---

    /** Disco relleno hecho con un anillo. */
    private static void disco(LienzoMonitor l, float cx, float cy, float r, int color) {
        // Inner radius r/2 and width r; as an annulus this covers the centre, so it reads as a
        // full disc.
        l.anillo(cx, cy, r / 2, r, color, 14, 0, 360);
    }

    /** Sol: disco más las ocho puntas. */
    private static void sol(LienzoMonitor l, float cx, float cy, float u, int color) {
        disco(l, cx, cy, 3.4f * u, color);
        for (int i = 0; i < 8; i++) {
            float a = i * Mth.PI / 4, c = Mth.cos(a), s = Mth.sin(a);
            float x0 = cx + c * 5.4f * u, y0 = cy + s * 5.4f * u;
            float x1 = cx + c * 7.4f * u, y1 = cy + s * 7.4f * u;
            l.rect(Math.min(x0, x1) - 0.7f * u, Math.min(y0, y1) - 0.7f * u,
                    Math.max(x0, x1) + 0.7f * u, Math.max(y0, y1) + 0.7f * u, color);
        }
    }

    /** Luna de la noche: un arco de anillo, la media luna. */
    private static void luna(LienzoMonitor l, float cx, float cy, float u, int color) {
        l.anillo(cx, cy, 4.4f * u, 2.2f * u, color, 16, 20, 300);
    }

    /** Nube: tres lóbulos sobre una base. */
    private static void nube(LienzoMonitor l, float cx, float cy, float u, int color) {
        disco(l, cx - 4 * u, cy + 0.5f * u, 4.4f * u, color);
        disco(l, cx, cy - 1.5f * u, 5.6f * u, color);
        disco(l, cx + 4.2f * u, cy + 0.5f * u, 4.4f * u, color);
        l.rect(cx - 6 * u, cy + 0.5f * u, cx + 6.4f * u, cy + 3 * u, color);
    }

    /** Lluvia: la nube con tres gotas debajo. */
    private static void lluvia(LienzoMonitor l, float cx, float cy, float u) {
        nube(l, cx, cy - 2 * u, u, conAlfa(0xFFB0BCC8, 255));
        for (int i = -1; i <= 1; i++) {
            l.rect(cx + i * 4 * u - 0.5f * u, cy + 3 * u, cx + i * 4 * u + 0.5f * u, cy + 7 * u, CIAN);
        }
    }

    /** Tormenta: la nube y su rayo. */
    private static void tormenta(LienzoMonitor l, float cx, float cy, float u) {
        nube(l, cx, cy - 3 * u, u, conAlfa(0xFF8E98A4, 0xFF));
        rayo(l, cx, cy + 5 * u, 0.55f * u, 0xFFFFD23C);
    }

    /** Una marca de cotejo: dos brazos que suben. */
    private static void visto(LienzoMonitor l, float cx, float cy, float u, int color) {
        float[][] p = {
                {-3, 0}, {-2, 1.2f}, {-1, 2.4f}, {0, 1.2f}, {1, 0}, {2, -1.2f}, {3, -2.4f},
        };
        for (var q : p) {
            l.rect(cx + (q[0] - 0.8f) * u, cy + (q[1] - 0.8f) * u,
                    cx + (q[0] + 0.8f) * u, cy + (q[1] + 0.8f) * u, color);
        }
    }

    /** Etiqueta traducida de una pieza del minero. */
    private static String parteCorta(@Nullable String id) {
        // Anything outside the miner parts, or null, shows "?" instead of asking for a missing
        // translation.
        return id != null && ParteCoheteItem.PARTES_MINERO.contains(id) ? tr("parte_corta." + id) : "?";
    }

    /**
     * La pieza en silueta, escalada a {@code alto} y {@code maxMedio}.
     * {@code f} es la pieza entera (1) o la parte dibujada (0..1).
     */
    private static void silueta(LienzoMonitor l, int m, float cx, float yBase, float alto,
                                float maxMedio, float f) {
        SiluetaParte.dibujar(l::rect, m, f, cx, yBase, SiluetaParte.escala(m, alto, maxMedio), 1f, 0f, 0.62f);
    }

    // ---------------------------------------------------------------- pantallas del astillero

    /** El contenedor: las ocho ranuras de partes guardadas. */
    private static void contenedor(LienzoMonitor l, AstilleroBE a, float y0, float t) {
        int guardadas = a.partesGuardadas();
        boolean lleno = a.contenedorLleno();
        l.texto(tr("stock"), 5, 3, 0.8f, 0xFFFFB35C);
        l.textoDerecha(guardadas + "/8", l.ancho - 5, 2, 1f, lleno ? ROJO : 0xFFFFF2E0);
        l.textoDerecha(lleno ? tr("lleno") : tr("libres", 8 - guardadas), l.ancho - 33, 4, 0.55f,
                lleno ? ROJO : 0xFF7D8590);
        l.rect(4, 12, l.ancho - 4, 13.2f, LINEA);

        // Eight slots of 22 px fill the width minus 5 px margins, with seven equal gaps. Example:
        // width 200 gives (190-176)/7 = 2 px.
        float ancho = 22, hueco = (l.ancho - 10 - 8 * ancho) / 7;

        boolean marcada = false;
        for (int s = 0; s < 8; s++) {
            float x = 5 + s * (ancho + hueco);
            float yTop = 16, yBot = 44;
            // The container slots start at index 12 of the inventory and run to 19.
            ItemStack stack = a.inventario().getStackInSlot(12 + s);
            boolean hay = !stack.isEmpty();
            l.rect(x, yTop, x + ancho, yBot, hay ? 0x26FF8A1F : TENUE);
            if (hay) {
                l.rect(x, yTop, x + ancho, yTop + 1, 0xC0FF8A1F);
                // A part that is not among the miner parts gets index -1 and is drawn with no
                // silhouette.
                int m = ParteCoheteItem.PARTES_MINERO.indexOf(ParteCoheteItem.parte(stack));
                if (m >= 0) {
                    silueta(l, m, x + ancho / 2, yBot - 2.5f, 23, 9, 1f);
                }
            } else {
                l.rect(x + ancho / 2 - 3, (yTop + yBot) / 2 - 0.6f,
                        x + ancho / 2 + 3, (yTop + yBot) / 2 + 0.6f, conAlfa(0xFF7D8590, 112));
                // Only the first empty slot is outlined, as the next place to fill, and none is
                // outlined when the container reports full.
                if (!marcada && !lleno) {
                    marcada = true;
                    marco(l, x, yTop, x + ancho, yBot, conAlfa(0xFFFFB35C, 176));
                }
            }
            l.texto(String.valueOf(s + 1), x + 1.8f, yBot - 7, 0.5f, hay ? 0xFFFFF2E0 : 0xFF7D8590);
        }
    }

    /** La cola: la pieza en fabricación con su avance, o la máquina libre. */
    private static void cola(LienzoMonitor l, AstilleroBE a, float y0, float t) {
        float cx = l.ancho / 2f;
        cabecera(l, tr("cola_corta"), 0.85f);

        // Las piezas pendientes, arriba a la derecha.
        if (a.pendientes() > 0) {
            l.textoDerecha(tr("en_cola", a.pendientes()), l.ancho - 5, 6, 0.5f, CIAN);
        }

        RecetaAstillero r = a.recetaEnCurso();
        int m = a.parteEnCurso();
        // Any one of these means there is nothing to show: not fabricating, no recipe, or a
        // negative part index.
        if (!a.fabricando() || r == null || m < 0) {
            cohete(l, cx, 62, 4.2f, 0x2AFF8A1F);
            l.textoCentro(tr("libre"), cx, 100, 1.4f, 0xFF7D8590);
            if (a.pendientes() > 0) {
                // Hay piezas en cola esperando turno.
                ficha(l, tr("en_cola", a.pendientes()), 8, 122, l.ancho - 8, 136, 0.65f, 0xFFFFB35C);
            } else {
                // Sin nada en cola: una ayuda breve.
                parrafo(l, tr("cola_ayuda"), cx, 114, l.ancho - 8, 0.6f, 0xFF7D8590, 3);
            }
            return;
        }

        // Guards a zero or negative total so the division never runs; the ratio is clamped because
        // progress ticks may exceed the total briefly.
        float progreso = a.totalTicks() <= 0 ? 0 : Mth.clamp(a.progresoTicks() / (float) a.totalTicks(), 0, 1);
        boolean trabaja = a.trabajando();
        int color = trabaja ? 0xFFFFB35C : ROJO;

        // Título y silueta de la pieza; al entregar se dibuja la silueta sin guion.
        l.textoCentro(l.ajustar(parteCorta(r.resultado().parte()), l.ancho - 8, 1f), cx, 21, 1f, 0xFFFFF2E0);
        // While delivering, the guion is ignored and the plain silhouette is drawn with the
        // current progress.
        GuionFabricacion guion = a.entregando() ? null : a.guion();
        if (guion != null) {
            SiluetaParte.dibujarPiezas(l::rect, m, guion, guion.segundo(a.avance(0f)), cx, 88,
                    SiluetaParte.escala(m, 52, 25), 1f, 0f, 0.62f);
        } else {
            silueta(l, m, cx, 88, 52, 25, a.avance(0f));
        }

        // Porcentaje y barra.
        l.textoCentro(Math.round(progreso * 100) + "%", cx, 93, 1.9f, color);
        l.barra(6, 111, l.ancho - 6, 117, progreso, conAlfa(color, 224), 14);

        // Cuánto queda.
        int restantes = Math.max(0, (a.totalTicks() - a.progresoTicks()) / 20);
        l.textoCentro(String.format(Locale.ROOT, "%d:%02d", restantes / 60, restantes % 60),
                cx, 121, 1.2f, 0xFFFFF2E0);

        if (trabaja) {
            ficha(l, tr("activo"), 8, 133, l.ancho - 8, 143, 0.6f, VERDE);
        } else {
            // The reason is named only when the stop reason reports a halt; its enum name in
            // lowercase forms the translation key.
            ficha(l, a.motivo().parada() ? tr("parada." + a.motivo().name().toLowerCase(Locale.ROOT)) : tr("parado"),
                    4, 133, l.ancho - 4, 143, 0.5f, ROJO);
        }
    }

    /** Energía del astillero: la medida, el gasto y la ficha. */
    private static void energiaAstillero(LienzoMonitor l, AstilleroBE a, float y0, float t) {
        cabecera(l, tr("energia_astillero"), 0.85f);

        // A zero capacity reads as empty instead of dividing by zero.
        float nivel = a.energia().getMaxEnergyStored() <= 0 ? 0
                : a.energia().getEnergyStored() / (float) a.energia().getMaxEnergyStored();
        int color = colorNivel(nivel);

        // El depósito, de pie y a la izquierda.
        deposito(l, 7, 22, 38, 116, nivel, color, 12, true);

        // Las cifras, a la derecha.
        l.texto(tr("carga"), 44, 24, 0.5f, 0xFF7D8590);
        l.texto(Math.round(nivel * 100) + "%", 44, 33, 1.4f, color);
        l.texto(tr("gasto"), 44, 62, 0.5f, 0xFF7D8590);
        RecetaAstillero r = a.recetaEnCurso();
        // The cost is shown only while working and with a recipe; otherwise the text is "--".
        boolean gasta = a.trabajando() && r != null;
        l.texto(gasta ? String.valueOf(r.energia()) : "--", 44, 71, 0.95f, gasta ? 0xFFFFB35C : 0xFF7D8590);
        l.texto("FE/t", 44, 83, 0.5f, 0xFF7D8590);

        // El rayo de la carga, bajo el gasto.
        rayo(l, 62, 100, 1f, gasta ? 0xFFFFB35C : conAlfa(0xFFFFB35C, 64));

        // La ficha de lo que hace.
        boolean parado = a.fabricando() && a.motivo().parada();
        ficha(l, tr(a.trabajando() ? "activo" : parado ? "parado" : "libre"),
                8, 124, l.ancho - 8, 138, 0.8f, a.trabajando() ? VERDE : parado ? ROJO : 0xFF7D8590);
    }

    // ---------------------------------------------------------------- pantallas de la plataforma

    /** Segundos de la secuencia de la grúa, escalados por 0.66, o negativo fuera de montaje. */
    private static double segundosBB(PlataformaBE p) {
        double s = p.segundosGrua(0f);
        // -1 means no crane module or no sequence. The time is divided by 0.66 so it falls on the
        // faseGrua thresholds.
        return p.gruaModuloVisual() < 0 || s < 0 ? -1 : s / 0.66;
    }

    /** La pasada de la grúa según los segundos de la secuencia. */
    private static String faseGrua(double bb) {
        // Thresholds are checked in ascending order, so each branch covers the interval up to its
        // limit. Example: 40 s is traslado.
        if (bb < 10) return tr("fase_contenedor");
        if (bb < 18) return tr("fase_recogida");
        if (bb < 36) return tr("fase_giro");
        if (bb < 52) return tr("fase_traslado");
        if (bb < 62) return tr("fase_colocacion");
        if (bb < 70) return tr("fase_suelta");
        return tr("fase_retorno");
    }

    /** Suavizado smoothstep de {@code u} en 0..1. */
    private static float suave(float u) {
        u = Mth.clamp(u, 0, 1);
        // Smoothstep 3u²-2u³ gives 0 at 0 and 1 at 1 with flat ends. Example: 0.25 gives 0.15625.
        return u * u * (3 - 2 * u);
    }

    /** Minutos y segundos con cero delante. */
    private static String mmss(double segundos) {
        // Negatives are floored at 0 before rounding. There is no hour field, so 3725 s reads
        // 62:05.
        int s = (int) Math.max(0, Math.round(segundos));
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /** Segundos desde el despegue, nunca negativos. */
    private static double segundosVuelo(PlataformaBE p, float t) {
        // inicioVuelo is in ticks and t in seconds. Flat at 0 before launch.
        return Math.max(0, t - p.inicioVuelo() / 20.0);
    }

    /** El avance del vuelo, por su plan de minería si lo hay y por el reloj si no. */
    private static float avanceVuelo(PlataformaBE p, float t) {
        Mineria.Parametros mision = p.mineria();
        if (mision != null) {
            // With a mining plan the progress comes from Mineria using ticks, so the seconds are
            // converted back at ×20.
            return Mineria.avance(mision, p.retirada(), (float) (segundosVuelo(p, t) * 20));
        }
        double total = p.duracionVuelo() / 20.0;
        // With no duration the progress stays at 0 instead of dividing.
        return total <= 0 ? 0 : (float) Mth.clamp(segundosVuelo(p, t) / total, 0, 1);
    }

    /**
     * Una fila de la lista de sistemas: el punto del estado, el nombre, el
     * detalle y la palabra GO o NO GO a la derecha.
     */
    private static void filaSistema(LienzoMonitor l, float x0, float x1, float y, String nombre,
                                    String detalle, boolean ok) {
        int color = ok ? VERDE : ROJO;
        l.rect(x0, y, x1, y + 12, ok ? 0x1AFF8A1F : 0x18FF4636);
        l.rect(x0, y, x0 + 1.2f, y + 12, conAlfa(color, 224));
        l.rect(x0 + 5, y + 3, x0 + 11, y + 9, color);
        l.texto(nombre, x0 + 16, y + 3, 0.62f, ok ? 0xFFFFF2E0 : 0xFFFFB0A8);
        l.textoDerecha(detalle, x1 - 30, y + 4, 0.45f, 0xFF7D8590);
        l.textoDerecha(tr(ok ? "go" : "no_go"), x1 - 4, y + 3, 0.62f, color);
    }

    /**
     * La lista de cotejos previos al despegue: siete sistemas y, abajo, la barra
     * que se llena a medida que pasan. Devuelve cuántos llevan GO.
     */
    private static int listaSistemas(LienzoMonitor l, PlataformaBE p) {
        CuerpoMenor cuerpo = p.cuerpo();
        PlanMision plan = p.plan();
        float energia = p.almacen().getMaxEnergyStored() <= 0 ? 0
                : p.almacen().getEnergyStored() / (float) p.almacen().getMaxEnergyStored();
        int h2 = p.hidrogeno().getFluidAmount(), o2 = p.oxigeno().getFluidAmount();
        // Both fuels need a positive requirement in the plan; a plan that asks for 0 mB never
        // reaches GO.
        boolean okH2 = plan != null && plan.hidrogenoMb() > 0 && h2 >= plan.hidrogenoMb();
        boolean okO2 = plan != null && plan.oxigenoMb() > 0 && o2 >= plan.oxigenoMb();
        boolean[] ok = {p.isFormado(), p.coheteCompleto(), cuerpo != null, okH2, okO2,
                energia >= 0.025f, !p.sinFrio()};
        String[] nombre = {tr("sis_estructura"), tr("sis_cohete"), tr("sis_objetivo"),
                tr("comb_h2"), tr("comb_o2"), tr("sis_energia"), tr("sis_frio")};
        String[] detalle = {"", Integer.bitCount(p.modulos()) + "/4",
                cuerpo == null ? "--" : l.ajustar(cuerpo.nombre().toUpperCase(Locale.ROOT), 46, 0.45f),
                plan == null ? "--" : Math.min(100, Math.round(100f * h2 / Math.max(1, plan.hidrogenoMb()))) + "%",
                plan == null ? "--" : Math.min(100, Math.round(100f * o2 / Math.max(1, plan.oxigenoMb()))) + "%",
                Math.round(energia * 100) + "%", ""};
        int go = 0;
        for (int i = 0; i < ok.length; i++) {
            // Rows are 14 px apart from y 20. The seven rows end at 118, just above the bar at
            // 120.
            filaSistema(l, 5, 133, 20 + i * 14, nombre[i], detalle[i], ok[i]);
            if (ok[i]) {
                go++;
            }
        }
        l.barra(5, 120, 133, 126, (float) go / ok.length,
                conAlfa(go == ok.length ? VERDE : 0xFFFFB35C, 216), ok.length * 2);
        return go;
    }

    /** Misión: telemetría en vuelo, cuenta atrás, o los sistemas con el destino. */
    static void mision(LienzoMonitor l, PlataformaBE p, float y0, float t) {
        switch (p.estado()) {
            case EN_VUELO -> telemetria(l, p, t);
            case CUENTA_ATRAS -> {
                // La lista de cotejo y la cuenta atrás.
                cabecera(l, tr("mision"), 0.85f);
                listaSistemas(l, p);
                relojCuenta(l, p, t);
            }
            default -> {
                // Los cotejos por la izquierda y el destino por la derecha.
                cabecera(l, tr("mision"), 0.85f);
                int go = listaSistemas(l, p);
                // 7 equals the number of rows in listaSistemas; if a system is added, both must
                // change together.
                destino(l, p, go == 7);
            }
        }
    }

    /**
     * La columna de destino: el cuerpo elegido, el veredicto GO o NO GO y, cuando no
     * está lista, el motivo.
     */
    private static void destino(LienzoMonitor l, PlataformaBE p, boolean lista) {
        float x = 142, x1 = l.ancho - 5, cx = (x + x1) / 2;
        CuerpoMenor cuerpo = p.cuerpo();
        l.texto(tr("destino"), x, 21, 0.5f, 0xFF7D8590);
        l.texto(l.ajustar(cuerpo == null ? tr("sin_destino") : cuerpo.nombre().toUpperCase(Locale.ROOT),
                        x1 - x, 1f), x, 29, 1f, cuerpo == null ? 0xFF7D8590 : 0xFFFFF2E0);
        if (cuerpo != null) {
            l.texto(l.ajustar(cuerpo.tipo().nombre().getString().toUpperCase(Locale.ROOT) + " "
                            + TabletaMisionItem.tamano(cuerpo.tamanoMetros()).toUpperCase(Locale.ROOT),
                    x1 - x, 0.45f), x, 41, 0.45f, CIAN);
            // Distancia a la Tierra en UA, según el día del mundo.
            ClientLevel nivel = Minecraft.getInstance().level;
            if (nivel != null) {
                // Day time is turned into days at 24000 ticks per day. With no level loaded the
                // distance line is skipped.
                double ua = cuerpo.distanciaATierra(nivel.getDayTime() / 24000.0);
                l.texto(tr("distancia_ua", String.format(Locale.ROOT, "%.2f", ua)), x, 50, 0.5f, 0xFFFFB35C);
            }
        } else {
            parrafo(l, tr("pon_tableta"), cx, 42, x1 - x, 0.45f, 0xFF7D8590, 2);
        }
        l.rect(x, 62, x1, 63.2f, LINEA);
        l.textoCentro(tr(lista ? "go" : "no_go"), cx, 70, lista ? 2.3f : 1.9f, lista ? VERDE : 0xFFFFB35C);
        ficha(l, tr(lista ? "lista" : "espera_lanzamiento"), x, 98, x1, 110, 0.55f, lista ? VERDE : 0xFFFFB35C);
        // Por qué no se despega, traducido.
        if (p.motivo() != PlataformaBE.Motivo.OK) {
            parrafo(l, Component.translatable("plataforma.celestech.motivo." + p.motivo().name().toLowerCase(Locale.ROOT))
                            .getString().toUpperCase(Locale.ROOT), cx, 114, x1 - x, 0.42f, 0xFF7D8590, 2);
        }
    }

    /** La cuenta atrás de diez segundos: el anillo vaciándose, la cifra y el aviso de abortar. */
    private static void relojCuenta(LienzoMonitor l, PlataformaBE p, float t) {
        float cx = 183, cy = 62, x0 = 142, x1 = l.ancho - 5;
        // Ten seconds counted from inicioCuenta in ticks, clamped to 0..10. Example: 3.5 s into
        // the count shows T-06.5.
        double restante = Mth.clamp(10.0 - (t - p.inicioCuenta() / 20.0), 0, 10.0);
        float fraccion = (float) (restante / 10.0);
        // Anillo de fondo y, encima, la fracción que queda.
        l.anillo(cx, cy, 30, 3.2f, conAlfa(0xFFFFB35C, 38), 48, 0, 360);
        // The remaining arc turns red once 30% or less is left, which is the last 3 s.
        l.anillo(cx, cy, 30, 3.2f, fraccion > 0.3f ? 0xFFFFF2E0 : ROJO, 48, 0, 360 * fraccion);
        l.textoCentro(String.format(Locale.ROOT, "T-%04.1f", restante), cx, cy - 7, 1.35f, 0xFFFFF2E0);
        l.textoCentro(tr("cuenta"), cx, cy + 8, 0.45f, 0xFF7D8590);
        ficha(l, tr("cuenta"), x0, 100, x1, 112, 0.58f, 0xFFFFF2E0);
        l.textoCentro(tr("abortar"), (x0 + x1) / 2, 116, 0.42f, 0xFF7D8590);
    }

    /** El punto de una curva cuadrática en {@code u}. */
    private static float[] bezier(float u, float x0, float y0, float cx, float cy, float x1, float y1) {
        // Bernstein weights of a quadratic curve; they add up to 1 for any u.
        float a = (1 - u) * (1 - u), b = 2 * (1 - u) * u, c = u * u;
        return new float[]{a * x0 + b * cx + c * x1, a * y0 + b * cy + c * y1};
    }

    /** La marca de la nave en el mapa: el anillo y el cohete encuadrado. */
    private static void marcadorNave(LienzoMonitor l, float nx, float ny, int color) {
        l.anillo(nx, ny, 6.5f, 0.9f, conAlfa(color, 176), 24, 0, 360);
        l.esquinas(nx - 9, ny - 9, nx + 9, ny + 9, 3.2f, conAlfa(color, 224));
        cohete(l, nx, ny, 0.42f, 0xFFFFF2E0);
        l.textoCentro("RCK-02", nx, ny + 11, 0.42f, color);
    }

    /**
     * La telemetría del vuelo: un mapa —la ida hasta el cuerpo, la vuelta en otro
     * color— y la lectura a su lado.
     */
    private static void telemetria(LienzoMonitor l, PlataformaBE p, float t) {
        double seg = segundosVuelo(p, t);
        double total = p.duracionVuelo() / 20.0;
        float avance = avanceVuelo(p, t);
        CuerpoMenor cuerpo = p.cuerpo();
        int colorCuerpo = cuerpo == null ? 0xFFC8CDD6 : cuerpo.tipo().color() | 0xFF000000;
        // The flight is split into three stretches: outbound to 0.45, mining from 0.45 to 0.55,
        // return after 0.55. The same limits are used throughout this screen and in pasoVuelo.
        String fase = avance < 0.45f ? "v_ida" : avance < 0.55f ? "v_mineria" : "v_regreso";

        cabecera(l, tr("telemetria"), 0.85f);
        l.textoDerecha(tr(fase), l.ancho - 5, 5.5f, 0.6f,
                avance < 0.45f ? CIAN : avance < 0.55f ? 0xFFFFF2E0 : 0xFFFFB35C);

        // Cuadrícula del mapa.
        for (int gx = 20; gx < 150; gx += 22) {
            l.rect(gx, 20, gx + 0.6f, 118, 0x14FF8A1F);
        }
        for (int gy = 30; gy < 118; gy += 22) {
            l.rect(5, gy, 150, gy + 0.6f, 0x14FF8A1F);
        }
        float tx = 34, ty = 94, bx = 126, by = 50, idaX = 56, idaY = 38, vueltaX = 104, vueltaY = 108;
        // La traza recorrida luce y la pendiente se atenúa.
        for (int fila = 0; fila < 2; fila++) {
            int base = fila == 0 ? CIAN : 0xFFFFB35C;
            for (int i = 1; i < 40; i++) {
                float u = i / 40f;
                float[] q = fila == 0 ? bezier(u, tx, ty, idaX, idaY, bx, by)
                        : bezier(u, tx, ty, vueltaX, vueltaY, bx, by);
                // The outbound trace fills from Earth outward. The return trace is drawn from the
                // far end, so it fills from the body back toward Earth, matching the reversed u
                // used for the ship.
                boolean hecho = fila == 0 ? suave(avance / 0.45f) >= u : avance >= 0.55f && u >= 1 - suave((avance - 0.55f) / 0.45f);
                l.rect(q[0] - 0.8f, q[1] - 0.8f, q[0] + 0.8f, q[1] + 0.8f, conAlfa(base, hecho ? 208 : 58));
            }
        }
        // La Tierra y el cuerpo minado.
        l.disco(tx, ty, 17, 0xFF2F7FD0);
        l.disco(tx - 4, ty - 3, 8, 0xFF48B060);
        l.anillo(tx, ty, 10.5f, 1.2f, 0x70FFFFFF, 20, 0, 360);
        l.disco(bx, by, 12, colorCuerpo);
        l.anillo(bx, by, 14, 0.9f, conAlfa(colorCuerpo, avance >= 0.45f && avance < 0.55f ? 160 : 48), 20, 0, 360);
        l.textoCentro(net.minecraft.network.chat.Component.translatable("gui.celestech.radar.planeta.tierra").getString(),
                tx, ty + 14, 0.42f, 0xFF7D8590);
        l.textoCentro(l.ajustar(cuerpo == null ? "--" : cuerpo.nombre().toUpperCase(Locale.ROOT), 60, 0.45f),
                bx, by - 22, 0.45f, 0xFFFFF2E0);
        // La nave: sobre la ida, orbitando el cuerpo, o sobre la vuelta.
        float nx, ny;
        if (avance < 0.45f) {
            float[] q = bezier(suave(avance / 0.45f), tx, ty, idaX, idaY, bx, by);
            nx = q[0];
            ny = q[1];
        } else if (avance < 0.55f) {
            // Ten times the 0.1 window equals exactly one turn around the body during mining.
            float a0 = (avance - 0.45f) * 10 * Mth.TWO_PI;
            nx = bx + 14 * Mth.cos(a0);
            ny = by + 14 * Mth.sin(a0);
        } else {
            // u is reversed because the return curve runs from Earth to the body; the ship starts
            // at the body and ends at Earth.
            float[] q = bezier(1 - suave((avance - 0.55f) / 0.45f), tx, ty, vueltaX, vueltaY, bx, by);
            nx = q[0];
            ny = q[1];
        }
        marcadorNave(l, nx, ny, avance < 0.45f ? CIAN : avance < 0.55f ? 0xFFFFF2E0 : 0xFFFFB35C);

        // Los instrumentos: la distancia que sube y baja con el vuelo, la velocidad
        // y las barras de la señal.
        float x = 158, x1 = l.ancho - 5;
        ClientLevel dia = Minecraft.getInstance().level;
        // The distance is zero at launch and at return and peaks halfway, through sin(πu). 149.6
        // scales the AU figure to the million-km unit of m_km.
        double distancia = cuerpo == null ? 0 : cuerpo.distanciaATierra((dia == null ? 0L : dia.getDayTime()) / 24000.0)
                * 149.6 * Math.sin(Math.PI * avance);
        // The speed is 38 at each end and 12 at the midpoint. Example: progress 0.5 gives 12.
        int velocidad = Math.round(12 + 26 * Math.abs(Mth.cos((float) (Math.PI * avance))));
        l.texto(tr("dist_tierra"), x, 21, 0.45f, 0xFF7D8590);
        l.texto(String.format(Locale.ROOT, "%.1f", distancia), x, 28, 1.5f, 0xFFFFF2E0);
        l.texto(tr("m_km"), x + 52, 36, 0.45f, 0xFF7D8590);
        l.texto(tr("velocidad"), x, 50, 0.45f, 0xFF7D8590);
        l.texto(velocidad + " " + tr("km_s"), x, 57, 1f, 0xFFFFB35C);
        l.texto(tr("senal"), x, 74, 0.45f, 0xFF7D8590);
        // Las barras de la señal bajan a medida que avanza el vuelo.
        int barras = 4 - Math.min(3, (int) (avance * 1.6f));
        for (int i = 0; i < 4; i++) {
            float h = 4 + i * 3.4f;
            l.rect(x + 28 + i * 5, 80 - h, x + 31.4f + i * 5, 80, i < barras ? VERDE : conAlfa(0xFF7D8590, 0x50));
        }
        // El separador y el reloj, con la cuenta de lo que queda.
        l.rect(x, 86, x1, 87.2f, LINEA);
        l.texto(tr("reloj_t", mmss(seg)), x, 91, 0.75f, 0xFFFFF2E0);
        l.texto(tr("vuelo_restan", mmss(Math.max(0, total - seg))), x, 102, 0.5f, 0xFF7D8590);
        l.barra(5, 120, l.ancho - 5, 126, avance,
                conAlfa(avance < 0.45f ? CIAN : 0xFFFFB35C, 216), 56);
    }

    /**
     * Los suministros: hidrógeno, oxígeno y energía en sus depósitos, más el clima,
     * el día o la noche y el estado del frío.
     */
    static void suministros(LienzoMonitor l, PlataformaBE p, float y0, float t) {
        cabecera(l, tr("suministros"), 0.85f);
        gota(l, l.ancho - 10, 9, 0.75f, p.sinFrio() ? ROJO : conAlfa(0xFFFFB35C, 208));

        float e = p.almacen().getMaxEnergyStored() <= 0 ? 0
                : p.almacen().getEnergyStored() / (float) p.almacen().getMaxEnergyStored();
        float[] n = {p.nivelHidrogeno(), p.nivelOxigeno(), e};
        String[] nombre = {"LH2", "LOX", "FE"};
        String[] claro = {tr("comb_h2"), tr("comb_o2"), tr("carga")};
        int[] color = {0xFFFFB35C, CIAN, colorNivel(e)};
        for (int i = 0; i < 3; i++) {
            float x = 6 + i * 49;
            deposito(l, x, 21, x + 41, 88, n[i], color[i], 14, i == 2);
            l.textoCentro(Math.round(n[i] * 100) + "%", x + 20.5f, 92, 1.15f, 0xFFFFF2E0);
            l.textoCentro(nombre[i], x + 20.5f, 106, 0.75f, color[i]);
            l.textoCentro(claro[i], x + 20.5f, 116, 0.45f, 0xFF7D8590);
        }
        rayo(l, 124.5f, 55, 1.2f, conAlfa(color[2], 176));

        // El clima del mundo y si es de día o de noche.
        float cx = 187.5f, x0 = 156;
        l.rect(x0 - 4, 20, x0 - 2.8f, l.alto - 6, 0x30FF8A1F);
        l.textoCentro(tr("clima"), cx, 21, 0.5f, 0xFF7D8590);
        ClientLevel nivel = Minecraft.getInstance().level;
        String clima = nivel != null && nivel.isRaining() ? (nivel.isThundering() ? "tormenta" : "lluvia") : "despejado";
        boolean dia = nivel != null && nivel.isDay();
        // El sol por día, la luna por noche, la lluvia y la tormenta con su nube.
        switch (clima) {
            case "tormenta" -> tormenta(l, cx, 46, 1.5f);
            case "lluvia" -> lluvia(l, cx, 46, 1.5f);
            default -> {
                if (dia) {
                    sol(l, cx, 46, 1.6f, 0xFFFFB35C);
                } else {
                    luna(l, cx, 46, 1.7f, CIAN);
                }
            }
        }
        l.textoCentro(tr(clima), cx, 66, 0.9f, clima.equals("tormenta") ? ROJO : clima.equals("lluvia") ? 0xFFFFB35C : VERDE);
        ficha(l, tr(dia ? "dia" : "noche"), x0 + 8, 80, l.ancho - 12, 91, 0.58f,
                dia ? 0xFFFFB35C : CIAN);
        // Estado del frío.
        if (p.sinFrio()) {
            ficha(l, tr("sin_frio"), x0 - 2, 104, l.ancho - 6, 119, 0.7f, ROJO);
        } else {
            ficha(l, tr("frio_ok"), x0 - 2, 104, l.ancho - 6, 119, 0.55f, VERDE);
        }
    }

    /** Montaje: el control de vuelo, la ignición o la grúa, según el estado de la plataforma. */
    static void montaje(LienzoMonitor l, PlataformaBE p, float y0, float t) {
        switch (p.estado()) {
            case EN_VUELO -> controlVuelo(l, p, t);
            case CUENTA_ATRAS -> ignicion(l, p, t);
            default -> montajeGrua(l, p, y0, t);
        }
    }

    // ---------------------------------------------------------------- ignición, cuenta y vuelo

    // Segundos de la cuenta atrás en que se cumple cada hito, y la clave de su texto.
    private static final double[] HITOS_S = {1.2, 3.4, 5.5, 7.0, 9.0, 9.95};
    private static final String[] HITOS_CLAVE = {"ev_cardan", "ev_timones", "ev_purga",
            "ev_ignicion", "ev_empuje", "ev_liberacion"};

    /**
     * La ignición: los siete motores, encendiéndose según {@link FaseCohete#IGNICION_S},
     * y la línea de hitos a su lado.
     */
    private static void ignicion(LienzoMonitor l, PlataformaBE p, float t) {
        cabecera(l, tr("ignicion"), 0.85f);
        double seg = Mth.clamp(t - p.inicioCuenta() / 20.0, 0, 10);

        // El motor central y los seis alrededor.
        float cx = 52, cy = 68;
        int encendidos = 0;
        for (int m = 0; m < 7; m++) {
            // IGNICION_S is indexed by engine 0..6, so it needs at least seven entries.
            boolean enc = seg >= FaseCohete.IGNICION_S[m];
            if (enc) {
                encendidos++;
            }
            float ex = cx, ey = cy;
            if (m > 0) {
                // Engine 0 sits at the centre; the six others are 60° apart on a 27 px circle,
                // starting straight up.
                float ang = (m - 1) * Mth.PI / 3;
                ex = cx + Mth.sin(ang) * 27;
                ey = cy - Mth.cos(ang) * 27;
            }
            if (enc) {
                float k = seg >= 9.0 ? 1f : 0.85f; // brillo pleno desde los 9 s
                l.disco(ex, ey, 15, conAlfa(0xFFFFB35C, Math.round(0x70 * k)));
                l.disco(ex, ey, 8, conAlfa(0xFFFFE9C0, 0xE8));
                l.anillo(ex, ey, 8.5f, 1.4f, 0xFFFFB35C, 16, 0, 360);
            } else {
                l.anillo(ex, ey, 8.5f, 1.4f, conAlfa(0xFF7D8590, 112), 16, 0, 360);
                l.rect(ex - 2, ey - 0.5f, ex + 2, ey + 0.5f, conAlfa(0xFF7D8590, 80));
            }
        }
        l.textoCentro(tr("motores", encendidos), cx, 116, 0.6f,
                encendidos == 7 ? VERDE : encendidos > 0 ? 0xFFFFB35C : 0xFF7D8590);

        // Los hitos, a la derecha, con el siguiente resaltado.
        float x = 110, x1 = l.ancho - 5;
        for (int i = 0; i < HITOS_S.length; i++) {
            float y = 21 + i * 15;
            boolean hecho = seg >= HITOS_S[i];
            // Only the first milestone not yet reached is highlighted, because the previous one is
            // already done.
            boolean siguiente = !hecho && (i == 0 || seg >= HITOS_S[i - 1]);
            int color = hecho ? VERDE : siguiente ? 0xFFFFB35C : 0xFF7D8590;
            l.rect(x, y, x1, y + 13, hecho ? 0x1A8FE3A8 : siguiente ? 0x2CFF8A1F : TENUE);
            l.rect(x, y, x + 1.2f, y + 13, conAlfa(color, hecho || siguiente ? 224 : 64));
            if (hecho) {
                visto(l, x + 9, y + 6.5f, 1.2f, VERDE);
            } else {
                l.rect(x + 5, y + 5.8f, x + 12, y + 7.2f, conAlfa(color, siguiente ? 224 : 96));
            }
            l.texto(l.ajustar(tr(HITOS_CLAVE[i]), x1 - x - 52, 0.55f), x + 17, y + 3.5f, 0.55f,
                    hecho ? 0xFFFFF2E0 : siguiente ? 0xFFFFB35C : 0xFF7D8590);
            l.textoDerecha(String.format(Locale.ROOT, "T-%.1f", Math.max(0, 10 - HITOS_S[i])),
                    x1 - 4, y + 4, 0.5f, color);
        }

        // La barra de la cuenta completa.
        l.barra(x, 114, x1, 122, (float) (seg / 10), conAlfa(0xFFFFB35C, 216), 40);
    }

    /** Los pasos de la línea de misión, en orden. */
    private static final String[] PASOS = {"paso_despegue", "paso_ascenso", "paso_ida",
            "paso_mineria", "paso_regreso", "paso_descenso", "paso_aterrizaje"};

    /** El paso correspondiente a la fase del cohete y al tramo del viaje. */
    private static int pasoVuelo(FaseCohete.Fase fase, float avance) {
        return switch (fase) {
            case DESPEGUE -> 0;
            case ASCENSO -> 1;
            case CAIDA -> 4;
            case ENTRY_BURN, DESCENSO -> 5;
            case HOVERSLAM, ATERRIZAJE -> 6;
            // The cruise phases choose by the stretch of the trip, using the same 0.45/0.55 limits
            // as the map.
            default -> avance < 0.45f ? 2 : avance < 0.55f ? 3 : 4; // crucero: según el tramo del viaje
        };
    }

    /** La etiqueta propia de una fase de bajada, o {@code porDefecto} para el resto. */
    private static String etiquetaFase(FaseCohete.Fase fase, String porDefecto) {
        return switch (fase) {
            case CAIDA -> "paso_caida";
            case ENTRY_BURN -> "paso_entry";
            case DESCENSO -> "paso_planeo";
            case HOVERSLAM -> "paso_hoverslam";
            default -> porDefecto;
        };
    }

    /**
     * Control del vuelo: la altitud durante la subida y la bajada, la velocidad,
     * el empuje, la fase y la línea de la misión paso a paso.
     */
    private static void controlVuelo(LienzoMonitor l, PlataformaBE p, float t) {
        cabecera(l, tr("control_vuelo"), 0.85f);
        double seg = segundosVuelo(p, t);
        double total = p.duracionVuelo() / 20.0;
        float avance = avanceVuelo(p, t);
        TrayectoriaCohete.Movimiento mov = TrayectoriaCohete.vuelo(seg, total);
        FaseCohete.Pose pose = mov.pose();
        FaseCohete.Fase fase = pose.fase();
        boolean sube = fase == FaseCohete.Fase.DESPEGUE || fase == FaseCohete.Fase.ASCENSO;
        boolean baja = fase == FaseCohete.Fase.CAIDA || fase == FaseCohete.Fase.ENTRY_BURN
                || fase == FaseCohete.Fase.DESCENSO || fase == FaseCohete.Fase.HOVERSLAM
                || fase == FaseCohete.Fase.ATERRIZAJE;
        boolean enRango = sube || baja;
        // Altitude is clamped to 0..3000 m. The square root gives more height to low altitudes.
        // Example: 750 m fills 0.5.
        double alt = Math.min(3000.0, Math.max(0, pose.altitud()));
        // Outside the climb and descent phases the level shows full, with the text reading orbit.
        float nivel = enRango ? (float) Math.sqrt(alt / 3000.0) : 1; // escala raíz cuadrada
        int color = baja ? CIAN : 0xFFFFB35C;
        deposito(l, 8, 21, 36, 118, nivel, enRango ? color : conAlfa(CIAN, 128), 16, false);

        float x = 44;
        l.texto(tr("altitud"), x, 22, 0.45f, 0xFF7D8590);
        l.texto(enRango ? String.valueOf(Math.round(alt)) : tr("orbita"), x, 29,
                enRango ? 1.5f : 1f, enRango ? 0xFFFFF2E0 : CIAN);
        if (enRango) {
            l.texto("m", x + 40, 36, 0.5f, 0xFF7D8590);
        }
        double velocidad = enRango ? Math.hypot(mov.velocidadVertical(), mov.velocidadHorizontal()) : 0;
        l.texto(tr("velocidad"), x, 52, 0.45f, 0xFF7D8590);
        l.texto(enRango ? Math.round(velocidad) + " " + tr("m_s") : "--", x, 59, 1f, enRango ? color : 0xFF7D8590);

        int paso = pasoVuelo(fase, avance);
        // The landing counts as settled after 5 s in ATERRIZAJE; from then on every step is marked
        // done.
        boolean asentado = fase == FaseCohete.Fase.ATERRIZAJE && pose.segundos() >= 5;
        float empuje = 0;
        // Starts at 0, so an empty thrust array shows 0%.
        for (float e : mov.empuje()) {
            empuje = Math.max(empuje, e);
        }
        l.texto(tr("empuje", Math.round(empuje * 100)), x, 69, 0.5f,
                empuje > 0.01f ? color : 0xFF7D8590);
        ficha(l, tr(asentado ? "asentado" : etiquetaFase(fase, PASOS[paso])),
                x - 2, 76, 100, 90, 0.52f, baja ? CIAN : sube ? 0xFFFFB35C : 0xFFFFF2E0);

        l.texto(tr("reloj_t", mmss(seg)), x, 98, 0.7f, 0xFFFFF2E0);
        l.texto(tr("vuelo_restan", mmss(Math.max(0, total - seg))), x, 108, 0.48f, 0xFF7D8590);

        // La línea de la misión, a la derecha, paso a paso.
        float lx = 112, lx1 = l.ancho - 5;
        l.texto(tr("linea_mision"), lx, 21, 0.5f, 0xFF7D8590);
        for (int i = 0; i < PASOS.length; i++) {
            float y = 31 + i * 13.2f;
            boolean hecho = i < paso || asentado;
            boolean actual = i == paso && !asentado;
            int c = hecho ? VERDE : actual ? 0xFFFFB35C : 0xFF7D8590;
            if (i < PASOS.length - 1) {
                l.rect(lx + 4.4f, y + 7, lx + 5.6f, y + 13.2f, conAlfa(hecho ? VERDE : 0xFF7D8590, hecho ? 160 : 64));
            }
            if (actual) {
                l.rect(lx - 2, y - 1, lx1, y + 11, 0x2CFF8A1F);
            }
            if (hecho) {
                visto(l, lx + 5, y + 5, 0.9f, VERDE);
            } else {
                l.rect(lx + 2, y + 2.4f, lx + 8, y + 7.6f, conAlfa(c, actual ? 255 : 112));
            }
            l.texto(tr(PASOS[i]), lx + 15, y + 2, 0.58f, hecho ? 0xFFFFF2E0 : actual ? 0xFFFFB35C : 0xFF7D8590);
        }

        // La barra del recorrido, en el color del tramo.
        l.barra(lx, 124, lx1, 128, avance, conAlfa(avance < 0.45f ? CIAN : 0xFFFFB35C, 216), 28);
    }

    /** El montaje con la grúa: los cuatro módulos y lo que está haciendo la grúa. */
    private static void montajeGrua(LienzoMonitor l, PlataformaBE p, float y0, float t) {
        cabecera(l, tr("montaje"), 0.85f);

        FaseMontaje.Pose montaje = p.poseMontaje(0f);
        // The module reported by the entity takes priority over the assembly pose; a negative
        // value means none.
        int modulo = p.enCurso() >= 0 ? p.enCurso() : montaje.modulo();
        boolean activa = montaje.activa() || p.enCurso() >= 0;

        // Four columns with three 4 px gaps inside the 5 px margins; this leaves 4 px to spare,
        // which the layout does not use.
        float ancho = (l.ancho - 10 - 4 * 4) / 4f;
        for (int i = 0; i < 4; i++) {
            // Bit i of modulos marks module i as mounted; the list counts the set bits out of 4.
            boolean montado = ((p.modulos() >> i) & 1) != 0;
            // A negative slot means the part is not stored.
            boolean guardada = p.ranuraDeParte(i) >= 0;
            boolean actual = activa && i == modulo;
            int color = montado ? VERDE : guardada ? 0xFFFF8A1F : 0xFF7D8590;
            float x = 5 + i * (ancho + 4);
            l.rect(x, 20, x + ancho, 66, conAlfa(color, montado || guardada ? 44 : 12));
            l.rect(x, 20, x + ancho, 21, conAlfa(color, montado || guardada ? 192 : 32));
            if (actual) {
                marco(l, x, 20, x + ancho, 66, 0xFFFFB35C);
            }
            if (!montado && !guardada) {
                l.rect(x + 6, 42.4f, x + 16, 43.6f, conAlfa(0xFF7D8590, 112));
            } else {
                silueta(l, i, x + 11, 52, 30, 7, 1f);
            }
            l.texto(parteCorta(ParteCoheteItem.PARTES_MINERO.get(i)), x + 22, 25, 0.5f,
                    montado || guardada ? 0xFFFFF2E0 : 0xFF7D8590);
            l.texto(tr(montado ? "estado_montada" : guardada ? "estado_guardada" : "estado_falta"),
                    x + 22, 36, 0.4f, color);
            l.texto(String.valueOf(i + 1), x + 22, 54, 0.9f, actual ? 0xFFFFB35C : conAlfa(color, 160));
        }

        // Abajo, lo que hace la grúa: montando, comprobando o en reposo.
        l.rect(5, 70, l.ancho - 5, 71.2f, LINEA);
        float x = 6, x1 = l.ancho - 6;
        // Segundos de la secuencia de la grúa, para nombrar la fase en curso.
        double bb = segundosBB(p);

        if (activa) {
            String que = tr(p.desmontando() ? "desmontando" : "montando", modulo + 1);
            if (p.pausada()) {
                l.texto(l.ajustar(que, x1 - x - 40, 0.8f), x, 76, 0.8f, ROJO);
                ficha(l, tr("sin_energia"), x, 100, x1, 118, 0.85f, ROJO);
            } else {
                l.texto(l.ajustar(que, x1 - x - 40, 0.8f), x, 76, 0.8f, 0xFFFFF2E0);
                l.textoDerecha(Math.round(p.progresoMontaje() * 100) + "%", x1, 75, 1.3f, 0xFFFFB35C);
                // A negative bb, meaning no crane sequence, shows the blocked phase.
                l.texto(bb >= 0 ? faseGrua(bb) : tr("fase_bloqueo"), x, 88, 0.55f, CIAN);
                l.barra(x, 100, x1, 112, p.progresoMontaje(), 0xE0FF8A1F, 40);
                l.textoCentro(tr("grua"), (x + x1) / 2, 117, 0.4f, 0xFF7D8590);
            }
        } else if (montaje.comprobando()) {
            l.texto(tr("comprobando"), x, 76, 0.8f, 0xFFFFF2E0);
            l.textoDerecha(Math.round(montaje.comprobacion() * 100) + "%", x1, 75, 1.3f, VERDE);
            l.barra(x, 100, x1, 112, montaje.comprobacion(), 0xE08FE3A8, 40);
        } else {
            l.texto(tr("grua_reposo"), x, 78, 0.8f, 0xFF7D8590);
            l.texto(tr("parte_del_inventario"), x, 102, 0.5f, conAlfa(CIAN, 176));
        }
    }
}

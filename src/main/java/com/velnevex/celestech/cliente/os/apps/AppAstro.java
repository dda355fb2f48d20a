/*
 * Draws a generator-panel app from a synced generator menu, which it reads afresh on every frame;
 * the menu reference is its only state. The left card shows the hosted astro, or its empty slot,
 * and a checklist of requirements built by requisitos(). The first requirement that fails chooses
 * the hint text. The right card shows the astro's remaining life and, for families that consume
 * matter, the matter reserve. tiempo and duracion turn second counts into text, and marca draws
 * the tick or cross beside each requirement.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.generador.EstadoGenerador;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.velnevex.celestech.generador.GeneradorMenu;
import com.velnevex.celestech.registro.ModBloques;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * App del panel del generador: muestra el astro alojado, la lista de requisitos
 * leída del menú sincronizado y una tarjeta con la vida útil del astro (y, en
 * las familias que la consumen, la materia que queda).
 */
public final class AppAstro implements AppOs {

    /**
     * Every value drawn comes from this menu at draw time, so nothing here is cached between
     * frames.
     */
    private final GeneradorMenu menu;

    public AppAstro(GeneradorMenu menu) {
        this.menu = menu;
    }

    /** Un requisito: su texto, si se cumple y la clave de pista si falla. */
    private record Requisito(Component texto, boolean ok, String pista) {
    }

    /**
     * Los requisitos del generador, cada uno leído de un campo del menú. El de
     * materia solo aparece en las familias que la necesitan.
     */
    private Requisito[] requisitos() {
        TipoAstro astro = menu.astro();
        FamiliaAstro familia = menu.familia();
        // The null check comes first so that contiene is never called without an astro; with no
        // astro, both the cell and family requirements fail.
        boolean suyo = astro != null && familia.contiene(astro);
        Requisito celda = new Requisito(
                Component.translatable("gui.celestech.generador.req_celda"),
                astro != null, "celda");
        Requisito tipo = new Requisito(
                Component.translatable("gui.celestech.generador.req_familia." + familia.modelo()),
                suyo, "familia");
        // With no astro this requirement shows the no-tier text and fails. Otherwise it passes
        // while the astro's tier is at most the generator's tier: an astro of tier 3 in a tier-2
        // generator fails.
        Requisito tier = new Requisito(
                astro == null
                        ? Component.translatable("gui.celestech.generador.req_tier_sin")
                        : Component.translatable("gui.celestech.generador.req_tier", astro.tier()),
                astro != null && astro.tier() <= menu.tier(), "tier");
        Requisito espacio = new Requisito(
                Component.translatable("gui.celestech.generador.req_espacio"),
                menu.estado() != EstadoGenerador.LLENO, "espacio");
        // Matter is placed at index 3, before space; dibujar relies on that index to append the
        // remaining matter time, so reordering this array breaks the suffix.
        if (!familia.necesitaMateria()) {
            return new Requisito[]{celda, tipo, tier, espacio};
        }
        Requisito materia = new Requisito(
                Component.translatable("gui.celestech.generador.req_materia"),
                menu.segundosMateria() > 0, "materia");
        return new Requisito[]{celda, tipo, tier, materia, espacio};
    }

    /**
     * Pixel bounds of the two cards: left x 24..290, right x 298..576, both spanning y 46..266.
     */
    private static final int L0 = 24, L1 = 290;
    private static final int R0 = 298, R1 = 576;
    private static final int Y0 = 46, Y1 = 266;
    public static final int ACENTO = 0xFFB98CFF;

    @Override
    public int id() {
        return 9;
    }

    @Override
    public String nombre() {
        return Component.translatable("gui.celestech.astro_app.nombre").getString();
    }

    @Override
    public int indiceIcono() {
        return -1;
    }

    @Override
    public int colorAcento() {
        return ACENTO;
    }

    @Override
    public void dibujarIcono(GuiGraphics g, int x, int y, int tam, float t) {
        dibujarIconoAstro(g, x, y, tam, t);
    }

    /** Icono de esta app, accesible también sin instancia. */
    public static void dibujarIconoAstro(GuiGraphics g, int x, int y, int tam, float t) {
        // The icon scales with tam. For tam 32, r is 6, the glow radius is 18 and the ring's
        // half-axes are 13.8 by 5.4. The floor of 2 keeps the core visible at tiny sizes.
        int cx = x + tam / 2;
        int cy = y + tam / 2;
        int r = Math.max(2, tam / 5);
        // Destello suave alrededor del astro.
        DibujoGui.brilloSuave(g, cx, cy, r * 3, 0xFFFFC24D, 120);
        // Núcleo del astro: borde y centro.
        DibujoGui.disco(g, cx, cy, r + 1, 0xFFFF9A3A);
        DibujoGui.disco(g, cx, cy, r, 0xFFFFE6B0);
        // Anillo elíptico de 16 posiciones girando; solo se pintan las pares.
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 16; i++) {
                // The angle step is 2π/16, and t shifts the whole ring so it turns over time. Only
                // even indices are painted, which leaves 8 dots 45° apart, each max(1, tam/16)
                // pixels wide.
                float a = i * 6.2831855F / 16.0F + t * 0.8F;
                int px = Math.round(cx + Mth.cos(a) * r * 2.3F);
                int py = Math.round(cy + Mth.sin(a) * r * 0.9F);
                if (i % 2 == 0) {
                    DibujoGui.rect(g, px, py, px + Math.max(1, tam / 16), py + Math.max(1, tam / 16),
                            DibujoGui.alfa(ACENTO, 220));
                }
            }
        });
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        TipoAstro astro = menu.astro();
        FamiliaAstro familia = menu.familia();
        // ORing in a full alpha byte makes the astro's RGB colour opaque; with no astro, a dark
        // grey is used instead.
        int tinte = astro == null ? 0xFF3A414B : (0xFF000000 | astro.color());

        // With an astro, the left card's accent is its tint blended 20% toward white.
        EstacionProduccionOs.tarjeta(g, L0, Y0, L1, Y1,
                astro == null ? ACENTO : DibujoGui.mezcla(tinte, 0xFFFFFFFF, 0.2F));
        EstacionProduccionOs.tarjeta(g, R0, Y0, R1, Y1, ACENTO);

        // Fondo de la ficha: el astro colocado, en vivo (o su hueco vacío).
        DibujoGui.lote(g, () -> DibujoGui.rect(g, 34, 70, 124, 160, 0xFF0A0D12));
        // Comes between the batched backdrop fill and the title text and astro drawn over it.
        DibujoGui.vaciar(g);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.astro_app.ficha").getString(),
                32, Y0 + 6, 0xFFEBF1F7, 1.05F);

        if (astro != null) {
            // The clip arguments are exactly half of the backdrop's corners (34,70,124,160), and
            // the glow and astro are centred on the backdrop's middle (79,115). soltarRecorte must
            // follow before any other drawing.
            DibujoGui.recortar(g, 17, 35, 62, 80);
            DibujoGui.brilloSuave(g, 79, 115, 40, tinte, 70);
            DibujoGui.astro(g, astro, 79, 115, 70.0F, pt, t);
            DibujoGui.soltarRecorte(g);
            TextoFino.ajustado(g, font, astro.nombre().getString(),
                    134, 76, 146, DibujoGui.mezcla(tinte, 0xFFFFFFFF, 0.35F), 1.25F);
            DibujoGui.lote(g, () -> {
                // Five tier pips, each 8 px wide and 12 px apart. Pip i is lit while i < tier,
                // using the colour COLOR_TIER picks for the tier clamped to 0..5, so tier 3 lights
                // three pips.
                for (int i = 0; i < 5; i++) {
                    DibujoGui.rect(g, 134 + i * 12, 96, 142 + i * 12, 102,
                            i < astro.tier() ? DibujoGui.COLOR_TIER[Mth.clamp(astro.tier(), 0, 5)] : 0xFF2A2E35);
                }
            });
            // The generator's own block name turns red when the hosted astro is not of this
            // generator's family.
            boolean suyo = familia.contiene(astro);
            TextoFino.ajustado(g, font,
                    ModBloques.GENERADORES.get(familia).get().getName().getString(),
                    134, 112, 146, suyo ? 0xFF8A919B : 0xFFFF6A5A, 0.95F);
        } else {
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.generador.sin_astro").getString(),
                    79, 108, 84, 0xFF8A919B, 1.0F);
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.generador.req_familia." + familia.modelo()).getString(),
                    134, 80, 146, 0xFF8A919B, 1.0F);
        }

        // Lista de requisitos.
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.forja.requisitos").getString(),
                34, 168, 0xFFFFD2A0, 1.05F);
        TextoFino.derecha(g, font,
                Component.translatable("gui.celestech.generador.tier", menu.tier()).getString(),
                280, 168, 0xFF8A919B, 0.95F);
        // Rows are 13 px apart from y 184. falla keeps only the first failing hint key in list
        // order, so the hint always points at the earliest unmet requirement.
        Requisito[] r = requisitos();
        String falla = null;
        for (int i = 0; i < r.length; i++) {
            int y = 184 + i * 13;
            String texto = r[i].texto().getString();
            // En el punto de la materia se añade el tiempo que queda.
            if (familia.necesitaMateria() && i == 3 && menu.segundosMateria() > 0) {
                texto = texto + " (" + duracion(menu.segundosMateria()) + ")";
            }
            marca(g, 36, y, r[i].ok());
            TextoFino.ajustado(g, font, texto, 52, y, 226,
                    r[i].ok() ? 0xFFC8CDD3 : 0xFFB0868A, 0.95F);
            if (!r[i].ok() && falla == null) {
                falla = r[i].pista();
            }
        }
        // The hint sits just below the last row: with five requirements it is at y 186 + 65 = 251.
        // With no failure, the "ok" key is used.
        EstacionProduccionOs.pista(g, font,
                Component.translatable("gui.celestech.generador.pista." + (falla == null ? "ok" : falla)).getString(),
                36, 186 + r.length * 13, 242, falla == null ? 0xFF8FE3A8 : 0xFFFFD27A);

        // Tarjeta derecha: vida útil del astro.
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.astro_app.vida").getString(),
                306, Y0 + 6, 0xFFEBF1F7, 1.05F);
        if (astro == null) {
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.generador.sin_astro").getString(),
                    312, 82, 250, 0xFF8A919B, 1.1F);
            // Returning here also skips the matter section below, so with no astro the right card
            // shows only the no-astro message.
            return;
        }
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.astro_app.vida_util").getString(),
                312, 76, 0xFF8A919B, 0.95F);
        if (!Configuracion.generadorVidaAstros()) {
            // Vida de los astros desactivada en la configuración: vida infinita.
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.astro_app.infinita").getString(),
                    312, 90, 0xFF8FE3A8, 1.6F);
            // With astro life disabled, the bar is drawn completely full at fraction 1.0.
            InstrumentosFinos.barraSegmentada(g, 312, 114, 562, 126, 24,
                    1.0F, DibujoGui.mezcla(0xFF8FE3A8, 0xFF000000, 0.15F),
                    DibujoGui.mezcla(0xFF8FE3A8, 0xFFFFFFFF, 0.45F));
            TextoFino.ajustado(g, font, Component.translatable("gui.celestech.astro_app.infinita_nota").getString(),
                    312, 132, 250, 0xFF8F9DAE, 0.85F);
        } else {
            float vida = menu.vida();
            boolean muriendo = menu.muriendo();
            // Life at or below 10% counts as low. late swings between 0 and 1: fast (×9) while
            // dying, slow (×1.3) otherwise. Only the dying colours actually use it.
            boolean poca = vida <= 0.10F;
            float late = 0.5F + 0.5F * Mth.sin(t * (muriendo ? 9.0F : 1.3F));
            // Dying pulses between red and a pale tint; otherwise low life is amber and healthy
            // life is green.
            int color = muriendo ? DibujoGui.mezcla(0xFFFF6A5A, 0xFFFFE0D0, 0.35F * late)
                    : poca ? 0xFFFFD27A : 0xFF8FE3A8;
            TextoFino.dibujar(g, font,
                    muriendo ? Component.translatable("gui.celestech.astro_app.muriendo").getString()
                            : Math.round(vida * 100) + " %",
                    312, 90, color, 1.6F);
            // The fill fraction is kept at no less than 0.001 even when life reaches zero. While
            // dying, the bar's dark shade pulses against late.
            InstrumentosFinos.barraSegmentada(g, 312, 114, 562, 126, 24,
                    Math.max(0.001F, vida), DibujoGui.mezcla(color, 0xFF000000, muriendo ? 0.4F * (1 - late) : 0.15F),
                    DibujoGui.mezcla(color, 0xFFFFFFFF, 0.45F));
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.astro_app.vida_queda", tiempo(menu.segundosDeVida())).getString(),
                    312, 132, 250, 0xFFC8CDD3, 0.95F);
            // Notes take priority in this order: dying, then low, then normal. Dying and low notes
            // use the status colour.
            String nota = muriendo ? "gui.celestech.astro_app.muriendo_nota"
                    : poca ? "gui.celestech.astro_app.agotandose_nota" : "gui.celestech.astro_app.vida_nota";
            TextoFino.ajustado(g, font, Component.translatable(nota).getString(),
                    312, 150, 250, muriendo || poca ? color : 0xFF8F9DAE, 0.85F);
        }

        // Solo las familias que consumen materia muestran su reserva.
        if (familia.necesitaMateria()) {
            DibujoGui.lote(g, () -> DibujoGui.rect(g, 308, 192, 566, 193, 0xFF2C3A49));
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.astro_app.masa").getString(),
                    312, 200, 0xFFFFD2A0, 1.0F);
            // Zero or negative matter is shown as "0 s" in orange rather than run through
            // duracion.
            int quedan = menu.segundosMateria();
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.astro_app.materia_queda",
                            quedan > 0 ? duracion(quedan) : "0 s").getString(),
                    312, 216, 250, quedan > 0 ? 0xFFC8CDD3 : 0xFFFF9A5A, 0.95F);
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.astro_app.tragadas", menu.tragadas()).getString(),
                    312, 230, 250, 0xFFC8CDD3, 0.95F);
        }
    }

    /**
     * Seconds under a minute give "45 s". Otherwise m:ss, or h:mm:ss once there is an hour: 125
     * gives "2:05" and 3725 gives "1:02:05".
     */
    private static String tiempo(int segundos) {
        if (segundos < 60) {
            return segundos + " s";
        }
        int h = segundos / 3600;
        int m = segundos / 60 % 60;
        int s = segundos % 60;
        return h > 0 ? h + ":" + String.format("%02d", m) + ":" + String.format("%02d", s)
                : m + ":" + String.format("%02d", s);
    }

    /** Cuenta atrás en formato corto (m:ss, o segundos si no llega al minuto). */
    private static String duracion(int segundos) {
        // Hours never split out here, so 3725 seconds gives "62:05".
        return segundos >= 60 ? (segundos / 60) + ":" + String.format("%02d", segundos % 60) : segundos + " s";
    }

    /**
     * The tick is four 2 px-wide rectangles stepping down and then up. The cross is two diagonals
     * of five 2×2 squares, covering a 10×10 area from (x, y).
     */
    private static void marca(GuiGraphics g, int x, int y, boolean ok) {
        DibujoGui.lote(g, () -> {
            if (ok) {
                DibujoGui.rect(g, x, y + 5, x + 2, y + 8, 0xFF8FE3A8);
                DibujoGui.rect(g, x + 2, y + 7, x + 4, y + 10, 0xFF8FE3A8);
                DibujoGui.rect(g, x + 4, y + 2, x + 6, y + 8, 0xFF8FE3A8);
                DibujoGui.rect(g, x + 6, y, x + 8, y + 4, 0xFF8FE3A8);
            } else {
                for (int k = 0; k < 5; k++) {
                    DibujoGui.rect(g, x + k * 2, y + k * 2, x + k * 2 + 2, y + k * 2 + 2, 0xFFFF6A5A);
                    DibujoGui.rect(g, x + 8 - k * 2, y + k * 2, x + 10 - k * 2, y + k * 2 + 2, 0xFFFF6A5A);
                }
            }
        });
    }
}

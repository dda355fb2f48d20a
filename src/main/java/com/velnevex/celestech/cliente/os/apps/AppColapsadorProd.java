/*
 * Draws the Production screen of the Collapser's OS and forwards clicks on its status plate. Each
 * frame, dibujar reads from the menu the machine state, the ticks spent in that state, the
 * progress, the recipe and the slot contents. It eases progress and core activity through a
 * per-instance RelojFino, then draws the left slot column, the collision ring (anilloDeColision)
 * and the right column (columna). The right column shows the requirement list while the machine is
 * INACTIVA and the wave section otherwise. enPausa is shared by the plate's text, colour and icon
 * and by the drawing code, so all of them agree on when the machine counts as paused.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.colapsador.ColapsadorMenu;
import com.velnevex.celestech.colapsador.EstadoColapsador;
import com.velnevex.celestech.colapsador.RecetaColapsador;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * App "Producción" del OS del Colapsador.
 *
 * <p>A la izquierda, las ranuras de materia, celda y oro. En el centro, el <b>anillo de colisión</b>:
 * los astros giran en espiral hacia el centro con el avance y, tras la colisión, aparece el
 * resultado. A la derecha, los astros, la receta, la placa de estado y, según el estado, la lista
 * de <b>requisitos</b> con su pista o las <b>ondas</b> del núcleo con la barra segmentada, el tiempo
 * restante y el consumo. En pausa, el movimiento se frena.</p>
 */
public final class AppColapsadorProd implements AppOs {

    // Geometría del panel: centro y radio del anillo, y escala de los tamaños.
    private static final int CX = 168, CY = 156, RADIO = 104;
    /**
     * Size scale of about 0.684 applied to the ring's contents: the tube radius becomes round(132
     * * K) = 90, and an orbiting astro is 62 * K ≈ 42.4 px at zero progress.
     */
    private static final float K = 52f / 76;

    // Columna derecha: bordes y centro.
    private static final int C0 = 141 * 2, C1 = 288 * 2, CC = 426;

    // Placa de estado de la derecha.
    private static final int PLACA_Y0 = 130, PLACA_Y1 = 152;

    /**
     * Keeps eased values and phases across frames under string keys ("avance", "act", "ola",
     * "giro", "ondas", "senal"). Each animated quantity needs its own key, or two quantities would
     * share one phase.
     */
    private final RelojFino reloj = new RelojFino();
    // Estrellas del fondo del anillo.
    private static final float[][] FONDO = DibujoGui.estrellasDeFondo(50, 11L);
    private static final int OSCURA = 0xFF7A4FD0, ONDA = 0xFF9FD8FF;

    /**
     * Sole data source. Slots 0 to 3 hold the astros, slot 4 the matter, slot 5 the containment
     * cell, and slot 6 is checked against the recipe's gold output.
     */
    private final ColapsadorMenu menu;

    public AppColapsadorProd(ColapsadorMenu menu) {
        this.menu = menu;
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
        // The same orange also borders the right-hand card drawn in dibujar.
        return 0xFFF5A642;
    }

    @Override
    public boolean usaRanurasProduccion() {
        return true;
    }

    // ─── Motor de receta ────────────────────────────────────────────────────

    /** Un requisito de la receta con su estado, su texto y su pista. */
    private record Requisito(Component texto, boolean ok, String pista) {}

    /**
     * Builds five rows in a fixed order: tier, astros, matter, cell or output, energy. Once the
     * machine leaves INACTIVA, the matter, cell, output and energy rows count as met. With no
     * recipe only the astros row can fail from recipe data, while the tier row still depends on
     * menu.tier().
     */
    private Requisito[] requisitos() {
        RecetaColapsador r = menu.receta();
        boolean trabajando = menu.estado() != EstadoColapsador.INACTIVA;
        ItemStack materia = menu.getSlot(4).getItem();
        ItemStack celda = menu.getSlot(5).getItem();
        // A dark-matter recipe needs MATERIA_OSCURA and a graviton recipe needs GRAVITONES, each
        // with at least r.materia() items. A recipe using neither passes. With r.materia() = 8 and
        // 5 gravitons in the slot, the row fails.
        boolean materiaOk = trabajando || r == null
                || (r.usaOscura()
                        ? materia.is(ModItems.MATERIA_OSCURA.get()) && materia.getCount() >= r.materia()
                        : !r.usaGravitones()
                                || materia.is(ModItems.GRAVITONES.get())
                                        && materia.getCount() >= r.materia());
        // A recipe with no resulting astro needs no cell. Otherwise the slot must hold a
        // CeldaContencionItem with a tier at least r.tierCelda() and without an ASTRO component
        // already stored.
        boolean celdaOk = trabajando
                || r == null
                || r.resultado() == null
                || celda.getItem() instanceof CeldaContencionItem c
                        && c.tier() >= r.tierCelda()
                        && !celda.has(ModComponentes.ASTRO.get());
        // The gold must fit in a 64-item stack: 60 already in slot 6 plus 5 from the recipe gives
        // 65, so the row fails. Recipes producing no gold pass.
        boolean salidaOk = trabajando || r == null || r.oro() == 0
                || menu.getSlot(6).getItem().getCount() + r.oro() <= 64;

        // Because && binds tighter than ||, the no-matter text is used when there is no recipe or
        // when the recipe uses neither material.
        Component reqMateria = r == null || !r.usaOscura() && !r.usaGravitones()
                ? Component.translatable("gui.celestech.colapsador.req_sin_materia")
                : Component.translatable(
                        r.usaOscura() ? "gui.celestech.colapsador.req_oscura" : "gui.celestech.colapsador.req_gravitones",
                        r.materia());
        // For recipes without a resulting astro, this row shows the output-space text and is
        // judged by salidaOk instead of celdaOk. With no recipe, the cell text is built with tier
        // 5.
        Component reqCelda = r != null && r.resultado() == null
                ? Component.translatable("gui.celestech.colapsador.req_salida")
                : Component.translatable("gui.celestech.colapsador.req_celda", r == null ? 5 : r.tierCelda());
        // Order matters: the drawing method takes its hint from the first failing row, so a
        // failing tier hides the hints of every later row.
        return new Requisito[] {
            new Requisito(
                    Component.translatable("gui.celestech.colapsador.req_tier", 5),
                    menu.tier() >= 5,
                    "tier"),
            new Requisito(Component.translatable("gui.celestech.colapsador.req_astros"), r != null, "astros"),
            new Requisito(reqMateria, materiaOk, "materia"),
            new Requisito(reqCelda, r != null && r.resultado() == null ? salidaOk : celdaOk, "celda"),
            new Requisito(
                    Component.translatable("gui.celestech.forja.req_energia"), menu.energia() > 0 || trabajando, "energia")
        };
    }

    /** En pausa: la máquina está parada y en espera o funcionando. */
    private boolean enPausa() {
        EstadoColapsador e = menu.estado();
        // Only INACTIVA and FUNCIONANDO can read as paused. Start-up, collision and shutdown keep
        // animating even when the stop flag is set.
        return menu.colapsador.parada()
                && (e == EstadoColapsador.INACTIVA || e == EstadoColapsador.FUNCIONANDO);
    }

    // ─── Estados de la placa ────────────────────────────────────────────────

    public Component textoEstado() {
        // textoEstado, colorEstado and iconoEstado use the same split (pause first, then state,
        // with the no-recipe and no-energy sub-cases), so the plate's text, colour and icon always
        // agree. The switches have no default, so a new enum constant stops compiling until all
        // three handle it.
        if (enPausa()) return Component.translatable("gui.celestech.os.en_pausa");
        String clave =
                switch (menu.estado()) {
                    case INACTIVA -> menu.receta() == null ? "esperando" : "lista";
                    case ARRANCANDO -> "arrancando";
                    case FUNCIONANDO -> menu.sinEnergia() ? "sin_energia" : "funcionando";
                    case COLISION -> "colision";
                    case APAGANDO -> "apagando";
                };
        return Component.translatable("gui.celestech.colapsador.estado." + clave);
    }

    public int colorEstado() {
        if (enPausa()) return 0xFF8A919B;
        return switch (menu.estado()) {
            case INACTIVA -> menu.receta() == null ? 0xFF8A919B : 0xFFFFD27A;
            case ARRANCANDO -> 0xFFFF9A3A;
            case FUNCIONANDO -> menu.sinEnergia() ? 0xFFFF6A5A : 0xFFFF6A3A;
            case COLISION -> 0xFFFFE2B8;
            case APAGANDO -> 0xFF8FE3A8;
        };
    }

    private PlacaEstadoOs.Icono iconoEstado() {
        if (enPausa()) return PlacaEstadoOs.Icono.PAUSA;
        return switch (menu.estado()) {
            case INACTIVA -> menu.receta() == null ? PlacaEstadoOs.Icono.VACIO : PlacaEstadoOs.Icono.PUNTO;
            case ARRANCANDO -> PlacaEstadoOs.Icono.PUNTO;
            case FUNCIONANDO -> menu.sinEnergia() ? PlacaEstadoOs.Icono.AVISO : PlacaEstadoOs.Icono.PUNTO;
            case COLISION -> PlacaEstadoOs.Icono.PUNTO_GRANDE;
            case APAGANDO -> PlacaEstadoOs.Icono.HECHO;
        };
    }

    // ─── Dibujo ─────────────────────────────────────────────────────────────

    @Override
    public void dibujar(
            GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        EstadoColapsador estado = menu.estado();
        // Seconds spent in the current state, from ticks divided by 20.
        float s = menu.ticksEstado() / 20f;
        boolean pausa = enPausa();

        // Avance y actividad del núcleo, suavizados.
        float avance = reloj.suave(
                "avance",
                estado == EstadoColapsador.FUNCIONANDO
                        ? menu.avance()
                        : estado == EstadoColapsador.COLISION || estado == EstadoColapsador.APAGANDO ? 1f : 0f,
                6f);
        // Start-up ramps from 0.12 to 1 over five seconds (at s = 2.5, 0.12 + 0.88 * 0.5 = 0.56).
        // Shutdown falls from 1 to 0 over six seconds (at s = 3, 0.5). A paused run holds at 0.25.
        float actividad = reloj.suave(
                "act",
                switch (estado) {
                    case INACTIVA -> 0.12f;
                    case ARRANCANDO -> 0.12f + 0.88f * Math.min(1f, s / 5f);
                    case FUNCIONANDO -> pausa ? 0.25f : 1f;
                    case COLISION -> 1f;
                    case APAGANDO -> 1f - Math.min(1f, s / 6f);
                },
                6f);

        // Columna izquierda: fondo y ranuras de materia, celda y oro, en un lote.
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 24, 46, 276, 266, 0xFF0A0D12);
            // Filas de las tres ranuras; la del oro se resalta al apagar.
            int[] filas = {30, 59, 88};
            for (int i = 0; i < 3; i++) {
                EstacionProduccionOs.slot36(
                        g, 24, filas[i] * 2 - 2, !(i == 2 && estado == EstadoColapsador.APAGANDO) ? 0 : 0xFFFFC24D);
            }
        });
        EstacionProduccionOs.tarjeta(g, 276, 46, C1, 266, 0xFFF5A642);

        // Rótulos de las ranuras, fuera del lote.
        DibujoGui.vaciar(g);
        String[] rotulos = {"materia", "celda", "oro"};
        int[] ys = {30, 59, 88};
        for (int i = 0; i < 3; i++) {
            // Labels sit 9 px above their slots: row 30 puts the slot at y 58 and its label at 49.
            TextoFino.centradoAjustado(
                    g,
                    font,
                    Component.translatable("gui.celestech.colapsador." + rotulos[i]).getString(),
                    42,
                    ys[i] * 2 - 11,
                    44,
                    0xFF8A919B,
                    0.75f);
        }

        anilloDeColision(g, font, pt, t, avance, actividad, pausa);
        columna(g, font, t, mxf, myf, avance, pausa);
    }

    // ─── Anillo de colisión y resultado ─────────────────────────────────────

    private void anilloDeColision(
            GuiGraphics g,
            Font font,
            float pt,
            float t,
            float avance,
            float actividad,
            boolean pausa) {
        EstadoColapsador estado = menu.estado();
        RecetaColapsador receta = menu.receta();
        float s = menu.ticksEstado() / 20f;
        boolean colision = estado == EstadoColapsador.COLISION;
        boolean despues = colision || estado == EstadoColapsador.APAGANDO;

        // Spin speed grows with progress: 2 + 10 * 0.5 = 7 at half progress, and 0.3 when paused.
        // The wave and spin phases are then scaled by activity. For example, at zero progress and
        // full activity the spin rate is 0.4 + 2 * 0.35 * 0.3 = 0.61.
        float rapidez = pausa ? 0.3f : 2f + 10f * avance;
        float faseOla = reloj.fase("ola", rapidez * actividad);
        float faseGiro = reloj.fase("giro", (0.4f + rapidez * 0.35f * (0.3f + avance)) * actividad);
        // Shock rings speed up quadratically while running: 0.4 + 4 * 0.25 = 1.4 at half progress.
        // They use rate 2 during the collision and 0.2 otherwise.
        float faseOndas =
                reloj.fase(
                        "ondas",
                        estado == EstadoColapsador.FUNCIONANDO && !pausa
                                ? 0.4f + 4f * avance * avance
                                : colision ? 2f : 0.2f);

        // Recorte de la zona del anillo.
        DibujoGui.recortar(g, 31, 23, 138, 133);

        // Vacío radial con viñeta.
        int tinte = 0xFFB06A28;
        // Ten discs are drawn from the rim inward, each smaller one over the last. The blend
        // factor k/10 goes from 1 at the rim to 0.1 at the innermost disc, giving the vignette.
        // More activity adds more of the orange tint.
        for (int k = 10; k >= 1; k--) {
            DibujoGui.disco(g, CX, CY, RADIO * k / 10, DibujoGui.mezcla(
                    DibujoGui.mezcla(0xFF100C0A, tinte, 0.08f + 0.12f * actividad), 0xFF060506, k / 10f));
        }
        DibujoGui.lote(g, () -> {
            for (float[] e : FONDO) {
                int x = Math.round(CX + e[0] * RADIO), y = Math.round(CY + e[1] * RADIO);
                // Twinkle factor b stays between 0.3 and 1 and scales an alpha of at most e[2] *
                // 90.
                float b = 0.3f + 0.7f * (0.5f + 0.5f * Mth.sin(t * e[3] + e[2] * 10f));
                DibujoGui.rect(g, x, y, x + 2, y + 2, DibujoGui.alfa(0xFFFFFFFF, (int) (e[2] * 90 * b)));
            }
        });

        // Ondas expansivas: anillos divergentes.
        if (estado.enMarcha() || despues) {
            // Four rings spaced a quarter phase apart, each wrapping from radius 8 out to RADIO -
            // 8 = 96. At ph = 0.5 a ring sits at 52 px with alpha 0.5 * 160 = 80, given full
            // progress and activity.
            for (int k = 0; k < 4; k++) {
                float ph = (faseOndas + k / 4f) % 1f;
                int r = Math.round(Mth.lerp(ph, 8, RADIO - 8));
                DibujoGui.anillo(
                        g, CX, CY, r, DibujoGui.alfa(ONDA, (int) ((1f - ph) * (40 + 120 * avance) * actividad)), 1);
            }
        }

        // Tubo: cinco anillos con los bordes más oscuros, una ola de luz que lo recorre y dieciséis
        // bloques que se encienden a su paso.
        int rTubo = Math.round(132 * K);
        // Five 1-px rings from radius 88 to 92. The outer two (d = ±2) are darker.
        for (int d = -2; d <= 2; d++)
            DibujoGui.anillo(g, CX, CY, rTubo + d, d == -2 || d == 2 ? 0xFF2A2F36 : 0xFF4A515B, 1);
        DibujoGui.lote(g, () -> {
            // With rTubo = 90, 630 dots go round the tube. Only the quarter turn trailing the wave
            // head (faseOla * 0.6) lights up, fading from full brightness to nothing. Dots with b
            // ≤ 0.02 are skipped.
            int puntos = Math.round(rTubo * 7);
            for (int i = 0; i < puntos; i++) {
                float u = i * Mth.TWO_PI / puntos;
                float cola = Mth.positiveModulo(faseOla * 0.6f - u, Mth.TWO_PI) / Mth.TWO_PI;
                float b = cola < 0.25f ? (1f - cola / 0.25f) * actividad : 0f;
                if (b <= 0.02f) continue;
                int x = Math.round(CX + Mth.cos(u) * rTubo), y = Math.round(CY + Mth.sin(u) * rTubo);
                DibujoGui.rect(g, x, y, x + 1, y + 1, DibujoGui.alfa(DibujoGui.mezcla(0xFFFF8A1F, 0xFFFFF0D0, b), (int) (255 * b)));
            }
            for (int n = 0; n < 16; n++) {
                // The sixteen blocks start at the top (-π/2). A squared cosine wave sets their
                // brightness between 0.25 and 1, except for a fixed 0.12 while INACTIVA.
                float u = n * Mth.TWO_PI / 16 - Mth.HALF_PI;
                float ola = 0.5f + 0.5f * Mth.cos(Mth.TWO_PI * (n / 16f) - faseOla);
                float luz = estado == EstadoColapsador.INACTIVA ? 0.12f : 0.25f + 0.75f * ola * ola * actividad;
                int c = DibujoGui.mezcla(0xFF3A2A18, DibujoGui.mezcla(0xFFFF8A1F, 0xFFFFE0B0, luz * 0.5f), luz);
                int px = Math.round(CX + Mth.cos(u) * rTubo), py = Math.round(CY + Mth.sin(u) * rTubo);
                int h = 6;
                DibujoGui.rect(g, px - h, py - h, px + h, py + h, c);
                DibujoGui.rect(g, px - h, py - h, px + h, py - h + 1, 0xFF8A929C); // relieve
            }
        });

        // ── Los astros de las ranuras, girando en espiral hacia el centro ──
        TipoAstro[] astros = new TipoAstro[4];
        int n = 0;
        for (int i = 0; i < 4; i++) {
            TipoAstro a = menu.getSlot(i).getItem().get(ModComponentes.ASTRO.get());
            if (a != null) astros[n++] = a;
        }
        int cuantos = n;

        if (!despues && cuantos > 0) {
            // La espiral se cierra y los astros encogen con el avance.
            float r = RADIO * 0.72f * (1f - (float) Math.pow(avance, 0.7f));
            float tam = 62 * K * (1f - 0.45f * avance);
            for (int i = 0; i < cuantos; i++) {
                float u = faseGiro + i * Mth.TWO_PI / cuantos;
                // The astro's colour is taken as 24-bit RGB and made opaque.
                int color = 0xFF000000 | astros[i].color();
                if (estado.enMarcha()) estela(g, u, r, color, avance);

                int px = Math.round(CX + Mth.cos(u) * r), py = Math.round(CY + Mth.sin(u) * r);
                DibujoGui.brilloSuave(g, px, py, Math.round(tam * 0.9f), color, 90);
                DibujoGui.astro(
                        g, astros[i], px, py, tam * (astros[i] == TipoAstro.AGUJERO_NEGRO_ESTELAR ? 1.5f : 1f), pt, t);
            }

            // Receta estelar: estelas de materia oscura que caen en espiral desde el borde al centro.
            if (receta == RecetaColapsador.ESTELAR && estado.enMarcha()) {
                DibujoGui.lote(g, () -> {
                    for (int i = 0; i < 36; i++) {
                        // Thirty-six streaks fall from 0.95 * RADIO to the centre, with f cycling
                        // once per 4 units of t. Each streak is five squares trailing by 0.04 rad
                        // and 1.5 px outward, fading with both f and d.
                        float f = Mth.positiveModulo(t * 0.25f + i / 36f, 1f);
                        float u1 = i * 2.4f + f * 6f, rr = RADIO * 0.95f * (1f - f);
                        for (int d = 0; d < 5; d++) {
                            float uu = u1 - d * 0.04f, r2 = rr + d * 1.5f;
                            int px = Math.round(CX + Mth.cos(uu) * r2), py = Math.round(CY + Mth.sin(uu) * r2);
                            DibujoGui.rect(
                                    g,
                                    px,
                                    py,
                                    px + 2,
                                    py + 2,
                                    DibujoGui.alfa(OSCURA, (int) (200 * (1f - f * 0.5f) * (1f - d / 5f))));
                        }
                    }
                });
            }
        }

        // ── Resultado tras la colisión ──
        if (despues && menu.resultado() != null && !(colision && s < 0.3f)) {
            TipoAstro res = menu.resultado();
            DibujoGui.brilloSuave(g, CX, CY, Math.round(90 * K), 0xFF000000 | res.color(), 150);
            DibujoGui.astro(g, res, CX, CY, 200 * K, pt, t);
        }

        // ── Anillos de onda de choque, por encima de todo ──
        PoseStack ps = g.pose();
        ps.pushPose();
        // Pushed forward in depth so the shock rings draw over the astros. Each push is paired
        // with a pop below.
        ps.translate(0f, 0f, 250f);
        if (colision) {
            // The rings fade over 1.5 s while growing. At s = 0.5 the outer ring is round(120 * K)
            // = 82 px at alpha 170, and the inner one 55 px.
            float f = Math.max(0f, 1f - s / 1.5f);
            DibujoGui.anillo(g, CX, CY, Math.round((20 + s * 200) * K), DibujoGui.alfa(0xFFFFD2A0, (int) (f * 255)), 1);
            DibujoGui.anillo(g, CX, CY, Math.round((10 + s * 140) * K), DibujoGui.alfa(0xFFFFFFFF, (int) (f * 200)), 1);
        }
        DibujoGui.vaciar(g);
        ps.popPose();
        DibujoGui.soltarRecorte(g);

        // Bisel del anillo, fuera del recorte y por encima.
        ps.pushPose();
        ps.translate(0f, 0f, 250f);
        // The bevel, shared with the generator app, takes the current activity.
        AppGeneradorProd.bisel(g, CX, CY, RADIO, actividad);
        DibujoGui.vaciar(g);
        ps.popPose();

        // Porcentaje: bajo el centro, a 1.3.
        ps.pushPose();
        ps.translate(0f, 0f, 260f);
        // Shown at scale 1.3, 60 px below the centre, rounded: progress 0.456 reads "46%".
        if (estado == EstadoColapsador.FUNCIONANDO)
            TextoFino.centradoAjustado(
                    g, font, Math.round(avance * 100) + "%", CX, CY + 60, 80, 0xFFFFB35C, 1.3f);

        // Sin astros y en espera: aviso de anillo vacío.
        if (cuantos == 0 && estado == EstadoColapsador.INACTIVA)
            TextoFino.centradoAjustado(
                    g,
                    font,
                    Component.translatable("gui.celestech.colapsador.vacio").getString(),
                    CX,
                    CY - 6,
                    170,
                    0xFF8A919B,
                    1.3f);
        ps.popPose();
    }

    /** Estela de un astro que gira, con su color aclarado. */
    private static void estela(GuiGraphics g, float u, float r, int color, float avance) {
        // largo is the trail's arc in radians, from 0.6 to 1.8. The step count follows the arc
        // length, with a floor of 8, so r = 75 at zero progress gives 45 steps. The trail drifts
        // up to 12% outward and fades from alpha 170.
        float largo = 0.6f + 1.2f * avance;
        DibujoGui.lote(g, () -> {
            int pasos = Math.max(8, Math.round(r * largo));
            for (int j = 1; j <= pasos; j++) {
                float f = j / (float) pasos;
                float uu = u - f * largo, rr = r * (1f + 0.12f * f);
                int x = Math.round(CX + Mth.cos(uu) * rr), y = Math.round(CY + Mth.sin(uu) * rr);
                DibujoGui.rect(
                        g,
                        x - 1,
                        y - 1,
                        x + 1,
                        y + 1,
                        DibujoGui.alfa(
                                DibujoGui.mezcla(color, 0xFFFFFFFF, 0.3f), (int) (170 * (1f - f))));
            }
        });
    }

    // ─── Derecha: astros, receta, estado y pista ────────────────────────────

    private void columna(GuiGraphics g, Font font, float t, int mxf, int myf, float avance, boolean pausa) {
        EstadoColapsador estado = menu.estado();
        RecetaColapsador receta = menu.receta();

        // Astros: fila de cuatro ranuras, teñidas con el color de su astro.
        final int ys = 64;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 4; i++) {
                ItemStack st = menu.getSlot(i).getItem();
                TipoAstro a = st.get(ModComponentes.ASTRO.get());
                // Slots sit at x 342, 384, 426 and 468. A filled slot is tinted with its astro's
                // colour, lightened 25% toward white.
                EstacionProduccionOs.slot36(g, (172 + i * 21) * 2 - 2, ys, a == null ? 0 : DibujoGui.mezcla(0xFF000000 | a.color(), 0xFFFFFFFF, 0.25f));
            }
        });
        DibujoGui.vaciar(g);
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.colapsador.astros").getString(), CC, ys - 10, 120, 0xFF8A919B, 0.85f);

        // Nombre de la receta.
        Component conReceta =
                receta == null
                        ? Component.translatable("gui.celestech.colapsador.receta.ninguna")
                        : Component.translatable(
                                "gui.celestech.colapsador.receta." + receta.name().toLowerCase(Locale.ROOT));
        TextoFino.centradoAjustado(g, font, conReceta.getString(), CC, 110, C1 - C0 - 16, receta == null ? 0xFF5A626C : 0xFFFFD2A0, 0.95f);

        // Placa de estado del Colapsador con su color.
        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        int color = colorEstado();
        // The returned boolean decides whether the plate's label is drawn at the very end. The
        // live flag is set only while running, unpaused and powered.
        boolean encima = PlacaEstadoOs.dibujar(
                g,
                font,
                C0,
                PLACA_Y0,
                C1 - 6,
                PLACA_Y1,
                textoEstado().getString(),
                color,
                iconoEstado(),
                apagada,
                estado == EstadoColapsador.FUNCIONANDO && !pausa && !menu.sinEnergia(),
                mxf,
                myf);

        // En espera: lista de requisitos; si no, las ondas.
        if (estado == EstadoColapsador.INACTIVA) {
            requisitos(g, font, color);
        } else {
            ondas(g, font, t, avance, pausa);
        }
        // El rótulo de la placa, al final, para quedar por encima.
        if (encima) PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    /** Sección de ondas: la onda del núcleo, la barra segmentada, el tiempo o resultado y el consumo. */
    private void ondas(GuiGraphics g, Font font, float t, float avance, boolean pausa) {
        EstadoColapsador estado = menu.estado();
        boolean despues = estado == EstadoColapsador.COLISION || estado == EstadoColapsador.APAGANDO;
        float s = menu.ticksEstado() / 20f;

        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.colapsador.ondas").getString(), C0, 160, 0xFFFFD2A0, 0.9f);

        // Osciloscopio: fondo, línea central y la curva.
        int x0 = C0, x1 = C1 - 6, y0 = 172, y1 = 214, cy = (y0 + y1) / 2;
        // A paused rate of 0 freezes the scrolling signal.
        float corre = reloj.fase("senal", pausa ? 0f : 1f);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y0, x1, y1, 0xFF090C10);
            DibujoGui.rect(g, x0 + 1, cy, x1 - 1, cy + 1, 0xFF151B22);
            // La curva se traza columna a columna.
            int antes = cy;
            float fase = 0f;
            for (int x = x0 + 2; x < x1 - 2; x++) {
                // Fraction of the width behind the newest (rightmost) column, from about 0.986 at
                // the left edge down to 0.
                float atras = (float) (x1 - 2 - x) / (x1 - x0);
                float amp, f;
                if (despues) {
                    // Tras la colisión: un pulso que crece y se apaga.
                    float desde = s - atras * 3f;
                    // Before the pulse arrives (desde < 0), the amplitude ramps linearly up to 18
                    // over one second. After it arrives, it decays as 18 * e^(-2.5 * desde): desde
                    // = 0.4 gives about 6.6.
                    amp = desde < 0 ? 18 * Math.max(0, 1 + desde) : 18 * (float) Math.exp(-desde * 2.5f);
                    f = 0.9f;
                } else {
                    // The left side of the trace shows older progress, up to 0.35 behind.
                    // Amplitude grows from 2 to 18 and frequency from 0.12 to 0.87 per column.
                    float a = Mth.clamp(avance - atras * 0.35f, 0f, 1f); // la cola va retrasada
                    amp = 2 + 16 * a * a;
                    f = 0.12f + 0.75f * a * a * a;
                }
                // The phase is accumulated column by column, so frequency changes along the trace
                // bend the curve without jumps.
                fase += f;
                int y = Math.round(cy - Mth.sin(fase - corre * 8f) * amp);
                // Each column fills from the previous y to the current one, so steep slopes stay
                // continuous.
                int ya = Math.min(antes, y), yb = Math.max(antes, y); // unidos: no se parte en el vertical
                DibujoGui.rect(g, x, ya, x + 1, yb + 1, DibujoGui.mezcla(0xFF3A6A8A, ONDA, Math.min(1f, amp / 18f)));
                antes = y;
            }
        });
        DibujoGui.vaciar(g);

        // Barra segmentada del avance.
        InstrumentosFinos.barraSegmentada(g, C0, 222, C1 - 6, 230, 24,
                estado == EstadoColapsador.INACTIVA ? 0f : avance, 0xFFFF8A1F, 0xFFFFD2A0);

        // Shown as minutes and zero-padded seconds: 125 becomes "2:05".
        int seg = menu.segundosRestantes();
        if (despues) {
            // Tras la colisión: el nombre del resultado.
            String res = menu.resultado() != null
                    ? menu.resultado().nombre().getString()
                    : Component.translatable("item.celestech.kilonova_gold").getString();
            TextoFino.ajustado(g, font, res, C0, 238, 147, 0xFF8FE3A8, 0.85f);
        } else if (menu.receta() != null) {
            TextoFino.dibujar(g, font,
                    Component.translatable("gui.celestech.colapsador.restante", (seg / 60) + ":" + String.format("%02d", seg % 60)).getString(),
                    C0, 238, 0xFF8A919B, 0.85f);
        }
        // The consumption figure is the constant 4000.
        TextoFino.derecha(g, font, Component.translatable("gui.celestech.colapsador.consumo", 4000).getString(), C1 - 6, 238, 0xFF8A919B, 0.85f);
    }

    /** Bloque de requisitos: marca o cruz y texto de cada uno, con la pista del primero que falla. */
    private void requisitos(GuiGraphics g, Font font, int color) {
        // Rows are 12 px apart from y 160, so the five rows end at 208.
        Requisito[] r = requisitos();
        String falla = null;
        for (int i = 0; i < r.length; i++) {
            int y = 160 + i * 12;
            boolean ok = r[i].ok();
            DibujoGui.lote(g, () -> marca(g, C0 + 2, y, ok));
            TextoFino.ajustado(g, font, r[i].texto().getString(), C0 + 18, y + 1, C1 - C0 - 26, ok ? 0xFFC8CDD3 : 0xFFB0868A, 0.85f);
            // Keeps the hint key of the first failing row only.
            if (!ok && falla == null) falla = r[i].pista();
        }
        DibujoGui.vaciar(g);
        // Pista: la de pausa, o la del primer requisito que falla.
        String pista =
                enPausa()
                        ? "gui.celestech.generador.pista.parado"
                        : "gui.celestech.colapsador.pista." + (falla == null ? "ok" : falla);
        PlacaEstadoOs.pista(g, font, Component.translatable(pista).getString(), CC, 230, C1 - C0 - 14,
                falla == null && !enPausa() ? 0xFF8FE3A8 : color, 2);
    }

    /**
     * Draws a 10 × 10 tick from five 2-px squares, or a cross from two five-square diagonals.
     */
    private static void marca(GuiGraphics g, int x, int y, boolean ok) {
        if (ok) {
            DibujoGui.rect(g, x, y + 4, x + 2, y + 6, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 2, y + 6, x + 4, y + 8, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 4, y + 4, x + 6, y + 6, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 6, y + 2, x + 8, y + 4, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 8, y, x + 10, y + 2, 0xFF8FE3A8);
        } else {
            for (int k = 0; k < 5; k++) {
                DibujoGui.rect(g, x + k * 2, y + k * 2, x + k * 2 + 2, y + k * 2 + 2, 0xFFFF6A5A);
                DibujoGui.rect(g, x + 8 - k * 2, y + k * 2, x + 10 - k * 2, y + k * 2 + 2, 0xFFFF6A5A);
            }
        }
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Passes the same right edge (C1 - 6) and plate band as the drawing, so a change to the
        // plate's geometry must be made in both places.
        return PlacaEstadoOs.clic(
                menu.posicionMaquina(),
                menu.estadoOsPack(),
                C1 - 6,
                PLACA_Y0,
                PLACA_Y1,
                mxf,
                myf,
                boton);
    }
}

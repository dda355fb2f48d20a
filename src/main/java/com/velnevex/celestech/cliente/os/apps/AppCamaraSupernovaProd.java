/*
 * Draws the production screen of the supernova chamber: an animated round vessel, a column of five
 * ejection slots on the left and a right-hand column with the input slots, the star card, the
 * status plate and either a requirement checklist or a remnant forecast. Every value is read from
 * the menu on each frame, so the screen keeps no game state of its own. Only the smoothed activity
 * and the animation phases persist between frames, kept in the RelojFino under the keys "act",
 * "giro" and "canal". dibujar paints the frame and then calls vasija and columna. Layers stacked
 * with the pose's z translation keep rings, rim and labels above the star, and clicks go to the
 * status plate's switch.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.supernova.CamaraSupernovaMenu;
import com.velnevex.celestech.supernova.EstadoCamara;
import com.velnevex.celestech.supernova.ProductosSupernova;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Estación de producción de la cámara de supernova. El interior de la vasija
 * vive todo el ciclo: en reposo enseña la estrella con su campo gravitatorio,
 * al cargar entra la corriente por el borde, al sellar aparece el escudo de
 * contención, al colapsar el campo se comprime hasta desaparecer, al estallar
 * escapan los restos y, cuando se saca el botín, el ojo se abre.
 */
public final class AppCamaraSupernovaProd implements AppOs {
    /**
     * Centre and outer radius, in GUI pixels, of the vessel. Every ring, duct, shield and debris
     * position is measured from this point.
     */
    private static final int CX = 168, CY = 156;
    private static final int RADIO = 104;
    // Todo el diagrama del ciclo se contrae hacia el centro.
    private static final float ESCALA = 0.68421054f;
    /**
     * COL_IZQ is the left margin of the right column's text, COL_DER is the right edge of its card
     * and COL_CEN is the column's centre for centred text.
     */
    private static final int COL_IZQ = 282, COL_DER = 576, COL_CEN = 426;
    /**
     * Vertical span of the status plate. dibujar and alClic share it so that the clickable area
     * matches the drawn plate.
     */
    private static final int PLACA_Y0 = 130, PLACA_Y1 = 152;

    /**
     * Sixty background stars, built once with a fixed seed so the sky doesn't change between
     * frames. e[0] and e[1] are offsets scaled by RADIO, e[2] drives brightness and twinkle
     * offset, and e[3] sets the twinkle speed.
     */
    private static final float[][] FONDO = DibujoGui.estrellasDeFondo(60, 7L);

    /**
     * One checklist row: its text, whether it passes, and the key suffix used to pick the hint
     * shown for the first row that fails.
     */
    private record Requisito(Component texto, boolean ok, String pista) {}

    private final CamaraSupernovaMenu menu;
    private final RelojFino reloj = new RelojFino();

    public AppCamaraSupernovaProd(CamaraSupernovaMenu menu) {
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

    /**
     * Builds six rows in a fixed order: tier, star, cell, gas, output, energy. bloqueada depends
     * on energy staying last, and requisitos(GuiGraphics…) prints the rows in this same order.
     * Slot 1 holds the containment cell.
     */
    private Requisito[] requisitos() {
        ItemStack celda = menu.getSlot(1).getItem();
        TipoAstro estrella = menu.estrella();
        // Con el ciclo en marcha ya no se exigen celda, gas ni salida.
        boolean trabajando = menu.estado() != EstadoCamara.INACTIVA;
        // With no star selected, the cell row asks for tier 4 so the text still shows a number.
        int tierCelda = estrella == null ? 4
                : com.velnevex.celestech.supernova.CamaraSupernovaBE.tierCeldaNecesario(estrella);
        // La celda debe tener tier suficiente y estar vacía.
        boolean celdaOk = trabajando || celda.getItem() instanceof CeldaContencionItem cc
                && cc.tier() >= tierCelda
                && !celda.has(ModComponentes.ASTRO.get());

        // Gas row: free capacity is (1 − fill fraction) × 64000. For example, a fill of 0.75
        // leaves 16000, which must reach the gas the remnant needs. Energy row: the figure shown
        // is energiaNecesariaK / 1000 with integer division, so 2500 shows as 2. The row passes
        // with any stored energy or with the banks fully charged.
        return new Requisito[] {
                new Requisito(Component.translatable("gui.celestech.camara.req_tier",
                        3), menu.tier() >= 3,
                        "tier"),
                new Requisito(Component.translatable("gui.celestech.camara.req_estrella"), estrella != null,
                        "estrella"),
                new Requisito(Component.translatable("gui.celestech.camara.req_celda", tierCelda), celdaOk,
                        "celda"),
                new Requisito(Component.translatable("gui.celestech.camara.req_gas"),
                        trabajando || (1f - menu.gas()) * 64000f
                                >= CamaraSupernovaBE.gasDelResto(estrella == null
                                        ? TipoAstro.ESTRELLA_AZUL : estrella),
                        "gas"),
                new Requisito(Component.translatable("gui.celestech.camara.req_salida"),
                        trabajando || salidaLibre(estrella), "salida"),
                // Sin energía necesaria se muestra el texto genérico de la forja.
                new Requisito(menu.energiaNecesariaK() <= 0
                        ? Component.translatable("gui.celestech.forja.req_energia")
                        : Component.translatable("gui.celestech.camara.req_energia",
                                menu.energiaNecesariaK() / 1000),
                        menu.energia() > 0 || menu.carga() >= 1f, "energia")
        };
    }

    /**
     * Cabe el paquete íntegro de un ciclo ya cumplido en cada ranura, contando
     * lo que haya dentro. No basta con que quepa una unidad: una llena bloquea
     * el ciclo completo.
     */
    private boolean salidaLibre(TipoAstro estrella) {
        // The maximum product of one cycle per output slot, with the blue star as reference when
        // none is set. Entry i belongs to menu slot 3 + i.
        ItemStack[] max =
                ProductosSupernova.maximo(estrella == null ? TipoAstro.ESTRELLA_AZUL : estrella);
        for (int i = 0; i < max.length; i++) {
            // An empty entry in the maximum means that slot receives nothing, so its contents
            // don't matter.
            if (max[i].isEmpty()) continue;
            ItemStack hay = menu.getSlot(3 + i).getItem();
            // A slot fails when it holds a different item or components, or when the full batch
            // would overflow it. For example, 60 items plus a batch of 8 is 68, above a stack
            // limit of 64, so it fails.
            if (!hay.isEmpty() && (!ItemStack.isSameItemSameComponents(hay, max[i])
                    || hay.getCount() + max[i].getCount() > hay.getMaxStackSize())) {
                return false;
            }
        }
        return true;
    }

    /** Bloqueada si falla alguno de los cinco primeros requisitos; la energía no cuenta. */
    private boolean bloqueada() {
        Requisito[] r = requisitos();
        // Only indices 0 to 4 are checked. Index 5, energy, can't block the cycle.
        for (int i = 0; i < 5; i++) if (!r[i].ok()) return true;
        return false;
    }

    /** Máquina parada con la cámara inactiva o cargando. */
    private boolean enPausa() {
        EstadoCamara e = menu.estado();
        // Pause only counts while the chamber is idle or charging. Once sealing has begun, a
        // stopped machine still shows the running state.
        return menu.camara.parada()
                && (e == EstadoCamara.INACTIVA || e == EstadoCamara.CARGANDO);
    }

    public Component textoEstado() {
        // Pause takes precedence over every state. In the idle state, the text is "waiting"
        // without a star, "blocked" when a requirement fails and "ready" otherwise. The result is
        // a translation key suffix.
        if (enPausa()) return Component.translatable("gui.celestech.os.en_pausa");
        String s = switch (menu.estado()) {
            case INACTIVA -> menu.estrella() == null ? "esperando"
                    : (bloqueada() ? "bloqueada" : "lista");
            case CARGANDO -> "cargando";
            case SELLANDO -> "sellando";
            case COLAPSO -> "colapso";
            case ESTALLIDO -> "estallido";
            case ABRIENDO -> "abriendo";
        };
        return Component.translatable("gui.celestech.camara.estado." + s);
    }

    public int colorEstado() {
        // Follows the same branches as textoEstado so that text and colour always agree: grey for
        // pause or no star, red for blocked, amber for ready.
        if (enPausa()) return 0xFF8A919B;
        return switch (menu.estado()) {
            case INACTIVA -> menu.estrella() == null ? 0xFF8A919B
                    : (bloqueada() ? 0xFFFF6A5A : 0xFFFFD27A);
            case CARGANDO, SELLANDO -> 0xFFFF9A3A;
            case COLAPSO -> 0xFFFF6A3A;
            case ESTALLIDO -> 0xFFFFE2B8;
            case ABRIENDO -> 0xFF8FE3A8;
        };
    }

    /** El glifo que acompaña al texto de estado. */
    private PlacaEstadoOs.Icono iconoEstado() {
        // Same priority as textoEstado and colorEstado: pause first, then the state, with the idle
        // state split three ways by star and requirements.
        if (enPausa()) return PlacaEstadoOs.Icono.PAUSA;
        return switch (menu.estado()) {
            case INACTIVA -> menu.estrella() == null ? PlacaEstadoOs.Icono.VACIO
                    : (bloqueada() ? PlacaEstadoOs.Icono.AVISO : PlacaEstadoOs.Icono.PUNTO);
            case CARGANDO, SELLANDO -> PlacaEstadoOs.Icono.PUNTO;
            case COLAPSO, ESTALLIDO -> PlacaEstadoOs.Icono.PUNTO_GRANDE;
            case ABRIENDO -> PlacaEstadoOs.Icono.HECHO;
        };
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mx, int my, float tiempo, float parcial,
            boolean enMonitor) {
        TipoAstro estrella = menu.estrella();
        // The accent is the star's colour mixed 25% toward white, or the default amber when there
        // is no star.
        int acento = estrella == null ? 0xFFF5A642
                : DibujoGui.mezcla(0xFF000000 | estrella.color(), 0xFFFFFFFF, 0.25f);

        // Registro de ejecuciones a la izquierda.
        DibujoGui.lote(g, () -> {
            // The ejection background and slots are batched, and the label, card and vaciar
            // follow. The flush must happen before vasija and columna so that their drawing lands
            // on top.
            DibujoGui.rect(g, 24, 46, 276, 266, 0xFF0A0D12);
            // Borde resaltado en las ranuras de eyección mientras la cámara se abre.
            int borde = menu.estado() == EstadoCamara.ABRIENDO ? 0xFF58D68D : 0;
            // Five 36-pixel slots spaced 38 pixels apart from y = 58. restos aims its particles at
            // these same positions.
            for (int i = 0; i < 5; i++) EstacionProduccionOs.slot36(g, 24, 58 + i * 38, borde);
        });
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.camara.eyecciones").getString(),
                42, 49, 40, 0xFF8A919B, 0.75f);
        EstacionProduccionOs.tarjeta(g, 276, 46, COL_DER, 266, acento);
        DibujoGui.vaciar(g);

        vasija(g, font, parcial, tiempo);
        columna(g, font, tiempo, mx, my, acento);
    }

    // --- la vasija -----------------------------------------------------------

    private void vasija(GuiGraphics g, Font font, float parcial, float tiempo) {
        EstadoCamara estado = menu.estado();
        TipoAstro estrella = menu.estrella();
        TipoAstro remanente = menu.remanente();
        // Seconds spent in the current state; for example, 64 ticks gives 3.2 s, the point at
        // which sealing reaches full progress.
        float s = menu.ticksEstado() / 20f;

        // Tras el estallido el interior ya es el remanente.
        boolean estallido = estado == EstadoCamara.ESTALLIDO;
        boolean despues = estallido || estado == EstadoCamara.ABRIENDO;
        // In the explosion and opening states the remnant is shown if it is known; otherwise the
        // original star is shown.
        TipoAstro visto = despues && remanente != null ? remanente : estrella;

        int tinte = visto == null ? 0xFF3A2410 : 0xFF000000 | visto.color();

        // Actividad que sube y baja suavemente según el estado.
        float objetivo = switch (estado) {
            case INACTIVA -> 0.15f;
            case CARGANDO -> enPausa() ? 0.15f : 0.35f;
            case SELLANDO -> 0.35f + 0.65f * Math.min(1f, s / 3.2f);
            case COLAPSO, ESTALLIDO -> 1f;
            case ABRIENDO -> (1f - Math.min(1f, s / 3.2f));
        };
        // The activity eases toward the state's target at rate 8 instead of jumping. Sealing ramps
        // from 0.35 to 1 over 3.2 s, and opening falls from 1 to 0 over the same time. The field's
        // spin speed is 0.40 + 2.6 × act.
        float act = reloj.suave("act", objetivo, 8f);
        // El giro del campo sube con la actividad.
        float faseGiro = reloj.fase("giro", 0.40f + 2.6f * act);

        // --- radio del campo según el estado ---------------------------------
        float compresion = estado == EstadoCamara.COLAPSO
                ? (float) Math.pow(Math.min(1f, s / 10f), 3.0)
                : (estado == EstadoCamara.SELLANDO ? 0.05f : 0f);

        // Clips all the interior to the vessel rectangle. soltarRecorte below releases it, and the
        // rim and labels are drawn after that so they can extend past it.
        DibujoGui.recortar(g, 31, 23, 138, 133);
        // Fondo de la vasija: discos concéntricos que se oscurecen hacia el borde.
        for (int k = 10; k >= 1; k--) {
            // Drawn from the largest disc to the smallest, so each smaller disc covers the centre
            // of the previous one. The mix weight toward the dark colour falls from 1.0 at the
            // edge to 0.1 in the middle.
            DibujoGui.disco(g, CX, CY, RADIO * k / 10,
                    DibujoGui.mezcla(DibujoGui.mezcla(0xFF100C0A, tinte, 0.12f + 0.12f * act), 0xFF060506, k / 10f));
        }
        DibujoGui.lote(g, () -> {
            for (float[] e : FONDO) {
                int x = Math.round(CX + e[0] * RADIO), y = Math.round(CY + e[1] * RADIO);
                // Twinkle factor between 0.3 and 1.0. The alpha is e[2] × 100 × b, so dimmer stars
                // also twinkle more faintly.
                float b = 0.3f + 0.7f * (0.5f + 0.5f * Mth.sin(tiempo * e[3] + e[2] * 10f));
                DibujoGui.rect(g, x, y, x + 2, y + 2, DibujoGui.alfa(0xFFFFFFFF, (int) (e[2] * 100f * b)));
            }
        });
        DibujoGui.anillo(g, CX, CY, Math.round(118 * ESCALA), 0xFF5C646E, 1);
        DibujoGui.anillo(g, CX, CY, Math.round(114 * ESCALA), 0xFF2A2F36, 1);
        // Back half of the gyroscope only: points with z < 0. The front half is drawn after the
        // star at a higher z, so the rings seem to wrap around it.
        giroscopio(g, faseGiro, act, false);

        // During collapse, compresion = (s / 10)³. At s = 5 this is 0.125, giving a radius of 62 ×
        // 0.894 × ESCALA ≈ 37.9. At s = 10 the radius is about 6.4. Sealing uses 0.05, and after
        // the explosion the radius is fixed at 18 × ESCALA ≈ 12.3.
        float radioEstrella = (despues ? 18f : 62f * (1f - 0.85f * compresion)) * ESCALA;

        boolean pausa = enPausa();
        if (estado == EstadoCamara.CARGANDO || estado == EstadoCamara.SELLANDO) {
            // Sealing shows every duct full; charging follows the bank charge.
            conductos(g, estado == EstadoCamara.SELLANDO ? 1f : menu.carga(), tiempo, pausa);
        }
        if (estado == EstadoCamara.SELLANDO || estado == EstadoCamara.COLAPSO) {
            // The shield lights up segment by segment over the first 3.2 s of sealing and stays
            // complete during collapse.
            escudo(g, estado == EstadoCamara.SELLANDO
                    ? Math.min(1f, s / 3.2f) : 1f, tinte, tiempo);
        }
        if (estado == EstadoCamara.COLAPSO) presion(g, compresion, radioEstrella, tinte, tiempo);

        // --- la estrella + el giroscopio, recortados a los muros --------------
        if (visto != null && !(estallido && s < 0.3f)) {
            // The shake reaches at most 2 pixels, at full compression.
            float temblor = estado == EstadoCamara.COLAPSO ? compresion * 2.0f : 0f;
            int dx = Math.round(Mth.sin(tiempo * 53f) * temblor);
            int dy = Math.round(Mth.cos(tiempo * 47f) * temblor);
            DibujoGui.brilloSuave(g, CX + dx, CY + dy, Math.round(radioEstrella * 1.8f) + 10,
                    tinte, estado == EstadoCamara.COLAPSO ? 150 : 90);
            // El propio cuerpo del astro.
            DibujoGui.astro(g, visto, CX + dx, CY + dy, 184f * (radioEstrella / 52f),
                    parcial, tiempo);
        }
        PoseStack ps = g.pose();
        ps.pushPose();
        // z = 250 places the front gyroscope, the infall and the explosion rings above the star's
        // body.
        ps.translate(0, 0, 250);
        giroscopio(g, faseGiro, act, true);
        if (estado == EstadoCamara.COLAPSO) caida(g, compresion, radioEstrella, tinte, tiempo);
        if (estallido) {
            // r fades from 1 to 0 over 1.5 s and dims the glow and both rings, while the rings
            // grow outward with s.
            float r = Math.max(0f, 1f - s / 1.5f);
            DibujoGui.brilloSuave(g, CX, CY,
                    Math.round((60f + s * 50f) * ESCALA), tinte, (int) (r * 110));
            DibujoGui.anillo(g, CX, CY, Math.round((20f + s * 220f) * ESCALA), DibujoGui.alfa(0xFFFFD2A0, (int) (r * 255)), 1);
            DibujoGui.anillo(g, CX, CY, Math.round((10f + s * 160f) * ESCALA), DibujoGui.alfa(0xFFFFFFFF, (int) (r * 200)), 1);
        }
        DibujoGui.vaciar(g);
        ps.popPose();
        DibujoGui.soltarRecorte(g);

        // --- brocal de cobre y textos por encima -----------------------------
        ps.pushPose();
        ps.translate(0, 0, 250);
        // Drawn outside the clip, so the copper rim and the explosion debris can extend past the
        // vessel. restos is also drawn here, after the rim.
        AppGeneradorProd.bisel(g, CX, CY, RADIO, act);
        if (estallido) restos(g, s, tinte);
        DibujoGui.vaciar(g);
        ps.popPose();

        ps.pushPose();
        ps.translate(0, 0, 260);
        // Top label: charge or compression as a percentage, a sealing notice, or the remnant's
        // name. The idle state has no label.
        String arriba = switch (estado) {
            case INACTIVA -> "";
            case CARGANDO -> Math.round(menu.carga() * 100f) + "%";
            case SELLANDO -> Component.translatable("gui.celestech.camara.sellando").getString();
            case COLAPSO -> Math.round(compresion * 100f) + "%";
            case ESTALLIDO, ABRIENDO -> remanente == null ? "" : remanente.nombre().getString();
        };
        int color = estado == EstadoCamara.COLAPSO ? 0xFFFFFFFF
                : (despues ? 0xFF8FE3A8 : 0xFFFFB35C);
        if (!arriba.isEmpty()) {
            TextoFino.centradoAjustado(g, font, arriba, CX, 74, 150, color, 1.3f);
        }

        // An empty and idle chamber gets an explicit message in place of the star.
        if (estrella == null && estado == EstadoCamara.INACTIVA) {
            TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.camara.vacia").getString(),
                    CX, 150, 170, 0xFF8A919B, 1.3f);
        }
        ps.popPose();
    }

    private static void conductos(GuiGraphics g, float carga, float tiempo, boolean pausa) {
        // Eight radial ducts, offset by π/8 so they sit between the gyroscope coils.
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 8; k++) {
                float a = k * Mth.TWO_PI / 8 + Mth.PI / 8;
                float cx = Mth.cos(a), sy = Mth.sin(a);
                // Each duct fills in turn. For example, carga 0.4 gives 3.2, so ducts 0 to 2 are
                // full, duct 3 is at 0.2 and the rest stay grey.
                float lleno = Mth.clamp(carga * 8f - k, 0f, 1f);
                // Each duct runs from just outside the inner ring (81 + 2 = 83) to RADIO − 6 = 98.
                int r0 = Math.round(118 * ESCALA) + 2, r1 = RADIO - 6;
                for (int r = r0; r <= r1; r++) {
                    int x = Math.round(CX + cx * r), y = Math.round(CY + sy * r);
                    // While paused, the running light freezes at 0, which leaves the fill colour
                    // at 55% strength.
                    float corre = pausa ? 0f : 0.5f + 0.5f * Mth.sin(tiempo * 9f + r * 0.5f);
                    int color = lleno <= 0f ? 0xFF2A2E35
                            : DibujoGui.mezcla(0xFF6B3A10, 0xFFFFC24D, lleno * (0.55f + 0.45f * corre));
                    DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1, color);
                }
            }
        });
    }

    private static void escudo(GuiGraphics g, float progreso, int tinte, float tiempo) {
        // Sixteen arcs of radius 74 with 0.05 rad gaps at each end. Segment k is lit when k <
        // progreso × 16, so progreso 0.5 lights segments 0 to 7.
        int r = Math.round(108 * ESCALA);
        int tramos = 16;
        int color = DibujoGui.mezcla(tinte, 0xFFFFFFFF, 0.55f);
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < tramos; k++) {
                boolean encendido = k < progreso * tramos;
                float a0 = k * Mth.TWO_PI / tramos + 0.05f;
                float a1 = (k + 1) * Mth.TWO_PI / tramos - 0.05f;
                // Point density follows arc length: 74 × 0.293 × 1.5 ≈ 32 points per arc. Vertical
                // positions are squashed by 0.92 to match the gyroscope.
                int puntos = Math.round(r * (a1 - a0) * 1.5f);
                for (int i = 0; i <= puntos; i++) {
                    float a = Mth.lerp(i / (float) puntos, a0, a1);
                    int x = Math.round(CX + Mth.cos(a) * r), y = Math.round(CY + Mth.sin(a) * r * 0.92f);
                    DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1,
                            encendido ? DibujoGui.alfa(color, 170 + (int) (60 * Mth.sin(tiempo * 3f + k))) : 0x402A2E35);
                }
            }
        });
    }

    private static void presion(GuiGraphics g, float compresion, float radioEstrella, int tinte, float tiempo) {
        // Three rings, a third of a phase apart, run from 100 × ESCALA ≈ 68.4 down to the star's
        // edge. Both their speed and their opacity rise with compression.
        float vel = 0.35f + 1.8f * compresion;
        for (int k = 0; k < 3; k++) {
            float ph = ((tiempo * vel + k / 3f) % 1f);
            int r = Math.round(Mth.lerp(ph, 100 * ESCALA, radioEstrella + 3f));
            DibujoGui.anillo(g, CX, CY, r,
                    DibujoGui.alfa(DibujoGui.mezcla(tinte, 0xFFFFFFFF, 0.4f + 0.5f * ph), (int) (40 + 150 * ph * (0.4f + 0.6f * compresion))), 1);
        }
    }

    private static void caida(GuiGraphics g, float compresion, float radioEstrella, int tinte, float tiempo) {
        // Thirty-six streaks are spread by the golden angle, 2.39996 rad, and their phases are
        // offset by 0.618034 so they don't fall in step.
        float vel = 0.4f + 1.6f * compresion;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 36; i++) {
                float base = i * 2.39996f;
                float ph = (tiempo * vel + i * 0.618034f) % 1f;
                float a = base + tiempo * 0.2f;
                // Interpolating with ph² makes each streak speed up as it approaches the star. Its
                // length grows from 3 to 10 pixels.
                float r = Mth.lerp(ph * ph, 98 * ESCALA, radioEstrella + 2f);
                float largo = 3f + 7f * ph;
                int color = DibujoGui.alfa(DibujoGui.mezcla(tinte, 0xFFFFFFFF, ph), (int) (90 + 160 * ph));
                for (int d = 0; d < largo; d++) {
                    int x = Math.round(CX + Mth.cos(a) * (r + d)), y = Math.round(CY + Mth.sin(a) * (r + d) * 0.92f);
                    DibujoGui.rect(g, x, y, x + 1, y + 1, color);
                }
            }
        });
    }

    private static void restos(GuiGraphics g, float s, int tinte) {
        // f reaches 1 at s = 2, when the debris has faded completely (alpha 230 × (1 − f)).
        float f = Mth.clamp(s / 2f, 0f, 1f);
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 48; i++) {
                float a = i * Mth.TWO_PI / 48 + (i % 3) * 0.05f;
                // Each ray's radius is jittered by 0.85 + 0.3 × ((i × 37) % 10) / 10. For example,
                // i = 1 gives 7, so the factor is 1.06.
                float r = (10f + f * 110f) * ESCALA * (0.85f + 0.3f * ((i * 37) % 10) / 10f);
                int color = DibujoGui.alfa(DibujoGui.mezcla(0xFFFFFFFF, tinte, f), (int) (230 * (1f - f)));
                for (int d = 0; d < 8; d++) {
                    int x = Math.round(CX + Mth.cos(a) * (r - d)), y = Math.round(CY + Mth.sin(a) * (r - d) * 0.92f);
                    DibujoGui.rect(g, x, y, x + 1, y + 1, color);
                }
            }
            // los residuos vuelan hacia las salidas
            for (int i = 0; i < 5; i++) {
                // Target on the left edge of ejection slot i, at its vertical centre.
                float tx = 42, ty = 60 + i * 38 + 16;
                for (int k = 0; k < 6; k++) {
                    // Six dots trail one another by 0.06 of the path. Dots at p = 0 or p = 1 are
                    // skipped, so none sits at the centre or on the slot.
                    float p = Mth.clamp(f * 1.4f - k * 0.06f, 0f, 1f);
                    if (p <= 0f || p >= 1f) continue;
                    int x = Math.round(Mth.lerp(p, CX, tx)), y = Math.round(Mth.lerp(p, CY, ty));
                    DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1,
                            DibujoGui.alfa(DibujoGui.mezcla(0xFFFFE2B8, tinte, p), (int) (220 * (1f - k / 6f))));
                }
            }
        });
    }

    /** Dos anillos de contención girando en los dos planos. */
    private static void giroscopio(GuiGraphics g, float fase, float act, boolean delante) {
        // Called twice per frame: delante selects the half with z ≥ 0 or z < 0. Ring 0 lies in the
        // XY plane and rotates about Y. Ring 1 lies in XZ and is tilted by 0.4 ± 0.5 rad, which
        // wobbles with the phase.
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 2; k++) {
                float r = (k == 0 ? 140 : 124) * ESCALA;
                int puntos = Math.round(r * 7f);
                for (int i = 0; i < puntos; i++) {
                    float u = i * Mth.TWO_PI / puntos;
                    Vector3f p = k == 0
                            ? new Vector3f(Mth.cos(u) * r, Mth.sin(u) * r, 0).rotateY(fase)
                            : new Vector3f(Mth.cos(u) * r, 0, Mth.sin(u) * r)
                                    .rotateX(0.4f + 0.5f * Mth.sin(fase * 0.5f)).rotateY(fase);
                    if ((p.z >= 0) != delante) continue;
                    // Marks four coils per ring, within 0.2 rad of the angles 0, π/2, π and 3π/2.
                    boolean bobina = Math.abs(Mth.positiveModulo(u - Mth.PI / 4, Mth.HALF_PI) - Mth.PI / 4) < 0.2f;
                    // Front points reach alpha 210 and back points 80, each scaled between 0.6 and
                    // 1.0 by depth.
                    int a = (int) ((delante ? 210 : 80) * (0.6f + 0.4f * (p.z / r * 0.5f + 0.5f)));
                    // las bobinas brillan más con la actividad
                    int color = bobina ? DibujoGui.alfa(DibujoGui.mezcla(0xFFFF8A1F, 0xFFFFE0B0, act * 0.6f), a)
                            : DibujoGui.alfa(0xFFB9C0C8, a);
                    int px = Math.round(CX + p.x), py = Math.round(CY + p.y * 0.92f);
                    int w = bobina ? 3 : 2;
                    DibujoGui.rect(g, px, py, px + w, py + w, color);
                }
            }
        });
    }

    // --- la columna derecha ----------------------------------------------------

    private void columna(GuiGraphics g, Font font, float tiempo, int mx, int my, int acento) {
        TipoAstro estrella = menu.estrella();
        EstadoCamara estado = menu.estado();
        // Paused or idle counts as inactive. This slows the channel and is passed to the plate.
        boolean activo = estado != EstadoCamara.INACTIVA && !enPausa();

        // --- ranuras y canal entre estrella y remanente -------------------------
        int xe = 334, xc = 424, xb = 484, ys = 64;
        // The channel's light flows at phase speed 9 while active, 2 while idle or paused, and is
        // still without a star.
        float fase = reloj.fase("canal", estrella == null ? 0f : (activo ? 9f : 2f));
        int luz = estrella == null ? 0xFF2A2E35
                : DibujoGui.mezcla(0xFF000000 | estrella.color(), 0xFFFFE2B8, 0.3f);
        DibujoGui.lote(g, () -> {
            EstacionProduccionOs.slot36(g, xe, ys, estrella == null ? 0 : acento);
            EstacionProduccionOs.slot36(g, xc, ys, 0);
            EstacionProduccionOs.slot36(g, xb, ys, menu.conBobina() ? 0xFFFF8A1F : 0);
            // The channel runs from 2 pixels right of the star slot to 4 pixels left of the
            // remnant slot. The three stacked rectangles at its end form the arrowhead.
            int x0 = xe + 38, x1 = xc - 4, y = ys + 16;
            DibujoGui.rect(g, x0, y - 2, x1, y + 4, 0xFF0B0E13);
            for (int x = x0; x < x1; x += 2) {
                float b = estrella == null ? 0.05f
                        : 0.35f + 0.45f * Mth.sin(fase - x * 0.15f) * (activo ? 1f : 0.4f);
                DibujoGui.rect(g, x, y, Math.min(x + 2, x1), y + 2,
                        DibujoGui.mezcla(0xFF2A1A0C, luz, Mth.clamp(b, 0f, 1f)));
            }
            for (int i = 0; i < 3; i++) {
                DibujoGui.rect(g, x1 - 2 + i, y - 3 + i, x1 - 1 + i, y + 5 - i,
                        estrella == null ? 0xFF2A2E35 : luz);
            }
        });
        DibujoGui.vaciar(g);
        final float esc = 0.85f;
        // Rótulos centrados sobre cada ranura.
        TextoFino.centradoAjustado(g, font,
                Component.translatable("gui.celestech.camara.estrella").getString(), xe + 18, ys - 10, 50, 0xFF8A919B, esc);
        TextoFino.centradoAjustado(g, font,
                Component.translatable("gui.celestech.camara.remanente").getString(), xc + 18, ys - 10, 50, 0xFF8A919B, esc);
        TextoFino.centradoAjustado(g, font,
                Component.translatable("gui.celestech.camara.bobina").getString(), xb + 18, ys - 10, 56, 0xFF8A919B, esc);

        // --- la carta de la estrella ------------------------------------------
        TipoAstro vista = estado == EstadoCamara.ESTALLIDO || estado == EstadoCamara.ABRIENDO
                ? (menu.remanente() != null ? menu.remanente() : estrella) : estrella;
        if (vista != null) {
            TextoFino.centradoAjustado(g, font, vista.nombre().getString(), COL_CEN, 106, 274,
                    DibujoGui.mezcla(0xFF000000 | vista.color(), 0xFFFFFFFF, 0.35f), 1.15f);
            // tiers en puntitos
            DibujoGui.lote(g, () -> {
                for (int i = 0; i < 5; i++) {
                    // Five tier dots; the first tier() of them are lit. The tier is clamped to 0–5
                    // before indexing COLOR_TIER.
                    int x = 398 + i * 12;
                    DibujoGui.rect(g, x, 120, x + 8, 124,
                            i < vista.tier() ? DibujoGui.COLOR_TIER[Mth.clamp(vista.tier(), 0, 5)] : 0xFF2A2E35);
                }
            });
        } else {
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.camara.estado.esperando").getString(), COL_CEN, 110, 274, 0xFF8A919B, 1f);
        }

        // --- la franja de estado ------------------------------------------------
        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        int color = colorEstado();
        // Returns whether the pointer is over the plate. The tooltip is drawn only at the end of
        // columna so that it covers the checklist and the forecast.
        boolean encima = PlacaEstadoOs.dibujar(g, font, COL_IZQ, PLACA_Y0, 570, PLACA_Y1,
                textoEstado().getString(), color, iconoEstado(), apagada, activo, mx, my);

        // --- requisitos o pronóstico --------------------------------------------
        if (estado == EstadoCamara.INACTIVA) {
            requisitos(g, font, color);
        } else {
            pronostico(g, font, estrella);
        }

        if (encima) PlacaEstadoOs.rotulo(g, font, apagada, mx, my);
    }

    /** Lo que va a quedar si esta estrella reventara ya, con barras. */
    private void pronostico(GuiGraphics g, Font font, TipoAstro estrella) {
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.camara.pronostico").getString(),
                COL_IZQ, 160, 0xFFFFD2A0, 0.9f);
        // The returned probabilities must follow the order of restos: pulsar, magnetar, black
        // hole. The bar width is round(118 × p); for example, 0.45 gives 53 pixels.
        float[] p = estrella == null ? new float[] {0, 0, 0}
                : CamaraSupernovaBE.probabilidades(estrella, menu.conBobina());
        TipoAstro[] restos = {TipoAstro.PULSAR, TipoAstro.MAGNETAR, TipoAstro.AGUJERO_NEGRO_ESTELAR};
        for (int i = 0; i < 3; i++) {
            int yy = 174 + i * 13;
            int c = DibujoGui.mezcla(0xFF000000 | restos[i].color(), 0xFFFFFFFF, 0.3f);
            float pi = p[i];
            TextoFino.ajustado(g, font, restos[i].nombre().getString(),
                    COL_IZQ, yy, 120, pi > 0 ? 0xFFC8CDD3 : 0xFF5A626C, 0.9f);
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, 408, yy + 1, 408 + 120 - 2, yy + 7, 0xFF0E1116);
                DibujoGui.rect(g, 408, yy + 1, 408 + Math.round(118 * pi), yy + 7, c);
            });
            TextoFino.derecha(g, font, Math.round(pi * 100) + "%", 570, yy,
                    pi > 0 ? c : 0xFF5A626C, 0.9f);
        }
        DibujoGui.vaciar(g);

        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.camara.bancos").getString(),
                COL_IZQ, 220, 0xFF8A919B, 0.85f);
        // Sixteen-segment gauges for bank charge and, below, the accumulated gas fraction.
        InstrumentosFinos.barraSegmentada(g, 392, 221, 570, 229, 16, menu.carga(), 0xFFFF8A1F, 0xFFFFD2A0);

        // --- el gas acumulado -----------------------------------------------------
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.camara.gas").getString(),
                COL_IZQ, 238, 0xFF8A919B, 0.85f);
        InstrumentosFinos.barraSegmentada(g, 392, 239, 570, 247, 16, menu.gas(), 0xFF8FD27A, 0xFFD8F5CC);
    }

    private void requisitos(GuiGraphics g, Font font, int color) {
        Requisito[] r = requisitos();
        // Each row gets a tick or a cross. The first failing row's pista picks the hint key. Pause
        // overrides the hint, and the hint turns green only when nothing fails and the machine
        // isn't paused.
        String falla = null;
        for (int i = 0; i < r.length; i++) {
            int y = 160 + i * 12;
            boolean ok = r[i].ok();
            DibujoGui.lote(g, () -> marca(g, COL_IZQ + 2, y, ok));
            TextoFino.ajustado(g, font, r[i].texto().getString(),
                    COL_IZQ + 18, y + 1, 268, ok ? 0xFFC8CDD3 : 0xFFB0868A, 0.85f);
            if (!ok && falla == null) falla = r[i].pista();
        }
        DibujoGui.vaciar(g);
        String pista = enPausa() ? "gui.celestech.generador.pista.parado"
                : falla == null ? "gui.celestech.camara.pista.ok" : "gui.celestech.camara.pista." + falla;
        PlacaEstadoOs.pista(g, font, Component.translatable(pista).getString(),
                COL_CEN, 236, 280,
                falla == null && !enPausa() ? 0xFF8FE3A8 : color, 2);
    }

    /**
     * A 10 × 10 mark built from 2-pixel squares: a five-step tick when ok, otherwise two crossing
     * diagonals.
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

    /** Clic sobre el interruptor de la placa de estado. */
    @Override public boolean alClic(double mx, double my, int boton) {
        // Uses the same right edge (570) and vertical span as the plate drawn in columna, so the
        // click area matches the switch the player sees.
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(),
                570, PLACA_Y0, PLACA_Y1, mx, my, boton);
    }

}

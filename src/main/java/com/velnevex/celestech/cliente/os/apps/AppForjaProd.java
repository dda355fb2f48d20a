package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.forja.EstadoForja;
import com.velnevex.celestech.forja.ForjaMenu;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Vista de producción de la forja: la escena de nacimiento estelar a la izquierda y, en una
 * columna a la derecha, el canal núcleo → celda, la placa de estado y debajo los requisitos o
 * la progresión en tres hitos (fusión → colapso → enfriado) unidos como una línea continua.
 */
public final class AppForjaProd implements AppOs {
    // Origen de la escena (esquina superior izquierda).
    private static final int ESC_X = 26, ESC_Y = 48;
    // Píxeles de radio por unidad de radioForja.
    private static final float RADIO_POR_UNIDAD = 9f;
    // Columna derecha: bordes horizontales y centro; límites verticales de la placa de estado.
    private static final int C0 = 412, C1 = 576, CC = 491;
    private static final int PLACA_Y0 = 124, PLACA_Y1 = 146;

    // Hitos del progreso.
    private static final float FIN_FUSION = 0.55f;
    private static final float FIN_COLAPSO = 0.85f;

    private final ForjaMenu menu;
    private final RelojFino reloj = new RelojFino();
    private final EscenaCrisol escena = new EscenaCrisol();

    public AppForjaProd(ForjaMenu menu) {
        this.menu = menu;
    }

    @Override public int id() { return 1; }
    @Override public String nombre() { return Component.translatable("gui.celestech.os.app.produccion").getString(); }
    @Override public int indiceIcono() { return 0; }
    @Override public int colorAcento() { return 0xFFF5A642; }
    @Override public boolean usaRanurasProduccion() { return true; }

    // ── Los cuatro requisitos para forjar ──────────────────────────
    private record Requisito(Component texto, boolean ok, String pista) {}

    private Requisito[] requisitos() {
        ItemStack nucleo = menu.getSlot(0).getItem();
        ItemStack celda = menu.getSlot(1).getItem();
        TipoAstro astro = menu.astro();
        // While forging the core has already left slot 0, so an empty slot still counts as having
        // a core.
        boolean hayNucleo = !nucleo.isEmpty() || menu.estado() == EstadoForja.FORJANDO;
        // Un astro de tier 5 o más nunca se forja; la pista lo indica.
        boolean demasiado = astro != null && astro.tier() > 4;
        // El astro no puede superar el tier de la forja.
        boolean tierForja = astro != null && !demasiado && astro.tier() <= menu.tier();
        // La celda debe ser de tier igual o mayor que el astro.
        boolean celdaOk = celda.getItem() instanceof CeldaContencionItem c
                && astro != null && c.tier() >= astro.tier();
        return new Requisito[]{
                new Requisito(Component.translatable("gui.celestech.forja.req_nucleo"), hayNucleo, "nucleo"),
                new Requisito(astro == null ? Component.translatable("gui.celestech.forja.req_tier_sin")
                        : demasiado ? Component.translatable("gui.celestech.forja.req_tier_max")
                        : Component.translatable("gui.celestech.forja.req_tier", astro.tier()), tierForja,
                        demasiado ? "tier_max" : "tier"),
                new Requisito(astro == null ? Component.translatable("gui.celestech.forja.req_celda_sin")
                        : Component.translatable("gui.celestech.forja.req_celda", astro.tier()), celdaOk, "celda"),
                new Requisito(Component.translatable("gui.celestech.forja.req_energia"),
                        menu.energia() > 0f, "energia")
        };
    }

    private boolean lista() {
        for (Requisito r : requisitos()) if (!r.ok()) return false;
        return true;
    }

    // ── Estado en palabras, color e icono; la pausa manda salvo con la forja completada ──────────
    private boolean enPausa() { return menu.forja.parada(); }

    public Component textoEstado() {
        // Pause overrides every state except COMPLETADA; textoEstado, colorEstado and iconoEstado
        // must keep this same order so text, color and icon agree.
        if (enPausa() && menu.estado() != EstadoForja.COMPLETADA)
            return Component.translatable("gui.celestech.forja.en_pausa");
        return switch (menu.estado()) {
            case INACTIVA -> Component.translatable(menu.astro() == null ? "gui.celestech.forja.esperando"
                    : lista() ? "gui.celestech.forja.lista" : "gui.celestech.forja.no_lista");
            case FORJANDO -> Component.translatable(menu.energia() <= 0f
                    ? "gui.celestech.forja.sin_energia" : "gui.celestech.forja.forjando");
            case COMPLETADA -> Component.translatable("gui.celestech.forja.completada");
            case APAGANDO -> Component.translatable("gui.celestech.forja.apagando");
        };
    }

    public int colorEstado() {
        if (enPausa() && menu.estado() != EstadoForja.COMPLETADA) return 0xFF8A919B;
        return switch (menu.estado()) {
            // Same branches as textoEstado: grey with no star, yellow when ready, red when a
            // requirement fails.
            case INACTIVA -> menu.astro() == null ? 0xFF8A919B : lista() ? 0xFFFFD27A : 0xFFFF6A5A;
            case FORJANDO -> menu.energia() <= 0f ? 0xFFFF6A5A : 0xFFFF9A3A;
            case COMPLETADA -> 0xFF8FE3A8;
            case APAGANDO -> 0xFFFF9A5A;
        };
    }

    private PlacaEstadoOs.Icono iconoEstado() {
        if (enPausa() && menu.estado() != EstadoForja.COMPLETADA)
            return PlacaEstadoOs.Icono.PAUSA;
        return switch (menu.estado()) {
            case INACTIVA -> menu.astro() == null ? PlacaEstadoOs.Icono.VACIO
                    : lista() ? PlacaEstadoOs.Icono.PUNTO : PlacaEstadoOs.Icono.AVISO;
            case FORJANDO -> menu.energia() <= 0f
                    ? PlacaEstadoOs.Icono.AVISO : PlacaEstadoOs.Icono.PUNTO;
            case COMPLETADA -> PlacaEstadoOs.Icono.HECHO;
            case APAGANDO -> PlacaEstadoOs.Icono.AVISO;
        };
    }

    // ── Fase escénica según el estado y el progreso de la forja. ─────
    private EscenaCrisol.Fase fase(float p) {
        return switch (menu.estado()) {
            case INACTIVA -> menu.astro() == null ? EscenaCrisol.Fase.VACIA : EscenaCrisol.Fase.LISTA;
            // The limits are strict: p = 0.55 is already COLLAPSE and p = 0.85 already COOLING,
            // matching the current-milestone test in forja().
            case FORJANDO -> p < FIN_FUSION ? EscenaCrisol.Fase.FUSION
                    : p < FIN_COLAPSO ? EscenaCrisol.Fase.COLAPSO : EscenaCrisol.Fase.ENFRIADO;
            // Completada o apagando: se muestra el astro ya formado.
            case COMPLETADA, APAGANDO -> menu.astro() == null ? EscenaCrisol.Fase.VACIA : EscenaCrisol.Fase.FORJADO;
        };
    }

    // Avance local 0→1 dentro de cada fase.
    private static float avanceEnFase(EscenaCrisol.Fase fase, float p) {
        return switch (fase) {
            // Each phase maps its own slice of p to 0→1: with p = 0.70, COLLAPSE gives (0.70 −
            // 0.55) / 0.30 = 0.5. The caller clamps the result because p is smoothed and can
            // briefly leave the slice.
            case FUSION -> p / FIN_FUSION;
            case COLAPSO -> (p - FIN_FUSION) / (FIN_COLAPSO - FIN_FUSION);
            case ENFRIADO -> (p - FIN_COLAPSO) / (1f - FIN_COLAPSO);
            default -> 1f;
        };
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        boolean forjando = menu.estado() == EstadoForja.FORJANDO;
        // Forging with no energy is treated like a pause: the scene slows, the spin stops and the
        // channel pulses weakly.
        boolean pausa = enPausa() || forjando && menu.energia() <= 0f;

        // El progreso y la estabilidad se suavizan para evitar saltos entre ticks.
        float p = reloj.suave("p",
                forjando ? menu.progreso() : menu.estado() == EstadoForja.INACTIVA ? 0f : 1f, 4f);
        // While forging, stability dips in a triangular bump centred at progress 0.70 and 0.15
        // wide: at 0.70 the target is 0.63, at 0.55 or 0.85 it is back to 0.93; the sine adds a
        // ±0.04 wobble. With no energy it drops to 0.25.
        float estable = reloj.suave("estable", menu.energia() <= 0f && forjando ? 0.25f
                : forjando ? 0.93f - 0.30f * Math.max(0f, 1f - Math.abs(menu.progreso() - 0.70f) / 0.15f)
                        + 0.04f * Mth.sin(t * 5f) : 0.96f, 3f);
        // The scene clock keeps running at 8% speed while paused, so the animation never freezes
        // completely.
        float te = reloj.fase("escena", pausa ? 0.08f : 1f);   // en pausa casi se detiene

        EscenaCrisol.Fase fase = fase(p);
        float f = Mth.clamp(avanceEnFase(fase, p), 0f, 1f);
        float brillo = menu.estado() == EstadoForja.APAGANDO
                ? Math.max(0.35f, 1f - menu.ticksEstado() / 80f) : 1f;
        TipoAstro astro = menu.astro();
        EscenaCrisol.Perfil per = astro == null ? new EscenaCrisol.Perfil(0.5f, EscenaCrisol.Clase.NORMAL)
                : EscenaCrisol.Perfil.de(astro);
        // Ease-out quad of the phase advance: f = 0.5 gives fe = 0.75, so the collapse drops most
        // of its size early.
        float fe = 1f - (1f - f) * (1f - f);   // easeOutQuad del colapso

        // ── Crecimiento en tres actos: la brasa funde y crece, colapsa a un tamaño que depende
        // de la densidad y arranca hacia el tamaño final; gigantes e hipergigantes suben más
        // despacio al principio. ───────────────────────
        float suelo = switch (per.clase()) {   // a qué tamaño cae el colapso
            case BLANCA -> 0.30f;
            case MAGNETAR, NEUTRONES -> 0.15f;
            case MARRON -> 0.55f;
            default -> 0.45f;
        };
        float crece = switch (fase) {
            case FUSION -> 0.18f + 0.42f * f;                // brasa fundiéndose, creciendo
            // Starts at 0.60, the size fusion ends at, so there is no jump between phases; with fe
            // = 1 it reaches the class floor.
            case COLAPSO -> 0.60f - (0.60f - suelo) * fe;    // cae al tamaño de colapso
            case ENFRIADO -> {                               // arranca la estrella real
                boolean gigante = per.clase() == EscenaCrisol.Clase.GIGANTE
                        || per.clase() == EscenaCrisol.Clase.HIPER;
                // Oscilación que se apaga con el avance; los gigantes suben sin ella.
                float ease = gigante ? (float) Math.pow(f, 1.4) : 1f - (1f - f) * (1f - f) * (1f - f);
                float respiro = gigante ? 0f : 0.05f * Mth.sin(f * Mth.PI * 3f) * (1f - f);
                yield suelo + (1f - suelo) * ease + respiro;
            }
            case VACIA -> 0f;
            case LISTA, FORJADO -> 1f;
        };
        if (per.clase() == EscenaCrisol.Clase.VARIABLE
                && (fase == EscenaCrisol.Fase.FORJADO || fase == EscenaCrisol.Fase.ENFRIADO)) {
            // The variable star pulses ±8%; while cooling the amplitude grows with f, starting
            // from zero at birth.
            crece *= 1f + 0.08f * Mth.sin(te * 1.8f)
                    * (fase == EscenaCrisol.Fase.ENFRIADO ? f : 1f);   // late ya al nacer
        }

        // With no star a 36 px radius is used only to size the rings; the star itself is not
        // drawn.
        float radioFinal = astro == null ? 36f : RADIO_POR_UNIDAD * astro.radioForja();
        int radio = Math.round(radioFinal * crece);
        // Temblor solo durante el colapso, mayor cuanto menos estable y más masivo.
        float temb = fase == EscenaCrisol.Fase.COLAPSO ? (1f - estable) * (3f + 4f * per.masa()) : 0f;
        // Different frequencies on x and y make the shake irregular; the vertical one is reduced
        // to 60%.
        int jx = Math.round(Mth.sin(te * 43f) * temb);
        int jy = Math.round(Mth.cos(te * 37f) * temb * 0.6f);

        // Radio objetivo de los anillos según la fase, con techo en 98 y suavizado.
        float objetivoAnillos = switch (fase) {
            case COLAPSO -> Math.max(46f, radio * 1.4f + 18f);
            case VACIA, LISTA -> 96f;
            default -> Math.max(70f, radio * 1.6f + 30f);
        };
        // The 98 px cap applies after the target is chosen, so large radii do not push the rings
        // past the scene.
        float radioAnillos = reloj.suave("anillos", Math.min(98f, objetivoAnillos), 3f);

        float velGiro = switch (fase) {
            case FUSION -> 0.90f + 0.8f * per.masa();
            case COLAPSO -> (per.compacto() ? 3.5f : 2.0f) + 1.5f * per.masa() * fe;
            case ENFRIADO -> 1.6f - 1.1f * f;   // se frena al enfriarse
            case FORJADO -> 0.35f;               // deriva leve en reposo
            case VACIA, LISTA -> 0.08f;
        };
        // Energía de la escena: sube con el tier y algo más durante el colapso; nula sin forjar
        // o en pausa.
        float energia = forjando && !pausa
                ? Mth.clamp(0.35f + 0.15f * (astro == null ? 1 : astro.tier())
                        + (fase == EscenaCrisol.Fase.COLAPSO ? 0.25f : 0f), 0f, 1f) : 0f;
        // La velocidad de giro se suaviza; en pausa la fase queda quieta.
        float giro = reloj.fase("giro", pausa ? 0f : reloj.suave("velGiro", velGiro, 2f));
        EscenaCrisol.Vista vista = new EscenaCrisol.Vista(fase, f,
                astro == null ? 0 : 0xFF000000 | astro.color(), per, radio, jx, jy,
                radioAnillos, giro, energia, brillo, te);

        // ── Fondo de la escena y astro recortado a su zona.
        DibujoGui.lote(g, () -> DibujoGui.rect(g, ESC_X - 2, ESC_Y - 2, 404, 266, 0xFF0A0D12));
        escena.dibujarFondo(g, menu.posicionMaquina(), ESC_X, ESC_Y, vista);
        int ax = ESC_X + 188 + jx, ay = ESC_Y + 100 + jy;
        if (astro != null && radio > 0) {
            DibujoGui.recortar(g, ESC_X - 13, ESC_Y - 24, 201, 132);
            // The draw size is scaled by 16 / radioForja, inverting RADIO_POR_UNIDAD so that
            // DibujoGui.astro receives the size in its own units.
            DibujoGui.astro(g, astro, ax, ay, radio * 16f / astro.radioForja(), pt, te);
            PoseStack ps = g.pose();   // por encima de la escena
            ps.pushPose();
            // Z 300 puts the glows above the background; the front at Z 400 goes on top of them.
            ps.translate(0, 0, 300);
            if (fase == EscenaCrisol.Fase.COLAPSO) {
                // Brillo del color de su calor; la marrón brilla menos.
                int calor = per.clase() == EscenaCrisol.Clase.MARRON ? 0xFFB04020
                        : per.compacto() ? 0xFFE8F4FF : 0xFFFFF4E0;
                DibujoGui.brilloSuave(g, ax, ay, Math.round(radio * 1.15f) + 2,
                        calor, (int) ((per.clase() == EscenaCrisol.Clase.MARRON ? 50 : 70) + 110 * fe));
            }
            if (fase == EscenaCrisol.Fase.ENFRIADO && f < 0.6f
                    && per.clase() != EscenaCrisol.Clase.MARRON) {
                // Estrella recién nacida: halo que se apaga al enfriarse.
                DibujoGui.brilloSuave(g, ax, ay, Math.round(radio * 1.1f) + 2,
                        per.compacto() ? 0xFFE8F4FF : 0xFFFFF4E0, (int) (170 * (1f - f / 0.6f)));
            }
            if (fase == EscenaCrisol.Fase.LISTA) {
                DibujoGui.disco(g, ax, ay, radio + 2, 0x900B0908);
                DibujoGui.anillo(g, ax, ay, Math.round(radio * 1.4f), 0x70FF9A3A, 1);
            }
            // The batch must be flushed before popPose and releasing the clip, or it would draw
            // with the wrong transform or clip.
            DibujoGui.vaciar(g);
            ps.popPose();
            DibujoGui.soltarRecorte(g);
        }

        // ── Frente de la escena, marco y textos, en Z 400 por encima del astro. ─────────────────
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(0, 0, 400);
        escena.dibujarFrente(g, menu.posicionMaquina(), ESC_X, ESC_Y);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, ESC_X - 1, ESC_Y - 1, ESC_X + 377, ESC_Y, 0xFF2A2E35);
            DibujoGui.rect(g, ESC_X - 1, ESC_Y + 216, ESC_X + 377, ESC_Y + 217, 0xFF2A2E35);
            DibujoGui.rect(g, ESC_X - 1, ESC_Y, ESC_X, ESC_Y + 216, 0xFF2A2E35);
            DibujoGui.rect(g, ESC_X + 376, ESC_Y, ESC_X + 377, ESC_Y + 216, 0xFF2A2E35);
        });
        // Flush the frame before the texts so they are not hidden below it.
        DibujoGui.vaciar(g);
        int cx = ESC_X + 188;
        if (forjando) {
            TextoFino.centrado(g, font, Math.round(menu.progreso() * 100f) + "%", cx, ESC_Y + 8, 0xFFFFE2B8, 1.4f);
        } else if (menu.estado() == EstadoForja.COMPLETADA) {
            TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.forja.forjado")
                    .getString(), cx, ESC_Y + 8, 220f, 0xFF8FE3A8, 1.2f);
        } else if (menu.astro() == null) {
            TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.forja.vacia")
                    .getString(), cx, ESC_Y + 104, 220f, 0xFF8A919B, 1.3f);
        }
        ps.popPose();

        // ── Tarjeta de la columna, con el acento del astro. ──
        EstacionProduccionOs.tarjeta(g, ESC_X + 380, ESC_Y - 2, C1, 266,
                astro == null ? 0xFFF5A642
                        : DibujoGui.mezcla(0xFF000000 | astro.color(), 0xFFFFFFFF, 0.25f));
        DibujoGui.vaciar(g);
        columna(g, font, t, pt, mxf, myf, forjando, pausa, estable);
    }

    private void columna(GuiGraphics g, Font font, float t, float pt, int mxf, int myf,
                         boolean forjando, boolean pausa, float estable) {
        TipoAstro astro = menu.astro();
        int acento = astro == null ? 0xFFF5A642
                : DibujoGui.mezcla(0xFF000000 | astro.color(), 0xFFFFFFFF, 0.25f);

        // ── Fila 1: canal de alimentación, núcleo → celda. ────────────────────────────────────
        int xn = 420, xc = 534, ys = 64;
        // The channel phase advances at 9 while forging, at 2 at rest or paused, and stands still
        // with no star.
        float fase = reloj.fase("canal", astro == null ? 0f : forjando && !pausa ? 9f : 2f);
        DibujoGui.lote(g, () -> {
            EstacionProduccionOs.slot36(g, xn, ys, astro == null ? 0 : acento);
            EstacionProduccionOs.slot36(g, xc, ys,
                    menu.estado() == EstadoForja.COMPLETADA ? 0xFF8FE3A8 : 0);
            int x0 = xn + 38, x1 = xc - 2, y = ys + 17;
            DibujoGui.rect(g, x0, y - 2, x1, y + 4, 0xFF0B0E13);
            // Sin astro el canal queda apagado; en reposo o pausa el pulso es más débil.
            for (int x = x0; x < x1; x += 2) {
                // The pulse travels along the channel because the phase is shifted by x; the
                // brightness is clamped to 0–1 before mixing.
                float b = astro == null ? 0.05f : 0.35f + 0.45f
                        * Mth.sin(fase - x * 0.15f) * (forjando && !pausa ? 1f : 0.4f);
                DibujoGui.rect(g, x, y, Math.min(x + 2, x1), y + 2, DibujoGui.mezcla(0xFF2A1A0C,
                        DibujoGui.mezcla(acento, 0xFFFFE2B8, 0.3f), Mth.clamp(b, 0f, 1f)));
            }
        });
        DibujoGui.vaciar(g);
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.forja.nucleo")
                .getString(), xn + 18, ys - 10, 56f, 0xFF8A919B, 0.85f);
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.forja.celda")
                .getString(), xc + 18, ys - 10, 56f, 0xFF8A919B, 0.85f);

        // ── Fila 2: nombre y tier del astro, o aviso sin núcleo. ──
        int rfLargo = C1 - C0;

        if (astro != null) {
            // El astro en el centro del canal.
            DibujoGui.astro(g, astro, (xn + 36 + xc) / 2, ys + 17, 26f, pt, t);
            TextoFino.centradoAjustado(g, font, astro.nombre().getString(), CC, PLACA_Y0 - 20,
                    rfLargo - 16, DibujoGui.mezcla(0xFF000000 | astro.color(), 0xFFFFFFFF, 0.35f), 0.95f);

            // Tier por LEDs.
            DibujoGui.lote(g, () -> {
                for (int i = 0; i < 5; i++) {
                    int x = CC - 28 + i * 12;
                    DibujoGui.rect(g, x, PLACA_Y0 - 9, x + 8, PLACA_Y0 - 5,
                            i < astro.tier() ? DibujoGui.COLOR_TIER[Mth.clamp(astro.tier(), 0, 5)] : 0xFF2A2E35);
                }
            });
            DibujoGui.vaciar(g);
        } else {
            TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.forja.sin_nucleo")
                    .getString(), CC, PLACA_Y0 - 14, rfLargo - 16, 0xFF8A919B, 0.95f);
        }

        // La placa de estado común.
        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        int color = colorEstado();
        // The status plate returns whether the cursor is over it; the label is drawn at the end so
        // it stays above the requirements or the progression.
        boolean encima = PlacaEstadoOs.dibujar(g, font, C0, PLACA_Y0, C1 - 6, PLACA_Y1, textoEstado().getString(),
                color, iconoEstado(), apagada, forjando && !pausa, mxf, myf);

        // Debajo de la placa: progresión de la forja o requisitos.
        if (forjando || menu.estado() == EstadoForja.COMPLETADA) forja(g, font, forjando, estable);
        else requisitos(g, font, color);

        // El rótulo de la placa, encima de todo.
        if (encima) PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    // ── Progresión fusión → colapso → enfriado como tres hitos unidos por un conducto, con el
    // tiempo restante, el consumo y la aguja de estabilidad. ─
    private void forja(GuiGraphics g, Font font, boolean forjando, float estable) {
        float p = menu.progreso();
        boolean hecha = menu.estado() == EstadoForja.COMPLETADA;
        String[] nombres = {"fusion", "colapso", "enfriado"};
        float[] inicio = {0f, FIN_FUSION, FIN_COLAPSO}, fin = {FIN_FUSION, FIN_COLAPSO, 1f};
        for (int i = 0; i < 3; i++) {
            int y = PLACA_Y0 + 34 + i * 15;
            boolean actual = forjando && p >= inicio[i] && p < fin[i];
            // With COMPLETADA all milestones count as done even if progreso() is no longer 1.
            boolean pasada = hecha || forjando && p >= fin[i];
            int c = actual ? 0xFFFF9A3A : pasada ? 0xFF8A4A10 : 0xFF2A2E35;
            final int fi = i;
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, C0 + 2, y, C0 + 10, y + 8, c);
                // Only the first two milestones draw the connector down to the next one.
                if (fi < 2) DibujoGui.rect(g, C0 + 5, y + 8, C0 + 7, y + 15,
                        pasada ? 0xFF8A4A10 : 0xFF2A2E35);
            });
            DibujoGui.vaciar(g);
            // Nombre de la fase, ajustado al ancho disponible.
            TextoFino.ajustado(g, font, Component.translatable("gui.celestech.forja.fase." + nombres[i]).getString(),
                    C0 + 16, y, 70f, actual ? 0xFFFFC24D : pasada ? 0xFF8A919B : 0xFF5A626C, 0.9f);
        }
        if (forjando) {
            // Remaining time is minutes:seconds with two-digit seconds: 125 gives "2:05".
            String eta = menu.restante() / 60 + ":" + String.format("%02d", menu.restante() % 60);
            TextoFino.derecha(g, font, eta, C1 - 6, PLACA_Y0 + 44, 0xFFFF9A3A, 1.3f);
            // Consumo actual mientras se forja.
            TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.radar.consumo",
                    menu.consumo()).getString(), CC, PLACA_Y0 + 80, 152f, 0xFF8A919B, 0.8f);
        }
        // La aguja sigue la estabilidad suavizada.
        InstrumentosFinos.aguja(g, CC, 232, 18, estable, 0xFFC8CDD3);
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.forja.estabilidad")
                .getString(), CC, 254, 148f, 0xFF8A919B, 0.85f);
    }

    // Guía de requisitos: marca ✓/✗ por requisito y la pista del primero que falta.
    private void requisitos(GuiGraphics g, Font font, int color) {
        Requisito[] r = requisitos();
        String falla = null;
        for (int i = 0; i < r.length; i++) {
            int y = PLACA_Y0 + 32 + i * 13;
            boolean ok = r[i].ok();
            DibujoGui.lote(g, () -> marca(g, C0 + 2, y, ok));
            TextoFino.ajustado(g, font, r[i].texto().getString(), C0 + 16, y + 1,
                    140f, ok ? 0xFFC8CDD3 : 0xFFB0868A, 0.85f);
            // Only the hint of the first failing requirement is kept, in order: core, tier, cell,
            // energy.
            if (!ok && falla == null) falla = r[i].pista();
        }
        DibujoGui.vaciar(g);
        // Pause takes priority over any missing requirement when choosing the hint.
        String pista = enPausa() ? "gui.celestech.generador.pista.parado"
                : falla == null ? "gui.celestech.forja.pista.ok" : "gui.celestech.forja.pista." + falla;
        PlacaEstadoOs.pista(g, font, Component.translatable(pista).getString(),
                CC, PLACA_Y0 + 90, 152, falla == null && !enPausa() ? 0xFF8FE3A8 : color, 2);
        // Con un astro en la ranura, consumo y tiempo restante a la vista.
        if (menu.astro() != null) {
            String eta = menu.restante() / 60 + ":" + String.format("%02d", menu.restante() % 60);
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.radar.consumo",
                    menu.consumo()).getString(), C0, PLACA_Y0 + 128, 0xFF8A919B, 0.8f);
            TextoFino.derecha(g, font, eta, C1 - 6, PLACA_Y0 + 127, 0xFF8C96A3, 0.95f);
        }
    }

    // Marca del requisito: ✓ verde o ✗ roja.
    private static void marca(GuiGraphics g, int x, int y, boolean ok) {
        if (ok) {
            DibujoGui.rect(g, x, y + 4, x + 2, y + 6, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 2, y + 6, x + 4, y + 8, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 4, y + 4, x + 6, y + 6, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 6, y + 2, x + 8, y + 4, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 8, y, x + 10, y + 2, 0xFF8FE3A8);
        } else {
            for (int k = 0; k < 5; k++) {
                // The two diagonals of the ✗, drawn at the same time from opposite corners.
                DibujoGui.rect(g, x + k * 2, y + k * 2, x + k * 2 + 2, y + k * 2 + 2, 0xFFFF6A5A);
                DibujoGui.rect(g, x + 8 - k * 2, y + k * 2, x + 10 - k * 2, y + k * 2 + 2, 0xFFFF6A5A);
            }
        }
    }

    // ── Interacción: solo la placa de estado recibe el clic. ──
    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Only the status plate area is passed on; any other click returns whatever that call
        // returns.
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(),
                C1 - 6, PLACA_Y0, PLACA_Y1, mxf, myf, boton);
    }
}

/*
 * Builds the hangar console screen from the menu and its block entity. init adds the upgrade and
 * tier buttons, an optional lock button and three action buttons, which send codes 0, 1 and 2
 * through AccionMaquinaPayload. dibujarFondo paints everything else on each frame. Inside
 * ChasisFino.enFino the background uses coordinates up to twice ANCHO and ALTO, so the bay,
 * middle-panel and radar constants belong to that doubled space, while the buttons sit in the
 * 300-wide one. Bay states, energy, targets and the defense flag come from the menu; drones, the
 * antenna slot and the trust list come from menu.hangar. Every animation derives from one time
 * value t, computed once per frame and passed down to bahia, medio and radar.
 */
package com.velnevex.celestech.cliente.hangar;

import com.velnevex.celestech.cliente.comun.BotonFino;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.mejoras.BotonCandado;
import com.velnevex.celestech.cliente.mejoras.BotonMejoras;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.hangar.HangarMenu;
import com.velnevex.celestech.item.DronCombateItem;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Consola del hangar: cuatro bahías con su led de estado, la antena con su
 * radar, la energía del módulo y la cuenta de blancos.
 */
public class HangarScreen extends PantallaFina<HangarMenu> {

    /**
     * Screen size handed to PantallaFina; the background frame is drawn at 2*ANCHO by 2*ALTO, that
     * is 600 by 576.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 288;

    private static final int NARANJA = 0xFFFF8A1F;
    private static final int VERDE_BAHIA = 0xFF8FE3A8;
    private static final int ROJO_ALERTA = 0xFFFF6A5A;
    private static final int ENERGIA = 0xFF5FB8FF;

    // Cuatro bahías en fila.
    private static final int BY0 = 44;
    private static final int BY1 = 248;
    /**
     * Bay q spans x from BX0 + q*PASO to that plus BW: bay 0 covers 16..152 and bay 3 covers
     * 448..584, leaving 8 between bays and 16 before the 600-wide edge.
     */
    private static final int BW = 136;
    private static final int PASO = 144;
    private static final int BX0 = 16;

    /**
     * Middle panel rows, starting 6 below the bays' bottom BY1 and ending above the hollow's lower
     * edge at 378.
     */
    private static final int MY0 = 254;
    private static final int MY1 = 372;

    /**
     * Radar centre and radius in the doubled space; with its 3-pixel rim the disc reaches rows
     * 257..331, inside the middle panel.
     */
    private static final int RX = 250;
    private static final int RY = 294;
    private static final int RR = 34;

    public HangarScreen(HangarMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
    }

    @Override
    protected void init() {
        super.init();
        // Upgrade and tier buttons are added unconditionally; the lock button only when
        // BotonCandado.de returns one for this hangar.
        addRenderableWidget(BotonMejoras.de(menu.hangar));
        addRenderableWidget(com.velnevex.celestech.cliente.mejoras.BotonTier.de(menu.hangar));
        BotonCandado candado = BotonCandado.de(menu.hangar);
        if (candado != null) addRenderableWidget(candado);

        // Action row at y 170 in screen scale: columns 8, 80 and 152 with widths 68, 68 and 140
        // leave 4-pixel gaps and end at 292, 8 short of ANCHO.
        int y = 170;
        int c1 = 8, c2 = 80, c3 = 152;
        addRenderableWidget(new BotonFino(c1, y, 68, 12,
            () -> Component.translatable("gui.celestech.hangar.boton.lanzar"),
            BotonFino.Icono.PLAY, 1.1f, () -> enviar(0), () -> false));
        addRenderableWidget(new BotonFino(c2, y, 68, 12,
            () -> Component.translatable("gui.celestech.hangar.boton.recoger"),
            BotonFino.Icono.REFRESCAR, 1.1f, () -> enviar(1), () -> false));
        // Both the label supplier and the last supplier read menu.defensa() on each call, so the
        // text and that flag follow the synced state after every toggle instead of being fixed at
        // init.
        addRenderableWidget(new BotonFino(c3, y, 140, 12,
            () -> Component.translatable(menu.defensa()
                ? "gui.celestech.hangar.boton.defensa_si"
                : "gui.celestech.hangar.boton.defensa_no"),
            BotonFino.Icono.AVISO, 1.1f, () -> enviar(2),
            () -> menu.defensa()));
    }

    /**
     * Sends the hangar's block position, the button's action code (0 launch, 1 recall, 2 defense
     * toggle) and a constant 0 as third argument.
     */
    private void enviar(int accion) {
        AccionMaquinaPayload.enviar(menu.hangar.getBlockPos(), accion, 0);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // Tiempo continuo en segundos.
        float t = (float) (RenderUtil.getCurrentTick() / 20.0);

        ChasisFino.enFino(g, () -> {
            // Shell order: frame, hollow down to row 378, warning stripe 378..392, then the
            // inventory plate from 392 to the bottom margin.
            ChasisFino.marco(g, 0, 0, (int) (ANCHO * 2), (int) (ALTO * 2));
            ChasisFino.hueco(g, 5, 5, ANCHO * 2 - 5, (int) (189 * 2));
            ChasisFino.franjaDeAviso(g, 4, (int) (189 * 2), ANCHO * 2 - 4, (int) (196 * 2));
            // La plancha del inventario y sus ranuras.
            ChasisFino.chapa(g, 5, (int) (196 * 2), ANCHO * 2 - 5, ALTO * 2 - 5);
            TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                140, 394, 0xFFC8CDD3, 1.3f);
            ChasisFino.ranurasInventario(g, 70, (int) (103 * 2));
            // y las ranuras propias de la máquina.
            for (net.minecraft.world.inventory.Slot s : menu.slots) {
                if (s instanceof net.neoforged.neoforge.items.SlotItemHandler) {
                    ChasisFino.ranura(g, s.x, s.y);
                }
            }
            TextoFino.dibujar(g, font, title.getString(), 18, 12, 0xFFFF9A3A, 1.55f);

            resumen(g);

            // Each bay is painted and then veiled with entrada panel q+1, and panel 5 covers the
            // middle. The veil indices run 1..5 in drawing order, and drawing each veil after its
            // content is what lets it cover that content.
            for (int q = 0; q < 4; q++) {
                bahia(g, q, t);
                EntradaDePantalla.velo(g, entrada.panel(q + 1), BX0 + q * PASO, BY0,
                    BX0 + q * PASO + BW, BY1);
            }
            medio(g, t);
            EntradaDePantalla.velo(g, entrada.panel(5), 16, MY0, ANCHO * 2 - 16, MY1);
            // Screws go last so they sit above every panel and veil.
            ChasisFino.tornillos(g, 0, 0, (int) (ANCHO * 2), (int) (ALTO * 2), 14);
        });
    }

    /** Cuántas bahías hay fuera o dentro, en una cápsula arriba a la derecha. */
    private void resumen(GuiGraphics g) {
        // Bays in VACIA or SIN_MODULO count toward neither total.
        int dentro = 0, fuera = 0;
        for (int q = 0; q < 4; q++) {
            HangarBE.EstadoBahia e = menu.estadoBahia(q);
            if (e == HangarBE.EstadoBahia.DENTRO) dentro++;
            else if (e == HangarBE.EstadoBahia.FUERA) fuera++;
        }
        String texto = Component.translatable("gui.celestech.hangar.estado.dentro").getString()
            .toUpperCase(java.util.Locale.ROOT) + " " + dentro + ", "
            + Component.translatable("gui.celestech.hangar.estado.fuera").getString()
                .toUpperCase(java.util.Locale.ROOT) + " " + fuera;
        // Priority: any drone out gives orange, otherwise any drone in gives green, otherwise
        // grey.
        int color = fuera > 0 ? NARANJA : dentro > 0 ? VERDE_BAHIA : 0xFF8A919B;
        float s = 1.3f;
        // Width is the scaled text plus 24 on the left for led and padding and 10 on the right. A
        // text 100 wide at scale 1.3 gives 130 + 34 = 164, so the capsule spans 422..586 and the
        // text ends 10 before its right edge.
        int w = Math.round(font.width(texto) * s) + 12 * 2 + 10;
        int x1 = ANCHO * 2 - 14;
        int x0 = x1 - w;
        ChasisFino.capsula(g, x0, 10, x1, 32, color);
        // The led is lit only when at least one bay is DENTRO or FUERA.
        InstrumentosFinos.led(g, x0 + 12, 21, 3, color, dentro + fuera > 0);
        TextoFino.dibujar(g, font, texto, x0 + 24, 15f,
            color, s);
    }

    private static int colorDe(HangarBE.EstadoBahia e) {
        // A switch expression over the enum must cover every constant, so a new EstadoBahia stops
        // compiling here until it gets a colour.
        return switch (e) {
            case DENTRO -> VERDE_BAHIA;
            case FUERA -> NARANJA;
            case VACIA -> 0xFF8A919B;
            case SIN_MODULO -> 0xFF5A626D;
        };
    }

    private void bahia(GuiGraphics g, int q, float t) {
        int bx = BX0 + q * PASO;
        int cx = bx + BW / 2;
        HangarBE.EstadoBahia est = menu.estadoBahia(q);
        int color = colorDe(est);
        ChasisFino.panel(g, bx, BY0, bx + BW, BY1);

        // Una cinta arriba con el color del estado, el número de bahía y su led.
        g.fill(bx + 4, BY0 + 4,
               bx + BW - 4, BY0 + 7,
               DibujoGui.alfa(color, est == HangarBE.EstadoBahia.SIN_MODULO ? 90 : 220));
        TextoFino.dibujar(g, font,
            Component.translatable("gui.celestech.hangar.bahia", q + 1).getString()
                .toUpperCase(java.util.Locale.ROOT),
            bx + 12, BY0 + 12, 0xFFFF9A3A, 1.25f);
        // The bay led is lit for DENTRO and FUERA; empty and moduleless bays show it unlit in
        // their state colour.
        InstrumentosFinos.led(g, bx + BW - 18, BY0 + 18, 3, color,
            est == HangarBE.EstadoBahia.DENTRO || est == HangarBE.EstadoBahia.FUERA);

        // Rótulos del módulo y del dron, unidos por un enlace del color de la bahía.
        TextoFino.centrado(g, font,
            Component.translatable("gui.celestech.hangar.modulo").getString()
                .toUpperCase(java.util.Locale.ROOT),
            cx, BY0 + 28, 0xFF8A919B, 1f);

        TextoFino.centrado(g, font,
            Component.translatable("gui.celestech.hangar.dron").getString()
                .toUpperCase(java.util.Locale.ROOT),
            cx, BY0 + 73, 0xFF8A919B, 1f);
        // The short link between the two labels blends dark grey with the bay colour at 0.6 when a
        // module is present, otherwise it uses a flat darker grey.
        boolean modulo = est != HangarBE.EstadoBahia.SIN_MODULO;
        int enlace = modulo ? DibujoGui.mezcla(0xFF3A414B, color, 0.6f) : 0xFF2A2F37;
        g.fill(cx - 1, BY0 + 68, cx + 1, BY0 + 72, enlace);

        if (est == HangarBE.EstadoBahia.FUERA) {
            // Dron fuera: chevrones que suben por los dos lados.
            for (int lado = 0; lado < 2; lado++) {
                int x = lado == 0 ? bx + 22 : bx + BW - 22;
                for (int k = 0; k < 4; k++) {
                    // Each chevron's phase p cycles through 0..1 at 0.7 per second; the four are
                    // offset by a quarter so they climb evenly spaced.
                    float p = (t * 0.7f + k * 0.25f) % 1f;
                    // p maps to a rise of 90 from BY0+116: at p = 0.5 the chevron sits at row 115,
                    // 45 above its start.
                    int y = Math.round(BY0 + 116 - p * 90);
                    // Alpha follows sin(p*pi), which is 0 at both ends and 220 at mid-climb, so
                    // chevrons fade in at the bottom and out at the top.
                    int a = Math.round(220 * Mth.sin(p * Mth.PI));
                    DibujoGui.linea(g, x - 6, y + 5, x, y, DibujoGui.alfa(NARANJA, a));
                    DibujoGui.linea(g, x, y, x + 6, y + 5, DibujoGui.alfa(NARANJA, a));
                }
            }
        } else if (est == HangarBE.EstadoBahia.DENTRO) {
            // Dron dentro: un brillo que respira.
            DibujoGui.brilloSuave(g, cx, BY0 + 102, 46, color,
                Math.round(36 + 22 * Mth.sin(t * 2 + q)));
        }

        ItemStack dron = menu.hangar.dronEnBahia(q);
        // A stack alone is not enough: gauges show values only while the bay is DENTRO. Otherwise
        // both read 0 and the percentages are hidden, though the empty bars are still drawn.
        boolean hay = !dron.isEmpty() && est == HangarBE.EstadoBahia.DENTRO;
        float bateria = hay ? DronCombateItem.cargaEnergia(dron) : 0f;
        float casco = hay ? DronCombateItem.cargaVida(dron) : 0f;

        int sy0 = BY0 + 128;
        TextoFino.dibujar(g, font,
            Component.translatable("gui.celestech.hangar.bateria").getString()
                .toUpperCase(java.util.Locale.ROOT),
            bx + 12, sy0, 0xFF8A919B, 1f);
        if (hay) {
            TextoFino.derecha(g, font, Math.round(bateria * 100) + "%",
                bx + BW - 12, sy0, 0xFFFFC24D, 1f);
        }
        // Ten segments; bateria is also scaled by 100 for the percentage above, so it is treated
        // as a fraction of 1.
        InstrumentosFinos.barraSegmentada(g, bx + 12, sy0 + 11, bx + BW - 12,
            sy0 + 21, 10, bateria, 0xFFFFC24D, 0);
        TextoFino.dibujar(g, font,
            Component.translatable("gui.celestech.hangar.casco").getString()
                .toUpperCase(java.util.Locale.ROOT),
            bx + 12, sy0 + 27, 0xFF8A919B, 1f);
        if (hay) {
            TextoFino.derecha(g, font, Math.round(casco * 100) + "%",
                bx + BW - 12, sy0 + 27, 0xFF8FE3A8, 1f);
        }
        InstrumentosFinos.barraSegmentada(g, bx + 12, sy0 + 38, bx + BW - 12,
            sy0 + 48, 10, casco, 0xFF8FE3A8, 0);

        // El estado en una cápsula.
        String estado = Component.translatable(
            "gui.celestech.hangar.estado." + est.name().toLowerCase(java.util.Locale.ROOT))
            .getString().toUpperCase(java.util.Locale.ROOT);
        // The capsule's text comes from a key built from the lower-cased state name, such as
        // estado.sin_modulo, so each EstadoBahia constant needs a matching translation and
        // renaming one changes its key.
        ChasisFino.capsula(g, bx + 12, sy0 + 52, bx + BW - 12, sy0 + 68, color);
        TextoFino.centrado(g, font, estado, cx, sy0 + 54, color, 1.15f);
    }

    private void medio(GuiGraphics g, float t) {
        ChasisFino.panel(g, 16, MY0, ANCHO * 2 - 16, MY1);

        // Columna izquierda: la antena.
        int nivel = menu.hangar.antena();
        // Slot 8 of the hangar inventory is read as the antenna item; its name is shown only when
        // antena() reports a level above 0, otherwise the no-antenna text appears.
        ItemStack antena = menu.hangar.inventario().getStackInSlot(8);
        int ax = 26;
        TextoFino.dibujar(g, font,
            Component.translatable("gui.celestech.hangar.antena").getString()
                .toUpperCase(java.util.Locale.ROOT),
            ax, MY0 + 8, 0xFFFF9A3A, 1f);
        TextoFino.ajustado(g, font,
            nivel == 0
                ? Component.translatable("gui.celestech.hangar.sin_antena").getString()
                : antena.getHoverName().getString(),
            ax + 44, MY0 + 24, 140, nivel == 0 ? 0xFF8A919B : 0xFFC8CDD3, 1.2f);
        // nivel indexes RADIO_ANTENA directly, so any level antena() returns must be a valid index
        // into that array.
        if (nivel > 0) {
            TextoFino.ajustado(g, font,
                Component.translatable("gui.celestech.hangar.nivel", nivel).getString()
                    + ", " + Component.translatable("gui.celestech.hangar.radio",
                    HangarBE.RADIO_ANTENA[nivel]).getString(),
                ax + 44, MY0 + 40, 140, 0xFF8A919B, 1.1f);
            // The unpowered warning appears only for a fitted antenna whose menu flag reports it
            // inactive.
            if (!menu.antenaActiva()) {
                TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.hangar.antena_sin_energia")
                        .getString().toUpperCase(java.util.Locale.ROOT),
                    ax + 44, MY0 + 56, 140, ROJO_ALERTA, 1f);
            }
        }
        // The radar sweeps only with an antenna fitted and active; otherwise it is drawn grey and
        // still.
        radar(g, t, nivel > 0 && menu.antenaActiva());

        // Columna derecha: la energía, la cuenta de blancos y la confianza.
        int ex = 304;
        TextoFino.dibujar(g, font,
            Component.translatable("gui.celestech.hangar.energia").getString()
                .toUpperCase(java.util.Locale.ROOT),
            ex, MY0 + 8, 0xFF8A919B, 1.1f);
        // cargaEnergia is read as a fraction: multiplied by 100 for the label and used as the fill
        // of a 20-segment bar.
        TextoFino.derecha(g, font, Math.round(menu.cargaEnergia() * 100) + "%",
            ANCHO * 2 - 24, MY0 + 8, ENERGIA, 1.1f);
        InstrumentosFinos.barraSegmentada(g, ex, MY0 + 20, ANCHO * 2 - 24,
            MY0 + 32, 20, menu.cargaEnergia(), ENERGIA, 0);
        // Stored and total energy are shortened by fe before they go into the translated line.
        TextoFino.dibujar(g, font,
            Component.translatable("gui.celestech.hangar.energia_fe",
                fe(menu.energiaFE()), fe(menu.capacidad())).getString(),
            ex, MY0 + 37, 0xFFC8CDD3, 1.1f);

        // Cuántos blancos marca ahora mismo.
        int blancos = menu.blancos();
        // Any marked target turns capsule, led and text red; with none they are grey and the led
        // stays unlit.
        int cb = blancos > 0 ? ROJO_ALERTA : 0xFF8A919B;
        ChasisFino.capsula(g, ex, MY0 + 52, ex + 124, MY0 + 70, cb);
        InstrumentosFinos.led(g, ex + 12, MY0 + 61, 3, cb, blancos > 0);
        TextoFino.dibujar(g, font,
            Component.translatable("gui.celestech.hangar.blancos", blancos).getString(),
            ex + 24, MY0 + 56, cb, 1.2f);

        var confiados = menu.hangar.confianza().values();
        // The values of confianza() are joined with ", " in the map's iteration order; an empty
        // map falls back to the nadie text.
        String lista = confiados.stream()
            .collect(java.util.stream.Collectors.joining(", "));
        TextoFino.ajustado(g, font,
            Component.translatable("gui.celestech.hangar.confianza",
                lista.isEmpty()
                    ? Component.translatable("gui.celestech.hangar.nadie").getString()
                    : lista).getString(),
            ex + 134, MY0 + 57, 142, 0xFF8A919B, 1f);
    }

    /** El círculo del radar, con su barrida mientras está activo. */
    private void radar(GuiGraphics g, float t, boolean activo) {
        // Red when targets are marked and green otherwise, but only while active; an idle radar is
        // drawn in flat grey.
        int alerta = menu.blancos() > 0 ? ROJO_ALERTA : 0xFF5FE3A0;
        int tono = activo ? alerta : 0xFF4A515B;
        // A dark disc 3 wider than RR is drawn first to form the rim, then the face covers it down
        // to radius RR.
        DibujoGui.disco(g, RX, RY, RR + 3, 0xFF0A0C10);
        DibujoGui.disco(g, RX, RY, RR, 0xFF07100C);

        // Tres anillos de rejilla y dos ejes.
        DibujoGui.lote(g, () -> {
            // Integer division gives ring radii 11, 22 and 34 for RR 34, so the outer grid ring
            // lies on the edge of the face.
            for (int k = 1; k <= 3; k++) {
                DibujoGui.anillo(g, RX, RY, RR * k / 3, DibujoGui.alfa(tono, 90), 1);
            }
            DibujoGui.linea(g, RX - RR, (float) RY, RX + RR, (float) RY,
                DibujoGui.alfa(tono, 50));
            DibujoGui.linea(g, (float) RX, RY - RR, (float) RX, RY + RR,
                DibujoGui.alfa(tono, 50));
        });

        // La barrida, con una estela que se desvanece.
        if (activo) {
            // The sweep turns 1.6 radians per second, one full turn in about 3.9 seconds.
            float giro = t * 1.6f;
            // Fourteen lines trail the leading one by 0.05 radians each, 0.65 in all, with alpha
            // falling from 200 to about 14. Each line is RR-1 long so it stays inside the outer
            // ring.
            for (int k = 0; k < 14; k++) {
                float a = giro - k * 0.05f;
                DibujoGui.linea(g, RX, RY,
                    RX + Mth.cos(a) * (RR - 1), RY + Mth.sin(a) * (RR - 1),
                    DibujoGui.alfa(tono, Math.round(200 * (1f - k / 14f))));
            }
        }
        // The outer ring at RR+1 goes last, over the sweep's tips.
        DibujoGui.anillo(g, RX, RY, RR + 1, DibujoGui.alfa(tono, 150), 1);
    }

    /** Una energía compacta: 250k, 1,25M. */
    private static String fe(int v) {
        // From a million up: two decimals under Locale.ROOT give a dot separator, which is then
        // swapped for a comma, so 1,250,000 becomes 1,25M.
        if (v >= 1_000_000) {
            return String.format(java.util.Locale.ROOT, "%.2fM", v / 1_000_000.0)
                .replace('.', ',');
        }
        // From 10,000 up, integer division truncates to whole thousands, so 250,000 gives 250k and
        // 12,999 gives 12k; smaller values such as 9,500 stay in full.
        if (v >= 10_000) return String.format(java.util.Locale.ROOT, "%dk", v / 1000);
        return String.valueOf(v);
    }
}

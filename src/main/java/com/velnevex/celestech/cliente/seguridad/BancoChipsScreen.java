package com.velnevex.celestech.cliente.seguridad;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.seguridad.BancoChipsMenu;
import com.velnevex.celestech.seguridad.DatosChipSeguridad;
import com.velnevex.celestech.seguridad.PermisoSeguridad;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.util.RenderUtil;

/**
 * GUI del Banco de Chips de seguridad. Las ocho bahías se disponen en dos filas (4+4) y un
 * bus las une a un controlador central con luces de pulso. El color de cada rama, el flujo
 * por el bus y los derechos iluminados (con su sigla) bajo cada bahía reaccionan a los chips
 * colocados. Sobre la bahía bajo el puntero se muestra una ficha con sus datos.
 */
public class BancoChipsScreen extends PantallaFina<BancoChipsMenu> {

    public static final int ANCHO = 300;
    public static final int ALTO = 250;

    private static final int CIAN = 0xFF00F0FF;
    private static final int AMARILLO = 0xFFFCEE0A;
    private static final int VERDE_IFF = 0xFF00FF66;
    private static final int APAGADO = 0xFF242B38;

    // Panel de la placa en coordenadas finas.
    private static final int PX0 = 5;
    private static final int PY0 = 40;
    private static final int PX1 = 595;
    private static final int PY1 = 304;

    // Altura del bus y centro del controlador.
    private static final int BUS_Y = 172;
    private static final int CTRL_X = 300;

    public BancoChipsScreen(BancoChipsMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
    }

    /** Centro de la bahía i en coordenadas finas (doble resolución). */
    private static int centroX(int i) {
        // Bay centres in fine coordinates at twice the slot layout: columns 70 apart from 37, plus
        // 16 to reach the slot centre. Bay 0 is at 2*37+16 = 90 and bay 3 is at 2*(37+210)+16 =
        // 510.
        return 2 * (37 + (i % 4) * 70) + 16;
    }

    /**
     * Bays 0–3 form the top row and bays 4–7 the bottom row. Bay 0 is at y 90 and bay 4 at
     * 2*(37+72)+16 = 234, so BUS_Y 172 runs between the two rows.
     */
    private static int centroY(int i) {
        return 2 * (37 + (i / 4) * 72) + 16;
    }

    /**
     * This returns null both for an empty or non-chip slot and for a chip without data. Use
     * hayChip to tell an unrecorded chip apart from an empty bay.
     */
    private DatosChipSeguridad datos(int i) {
        ItemStack chip = menu.slots.get(i).getItem();
        // Checking the item type means that any other item in the slot counts as an empty bay.
        return !chip.isEmpty() && chip.is(ModItems.CHIP_SEGURIDAD.get())
                ? chip.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get()) : null;
    }

    private boolean hayChip(int i) {
        ItemStack chip = menu.slots.get(i).getItem();
        return !chip.isEmpty() && chip.is(ModItems.CHIP_SEGURIDAD.get());
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float parcialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // Elapsed time in seconds, taking 20 ticks per second. It drives every animation on this
        // screen.
        float t = (float) (RenderUtil.getCurrentTick() / 20.0D);
        // The mouse position is doubled so it is in the same fine coordinates as the drawing.
        int mxf = mx * 2, myf = my * 2;

        ChasisFino.enFino(g, () -> {
            // — Chasis: marco, hueco de la placa, franja de aviso y chapa del inventario —
            ChasisFino.marco(g, 0, 0, ANCHO * 2, ALTO * 2);
            ChasisFino.hueco(g, PX0, 5, PX1, PY1);
            ChasisFino.franjaDeAviso(g, 4, PY1, 596, 318);
            ChasisFino.chapa(g, PX0, 318, PX1, 495);

            // — Pie: título de inventario y ranuras finas —
            TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                    140.0F, 322.0F, 0xFFC8CDD3, 1.3F);
            ChasisFino.ranurasInventario(g, 70, 169);

            // — Cabecera: título y contador en cápsula —
            TextoFino.dibujar(g, font, title.getString(), 18.0F, 12.0F, AMARILLO, 1.55F);
            contador(g);

            // — Placa: bus, controlador y ramas; velo de entrada encima —
            placa(g, t);
            // The entry veil goes over the board and under the bays, so the bays and slots are
            // drawn on top of it.
            EntradaDePantalla.velo(g, entrada.panel(1), PX0, PY0, PX1, PY1);

            // Only the first eight menu slots are taken as bays. The player's inventory comes
            // after them.
            for (int i = 0; i < 8; i++) bahia(g, i, t);
            // Los ocho slots quedan encerrados en ranuras, igual que el inventario del jugador.
            for (int i = 0; i < 8; i++)
                ChasisFino.ranura(g, menu.slots.get(i).x, menu.slots.get(i).y);

            ChasisFino.tornillos(g, 0, 0, ANCHO * 2, ALTO * 2, 14);

            // — Ficha sobre la bahía bajo el puntero —
            fichaBajoRaton(g, mxf, myf);
        });
    }

    /** Cápsula con el contador de bahías ocupadas y su LED. */
    private void contador(GuiGraphics g) {
        int n = 0;
        for (int i = 0; i < 8; i++) if (hayChip(i)) n++;
        String texto = Component.translatable("gui.celestech.banco_chips.shards", n, 8).getString();
        int color = n > 0 ? CIAN : 0xFF8A919B;
        // The text width is scaled by 1.3 to match the drawing scale, and 34 is added for the LED
        // and margins. The capsule is anchored on the right edge, 14 from the border.
        int w = Math.round(font.width(texto) * 1.3F) + 34;
        int x1 = ANCHO * 2 - 14, x0 = x1 - w;
        ChasisFino.capsula(g, x0, 10, x1, 32, color);
        InstrumentosFinos.led(g, x0 + 12, 21, 3, color, n > 0);
        TextoFino.dibujar(g, font, texto, x0 + 24, 15, color, 1.3F);
    }

    /**
     * La placa: cuadrícula decorativa, bus maestro, controlador con reloj de pulso y las ocho
     * ramas del bus con partículas que fluyen hacia cada bahía ocupada.
     */
    private void placa(GuiGraphics g, float t) {
        // Fondo de la placa.
        g.fillGradient(9, PY0, 591, 300, 0xFF070A10, 0xFF0A0E16);

        // Cuadrícula decorativa y huellas de componentes en posiciones pseudoaleatorias fijas.
        DibujoGui.lote(g, () -> {
            for (int x = 29; x < 587; x += 24)
                DibujoGui.rect(g, x, PY0 + 2, x + 1, 298, DibujoGui.alfa(CIAN, 9));
            for (int y = PY0 + 20; y < 296; y += 24)
                DibujoGui.rect(g, 13, y, 587, y + 1, DibujoGui.alfa(CIAN, 9));
            // The seed is fixed, so the footprints land in the same place on every frame and do
            // not flicker.
            long semilla = 49589L;
            for (int k = 0; k < 46; k++) {
                // This is a 64-bit linear congruential step. The overflow wraps around, and the
                // unsigned shifts keep the modulos non-negative.
                semilla = semilla * 6364136223846793005L + 1442695040888963407L;
                int x = 19 + (int) ((semilla >>> 33) % 562L);
                int y = 50 + (int) ((semilla >>> 20) % 240L);
                // La zona del controlador queda libre.
                if (y > 146 && y < 198 && x > 210 && x < 390)
                    continue;
                // The orientation is taken from the low bits of the seed: an 8x4 or 4x8 rectangle.
                boolean ancho = (semilla & 4L) != 0L;
                DibujoGui.rect(g, x, y, x + (ancho ? 8 : 4), y + (ancho ? 4 : 8), 0xFF161B26);
            }
        });

        // The master bus only spans from bay 0's column to bay 3's column. The bottom row shares
        // those columns.
        int bx0 = centroX(0), bx1 = centroX(3);
        // Bus maestro y caja del controlador.
        g.fill(bx0, BUS_Y - 2, bx1, BUS_Y + 2, 0xFF1D2433);
        g.fill(bx0, BUS_Y - 1, bx1, BUS_Y, 0xFF2A3347);
        g.fill(CTRL_X - 52, BUS_Y - 24, CTRL_X + 52, BUS_Y + 24, 0xFF0A0C10);
        g.fill(CTRL_X - 50, BUS_Y - 22, CTRL_X + 50, BUS_Y + 22, 0xFF3A414B);
        g.fillGradient(CTRL_X - 48, BUS_Y - 20, CTRL_X + 48, BUS_Y + 20, 0xFF161B26, 0xFF0E1219);
        // Patas del controlador, arriba y abajo.
        for (int k = 0; k < 6; k++) {
            g.fill(CTRL_X - 44 + k * 16, BUS_Y - 26, CTRL_X - 40 + k * 16, BUS_Y - 24, 0xFF8A919B);
            g.fill(CTRL_X - 44 + k * 16, BUS_Y + 24, CTRL_X - 40 + k * 16, BUS_Y + 26, 0xFF8A919B);
        }
        TextoFino.centrado(g, font,
                Component.translatable("gui.celestech.banco_chips.controlador").getString(),
                CTRL_X, BUS_Y - 14, AMARILLO, 1.2F);
        // Reloj de pulso: diez LEDs; una luz recorre la fila.
        int pulso = (int) (t * 8) % 10;
        for (int k = 0; k < 10; k++)
            g.fill(CTRL_X - 44 + k * 9, BUS_Y + 6, CTRL_X - 38 + k * 9, BUS_Y + 10,
                    k == pulso ? CIAN : 0xFF1C2230);

        for (int i = 0; i < 8; i++) {
            int cx = centroX(i), cy = centroY(i);
            // Top-row branches stop 58 below the bay centre and bottom-row branches stop 44 above
            // it, which keeps clear of the name, the rights and the label.
            boolean arriba = cy < BUS_Y;
            int yFin = arriba ? cy + 58 : cy - 44; // el rótulo de la bahía queda libre sobre cada una
            // y0 and y1 are ordered so that fill always gets a positive height, whichever side the
            // bay is on.
            int y0 = Math.min(BUS_Y, yFin), y1 = Math.max(BUS_Y, yFin);
            boolean viva = hayChip(i);
            int color = !viva ? 0xFF1D2433
                    : (datos(i) != null ? CIAN : AMARILLO); // grabado = cian, sin grabar = amarillo
            g.fill(cx - 1, y0, cx + 1, y1, DibujoGui.alfa(color, viva ? 200 : 255)); // bajada del bus
            g.fill(cx - 4, yFin - (arriba ? 3 : 0), cx + 4, yFin + (arriba ? 0 : 3), // conector
                    DibujoGui.alfa(color, viva ? 220 : 255));
            if (viva) {
                float largoBus = Math.abs(cx - CTRL_X), largoRama = Math.abs(yFin - BUS_Y);
                float total = largoBus + largoRama;
                for (int q = 0; q < 3; q++) {
                    // Particles go out from the controller along the bus and then down the branch.
                    // The three are spaced a third of the path apart, and i*17 offsets each bay.
                    // An unrecorded chip moves at half speed. total is never zero, because the
                    // branch always has length.
                    float d = (t * 90F * (datos(i) != null ? 1F : 0.5F) + q * total / 3F + i * 17) % total;
                    int px, py;
                    if (d < largoBus) { // por el bus hasta la vertical de la bahía
                        // signum picks the direction along the bus toward the bay's column, left
                        // or right of the controller.
                        px = Math.round(CTRL_X + Math.signum(cx - CTRL_X) * d);
                        py = BUS_Y;
                    } else { // por la rama hacia la bahía
                        px = cx;
                        py = Math.round(BUS_Y + Math.signum(yFin - BUS_Y) * (d - largoBus));
                    }
                    g.fill(px - 2, py - 2, px + 2, py + 2, color);
                    g.fill(px - 1, py - 1, px + 1, py + 1, 0xFFFFFFFF);
                }
            }
        }
        // Esquinas cian del panel de bahías.
        DibujoGui.esquinasCaja(g, 13, 46, 587, 294, 12, DibujoGui.alfa(CIAN, 140));
    }

    /** Bahía: marco, LED de estado, rótulo, propietario y derechos iluminados. */
    private void bahia(GuiGraphics g, int i, float t) {
        int cx = centroX(i), cy = centroY(i);
        DatosChipSeguridad d = datos(i);
        boolean hay = hayChip(i);
        int color = !hay ? 0xFF242C3D : (d != null ? CIAN : AMARILLO);

        // Sombra y marco que enmarca el slot; el marco respira si hay chip.
        g.fill(cx - 22, cy - 22, cx + 22, cy + 22, 0xFF0A0C10);
        g.fill(cx - 20, cy - 20, cx + 20, cy + 20,
                DibujoGui.alfa(color, hay ? Math.round(200 + 55 * Mth.sin(t * 3 + i)) : 255));
        g.fill(cx - 19, cy - 19, cx + 19, cy + 19, 0xFF0E1219);

        // LED de estado y rótulo "BAHÍA n".
        InstrumentosFinos.led(g, cx + 16, cy - 16, 3,
                hay ? (d != null ? VERDE_IFF : AMARILLO) : APAGADO, hay);
        TextoFino.centrado(g, font,
                Component.translatable("gui.celestech.banco_chips.bahia", i + 1)
                        .getString().toUpperCase(Locale.ROOT), cx, cy - 36,
                hay ? color : 0xFF8A919B, 1F);
        // Propietario del chip, escalado si desborda el ancho.
        String nombre = !hay ? Component.translatable("gui.celestech.banco_chips.vacia").getString()
                : d == null ? Component.translatable("gui.celestech.banco_chips.sin_grabar")
                        .getString() : d.nombrePropietario().toUpperCase(Locale.ROOT);
        // The scale is capped at 1.25 and shrunk so the name fits in 112 fine pixels. Max(1, …)
        // stops a division by zero on empty text.
        float escala = Math.min(1.25F, 112F / Math.max(1, font.width(nombre)));
        TextoFino.centrado(g, font, nombre, cx, cy + 26, hay ? color : 0xFF8A919B, escala);

        // Derechos: sigla y barra; el activo se ilumina con su color propio.
        PermisoSeguridad[] todos = PermisoSeguridad.values();
        for (int k = 0; k < todos.length; k++) {
            boolean activo = d != null && todos[k].activo(d.permisos());
            // Each right takes a 24-pixel column starting 60 left of the centre. Five rights fill
            // the 120-pixel width exactly.
            int px = cx - 60 + k * 24;
            TextoFino.dibujar(g, font, todos[k].sigla(), px + 1, cy + 42,
                    activo ? todos[k].colorIcono() : 0xFF3A414B, 0.8F);
            g.fill(px, cy + 51, px + 21, cy + 53,
                    activo ? todos[k].colorIcono() : 0xFF1C2230);
        }
    }

    /** Panel fino con la ficha de la bahía bajo el puntero, con los derechos legibles. */
    private void fichaBajoRaton(GuiGraphics g, int mxf, int myf) {
        // No card is drawn while the mouse is outside the window.
        if (DibujoGui.fueraDeVentana()) return;
        for (int i = 0; i < 8; i++) {
            int cx = centroX(i), cy = centroY(i);
            boolean hay = hayChip(i);
            // The hover area is wider than the bay and takes in the label, the name and the rights
            // bar.
            if (mxf < cx - 62 || mxf > cx + 62 || myf < cy - 40 || myf > cy + 56) continue;
            // Over a placed chip, the card yields to the slot, which shows its own tooltip.
            if (hay && myf < cy + 22) return; // sobre un chip colocado no se muestra la ficha
            DatosChipSeguridad d = datos(i);
            List<String> l = new ArrayList<>();
            List<Integer> cs = new ArrayList<>();
            l.add(Component.translatable("gui.celestech.banco_chips.bahia", i + 1).getString());
            cs.add(AMARILLO);
            // l and cs move together, one colour for each line. They must stay the same length.
            if (!hay) { l.add(Component.translatable("gui.celestech.banco_chips.ficha_vacia").getString()); cs.add(0xFF8A919B); }
            else if (d == null) { l.add(Component.translatable("gui.celestech.banco_chips.ficha_blanco").getString()); cs.add(AMARILLO); }
            else {
                l.add(Component.translatable("gui.celestech.banco_chips.ficha_red", d.nombrePropietario()).getString());
                cs.add(CIAN);
                for (PermisoSeguridad p : PermisoSeguridad.values())
                    if (p.activo(d.permisos())) { l.add("+ " + p.textoNombre().getString()); cs.add(p.colorIcono()); }
            }
            ChasisFino.nota(g, font, mxf, myf, l, cs, ANCHO * 2, ALTO * 2);
            // Only the first bay whose area contains the pointer is shown.
            return;
        }
    }
}

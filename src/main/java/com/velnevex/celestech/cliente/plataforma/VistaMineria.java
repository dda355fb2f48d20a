/*
 * Draws the mining platform's client GUI, rebuilding drone states, inventory and trips from
 * Mineria on every call from the parameters, the withdrawal tick and the current tick. dibujar
 * paints three panels in order: the live scan of the body with ship, veins and drones, then the
 * fleet cards, then the hold. cargamento and descarga paint an IItemHandler's contents on their
 * own panels. Item icons are not drawn here but queued per frame: the caller clears them with
 * nuevoFotograma, paints, then reads iconos. Tooltips go out through the Notas callback as each
 * element is drawn, and the only cached data are the mineral stacks and the body's precomputed
 * relief.
 */
package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.espacio.Composicion;
import com.velnevex.celestech.espacio.Mineria;
import com.velnevex.celestech.espacio.TipoCuerpo;
import com.velnevex.celestech.util.Curvas;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Dibuja la plataforma de minería:
 *   · VISTA EN VIVO: el cuerpo con su relieve, la nave con su muelle, las vetas y los drones yendo,
 *     picando y volviendo.
 *   · FLOTA: una tarjeta por dron con su fase y su progreso.
 *   · BODEGA: unidades extraídas por mineral y reserva que le queda al cuerpo.
 * Además pinta el panel del cargamento recibido y el de la zona de descarga.
 */
final class VistaMineria {

    // ── geometría (coordenadas locales del panel) ──────────────────────────────────────────────────
    private static final int VX0 = 10, VY0 = 40, VX1 = 336, VY1 = 206;   // vista en vivo
    private static final int FX0 = 10, FY0 = 210, FX1 = 336, FY1 = 258;  // flota
    private static final int BX0 = 342, BY0 = 40, BX1 = 592, BY1 = 192;  // bodega
    /**
     * The scan window lies inside the live view; everything drawn between recortar and
     * soltarRecorte in vistaEnVivo is clipped around it.
     */
    private static final int WX0 = 14, WY0 = 60, WX1 = 332, WY1 = 190;  // ventana del escaneo

    // el muelle, a la izquierda; el cuerpo, a la derecha
    private static final int MUELLE_X = 72, MUELLE_Y = 124;
    /**
     * radio scales AST_R by between 0.825 and 1.175, so the silhouette spans roughly 43 to 61 px
     * from the centre; generarRelieve scans out to AST_R + 10 = 62 px to cover the widest bulge.
     */
    private static final int AST_X = 254, AST_Y = 125, AST_R = 52;      // radio base; el real lo da el relieve

    /** Panel del cargamento y su botón de recoger, en el GUI. */
    static final int CX0 = 200, CY0 = 40, CX1 = 402, CY1 = 258, RX0 = 210, RY0 = 222, RX1 = 392, RY1 = 250;

    // ── color fino de la vista ─────────────────────────────────────────────────────────────────────
    private static final int FILO = 0xFF2C333C;
    private static final int CIAN = 0xFF7FD8E8;
    /**
     * FONDO is both the window background and the dark end of the relief blend, so unlit relief
     * cells fade into the window.
     */
    private static final int FONDO = 0xFF05070A;

    /** Un icono de pila que se pinta al final. Se acumula en el fotograma. */
    record Icono(ItemStack pila, int x, int y, float escala) {
        /**
         * Default scale used by iconoDe, the hold rows and descarga; cargamento passes its own
         * enlarged scale.
         */
        Icono(ItemStack pila, int x, int y) { this(pila, x, y, 0.44F); }
    }

    /** Nota de tooltip: rectángulo del panel y las líneas a dibujar sobre él. */
    interface Notas { void poner(int x0, int y0, int x1, int y1, String[] lineas, int[] colores); }

    /** Iconos del fotograma en curso. */
    private final List<Icono> iconos = new ArrayList<>();

    /**
     * Every paint method only appends icons, so this must run at the start of each frame or icons
     * from earlier frames pile up.
     */
    void nuevoFotograma() { iconos.clear(); }
    /**
     * Returns the live list, not a copy; drawing it after all panels puts the icons on top of the
     * fills.
     */
    List<Icono> iconos() { return iconos; }
    /**
     * Queues the mineral's cached stack at the default scale.
     */
    void iconoDe(Mineria.Mineral m, int x, int y) { iconos.add(new Icono(pila(m), x, y)); }

    /**
     * One ItemStack per mineral, created lazily by pila and reused on every frame for icons and
     * hover names.
     */
    private final Map<Mineria.Mineral, ItemStack> pilas = new EnumMap<>(Mineria.Mineral.class);
    // Relieve precalculado del cuerpo actual; se regenera solo al cambiar de cuerpo.
    private long semillaRelieve = Long.MIN_VALUE;
    /**
     * Five ints per cell in the order x0, y0, x1, y1, colour; cuerpo walks it in steps of five.
     */
    private int[] relieve = new int[0];    // rectángulos (x0,y0,x1,y1,color) en coordenadas del panel

    /**
     * Every key gets the "plataforma.celestech." prefix, so callers pass only the suffix, for
     * example "min_bodega".
     */
    private static String tr(String clave, Object... args) {
        return Component.translatable("plataforma.celestech." + clave, args).getString();
    }

    private ItemStack pila(Mineria.Mineral m) {
        // The mineral's item id is parsed and looked up in the item registry; an id with no
        // registered item falls back to a barrier stack instead of failing.
        return pilas.computeIfAbsent(m, k -> {
            Item item = BuiltInRegistries.ITEM
                    .getOptional(ResourceLocation.parse(k.item()))
                    .orElse(Items.BARRIER);
            return new ItemStack(item);
        });
    }

    private static String tiempo(int ticks) {
        // Ticks become whole seconds at 20 per second, and negatives clamp to zero. For example,
        // 2530 ticks gives 126 s and "2:06"; -40 ticks gives "0:00".
        int s = Math.max(0, ticks / 20);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Pseudoaleatorio estable por (semilla, clave): las vetas no brincan de posición. */
    private static float azar(int a, int b) {
        // Both inputs are mixed by multiplication and xor-shifts, so the same (a, b) pair gives
        // the same value on every frame, which keeps stars, veins, craters and grain fixed.
        int h = a * 0x165667B1 + b * 0x27D4EB2F;
        h = (h ^ (h >>> 13)) * 0x4BF19F61;
        // The low 16 bits divided by 65535 give a value from 0 to 1 inclusive.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0f;
    }

    /** Color de cada fase: las maniobras etiquetadas de un vistazo. */
    private static int colorFase(Mineria.Fase f) {
        // A switch expression over the enum with no default, so every phase needs a colour here.
        return switch (f) {
            case EN_BASE -> 0xFF6A727C;     // gris: en reserva
            case SALIENDO -> 0xFF7FD8E8;    // cian: va hacia la veta
            case PICANDO -> 0xFFFFD27A;     // ámbar: trabajando
            case VOLVIENDO -> 0xFFFF9A3A;   // naranja: trae la carga
            case DEPOSITANDO -> 0xFF8FE3A8; // verde: descargando en el muelle
        };
    }

    /**
     * The key comes from the lower-case enum name; PICANDO becomes "min_fase.picando" before tr
     * adds the prefix.
     */
    private static String nombreFase(Mineria.Fase f) { return tr("min_fase." + f.name().toLowerCase(Locale.ROOT)); }

    // ── pintado ────────────────────────────────────────────────────────────────────────────────────

    /** Pinta las tres superficies. Los tooltips se registran al pintar cada elemento, vía {@code notas}. */
    void dibujar(GuiGraphics g, Font font, Mineria.Parametros p, int retirada, float tick, float t,
                 Notas notas) {
        // The end tick is computed once and shared by the live view's countdown and the hold.
        int fin = Mineria.finMineria(p, retirada);
        vistaEnVivo(g, font, p, retirada, tick, fin, t, notas);
        flota(g, font, p, retirada, tick, t, notas);
        bodega(g, font, p, retirada, tick, fin, t, notas);
    }

    // El mineral de cada veta lo decide Mineria.mineralDeVeta.
    private record Veta(float x, float y, float hx, float hy, Mineria.Mineral mineral) {}

    /** Radio del cuerpo en un ángulo: el base deformado por tres senos con fases sacadas de la semilla. */
    private static float radio(float ang, long semilla) {
        // Three 6-bit fields of the seed each give a phase of 0 to 6.3 radians, so bodies with
        // different seeds get differently placed bumps.
        float f1 = (semilla & 0x3FL) * 0.1f;
        float f2 = (semilla >> 6 & 0x3FL) * 0.1f;
        float f3 = (semilla >> 12 & 0x3FL) * 0.1f;
        // The three harmonics add at most 0.09 + 0.05 + 0.035 = 0.175, so with AST_R = 52 the
        // radius stays between about 42.9 and 61.1 px.
        return AST_R * (1 + 0.09f * Mth.sin(3 * ang + f1) + 0.05f * Mth.sin(5 * ang + f2)
                + 0.035f * Mth.sin(8 * ang + f3));
    }

    private static Veta veta(Mineria.Parametros p, int v) {
        // Seven veins spread over a 124-degree arc with up to ±6 degrees of seeded jitter: v = 0
        // is centred on -62 degrees, v = 3 on 0 and v = 6 on +62.
        float a = (float) Math.toRadians(-62 + 124.0 * v / 6 + (azar((int) p.semilla(), v) - 0.5f) * 12);
        // The cosine is negated, so every vein lands on the body's left side, facing the dock.
        float dx = -Mth.cos(a), dy = Mth.sin(a);     // hacia la izquierda: la ladera visible
        float ang = (float) Math.atan2(dy, dx);
        // The radius is taken at the vein's own angle, so the vein sits at 86 % of the true bumpy
        // surface and the hover point lies 12 px outside it.
        float rr = radio(ang, p.semilla());
        return new Veta(AST_X + dx * rr * 0.86f, AST_Y + dy * rr * 0.86f,
                AST_X + dx * (rr + 12), AST_Y + dy * (rr + 12), Mineria.mineralDeVeta(p, v));
    }

    // ── vista en vivo: el cuerpo, con la nave y los drones ────────────────────────────────────────

    private void vistaEnVivo(GuiGraphics g, Font font, Mineria.Parametros p, int retirada, float tick,
                             int fin, float t, Notas notas) {
        ChasisFino.panel(g, VX0, VY0, VX1, VY1);
        // The LED is lit while the sine exceeds -0.6, which holds for about 70 % of each cycle.
        InstrumentosFinos.led(g, VX0 + 14, VY0 + 10, 3, 0xFFFF6A5A, Mth.sin(t * 2.2f) > -0.6f);
        TextoFino.dibujar(g, font, tr("min_camara"), VX0 + 26, VY0 + 5, 0xFFC8CDD3, 1.05f);
        // For the first 80 ticks after arrival (tick minus ticksIda) the header shows the link
        // label in green; after that a non-negative retirada selects the withdrawal label in
        // amber, and otherwise the extracting label in cyan.
        float desdeLlegada = tick - p.ticksIda();
        String estadoEnlace = desdeLlegada < 80 ? tr("min_enlace")
                : retirada >= 0 ? tr("min_retirada_orden") : tr("min_extrayendo");
        TextoFino.derecha(g, font, estadoEnlace, VX1 - 10, VY0 + 5,
                desdeLlegada < 80 ? 0xFF8FE3A8 : retirada >= 0 ? 0xFFFFD27A : 0xFF7FD8E8, 1.05f);

        // Ventana del escaneo: marco y fondo; lo de dentro va recortado
        g.fill(WX0 - 2, WY0 - 2, WX1 + 2, WY1 + 2, FILO);
        // The window is a FILO border 2 px wide around a FONDO fill.
        g.fill(WX0, WY0, WX1, WY1, FONDO);
        // Stars are placed from the window's inner corner, 2 px in from the fill.
        int llx = WX0 + 2, lly = WY0 + 2;
        // Everything until soltarRecorte is clipped, so the comet tail, craters and drone paths
        // cannot spill past the window.
        DibujoGui.recortar(g, WX0 - 7, WY0 - 30, 166, 95);
        // The finally block releases the clip even if a drawing step throws, so later panels are
        // never left clipped.
        try {
        DibujoGui.lote(g, () -> {
            // Each of the 110 stars takes its position, drift speed, twinkle rate and brightness
            // from azar keyed by its index, so the field is the same on every frame.
            for (int i = 0; i < 110; i++) {          // estrellas que derivan despacio y titilan
                float vel = 0.012f + azar(i, 3) * 0.03f;
                // The drift per tick is vel, between 0.012 and 0.042 px, and the modulo 314 wraps
                // stars back to the left edge of the window.
                int sx = llx + (int) ((azar(i, 1) * 314 + tick * vel * 20 * 0.05f) % 314);
                int sy = lly + (int) (azar(i, 2) * 126);
                // brillo swings between -0.1 and 1.0, and the phase offset i keeps neighbouring
                // stars out of step.
                float brillo = 0.45f + 0.55f * Mth.sin(t * (0.8f + azar(i, 4)) + i);
                DibujoGui.rect(g, sx, sy, sx + 2, sy + 2,
                        DibujoGui.alfa(0xFFFFFFFF, Math.round((40 + 90 * azar(i, 5)) * brillo)));
            }
        });
        // Drawing order sets the layering: body, then ship and dock, then veins and drones on top.
        cuerpo(g, p, t);
        nave(g, tick, t);
        vetasYDrones(g, font, p, retirada, tick, t, notas);
        } finally { DibujoGui.soltarRecorte(g); }
        DibujoGui.esquinasCaja(g, WX0 + 3, WY0 + 3, WX1 - 4, WY1 - 4, 8,
                DibujoGui.alfa(CIAN, 120));

        // The inventory is sampled at the truncated integer tick, the same as in bodega.
        Mineria.Inventario inv = Mineria.inventario(p, retirada, (int) tick);
        // The 7 matches the fixed size of the vein arrays in vetasYDrones.
        TextoFino.dibujar(g, font, tr("min_vetas", 7, p.drones()), WX0 + 2, VY1 - 10,
                DibujoGui.alfa(0xFFC8CDD3, 200), 0.9f);
        // Once the end tick has passed, the difference goes negative and tiempo shows "0:00".
        TextoFino.derecha(g, font, tr("min_fin", tiempo(fin - (int) tick)), WX1 - 2, VY1 - 10,
                retirada >= 0 ? 0xFFFFD27A : 0xFFC8CDD3, 0.9f);
        TextoFino.centrado(g, font, tr("min_extraido", Numeros.miles(inv.total())),
                (WX0 + WX1) / 2, VY1 - 10, 0xFFFFC24D, 0.9f);
    }

    private void cuerpo(GuiGraphics g, Mineria.Parametros p, float t) {
        // El relieve solo se regenera al cambiar de cuerpo.
        if (semillaRelieve != p.semilla() * 31L + p.tipo().ordinal()) generarRelieve(p);

        // cometa: halo y cola de gas
        if (p.tipo() == TipoCuerpo.COMETA) {
            // Only comets get the halo and the gas tail, drawn before the relief so the body
            // covers their base.
            DibujoGui.brilloSuave(g, AST_X + 6, AST_Y, 70, 0xFF9FE7FF, 70);
            DibujoGui.lote(g, () -> {
                for (int i = 0; i < 46; i++) {
                    // The tail is 46 slices: u runs from 0 to about 0.98, the width grows from 6
                    // to about 32 px, alpha falls from 120 toward 0, and the slices step up and to
                    // the right of the body.
                    float u = i / 46f;
                    float ancho = 6 + 26 * u;
                    int a = Math.round(120 * (1 - u));
                    int x = Math.round(AST_X + 30 + u * 60);
                    // The sway is multiplied by u, so the tail stays fixed at the body and moves
                    // most at its tip.
                    int y = Math.round(AST_Y - 18 - u * 70 + Mth.sin(t * 1.5f + i * 0.4f) * 2 * u);
                    DibujoGui.rect(g, x - Math.round(ancho / 2), y - 2, x + Math.round(ancho / 2), y + 2,
                            DibujoGui.alfa(0xFFBFEFFF, a));
                }
            });
        }

        // The field is read into a local before the lambda so the batch draws the array that was
        // current at this point.
        int[] r = relieve;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < r.length; i += 5) DibujoGui.rect(g, r[i], r[i + 1], r[i + 2], r[i + 3], r[i + 4]);
        });
    }

    /** Relieve del cuerpo: silueta por semilla, diez cráteres y luz fija desde arriba a la izquierda. */
    private void generarRelieve(Mineria.Parametros p) {
        semillaRelieve = p.semilla() * 31L + p.tipo().ordinal();
        int base = p.tipo().color();
        int semilla = (int) p.semilla();
        // Ten craters, each with an x and y offset from the centre and a radius.
        int n = 10;
        float[][] crateres = new float[n][3];
        for (int k = 0; k < n; k++) {
            float ang = azar(semilla, 100 + k) * Mth.TWO_PI;
            // Crater centres lie between 0.15 and 0.85 of 0.85 · AST_R, about 6.6 to 37.6 px out,
            // and their radii run from 5 to 14 px.
            float dist = (0.15f + 0.7f * azar(semilla, 200 + k)) * (float) AST_R * 0.85f;
            crateres[k][0] = Mth.cos(ang) * dist;
            crateres[k][1] = Mth.sin(ang) * dist;
            crateres[k][2] = 5 + azar(semilla, 300 + k) * 9;
        }
        List<Integer> lista = new ArrayList<>();
        // The scan covers a 125-by-125 square in 3-by-2 px cells.
        final int rMax = AST_R + 10;
        for (int dy = -rMax; dy <= rMax; dy += 2)
            for (int x = -rMax; x <= rMax; x += 3) {
                // Each cell is tested at its centre, 1.5 px right and 1 px down from its corner.
                float cx = x + 1.5f, cy = dy + 1.0f;
                float dist = Mth.sqrt(cx * cx + cy * cy);
                float ang = (float) Math.atan2(cy, cx);
                float rr = radio(ang, p.semilla());
                // Cells whose centre is on or outside the bumpy silhouette are dropped, so the
                // body's outline follows radio.
                if (dist >= rr) continue;
                float nx = cx / rr, ny = cy / rr;                // normal en la silueta
                // nz is the height of a unit sphere at this fraction of the radius, so the centre
                // faces the viewer and the rim faces sideways.
                float nz = Mth.sqrt(Math.max(0, 1 - (dist / rr) * (dist / rr)));
                // Light is the dot product with a fixed direction up, left and toward the viewer,
                // clamped at zero, so the lower right falls to the 0.10 floor on the next line.
                float luz = Math.max(0, -0.55f * nx - 0.6f * ny + 0.58f * nz);   // luz fija arriba-izq
                // Per-cell grain between 0.88 and 1.12 gives the surface texture.
                float grano = 0.88f + 0.24f * azar(x + semilla, dy * 7);
                float v = (0.10f + 0.90f * luz) * grano;
                for (float[] c : crateres) {
                    float d = Mth.sqrt((cx - c[0]) * (cx - c[0]) + (cy - c[1]) * (cy - c[1]));
                    if (d < c[2]) {
                        // The outer 2.5 px of a crater is its rim. A cell whose offset from the
                        // crater centre points toward the light gets a brighter rim (1.35) but a
                        // darker floor (0.55); the opposite side gets 0.70 on the rim and 0.75
                        // inside.
                        boolean aro = d > c[2] - 2.5f;
                        // el borde iluminado del aro mira a la luz
                        float lado = (cx - c[0]) * -0.55f + (cy - c[1]) * -0.6f;
                        v *= aro ? (lado > 0 ? 1.35f : 0.70f) : (lado > 0 ? 0.55f : 0.75f);
                    }
                }
                lista.add(AST_X + x); lista.add(AST_Y + dy); lista.add(AST_X + x + 3); lista.add(AST_Y + dy + 2);
                // The brightness is clamped to 0..1.2 and used as the blend factor from FONDO
                // toward the body type's colour.
                lista.add(DibujoGui.mezcla(FONDO, base, Mth.clamp(v, 0f, 1.2f)));
            }
        // Boxing during the build happens only on a rebuild; frames read the primitive array.
        this.relieve = lista.stream().mapToInt(Integer::intValue).toArray();
    }

    /** La nave, de perfil, con el muelle a su derecha. */
    private void nave(GuiGraphics g, float tick, float t) {
        // The hull spans x 26 to 58, the nose rounds off from row 64 to row 92, and the body runs
        // down to row 172.
        int x0 = 26, x1 = 58, cima = 64, hombro = 92, pie = 172;
        DibujoGui.lote(g, () -> {
            // casco claro, sombreado de babor a estribor; la base, más oscura
            float cx = 42f;
            for (int y = cima; y < pie; y++) {
                float mitad = 16f;
                if (y < hombro) { float u = (y - cima) / (float) (hombro - cima);
                    // A quarter-circle profile: at the top row u = 0 gives zero width, and at the
                    // shoulder u = 1 gives the full 16 px half-width.
                    mitad *= (float) Math.sqrt(Math.max(0, 1 - (1 - u) * (1 - u))); }
                int xa = Math.round(cx - mitad), xb = Math.round(cx + mitad);
                for (int x = xa; x < xb; x++) {
                    // Shading is quadratic across the hull, so the left side stays light and the
                    // right side darkens fastest; the bottom 22 rows switch to a darker pair of
                    // colours.
                    float u = (x - x0) / (float) (x1 - x0);              // 0 babor .. 1 estribor
                    int color = DibujoGui.mezcla(0xFFF0F2F5, 0xFF59606A, u * u * 0.92f + 0.04f);
                    if (y > pie - 22) color = DibujoGui.mezcla(0xFF6A727C, 0xFF2A2F37, u * u * 0.9f + 0.05f);
                    DibujoGui.rect(g, x, y, x + 1, y + 1, color);
                }
            }
            DibujoGui.rect(g, x0, hombro + 12, x1, hombro + 16, 0xFFFF8A1A);     // franja naranja superior
            DibujoGui.rect(g, x0, pie - 34, x1, pie - 30, 0xFFFF8A1A);            // franja naranja inferior
            DibujoGui.rect(g, x0, hombro + 28, x1, hombro + 29, 0xFF8A919B);      // filete gris
            DibujoGui.rect(g, x0, pie - 22, x1, pie - 21, 0xFF4A515B);            // filete oscuro
            // ventanilla
            DibujoGui.rect(g, x0 + 11, hombro - 14, x0 + 21, hombro - 8, 0xFF14181E);
            DibujoGui.rect(g, x0 + 12, hombro - 13, x0 + 15, hombro - 12, CIAN);
            // aletas
            DibujoGui.rect(g, x0 - 7, pie - 18, x0, pie + 6, 0xFF3A4048);
            DibujoGui.rect(g, x0 - 7, pie - 18, x0 - 6, pie + 6, 0xFF6C737D);
            DibujoGui.rect(g, x1, pie - 18, x1 + 7, pie + 6, 0xFF22262C);
            // tres toberas
            for (int k = 0; k < 3; k++) {
                // Three nozzles at x offsets 3, 12 and 21 from the hull's left edge.
                int nx = x0 + 3 + k * 9;
                DibujoGui.rect(g, nx, pie, nx + 6, pie + 4, 0xFF3A4048);
                DibujoGui.rect(g, nx - 1, pie + 4, nx + 7, pie + 9, 0xFF22262C);
                DibujoGui.rect(g, nx, pie + 4, nx + 6, pie + 6, 0xFF8A919B);
            }
        });
        // el muelle: marco, hueco oscuro con resplandor y borde naranja
        g.fill(MUELLE_X - 14, MUELLE_Y - 13, MUELLE_X, MUELLE_Y + 13, 0xFF3C424C);
        g.fill(MUELLE_X - 12, MUELLE_Y - 11, MUELLE_X - 2, MUELLE_Y + 11, 0xFF0A0C10);
        DibujoGui.brilloSuave(g, MUELLE_X - 8, MUELLE_Y, 14, 0xFFFFA84A, 70);
        g.fill(MUELLE_X - 2, MUELLE_Y - 13, MUELLE_X, MUELLE_Y + 13, 0xFFFF8A1A);
    }

    /** Punto sobre la curva cuadrática a→c→b (los drones salen y vuelven por un arco). */
    private static float[] bezier(float x0, float y0, float cx, float cy, float x1, float y1, float u) {
        // The three weights always add up to 1; u = 0 gives the start point, u = 1 the end point,
        // and u = 0.5 weighs them 0.25, 0.5 and 0.25.
        float a = (1 - u) * (1 - u), b = 2 * (1 - u) * u, c = u * u;
        return new float[]{a * x0 + b * cx + c * x1, a * y0 + b * cy + c * y1};
    }

    /** Posición del dron en el escaneo según su fase, o null en base.
     *  Sale del muelle y vuelve a él por un arco; picando, oscila junto a la veta;
     *  al depositar entra en el muelle. */
    private static float[] posicion(Mineria.EstadoDron e, Veta v, int d, float t) {
        // Callers skip EN_BASE drones before calling, so a null here never reaches them.
        if (e.fase() == Mineria.Fase.EN_BASE) return null;
        // d % 4 gives offsets of -16.5, -5.5, 5.5 and 16.5 px, so up to four drones heading to the
        // same vein fly separate arcs.
        float lateral = (d % 4 - 1.5f) * 11;          // cada dron, un arco algo distinto
        float cx = (MUELLE_X + v.hx()) / 2 + 0;
        // The control point is the midpoint between dock and hover point, raised 14 px and shifted
        // by the lateral offset; outbound and return use the same point, so a drone retraces its
        // arc.
        float cy = (MUELLE_Y + v.hy()) / 2 - 14 - lateral;   // punto de control por encima de la recta
        float u = (float) e.progreso();
        return switch (e.fase()) {
            // Progress is eased with Curvas.suave before sampling, and the return leg reverses the
            // endpoints.
            case SALIENDO -> bezier(MUELLE_X, MUELLE_Y, cx, cy, v.hx(), v.hy(), Curvas.suave(u));
            case PICANDO -> new float[]{
                    v.hx() + 2.5f * Mth.sin(t * 3 + d),
                    v.hy() + 2.5f * Mth.cos(t * 2.3f + d * 1.7f)};
            case VOLVIENDO -> bezier(v.hx(), v.hy(), cx, cy, MUELLE_X, MUELLE_Y, Curvas.suave(u));
            // Only DEPOSITANDO reaches the default case: the drone slides from the dock mouth up
            // to 11 px inside it.
            default -> new float[]{MUELLE_X - 11 * Curvas.suave(u), MUELLE_Y};
        };
    }

    private void vetasYDrones(GuiGraphics g, Font font, Mineria.Parametros p, int retirada, float tick,
                              float t, Notas notas) {
        Veta[] vetas = new Veta[7];
        boolean[] pica = new boolean[7];
        int n = p.drones();
        // States are computed once here so the veins can know which ones are being mined before
        // any drone is drawn.
        Mineria.EstadoDron[] estados = new Mineria.EstadoDron[n];
        for (int d = 0; d < n; d++) {
            estados[d] = Mineria.estado(p, retirada, d, tick);
            // Mineria must return a vein index of 0 to 6, since it indexes these seven-slot
            // arrays.
            if (estados[d].fase() == Mineria.Fase.PICANDO) pica[estados[d].veta()] = true;
        }
        for (int v = 0; v < vetas.length; v++) {
            vetas[v] = veta(p, v);
            Veta ve = vetas[v];
            int color = ve.mineral().color();
            // Each vein pulses between 0.5 and 1.0 of its glow alpha, out of step with its
            // neighbours.
            float respiro = 0.75f + 0.25f * Mth.sin(t * 1.6f + v * 1.3f);
            // la veta brilla con un halo de su color y un núcleo más claro
            DibujoGui.brilloSuave(g, Math.round(ve.x()), Math.round(ve.y()), pica[v] ? 15 : 10, color,
                    Math.round((pica[v] ? 150 : 95) * respiro));
            // Final copy of the index for the lambda, which keys the motes by vein so they stay in
            // place.
            final int vi = v;
            DibujoGui.lote(g, () -> {
                int x = Math.round(ve.x()), y = Math.round(ve.y());
                DibujoGui.rect(g, x - 2, y - 1, x + 3, y + 2, DibujoGui.mezcla(color, 0xFFFFFFFF, 0.35f));
                DibujoGui.rect(g, x - 1, y - 2, x + 2, y + 3, DibujoGui.mezcla(color, 0xFFFFFFFF, 0.35f));
                for (int k = 0; k < 4; k++) {          // motas sueltas alrededor de la veta
                    // Four motes scatter up to ±7 px horizontally and ±5 px vertically around the
                    // vein.
                    int sx = x + Math.round((azar(vi, 10 + k) - 0.5f) * 14);
                    int sy = y + Math.round((azar(vi, 20 + k) - 0.5f) * 10);
                    DibujoGui.rect(g, sx, sy, sx + 2, sy + 1, DibujoGui.alfa(color, 200));
                }
            });
            // The tooltip is an 18-by-18 box centred on the vein.
            notas.poner(Math.round(ve.x()) - 9, Math.round(ve.y()) - 9,
                    Math.round(ve.x()) + 9, Math.round(ve.y()) + 9,
                    new String[]{tr("min_veta", v + 1), pila(ve.mineral()).getHoverName().getString(),
                            pica[v] ? tr("min_picando") : tr("min_libre")},
                    new int[]{color, 0xFFC8CDD3, pica[v] ? 0xFFFFD27A : 0xFF8A919B});
        }

        // Set when any drone is depositing, so the dock glow is drawn once after the loop instead
        // of once per drone.
        boolean entrando = false;
        for (int d = 0; d < n; d++) {
            Mineria.EstadoDron e = estados[d];
            if (e.fase() == Mineria.Fase.EN_BASE) continue;
            Veta ve = vetas[e.veta()];
            float[] pos = posicion(e, ve, d, t);
            int x = Math.round(pos[0]), y = Math.round(pos[1]);
            int color = e.mineral().color();
            if (e.fase() == Mineria.Fase.PICANDO) {
                // rayo del dron a la veta y chispas
                float pulso = 0.6f + 0.4f * Mth.sin(t * 14 + d * 2);
                int laser = DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.5f),
                        Math.round(190 * pulso));
                // Two lines, the second shifted 1 px right and fainter, make the beam two pixels
                // wide; pulso varies it between 0.6 and 1.0 of full alpha.
                DibujoGui.linea(g, x, y + 2, ve.x(), ve.y(), laser);
                DibujoGui.linea(g, x + 1, y + 2, ve.x() + 1, ve.y(), DibujoGui.alfa(color, Math.round(110 * pulso)));
                final int di = d;
                DibujoGui.lote(g, () -> {
                for (int k = 0; k < 5; k++) {
                    // Each spark's ph runs from 0 to 1 and repeats, moving it out to 11 px while
                    // it fades.
                    float ph = (t * 2.6f + azar(di, k) * 3 + k * 0.37f) % 1f;
                    // The integer part of the same expression counts completed cycles and feeds
                    // azar, so each spark picks a new direction every time it restarts.
                    float ang = azar(k, di * 3 + (int) (t * 2.6f + azar(di, k) * 3 + k * 0.37f)) * Mth.TWO_PI;
                    int sx = Math.round(ve.x() + Mth.cos(ang) * 11 * ph);
                    int sy = Math.round(ve.y() + Mth.sin(ang) * 11 * ph);
                    DibujoGui.rect(g, sx, sy, sx + 2, sy + 2,
                            DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.6f), Math.round(220 * (1 - ph))));
                }
                });
            } else if (e.fase() == Mineria.Fase.SALIENDO || e.fase() == Mineria.Fase.VOLVIENDO) {
                // estela breve: posiciones recientes con alfa decreciente
                for (int k = 1; k <= 6; k++) {
                    // Six past states sampled 2.2 ticks apart; alpha falls from 128 at k = 1 to 18
                    // at k = 6.
                    Mineria.EstadoDron ant = Mineria.estado(p, retirada, d, tick - k * 2.2f);
                    // Past samples in a different phase are skipped, so the trail never jumps
                    // between the outbound and return arcs.
                    float[] q = ant.fase() == e.fase() ? posicion(ant, ve, d, t) : null;
                    if (q != null) DibujoGui.rect(g, Math.round(q[0]), Math.round(q[1]), Math.round(q[0]) + 2,
                            Math.round(q[1]) + 2, DibujoGui.alfa(0xFFFFB45A, 150 - k * 22));
                }
            }
            if (e.fase() == Mineria.Fase.DEPOSITANDO) entrando = true;
            // al depositar, el dron se encoge mientras entra en el muelle
            float escala = e.fase() == Mineria.Fase.DEPOSITANDO ? 1.0f - 0.5f * (float) e.progreso() : 1.0f;
            dron(g, x, y, d, e, color, t, escala);
            // The drone's hover box reaches 2 px lower than it does higher, where the cargo block
            // sits.
            notas.poner(x - 6, y - 6, x + 6, y + 8,
                    new String[]{tr("min_dron", d + 1), nombreFase(e.fase()),
                            pila(e.mineral()).getHoverName().getString()},
                    new int[]{colorFase(e.fase()), 0xFFC8CDD3, color});
        }
        // One green glow on the dock if at least one drone is unloading this frame.
        if (entrando) DibujoGui.brilloSuave(g, MUELLE_X - 10, MUELLE_Y, 18, 0xFF8FE3A8, 55);

        // Deposit labels are drawn last so they sit above the drones.
        depositos(g, font, p, retirada, tick);
    }

    /** Dron: casco con franja naranja, luz del lado hacia el que avanza, estela de propulsor en
     *  tránsito y, de vuelta, su carga tintada del mineral. */
    private static void dron(GuiGraphics g, int x, int y, int d, Mineria.EstadoDron e, int mineral,
                             float t, float escala) {
        // At full scale a = 4 and b = 2, giving a hull 9 px wide and 5 tall; at escala 0.5, a = 2
        // and b = 1.
        int a = Math.round(4.0f * escala), b = Math.round(1.5f * escala);   // casco 9×5
        boolean carga = e.fase() == Mineria.Fase.VOLVIENDO || e.fase() == Mineria.Fase.DEPOSITANDO;
        boolean yendo = e.fase() == Mineria.Fase.SALIENDO;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x - a, y - b, x + a + 1, y + b + 1, 0xFFD5DAE1);    // casco
            DibujoGui.rect(g, x - 1, y - b - 1, x + 2, y + b + 2, 0xFF9AA1AB);    // lomo
            DibujoGui.rect(g, x - a + 1, y - 3, x + a, y - 2, 0xFF6C737D);        // placas arriba/abajo
            DibujoGui.rect(g, x - a + 1, y + 3, x + a, y + 4, 0xFF6C737D);
            DibujoGui.rect(g, x - 1, y - b, x + 2, y + b + 1, 0xFFFF8A1A);        // franja naranja
            int luz = d % 2 == 0 ? 0xFFFF5A4A : 0xFF6AE88A;                       // luz roja/verde alterna
            // Outbound drones light their right side, toward the body; in every other phase the
            // light sits on the left, toward the dock.
            DibujoGui.rect(g, x + (yendo ? a : -a), y - 1, x + (yendo ? a : -a) + 1, y + 1,
                    DibujoGui.alfa(luz, Math.round(160 + 95 * Mth.sin(t * 4 + d)))); // del lado del avance
            if (e.fase() == Mineria.Fase.SALIENDO || e.fase() == Mineria.Fase.VOLVIENDO) {
                // The exhaust sits on the side opposite the light and adds a fainter 2 px tail
                // farther out.
                int sx = yendo ? x - a - 2 : x + a + 1;                           // propulsor, detrás
                DibujoGui.rect(g, sx, y - 1, sx + 2, y + 1, 0xFFFFB45A);
                DibujoGui.rect(g, yendo ? sx - 2 : sx + 2, y, yendo ? sx : sx + 4, y + 1,
                        DibujoGui.alfa(0xFFFFB45A, 120));
            }
            // Returning and depositing drones show a cargo block in the mineral's colour under the
            // hull.
            if (carga) {                                                          // carga tintada del mineral
                DibujoGui.rect(g, x - 2, y + b + 2, x + 3, y + b + 6, 0xFF14181E);
                DibujoGui.rect(g, x - 1, y + b + 3, x + 2, y + b + 5, mineral);
                DibujoGui.rect(g, x - 1, y + b + 3, x, y + b + 4, DibujoGui.mezcla(mineral, 0xFFFFFFFF, 0.6f));
            }
        });
    }

    /** Textito "+500" que sube y se desvanece donde cayó la remesa. */
    private void depositos(GuiGraphics g, Font font, Mineria.Parametros p, int retirada, float tick) {
        // A negative retirada is passed as Integer.MAX_VALUE, the same conversion bodega uses.
        for (Mineria.Viaje v : Mineria.viajes(p, retirada < 0 ? Integer.MAX_VALUE : retirada)) {
            // The loop stops at the first trip after the current tick, so it relies on viajes
            // returning trips in tick order.
            if (v.tick() > tick) break;
            float edad = tick - v.tick();
            if (edad > 70) continue;
            // Each label lives 70 ticks, rising 26 px on an eased curve as alpha falls with 1 −
            // u²; at 35 ticks, u = 0.5 and alpha is about 191.
            float u = edad / 70f;
            // dron % 3 spreads labels 12 px apart horizontally and dron % 2 lifts every other one
            // 8 px, so simultaneous deposits do not stack.
            TextoFino.centrado(g, font, "+" + v.unidades(),
                    MUELLE_X + 24 + v.dron() % 3 * 12,
                    Math.round(MUELLE_Y - 22 - 26 * Curvas.suave(u) - v.dron() % 2 * 8),
                    DibujoGui.alfa(v.mineral().color(), Math.round(255 * (1 - u * u))), 1.0f);
        }
    }

    // ── flota: una tarjeta por dron, con su fase y su carga ───────────────────────────────────────

    private void flota(GuiGraphics g, Font font, Mineria.Parametros p, int retirada, float tick, float t,
                       Notas notas) {
        ChasisFino.panel(g, FX0, FY0, FX1, FY1);
        int n = p.drones();
        TextoFino.dibujar(g, font, tr("min_flota", n), FX0 + 8, FY0 + 5, 0xFFFF9A3A, 1.0f);
        // The legend lists the four active phases only; EN_BASE cards have their own grey styling.
        Mineria.Fase[] fases = {Mineria.Fase.SALIENDO, Mineria.Fase.PICANDO,
                Mineria.Fase.VOLVIENDO, Mineria.Fase.DEPOSITANDO};
        int x = FX0 + 200;
        for (Mineria.Fase f : fases) {
            g.fill(x, FY0 + 8, x + 5, FY0 + 13, colorFase(f));
            String nombre = nombreFase(f);
            TextoFino.dibujar(g, font, nombre, x + 8, FY0 + 5, DibujoGui.alfa(0xFFC8CDD3, 190), 0.7f);
            // Each entry advances by swatch, scaled text width and a 7 px gap, so translated names
            // of any length stay apart.
            x += 8 + Math.round(font.width(nombre) * 0.7f) + 7;
        }
        // Cards share the panel's inner width equally; with 5 drones each gets (326 − 16) / 5 = 62
        // px, drawn 59 wide to leave a gap.
        int ancho = (FX1 - FX0 - 16) / n;
        for (int d = 0; d < n; d++) {
            Mineria.EstadoDron e = Mineria.estado(p, retirada, d, tick);
            int x0 = FX0 + 8 + d * ancho, x1 = x0 + ancho - 3;
            int y0 = FY0 + 20, y1 = FY1 - 5;
            int color = colorFase(e.fase());
            // A phase-coloured border one pixel wide around a dark card.
            g.fill(x0, y0, x1, y1, DibujoGui.alfa(color, 150));
            g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF0F1217);
            TextoFino.dibujar(g, font, String.valueOf(d + 1), x0 + 3, y0 + 3,
                    e.fase() == Mineria.Fase.EN_BASE ? 0xFF8A919B : 0xFFC8CDD3, 0.85f);
            // muestra: el color de su mena/carga
            if (e.fase() != Mineria.Fase.EN_BASE) {
                g.fill(x1 - 7, y0 + 4, x1 - 3, y0 + 8, e.mineral().color());
                // The progress bar fills the card's inner width in proportion to progreso; a drone
                // at base gets an empty track.
                g.fill(x0 + 2, y1 - 5, x0 + 2 + Math.round((x1 - x0 - 4) * (float) e.progreso()), y1 - 3, color);
            } else g.fill(x0 + 2, y1 - 5, x1 - 2, y1 - 3, 0xFF22262C);
            notas.poner(x0, y0, x1, y1,
                    new String[]{tr("min_dron", d + 1), nombreFase(e.fase()),
                            e.fase() == Mineria.Fase.EN_BASE ? tr("min_en_base")
                                    : pila(e.mineral()).getHoverName().getString()},
                    new int[]{color, 0xFFC8CDD3, e.fase() == Mineria.Fase.EN_BASE ? 0xFF8A919B
                            : e.mineral().color()});
        }
    }

    // ── bodega ─────────────────────────────────────────────────────────────────────────────────────

    private void bodega(GuiGraphics g, Font font, Mineria.Parametros p, int retirada, float tick, int fin,
                        float t, Notas notas) {
        ChasisFino.panel(g, BX0, BY0, BX1, BY1);
        Mineria.Inventario inv = Mineria.inventario(p, retirada, (int) tick);
        // The reachable amount is the lower of the body's reserve and the hold's capacity, shown
        // only in the reserve tooltip.
        int cap = Math.min(p.reserva(), p.capacidad());
        TextoFino.dibujar(g, font, tr("min_bodega"), BX0 + 8, BY0 + 5, 0xFFFF9A3A, 1.15f);
        TextoFino.derecha(g, font, Numeros.miles(inv.total()) + " / " + Numeros.miles(p.capacidad()),
                BX1 - 8, BY0 + 5, 0xFFC8CDD3, 1.10f);
        // barra de llenado de la bodega
        float lleno = inv.total() / (float) p.capacidad();
        InstrumentosFinos.barraSegmentada(g, BX0 + 8, BY0 + 22, BX1 - 8, BY0 + 32, 36, lleno,
                lleno > 0.92f ? 0xFFFFD27A : 0xFFFF9A3A);
        notas.poner(BX0 + 8, BY0 + 22, BX1 - 8, BY0 + 32,
                new String[]{tr("min_bodega"), Numeros.miles(inv.total()) + " / "
                        + Numeros.miles(p.capacidad()) + " u (" + Math.round(lleno * 100) + " %)",
                        tr("min_bodega_ayuda")},
                new int[]{0xFFFF9A3A, 0xFFC8CDD3, 0xFF8A919B});

        // una fila por mineral de la composición
        Composicion comp = p.composicion();
        List<Mineria.Mineral> filas = comp.minerales();
        // Rows shrink from 15 to 13 px when there are more than six minerals so the list still
        // fits above the reserve bar.
        int paso = filas.size() > 6 ? 13 : 15;
        // Starting at 1 keeps the bar division defined when nothing has been mined.
        int maximo = 1;
        for (Mineria.Mineral m : filas) maximo = Math.max(maximo, inv.de(m));
        int y = BY0 + 38;
        for (Mineria.Mineral m : filas) {
            int unidades = inv.de(m);
            int color = m.color();
            boolean hay = unidades > 0;
            // Rows alternate between two dark shades by their position in the composition list.
            g.fill(BX0 + 6, y, BX1 - 6, y + paso - 1, (filas.indexOf(m) & 1) == 0 ? 0xFF0C0F13 : 0xFF090B0E);
            iconos.add(new Icono(pila(m), BX0 + 10, y));               // el ítem real del mineral
            TextoFino.ajustado(g, font, pila(m).getHoverName().getString(), BX0 + 32, y + 3, 92,
                    hay ? 0xFFC8CDD3 : 0xFF8A919B, 0.95f);
            // barra relativa al mineral más grande, para leer la composición de un vistazo
            g.fill(BX0 + 128, y + 5, BX0 + 190, y + 9, 0xFF14181E);
            if (hay) {
                // Bars are relative to the largest mineral with a 2 px minimum; with 300 units
                // against a maximum of 1200, the bar is round(62 · 300 / 1200) = 16 px.
                int w = Math.max(2, Math.round(62f * unidades / maximo));
                g.fill(BX0 + 128, y + 5, BX0 + 128 + w, y + 9, color);
                g.fill(BX0 + 128, y + 5, BX0 + 128 + w, y + 6, DibujoGui.mezcla(color, 0xFFFFFFFF, 0.55f));
            }
            // carga del último viaje de este mineral, para que el número "salte"
            int ultimo = 0;
            float edad = 1000;
            // The scan keeps overwriting, so it ends with the latest trip of this mineral at or
            // before the current tick; edad stays 1000 if there is none.
            for (Mineria.Viaje v : Mineria.viajes(p, retirada < 0 ? Integer.MAX_VALUE : retirada)) {
                if (v.tick() > tick) break;
                if (v.mineral() == m) { ultimo = v.unidades(); edad = tick - v.tick(); }
            }
            TextoFino.derecha(g, font, Numeros.miles(unidades), BX1 - 10, y + 3,
                    hay ? 0xFFC8CDD3 : 0xFF8A919B, 1.0f);
            // The "+N" label sits left of the total and fades over 90 ticks.
            if (edad < 90) TextoFino.derecha(g, font, "+" + ultimo,
                    BX1 - 16 - Math.round(font.width(Numeros.miles(unidades)) * 1.0f), y + 3,
                    DibujoGui.alfa(color, Math.round(255 * (1 - edad / 90))), 0.9f);
            // The tooltip shows the mineral's share of the composition weight as a rounded
            // percentage.
            notas.poner(BX0 + 6, y, BX1 - 6, y + paso - 1,
                    new String[]{pila(m).getHoverName().getString(), Numeros.miles(unidades) + " u",
                            tr("min_mineral_ayuda",
                                    Math.round(100f * comp.peso(m) / comp.pesoTotal()))},
                    new int[]{color, 0xFFC8CDD3, 0xFF8A919B});
            y += paso;
        }

        // reserva que le queda al cuerpo
        float restante = (float) Mineria.reservaRestante(p, inv.total());
        int colorReserva = restante < 0.15f ? 0xFFFF6A5A : restante < 0.4f ? 0xFFFFD27A : 0xFF8FE3A8;
        g.fill(BX0 + 8, BY1 - 15, BX0 + 90, BY1 - 11, 0xFF14181E);
        g.fill(BX0 + 8, BY1 - 15, BX0 + 8 + Math.round(82f * restante), BY1 - 11, colorReserva);
        TextoFino.dibujar(g, font, tr("min_cuerpo", Math.round(restante * 100)), BX0 + 96, BY1 - 17,
                colorReserva, 0.9f);
        // The per-minute rate is formatted with a dot decimal separator whatever the client
        // locale.
        TextoFino.derecha(g, font,
                tr("min_ritmo", String.format(Locale.ROOT, "%.1f", Mineria.unidadesPorMinuto(p, retirada,
                        (int) tick))),
                BX1 - 10, BY1 - 17, 0xFFC8CDD3, 0.9f);
        notas.poner(BX0 + 8, BY1 - 20, BX1 - 8, BY1 - 6,
                new String[]{tr("min_cuerpo_titulo"), tr("min_cuerpo_ayuda", Numeros.miles(p.reserva())),
                        tr("min_tope_ayuda", Numeros.miles(cap))},
                new int[]{colorReserva, 0xFFC8CDD3, 0xFF8A919B});
    }

    /** Panel del cargamento recibido: ítems ordenados por cantidad y botón para recogerlo.
     *  Los iconos se acumulan en {@link #iconos()} y se pintan después. */
    void cargamento(GuiGraphics g, Font font, IItemHandler descarga, float t, boolean sobreBoton, Notas notas) {
        // The same rectangle as CX0..CY1, which the caller can use for hit-testing this panel.
        final int x0 = 200, y0 = 40, x1 = 402, y1 = 258;
        g.fill(x0, y0, x1, y1, 0xFF0F1217);
        ChasisFino.panel(g, x0, y0, x1, y1);
        Map<Item, Integer> total = new LinkedHashMap<>();
        for (int s = 0; s < descarga.getSlots(); s++) {
            ItemStack st = descarga.getStackInSlot(s);
            // Stacks are grouped by Item alone, so stacks of the same item in different slots add
            // into one row.
            if (!st.isEmpty()) total.merge(st.getItem(), st.getCount(), Integer::sum);
        }
        List<Map.Entry<Item, Integer>> orden = new ArrayList<>(total.entrySet());
        // Sorted by count, largest first; List.sort is stable, so ties keep slot order.
        orden.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        int suma = 0, maximo = 1;
        for (int v : total.values()) { suma += v; maximo = Math.max(maximo, v); }
        // marco que respira: "cargado y listo"
        float respira = 0.5f + 0.5f * (float) Math.sin(t * 2.4);
        // The frame alpha goes from 70 to 160 in the top byte; the colour bytes stay fixed.
        int marco = (Math.round(70 + 90 * respira) << 24) | 0xFF8A1F;
        g.fill(x0 + 2, y0 + 2, x1 - 2, y0 + 3, marco); g.fill(x0 + 2, y1 - 3, x1 - 2, y1 - 2, marco);
        g.fill(x0 + 2, y0 + 2, x0 + 3, y1 - 2, marco); g.fill(x1 - 3, y0 + 2, x1 - 2, y1 - 2, marco);
        TextoFino.dibujar(g, font, tr("cargamento_titulo"), x0 + 12, y0 + 10, 0xFF8FE3A8, 1.35f);
        TextoFino.dibujar(g, font, tr("cargamento_sub", Numeros.miles(suma), total.size()), x0 + 12, y0 + 27,
                0xFF8A919B, 0.9f);
        g.fill(x0 + 10, y0 + 38, x1 - 10, y0 + 39, 0xFF2A313B);
        int y = y0 + 44;
        // With this panel the list area is 216 − 84 = 132 px, so filas = 8 rows of at least 16 px.
        int area = (y1 - 42) - y, filas = Math.max(1, area / 16);
        int fila = 0;
        // Row height is the area split among the visible rows, clamped to 16..30; 3 items give 132
        // / 3 = 44, capped at 30.
        int paso = Math.min(30, Math.max(16, area / Math.max(1, Math.min(orden.size(), filas))));
        // A 30 px row gives 1.875, capped at 1.7, which enlarges the icon; text uses at most 1.15.
        float f = Math.min(1.7f, paso / 16f);   // con pocas filas, cada fila se agranda
        for (var e : orden) {
            // When items outnumber rows, the last row becomes a count of the rest; 12 items show 7
            // rows and then "5 more".
            if (fila == filas - 1 && orden.size() > filas) {
                TextoFino.dibujar(g, font, tr("cargamento_mas", orden.size() - fila), x0 + 12, y + 3, 0xFF8A919B, 0.9f);
                break;
            }
            if (fila >= filas) break;
            ItemStack pila = new ItemStack(e.getKey());
            g.fill(x0 + 8, y, x1 - 8, y + paso - 1, (fila++ & 1) == 0 ? 0xFF0C0F13 : 0xFF090B0E);
            // The icon is centred vertically, taking it as 14 px tall at scale f.
            iconos.add(new Icono(pila, x0 + 12, y + Math.round((paso - 1 - 14 * f) / 2f), 0.44f * f));
            int ty = y + Math.round((paso - 1 - 8 * Math.min(f, 1.15f)) / 2f);
            TextoFino.ajustado(g, font, pila.getHoverName().getString(), x0 + 12 + Math.round(15 * f), ty, 76, 0xFFC8CDD3, 0.95f * Math.min(f, 1.15f));
            // Quantity bars are up to 34 px, relative to the largest count, with a 2 px minimum.
            int w = Math.max(2, Math.round(34f * e.getValue() / maximo));
            int by = y + (paso - 1) / 2 - 2;
            g.fill(x0 + 120, by, x0 + 154, by + 5, 0xFF14181E);
            g.fill(x0 + 120, by, x0 + 120 + w, by + 5, 0xFF6FC7D8);
            TextoFino.derecha(g, font, Numeros.miles(e.getValue()), x1 - 14, ty, 0xFFC8CDD3, Math.min(f, 1.15f));
            y += paso;
        }
        // botón de recoger
        float p = sobreBoton ? 1.0f : respira;
        // The base colour moves from 0.4 to 1.0 of the way between the dark and light teal, and
        // the gradient runs from a lighter to a darker shade of it.
        int base = mezclar(0xFF0E5560, 0xFF22B8C8, 0.4f + 0.6f * p);
        g.fill(RX0 - 1, RY0 - 1, RX1 + 1, RY1 + 1, 0xFF9FE7F0);
        g.fillGradient(RX0, RY0, RX1, RY1, mezclar(base, 0xFFFFFFFF, 0.18f), mezclar(base, 0xFF000000, 0.30f));
        TextoFino.centrado(g, font, tr("cargamento_recoger"), (RX0 + RX1) / 2, RY0 + 5, 0xFFFFFFFF, 1.6f);
        TextoFino.centrado(g, font, tr("descarga_ayuda"), (RX0 + RX1) / 2, RY0 + 17, mezclar(0xFF9FE7F0, 0xFFFFFFFF, 0.3f), 0.8f);
        notas.poner(RX0, RY0, RX1, RY1,
                new String[]{tr("cargamento_recoger"), tr("recoger_ayuda", Numeros.miles(suma))},
                new int[]{0xFF9FE7F0, 0xFFC8CDD3});
    }

    /**
     * Each of the four ARGB bytes, alpha included, is blended separately and rounded;
     * mezclar(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF808080.
     */
    private static int mezclar(int a, int b, float k) {
        int r = 0;
        for (int s = 24; s >= 0; s -= 8) {
            int ca = (a >>> s) & 0xFF, cb = (b >>> s) & 0xFF;
            r |= Math.round(ca * (1 - k) + cb * k) << s;
        }
        return r;
    }

    /** Contenido del buzón de descarga, agrupado por ítem. Los iconos se acumulan en
     *  {@link #iconos()} y se pintan después. */
    void descarga(GuiGraphics g, Font font, IItemHandler descarga, int x0, int y0, int x1, int y1, Notas notas) {
        g.fill(x0, y0, x1, y1, 0xFF0F1217);
        ChasisFino.panel(g, x0, y0, x1, y1);
        // The same grouping by Item as cargamento, but rows stay in first-slot order instead of
        // being sorted by count.
        Map<Item, Integer> total = new LinkedHashMap<>();
        for (int s = 0; s < descarga.getSlots(); s++) {
            ItemStack st = descarga.getStackInSlot(s);
            if (!st.isEmpty()) total.merge(st.getItem(), st.getCount(), Integer::sum);
        }
        int suma = 0, maximo = 1;
        for (int v : total.values()) { suma += v; maximo = Math.max(maximo, v); }
        TextoFino.dibujar(g, font, tr("descarga_titulo"), x0 + 8, y0 + 6, 0xFFFF9A3A, 1.15f);
        TextoFino.derecha(g, font, tr("descarga_total", Numeros.miles(suma)), x1 - 8, y0 + 6, 0xFF8FE3A8, 1.10f);
        int y = y0 + 26, fila = 0;
        for (var e : total.entrySet()) {
            // Rows stop while a 16 px row still fits above the 22 px kept for the help line; any
            // other items are not listed.
            if (y + 16 > y1 - 22) break;
            ItemStack pila = new ItemStack(e.getKey());
            g.fill(x0 + 6, y, x1 - 6, y + 15, (fila++ & 1) == 0 ? 0xFF0C0F13 : 0xFF090B0E);
            iconos.add(new Icono(pila, x0 + 10, y));
            TextoFino.ajustado(g, font, pila.getHoverName().getString(), x0 + 32, y + 3, 74, 0xFFC8CDD3, 0.95f);
            int w = Math.max(2, Math.round(38f * e.getValue() / maximo));
            g.fill(x0 + 108, y + 5, x0 + 148, y + 10, 0xFF14181E);
            g.fill(x0 + 108, y + 5, x0 + 108 + w, y + 10, 0xFF6FC7D8);
            TextoFino.derecha(g, font, Numeros.miles(e.getValue()), x1 - 10, y + 3, 0xFFC8CDD3, 1.0f);
            y += 16;
        }
        // The help text is drawn at the foot of the panel, fitted to its inner width.
        TextoFino.ajustado(g, font, tr("descarga_ayuda"), x0 + 8, y1 - 15, x1 - x0 - 16, 0xFF8A919B, 0.85f);
    }
}

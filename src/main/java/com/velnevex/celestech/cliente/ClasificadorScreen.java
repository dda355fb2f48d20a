/*
 * Draws and drives the screen of a junction sorter. It shows a rotatable 3D cross with six arms,
 * one row per side holding that side's list, a row of leftover ("resto") buttons, and below them
 * either the player inventory (tipo 0) or a searchable list of liquids or gases. Each frame reads
 * the lists and the resto mask from the block entity, and the joined-sides mask from the block
 * state. Clicks never change lists locally. They send a ClasificadorPayload with an action code,
 * side, index and id. Screen-only state is the selected output sel, the cross orientation, and the
 * search text with its rows and scroll offset.
 */
package com.velnevex.celestech.cliente;

import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.transporte.Clasificador;
import com.velnevex.celestech.transporte.ClasificadorItem;
import com.velnevex.celestech.transporte.ClasificadorMenu;
import com.velnevex.celestech.transporte.ClasificadorPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Pantalla del clasificador de cruce: cruce 3D girable, listas de cada salida,
 * restos y, abajo, el inventario (objetos) o la lista de fluidos con búsqueda.
 */
public class ClasificadorScreen extends PantallaFina<ClasificadorMenu> {

    /**
     * Size in normal GUI units; the chassis itself is drawn at 600×512 in the doubled coordinates
     * used by dibujarChasis.
     */
    public static final int ANCHO = 300;
    public static final int ALTO  = 256;

    /**
     * Fixed side order. Index i selects row i, resto button i and the icon row i, so drawing and
     * click code stay aligned only while they all index this array.
     */
    private static final Direction[] ORDEN = { Direction.NORTH, Direction.EAST,
            Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN };

    /**
     * Screen centre of the cross and pixels per model unit; dibujarCruce and punta must apply the
     * same values or arm picking drifts from the drawing.
     */
    private static final int CX = 59, CY = 96, ESCALA_CRUCE = 27;

    /**
     * Row i starts at y = 42 + 17·i, so the six rows span 42 to 144; ALTO_FILA is also the
     * horizontal pitch of the slots.
     */
    private static final int X_FILAS = 118, Y_FILAS = 42, ALTO_FILA = 17;
    /**
     * Slot k of a row starts at x = 160 + 17·k; its icon is drawn there and clicks are mapped back
     * with the same formula.
     */
    private static final int X_RANURAS = 160;
    private static final int Y_RESTO = 154;
    /**
     * X_LISTA0 and X_LISTA1 bound the fluid list horizontally in normal units (16 and 584 when
     * doubled); Y_LISTA is the top of the first visible list line.
     */
    private static final int X_LISTA0 = 8, X_LISTA1 = 292, Y_BUSCA = 175, Y_LISTA = 189;
    private static final int ALTO_LINEA = 10;
    /**
     * Six visible lines of 10 units give a list area from 189 to 249, matching the doubled box 378
     * to 500.
     */
    private static final int LINEAS = 6;

    /**
     * Output that receives new entries; dibujarFondo moves it to the first joined side in ORDEN
     * when it is no longer joined.
     */
    private Direction sel = Direction.NORTH;

    /** Orientación del cruce, ajustable arrastrando. */
    private float giro = -38f, inclinacion = 24f;

    /**
     * arrastrandoCruce is set on a press inside the cross box; movido tells a rotation drag apart
     * from a plain click on release.
     */
    private boolean arrastrandoCruce, movido;

    // Selector de fluidos
    private String busca = "";
    /**
     * Index in filas of the first visible line, kept in [0, max(0, filas.size() − 6)].
     */
    private int desplazamiento;

    /**
     * Full list built once: a header row (fluido null, cuantos = number of fluids) followed by
     * that mod's fluid rows (cuantos 0).
     */
    private final List<Fila> todas = new ArrayList<>();
    /**
     * Filtered view with the same header-then-fluids shape, with header counts recomputed for the
     * matches.
     */
    private final List<Fila> filas = new ArrayList<>();
    private String pista = "";


    /**
     * One list line: a header when fluido is null, otherwise a fluid belonging to mod.
     */
    private record Fila(String mod, int cuantos, @Nullable Fluid fluido) {}

    /**
     * tipo 0 is items, 2 gases, any other value liquids; item screens leave todas empty, so
     * filtrar leaves filas empty.
     */
    public ClasificadorScreen(ClasificadorMenu menu, Inventory inv, net.minecraft.network.chat.Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        if (menu.tipo != 0) cargarFluidos(menu.tipo == 2);
        filtrar();
    }

    @Nullable
    private Clasificador clasificador() {
        // Yields the sorter behind the block entity at the menu position, or whatever
        // ClasificadorItem.de returns when there is no level.
        var be = minecraft.level == null ? null : minecraft.level.getBlockEntity(menu.pos);
        return ClasificadorItem.de(be);
    }

    /** Máscara de lados unidos según el estado del bloque. */
    private int unidos() {
        // Bit n of the mask stands for the side whose get3DDataValue is n; a missing level gives
        // 0, so every side counts as unjoined.
        return minecraft.level == null ? 0
                : Clasificador.unidos(minecraft.level.getBlockState(menu.pos));
    }

    private static boolean unido(int unidos, Direction d) {
        // Example: EAST has data value 5, so a mask of 0b100000 makes it joined.
        return ((unidos >> d.get3DDataValue()) & 1) != 0;
    }

    /**
     * Only source states are kept, which excludes flowing variants, and EMPTY is skipped.
     * TuberiaBlock.encaja keeps either gases or liquids, and fluids are grouped under the display
     * name of their namespace's mod.
     */
    private void cargarFluidos(boolean gas) {
        Map<String, List<Fluid>> porMod = new LinkedHashMap<>();
        for (Fluid f : BuiltInRegistries.FLUID) {
            if (f == Fluids.EMPTY || !f.isSource(f.defaultFluidState())) continue;
            if (!TuberiaBlock.encaja(gas, f)) continue;
            porMod.computeIfAbsent(nombreDelMod(BuiltInRegistries.FLUID.getKey(f).getNamespace()),
                    k -> new ArrayList<>()).add(f);
        }
        List<String> mods = new ArrayList<>(porMod.keySet());
        // Minecraft sorts first, CelesTech second, and every other mod after them alphabetically
        // ignoring case.
        mods.sort(Comparator
                .comparingInt((String m) -> m.equals("Minecraft") ? 0 : m.equals("CelesTech") ? 1 : 2)
                .thenComparing(m -> m.toLowerCase(Locale.ROOT)));
        for (String m : mods) {
            List<Fluid> l = porMod.get(m);
            // Fluids inside a mod are ordered by their localized name, lowercased.
            l.sort(Comparator.comparing(f -> f.getFluidType().getDescription().getString().toLowerCase(Locale.ROOT)));
            todas.add(new Fila(m, l.size(), null));
            for (Fluid f : l) todas.add(new Fila(m, 0, f));
        }
    }

    private static String nombreDelMod(String id) {
        if (id.equals("minecraft")) return "Minecraft";
        // A namespace with no loaded mod container falls back to the raw namespace as its name.
        return ModList.get().getModContainerById(id).map(c -> c.getModInfo().getDisplayName()).orElse(id);
    }

    /**
     * Rebuilds filas from todas. For each header, it scans the fluid rows up to the next header
     * and keeps those where the query occurs in the mod name or the fluid name. A query matching
     * the mod name therefore keeps the whole group. Groups with no match are dropped, and kept
     * headers show only the match count.
     */
    private void filtrar() {
        filas.clear();
        String q = busca.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < todas.size(); i++) {
            Fila cab = todas.get(i); if (cab.fluido() != null) continue;
            List<Fila> deEste = new ArrayList<>();
            for (int k = i + 1; k < todas.size() && todas.get(k).fluido() != null; k++) {
                Fila f = todas.get(k);
                if (q.isEmpty() || cab.mod().toLowerCase(Locale.ROOT).contains(q)
                        || nombre(f.fluido()).toLowerCase(Locale.ROOT).contains(q)) deEste.add(f);
            }
            if (!deEste.isEmpty()) { filas.add(new Fila(cab.mod(), deEste.size(), null)); filas.addAll(deEste); }
        }
        // Re-clamps the offset because filtering can shrink the list; with 10 rows the offset is
        // capped at 4.
        desplazamiento = Mth.clamp(desplazamiento, 0, Math.max(0, filas.size() - LINEAS));
    }

    private static String nombre(Fluid f) { return f.getFluidType().getDescription().getString(); }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        Clasificador c = clasificador();
        int unidos = unidos();
        // When no side is joined, the loop finds nothing and sel is left unchanged.
        if (!unido(unidos, sel))  // si la salida elegida no está unida, pasa a la primera que sí
            for (Direction d : ORDEN) if (unido(unidos, d)) { sel = d; break; }

        pista = "";

        // Chasis a resolución doble (coordenadas y ratón ×2).
        ChasisFino.enFino(g, () -> dibujarChasis(g, c, unidos, mx * 2, my * 2));

        // Iconos y cruce a escala normal.
        DibujoGui.vaciar(g);
        // Icono del clasificador junto al título.
        g.renderItem(new ItemStack(ModItems.CLASIFICADOR.get()), 8, 7);
        dibujarIconos(g, c, unidos);   // debajo del cruce para no taparlo
        dibujarCruce(g, unidos);

        // Pista en escala fina.
        ChasisFino.enFino(g, () -> {
            if (!pista.isEmpty()) {
                // pista is cleared at the start of every frame, so only a value set after that is
                // drawn, wrapped at 400 doubled pixels.
                TextoFino.ajustado(g, font, pista, 240, 144 * 2, 200 * 2, 0xFFD9DEE5, 1.2f);
            }
        });
    }

    /**
     * Dibuja el chasis en coordenadas ×2; fx y fy son la posición del ratón en esas
     * mismas coordenadas.
     */
    private void dibujarChasis(GuiGraphics g, Clasificador c, int unidos, int fx, int fy) {
        // ── Marco y título ──
        ChasisFino.marco(g, 0, 0, 600, 512);
        TextoFino.dibujar(g, font, Component.translatable("item.celestech.junction_sorter").getString(),
                56, 14, 0xFFF28C28, 2.2f);

        // Tipo de clasificador.
        String tipo = Component.translatable("clasificador.celestech.tipo."
                + (menu.tipo == 0 ? "items"
                : menu.tipo == 2 ? "gas" : "liquido")).getString();
        TextoFino.dibujar(g, font, tipo.toUpperCase(Locale.ROOT), 56, 40, 0xFF7D8896, 1.3f);

        // ── Cápsula con el número de lados unidos ──
        ChasisFino.capsula(g, 420, 16, 588, 44, 0xFF7D8896);
        // The capsule shows how many sides are joined, as the bit count of the mask.
        TextoFino.centradoAjustado(g, font, Component.translatable("clasificador.celestech.unidas",
                Integer.bitCount(unidos)).getString(), 504, 26, 160, 0xFF7D8896, 1.2f);

        // ── Zonas del cruce y de las salidas ──
        zona(g, 12, 64, 224, 300, Component.translatable("clasificador.celestech.cruce").getString());
        zona(g, 232, 64, 588, 300, Component.translatable("clasificador.celestech.salidas").getString());
        TextoFino.centradoAjustado(g, font, Component.translatable("clasificador.celestech.girar").getString(),
                118, 284, 200, 0xFF7D8896, 1.0f);

        // ── Una fila por salida ──
        for (int i = 0; i < 6; i++) {
            Direction d = ORDEN[i];
            boolean u = unido(unidos, d), esSel = d == sel;
            int col = Clasificador.COLORES[d.get3DDataValue()];
            // Doubled row bounds; for i = 1, y0 = (42 + 17)·2 = 118 and y1 = 150, leaving a
            // 2-pixel gap before the next row at 152.
            int y0 = (Y_FILAS + i * ALTO_FILA) * 2, y1 = y0 + 34 - 2;

            // Fondo de la fila, franja de color y nombre del lado.
            g.fill(236, y0, 584, y1, esSel ? DibujoGui.alfa(col, 160) : 0xFF2A3846);
            g.fill(238, y0 + 2, 582, y1 - 2, u ? 0xFF16202A : 0xFF14181E);
            g.fill(238, y0 + 2, 244, y1 - 2, u ? col : DibujoGui.alfa(col, 70));
            TextoFino.ajustado(g, font, Component.translatable("clasificador.celestech.lado." + d.getName()).getString()
                    .toUpperCase(Locale.ROOT), 250, y0 + 11, 74, u ? col : 0xFF4A525C, 1.25f);

            // Ranuras de la lista de esta salida.
            for (int k = 0; k < 6; k++) {
                // Each slot is a 30-pixel box in doubled space (15 units) on a 34-pixel pitch; its
                // top edge is highlighted only on joined rows.
                int sx = (X_RANURAS + k * ALTO_FILA) * 2, sy = y0 + 2;
                g.fill(sx, sy, sx + 30, sy + 30, 0xFF2B333D);
                g.fill(sx + 2, sy + 2, sx + 28, sy + 28, 0xFF12161B);
                if (u && fx >= sx && fx < sx + 30 && fy >= sy && fy < sy + 30)
                    g.fill(sx, sy, sx + 30, sy + 2, col);         // resaltado bajo el ratón
            }

            // Etiqueta según la salida reciba solo su lista o también el resto.
            boolean resto = c != null && ((c.resto() >> d.get3DDataValue()) & 1) != 0;
            String et = !u ? "clasificador.celestech.sin_unir"
                    : (resto || (c != null && c.resto() == 0)) ? "clasificador.celestech.y_lo_demas"
                    : "clasificador.celestech.solo_esto";
            TextoFino.centradoAjustado(g, font,
                    Component.translatable(et).getString().toUpperCase(Locale.ROOT),
                    550, y0 + 12, 60, resto ? col : 0xFF7D8896, 0.9f);
        }

        // ── Botones de resto por lado ──
        int yr = Y_RESTO * 2;
        TextoFino.dibujar(g, font, Component.translatable("clasificador.celestech.resto").getString()
                .toUpperCase(Locale.ROOT), 16, yr + 8, 0xFF7D8896, 1.2f);
        for (int i = 0; i < 6; i++) {
            Direction d = ORDEN[i];
            // Buttons start at 196 + 50·i doubled, which is 98 + 25·i in normal units with a width
            // of 23, the same box alClic tests.
            int x0 = 196 + i * 50, col = Clasificador.COLORES[d.get3DDataValue()];
            boolean on = c != null && ((c.resto() >> d.get3DDataValue()) & 1) != 0;
            boolean u = unido(unidos, d);
            g.fill(x0, yr, x0 + 46, yr + 26, on ? col : 0xFF2F3E4D);
            g.fill(x0 + 2, yr + 2, x0 + 44, yr + 24, on ? DibujoGui.mezcla(col, 0xFFFFFFFF, 0.25f) : 0xFF161A20);
            // Up and down get arrows; horizontal sides use the first letter of their translated
            // name, so the label follows the language.
            String letra = d == Direction.UP ? "▲" : d == Direction.DOWN ? "▼"
                    : Component.translatable("clasificador.celestech.lado." + d.getName())
                            .getString().substring(0, 1).toUpperCase(Locale.ROOT);
            TextoFino.centradoAjustado(g, font, letra, x0 + 23, yr + 8, 40,
                    u ? (on ? 0xFF12161B : col) : 0xFF4A525C, 1.3f);
        }

        // Botón "cualquier lado".
        boolean cualquiera = c != null && c.resto() == 0;
        g.fill(500, yr, 584, yr + 26, cualquiera ? 0xFFD9DEE5 : 0xFF2F3E4D);
        g.fill(502, yr + 2, 582, yr + 24, 0xFF161A20);
        TextoFino.centradoAjustado(g, font, Component.translatable("clasificador.celestech.cualquiera").getString()
                .toUpperCase(Locale.ROOT), 542, yr + 8, 76, cualquiera ? 0xFFFFFFFF : 0xFFD9DEE5, 1.1f);

        // ── Separador y parte inferior: inventario o lista de fluidos ──
        ChasisFino.franjaDeAviso(g, 8, 333, 592, 337);
        String salida = Component.translatable("clasificador.celestech.lado." + sel.getName()).getString()
                .toUpperCase(Locale.ROOT);
        if (menu.tipo == 0) {
            TextoFino.centradoAjustado(g, font, Component.translatable("clasificador.celestech.inventario",
                    salida).getString(), 300, 340, 560, 0xFFD9DEE5, 1.0f);
            ChasisFino.ranurasInventario(g, 69, 176);
        } else {
            String tipos = Component.translatable(menu.tipo == 2
                    ? "clasificador.celestech.gases" : "clasificador.celestech.liquidos").getString();
            int total = 0, mods = 0;
            // Totals come from the unfiltered todas: every header adds one mod and its fluid
            // count, so the summary ignores the search.
            for (Fila f : todas) { if (f.fluido() == null) { mods++; total += f.cuantos(); } }
            TextoFino.ajustado(g, font, Component.translatable("clasificador.celestech.lista",
                    tipos, total, mods, salida).getString(), 16, 340, 560, 0xFFD9DEE5, 1.0f);

            // Caja de búsqueda y fondo de la lista.
            g.fill(16, 350, 584, 374, 0xFF2F3E4D);
            g.fill(18, 352, 582, 372, 0xFF12161B);
            // The text cursor toggles every 500 ms, based on wall-clock time.
            boolean cursor = (System.currentTimeMillis() / 500) % 2 == 0;
            TextoFino.ajustado(g, font, busca.isEmpty()
                    ? Component.translatable("clasificador.celestech.buscar").getString()
                    : busca + (cursor ? "_" : ""), 26, 357, 540,
                    busca.isEmpty() ? 0xFF5C6672 : 0xFFD9DEE5, 1.3f);

            g.fill(16, 378, 584, 500, 0xFF121A22);
            if (filas.isEmpty()) TextoFino.dibujar(g, font, Component.translatable(
                    "clasificador.celestech.ninguno").getString(), 26, 386, 0xFF7D8896, 1.2f);
            // Draws at most six lines from the offset; line i sits at (189 + 10·i)·2 and is 20
            // doubled pixels high.
            for (int i = 0; i < LINEAS && desplazamiento + i < filas.size(); i++) {
                Fila f = filas.get(desplazamiento + i);
                int y = (Y_LISTA + i * ALTO_LINEA) * 2;
                if (f.fluido() == null) { // cabecera de mod
                    g.fill(16, y, 584, y + 20, 0xFF1B2632);
                    TextoFino.dibujar(g, font, f.mod().toUpperCase(Locale.ROOT), 24, y + 5, 0xFFF28C28, 1.15f);
                    TextoFino.derecha(g, font, String.valueOf(f.cuantos()), 574, y + 5, 0xFF7D8896, 1.1f);
                } else {
                    boolean encima = fx >= 16 && fx < 584 && fy >= y && fy < y + 20;
                    if (encima) g.fill(16, y, 584, y + 20, 0xFF1A2530);
                    TextoFino.ajustado(g, font, nombre(f.fluido()), 50, y + 5, 380, 0xFFD9DEE5, 1.2f);
                    // Muestras del color de cada brazo que lo tiene en su lista.
                    int xd = 570;
                    if (c != null) for (Direction d : ORDEN)
                        if (c.lista(d).contains(Clasificador.idDe(f.fluido()))) {
                            g.fill(xd - 10, y + 5, xd, y + 15, Clasificador.COLORES[d.get3DDataValue()]);
                            xd -= 14;
                        }
                    if (xd == 570) TextoFino.derecha(g, font, f.mod(), 570, y + 5, 0xFF5C6672, 1.0f);
                }
            }
            // Barra de desplazamiento.
            if (filas.size() > LINEAS) {
                // Track height is 120 with a thumb of at least 12. With 24 rows, t = 120·6/24 = 30
                // and p = 90·offset/18, so offset 18 puts the thumb at the track bottom.
                int alto = 500 - 378 - 2, y0 = 378;
                int t = Math.max(12, (alto * LINEAS / filas.size()));
                int p = (alto - t) * desplazamiento / Math.max(1, filas.size() - LINEAS);
                g.fill(580, y0 + p, 584 - 1, y0 + p + t, 0xFFF28C28);
            }
        }
    }

    /** Caja con esquinas y título, en coordenadas ×2. */
    private void zona(GuiGraphics g, int x0, int y0, int x1, int y1, String titulo) {
        // Outer and inner fills make a 2-pixel border; the corner brackets reach 2 pixels beyond
        // the box.
        g.fill(x0, y0, x1, y1, 0xFF2C3A49);
        g.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0xFF1E2A36);
        DibujoGui.esquinasCaja(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 12, 0xFFF28C28);
        TextoFino.dibujar(g, font, titulo.toUpperCase(Locale.ROOT), x0 + 10, y0 + 8, 0xFFF28C28, 1.3f);
    }

    /** Iconos de las listas de cada salida y de los fluidos visibles en el selector. */
    private void dibujarIconos(GuiGraphics g, Clasificador c, int unidos) {
        // Icons are drawn at normal scale on the same slot grid as the doubled frames, one pixel
        // below the row top.
        if (c != null) for (int i = 0; i < 6; i++) {
            Direction d = ORDEN[i];
            List<net.minecraft.resources.ResourceLocation> l = c.lista(d);
            for (int k = 0; k < l.size(); k++)
                dibujarCosa(g, l.get(k), X_RANURAS + k * ALTO_FILA, Y_FILAS + i * ALTO_FILA + 1);
        }
        // Only fluid rows get a 9-pixel icon; header rows are skipped.
        if (menu.tipo != 0)
            for (int i = 0; i < LINEAS && desplazamiento + i < filas.size(); i++) {
                Fila f = filas.get(desplazamiento + i);
                if (f.fluido() != null)
                    icono(g, f.fluido(), X_LISTA0 + 4, Y_LISTA + i * ALTO_LINEA + 1, 9);
            }
    }

    private void dibujarCosa(GuiGraphics g, net.minecraft.resources.ResourceLocation id, int x, int y) {
        // Item sorters render the registry item for the id; fluid sorters draw only ids that the
        // fluid registry contains.
        if (menu.tipo == 0) {
            Item it = BuiltInRegistries.ITEM.get(id);
            g.renderItem(new ItemStack(it), x, y);
        } else if (BuiltInRegistries.FLUID.containsKey(id)) {
            icono(g, BuiltInRegistries.FLUID.get(id), x + 1, y + 1, 13);
        }
    }

    /**
     * Draws the tinted still texture of the fluid from the block atlas. A fluid with no still
     * texture draws nothing, and the tint's alpha is ignored (always 1).
     */
    private static void icono(GuiGraphics g, Fluid f, int x, int y, int tam) {
        var ext = IClientFluidTypeExtensions.of(f);
        var tex = ext.getStillTexture();
        if (tex == null) return;
        TextureAtlasSprite s = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(tex);
        int c = ext.getTintColor();
        g.blit(x, y, 0, tam, tam, s, ((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, 1f);
    }

    /** Cruce 3D: cubo con aristas y un brazo por lado, del color de su salida. */
    private void dibujarCruce(GuiGraphics g, int unidos) {
        PoseStack pose = g.pose();
        pose.pushPose();
        // The z of 150 lifts the cross above the items already drawn; the negative y scale makes
        // model up point up on screen.
        pose.translate(CX, CY, 150);
        pose.scale(ESCALA_CRUCE, -ESCALA_CRUCE, ESCALA_CRUCE);
        // Pitch is applied before yaw, and punta rebuilds the same order to locate arm tips.
        pose.mulPose(Axis.XP.rotationDegrees(inclinacion));
        pose.mulPose(Axis.YP.rotationDegrees(giro));
        Matrix4f m = pose.last().pose();
        // Quads go into the GUI buffer and are flushed by g.flush() before the pose is popped.
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());

        // Cuerpo del cubo.
        caja(vc, m, -0.4f, -0.4f, -0.4f, 0.4f, 0.4f, 0.4f, 0xFF2B3038);

        float t = 0.03f;   // grosor de las aristas
        // Bit 0 of i chooses the corner on one axis and bit 1 on the other; each pass adds one bar
        // per axis, giving 4 × 3 = 12 edges.
        for (int i = 0; i < 4; i++) {   // 12 aristas: 4 por eje
            float a = (i & 1) == 0 ? -0.4f : 0.4f - t;
            float b = (i & 2) == 0 ? -0.4f : 0.4f - t;
            caja(vc, m, -0.4f, a, b, 0.4f, a + t, b + t, 0xFFF28C28);
            caja(vc, m, a, -0.4f, b, a + t, 0.4f, b + t, 0xFFF28C28);
            caja(vc, m, a, b, -0.4f, a + t, b + t, 0.4f, 0xFFF28C28);
        }

        // Brazo, punta y, si está unido, aro junto al cubo.
        for (Direction d : ORDEN) {
            // An unjoined arm is translucent grey; the selected arm is its colour blended 35%
            // toward white.
            boolean u = unido(unidos, d), esSel = u && d == sel;
            int col = Clasificador.COLORES[d.get3DDataValue()];
            int color = !u ? 0x803A414B : esSel ? DibujoGui.mezcla(col, 0xFFFFFFFF, 0.35f) : col;
            // The arm runs from 0.42 to 1.32; a wider tip covers 1.32 to 1.42, and joined sides
            // add a still wider ring at 0.40 to 0.44 against the cube.
            brazo(vc, m, d, 0.42f, 1.32f, 0.20f, color);
            brazo(vc, m, d, 1.32f, 1.42f, 0.25f, !u ? 0x801C2026 : esSel ? 0xFFFFFFFF : 0xFF1C2026);
            if (u) brazo(vc, m, d, 0.40f, 0.44f, 0.29f, col);
        }
        g.flush();
        pose.popPose();
    }

    /** Caja a lo largo del eje del lado, de a a b desde el centro y de medio ancho r. */
    private static void brazo(VertexConsumer vc, Matrix4f m, Direction d,
            float a, float b, float r, int color) {
        // Example: WEST lies on axis X (ordinal 0) with step −1, so a = 0.42 and b = 1.32 give x
        // from −1.32 to −0.42 and the other two axes ±r.
        float[] lo = { -r, -r, -r }, hi = { r, r, r };
        int e = d.getAxis().ordinal(), s = d.getAxisDirection().getStep();
        lo[e] = s > 0 ? a : -b; hi[e] = s > 0 ? b : -a;
        caja(vc, m, lo[0], lo[1], lo[2], hi[0], hi[1], hi[2], color);
    }

    /** Caja rellena con un sombreado fijo por cara. */
    private static void caja(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
            float x1, float y1, float z1, int color) {
        // Each face gets a fixed brightness: top 1.0, bottom 0.5, north and south 0.8, east and
        // west 0.65.
        cara(vc, m, color, 1.00f, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // techo
        cara(vc, m, color, 0.50f, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // fondo
        cara(vc, m, color, 0.80f, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // norte
        cara(vc, m, color, 0.80f, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // sur
        cara(vc, m, color, 0.65f, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // oeste
        cara(vc, m, color, 0.65f, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // este
    }

    /** Una cara de cuatro vértices con el color atenuado por luz. */
    private static void cara(VertexConsumer vc, Matrix4f m, int color, float luz, float... p) {
        // p holds four vertices of three floats each (12 values). Only RGB is scaled by luz; alpha
        // is kept.
        int a = color >>> 24;
        int r = (int) (((color >> 16) & 0xFF) * luz);   // fuente plana: sombreado por cara
        int g = (int) (((color >> 8) & 0xFF) * luz);
        int b = (int) ((color & 0xFF) * luz);
        for (int i = 0; i < 12; i += 3) {
            vc.addVertex(m, p[i], p[i + 1], p[i + 2]).setColor(r, g, b, a);
        }
    }

    /** Punta del brazo en espacio de pantalla (para elegir brazo con un clic). */
    private float[] punta(Direction d) {
        // Repeats the cross transform without the z lift and maps a point 1.1 units along the side
        // to screen x and y; z is kept as depth for tie-breaking.
        Matrix4f m = new Matrix4f().translate(CX, CY, 0).scale(ESCALA_CRUCE, -ESCALA_CRUCE, ESCALA_CRUCE)
                .rotateX((float) Math.toRadians(inclinacion)).rotateY((float) Math.toRadians(giro));
        Vector3f v = m.transformPosition(new Vector3f(d.getStepX() * 1.1f, d.getStepY() * 1.1f, d.getStepZ() * 1.1f));
        return new float[]{ v.x, v.y, v.z };
    }

    private boolean enCruce(double mx, double my) {
        // In screen units the box is x 8 to 110 and y 34 to 148, left of the rows that start at x
        // 118.
        return mx >= CX - 51 && mx < CX + 51 && my >= CY - 62 && my < CY + 52;
    }

    // ── Entrada ─────────────────────────────────────────────────

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        Clasificador c = clasificador();
        int unidos = unidos();
        // A press in the cross only starts a possible drag; selecting an arm waits for release.
        if (enCruce(mx, my)) { arrastrandoCruce = true; movido = false; return true; }

        // Filas: elegir salida o quitar una entrada de su lista.
        for (int i = 0; i < 6; i++) {
            Direction d = ORDEN[i];
            int y0 = Y_FILAS + i * ALTO_FILA;
            // A row takes clicks across x 118 to 292 and its height minus one; a click on an
            // unjoined row is consumed without effect.
            if (my >= y0 && my < y0 + ALTO_FILA - 1 && mx >= X_FILAS && mx < X_LISTA1) {
                if (!unido(unidos, d)) return true;            // sin unión: fila inactiva
                // Slot index from x; for example mx = 180 gives floor(20 / 17) = 1.
                int k = (int) Math.floor((mx - X_RANURAS) / (double) ALTO_FILA);
                // A click on a filled slot sends action 1 with the side and index to remove;
                // anywhere else on the row selects that side.
                if (c != null && mx >= X_RANURAS && k >= 0 && k < c.lista(d).size()) {
                    // Quitar la entrada pulsada.
                    ClasificadorPayload.enviar(menu.pos, 1,
                            d, k, "");
                    sonar();
                    return true;
                }
                sel = d;
                sonar();
                return true;
            }
        }

        // Restos por lado.
        if (my >= Y_RESTO && my < Y_RESTO + 13) {
            for (int i = 0; i < 6; i++) {
                int x0 = 98 + i * 25;
                if (mx >= x0 && mx < x0 + 23 && unido(unidos, ORDEN[i])) {
                    ClasificadorPayload.enviar(menu.pos, 2,
                            ORDEN[i], 0, "");
                    sonar();
                    return true;
                }
            }
            // Botón de cualquier lado.
            if (mx >= 250 && mx < 250 + 42) {
                ClasificadorPayload.enviar(menu.pos, 3,
                        Direction.NORTH, 0, "");
                sonar();
                return true;
            }
        }

        // In item mode, clicking a filled slot sends action 0 with that item's id for the selected
        // side. Empty slots are consumed, and clicks at or below Y_BUSCA are consumed too.
        if (menu.tipo == 0) {
            for (Slot s : menu.slots) {
                if (mx >= s.x && mx < s.x + 16 && my >= s.y && my < s.y + 16) {
                    if (s.hasItem()) {
                        ClasificadorPayload.enviar(menu.pos, 0, sel, 0,
                                BuiltInRegistries.ITEM.getKey(s.getItem().getItem()).toString());
                        sonar();
                    }
                    return true;
                }
            }
            return my >= Y_BUSCA || super.alClic(mx, my, boton);
        }

        if (mx >= X_LISTA0 && mx < X_LISTA1 && my >= Y_LISTA && my < Y_LISTA + LINEAS * ALTO_LINEA) {
            // Line index plus offset; a header row or a line beyond the list is consumed without
            // sending.
            int i = desplazamiento + (int) ((my - Y_LISTA) / (double) ALTO_LINEA);
            if (i < filas.size() && filas.get(i).fluido() != null) {
                ClasificadorPayload.enviar(menu.pos, 0, sel, 0,
                        Clasificador.idDe(filas.get(i).fluido()).toString());
                sonar();
            }
            return true;
        }
        return true;
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // Without a cross drag, item screens consume the drag while fluid screens pass it on.
        if (!arrastrandoCruce) return menu.tipo == 0
                || super.alArrastrar(mx, my, boton, dx, dy);
        // Rotation is 2.2 degrees per unit of mouse motion; the tilt is clamped to ±85 degrees.
        giro += (float) dx * 2.2f;
        inclinacion = Mth.clamp(inclinacion + (float) dy * 2.2f, -85f, 85f);
        // A total motion above 0.5 marks the gesture as a rotation, so release will not pick an
        // arm.
        if (Math.abs(dx) + Math.abs(dy) > 0.5) movido = true;
        return true;
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        if (arrastrandoCruce) {
            arrastrandoCruce = false;
            if (!movido) {   // clic sin arrastre: el brazo más cercano/alto
                int unidos = unidos();
                // Search starts at a 13-pixel radius, compared as squared distance.
                Direction mejor = null; float mejorD = 13 * 13f, mejorZ = -1e9f;
                for (Direction d : ORDEN) {
                    if (!unido(unidos, d)) continue;
                    float[] p = punta(d);
                    float dd = (float) ((p[0] - mx) * (p[0] - mx) + (p[1] - my) * (p[1] - my));
                    // A closer tip always wins. A tip within 13 pixels also wins when its z is
                    // higher, even if it is farther away, so on screen the arm with the higher z
                    // wins among nearby tips.
                    if (dd < mejorD || (dd < 13 * 13 && p[2] > mejorZ)) {
                        mejor = d; mejorD = dd; mejorZ = p[2];
                    }
                }
                if (mejor != null) { sel = mejor; sonar(); }
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Fluid mode scrolls one line per scroll event whatever its magnitude; a positive sy moves
        // toward the top.
        if (menu.tipo != 0) {
            desplazamiento = Mth.clamp(desplazamiento - (int) Math.signum(sy), 0,
                    Math.max(0, filas.size() - LINEAS));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int tecla, int scan, int mods) {
        // Key 256 (GLFW escape) and every key in item mode go to the default handling. In fluid
        // mode, 259 (GLFW backspace) deletes the last character, and every other key is swallowed.
        if (menu.tipo == 0 || tecla == 256) return super.keyPressed(tecla, scan, mods);
        if (tecla == 259 && !busca.isEmpty()) { busca = busca.substring(0, busca.length() - 1); filtrar(); }
        return true;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (menu.tipo == 0) return super.charTyped(c, mods);
        // Only characters with code 32 or above are added, up to 32 characters; typing resets the
        // scroll to the top before refiltering.
        if (c >= 32 && busca.length() < 32) { busca += c; desplazamiento = 0; filtrar(); }
        return true;
    }

    private static void sonar() {
        // The UI click sound plays at pitch 1.4 and volume 0.25.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.25f));
    }
}

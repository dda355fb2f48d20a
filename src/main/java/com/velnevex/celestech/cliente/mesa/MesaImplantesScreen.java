/*
 * Client screen for the implant table. It shows a catalog of implant recipes grouped by family and
 * filtered by body zone, and a fabrication view with the material slots, progress ring, output
 * slot and player inventory. montarCatalogo turns the table's recipes into recetas, catalogo and
 * familias. The filtered index list visibles drives both drawing and hit-testing, and fam and niv
 * pick the active recipe through indice(). containerTick polls the menu every tick to switch
 * phases on its own; render advances the crossfade value animFase, and dibujarFondo draws both
 * phases weighted by it. The buttons send AccionMaquinaPayload actions 0 to 3 to the block
 * position, and the same class also draws a reduced view on a monitor and exposes static test
 * hooks.
 */
package com.velnevex.celestech.cliente.mesa;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.BotonFino;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.silla.GlifosSilla;
import com.velnevex.celestech.implantes.CatalogoImplantes;
import com.velnevex.celestech.implantes.FamiliaImplante;
import com.velnevex.celestech.implantes.ImplanteItem;
import com.velnevex.celestech.implantes.Mejora;
import com.velnevex.celestech.implantes.ZonaCuerpo;
import com.velnevex.celestech.implantes.mesa.EstadoMesa;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.implantes.mesa.MesaImplantesMenu;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Pantalla de la Mesa de Implantes. Fase A: catálogo de implantes filtrable por
 * zona del cuerpo, con la ficha del elegido y sus niveles. Fase B: materiales,
 * progreso de fabricación e inventario. También se dibuja en un monitor.
 */
public class MesaImplantesScreen extends PantallaFina<MesaImplantesMenu> implements PantallaEnMonitor {
    /**
     * Art sheet sampled as a 128×128 texture: the tier emblems sit in the top row in 24-pixel
     * steps (u = (tier - 1) * 24), and nucleo takes the core art from a 56×56 block at v = 28.
     */
    private static final ResourceLocation HOJA = CelesTech.id("textures/gui/mesa/hoja.png");

    /** Acento y remate por tier de la mesa (índices 1..5). */
    private static final int[] ACENTO_TIER = {0, -26054, -28122, -19641, -34278, -42448};
    /**
     * Both tables are read only through acento() and remate(), which clamp menu.tier() to 1..5, so
     * slot 0 is padding that lets the tier index the array directly.
     */
    private static final int[] REMATE_TIER = {0, -9735299, -4668722, -2513855, -1511950, -1654681};

    /** Geometría de la página izquierda (unidades ×2): chips de zona + cuadrícula de implantes. */
    private static final int Z_X = 14, Z_W = 34, Z_Y0 = 64, Z_PASO = 29, Z_ALTO = 27;
    /**
     * Grid cell k of the visible window sits at x = G_X0 + (k % 6) * G_PASO and y = G_Y0 + (k / 6)
     * * G_PASO_Y. The 50-unit vertical step leaves room for the 38-unit octagon plus the status
     * strip drawn under it. Example: column 2, row 1 gives x = 54 + 84 = 138 and y = 64 + 50 =
     * 114.
     */
    private static final int G_X0 = 54, G_Y0 = 64, G_CELDA = 38, G_PASO = 42, G_PASO_Y = 50;
    /**
     * Thirty cells fit at once. scroll counts whole rows, so its maximum is the number of rows
     * minus G_FILAS, and never less than 0.
     */
    private static final int G_COLS = 6, G_FILAS = 5;
    /** Página derecha: ficha en X 336..626. */
    private static final int F_X0 = 336, F_X1 = 626;
    /** X de los tres nodos de nivel. */
    private static final int[] NODOS_X = {412, 481, 550};
    /** Y real de la fila de nodos (la fija la ficha al dibujarse); -1000 = sin dibujar. */
    private int nodosY = -1000;

    /** Alto de la página en fase A. */
    private static final int ALTO_A = 176;
    /**
     * Page width in doubled units, twice the 320 passed to the base class. The crossfaded height
     * ranges from 352 to 532 in the same units.
     */
    private static final int ANCHO2 = 640;

    /** Tamaño de la pantalla cuando se dibuja en un monitor. */
    private static final int ANCHO_HOLO = 384;
    /**
     * Logical size reported to the monitor renderer, which is separate from the 320×266 used by
     * init in enMonitor.
     */
    private static final int ALTO_HOLO = 205;

    /**
     * Ordered recipe list from MesaImplantesBE.recetas. Every index stored in catalogo, and every
     * value sent with the fabricate and refill actions, is a position in this list.
     */
    private final List<RecipeHolder<RecetaMaquina>> recetas = new ArrayList<>();
    private final Map<String, int[]> catalogo = new LinkedHashMap<>();
    /**
     * Family ids in display order. fam and the entries of visibles are positions in this list, not
     * ids.
     */
    private final List<String> familias = new ArrayList<>();
    /**
     * fam is the chosen family position, niv the chosen level 0..2, and scroll the first visible
     * grid row.
     */
    private int fam, niv, scroll;
    /** Zona del filtro de la lista: -1 todas, 0..7 una zona del cuerpo. */
    private int zonaFiltro = -1;
    /**
     * Rebuilt by recalcularVisibles whenever the zone filter changes. It holds positions into
     * familias in their sorted order.
     */
    private final List<Integer> visibles = new ArrayList<>();    // familias tras filtrar
    /**
     * Set once the player clicks a cell or a level node. After that, containerTick stops applying
     * menu.seleccion(), so a later menu value cannot override the player's pick.
     */
    private boolean eligio;
    /**
     * Counts containerTick calls. It times notices (avisoHasta), the every-30-ticks rotation of
     * ghost ingredient alternatives, and the one-off jump to phase B at tick 2.
     */
    private int tick;
    /**
     * Per-family readiness: BLOQUEADO when the level needs a higher table tier, FALTAN when some
     * ingredient count is short, LISTO otherwise.
     */
    private enum EstadoF { LISTO, FALTAN, BLOQUEADO }

    /** Coordenadas del ratón en la página. */
    private int ratonX = -1000, ratonY = -1000;

    /**
     * Text of the current notice, already translated and upper-cased by avisar. It is drawn by
     * derecha only while tick < avisoHasta.
     */
    private String aviso = "";
    private int avisoHasta;

    /** false = fase A (catálogo), true = fase B (fabricación). */
    private boolean faseB;
    /**
     * animFase moves linearly toward 0 or 1 in render. faseVista copies it for drawing and for the
     * page height. animFaseAnt is only ever assigned, alongside the other two, when a phase is
     * forced.
     */
    private float animFase, animFaseAnt, faseVista;
    /**
     * Widgets are created in init. actualizarBotones returns early while craftear is still null,
     * so it can safely be called from containerTick before init.
     */
    private AbstractWidget craftear, volver, fabricar, rellenar, repetir, cancelar, retirar;
    /**
     * Value of menu.fabricando() on the previous tick, kept to detect the moment fabrication
     * stops.
     */
    private boolean fabricandoAntes;

    public MesaImplantesScreen(MesaImplantesMenu menu, Inventory inv, Component titulo) {
        // Base size is 320×266. The catalog is built right away; if no client level exists yet,
        // montarCatalogo returns early and containerTick retries every 20 ticks while recetas
        // stays empty.
        super(menu, inv, titulo, 320, 266);
        montarCatalogo();
    }

    /**
     * Clears and refills the three catalog collections from the current level's recipes, keeps
     * only results that are ImplanteItem, sorts the families, rebuilds the filter, then applies
     * the menu's preselected recipe if there is one.
     */
    private void montarCatalogo() {
        ClientLevel nivel = Minecraft.getInstance().level;
        if (nivel == null) return;
        recetas.clear();
        catalogo.clear();
        familias.clear();
        recetas.addAll(MesaImplantesBE.recetas(nivel));
        for (int i = 0; i < recetas.size(); i++) {
            ItemStack s = recetas.get(i).value().getResultItem(nivel.registryAccess());
            if (s.getItem() instanceof ImplanteItem ii) {
                // Levels are clamped to 1..3 before indexing, so an out-of-range level lands on
                // the nearest slot. If two recipes share a family and level, the later recipe
                // index overwrites the earlier one. Example: a level-2 recipe at index 5 for a new
                // family gives {-1, 5, -1}.
                catalogo.computeIfAbsent(ii.familia().id(), k -> new int[]{-1, -1, -1})[Mth.clamp(ii.nivel(), 1, 3) - 1] = i;
            }
        }
        // LinkedHashMap preserves recipe order, and List.sort is stable, so families that tie on
        // all three keys keep the order in which their first recipe appeared.
        familias.addAll(catalogo.keySet());
        // Orden: tier de mesa del nivel I, luego zona del cuerpo, luego orden de la familia.
        CatalogoImplantes.Catalogo cat = CatalogoImplantes.actual();
        // Keys are the level-I entry's table tier, then its body zone, then the FamiliaImplante
        // ordinal. Families with no catalog entry or no enum constant get 9, 99 or 999 and sort
        // after the known ones.
        familias.sort(Comparator
                .comparingInt((String id) -> { Mejora m = cat.de(id, 1); return m == null ? 9 : m.tierMesa(); })
                .thenComparingInt(id -> { Mejora m = cat.de(id, 1); return m == null ? 99 : m.zona().ordinal(); })
                .thenComparingInt(id -> { FamiliaImplante fi = FamiliaImplante.de(id); return fi == null ? 999 : fi.ordinal(); }));
        recalcularVisibles();
        // Selección que trae el menú
        int s = menu.seleccion();
        // seleccionVista is set before elegir, so containerTick sees the same value and does not
        // apply it a second time.
        if ((this.seleccionVista = s) >= 0) elegir(s);
    }

    /** Recalcula las familias visibles con el filtro de zona actual. */
    private void recalcularVisibles() {
        // Filter -1 keeps every family. Otherwise only families whose level-I entry has the
        // matching zone ordinal are kept, so a family with no level-I entry is hidden by any zone
        // filter.
        visibles.clear();
        CatalogoImplantes.Catalogo cat = CatalogoImplantes.actual();
        for (int f = 0; f < familias.size(); f++) {
            Mejora m = cat.de(familias.get(f), 1);
            if (zonaFiltro < 0 || (m != null && m.zona().ordinal() == zonaFiltro)) visibles.add(f);
        }
        // Ceiling division gives the row count. Example: 13 visible families give 3 rows, so
        // scroll is clamped to 0; 40 give 7 rows and scroll may reach 2.
        int filas = (visibles.size() + G_COLS - 1) / G_COLS;
        scroll = Mth.clamp(scroll, 0, Math.max(0, filas - G_FILAS));
    }

    /** Hace visible una familia, quitando el filtro si hace falta, y lleva el scroll hasta ella. */
    private void mostrar(int f) {
        // If the family is hidden by the filter, the filter is reset to all zones. That guarantees
        // indexOf below finds it.
        if (!visibles.contains(f)) { zonaFiltro = -1; recalcularVisibles(); }
        int filas = (visibles.size() + G_COLS - 1) / G_COLS;
        // Places the family's row two rows below the top, the middle of the five-row window, then
        // clamps. Example: visible index 25 is row 4, so scroll becomes 2 if at least 7 rows
        // exist.
        scroll = Mth.clamp(visibles.indexOf(f) / G_COLS - 2, 0, Math.max(0, filas - G_FILAS));
    }

    /** Salta a una receta concreta por su índice. */
    private void elegir(int indice) {
        // Linear search over all families and levels for the given recipe index. If no family
        // holds it, fam, niv and scroll are left unchanged.
        for (int f = 0; f < familias.size(); f++) {
            int[] ni = catalogo.get(familias.get(f));
            for (int n = 0; n < 3; n++) if (ni[n] == indice) {
                fam = f; niv = n;
                mostrar(f);
                return;
            }
        }
    }

    /** Índice de la receta elegida (el primer nivel existente si falta el elegido; -1 si no hay). */
    private int indice() {
        // Returns -1 only when no families exist. fam and niv are clamped rather than trusted, and
        // a missing level falls back to the lowest existing one. Example: ni = {-1, 7, 9} with niv
        // = 0 returns 7.
        if (familias.isEmpty()) return -1;
        int[] ni = catalogo.get(familias.get(Mth.clamp(fam, 0, familias.size() - 1)));
        int n = Mth.clamp(niv, 0, 2);
        if (ni[n] >= 0) return ni[n];
        for (int k = 0; k < 3; k++) if (ni[k] >= 0) return ni[k];
        return -1;
    }

    @Nullable
    private RecetaMaquina recetaElegida() {
        int i = indice();
        // The bounds check turns -1, or an index from a recipe list that has since changed size,
        // into null.
        return i >= 0 && i < recetas.size() ? recetas.get(i).value() : null;
    }

    private ItemStack resultado(@Nullable RecetaMaquina r) {
        ClientLevel nivel = Minecraft.getInstance().level;
        return r == null || nivel == null ? ItemStack.EMPTY : r.getResultItem(nivel.registryAccess());
    }

    private int acento() { return ACENTO_TIER[Mth.clamp(menu.tier(), 1, 5)]; }
    private int remate() { return REMATE_TIER[Mth.clamp(menu.tier(), 1, 5)]; }

    /** Momento en que terminó la fabricación (arranca la animación de completado). */
    private float tListo = -10f;

    /**
     * Slot 9 is the output slot. The screen treats itself as ready to collect when nothing is
     * being made and that slot holds an item.
     */
    private boolean listo() {
        return !menu.fabricando()
                && menu.slots.get(9).hasItem();
    }

    /** Pasa el implante de la salida al inventario del jugador. */
    private void retirarSalida() {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing without a game mode or player, or when the output slot is empty.
        if (mc.gameMode == null || mc.player == null
                || !menu.slots.get(9).hasItem()) return;
        // A QUICK_MOVE click on slot 9 is the shift-click path: the server decides where the item
        // goes. The sound plays locally whatever the outcome.
        mc.gameMode.handleInventoryMouseClick(menu.containerId, 9, 0, ClickType.QUICK_MOVE, mc.player);
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f));
    }

    /** Momentos en que cambiaron la selección y el filtro (arrancan sus animaciones). */
    private float tSel = -10, tCatalogo = -10, ultimaT;

    /** Para pruebas: areaReal devuelve el área animada en vez de la de fase B. */
    public static boolean areaAnimadaParaPruebas;

    /** Posición animada del marco de nivel (0..2). */
    private float nodoAnim = Float.NaN;
    /** Origen del reloj de las animaciones. */
    private static final long T0 = System.nanoTime();
    /**
     * Zero until the first render, which makes the first dt zero so the phase does not jump on
     * opening.
     */
    private long ultimoFotograma;
    /** Medición de la transición entre fases y del coste de dibujo (por A, transición y B). */
    private long transIni;
    /**
     * Transition statistics: frames drawn while animFase is strictly between 0 and 1, and how many
     * of those frames showed a new faseVista value.
     */
    private int transFotogramas, transDistintos;
    private float transPrevia = -1;
    /**
     * Static so the last transition's summary survives closing the screen and can be read by
     * estadoParaPruebas.
     */
    private static String ultimaTransicion = "ninguna";
    /**
     * Indexed by bucket: 0 phase A settled, 1 in transition, 2 phase B settled. Static sums shared
     * by all instances until perfReiniciar clears them.
     */
    private static final double[] perfIntervalo = new double[3], perfDibujo = new double[3];
    private static final int[] perfN = new int[3];
    private long perfUltimo;
    public static void perfReiniciar() { Arrays.fill(perfIntervalo, 0); Arrays.fill(perfDibujo, 0); Arrays.fill(perfN, 0); }
    /**
     * Reports per-bucket averages: mean milliseconds between render starts and mean milliseconds
     * spent in render. A bucket with no frames prints "-" instead of dividing by zero.
     */
    public static String perfInforme() {
        StringBuilder sb = new StringBuilder();
        String[] n = {"A", "transición", "B"};
        for (int i = 0; i < 3; i++) sb.append(n[i]).append(": ").append(perfN[i]).append(" fotogramas, intervalo ")
                .append(perfN[i] == 0 ? "-" : String.format(Locale.ROOT, "%.1f", perfIntervalo[i] / perfN[i]))
                .append(" ms, mi dibujo ").append(perfN[i] == 0 ? "-" : String.format(Locale.ROOT, "%.2f", perfDibujo[i] / perfN[i])).append(" ms; ");
        return sb.toString();
    }
    /**
     * The -2 sentinels differ from any real value, so the first dibujarFondo always stamps tSel
     * and tCatalogo and the entrance animations play on opening.
     */
    private int famPrevia = -2, nivPrevio = -2, filtroPrevio = -2;

    /** Curvas de suavizado: salida cúbica y rebote. */
    private static float salida(float x) { x = Mth.clamp(x, 0, 1); return 1 - (1 - x) * (1 - x) * (1 - x); }
    /**
     * Ease-out curve with overshoot: 0 at x = 0 and 1 at x = 1, but above 1 in between. Example x
     * = 0.8: (x - 1) = -0.2, so 1 + 2.70158 * (-0.008) + 1.70158 * 0.04 ≈ 1.047, which gives the
     * small bounce. salida above is a plain cubic ease-out, for example 0.5 maps to 0.875.
     */
    private static float rebote(float x) { x = Mth.clamp(x, 0, 1); float c1 = 1.70158f, c3 = c1 + 1; return 1 + c3 * (float) Math.pow(x - 1, 3) + c1 * (float) Math.pow(x - 1, 2); }

    /** Cambia de fase con un clic sonoro. */
    private void irAFase(boolean b) {
        // Repeated calls with the current phase are ignored, so there is no second sound. Only the
        // target changes here; render moves animFase toward it.
        if (faseB == b) return;
        faseB = b;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK, b ? 1.5f : 0.9f));
    }

    /** Alto de la página ahora mismo (lo mismo que dibuja el fondo). */
    private float altoActual() {
        // Interpolates the page height between 176 (phase A) and 266 (phase B) with the eased
        // faseVista, so the frame grows and shrinks during the crossfade.
        float eb = Curvas.suave(faseVista);
        return Mth.lerp(eb, ALTO_A, 266.0f);
    }

    /**
     * Recenters vertically on the current animated height, so the page grows from its centre.
     * Example: screen height 300, escala 1 and faseVista 0 give desY = (300 - 176) / 2 = 62.
     */
    @Override
    protected void ajustarEscala() {
        super.ajustarEscala();
        desY = (height - altoActual() * escala) / 2.0f;
    }

    /**
     * Reports the full phase-B rectangle whatever the animation state. It reruns the base
     * adjustment for desX, escala and the sizes, computes y for height 266, and restores desY so
     * the animated position drawn on screen is not disturbed.
     */
    @Override public Rect2i areaReal() {
        if (areaAnimadaParaPruebas) return super.areaReal();
        // El área con la página entera (fase B), sin tocar la posición animada.
        float yAntes = desY;
        super.ajustarEscala();
        float y = (height - 266.0f * escala) / 2f;
        desY = yAntes;
        return new Rect2i(Math.round(desX), Math.round(y),
                Math.round(imageWidth * escala), Math.round(imageHeight * escala));
    }

    /**
     * Within 4% of either end the phase counts as settled. In between, both checks are false:
     * alClic swallows clicks and every phase button is hidden.
     */
    private boolean quietaA() { return !faseB && animFase < 0.04f; }
    private boolean quietaB() { return faseB && animFase > 0.96f; }

    /** Visibilidad y estado de los botones según la fase. */
    private void actualizarBotones() {
        // craftear is only visible in settled phase A. It is enabled when the output is ready to
        // collect, or when the chosen level of the chosen family is not locked by table tier.
        if (craftear == null) return;
        boolean a = quietaA(), b = quietaB();
        craftear.visible = a;
        boolean listo = listo();
        craftear.active = a && (listo || (!familias.isEmpty()
                && estadoDe(Mth.clamp(fam, 0, familias.size() - 1), Mth.clamp(niv, 0, 2)) != EstadoF.BLOQUEADO));
        // In settled phase B, volver is always shown. The other four are hidden while a finished
        // item waits, and retirar takes their place. Each widget is active exactly when it is
        // visible.
        for (AbstractWidget w : new AbstractWidget[]{volver, fabricar, rellenar, repetir, cancelar}) {
            boolean propio = w == volver;
            w.visible = b && (propio || !listo);
            w.active = w.visible;
        }
        retirar.visible = b && listo;
        retirar.active = retirar.visible;
    }

    /** Multiplica por k la primera cifra de un texto (cuenta animada). */
    private static String contar(String texto, float k) {
        // Scales only the first number in the text, keeping its decimal count and always writing a
        // comma as the separator; it returns the text untouched once k reaches 0.999 or when there
        // is no digit. Example: "+40" with k = 0.5 gives "+20"; "×1,50" with k = 0.5 gives
        // "×0,75".
        if (k >= 0.999f) return texto;
        Matcher m = Pattern.compile("(\\d+)([,.](\\d+))?").matcher(texto);
        if (!m.find()) return texto;
        int decimales = m.group(3) == null ? 0 : m.group(3).length();
        double v = Double.parseDouble(m.group(1) + (m.group(3) == null ? "" : "." + m.group(3))) * k;
        String n = decimales == 0 ? String.valueOf(Math.round(v))
                : String.format(Locale.ROOT, "%." + decimales + "f", v).replace('.', ',');
        return texto.substring(0, m.start()) + n + texto.substring(m.end());
    }

    // ── Tamaño de la pantalla (se guarda en config/) ────────────────────────
    private static final float[] TAMANOS = {0.55f, 0.65f, 0.75f, 0.85f, 0.94f};
    /**
     * Static, loaded once when the class loads and shared by every instance. Each change is
     * written back to the config folder.
     */
    private static int tamano = cargarTamano();
    private boolean arrastrandoBarra;

    private static Path ficheroTamano() {
        return FMLPaths.CONFIGDIR.get().resolve("celestech_mesa_tamano.txt");
    }

    /**
     * A missing file, unreadable content or a non-integer falls back to step 2 (0.75). Values
     * outside the table are clamped to 0..4.
     */
    private static int cargarTamano() {
        try {
            Path p = ficheroTamano();
            if (!Files.exists(p)) return 2;
            return Mth.clamp(Integer.parseInt(Files.readString(p).trim()), 0, TAMANOS.length - 1);
        } catch (Exception e) { return 2; }
    }

    /**
     * Steps at either end are ignored. Write failures are swallowed, so the size still changes for
     * this session even if it cannot be saved.
     */
    private static void cambiarTamano(int paso) {
        int nuevo = Mth.clamp(tamano + paso, 0, TAMANOS.length - 1);
        if (nuevo == tamano) return;
        tamano = nuevo;
        try { Files.writeString(ficheroTamano(), String.valueOf(tamano)); }
        catch (Exception ignorar) { }
    }

    /**
     * Returns the chosen TAMANOS entry. The − and + buttons step through it, and the default step
     * 2 gives 0.75.
     */
    @Override protected float ocupacion() { return TAMANOS[tamano]; }

    @Override protected void init() {
        super.init();
        // Position captured once and used by every payload lambda below to address this table.
        BlockPos pos = menu.mesa.getBlockPos();
        craftear = addRenderableWidget(new BotonFino(172, 146, 140, 15,
                () -> Component.translatable(listo() ? "gui.celestech.mesa_implantes.recoger" : "gui.celestech.mesa_implantes.craftear"),
                BotonFino.Icono.PLAY, 1.25f, () -> { if (listo() || indice() >= 0) irAFase(true); }, () -> false));
        retirar = addRenderableWidget(new BotonFino(216, 44, 98, 26,
                () -> Component.translatable("gui.celestech.mesa_implantes.retirar"),
                BotonFino.Icono.PLAY, 1.35f, this::retirarSalida, () -> false));
        volver = addRenderableWidget(new BotonFino(12, 146, 86, 15,
                () -> Component.translatable("gui.celestech.mesa_implantes.volver"),
                BotonFino.Icono.NINGUNO, 1.1f, () -> irAFase(false), () -> false));
        // Action 0 carries the selected recipe index. It is sent only after puedeFabricar passes,
        // and that method posts its own notice when it refuses.
        fabricar = addRenderableWidget(new BotonFino(216, 44, 98, 26,
                () -> Component.translatable("gui.celestech.mesa_implantes.fabricar"),
                BotonFino.Icono.PLAY, 1.35f, () -> { if (indice() >= 0 && puedeFabricar()) AccionMaquinaPayload.enviar(pos, 0, indice()); }, () -> menu.fabricando()));
        // Rellenar, repetir y cancelar: botones de icono con su tooltip.
        BotonFino rell = new BotonFino(216, 74, 30, 22,
                () -> Component.empty(), BotonFino.Icono.MAS, 1.0f,
                () -> { if (indice() >= 0) { if (menu.fabricando()) avisar("ocupada"); else AccionMaquinaPayload.enviar(pos, 1, indice()); } }, () -> false);
        // Action 1 (refill) with the selected recipe index. While fabricating, it shows the "busy"
        // notice instead of sending.
        rell.setTooltip(Tooltip.create(
                Component.translatable("gui.celestech.mesa_implantes.rellenar")));
        rellenar = addRenderableWidget(rell);
        // Action 2 toggles repetition and action 3 cancels. Both send 0 as their argument because
        // the server does not need a recipe for them here.
        BotonFino rep = new BotonFino(249, 74, 30, 22,
                () -> Component.empty(), BotonFino.Icono.REFRESCAR, 1.0f,
                () -> AccionMaquinaPayload.enviar(pos, 2, 0), () -> menu.repetir());
        rep.setTooltip(Tooltip.create(
                Component.translatable("gui.celestech.mesa_implantes.repetir")));
        repetir = addRenderableWidget(rep);
        BotonFino can = new BotonFino(282, 74, 32, 22,
                () -> Component.empty(), BotonFino.Icono.CANCELAR, 1.0f,
                () -> AccionMaquinaPayload.enviar(pos, 3, 0), () -> false);
        can.setTooltip(Tooltip.create(
                Component.translatable("gui.celestech.mesa_implantes.cancelar")));
        cancelar = addRenderableWidget(can);
        // − / +: cambian el tamaño de la pantalla.
        BotonFino menos = new BotonFino(194, 9, 14, 13,
                () -> Component.literal("\u2212"),
                BotonFino.Icono.NINGUNO, 1.5f, () -> cambiarTamano(-1), () -> false);
        // The − and + buttons change the static size step, which is saved right away.
        menos.setTooltip(Tooltip.create(
                Component.translatable("gui.celestech.mesa_implantes.tamano_menos")));
        addRenderableWidget(menos);
        BotonFino mas = new BotonFino(212, 9, 14, 13,
                () -> Component.literal("+"),
                BotonFino.Icono.NINGUNO, 1.5f, () -> cambiarTamano(1), () -> false);
        mas.setTooltip(Tooltip.create(
                Component.translatable("gui.celestech.mesa_implantes.tamano_mas")));
        addRenderableWidget(mas);
        // Sets the initial visibility before the first frame, so no phase-B button flashes in
        // phase A.
        actualizarBotones();
    }

    // ── En un monitor (PantallaEnMonitor) ───────────────────────────────────

    /** Crea una pantalla para dibujar la mesa en un monitor. */
    public static MesaImplantesScreen enMonitor(MesaImplantesBE mesa) {
        // Builds a private menu with container id 0 straight from the block entity and its data,
        // then initialises it at the fixed 320×266 size. A client player must exist because its
        // inventory is used.
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        MesaImplantesScreen s = new MesaImplantesScreen(
                new MesaImplantesMenu(0, inv, mesa, mesa.datos()), inv, mesa.getDisplayName());
        s.init(mc, 320, 266);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO_HOLO; }
    @Override public int altoEnMonitor() { return ALTO_HOLO; }

    /**
     * The monitor's tick runs the same polling as the open screen, so phase changes and catalog
     * retries also happen there.
     */
    @Override public void tickEnMonitor() { containerTick(); }

    @Override
    protected void containerTick() {
        super.containerTick();
        tick++;
        // Retries while the recipe list is empty, once every 20 ticks, for example when the level
        // was missing at construction.
        if (recetas.isEmpty() && tick % 20 == 0) montarCatalogo();
        // Al terminar la fabricación con la pieza en la salida, pasa a la fase B.
        boolean f = menu.fabricando();
        // Falling edge of fabrication with an item in the output: tListo takes the last frame
        // time, which starts the completion animation, and the screen moves to phase B.
        if (fabricandoAntes && !f && listo()) { tListo = ultimaT; irAFase(true); }
        fabricandoAntes = f;
        // Si al abrir ya se está fabricando o hay pieza, salta directo a la fase B.
        if (tick == 2 && (menu.fabricando() || listo())) {
            if (listo()) tListo = ultimaT - 5f;
            faseB = true;
            faseVista = animFaseAnt = animFase = 1f;
        }
        // Material and inventory slots respond only in settled phase B.
        menu.activarRanuras(quietaB());
        // The level frame starts at the current level instead of sliding in from level I.
        if (Float.isNaN(nodoAnim)) nodoAnim = niv;
        actualizarBotones();
        // When the craft button is visible but disabled, its tooltip names the required table tier
        // in Roman numerals. The tooltip is cleared in every other case.
        if (craftear != null && craftear.visible && !craftear.active && !familias.isEmpty()) {
            Mejora mj = CatalogoImplantes.actual()
                    .de(familias.get(Mth.clamp(fam, 0, familias.size() - 1)), Mth.clamp(niv, 0, 2) + 1);
            craftear.setTooltip(mj == null ? null : Tooltip.create(
                Component.translatable("gui.celestech.mesa_implantes.estado.bloqueado", mesaRomano(mj.tierMesa()))));
        } else if (craftear != null) craftear.setTooltip(null);
        // After a manual pick, menu.seleccion() changes are no longer applied.
        if (eligio) return;
        int s = menu.seleccion();
        if (s >= 0 && s != seleccionVista) { seleccionVista = s; elegir(s); }
    }

    /** Cantidad de un ingrediente en el inventario del jugador más las 9 ranuras de la mesa. */
    private int tengo(SizedIngredient ing) {
        // Counts matching items in the whole player inventory plus the nine material slots. Each
        // ingredient is counted on its own, against all of those stacks.
        int n = 0;
        Inventory inv = Minecraft.getInstance().player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (ing.ingredient().test(inv.getItem(i))) n += inv.getItem(i).getCount();
        }
        for (int i = 0; i < 9; i++) {
            if (ing.ingredient().test(menu.slots.get(i).getItem()))
                n += menu.slots.get(i).getItem().getCount();
        }
        return n;
    }

    /** Clic izquierdo en fase A: barra, chip de zona (filtra), celda (elige familia) o nodo (elige nivel). */
    @Override protected boolean alClic(double mx, double my, int boton) {
        // Only the left button is handled here. During a crossfade every click is consumed without
        // effect. In phase B, clicks go straight to the base class.
        if (boton != 0) return super.alClic(mx, my, boton);
        if (!quietaA() && !quietaB()) return true;
        if (quietaA()) {
        // Converts page coordinates to the doubled units used by the layout constants.
        int fx = (int) (mx * 2), fy = (int) (my * 2);
        if (enBarra(fx, fy)) { arrastrandoBarra = true; moverBarra(fy); return true; }
        int chip = chipBajo(fx, fy);
        if (chip >= 0) {
            // Chip 0 maps to -1 (all zones), chip i to zone ordinal i - 1. Scroll resets because
            // the new list may be shorter.
            zonaFiltro = chip - 1;
            scroll = 0;
            recalcularVisibles();
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            return true;
        }
        int f = celdaBajo(fx, fy);
        if (f >= 0) {
            fam = f;
            int[] ni = catalogo.get(familias.get(f));
            // Keeps the current level when the new family has it, otherwise the lowest existing
            // level. eligio then blocks menu selections from overriding this pick.
            if (ni[Mth.clamp(niv, 0, 2)] < 0) niv = firstNivel(ni);
            eligio = true;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f));
            return true;
        }
        // Node hits use the row height recorded by the last ficha draw. While nodosY is -1000, no
        // click can fall within 20 units of it. Only levels that have a recipe can be chosen.
        if (!familias.isEmpty() && Math.abs(fy - nodosY) < 20) {
            for (int k = 0; k < 3; k++) {
                int[] ni = catalogo.get(familias.get(Mth.clamp(fam, 0, familias.size() - 1)));
                if (Math.abs(fx - NODOS_X[k]) < 20 && ni[k] >= 0) {
                    niv = k; eligio = true;
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.4f));
                    return true;
                }
            }
        }
        }
        return super.alClic(mx, my, boton);
    }

    /** Última selección del menú ya aplicada. */
    private int seleccionVista = -2;

    // ── Barra de desplazamiento del catálogo ────────────────────────────────

    /** ¿El cursor (×2) está sobre la barra del catálogo? */
    private boolean enBarra(int fx, int fy) {
        // The hit band (304..318) is wider than the drawn track (308..314) and covers the grid's
        // full height. It only exists when there are more rows than fit.
        int filas = (visibles.size() + G_COLS - 1) / G_COLS;
        return filas > G_FILAS && fx >= 304 && fx < 318 && fy >= G_Y0 && fy < G_Y0 + G_FILAS * G_PASO_Y;
    }

    /** Lleva el scroll a donde apunta el ratón. */
    private void moverBarra(int fy) {
        // Maps the pointer's position on the 250-unit track to a row, with one slot per possible
        // scroll value. Example: 8 rows (max scroll 3) and fy = G_Y0 + 125 give 0.5 * 4 - 0.5 =
        // 1.5, which rounds to 2.
        int filas = (visibles.size() + G_COLS - 1) / G_COLS;
        int rango = G_FILAS * G_PASO_Y;
        scroll = Mth.clamp(Math.round((fy - G_Y0) / (float) rango * (filas - G_FILAS + 1) - 0.5f),
                0, filas - G_FILAS);
    }

    @Override protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // Dragging continues even if the pointer leaves the bar, until alSoltar clears the flag.
        if (arrastrandoBarra) { moverBarra((int) (my * 2)); return true; }
        return super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override protected boolean alSoltar(double mx, double my, int boton) {
        if (arrastrandoBarra) { arrastrandoBarra = false; return true; }
        return super.alSoltar(mx, my, boton);
    }

    /** Flechas y Re Pág / Av Pág desplazan el catálogo en fase A. */
    @Override public boolean keyPressed(int tecla, int codigo, int modificadores) {
        // Up and Down move one row, Page Up and Page Down a full window of five. Only in settled
        // phase A with overflow; every other key, and those keys in other states, go to the base
        // class.
        int filas = (visibles.size() + G_COLS - 1) / G_COLS;
        int paso = tecla == org.lwjgl.glfw.GLFW.GLFW_KEY_UP ? -1
                 : tecla == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1
                 : tecla == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP ? -G_FILAS
                 : tecla == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN ? G_FILAS : 0;
        if (paso != 0 && filas > G_FILAS && quietaA()) {
            scroll = Mth.clamp(scroll + paso, 0, filas - G_FILAS);
            return true;
        }
        return super.keyPressed(tecla, codigo, modificadores);
    }

    /** La rueda desplaza el catálogo en fase A, con el ratón encima de él. */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Receives raw screen coordinates, unlike alClic, so it converts them itself. The accepted
        // box covers the chips, the grid and the bar.
        double fx = (mx - desX) / escala * 2.0, fy = (my - desY) / escala * 2.0;
        int filas = (visibles.size() + G_COLS - 1) / G_COLS;
        if (filas > G_FILAS && quietaA() && fx >= 10.0 && fx < 332.0 && fy >= 58.0 && fy < 330.0) {
            // Only the sign of the wheel delta counts, so one event moves one row whatever its
            // size. A positive delta moves up.
            scroll = Mth.clamp(scroll - (int) Math.signum(sy), 0, filas - G_FILAS);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** Chip de zona bajo el punto (×2): 0 = todas, 1..8 = zona; −1 si no hay. */
    private int chipBajo(int fx, int fy) {
        // Nine chips stacked at 29-unit steps; the 2-unit gap under each 27-unit chip returns -1.
        // Example: fy = 64 + 87 + 28 = 179 gives row 3 with remainder 28 ≥ 27, so -1.
        if (fx < Z_X || fx >= Z_X + Z_W || fy < Z_Y0 || fy >= Z_Y0 + 9 * Z_PASO) return -1;
        int i = (fy - Z_Y0) / Z_PASO;
        return (fy - Z_Y0) % Z_PASO < Z_ALTO ? i : -1;
    }

    /** Familia de la celda bajo el punto (×2); −1 si no hay. */
    private int celdaBajo(int fx, int fy) {
        // The gaps between cells (4 units across, 2 down) return -1, and so does any empty cell
        // past the end of visibles. Example: fx = 140, fy = 120 at scroll 0 gives column 2, row 1,
        // remainders 2 and 6, so visible index 8.
        if (fx < G_X0 || fy < G_Y0) return -1;
        int c = (fx - G_X0) / G_PASO, r = (fy - G_Y0) / G_PASO_Y;
        // The 48-unit hit height covers the octagon plus the status strip drawn under it.
        if (c >= G_COLS || r >= G_FILAS || (fx - G_X0) % G_PASO >= G_CELDA || (fy - G_Y0) % G_PASO_Y >= 48) return -1;
        int idx = (scroll + r) * G_COLS + c;
        return idx >= visibles.size() ? -1 : visibles.get(idx);
    }

    private EstadoF estadoDe(int f) {
        // The per-family state shown in the grid uses the family's lowest existing level, not niv.
        return estadoDe(f, firstNivel(catalogo.get(familias.get(f))));
    }

    private EstadoF estadoDe(int f, int n) {
        int[] ni = catalogo.get(familias.get(f));
        // A missing level falls back to the lowest one that exists. The tier lock is checked
        // before materials, so a locked family reports BLOQUEADO even when everything is in stock.
        // A level with no catalog entry is never locked.
        if (ni[n] < 0) n = firstNivel(ni);
        // Un nivel que pide más tier de mesa del instalado sale bloqueado antes de mirar materiales.
        Mejora mj = CatalogoImplantes.actual().de(familias.get(f), n + 1);
        if (mj != null && mj.tierMesa() > menu.tier()) return EstadoF.BLOQUEADO;
        // Fails on the first ingredient short of its count. tengo rescans the inventory for every
        // ingredient, every time this is called.
        for (SizedIngredient ing : recetas.get(ni[n]).value().entradas()) {
            if (tengo(ing) < ing.count()) return EstadoF.FALTAN;
        }
        return EstadoF.LISTO;
    }

    private void avisar(String clave) {
        aviso = Component.translatable("gui.celestech.mesa_implantes.aviso." + clave).getString().toUpperCase();
        // The notice lasts 70 ticks. derecha fades it over the last 15.
        avisoHasta = tick + 70;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f));
    }

    /** Comprobación en el cliente antes de enviar el paquete; avisa del motivo si no se puede. */
    private boolean puedeFabricar() {
        // Checks, in order: a recipe is chosen, the table is idle, the tier allows it, the table's
        // slots satisfy the recipe, and the output can take the result. The first failure posts
        // its notice and returns false.
        RecetaMaquina r = recetaElegida();
        if (r == null) return false;
        if (menu.fabricando()) { avisar("ocupada"); return false; }
        ItemStack res = resultado(r);
        if (res.getItem() instanceof ImplanteItem ii
                && CatalogoImplantes.actual().de(ii.familia().id(), ii.nivel()) instanceof Mejora mj
                && mj.tierMesa() > menu.tier()) { avisar("mesa"); return false; }
        List<ItemStack> dentro = new ArrayList<>();
        for (int i = 0; i < 9; i++) dentro.add(menu.slots.get(i).getItem());
        // A null from asignar on the current slot contents is taken as missing materials.
        if (r.asignar(dentro) == null) { avisar("faltan"); return false; }
        ItemStack salida = menu.slots.get(9).getItem();
        // The output must be empty, or hold the same item with the same components and have room.
        // Example: 63 in a stack of 64 plus a result of 2 gives 65, so the "output" notice.
        if (!salida.isEmpty() && (!ItemStack.isSameItemSameComponents(salida, res)
                || salida.getCount() + res.getCount() > salida.getMaxStackSize())) { avisar("salida"); return false; }
        return true;
    }

    // ── Fondo ───────────────────────────────────────────────────────────────

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // Seconds since class load. Every time-based animation compares against this, and tSel,
        // tCatalogo and tListo are stamps on the same clock.
        float t = (System.nanoTime() - T0) / 1e9f;
        // Kept for containerTick, which has no frame time of its own when it stamps tListo.
        this.ultimaT = t;
        this.ratonX = mx; this.ratonY = my;
        // Los cambios de selección y de filtro arrancan sus animaciones.
        if (fam != famPrevia || niv != nivPrevio) { famPrevia = fam; nivPrevio = niv; tSel = t; }
        if (zonaFiltro != filtroPrevio) { filtroPrevio = zonaFiltro; tCatalogo = t; }
        // Fundido cruzado entre las dos fases.
        float fp = this.faseVista;
        // The two phases share the range 0.4..0.5, so there the catalog is still fading out while
        // fabrication fades in. Example: faseVista 0.45 gives ea = 1 - suave(0.9) and eb =
        // suave(0.083).
        float ea = 1 - Curvas.suave(Mth.clamp(fp / 0.5f, 0, 1));            // catálogo
        float eb = Curvas.suave(Mth.clamp((fp - 0.4f) / 0.6f, 0, 1));       // fabricación
        // Height in doubled units, from 352 in phase A to 532 in phase B. The lower plate is only
        // drawn once this exceeds 352.
        int alto2 = Math.round(altoActual() * 2);
        ChasisFino.enFino(g, () -> {
            ChasisFino.marco(g, 0, 0, ANCHO2, alto2);
            ChasisFino.hueco(g, 10, 10, ANCHO2 - 10, 330);
            GlifosSilla.mosaico(g, GlifosSilla.MALLA, 24, 14, 14, ANCHO2 - 14, 326, 0.16f);
            ChasisFino.franjaDeAviso(g, 8, 330, ANCHO2 - 8, 344);
            if (alto2 > 352) ChasisFino.chapa(g, 10, 344, ANCHO2 - 10, alto2 - 8);
            cabecera(g, t);
            EntradaDePantalla.velo(g, entrada.panel(0), 10, 10, ANCHO2 - 10, 58);
            if (ea > 0.01f) {
                faseA(g, t, ea);
                EntradaDePantalla.velo(g, entrada.panel(1), 10, 58, ANCHO2 - 10, 330);
            }
            if (eb > 0.01f) {
                faseB(g, t, eb);
                EntradaDePantalla.velo(g, entrada.panel(2), 10, 58, ANCHO2 - 10, alto2 - 8);
            }
            // La nota del catálogo, por encima de todo y solo con la fase A asentada.
            if (!DibujoGui.fueraDeVentana() && ea > 0.99f) {
                // Drawn last and pushed to depth 600, so it sits above item icons drawn at depth
                // 120. It only appears when the catalog is fully shown.
                g.pose().pushPose();
                g.pose().translate(0, 0, 600);
                notaDelCatalogo(g);
                g.pose().popPose();
            }
            ChasisFino.tornillos(g, 0, 0, ANCHO2, alto2, 14);
        });
    }

    /** Octógono relleno que recorta las esquinas de su caja. */
    private static void octogono(GuiGraphics g, int x0, int y0, int x1, int y1, int c, int argb) {
        // Fills row by row. The inset is c minus the distance to the nearer edge, which gives 45°
        // corners. Example c = 7: the top row is inset 7, the fourth row 4, and rows 7 or more
        // from both edges are full width.
        for (int y = y0; y < y1; y++) {
            int inset = Math.max(0, c - Math.min(y - y0, y1 - 1 - y));
            DibujoGui.rect(g, x0 + inset, y, x1 - inset, y + 1, argb);
        }
    }

    /** Un trozo de la hoja de arte, teñido y con alfa. */
    private static void arte(GuiGraphics g, int u, int v, int w, int h, int x, int y, int dw, int dh, int color, float a) {
        // Tints by the colour's red, green and blue channels with alpha a, then resets the colour
        // so later draws are not tinted.
        DibujoGui.vaciar(g);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.setColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, a);
        g.blit(HOJA, x, y, dw, dh, u, v, w, h, 128, 128);
        g.setColor(1, 1, 1, 1);
    }

    /** Ítem como icono escalado. */
    private static void objeto(GuiGraphics g, ItemStack s, int x, int y, float k) {
        // Depth 120 lifts the item above flat panels. Scaling is about the top-left corner, so a
        // 16-pixel item covers 16·k units.
        if (s.isEmpty()) return;
        DibujoGui.vaciar(g);
        g.pose().pushPose();
        g.pose().translate(x, y, 120);
        g.pose().scale(k, k, k);
        g.renderFakeItem(s, 0, 0);
        g.pose().popPose();
    }

    /** Parte el texto en dos líneas como mucho (respetando palabras) si no cabe. */
    private List<String> partir(String texto, float ancho, float escala) {
        // Splits only at the first overflow, so it returns at most two lines and the second may
        // still be too wide. A single word is never broken.
        List<String> r = new ArrayList<>();
        StringBuilder linea = new StringBuilder();
        for (String palabra : texto.split(" ")) {
            String prueba = linea.length() == 0 ? palabra : linea + " " + palabra;
            if (font.width(prueba) * escala > ancho && linea.length() > 0 && r.size() < 1) {
                r.add(linea.toString());
                linea = new StringBuilder(palabra);
            } else linea = new StringBuilder(prueba);
        }
        r.add(linea.toString());
        return r;
    }

    /** Texto traducido bajo gui.celestech.mesa_implantes. */
    private String t(String clave, Object... args) {
        // Shorthand for translated text under the table's key prefix, with format arguments.
        return Component.translatable("gui.celestech.mesa_implantes." + clave, args).getString();
    }

    /** Cabecera: emblema del tier, título, MK y caja de estado. */
    private void cabecera(GuiGraphics g, float tiempo) {
        // Tier is clamped to 1..5 for both the emblem and the MK numeral.
        int tier = Mth.clamp(menu.tier(), 1, 5);
        int ac = acento(), re = remate();
        DibujoGui.lote(g, () -> {
            octogono(g, 20, 18, 62, 60, 10, DibujoGui.alfa(re, 200));
            octogono(g, 22, 20, 60, 58, 9, -15789803);
            octogono(g, 24, 22, 58, 56, 8, DibujoGui.alfa(ac, 34));
        });
        arte(g, (tier - 1) * 24, 0, 24, 24, 23, 21, 36, 36, ac, 1.0f);
        TextoFino.dibujar(g, font, title.getString().toUpperCase(), 74.0f, 16.0f, -19620, 1.55f);
        TextoFino.dibujar(g, font,
                "MK " + new String[]{"I", "II", "III", "IV", "V"}[tier - 1] + " - " + t("tier." + tier), 74.0f, 38.0f,
                ac, 1.15f);
        // The LED stays lit while working or paused. Otherwise it toggles every two thirds of a
        // second.
        boolean activo = menu.estado() == EstadoMesa.FUNCIONANDO && menu.pausa() == 0;
        int col = colorEstado();
        int sx0 = 484, sx1 = 620;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, sx0, 18, sx1, 54, DibujoGui.alfa(-16054008, 230));
            DibujoGui.rect(g, sx0, 18, sx1, 20, DibujoGui.alfa(col, 190));
            DibujoGui.rect(g, sx0, 52, sx1, 54, DibujoGui.alfa(col, 70));
            DibujoGui.rect(g, sx0, 18, sx0 + 2, 54, DibujoGui.alfa(col, 190));
        });
        InstrumentosFinos.led(g, sx0 + 22, 36, 8, col,
                activo || menu.pausa() != 0 || (int) (tiempo * 1.5f) % 2 == 0);
        TextoFino.dibujar(g, font, estadoTexto().getString(), sx0 + 40, 28.0f, col, 1.3f);
        DibujoGui.esquinasCaja(g, sx0 - 2, 16, sx1 + 2, 56, 8, DibujoGui.alfa(ac, 140));
    }

    /** Chips de zona, cuadrícula de implantes y barra de desplazamiento. */
    private void catalogo(GuiGraphics g, float tiempo) {
        int ac = acento();
        // Hover states are computed once per frame from the stored pointer, unless
        // DibujoGui.fueraDeVentana() returns true.
        int hoverChip = DibujoGui.fueraDeVentana() ? -1 : chipBajo(ratonX * 2, ratonY * 2);
        int hoverCelda = DibujoGui.fueraDeVentana() ? -1 : celdaBajo(ratonX * 2, ratonY * 2);
        CatalogoImplantes.Catalogo cat = CatalogoImplantes.actual();
        DibujoGui.lote(g, () -> {
            // The chip backgrounds are batched together. Chip 0 gets four squares as its "all"
            // mark; zone glyphs are drawn after the batch because each needs its own pose
            // transform.
            for (int i1 = 0; i1 < 9; i1++) {
                int y1 = Z_Y0 + i1 * Z_PASO;
                boolean sel1 = i1 == zonaFiltro + 1;
                boolean hov1 = i1 == hoverChip;
                DibujoGui.rect(g, Z_X, y1, Z_X + Z_W, y1 + Z_ALTO, sel1 ? DibujoGui.alfa(ac, 54) : hov1 ? -15065563 : -15657958);
                if (sel1) {
                    DibujoGui.rect(g, 14, y1, 17, y1 + 27, ac);
                    DibujoGui.rect(g, 17, y1, 48, y1 + 1, DibujoGui.alfa(ac, 110));
                    DibujoGui.rect(g, 17, y1 + 27 - 1, 48, y1 + 27, DibujoGui.alfa(ac, 60));
                }
                if (i1 == 0) {
                    // Chip "todas": cuatro cuadritos.
                    for (int k1 = 0; k1 < 4; k1++) {
                        DibujoGui.rect(g, 23 + k1 % 2 * 9, y1 + 5 + k1 / 2 * 9, 30 + k1 % 2 * 9, y1 + 12 + k1 / 2 * 9,
                                sel1 ? ac : hov1 ? -5196097 : -9736072);
                    }
                }
            }
        });
        // Chips 1..8 map to ZonaCuerpo.values()[i - 1]. Glyph brightness is 1 when selected, 0.85
        // when hovered and 0.5 otherwise.
        for (int i = 1; i < 9; i++) {
            boolean sel = i == zonaFiltro + 1;
            boolean hov = i == hoverChip;
            g.pose().pushPose();
            g.pose().translate(19.0f, Z_Y0 + i * Z_PASO + 1, 0.0f);
            g.pose().scale(0.78f, 0.78f, 1.0f);
            GlifosSilla.de(ZonaCuerpo.values()[i - 1].clave()).dibujar(g, 0, 0, sel ? 1.0f : hov ? 0.85f : 0.5f, 1.0f);
            g.pose().popPose();
        }
        int filas = (visibles.size() + G_COLS - 1) / G_COLS;
        // Only the window of up to 30 entries starting at row scroll is drawn; k is the position
        // inside that window.
        for (int i = scroll * G_COLS; i < Math.min(visibles.size(), (scroll + G_FILAS) * G_COLS); i++) {
            int f = visibles.get(i);
            int k = i - scroll * G_COLS;
            int x = G_X0 + k % G_COLS * G_PASO;
            int y = G_Y0 + k / G_COLS * G_PASO_Y;
            // Cells enter one after another: 0.05 s after a filter change plus 0.025 s per
            // position. A cell before its start time is skipped entirely. Example: k = 10 starts
            // 0.3 s later, then grows through rebote over 0.32 s.
            float edad = tiempo - tCatalogo - 0.05f - k * 0.025f;
            if (edad <= 0.0f) continue;
            float ent = Math.max(0.05f, rebote(edad / 0.32f));
            boolean sel = f == fam;
            boolean hov = f == hoverCelda;
            // Computed for every drawn cell on every frame, which rescans the inventory for each
            // ingredient.
            EstadoF e = estadoDe(f);
            int[] ni = catalogo.get(familias.get(f));
            Mejora m1 = cat.de(familias.get(f), firstNivel(ni) + 1);
            int tierF = m1 == null ? 1 : Mth.clamp(m1.tierMesa(), 1, 5);
            int borde = sel ? ac : hov ? -5196097 : e == EstadoF.LISTO ? -12817582 : -12959929;
            int fondo = sel ? DibujoGui.alfa(ac, 40)
                    : e == EstadoF.LISTO ? -15458020 : e == EstadoF.FALTAN ? -15526373 : -16118769;
            // Scales about the centre of the cell plus its strip (x + 19, y + 24), so cells pop in
            // from their middle.
            float ccx = x + 19.0f, ccy = y + 24.0f;
            g.pose().pushPose();
            g.pose().translate(ccx, ccy, 0.0f);
            g.pose().scale(ent, ent, 1.0f);
            g.pose().translate(-ccx, -ccy, 0.0f);
            DibujoGui.lote(g, () -> {
                octogono(g, x, y, x + G_CELDA, y + G_CELDA, 7, borde);
                octogono(g, x + 2, y + 2, x + G_CELDA - 2, y + G_CELDA - 2, 6, sel ? -15069178 : fondo);
                if (sel || hov) {
                    octogono(g, x + 4, y + 4, x + G_CELDA - 4, y + G_CELDA - 4, 5, DibujoGui.alfa(ac, hov ? 46 : 34));
                }
                if (e == EstadoF.BLOQUEADO) {
                    for (int d = 6; d < 32; d += 6) {
                        DibujoGui.rect(g, x + 6, y + d, x + G_CELDA - 6, y + d + 1, -15460580);
                    }
                }
            });
            // The icon is the result of the lowest existing level. That level always exists,
            // because each catalog entry holds at least one index.
            ItemStack icono = resultado(recetas.get(ni[firstNivel(ni)]).value());
            int bob = hov ? Math.round(Mth.sin(tiempo * 7.0f) * 1.5f) - 1 : 0;
            // Unless hovered, locked families are drawn as black silhouettes and short ones at
            // 0.42 brightness; ready and hovered ones are drawn normally, with a bob when hovered.
            if (e != EstadoF.LISTO && !hov) {
                objetoTintado(g, icono, x + 3, y + 3, 2.0f, e == EstadoF.BLOQUEADO ? 0.0f : 0.42f);
            } else {
                objeto(g, icono, x + 3, y + 3 + bob, 2.0f);
            }
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, x + 2, y + G_CELDA + 2, x + G_CELDA - 2, y + G_CELDA + 10,
                        e == EstadoF.LISTO ? -15458020 : -15921389);
                if (e == EstadoF.LISTO) {
                    octogono(g, x + 4, y + G_CELDA + 4, x + 9, y + G_CELDA + 9, 2, -7347288);
                }
                // Un puntito por nivel: inexistente, bloqueado, elegido o disponible.
                for (int n = 0; n < 3; n++) {
                    // One dot per level, coloured for missing level, tier-locked level, chosen
                    // level or available level, in that order of precedence.
                    Mejora mn = cat.de(familias.get(f), n + 1);
                    boolean hay = ni[n] >= 0;
                    boolean bloq = hay && mn != null && mn.tierMesa() > menu.tier();
                    boolean actual = sel && n == niv;
                    DibujoGui.rect(g, x + 23 + n * 5, y + G_CELDA + 4, x + 26 + n * 5, y + G_CELDA + 8,
                            !hay ? -14539478 : bloq ? -7718354 : actual ? -8016 : ac);
                }
            });
            // The tier label moves right when the family is ready, to make room for the small
            // octagon drawn at the start of the strip.
            TextoFino.dibujar(g, font, "T" + tierF, x + (e == EstadoF.LISTO ? 10 : 5), y + G_CELDA + 3,
                    e == EstadoF.BLOQUEADO ? DibujoGui.alfa(-38310, 230) : ACENTO_TIER[tierF], 0.9f);
            g.pose().popPose();
            // The pulsing corners are drawn after popPose, so they do not shrink with the cell's
            // entrance scale.
            if (sel) {
                float p = 0.5f + 0.5f * Mth.sin(tiempo * 5.0f);
                DibujoGui.esquinasCaja(g, x - 1, y - 1, x + G_CELDA + 1, y + G_CELDA + 1, 6,
                        DibujoGui.mezcla(ac, -1, p * 0.5f));
            }
        }
        // The thumb height is proportional to the shown fraction, at least 14. Example: 10 rows
        // gives 242 * 5 / 10 = 121, and scroll 5 puts it at 64 + 121 * 5 / 5 = 185.
        if (filas > G_FILAS) {
            int bx = 308, by0 = 64, by1 = 306;
            g.fill(bx, by0, bx + 6, by1, -15855596);
            int asa = Math.max(14, (by1 - by0) * G_FILAS / filas);
            int y = by0 + (by1 - by0 - asa) * scroll / Math.max(1, filas - G_FILAS);
            g.fill(bx, y, bx + 6, y + asa, arrastrandoBarra ? -15795 : -26054);
        }
        TextoFino.dibujar(g, font, t("n_implantes", visibles.size()), 54.0f, 315.0f, -7695973, 0.9f);
    }

    /** Ítem oscurecido (brillo 0 = silueta). */
    private static void objetoTintado(GuiGraphics g, ItemStack s, int x, int y, float k, float brillo) {
        DibujoGui.vaciar(g);
        // Flushing on both sides confines the shader colour to this one item's batch. Brightness 0
        // gives a black silhouette.
        g.flush();
        RenderSystem.setShaderColor(brillo, brillo, brillo, 1.0f);
        objeto(g, s, x, y, k);
        g.flush();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    private static void candadoPequeno(GuiGraphics g, int x, int y, int color) {
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x + 1, y, x + 5, y + 1, color);
            DibujoGui.rect(g, x, y + 1, x + 1, y + 4, color);
            DibujoGui.rect(g, x + 5, y + 1, x + 6, y + 4, color);
            DibujoGui.rect(g, x - 1, y + 4, x + 7, y + 9, color);
            DibujoGui.rect(g, x + 2, y + 5, x + 4, y + 7, -15069425);
        });
    }

    /** Primer nivel con receta de la familia (0 si ninguno). */
    private static int firstNivel(int[] ni) {
        // Returns 0 when no level exists. For catalog entries that case never arises, since each
        // holds at least one index.
        for (int k = 0; k < 3; k++) if (ni[k] >= 0) return k;
        return 0;
    }

    /** Nota flotante sobre el chip o la celda bajo el ratón. */
    private void notaDelCatalogo(GuiGraphics g) {
        // The chip tooltip wins over the cell tooltip. For a cell, lines are added in order: name,
        // zone and tier, effect descriptions, cap, then readiness. Each line has a parallel colour
        // entry.
        int fx = ratonX * 2, fy = ratonY * 2;
        int chip = chipBajo(fx, fy);
        if (chip >= 0) {
            String nombre = chip == 0 ? t("todas")
                    : Component.translatable("gui.celestech.silla_cirugia.zona."
                            + ZonaCuerpo.values()[chip - 1].clave()).getString();
            ChasisFino.nota(g, font, fx, fy, List.of(nombre.toUpperCase()), List.of(-8016),
                    ANCHO2, Math.round(altoActual() * 2));
            return;
        }
        int f = celdaBajo(fx, fy);
        if (f < 0) return;
        int[] ni = catalogo.get(familias.get(f));
        int n0 = firstNivel(ni);
        ItemStack res = resultado(recetas.get(ni[n0]).value());
        // Nothing is shown if the icon recipe's result is not an implant.
        if (!(res.getItem() instanceof ImplanteItem ii)) return;
        Mejora m = CatalogoImplantes.actual().de(ii.familia().id(), ii.nivel());
        List<String> lineas = new ArrayList<>();
        List<Integer> colores = new ArrayList<>();
        lineas.add(Component.translatable("implante.celestech." + familias.get(f)).getString().toUpperCase());
        colores.add(-8016);
        lineas.add(Component.translatable("gui.celestech.silla_cirugia.zona."
                + ii.familia().zona().clave()).getString() + ", T" + (m == null ? 1 : m.tierMesa()));
        colores.add(-7695973);
        if (m != null) {
            for (Component d : ImplanteItem.descripciones(m)) {
                lineas.add(d.getString()); colores.add(-7347288);
            }
            if (m.tope() > 0) {
                lineas.add(Component.translatable("implante.celestech.tope", m.tope()).getString());
                colores.add(-7347288);
            }
        }
        EstadoF e = estadoDe(f);
        // The readiness line passes the table tier as a Roman numeral, defaulting to 1 when the
        // family has no catalog entry.
        lineas.add(t(e == EstadoF.LISTO ? "estado.listo" : e == EstadoF.FALTAN ? "estado.faltan" : "estado.bloqueado",
                m == null ? 1 : mesaRomano(m.tierMesa())));
        colores.add(e == EstadoF.LISTO ? -7347288 : e == EstadoF.FALTAN ? -11654 : -38310);
        ChasisFino.nota(g, font, fx, fy, lineas, colores, ANCHO2, Math.round(altoActual() * 2));
    }

    /** Numeral romano del tier de mesa (I-V). */
    private static String mesaRomano(int n) { return new String[]{"I", "II", "III", "IV", "V"}[Math.max(1, Math.min(5, n)) - 1]; }

    /**
     * Whole values print without decimals. Others keep up to two decimals with trailing zeros
     * trimmed, and the separator becomes a comma. MULTIPLICAR gets a × prefix; other operations
     * get + when non-negative. Examples: 2.0 gives "+2", 0.15 gives "+0,15", 1.5 multiplier gives
     * "×1,5".
     */
    private static String valorDe(Mejora.Efecto e) {
        double v = e.valor();
        String n = v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
        n = n.replace('.', ',');
        return e.operacion() == Mejora.Operacion.MULTIPLICAR ? "\u00d7" + n
                : (v >= 0 ? "+" : "") + n;
    }

    /**
     * Label key built from the attribute's resource path, upper-cased.
     */
    private static String etiquetaDe(Mejora.Efecto e) {
        return Component.translatable("implante.celestech.atributo." + e.atributo().getPath()).getString().toUpperCase();
    }

    /** Fase A: catálogo y ficha, deslizándose a la izquierda al salir. */
    private void faseA(GuiGraphics g, float t, float ea) {
        // Slides left by up to 50 units as ea falls. The veil is applied after popPose, so it
        // covers the fixed page area rather than sliding with the content.
        g.pose().pushPose();
        g.pose().translate(-(1 - ea) * 50.0f, 0, 0);
        catalogo(g, t);
        ficha(g, t, ea);
        g.pose().popPose();
        EntradaDePantalla.velo(g, ea, 10, 58, ANCHO2 - 10, 330);
    }

    /** Ficha del implante elegido: nombre y zona, efectos, niveles, requisitos y estado. */
    private void ficha(GuiGraphics g, float t, float ea) {
        // Shows a prompt when the chosen recipe has no implant result, and draws nothing further
        // when the implant has no catalog entry. Otherwise it lays out three rows: identity,
        // effects and levels. Then come the requirements and a state glow.
        int ac = acento(), re = remate();
        DibujoGui.esquinasCaja(g, 332, 62, 630, 326, 10, DibujoGui.alfa(re, 110));
        RecetaMaquina r = recetaElegida();
        ItemStack res = resultado(r);
        if (!(!res.isEmpty() && res.getItem() instanceof ImplanteItem ii)) {
            TextoFino.centrado(g, font, t("elige"), 481.0f, 180.0f, DibujoGui.alfa(-7695973, 200), 1.3f);
            return;
        }
        Mejora m = CatalogoImplantes.actual().de(ii.familia().id(), ii.nivel());
        if (m == null) return;
        // Seconds since the selection last changed. eo eases over 0.3 s and slides the name in
        // from 28 units to the right.
        float st = t - tSel;
        float eo = salida(st / 0.30f);
        String zona = m.zona().clave();
        // ── Fila 1: maniquí · nombre + zona y tier · nivel ───────────────────
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, F_X0, 64, F_X1, 146, DibujoGui.alfa(-16054008, 230));
            DibujoGui.rect(g, F_X0, 64, F_X1, 66, DibujoGui.alfa(ac, 200));
        });
        maniqui(g, 348, 68, zona, ac);
        String nombre = Component.translatable("implante.celestech." + ii.familia().id()).getString().toUpperCase();
        int y = 74;
        int desliza = Math.round((1 - eo) * 28f);
        // The name wraps to at most two 16-unit lines within 148 units at scale 1.35.
        for (String l : partir(nombre, 148f, 1.35f)) {
            TextoFino.dibujar(g, font, l, 408 + desliza, y, -8016, 1.35f);
            y += 16;
        }
        String zonaTxt = Component.translatable("gui.celestech.silla_cirugia.zona." + zona).getString().toUpperCase()
                + " - T" + m.tierMesa();
        TextoFino.dibujar(g, font, zonaTxt, 408 + desliza, 124.0f, -7695973, 0.95f);
        // The level badge bounces in over 0.35 s. The 0.01 floor avoids a zero scale at the first
        // frame.
        float bs = Math.max(0.01f, rebote(st / 0.35f));
        // Nivel: numeral romano grande en una placa octogonal que rebota.
        int bx = 574, by = 76, bl = 30;
        // Centre of the 36-unit badge, used as the pivot for the bounce.
        int bcx = bx + (bl + 6) / 2, bcy = by + (bl + 6) / 2;
        g.pose().pushPose();
        g.pose().translate(bcx, bcy, 0);
        g.pose().scale(bs, bs, 1);
        g.pose().translate(-bcx, -bcy, 0);
        DibujoGui.lote(g, () -> {
            octogono(g, bx, by, bx + bl + 6, by + bl + 6, 9, ac);
            octogono(g, bx + 2, by + 2, bx + bl + 4, by + bl + 4, 8, -15332091);
            octogono(g, bx + 4, by + 4, bx + bl + 2, by + bl + 2, 7, DibujoGui.alfa(ac, 48));
        });
        TextoFino.centrado(g, font, ImplanteItem.romano(ii.nivel()), bcx, bcy - 7.5f, -8016, 1.9f);
        g.pose().popPose();
        // ── Fila 2: hasta cuatro bloques de efectos, parámetros y tope ───────
        List<Mejora.Efecto> efs = new ArrayList<>(m.efectos());
        // Row 2 lists effects first, then parameters that are non-zero and whose key does not
        // start with an underscore (sorted by key), then the cap when it is positive. Only the
        // first four entries are kept.
        List<Map.Entry<String, Double>> ps = m.params().entrySet().stream()
                .filter(p1 -> !p1.getKey().startsWith("_") && p1.getValue() != 0.0).sorted(Map.Entry.comparingByKey()).toList();
        int n = Math.min(4, efs.size() + ps.size() + (m.tope() > 0 ? 1 : 0));
        String[] valores = new String[n];
        String[] etiquetas = new String[n];
        int q = 0;
        for (int i = 0; i < efs.size() && q < n; i++, q++) {
            valores[q] = valorDe(efs.get(i));
            etiquetas[q] = etiquetaDe(efs.get(i));
        }
        for (int i = 0; i < ps.size() && q < n; i++, q++) {
            valores[q] = Component.translatable("implante.celestech.pv." + ps.get(i).getKey(),
                    ImplanteItem.formato(ps.get(i).getValue())).getString();
            etiquetas[q] = Component.translatable("implante.celestech.pe." + ps.get(i).getKey()).getString().toUpperCase();
        }
        if (m.tope() > 0 && q < n) { valores[q] = "+" + m.tope(); etiquetas[q] = t("tope").toUpperCase(); }
        if (n > 0) {
            boolean dos = n > 3;
            // Up to three blocks form one row of 44-unit-high blocks; four form a 2×2 grid of
            // 21-unit blocks. Example: n = 3 gives width (290 - 8) / 3 = 94; n = 4 gives (290 - 4)
            // / 2 = 143.
            int cols = dos ? 2 : n, alto = dos ? 21 : 44, hueco = 4;
            int ancho = (290 - hueco * (cols - 1)) / cols;
            for (int i = 0; i < n; i++) {
                // Each block fades in 0.07 s after the previous one, starting 0.08 s after
                // selection, over 0.28 s. It also rises 12 units into place.
                float a = salida((st - 0.08f - i * 0.07f) / 0.28f);
                if (a <= 0.01f) continue;
                int cx0 = F_X0 + (i % cols) * (ancho + hueco);
                int cy0 = 152 + (i / cols) * (alto + hueco) + Math.round((1 - a) * 12f);
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, cx0, cy0, cx0 + ancho, cy0 + alto, DibujoGui.alfa(-16054008, Math.round(230 * a)));
                    DibujoGui.rect(g, cx0, cy0, cx0 + ancho, cy0 + 2, DibujoGui.alfa(-7347288, Math.round(200 * a)));
                    DibujoGui.rect(g, cx0, cy0, cx0 + 2, cy0 + alto, DibujoGui.alfa(-7347288, Math.round(90 * a)));
                });
                // The number counts up from zero with the same fade value.
                String v = contar(valores[i], a);
                if (dos) {
                    TextoFino.dibujar(g, font, v, cx0 + 8, cy0 + 5, -7347288, 1.4f);
                    // The label is placed after the full value's width, not the counting one, so
                    // it does not drift while the number grows.
                    TextoFino.ajustado(g, font, etiquetas[i], cx0 + 8 + Math.round(font.width(valores[i]) * 1.4f) + 6, cy0 + 8,
                            ancho - 24 - font.width(valores[i]) * 1.4f, DibujoGui.alfa(-3617325, 220), 0.75f);
                } else {
                    TextoFino.centrado(g, font, v, cx0 + ancho / 2f, cy0 + 8, -7347288, 2.1f);
                    TextoFino.centrado(g, font, etiquetas[i], cx0 + ancho / 2f, cy0 + 33, DibujoGui.alfa(-3617325, 230), 0.75f);
                }
            }
        }
        // ── Fila 3: los tres niveles como nodos unidos ───────────────────────
        int cy = 232;
        // Stores the row height for alClic and the test hooks, which run outside drawing.
        nodosY = cy;
        float cur = Float.isNaN(nodoAnim) ? niv : nodoAnim;
        // Two connectors join levels I–II and II–III. A connector fills only if the next level's
        // tier fits the table; with no catalog entry, k + 2 is taken as its tier. The fill follows
        // nodoAnim. Example: cur = 1.5 fills all of the first connector and half of the second.
        for (int k = 0; k < 2; k++) {
            Mejora siguiente = CatalogoImplantes.actual().de(ii.familia().id(), k + 2);
            boolean alcanza = (siguiente == null ? k + 2 : siguiente.tierMesa()) <= menu.tier();
            int x0 = NODOS_X[k] + 17;
            int x1 = NODOS_X[k + 1] - 17;
            int lleno = Math.round(x0 + (x1 - x0) * Mth.clamp(cur - k, 0, 1));
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, x0, cy - 1, x1, cy + 1, -13424353);
                if (alcanza) DibujoGui.rect(g, x0, cy - 1, Math.max(x0, lleno), cy + 1, DibujoGui.alfa(ac, 200));
            });
        }
        for (int k = 0; k < 3; k++) {
            int lv = k + 1, nx = NODOS_X[k];
            // The current level is the shown recipe's level. It can differ from niv when indice()
            // fell back to another level.
            boolean actual = lv == ii.nivel();
            boolean bloq = false;
            Mejora ml = CatalogoImplantes.actual().de(ii.familia().id(), lv);
            bloq = ml != null && ml.tierMesa() > menu.tier();
            int col = bloq ? -5219766 : ac;
            boolean b = bloq;
            // El nivel actual late.
            float pop = actual ? 1 + 0.08f * Mth.sin(t * 5.0f) : 1;
            g.pose().pushPose();
            g.pose().translate(nx, cy, 0);
            g.pose().scale(pop, pop, 1);
            g.pose().translate(-nx, -cy, 0);
            DibujoGui.lote(g, () -> {
                octogono(g, nx - 16, cy - 16, nx + 16, cy + 16, 7, actual ? col : (b ? -11916762 : DibujoGui.alfa(col, 140)));
                octogono(g, nx - 14, cy - 14, nx + 14, cy + 14, 6, actual ? DibujoGui.alfa(col, 70) : -15593974);
            });
            TextoFino.centrado(g, font, ImplanteItem.romano(lv), nx, cy - 4.5f, actual ? -8016 : (bloq ? -5219766 : -11654), 1.25f);
            g.pose().popPose();
            if (bloq) candadoPequeno(g, nx + 13, cy - 21, -5219766);
            // Bajo cada nodo, el valor principal de ese nivel.
            String valorNivel = null;
            // Under each node goes its first effect. Without effects it is the first visible
            // parameter, and failing that a positive cap; otherwise nothing.
            if (ml != null && !ml.efectos().isEmpty()) valorNivel = valorDe(ml.efectos().get(0));
            else if (ml != null) {
                Optional<Map.Entry<String, Double>> primero = ml.params().entrySet().stream()
                        .filter(p1 -> !p1.getKey().startsWith("_") && p1.getValue() != 0.0).sorted(Map.Entry.comparingByKey()).findFirst();
                if (primero.isPresent()) valorNivel = Component.translatable("implante.celestech.pv." + primero.get().getKey(),
                        ImplanteItem.formato(primero.get().getValue())).getString();
                else if (ml.tope() > 0) valorNivel = "+" + ml.tope();
            }
            if (valorNivel != null) TextoFino.centrado(g, font, valorNivel, nx, cy + 20, actual ? -7347288 : DibujoGui.alfa(-7695973, 210), 1.0f);
        }
        // ── Marco del nivel elegido ──────────────────────────────────────────
        DibujoGui.esquinasCaja(g, Math.round(Mth.lerp(Mth.clamp(cur / 2f, 0, 1), NODOS_X[0], NODOS_X[2])) - 22, cy - 22,
                Math.round(Mth.lerp(Mth.clamp(cur / 2f, 0, 1), NODOS_X[0], NODOS_X[2])) + 22, cy + 22, 5, DibujoGui.alfa(ac, 230));
        // ── Requisitos: nivel de silla y tier de mesa ────────────────────────
        boolean mesaOk = m.tierMesa() <= menu.tier();
        // The chair requirement is drawn with ok set to true. The table requirement compares the
        // level's tier with menu.tier(). Below these, the level frame slides between nodes 0 and 2
        // by cur / 2; for example cur = 1 centres it on 481.
        requisito(g, 336, 268, 478, t("req.silla", ImplanteItem.romano(m.nivelSilla())), true, ac);
        requisito(g, 484, 268, 626, t("req.mesa", mesaRomano(m.tierMesa())), mesaOk, ac);
        // ── Estado ───────────────────────────────────────────────────────────
        EstadoF e = estadoDe(Mth.clamp(fam, 0, familias.size() - 1), Mth.clamp(niv, 0, 2));
        // The state glow pulses green when ready and amber when short. Nothing is drawn when the
        // level is locked.
        if (e != EstadoF.BLOQUEADO) {
            float p = 0.5f + 0.5f * Mth.sin(t * 4.0f);
            DibujoGui.esquinasCaja(g, 338, 290, 624, 324, 8, DibujoGui.alfa(e == EstadoF.LISTO ? -7347288 : -11654, 70 + Math.round(120 * p)));
        }
    }

    /** Fase B: tarjeta del núcleo, matriz de materiales, panel derecho e inventario. */
    private void faseB(GuiGraphics g, float t, float eb) {
        // The core card slides in from the left and the right panel from the right, both by 60
        // units. The inventory rises 44 units. The material matrix stays put because it frames the
        // menu's own slots at their fixed s.x, s.y.
        boolean trabajando = menu.estado().enMarcha() && menu.pausa() == 0;
        float p = menu.progreso();
        RecetaMaquina r = recetaElegida();
        g.pose().pushPose();
        g.pose().translate(-(1.0f - eb) * 60.0f, 0.0f, 0.0f);
        tarjeta(g, t, trabajando, p, r);
        g.pose().popPose();
        matriz(g, t, trabajando, r, eb);
        g.pose().pushPose();
        g.pose().translate((1.0f - eb) * 60.0f, 0.0f, 0.0f);
        derecha(g, t);
        g.pose().popPose();
        g.pose().pushPose();
        g.pose().translate(0.0f, (1.0f - eb) * 44.0f, 0.0f);
        TextoFino.centrado(g, font, t("inventario"), 320.0f, 358.0f, DibujoGui.alfa(-7695973, 200), 0.85f);
        // Scales the inventory about (320, 446) in doubled units, which is INV_CX and INV_CY in
        // page units, the same pivot renderSlot and encima use.
        g.pose().translate(320.0f, 446.0f, 0.0f);
        g.pose().scale(factorInventario(), factorInventario(), 1.0f);
        g.pose().translate(-320.0f, -446.0f, 0.0f);
        ChasisFino.ranurasInventario(g, 79, 186);
        g.pose().popPose();
    }

    private void tarjeta(GuiGraphics g, float t, boolean trabajando, float p, RecetaMaquina r) {
        int ac = acento();
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 14, 64, 206, 324, DibujoGui.alfa(-16054008, 150));
            DibujoGui.rect(g, 14, 64, 16, 324, ac);
        });
        int cx = 112, cy = 140;
        nucleo(g, t, trabajando, p, cx, cy, 52);
        ItemStack res = resultado(r);
        if (res.getItem() instanceof ImplanteItem ii) {
            String nombre = Component.translatable("implante.celestech." + ii.familia().id()).getString().toUpperCase()
                    + " " + ImplanteItem.romano(ii.nivel());
            int y = 212;
            for (String l : partir(nombre, 176.0f, 1.2f)) {
                TextoFino.centrado(g, font, l, cx, y, -8016, 1.2f);
                y += 14;
            }
        }
        // Energy fill as a whole percentage beside a segmented bar.
        TextoFino.dibujar(g, font, Math.round(menu.energia() * 100.0f) + " %", 28.0f, 244.0f, -11716, 1.1f);
        InstrumentosFinos.barraSegmentada(g, 28, 258, 192, 270, 16, menu.energia(), -11716, -3936);
        // The duration shown is the recipe's ticks divided by 20 and by the tier's speed factor.
        // Example: 400 ticks at speed 2 shows "10 s".
        float vel = MesaImplantesBE.VELOCIDADES[Mth.clamp(menu.tier(), 1, 5) - 1];
        if (r != null) {
            TextoFino.dibujar(g, font,
                    r.energia() + " FE/t, " + String.format("%.0f", r.ticks() / 20.0f / vel) + " s",
                    28.0f, 276.0f, -15795, 1.0f);
        }
    }

    /** Las 9 ranuras de materiales y las líneas que llevan a la salida. */
    private void matriz(GuiGraphics g, float tiempo, boolean trabajando, RecetaMaquina r, float eb) {
        // Draws the slot frame, the three row lines joining a vertical bus that runs to the
        // output, travelling sparks while working, per-slot entrance veils, and the output frame,
        // which pulses when an item is waiting.
        int ac = acento(), re = remate();
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 200, 98, 338, 246, -15987182);
            DibujoGui.rect(g, 200, 98, 338, 99, DibujoGui.alfa(re, 150));
            DibujoGui.rect(g, 200, 245, 338, 246, DibujoGui.alfa(re, 60));
            DibujoGui.rect(g, 200, 98, 201, 246, DibujoGui.alfa(re, 110));
            DibujoGui.rect(g, 337, 98, 338, 246, DibujoGui.alfa(re, 60));
        });
        TextoFino.dibujar(g, font, t("materiales"), 206.0f, 84.0f, DibujoGui.alfa(-7695973, 200), 0.9f);
        int[] filaY = {132, 172, 212};
        // Una fila se enciende si tiene algún material válido para la receta.
        boolean[] filaLista = new boolean[3];
        // A row lights if any of its three slots holds an item that fits the ingredient at that
        // position. With no recipe, or past the last ingredient, any item counts.
        for (int i = 0; i < 9; i++) {
            ItemStack s = menu.slots.get(i).getItem();
            if (!s.isEmpty() && (r == null || i >= r.entradas().size()
                    || r.entradas().get(i).ingredient().test(s))) {
                filaLista[i / 3] = true;
            }
        }
        // Unlit lines use a fixed colour. Lit lines are fully opaque while working and partly
        // transparent otherwise.
        int frio = -13884906;
        int salidaY = 172;
        boolean alguna = filaLista[0] || filaLista[1] || filaLista[2];
        DibujoGui.lote(g, () -> {
            for (int f1 = 0; f1 < 3; f1++) {
                int col = filaLista[f1] ? DibujoGui.alfa(ac, trabajando ? 255 : 170) : frio;
                DibujoGui.rect(g, 330, filaY[f1] - 1, 348, filaY[f1] + 1, col);
            }
            DibujoGui.rect(g, 346, filaY[0] - 1, 348, filaY[2] + 2,
                    alguna ? DibujoGui.alfa(ac, trabajando ? 255 : 170) : frio);
            DibujoGui.rect(g, 346, salidaY - 1, 376, salidaY + 1,
                    alguna ? DibujoGui.alfa(ac, trabajando ? 255 : 170) : frio);
            for (int f1 = 0; f1 < 3; f1++) {
                DibujoGui.rect(g, 344, filaY[f1] - 3, 350, filaY[f1] + 3, filaLista[f1] ? ac : -12963034);
            }
        });
        if (trabajando && alguna) {
            // Chispas que recorren las líneas hasta la salida.
            for (int f = 0; f < 3; f++) {
                if (!filaLista[f]) continue;
                // Each row's spark follows u in [0, 1): the first 30% runs along the row, the next
                // 30% along the bus to y = 172, the last 40% to the output. Rows are offset by
                // 0.31 of a loop; a loop takes about 1.1 s. Example: u = 0.45 is halfway down the
                // bus.
                float u = (tiempo * 0.9f + f * 0.31f) % 1.0f;
                float px, py;
                if (u < 0.3f) {
                    px = Mth.lerp(u / 0.3f, 330.0f, 347.0f);
                    py = filaY[f];
                } else if (u < 0.6f) {
                    px = 347.0f;
                    py = Mth.lerp((u - 0.3f) / 0.3f, filaY[f], salidaY);
                } else {
                    px = Mth.lerp((u - 0.6f) / 0.4f, 347.0f, 376.0f);
                    py = salidaY;
                }
                int fx = Math.round(px), fy = Math.round(py);
                DibujoGui.lote(g, () -> DibujoGui.rect(g, fx - 3, fy - 3, fx + 3, fy + 3, -3626));
            }
        }
        for (Slot s : menu.slots) {
            // Material slots are the SlotItemHandler slots with index below 9. Their veils lift
            // diagonally: a = suave(eb * 1.5 - (column + row) * 0.12), so slot 8 starts 0.48 later
            // than slot 0.
            if (s instanceof SlotItemHandler && s.index < 9) {
                ChasisFino.ranura(g, s.x, s.y);
                float a = Curvas.suave(eb * 1.5f - (s.index % 3 + s.index / 3) * 0.12f);
                EntradaDePantalla.velo(g, a, s.x * 2 - 2, s.y * 2 - 2, s.x * 2 + 34, s.y * 2 + 34);
            }
        }
        ChasisFino.ranura(g, 190, 76);
        boolean hayImplante = menu.slots.get(9).hasItem();
        float pulso = hayImplante ? 0.5f + 0.5f * Mth.sin(tiempo * 5.0f) : 0.0f;
        DibujoGui.esquinasCaja(g, 374, 146, 422, 194, 6,
                hayImplante ? DibujoGui.alfa(-7347288, 140 + Math.round(110.0f * pulso)) : DibujoGui.alfa(ac, 170));
    }

    /** Animación de implante completado: destello, partículas y cartel con la marca. */
    private void completado(GuiGraphics g, float t) {
        // Everything keys off e, which eases in over 0.45 s from tListo. Nine particles rise and
        // fade in loops; the card slides in from 40 units to the right.
        float e = salida(Mth.clamp((t - tListo) / 0.45f, 0.0f, 1.0f));
        float pulso = 0.5f + 0.5f * Mth.sin(t * 4.0f);
        int sx = 396, sy = 168;
        DibujoGui.brilloSuave(g, sx, sy, 34, -7347288, Math.round(60.0f + 40.0f * pulso));
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 9; i++) {
                float ciclo = (t * 0.45f + i * 0.111f) % 1.0f;
                float x = sx + Mth.sin(i * 2.4f + t) * 14.0f + (i - 4) * 3;
                float y = sy + 20 - ciclo * 56.0f;
                int a = Math.round(200.0f * (1.0f - ciclo) * e);
                DibujoGui.rect(g, Math.round(x) - 1, Math.round(y) - 1, Math.round(x) + 1, Math.round(y) + 1,
                        DibujoGui.alfa(i % 3 == 0 ? -8016 : -7347288, a));
            }
        });
        int dx = Math.round((1.0f - e) * 40.0f);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 432 + dx, 146, 628, 196, DibujoGui.alfa(-15787500, Math.round(235.0f * e)));
            DibujoGui.rect(g, 432 + dx, 146, 628, 148,
                    DibujoGui.alfa(-7347288, Math.round((150.0f + 100.0f * pulso) * e)));
            DibujoGui.rect(g, 432 + dx, 146, 434 + dx, 196, DibujoGui.alfa(-7347288, Math.round(220.0f * e)));
        });
        float trazo = Mth.clamp((t - tListo - 0.15f) / 0.4f, 0.0f, 1.0f);
        // Marca de verificación que se traza en dos tramos.
        DibujoGui.lote(g, () -> {
            // The tick is traced over 0.4 s, starting 0.15 s after tListo. The first half lays 6
            // squares down-right, the second half 12 squares up-right.
            int bx = 446 + dx, by = 164;
            int n1 = Math.round(Mth.clamp(trazo * 2.0f, 0.0f, 1.0f) * 6.0f);
            int n2 = Math.round(Mth.clamp(trazo * 2.0f - 1.0f, 0.0f, 1.0f) * 12.0f);
            for (int i = 0; i < n1; i++) {
                DibujoGui.rect(g, bx + i * 2, by + 8 + i * 2, bx + i * 2 + 4, by + 8 + i * 2 + 4, -7347288);
            }
            for (int i = 0; i < n2; i++) {
                DibujoGui.rect(g, bx + 12 + i * 2, by + 18 - i * 2, bx + 12 + i * 2 + 4, by + 18 - i * 2 + 4, -7347288);
            }
        });
        ItemStack salidaItem = menu.slots.get(9).getItem();
        TextoFino.dibujar(g, font, t("completado"), 482 + dx, 154.0f, DibujoGui.alfa(-7347288, Math.round(255.0f * e)), 1.1f);
        TextoFino.ajustado(g, font, salidaItem.getHoverName().getString().toUpperCase(), 482 + dx, 169.0f, 140.0f,
                DibujoGui.alfa(-8016, Math.round(255.0f * e)), 0.95f);
        TextoFino.ajustado(g, font, t("completado_aviso"), 482 + dx, 183.0f, 140.0f,
                DibujoGui.alfa(-7695973, Math.round(230.0f * e)), 0.75f);
    }

    /** Panel derecho de la fase B: completado y avisos. */
    private void derecha(GuiGraphics g, float t) {
        // The completion card only shows while an item waits in the output. The notice box shows
        // below it until avisoHasta.
        int ac = acento();
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 426, 82, 630, 200, DibujoGui.alfa(-16054008, 120));
            DibujoGui.rect(g, 426, 82, 428, 200, DibujoGui.alfa(ac, 160));
        });
        if (listo()) completado(g, t);
        if (tick < avisoHasta && !aviso.isEmpty()) {
            // El aviso se desvanece en sus últimos 15 ticks.
            float k = avisoHasta - tick < 15 ? (avisoHasta - tick) / 15.0f : 1.0f;
            // Alpha fades linearly over the last 15 ticks. Example: 5 ticks left gives k = 1/3.
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, 426, 208, 630, 236, DibujoGui.alfa(-14020080, Math.round(235.0f * k)));
                DibujoGui.rect(g, 426, 208, 428, 236, DibujoGui.alfa(-38310, Math.round(255.0f * k)));
            });
            candadoPequeno(g, 438, 216, DibujoGui.alfa(-38310, Math.round(255.0f * k)));
            TextoFino.ajustado(g, font, aviso, 454.0f, 218.0f, 168.0f, DibujoGui.alfa(-38310, Math.round(255.0f * k)), 1.0f);
        }
    }

    /** Anillo de progreso con el implante en el centro. */
    private void nucleo(GuiGraphics g, float tiempo, boolean trabajando, float p, int cx, int cy, int radio) {
        // Sixty marks run clockwise from the top (angle -π/2). A mark is lit when i / 60 ≤ p, and
        // only while working or once progress is above zero. Example: p = 0.25 lights marks 0 to
        // 15.
        int ac = acento(), re = remate();
        RecetaMaquina r = recetaElegida();
        ItemStack res = resultado(r);
        if (trabajando || !res.isEmpty()) {
            DibujoGui.brilloSuave(g, cx, cy, radio - 4, ac, trabajando ? 70 : 28);
        }
        int marcas = 60;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < marcas; i++) {
                float a = (float) i / marcas * 6.2831855f - 1.5707964f;
                boolean on = (trabajando || p > 0.0f) && (float) i / marcas <= p;
                int x = cx + Math.round(Mth.cos(a) * radio);
                int y = cy + Math.round(Mth.sin(a) * radio);
                DibujoGui.rect(g, x - 2, y - 2, x + 2, y + 2, on ? ac : -14015976);
            }
            if (trabajando) {
                // While working, a larger head marks the progress point, and twelve dots orbit 12
                // units inside at 0.6 rad/s.
                float a = p * 6.2831855f - 1.5707964f;
                int x = cx + Math.round(Mth.cos(a) * radio);
                int y = cy + Math.round(Mth.sin(a) * radio);
                DibujoGui.rect(g, x - 4, y - 4, x + 4, y + 4, -3626);
                for (int i = 0; i < 12; i++) {
                    float b = i / 12.0f * 6.2831855f + tiempo * 0.6f;
                    int bx = cx + Math.round(Mth.cos(b) * (radio - 12));
                    int by = cy + Math.round(Mth.sin(b) * (radio - 12));
                    DibujoGui.rect(g, bx - 1, by - 1, bx + 1, by + 1, DibujoGui.alfa(ac, 150));
                }
            }
        });
        // The art and item are laid out for a radius of 56 and scaled by radio / 56. At radius 52
        // that is about 0.93, so the item is drawn at about 3.7 times its size.
        float k = radio / 56.0f;
        arte(g, 0, 28, 56, 56, Math.round(cx - 42.0f * k), Math.round(cy - 42.0f * k), Math.round(84.0f * k),
                Math.round(84.0f * k), DibujoGui.mezcla(re, ac, 0.35f), 0.95f);
        float bob = trabajando ? Mth.sin(tiempo * 1.4f) * 2.0f : Mth.sin(tiempo * 0.9f) * 1.0f;
        objeto(g, res, Math.round(cx - 32.0f * k), Math.round(cy - 32.0f * k + bob), 4.0f * k);
        // The waiting text replaces the item when no recipe result exists.
        if (res.isEmpty()) {
            TextoFino.centrado(g, font, t("espera"), cx, cy - 4, DibujoGui.alfa(-7695973, 200), 1.0f);
        }
        if (trabajando) {
            TextoFino.centrado(g, font, Math.round(p * 100.0f) + " %", cx, cy + radio + 8, -8016, 1.4f);
        }
    }

    /** Silueta humana con la zona del implante iluminada. */
    private void maniqui(GuiGraphics g, int x, int y, String zona, int ac) {
        // Eight rectangles form the figure; each known zone lights its parts. Skeleton and skin
        // light every part. Skin uses the fainter alpha because no part is tied to it. Nervous and
        // skeleton add a spine with bars or vertebrae. The background glow appears only for the
        // eight zone keys checked.
        int apagado = -12569046;
        int borde = -10859462;
        boolean cor = zona.equals("corteza");
        boolean ner = zona.equals("nervioso");
        boolean bra = zona.equals("brazos");
        boolean man = zona.equals("manos");
        boolean pie = zona.equals("piernas");
        boolean tor = zona.equals("torso");
        boolean esq = zona.equals("esqueleto");
        boolean piel = zona.equals("piel");
        // x0, y0, x1, y1, encendida
        int[][] partes = {{17, 0, 31, 14, cor ? 1 : 0}, {13, 16, 35, 44, tor ? 1 : 0}, {3, 16, 11, 42, bra ? 1 : 0},
                {37, 16, 45, 42, bra ? 1 : 0}, {3, 44, 11, 51, man ? 1 : 0}, {37, 44, 45, 51, man ? 1 : 0},
                {13, 46, 23, 73, pie ? 1 : 0}, {25, 46, 35, 73, pie ? 1 : 0}};
        if (cor || tor || bra || man || pie || ner || esq || piel) {
            DibujoGui.brilloSuave(g, x + 24, y + 36, 40, ac, 26);
        }
        DibujoGui.lote(g, () -> {
            for (int[] p : partes) {
                boolean on = p[4] == 1 || esq || piel;
                DibujoGui.rect(g, x + p[0], y + p[1], x + p[2], y + p[3],
                        on ? piel && p[4] == 0 ? DibujoGui.alfa(ac, 70) : DibujoGui.alfa(ac, 220) : apagado);
                if (!on) {
                    DibujoGui.rect(g, x + p[0], y + p[1], x + p[2], y + p[1] + 1, borde);
                    DibujoGui.rect(g, x + p[0], y + p[3] - 1, x + p[2], y + p[3], -14936302);
                } else {
                    DibujoGui.rect(g, x + p[0], y + p[1], x + p[2], y + p[1] + 2, -7496);
                }
            }
            if (ner) {
                DibujoGui.rect(g, x + 23, y + 12, x + 25, y + 50, DibujoGui.alfa(ac, 255));
                for (int k = 0; k < 4; k++) {
                    DibujoGui.rect(g, x + 16, y + 20 + k * 7, x + 32, y + 21 + k * 7, DibujoGui.alfa(ac, 200));
                }
            }
            if (esq) {
                for (int k = 0; k < 5; k++) {
                    DibujoGui.rect(g, x + 22, y + 18 + k * 5, x + 26, y + 20 + k * 5, -7496);
                }
            }
        });
    }

    /** Requisito con led: verde si se cumple, rojo si no. */
    private void requisito(GuiGraphics g, int x0, int y0, int x1, String texto, boolean ok, int ac) {
        // Green when met, red when not. The text is fitted to the box width minus the LED area.
        int col = ok ? -7347288 : -38310;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y0, x1, y0 + 20, DibujoGui.alfa(ok ? -15785962 : -14020080, 235));
            DibujoGui.rect(g, x0, y0, x0 + 2, y0 + 20, col);
        });
        InstrumentosFinos.led(g, x0 + 12, y0 + 10, 5, col, true);
        TextoFino.ajustado(g, font, texto, x0 + 22, y0 + 6, x1 - x0 - 26, col, 0.95f);
    }

    /**
     * Empty so the default title and inventory labels are not drawn; cabecera draws the title
     * itself.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {}

    /** Zona con tooltip en coordenadas de pantalla: objeto, caja, cantidad pedida y disponible (-1 si no aplica). */
    public record Zona(ItemStack stack, int x0, int y0, int x1, int y1, int pide, int tengo) {}

    /** Material fantasma, resultado en la salida o icono del catálogo bajo (mx, my); null si no hay. */
    @Nullable
    public Zona zonaBajo(double mx, double my) {
        // Returns the tooltip target under a screen point as a Zona, whose pide and tengo are -1
        // except for materials. In settled phase B with an idle table it checks empty material
        // slots, whose ghost ingredient changes every 30 ticks, then the empty output. In settled
        // phase A it checks catalog icons. The scale is recomputed first so the conversion matches
        // this frame.
        ajustarEscala();
        double px = (mx - desX) / escala, py = (my - desY) / escala;
        RecetaMaquina r = recetaElegida();
        if (r != null && !menu.fabricando() && quietaB()) {
            for (int i = 0; i < Math.min(9, r.entradas().size()); i++) {
                Slot sl = menu.slots.get(i);
                if (sl.hasItem() || px < sl.x || px >= sl.x + 16 || py < sl.y || py >= sl.y + 16) continue;
                SizedIngredient ing = r.entradas().get(i);
                ItemStack[] posibles = ing.getItems();
                // An ingredient with no matching items ends the search with null, even if another
                // zone might match.
                if (posibles.length == 0) return null;
                return zonaEn(posibles[(tick / 30) % posibles.length].copyWithCount(ing.count()),
                        sl.x, sl.y, ing.count(), tengo(ing));
            }
            Slot salida = menu.slots.get(9);
            if (!salida.hasItem() && px >= salida.x && px < salida.x + 16 && py >= salida.y && py < salida.y + 16) {
                ItemStack res = resultado(r);
                if (!res.isEmpty()) return zonaEn(res, salida.x, salida.y, -1, -1);
            }
        }
        if (!quietaA()) return null;
        for (int i = scroll * G_COLS; i < Math.min(visibles.size(), (scroll + G_FILAS) * G_COLS); i++) {
            int k = i - scroll * G_COLS;
            // Icons are drawn 2 units inside each cell in doubled units at scale 2. In page units
            // that is a 16×16 box at half the cell position.
            float ix = (G_X0 + (k % G_COLS) * G_PASO + 2) / 2f, iy = (G_Y0 + (k / G_COLS) * G_PASO_Y + 2) / 2f;
            if (px < ix || px >= ix + 16 || py < iy || py >= iy + 16) continue;
            int[] ni = catalogo.get(familias.get(visibles.get(i)));
            ItemStack icono = resultado(recetas.get(ni[firstNivel(ni)]).value());
            if (!icono.isEmpty()) return zonaEn(icono, Math.round(ix), Math.round(iy), -1, -1);
        }
        return null;
    }

    /**
     * Converts a 16×16 box in page units back to screen coordinates with the current offset and
     * scale.
     */
    private Zona zonaEn(ItemStack stack, int sx, int sy, int pide, int tengo) {
        return new Zona(stack, Math.round(desX + sx * escala), Math.round(desY + sy * escala),
                Math.round(desX + (sx + 16) * escala), Math.round(desY + (sy + 16) * escala), pide, tengo);
    }

    // ── Ganchos de pruebas ──────────────────────────────────────────────────

    private static int ranuraDePruebas = -1;

    /** Pruebas: coloca el ratón virtual sobre la ranura indicada (-1 lo apaga). */
    public static void ratonParaPruebas(int ranura) { ranuraDePruebas = ranura; }

    /** Pruebas: celda del catálogo bajo el ratón virtual (índice visible). */
    private static int celdaDePruebas = -1;
    /**
     * Pending test overrides: a filter of -2 and the other hooks at -1 mean none pending. render
     * applies and clears them, except the cell and slot pointers, which persist.
     */
    private static int filtroDePruebas = -2;
    private static int faseDePruebas = -1;
    /** Centro del escalado del inventario. */
    private static final int INV_CX = 160;
    /**
     * Centre, in page units, about which the player inventory is scaled. It is the same point as
     * (320, 446) in doubled units.
     */
    private static final int INV_CY = 223;

    public static void faseParaPruebas(int fase) { faseDePruebas = fase; }

    public static void celdaParaPruebas(int celda) { celdaDePruebas = celda; }

    public static void filtroParaPruebas(int zona) { filtroDePruebas = zona; }

    /**
     * Summarises the open screen's state for tests. Inventory slots are those past index 9.
     */
    public static String estadoParaPruebas() {
        if (Minecraft.getInstance().screen instanceof MesaImplantesScreen s) {
            return "salida con objeto: " + s.menu.slots.get(9).hasItem() + ", listo: "
                    + s.listo() + ", transici\u00f3n: " + ultimaTransicion + "; estado: scroll " + s.scroll
                    + ", filtro " + s.zonaFiltro + ", familia " + s.fam + ", visibles " + s.visibles.size()
                    + ", escala " + s.escala + ", fase " + (s.faseB ? "B" : "A") + " (" + s.animFase
                    + "), factor inventario " + s.factorInventario() + ", ranuras del inventario con objeto "
                    + s.menu.slots.stream().filter(sl -> esInventario(sl) && sl.hasItem()).count()
                    + " de " + s.menu.slots.stream().filter(sl -> esInventario(sl)).count();
        }
        return "no hay pantalla";
    }

    /** Pruebas: simula un clic (o la rueda) por el MouseHandler real en un elemento de la pantalla. */
    public static String probarEntradaReal(String que, int arg) {
        // Drives a real click or wheel event at a named element through the client MouseHandler.
        // Targets are given in doubled units, converted to GUI coordinates and then to window
        // pixels by the ratio of window size to scaled size. The private input methods are called
        // by reflection. Example: "chip" with arg 2 aims at y = 64 + 58 + 13.5 = 135.5.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof MesaImplantesScreen s) {
            s.ajustarEscala();
            double fx;
            double fy;
            switch (que) {
                case "chip":
                    fx = 31.0;
                    fy = 64 + arg * 29 + 13.5;
                    break;
                case "celda":
                    fx = 54 + arg % 6 * 42 + 19.0;
                    fy = 64 + arg / 6 * 50 + 19.0;
                    break;
                case "craftear":
                    fx = 484.0;
                    fy = 306.0;
                    break;
                case "volver":
                    fx = 110.0;
                    fy = 306.0;
                    break;
                case "retirar":
                    fx = 530.0;
                    fy = 114.0;
                    break;
                case "nodo":
                    fx = NODOS_X[Mth.clamp(arg, 0, 2)];
                    fy = s.nodosY;
                    break;
                default:
                    fx = 94.0;
                    fy = 124.0;
                    break;
            }
            Window w = mc.getWindow();
            double px = (s.desX + fx / 2.0 * s.escala) * w.getScreenWidth() / w.getGuiScaledWidth();
            double py = (s.desY + fy / 2.0 * s.escala) * w.getScreenHeight() / w.getGuiScaledHeight();
            int scrollAntes = s.scroll;
            int filtroAntes = s.zonaFiltro;
            int famAntes = s.fam;
            try {
                MouseHandler mh = mc.mouseHandler;
                Method mover = MouseHandler.class.getDeclaredMethod("onMove", long.class, double.class, double.class);
                Method pulsar = MouseHandler.class
                        .getDeclaredMethod("onPress", long.class, int.class, int.class, int.class);
                Method rueda = MouseHandler.class.getDeclaredMethod("onScroll", long.class, double.class, double.class);
                mover.setAccessible(true);
                pulsar.setAccessible(true);
                rueda.setAccessible(true);
                // The pointer is moved twice before pressing (action 1) and releasing (action 0)
                // button 0. The wheel variant sends only a vertical delta of arg.
                mover.invoke(mh, w.getWindow(), px, py);
                mover.invoke(mh, w.getWindow(), px, py);
                if (que.equals("rueda")) {
                    rueda.invoke(mh, w.getWindow(), 0.0, (double) arg);
                } else {
                    pulsar.invoke(mh, w.getWindow(), 0, 1, 0);
                    pulsar.invoke(mh, w.getWindow(), 0, 0, 0);
                }
            } catch (ReflectiveOperationException e) {
                return "error: " + e;
            }
            return "REAL " + que + " " + arg + ": scroll " + scrollAntes + " \u2192 " + s.scroll + ", filtro "
                    + filtroAntes + " \u2192 " + s.zonaFiltro + ", familia " + famAntes + " \u2192 " + s.fam
                    + ", visibles = " + s.visibles.size() + ", pantalla sigue = " + (mc.screen == s);
        }
        return "no hay pantalla";
    }

    /** Pruebas: simula un clic (o la rueda) pasando por los eventos de NeoForge. */
    public static String probarEntrada(String que, int arg) {
        // Same targets as probarEntradaReal, but it posts the NeoForge Pre event and, if nothing
        // cancels it, calls the screen handler directly with GUI coordinates. The report says
        // whether an event listener cancelled it.
        if (Minecraft.getInstance().screen instanceof MesaImplantesScreen s) {
            s.ajustarEscala();
            double fx;
            double fy;
            switch (que) {
                case "chip":
                    fx = 31.0;
                    fy = 64 + arg * 29 + 13.5;
                    break;
                case "celda":
                    fx = 54 + arg % 6 * 42 + 19.0;
                    fy = 64 + arg / 6 * 50 + 19.0;
                    break;
                case "craftear":
                    fx = 484.0;
                    fy = 306.0;
                    break;
                case "volver":
                    fx = 110.0;
                    fy = 306.0;
                    break;
                case "retirar":
                    fx = 530.0;
                    fy = 114.0;
                    break;
                case "nodo":
                    fx = NODOS_X[Mth.clamp(arg, 0, 2)];
                    fy = s.nodosY;
                    break;
                default:
                    fx = 94.0;
                    fy = 124.0;
                    break;
            }
            double mx = s.desX + fx / 2.0 * s.escala;
            double my = s.desY + fy / 2.0 * s.escala;
            int scrollAntes = s.scroll;
            int filtroAntes = s.zonaFiltro;
            int famAntes = s.fam;
            boolean cancelado;
            if (que.equals("rueda")) {
                cancelado = NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(s, mx, my, 0.0, arg)).isCanceled();
                if (!cancelado) s.mouseScrolled(mx, my, 0.0, arg);
            } else {
                cancelado = NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(s, mx, my, 0)).isCanceled();
                if (!cancelado) s.mouseClicked(mx, my, 0);
            }
            return que + " " + arg + ": cancelado por un evento = " + cancelado + ", scroll " + scrollAntes + " \u2192 "
                    + s.scroll + ", filtro " + filtroAntes + " \u2192 " + s.zonaFiltro + ", familia " + famAntes
                    + " \u2192 " + s.fam + ", visibles = " + s.visibles.size();
        }
        return "no hay pantalla";
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // A forced phase is applied once, with no crossfade, and the hook is cleared. Buttons and
        // slot activity are refreshed immediately rather than on the next tick.
        if (faseDePruebas >= 0) {
            faseB = faseDePruebas == 1;
            float f = faseB ? 1.0f : 0.0f;
            faseVista = animFaseAnt = animFase = f;
            faseDePruebas = -1;
            actualizarBotones();
            menu.activarRanuras(quietaB());
        }
        // La fase avanza a velocidad fija (0,45 s de punta a punta).
        long ahora = System.nanoTime();
        // dt is capped at 50 ms so a stall does not jump the animation.
        float dt = ultimoFotograma == 0L ? 0.0f : Math.min(0.05f, (ahora - ultimoFotograma) / 1e9f);
        ultimoFotograma = ahora;
        // Moves at a fixed rate of 1 / 0.45 per second toward the target. Example: a 16 ms frame
        // advances 0.036, so a full switch takes 0.45 s.
        animFase += Mth.clamp((faseB ? 1.0f : 0.0f) - animFase, -dt / 0.45f, dt / 0.45f);
        faseVista = animFase;
        if (!Float.isNaN(nodoAnim)) {
            // Exponential approach at rate 14 per second. Example: a 16 ms frame closes about 20%
            // of the remaining gap (1 - e^-0.224).
            nodoAnim += (niv - nodoAnim) * (1.0f - (float) Math.exp(-dt * 14.0f));
        }
        // Statistics begin on the first in-between frame and are written to ultimaTransicion once
        // animFase reaches 0 or 1.
        if (animFase > 0.0f && animFase < 1.0f) {
            if (transFotogramas++ == 0) {
                transIni = System.nanoTime();
                transDistintos = 0;
            }
            if (faseVista != transPrevia) transDistintos++;
            transPrevia = faseVista;
        } else if (transFotogramas > 0) {
            ultimaTransicion = transFotogramas + " fotogramas (" + transDistintos + " posiciones distintas) en "
                    + (System.nanoTime() - transIni) / 1000000L + " ms";
            transFotogramas = 0;
        }
        // A pending test filter is applied like a chip click: scroll resets and the list is
        // rebuilt.
        if (filtroDePruebas != -2) {
            zonaFiltro = filtroDePruebas;
            filtroDePruebas = -2;
            scroll = 0;
            recalcularVisibles();
        }
        // Test hooks replace the pointer with the centre of a catalog cell or of a slot, so hover
        // drawing and tooltips can be exercised without moving the real mouse.
        if (celdaDePruebas >= 0) {
            ajustarEscala();
            mx = Math.round(desX + (54 + celdaDePruebas % 6 * 42 + 19.0f) / 2.0f * escala);
            my = Math.round(desY + (64 + celdaDePruebas / 6 * 50 + 19.0f) / 2.0f * escala);
        } else if (ranuraDePruebas >= 0 && ranuraDePruebas < menu.slots.size()) {
            ajustarEscala();
            Slot sl = menu.slots.get(ranuraDePruebas);
            mx = Math.round(desX + (sl.x + 8) * escala);
            my = Math.round(desY + (sl.y + 8) * escala);
        }
        long perfT0 = System.nanoTime();
        super.render(g, mx, my, partialTick);
        // Frames are bucketed by animFase. The interval is measured from the previous render's
        // start, and draw time from this render's start.
        int cubo = animFase <= 0.0f ? 0 : animFase >= 1.0f ? 2 : 1;
        if (perfUltimo != 0L) perfIntervalo[cubo] += (perfT0 - perfUltimo) / 1e6;
        perfDibujo[cubo] += (System.nanoTime() - perfT0) / 1e6;
        perfN[cubo]++;
        perfUltimo = perfT0;
        // Tooltip de materiales y salida; sobre las celdas del catálogo ya está la nota.
        Zona z = DibujoGui.fueraDeVentana() ? null : zonaBajo(mx, my);
        // Over a catalog cell in phase A the note already shows the family, so the item tooltip is
        // dropped there.
        if (z != null && quietaA() && celdaBajo((int) ((mx - desX) / escala * 2.0f), (int) ((my - desY) / escala * 2.0f)) >= 0) {
            z = null;
        }
        if (z != null) {
            List<Component> lineas = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), z.stack()));
            // Material zones add a needed/have line, green when enough is held. The held count is
            // capped at 9999 for display.
            if (z.pide() >= 0) {
                lineas.add(Component.translatable("gui.celestech.mesa_implantes.necesitas",
                        z.pide(), Math.min(z.tengo(), 9999))
                        .withStyle(z.tengo() >= z.pide() ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            g.renderComponentTooltip(font, lineas, mx, my);
        }
    }

    /** Escala del inventario: nunca más grande que a escala 1. */
    private float factorInventario() {
        // Shrinks the inventory when the screen scale is large and keeps it at its own size when
        // the scale is at or below 1. Example: escala 1.5 gives 0.667; escala 0.8 gives 1.
        return Math.min(1.0f, 1.0f / escala);
    }

    /**
     * Slots 0..8 are materials and 9 is the output. Everything after that is the player's
     * inventory.
     */
    private static boolean esInventario(Slot slot) {
        return slot.index > 9;
    }

    @Override
    protected void renderSlotHighlight(GuiGraphics g, Slot slot, int mx, int my, float partialTick) {
        // Inventory highlights get the same scale about INV_CX and INV_CY as the slots, so they
        // line up.
        if (!esInventario(slot)) {
            super.renderSlotHighlight(g, slot, mx, my, partialTick);
            return;
        }
        g.pose().pushPose();
        g.pose().translate(INV_CX, INV_CY, 0.0f);
        g.pose().scale(factorInventario(), factorInventario(), 1.0f);
        g.pose().translate(-INV_CX, -INV_CY, 0.0f);
        super.renderSlotHighlight(g, slot, mx, my, partialTick);
        g.pose().popPose();
    }

    /** Las ranuras del inventario están escaladas: el ratón se lleva a su espacio. */
    @Override
    protected boolean encima(int x, int y, int ancho, int alto, double mx, double my) {
        // Only 16×16 boxes at or beyond the inventory origin (79, 186) get the inverse of the
        // inventory scale. Example: k = 0.5 maps mx = 170 to 160 + 10 / 0.5 = 180.
        if (ancho == 16 && alto == 16 && x >= 79 && y >= 186) {
            double k = factorInventario();
            mx = INV_CX + (mx - INV_CX) / k;
            my = INV_CY + (my - INV_CY) / k;
        }
        return super.encima(x, y, ancho, alto, mx, my);
    }

    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        if (esInventario(slot)) {
            g.pose().pushPose();
            g.pose().translate(INV_CX, INV_CY, 0.0f);
            g.pose().scale(factorInventario(), factorInventario(), 1.0f);
            g.pose().translate(-INV_CX, -INV_CY, 0.0f);
            super.renderSlot(g, slot);
            g.pose().popPose();
            return;
        }
        super.renderSlot(g, slot);
        // Material fantasma en las ranuras vacías, en rojo si no hay suficiente en el inventario.
        if (!DibujoGui.fueraDeVentana() && !slot.hasItem() && slot.index < 9) {
            // Empty material slots of an idle table show the recipe's ingredient for that
            // position, rotating alternatives every 30 ticks. It is tinted red when the player
            // inventory holds fewer than the needed count.
            RecetaMaquina r = recetaElegida();
            if (r != null && slot.index < r.entradas().size() && !menu.fabricando()) {
                SizedIngredient ing = r.entradas().get(slot.index);
                ItemStack[] posibles = ing.getItems();
                if (posibles.length == 0) return;
                ItemStack fantasma = posibles[tick / 30 % posibles.length].copyWithCount(ing.count());
                boolean lo_tengo = false;
                Inventory inv = Minecraft.getInstance().player.getInventory();
                int tengo = 0;
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    if (ing.ingredient().test(inv.getItem(i))) tengo += inv.getItem(i).getCount();
                }
                lo_tengo = tengo >= ing.count();
                g.renderFakeItem(fantasma, slot.x, slot.y);
                g.renderItemDecorations(font, fantasma, slot.x, slot.y);
                g.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, lo_tengo ? 1879048192 : -2130761190);
            }
        }
    }

    private Component estadoTexto() {
        // Pause codes 1 (no energy) and 2 (output full) take precedence. Otherwise the key comes
        // from the table's run state.
        String clave = switch (menu.pausa()) {
            case 1 -> "sin_energia";
            case 2 -> "salida_llena";
            default -> switch (menu.estado()) {
                case REPOSO -> "reposo";
                case ARRANCANDO -> "arrancando";
                case APAGANDO -> "apagando";
                case FUNCIONANDO -> "trabajando";
            };
        };
        return Component.translatable("gui.celestech.mesa_implantes.estado." + clave);
    }

    private int colorEstado() {
        // Uses the same precedence as estadoTexto, so the header text and its colour always agree.
        return switch (menu.pausa()) {
            case 1, 2 -> -38310;
            default -> menu.estado() == EstadoMesa.FUNCIONANDO ? -7347288
                    : menu.estado() == EstadoMesa.REPOSO ? -7695973 : -11654;
        };
    }

    /** Vista reducida para el monitor: anillo de progreso, pasos de fabricación o energía en reposo. */
    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Draws the monitor view in doubled units. On the left is a large progress ring with the
        // item; on the right, the step list and consumption while working, or the finished count
        // and energy while idle.
        DibujoGui.vaciar(g);
        // Time in seconds from GeckoLib's tick counter plus the partial tick, so the monitor
        // animates at the game's own rate.
        float t = (float) (RenderUtil.getCurrentTick() / 20.0 + partialTick / 20.0);
        boolean trabajando = menu.fabricando();
        float p = menu.progreso();
        // While working it shows the recipe the table is actually running. When idle it shows the
        // one selected on this screen.
        ItemStack res = resultado(trabajando ? menu.mesa.recetaEnCurso() : recetaElegida());
        ChasisFino.enFino(g, () -> {
            DibujoGui.esquinasCaja(g, 8, 8, 760, 402, 26, DibujoGui.alfa(-26054, 150));
            TextoFino.dibujar(g, font, title.getString().toUpperCase(), 28.0f, 22.0f, -19620, 1.7f);
            TextoFino.derecha(g, font, estadoTexto().getString(), 740.0f, 24.0f, colorEstado(), 1.5f);
            int cx = 190, cy = 220, r = 112;
            DibujoGui.anillo(g, cx, cy, r, DibujoGui.alfa(-12966896, 200), 1);
            DibujoGui.anillo(g, cx, cy, r - 14, DibujoGui.alfa(-26054, 70), 1);
            int marcas = 60;
            DibujoGui.lote(g, () -> {
                for (int i1 = 0; i1 < marcas; i1++) {
                    float a = (float) i1 / marcas * 6.2831855f - 1.5707964f;
                    boolean on = trabajando && (float) i1 / marcas <= p;
                    int c = on ? -15795 : -13753320;
                    int x1 = cx + Math.round(Mth.cos(a) * (r + 8));
                    int y1 = cy + Math.round(Mth.sin(a) * (r + 8));
                    DibujoGui.rect(g, x1 - 3, y1 - 3, x1 + 3, y1 + 3, c);
                }
                if (trabajando) {
                    for (int i1 = 0; i1 < 12; i1++) {
                        float a = i1 / 12.0f * 6.2831855f + t * 0.6f;
                        int x1 = cx + Math.round(Mth.cos(a) * (r - 28));
                        int y1 = cy + Math.round(Mth.sin(a) * (r - 28));
                        DibujoGui.rect(g, x1 - 2, y1 - 2, x1 + 2, y1 + 2, DibujoGui.alfa(-26054, 140));
                    }
                }
            });
            int x = 380;
            if (trabajando) {
                TextoFino.ajustado(g, font, res.getHoverName().getString(), x, 70.0f, 360.0f, -8016, 1.6f);
                TextoFino.dibujar(g, font, Math.round(p * 100.0f) + " %", x, 108.0f, -15795, 2.6f);
                // Remaining seconds are the total duration times the unfinished fraction, divided
                // by 20. Example: 600 ticks at p = 0.5 gives 15.
                int seg = Math.max(0, Math.round(menu.duracion() * (1.0f - p) / 20.0f));
                TextoFino.dibujar(g, font,
                        Component.translatable("gui.celestech.mesa_implantes.resta", seg).getString(),
                        x + 150, 124.0f, -3617325, 1.3f);
                // Pasos de la fabricación y el progreso en que empieza cada uno.
                String[] pasos = {"placa", "grabado", "enfriado", "guardado"};
                // A step counts as done once p reaches the next step's start, or 1.0 for the last;
                // it is active once started but not done. Example: p = 0.8 marks plate and
                // engraving done and cooling active, since 0.8 < 0.82.
                float[] desde = {0.0f, 0.28f, 0.76f, 0.82f};
                for (int i = 0; i < 4; i++) {
                    boolean hecho = p >= (i < 3 ? desde[i + 1] : 1.0f);
                    boolean activo = !hecho && p >= desde[i];
                    int y = 170 + i * 30;
                    DibujoGui.rect(g, x, y + 2, x + 14, y + 16, hecho ? -7347288 : activo ? -26054 : -14012875);
                    TextoFino.dibujar(g, font,
                            Component.translatable("gui.celestech.mesa_implantes.paso." + pasos[i]).getString(), x + 28,
                            y + 2, hecho ? -6301537 : activo ? -8016 : -7695973, 1.3f);
                }
                TextoFino.dibujar(g, font,
                        Component.translatable("gui.celestech.mesa_implantes.consumo", menu.consumo()).getString(),
                        x, 312.0f, -15795, 1.3f);
            } else {
                TextoFino.dibujar(g, font, Component.translatable("gui.celestech.mesa_implantes.espera").getString(), x,
                        120.0f, -3617325, 1.6f);
                TextoFino.dibujar(g, font,
                        Component.translatable("gui.celestech.mesa_implantes.hechas", menu.hechas()).getString(),
                        x, 160.0f, -7695973, 1.3f);
                TextoFino.dibujar(g, font,
                        Math.round(menu.energia() * 100.0f) + " %  "
                        + Component.translatable("gui.celestech.mesa_implantes.energia").getString(), x, 190.0f, -11716,
                        1.3f);
                InstrumentosFinos.barraSegmentada(g, x, 214, x + 340, 230, 20, menu.energia(), -11716, -3936);
            }
        });
        // The item is drawn after the fine-unit block, on its own transform: raised to depth 150,
        // scaled 5× and centred on (95, 110).
        DibujoGui.vaciar(g);
        if (!res.isEmpty()) {
            g.pose().pushPose();
            float bob = trabajando ? Mth.sin(t * 1.4f) * 2.0f : 0.0f;
            g.pose().translate(95.0f, 110.0f + bob, 150.0f);
            g.pose().scale(5.0f, 5.0f, 5.0f);
            g.pose().translate(-8.0f, -8.0f, 0.0f);
            g.renderFakeItem(res, 0, 0);
            g.pose().popPose();
        }
        for (GuiEventListener w : children()) {
            if (w instanceof AbstractWidget) {}
        }
    }
}

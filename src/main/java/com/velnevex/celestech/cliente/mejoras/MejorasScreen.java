/*
 * Draws a machine's upgrade board and, beside it, a column of the effects its chips produce. The
 * board is a circuit board with a central core, copper traces and one socket per upgrade slot. One
 * drawing path serves three contexts: a tab with the player inventory and machine buttons, an
 * embedded view inside the OS desktop frame, and an interactive-free monitor view cached per block
 * position. Each frame, actualizar first advances per-slot animation state from the elapsed time.
 * Then placa paints the board layers in a fixed order, and efectos builds rows from the storage's
 * effects and eases each shown value toward its target. The animation fields live on the instance,
 * so a cached monitor view keeps its animation from frame to frame.
 */
package com.velnevex.celestech.cliente.mejoras;

import com.velnevex.celestech.cliente.comun.CeldaEnergia;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.PistasFinas;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.ChipMejoraItem;
import com.velnevex.celestech.mejoras.EfectosMejora;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.multibloque.ControladorBE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Centro de Mejoras: placa de chips con núcleo, pistas y zócalos, más la columna
 * de efectos. En modo pestaña lleva el inventario debajo y los botones de la
 * máquina; en modo SO se dibuja dentro del marco del escritorio.
 */
public class MejorasScreen extends PantallaFina<MejorasMenu> {

    /**
     * Size in GUI pixels; the drawing methods work in a finer space at twice this scale, which is
     * why the tab frame is 600 wide and mouse positions are doubled before hit tests.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;
    /**
     * Indexed by chip level, with index 0 empty so level 0 adds no numeral; callers cap the index
     * at 3 before reading.
     */
    private static final String[] ROMANO = {"", "I", "II", "III"};
    /**
     * Copper tone for pads and rings in the generated decoration.
     */
    private static final int COBRE = 0xFF3A2614;
    /**
     * Vistas de monitor ya creadas, por posición de la máquina, para no rehacer
     * pantalla y menú cada fotograma. Orden de acceso y tope de 8: la menos usada
     * se descarta y se vuelve a crear si hace falta.
     */
    private static final Map<BlockPos, MejorasScreen> VISTAS_MONITOR =
            new LinkedHashMap<>(8, 0.75f, true) {
                // The map was created with access order on, so each get moves an entry to the
                // young end and the eldest entry is the least recently used view.
                @Override
                protected boolean removeEldestEntry(Map.Entry<BlockPos, MejorasScreen> eldest) {
                    // Returning true after a put that brings the size to 9 drops the eldest, so at
                    // most 8 views stay alive at once.
                    return size() > 8;
                }
            };

    /** Dibuja la placa y los efectos de una máquina en su monitor (sin interacción). */
    public static void dibujarVistaMonitor(GuiGraphics g, Font font, BlockEntity be, float t) {
        // Block entities that are not Mejorable draw nothing, since the view needs their upgrade
        // storage.
        if (!(be instanceof Mejorable)) return;
        BlockPos pos = be.getBlockPos();
        MejorasScreen vista = VISTAS_MONITOR.get(pos);
        // The check compares instances, not positions, so a different block entity now at the same
        // position gets a fresh view with its animation state reset.
        if (vista == null || vista.menu.maquina != be) { // menú de otra máquina: recrear
            Minecraft mc = Minecraft.getInstance();
            // Built for the client player's inventory; the view is never opened as a screen, so
            // the base class never lays it out.
            vista = new MejorasScreen(new MejorasMenu(0, mc.player.getInventory(), be, 8, 176),
                    mc.player.getInventory(), Component.empty());
            VISTAS_MONITOR.put(pos, vista);
        }
        // Set on every call because font is otherwise assigned during screen setup, which this
        // cached view never goes through.
        vista.font = font;
        // Sin init(): solo se usan los dibujos.
        vista.dibujarSoloPlacaYFx(g, t, true);
    }

    /**
     * Fixed at construction from the menu; it picks the layout coordinates, the scaling path, the
     * clipping in placa and the header style in efectos.
     */
    private final boolean enOs; // modo SO (dentro del escritorio)
    // Recuadros según escena (coords en el espacio fino del panel).
    private final int px0, py0, px1, py1;   // placa
    /**
     * Core centre and half-size: the core body spans nx - nr to nx + nr on both axes.
     */
    private final int nx, ny, nr;           // núcleo
    private final int medio;                // medio lado de cada zócalo
    /**
     * Effects column rectangle; in tab mode its bottom moves down by extra.
     */
    private final int fx0, fy0, fx1, fy1;   // columna de efectos

    /**
     * Handed only to the desktop frame drawing in OS mode.
     */
    private final CeldaEnergia celda = new CeldaEnergia();

    /**
     * Timestamp of the previous actualizar call, used to derive dt.
     */
    private long ultimoFotograma = System.nanoTime();
    /**
     * Seconds since the previous frame, capped at 0.1; read by actualizar and by the value easing
     * in fila.
     */
    private float dt;
    /**
     * Last shown value per row key; a missing key starts from the row's base, so new rows glide in
     * from 100 %, 1× or 0.
     */
    private final Map<String, Float> visto = new HashMap<>();
    /**
     * Per-slot glow from 0 (dark) to 1 (lit); only the first 8 slots are animated, and slots
     * beyond that are drawn as dark.
     */
    private final float[] encendido = new float[8];
    /**
     * Seconds since the chip in each slot changed; 99 marks "settled" and disables the drop and
     * shockwave.
     */
    private final float[] instalado = new float[8];
    /**
     * Item key seen in each slot on the last pass; null until the first pass, which records
     * without animating.
     */
    private final String[] clavePrevia = new String[8];

    // Decoración generada una sola vez y reutilizada en cada fotograma.
    private List<int[]> decoracion;
    /**
     * Extra height in fine units, so it is double the menu's extra GUI height.
     */
    private final int extra;                // alto extra del menú (solo en modo pestaña)

    /**
     * The tab adds the menu's extra height to the screen; the OS mode keeps the plain height
     * because the desktop supplies its own frame.
     */
    public MejorasScreen(MejorasMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO + (menu.enOs ? 0 : menu.altoExtra()));
        this.enOs = menu.enOs;
        // Doubled because everything below the board is laid out in the fine space at twice GUI
        // scale.
        this.extra = enOs ? 0 : menu.altoExtra() * 2;
        // Two fixed layouts. The OS one is shorter and starts lower to leave room for the desktop
        // header; the tab one has a larger core and sockets.
        if (enOs) {
            px0 = 24; py0 = 46; px1 = 388; py1 = 266;
            nx = 206; ny = 156; nr = 26; medio = 26;
            fx0 = 396; fy0 = 46; fx1 = 576; fy1 = 266;
        } else {
            px0 = 12; py0 = 12; px1 = 392; py1 = 316;
            nx = 200; ny = 164; nr = 36; medio = 28;
            // The column grows with extra so it reaches down to the inventory divider.
            fx0 = 404; fy0 = 12; fx1 = 590; fy1 = 312 + extra;
        }
        // Los chips que ya estaban al abrir cuentan como asentados, sin animación de caída.
        Arrays.fill(instalado, 99f);
    }

    /**
     * Tells the base class whether this is a tab screen; the OS view reports false.
     */
    @Override protected boolean esPestana() { return !enOs; }

    @Override
    protected void ajustarEscala() {
        // Tab mode keeps the base scaling; in OS mode the desktop's scale and offsets replace it
        // so the panel lines up with the desktop frame.
        if (!enOs) { super.ajustarEscala(); return; }
        // En SO la escala y el desplazamiento los calcula el escritorio.
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala(); desX = esc.desX(); desY = esc.desY();
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // In OS mode a click is first tested against the desktop dock in fine coordinates, and it
        // is consumed there when it hits.
        if (enOs && EscritorioOs.clicDockEnPestana(menu.maquina.getBlockPos(), 3, mx * 2, my * 2)) return true;
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void init() {
        // The base setup runs in both modes; the OS view then stops because it adds no widgets of
        // its own.
        super.init();
        if (enOs) return;
        // Botones de pestaña: máquina, mejoras, tier (si tiene) y candado (si tiene).
        BlockEntity be = menu.maquina;
        addRenderableWidget(BotonMaquina.de(be));
        addRenderableWidget(BotonMejoras.enPestana(be, true));
        // The tier button needs both a tier-capable machine and a controller.
        if (PestanasMaquina.conTier(be) && be instanceof ControladorBE c) {
            addRenderableWidget(BotonTier.enPestana(c, false));
        }
        if (be instanceof ControladorBE c1) {
            // The padlock factory can return null, and then nothing is added; whether a tier
            // button exists is passed along so the padlock can place itself.
            BotonCandado candado = BotonCandado.de(c1, PestanasMaquina.conTier(be));
            if (candado != null) addRenderableWidget(candado);
        }
    }

    // Los huecos de chip los dibuja la placa; el slot no los pinta otra vez.
    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        // Menu slots below zocalos() are the chip sockets, which placa draws with its own art;
        // inventory slots after them keep the normal rendering.
        if (slot.index < menu.zocalos()) return;
        super.renderSlot(g, slot);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        // Flushed before the fine-space drawing starts so nothing pending from earlier mixes into
        // it.
        DibujoGui.vaciar(g);
        // Time in seconds from game ticks plus the partial tick, e.g. tick 100 with partial 0.5
        // gives 5.025 s; every pulse, blink and rotation reads it.
        float t = (float) (RenderUtil.getCurrentTick() / 20.0 + partialTick / 20.0);
        if (enOs) {
            // The mouse is made relative to the panel and doubled into fine coordinates for the
            // desktop frame's hover checks.
            final int mxf = (mx - leftPos) * 2, myf = (my - topPos) * 2;
            ChasisFino.enFino(g, () -> {
                EscritorioOs.dibujarMarcoOsEnPestana(g, font, menu.maquina, celda, 3, mxf, myf, t);
                dibujarSoloPlacaYFx(g, t, false);
            });
            return;
        }
        final AlmacenMejoras almacen = menu.mejorable.mejoras();
        // Socket centres for the tab layout; the OS and monitor path asks for positions with the
        // other flag.
        final List<int[]> sitios = MejorasMenu.posiciones(menu.zocalos(), false);
        final ItemStack llevado = menu.getCarried();

        // Must run before placa and efectos, since they read the glow, install timers and dt that
        // it updates.
        actualizar(almacen, sitios.size(), t);

        ChasisFino.enFino(g, () -> {
            // Everything below the board shifts down by extra, so a taller menu pushes the warning
            // strip and inventory plate together.
            ChasisFino.marco(g, 0, 0, 600, 512 + extra);
            ChasisFino.hueco(g, 5, 5, 595, 321 + extra); // placa + efectos
            ChasisFino.franjaDeAviso(g, 4, 321 + extra, 596, 335 + extra);
            ChasisFino.chapa(g, 5, 335 + extra, 595, 507 + extra);
            TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                    20f, 339 + extra, 0xFFC8CDD3, 1.45f);
            ChasisFino.ranurasInventario(g, menu.xInventario(), menu.yInventario());

            // La placa con los huecos de chip.
            placa(g, t, almacen, sitios, llevado);
            // The entry veil for panel 1 is drawn after the board so it overlays it; panel 2 is
            // used for the effects column.
            EntradaDePantalla.velo(g, entrada.panel(1), px0, py0, px1, py1);
            // Columna de efectos.
            efectos(g, almacen, t);
            // Fixed rectangle slightly larger than the tab column, covering its chamfered border.
            EntradaDePantalla.velo(g, entrada.panel(2), 400, 8, 594, 320);
            // Screws come last so they sit on top of the frame and plate.
            ChasisFino.tornillos(g, 0, 0, 600, 512 + extra, 14);
        });
    }

    /** Solo la placa y los efectos, sin chasis ni inventario (monitor y modo SO). */
    private void dibujarSoloPlacaYFx(GuiGraphics g, float t, boolean enMonitor) {
        AlmacenMejoras almacen = menu.mejorable.mejoras();
        // Uses the storage's slot count rather than the menu's socket count, so the monitor view
        // follows the machine's storage directly.
        List<int[]> sitios = MejorasMenu.posiciones(almacen.getSlots(), true);
        // En el monitor no hay nada en el cursor.
        ItemStack llevado = enMonitor ? ItemStack.EMPTY : menu.getCarried();
        // Same ordering as the tab path: advance animation, then board, then effects.
        actualizar(almacen, sitios.size(), t);
        placa(g, t, almacen, sitios, llevado);
        efectos(g, almacen, t);
    }

    private void actualizar(AlmacenMejoras almacen, int n, float t) {
        long ahora = System.nanoTime();
        // A 60 fps frame gives about 0.0167 s; a long pause is capped at 0.1 s so glows and falls
        // do not jump in one step.
        dt = Math.min(0.1f, (ahora - ultimoFotograma) / 1e9f);
        ultimoFotograma = ahora;
        // Encendido por ranura que sube y baja suavemente; al cambiar el chip se
        // reinicia el tiempo desde su instalación.
        for (int i = 0; i < n && i < encendido.length; i++) {
            // Runs only up to n and up to 8, matching the size of the animation arrays.
            ItemStack s = almacen.getStackInSlot(i);
            // The key is the item's text form, so a different item in the slot restarts the
            // animation, while another stack of the same item does not.
            String clave = s.isEmpty() ? "" : s.getItem().toString();
            // On the first pass the key is only recorded; together with instalado starting at 99,
            // chips already present appear settled.
            if (clavePrevia[i] == null) clavePrevia[i] = clave; // primera pasada: sin animación
            else if (!clave.equals(clavePrevia[i])) {
                clavePrevia[i] = clave;
                // A new chip restarts its timer at 0 for the drop; a removal sets 99 so an empty
                // socket never plays the install effects.
                instalado[i] = clave.isEmpty() ? 99f : 0f;
            }
            // The timer stops near 50 s, which keeps it bounded and far past every effect that
            // reads it.
            if (instalado[i] < 50f) instalado[i] += dt;
            float objetivo = clave.isEmpty() ? 0f : 1f;
            // Exponential approach: each frame closes a fraction min(1, dt·2.4) of the gap, about
            // 4 % at 60 fps, so lighting up takes roughly a second.
            encendido[i] += (objetivo - encendido[i]) * Math.min(1f, dt * 2.4f);
        }
    }

    private void placa(GuiGraphics g, float t, AlmacenMejoras almacen,
                       List<int[]> sitios, ItemStack llevado) {
        // Color de cada ranura y mezcla global para el núcleo.
        int[] colores = new int[sitios.size()];
        // Sums the red, green and blue channels of every slot holding a chip, for the core's mixed
        // colour.
        int activos = 0; float rr = 0, gg = 0, bb = 0;
        for (int i = 0; i < sitios.size(); i++) {
            ItemStack s = almacen.getStackInSlot(i);
            // Any item that is not an upgrade chip yields 0, which the rest of placa treats as an
            // empty slot.
            colores[i] = (s.getItem() instanceof ChipMejoraItem c) ? c.tipo().color() : 0;
            if (colores[i] != 0) {
                activos++; rr += (colores[i] >> 16) & 255; gg += (colores[i] >> 8) & 255; bb += colores[i] & 255;
            }
        }
        // Average of the chip colours, or a copper brown when none is active; e.g. pure red plus
        // pure blue averages to 128, 0, 128.
        final int mezclado = activos == 0 ? 0xFF8A5A2A : 0xFF000000 | (Math.round(rr / activos) << 16)
                | (Math.round(gg / activos) << 8) | Math.round(bb / activos);

        // Drawn before the clip is set, so the 2-unit dark border outside the board rectangle also
        // appears in OS mode.
        fondo(g);
        // En SO todo lo de la placa se recorta a su recuadro.
        if (enOs) {
            DibujoGui.vaciar(g);
            // The clip takes GUI coordinates, hence the board corners halved from fine units.
            DibujoGui.recortar(g, px0 / 2, py0 / 2, px1 / 2, py1 / 2);
        }
        // The finally releases the OS clip even if a drawing step throws, so later drawing is not
        // left clipped.
        try {
        // Generated once from the first socket list seen; later changes to the socket count do not
        // rebuild it.
        if (decoracion == null) decoracion = generarDecoracion(sitios);
        decorar(g); // componentes decorativos, sobre el fondo y bajo lo demás

        serigrafia(g, sitios);
        conector(g, activos);
        // Traces go before the core so the core body covers their inner ends, and sockets go after
        // the core so they sit above the trace starts.
        for (int i = 0; i < sitios.size(); i++)
            pista(g, sitios.get(i)[0], sitios.get(i)[1], colores[i],
                    i < encendido.length ? encendido[i] : 0f, t, i);
        nucleo(g, t, almacen, activos, mezclado);
        for (int i = 0; i < sitios.size(); i++)
            zocalo(g, sitios.get(i)[0], sitios.get(i)[1], almacen.getStackInSlot(i),
                    llevado, almacen, i, t);
        // Motes go last and float over every other layer of the board.
        motas(g, t, mezclado);
        } finally {
            if (enOs) { DibujoGui.vaciar(g); DibujoGui.soltarRecorte(g); }
        }
    }

    /** Plano de la placa, rejilla de puntos y viñeta en los bordes. */
    private void fondo(GuiGraphics g) {
        // A 2-unit dark rim outside the board rectangle.
        g.fill(px0 - 2, py0 - 2, px1 + 2, py1 + 2, 0xFF0B0D10);
        g.fillGradient(px0, py0, px1, py1, 0xFF0C1614, 0xFF070D0C);
        DibujoGui.lote(g, () -> {
            // Rejilla de puntos alternos.
            for (int y = py0 + 8; y < py1 - 4; y += 12)
                for (int x = px0 + 8; x < px1 - 4; x += 12) {
                    // Alternates the two dot shades by grid cell, e.g. x 20 and y 20 give cells 1
                    // + 1, even, so the lighter shade.
                    boolean par = ((x / 12) + (y / 12)) % 2 == 0;
                    DibujoGui.rect(g, x, y, x + 2, y + 2, par ? 0xFF13201D : 0xFF0F1A18);
                }
            // Viñeta suave (solo bordes).
            for (int k = 0; k < 6; k++) {
                // Six 2-unit bands per edge, fading from alpha 60 at the outer edge to 10 at the
                // innermost band.
                int a = 60 - k * 10;
                DibujoGui.rect(g, px0, py0 + k*2, px1, py0 + k*2 + 2, DibujoGui.alfa(0xFF000000, a));
                DibujoGui.rect(g, px0, py1 - k*2 - 2, px1, py1 - k*2, DibujoGui.alfa(0xFF000000, a));
                DibujoGui.rect(g, px0 + k*2, py0, px0 + k*2 + 2, py1, DibujoGui.alfa(0xFF000000, a));
                DibujoGui.rect(g, px1 - k*2 - 2, py0, px1 - k*2, py1, DibujoGui.alfa(0xFF000000, a));
            }
            // Thin lighter line along the top edge of the board.
            DibujoGui.rect(g, px0, py0, px1, py0 + 2, 0xFF1F2E2A);
        });
    }

    // --- Decoración -------------------------------------------------------------
    // Componentes repartidos por la placa sin pisar núcleo, zócalos ni pistas. Se
    // generan una vez con semilla fija, así que la disposición es estable.

    // ¿El rectángulo (x, y, w, h) toca alguna zona prohibida (x0, y0, x1, y1)?
    private static boolean choca(int x, int y, int w, int h, List<int[]> prohibidas) {
        // Strict comparisons, so rectangles that only touch along an edge do not collide; each
        // zone is {x0, y0, x1, y1}.
        for (int[] p : prohibidas)
            if (x < p[2] && x + w > p[0] && y < p[3] && y + h > p[1]) return true;
        return false;
    }

    /** Coloca componentes fuera de la cabecera, el núcleo, el conector, los zócalos
     *  y las pistas. Cada uno: {tipo, x, y, variante}. */
    private List<int[]> generarDecoracion(List<int[]> sitios) {
        List<int[]> prohibidas = new ArrayList<>();
        // Header strip at the top of the board; it is taller in tab mode.
        prohibidas.add(new int[]{px0, py0, px1, py0 + (enOs ? 16 : 42)});            // cabecera
        int radioExcl = enOs ? 58 : 80;
        // Square keep-out around the core, larger than the core so its rings and glow stay clear.
        prohibidas.add(new int[]{nx - radioExcl, ny - radioExcl, nx + radioExcl, ny + radioExcl});
        // Strip along the left edge reserved for the connector contacts.
        prohibidas.add(new int[]{px0, py0 + 30, px0 + 18, py1 - 24}); // conector del borde izquierdo
        for (int[] s : sitios) {
            // Socket keep-out with 14 units of margin, and 24 below to leave room for the label
            // under the socket.
            prohibidas.add(new int[]{s[0] - (medio + 14), s[1] - (medio + 14),
                                     s[0] + (medio + 14), s[1] + (medio + 24)});
            // Every segment of the socket's trace reserves its bounding box plus 12 units, so
            // decoration never sits on a trace.
            List<float[]> p = trayecto(s[0], s[1]);
            for (int i = 1; i < p.size(); i++) {
                float[] a = p.get(i - 1), b = p.get(i);
                prohibidas.add(new int[]{(int) Math.min(a[0], b[0]) - 12, (int) Math.min(a[1], b[1]) - 12,
                        (int) Math.max(a[0], b[0]) + 12, (int) Math.max(a[1], b[1]) + 12});
            }
        }
        // [ancho, alto] de cada tipo de componente.
        final int[][] medidas = {{18, 8}, {12, 12}, {22, 16}, {14, 14}, {14, 4}, {10, 10}};
        List<int[]> res = new ArrayList<>();
        // A fixed seed gives the same placement each time for the same sockets and mode.
        Random r = new Random(3095L);
        // Sampling ranges, e.g. tab: x from 22 to 351 (span 330), y from 52 with a span of 242;
        // Math.max keeps the spans positive for nextInt.
        int minY = py0 + (enOs ? 14 : 40), spanX = Math.max(10, (px1 - px0) - 50), spanY = Math.max(10, (py1 - minY) - 22);
        // Up to 46 components in tab mode and 38 in OS, each with 30 random tries; a component
        // that never fits is skipped, so fewer may appear.
        for (int n = 0; n < (enOs ? 38 : 46); n++) {
            int tipo = r.nextInt(6);
            for (int intento = 0; intento < 30; intento++) {
                int x = px0 + 10 + r.nextInt(spanX);
                int y = minY + r.nextInt(spanY);
                // The candidate is tested with 10 units of padding on each side and 6 above and
                // below.
                if (choca(x - 10, y - 6, medidas[tipo][0] + 20, medidas[tipo][1] + 12, prohibidas)) continue;
                res.add(new int[]{tipo, x, y, r.nextInt(4)}); // 4º campo: variante
                // A placed component becomes a keep-out zone itself, so later ones keep their
                // distance.
                prohibidas.add(new int[]{x - 8, y - 6, x + medidas[tipo][0] + 8, y + medidas[tipo][1] + 6});
                break; // colocado: se pasa al siguiente componente
            }
        }
        return res;
    }

    /** Pinta los componentes ya generados, en un solo lote. */
    private void decorar(GuiGraphics g) {
        DibujoGui.lote(g, () -> {
        // Each entry is {type, x, y, variant}; the variant (0 to 3) changes a few details within a
        // type.
        for (int[] d : decoracion) {
            int x = d[1], y = d[2];
            switch (d[0]) {
                // Type 0: a body with short copper leads on both ends and two bands whose colours
                // depend on the variant's parity and on whether it is below 2.
                case 0 -> { DibujoGui.rect(g, x - 4, y + 3, x, y + 5, COBRE); DibujoGui.rect(g, x + 18, y + 3, x + 22, y + 5, COBRE);
                     DibujoGui.rect(g, x, y, x + 18, y + 8, 0xFF1E2321);
                     DibujoGui.rect(g, x, y, x + 2, y + 8, 0xFF8A8F94); DibujoGui.rect(g, x + 16, y, x + 18, y + 8, 0xFF8A8F94);
                     DibujoGui.rect(g, x + 5, y, x + 7, y + 8, d[3] % 2 == 0 ? 0xFF8A5A2A : 0xFF4A5A7A);
                     DibujoGui.rect(g, x + 9, y, x + 11, y + 8, d[3] < 2 ? 0xFF2A2F2D : 0xFFA83A2A); }
                // Type 1: a square package with an inset dark centre and a top highlight; variants
                // 2 and 3 add a side stripe.
                case 1 -> { DibujoGui.rect(g, x, y, x + 12, y + 12, 0xFF1A1F1D);
                     DibujoGui.rect(g, x + 1, y + 1, x + 11, y + 11, 0xFF242A28);
                     DibujoGui.rect(g, x + 3, y + 3, x + 9, y + 9, 0xFF0D1110);
                     DibujoGui.rect(g, x, y, x + 12, y + 1, 0xFF3A413F);
                     if (d[3] > 1) DibujoGui.rect(g, x + 10, y + 2, x + 11, y + 10, 0xFF8A919B); }
                // Type 2: a larger package with four legs on both the top and bottom edges.
                case 2 -> { for (int k = 0; k < 4; k++) {
                         DibujoGui.rect(g, x + 2 + k * 5, y - 2, x + 4 + k * 5, y, 0xFF8A8F94);
                         DibujoGui.rect(g, x + 2 + k * 5, y + 16, x + 4 + k * 5, y + 18, 0xFF8A8F94); }
                     DibujoGui.rect(g, x, y, x + 22, y + 16, 0xFF12161A);
                     DibujoGui.rect(g, x, y, x + 22, y + 1, 0xFF2A3036);
                     DibujoGui.rect(g, x + 3, y + 3, x + 6, y + 6, 0xFF2F363D);
                     DibujoGui.rect(g, x + 9, y + 11, x + 19, y + 12, 0xFF2A3036); }
                // Type 3: four concentric discs from dark rim to a small metallic centre.
                case 3 -> { DibujoGui.disco(g, x + 7, y + 7, 7, 0xFF1A1F1D);
                     DibujoGui.disco(g, x + 7, y + 7, 5, 0xFF8A5A2A);
                     DibujoGui.disco(g, x + 7, y + 7, 3, COBRE);
                     DibujoGui.disco(g, x + 7, y + 7, 1, 0xFF8A919B); }
                // Type 4: three small square pads in a row.
                case 4 -> { for (int k = 0; k < 3; k++) {
                         DibujoGui.rect(g, x + k * 5, y, x + k * 5 + 4, y + 4, 0xFF2A332F);
                         DibujoGui.rect(g, x + k * 5 + 1, y + 1, x + k * 5 + 3, y + 3, 0xFF050807); } }
                // Type 5 and any other value: a ring with a dark hole.
                default -> { DibujoGui.disco(g, x + 5, y + 5, 5, 0xFF8A6A1C);
                     DibujoGui.disco(g, x + 5, y + 5, 3, 0xFF0A0F0E); }
            }
        }
        });
    }

    // --- Serigrafía: recuadros discontinuos alrededor del núcleo y de cada zócalo ---
    private void serigrafia(GuiGraphics g, List<int[]> sitios) {
        // Silkscreen ink at alpha 70.
        int tinta = DibujoGui.alfa(0xFFB8C4BE, 70);
        // Half-size of the outlines, e.g. tab core 36 + 24 = 60, tab socket 28 + 10 = 38.
        int srN = nr + (enOs ? 16 : 24), srZ = medio + (enOs ? 8 : 10);
        discontinuo(g, nx - srN, ny - srN, nx + srN, ny + srN, tinta);
        for (int i = 0; i < sitios.size(); i++) {
            int cx = sitios.get(i)[0], cy = sitios.get(i)[1];
            discontinuo(g, cx - srZ, cy - srZ, cx + srZ, cy + srZ, tinta);
        }
    }

    /** Cuatro lados discontinuos: trazos de 6 px cada 10 px. */
    private static void discontinuo(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        DibujoGui.lote(g, () -> {
            // Dashes 6 units long every 10; the last dash is cut at the corner by Math.min.
            for (int x = x0; x < x1; x += 10) {
                DibujoGui.rect(g, x, y0, Math.min(x1, x + 6), y0 + 1, color);
                DibujoGui.rect(g, x, y1, Math.min(x1, x + 6), y1 + 1, color);
            }
            for (int y = y0; y < y1; y += 10) {
                DibujoGui.rect(g, x0, y, x0 + 1, Math.min(y1, y + 6), color);
                DibujoGui.rect(g, x1, y, x1 + 1, Math.min(y1, y + 6), color);
            }
        });
    }

    // --- Conector del borde izquierdo: más contactos encendidos cuantos más chips ---
    private void conector(GuiGraphics g, int activos) {
        // The first contact's y; in OS mode it is placed relative to the board top.
        int y0 = enOs ? py0 + 36 : 86;
        int n = enOs ? 12 : 14;
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < n; k++) {
                int y = y0 + k * 12;
                // Two contacts are always lit, plus two per active chip, e.g. 3 chips light 8 of
                // the 14 tab contacts.
                boolean on = k < 2 + activos * 2;
                DibujoGui.rect(g, px0 + 1, y, px0 + 7, y + 8, 0xFF2A2210);
                DibujoGui.rect(g, px0 + 2, y + 1, px0 + 6, y + 7, on ? 0xFFE0B040 : 0xFF8A6A1C);
                DibujoGui.rect(g, px0 + 2, y + 1, px0 + 6, y + 3, on ? 0xFFFFE690 : 0xFFB8902C);
            }
        });
    }

    /** Recorrido de la pista de un zócalo hasta el borde del núcleo. */
    private List<float[]> trayecto(int sx, int sy) {
        // Points run from the socket edge to the core edge; generarDecoracion and pista both use
        // this path.
        List<float[]> p = new ArrayList<>();
        // A socket within 20 units of the core's centre line counts as above or below it rather
        // than beside it.
        boolean izq = sx < nx - 20;
        boolean der = sx > nx + 20;
        if (!izq && !der) { // encima o debajo del núcleo: recta vertical
            // Starts at the socket edge facing the core and ends on the core's top or bottom edge.
            p.add(new float[]{sx, sy + (sy < ny ? medio : -medio)});
            p.add(new float[]{sx, ny + (sy < ny ? -nr : nr)});
            return p;
        }
        int borde = izq ? nx - nr : nx + nr;
        // Exact equality: a socket even one unit off the core's row takes the L-shaped route.
        if (sy == ny) { // a la misma altura: recta horizontal
            p.add(new float[]{sx + (izq ? medio : -medio), ny});
            p.add(new float[]{borde, ny});
            return p;
        }
        int maxPin = enOs ? 16 : 24;
        // The join point is the vertical offset compressed by 5 and clamped, with integer
        // division; e.g. tab ny 164: sy 264 gives pinY 184, and sy 44 gives -24, so 140.
        int pinY = ny + Mth.clamp((sy - ny) / 5, -maxPin, maxPin);
        // L-shaped route: vertical from the socket edge to pinY, then horizontal into the core's
        // side.
        p.add(new float[]{sx, sy + (sy < ny ? medio : -medio)});
        p.add(new float[]{sx, pinY});
        p.add(new float[]{borde, pinY});
        return p;
    }

    private void pista(GuiGraphics g, int sx, int sy, int color, float vivo, float t, int indice) {
        // Corners are chamfered by 9 units; each trace is stacked as a dark 8-wide bed, a copper
        // 6-wide track and a 2-wide highlight.
        List<float[]> p = PistasFinas.chaflan(trayecto(sx, sy), 9f);
        DibujoGui.lote(g, () -> {
            for (int i1 = 1; i1 < p.size(); i1++) PistasFinas.grueso(g, p.get(i1 - 1), p.get(i1), 8, 0xFF050807);
            for (int i1 = 1; i1 < p.size(); i1++) PistasFinas.grueso(g, p.get(i1 - 1), p.get(i1), 6, 0xFF3A2614);
            for (int i1 = 1; i1 < p.size(); i1++) PistasFinas.grueso(g, p.get(i1 - 1), p.get(i1), 2, 0xFF5A3A1C);
        });
        // Lit traces need a chip colour and a glow of at least 0.02, so a removed chip's trace
        // fades out and then stops drawing.
        if (!(vivo < 0.02f) && color != 0) {
            // Pista encendida: halo, núcleo de color y pulsos que recorren el camino.
            int vivoA = Math.round(255f * vivo);
            DibujoGui.lote(g, () -> {
                for (int i1 = 1; i1 < p.size(); i1++)
                    PistasFinas.grueso(g, p.get(i1 - 1), p.get(i1), 16, DibujoGui.alfa(color, Math.round(26f * vivo)));
                for (int i1 = 1; i1 < p.size(); i1++)
                    PistasFinas.grueso(g, p.get(i1 - 1), p.get(i1), 6, DibujoGui.alfa(color, Math.round(210f * vivo)));
                for (int i1 = 1; i1 < p.size(); i1++)
                    PistasFinas.grueso(g, p.get(i1 - 1), p.get(i1), 2,
                            DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.55f), vivoA));
            });
            // Total path length, so pulse positions can be given as distances along the trace.
            float largo = 0f;
            for (int i = 1; i < p.size(); i++)
                largo += (float) Math.hypot(p.get(i)[0] - p.get(i - 1)[0], p.get(i)[1] - p.get(i - 1)[1]);
            float total = largo;
            DibujoGui.lote(g, () -> {
                for (int k = 0; k < 4; k++) {
                    // Four heads spaced a quarter of the path apart, moving 0.3 of it per second,
                    // offset 0.19 per socket; e.g. t 2, k 0, socket 1 gives 0.79 of the length.
                    float cabeza = (t * 0.3f + k / 4f + indice * 0.19f) % 1f * total;
                    for (int e = 0; e < 6; e++) {
                        // Each head trails 5 dots spaced 5 units back, clamped at the path start;
                        // alpha falls 230, 192, 154, 116, 78, 40 before the glow factor.
                        float[] q = PistasFinas.enLaPista(p, Math.max(0f, cabeza - e * 5));
                        int a = Math.round((230 - e * 38) * vivo);
                        int r = e == 0 ? 3 : 2;
                        DibujoGui.rect(g, Math.round(q[0]) - r, Math.round(q[1]) - r, Math.round(q[0]) + r,
                                Math.round(q[1]) + r,
                                DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, e == 0 ? 0.75f : 0.3f), a));
                    }
                }
            });
            // A pulsing glow where the trace meets the core, its phase offset by socket index.
            float[] fin = p.get(p.size() - 1);
            DibujoGui.brilloSuave(g, Math.round(fin[0]), Math.round(fin[1]), 9, color,
                    Math.round(120f * vivo * (0.7f + 0.3f * Mth.sin(t * 3f + indice))));
        }
    }

    /** Rectángulo de esquinas achaflanadas con degradado vertical. */
    private static void chaflanada(GuiGraphics g, int x0, int y0, int x1, int y1, int c, int arriba, int abajo) {
        // Draws one row per y; the corner cut is a 45° diagonal.
        DibujoGui.lote(g, () -> {
            for (int y = y0; y < y1; y++) {
                // Inset is c minus the distance to the nearer top or bottom row; e.g. c 6 gives
                // inset 6 on the first row, dropping to 0 by row 6.
                int inset = Math.max(0, c - Math.min(y - y0, y1 - 1 - y));
                DibujoGui.rect(g, x0 + inset, y, x1 - inset, y + 1,
                        DibujoGui.mezcla(arriba, abajo, (float) (y - y0) / (y1 - y0)));
            }
        });
    }

    /**
     * Holds the core rotation phase between frames.
     */
    private final RelojFino reloj = new RelojFino();

    private void nucleo(GuiGraphics g, float t, AlmacenMejoras almacen, int activos, int color) {
        // Colour priority: overheated takes an orange-red, heating an amber, otherwise the mixed
        // chip colour.
        boolean parada = almacen.sobrecalentada();
        boolean caliente = almacen.seCalienta();
        int c = parada ? 0xFFFF6A3A : caliente ? 0xFFFFC24D : color;
        // Intensity: 0.25 base, 0.2 per active chip, 0.3 more when overheated; e.g. 2 chips give
        // 0.65.
        float potencia = 0.25f + 0.2f * activos + (parada ? 0.3f : 0f);
        int radioGlow = enOs ? 54 : 80;
        int radioExt = enOs ? 44 : 64;
        int radioInt = enOs ? 38 : 55;
        // Glow alpha is 40 plus up to 57.6, with a slow 20 % pulse; the intensity factor is capped
        // at 1.2.
        DibujoGui.brilloSuave(g, nx, ny, radioGlow, c,
                Math.round(40f + 48f * Math.min(1.2f, potencia) * (0.8f + 0.2f * Mth.sin(t * 2.1f))));
        // Rotation speed rises with active chips (0.25 plus 0.12 each) and reaches the phase
        // through the smoothing in reloj.
        float giro = reloj.fase("giro", reloj.suave("vgiro", 0.25f + 0.12f * activos, 4f));
        int pines = enOs ? 7 : 9;
        // Centres the pins on the core side, e.g. 9 pins at offsets -32 to 32 in steps of 8.
        int pinStart = -((pines - 1) * 4);
        DibujoGui.lote(g, () -> {
            // Anillo exterior de puntos girando.
            for (int k = 0; k < 40; k++) {
                // Outer ring of 40 dots; cercania moves around the ring over time, so a bright
                // sweep chases the dots, and alpha is capped at 220.
                float ang = k * 6.2831855f / 40f + giro;
                float cercania = (k * 3 + (int) (t * 8f)) % 40 / 40f;
                int a = Math.round(35f + 150f * potencia * (0.35f + 0.65f * (1f - cercania)));
                int x = nx + Math.round(Mth.cos(ang) * radioExt);
                int y = ny + Math.round(Mth.sin(ang) * radioExt);
                DibujoGui.rect(g, x - 2, y - 2, x + 2, y + 2, DibujoGui.alfa(c, Math.min(220, a)));
            }
            // Anillo interior, en sentido contrario.
            for (int k = 0; k < 24; k++) {
                // Inner ring of 24 dots turning the opposite way at 1.7 times the speed, each
                // twinkling with its own phase.
                float ang = -k * 6.2831855f / 24f - giro * 1.7f;
                int x = nx + Math.round(Mth.cos(ang) * radioInt);
                int y = ny + Math.round(Mth.sin(ang) * radioInt);
                DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1,
                        DibujoGui.alfa(DibujoGui.mezcla(c, 0xFFFFFFFF, 0.4f),
                        Math.round(50f + 90f * potencia * (0.5f + 0.5f * Mth.sin(t * 3f + k)))));
            }
            // Patas del encapsulado en los cuatro lados.
            for (int i = 0; i < pines; i++) {
                int d = pinStart + i * 8;
                int pin = 0xFFA6AEB8;
                DibujoGui.rect(g, nx - nr - 9, ny + d - 2, nx - nr, ny + d + 2, pin);
                DibujoGui.rect(g, nx + nr, ny + d - 2, nx + nr + 9, ny + d + 2, pin);
                DibujoGui.rect(g, nx + d - 2, ny - nr - 9, nx + d + 2, ny - nr, pin);
                DibujoGui.rect(g, nx + d - 2, ny + nr, nx + d + 2, ny + nr + 9, pin);
                // Extra highlight on the left-side pins only.
                DibujoGui.rect(g, nx - nr - 9, ny + d - 2, nx - nr - 5, ny + d, 0xFFE8EDF2);
            }
        });
        // Three nested chamfered squares form the package rim, body and inset, followed by a top
        // glint line.
        chaflanada(g, nx - nr - 3, ny - nr - 3, nx + nr + 3, ny + nr + 3, 9, 0xFF7A838E, 0xFF3A4048);
        chaflanada(g, nx - nr, ny - nr, nx + nr, ny + nr, 8, 0xFF2D343C, 0xFF15191E);
        chaflanada(g, nx - nr + 3, ny - nr + 3, nx + nr - 3, ny + nr - 3, 6, 0xFF1E242A, 0xFF101418);
        g.fill(nx - nr + 10, ny - nr + 3, nx + nr - 10, ny - nr + 5, DibujoGui.alfa(0xFFFFFFFF, 34));
        // Ventanita de 3x3 celdas que titilan.
        int wx = nx + (enOs ? 3 : 10);
        // A 3×3 window of cells above and right of centre; it is smaller in OS mode.
        int wy = ny - (enOs ? 20 : 28);
        int celPaso = enOs ? 5 : 6;
        int celTam = enOs ? 4 : 5;
        g.fill(wx - 1, wy - 1, wx + celPaso * 3, wy + celPaso * 3, 0xFF05080A);
        DibujoGui.lote(g, () -> {
            for (int cy = 0; cy < 3; cy++)
                for (int cx = 0; cx < 3; cx++) {
                    // Each cell gets its own frequency and phase, so the cells flicker out of
                    // step.
                    float onda = 0.5f + 0.5f * Mth.sin(t * (0.9f + (cx * 3 + cy) % 5 * 0.23f) + cx * 1.7f + cy * 2.3f);
                    DibujoGui.rect(g, wx + cx * celPaso, wy + cy * celPaso, wx + cx * celPaso + celTam,
                            wy + cy * celPaso + celTam,
                            DibujoGui.alfa(c, Math.round(25f + 130f * onda * Math.min(1f, 0.3f + potencia))));
                }
        });
        // Status LED in the same priority colours as the core, blinking off briefly while the sine
        // is below -0.7.
        InstrumentosFinos.led(g, nx - nr + 10, ny - nr + 10, 3, parada ? 0xFFFF6A5A : caliente ? 0xFFFFD27A : 0xFF8FE3A8,
                Mth.sin(t * 2f) > -0.7f);
        // The label is fitted to the core width minus 8 units.
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.mejoras.nucleo").getString(), nx,
                ny - (enOs ? 2 : 4), nr * 2 - 8, 0xFFFF9A3A, enOs ? 1.05f : 1.25f);
        // Installed chips over total slots.
        TextoFino.centrado(g, font, almacen.chips().size() + " / " + almacen.getSlots(), nx, ny + (enOs ? 10 : 12),
                0xFFC8CDD3, enOs ? 1.35f : 1.7f);
    }

    private void zocalo(GuiGraphics g, int cx, int cy, ItemStack chip, ItemStack llevado, AlmacenMejoras almacen,
                        int indice, float t) {
        // Only an upgrade chip fills a socket; any other stack is drawn as an empty one.
        boolean lleno = chip.getItem() instanceof ChipMejoraItem;
        ChipMejoraItem c = lleno ? (ChipMejoraItem) chip.getItem() : null;
        int color = lleno ? c.tipo().color() : 0;
        // El chip del cursor cabe en este zócalo: se resalta.
        boolean cabe = !llevado.isEmpty() && llevado.getItem() instanceof ChipMejoraItem
                && almacen.isItemValid(indice, llevado);
        // Slots past the animation arrays are drawn as settled and dark.
        float seg = indice < instalado.length ? instalado[indice] : 99f;
        float vivo = indice < encendido.length ? encendido[indice] : 0f;
        int x0 = cx - medio, y0 = cy - medio, x1 = cx + medio, y1 = cy + medio;
        chaflanada(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 7, 0xFF0A0C10, 0xFF050608);
        // The frame tints toward the chip colour by up to 45 %, scaled by the slot's glow.
        chaflanada(g, x0, y0, x1, y1, 6, lleno ? DibujoGui.mezcla(0xFF3A404A, color, 0.45f * vivo) : 0xFF3A404A,
                0xFF1C2026);
        chaflanada(g, x0 + 3, y0 + 3, x1 - 3, y1 - 3, 5, 0xFF0B0F13, 0xFF12171C);
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 6; i++) {
                // Six pins per side, at offsets -20 to 20 in steps of 8.
                int d = -20 + i * 8;
                int pin = lleno ? 0xFFC8CED6 : 0xFF6C737D;
                DibujoGui.rect(g, x0 - 5, cy + d - 1, x0 + 3, cy + d + 2, pin);
                DibujoGui.rect(g, x1 - 3, cy + d - 1, x1 + 5, cy + d + 2, pin);
                DibujoGui.rect(g, cx + d - 1, y0 - 5, cx + d + 2, y0 + 3, pin);
                DibujoGui.rect(g, cx + d - 1, y1 - 3, cx + d + 2, y1 + 5, pin);
            }
        });
        // Tornillos en las cuatro esquinas.
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                // Screws sit 6 units in from each corner of the socket.
                int tx = cx + sx * (medio - 6);
                int ty = cy + sy * (medio - 6);
                DibujoGui.disco(g, tx, ty, 3, 0xFF5A626C);
                DibujoGui.disco(g, tx, ty, 2, 0xFF8A919B);
                DibujoGui.rect(g, tx - 2, ty, tx + 2, ty + 1, 0xFF2A2F37);
            }
        if (!lleno) {
            // Hueco vacío: cruz y esquinas que respiran.
            float resp = 0.5f + 0.5f * Mth.sin(t * 1.6f + indice);
            // Empty sockets breathe between alpha 40 and 100, each out of phase by its slot index.
            int a = Math.round(40f + 60f * resp);
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, cx - 1, cy - 8, cx + 1, cy + 8, DibujoGui.alfa(0xFF8A919B, a));
                DibujoGui.rect(g, cx - 8, cy - 1, cx + 8, cy + 1, DibujoGui.alfa(0xFF8A919B, a));
            });
            DibujoGui.esquinasCaja(g, cx - 18, cy - 18, cx + 18, cy + 18, 6,
                    DibujoGui.alfa(0xFF8A919B, Math.round(50f + 50f * resp)));
        } else {
            // Only filled sockets draw the chip, using the slot's glow and install timer.
            chip(g, cx, cy, c, vivo, seg, t);
        }
        // The highlight shows only while the cursor carries an upgrade chip that the storage
        // accepts for this exact slot, pulsing between alpha 130 and 240 with a 1.3 s period.
        if (cabe) {
            int a = Math.round(130f + 110f * (0.5f + 0.5f * Mth.sin(t * 6.2831855f / 1.3f)));
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, x0 - 5, y0 - 5, x1 + 5, y0 - 3, DibujoGui.alfa(0xFF8FE3A8, a));
                DibujoGui.rect(g, x0 - 5, y1 + 3, x1 + 5, y1 + 5, DibujoGui.alfa(0xFF8FE3A8, a));
                DibujoGui.rect(g, x0 - 5, y0 - 3, x0 - 3, y1 + 3, DibujoGui.alfa(0xFF8FE3A8, a));
                DibujoGui.rect(g, x1 + 3, y0 - 3, x1 + 5, y1 + 3, DibujoGui.alfa(0xFF8FE3A8, a));
            });
            DibujoGui.brilloSuave(g, cx, cy, 44, 0xFF8FE3A8, 38);
        }
        // Rótulo bajo el zócalo: nombre del chip (con nivel) o «libre».
        String texto = lleno
                ? c.tipo().nombre().getString().toUpperCase(Locale.ROOT)
                  + (c.tipo().niveles() > 1 ? " " + ROMANO[Math.min(3, c.nivel())] : "")
                : Component.translatable("gui.celestech.mejoras.libre").getString();
        // The label shrinks to fit twice the distance to the nearer board edge minus 6, capped at
        // 1.15 in tab mode; e.g. cx 80, px0 12 allows 124 units of scaled text width.
        float esc = Math.min(enOs ? 1.05f : 1.15f, (float) (2 * (Math.min(cx - px0, px1 - cx) - 6)) / font.width(texto));
        // Half of the scaled text width plus 6 units of padding for the plate behind it.
        int ancho = Math.round(font.width(texto) * esc) / 2 + 6;
        int ly0 = y1 + (enOs ? 4 : 7);
        int ly1 = ly0 + (enOs ? 13 : 15);
        chaflanada(g, cx - ancho, ly0, cx + ancho, ly1, 3, 0xFF0C1010, 0xFF080C0C);
        TextoFino.centrado(g, font, texto, cx, ly0 + (enOs ? 2 : 3), lleno ? color : 0xFF6C737D, esc);
    }

    private void chip(GuiGraphics g, int cx, int cy, ChipMejoraItem c, float vivo, float seg, float t) {
        int color = c.tipo().color();
        // Al instalarse, el chip cae desde arriba durante 0.5 s.
        float caida = Mth.clamp(seg / 0.5f, 0f, 1f);
        // Quadratic ease-out of the 0.5 s drop; e.g. seg 0.25 gives caida 0.5, facil 0.75 and dy
        // -3 after rounding.
        float facil = 1f - (1f - caida) * (1f - caida);
        int dy = Math.round((1f - facil) * -14f);
        float respiro = 0.75f + 0.25f * Mth.sin(t * 2.4f + cx * 0.05f);
        // The glow grows with facil, so it appears as the chip lands.
        DibujoGui.brilloSuave(g, cx, cy, 34, color, Math.round(70f * vivo * respiro * facil));
        if (seg < 1.4f) {
            // Onda expansiva tras la instalación.
            float u = seg / 1.4f;
            // For 1.4 s after install the ring grows from 18 to 60 units; its alpha ramps in
            // during the first part and then fades to zero.
            int r = Math.round(18f + 42f * u);
            DibujoGui.anillo(g, cx, cy, r,
                    DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.4f),
                    Math.round(150f * (1f - u) * Mth.sin(Math.min(1f, u * 3.5f) * 3.1415927f / 2f))), 1);
            DibujoGui.anillo(g, cx, cy, Math.max(4, r - 5), DibujoGui.alfa(color, Math.round(80f * (1f - u))), 1);
        }
        // The chip body is 36 units square, shifted up by dy while it falls.
        int x0 = cx - 18, y0 = cy - 18 + dy, x1 = cx + 18, y1 = cy + 18 + dy;
        // Body alpha rises from 35 % to full as the chip lands.
        int alfaCuerpo = Math.round(255f * (0.35f + 0.65f * facil));
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 5; i++) {
                int d = -16 + i * 8;
                int pin = DibujoGui.alfa(0xFFC8CED6, alfaCuerpo);
                DibujoGui.rect(g, x0 - 4, cy + dy + d - 1, x0, cy + dy + d + 2, pin);
                DibujoGui.rect(g, x1, cy + dy + d - 1, x1 + 4, cy + dy + d + 2, pin);
                DibujoGui.rect(g, cx + d - 1, y0 - 4, cx + d + 2, y0, pin);
                DibujoGui.rect(g, cx + d - 1, y1, cx + d + 2, y1 + 4, pin);
            }
        });
        chaflanada(g, x0 - 1, y0 - 1, x1 + 1, y1 + 1, 5,
                DibujoGui.alfa(DibujoGui.mezcla(color, 0xFF000000, 0.15f), alfaCuerpo),
                DibujoGui.alfa(DibujoGui.mezcla(color, 0xFF000000, 0.55f), alfaCuerpo));
        chaflanada(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 4, DibujoGui.alfa(0xFF3A414A, alfaCuerpo),
                DibujoGui.alfa(0xFF1C2127, alfaCuerpo));
        g.fill(x0 + 7, y0 + 2, x1 - 5, y0 + 3, DibujoGui.alfa(0xFFFFFFFF, Math.round(40f * facil)));
        DibujoGui.disco(g, x0 + 6, y0 + 6, 2, DibujoGui.alfa(0xFFC8CDD3, alfaCuerpo));
        g.fill(cx - 11, cy - 11 + dy, cx + 11, cy + 11 + dy, DibujoGui.alfa(0xFF0A0D11, alfaCuerpo));
        g.fill(cx - 11, cy - 11 + dy, cx + 11, cy - 10 + dy, DibujoGui.alfa(0xFF2A3038, alfaCuerpo));
        // Glifo de 6x6 del tipo de chip.
        String[] glifo = GlifosChip.de(c.tipo());
        // The glyph is 6 rows of 6 characters where 'X' fills a 3-unit cell, making an 18-unit
        // image centred on the chip.
        DibujoGui.lote(g, () -> {
            for (int fy = 0; fy < 6; fy++)
                for (int fx = 0; fx < 6; fx++) {
                    if (glifo[fy].charAt(fx) == 'X') {
                        int gx = cx - 9 + fx * 3;
                        int gy = cy - 9 + fy * 3 + dy;
                        DibujoGui.rect(g, gx, gy, gx + 3, gy + 3,
                                DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.1f + 0.25f * respiro * vivo), alfaCuerpo));
                    }
                }
        });
        // Marcas de nivel bajo el glifo.
        if (c.tipo().niveles() > 1) {
            // Level marks are centred under the glyph, e.g. level 3 at offsets -6, 0 and 6; they
            // are drawn only for types with more than one level.
            for (int k = 0; k < c.nivel(); k++) {
                DibujoGui.rect(g, cx - (c.nivel() - 1) * 3 + k * 6 - 1, cy + 13 + dy,
                        cx - (c.nivel() - 1) * 3 + k * 6 + 2, cy + 16 + dy,
                        DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.5f), alfaCuerpo));
            }
        }
    }

    /** Motas que flotan por la placa con el color mezclado. */
    private void motas(GuiGraphics g, float t, int color) {
        DibujoGui.lote(g, () -> {
            // 28 motes whose start positions are spread by multiples of the golden-ratio
            // fractions.
            for (int i = 0; i < 28; i++) {
                float vx = 0.01f + i % 5 * 0.004f;
                float vy = 0.006f + i % 3 * 0.003f;
                // Each mote drifts at its own slow speed and wraps around the board via modulo 1.
                float u = (i * 0.6180339f + t * vx) % 1f;
                float v = (i * 0.381966f + t * vy) % 1f;
                // A 10-unit margin keeps motes inside the board edges.
                int x = px0 + 10 + Math.round(u * (px1 - px0 - 20));
                int y = py0 + 10 + Math.round(v * (py1 - py0 - 20));
                float parpadeo = 0.5f + 0.5f * Mth.sin(t * (0.7f + i % 7 * 0.11f) + i);
                DibujoGui.rect(g, x, y, x + 2, y + 2,
                        DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.5f), Math.round(14f + 52f * parpadeo)));
            }
        });
    }

    /**
     * One effects row: translation key, fixed text (null for numeric rows), target, the value
     * easing starts from, prefix, suffix, decimals, colour and whether a bar is drawn.
     */
    private record Fila(String clave, String fijo, double objetivo, double base, String prefijo, String sufijo,
                        int decimales, int color, boolean barra) {}

    /** Fila relativa al 100 %, con barra; verde si mejora, rojo si empeora. */
    private static Fila relativa(String clave, double porcentaje, boolean menosEsMejor) {
        // Within half a point of 100 the row is neutral grey; otherwise green when the change goes
        // the favourable way, red when it goes the other way.
        int color = Math.abs(porcentaje - 100) < 0.5 ? 0xFFC8CDD3
                : ((porcentaje < 100) == menosEsMejor) ? 0xFF8FE3A8 : 0xFFFF6A5A;
        // The base is 100 so a new row eases in from the neutral value.
        return new Fila(clave, null, porcentaje, 100, "", " %", 0, color, true);
    }

    /** Fila numérica sin barra (base 1 para «×», 0 para el resto). */
    private static Fila suma(String clave, String prefijo, double valor, String sufijo,
                             int decimales, boolean activa) {
        // Rows prefixed with "×" start easing from 1 and the others from 0; active rows are green.
        return new Fila(clave, null, valor, prefijo.equals("×") ? 1 : 0,
                prefijo, sufijo, decimales, activa ? 0xFF8FE3A8 : 0xFFC8CDD3, false);
    }

    /** Fila de texto fijo, sin barra. */
    private static Fila texto(String clave, String texto, boolean activa) {
        // Fixed-text rows carry no number, so easing leaves their display unchanged.
        return new Fila(clave, texto, 0, 0, "", "", 0, activa ? 0xFF8FE3A8 : 0xFFC8CDD3, false);
    }

    private List<Fila> filas(AlmacenMejoras a) {
        // Rows appear only for upgrade types the storage accepts, in this fixed order.
        EfectosMejora e = a.efectos();
        List<Fila> f = new ArrayList<>();
        // Marks machines that accept speed or efficiency chips; it decides both the consumption
        // row and how yield is labelled.
        boolean trabaja = a.aceptaTipo(TipoMejora.VELOCIDAD) || a.aceptaTipo(TipoMejora.EFICIENCIA);
        if (a.aceptaTipo(TipoMejora.VELOCIDAD))
            f.add(relativa("tiempo", e.duracion() * 100, true));
        // Sin chips de capacidad las claves de energía llevan el sufijo "_vida".
        String vida = a.aceptaTipo(TipoMejora.CAPACIDAD) ? "" : "_vida";
        // Without capacity chips the energy rows use keys ending in "_vida" instead of the plain
        // ones.
        if (a.aceptaTipo(TipoMejora.EFICIENCIA))
            f.add(relativa("energia_op" + vida, e.energiaPorOperacion() * 100, true));
        if (trabaja)
            f.add(relativa("consumo" + vida, e.consumoPorTick() * 100, true));
        if (a.aceptaTipo(TipoMejora.RENDIMIENTO)) {
            // Sin velocidad ni eficiencia se muestra como producción, con tope del 30 %.
            double extra = trabaja ? e.extra() : Math.min(0.30, e.extra());
            // Without speed or efficiency the yield shows as production capped at 30 %, e.g. an
            // extra of 0.45 reads +30 %.
            f.add(suma(trabaja ? "extra" : "produccion", "+", Math.round(extra * 100), " %", 0, extra > 0));
        }
        // One decimal only for a fractional multiplier, e.g. 1.5 shows "×1.5" and 2.0 shows "×2".
        if (a.aceptaTipo(TipoMejora.CAPACIDAD))
            f.add(suma("capacidad", "×", e.capacidad(), "", e.capacidad() == Math.floor(e.capacidad()) ? 0 : 1, e.capacidad() > 1));
        // The analysis level number is appended to the translation key.
        if (a.aceptaTipo(TipoMejora.ANALISIS))
            f.add(texto("analisis", Component.translatable("gui.celestech.mejoras.analisis." + e.analisis()).getString(), e.analisis() > 0));
        if (a.aceptaTipo(TipoMejora.FLOTA))
            f.add(suma("flota", "+", e.dronesExtra(), "", 0, e.dronesExtra() > 0));
        // A fractional storage multiplier shows two decimals.
        if (a.aceptaTipo(TipoMejora.BODEGA))
            f.add(suma("bodega", "×", e.bodega(), "", e.bodega() == Math.floor(e.bodega()) ? 0 : 2, e.bodega() > 1));
        if (a.aceptaTipo(TipoMejora.PROSPECCION))
            f.add(texto("prospeccion", Component.translatable(e.prospeccion() ? "gui.celestech.mejoras.activa"
                    : "gui.celestech.mejoras.no").getString(), e.prospeccion()));
        if (a.aceptaTipo(TipoMejora.REGRESO))
            f.add(texto("regreso", e.regresoAsistido() ? Component.translatable("gui.celestech.mejoras.menos20").getString()
                    : Component.translatable("gui.celestech.mejoras.no").getString(), e.regresoAsistido()));
        if (a.aceptaTipo(TipoMejora.PUNTERIA))
            f.add(texto("punteria", Component.translatable(e.punteriaAuto() ? "gui.celestech.mejoras.activa"
                    : "gui.celestech.mejoras.manual").getString(), e.punteriaAuto()));
        if (a.aceptaTipo(TipoMejora.ESCANER))
            f.add(texto("escaner", Component.translatable(e.escaner() ? "gui.celestech.mejoras.activa"
                    : "gui.celestech.mejoras.manual").getString(), e.escaner()));
        if (a.aceptaTipo(TipoMejora.CADENCIA))
            f.add(suma("cadencia", "×", e.cadencia(), "", e.cadencia() == Math.floor(e.cadencia()) ? 0 : 1, e.cadencia() > 1));
        if (a.aceptaTipo(TipoMejora.REPARACION))
            f.add(suma("reparacion", "×", e.reparacion(), "", 0, e.reparacion() > 1));
        // Range shows 14 m when the effect is on and 8 m otherwise.
        if (a.aceptaTipo(TipoMejora.ALCANCE))
            f.add(suma("alcance", "", e.alcance() ? 14 : 8, " m", 0, e.alcance()));
        if (a.aceptaTipo(TipoMejora.GRUA))
            f.add(texto("grua", Component.translatable(e.gruaRapida() ? "gui.celestech.mejoras.menos50"
                    : "gui.celestech.mejoras.no").getString(), e.gruaRapida()));
        if (a.aceptaTipo(TipoMejora.COMBUSTION))
            f.add(suma("combustion", "×", e.combustion(), "", 2, e.combustion() > 1));
        if (a.aceptaTipo(TipoMejora.SEGUIDOR))
            f.add(texto("seguidor", Component.translatable(e.seguidor() ? "gui.celestech.mejoras.activa"
                    : "gui.celestech.mejoras.no").getString(), e.seguidor()));
        if (a.aceptaTipo(TipoMejora.RASTREO))
            f.add(texto("rastreo", Component.translatable(e.rastreo() ? "gui.celestech.mejoras.activa"
                    : "gui.celestech.mejoras.no").getString(), e.rastreo()));
        if (a.aceptaTipo(TipoMejora.BLINDAJE))
            f.add(texto("blindaje", Component.translatable(e.blindaje() ? "gui.celestech.mejoras.activa"
                    : "gui.celestech.mejoras.no").getString(), e.blindaje()));
        if (a.aceptaTipo(TipoMejora.AISLAMIENTO))
            f.add(texto("aislamiento", Component.translatable(e.aislamiento() ? "gui.celestech.mejoras.activa"
                    : "gui.celestech.mejoras.no").getString(), e.aislamiento()));
        if (a.aceptaTipo(TipoMejora.CAUDAL))
            f.add(suma("caudal", "×", e.caudal(), "", e.caudal() == Math.floor(e.caudal()) ? 0 : 1, e.caudal() > 1));
        // The stability margin is rounded to whole kelvin.
        if (a.aceptaTipo(TipoMejora.ESTABILIDAD))
            f.add(suma("margen", "+", Math.round(e.margenK()), " K", 0, e.margenK() > 0));
        if (a.aceptaTipo(TipoMejora.RECICLAJE))
            f.add(suma("reciclaje", "", Math.round(e.reciclaje() * 100), " %", 0, e.reciclaje() > 0));
        // Enlace: siempre presente, con los canales activos.
        String enlace = (e.telemetria() && e.red()) ? "TEL + RED"
                : e.telemetria() ? "TEL" : e.red() ? "RED" : Component.translatable("gui.celestech.mejoras.no").getString();
        // The link row is added whatever the machine accepts; it is green when either channel is
        // on.
        f.add(texto("enlace", enlace, e.telemetria() || e.red()));
        return f;
    }

    private void efectos(GuiGraphics g, AlmacenMejoras almacen, float t) {
        // The OS version draws a flat header with an LED and fitted titles; the tab version draws
        // a chamfered panel with pulsing corner marks.
        if (enOs) {
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, fx0, fy0, fx1, fy1, 0xFF181D24);
                // Cabecera de la columna.
                DibujoGui.rect(g, fx0, fy0, fx1, fy0 + 2, 0xFF58D68D);
                DibujoGui.rect(g, fx0 + 1, fy0 + 2, fx1 - 1, fy0 + 22, 0xFF252C36);
                DibujoGui.rect(g, fx0, fy1 - 2, fx1, fy1, 0xFF0E1116);
            });
            InstrumentosFinos.led(g, fx0 + 12, fy0 + 12, 3, 0xFF58D68D, true);
            TextoFino.ajustado(g, font, Component.translatable("gui.celestech.mejoras.efectos").getString(),
                    fx0 + 22, fy0 + 6, 72f, 0xFFF2F6FB, 1.15f);
            TextoFino.derechaAjustado(g, font,
                    Component.translatable("gui.celestech.mejoras.antes").getString(),
                    fx1 - 8, fy0 + 7, 68f, 0xFFBAC6D4, 0.95f);
        } else {
            chaflanada(g, fx0, fy0, fx1, fy1 + 2, 8, 0xFF4A515B, 0xFF262B33);
            chaflanada(g, fx0 + 2, fy0 + 2, fx1 - 2, fy1, 7, 0xFF141A20, 0xFF0C1014);
            DibujoGui.esquinasCaja(g, fx0 + 6, fy0 + 6, fx1 - 6, fy1 - 4, 9,
                    DibujoGui.alfa(0xFFFF9A3A, Math.round(90f + 60f * (0.5f + 0.5f * Mth.sin(t * 1.5f)))));
            InstrumentosFinos.led(g, fx0 + 16, fy0 + 16, 3, 0xFF8FE3A8, true);
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.mejoras.efectos").getString(),
                    fx0 + 26, fy0 + 10, 0xFFFF9A3A, 1.4f);
            TextoFino.derecha(g, font, Component.translatable("gui.celestech.mejoras.antes").getString(),
                    fx1 - 10, fy0 + 13, 0xFF7C848F, 1.0f);
            g.fillGradient(fx0 + 12, fy0 + 30, fx1 - 10, fy0 + 32, DibujoGui.alfa(0xFFFF9A3A, 120),
                    DibujoGui.alfa(0xFFFF9A3A, 0));
        }
        // First row position and horizontal bounds of the rows.
        int y = fy0 + (enOs ? 28 : 40), x0 = fx0 + (enOs ? 10 : 12), x1 = fx1 - 10;
        List<Fila> todas = filas(almacen);
        // With five rows or fewer the tab layout puts each value under its label. Tab row spacing
        // is 40, 32 or 28 depending on the count. In OS mode the remaining height is divided among
        // the rows and clamped to 22–31, e.g. 170 units over 6 rows gives 28.
        boolean holgado = todas.size() <= 5;
        // Paso entre filas según cuántas haya.
        int paso = enOs ? Math.min(31, Math.max(22, (fy1 - 22 - y) / Math.max(1, todas.size())))
                      : (holgado ? 40 : (todas.size() >= 8 ? 28 : 32));
        // A single label scale for all OS rows, so the rows look uniform.
        float escalaOs = 0.95f; // escala común de rótulos en SO: reducida para que entre el más largo
        if (enOs) {
            for (Fila f2 : todas) {
                String r2 = Component.translatable("gui.celestech.mejoras." + f2.clave()).getString();
                String v2 = f2.fijo() != null ? f2.fijo() : f2.prefijo() + Math.round(f2.objetivo()) + f2.sufijo();
                float maxW = (x1 - x0) - 4 - Math.round(font.width(v2) * 1.15f) - (f2.barra() ? 20 : 12);
                // The scale shrinks to fit any label wider than the room left after its value and
                // arrow, never below 0.65; rows with 20 units of room or less are ignored.
                if (maxW > 20 && font.width(r2) * escalaOs > maxW)
                    escalaOs = Math.max(0.65f, maxW / font.width(r2));
            }
        }
        for (Fila f : todas) {
            // Only the OS layout gives each row its own background strip.
            if (enOs) // fondo de cada fila
                DibujoGui.rect(g, x0 - 4, y - 2, x1 + 4, y + paso - 4, 0xFF12161C);
            fila(g, x0, x1, y, f, holgado, paso, escalaOs);
            y += paso;
        }
        // Estado bajo la última fila.
        int color = enOs ? 0xFFB8C4D2 : 0xFF9AA2AC; String texto;
        // Status priority: empty storage, then overheat, then heating, then the speed note, which
        // is blank for machines without speed chips.
        if (almacen.vacio()) texto = Component.translatable("gui.celestech.mejoras.vacia").getString();
        else if (almacen.sobrecalentada()) { texto = Component.translatable("gui.celestech.mejoras.sobrecarga").getString(); color = 0xFFFF6A5A; }
        else if (almacen.seCalienta()) { texto = Component.translatable("gui.celestech.mejoras.aviso_calor").getString(); color = 0xFFFFD27A; }
        else // la nota solo si la máquina acepta chips de velocidad
            texto = almacen.aceptaTipo(TipoMejora.VELOCIDAD) ? Component.translatable("gui.celestech.mejoras.nota").getString() : "";
        // Scale for the status text, taken from the fine-text helper.
        float e = TextoFino.nitida(g, enOs ? 1f : 1f);
        List<String> l = envolver(texto, x1 - x0 - 4, e);
        // Line spacing follows the scale, e.g. 11 units at scale 1.
        int paso2 = Math.round(10 * e) + 1;
        // An empty message wraps to no lines; a message that would pass the column bottom is
        // skipped entirely rather than cut.
        if (l.isEmpty() || y + 2 + l.size() * paso2 > fy1 - 4) return; // no cabe en la columna
        for (int i = 0; i < l.size(); i++)
            TextoFino.dibujar(g, font, l.get(i), x0, y + 2 + i * paso2, color, e);
    }

    private void fila(GuiGraphics g, int x0, int x1, int y, Fila f, boolean holgado, int paso, float escalaOs) {
        // El valor mostrado sigue al objetivo suavemente en vez de saltar.
        float destino = (float) f.objetivo();
        // Each frame closes a fraction min(1, dt·7) of the gap, about 12 % at 60 fps, and snaps
        // once the gap is under 0.01.
        float actual = visto.getOrDefault(f.clave(), (float) f.base());
        actual += (destino - actual) * Math.min(1f, dt * 7f);
        if (Math.abs(destino - actual) < 0.01f) actual = destino;
        visto.put(f.clave(), actual);
        // Locale.ROOT keeps a dot as the decimal separator whatever the player's language.
        String valor = f.fijo() != null ? f.fijo()
                : f.prefijo() + (f.decimales() == 0 ? String.valueOf(Math.round(actual))
                : String.format(Locale.ROOT, "%." + f.decimales() + "f", actual)) + f.sufijo();
        // Fixed-text values draw smaller than numbers; tab values are larger when there are few
        // rows.
        float escala = enOs ? (f.fijo() != null ? 1.15f : 1.20f) : (f.fijo() != null ? 1.25f : (holgado ? 1.7f : 1.5f));
        String rotulo = Component.translatable("gui.celestech.mejoras." + f.clave()).getString();
        int anchoTexto = x1 - x0, ancho = Math.round(font.width(valor) * escala);
        int yValor;
        if (enOs) {
            // Without a bar the OS label is centred vertically in the row.
            int yTxt = f.barra() ? y + 1 : y + Math.max(3, (paso - 13) / 2);
            TextoFino.ajustado(g, font, rotulo, x0 + 1, yTxt, anchoTexto - ancho - (f.barra() ? 22 : 14), 0xFFE2E9F2, escalaOs);
            yValor = yTxt - 1;
        } else if (holgado) {
            // Con pocas filas el rótulo ocupa todo el ancho y el valor va debajo.
            TextoFino.ajustado(g, font, rotulo, x0, y, anchoTexto, 0xFFA8B0BA, 1f);
            yValor = y + 10;
        } else {
            TextoFino.ajustado(g, font, rotulo, x0, y, anchoTexto - ancho - (f.barra() ? 22 : 8), 0xFFA8B0BA, 1f);
            yValor = y - 1;
        }
        // Valor alineado a la derecha.
        TextoFino.derecha(g, font, valor, enOs ? x1 - 1 : x1, yValor, f.color(), escala);
        int yBarra = enOs ? y + 15 : (holgado ? y + 28 : y + 15);
        // Rows without a bar get only a divider line, and only outside OS mode.
        if (!f.barra()) { // sin barra: solo una línea separadora (fuera de SO)
            if (!enOs) g.fill(x0, holgado ? yBarra + 2 : y + 12, x1, holgado ? yBarra + 3 : y + 13, 0xFF1B222A);
            return;
        }
        // The arrow sits left of the value and appears only while the eased value is more than
        // half a point away from 100.
        int ax = x1 - ancho - 10, ay = yValor + 2; // flecha junto al valor: sube o baja respecto a 100
        if (Math.abs(actual - 100f) > 0.5f) {
            boolean sube = actual > 100f;
            DibujoGui.lote(g, () -> {
            for (int k = 0; k < 5; k++) {
                // Width grows with k when rising, giving an upward point, and shrinks when
                // falling.
                int w = sube ? k : 4 - k;
                DibujoGui.rect(g, ax - w, ay + 2 + k * 2, ax + w + 1, ay + 4 + k * 2, f.color());
            }
            });
        }
        // Barra de 24 segmentos: 200 % la llena, 100 % la deja a la mitad.
        int by = yBarra, seg = 24;
        // 200 % fills all 24 segments, e.g. 150 % lights 18; a fractional segment is drawn with
        // partial alpha.
        float lleno = Mth.clamp(actual / 200f, 0f, 1f) * seg;
        g.fill(x0 - 1, by - 1, x1 + 1, by + 6, 0xFF080B0E);
        {
            DibujoGui.lote(g, () -> {
            for (int k = 0; k < seg; k++) {
                // Segment positions use integer division, with a 2-unit gap after each segment.
                int sx = x0 + k * (x1 - x0) / seg, sw = (x1 - x0) / seg - 2;
                float on = Mth.clamp(lleno - k, 0f, 1f);
                DibujoGui.rect(g, sx, by, sx + sw, by + 5, on > 0 ? DibujoGui.alfa(f.color(), Math.round(70 + 170 * on)) : 0xFF151B21);
                if (on > 0) DibujoGui.rect(g, sx, by, sx + sw, by + 1, DibujoGui.alfa(0xFFFFFFFF, Math.round(60 * on)));
            }
            });
            // Marca de la base 100 en el centro.
            int mx = (x0 + x1) / 2;
            // Centre tick marking the 100 % base.
            g.fill(mx - 1, by - 2, mx + 1, by + 7, 0xFFC8CDD3);
        }
    }

    /** Parte por palabras para que el mensaje quepa en el ancho del panel. */
    private List<String> envolver(String texto, int ancho, float escala) {
        List<String> lineas = new ArrayList<>();
        // Greedy wrap: words are added until the scaled width would exceed the limit.
        StringBuilder actual = new StringBuilder();
        for (String palabra : texto.split(" ")) {
            String prueba = actual.length() == 0 ? palabra : actual + " " + palabra;
            // A line is only broken when it already holds a word, so a single word wider than the
            // limit stays whole on its own line.
            if (actual.length() > 0 && font.width(prueba) * escala > ancho) {
                lineas.add(actual.toString());
                actual = new StringBuilder(palabra);
            } else actual = new StringBuilder(prueba);
        }
        // The last partial line is kept; an empty text produces no lines.
        if (actual.length() > 0) lineas.add(actual.toString());
        return lineas;
    }
}

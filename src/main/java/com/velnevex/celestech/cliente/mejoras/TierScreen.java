/*
 * Draws and drives the machine tier-upgrade screen, either as a tab beside the machine's other
 * screens or inside the OS desktop frame, and also paints a read-only copy for a monitor through
 * the static dibujarVistaMonitor. Each frame dibujarFondo measures elapsed time and calls avanzar,
 * which runs a small state machine: idle, then esperando after the upgrade click, then ascendiendo
 * while the tier-up animation plays. After that it paints either the tab layout (ladder, conduits,
 * core, cards, gain panel, load zone, button) or the three OS panels. The *Vista helpers choose
 * between live menu data and the cost frozen at click time. A click sends container button 1 to
 * request the upgrade, and the end of the animation sends button 2.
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
import com.velnevex.celestech.maquina.TierMaquina;
import com.velnevex.celestech.mejoras.CosteMejora;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.MejoraTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Drawing happens in a doubled "fine" space inside ChasisFino.enFino: the tab frame is 600 wide
 * for a 300-wide screen, dentro doubles the mouse position, and every rectangle constant below is
 * in those fine units.
 */
public class TierScreen extends PantallaFina<TierMenu> {

    /**
     * Screen size in GUI units; the tab frame is painted at twice these (600 by 512, plus extra).
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    /**
     * Index 0 is empty so tiers 1 to 5 index this array and PALETA directly.
     */
    private static final String[] ROMANO = {"", "I", "II", "III", "IV", "V"};

    //paleta por tier: fondo, filo, texto
    private static final int[][] PALETA = {
            {0x000000, 0x000000, 0x000000},
            {0xFF33383F, 0xFF7A838E, 0xFFC8CDD3},
            {0xFF8E98A3, 0xFFD4DAE0, 0xFF1A1D22},
            {0xFFE4E8EC, 0xFFFFFFFF, 0xFF1A1D22},
            {0xFFC8952E, 0xFFFFD27A, 0xFF1A1206},
            {0xFF121417, 0xFFD9A441, 0xFFE8B84A}
    };

    //colores maquina
    private static final int COBRE = 0xFF3A2614;
    /**
     * Grey used for idle borders and for requirement cards with nothing placed.
     */
    private static final int APAGADO = 0xFF4A515B;

    //botón mejorar
    private static final int BY0 = 296, BY1 = 318;
    /**
     * Together with BY0/BY1 this is the tab-mode upgrade button; alClic hit-tests it and boton
     * paints it, so both must move together.
     */
    private static final int MX0 = 190, MX1 = 410;

    /**
     * Upgrade button rectangle in the OS layout, shared by alClic and by the button painted at the
     * end of dibujarOsProtocolo.
     */
    private static final int OS_BX0 = 446, OS_BY0 = 138, OS_BX1 = 568, OS_BY1 = 169;
    /**
     * Core centre and half size; every conduit ends at (NX, NY + NR), the bottom edge of the core.
     */
    private static final int NX = 300, NY = 78, NR = 28;
    /**
     * Horizontal span of the tier plates on the ladder.
     */
    private static final int LX0 = 24, LX1 = 160;
    /**
     * Horizontal span of the gain panel on the right.
     */
    private static final int PX0 = 448, PX1 = 584;
    /**
     * Top of the tier V plate; yPlaca steps down 27 per tier below it.
     */
    private static final int ESC_Y0 = 16;
    private static final int FIN_ESCENA = 150;
    /**
     * Vertical span of the requirement cards; conduits start at TY0.
     */
    private static final int TY0 = 160, TY1 = 204;
    /**
     * Height of the horizontal run that conduits take when their card is not under the core.
     */
    private static final int BUS_Y = 154;

    /**
     * Animation timeline in seconds: charge runs 0 to 0.8, jump 0.8 to 1.9, settle 1.9 to 2.8.
     */
    private static final float DURACION = 2.8f;
    private static final float FIN_CARGA = 0.80f;
    private static final float FIN_SALTO = 1.90f;
    /**
     * Half a second into the animation the requirements count as spent, and cards and request
     * slots are hidden.
     */
    private static final float GASTADAS = 0.5f;

    /**
     * Taken from the menu once; it picks the layout, the scaling and the click bounds for the
     * screen's whole life.
     */
    private final boolean enOs;
    /**
     * Passed to EscritorioOs when the OS frame is drawn.
     */
    private final CeldaEnergia celda = new CeldaEnergia();
    /**
     * Time of the previous frame, used to work out dt.
     */
    private long ultimo = System.nanoTime();
    /**
     * dt is the last frame's length in seconds; hoverMejorar and listoVisto ease toward 0 or 1;
     * giro is an ever-growing angle in radians that spins the rings.
     */
    private float dt, hoverMejorar, listoVisto, giro;

    /**
     * Extra height in fine pixels, twice the GUI height added in the constructor, so the visor and
     * inventory plate grow with the menu.
     */
    private final int extra;
    /**
     * esperando runs from the upgrade click until the tier rises or 1.5 seconds pass; esperaDesde
     * is the nanoTime of that click.
     */
    private boolean esperando;
    private long esperaDesde;
    /**
     * Last tier seen while idle; -1 until the menu first reports a tier of at least 1.
     */
    private int tierVisto = -1;
    /**
     * costeVisto is refreshed every idle frame, so when the tier rises the previous tier's cost is
     * still at hand; costeCongelado is what the screen shows while waiting or ascending.
     */
    private List<ItemStack> costeVisto = List.of();
    private List<ItemStack> costeCongelado = List.of();
    /**
     * cierreEnviado makes sure button 2 is sent only once per animation.
     */
    private boolean ascendiendo, cierreEnviado;
    /**
     * Seconds since the tier-up animation began; every phase curve is a function of this.
     */
    private float ta;
    /**
     * Tier before the rise; tierBase reports it for the whole animation.
     */
    private int tierDesde;
    /**
     * One-shot flags so each mid-animation sound plays once.
     */
    private boolean sonoSalto, sonoFin;

    /**
     * In OS mode the image keeps the base height; in tab mode it grows by the menu's extra height.
     */
    public TierScreen(TierMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO + (menu.enOs ? 0 : menu.altoExtra()));
        this.enOs = menu.enOs;
        // Doubled to fine units to match the frame drawing.
        this.extra = enOs ? 0 : menu.altoExtra() * 2;
    }

    /**
     * Only the tab layout counts as a tab; the OS layout draws its own dock.
     */
    @Override
    protected boolean esPestana() {
        return !enOs;
    }

    /**
     * The tab layout keeps the parent scaling; the OS layout takes scale and offsets from
     * EscritorioOs so it fits the desktop frame.
     */
    @Override
    protected void ajustarEscala() {
        if (!enOs) {
            super.ajustarEscala();
            return;
        }
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(
                width, height, imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    /**
     * Navigation widgets exist only in tab mode, because the OS frame has its own dock.
     */
    @Override
    protected void init() {
        super.init();
        if (enOs) return;
        ControladorBE be = menu.maquina;
        addRenderableWidget(BotonMaquina.de(be));
        // The upgrades button is added only when the machine implements Mejorable.
        if (be instanceof Mejorable) addRenderableWidget(BotonMejoras.enPestana(be, false));
        addRenderableWidget(BotonTier.enPestana(be, true));
        BotonCandado candado = BotonCandado.de(be, true);
        // BotonCandado.de can return null, and then no padlock is added.
        if (candado != null) addRenderableWidget(candado);
    }

    //se esconden mientras sube
    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        // Request slots are hidden at max tier, and also once the animation passes GASTADAS, so
        // items vanish together with their cards.
        if (TierMenu.esPedido(slot.index)
                && (maximoVista() || (ascendiendo && ta > GASTADAS))) {
            return;
        }
        super.renderSlot(g, slot);
    }

    /**
     * Plain click sound; alClic uses pitch 1.3 for an accepted upgrade and 0.6 for a refused one.
     */
    private void sonido(float tono) {
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, tono));
    }

    /**
     * Any UI sound with its own pitch and volume; used for the three animation cues.
     */
    private void sonidoUi(SoundEvent s, float tono, float volumen) {
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(s, tono, volumen));
    }

    /**
     * Half-open test on the doubled mouse position, so a fine rectangle 190 to 410 catches GUI x
     * from 95 up to, but not including, 205.
     */
    private static boolean dentro(double mx, double my, int x0, int y0, int x1, int y1) {
        return mx * 2 >= x0 && mx * 2 < x1 && my * 2 >= y0 && my * 2 < y1;
    }

    //lo que sale en pantalla
    private boolean listoVista() {
        // Waiting and ascending count as ready, so the ready glow does not dim between the click
        // and the end of the animation.
        return ascendiendo || esperando || menu.listo();
    }

    private int tierBase() {
        // During the animation the old tier stays the base so the ladder and panels animate from
        // it; otherwise the menu tier clamped to 1 to 5.
        return ascendiendo ? tierDesde : Mth.clamp(menu.tier(), 1, 5);
    }

    private boolean maximoVista() {
        // Max is shown only when idle, so reaching tier V still plays the full animation before
        // the max state appears.
        return !ascendiendo && !esperando && menu.maximo();
    }

    private List<ItemStack> costeVista() {
        // While waiting or ascending, the cost copied at click time is shown instead of the live
        // cost, which changes once the server consumes items.
        return (ascendiendo || esperando) ? costeCongelado : menu.coste();
    }

    private int puestasVista(ItemStack pedido) {
        // For the frozen cost each request counts as fully placed, so cards, conduits and progress
        // stay full until they are hidden.
        return (ascendiendo || esperando) ? pedido.getCount() : menu.puestas(pedido);
    }

    private int tierDelNucleo() {
        // The core shows the target tier, base plus one, capped at V; at max it shows V.
        return maximoVista() ? 5 : Math.min(5, tierBase() + 1);
    }

    /**
     * Smoothstep from a to b: for t = 0.4, a = 0, b = 0.8, x = 0.5 and the result is 0.5 × 0.5 × 2
     * = 0.5; outside the range it holds at 0 or 1.
     */
    private static float suave(float t, float a, float b) {
        float x = Mth.clamp((t - a) / (b - a), 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * Supplies the running phases, keyed by name, for the carril and pista drop animations.
     */
    private final RelojFino reloj = new RelojFino();

    /**
     * The three phase curves are each 0 when not ascending; at ta = 1.35 carga is 1, salto is 0.5
     * and asiento is 0.
     */
    private float carga() {
        return ascendiendo ? suave(ta, 0f, FIN_CARGA) : 0f;
    }

    private float salto() {
        return ascendiendo ? suave(ta, FIN_CARGA, FIN_SALTO) : 0f;
    }

    private float asiento() {
        return ascendiendo ? suave(ta, FIN_SALTO, DURACION) : 0f;
    }

    //avance
    private void avanzar() {
        if (!ascendiendo) {
            // Tier below 1 means the menu has no valid data yet, so nothing is recorded.
            if (menu.tier() < 1) return;
            if (tierVisto < 0) tierVisto = menu.tier();
            // A tier above the last seen one starts the animation, whether or not this screen sent
            // the click.
            if (menu.tier() > tierVisto) {
                esperando = false;
                ascendiendo = true;
                ta = 0f;
                tierDesde = tierVisto;
                // The snapshot from the previous idle frame still holds the old tier's cost, which
                // the animation displays.
                costeCongelado = costeVisto;
                sonidoUi(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.1f, 0.5f);
            } else {
                // No rise: keep tier and a copy of the cost current for the next comparison.
                tierVisto = menu.tier();
                costeVisto = List.copyOf(menu.coste());
                // With no tier change 1.5 seconds after the click, the waiting state is dropped
                // and live data shows again.
                if (esperando && (System.nanoTime() - esperaDesde) / 1e9f > 1.5f) esperando = false;
            }
        }
        if (!ascendiendo) return;
        // dt is capped at 0.1, so a long stall moves the animation at most a tenth of a second per
        // frame.
        ta += dt;
        if (!sonoSalto && ta >= FIN_CARGA) {
            sonoSalto = true;
            sonidoUi(SoundEvents.BEACON_POWER_SELECT, 1.0f, 0.7f);
        }
        if (!sonoFin && ta >= FIN_SALTO) {
            sonoFin = true;
            sonidoUi(SoundEvents.BEACON_ACTIVATE, 1.3f, 0.5f);
        }
        // At the end of the timeline button 2 is sent once; ascendiendo itself stays set here.
        if (ta >= DURACION && !cierreEnviado) {
            cierreEnviado = true;
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2);
            }
        }
    }

    /**
     * Order matters: the OS dock is checked first, then the upgrade button, and only then the
     * parent handler.
     */
    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Dock clicks in the OS frame are resolved with tab index 4 and doubled coordinates, and
        // consume the click.
        if (enOs && EscritorioOs.clicDockEnPestana(
                menu.maquina.getBlockPos(), 4, mx * 2, my * 2)) return true;
        int bx0 = enOs ? OS_BX0 : MX0, by0 = enOs ? OS_BY0 : BY0;
        int bx1 = enOs ? OS_BX1 : MX1, by1 = enOs ? OS_BY1 : BY1;
        // Only the left button counts; every left click inside the button is consumed, whether
        // accepted or not.
        if (boton == 0 && dentro(mx, my, bx0, by0, bx1, by1)) {
            // Accepted only when the menu reports ready, no request or animation is already
            // running, and a game mode exists to send the packet.
            if (menu.listo() && !esperando && !ascendiendo
                    && minecraft != null && minecraft.gameMode != null) {
                sonido(1.3f);
                // The cost is copied before the packet so the cards keep showing what was paid
                // after the server takes the items.
                costeCongelado = List.copyOf(menu.coste());
                esperando = true;
                esperaDesde = System.nanoTime();
                minecraft.gameMode.handleInventoryButtonClick(
                        menu.containerId, 1);
            } else {
                sonido(0.6f);
            }
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    //dibujar

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        long ahora = System.nanoTime();
        // Clamped frame time: after a 250 ms hitch dt is 0.1, so animations never jump more than a
        // tenth of a second.
        dt = Math.min(0.1f, (ahora - ultimo) / 1e9f);
        ultimo = ahora;
        avanzar();

        // Seconds of game time from the tick counter at 20 ticks per second plus the partial tick;
        // used for the sine pulses.
        float t = (float) (RenderUtil.getCurrentTick() / 20.0 + partialTick / 20.0);
        boolean listo = listoVista();
        int bx0 = enOs ? OS_BX0 : MX0, by0 = enOs ? OS_BY0 : BY0;
        int bx1 = enOs ? OS_BX1 : MX1, by1 = enOs ? OS_BY1 : BY1;
        // Exponential easing at rate 10 per second: with dt = 0.05 hover moves halfway to its
        // target each frame.
        hoverMejorar += ((dentro(mx, my, bx0, by0, bx1, by1) ? 1f : 0f) - hoverMejorar)
                * Math.min(1f, dt * 10f);
        // Ready glow eases at rate 3 per second, so it takes several frames to fade in or out.
        listoVisto += ((listo ? 1f : 0f) - listoVisto) * Math.min(1f, dt * 3f);
        // Rotation speed is 0.25 rad/s idle, up to 0.8 when ready, and much faster while charging
        // (up to 2.4 more) and settling (up to 1.1 more).
        giro += dt * (0.25f + 0.55f * listoVisto + 2.4f * carga() + 1.1f * asiento());

        if (enOs) {
            // Mouse position relative to the screen origin, doubled into fine units for the OS
            // frame.
            int mxf = (mx - leftPos) * 2, myf = (my - topPos) * 2;
            ChasisFino.enFino(g, () -> {
                EscritorioOs.dibujarMarcoOsEnPestana(g, font, menu.maquina, celda,
                        4, mxf, myf, t);
                // The OS path hands every state value to the static workspace painter, which
                // dibujarVistaMonitor also uses with monitor defaults.
                dibujarOsWorkspace(g, font, menu.maquina, t, tierBase(), tierDelNucleo(), maximoVista(),
                        costeVista(), this::puestasVista, menu.disponible(), esperando, ascendiendo,
                        menu.listo(), listoVisto, hoverMejorar, giro, carga(), salto(), asiento(),
                        ta, tierDesde, faltan(), false);
            });
            return;
        }

        ChasisFino.enFino(g, () -> {
        // Tab layout: frame, visor hollow and warning stripe first, then the inventory plate, all
        // stretched by extra.
        ChasisFino.marco(g, 0, 0, 600, 512 + extra);

        //visor
        ChasisFino.hueco(g, 5, 5, 595, 5 + 316 + extra);
        ChasisFino.franjaDeAviso(g, 4, 5 + 316 + extra, 596, 5 + 330 + extra);

        //inv
        ChasisFino.chapa(g, 5, 5 + 330 + extra, 595, 507 + extra);
        TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                20, 339 + extra, 0xFFC8CDD3, 1.45f);

        // Slot wells follow the inventory position that the menu reports.
        ChasisFino.ranurasInventario(g, menu.xInventario(), menu.yInventario());

            // Layers paint back to front: ladder, then conduits, then the core over their ends,
            // then cards, banner and gain panel.
            escalera(g, t);

        conductos(g, t);

        nucleo(g, t);

        tarjetas(g, t);

        banner(g, t);

        panelGanancia(g, t);

        //velo visor arriba con inv
        EntradaDePantalla.velo(g, entrada.panel(1), 12, 10, 588, 206);

        // The load zone and button are painted after the first entrance veil, and the second veil
        // covers them.
        zona(g, t);

        boton(g, t);

        // The second veil covers the lower band (fine y 206 to 320) with the progress of entrance
        // panel 2.
        EntradaDePantalla.velo(g, entrada.panel(2), 12, 206, 588, 320);

        //tornillos
        ChasisFino.tornillos(g, 0, 0, 600, 512 + extra, 14);
        });
    }

    // escalerilla

    //y por tier
    private int yPlaca(int tier) {
        // Tier V sits at the top: yPlaca(5) = 16, yPlaca(1) = 16 + 4 × 27 = 124; plates are 24
        // tall with 3 px gaps.
        return ESC_Y0 + (5 - tier) * 27;
    }

    private void escalera(GuiGraphics g, float t) {
        int base = tierBase();
        float salto = salto();
        boolean maximo = maximoVista();
        // The light sits 12 px into the base plate and slides toward the next one with salto: base
        // 2 gives 97 + 12 = 109, next plate at 70, so at salto 0.5 yLuz = 109 − 13.5 = 95.5.
        float yLuz = maximo
                ? yPlaca(5) + 12
                : yPlaca(base) + 12
                + (yPlaca(Math.min(5, base + 1)) - yPlaca(base)) * salto;

        carril(g, t, yLuz);
        for (int k = 5; k >= 1; k--) {
            // Plates up to the base are full, the next one fills with salto, and higher ones are
            // empty.
            float lleno = k <= base ? 1f : (k == base + 1 ? salto : 0f);
            // The "next" highlight is dropped during the animation so the filling plate shows the
            // in-flight bracket instead.
            boolean siguiente = !maximo && k == base + 1 && !ascendiendo;
            // The "current" tag moves to the new tier once the jump passes its midpoint.
            placaDeTier(g, k, lleno, siguiente, t,
                    k == (salto > 0.5f && !maximo ? base + 1 : base), maximo);
        }
    }

    //carril
    private void carril(GuiGraphics g, float t, float yLuz) {
        // Rail at fine x 14 from the top of the ladder to the bottom of tier I (148).
        int x = 14, yTop = ESC_Y0, yBase = yPlaca(1) + 24;
        DibujoGui.lote(g, () -> {
        DibujoGui.rect(g, x - 2, yTop, x + 4, yBase, 0xFF050608);
        DibujoGui.rect(g, x - 1, yTop, x + 3, yBase, COBRE);
        int luzY = Math.round(yLuz);
        // Lit part runs from the light position down to the rail base, with a wider faint halo
        // behind it.
        DibujoGui.rect(g, x, luzY, x + 2, yBase, DibujoGui.alfa(DibujoGui.mezcla(0xFFFF9A3A, 0xFFFFFFFF, 0.3f), 230));
        DibujoGui.rect(g, x - 2, luzY, x + 4, yBase, DibujoGui.alfa(0xFFFF9A3A, 40));

        //chorro cinetico
        float faseCarril = reloj.fase("carril", 0.45f + 1.3f * carga() + 0.6f * asiento());
        // Four drops spaced a quarter phase apart; the double modulo keeps u in [0, 1) even for a
        // negative phase.
        for (int k = 0; k < 4; k++) {
            float u = ((faseCarril + k / 4f) % 1f + 1f) % 1f;
            // u = 0 is the rail base and u = 1 the light position, so drops climb toward the
            // light.
            int py = Math.round(yBase - u * (yBase - luzY));
            for (int e = 0; e < 5; e++) {
                int yy = py + e * 4;
                // Each drop is a five-segment trail 4 px apart below its head; segments outside
                // the lit column are skipped, and alpha falls 40 per segment and dims up to 40%
                // near the top.
                if (yy > yBase || yy < luzY) continue;
                DibujoGui.rect(g, x - 1, yy, x + 3, yy + 3,
                        DibujoGui.alfa(0xFFFFFFFF, Math.round((200 - e * 40) * (1f - u * 0.4f))));
            }
        }
        });
    }

    //placa de tier
    private void placaDeTier(GuiGraphics g, int k, float lleno, boolean siguiente,
                             float t, boolean actual, boolean maximo) {
        // Palette row k supplies body, edge and text colours; empty plates blend from dark greys
        // toward them by lleno.
        int[] p = PALETA[k];
        int y0 = yPlaca(k), y1 = y0 + 24;
        // Pulse from 0 to 1 used only by the "next" plate's glow, edge and bracket.
        float resp = 0.5f + 0.5f * Mth.sin(t * 2.2f);//siguiente tiembla un toque pal ojo
        int bx0 = LX0, bx1 = LX1;
        if (siguiente) {
            DibujoGui.brilloSuave(g, (bx0 + bx1) / 2, (y0 + y1) / 2, (bx1 - bx0) / 2 + 22,
                    0xFFFF9A3A, Math.round(18 + 28 * resp * (0.4f + 0.6f * listoVisto)));
        }
        //placa
        ChasisFino.chaflanada(g, bx0 - 2, y0 - 2, bx1 + 2, y1 + 2, 7, 0xFF0A0C10, 0xFF050608);
        // The edge of the next plate throbs between grey and orange; then every plate blends
        // toward its palette edge by fill.
        int filo = DibujoGui.mezcla(siguiente
                ? DibujoGui.mezcla(0xFF3A414A, 0xFFFF9A3A, 0.35f + 0.4f * resp) : 0xFF2E343B, p[1], lleno);
        ChasisFino.chaflanada(g, bx0, y0, bx1, y1, 6, filo, DibujoGui.mezcla(filo, 0xFF000000, 0.5f));
        int cuerpo = DibujoGui.mezcla(0xFF161B20, p[0], lleno);
        ChasisFino.chaflanada(g, bx0 + 2, y0 + 2, bx1 - 2, y1 - 2, 5,
                cuerpo, DibujoGui.mezcla(cuerpo, 0xFF000000, 0.35f));

        //reflejo
        g.fill(bx0 + 10, y0 + 3, bx1 - 6, y0 + 4,
                DibujoGui.alfa(0xFFFFFFFF, Math.round(18 + 30 * lleno)));
        // Thin dark divider between the numeral column and the name.
        g.fill(58, y0 + 4, 59, y1 - 4, DibujoGui.alfa(0xFF000000, 80));

        //número y nombre
        int texto = DibujoGui.mezcla(0xFF5C646E, p[2], lleno);
        TextoFino.centrado(g, font, ROMANO[k], 42, y0 + 4, texto, 2.0f);
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.tier.nombre_" + k).getString(),
                bx0 + 42, y0 + 2, texto, 1.10f);
        // Tag priority: current (or short max at tier V) beats next; other plates get no tag.
        String etiqueta = actual
                ? Component.translatable(maximo ? "gui.celestech.tier.maximo_corto"
                : "gui.celestech.tier.actual").getString()
                : (siguiente ? Component.translatable("gui.celestech.tier.siguiente").getString() : "");
        if (!etiqueta.isEmpty()) {
            TextoFino.dibujar(g, font, etiqueta, bx0 + 42, y0 + 14,
                    siguiente ? 0xFFFFC24D : DibujoGui.mezcla(texto, 0xFFFFFFFF, 0.2f), 0.9f);
        }

        //aro por si el foco
        if (siguiente) {
            // The next plate gets a pulsing orange corner bracket; a plate mid-fill gets a white
            // one brightest at half fill: 160 × min(0.25, 0.75) × 2 = 80 at lleno 0.25, 160 at
            // 0.5.
            DibujoGui.esquinasCaja(g, bx0 - 5, y0 - 5, bx1 + 5, y1 + 5, 8,
                    DibujoGui.alfa(0xFFFF9A3A, Math.round(110 + 110 * resp)));
        } else if (lleno > 0.02f && lleno < 0.98f) { //tier en vuelo
            DibujoGui.esquinasCaja(g, bx0 - 5, y0 - 5, bx1 + 5, y1 + 5, 8,
                    DibujoGui.alfa(0xFFFFFFFF, Math.round(160 * Math.min(lleno, 1f - lleno) * 2)));
        }
    }
    //tarjetas

    private static int[] centros(int n) {
        // Card centres come from TierMenu so they match where the menu lays out the request slots.
        return TierMenu.centrosTarjetas(n);
    }

    /**
     * Conduit path from the card top to the core bottom: cx = 200 gives (200,160), (200,154),
     * (300,154), (300,106); a card within 20 px of the core goes straight up.
     */
    private static List<float[]> trayecto(int cx) {
        List<float[]> p = new ArrayList<>();
        p.add(new float[]{cx, TY0});
        if (Math.abs(cx - NX) > 20) {
            p.add(new float[]{cx, BUS_Y});
            p.add(new float[]{NX, BUS_Y});
        }
        p.add(new float[]{NX, NY + NR});
        return p;
    }

    /**
     * Placed over required, clamped to 0..1; the divisor is at least 1 so a zero-count request
     * cannot divide by zero.
     */
    private float vivoDe(int i, List<ItemStack> coste) {
        ItemStack c = coste.get(i);
        return Mth.clamp((float) puestasVista(c) / Math.max(1, c.getCount()), 0f, 1f);
    }

    /**
     * No conduits at max or with no requests; the loop is bounded by both the cost list and the
     * centres array.
     */
    private void conductos(GuiGraphics g, float t) {
        List<ItemStack> coste = costeVista();
        if (maximoVista() || coste.isEmpty()) return;
        int[] xs = centros(coste.size());
        float carga = carga();
        for (int i = 0; i < Math.min(coste.size(), xs.length); i++) {
            // Intensity is the larger of card fill and charge, so during the charge phase every
            // conduit lights fully.
            pista(g, trayecto(xs[i]), Math.max(vivoDe(i, coste), carga), t, i, carga);
        }
    }

    //pista

    //el del chorro de fase usas trayecto bruto pq pista ya hace el chaflan aparte
    private void pista(GuiGraphics g, List<float[]> bruto, float vivo, float t, int indice, float carga) {
        // The raw path gets 9 px chamfers at the corners before all strokes and the drop positions
        // use it.
        List<float[]> p = PistasFinas.chaflan(bruto, 9f);

        // Unlit track: dark 8 px, copper 6 px and a 2 px highlight, each stroked along every
        // segment.
        DibujoGui.lote(g, () -> {
        //base: metal
        for (int i = 1; i < p.size(); i++)
            PistasFinas.grueso(g, p.get(i - 1), p.get(i), 8, 0xFF050807);
        for (int i = 1; i < p.size(); i++)
            PistasFinas.grueso(g, p.get(i - 1), p.get(i), 6, COBRE);
        for (int i = 1; i < p.size(); i++)
            PistasFinas.grueso(g, p.get(i - 1), p.get(i), 2, 0xFF5A3A1C);
        });
        // Tracks under 2% fill show only bare metal.
        if (vivo < 0.02f) return;

        //glow
        int color = 0xFFFF9A3A;
        // Glow: a wide faint band, a 6 px orange core and a 2 px near-white centre scaled by fill.
        int vivoA = Math.round(255 * vivo);
        DibujoGui.lote(g, () -> {
        for (int i = 1; i < p.size(); i++)
            PistasFinas.grueso(g, p.get(i - 1), p.get(i), 16, DibujoGui.alfa(color, Math.round(26 * vivo)));
        for (int i = 1; i < p.size(); i++)
            PistasFinas.grueso(g, p.get(i - 1), p.get(i), 6, DibujoGui.alfa(color, Math.round(210 * vivo)));
        for (int i = 1; i < p.size(); i++)
            PistasFinas.grueso(g, p.get(i - 1), p.get(i), 2,
                    DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.55f), vivoA));
        });

        //gotas cinetica con estela
        float total = PistasFinas.largo(p);
        // Drop speed rises with charge; every track shares the phase but offsets it by 0.19 per
        // index so drops do not move in step.
        float fasePista = reloj.fase("pista", 0.30f + 0.9f * carga);
        DibujoGui.lote(g, () -> {
        for (int k = 0; k < 3; k++) {
            // Three drops a third of the path apart; cabeza is a distance along the path in
            // pixels.
            float cabeza = (fasePista + k / 3f + indice * 0.19f) % 1f * total;
            for (int e = 0; e < 6; e++) {
                // Six trail dots 5 px behind the head, clamped at the path start; the head is
                // larger and whiter.
                float[] q = PistasFinas.enLaPista(p, Math.max(0f, cabeza - e * 5));
                int a = Math.round((230 - e * 38) * vivo);
                int r = e == 0 ? 3 : 2;
                DibujoGui.rect(g, Math.round(q[0]) - r, Math.round(q[1]) - r,
                        Math.round(q[0]) + r, Math.round(q[1]) + r,
                        DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, e == 0 ? 0.75f : 0.3f), a));
            }
        }
        });

        //luz en la salida
        float[] fin = p.get(p.size() - 1);
        // Pulsing glow where the conduit meets the core.
        DibujoGui.brilloSuave(g, Math.round(fin[0]), Math.round(fin[1]), 9, color,
                Math.round(120 * vivo * (0.7f + 0.3f * Mth.sin(t * 3f + indice))));
    }

    //tarjetas
    private void tarjetas(GuiGraphics g, float t) {
        // Cards are hidden at max, with no cost, and after GASTADAS into the animation, matching
        // the slots in renderSlot.
        List<ItemStack> coste = costeVista();
        if (maximoVista() || coste.isEmpty()) return;
        if (ascendiendo && ta > GASTADAS) return;
        int[] xs = centros(coste.size());
        // Half width in fine px; each card spans 172 around its centre.
        int mitad = 86;
        for (int i = 0; i < Math.min(coste.size(), xs.length); i++) {
            ItemStack c = coste.get(i);
            int tengo = puestasVista(c);
            int cx = xs[i];
            // Card states: complete is gold, partly filled orange, empty grey; the edge and text
            // follow.
            boolean completo = tengo >= c.getCount();
            int filo = completo ? 0xFFFFC24D : (tengo > 0 ? 0xFFFF9A3A : APAGADO);
            float resp = 0.5f + 0.5f * Mth.sin(t * 2.0f + i * 1.3f);
            if (completo) DibujoGui.brilloSuave(g, cx, (TY0 + TY1) / 2, mitad - 16, 0xFFFF9A3A,
                    Math.round(24 + 20 * resp));

            int x0 = cx - mitad, x1 = cx + mitad;
            //tarjeta
            ChasisFino.chaflanada(g, x0 - 2, TY0 - 2, x1 + 2, TY1 + 2, 7, 0xFF0A0C10, 0xFF050608);
            ChasisFino.chaflanada(g, x0, TY0, x1, TY1, 6,
                    DibujoGui.mezcla(0xFF3A404A, filo, completo ? 0.70f : (tengo > 0 ? 0.45f : 0.0f)), 0xFF1C2026);
            ChasisFino.chaflanada(g, x0 + 3, TY0 + 3, x1 - 3, TY1 - 3, 4, 0xFF0B0F13, 0xFF12171C);

            //ranura slot
            g.fill(x0 + 4, TY0 + 4, x0 + 40, TY1 - 4, 0xFF07090C);
            g.fill(x0 + 4, TY0 + 4, x0 + 40, TY0 + 5, DibujoGui.alfa(0xFFFFFFFF, 22));

            //texto tarjeta
            int color = completo ? 0xFFFFC24D : (tengo > 0 ? 0xFFFF9A3A : 0xFFB0B8C2);
            // The displayed count is capped at the requirement, so placing 10 of 8 reads "8 / 8".
            TextoFino.dibujar(g, font, Math.min(tengo, c.getCount()) + " / " + c.getCount(),
                    x0 + 47, TY0 + 5, color, 1.5f);
            // Name wraps to the width right of the slot well (116 px) and at most two lines are
            // shown.
            List<String> nombre = envolver(font, c.getHoverName().getString(), x1 - x0 - 56, TextoFino.nitida(g, 1f));
            for (int k = 0; k < Math.min(2, nombre.size()); k++)
                TextoFino.dibujar(g, font, nombre.get(k), x0 + 47, TY0 + 19 + k * 11, 0xFFD0D5DB, 1.0f);
        }
    }

    //núcleo
    private void nucleo(GuiGraphics g, float t) {
        // Core in the middle of the visor: back glow, rings, progress ring, animation effects,
        // then the plate of the target tier.
        float carga = carga(), salto = salto(), asiento = asiento();
        boolean maximo = maximoVista();
        List<ItemStack> coste = costeVista();
        // Overfill on one request is capped and does not make up for another.
        int pedidas = 0, puestas = 0;
        for (ItemStack c : coste) {
            pedidas += c.getCount();
            puestas += Math.min(puestasVista(c), c.getCount());
        }
        // Progress is full at max and while ascending; requests of 4 and 8 with 4 and 2 placed
        // give 6 / 12 = 0.5; no requests give 0.
        float progreso = (maximo || ascendiendo) ? 1f
                : (pedidas == 0 ? 0f : (float) puestas / pedidas);

        //luz de fondo
        float luz = Mth.clamp(0.22f + 0.55f * progreso * (0.5f + 0.5f * (listoVisto))
                + 0.5f * carga + 0.2f * (float) Math.sin(Math.PI * salto)
                + (maximo ? 0.5f : 0f), 0f, 1.2f);
        // Light level combines progress (weighted more when ready), charge, a bump peaking
        // mid-jump and a max bonus, clamped to 1.2.
        DibujoGui.brilloSuave(g, NX, NY, NR + 68, 0xFFFF9A3A, Math.round(34 + 70 * luz * (0.85f + 0.15f * Mth.sin(t * 2.1f))));

        DibujoGui.lote(g, () -> {
        //anillo
        for (int k = 0; k < 40; k++) {
            // Outer ring: 40 dots at radius 52 rotating with giro.
            float ang = k * (float) (Math.PI * 2 / 40) + giro;
            // Brightness index shifts one step each 1/12 rad of giro, making a brightness wave
            // travel around the ring.
            float cercania = ((k * 3 + (int) (giro * 12)) % 40) / 40f;
            int a1 = Math.round(30 + 160 * luz * (0.35f + 0.65f * (1f - cercania)));
            int x = NX + Math.round(Mth.cos(ang) * (NR + 24));
            int y = NY + Math.round(Mth.sin(ang) * (NR + 24));
            DibujoGui.rect(g, x - 2, y - 2, x + 2, y + 2, DibujoGui.alfa(0xFFFF9A3A, Math.min(225, a1)));
        }
        // Inner ring of 24 dots at radius 44 turns the other way at 1.7 times the speed.
        for (int k = 0; k < 24; k++) {
            float ang = -k * (float) (Math.PI * 2 / 24) - giro * 1.7f;
            int x = NX + Math.round(Mth.cos(ang) * (NR + 16));
            int y = NY + Math.round(Mth.sin(ang) * (NR + 16));
            DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1,
                    DibujoGui.alfa(DibujoGui.mezcla(0xFFFF9A3A, 0xFFFFFFFF, 0.4f),
                            Math.round(45 + 100 * luz * (0.5f + 0.5f * Mth.sin(t * 3f + k)))));
        }

        //progreso
        int seg = 60;
        // 60 segments at radius 37 starting at the top; progress 0.5 lights 30.
        int enc = Math.round(progreso * seg);
        for (int k = 0; k < seg; k++) {
            float ang = -Mth.HALF_PI + k * (float) (Math.PI * 2 / seg);
            int x = NX + Math.round(Mth.cos(ang) * (NR + 9));
            int y = NY + Math.round(Mth.sin(ang) * (NR + 9));
            // When full, a bright band covering a third of the ring sweeps round with giro,
            // brightest at its leading segment.
            boolean on = k < enc;
            //la punta de la barra pulsa mientras ya completo espera al cierre
            float cabeza = (on && progreso >= 0.999f)
                    ? Math.max(0f, 1f - (((k / (float) seg - giro * 0.6f) % 1f) + 1f) % 1f * 3f) : 0f;
            int c1 = on ? DibujoGui.alfa(DibujoGui.mezcla(0xFFFF9A3A, 0xFFFFFFFF, 0.15f + 0.5f * cabeza),
                    Math.round(170 + 80 * cabeza)) : 0xFF1A2026;
            DibujoGui.rect(g, x - 1, y - 1, x + 2, y + 2, c1);
        }
        });

        //ondas expansivas durante el salto
        if (ascendiendo && salto > 0f && asiento < 1f) {
            // During the jump three rings expand from radius 38 to 133, each starting 0.3 later in
            // u; the alpha rises quickly then fades out.
            for (int i = 0; i < 3; i++) {
                float u = Mth.clamp(salto * 1.35f - i * 0.3f, 0f, 1f);
                if (u <= 0f || u >= 1f) continue;
                int r = NR + 10 + Math.round(95 * u);
                DibujoGui.anillo(g, NX, NY, r, DibujoGui.alfa(DibujoGui.mezcla(0xFFFF9A3A, 0xFFFFFFFF, 0.35f),
                        Math.round(150 * (1f - u) * Mth.sin(Math.min(1f, u * 4f) * (float) Math.PI / 2))), 1);
                DibujoGui.anillo(g, NX, NY, Math.max(4, r - 4), DibujoGui.alfa(0xFFFF9A3A, Math.round(70 * (1f - u))), 1);
            }
        }

        //chispas
        if (ascendiendo && carga > 0f && salto < 0.2f) {
            // 28 sparks at golden-angle spacing fall inward from radius 110 to 36 during charge,
            // flattened vertically; they fade out as salto reaches 0.2.
            DibujoGui.lote(g, () -> {
            for (int k = 0; k < 28; k++) {
                // k % 7 staggers seven groups 0.04 apart so sparks arrive in waves.
                float u1 = Mth.clamp(carga * 1.15f - k % 7 * 0.04f, 0f, 1f);
                float ang = k * 2.39996f + giro * 2f;
                float r1 = (NR + 82) - 74 * u1 * u1;
                int x = NX + Math.round(Mth.cos(ang) * r1);
                int y = NY + Math.round(Mth.sin(ang) * r1 * 0.7f);
                DibujoGui.rect(g, x - 1, y - 1, x + 2, y + 2,
                        DibujoGui.alfa(DibujoGui.mezcla(0xFFFF9A3A, 0xFFFFFFFF, 0.5f),
                                Math.round(190 * u1 * (1f - salto * 5f))));
            }
            });
        }

        //físico
        int tn = tierDelNucleo();
        // Plate colours come from the tier shown in the core, the target tier or V at max.
        int[] p = PALETA[tn];
        // The plate swells up to 7% at mid-jump and shrinks 2% by the end of settling.
        float pulso = 1f + 0.07f * (float) Math.sin(Math.PI * salto) - 0.02f * asiento;
        int r = Math.round(NR * pulso);
        // Plate opacity follows light and progress (or charge), never below 0.28.
        float a = Mth.clamp(0.28f + 0.72f * Math.min(luz, 1f) * (0.55f + 0.45f * Math.max(progreso, carga)), 0f, 1f);
        int ia = Math.round(255 * a);

        ChasisFino.chaflanada(g, NX - r - 3, NY - r - 3, NX + r + 3, NY + r + 3, 11, 0xFF0A0C10, 0xFF050608);
        ChasisFino.chaflanada(g, NX - r, NY - r, NX + r, NY + r, 10,
                DibujoGui.mezcla(0xFF2A3038, p[1], a),
                DibujoGui.mezcla(DibujoGui.mezcla(0xFF2A3038, p[1], a), 0xFF000000, 0.5f));
        ChasisFino.chaflanada(g, NX - r + 3, NY - r + 3, NX + r - 3, NY + r - 3, 8,
                DibujoGui.mezcla(0xFF1A2026, p[0], a),
                DibujoGui.mezcla(DibujoGui.mezcla(0xFF1A2026, p[0], a), 0xFF000000, 0.35f));
        DibujoGui.lote(g, () -> {
        DibujoGui.rect(g, NX - r + 10, NY - r + 5, NX + r - 10, NY - r + 7,
                DibujoGui.alfa(0xFFFFFFFF, Math.round(46 * a)));
        // Tier V gets two extra bands in its edge colour.
        if (tn == 5) {
            DibujoGui.rect(g, NX - r + 6, NY - r + 12, NX + r - 6, NY - r + 14, DibujoGui.alfa(p[1], ia));
            DibujoGui.rect(g, NX - r + 6, NY + r - 14, NX + r - 6, NY + r - 12, DibujoGui.alfa(p[1], ia));
        }
        });
        int fondoTexto = DibujoGui.mezcla(0xFF3A414A, p[0], 0.4f);
        TextoFino.centrado(g, font, ROMANO[tn], NX, NY - 16, DibujoGui.mezcla(fondoTexto, p[2], a), 3.0f);
        TextoFino.centrado(g, font,
                Component.translatable("gui.celestech.tier.nombre_" + tn).getString(),
                NX, NY + 12, DibujoGui.mezcla(fondoTexto, p[2], a * 0.85f), 1.0f);

        // At max a large label is written below the core.
        if (maximo) {
            TextoFino.centrado(g, font, Component.translatable("gui.celestech.tier.maximo").getString(),
                    NX, NY + 96, 0xFFFFC24D, 1.6f);
        }
    }

    //alcanzado
    private void banner(GuiGraphics g, float t) {
        // Victory text for the reached tier, shown only while ascending.
        if (!ascendiendo) return;
        // Fades in from ta = 1.7 to 2.4, just after the jump ends.
        float b = suave(ta, FIN_SALTO - 0.2f, 2.4f);
        if (b <= 0f) return;
        // Reached tier is the old tier plus one, capped at V.
        int tn = Math.min(5, tierDesde + 1);
        int color = DibujoGui.mezcla(PALETA[tn][1], 0xFFFFFFFF, 0.25f);
        DibujoGui.brilloSuave(g, NX, NY + 104, 80, 0xFFFF9A3A,
                Math.round(34 * b * (0.8f + 0.2f * Mth.sin(t * 3f))));
        TextoFino.centrado(g, font,
                Component.translatable("gui.celestech.tier.alcanzado", ROMANO[tn]).getString(),
                NX, NY + 94, DibujoGui.alfa(color, Math.round(255 * b)), 2.2f);
    }

    //panel de ganancia

    private static String x(float v) {
        // Multiplier label: whole values drop decimals (2.0 gives "×2"), others get two decimals
        // with trailing zeros removed (1.5 gives "×1.5").
        String s = (v == Math.floor(v)) ? String.valueOf((int) v)
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
        return "×" + s;
    }

    /**
     * Right panel comparing the current tier with the next; at max only the short max text shows.
     */
    private void panelGanancia(GuiGraphics g, float t) {
        int xi = PX0 + 10, xd = PX1 - 8;
        ChasisFino.chaflanada(g, PX0 - 4, 14, PX1 + 4, 14 + 138, 8, APAGADO, 0xFF262B33);
        ChasisFino.chaflanada(g, PX0 - 2, 16, PX1 + 2, 16 + 134, 7, 0xFF141A20, 0xFF0C1014);
        DibujoGui.esquinasCaja(g, PX0 + 2, 20, PX1 - 2, 146, 9,
                DibujoGui.alfa(0xFFFF9A3A, Math.round(90 + 60 * (0.5f + 0.5f * Mth.sin(t * 1.5f)))));

        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.tier.panel").getString(),
                PX0 + 12, 25, 0xFFFF9A3A, 1.3f);
        g.fillGradient(PX0 + 8, 40, PX1 - 6, 42,
                DibujoGui.alfa(0xFFFF9A3A, 120), DibujoGui.alfa(0xFFFF9A3A, 0));

        if (maximoVista()) {
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.tier.maximo_corto").getString(),
                    xi, 76, xd - xi, 0xFFFFC24D, 1.4f);
            return;
        }

        // a is the tier shown now, b the next one capped at V.
        int a = tierBase(), b = Math.min(5, a + 1);
        // Machines not upgraded by structure get rate and buffer rows read from the TierMaquina
        // arrays at index tier − 1.
        boolean fila = !menu.maquina.mejoraPorEstructura();
        if (fila) {
            fila(g, 50, "gui.celestech.tier.ritmo",
                    TierMaquina.RITMO[a - 1], TierMaquina.RITMO[b - 1], 3.5f, false);
            fila(g, 96, "gui.celestech.tier.bufer",
                    TierMaquina.BUFER[a - 1], TierMaquina.BUFER[b - 1], 16f, true);
        } else {
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.tier.carcasa").getString(),
                    xi, 50, 0xFFA8B0BA, 1.0f);
            // Structure-upgraded machines show "old →" and a large new numeral; the old label is
            // placed left of the new numeral's scaled width.
            String nuevo = ROMANO[b], viejo = ROMANO[a] + " →";
            TextoFino.derecha(g, font, nuevo, xd, 60,
                    DibujoGui.mezcla(PALETA[b][1], 0xFFFFFFFF, 0.2f), 2.6f);
            TextoFino.derecha(g, font, viejo, xd - Math.round(font.width(nuevo) * 2.6f) - 6, 66,
                    0xFF9AA2AC, 1.5f);
            List<String> nota = envolver(font,
                    Component.translatable("gui.celestech.tier.nota_estructura", ROMANO[b]).getString(),
                    xd - xi, TextoFino.nitida(g, 1f));
            // The structure note wraps to the panel width, at most four lines.
            for (int i = 0; i < Math.min(4, nota.size()); i++)
                TextoFino.dibujar(g, font, nota.get(i), xi, 98 + i * 10, 0xFF9AA2AC, 1.0f);
        }
    }

    /**
     * One gain row: label, new multiplier large on the right, old one small on the left, and a bar
     * filled to the new value with a tick at the old.
     */
    private void fila(GuiGraphics g, int y, String clave,
                      float antes, float ahora, float maximo, boolean logaritmica) {
        int xi = PX0 + 10, xd = PX1 - 8;
        TextoFino.dibujar(g, font, Component.translatable(clave).getString(), xi, y, 0xFFA8B0BA, 1.0f);
        TextoFino.derecha(g, font, x(ahora), xd, y + 10, 0xFF8FE3A8, 1.7f);
        TextoFino.dibujar(g, font, x(antes), xi, y + 12, 0xFF7C848F,1.0f);

        // Log scale maps v to (log2 v + 1)/(log2 max + 1): with max 16, 4 gives 0.6 and 8 gives
        // 0.8; linear with max 3.5 maps 1.75 to 0.5.
        float fa = logaritmica ? (float) (Math.log(antes) / Math.log(2) + 1) / ((float) (Math.log(maximo) / Math.log(2)) + 1)
                : antes / maximo;
        float fb = logaritmica ? (float) (Math.log(ahora) / Math.log(2) + 1) / ((float) (Math.log(maximo) / Math.log(2)) + 1)
                : ahora / maximo;
        int by = y + 30;
        g.fill(xi - 1, by - 1, xd + 1, by + 7, 0xFF080B0E);
        DibujoGui.barraSegmentos(g, xi, by, xd, 6, 20, Mth.clamp(fb, 0f, 1f), 0xFF8FE3A8, 0);
        // The old-value tick is placed along the same span as the bar.
        int mx = xi + Math.round(Mth.clamp(fa, 0f, 1f) * (xd - xi));
        g.fill(mx - 1, by - 3, mx + 1, by + 9, 0xFFC8CDD3);
    }

    //ancho en pixeles que da el modo usado
    private static List<String> envolver(Font font, String texto, int ancho, float escala) {
        // Greedy word wrap splitting on single spaces; widths are multiplied by escala before
        // comparing with ancho.
        List<String> lineas = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        for (String palabra : texto.split(" ")) {
            String prueba = actual.length() == 0 ? palabra : actual + " " + palabra;
            // The first word of a line is always taken, so a word wider than the limit gets its
            // own overlong line.
            if (actual.length() > 0 && font.width(prueba) * escala > ancho) {
                lineas.add(actual.toString());
                actual = new StringBuilder(palabra);
            } else {
                actual = new StringBuilder(prueba);
            }
        }
        if (actual.length() > 0) lineas.add(actual.toString());
        return lineas;
    }

    //zona inv
    private void zona(GuiGraphics g, float t) {
        // Load zone below the visor: title, slot frames, progress box with a segmented bar and
        // percentage, and a status line.
        if (maximoVista()) return;
        int objetivo = Math.min(5, tierBase() + 1);
        List<ItemStack> coste = costeVista();
        int pedidas = 0, puestas = 0, hechas = 0;
        for (ItemStack c : coste) {
            int tengo = puestasVista(c);
            pedidas += c.getCount();
            puestas += Math.min(tengo, c.getCount());
            // hechas counts requests met in full; overfill on one does not help the others.
            if (tengo >= c.getCount()) hechas++;
        }
        //título zona
        String rotulo = Component.translatable("gui.celestech.tier.zona", ROMANO[objetivo]).getString();
        TextoFino.dibujar(g, font, rotulo, 138, 207, 0xFFC8CDD3, 1.30f);

        // Nine slot frames in a row for the items placed toward the upgrade.
        for (int i = 0; i < 9; i++) ChasisFino.ranura(g, 69 + i * 18, 113);

        //panel de progreso
        int x0 = 132, x1 = 464, y0 = 220, y1 = 264;
        DibujoGui.esquinasCaja(g, x0, y0, x1, y1, 10, DibujoGui.mezcla(APAGADO, 0xFFFF9A3A, listoVisto));

        // Complete only with at least one request and all of them met; an empty list stays grey.
        boolean completo = !coste.isEmpty() && hechas == coste.size();
        int color = completo ? 0xFFFFC24D : (puestas > 0 ? 0xFFFF9A3A : 0xFFB0B8C2);
        TextoFino.derecha(g, font, hechas + " / " + coste.size(), x1 - 4, 207, color, 1.4f);

        // Fraction of items placed, for example 6 of 12 gives a half bar and "50%".
        float frac = pedidas == 0 ? 0f : (float) puestas / pedidas;
        DibujoGui.barraSegmentos(g, x0 + 6, 270, x1 - 6, 6, 32, frac, color, 0);
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.tier.carga", Math.round(frac * 100)).getString(),
                x0 + 6, 281, color, 1.3f);

        int colorEstado = 0xFFB0B8C2;
        String estado;
        // Status priority: ascending, then busy (hidden while waiting), then missing items,
        // otherwise ready; waiting after the click reads as ready.
        if (ascendiendo) {
            estado = Component.translatable("gui.celestech.tier.ascendiendo").getString();
            colorEstado = 0xFFFFC24D;
        } else if (!menu.disponible() && !esperando) {
            estado = Component.translatable("gui.celestech.tier.ocupada").getString();
            colorEstado = 0xFFFF6A5A;
        } else if (!menu.listo() && !esperando) {
            estado = Component.translatable("gui.celestech.tier.espera").getString();
        } else {
            estado = Component.translatable("gui.celestech.tier.lista").getString();
            colorEstado = 0xFF8FE3A8;
        }
        TextoFino.derecha(g, font, estado, x1 - 6, 282, colorEstado, 1.2f);
    }

    /**
     * Items still missing from the live menu data; each request adds at most its own shortfall,
     * never a negative amount.
     */
    private int faltan() {
        int n = 0;
        for (ItemStack c : menu.coste()) n += Math.max(0, c.getCount() - menu.puestas(c));
        return n;
    }

    /**
     * Tab-mode button; its text and colour follow the live menu state rather than the frozen view.
     */
    private void boton(GuiGraphics g, float t) {
        // The button is armed under the same conditions as alClic accepts a click.
        boolean listo = menu.listo() && !esperando && !ascendiendo;
        String texto;
        // Label priority: ascending or waiting, then max, then busy, then how many items are
        // missing, else the upgrade label.
        if (ascendiendo || esperando) {
            texto = Component.translatable("gui.celestech.tier.ascendiendo").getString();
        } else if (menu.maximo()) {
            texto = Component.translatable("gui.celestech.tier.maximo_corto").getString();
        } else if (!menu.disponible()) {
            texto = Component.translatable("gui.celestech.tier.ocupada").getString();
        } else if (!listo) {
            texto = Component.translatable("gui.celestech.tier.faltan", faltan()).getString();
        } else {
            texto = Component.translatable("gui.celestech.tier.mejorar").getString();
        }

        int x0 = MX0, x1 = MX1, y0 = BY0, y1 = BY1;
        // Orange when armed, gold while ascending or waiting, grey otherwise.
        int color = listo ? 0xFFFF9A3A : ((ascendiendo || esperando) ? 0xFFFFC24D : APAGADO);

        //ojo latido
        float hover = listo ? hoverMejorar : 0f;
        // Armed button gets a slow throbbing glow behind it.
        if (listo) {
            float latido = Mth.sin(t * 3.0f);
            DibujoGui.brilloSuave(g, (x0 + x1) / 2, (y0 + y1) / 2, (x1 - x0) / 2 - 20,
                    0xFFFF9A3A, Math.round(35 + 25 * latido));
        }
        //placa del botón
        ChasisFino.chaflanada(g, x0, y0, x1, y1, 6,
                DibujoGui.mezcla(color, 0xFF000000, 0.35f), DibujoGui.mezcla(color, 0xFF000000, 0.70f));
        //más brillo si el ratón encima
        ChasisFino.chaflanada(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 5,
                DibujoGui.mezcla(0xFF232A31, color, 0.15f + 0.25f * hover + (ascendiendo ? 0.25f : 0f)),
                0xFF0F1318);
        g.fill(x0 + 8, y0 + 3, x1 - 8, y0 + 4, DibujoGui.alfa(0xFFFFFFFF, Math.round(20 + 40 * hover)));

        //el texto del botón
        float escala = 1.50f;
        boolean activo = listo || ascendiendo || esperando;
        int tc = activo ? DibujoGui.mezcla(color, 0xFFFFFFFF, 0.55f + 0.3f * hover) : 0xFFA0A8B2;
        int ancho = Math.round(font.width(texto) * TextoFino.nitida(g, escala));
        int cx = (x0 + x1) / 2;
        // When armed the text shifts 8 px right to leave room for the chevrons on its left.
        TextoFino.dibujar(g, font, texto, cx - ancho / 2f + (listo ? 8 : 0), y0 + 6, tc, escala);

        //chispas
        if (listo) {
            // Chevrons sit 14 px left of the text.
            int gx = cx - ancho / 2 - 14;
            DibujoGui.lote(g, () -> {
            for (int k = 0; k < 3; k++) {
                // Three chevrons 5 px apart, each with a phase offset by 0.22 so they blink in
                // sequence; alpha falls with the square of the phase.
                float fase = ((t * 1.5f - k * 0.22f) % 1f + 1f) % 1f;
                int c = DibujoGui.alfa(DibujoGui.mezcla(0xFFFF9A3A, 0xFFFFFFFF, 0.25f), Math.round(255 * (0.25f + 0.75f * (float) Math.pow(1f - fase, 2))));
                int yy = y0 + 17 - k * 5;
                for (int d = 0; d < 6; d++) {
                    // Two six-step diagonals from gx and gx + 12 climb toward each other to form a
                    // ^.
                    DibujoGui.rect(g, gx + d, yy - d, gx + d + 2, yy - d + 2, c);
                    DibujoGui.rect(g, gx + 12 - d, yy - d, gx + 14 - d, yy - d + 2, c);
                }
            }
            });
        }
    }

    //en el monitor
    public static void dibujarVistaMonitor(GuiGraphics g, Font font,
                                           BlockEntity be, float t) {
        // Monitor view built straight from the block entity: nothing counts as placed, nothing is
        // ready or animating, and rotation is time-based.
        if (!(be instanceof ControladorBE c)) return;
        // Current tier clamped to 1..5; at V the target is V and the cost list is empty.
        int tb = Mth.clamp(c.nivelMejora(), 1, 5);
        boolean max = tb >= 5;
        int to = max ? 5 : tb + 1;
        List<ItemStack> coste = max ? List.of()
                : CosteMejora.coste(c.getBlockState().getBlock(), to);
        // Availability is read through MejoraTier for the block entity.
        boolean disp = MejoraTier.disponible(c);
        int faltan = 0;
        // With nothing placed, the missing count is the total of every request.
        for (ItemStack req : coste) faltan += req.getCount();

        // enMonitor is true, so the workspace never arms the button nor shows the ready footer.
        dibujarOsWorkspace(g, font, c, t, tb, to, max, coste, req -> 0, disp,
                false, false, false, 0f, 0f, t * 0.28f, 0f, 0f, 0f, 0f, tb, faltan, true);

        //los reqs se dibujan a doble escala
        if (!max && !coste.isEmpty()) {
            // Icons are drawn at twice scale: (110, 34 + 18i) lands at fine (220, 68 + 36i),
            // inside the icon wells of the first three requirement rows.
            DibujoGui.vaciar(g);
            g.pose().pushPose();
            g.pose().scale(2.0f, 2.0f, 1.0f);
            for (int i = 0; i < Math.min(3, coste.size()); i++) {
                g.renderItem(coste.get(i), 110, 34 + i * 18);
            }
            g.pose().popPose();
        }
    }

    /**
     * OS workspace: progression panel on the left, protocol panel top right, load bay bottom
     * right, all in OS fine coordinates.
     */
    private static void dibujarOsWorkspace(GuiGraphics g, Font font, ControladorBE maquina, float t,
            int tb, int to, boolean max, List<ItemStack> coste,
            ToIntFunction<ItemStack> puestasFn, boolean disponible,
            boolean esperando, boolean ascendiendo, boolean listo, float listoVisto,
            float hoverBtn, float giro, float carga, float salto, float asiento,
            float ta, int tierDesde, int faltan, boolean enMonitor) {
        dibujarOsProgresion(g, font, maquina, t, tb, to, max, salto, !maquina.mejoraPorEstructura());
        dibujarOsProtocolo(g, font, t, tb, to, max, coste, puestasFn, disponible,
                esperando, ascendiendo, listo, listoVisto, hoverBtn, giro,
                carga, salto, asiento, ta, tierDesde, faltan, enMonitor);
        dibujarOsBahia(g, font, t, to, max, coste, puestasFn, disponible,
                esperando, ascendiendo, listoVisto, enMonitor);
    }

    /**
     * Card backdrop: body, 2 px accent stripe on top, a header band and a dark bottom lip.
     */
    private static void dibujarOsCard(GuiGraphics g, int x0, int y0, int x1, int y1, int colorAcento) {
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y0, x1, y1, 0xFF181D24);
            DibujoGui.rect(g, x0, y0, x1, y0 + 2, colorAcento);
            DibujoGui.rect(g, x0 + 1, y0 + 2, x1 - 1, y0 + 19, 0xFF252C36);
            DibujoGui.rect(g, x0, y1 - 2, x1, y1, 0xFF0E1116);
        });
    }

    // panel izq escalera y stats

    private static void dibujarOsProgresion(GuiGraphics g, Font font, ControladorBE maquina, float t,
            int tb, int to, boolean max, float salto, boolean conEstadisticas) {
        // Panel accent takes the target tier's edge colour; the header tag shows the current tier.
        int colTarget = PALETA[to][1];
        dibujarOsCard(g, 24, 46, 198, 266, colTarget);
        InstrumentosFinos.led(g, 34, 56, 3, colTarget, true);
        TextoFino.ajustado(g, font,
                Component.translatable("gui.celestech.tier.panel").getString(),
                43, 50, 114, 0xFFEBF1F7, 1.05f);
        TextoFino.derecha(g, font, "T" + ROMANO[tb],
                191, 51, PALETA[tb][1], 1.0f);

        // Track fraction = (reach − 1)/4: tier 3 at salto 0.5 gives 2.5/4 = 0.625, lighting 83 of
        // 132 px.
        float alcance = max ? 5f : (tb + salto);
        float posLuz = Mth.clamp((alcance - 1f) / 4f, 0f, 1f);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 44, 80, 176, 84, 0xFF0C1015);
            int lx1 = 44 + Math.round(132 * posLuz);
            if (lx1 > 44) DibujoGui.rect(g, 44, 80, lx1, 84, colTarget);
        });

        //celdas de los tiers
        float resp = 0.5f + 0.5f * Mth.sin(t * 2.6f);
        for (int k = 1; k <= 5; k++) {
            // Five cells 29 wide every 33 px from x 30, so tier V spans 162 to 191.
            int bx0 = 30 + (k - 1) * 33;
            int bx1 = bx0 + 29;
            int by0 = 68, by1 = 95;
            int[] p = PALETA[k];
            // The target cell counts as reached once the jump passes halfway, and it stops pulsing
            // as "next" at the same point.
            boolean alcanzado = k <= tb || (salto > 0.5f && k == to);
            boolean siguiente = !max && k == to && salto <= 0.5f;
            int borde, relleno, colTxt;
            if (alcanzado) {
                borde = p[1];
                relleno = DibujoGui.mezcla(p[0], 0xFF14181F, 0.22f);
                colTxt = p[2];
            } else if (siguiente) {
                borde = DibujoGui.mezcla(0xFF46505E, p[1], 0.45f + 0.50f * resp);
                relleno = 0xFF1E242E;
                colTxt = p[1];
            } else {
                borde = 0xFF28303B;
                relleno = 0xFF11151B;
                colTxt = 0xFF56606D;
            }
            // Final copies, since the lambda below cannot capture variables that are reassigned in
            // the loop.
            final int fBx0 = bx0, fBx1 = bx1, fBorde = borde, fRelleno = relleno;
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, fBx0, by0, fBx1, by1, fBorde);
                DibujoGui.rect(g, fBx0 + 1, by0 + 1, fBx1 - 1, by1 - 1, fRelleno);
                //filete de color en lo alcanzado y el siguiente
                if (alcanzado || siguiente) {
                    DibujoGui.rect(g, fBx0 + 1, by0 + 1, fBx1 - 1, by0 + 3, fBorde);
                }
            });
            TextoFino.centrado(g, font, ROMANO[k], (bx0 + bx1) / 2f, by0 + 8, colTxt, 1.15f);
        }
        String nombreTier = Component.translatable(
                "gui.celestech.tier.nombre_" + tb).getString();
        TextoFino.centradoAjustado(g, font, nombreTier, 111, 100, 158, 0xFF9AA6B8, 0.95f);

        // Lower half: max message, two stat cards, or for structure-upgraded machines a tier arrow
        // with a wrapped note of up to five lines.
        if (max) {
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, 32, 118, 190, 256, 0xFF12161C);
                DibujoGui.rect(g, 32, 118, 190, 120, PALETA[5][1]);
            });
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.tier.maximo").getString(),
                    111, 178, 144, 0xFFFFC24D, 1.25f);
        } else if (conEstadisticas) {
            dibujarOsStatCard(g, font, 116, "gui.celestech.tier.ritmo",
                    TierMaquina.RITMO[tb - 1], TierMaquina.RITMO[to - 1], 3.5f, false, 0xFF58D68D);
            dibujarOsStatCard(g, font, 188, "gui.celestech.tier.bufer",
                    TierMaquina.BUFER[tb - 1], TierMaquina.BUFER[to - 1], 16f, true, 0xFF5CA8E6);
        } else {
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, 32, 118, 190, 256, 0xFF12161C);
                DibujoGui.rect(g, 32, 118, 190, 120, colTarget);
            });
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.tier.carcasa").getString(),
                    40, 128, 142, 0xFF8F9DAE, 0.95f);
            TextoFino.dibujar(g, font, "T" + ROMANO[tb] + "  ▸  T" + ROMANO[to],
                    40, 144, colTarget, 1.45f);
            List<String> nota = envolver(font,
                    Component.translatable("gui.celestech.tier.nota_estructura", ROMANO[to]).getString(),
                    142, TextoFino.nitida(g, 0.95f));
            for (int i = 0; i < Math.min(5, nota.size()); i++)
                TextoFino.dibujar(g, font, nota.get(i), 40, 172 + i * 12, 0xFF9AA2AC, 0.95f);
        }
    }

    /**
     * Stat card: label, old multiplier with an arrow, new multiplier large on the right, and a
     * 16-segment bar with a tick at the old value.
     */
    private static void dibujarOsStatCard(GuiGraphics g, Font font, int y0, String clave,
            float antes, float ahora, float maximo, boolean logaritmica, int color) {
        int x0 = 30, x1 = 192, y1 = y0 + 66;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y0, x1, y1, 0xFF12161C);
            DibujoGui.rect(g, x0, y0, x0 + 3, y1, color);
            DibujoGui.rect(g, x0 + 3, y0, x1, y0 + 1, 0xFF28303C);
        });

        TextoFino.ajustado(g, font, Component.translatable(clave).getString(),
                x0 + 10, y0 + 7, 146, 0xFF9AA6B8, 0.95f);
        TextoFino.dibujar(g, font, x(antes) + "  ▸", x0 + 10, y0 + 23, 0xFF7D8A99, 1.15f);
        TextoFino.derecha(g, font, x(ahora), x1 - 10, y0 + 20, color, 1.5f);

        // barra de lleno
        float fa = logaritmica
                ? (float) (Math.log(antes) / Math.log(2) + 1)
                / ((float) (Math.log(maximo) / Math.log(2)) + 1) : antes / maximo;
        // Same scale as fila: log2 for the buffer (max 16) and linear for the rate (max 3.5).
        float fb = logaritmica
                ? (float) (Math.log(ahora) / Math.log(2) + 1)
                / ((float) (Math.log(maximo) / Math.log(2)) + 1) : ahora / maximo;
        int bx0 = x0 + 10, bx1 = x1 - 10, by = y0 + 46;
        g.fill(bx0 - 1, by - 1, bx1 + 1, by + 8, 0xFF090C10);
        DibujoGui.barraSegmentos(g, bx0, by, bx1, 7, 16, Mth.clamp(fb, 0f, 1f), color, 0);
        // The old-value tick is placed along the bar and clamped to its ends.
        int mx = bx0 + Math.round(Mth.clamp(fa, 0f, 1f) * (bx1 - bx0));
        g.fill(mx - 1, by - 2, mx + 1, by + 9, 0xFFDCE4EE);
    }

    //panel de tareas comandos

    private static void dibujarOsProtocolo(GuiGraphics g, Font font, float t,
            int tb, int to, boolean max, List<ItemStack> coste,
            ToIntFunction<ItemStack> puestasFn, boolean disponible,
            boolean esperando, boolean ascendiendo, boolean listo, float listoVisto,
            float hoverBtn, float giro, float carga, float salto, float asiento,
            float ta, int tierDesde, int faltan, boolean enMonitor) {
        // Protocol panel: header, status pill, requirement rows or the reached/max message, the
        // target star, and the upgrade button.
        int colTarget = PALETA[to][1];
        dibujarOsCard(g, 206, 46, 576, 175, max ? 0xFFFFC24D : colTarget);
        InstrumentosFinos.led(g, 216, 56, 3,
                listo ? 0xFF8FE3A8 : (!disponible ? 0xFFFF6A5A : colTarget), true);
        // Header shows "TIER V" at max, else current ▸ target.
        String hdr = max ? "TIER V" : ("T" + ROMANO[tb] + " ▸ T" + ROMANO[to]);
        TextoFino.ajustado(g, font, hdr, 226, 50, 140, 0xFFEBF1F7, 1.1f);
        //pildora de estado a la derecha
        String estadoPill;
        int colPill;
        // Pill priority: ascending or waiting, then max, then busy, then ready, else waiting for
        // items.
        if (ascendiendo || esperando) {
            estadoPill = Component.translatable("gui.celestech.tier.ascendiendo").getString();
            colPill = 0xFFFFC24D;
        } else if (max) {
            estadoPill = Component.translatable("gui.celestech.tier.maximo_corto").getString();
            colPill = 0xFFFFC24D;
        } else if (!disponible) {
            estadoPill = Component.translatable("gui.celestech.tier.ocupada").getString();
            colPill = 0xFFFF6A5A;
        } else if (listo) {
            estadoPill = Component.translatable("gui.celestech.tier.lista").getString();
            colPill = 0xFF8FE3A8;
        } else {
            estadoPill = Component.translatable("gui.celestech.tier.espera").getString();
            colPill = 0xFF9AA6B8;
        }
        TextoFino.derechaAjustado(g, font, estadoPill, 568, 51, 180, colPill, 0.95f);

        //filas de requisitos barras de lleno
        if (ascendiendo && ta > GASTADAS) {
            // Past GASTADAS during the animation, the rows give way to the reached-tier text with
            // the same fade as banner.
            float b = suave(ta, FIN_SALTO - 0.2f, 2.4f);
            if (b > 0f) {
                int tn = Math.min(5, tierDesde + 1);
                int col = DibujoGui.mezcla(PALETA[tn][1], 0xFFFFFFFF, 0.25f);
                DibujoGui.brilloSuave(g, 326, 118, 60, 0xFFFF9A3A,
                        Math.round(30 * b * (0.8f + 0.2f * Mth.sin(t * 3f))));
                TextoFino.centradoAjustado(g, font,
                        Component.translatable("gui.celestech.tier.alcanzado", ROMANO[tn]).getString(),
                        326, 110, 210, DibujoGui.alfa(col, Math.round(255 * b)), 1.55f);
            }
        } else if (max || coste.isEmpty()) {
            // An empty cost list shows the max message as well.
            DibujoGui.lote(g, () -> DibujoGui.rect(g, 214, 67, 438, 171, 0xFF12161C));
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.tier.maximo").getString(),
                    326, 112, 200, 0xFFFFC24D, 1.25f);
        } else {
            // At most three rows 36 px apart from y 66, each with an icon well, name, count and a
            // 173 px fill bar.
            for (int i = 0; i < Math.min(3, coste.size()); i++) {
                ItemStack req = coste.get(i);
                int tengo = puestasFn.applyAsInt(req);
                int y0 = 66 + i * 36, y1 = y0 + 35;
                boolean completo = tengo >= req.getCount();
                int colBar = completo ? 0xFF8FE3A8 : (tengo > 0 ? 0xFFF5A642 : 0xFF46505E);
                // Row fill is placed over required, clamped, with the divisor at least 1.
                float frac = Mth.clamp((float) tengo / Math.max(1, req.getCount()), 0f, 1f);
                DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, 214, y0, 438, y1, 0xFF12161C);
                DibujoGui.rect(g, 214, y0, 216, y1, colBar);
                DibujoGui.rect(g, 216, y0, 438, y0 + 1, 0xFF28303C);
                DibujoGui.rect(g, 219, y0 + 1, 253, y1, 0xFF0A0D12);
                DibujoGui.rect(g, 220, y0 + 2, 252, y1 - 1, 0xFF161C24);
                DibujoGui.rect(g, 259, y0 + 22, 432, y0 + 28, 0xFF0B0E13);
                int fillW = Math.round(173 * frac);
                if (fillW > 0) DibujoGui.rect(g, 259, y0 + 22, 259 + fillW, y0 + 28, colBar);
                 });
                TextoFino.ajustado(g, font, req.getHoverName().getString(),
                        259, y0 + 6, 120, 0xFFEBF1F7, 0.95f);
                int colCant = completo ? 0xFF8FE3A8 : (tengo > 0 ? 0xFFF5A642 : 0xFFB0B8C2);
                TextoFino.derecha(g, font, Math.min(tengo, req.getCount()) + "/" + req.getCount(),
                        432, y0 + 6, colCant, 1.0f);
            }
        }

        //estrella del tier objetivo
        int pedidas = 0, puestas = 0;
        // Progress and light use the same formula as the tab core, with slightly different
        // weights.
        for (ItemStack req : coste) {
            pedidas += req.getCount();
            puestas += Math.min(puestasFn.applyAsInt(req), req.getCount());
        }
        float progreso = (max || ascendiendo) ? 1f
                : (pedidas == 0 ? 0f : (float) puestas / pedidas);
        float luz = Mth.clamp(0.25f + 0.55f * progreso * (0.5f + 0.5f * listoVisto)
                + 0.45f * carga + 0.25f * (float) Math.sin(Math.PI * salto)
                + (max ? 0.4f : 0f), 0f, 1.2f);
        int cx = 507, cy = 99;
        //recorte alrededor de la estrella
        DibujoGui.vaciar(g);
        // The clip box around the star is given in halved numbers (about 254, 50 for the star at
        // 507, 99), so halo, rings and sparks stay inside it.
        DibujoGui.recortar(g, 222, 32, 286, 68);
        // The finally block releases the clip even if drawing throws, so later panels are not
        // clipped.
        try {
            DibujoGui.brilloSuave(g, cx, cy, 42, colTarget, Math.round(28 + 48 * luz * (0.85f + 0.15f * Mth.sin(t * 2.1f))));
            DibujoGui.lote(g, () -> {
            for (int k = 0; k < 28; k++) {
                float ang = k * (float) (Math.PI * 2 / 28) + giro;
                int px = cx + Math.round(Mth.cos(ang) * 30);
                int py = cy + Math.round(Mth.sin(ang) * 30);
                // Brightness index shifts with giro, sending a brightness wave round the 28-dot
                // ring.
                int a = Math.round(35 + 140 * luz * (0.4f + 0.6f * (((k * 3 + (int) (giro * 10)) % 28) / 28f)));
                DibujoGui.rect(g, px - 1, py - 1, px + 2, py + 2,
                        DibujoGui.alfa(colTarget, Math.min(220, a)));
            }
            int seg = 36;
            // 36-segment progress ring at radius 24, filled clockwise from the top.
            int enc = Math.round(progreso * seg);
            for (int k = 0; k < seg; k++) {
                float ang = -Mth.HALF_PI + k * (float) (Math.PI * 2 / seg);
                int px = cx + Math.round(Mth.cos(ang) * 24);
                int py = cy + Math.round(Mth.sin(ang) * 24);
                boolean on = k < enc;
                DibujoGui.rect(g, px - 1, py - 1, px + 2, py + 2, on ? colTarget : 0xFF1F2630);
            }
            });
            //ondas del salto
            if (ascendiendo && salto > 0f && asiento < 1f) {
                for (int i = 0; i < 2; i++) {
                    // Two jump rings grow from radius 22 to 52, the second starting 0.35 later.
                    float u = Mth.clamp(salto * 1.3f - i * 0.35f, 0f, 1f);
                    if (u > 0f && u < 1f) DibujoGui.anillo(g, cx, cy, 22 + Math.round(30 * u),
                            DibujoGui.alfa(DibujoGui.mezcla(colTarget, 0xFFFFFFFF, 0.35f),
                                    Math.round(140 * (1f - u))), 1);
                }
            }
            if (ascendiendo && carga > 0f && salto < 0.2f) {
                DibujoGui.lote(g, () -> {
                for (int k = 0; k < 18; k++) {
                    // 18 sparks at golden-angle spacing close in from radius 48 to 20 during
                    // charge and fade out by salto 0.2.
                    float u1 = Mth.clamp(carga * 1.15f - k % 5 * 0.05f, 0f, 1f);
                    float ang = k * 2.39996f + giro * 2f;
                    float rr = 48 - 28 * u1 * u1;
                    int px = cx + Math.round(Mth.cos(ang) * rr);
                    int py = cy + Math.round(Mth.sin(ang) * rr);
                    DibujoGui.rect(g, px - 1, py - 1, px + 1, py + 1,
                            DibujoGui.alfa(0xFFFFFFFF, Math.round(180 * u1 * (1f - salto * 5f))));
                }
                });
            }
            //tier objetivo
            int[] pt = PALETA[to];
            ChasisFino.chaflanada(g, cx - 16, cy - 16, cx + 16, cy + 16, 5, 0xFF0A0C10, 0xFF050608);
            // Star plate blends toward the target palette as progress grows, never below 20%
            // (edge) or 15% (body).
            ChasisFino.chaflanada(g, cx - 14, cy - 14, cx + 14, cy + 14, 4,
                    DibujoGui.mezcla(0xFF2B323C, pt[1], progreso * 0.8f + 0.2f), 0xFF12161C);
            ChasisFino.chaflanada(g, cx - 12, cy - 12, cx + 12, cy + 12, 3,
                    DibujoGui.mezcla(0xFF191F27, pt[0], progreso * 0.80f + 0.15f), 0xFF10141A);
            TextoFino.centrado(g, font, ROMANO[to], cx, cy - 7,
                    DibujoGui.mezcla(0xFF7D8A99, pt[2], progreso * 0.85f + 0.15f), 1.65f);
                } finally {
                    DibujoGui.vaciar(g);
                    DibujoGui.soltarRecorte(g);
                }

        // The button is never armed on the monitor; otherwise it uses the same test as alClic.
        boolean habilitado = !enMonitor && listo && !esperando && !ascendiendo;
        boolean moviendo = ascendiendo || esperando;
        // The armed button rises 1 px once hover passes 0.3.
        int byShift = (habilitado && hoverBtn > 0.3f) ? -1 : 0;
        String btnTxt;
        // Same label priority as the tab button; the missing count comes from the caller.
        if (moviendo) btnTxt = Component.translatable("gui.celestech.tier.ascendiendo").getString();
        else if (max) btnTxt = Component.translatable("gui.celestech.tier.maximo_corto").getString();
        else if (!disponible) btnTxt = Component.translatable("gui.celestech.tier.ocupada").getString();
        else if (!listo) btnTxt = Component.translatable("gui.celestech.tier.faltan", faltan).getString();
        else btnTxt = "▲ " + Component.translatable("gui.celestech.tier.mejorar").getString();
        // Armed is orange (lighter on hover), moving is dark gold, otherwise slate.
        int bgBtn = habilitado ? (hoverBtn > 0.3f ? 0xFFE88A2E : 0xFFD97824)
                : (moviendo ? 0xFF8C6214 : 0xFF1E242C);
        int topBtn = habilitado ? 0xFFFFE2A8 : (moviendo ? 0xFFF5C442 : 0xFF3E4754);
        int botBtn = habilitado ? 0xFF4F2506 : 0xFF0A0C10;
        DibujoGui.lote(g, () -> {
        DibujoGui.rect(g, OS_BX0, OS_BY0 + byShift, OS_BX1, OS_BY1 + byShift - 3, bgBtn);
        DibujoGui.rect(g, OS_BX0, OS_BY0 + byShift, OS_BX1, OS_BY0 + byShift + 2, topBtn);
        DibujoGui.rect(g, OS_BX0, OS_BY1 + byShift - 3, OS_BX1, OS_BY1 + byShift, botBtn);
        });
        int colBtnTxt = habilitado ? 0xFF14100C : (moviendo ? 0xFFFAF0D8 : 0xFF8F9DAE);
        TextoFino.centradoAjustado(g, font, btnTxt, 507, 147 + byShift, 110, colBtnTxt, 1.05f);
    }

    //bahia de carga

    private static void dibujarOsBahia(GuiGraphics g, Font font, float t, int to, boolean max,
            List<ItemStack> coste, ToIntFunction<ItemStack> puestasFn,
            boolean disponible, boolean esperando, boolean ascendiendo,
            float listoVisto, boolean enMonitor) {
        // Card accent turns green once the eased ready value passes one half.
        dibujarOsCard(g, 206, 180, 576, 266, listoVisto > 0.5f ? 0xFF8FE3A8 : 0xFF46505E);

        // Same tally as zona: overfill on one request is capped and does not make up for another.
        int pedidas = 0, puestas = 0, hechas = 0;
        for (ItemStack c : coste) {
            int tengo = puestasFn.applyAsInt(c);
            pedidas += c.getCount();
            puestas += Math.min(tengo, c.getCount());
            if (tengo >= c.getCount()) hechas++;
        }
        String titulo = max
                ? Component.translatable("gui.celestech.tier.maximo_corto").getString()
                : Component.translatable("gui.celestech.tier.zona", ROMANO[to]).getString();
        TextoFino.ajustado(g, font, titulo, 216, 185, 134, 0xFFEBF1F7, 1.0f);
        // Bar is full at max; requests of 4 and 8 with 4 and 2 placed give 0.5.
        float frac = max ? 1f : (pedidas == 0 ? 0f : (float) puestas / pedidas);
        int colProg = max ? 0xFFFFC24D
                : (!coste.isEmpty() && hechas == coste.size()) ? 0xFF8FE3A8
                : (puestas > 0 ? 0xFFF5A642 : 0xFF5A6574);
                g.fill(355, 185, 515, 194, 0xFF0A0D12);
        DibujoGui.barraSegmentos(g, 356, 186, 514, 7, 22, frac, colProg, 0);
        // Right label reads 100% at max, else met requests over total.
        String derecha = max ? "100%" : (hechas + " / " + coste.size());
        TextoFino.derecha(g, font, derecha, 568, 185, colProg, 1.0f);
        // Nine slot frames for items placed toward the upgrade.
        for (int i = 0; i < 9; i++) ChasisFino.ranura(g, 115 + i * 18, 104);
        int colPie = 0xFF7B8898;
        String pie;
        // Footer priority: ascending or waiting, then max, then busy, then ready, else waiting.
        if (ascendiendo || esperando) {
            pie = Component.translatable("gui.celestech.tier.ascendiendo").getString();
            colPie = 0xFFFFC24D;
        } else if (max) {
            pie = Component.translatable("gui.celestech.tier.maximo").getString();
            colPie = 0xFFFFC24D;
        } else if (!disponible) {
            pie = Component.translatable("gui.celestech.tier.ocupada").getString();
            colPie = 0xFFFF6A5A;
        } else if (frac >= 1f && !enMonitor) {
            pie = Component.translatable("gui.celestech.tier.lista").getString();
            colPie = 0xFF8FE3A8;
        } else {
            pie = Component.translatable("gui.celestech.tier.espera").getString();
        }
        TextoFino.centradoAjustado(g, font, pie, 191 + 200, 249, 344, colPie, 0.95f);
    }
}

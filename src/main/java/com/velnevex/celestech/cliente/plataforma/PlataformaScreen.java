/*
 * Draws and drives the client screen of a rocket launch pad. It shows a status capsule, three
 * monitor panels (target tablet and body viewer, a central clock with the launch scene or flight
 * telemetry plus propellant gauges, and a go/no-go checklist), a guarded hold-to-launch button,
 * and an assembly band with module cards and mount and dismount buttons. Every frame reads its
 * state from the menu and its block entity, and clicks and completed long presses become numbered
 * machine actions sent through AccionMaquinaPayload. dibujarFondo draws the panels inside a fine
 * pass whose coordinates are twice GUI pixels, collects at most one hover tooltip and draws it
 * last. containerTick turns a press held for 1.2 s into a launch or retreat, and enMonitor lets
 * the same drawing run on a monitor block.
 */
package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.EnvolverTexto;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.mejoras.BotonCandado;
import com.velnevex.celestech.cliente.mejoras.BotonMejoras;
import com.velnevex.celestech.espacio.Composicion;
import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.espacio.Mineria;
import com.velnevex.celestech.espacio.PlanMision;
import com.velnevex.celestech.espacio.SistemaSolar;
import com.velnevex.celestech.espacio.TipoCuerpo;
import com.velnevex.celestech.item.DatosMision;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.item.TabletaMisionItem;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.plataforma.PlataformaMenu;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.util.Curvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Fine coordinates are double GUI pixels: the 600×542 fine frame fills the 300×271 screen, so hit
 * tests compare mx*2 against fine constants, and anything drawn outside the fine pass uses half
 * values.
 */
public class PlataformaScreen extends PantallaFina<PlataformaMenu> implements PantallaEnMonitor {

    /**
     * Screen size in GUI pixels; doubled, it gives the 600×542 frame that dibujarFondo draws
     * inside the fine pass.
     */
    public static final int ANCHO = 300, ALTO = 271;
    private static final int LH2 = 0xFFD8ECFF, LOX = 0xFF9CCBFF, FILO = 0xFF2C333C, ELECTRICO = 0xFFFFD23C;
    /**
     * Launch button rectangle in fine units, 410..590 by 198..252, which is GUI 205..295 by
     * 99..126; enBoton and boton share it so the hit area and the drawing stay aligned.
     */
    private static final int BX0 = 410, BY0 = 198, BX1 = 590, BY1 = 252;
    /**
     * Seconds the launch button must stay held; containerTick fires once the elapsed time reaches
     * it, and boton divides by it to fill the progress bar.
     */
    private static final float MANTENER = 1.2f;

    /**
     * Scene layout in fine units: CX is the horizontal centre of the 600-wide frame, the rocket
     * base sits 12 above the ground line at 226, and its nose sits ALTURA higher at 86.
     */
    private static final int CX = 300, SUELO = 238, BASE = SUELO - 12, ALTURA = 140;
    private static final int TORRE_X0 = CX + 36, TORRE_X1 = CX + 52;
    /**
     * Both button rectangles are in fine units, and alClic and the drawing methods share them;
     * mount sits directly above dismount, with a 4-pixel gap.
     */
    private static final int DX0 = 500, DY0 = 304, DX1 = 588, DY1 = 336;   // desmontar
    private static final int MX0 = 500, MY0 = 268, MX1 = 588, MY1 = 300;   // montar/cancelar
    /**
     * Module cards start at 130 and step 90 with width 84, inside the assembly band that spans
     * 266..340 vertically.
     */
    private static final int TARJETA_X0 = 130, TARJETA_PASO = 90, TARJETA_ANCHO = 84;
    private static final int BANDA_Y0 = 266, BANDA_Y1 = 340;

    /**
     * A value of -1 means no press is being held; any value of 0 or more is the System.nanoTime of
     * the press. It is cleared on release, when the cursor leaves, when the prerequisite fails, or
     * after the action fires.
     */
    private long mantenidoDesde = -1;   // nanotime de cuando empezó a apretar lanzar
    /**
     * Moves exponentially toward 1 or 0 in dibujarFondo; boton reads it to raise the red shutter
     * and, above 0.6, to change the hint from arm to hold.
     */
    private float guarda;                // 0..1 suavizado de la guarda del botón
    /**
     * Time of the previous background draw, used to get the frame delta for the guard smoothing.
     */
    private long ultimoFotograma = System.nanoTime();
    /**
     * Written by every dibujarFondo and read by containerTick, so the hold check uses the hover
     * state of the last drawn frame.
     */
    private boolean sobreBoton;
    /**
     * Parallel lists holding this frame's only tooltip; they are cleared at the start of each draw
     * and overwritten by every nota hit, so when regions overlap the one drawn last wins.
     */
    private final List<String> notaLineas = new ArrayList<>();
    private final List<Integer> notaColores = new ArrayList<>();
    private final VistaMineria vista = new VistaMineria();
    /**
     * Prospection icon hit boxes rebuilt by mision as {x0, y0, x1, y1, mineral ordinal} in fine
     * units, and read by alClic.
     */
    private final List<int[]> selectores = new ArrayList<>();
    private static final int CIAN_SUAVE = 0xFF9FE7F0;

    public PlataformaScreen(PlataformaMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
    }

    /**
     * Copia de la pantalla para dibujarla en un monitor, con un menú construido
     * sobre el bloque.
     */
    public static PlataformaScreen enMonitor(PlataformaBE plataforma) {
        // Builds a menu with container id 0 on the client player's inventory and initialises the
        // screen at its own 300×271 size, so it can be drawn without being opened; a client player
        // must already exist.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Inventory inv = mc.player.getInventory();
        PlataformaScreen s = new PlataformaScreen(
                new PlataformaMenu(0, inv, plataforma, plataforma.datos()),
                inv, plataforma.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO; }
    /**
     * 172 GUI pixels are 344 fine ones, exactly where the warning stripe above the inventory
     * begins, so the monitor shows the panels and the assembly band but not the inventory.
     */
    @Override public int altoEnMonitor() { return 172; }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // The cursor is placed far outside every region, so no hover highlight, tooltip or guard
        // lift ever shows on the monitor.
        dibujarFondo(g, partialTick, -1000, -1000);
    }

    /**
     * Runs the open screen's per-tick logic for monitor copies; with no press ever recorded there,
     * it returns right after the parent tick.
     */
    @Override
    public void tickEnMonitor() { containerTick(); }

    private boolean enCargamentoBoton(double mx, double my) {
        // The collect area spans fine 210..392 by 222..250 at the foot of the centre panel. It
        // needs the idle state, a non-empty unload and no mining, so clicks there only count while
        // the cargo view is showing.
        return menu.estado() == PlataformaBE.Estado.REPOSO
                && !menu.plataforma.descargaVacia() && !menu.plataforma.minando()
                && mx * 2 >= 210 && mx * 2 < 392 && my * 2 >= 222 && my * 2 < 250;
    }

    /**
     * Half-open test in fine units against the same BX/BY bounds that boton paints.
     */
    private boolean enBoton(double mx, double my) {
        return mx * 2 >= BX0 && mx * 2 < BX1 && my * 2 >= BY0 && my * 2 < BY1;
    }

    private void sonido(Holder<SoundEvent> s, float tono) {
        // Does nothing while the screen has no Minecraft reference.
        if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(s, tono));
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Clicks are tried in a fixed order: prospection icons, collect area, launch button,
        // mount/cancel, dismount, then the parent. Each branch returns true, so one click triggers
        // at most one action. The icons only react while the pad is idle.
        if (boton == 0 && menu.estado() == PlataformaBE.Estado.REPOSO) {
            for (int[] r : selectores) {
                if (mx * 2 >= r[0] && mx * 2 < r[2] && my * 2 >= r[1] && my * 2 < r[3]) {
                    // Mismo botón = deseleccionar.
                    boolean elegido = menu.plataforma.objetivoProspeccion() != null
                            && menu.plataforma.objetivoProspeccion().ordinal() == r[4];
                    // Action 7 carries the choice: 0 when the clicked mineral is already selected,
                    // otherwise ordinal + 1, which leaves 0 meaning no target. Example: clicking
                    // ordinal 2 sends 3, and clicking it again sends 0.
                    AccionMaquinaPayload.enviar(menu.posicionMaquina(), 7, elegido ? 0 : r[4] + 1);
                    sonido(SoundEvents.UI_BUTTON_CLICK, 1.1f);
                    return true;
                }
            }
        }
        if (boton == 0 && enCargamentoBoton(mx, my)) {
            // Sends the same action 6 that the launch button sends when the pad is idle with an
            // unload waiting and no valid launch.
            AccionMaquinaPayload.enviar(menu.posicionMaquina(), 6, 0);
            sonido(SoundEvents.UI_BUTTON_CLICK, 0.8f);
            return true;
        }
        if (boton == 0 && enBoton(mx, my)) {
            PlataformaBE.Estado e = menu.estado();
            // During the countdown a single click sends action 1 at once; no hold is needed to
            // abort.
            if (e == PlataformaBE.Estado.CUENTA_ATRAS) {
                AccionMaquinaPayload.enviar(menu.posicionMaquina(), 1, 0);
                sonido(SoundEvents.NOTE_BLOCK_BASS, 0.6f);
            } else if ((e == PlataformaBE.Estado.REPOSO && menu.motivo() == PlataformaBE.Motivo.OK)
                    || (e == PlataformaBE.Estado.EN_VUELO && menu.plataforma.puedeRetirar())) {
                // Launch and retreat only start the timer here; containerTick sends action 0 or 5
                // once the button has been held for MANTENER seconds. When a launch is ready, this
                // branch wins over collecting.
                mantenidoDesde = System.nanoTime();   // empieza la pulsación larga
                sonido(SoundEvents.UI_BUTTON_CLICK, 0.8f);
            } else if (e == PlataformaBE.Estado.REPOSO && !menu.plataforma.descargaVacia()) {
                // Entre viajes también vale un clic: vacía lo traído.
                AccionMaquinaPayload.enviar(menu.posicionMaquina(), 6, 0);
                sonido(SoundEvents.UI_BUTTON_CLICK, 0.8f);
            } else {
                // The click still counts as handled, so it never falls through to the parent.
                sonido(SoundEvents.NOTE_BLOCK_BASS, 0.5f);
            }
            return true;
        }
        // Cancelling takes precedence over mounting on this shared button, so action 4 is sent
        // instead of 3 whenever both would be possible.
        if (boton == 0 && mx * 2 >= MX0 && mx * 2 < MX1 && my * 2 >= MY0 && my * 2 < MY1) {
            if (menu.plataforma.puedeCancelar()) {
                AccionMaquinaPayload.enviar(menu.posicionMaquina(), 4, 0);
                sonido(SoundEvents.UI_BUTTON_CLICK, 0.8f);
            } else if (puedeMontar()) {
                AccionMaquinaPayload.enviar(menu.posicionMaquina(), 3, 0);
                sonido(SoundEvents.UI_BUTTON_CLICK, 0.8f);
            } else {
                sonido(SoundEvents.NOTE_BLOCK_BASS, 0.5f);
            }
            return true;
        }
        // Action 2 is sent only when puedeDesmontar passes; otherwise the bass note signals the
        // refusal.
        if (boton == 0 && mx * 2 >= DX0 && mx * 2 < DX1 && my * 2 >= DY0 && my * 2 < DY1) {
            if (puedeDesmontar()) {
                AccionMaquinaPayload.enviar(menu.posicionMaquina(), 2, 0);
                sonido(SoundEvents.UI_BUTTON_CLICK, 0.7f);
            } else sonido(SoundEvents.NOTE_BLOCK_BASS, 0.5f);
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    private boolean puedeMontar() {
        // Asks the block entity using the client's own player, so the parts that player carries
        // decide whether mounting shows as allowed.
        return menu.plataforma.puedeMontarCon(Minecraft.getInstance().player) == PlataformaBE.ResultadoMontaje.OK;
    }

    private boolean puedeDesmontar() {
        // Dismounting needs the idle state, at least one module in the mask, no module in progress
        // and a formed structure; desmontar uses the same test to grey out its button.
        return menu.estado() == PlataformaBE.Estado.REPOSO
                && menu.modulos() != 0 && menu.montandoIndice() < 0
                && menu.motivo() != PlataformaBE.Motivo.NO_FORMADA;
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        // Any release ends the hold; if containerTick has not fired yet, the press is dropped
        // without sending anything.
        mantenidoDesde = -1;   // soltar antes de completar = cancela, sin lanzamiento
        return super.alSoltar(mx, my, boton);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (mantenidoDesde < 0) return;
        boolean enVuelo = menu.estado() == PlataformaBE.Estado.EN_VUELO;
        // Each tick re-checks the hover flag from the last frame and the current prerequisite: in
        // flight the pad must still allow a retreat, otherwise the reason must still be OK. If
        // either is lost, the hold is cancelled silently.
        if (!sobreBoton || !(enVuelo ? menu.plataforma.puedeRetirar()
                               : menu.motivo() == PlataformaBE.Motivo.OK)) {
            mantenidoDesde = -1;  // se te fue el cursor o cambió el prerrequisito
            return;
        }
        // Converts elapsed nanoseconds to seconds; a press made 1.25 s ago gives 1.25 ≥ 1.2, so
        // the action fires, and the hold is reset first so it fires only once.
        if ((System.nanoTime() - mantenidoDesde) / 1_000_000_000f >= MANTENER) {
            mantenidoDesde = -1;
            // In flight the long press means retreat (action 5); otherwise it means launch (action
            // 0).
            AccionMaquinaPayload.enviar(menu.posicionMaquina(), enVuelo ? 5 : 0, 0);
            sonido(SoundEvents.NOTE_BLOCK_BIT, 0.6f);
        }
    }

    private static String tiempo(int segundos) {
        // Prints minutes and zero-padded seconds, so 125 becomes "2:05"; the root locale keeps the
        // digits independent of the player's language.
        return String.format(java.util.Locale.ROOT, "%d:%02d", segundos / 60, segundos % 60);
    }

    private String tr(String clave, Object... args) {
        // Adds the screen's key namespace and resolves the key at once to a plain string for the
        // fine text helpers.
        return net.minecraft.network.chat.Component.translatable(
                "plataforma.celestech." + clave, args).getString();
    }

    /** Clave de idioma de cada pieza. */
    private static String clavePieza(String parte) {
        // Maps a part name to its item language key; any name not listed falls through to the
        // avionics module key.
        return "item.celestech." + switch (parte) {
            case "propulsion" -> "propulsion_module";
            case "tanques" -> "tank_module";
            case "bodega" -> "cargo_bay_module";
            default -> "avionics_module";
        };
    }

    /** El cuerpo de la tableta puesta. */
    @org.jetbrains.annotations.Nullable
    private CuerpoMenor cuerpo() {
        // Slot 0 holds the mission tablet; an item without the mission component yields null,
        // which every caller treats as no target.
        DatosMision d = menu.slots.get(0).getItem().get(ModComponentes.MISION.get());
        return d == null ? null : d.datosCuerpo();
    }

    private int nivelAnalisis() {
        DatosMision d = menu.slots.get(0).getItem().get(ModComponentes.MISION.get());
        // Returns analysis level 0 when the tablet carries no mission data, which shows the lowest
        // badge and hides the rating.
        return d == null ? 0 : d.nivel();
    }

    /** Días de mundo del reloj actual; 0 si no hay mundo al que mirar. */
    private double diasMundo() {
        // Day time divided by 24000 ticks per day gives a fractional day count, used by the
        // launch-window and profitability estimates.
        return minecraft == null || minecraft.level == null
                ? 0 : minecraft.level.getDayTime() / 24000.0;
    }

    /** Pone una ficha en la nota si el cursor cae dentro; si no, no toca nada. */
    private void nota(int mxf, int myf, int x0, int y0, int x1, int y1, String[] lineas, int[] colores) {
        // Half-open hit test in fine units; on a miss the current tooltip stays, so later calls in
        // the same frame can replace it but never clear it.
        if (mxf < x0 || mxf >= x1 || myf < y0 || myf >= y1) return;
        notaLineas.clear(); notaColores.clear();
        // The two arrays must have the same length, because colours are matched to lines by index.
        for (int i = 0; i < lineas.length; i++) { notaLineas.add(lineas[i]); notaColores.add(colores[i]); }
    }

    @Override
    protected void init() {
        super.init();
        // The upgrade and tier buttons are always added; the lock button is added only when
        // BotonCandado.de returns one.
        addRenderableWidget(BotonMejoras.de(menu.plataforma));
        addRenderableWidget(com.velnevex.celestech.cliente.mejoras.BotonTier.de(menu.plataforma));
        BotonCandado candado = BotonCandado.de(menu.plataforma);
        if (candado != null) addRenderableWidget(candado);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        long ahora = System.nanoTime();
        // Frame delta in seconds, capped at 0.1 so the first frame after a stall cannot jump the
        // smoothed guard in one step.
        float dt = Math.min(0.1f, (ahora - ultimoFotograma) / 1_000_000_000f);
        ultimoFotograma = ahora;
        // GeckoLib's tick counter at 20 per second, turned into a clock in seconds that drives
        // every pulse and blink on this screen.
        float t = (float) (RenderUtil.getCurrentTick() / 20.0);
        int mxf = mx * 2, myf = my * 2;
        // Computed here so that containerTick's next check sees this frame's hover.
        sobreBoton = enBoton(mx, my);

        PlataformaBE.Estado estado = menu.estado();
        PlataformaBE.Motivo motivo = menu.motivo();
        boolean listo = estado == PlataformaBE.Estado.REPOSO && motivo == PlataformaBE.Motivo.OK;
        boolean minando = menu.plataforma.minando();
        boolean retirable = estado == PlataformaBE.Estado.EN_VUELO && menu.plataforma.puedeRetirar();
        boolean recogible = estado == PlataformaBE.Estado.REPOSO && !menu.plataforma.descargaVacia();
        Mineria.Parametros mision = menu.plataforma.mineria();
        // Called once per draw before any other vista call. The guard update below closes min(1,
        // 9·dt) of the gap to its target each frame: at 60 fps that is 15 %, so starting from 0 it
        // passes 0.6 after six frames.
        vista.nuevoFotograma();
        // Guarda de lanzamiento: se levanta con el cursor encima mientras se puede armar,
        // sigue arriba durante la pulsación y en la cuenta atrás.
        guarda += ((((listo || retirable) && (sobreBoton || mantenidoDesde >= 0))
                 || estado == PlataformaBE.Estado.CUENTA_ATRAS ? 1f : 0f) - guarda)
                 * Math.min(1f, dt * 9f);
        // The tooltip is cleared every frame, so it only shows while something under the cursor
        // sets it again during this draw.
        notaLineas.clear(); notaColores.clear();
        // Seconds left in the countdown, interpolated with the partial tick and clamped at 0; 45
        // ticks with partialTick 0.5 gives 2.225 s.
        float restan = Math.max(0f, (menu.ticksCuenta() - partialTick) / 20f);
        // Seconds since launch, interpolated forward; -1 tells centro and escena that the pad is
        // not in flight.
        float desdeLanzar = estado == PlataformaBE.Estado.EN_VUELO
                ? (menu.ticksDesdeLanzamiento() + partialTick) / 20f : -1f;

        // La carcasa entera se dibuja al fino.
        ChasisFino.enFino(g, () -> {
            // Inside the 600×542 frame, the monitor area runs to 262, the assembly band spans
            // 262..344, and the inventory plate starts at 358 below the warning stripe.
            ChasisFino.marco(g, 0, 0, 600, 542);
            ChasisFino.hueco(g, 5, 5, 595, 262);      // monitores
            ChasisFino.hueco(g, 5, 262, 595, 344);    // ensamblaje
            ChasisFino.franjaDeAviso(g, 4, 344, 596, 358);
            ChasisFino.chapa(g, 5, 358, 595, 537);    // inventario
            TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                    140, 363, 0xFFC8CDD3, 1.45f);
            ChasisFino.ranurasInventario(g, 69, 191);
            TextoFino.dibujar(g, font, tr("titulo"), 18, 12, 0xFFFF9A3A, 1.55f);

            capsulaDeEstado(g, estado, motivo, t, mxf, myf);

            // While mining with a plan, the mining view replaces the tablet and centre panels and
            // the checklist is not drawn; the launch button and assembly band are drawn in both
            // branches.
            if (minando && mision != null) {
                // Durante la minería, la vista del plan sustituye a los paneles.
                vista.dibujar(g, font, mision, menu.plataforma.retirada(),
                        menu.ticksDesdeLanzamiento() + partialTick, t,
                        (x0, y0, x1, y1, l, c) -> nota(mxf, myf, x0, y0, x1, y1, l, c));
                EntradaDePantalla.velo(g, entrada.panel(1), 10, 40, 198, 258);
                EntradaDePantalla.velo(g, entrada.panel(2), 200, 40, 402, 258);
            } else {
                mision(g, t, mxf, myf);
                EntradaDePantalla.velo(g, entrada.panel(1), 10, 40, 198, 258);
                // With an unload waiting, the cargo view takes the centre panel; otherwise the
                // clock, scene or telemetry and the gauges are drawn there.
                if (recogible) {
                    vista.cargamento(g, font, menu.plataforma.descarga(), t, enCargamentoBoton(mx, my),
                            (x0, y0, x1, y1, l, c) -> nota(mxf, myf, x0, y0, x1, y1, l, c));
                } else centro(g, t, partialTick, restan, desdeLanzar, estado, mxf, myf);
                EntradaDePantalla.velo(g, entrada.panel(2), 200, 40, 402, 258);
                lista(g, t, estado, motivo, mxf, myf);
            }
            boton(g, t, estado, motivo, listo, retirable, recogible);
            EntradaDePantalla.velo(g, entrada.panel(3), 404, 40, 592, 258);
            ensamblaje(g, t, mxf, myf);
            EntradaDePantalla.velo(g, entrada.panel(3), 10, 266, 590, 340);
            // Only active slots backed by an item handler get a machine slot frame here.
            for (Slot s : menu.slots) {
                if (s instanceof SlotItemHandler && s.isActive()) ChasisFino.ranura(g, s.x, s.y);
            }
            ChasisFino.tornillos(g, 0, 0, 600, 542, 14);
        });

        // Item icons are drawn after the fine pass in GUI pixels, so they sit on top of the panels
        // drawn inside it.
        iconosModulos(g, t);
        // Iconos de la vista de minería, fuera del dibujo al fino.
        for (VistaMineria.Icono ic : vista.iconos()) {
            g.pose().pushPose();
            // Icon positions arrive in fine units and are halved to GUI pixels before the icon's
            // own scale is applied.
            g.pose().translate(ic.x() / 2f, ic.y() / 2f, 0);
            g.pose().scale(ic.escala(), ic.escala(), 1);
            g.renderFakeItem(ic.pila(), 0, 0);
            g.pose().popPose();
        }
        // La nota se dibuja por encima de todo.
        if (!notaLineas.isEmpty()) {
            g.pose().pushPose();
            // Raised to z 300 so the tooltip covers the item icons rendered just before it.
            g.pose().translate(0, 0, 300);
            ChasisFino.enFino(g, () -> ChasisFino.nota(g, font, mxf, myf, notaLineas, notaColores, 600, 542));
            g.pose().popPose();
        }
    }

    /** Parte el texto en líneas que midan {@code ancho} píxeles a {@code escala}. */
    private List<String> envolver(String texto, int ancho, float escala) {
        // Greedy wrap: words are appended while the scaled width stays within ancho, and a word
        // that alone is too wide still gets a line of its own instead of being split. Empty text
        // returns an empty list.
        List<String> lineas = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        for (String palabra : texto.split(" ")) {
            String prueba = actual.length() == 0 ? palabra : actual + " " + palabra;
            if (actual.length() > 0 && font.width(prueba) * escala > ancho) {
                lineas.add(actual.toString());
                actual = new StringBuilder(palabra);
            } else actual = new StringBuilder(prueba);
        }
        if (actual.length() > 0) lineas.add(actual.toString());
        return lineas;
    }

    /** La escala más alta (como mucho la pedida) a la que el texto cabe en N líneas. */
    private float escalaDeBloque(GuiGraphics g, String texto, int ancho, float escala, int maxLineas) {
        // Tries the requested scale, then 10 % smaller up to five more times (1.0, 0.9, 0.81…);
        // the first scale whose wrap fits within maxLineas wins. If none of the six fits, the loop
        // returns 0.9⁶, about 0.53 of the request. Widths use TextoFino.nitida, the same
        // adjustment the caller wraps with.
        float e = escala;
        for (int i = 0; i < 6; i++) {
            if (envolver(texto, ancho, TextoFino.nitida(g, e)).size() <= maxLineas) return e;
            e *= 0.9f;
        }
        return e;
    }

    /** ¿La plataforma se quedó sin energía? Menos del 2,5 % cuenta como vacía. */
    private boolean sinEnergia() { return menu.energia() < 0.025f; }

    /**
     * Panel de ensamblado: frase con la pieza que toca, un indicador por módulo,
     * una tarjeta por módulo y los botones de montar y desmontar al costado.
     */
    private void ensamblaje(GuiGraphics g, float t, int mxf, int myf) {
        // Bit k of the mask set means module k is installed; enCurso is the index of the module
        // being mounted or dismounted, and negative when none is.
        int mascara = menu.modulos(), enCurso = menu.montandoIndice();
        int instalados = Integer.bitCount(mascara);
        // The band counts as complete only with all four bits set and nothing in progress, which
        // turns the counter and phrase green.
        boolean completo = (mascara == 0b1111) && enCurso < 0;
        boolean desmontando = menu.desmontando();
        // La pieza que falta por poner (para que el panel DIGA cuál).
        int siguiente = -1;
        // The lowest clear bit gives the next part, so mask 0b0101 gives 1; siguiente stays -1
        // when the four low bits are all set.
        for (int k = 0; k < 4 && siguiente < 0; k++) if (((mascara >> k) & 1) == 0) siguiente = k;

        ChasisFino.panel(g, 10, 266, 590, 340);
        // ── Banda izquierda: recuento y frase. ──
        TextoFino.ajustado(g, font, tr("ens_titulo"), 20, 271, 100, 0xFFFF9A3A, 1.2f);
        TextoFino.dibujar(g, font, instalados + "/4", 20, 285,
                completo ? 0xFF8FE3A8 : 0xFFFFD27A, 1.8f);

        // Un indicador por módulo; el que se está montando late.
        for (int k = 0; k < 4; k++) {
            boolean puesto = ((mascara >> k) & 1) != 0;
            boolean enMarcha = enCurso == k;
            int px = 66 + k * 14;
            // The module in progress pulses with a 1.6 s period, its brightness running between
            // 0.1 and 1.
            float latido = enMarcha ? 0.55f + 0.45f * net.minecraft.util.Mth.sin(t * 2f * (float) Math.PI / 1.6f) : 1f;
            g.fill(px, 290, px + 11, 300, 0xFF0A0C10);
            g.fill(px + 1, 291, px + 10, 299, puesto && !enMarcha ? 0xFF8FE3A8
                    : enMarcha ? DibujoGui.alfa(0xFFFFD27A, Math.round(255f * latido)) : 0xFF2A2F37);
        }
        // ── Frase: envuelta a 2 líneas, sobre fondo a color (ámbar = falta, verde = completo). ──
        // Montaje en pausa por falta de energía: la caja lo avisa en vez de la frase.
        boolean sinEnergia = enCurso >= 0 && menu.plataforma.pausada();
        // Phrase priority: the work in progress with the module's name, then the complete message,
        // then the name of the missing part.
        String frase = enCurso >= 0
                ? tr(desmontando ? "ens_desmontando" : "ens_montando",
                        PlataformaBE.nombreModulo(enCurso).getString())
                : completo ? tr("ens_completo")
                : tr("modulo_falta", PlataformaBE.nombreModulo(siguiente).getString());
        int colorFrase = completo ? 0xFF8FE3A8 : 0xFFFFD27A;
        // Phrase box in fine units, 108 wide and 30 tall; text is fitted to the width minus 8.
        int cx0 = 16, cx1 = 124, cy0 = 306, cy1 = 336;
        if (sinEnergia) {
            // Fondo rojo que late con el aviso en blanco.
            float latido = 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 2f * (float) Math.PI / 1.6f);
            g.fill(cx0 - 1, cy0 - 1, cx1 + 1, cy1 + 1, DibujoGui.alfa(0xFFFF8A7A, 200));
            g.fill(cx0, cy0, cx1, cy1, DibujoGui.mezcla(0xFF5A1010, 0xFFC02020, 0.35f + 0.65f * latido));
            TextoFino.centradoAjustado(g, font, tr("ens_estado_sin_energia"),
                    (cx0 + cx1) / 2f, cy0 + 9, cx1 - cx0 - 8, 0xFFFFFFFF, 1.5f);
        } else {
            g.fill(cx0, cy0, cx1, cy1, 0xFF0F1217);
            g.fill(cx0, cy0, cx1, cy0 + 2, DibujoGui.alfa(colorFrase, 140));
            // The scale is chosen so the phrase fits in two lines of 100 fine pixels, then the
            // phrase is wrapped again at that scale for drawing.
            float e = escalaDeBloque(g, frase, cx1 - cx0 - 8, 1f, 2);
            List<String> lineas = envolver(frase, cx1 - cx0 - 8, TextoFino.nitida(g, e));
            int total = Math.min(2, lineas.size());
            // Centres the lines in the 30-pixel box: two lines start at 312, one line at 317.
            int alto = 10, y = cy0 + (cy1 - cy0 - total * alto) / 2 + 1;
            for (int i = 0; i < total; i++)
                TextoFino.centradoAjustado(g, font, lineas.get(i), (cx0 + cx1) / 2f, y + i * alto, cx1 - cx0 - 8, colorFrase, e);
        }
        // Guía: qué panel hace qué.
        nota(mxf, myf, 14, BANDA_Y0, 126, BANDA_Y1,
                sinEnergia ? new String[]{tr("ens_estado_sin_energia"),
                                          tr("sin_energia_montaje")}
                : new String[]{tr("ens_titulo"), tr("ens_ayuda")},
                new int[]{sinEnergia ? 0xFFFF6A5A : 0xFFFF9A3A, 0xFFC8CDD3});

        // ── Tarjetas de módulo: el estado EN LETRAS con su color. ──
        for (int k = 0; k < 4; k++) {
            // Card k spans 130 + 90k to 214 + 90k, so card 3 ends at 484, before the buttons at
            // 500.
            int x0 = TARJETA_X0 + k * TARJETA_PASO, x1 = x0 + TARJETA_ANCHO;
            boolean instalado = ((mascara >> k) & 1) != 0;
            boolean enMarcha = enCurso == k;
            // Only the lowest missing module is marked as next, and only when nothing is in
            // progress and the pad is idle.
            boolean toca = !instalado && !enMarcha && enCurso < 0 && k == siguiente
                    && menu.estado() == PlataformaBE.Estado.REPOSO;
            int color = enMarcha ? 0xFFFFD27A : instalado ? 0xFF8FE3A8 : toca ? 0xFFFF9A3A : 0xFF4A515B;
            // Marco de la tarjeta.
            g.fill(x0, BANDA_Y0 + 2, x1, BANDA_Y1 - 2, DibujoGui.alfa(color, enMarcha ? 200 : 120));
            g.fill(x0 + 1, BANDA_Y0 + 3, x1 - 1, BANDA_Y1 - 3, 0xFF0F1217);
            g.fill(x0 + 1, BANDA_Y0 + 3, x1 - 1, BANDA_Y0 + 5, DibujoGui.alfa(color, 70));
            // Ranura de la pieza del módulo, en coordenadas de la GUI.
            ChasisFino.ranura(g, 78 + k * 45, 136);
            if (toca) {
                boolean llevada = PlataformaBE.llevaLaParte(Minecraft.getInstance().player, k);
                // La siguiente pieza a poner: un marco que late, más fuerte si ya la llevas.
                float p = 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 2f * (float) Math.PI / 1.6f);
                // The pulse frame converts that slot to fine units (doubled, minus 2, so y 270)
                // around a 36-pixel square. Its alpha runs from 230 to 255 when the player carries
                // the part, and from 70 to 160 otherwise.
                int fx = (78 + k * 45) * 2 - 2;
                int fy = 270;
                int a = Math.round((llevada ? 230 : 70) + (llevada ? 25 : 90) * p);
                g.fill(fx - 2, fy - 2, fx + 38, fy, DibujoGui.alfa(0xFFFF9A3A, a));
                g.fill(fx - 2, fy + 36, fx + 38, fy + 38, DibujoGui.alfa(0xFFFF9A3A, a));
                g.fill(fx - 2, fy, fx, fy + 36, DibujoGui.alfa(0xFFFF9A3A, a));
                g.fill(fx + 36, fy, fx + 38, fy + 36, DibujoGui.alfa(0xFFFF9A3A, a));
            }
            TextoFino.centradoAjustado(g, font, tr("ens_nombre." + k), x0 + TARJETA_ANCHO / 2f,
                    310, TARJETA_ANCHO - 8, 0xFFC8CDD3, 0.95f);
            String estado;
            int colorEstado;
            // Status priority on each card: paused in progress, in progress with its percentage,
            // installed, next, missing.
            if (enMarcha && sinEnergia) { estado = tr("ens_estado_sin_energia"); colorEstado = 0xFFFF6A5A; }
            else if (enMarcha) {
                estado = tr(desmontando ? "ens_estado_desmontando" : "ens_estado_montando",
                        Math.round(menu.progresoMontaje() * 100));
                colorEstado = 0xFFFFD27A;
            }
            else if (instalado) { estado = tr("ens_estado_instalado"); colorEstado = 0xFF8FE3A8; }
            else if (toca) { estado = tr("ens_estado_siguiente"); colorEstado = 0xFFFF9A3A; }
            else { estado = tr("ens_estado_falta"); colorEstado = 0xFF8A919B; }
            // Sin energía, el pie de la tarjeta late en rojo.
            if (enMarcha && sinEnergia) {
                float latido = 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 2f * (float) Math.PI / 1.6f);
                g.fill(x0 + 1, BANDA_Y0 + 52, x1 - 1, BANDA_Y1 - 3,
                        DibujoGui.alfa(0xFFC02020, Math.round(90f + 110f * latido)));
            }
            TextoFino.centradoAjustado(g, font, estado, x0 + TARJETA_ANCHO / 2f,
                    BANDA_Y0 + 56, TARJETA_ANCHO - 8,
                    (enMarcha && sinEnergia) ? 0xFFFFFFFF : colorEstado,
                    (enMarcha && sinEnergia) ? 1f : 0.85f);
            // Barra de avance del ensamblado (montaje: sube · desmontaje: se vacía).
            if (enMarcha) InstrumentosFinos.barraSegmentada(g, x0 + 8, BANDA_Y0 + 67, x1 - 8, BANDA_Y1 - 3, 14,
                    desmontando ? 1f - menu.progresoMontaje() : menu.progresoMontaje(), 0xFFFFD27A);
            else if (instalado) InstrumentosFinos.barraSegmentada(g, x0 + 8, BANDA_Y0 + 67, x1 - 8, BANDA_Y1 - 3, 14, 1f, DibujoGui.mezcla(0xFF8FE3A8, 0xFF000000, 0.35f));

            // The card tooltip gives the part's item name, the status, and either the slot hint
            // for the next part or the general help. The grey card colour is swapped for light
            // text so the title stays readable.
            nota(mxf, myf, x0, BANDA_Y0, x1, BANDA_Y1,
                    new String[]{net.minecraft.network.chat.Component.translatable(
                            clavePieza(ParteCoheteItem.PARTES_MINERO.get(k))).getString(), estado,
                            toca ? tr("ens_ranura", PlataformaBE.nombreModulo(k).getString()) : tr("ens_ayuda")},
                    new int[]{color == 0xFF4A515B ? 0xFFC8CDD3 : color, colorEstado, 0xFF8A919B});
        }
        montar(g, mxf, myf);
        desmontar(g, mxf, myf);
    }

    private void montar(GuiGraphics g, int mxf, int myf) {
        // Cancellation comes first: while it is possible, the button reads cancel and counts as
        // enabled even if mounting itself is not possible.
        boolean cancela = menu.plataforma.puedeCancelar();
        boolean puede = cancela || puedeMontar();
        boolean encima = mxf >= MX0 && mxf < MX1 && myf >= MY0 && myf < MY1;
        g.fill(MX0 - 2, MY0 - 2, MX1 + 2, MY1 + 2, 0xFF0A0C10);
        g.fill(MX0, MY0, MX1, MY1, 0xFF3C424C);
        // Red when cancelling, orange when mounting is allowed, grey otherwise, each lighter under
        // the cursor.
        int base = cancela
                ? (encima ? 0xFFB02828 : 0xFF8C2222)
                : (puede ? (encima ? 0xFFB85A14 : 0xFF9A4A10) : 0xFF2A2F37);
        g.fillGradient(MX0 + 3, MY0 + 3, MX1 - 3, MY1 - 3, DibujoGui.mezcla(base, 0xFFFFFFFF, 0.2f), DibujoGui.mezcla(base, 0xFF000000, 0.3f));
        TextoFino.centrado(g, font, tr(cancela ? "cancelar" : "montar"), 544, MY0 + 11,
                puede ? 0xFFFFF0D8 : 0xFF6C747F, 1.05f);
        // The lowest missing module comes from the complemented mask: 0b0101 complements to …1010,
        // giving 1; 0b1111 gives 4, which reads as all modules present.
        int siguiente = Integer.numberOfTrailingZeros(~menu.modulos());
        boolean lleva = siguiente < 4 && PlataformaBE.llevaLaParte(Minecraft.getInstance().player, siguiente);
        String linea = siguiente >= 4 ? tr("modulos_completos")
                : lleva ? tr("lleva_la_parte",
                        PlataformaBE.nombreModulo(siguiente).getString())
                : tr("falta_la_parte",
                        PlataformaBE.nombreModulo(siguiente).getString());
        // While cancelling, the third tooltip line reports the energy pause instead of the part
        // hint.
        nota(mxf, myf, MX0, MY0, MX1, MY1,
                cancela ? new String[]{tr("cancelar"), tr("cancelar_ayuda"),
                                       menu.plataforma.pausada()
                                               ? tr("sin_energia_montaje") : linea}
                : new String[]{tr("montar"), tr("montar_ayuda"), linea},
                new int[]{cancela ? 0xFFFF7A6A : puede ? 0xFFFF9A3A : 0xFF8A919B, 0xFFC8CDD3,
                          lleva ? 0xFF8FE3A8 : 0xFF8A919B});
    }

    private void desmontar(GuiGraphics g, int mxf, int myf) {
        // Uses the same puedeDesmontar test as the click handler, so the colour matches whether a
        // click will act.
        boolean puede = puedeDesmontar();
        boolean encima = mxf >= DX0 && mxf < DX1 && myf >= DY0 && myf < DY1;
        g.fill(DX0 - 2, DY0 - 2, DX1 + 2, DY1 + 2, 0xFF0A0C10);
        g.fill(DX0, DY0, DX1, DY1, 0xFF3C424C);
        int base = puede ? (encima ? 0xFF9A4A10 : 0xFF7A3D0C) : 0xFF2A2F37;
        g.fillGradient(DX0 + 3, DY0 + 3, DX1 - 3, DY1 - 3, DibujoGui.mezcla(base, 0xFFFFFFFF, 0.16f), DibujoGui.mezcla(base, 0xFF000000, 0.3f));
        TextoFino.centrado(g, font, tr("desmontar"), (DX0 + DX1) / 2f, DY0 + 11,
                puede ? 0xFFFFE2B8 : 0xFF6C747F, 1.05f);
        nota(mxf, myf, DX0, DY0, DX1, DY1, new String[]{tr("desmontar"), tr("desmontar_ayuda")},
                new int[]{puede ? 0xFFFF9A3A : 0xFF8A919B, 0xFFC8CDD3});
    }

    /** Los iconos reales de la parte de cada módulo (propulsión, tanques…). */
    private void iconosModulos(GuiGraphics g, float t) {
        DibujoGui.vaciar(g);
        int mascara = menu.modulos(), enCurso = menu.montandoIndice();
        for (int k = 0; k < 4; k++) {
            boolean instalado = ((mascara >> k) & 1) != 0;
            boolean enMarcha = enCurso == k;
            int x = 78 + k * 45, y = 136;
            g.renderFakeItem(ParteCoheteItem.minero(k), x, y);
            // A module is veiled when missing or being dismounted. Alpha is 176 when it is missing
            // and idle, 120·(1 − progress) while mounting so it clears as assembly advances, and
            // 120·progress while dismounting so it darkens.
            if (!instalado || (enMarcha && menu.desmontando())) {
                int velo = enMarcha
                        ? Math.round(120 * (menu.desmontando()
                                ? menu.progresoMontaje() : 1f - menu.progresoMontaje()))
                        : 176;
                g.pose().pushPose();
                // Raised to z 200 so the veil covers the item just rendered.
                g.pose().translate(0, 0, 200);
                g.fill(x, y, x + 16, y + 16, DibujoGui.alfa(0xFF0F1217, velo));
                g.pose().popPose();
            }
        }
    }

    /**
     * Cápsula de estado a la derecha del título; sin energía o sin frío se
     * convierte en un aviso rojo que late.
     */
    private void capsulaDeEstado(GuiGraphics g, PlataformaBE.Estado estado, PlataformaBE.Motivo motivo, float t, int mxf, int myf) {
        // Energy and cold are checked first; only when neither is missing does the capsule show
        // the current reason.
        boolean energia = sinEnergia();
        boolean frio = menu.sinFrio();
        if (!energia && !frio) {
            boolean ok = motivo == PlataformaBE.Motivo.OK;
            int color = ok ? 0xFF8FE3A8 : estado == PlataformaBE.Estado.REPOSO ? 0xFFFF6A5A : 0xFFFFD27A;
            // Ancho según el texto, con un tope.
            String texto = net.minecraft.network.chat.Component.translatable(
                    "plataforma.celestech.motivo." + motivo.name().toLowerCase(java.util.Locale.ROOT)).getString();
            int maxTexto = 210;
            // Width follows the scaled text, capped at 210, plus 34 for the LED and padding; text
            // 100 wide gives 154, so the capsule spans 432..586.
            int w = Math.min(maxTexto, Math.round(font.width(texto) * 1.2f)) + 34;
            int x1 = 586, x0 = x1 - w;
            ChasisFino.capsula(g, x0, 10, x1, 32, color);
            // The LED is lit when the reason is OK or the pad is not idle; an idle pad with a
            // problem shows it dark.
            InstrumentosFinos.led(g, x0 + 12, 21, 3, color, ok || estado != PlataformaBE.Estado.REPOSO);
            TextoFino.ajustado(g, font, texto, x0 + 24, 15, w - 34, color, 1.2f);
            return;
        }

        int x0 = 214, x1 = 586;
        // Si faltan las dos cosas, manda la energía.
        float latido = 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 2f * (float) Math.PI / 1.6f);
        g.fill(x0 - 2, 7, x1 + 2, 35, DibujoGui.alfa(0xFFFF8A7A, 210));
        g.fill(x0, 9, x1, 33, DibujoGui.mezcla(0xFF5A1010, 0xFFC02020, 0.3f + 0.7f * latido));
        int bx = x0 + 10;
        // The energy case draws a zig-zag glyph from five rectangles; the cold case draws a cross
        // of bars.
        if (energia) {
            g.fill(bx + 6, 12, bx + 10, 16, 0xFFFFE27A); g.fill(bx + 4, 16, bx + 8, 20, 0xFFFFE27A);
            g.fill(bx + 1, 20, bx + 12, 23, 0xFFFFE27A); g.fill(bx + 5, 23, bx + 9, 27, 0xFFFFE27A);
            g.fill(bx + 3, 27, bx + 7, 31, 0xFFFFE27A);
        } else {
            g.fill(bx + 5, 12, bx + 8, 31, 0xFFBFE9FF);
            g.fill(bx, 20, bx + 13, 23, 0xFFBFE9FF);
            g.fill(bx + 2, 15, bx + 11, 17, 0xFFBFE9FF); g.fill(bx + 2, 26, bx + 11, 28, 0xFFBFE9FF);
        }
        String titulo = energia ? tr("ens_estado_sin_energia") : tr("sin_frio");
        TextoFino.centradoAjustado(g, font, titulo, (x0 + x1) / 2f + 8, 14, x1 - x0 - 48, 0xFFFFFFFF, 1.9f);
        nota(mxf, myf, x0, 7, x1, 35,
                new String[]{titulo, energia ? tr("sin_energia_montaje") : tr("det_frio")},
                new int[]{0xFFFF6A5A, 0xFFC8CDD3});
    }

    // ── 1) MISIÓN: tableta y visor del cuerpo ───────────────────────

    private void mision(GuiGraphics g, float t, int mxf, int myf) {
        TextoFino.dibujar(g, font, tr("tableta"), 14, 42, 0xFF8A919B, 1.15f);

        CuerpoMenor c = cuerpo();
        // The viewer is centred at 100, 142 with radius 40, inside a 6-pixel border; its tooltip
        // uses the same outer square.
        int vx = 100, vy = 142, vr = 40;
        g.fill(vx - vr - 6, vy - vr - 6, vx + vr + 7, vy + vr + 7, FILO);
        g.fill(vx - vr - 4, vy - vr - 4, vx + vr + 5, vy + vr + 5, 0xFF05070A);
        estrellasVisor(g, vx - vr - 4, vy - vr - 4, vx + vr + 5, vy + vr + 5, t);

        // With no body, the viewer shows the insert-tablet hint and the wrapped guide lines, and
        // the rest of the panel is skipped.
        if (c == null) {
            TextoFino.centrado(g, font, tr("sin_objetivo"), vx, vy - 10, 0xFF8A919B, 1.2f);
            TextoFino.centrado(g, font, tr("pon_tableta"), vx, vy + 8, 0xFF5A626C, 0.95f);
            List<String> pista = EnvolverTexto.lineas(font, tr("pista_tableta"), 176, 1f);
            for (int i = 0; i < pista.size(); i++)
                TextoFino.dibujar(g, font, pista.get(i), 14, 200 + i * 12, 0xFFFFD27A, 1f);
            return;
        }

        cuerpoGirando(g, c, vx, vy, vr, t);
        TextoFino.ajustado(g, font, c.nombre(), 14, 196, 176, 0xFF7FD8E8, 1.45f);
        TextoFino.ajustado(g, font, c.tipo().nombre().getString() + ", "
                + TabletaMisionItem.tamano(c.tamanoMetros()), 14, 212, 176, 0xFFC8CDD3, 1.1f);
        TextoFino.dibujar(g, font, tr("distancia",
                String.format(java.util.Locale.ROOT, "%.2f", menu.distanciaUA())),
                14, 227, 0xFFFFD27A, 1.1f);
        ventana(g, c);

        // Ficha del visor: datos del cuerpo y lo que revela el análisis según su nivel.
        Composicion comp = Composicion.de(c.semilla(), c.tipo());
        // A composition and a parameter set built from the body's seed, type and size supply the
        // analysis lines and the reserve figure; the tablet's level decides how much of that
        // appears.
        Mineria.Parametros param = new Mineria.Parametros(c.semilla(), c.tipo(), c.tamanoMetros(), 4, 0, 0, 0);
        int nivel = nivelAnalisis();
        // The first four tooltip lines are fixed (name, type, mass, rotation) and the composition
        // lines follow; colours stay in a parallel list that is turned into an int array for nota.
        java.util.List<String> textos = new java.util.ArrayList<>(java.util.List.of(
                c.nombre(), c.tipo().nombre().getString(),
                tr("ficha_masa", String.format(java.util.Locale.ROOT, "%.1f", c.masaMegatoneladas())),
                tr("ficha_rotacion", String.format(java.util.Locale.ROOT, "%.1f", c.rotacionHoras()))));
        java.util.List<Integer> colores = new java.util.ArrayList<>(java.util.List.of(
                0xFF7FD8E8, 0xFFC8CDD3, 0xFF8A919B, 0xFF8A919B));
        for (Composicion.Linea l : comp.ficha(nivel, param.reserva())) {
            textos.add(l.texto());
            colores.add(l.color());
        }
        nota(mxf, myf, vx - vr - 6, vy - vr - 6, vx + vr + 7, vy + vr + 7,
                textos.toArray(new String[0]), colores.stream().mapToInt(Integer::intValue).toArray());
        // Selector de mineral: solo con la mejora de prospección y en reposo.
        selectores.clear();
        if (menu.estado() == PlataformaBE.Estado.REPOSO
                && menu.plataforma.mejoras().efectos().prospeccion()) {
            List<Mineria.Mineral> reveladas = menu.plataforma.mineralesRevelados();
            Mineria.Mineral elegido = menu.plataforma.objetivoProspeccion();
            if (!reveladas.isEmpty()) {
                TextoFino.ajustado(g, font, tr("prospeccion",
                        elegido == null ? tr("prospeccion_libre") : elegido.nombre().getString()),
                        110, 60 + 14, 88, elegido == null ? 0xFF8A919B : 0xFF8FE3A8, 0.85f);
                // Icons sit in a row starting at x 110, stepping 13, at y 56; the selected mineral
                // gets a green border.
                for (int k = 0; k < reveladas.size(); k++) {
                    Mineria.Mineral m = reveladas.get(k);
                    int x0 = 110 + k * 13, y0 = 70 - 14;
                    g.fill(x0 - 1, y0 - 1, x0 + 14, y0 + 14, m == elegido ? 0xFF8FE3A8 : 0xFF2A2F37);
                    g.fill(x0, y0, x0 + 13, y0 + 13, 0xFF0F1217);
                    vista.iconoDe(m, x0, y0);
                    selectores.add(new int[]{x0, y0, x0 + 13, y0 + 13, m.ordinal()});
                    // The mineral colour is forced opaque with an OR of 0xFF000000; the third line
                    // is empty unless the mineral is the one selected.
                    nota(mxf, myf, x0, y0, x0 + 13, y0 + 13, new String[]{m.nombre().getString(),
                            tr("prospeccion_ayuda"), m == elegido ? tr("prospeccion_quitar") : ""},
                            new int[]{0xFF000000 | (m.color() & 0xFFFFFF), 0xFFC8CDD3, 0xFF8A919B});
                }
            }
        }
        // Badge colour depends on the level: grey at 0, cyan at 1, green above; from level 2 a
        // five-box rating is added.
        TextoFino.dibujar(g, font, tr("comp_badge." + nivel), 14, 240 + 14, nivel == 0 ? 0xFF6A727C : nivel == 1 ? 0xFF9FE7F0 : 0xFF8FE3A8, 0.85f);
        if (nivel >= 2) {
            // The rating uses the smaller of reserve and capacity, and the oxygen that today's
            // distance requires.
            int estrellas = comp.estrellas(Math.min(param.reserva(), param.capacidad()),
                    PlanMision.de(c.distanciaATierra(diasMundo())).oxigenoMb());
            for (int k = 0; k < 5; k++) g.fill(150 + k * 9, 240 + 14, 156 + k * 9, 240 + 20, k < estrellas ? 0xFFFFD27A : 0xFF2A2F37);
            nota(mxf, myf, 14, 240 + 12, 196, 240 + 22,
                    new String[]{tr("comp_rentabilidad"), estrellas + " / 5"},
                    new int[]{0xFFFFD27A, 0xFFC8CDD3});
        }
    }

    /**
     * Cuándo abre la próxima ventana barata y cuánto oxígeno ahorra esperarla;
     * si no compensa, avisa de que ahora ya vale.
     */
    private void ventana(GuiGraphics g, CuerpoMenor c) {
        double hoy = diasMundo();
        SistemaSolar.Ventana v = SistemaSolar.mejorVentana(c, hoy, 80);
        PlanMision ahora = PlanMision.de(c.distanciaATierra(hoy));
        PlanMision mejor = PlanMision.de(v.distanciaUA());
        // Oxygen saving as a percentage: 1000 mB now and 900 mB at the window gives 10. A current
        // value of zero or less yields 0, avoiding the division.
        int ahorra = ahora.oxigenoMb() <= 0 ? 0
                : Math.round(100f * (ahora.oxigenoMb() - mejor.oxigenoMb()) / ahora.oxigenoMb());
        // A window 3 days away that saves only 1 % still reads launch now.
        if (v.dia() - hoy < 0.5 || ahorra < 2) {   // ≥0,5 d y ≥2 % o no molesta
            TextoFino.dibujar(g, font, tr("ventana_ahora"), 14, 242, 0xFF8FE3A8, 1f);
            return;
        }
        // The wait is rounded to whole days, and the saving is given as the same percentage
        // computed above.
        TextoFino.ajustado(g, font, tr("ventana_en", Math.round(v.dia() - hoy), ahorra),
                14, 242, 176, 0xFF9FE7FF, 1f);
    }

    /** Pocas estrellas que parpadean en el fondo del visor. */
    private void estrellasVisor(GuiGraphics g, int x0, int y0, int x1, int y1, float t) {
        // A fixed seed places the same 26 stars every frame and only their brightness follows t;
        // every star draws its random float so the sequence stays aligned.
        Random r = new Random(77);
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 26; i++) {
                int x = x0 + 2 + r.nextInt(x1 - x0 - 4), y = y0 + 2 + r.nextInt(y1 - y0 - 4);
                float parpadeo = 0.55f + 0.45f * net.minecraft.util.Mth.sin(t * (1.2f + r.nextFloat()) + i);
                DibujoGui.rect(g, x, y, x + 2, y + 2, DibujoGui.alfa(0xFFFFFFFF, Math.round(110 * parpadeo)));
            }
        });
    }

    /**
     * Cuerpo en el visor: esfera sombreada con luz desde arriba a la izquierda y
     * manchas que giran, o núcleo con cola si es un cometa.
     */
    private void cuerpoGirando(GuiGraphics g, CuerpoMenor c, int cx, int cy, int r, float t) {
        // The body type's colour tints both the comet nucleus and the shaded sphere.
        int base = c.tipo().color();
        if (c.tipo() == TipoCuerpo.COMETA) {
            DibujoGui.brilloSuave(g, cx - 4, cy + 4, 26, 0xFF9FE7FF, 60);
            // Cola: más fuerte cerca del núcleo y más ancha hacia fuera.
            DibujoGui.lote(g, () -> {
                for (int i = 0; i < 40; i++) {
                    // The tail has 40 slices that widen from 3 to 17, fade from alpha 150, and
                    // drift 52 right and 46 up with a small wave.
                    float u = i / 40f, ancho = 3 + 14 * u;
                    int a = Math.round(150 * (1 - u));
                    int x = Math.round(cx + 8 + u * 52), y = Math.round(cy - 8 - u * 46 + net.minecraft.util.Mth.sin(t * 2 + i * 0.4f) * 1.5f * u);
                    DibujoGui.rect(g, x - Math.round(ancho / 2), y - 2, x + Math.round(ancho / 2), y + 2, DibujoGui.alfa(0xFFBFEFFF, a));
                }
            });
            // Núcleo y su brillo.
            DibujoGui.disco(g, cx - 4, cy + 4, 9, DibujoGui.mezcla(base, 0xFF000000, 0.15f));
            DibujoGui.brillo(g, cx - 7, cy + 1, 4, 0xFFFFFFFF);
            return;
        }
        // La bola: cada franja se ilumina según su profundidad en la esfera.
        DibujoGui.lote(g, () -> {
            for (int dy = -r; dy <= r; dy++) {
                // Half-width of the disc at row dy; each row is filled in 3-pixel strips, and each
                // strip is shaded from its centre.
                int mitad = (int) Math.sqrt(r * r - dy * dy);
                for (int x = -mitad; x < mitad; x += 3) {
                    // Sphere normal at the strip centre, with nz from unit length. The light
                    // vector (−0.5, −0.6, 0.62), with y growing downward, comes from the upper
                    // left. At the centre, luz is 0.62, so the blend reaches 0.12 + 0.88·0.62 ≈
                    // 0.67 toward the body colour.
                    float nx = (x + 1.5f) / r, ny = dy / (float) r;
                    float nz = net.minecraft.util.Mth.sqrt(Math.max(0, 1 - nx * nx - ny * ny));
                    // Luz desde arriba a la izquierda.
                    float luz = Math.max(0, -0.5f * nx - 0.6f * ny + 0.62f * nz);
                    DibujoGui.rect(g, cx + x, cy + dy, cx + Math.min(mitad, x + 3), cy + dy + 1,
                            DibujoGui.mezcla(0xFF05070A, base, 0.12f + 0.88f * luz));
                }
            }
        });
        // Manchas que DELATAN la rotación: varían de tamaño y viran a sombra.
        Random rnd = new Random(c.semilla());
        float giro = t * 28f;
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 12; k++) {
                float lon = (float) Math.toRadians(rnd.nextInt(360) + giro);
                float lat = (float) Math.toRadians(rnd.nextInt(130) - 65);
                int tam = 3 + rnd.nextInt(6);
                // vis measures how much a spot faces the viewer; spots under 0.2 are on or near
                // the far side and are skipped. Spot radius shrinks with vis toward the limb, down
                // to a minimum of 2.
                float vis = net.minecraft.util.Mth.cos(lat) * net.minecraft.util.Mth.cos(lon);
                if (vis < 0.2f) continue;
                int x = Math.round(cx + r * net.minecraft.util.Mth.cos(lat) * net.minecraft.util.Mth.sin(lon));
                int y = Math.round(cy - r * net.minecraft.util.Mth.sin(lat));
                int rr = Math.max(2, Math.round(tam * vis));
                for (int dy = -rr; dy <= rr; dy++) {
                    int m = (int) Math.sqrt(rr * rr - dy * dy);
                    DibujoGui.rect(g, x - m, y + dy, x + m + 1, y + dy + 1,
                            DibujoGui.alfa(DibujoGui.mezcla(base, 0xFF000000, 0.5f), 150));
                }
                // Brillo de la cara al sol.
                DibujoGui.rect(g, x - rr, y - rr, x, y - rr + 1, DibujoGui.alfa(0xFFFFFFFF, 40));
            }
        });
        // A dark one-pixel ring outlines the sphere's edge.
        DibujoGui.anillo(g, cx, cy, r, DibujoGui.alfa(0xFF000000, 130), 1);
    }

    // ── 2) CONTROL: el reloj central + telemetría en vuelo ──────────

    private void centro(GuiGraphics g, float t, float pt, float restan, float desdeLanzar,
                        PlataformaBE.Estado estado, int mxf, int myf) {
        // The centre panel's frame sits at fine 204..398 by 40..258, with its dark interior two
        // pixels in.
        g.fill(204, 40, 398, 258, FILO);
        g.fill(206, 42, 396, 256, 0xFF06080B);
        reloj(g, t, restan, desdeLanzar, estado);

        // ¿Estamos en la pantalla de vuelo o en la de despegue?
        boolean telemetria = desdeLanzar > 6.5f;
        // Telemetry replaces the scene 6.5 s after launch, the same moment the clock switches from
        // T+ to mission time. The clip is given in GUI pixels, half of the fine interior 206..396
        // by 42..256, and the finally block releases it even if drawing throws.
        DibujoGui.recortar(g, 103, 21, 198, 128);
        try {
            if (telemetria) telemetria(g, t, desdeLanzar);
            else escena(g, t, restan, desdeLanzar, estado);
        } finally { DibujoGui.soltarRecorte(g); }

        // Gauge capacities of 192000 and 64000 mB are fixed here; both the fill and the request
        // line are fractions of them.
        medidor(g, 210, 84, 240, 234, menu.hidrogeno(), 192000, menu.hidrogenoPedido(), LH2, "LH₂",
                "plataforma.celestech.hidrogeno", t, mxf, myf);
        medidor(g, 360, 84, 390, 234, menu.oxigeno(), 64000, menu.oxigenoPedido(), LOX, "LOX",
                "plataforma.celestech.oxigeno", t, mxf, myf);
    }

    /** Reloj central: cuenta atrás, T+ del ascenso, tiempo de misión o estado en reposo. */
    private void reloj(GuiGraphics g, float t, float restan, float desdeLanzar, PlataformaBE.Estado estado) {
        String texto;
        int color;
        float escala = 2.4f;
        switch (estado) {
            case CUENTA_ATRAS -> {
                // The countdown shows whole seconds rounded up, so 2.3 s left reads T-03; it turns
                // red from T-03.
                int s = (int) Math.ceil(restan);
                texto = String.format(java.util.Locale.ROOT, "T-%02d", s);
                color = s <= 3 ? 0xFFFF6A5A : 0xFFFFD27A;
                // Within the last 10 s the numeral swells by up to 0.35 during the last third of
                // each second: restan 5.1 has fraction 0.1, giving +0.245, and the size drops back
                // when the next number appears.
                if (s <= 10) escala += 0.35f * Math.max(0, 1 - (restan - (float) Math.floor(restan)) * 3);
            }
            // In flight the clock uses its large scale only for the T+ seconds; after 6.5 s it
            // shrinks to 1.35 to fit the longer mission-time text.
            case EN_VUELO -> {
                // T+ durante el ascenso; después, el tiempo que le queda a la misión.
                texto = desdeLanzar < 6.5f
                        ? "T+" + String.format(java.util.Locale.ROOT, "%02d", (int) desdeLanzar)
                        : tr("en_vuelo", tiempo(menu.segundosRestantes()));
                color = 0xFFFFD27A;
                if (desdeLanzar >= 6.5f) escala = 1.35f;
            }
            default -> {
                // When idle, the clock shows ready or waiting according to the reason, at 1.9
                // scale.
                boolean ok = menu.motivo() == PlataformaBE.Motivo.OK;
                texto = ok ? tr("reloj_listo") : tr("reloj_espera");
                color = ok ? 0xFF8FE3A8 : 0xFF8A919B;
                escala = 1.9f;
            }
        }
        TextoFino.centrado(g, font, texto, CX, 40 + 8, color, escala);
    }

    /** Pantalla de despegue: pad, torre y cohete. */
    private void escena(GuiGraphics g, float t, float restan, float desdeLanzar, PlataformaBE.Estado estado) {
        boolean cuenta = estado == PlataformaBE.Estado.CUENTA_ATRAS;
        boolean vuelo = estado == PlataformaBE.Estado.EN_VUELO;
        // The flame's input, 3 − restan, rises from 0 at three seconds left to 1 at two; vibration
        // uses 4 − restan, starting a second earlier. In flight the flame is full and the shaking
        // stops.
        float llama = cuenta ? Curvas.suave(3 - restan) : (vuelo ? 1f : 0f);
        float vibra = cuenta ? Curvas.suave(4 - restan) : 0f;
        // Subida acelerada del cohete tras el despegue.
        float subida = vuelo ? 42.5f * desdeLanzar * desdeLanzar : 0f;

        g.fill(206, SUELO + 12, 396, SUELO + 18, 0xFF0B0D11);
        ChasisFino.franjaDeAviso(g, CX - 50, SUELO + 12, CX + 50, SUELO + 18);
        g.fillGradient(CX - 50, SUELO, CX + 50, SUELO + 12, 0xFF59616B, 0xFF2A3038);
        // Marca de quemado y humo del despegue.
        if (vuelo) {
            g.fill(CX - 38, SUELO, CX + 38, SUELO + 3, 0xFF14100C);
            DibujoGui.lote(g, () -> {
                for (int k = 0; k < 14; k++) {
                    // Smoke progress runs over the first 6 s of flight; puffs alternate left and
                    // right, spread outward, grow, and fade with both progress and index.
                    float u = net.minecraft.util.Mth.clamp(desdeLanzar / 6f, 0, 1);
                    float lado = (k % 2 == 0) ? -1 : 1;
                    float dist = (12 + k * 5) * Math.min(1, u * 1.6f);
                    int r = Math.round(6 + k * 1.1f + u * 10);
                    int a = Math.round(150 * (1 - u) * (1 - k / 16f));
                    int x = Math.round(CX + lado * dist), y = SUELO - 4 - Math.round((k % 3) * 3 * u);
                    for (int dy = -r / 2; dy <= r / 2; dy++) {
                        int m = (int) Math.sqrt(Math.max(0, r * r / 4f - dy * dy)) * 2;
                        DibujoGui.rect(g, x - m, y + dy, x + m, y + dy + 1, DibujoGui.alfa(0xFFB8BEC6, a));
                    }
                }
            });
        }
        torre(g, t, restan, vuelo);
        // Con el cohete ya fuera de la vista no queda nada que dibujar.
        if (vuelo && subida > 380f) return;
        // The rise is 42.5·s² fine pixels, so it passes the 380 cut-off after about 2.99 s and the
        // rocket stops being drawn, long before telemetry takes over at 6.5 s. The shake amplitude
        // is 1.6·vibra.
        float temblor = vibra * 1.6f * net.minecraft.util.Mth.sin(t * 60f);
        int desplazamiento = Math.round(-subida + temblor);
        cohete(g, t, llama, desplazamiento);
        // En reposo, los módulos que faltan se marcan como planos.
        if (!vuelo && !cuenta) modulosQueFaltan(g, t);
        // Vapour appears while any propellant is loaded and the pad is not in flight; its strength
        // is 1 when cold is missing and 0.5 otherwise.
        if (!vuelo && (menu.hidrogeno() > 0 || menu.oxigeno() > 0)) {
            vapor(g, t, 1f - (menu.sinFrio() ? 0f : 0.5f));
        }
    }

    /**
     * La “torre por construir”: cada módulo que falta como un marco PUNTEADO
     * que respira, con su número en el centro.
     */
    private void modulosQueFaltan(GuiGraphics g, float t) {
        int mascara = menu.modulos(), enCurso = menu.montandoIndice();
        // Returns at once when all four modules are installed and nothing is in progress.
        if (mascara == 0b1111 && enCurso < 0) return;
        int base = BASE, tope = BASE - ALTURA;
        // With BASE 226 and a nose at 86, the tops of modules 0..3 are 202, 170, 134 and 84. Each
        // block reaches down to the top of the one below it, and module 0 reaches 239.
        int[] cima = {base - 24, base - 56, base - 92, tope - 2};
        float respira = 0.55f + 0.45f * net.minecraft.util.Mth.sin(t * 2f * (float) Math.PI / 1.8f);
        for (int k = 0; k < 4; k++) {
            boolean instalado = ((mascara >> k) & 1) != 0 && enCurso != k;
            if (instalado) continue;
            // El velo se aclara según avanza el montaje y se oscurece al desmontar.
            float velo = enCurso == k
                    ? (menu.desmontando() ? menu.progresoMontaje() : 1f - menu.progresoMontaje())
                    : 1f;
            // Veil alpha is 235·velo; a mount halfway done gives 118.
            int y0 = cima[k], y1 = (k == 0 ? base + 13 : cima[k - 1]), x0 = 260, x1 = 340;
            g.fill(x0, y0, x1, y1, DibujoGui.alfa(0xFF06080B, Math.round(235 * velo)));
            int cian = DibujoGui.alfa(0xFF5FD0FF, Math.round(200 * respira));
            DibujoGui.lote(g, () -> {
                // Dashed outline: 3-pixel dashes every 6 pixels along each edge, in the breathing
                // cyan.
                for (int x = x0; x < x1; x += 6) { DibujoGui.rect(g, x, y0, x + 3, y0 + 1, cian); DibujoGui.rect(g, x, y1 - 1, x + 3, y1, cian); }
                for (int y = y0; y < y1; y += 6) { DibujoGui.rect(g, x0, y, x0 + 1, y + 3, cian); DibujoGui.rect(g, x1 - 1, y, x1, y + 3, cian); }
            });
            TextoFino.centrado(g, font, String.valueOf(k + 1), CX, (y0 + y1) / 2 - 5, cian, 1.4f);
        }
    }

    /** Bocanadas de vapor junto al cohete cargado. */
    private void vapor(GuiGraphics g, float t, float fuerza) {
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 7; k++) {
                // Each of the 7 puffs cycles u from 0 to 1 every 1/0.45 ≈ 2.2 s, offset by a
                // seventh. It rises 70 pixels, grows from radius 3 to 10, and fades.
                float u = (t * 0.45f + k / 7f) % 1f;
                int x = Math.round(326 + 6 * net.minecraft.util.Mth.sin(t * 1.3f + k * 2f) + u * 6);
                int y = Math.round(SUELO - 18 - u * 70);
                int r = Math.round(3 + u * 7);
                int a = Math.round(95 * (1 - u) * fuerza);
                for (int dy = -r; dy <= r; dy++) {
                    int m = (int) Math.sqrt(r * r - dy * dy);
                    DibujoGui.rect(g, x - m, y + dy, x + m + 1, y + dy + 1, DibujoGui.alfa(0xFFEAF4FF, a));
                }
            }
        });
    }

    /** Torre con 4 brazos que se retiran uno a uno durante la cuenta atrás. */
    private void torre(GuiGraphics g, float t, float restan, boolean vuelo) {
        int x0 = TORRE_X0, x1 = TORRE_X1;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, 90, x0 + 2, SUELO, 0xFF515965);
            DibujoGui.rect(g, x1 - 2, 90, x1, SUELO, 0xFF515965);
            // Cross bracing every 18 pixels, from the ground up to 96.
            for (int y = SUELO; y > 96; y -= 18) {
                DibujoGui.linea(g, x0 + 2, y, x1 - 2, y - 18, 0xFF3A414B);
                DibujoGui.linea(g, x1 - 2, y, x0 + 2, y - 18, 0xFF3A414B);
                DibujoGui.rect(g, x0, y - 1, x1, y, 0xFF454C57);
            }
            // Plataforma y brazos hidráulicos.
            DibujoGui.rect(g, x0 - 3, 86, x1 + 3, 90, 0xFF2A3038);
            for (int k = 0; k < 4; k++) {
                // Arm k starts retracting when 7 − k seconds are left: arm 0 at 7, arm 3 at 4.
                float retirado = vuelo ? 1f : Curvas.suave(7 - k - restan);
                // When no countdown time is left outside flight, as on an idle pad, the arms stay
                // out instead of taking the value for 7 − k.
                if (restan <= 0 && !vuelo) retirado = 0;
                // Full length is the gap from the tower at 336 to the rocket's side at 322, which
                // is 14 fine pixels.
                int largo = Math.round((x0 - (CX + 22)) * (1 - retirado));
                int y = 112 + k * 28;
                DibujoGui.rect(g, x0 - largo, y, x0, y + 4, 0xFF6B7380);
                DibujoGui.rect(g, x0 - largo, y + 4, x0, y + 5, 0xFF2A3038);
                if (largo > 3) DibujoGui.rect(g, x0 - largo - 2, y - 1, x0 - largo, y + 5, 0xFFFF9A3A);
            }
        });
        // Luz roja de la torre, parpadeando.
        if (((int) (t * 2f)) % 2 == 0) DibujoGui.brillo(g, (x0 + x1) / 2, 84, 5, 0xFFFF4A3A);
    }

    /** El cohete: llamas, aletas, toberas, cuerpo, ojiva y depósitos con su nivel. */
    private void cohete(GuiGraphics g, float t, float llama, int dy) {
        // dy from the scene moves the whole rocket; at rest the base is at 226, the nose 140
        // higher, and the cylindrical body starts 32 below the nose.
        int cx = CX, base = BASE + dy, tope = base - ALTURA;
        int mitad = 22, cuerpo0 = tope + 32;
        if (llama > 0.02f) {
            // Tres motores con chorro escalonado.
            DibujoGui.lote(g, () -> {
                for (int m = -1; m <= 1; m++) {
                    int mx = cx + m * 12;
                    // Each of the three engines flickers between 85 and 100 % of a jet that grows
                    // from 30 to 80 pixels with the flame; colour runs white-yellow, orange, then
                    // red along the jet.
                    float largo = (30 + 50 * llama) * (0.85f + 0.15f * net.minecraft.util.Mth.sin(t * 40f + m * 3));
                    for (int i = 0; i < largo; i += 2) {
                        float u = i / largo;
                        int w = Math.round((7 - 5 * u) * (0.6f + 0.4f * llama));
                        int color = u < 0.3f ? 0xFFFFF3C4 : u < 0.65f ? 0xFFFFB03A : 0xFFE85A1A;
                        DibujoGui.rect(g, mx - w, base + 10 + i, mx + w + 1, base + 12 + i,
                                DibujoGui.alfa(color, Math.round(235 * (1 - u * 0.85f))));
                    }
                }
            });
            DibujoGui.brilloSuave(g, cx, base + 22, 40, 0xFFFFB03A, Math.round(90 * llama));
        }

        DibujoGui.lote(g, () -> {
            // Aletas laterales.
            for (int i = 0; i < 30; i++) {
                int w = Math.round(i * 0.5f);
                DibujoGui.rect(g, cx - mitad - w, base - 30 + i, cx - mitad, base - 29 + i, 0xFF39414B);
                DibujoGui.rect(g, cx + mitad, base - 30 + i, cx + mitad + w, base - 29 + i, 0xFF2A3038);
            }
            // Tobera y campana.
            for (int m = -1; m <= 1; m++) {
                DibujoGui.rect(g, cx + m * 12 - 6, base, cx + m * 12 + 7, base + 10, 0xFF22272E);
                DibujoGui.rect(g, cx + m * 12 - 4, base + 8, cx + m * 12 + 5, base + 10, llama > 0.05f ? 0xFFFFC98A : 0xFF0C0E11);
            }
            // Cuerpo en tres tonos para dar volumen.
            DibujoGui.rect(g, cx - mitad, cuerpo0, cx - mitad / 3, base, 0xFFE4E8EE);
            DibujoGui.rect(g, cx - mitad / 3, cuerpo0, cx + mitad / 3, base, 0xFFC4CAD3);
            DibujoGui.rect(g, cx + mitad / 3, cuerpo0, cx + mitad, base, 0xFF8E96A2);
            for (int i = 0; i < 32; i++) {
                float u = i / 31f;
                int w = Math.round(mitad * (float) Math.pow(u, 0.62f));
                DibujoGui.rect(g, cx - w, tope + i, cx - w / 3, tope + i + 1, 0xFFE4E8EE);
                DibujoGui.rect(g, cx - w / 3, tope + i, cx + w / 3, tope + i + 1, 0xFFC4CAD3);
                DibujoGui.rect(g, cx + w / 3, tope + i, cx + w, tope + i + 1, 0xFF8E96A2);
            }
            // Bandas de color y junta entre etapas.
            DibujoGui.rect(g, cx - mitad, cuerpo0 + 6, cx + mitad, cuerpo0 + 12, 0xFFE8761C);
            DibujoGui.rect(g, cx - mitad, base - 18, cx + mitad, base - 12, 0xFFE8761C);
            DibujoGui.rect(g, cx - mitad, cuerpo0 + 54, cx + mitad, cuerpo0 + 55, 0xFF6C7480);
        });

        // Ojo de buey bajo el morro.
        DibujoGui.disco(g, cx, cuerpo0 - 8, 5, 0xFF1A2A3A);
        DibujoGui.brillo(g, cx - 2, cuerpo0 - 10, 2, 0xFF7FD8E8);

        // Las dos columnas de propelente: H₂ a la izquierda, O₂ a la derecha.
        int ty0 = cuerpo0 + 18, ty1 = base - 22, alto = ty1 - ty0;
        g.fill(cx - 19, ty0 - 1, cx + 19, ty1 + 1, 0xFF14181E);
        // The columns show fill relative to the requested amount, capped at 1, and stay empty with
        // no request; at rest the column area is 68 pixels tall.
        float h = menu.hidrogenoPedido() > 0 ? Math.min(1f, (float) menu.hidrogeno() / menu.hidrogenoPedido()) : 0f;
        float o = menu.oxigenoPedido() > 0 ? Math.min(1f, (float) menu.oxigeno() / menu.oxigenoPedido()) : 0f;
        int hy = ty1 - Math.round(alto * h), oy = ty1 - Math.round(alto * o);
        if (h > 0) g.fillGradient(cx - 17, hy, cx - 1, ty1, DibujoGui.alfa(0xFFD8ECFF, 235), DibujoGui.mezcla(0xFFD8ECFF, 0xFF000000, 0.5f));
        if (o > 0) g.fillGradient(cx + 1, oy, cx + 17, ty1, DibujoGui.alfa(0xFF9CCBFF, 235), DibujoGui.mezcla(0xFF9CCBFF, 0xFF000000, 0.5f));
        if (h > 0.01f) g.fill(cx - 17, hy, cx - 1, hy + 1, 0xFFFFFFFF);
        if (o > 0.01f) g.fill(cx + 1, oy, cx + 17, oy + 1, 0xFFFFFFFF);
        g.fill(cx - 1, ty0, cx + 1, ty1, 0xFF14181E);
        TextoFino.centrado(g, font, "CT", cx, tope + 36, 0xFF39414B, 0.9f);
    }

    /** Depósito con su nivel y la línea del PEDIDO marcada. */
    private void medidor(GuiGraphics g, int x0, int y0, int x1, int y1, int cantidad, int capacidad,
                         int pedido, int color, String corto, String clave, float t, int mxf, int myf) {
        TextoFino.centrado(g, font, corto, (x0 + x1) / 2f, y0 - 12, color, 1.15f);
        // The tank fill is amount over capacity, capped at 1.
        InstrumentosFinos.deposito(g, x0, y0, x1, y1, Math.min(1f, (float) cantidad / capacidad), color, t);
        if (pedido > 0) {
            int alto = (y1 - 4) - (y0 + 4);
            // The request line sits at the same fraction inside a 4-pixel inset: 32000 of 64000 on
            // the 84..234 gauge puts it 71 above 230, at 159. It is green once the amount reaches
            // the request.
            int y = (y1 - 4) - Math.round(alto * Math.min(1f, (float) pedido / capacidad));
            g.fill(x0 - 5, y, x1 + 5, y + 2, cantidad >= pedido ? 0xFF8FE3A8 : 0xFFFF6A5A);
            g.fill(x0 - 5, y - 2, x0 - 1, y + 4, cantidad >= pedido ? 0xFF8FE3A8 : 0xFFFF6A5A);
        }
        TextoFino.centrado(g, font, Numeros.miles(cantidad), (x0 + x1) / 2f, y1 + 4, 0xFFC8CDD3, 1f);
        if (pedido > 0) TextoFino.centrado(g, font, tr("pide", Numeros.miles(pedido)),
                (x0 + x1) / 2f, y1 + 15, cantidad >= pedido ? 0xFF8FE3A8 : 0xFFFF6A5A, 0.8f);
        // Ficha del depósito.
        nota(mxf, myf, x0 - 6, y0 - 14, x1 + 6, y1 + 26,
                new String[]{tr(clave.substring("plataforma.celestech.".length())),
                        Numeros.miles(cantidad) + " / " + Numeros.miles(capacidad) + " mB ("
                                + Math.round(100f * cantidad / capacidad) + " %)",
                        pedido > 0 ? tr("pide", Numeros.miles(pedido)) : tr("sin_plan")},
                new int[]{color, 0xFFC8CDD3, pedido > 0 && cantidad < pedido ? 0xFFFF6A5A : 0xFF8A919B});
    }

    /** Avance de la nave: el del plan de minería si lo hay; si no, el que da el menú. */
    private float avanceReal(float desdeLanzar) {
        Mineria.Parametros mision = menu.plataforma.mineria();
        // Without a mining plan, the menu's flight progress is used; with one, progress comes from
        // the plan, the retreat marker and the elapsed ticks.
        if (mision == null) return menu.avanceVuelo();
        return Mineria.avance(mision, menu.plataforma.retirada(), desdeLanzar * 20f);
    }

    /** Pantalla de vuelo: el trayecto dibujado, ninguna textura. */
    private void telemetria(GuiGraphics g, float t, float desdeLanzar) {
        float avance = avanceReal(desdeLanzar);
        CuerpoMenor c = cuerpo();
        int color = c == null ? 0xFFC8CDD6 : c.tipo().color();

        // Estrellas del fondo, parpadeando despacio.
        DibujoGui.lote(g, () -> {
            // Fixed seed 1234 keeps the 70 background stars in place; only their brightness
            // changes.
            var r = new java.util.Random(1234);
            for (int i = 0; i < 70; i++) {
                int x = 208 + r.nextInt(186), y = 78 + r.nextInt(176);
                DibujoGui.rect(g, x, y, x + 2, y + 2,
                        DibujoGui.alfa(0xFFFFFFFF, Math.round(90 * (0.5f + 0.5f * net.minecraft.util.Mth.sin(t * (1 + r.nextFloat()) + i)))));
            }
        });

        int tx = 276, ty = 204, bx = 334, by = 122;
        // Las dos trayectorias, de ida y de regreso.
        for (int fase = 0; fase < 2; fase++) {
            // The outbound curve bends through a point 94 above Earth; the return curve bends
            // through a point 88 below the body. Dots at every second of 40 steps give 21 per
            // curve.
            float cxp = fase == 0 ? tx - 14 : bx - 12, cyp = fase == 0 ? ty - 94 : by + 88;
            int f = fase;
            DibujoGui.lote(g, () -> {
                for (int i = 0; i <= 40; i += 2) {
                    float u1 = i / 40f;
                    float x1 = (1 - u1) * (1 - u1) * tx + 2 * (1 - u1) * u1 * cxp + u1 * u1 * bx;
                    float y1 = (1 - u1) * (1 - u1) * ty + 2 * (1 - u1) * u1 * cyp + u1 * u1 * by;
                    DibujoGui.rect(g, Math.round(x1) - 1, Math.round(y1) - 1, Math.round(x1) + 1, Math.round(y1) + 1,
                            f == 0 ? 0xFF4F9FBF : 0xFFBF8F4F);
                }
            });
        }

        // Tierra y el destino.
        DibujoGui.disco(g, tx, ty, 15, 0xFF1E5FA8);
        DibujoGui.disco(g, tx - 4, ty - 4, 6, 0xFF3F8F4F);
        DibujoGui.disco(g, tx + 6, ty + 5, 4, 0xFF3F8F4F);
        DibujoGui.anillo(g, tx, ty, 15, 0x66FFFFFF, 1);
        DibujoGui.disco(g, bx, by, 9, color);
        DibujoGui.disco(g, bx - 3, by - 3, 4, DibujoGui.mezcla(color, 0xFFFFFFFF, 0.35f));

        // La nave: ida, minado alrededor del cuerpo, regreso.
        float x, y;
        String fase;
        // Progress splits into phases: 0..0.45 outbound along the first curve, 0.45..0.55 one full
        // loop of radius 14 around the body, then the return curve with u running from 1 back to
        // 0, from the body toward Earth. Example: 0.5 gives an angle of π, placing the ship left
        // of the body.
        if (avance < 0.45f) {
            float u = Curvas.suave(avance / 0.45f);
            x = (1 - u) * (1 - u) * tx + 2 * (1 - u) * u * (tx - 14) + u * u * bx;
            y = (1 - u) * (1 - u) * ty + 2 * (1 - u) * u * (ty - 94) + u * u * by;
            fase = tr("fase_ida");
        } else if (avance < 0.55f) {
            float a = (avance - 0.45f) * 10f * 6.283f;
            x = bx + 14 * net.minecraft.util.Mth.cos(a);
            y = by + 14 * net.minecraft.util.Mth.sin(a);
            fase = tr("fase_mineria");
        } else {
            float u = 1 - Curvas.suave((avance - 0.55f) / 0.45f);
            x = (1 - u) * (1 - u) * tx + 2 * (1 - u) * u * (bx - 12) + u * u * bx;
            y = (1 - u) * (1 - u) * ty + 2 * (1 - u) * u * (by + 88) + u * u * by;
            fase = tr("fase_regreso");
        }
        DibujoGui.brilloSuave(g, Math.round(x), Math.round(y), 12, 0xFFFFD27A, 150);
        DibujoGui.disco(g, Math.round(x), Math.round(y), 3, 0xFFFFFFFF);

        TextoFino.ajustado(g, font, fase, 248, 84, 78, 0xFFFFD27A, 1.1f);
        // Tiempo hasta la llegada o, acabada la minería, lo que va a bordo.
        Mineria.Parametros mision = menu.plataforma.mineria();
        // Before arrival, the remaining travel time is shown; after mining ends, the cargo total
        // is shown; in between, nothing is printed.
        if (mision != null) {
            float ticks = desdeLanzar * 20f;
            int fin = Mineria.finMineria(mision, menu.plataforma.retirada());
            if (ticks < mision.ticksIda()) {
                TextoFino.ajustado(g, font, tr("min_llegada",
                        tiempo((int) ((mision.ticksIda() - ticks) / 20f))), 248, 97, 78, 0xFFC8CDD3, 0.9f);
            } else if (ticks >= fin) {
                TextoFino.ajustado(g, font, tr("min_a_bordo",
                        Numeros.miles(Mineria.inventario(mision, menu.plataforma.retirada(), Integer.MAX_VALUE).total())),
                        248, 97, 78, 0xFF8FE3A8, 0.9f);
            }
        }
        // Distancia aproximada (millones de km) y velocidad según el avance.
        double distMkm = menu.distanciaUA() * 149.6 * Math.sin(Math.PI * avance);
        // Distance uses 149.6 million km per AU times sin(π·progress), peaking halfway; speed
        // reads 38 at either end and 12 at the midpoint.
        int v = Math.round(12 + 26 * Math.abs(net.minecraft.util.Mth.cos((float) (Math.PI * avance))));
        TextoFino.ajustado(g, font, tr("telemetria_dist",
                String.format(java.util.Locale.ROOT, "%.1f", distMkm)), 260, 232, 96, 0xFFC8CDD3, 0.9f);
        TextoFino.ajustado(g, font, tr("telemetria_vel", v), 260, 232 + 12, 96, 0xFF8A919B, 0.9f);
        // The number of lit bars is 4 − ⌊1.6·progress⌋: progress 0.5 keeps all 4 lit, and 0.7
        // leaves 3.
        for (int i = 0; i < 4; i++) {
            int h = 5 + i * 4;
            DibujoGui.rect(g, 330 + i * 5, 96 - h + 8, 333 + i * 5, 104,
                    i < 4 - (int) (avance * 1.6f) ? 0xFF8FE3A8 : 0xFF2A3038);
        }
    }

    // ── 3) LISTA DE COMPROBACIÓN ──────────────

    private void lista(GuiGraphics g, float t, PlataformaBE.Estado estado, PlataformaBE.Motivo motivo,
                       int mxf, int myf) {
        TextoFino.dibujar(g, font, tr("lista"), 412, 42, 0xFF8A919B, 1f);
        TextoFino.derecha(g, font, tr("misiones", menu.misiones()), 586, 42, 0xFF8A919B, 1f);

        boolean cuenta = estado == PlataformaBE.Estado.CUENTA_ATRAS;
        // Seven checks in the same order as the key and detail arrays; the energy row uses the
        // same 0.025 threshold as sinEnergia.
        boolean[] ok = {
                motivo != PlataformaBE.Motivo.NO_FORMADA,
                menu.modulos() == 0b1111 && menu.montandoIndice() < 0,
                cuerpo() != null,
                menu.hidrogenoPedido() > 0 && menu.hidrogeno() >= menu.hidrogenoPedido(),
                menu.oxigenoPedido() > 0 && menu.oxigeno() >= menu.oxigenoPedido(),
                menu.energia() >= 0.025f,
                !menu.sinFrio()};
        String[] clave = {"sis_estructura", "sis_cohete", "sis_objetivo",
                "sis_hidrogeno", "sis_oxigeno", "sis_energia", "sis_frio"};
        String[] detalle = {
                tr("det_estructura"), tr("det_cohete", Integer.bitCount(menu.modulos())),
                tr("det_objetivo"),
                tr("det_hidrogeno", Numeros.miles(menu.hidrogeno()), Numeros.miles(menu.hidrogenoPedido())),
                tr("det_oxigeno", Numeros.miles(menu.oxigeno()), Numeros.miles(menu.oxigenoPedido())),
                tr("det_energia", Math.round(menu.energia() * 100)),
                tr("det_frio")};
        // En vuelo, todo cuenta como GO.
        boolean vuelo = estado == PlataformaBE.Estado.EN_VUELO;
        for (int i = 0; i < ok.length; i++) {
            // Rows are 18 tall and spaced 20 apart from y 54, so the last one ends at 192,
            // alternating two dark shades.
            int y = 54 + i * 20;
            // In flight every row reads GO, whatever its check says.
            boolean go = ok[i] || vuelo;
            int color = go ? 0xFF8FE3A8 : 0xFFFF6A5A;
            g.fill(410, y, 590, y + 18, (i & 1) == 0 ? 0xFF0C0F13 : 0xFF090B0E);
            // During the countdown each LED flashes white half the time, with its phase shifted by
            // the row index.
            boolean parpadeo = cuenta && net.minecraft.util.Mth.sin(t * 8f + i) > 0f;
            InstrumentosFinos.led(g, 424, y + 9, 4, parpadeo ? 0xFFFFFFFF : color, go);
            TextoFino.ajustado(g, font, tr(clave[i]), 436, y + 4, 92, go ? 0xFFC8CDD3 : 0xFFB06A62, 1.1f);
            TextoFino.derecha(g, font, go ? "GO" : "NO GO", 582, y + 4, color, 1.1f);
            nota(mxf, myf, 410, y, 590, y + 18,
                    new String[]{tr(clave[i]), detalle[i]}, new int[]{color, 0xFFC8CDD3});
        }
    }

    // ── 4) BOTÓN DE LANZAMIENTO SEGURO ─────────────────────────────────

    private void boton(GuiGraphics g, float t, PlataformaBE.Estado estado, PlataformaBE.Motivo motivo,
                       boolean listo, boolean retirable, boolean recogible) {
        boolean cuenta = estado == PlataformaBE.Estado.CUENTA_ATRAS;
        boolean vuelo = estado == PlataformaBE.Estado.EN_VUELO;
        boolean armable = listo || retirable;

        // Placa del botón.
        g.fill(BX0 - 4, BY0 - 4, BX1 + 4, BY1 + 4, 0xFF0A0C10);
        g.fill(BX0 - 2, BY0 - 2, BX1 + 2, BY1 + 2, 0xFF3C424C);
        g.fill(BX0, BY0, BX1, BY1, 0xFF14171C);

        int x0 = BX0 + 8, y0 = BY0 + 8, x1 = BX1 - 8, y1 = BY1 - 8;
        int base, borde;
        String texto;
        // Label priority: abort during the countdown, then launch or retreat when armable, then
        // collect, then a passive label.
        if (cuenta) {
            // ABORTAR: rojo que respira acelerado.
            float p = 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 9f);
            base = DibujoGui.mezcla(0xFF7A1010, 0xFFFF3A2A, p);
            borde = 0xFFFF8A7A;
            texto = tr("abortar");
        } else if (armable) {
            // ARMADO: naranja que late.
            float p = 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 3.5f);
            base = DibujoGui.mezcla(0xFF8A3A08, 0xFFFF8A1A, 0.4f + 0.6f * p);
            borde = 0xFFFFC98A;
            texto = tr(retirable ? "retirar" : "lanzar");
        } else if (recogible) {
            float p = 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 3f);
            base = DibujoGui.mezcla(0xFF0E5560, 0xFF22B8C8, 0.4f + 0.6f * p);
            borde = CIAN_SUAVE;
            texto = tr("recoger");
        } else {
            // Passive labels: retreating once a retreat is marked, en route before the outbound
            // ticks pass, away after that, and a greyed launch when idle.
            base = vuelo ? 0xFF4A3A18 : 0xFF2A2F37;
            borde = 0xFF555D68;
            // Sin acción posible: retirándose, en ruta, fuera o esperando.
            boolean retirando = vuelo && menu.plataforma.retirada() >= 0;
            texto = retirando ? tr("retirando")
                    : vuelo
                            ? (menu.plataforma.mineria() != null
                                    && menu.ticksDesdeLanzamiento()
                                            < menu.plataforma.mineria().ticksIda()
                                    ? tr("en_ruta")
                                    : tr("fuera"))
                            : tr("lanzar");
        }
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, borde);
        g.fillGradient(x0, y0, x1, y1, DibujoGui.mezcla(base, 0xFFFFFFFF, 0.18f), DibujoGui.mezcla(base, 0xFF000000, 0.3f));

        // Progreso de la pulsación larga.
        float mantenido = mantenidoDesde < 0 ? 0
                : Math.min(1f, (System.nanoTime() - mantenidoDesde) / 1_000_000_000f / MANTENER);
        // Hold progress is elapsed time over MANTENER, capped at 1, so 0.6 s held fills half the
        // bar and the glow.
        if (mantenido > 0) {
            g.fill(x0, y1 - 6, x0 + Math.round((x1 - x0) * mantenido), y1, 0xFFFFF3C4);
            g.fill(x0, y0, x0 + Math.round((x1 - x0) * mantenido), y0 + 2, DibujoGui.alfa(0xFFFFFFFF, 160));
            DibujoGui.brilloSuave(g, (x0 + x1) / 2, (y0 + y1) / 2, 60, 0xFFFFC24D, Math.round(120 * mantenido));
        }
        // Labels longer than nine characters drop from 1.9 to 1.5 scale so they fit on the button.
        TextoFino.centrado(g, font, texto, (x0 + x1) / 2f, y0 + 6,
                armable || cuenta || recogible ? 0xFFFFFFFF : 0xFF7C848F,
                texto.length() > 9 ? 1.5f : 1.9f);
        if (recogible) TextoFino.centrado(g, font, tr("recoger_ayuda",
                Numeros.miles(menu.plataforma.unidadesEnDescarga())), (x0 + x1) / 2f, y1 - 12,
                DibujoGui.mezcla(borde, 0xFFFFFFFF, 0.3f), 0.9f);

        // The hint follows the hold: release to cancel while held, hold once the guard is above
        // 0.6, arm otherwise.
        if (armable) {
            // Pista según la pulsación y la guarda.
            TextoFino.centrado(g, font,
                    tr(mantenido > 0 ? "soltar_cancela" : guarda > 0.6f ? "mantener" : "armar"),
                    (x0 + x1) / 2f, y1 - 12, DibujoGui.mezcla(borde, 0xFFFFFFFF, 0.3f), 0.9f);
        }
        // The exact reason appears only when idle, not ready, and with nothing to collect.
        if (!listo && !cuenta && !vuelo && !recogible) {
            // El motivo exacto, en pequeño.
            String porque = net.minecraft.network.chat.Component.translatable(
                    "plataforma.celestech.motivo." + motivo.name().toLowerCase(java.util.Locale.ROOT)).getString();
            TextoFino.ajustado(g, font, porque, x0 + 6, y1 - 12, x1 - x0 - 12, 0xFF9A7068, 0.85f);
        }

        // Guarda de seguridad: persiana roja que se levanta con la guarda.
        int alto = Math.round(56 * (1 - guarda));
        // Shutter height is 56·(1 − guarda) measured from BY0 − 2, reaching BY1 when fully
        // lowered, so guarda 0.5 gives 28. It is hidden below 4 pixels and is never drawn during
        // the countdown, while collecting, or in flight unless a retreat is possible.
        if (alto > 3 && !cuenta && !recogible && (!vuelo || retirable)) {
            g.fill(BX0 - 2, BY0 - 2, BX1 + 2, BY0 - 2 + alto, DibujoGui.alfa(0xFFFF4A3A, 56));
            g.fill(BX0 - 2, BY0 - 2 + alto - 2, BX1 + 2, BY0 - 2 + alto, DibujoGui.alfa(0xFFFF8A7A, 150));
            g.fill(BX0 - 2, BY0 - 2, BX0, BY0 - 2 + alto, DibujoGui.alfa(0xFFFF8A7A, 120));
            g.fill(BX1, BY0 - 2, BX1 + 2, BY0 - 2 + alto, DibujoGui.alfa(0xFFFF8A7A, 120));
        }
    }
}

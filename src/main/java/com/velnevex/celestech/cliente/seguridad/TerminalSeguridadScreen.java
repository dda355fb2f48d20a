/*
 * Client screen for a security terminal: the player picks a permission mask and sends burn, purge
 * or revoke actions for the chip in slot 0, and the screen shows the network identity and recent
 * access attempts. containerTick advances the counters, eases the switch and level animations
 * toward mascaraPermisos, and reloads the mask whenever the slot stack changes. Clicks and preset
 * buttons edit the mask locally, and only grabar sends it. Drawing happens in a doubled "fine"
 * coordinate space, so hit tests either halve fine constants or double the mouse coordinates.
 * enMonitor can build the same screen and draw it without widgets, inventory or notes, in a
 * shorter monitor viewport.
 */
package com.velnevex.celestech.cliente.seguridad;

import com.velnevex.celestech.cliente.comun.BotonFino;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.item.ChipSeguridadItem;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.seguridad.DatosChipSeguridad;
import com.velnevex.celestech.seguridad.EpocasRed;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.RegistroIntentos;
import com.velnevex.celestech.seguridad.SeguridadRed;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;
import com.velnevex.celestech.seguridad.TerminalSeguridadMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * GUI del terminal de seguridad con tema de chasis completo.
 *
 * <ol>
 *   <li>La <b>bahía de chips</b> recibe el chip del jugador y muestra su estado
 *       y su nivel de acceso.</li>
 *   <li>La <b>topología de permisos</b> une el núcleo de la red con un
 *       interruptor por permiso.</li>
 *   <li>La <b>clave</b> es la huella de la identidad de la red, derivada del UUID
 *       del propietario del terminal. Debajo va el registro de intentos.</li>
 * </ol>
 */
public class TerminalSeguridadScreen extends PantallaFina<TerminalSeguridadMenu> implements PantallaEnMonitor {

    /**
     * GUI-scale size passed to PantallaFina. The fine drawing space is twice this, which is why
     * dibujarFondo draws a 600 by 596 frame.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 298;

    /** Altura del viewport cuando esto entra en un monitor. El menú es de {@link #ALTO}. */
    private static final int ALTO_MONITOR = 160;

    /**
     * Palette shared by all the drawing helpers below, as packed colour ints in the form g.fill
     * and DibujoGui take.
     */
    private static final int COLOR_PANEL = -15131354;
    private static final int COLOR_PANEL_ALT = -15657958;
    private static final int COLOR_FILO = -13946048;
    private static final int COLOR_ACENTO = -30177;
    private static final int COLOR_AMBAR = -19106;
    private static final int COLOR_TEXTO = -1906707;
    private static final int COLOR_MUTED = -8156266;
    private static final int COLOR_APAGADO = -11906464;
    private static final int COLOR_VERDE = -13318311;
    private static final int COLOR_ROJO = -50384;

    // ── Topología ────────────────────────────────────────────────────────────
    // El núcleo a la izquierda, los interruptores a la derecha. Los carriles
    // salen del borde derecho del núcleo hacia un bus vertical en BUS_X.

    private static final int TX0 = 330;
    /**
     * Switch rows in fine coordinates span TX0 to TX1 horizontally. alClic halves these same
     * numbers for its hit test, so changing them moves both the drawing and the clicks.
     */
    private static final int TX1 = 584;
    /**
     * Row i spans TY0 + i*TPASO to that value plus TALTO, which leaves a 4-unit gap between rows.
     * With five permissions the rows run from 88..120 down to 232..264.
     */
    private static final int TY0 = 88;
    private static final int TALTO = 32;
    private static final int TPASO = 36;

    /**
     * Core box drawn in topologia. Every lane leaves from its vertical middle, (120+232)/2 = 176,
     * and BUS_X sits 18 units to the right of NX1.
     */
    private static final int NX0 = 198;
    private static final int NX1 = 292;
    private static final int NY0 = 120;
    private static final int NY1 = 232;
    private static final int BUS_X = 310;

    // ── Botonera de identidad ────────────────────────────────────────────────

    /** Presets rápidos de permisos. */
    private static final String[] PRESETS = {"MAX", "OPR", "LOG", "CLR"};

    // ── Glifos de los interruptores (7×7, '#' = píxel) ──────────────────────
    // {monitor, engranajes, fichas, ladrillos, drones}
    private static final String[][] ICONOS = {
            {
                    "#######",
                    "#.....#",
                    "#.###.#",
                    "#.###.#",
                    "#.....#",
                    "#######",
                    "..###.."
            },
            {
                    "...#...",
                    ".#.#.#.",
                    "#..#..#",
                    "#..#..#",
                    "#.....#",
                    ".#...#.",
                    "..###.."
            },
            {
                    "#######",
                    "#..#..#",
                    "#..#..#",
                    "#######",
                    "#..#..#",
                    "#..#..#",
                    "#######"
            },
            {
                    "#######",
                    "#..#..#",
                    "#######",
                    "..#..#.",
                    "#######",
                    "#..#..#",
                    "#######"
            },
            {
                    "##...##",
                    "##.#.##",
                    "..###..",
                    ".#####.",
                    "..###..",
                    "##.#.##",
                    "##...##"
            }
    };

    /** Escudito de 7×7 para el indicador de nivel. */
    private static final String[] ESCUDITO = {
            "#######",
            "#######",
            "#######",
            "#######",
            ".#####.",
            "..###..",
            "...#..."
    };

    /** Candado de 7×8 de la cabecera: cerrado cuando hay red. */
    private static final String[] CANDADO_CERRADO = {
            "..###..",
            ".#...#.",
            ".#...#.",
            "#######",
            "#######",
            "###.###",
            "#######",
            "#######"
    };

    /** Candado abierto: la argolla queda suelta por la derecha. */
    private static final String[] CANDADO_ABIERTO = {
            "..###..",
            ".#...#.",
            ".#.....",
            "#######",
            "#######",
            "###.###",
            "#######",
            "#######"
    };

    // ── Escudo (13 filas, semiancho por fila) ───────────────────────────────

    private static final int[] MEDIO_ANCHO_ESCUDO = {5, 5, 5, 5, 5, 5, 5, 5, 4, 3, 2, 1, 0};

    // ── Estado ───────────────────────────────────────────────────────────────

    /** Permisos que se van a grabar con el próximo grabado. */
    private int mascaraPermisos = PermisoSeguridad.todos();

    /** Última copia vista del ítem de la ranura, para detectar cambios sin eventos. */
    private ItemStack ultimoChip = ItemStack.EMPTY;

    /**
     * Counts ticks since this instance was built. It drives the blinking, the typed cursor and the
     * hex reveal in huellaAnimada, and together with partialTick it gives the time t in seconds.
     */
    private int ticksAnim = 0;

    /**
     * Animación del grabado en curso, en ticks. {@code 0} si no hay ninguno.
     * Mueve los pines y el candado y mantiene el botón en estado.
     */
    private int ticksGrabando = 0;

    /**
     * Cuenta atrás de la revocación. {@code 0} mientras no haya una armada.
     * La primera pulsación la arma y empieza a descontar; la segunda, dentro de
     * la ventana, la dispara.
     */
    private int ticksRevocar = 0;

    /** 0 apagado → 1 encendido. Animación de cada interruptor. */
    private final float[] interruptor = new float[PermisoSeguridad.values().length];
    /**
     * Eased count of granted permissions, kept fractional so each level pip can fill gradually.
     * init seeds it, and each tick moves it 25% of the way toward the real count.
     */
    private float nivelAnimado;

    /**
     * Passes up the GUI-scale ANCHO by ALTO size. enMonitor reuses this constructor for monitor
     * display.
     */
    public TerminalSeguridadScreen(TerminalSeguridadMenu menu, Inventory inventario, Component titulo) {
        super(menu, inventario, titulo, ANCHO, ALTO);
    }

    /**
     * Builds the widgets in GUI coordinates, which are half the fine ones, after loading the mask
     * from the chip. The switches and nivelAnimado are set straight to their targets so the screen
     * does not animate from zero when it opens.
     */
    @Override
    protected void init() {
        super.init();

        // Only a chip that carries data overwrites the default all-permissions mask. A blank chip
        // or an empty slot leaves the mask as it is.
        actualizarDesdeChip();
        // Se arranca en el estado actual, sin animar desde cero.
        for (int i = 0; i < interruptor.length; i++) {
            interruptor[i] = PermisoSeguridad.values()[i].activo(mascaraPermisos) ? 1f : 0f;
        }
        nivelAnimado = Integer.bitCount(mascaraPermisos & PermisoSeguridad.todos());

        // Botonera de identidad
        addRenderableWidget(new BotonFino(10, 91, 76, 13,
                () -> Component.translatable(ticksGrabando > 0
                        ? "gui.celestech.terminal.grabando"
                        : "gui.celestech.terminal.grabar"),
                BotonFino.Icono.PLAY, 1.15f,
                this::grabar,
                () -> ticksGrabando > 0));

        // The three action buttons are stacked 16 apart at x=10. Doubled, they become the 20, 182
        // + 32i boxes that botonesEstaticos draws and notas hit-tests.
        addRenderableWidget(new BotonFino(10, 107, 76, 13,
                () -> Component.translatable("gui.celestech.terminal.purgar"),
                BotonFino.Icono.CANCELAR, 1.15f,
                this::purgar, () -> false));

        // El tercero arma y dispara la revocación.
        addRenderableWidget(new BotonFino(10, 123, 76, 13,
                () -> Component.translatable(ticksRevocar > 0
                        ? "gui.celestech.terminal.seguro"
                        : "gui.celestech.terminal.revocar"),
                BotonFino.Icono.AVISO, 1.15f,
                this::revocar,
                () -> ticksRevocar > 0));

        // Four presets sit 48 apart above the topology; doubled, they match the 198 + 96p, 56
        // boxes. A preset changes only the local mask, and it lights only while the mask equals it
        // exactly, so a hand-edited mask lights none of them.
        for (int p = 0; p < PRESETS.length; p++) {
            // Copies the loop index so the lambdas capture a fixed value.
            final int preset = p;
            addRenderableWidget(new BotonFino(99 + 48 * p, 28, 44, 10,
                    () -> Component.literal(PRESETS[preset]), BotonFino.Icono.NINGUNO, 1.1f,
                    () -> mascaraPermisos = mascaraDePreset(preset),
                    () -> mascaraPermisos == mascaraDePreset(preset)));
        }
    }

    /**
     * Reads the permissions from the component of the chip in slot 0. It runs from init and
     * whenever containerTick sees the slot stack change, so a change in the stack replaces local
     * edits with the chip's own mask.
     */
    private void actualizarDesdeChip() {
        ItemStack chip = this.menu.slots.get(0).getItem();
        if (chip.is(ModItems.CHIP_SEGURIDAD.get())) {
            DatosChipSeguridad d = chip.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
            if (d != null) {
                mascaraPermisos = d.permisos();
            }
        }
    }

    /**
     * Runs once per client tick, including monitor ticks through tickEnMonitor. Both countdowns
     * stop at zero instead of going negative.
     */
    @Override
    public void containerTick() {
        super.containerTick();
        ticksAnim++;
        if (ticksGrabando > 0) ticksGrabando--;
        if (ticksRevocar > 0) ticksRevocar--;

        ItemStack chip = this.menu.slots.get(0).getItem();
        // ItemStack.matches compares item, count and components, so a burn that rewrites the
        // chip's data also counts as a change and reloads the mask. ultimoChip starts empty, so
        // the first tick with a chip in the slot reloads once more.
        if (!ItemStack.matches(chip, ultimoChip)) {
            // A copy is kept so that later changes to the slot stack cannot alter the value
            // compared against.
            ultimoChip = chip.copy();
            actualizarDesdeChip();
        }

        PermisoSeguridad[] todos = PermisoSeguridad.values();
        for (int i = 0; i < interruptor.length; i++) {
            float objetivo = todos[i].activo(mascaraPermisos) ? 1f : 0f;
            // Each tick closes 40% of the gap and then snaps once within 0.02. Going from 0 toward
            // 1 the values are 0.4, 0.64, 0.784, 0.870, 0.922, 0.953, 0.972 and 0.983; that last
            // gap of 0.017 snaps to 1 on the eighth tick.
            interruptor[i] += (objetivo - interruptor[i]) * 0.4f;
            if (Math.abs(objetivo - interruptor[i]) < 0.02f) interruptor[i] = objetivo;
        }
        // This value never snaps, so it approaches the count without reaching it exactly.
        // columnaBahia clamps each pip's fill.
        nivelAnimado += (Integer.bitCount(mascaraPermisos & PermisoSeguridad.todos()) - nivelAnimado) * 0.25f;
    }

    /**
     * Sends action 0 with the current mask to the machine at posicionMaquina. The 24 ticks set
     * here are also the divisor that cabecera and columnaBahia use to turn ticksGrabando into
     * progress.
     */
    private void grabar() {
        sonarConfirmar();
        // Duración de la animación del grabado.
        ticksGrabando = 24;
        AccionMaquinaPayload.enviar(this.menu.posicionMaquina(),
                0, mascaraPermisos);
    }

    /**
     * Sends action 1 with a zero value and leaves local state alone, so the mask changes only if
     * the slot stack changes afterwards.
     */
    private void purgar() {
        sonarPurga();
        AccionMaquinaPayload.enviar(this.menu.posicionMaquina(),
                1, 0);
    }

    /**
     * Pulsado una vez, arma. Pulsado otra vez, lanza.
     */
    private void revocar() {
        // On the second press within the window, the countdown is cleared before action 2 is sent.
        // Any further press then starts a new arming instead of sending again.
        if (ticksRevocar > 0) {
            ticksRevocar = 0;
            sonarPurga();
            AccionMaquinaPayload.enviar(this.menu.posicionMaquina(),
                    2, 0);
            return;
        }

        // The arming window is 60 ticks, three seconds at 20 ticks per second. Once containerTick
        // brings it to zero, the next press only arms again. The true argument shows the warning
        // on the action bar instead of in chat.
        ticksRevocar = 60;
        sonarClick();
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable("mensaje.celestech.terminal.revocar_confirmar")
                            .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * A left click inside a switch row toggles that permission's bit with XOR, so two clicks
     * restore it. The bounds are the fine ones halved because mx and my are GUI coordinates; for
     * example, row 2 covers y 80 to 96 and x 165 to 292. All other clicks go to the parent.
     */
    @Override
    protected boolean alClic(double mx, double my, int boton) {
        if (boton == 0) {
            PermisoSeguridad[] permisos = PermisoSeguridad.values();
            for (int i = 0; i < permisos.length; i++) {
                if (mx >= TX0 / 2.0 && mx < TX1 / 2.0
                        && my >= (TY0 + i * TPASO) / 2.0 && my < (TY0 + i * TPASO + TALTO) / 2.0) {
                    sonarClick();
                    mascaraPermisos ^= permisos[i].mascara();
                    return true;
                }
            }
        }
        return super.alClic(mx, my, boton);
    }

    /**
     * The three cues play the same sound and differ only in the pitch given to forUI: 1.0 for a
     * click, 1.25 for a confirm and 0.8 for a purge.
     */
    private void sonarClick() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(
                        ModSonidos.SEGURIDAD_CLICK.get(), 1.0f));
    }

    private void sonarConfirmar() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(
                        ModSonidos.SEGURIDAD_CLICK.get(), 1.25f));
    }

    private void sonarPurga() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(
                        ModSonidos.SEGURIDAD_CLICK.get(), 0.8f));
    }

    // ── Chip y red ───────────────────────────────────────────────────────────

    /** 0 = sin chip, 1 = en blanco, 2 = con datos. */
    private int estadoChip() {
        // Any item other than a security chip counts as no chip.
        ItemStack chip = this.menu.slots.get(0).getItem();
        if (!chip.is(ModItems.CHIP_SEGURIDAD.get())) return 0;
        return chip.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get()) == null ? 1 : 2;
    }

    /**
     * Makes the same item test as estadoChip but returns the component. It returns null both for a
     * non-chip and for a blank chip.
     */
    @Nullable
    private DatosChipSeguridad datosChip() {
        ItemStack chip = this.menu.slots.get(0).getItem();
        return chip.is(ModItems.CHIP_SEGURIDAD.get())
                ? chip.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get()) : null;
    }

    /**
     * The network identity is the terminal's owner. The drawing methods treat a null owner as the
     * public, unencrypted state.
     */
    @Nullable
    private UUID red() {
        return this.menu.terminal.propietario();
    }

    /**
     * Huella de la identidad de la red: los 128 bits del UUID del propietario
     * plegados en 64, en hexadecimal. Sin red, todo ceros.
     */
    private String huella() {
        UUID red = red();
        // Rotates the low half left 17 bits and XORs it into the high half. The result is printed
        // as 16 zero-padded uppercase hex digits, and Locale.ROOT keeps the output independent of
        // the player's locale.
        long v = red == null ? 0L : (red.getMostSignificantBits() ^ Long.rotateLeft(red.getLeastSignificantBits(), 17));
        return String.format(Locale.ROOT, "%016X", v);
    }

    /** Época actual de la identidad de la red; 0 sin red. */
    private int epoca() {
        // Queried again on each call; cabecera calls it twice per frame, once for the text and
        // once for its colour.
        UUID red = red();
        return red != null && minecraft != null
                ? EpocasRed.actual(minecraft.level, red) : 0;
    }

    /**
     * Both dial and registro call this every frame and cap what they show, at six and four
     * entries.
     */
    private List<RegistroIntentos.Intento> intentos() {
        return RegistroIntentos.delCliente(red());
    }

    /**
     * Used only to choose the message for an empty log, so a non-owner is told the log is private
     * rather than that it is empty.
     */
    private boolean soyPropietario() {
        return minecraft != null && minecraft.player != null
                && this.menu.terminal.puedeAdministrar(minecraft.player);
    }

    /**
     * Index 0 gives every permission and index 1 gives monitor plus operate. Index 2 adds
     * inventories to that, and any other index gives 0, which is what CLR at index 3 gets.
     */
    private int mascaraDePreset(int p) {
        return switch (p) {
            case 0 -> PermisoSeguridad.todos();
            case 1 -> PermisoSeguridad.combinar(PermisoSeguridad.VER_MONITOR, PermisoSeguridad.OPERAR_MAQUINA);
            case 2 -> PermisoSeguridad.combinar(PermisoSeguridad.VER_MONITOR, PermisoSeguridad.OPERAR_MAQUINA, PermisoSeguridad.INVENTARIOS);
            default -> 0;
        };
    }

    // ── Dibujo ───────────────────────────────────────────────────────────────

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);

        // Dentro de un monitor no hay inventario, registro ni notas.
        boolean monitor = DibujoGui.fueraDeVentana();
        // Animation time in seconds: ticks at 20 per second plus the partial tick, so motion stays
        // smooth between ticks. pulso then cycles with a period of 2π/2.6, about 2.4 seconds.
        float t = (ticksAnim + partialTick) / 20f;
        // Pulso entre 0 y 1.
        float pulso = 0.5f + 0.5f * Mth.sin(t * 2.6f);

        // Coordenadas del ratón en la escala fina (doble).
        int mxf = mx * 2;
        // The monitor passes -1000, which once doubled lands far outside every hover box.
        int myf = my * 2;

        // Everything inside is drawn in the fine space, in an order that matters. Each veil
        // overlays the panel drawn just before it, the screws go over the frame, and the inventory
        // plate comes after the log.
        ChasisFino.enFino(g, () -> {
            // The frame is 320 high in a monitor, which is ALTO_MONITOR doubled, and 596
            // otherwise, which is ALTO doubled. tornillos uses the same pair of heights.
            ChasisFino.marco(g, 0, 0, 600, monitor ? 320 : 596);
            ChasisFino.hueco(g, 5, 5, 595, 321);
            ChasisFino.franjaDeAviso(g, 4, 321, 596, 335);

            cabecera(g, t, monitor);
            columnaBahia(g, pulso, monitor);
            // Placed after columnaBahia so the panel 1 veil covers the bay. Panel 2's veil does
            // the same for the topology below.
            EntradaDePantalla.velo(g, this.entrada.panel(1), 8, 52, 182, 280);

            topologia(g, t, pulso, mxf, myf);
            EntradaDePantalla.velo(g, this.entrada.panel(2), 190, 52, 592, 280);
            clave(g);
            // En el monitor no hay widgets: los botones se pintan estáticos.
            if (monitor) botonesEstaticos(g);

            // Fuera del monitor: registro e inventario.
            if (!monitor) {
                registro(g);
                ChasisFino.chapa(g, 5, 415, 595, 591);
                TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                        140, 419, -3617325, 1.3f);
                ChasisFino.ranurasInventario(g, 70, 219);
            }

            ChasisFino.tornillos(g, 0, 0, 600, monitor ? 320 : 596, 14);

            // Las notas van encima de todo.
            if (!monitor) notas(g, mxf, myf);
        });
    }

    // ── Cabecera: el escudo ──────────────────────────────────────────────────

    private void cabecera(GuiGraphics g, float t, boolean monitor) {
        // Header strip across the top. The shield, padlock and network line dim when there is no
        // owner.
        ChasisFino.panel(g, 8, 8, 592, 46);

        boolean conRed = red() != null;
        escudo(g, 36, 28, t, conRed);

        // Título tecleado; en el monitor sale entero.
        String titulo = tx("titulo");
        // The title reveals 40 characters per unit of this.entrada.tiempo(). While the title is
        // incomplete, an underscore cursor shows for 3 of every 6 ticks.
        int visibles = monitor ? titulo.length()
                : Math.min(titulo.length(), (int) (this.entrada.tiempo() * 40));
        TextoFino.dibujar(g, font, titulo.substring(0, visibles)
                + (visibles < titulo.length() && ticksAnim % 6 < 3 ? "_" : ""), 70, 12, COLOR_ACENTO, 1.45f);

        // El candado: cerrado con red, abierto durante la primera mitad del grabado.
        boolean grabando = ticksGrabando > 0;
        // Progress runs from 0 when ticksGrabando is 24 to about 0.96 when it is 1. The lock stays
        // open while progress is at most 0.5, that is from tick 24 down to 12, and then closes.
        // Without an owner it is always open.
        float progreso = grabando ? 1f - ticksGrabando / 24f : 1f;
        boolean cerrado = conRed && (!grabando || progreso > 0.5f);
        mapa(g, 70, 28, cerrado ? CANDADO_CERRADO : CANDADO_ABIERTO,
                conRed ? COLOR_AMBAR : COLOR_APAGADO, 2);

        String prop = this.menu.terminal.nombrePropietario();
        // The owner name is upper-cased in Locale.ROOT, cut to 14 characters by recortarTexto and
        // placed into the translated line.
        String red = conRed ? tx("red", recortarTexto(prop.toUpperCase(Locale.ROOT), 14)) : tx("red_publica");
        TextoFino.dibujar(g, font, red, 94, 31, conRed ? COLOR_AMBAR : COLOR_MUTED, 1.2f);

        // The epoch appears only when there is an owner, and it is highlighted once above zero.
        if (conRed) {
            TextoFino.dibujar(g, font, tx("epoca", epoca()), 290, 31,
                    epoca() > 0 ? COLOR_ACENTO : COLOR_MUTED, 1.2f);
        }

        // The dial is centred at fine x 560, inside the 538..582 box that notas uses for its
        // tooltip.
        dial(g, 560, 27, t);
    }

    /** Escudo con llave y anillo giratorio de la cabecera. */
    private void escudo(GuiGraphics g, int cx, int cy, float t, boolean conRed) {
        // Dot k sits on radius 18 at k*30° plus 0.35 radians per second. Dots 0, 3, 6 and 9 are 4
        // wide in full colour; the rest are 2 wide at alpha 70.
        DibujoGui.lote(g, () -> {
            int colorAnillo = conRed ? COLOR_ACENTO : COLOR_APAGADO;
            // Anillo punteado que gira: 12 puntos, uno de cada tres más grande.
            for (int k = 0; k < 12; k++) {
                float a = k * Mth.PI * 2f / 12f + t * 0.35f;
                int px = Math.round(cx + 18 * Mth.cos(a));
                int py = Math.round(cy + 18 * Mth.sin(a));
                int tam = (k % 3 == 0) ? 4 : 2;
                DibujoGui.rect(g, px - tam / 2, py - tam / 2, px + tam / 2, py + tam / 2,
                        (k % 3 == 0) ? colorAnillo : DibujoGui.alfa(colorAnillo, 70));
            }
            // The 13 rows are 2 units tall and run from cy-13 to cy+13, so the shield is centred
            // on cy.
            int base = cy - 13;
            for (int fila = 0; fila < MEDIO_ANCHO_ESCUDO.length; fila++) {
                // Doubles the table's half width and adds one. The eight rows with value 5 reach
                // 11 to each side, and the tip row with value 0 reaches 1.
                int h = MEDIO_ANCHO_ESCUDO[fila] * 2 + 1;
                DibujoGui.rect(g, cx - h, base + fila * 2, cx + h + 1, base + fila * 2 + 2,
                        conRed ? COLOR_AMBAR : COLOR_APAGADO);
                // Hueco interior del escudo.
                if (fila > 0 && fila < MEDIO_ANCHO_ESCUDO.length - 1 && h > 3) {
                    // Rows 1 to 11 are hollowed two units in from each edge, but only when h > 3.
                    // Row 11 has h = 3 and stays solid, as do the first and last rows.
                    DibujoGui.rect(g, cx - h + 2, base + fila * 2, cx + h - 1, base + fila * 2 + 2, -15592165);
                }
            }
            int llave = conRed ? COLOR_ACENTO : COLOR_MUTED;
            // Draws the key as a 5-wide bow over a 2-wide shank, covering rows 7 to 19 below base.
            DibujoGui.rect(g, cx - 2, base + 7, cx + 3, base + 13, llave);
            DibujoGui.rect(g, cx - 1, base + 13, cx + 1, base + 19, llave);
        });
    }

    // ── El dial de escaneo ───────────────────────────────────────────────────

    private void dial(GuiGraphics g, int cx, int cy, float t) {
        // The difference ahora - in.tick() is used as each attempt's age in ticks. Without a
        // level, ahora is 0.
        List<RegistroIntentos.Intento> lista = intentos();
        long ahora = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;

        // Ángulo del haz.
        float barrido = t * 1.6f;

        // The beam turns at 1.6 radians per second, and the two squares underneath form the dial's
        // rim and face.
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, cx - 19, cy - 19, cx + 19, cy + 19, -16118768);
            DibujoGui.rect(g, cx - 18, cy - 18, cx + 18, cy + 18, -15723750);
            // 36 marcas, una de cada seis más clara.
            for (int k = 0; k < 36; k++) {
                float a = k * Mth.PI * 2f / 36f;
                int px = Math.round(cx + 16 * Mth.cos(a));
                int py = Math.round(cy + 16 * Mth.sin(a));
                DibujoGui.rect(g, px, py, px + 2, py + 2, k % 6 == 0 ? COLOR_FILO : -14736080);
            }
            // El rastro: ocho pasos detrás, cada vez más apagado.
            for (int s = 8; s >= 1; s--) {
                // Trail line s lags the beam by 0.07*s radians, with alpha 44 - 5s: 39 just behind
                // the beam and 4 at the back. The lines are drawn from far to near so the
                // brightest one lands on top.
                float a = barrido - s * 0.07f;
                DibujoGui.linea(g, cx, cy, cx + 15 * Mth.cos(a),
                        cy + 15 * Mth.sin(a),
                        DibujoGui.alfa(COLOR_ACENTO, 44 - s * 5));
            }
            DibujoGui.linea(g, cx, cy, cx + 15 * Mth.cos(barrido),
                    cy + 15 * Mth.sin(barrido), COLOR_ACENTO);

            // Un punto fijo por intento reciente, colocado según el nombre del jugador.
            for (int i = 0; i < Math.min(6, lista.size()); i++) {
                RegistroIntentos.Intento in = lista.get(i);
                // The position comes from the hash of the player's name, so one name always lands
                // on the same spot. The fractional part of h sets the angle, and the fractional
                // part of 7h sets a radius between 6 and 14.
                float h = Math.abs(in.jugador().hashCode() * 0.001f);
                float a = (h % 1f) * Mth.PI * 2f;
                float r = 6f + ((h * 7f) % 1f) * 8f;
                int bx = Math.round(cx + r * Mth.cos(a));
                int by = Math.round(cy + r * Mth.sin(a));
                // Decae con la edad del intento, no con el tiempo de pantalla.
                int brillo = Mth.clamp(255 - (int) ((ahora - in.tick()) / 20L), 70, 255);
                DibujoGui.rect(g, bx - 2, by - 2, bx + 2, by + 2, DibujoGui.alfa(COLOR_ROJO, brillo));
            }
            // The centre dot is drawn last, over the beam's origin.
            DibujoGui.rect(g, cx - 1, cy - 1, cx + 1, cy + 1, COLOR_TEXTO);
        });
    }

    // ── Columna izquierda: la bahía de chips ─────────────────────────────────

    private void columnaBahia(GuiGraphics g, float pulso, boolean monitor) {
        // A chip's access level is shown in the corner only when the chip has data.
        ChasisFino.panel(g, 8, 52, 182, 280);
        TextoFino.dibujar(g, font, tx("bahia"), 18, 58, COLOR_MUTED, 1.0f);

        int estado = estadoChip();
        boolean grabando = ticksGrabando > 0;
        // Unlike the header, progress here is 0 when no burn is running, so the monitor chip
        // glyph's contacts stay unlit.
        float progreso = grabando ? 1f - ticksGrabando / 24f : 0f;

        // Nivel de acceso del chip grabado.
        DatosChipSeguridad d = datosChip();
        if (d != null) {
            TextoFino.derecha(g, font, tx("nivel_corto", ChipSeguridadItem.nivelAcceso(d)),
                    172, 58, COLOR_AMBAR, 1.1f);
        }

        // ── Máquina grabadora: ranuras de pines a los lados ──
        int bx = 18, by = 70, bw = 154, bh = 56;
        // Burner body: 154 by 56 at 18,70. notas uses the same box for the reader tooltip.
        g.fill(bx, by, bx + bw, by + bh, COLOR_FILO);
        g.fill(bx + 2, by + 2, bx + bw - 2, by + bh - 2, -16052975);

        // Maps the chip states to colours: no chip gives off, blank gives amber, and a chip with
        // data gives green.
        int colorEstado = estado == 0 ? COLOR_APAGADO : (estado == 1 ? COLOR_AMBAR : COLOR_VERDE);

        // Los pines se encienden uno a uno mientras dura el grabado.
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 3; k++) {
                int yy = by + 14 + k * 14;
                for (int s = 0; s < 3; s++) {
                    // Pin s of row k lights when progreso*3.3 exceeds s + 0.15k, so columns light
                    // from the outer edges inward and lower rows lag slightly. At progress 0.5
                    // (1.65), columns 0 and 1 are lit in every row; near the end (23/24 gives
                    // 3.16), all nine are lit.
                    boolean encendido = grabando && (progreso * 3.3f) > (s + k * 0.15f);
                    int color = encendido ? COLOR_ACENTO : -14538700;
                    // A la izquierda y, en espejo, a la derecha.
                    DibujoGui.rect(g, bx + 6 + s * 10, yy, bx + 6 + s * 10 + 8, yy + 4, color);
                    DibujoGui.rect(g, bx + bw - 6 - s * 10 - 8, yy, bx + bw - 6 - s * 10, yy + 4, color);
                }
            }
            // Sin chip, el piloto late; con chip, toma el color del estado.
            int piloto = estado == 0 ? DibujoGui.alfa(COLOR_AMBAR, 70 + (int) (pulso * 110)) : colorEstado;
            // With no chip, the pilot light's alpha swings between 70 and 180 following pulso.
            DibujoGui.rect(g, bx + bw / 2 - 4, by + 4, bx + bw / 2 + 4, by + 8, piloto);
        });

        // ── La ranura del chip ───────────────────────────────────────
        ChasisFino.ranura(g, 40, 39);
        // El marco parpadea cuando espera el chip.
        int sx = 76, sy = 74;
        // With no chip, the slot border blinks, 20 ticks in each colour. During a burn it is green
        // whatever the state.
        int colorBorde = estado == 0 ? ((ticksAnim % 40 < 20) ? -10852744 : COLOR_FILO)
                : (grabando ? COLOR_VERDE : colorEstado);
        g.fill(sx, sy, sx + 40, sy + 2, colorBorde);
        g.fill(sx, sy + 38, sx + 40, sy + 40, colorBorde);
        g.fill(sx, sy, sx + 2, sy + 40, colorBorde);
        g.fill(sx + 38, sy, sx + 40, sy + 40, colorBorde);
        // En el monitor no hay ítems que dibujar encima: el chip se pinta solo.
        if (monitor && estado != 0) {
            // In a monitor the real item is not rendered, so a glyph is painted at the slot's
            // position instead.
            chipGlifo(g, 82, 86, estado == 2, progreso);
        }

        // Estado textual
        String texto = estado == 0 ? tx("sin_chip")
                : estado == 1 ? tx("en_blanco") : tx("vinculado");
        // The LED is lit for any chip and dark when the slot is empty.
        InstrumentosFinos.led(g, 26, 139, 3, colorEstado, estado != 0);
        TextoFino.dibujar(g, font, texto, 40, 134, estado == 0 ? COLOR_MUTED : colorEstado, 1.3f);

        // Nivel de acceso
        TextoFino.dibujar(g, font, tx("nivel"), 18, 150, COLOR_MUTED, 1.0f);

        // Draws one pip per permission, 30 units apart.
        int pips = PermisoSeguridad.values().length;
        for (int i = 0; i < pips; i++) {
            // El pip llega lleno cuando lo alcanza el nivel animado.
            float lleno = Mth.clamp(nivelAnimado - i, 0f, 1f);
            // Pip i fills by nivelAnimado - i, clamped to 0..1; at 2.5, the first two are full and
            // the third is half mixed. Pips from index 4 on mix toward COLOR_ACENTO instead of
            // amber.
            int color = DibujoGui.mezcla(-14012358, i >= 4 ? COLOR_ACENTO : COLOR_AMBAR, lleno);
            mapa(g, 22 + i * 30, 160, ESCUDITO, color, 2);
        }
    }

    /**
     * Chip pintado en la ranura cuando va en el monitor: verde si está vinculado,
     * ámbar si está en blanco.
     */
    private void chipGlifo(GuiGraphics g, int x, int y, boolean vinculado, float progreso) {
        // The body and border colours depend only on whether the chip is bound.
        int cuerpo = vinculado ? -13743562 : -11912670;
        int borde = vinculado ? COLOR_VERDE : COLOR_AMBAR;

        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x, y, x + 28, y + 16, borde);
            DibujoGui.rect(g, x + 2, y + 2, x + 26, y + 14, cuerpo);
            DibujoGui.rect(g, x + 8, y + 4, x + 20, y + 12, -15789803);
            DibujoGui.rect(g, x + 10, y + 6, x + 18, y + 10, vinculado ? COLOR_VERDE : COLOR_AMBAR);
            // Contactos: se iluminan de izquierda a derecha con el progreso del grabado.
            for (int k = 0; k < 4; k++) {
                // Contact k lights once progreso*4.2 exceeds k. Each k draws a top and a bottom
                // contact at the same x, so they light in pairs.
                int color = (progreso * 4.2f > k) ? COLOR_ACENTO : borde;
                DibujoGui.rect(g, x + 4 + k * 6, y - 2, x + 6 + k * 6, y, color);
                DibujoGui.rect(g, x + 4 + k * 6, y + 16, x + 6 + k * 6, y + 18, color);
            }
        });
    }

    // ── Textos y botones estáticos ───────────────────────────────────────────

    private static String tx(String clave, Object... args) {
        // All screen strings sit under this key prefix. The arguments fill the translation's
        // placeholders, and the result is flattened to a plain String for TextoFino.
        return Component.translatable("gui.celestech.terminal." + clave, args).getString();
    }

    /** Botones pintados sin widget, para el monitor. */
    private void botonesEstaticos(GuiGraphics g) {
        // Drawn in the same order as the widgets in init, at their rects doubled, so they appear
        // where the widgets would. Only a preset equal to the mask is drawn marked.
        String[] nombres = {tx("grabar"), tx("purgar"), tx("revocar")};
        for (int i = 0; i < 3; i++) {
            botonEstatico(g, 20, 182 + i * 32, 152, 26, nombres[i], false);
        }
        for (int p = 0; p < PRESETS.length; p++) {
            botonEstatico(g, 198 + 96 * p, 56, 88, 20, PRESETS[p],
                    mascaraPermisos == mascaraDePreset(p));
        }
    }

    private void botonEstatico(GuiGraphics g, int x, int y, int w, int h, String texto,
                              boolean marcado) {
        // Draws the border first, then the inner gradient and a thin top highlight. A marked
        // button gets the accent border and a stronger highlight, at alpha 70 against 28.
        g.fill(x, y, x + w, y + h, marcado ? COLOR_ACENTO : -8766196);
        g.fillGradient(x + 2, y + 2, x + w - 2, y + h - 2,
                marcado ? -261077984 : -265675758,
                marcado ? -263575024 : -266989814);
        g.fill(x + 3, y + 3, x + w - 3, y + 4, DibujoGui.alfa(0xFFFFFFFF, marcado ? 70 : 28));
        // The text is centred vertically by assuming a 10-unit line height, (h - 10) / 2.
        TextoFino.centrado(g, font, texto, x + w / 2f, y + (h - 10) / 2f,
                marcado ? 0xFFFFFFFF : -16256, 1.15f);
    }

    // ── Columna central: topología de permisos ───────────────────────────────

    private void topologia(GuiGraphics g, float t, float pulso, int mxf, int myf) {
        // Draws the core, then one three-segment lane per permission, then the switches over the
        // lane ends.
        ChasisFino.panel(g, 190, 52, 592, 280);

        PermisoSeguridad[] permisos = PermisoSeguridad.values();
        boolean conRed = red() != null;
        int colNucleo = conRed ? COLOR_AMBAR : COLOR_APAGADO;

        // ── A la izquierda, el NÚCLEO ──
        // Marco del color de la red y fondo en degradado.
        g.fill(NX0, NY0, NX1, NY1, colNucleo);
        g.fill(NX0 + 2, NY0 + 2, NX1 - 2, NY1 - 2, -16052975);
        g.fillGradient(NX0 + 4, NY0 + 4, NX1 - 4, NY1 - 4, -15328476, -15855080);

        int cxN = (NX0 + NX1) / 2; // 245
        // Sits 10 above the core's middle (176), leaving room for the name and count underneath.
        int cyN = 166;

        // El escudo del núcleo, apagado sin red.
        escudoGrande(g, cxN, cyN, t, conRed);

        // La red, debajo del escudo.
        String red = conRed ? recortarTexto(this.menu.terminal.nombrePropietario().toUpperCase(Locale.ROOT), 12)
                : tx("publica");
        // The name is fitted into 78 units starting at x 206. Without an owner, the translated
        // public label is shown instead.
        TextoFino.ajustado(g, font, red, 206, 198, 78, colNucleo, 1.3f);

        // El recuento de permisos concedidos.
        int concedidos = Integer.bitCount(mascaraPermisos & PermisoSeguridad.todos());
        // The count sits 18 above the core's bottom edge and is dimmed at zero.
        TextoFino.centrado(g, font, concedidos + " / " + permisos.length, cxN,
                NY1 - 18, concedidos > 0 ? COLOR_TEXTO : COLOR_MUTED, 1.25f);

        // ── Los carriles ──
        // Espina dorsal en BUS_X; cada carril sale del núcleo a media altura y
        // acaba en el borde izquierdo de su interruptor.
        int yNucleo = (NY0 + NY1) / 2;
        for (int i = 0; i < permisos.length; i++) {
            PermisoSeguridad p = permisos[i];
            // Lane i meets its switch at the row's vertical middle, 104 + 36i.
            int cy = TY0 + i * TPASO + TALTO / 2;
            boolean activo = p.activo(mascaraPermisos);
            // Inactive lanes get a fixed dark colour; active ones take the permission's colour at
            // alpha 210.
            int color = activo ? DibujoGui.alfa(p.colorIcono(), 210) : -14736080;

            // Escalón: núcleo → espina → interruptor
            g.fill(NX1, yNucleo - 1, BUS_X + 1, yNucleo + 1, color);
            // min and max let the vertical segment run between the core's middle and the row's
            // middle in either order, so rows above and below 176 both work.
            g.fill(BUS_X - 1, Math.min(yNucleo, cy) - 1, BUS_X + 1, Math.max(yNucleo, cy) + 1, color);
            g.fill(BUS_X - 1, cy - 1, TX0, cy + 1, color);

            // Las partículas solo viajan por los caminos encendidos.
            if (activo) {
                // The path is 18 to the bus, then the vertical distance, then 20 to the switch.
                // For row 0 that is 18 + 72 + 20 = 110.
                float largo = (BUS_X - NX1) + Math.abs(cy - yNucleo) + (TX0 - BUS_X);
                for (int q = 0; q < 2; q++) {
                    // Two particles move half a path apart at 70 units per second, and the i*13
                    // term staggers them between rows. With a length of 110, d below 18 is on the
                    // first segment, d below 90 is on the vertical one, and the rest is on the
                    // last.
                    float d = ((t * 70f) + q * largo / 2f + i * 13) % largo;
                    int px, py;
                    if (d < BUS_X - NX1) {
                        px = Math.round(NX1 + d);
                        py = yNucleo;
                    } else if (d < BUS_X - NX1 + Math.abs(cy - yNucleo)) {
                        px = BUS_X;
                        // signum moves the particle up for rows above the core's middle and down
                        // for rows below it.
                        py = Math.round(yNucleo + Math.signum(cy - yNucleo) * (d - (BUS_X - NX1)));
                    } else {
                        px = Math.round(BUS_X + (d - (BUS_X - NX1) - Math.abs(cy - yNucleo)));
                        py = cy;
                    }
                    g.fill(px - 2, py - 2, px + 2, py + 2, p.colorIcono());
                }
            }
        }

        // ── Los INTERRUPTORES ──
        for (int i = 0; i < permisos.length; i++) {
            PermisoSeguridad p = permisos[i];
            int y0 = TY0 + i * TPASO;
            int y1 = y0 + TALTO;
            boolean activo = p.activo(mascaraPermisos);
            // No hover while drawn in a monitor. These are fine coordinates, unlike the halved
            // bounds in alClic.
            boolean hover = !DibujoGui.fueraDeVentana()
                    && mxf >= TX0 && mxf < TX1 && myf >= y0 && myf < y1;

            // Chapa
            g.fill(TX0, y0, TX1, y1, hover ? COLOR_ACENTO : COLOR_FILO);
            g.fill(TX0 + 2, y0 + 2, TX1 - 2, y1 - 2, hover ? -14538700 : COLOR_PANEL);

            // Acento de su color: es lo que lo identifica en el bus.
            int color = activo ? DibujoGui.mezcla(p.colorIcono(), 0xFFFFFFFF, 0.12f * pulso) : COLOR_APAGADO;
            // Active rows shimmer by mixing in up to 12% white with pulso. The same colour tints
            // the side stripe and the glyph.
            g.fill(TX0 + 2, y0 + 2, TX0 + 6, y1 - 2, color);

            // Glifo del permiso
            g.fill(TX0 + 8, y0 + 3, TX0 + 36, y1 - 3, COLOR_PANEL_ALT);
            // ICONOS is picked by ordinal, so its order must follow PermisoSeguridad.values().
            mapa(g, TX0 + 15, y0 + 9, ICONOS[i], color, 2);

            // Nombre corto y sigla
            TextoFino.dibujar(g, font, nombreCorto(p), TX0 + 44, y0 + 5,
                    activo ? COLOR_TEXTO : COLOR_MUTED, 1.3f);
            TextoFino.dibujar(g, font, p.sigla(), TX0 + 44, y0 + 19,
                    activo ? DibujoGui.alfa(color, 230) : -12827824, 0.95f);

            // ── El interruptor ──
            int swX = TX1 - 54, swY = y0 + 7, swW = 46, swH = 18;
            // k is the eased switch value. The knob slides 20 units, from swX+4 at 0 to swX+24 at
            // 1, and the track and knob colours blend along with it.
            float k = interruptor[i];
            g.fill(swX, swY, swX + swW, swY + swH, DibujoGui.mezcla(-12772838, -14987989, k));
            g.fill(swX + 2, swY + 2, swX + swW - 2, swY + swH - 2, DibujoGui.mezcla(-14019564, -15584480, k));
            int perilla = swX + 4 + Math.round(k * (swW - 8 - 18));
            g.fill(perilla, swY + 4, perilla + 18, swY + swH - 4, DibujoGui.mezcla(-7714236, COLOR_VERDE, k));
            g.fill(perilla, swY + 4, perilla + 18, swY + 6, DibujoGui.alfa(0xFFFFFFFF, 60));
            // The label flips halfway through the slide, not at the moment the bit changes.
            if (k < 0.5f) {
                TextoFino.dibujar(g, font, "OFF", swX + 22, swY + 4, -5209984, 0.95f);
            } else {
                TextoFino.dibujar(g, font, "ON", swX + 8, swY + 4, -2558496, 0.95f);
            }
        }
    }

    /** El escudo del núcleo: el de la cabecera a escala 3 en vez de 2. */
    private void escudoGrande(GuiGraphics g, int cx, int cy, float t, boolean conRed) {
        // Sixteen dots on radius 30 turn the other way at 0.3 radians per second, with every
        // fourth dot 5 wide. The shield rows are 3 tall from cy-20, and the hollow needs h > 4, so
        // row 11 (h = 4) stays solid here too.
        DibujoGui.lote(g, () -> {
            int colorAnillo = conRed ? COLOR_ACENTO : COLOR_APAGADO;
            for (int k = 0; k < 16; k++) {
                float a = k * Mth.PI * 2f / 16f - t * 0.3f;
                int px = Math.round(cx + 30 * Mth.cos(a));
                int py = Math.round(cy + 30 * Mth.sin(a));
                int tam = (k % 4 == 0) ? 5 : 3;
                DibujoGui.rect(g, px - tam / 2, py - tam / 2, px + tam / 2 + 1, py + tam / 2 + 1,
                        (k % 4 == 0) ? colorAnillo : DibujoGui.alfa(colorAnillo, 70));
            }
            int base = cy - 20;
            for (int fila = 0; fila < MEDIO_ANCHO_ESCUDO.length; fila++) {
                int h = MEDIO_ANCHO_ESCUDO[fila] * 3 + 1;
                DibujoGui.rect(g, cx - h, base + fila * 3, cx + h + 1, base + fila * 3 + 3,
                        conRed ? COLOR_AMBAR : COLOR_APAGADO);
                if (fila > 0 && fila < MEDIO_ANCHO_ESCUDO.length - 1 && h > 4) {
                    DibujoGui.rect(g, cx - h + 3, base + fila * 3, cx + h - 2, base + fila * 3 + 3, -15592165);
                }
            }
            int llave = conRed ? COLOR_ACENTO : COLOR_MUTED;
            // Draws the key as a 7-wide bow over a 3-wide shank, covering rows 10 to 28 below
            // base.
            DibujoGui.rect(g, cx - 3, base + 10, cx + 4, base + 19, llave);
            DibujoGui.rect(g, cx - 1, base + 19, cx + 2, base + 28, llave);
        });
    }

    /** Nombre corto del efecto, para la topología. */
    private static String nombreCorto(PermisoSeguridad p) {
        // Lists all five constants with no default, so adding a permission means adding a case
        // here and a glyph to ICONOS.
        return switch (p) {
            case VER_MONITOR -> tx("perm_monitores");
            case OPERAR_MAQUINA -> tx("perm_operacion");
            case INVENTARIOS -> tx("perm_inventarios");
            case CONSTRUCCION -> tx("perm_construccion");
            case INMUNIDAD_DRONES -> tx("perm_drones");
        };
    }

    // ── La clave ─────────────────────────────────────────────────────────────

    private void clave(GuiGraphics g) {
        // Bottom strip: the fingerprint, and an LED lit only when there is an owner.
        ChasisFino.panel(g, 8, 286, 592, 314);

        boolean cifrada = red() != null;
        TextoFino.dibujar(g, font, tx("clave"), 20, 296, COLOR_MUTED, 1.1f);
        TextoFino.dibujar(g, font, huellaAnimada(), 76, 292, cifrada ? COLOR_AMBAR : COLOR_APAGADO, 1.6f);

        InstrumentosFinos.led(g, 440, 300, 3, cifrada ? COLOR_VERDE : COLOR_APAGADO, cifrada);
        TextoFino.dibujar(g, font, cifrada ? tx("cifrado") : tx("abierta"), 456, 295,
                cifrada ? -4855612 : COLOR_MUTED, 1.3f);
    }

    /**
     * La huella, girando al principio y resolviéndose carácter a carácter, en
     * grupos de cuatro.
     */
    private String huellaAnimada() {
        String real = huella();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < real.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append(' ');
            // Character i settles on its real digit once ticksAnim reaches 8 + 2i, so the
            // sixteenth settles at tick 38. Until then it shows a digit from mezclar that changes
            // every 2 ticks, and spaces go before positions 4, 8 and 12.
            boolean resuelto = ticksAnim >= 8 + i * 2;
            sb.append(resuelto ? real.charAt(i)
                    : Character.toUpperCase(Character.forDigit(mezclar((ticksAnim / 2 + 1) * 374761393 + i * 668265263) >>> 28, 16)));
        }
        return sb.toString();
    }

    /**
     * Spreads the input bits with two xor-shifts and a multiply. The caller keeps only the top 4
     * bits (>>> 28), which gives 0 to 15 for Character.forDigit.
     */
    private static int mezclar(int h) {
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }

    // ── Registro de intentos ─────────────────────────────────────────────────

    private void registro(GuiGraphics g) {
        // The attempt log is drawn only outside a monitor. The heading shows the count against a
        // fixed 12 and turns red once any attempt exists.
        ChasisFino.panel(g, 8, 339, 592, 411);
        List<RegistroIntentos.Intento> lista = intentos();
        TextoFino.dibujar(g, font, tx("registro"), 20, 343, COLOR_ACENTO, 1.25f);

        TextoFino.derecha(g, font, lista.size() + " / 12",
                580, 343, lista.isEmpty() ? COLOR_MUTED : COLOR_ROJO, 1.25f);
        g.fill(18, 357, 582, 358, COLOR_FILO);

        long ahora = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime() : 0;

        // With no attempts, ownership chooses the message and nothing else is drawn.
        if (lista.isEmpty()) {
            // El propietario ve que no hubo intrusiones; el resto, que el registro es privado.
            boolean propio = soyPropietario();
            TextoFino.dibujar(g, font, propio ? tx("sin_intrusiones") : tx("registro_cifrado"),
                    20, 376, propio ? -7353952 : COLOR_MUTED, 1.25f);
            return;
        }

        // Shows at most four rows, 12 units apart from y 362. Each row gives the age, the player,
        // the permission's code in its colour, and the machine.
        for (int i = 0; i < Math.min(4, lista.size()); i++) {
            RegistroIntentos.Intento in = lista.get(i);
            int y = 362 + i * 12;
            PermisoSeguridad p = in.permisoSeguridad();

            g.fill(20, y + 1, 24, y + 9, COLOR_ROJO);
            TextoFino.dibujar(g, font, hace(ahora - in.tick()), 32, y, COLOR_MUTED, 1.05f);
            TextoFino.dibujar(g, font, recortarTexto(in.jugador().toUpperCase(Locale.ROOT), 14),
                    100, y, COLOR_TEXTO, 1.05f);
            TextoFino.dibujar(g, font, p.sigla(), 250, y, p.colorIcono(), 1.05f);
            // An empty machine key shows a dash. Any other key is translated and upper-cased.
            String maquina = in.maquina().isEmpty() ? "-"
                    : Component.translatable(in.maquina()).getString().toUpperCase(Locale.ROOT);
            TextoFino.ajustado(g, font, maquina, 300, y, 270, COLOR_AMBAR, 1.05f);
        }
    }

    /**
     * Converts ticks to a coarse, truncated label at 20 ticks per second. 1500 ticks is 75 seconds
     * and shows as 1 MIN; 90000 ticks is 4500 seconds and shows as 1 H. Negative ages clamp to 0
     * S.
     */
    private static String hace(long ticks) {
        long s = Math.max(0, ticks / 20);
        if (s < 60) return s + " S";
        if (s < 3600) return (s / 60) + " MIN";
        return (s / 3600) + " H";
    }

    // ── Notas al pie ─────────────────────────────────────────────────────────

    private void notas(GuiGraphics g, int mxf, int myf) {
        // Topología
        PermisoSeguridad[] permisos = PermisoSeguridad.values();
        // Draws at most one note. The checks run through topology rows, presets, the three
        // buttons, the level, the scanner and then the reader, and each returns as soon as it
        // matches.
        for (int i = 0; i < permisos.length; i++) {
            int y0 = TY0 + i * TPASO;
            if (mxf >= TX0 && mxf < TX1 && myf >= y0 && myf < y0 + TALTO) {
                PermisoSeguridad perm = permisos[i];
                boolean activo = perm.activo(mascaraPermisos);
                List<String> lineas = new ArrayList<>();
                List<Integer> colores = new ArrayList<>();
                lineas.add(perm.textoNombre().getString() + "  "
                        + (activo ? tx("autorizado") : tx("denegado")));
                colores.add(activo ? COLOR_VERDE : COLOR_ROJO);
                // The description is wrapped at 40 characters and drawn muted under the coloured
                // status line.
                for (String l : partir(perm.textoDescripcion().getString(), 40)) {
                    lineas.add(l);
                    colores.add(COLOR_MUTED);
                }
                ChasisFino.nota(g, font, mxf, myf, lineas, colores, 600, 596);
                return;
            }
        }
        for (int p = 0; p < PRESETS.length; p++) {
            int x = 198 + 96 * p;
            // Uses the same boxes that botonesEstaticos draws: the preset widgets doubled.
            if (mxf >= x && mxf < x + 88 && myf >= 56 && myf < 76) {
                String desc = switch (p) {
                    case 0 -> tx("preset_max");
                    case 1 -> tx("preset_opr");
                    case 2 -> tx("preset_log");
                    default -> tx("preset_clr");
                };
                nota(g, mxf, myf, tx("preset"), desc);
                return;
            }
        }
        // Botones
        if (mxf >= 20 && mxf < 172 && myf >= 182 && myf < 208) {
            // La red cuyo nombre grabaría la identidad.
            String red = this.menu.terminal.nombrePropietario();
            // An empty owner name is replaced by the red_propia label.
            nota(g, mxf, myf, tx("nota_grabar_t"), tx("nota_grabar",
                    red.isEmpty() ? tx("red_propia") : red));
            return;
        }
        if (mxf >= 20 && mxf < 172 && myf >= 214 && myf < 240) {
            nota(g, mxf, myf, tx("nota_purgar_t"), tx("nota_purgar"));
            return;
        }
        if (mxf >= 20 && mxf < 172 && myf >= 246 && myf < 272) {
            nota(g, mxf, myf, tx("nota_revocar_t"), tx("nota_revocar"));
            return;
        }

        // Indicador de nivel
        if (mxf >= 18 && mxf < 172 && myf >= 150 && myf < 178) {
            // Counts granted bits, masked like the other counts, against the number of
            // permissions.
            nota(g, mxf, myf, tx("nota_nivel_t"),
                    tx("nota_nivel", Integer.bitCount(mascaraPermisos & PermisoSeguridad.todos()),
                            PermisoSeguridad.values().length));
            return;
        }

        // El escáner
        if (mxf >= 538 && mxf < 582 && myf >= 8 && myf < 46) {
            // Without attempts the scanner note uses its own text instead of a count.
            nota(g, mxf, myf, tx("nota_escaner_t"),
                    intentos().isEmpty() ? tx("nota_escaner_ninguna")
                            : tx("nota_escaner", intentos().size()));
            return;
        }

        // La bahía: el lector
        if (mxf >= 18 && mxf < 172 && myf >= 70 && myf < 126
                && (this.hoveredSlot == null || !this.hoveredSlot.hasItem())) {
            // Reached only when the cursor is not over a slot holding an item. With no chip or a
            // blank one the text is fixed, the blank text naming the burn button. For a bound
            // chip, SeguridadRed.vigente picks the valid or revoked text, and the owner name and
            // access level fill it in.
            DatosChipSeguridad d = datosChip();
            int estado = estadoChip();
            String texto = estado == 0 ? tx("lector_sin_chip")
                    : (estado == 1 || d == null ? tx("lector_blanco", tx("grabar"))
                    : tx(SeguridadRed.vigente(
                            minecraft == null ? null : minecraft.level, d)
                            ? "lector_vigente" : "lector_revocado",
                    d.nombrePropietario(), ChipSeguridadItem.nivelAcceso(d)));
            nota(g, mxf, myf, tx("nota_lector_t"), texto);
            return;
        }
    }

    /**
     * The title is amber and the wrapped body is muted. 600 by 596 is the fine frame size passed
     * to ChasisFino.nota.
     */
    private void nota(GuiGraphics g, int mxf, int myf, String titulo, String texto) {
        List<String> lineas = new ArrayList<>();
        List<Integer> colores = new ArrayList<>();
        lineas.add(titulo);
        colores.add(COLOR_AMBAR);
        for (String l : partir(texto, 40)) {
            lineas.add(l);
            colores.add(COLOR_MUTED);
        }
        ChasisFino.nota(g, font, mxf, myf, lineas, colores, 600, 596);
    }

    /** Parte por palabras sin partir palabras. */
    private static List<String> partir(String texto, int max) {
        // Wraps greedily by character count: a word joins the current line if line + space + word
        // fits in max. A word longer than max stays whole on its own line, and empty text gives an
        // empty list.
        List<String> lineas = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        for (String palabra : texto.split(" ")) {
            if (actual.length() > 0 && actual.length() + 1 + palabra.length() > max) {
                lineas.add(actual.toString());
                actual.setLength(0);
            }
            if (actual.length() > 0) actual.append(' ');
            actual.append(palabra);
        }
        if (actual.length() > 0) lineas.add(actual.toString());
        return lineas;
    }

    private static String recortarTexto(String s, int max) {
        // The result never exceeds max characters; for 14, 13 are kept plus the ellipsis. The
        // callers pass 12 and 14.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    // ── Glifos ───────────────────────────────────────────────────────────────

    /** Pinta un mapa de píxeles ({@code '#'} = píxel) escalado. */
    private static void mapa(GuiGraphics g, int x, int y, String[] filas, int color, int escala) {
        // Each '#' becomes an escala-sized square, so a 7 by 7 glyph at scale 2 covers 14 by 14.
        // Each row is walked to its own length.
        DibujoGui.lote(g, () -> {
            for (int j = 0; j < filas.length; j++) {
                for (int i = 0; i < filas[j].length(); i++) {
                    if (filas[j].charAt(i) == '#') {
                        DibujoGui.rect(g, x + i * escala, y + j * escala,
                                x + (i + 1) * escala, y + (j + 1) * escala, color);
                    }
                }
            }
        });
    }

    /**
     * Builds a detached instance for monitor display, with container id 0 and the block entity's
     * data. It is initialised at ANCHO by ALTO so the widgets and the mask exist, although only
     * the background is drawn there.
     */
    public static TerminalSeguridadScreen enMonitor(TerminalSeguridadBE be) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        TerminalSeguridadScreen s = new TerminalSeguridadScreen(
                new TerminalSeguridadMenu(0, inv, be, be.datos()), inv, be.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override
    public int anchoEnMonitor() { return ANCHO; }

    /**
     * The width stays 300 while the height drops to 160, matching the 320-high fine frame that
     * dibujarFondo draws in monitor mode.
     */
    @Override
    public int altoEnMonitor() { return ALTO_MONITOR; }

    /**
     * The mouse at -1000 doubles to -2000, outside every hover box in the fine space.
     */
    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Solo el fondo, con el cursor fuera de la pantalla.
        dibujarFondo(g, partialTick, -1000, -1000);
        // vaciar runs again after drawing, just as dibujarFondo runs it before.
        DibujoGui.vaciar(g);
    }

    /**
     * Delegates to containerTick so the counters, chip tracking and easing also advance in the
     * monitor.
     */
    @Override
    public void tickEnMonitor() {
        containerTick();
    }
}

/*
 * Draws a machine's OS screen in a fixed 600x512 layout and routes mouse input for it. An instance
 * is built for one block position and an ordered app list. It tracks the locally shown app, the
 * desktop page, the boot animation and hover easing. dibujar calls sincronizarInicial on every
 * frame, so the first frame picks the starting app; app changes go to the server through
 * AccionMaquinaPayload with action 100 and the app id. Static helpers draw the same top bar, dock
 * and energy cell for other machines' OS tabs from live block-entity data. A static pending-open
 * slot lets a tab click ask the next session for a position to open a given app.
 */
package com.velnevex.celestech.cliente.os;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.cliente.canon.AppCanonProd;
import com.velnevex.celestech.cliente.canon.AppCanonTiro;
import com.velnevex.celestech.cliente.comun.CeldaEnergia;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EscalaVentana;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.fabricador.FabricadorScreen;
import com.velnevex.celestech.cliente.fundicion.FundicionScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.os.apps.AppAstro;
import com.velnevex.celestech.cliente.os.apps.AppBancoProd;
import com.velnevex.celestech.cliente.os.apps.AppBombaProd;
import com.velnevex.celestech.cliente.os.apps.AppCondensadorEscaner;
import com.velnevex.celestech.cliente.os.apps.AppCondensadorProd;
import com.velnevex.celestech.cliente.os.apps.AppCriogenizadorProd;
import com.velnevex.celestech.cliente.os.apps.AppGeneradorProd;
import com.velnevex.celestech.cliente.os.apps.AppPanelSolarProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.os.apps.AppTermoelectricoProd;
import com.velnevex.celestech.cliente.radar.AppRadarProd;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.forja.EstadoForja;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.generador.EstadoGenerador;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;
import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Renderiza el “escritorio” de una máquina: barra superior, ventana activa, dock y mitad
 * inferior para la pestaña OS. Lo estático de cada capa se agrupa en un <b>lote</b>
 * ({@link DibujoGui#lote}). El arrastre dentro de las apps llega por {@code alArrastrar}/{@code alSoltar}.
 */
public final class EscritorioOs {

    /**
     * Sampled as a 600x512 sheet; the monitor view takes only its top 320 rows, the full view all
     * of it.
     */
    public static final ResourceLocation CHASIS =
            CelesTech.id("textures/gui/os/chasis_os.png");
    /**
     * Treated as a 256x256 atlas. Desktop cards come from row v=48, normal at u=0 and hovered at
     * u=116. The 16x16 dock icons come from row v=32, one column per icon index.
     */
    public static final ResourceLocation ICONOS =
            CelesTech.id("textures/gui/os/iconos_os.png");

// ---- Configuración del dock ------------------------------------------------------------------

    /** IDs de app para el dock del procesador (estándar). */
    private static final int[] DOCK_IDS      = {1, 2, 3, 4, 5, 6};
    /**
     * Parallel to DOCK_IDS: entry i is the atlas column for app DOCK_IDS[i], looked up by iconoDe.
     */
    private static final int[] DOCK_ICONOS   = {0, 1, 2, 3, 4, 5};
    /**
     * Also parallel to DOCK_IDS, giving the colour colorDe returns for each listed id.
     */
    private static final int[] DOCK_COLORES  = {
            0xFFF5A642,
            0xFF5CA8E6,
            0xFF58D68D,
            0xFFF5C442,
            0xFFE05A47,
            0xFF9E7BFF,
    };

    /**
     * Upper bound on dock buttons; with buttons at x = 126 + i*32, the seventh (i = 6) spans 318
     * to 346.
     */
    private static final int MAX_DOCK = 7;

    /** IDs de app para las máquinas GUI (filtro por tipo). */
    public static int[] idsDock(@Nullable BlockEntity maquina) {
        // The first matching instanceof wins. A null or any other type gets the shared DOCK_IDS
        // array itself, so writing into the result would change it for every later caller.
        if (maquina instanceof BancoBE) {
            // Banco: sin las apps 2 ni 4
            return new int[]{1, 3, 5, 6};
        }
        if (maquina instanceof PanelSolarBE || maquina instanceof RadarBE) {
            // Solar y Radar: sin la app 2
            return new int[]{1, 3, 4, 5, 6};
        }
        // Extra apps are inserted right after app 1, so they take the second dock button;
        // clicDockEnPestana reads the same order, which keeps its hit test in line with the drawn
        // buttons.
        if (maquina instanceof CanonBE) {
            // Cañón: añade la app de tiro (11)
            return new int[]{1, 11, 2, 3, 4, 5, 6};
        }
        if (maquina instanceof CondensadorBE) {
            // Condensador: añade el escáner (10), sin la app 4
            return new int[]{1, 10, 2, 3, 5, 6};
        }
        if (maquina instanceof GeneradorBE) {
            // Generador: añade la app del astro (9)
            return new int[]{1, 9, 2, 3, 4, 5, 6};
        }
        return DOCK_IDS;
    }

    /**
     * Linear lookup in DOCK_IDS, -1 when absent. Ids 9, 10 and 11 get -1, but dibujarDockSimple
     * draws those with their own icon code, so -1 never reaches the atlas blit for ids idsDock
     * returns.
     */
    private static int iconoDe(int id) {
        for (int i = 0; i < DOCK_IDS.length; i++) if (DOCK_IDS[i] == id) return DOCK_ICONOS[i];
        return -1;
    }

    /**
     * Ids outside DOCK_IDS get a fixed colour for 9, 10 and 11 and one fallback colour for
     * anything else.
     */
    private static int colorDe(int id) {
        for (int i = 0; i < DOCK_IDS.length; i++) if (DOCK_IDS[i] == id) return DOCK_COLORES[i];
        if (id == 9) return 0xFFB98CFF;
        if (id == 10) return 0xFF5AD2FF;
        if (id == 11) return 0xFFFF6A3A;
        return 0xFF8A96A6;
    }

    // ---- Escritorio raíz ----------------------------------------------------

    /** Tamaño y posición de la ventana del OS, con el desplazamiento redondeado a píxeles
     *  reales de pantalla ({@link EscalaVentana}). */
    public record EscalaOs(float escala, float desX, float desY) {}

    /**
     * The scale comes from EscalaVentana with a 0.94 fill factor; a GUI scale below 1 is treated
     * as 1.
     */
    public static EscalaOs calcularEscalaOs(int width, int height, int imageWidth, int imageHeight) {
        Window win = Minecraft.getInstance().getWindow();
        double guiScale = Math.max(1.0, win.getGuiScale());
        float escala = EscalaVentana.calcular(width, height, imageWidth, imageHeight, 0.94f, (float) guiScale);
        // The offset is rounded in physical pixels, then converted back. Example: width 401,
        // imageWidth 600, escala 0.6, guiScale 3 gives (401-360)/2 = 20.5, times 3 = 61.5, rounded
        // to 62, divided by 3 ≈ 20.667, so the frame starts on a whole screen pixel.
        float desX = (float) (Math.round((width - imageWidth * escala) / 2.0f * guiScale) / guiScale);
        float desY = (float) (Math.round((height - imageHeight * escala) / 2.0f * guiScale) / guiScale);
        return new EscalaOs(escala, desX, desY);
    }

    /**
     * The machine this screen belongs to; every server message and the pending-open match use it.
     */
    private final BlockPos pos;
    /**
     * Kept as given; its order sets dock order, grid order and the index used for the slide
     * direction.
     */
    private final List<AppOs> apps;

    /**
     * Per-instance cell drawer, passed to dibujarCubiertaInferior on every frame.
     */
    private final CeldaEnergia celda = new CeldaEnergia();

    /**
     * 0 stands for the desktop. Whenever appPorId finds no app for the shown id, dibujar draws the
     * grid instead.
     */
    private int appLocalId = 0;
    /**
     * Zero-based desktop page, changed only by the pagination click in alClic.
     */
    private int pagina;
    /**
     * Start of the boot animation in Util.getMillis time. -1 means no boot is running; dibujar
     * resets it to -1 once 380 ms have passed.
     */
    private long inicioArranqueMs = -1L;

    // Cambio de ventana y sincronización multijugador
    private long ultimoCambioVentanaMs;
    /**
     * Time of the last report to the server, for the 50 ms throttle in cambiarLocal.
     */
    private long ultimoEnvioMs;
    /** Sello local del último gesto real: evita que el eco del servidor deshaga clics rápidos. */
    private long ultimaInteraccionLocalMs;
    /**
     * Position in apps of the last shown app found in the list. It is -1 when the start app is not
     * in it, such as the desktop, which makes the next slide direction 0.
     */
    private int ultimoIndiceDock;
    /** Sentido del deslizamiento de la ventana activa
     *  (1 = hacia la derecha, -1 = izquierda, 0 = ninguno). */
    private int dirDeslize;

    /** Resaltado animado de las tarjetas de la rejilla. */
    private final float[] hoverTarjeta = new float[6];
    /**
     * Eased hover value for Home, moved toward 0 or 1 by dibujarDock.
     */
    private float hoverHome;
    /** Marca de tiempo del último frame, para el dt de las animaciones. */
    private long ultimoFrameNs = System.nanoTime();
    /**
     * Makes sincronizarInicial choose the starting app only once per instance.
     */
    private boolean inicializado;

    public EscritorioOs(BlockPos pos, List<AppOs> apps) {
        this.pos = pos;
        this.apps = apps;
    }

    /** Configura la app inicial una sola vez según si el OS ya estaba iniciado en el servidor. */
    public void sincronizarInicial(EstadoOs estado) {
        // Later calls return at once, so dibujar can call this on every frame.
        if (inicializado) return;
        inicializado = true;
        // Una apertura programada para esta máquina tiene prioridad: abre directo la app pedida.
        if (posProgramada != null && posProgramada.equals(pos)) {
            appLocalId = appProgramada;
            posProgramada = null;
            ultimaInteraccionLocalMs = Util.getMillis();
            AppOs a = appPorId(appLocalId);
            if (a != null) a.alAbrir();
        } else if (!estado.osIniciado) {
            // Reached when the server reports the OS as not started: show the desktop, start the
            // boot animation and report id 0 to the server.
            appLocalId = 0; // escritorio
            inicioArranqueMs = Util.getMillis();
            AccionMaquinaPayload.enviar(pos, 100, 0);
        } else {
            // Already started: adopt the server's active app without sending anything back.
            appLocalId = estado.appActivaId;
        }
        // Seeds the slide direction's reference index; -1 if the start app is not in the list.
        ultimoIndiceDock = indiceDe(appLocalId);
    }

    /** Refleja la app activa multijugador (un visitante ve lo que hace el dueño). */
    public void sincronizarMultijugador(EstadoOs estado, boolean cursorVacio) {
        // The first call does the one-time setup instead of mirroring.
        if (!inicializado) { sincronizarInicial(estado); return; }
        long ahora = Util.getMillis();
        // The server's app replaces the local one only when the cursor is empty, no local gesture
        // happened in the last 1500 ms and the ids differ. Passing false keeps the change from
        // echoing back to the server.
        if (cursorVacio && ahora - ultimaInteraccionLocalMs > 1500L && estado.appActivaId != appLocalId) {
            cambiarLocal(estado.appActivaId, false);
        }
    }

    public int appLocalId() { return appLocalId; }

    @Nullable
    public AppOs appPorId(int id) {
        for (AppOs a : apps) if (a.id() == id) return a;
        return null;
    }

    /** ¿La app activa muestra las ranuras de producción? */
    public boolean muestraRanurasProduccion(boolean enMonitor, EstadoOs estado) {
        // In the monitor the server's active app decides, elsewhere the locally shown one; no app
        // means no production slots.
        int id = enMonitor ? estado.appActivaId : appLocalId;
        AppOs a = appPorId(id);
        return a != null && a.usaRanurasProduccion();
    }

    /**
     * Index of the app in the list, -1 when absent.
     */
    private int indiceDe(int id) {
        for (int i = 0; i < apps.size(); i++) if (apps.get(i).id() == id) return i;
        return -1;
    }

    /** Cambia la app local (y la reporta al servidor salvo `enviarServidor == false`). */
    private void cambiarLocal(int nuevoId, boolean enviarServidor) {
        // Same id is a no-op, so alAbrir is not called again and nothing is sent.
        if (nuevoId == appLocalId) return;
        int nuevoIdx = indiceDe(nuevoId);
        // Example: moving from index 1 to 4 gives 1 (slide right), from 4 to 1 gives -1, and if
        // either index is -1 it gives 0. A new id not in the list leaves ultimoIndiceDock as it
        // was.
        dirDeslize = (nuevoIdx < 0 || ultimoIndiceDock < 0) ? 0 : Integer.compare(nuevoIdx, ultimoIndiceDock);
        if (nuevoIdx >= 0) ultimoIndiceDock = nuevoIdx;
        appLocalId = nuevoId;
        ultimoCambioVentanaMs = Util.getMillis();
        AppOs app = appPorId(nuevoId);
        if (app != null) app.alAbrir();
        // Only user-driven changes stamp the interaction time and report to the server. At most
        // one report goes out per 50 ms, so a second change inside that window is kept local.
        if (enviarServidor) {
            ultimaInteraccionLocalMs = Util.getMillis();
            long ahora = Util.getMillis();
            if (ahora - ultimoEnvioMs >= 50L) {
                ultimoEnvioMs = ahora;
                AccionMaquinaPayload.enviar(pos, 100, nuevoId);
            }
        }
    }

    /**
     * tono is the pitch of the UI click; callers pass 0.94 for Home, 1.06 for dock buttons, 1.18
     * for grid cards and 1.0 for pagination.
     */
    public static void sonarClic(float tono) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, tono));
    }

// ---- Render ------------------------------------------------------------------------------

    /**
     * Dibuja marco + ventana activa + dock. `enMonitor` indica que estamos en
     * la mitad superior del chasís (pestaña MONITOR) y se omite la mitad inferior.
     */
    public void dibujar(GuiGraphics g, Font font, EstadoOs estado,
                        String nombreMaquina, String textoEstado, int colorEstado, int tier,
                        float progreso, String textoCiclo, int hechas, String resumenIo, String textoSeguridad,
                        int chipsCount, int maxChips,
                        float energiaNorm, long feGuardado, long feCap, int feTick,
                        int mxf, int myf, float t, float pt, boolean enMonitor) {
        // Cheap after the first frame because of the inicializado guard.
        sincronizarInicial(estado);

        // dt real del frame para animaciones suavizadas (hover, resaltados)
        long ahoraNs = System.nanoTime();
        // Frame time in seconds, capped at 0.1 s so that after a stall the easing does not jump
        // straight to its target.
        float dt = Math.min(0.1f, (ahoraNs - ultimoFrameNs) / 1_000_000_000f);
        ultimoFrameNs = ahoraNs;

        // The monitor shows only the top 320 rows of the chassis; the full view also draws the
        // lower half.
        if (enMonitor) {
            g.blit(CHASIS, 0, 0, 0, 0, 600, 320, 600, 512);
        } else {
            g.blit(CHASIS, 0, 0, 0, 0, 600, 512, 600, 512);
        }

        // The top bar is drawn before the boot check, so it also shows during boot.
        dibujarBarraSuperior(g, font, nombreMaquina, textoEstado, colorEstado, tier);

        // ¿Estamos en arranque?
        if (!enMonitor && inicioArranqueMs > 0) {
            long elapsed = Util.getMillis() - inicioArranqueMs;
            // The boot check is skipped in the monitor, so a boot that starts there runs, or
            // expires, on the next full-view frame.
            if (elapsed < 380) {
                // Example: elapsed 190 ms gives k = 0.5, so the bar fill ends at 212 + round(88) =
                // 300, half of its 176 px.
                float k = elapsed / 380.0f;
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, 16, 42, 600 - 16, 320 - 18, 0xFF101318);
                    DibujoGui.rect(g, 250, 118, 274, 142, 0xFFD97824);
                    DibujoGui.rect(g, 256, 124, 268, 136, 0xFF101318);
                    DibujoGui.rect(g, 210, 178, 390, 192, 0xFF1D2229);
                    DibujoGui.rect(g, 212, 180, 212 + Math.round(176f * k), 190, 0xFFF5A642);
                });
                TextoFino.dibujar(g, font, "CelesTech OS", 282, 124, 0xFFF5A642, 1.4f);
                TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.os.booting").getString(), 300, 158, 220, 0xFF8F9DAE, 1.05f);
                // The lower half with the energy cell is still drawn during boot; the return then
                // skips the window and the dock.
                dibujarCubiertaInferior(g, font, celda, t, energiaNorm, feGuardado, feCap, feTick, mxf, myf);
                return;
            } else {
                // Boot finished: clearing the start time ends the animation for good.
                inicioArranqueMs = -1L;
            }
        }

        // The monitor mirrors the server's active app; the full view shows the local one.
        int appVisibleId = enMonitor ? estado.appActivaId : appLocalId;
        AppOs activa = appPorId(appVisibleId);

        // No app for the id means the desktop grid with its status panel; otherwise the app draws
        // its own window.
        if (activa == null) {
            dibujarEscritorio(g, font, dt, t, mxf, myf, enMonitor,
                    textoEstado, colorEstado, progreso, textoCiclo, hechas, resumenIo, textoSeguridad, chipsCount, maxChips);
        } else {
            activa.dibujar(g, font, mxf, myf, t, pt, enMonitor);
        }

        // The dock is drawn after the window so it stays on top; the lower half is drawn only
        // outside the monitor.
        dibujarDock(g, font, dt, t, mxf, myf, enMonitor, appVisibleId);
        if (!enMonitor) {
            dibujarCubiertaInferior(g, font, celda, t, energiaNorm, feGuardado, feCap, feTick, mxf, myf);
        }

    }

// ---- Barra superior compartida ---------------------------------------------------------------

    /** Barra superior compartida: marca in-game, nombre de máquina, LED de estado y
     *  chip de tier con color. Usada por el escritorio del OS y por las pestañas de
     *  todas las máquinas. */
    public static void dibujarBarraSuperior(GuiGraphics g, Font font,
                                            String nombreMaquina, String textoEstado, int colorEstado, int tier) {
        // Clamping keeps the index into DibujoGui.COLOR_TIER and the shown tier within 1..5; for
        // example, tier 0 shows as 1 and tier 9 as 5.
        int tierClamped = Mth.clamp(tier, 1, 5);
        // Marca in-game
        TextoFino.dibujar(g, font, "CelesTech OS", 44, 24, 0xFFF5A642, 1.15f);
        // The name is fitted into 232 px from x 152; the state text goes after the LED at x 398,
        // fitted into 96 px.
        TextoFino.ajustado(g, font, nombreMaquina, 152, 24, 232, 0xFFEBF1F7, 1.15f);
        // LED de estado al lado del texto
        InstrumentosFinos.led(g, 398, 28, 3, colorEstado, true);
        TextoFino.ajustado(g, font, textoEstado, 408, 24, 96, colorEstado, 1.10f);
        // Chip de tier con el color propio de cada tier
        String tierTxt = Component.translatable("gui.celestech.os.tier_barra", tierClamped).getString();
        // Right-aligned at x 576 and fitted into 66 px, coloured by the clamped tier.
        TextoFino.derechaAjustado(g, font, tierTxt, 576, 24, 66, DibujoGui.COLOR_TIER[tierClamped], 1.15f);
    }

    /** Estado del procesado para la barra: la razón de pausa manda; si no hay razón, el ciclo. */
    public static Component textoEstadoProcesado(int pausa, EstadoProcesado estado) {
        // A pause code 1..6 decides the key, and only code 1 also looks at the cycle state. Any
        // other code, including 0, falls through to the cycle state. Example: pausa 1 with APAGADO
        // gives "apagando", and with any other state "espera".
        String clave = switch (pausa) {
            case 1 -> estado == EstadoProcesado.APAGADO ? "apagando" : "espera";
            case 2 -> "sin_energia";
            case 3 -> "llena";
            case 4 -> "precalentando";
            case 5 -> "sobrecarga";
            case 6 -> "apagada";
            default -> switch (estado) {
                case ARRANQUE -> "arrancando";
                case APAGADO -> "apagando";
                default -> "trabajando";
            };
        };
        // The chosen key is appended to the procesado.estado translation prefix.
        return Component.translatable("gui.celestech.procesado.estado." + clave);
    }

    public static int colorEstadoProcesado(int pausa, EstadoProcesado estado) {
        // Same precedence as the text: codes 2 and 3 share one colour, 4 and 5 another, and 1 and
        // 6 a third. Without a pause, only FUNCIONANDO gets its own colour; every other state gets
        // the colour of codes 4 and 5.
        return switch (pausa) {
            case 2, 3 -> 0xFFFF6A5A;
            case 4, 5 -> 0xFFFFD27A;
            case 1, 6 -> 0xFF8A919B;
            default -> estado == EstadoProcesado.FUNCIONANDO ? 0xFF8FE3A8 : 0xFFFFD27A;
        };
    }

    /**
     * Dibuja el marco completo del OS (fondo, barra superior, dock y celda de energía) con los
     * datos en vivo de {@code maquina} para la pestaña OS de las demás máquinas.
     */
    public static void dibujarMarcoOsEnPestana(GuiGraphics g, Font font, BlockEntity maquina,
                                               CeldaEnergia celda, int appActivaId,
                                               int mxf, int myf, float t) {
        // Always the full 512-row chassis; this tab view has no monitor mode.
        g.blit(CHASIS, 0, 0, 0, 0, 600, 512, 600, 512);
        String nombre = maquina.getBlockState().getBlock().getName().getString();
        // Defaults, kept for any type no branch matches: ONLINE, tier 1, no energy and no flow.
        String textoEstado = "ONLINE";
        int colorEstado = 0xFF8FE3A8;
        int tier = 1;
        float energiaNorm = 0f;
        // feCap starts at 1. Branches that set no energy, FundicionBE and AntenaRastreoBE, or no
        // match at all, make dibujarCubiertaInferior skip the cell. The Math.max(1, …) in each
        // branch also avoids dividing by zero.
        long feGuardado = 0, feCap = 1;
        int feTick = 0;
        // Each branch fills tier, status and energy for one machine type, and the first matching
        // instanceof wins. For feTick, positive means drain, negative means inflow and 0 means no
        // flow.
        if (maquina instanceof ProcesadoBE p) {
            ContainerData d = p.datos();
            tier = p.nivel();
            EstadoProcesado est = p.estado();
            int pausa = p.pausa();
            textoEstado = textoEstadoProcesado(pausa, est).getString();
            colorEstado = colorEstadoProcesado(pausa, est);
            feGuardado = p.energia().getEnergyStored();
            feCap = Math.max(1, p.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            // The flow comes from slot 6 of the machine's ContainerData.
            feTick = d.get(6);
        } else if (maquina instanceof BombaAguaBE b) {
            tier = b.getTier();
            int est = b.estado();
            textoEstado = Component.translatable("gui.celestech.bomba.estado." + est).getString();
            colorEstado = AppBombaProd.colorEstado(est);
            feGuardado = b.energia().getEnergyStored();
            feCap = Math.max(1, b.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            // Consumption is shown only in state 1; every other state shows no flow.
            feTick = est == 1 ? b.consumo() : 0;
        } else if (maquina instanceof GeneradorTermoBE gt) {
            tier = gt.getTier();
            EstadoProcesado est = gt.estado();
            int prod = gt.produccion();
            feGuardado = gt.energia().getEnergyStored();
            feCap = Math.max(1, gt.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            // Counted as full from 99.9 % stored with zero production; for example, 9990 of 10000
            // FE with prod 0 is full.
            boolean llena = energiaNorm >= 0.999f && prod == 0;
            boolean arde = prod > 0 || est == EstadoProcesado.FUNCIONANDO || est == EstadoProcesado.ARRANQUE;
            textoEstado = Component.translatable(AppTermoelectricoProd.claveEstado(est, prod, llena)).getString();
            colorEstado = AppTermoelectricoProd.colorEstado(est, arde, llena);
            // Flujo negativo: producción que recarga la celda
            feTick = -prod;
        } else if (maquina instanceof MaquinaFluidosBE mf) {
            tier = mf.getTier();
            int est = mf.estado();
            textoEstado = Component.translatable("gui.celestech.fluidos.estado." + est).getString();
            colorEstado = AppCriogenizadorProd.colorEstado(est);
            feGuardado = mf.energia().getEnergyStored();
            feCap = Math.max(1, mf.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            feTick = est == 1 ? mf.consumo() : 0;
        } else if (maquina instanceof GeneradorBE gen) {
            tier = gen.getTier();
            EstadoGenerador est = gen.estado();
            textoEstado = AppGeneradorProd.textoEstado(est, gen.evento(), gen.astroEnCelda()).getString();
            colorEstado = AppGeneradorProd.colorEstado(est, gen.evento());
            feGuardado = gen.energia().getEnergyStored();
            feCap = Math.max(1, gen.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            feTick = -gen.produccion(); // generador recarga la celda (FE que entra)
        } else if (maquina instanceof ForjaBE fo) {
            tier = fo.getTier();
            EstadoForja est = fo.estado();
            // A stopped forge counts as paused unless it has completed, in which case completion
            // is shown. No feTick is set, so the flow reads 0.
            boolean pausa = fo.parada() && est != EstadoForja.COMPLETADA;
            String s = pausa ? "gui.celestech.forja.en_pausa" : switch (est) {
                case FORJANDO -> "gui.celestech.forja.forjando";
                case COMPLETADA -> "gui.celestech.forja.completada";
                case APAGANDO -> "gui.celestech.forja.apagando";
                default -> "gui.celestech.forja.esperando";
            };
            textoEstado = Component.translatable(s).getString();
            // Paused, waiting and shutting down share one colour; only forging and completed get
            // their own.
            colorEstado = pausa ? 0xFF8A919B
                    : est == EstadoForja.FORJANDO ? 0xFFFF9A3A
                    : est == EstadoForja.COMPLETADA ? 0xFF8FE3A8 : 0xFF8A919B;
            // Muestra energía almacenada, sin flujo
            feGuardado = fo.energia().getEnergyStored();
            feCap = Math.max(1, fo.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
        } else if (maquina instanceof PanelSolarBE ps) {
            tier = ps.getTier();
            textoEstado = AppPanelSolarProd.textoEstado(ps.estado(), ps.motivo(), ps.produccion()).getString();
            colorEstado = AppPanelSolarProd.colorEstado(ps.estado(), ps.motivo(), ps.produccion());
            feGuardado = ps.energia().getEnergyStored();
            feCap = Math.max(1, ps.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            feTick = -ps.produccion(); // produce y recarga la celda (FE que entra)
        } else if (maquina instanceof BancoBE bc) {
            tier = bc.getTier();
            boolean pausa = bc.parada();
            textoEstado = AppBancoProd.textoEstado(bc.estado(), pausa).getString();
            colorEstado = AppBancoProd.colorEstado(bc.estado(), pausa);
            feGuardado = bc.energia().getEnergyStored();
            feCap = Math.max(1, bc.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            // The bank's flow is rounded and negated as inflow, and a paused bank shows 0.
            // Example: flujo 12.6 gives feTick -13, shown as "+13/t".
            feTick = pausa ? 0 : -Math.round(bc.flujo());
        } else if (maquina instanceof RadarBE rd) {
            tier = rd.getTier();
            textoEstado = AppRadarProd.textoEstado(rd).getString();
            colorEstado = AppRadarProd.colorEstado(rd);
            feGuardado = rd.energia().getEnergyStored();
            feCap = Math.max(1, rd.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            // Sin flujo
        } else if (maquina instanceof CanonBE cb) {
            tier = cb.getTier();
            textoEstado = AppCanonProd.textoEstado(cb.estado(), cb.pausa()).getString();
            colorEstado = AppCanonProd.colorEstado(cb.estado(), cb.pausa());
            feGuardado = cb.energia().getEnergyStored();
            feCap = Math.max(1, cb.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            // Sin flujo
        } else if (maquina instanceof CondensadorBE cn) {
            tier = cn.getTier();
            textoEstado = AppCondensadorProd.textoEstado(cn.estado(), cn.pausa(), cn.condensando(),
                    cn.parada()).getString();
            colorEstado = AppCondensadorProd.colorEstado(cn.estado(), cn.pausa(), cn.condensando(),
                    cn.parada());
            feGuardado = cn.energia().getEnergyStored();
            feCap = Math.max(1, cn.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
            // The condenser's flow comes from AppCondensadorProd.consumo rather than a fixed sign.
            feTick = AppCondensadorProd.consumo(cn);
        } else if (maquina instanceof FabricadorBE fb) {
            tier = fb.getTier();
            textoEstado = FabricadorScreen.textoEstado(fb).getString();
            colorEstado = FabricadorScreen.colorEstado(fb);
            feGuardado = fb.energia().getEnergyStored();
            feCap = Math.max(1, fb.energia().getMaxEnergyStored());
            energiaNorm = (float) feGuardado / feCap;
        } else if (maquina instanceof FundicionBE fu) {
            // Only tier and status are set, so feCap stays 1 and the cell is hidden.
            tier = fu.getTier();
            textoEstado = FundicionScreen.textoEstado(fu).getString();
            colorEstado = FundicionScreen.colorEstado(fu);
        } else if (maquina instanceof AntenaRastreoBE ar) {
            // Tier and status only. The status key and colour depend on whether the antenna is
            // scanning; the cell stays hidden.
            tier = ar.getTier();
            textoEstado = Component.translatable(ar.escaneando()
                    ? "pantalla.celestech.antena_rastreo.titulo" : "gui.celestech.os.en_linea").getString();
            colorEstado = ar.escaneando() ? 0xFFF5A642 : 0xFF8FE3A8;
        }
        // The name comes from the block, not from the block entity.
        dibujarBarraSuperior(g, font, nombre, textoEstado, colorEstado, tier);

        // El icono de seguridad (6) refleja si el controlador está bloqueado.
        boolean cerrada = maquina instanceof ControladorBE c && c.bloqueada();
        // The dock ids follow the machine type, in the same order clicDockEnPestana tests them.
        int[] ids = idsDock(maquina);
        int[] iconos = new int[ids.length];
        int[] colores = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            iconos[i] = iconoDe(ids[i]);
            // App 6 takes one of two colours from the controller's lock state instead of colorDe;
            // a machine that is not a ControladorBE counts as unlocked.
            colores[i] = ids[i] == 6
                    ? (cerrada ? 0xFFE89B48 : 0xFF58D68D) : colorDe(ids[i]);
        }
        // With a null app list, icons are drawn per id. enMonitor is false, so hover reacts here.
        dibujarDockSimple(g, font, ids, iconos, colores, null, t, cerrada, mxf, myf, false, appActivaId);

        // Skips the cell when feCap is still 1.
        dibujarCubiertaInferior(g, font, celda, t, energiaNorm, feGuardado, feCap, feTick, mxf, myf);
    }

// ---- Interacción desde la pestaña OS de otras máquinas ------------------------------------------------

    /**
     * Clic sobre el dock en la pestaña OS de otras máquinas: el Home vuelve al escritorio,
     * las apps 3 y 4 abren su propia pestaña y el resto se abre en la pestaña OS.
     * Devuelve si el clic cayó en el dock.
     */
    public static boolean clicDockEnPestana(BlockPos pos, int appActualId, double mxf, double myf) {
        // Home: vuelve al escritorio
        if (mxf >= 22 && mxf < 116 && myf >= 275 && myf < 298) {
            // Home asks the next OS-tab session to open the desktop, reports id 0 and switches to
            // tab 0.
            sonarClic(0.94f);
            programarApertura(pos, 0);
            AccionMaquinaPayload.enviar(pos, 100, 0);
            PestanasMaquina.abrir(pos, 0);
            return true;
        }
        ClientLevel nivel = Minecraft.getInstance().level;
        // With no client level, idsDock(null) gives the default ids.
        int[] ids = idsDock(nivel == null ? null : nivel.getBlockEntity(pos));
        for (int i = 0; i < ids.length; i++) {
            // Example: i = 2 spans x 190 to 218; the 4 px gaps between buttons are not hits.
            int dx = 126 + i * 32;
            if (mxf >= dx && mxf < dx + 28 && myf >= 275 && myf < 298) {
                int destino = ids[i];
                // Clicking the app already active is absorbed silently and sends nothing.
                if (destino == appActualId) return true;
                sonarClic(1.06f);
                // El gesto explícito activa la app también en el servidor.
                AccionMaquinaPayload.enviar(pos, 100, destino);
                // Mejoras (3) y Tier Mgr (4) tienen pestaña propia; el resto va a la pestaña OS.
                if (destino == 3) PestanasMaquina.abrir(pos, 1);
                else if (destino == 4) PestanasMaquina.abrir(pos, 2);
                else { programarApertura(pos, destino); PestanasMaquina.abrir(pos, 0); }
                // Every other dock hit is absorbed after its navigation.
                return true;
            }
        }
        // false lets the caller handle a click outside Home and the dock.
        return false;
    }

// ESCRITORIO -----------------------------------------------------------------------------------------------

    private void dibujarEscritorio(GuiGraphics g, Font font, float dt, float t, int mxf, int myf,
                                   boolean enMonitor,
                                   String textoEstado, int colorEstado, float progreso, String textoCiclo,
                                   int hechas, String resumenIo, String textoSeguridad,
                                   int chipsCount, int maxChips) {
        // Rejilla de iconos 3x2, paginada: una página por cada 6 apps
        int totalPags = Math.max(1, (apps.size() + 5) / 6);
        // Example with 7 apps: totalPags = (7 + 5) / 6 = 2; page 0 covers indices 0..5 and page 1
        // only index 6, in slot 0.
        int inicio = pagina * 6;
        int fin = Math.min(apps.size(), inicio + 6);
        for (int i = inicio; i < fin; i++) {
            int slot = i - inicio;
            // The slot maps to a 3x2 cell. Cards are 114x88, placed 124 px apart across and 100 px
            // down.
            int col = slot % 3;
            int row = slot / 3;
            int x0 = 28 + col * 124;
            int baseY = 54 + row * 100;
            AppOs app = apps.get(i);
            // Hover is ignored in the monitor view; the hit area starts 2 px above the card top,
            // where the lifted card reaches.
            boolean over = !enMonitor && mxf >= x0 && mxf < x0 + 114
                    && myf >= baseY - 2 && myf < baseY + 88;
            // Eases toward 1 or 0 by dt*18, capped at 1; at 60 fps (dt ≈ 0.0167) about 30 % of the
            // gap closes per frame. The value is kept per slot, so it carries over to the same
            // slot on another page.
            hoverTarjeta[slot] += (((over ? 1f : 0f) - hoverTarjeta[slot])
                    * Math.min(1f, dt * 18f));
            // The card lifts by up to 2 px as the hover value rises.
            int y0 = baseY - Math.round(hoverTarjeta[slot] * 2f);
            // sombra del resaltado, luego la tarjeta
            if (hoverTarjeta[slot] > 0.2f)
                DibujoGui.lote(g, () -> DibujoGui.rect(g, x0 + 2, y0 + 88, x0 + 116, y0 + 91, 0xAA090B0E));
            // A hovered card uses the atlas sprite at u=116.
            g.blit(ICONOS, x0, y0, over ? 116 : 0, 48, 114, 88, 256, 256);
            // barra de acento de la app
            final int ac = app.colorAcento();
            DibujoGui.lote(g, () -> DibujoGui.rect(g, x0 + 2, y0 + 2, x0 + 112, y0 + 5, ac));
            app.dibujarIcono(g, x0 + 41, y0 + 18, 32, t);
            // insignia de la app
            String ins = app.insignia();
            if (ins != null && !ins.isEmpty()) {
                // The badge is the text width plus 8, at least 14 px, with its right edge fixed at
                // x0 + 109.
                int bw = Math.max(14, font.width(ins) + 8);
                final int colIns = app.colorInsignia();
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, x0 + 109 - bw, y0 + 8, x0 + 109, y0 + 20, 0xFF0F1218);
                    DibujoGui.rect(g, x0 + 109 - bw, y0 + 8, x0 + 109, y0 + 9, colIns);
                });
                TextoFino.centradoAjustado(g, font, ins, x0 + 109 - bw / 2f, y0 + 10, bw - 2, colIns, 0.95f);
            }
            // The name is centred on the card and fitted into 102 px; hover tints it with the
            // accent.
            TextoFino.centradoAjustado(g, font, app.nombre(), x0 + 57, y0 + 64, 102, over ? ac : 0xFFDCE5F0, 1.10f);
        }

        // Panel de estado
        final int px = 410, py = 54, pw = 162, ph = 190;
        // The status panel is fixed at 162x190 to the right of the grid.
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, px, py, px + pw, py + ph, 0xFF181D24);
            DibujoGui.rect(g, px, py, px + pw, py + 2, 0xFF46505E);
            DibujoGui.rect(g, px, py + ph - 2, px + pw, py + ph, 0xFF0E1116);
            DibujoGui.rect(g, px + 2, py + 2, px + pw - 2, py + 20, 0xFF252C36);
            DibujoGui.rect(g, px + 2, py + 2, px + pw - 2, py + 4, 0xFFD97824);
        });
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.estado_sistema").getString(), px + 10, 61, 144, 0xFFF5A642, 1.10f);
        // The status text uses the same colour as the top bar LED.
        TextoFino.ajustado(g, font, textoEstado, px + 10, 88, 144, colorEstado, 1.25f);

        // Barra de ciclo
        InstrumentosFinos.barraSegmentada(g, px + 10, 112, px + pw - 12, 124, 18,
                progreso, 0xFFD97824, 0xFFF5A642);
        TextoFino.ajustado(g, font, textoCiclo, px + 10, 138, 144, 0xFFEBF1F7, 1.10f);

        // A negative count hides the finished-items line.
        if (hechas >= 0) {
            TextoFino.ajustado(g, font, Component.translatable("gui.celestech.procesado.hechas", hechas).getString(), px + 10, 158, 144, 0xFF8F9DAE, 1.10f);
        }
        TextoFino.ajustado(g, font, resumenIo, px + 10, 184, 144, 0xFF5CA8E6, 1.0f);
        if (!textoSeguridad.isEmpty()) {
            TextoFino.ajustado(g, font, textoSeguridad, px + 10, 202, 144, 0xFF58D68D, 1.0f);
        }

        // The chip line shows only when the machine has a chip limit above 0.
        if (maxChips > 0) {
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.os.chips", chipsCount, maxChips).getString(), px + 10, 220, 144, 0xFFF5A642, 1.0f);
        }

        // The label is centred at x 491, y 252, inside the zone alClic splits at x 491.
        if (totalPags > 1) {
            TextoFino.centrado(g, font, "< PAG " + (pagina + 1) + "/" + totalPags + " >",
                    px + pw / 2f, py + ph + 8, 0xFFEBF1F7, 1.0f);
        }
    }

// DOCK de la versión completa ---------------------------------------------------------------------------------

    private void dibujarDock(GuiGraphics g, Font font, float dt, float t, int mxf, int myf,
                             boolean enMonitor, int appVisibleId) {
        // Hover animado del botón Home
        final boolean overHome = !enMonitor && mxf >= 22 && mxf < 116 && myf >= 275 && myf < 298;
        // Eased like the grid cards, at a rate of dt*18.
        hoverHome += (((overHome ? 1f : 0f) - hoverHome) * Math.min(1f, dt * 18f));
        // construir IDs dinámicos desde las apps
        int maxDock = Math.min(MAX_DOCK, apps.size());
        int[] ids = new int[maxDock];
        int[] iconos = new int[maxDock];
        int[] colores = new int[maxDock];
        for (int i = 0; i < maxDock; i++) {
            AppOs a = apps.get(i);
            ids[i] = a.id();
            iconos[i] = a.indiceIcono();
            colores[i] = a.colorAcento();
        }
        // Passing the app list lets each app draw its own dock icon.
        dibujarDockSimple(g, font, ids, iconos, colores, apps, t, false, mxf, myf, enMonitor, appVisibleId);
    }

    /**
     * Dock portable: recibe IDs, iconos, colores y opcionalmente las AppOs
     * (nulo → iconos propios por ID o icono 16x16 estándar). Usado tanto por el procesador como por máquinas GUI.
     */
    private static void dibujarDockSimple(GuiGraphics g, Font font, int[] ids, int[] iconos,
                                          int[] colores, @Nullable List<AppOs> apps, float t, boolean candadoCerrado,
                                          int mxf, int myf, boolean enMonitor, int appVisibleId) {
        // Home lifts 1 px when hovered; in the monitor view hover is ignored.
        final boolean overHome = !enMonitor && mxf >= 22 && mxf < 116 && myf >= 275 && myf < 298;
        final int hy = 275 - (overHome ? 1 : 0);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 22, hy, 116, hy + 24, 0xFF1A0B03);
            DibujoGui.rect(g, 23, hy + 1, 115, hy + 21, overHome ? 0xFFB85A12 : 0xFF9E4A0C);
            DibujoGui.rect(g, 23, hy + 1, 115, hy + 3, overHome ? 0xFFFFCA7A : 0xFFF2AE57);
            DibujoGui.rect(g, 23, hy + 3, 25, hy + 20, overHome ? 0xFFD97828 : 0xFFC2651C);
            DibujoGui.rect(g, 113, hy + 3, 115, hy + 20, 0xFF783506);
            DibujoGui.rect(g, 23, hy + 19, 115, hy + 21, 0xFF6E3005);
            DibujoGui.rect(g, 23, hy + 21, 115, hy + 23, 0xFF3D1902);
        });
        String textoHome = Component.translatable("gui.celestech.os.home").getString();
        TextoFino.centradoAjustadoSombra(g, font, textoHome, 69, hy + 11, 82, 0xFFFFF8EC, 0xFF3D1902, 1.5f);

        // Caps the buttons at MAX_DOCK whatever the array length.
        final int maxDock = Math.min(MAX_DOCK, ids.length);
        for (int i = 0; i < maxDock; i++) {
            final int dx = 126 + i * 32;
            // act marks the button of the shown app; only that button gets the coloured underline.
            final boolean act = appVisibleId == ids[i];
            final boolean over = !enMonitor && mxf >= dx && mxf < dx + 28 && myf >= 275 && myf < 298;
            final int dy = 275 - (over ? 1 : 0);
            final int col = colores[i];
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, dx, dy, dx + 28, dy + 20, act ? 0xFF2A323F : (over ? 0xFF242B36 : 0xFF1E242C));
                DibujoGui.rect(g, dx, dy, dx + 28, dy + 1, act ? 0xFF8B99AA : 0xFF46505E);
                DibujoGui.rect(g, dx, dy + 20, dx + 28, dy + 23, 0xFF090B0E);
                DibujoGui.rect(g, dx + 4, dy + 21, dx + 24, dy + 23, act ? col : 0xFF282F3A);
            });
            // Called after each button's batch and before its icon is drawn over it.
            DibujoGui.vaciar(g);
            // Dibuja el icono de la app (16x16)
            if (apps != null && i < apps.size()) {
                // With an app list, each app draws its own icon by position. Without one, ids 6,
                // 9, 11 and 10 have their own drawers, and any other id takes column iconos[i] of
                // atlas row 32.
                apps.get(i).dibujarIcono(g, dx + 6, dy + 2, 16, t);
            } else if (ids[i] == 6) {
                AppSeguridad.dibujarIconoCandado(g, dx + 6, dy + 2, 16, candadoCerrado);
            } else if (ids[i] == 9) {
                AppAstro.dibujarIconoAstro(g, dx + 6, dy + 2, 16, t);
            } else if (ids[i] == 11) {
                AppCanonTiro.dibujarIconoTiro(g, dx + 6, dy + 2, 16, t);
            } else if (ids[i] == 10) {
                AppCondensadorEscaner.dibujarIconoEscaner(g, dx + 6, dy + 2, 16, t);
            } else {
                g.blit(ICONOS, dx + 6, dy + 2, iconos[i] * 16, 32, 16, 16, 256, 256);
            }
        }
        // Drawn right-aligned at the end of the dock row.
        TextoFino.derecha(g, font, "OS 2.4", 574, 281, 0xFFF5A642, 1.05f);
    }

// CUBIERTA INFERIOR -----------------------------------------------------------------------------------------------------

    private static void dibujarCubiertaInferior(GuiGraphics g, Font font, CeldaEnergia celda, float t,
                                                float energiaNorm, long feGuardado, long feCap, int feTick,
                                                int mxf, int myf) {
        // Título "Inventory" en la esquina superior izquierda de la cubierta
        TextoFino.ajustado(g, font, Component.translatable("container.inventory").getString(),
                138, 331, 320, 0xFFEBF1F7, 1.20f);

        // The inventory title is always drawn; feCap of 1 or less means no energy data, so the
        // cell and its readouts are skipped.
        if (feCap <= 1) return;

        // Marco de la celda
        final int bx = 476;
        // The frame is 80x174 with its corner at (476, 328), in the lower half.
        final int by = 328, bw = 80, bh = 174;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, bx, by + 2, bx + bw, by + bh, 0xFF111419);
            DibujoGui.rect(g, bx, by + 4, bx + bw - 2, by + bh - 2, 0xFF323841);
            DibujoGui.rect(g, bx, by + 4, bx + bw - 2, by + 6, 0xFF586270);
            DibujoGui.rect(g, bx + bw - 4, by + 6, bx + bw - 2, by + bh - 4, 0xFF191D23);
            DibujoGui.rect(g, bx, by + bh - 4, bx + bw - 2, by + bh - 2, 0xFF191D23);
            DibujoGui.rect(g, bx - 2, by + 6, bx + 2, by + bh - 4, 0xFF323841);
            DibujoGui.rect(g, bx + 5, by + 9, bx + bw - 7, by + bh - 7, 0xFF12161C);
            DibujoGui.rect(g, bx + 5, by + 9, bx + bw - 7, by + 10, 0xFF2A3038);
            DibujoGui.rect(g, bx + 8, by + 128, bx + bw - 10, by + bh - 10, 0xFF252E3A);
            DibujoGui.rect(g, bx + 9, by + 129, bx + bw - 11, by + bh - 11, 0xFF0B0F14);
        });
        // activo only decides whether the flow text uses the cell's state colour.
        boolean activo = feTick != 0;
        // La forma de la celda + brillo vienen del BE (feTick<0 = producción)
        CeldaEnergia.Estado estadoCelda = celda.dibujar(g, font, bx + 17, by + 30, energiaNorm, t,
                feTick > 0,
                /*parpadeo*/ false, /*carga*/ feTick < 0);
        // The cell's state decides the colour of the percentage and of an active flow.
        int colEstado = CeldaEnergia.colorDe(estadoCelda);

        // Lecturas: porcentaje arriba · energía y flujo abajo (compacto: cabe en el marco angosto)
        String pct = Math.round(Mth.clamp(energiaNorm, 0f, 1f) * 100f) + "%";
        // The percentage is clamped to 0..100; for example, energiaNorm 0.456 shows "46%".
        TextoFino.centradoAjustado(g, font, pct, bx + 39, by + 10 + 4,
                58, colEstado, 1.05f);
        TextoFino.centradoAjustado(g, font, CeldaEnergia.compacto(feGuardado) + " FE",
                bx + 39, by + 133, 56, 0xFFF0F4F8, 0.92f);
        // Examples: feTick -40 shows "+40/t", 25 shows "-25/t" and 0 shows "0/t".
        String flujoTxt = feTick < 0 ? "+" + (-feTick) + "/t" : feTick > 0 ? "-" + feTick + "/t" : "0/t";
        TextoFino.centradoAjustado(g, font, flujoTxt, bx + 39, by + 148,
                56, activo ? colEstado : 0xFF8A919B, 0.90f);

        // The tooltip gets the flow's magnitude, the cell's position and the 600x512 bounds.
        celda.tooltip(g, font, mxf, myf, bx + 17, by + 30, energiaNorm, feCap, Math.abs(feTick), estadoCelda,
                600, 512);
    }

// INTERACCIÓN ---------------------------------------------------------------------------------------------------------------

    /**
     * Clic en el OS. Home, dock, rejilla y paginación se resuelven acá; dentro de una app
     * se la llama a alClic() y se devuelve true si fue absorbido (si devuelve false, el
     * contenedor maneja el clic: ranuras y jugador).
     */
    public boolean alClic(double mxf, double myf, int boton,
                          Runnable alAbrirMejoras, Runnable alAbrirTier) {
        // Home
        if (mxf >= 22 && mxf < 116 && myf >= 275 && myf < 298) {
            // Home absorbs the click even on the desktop; only a real change plays the sound and
            // reports to the server.
            if (appLocalId != 0) { sonarClic(0.94f); cambiarLocal(0, true); }
            return true;
        }
        // Dock
        int maxDock = Math.min(MAX_DOCK, apps.size());
        // Dock hits use the same positions as dibujarDock, mapped to the first apps in list order.
        for (int i = 0; i < maxDock; i++) {
            int dx = 126 + i * 32;
            if (mxf >= dx && mxf < dx + 28 && myf >= 275 && myf < 298) {
                return activarApp(apps.get(i), 1.06f, alAbrirMejoras, alAbrirTier);
            }
        }
        // Pagination and the grid are active only on the desktop. Inside an app, clicks that miss
        // Home and the dock go to the app.
        if (appLocalId == 0) {
            // Paginación del escritorio
            int totalPags = Math.max(1, (apps.size() + 5) / 6);
            // The zone spans 420..562 by 246..262. Left of 491 goes back and right goes forward,
            // both wrapping; for example, with 3 pages, going back from page 0 gives (0 + 3 - 1) %
            // 3 = 2.
            if (totalPags > 1 && mxf >= 420 && mxf < 562 && myf >= 246 && myf < 262) {
                sonarClic(1.0f);
                pagina = mxf < 491
                        ? (pagina + totalPags - 1) % totalPags
                        : (pagina + 1) % totalPags;
                return true;
            }
            // Rejilla de iconos paginada
            int inicio = pagina * 6;
            int fin = Math.min(apps.size(), inicio + 6);
            for (int i = inicio; i < fin; i++) {
                int slot = i - inicio;
                int x0 = 28 + (slot % 3) * 124;
                int y0 = 54 + (slot / 3) * 100;
                // Matches the drawn card area without the hover lift, including the 2 px above the
                // top.
                if (mxf >= x0 && mxf < x0 + 114 && myf >= y0 - 2 && myf < y0 + 88) {
                    return activarApp(apps.get(i), 1.18f, alAbrirMejoras, alAbrirTier);
                }
            }
            // A desktop click that hits nothing is left to the container.
            return false;
        }
        // Clic dentro de la app activa
        AppOs activa = appPorId(appLocalId);
        // Only clicks the app absorbs stamp the local interaction time that holds off mirroring.
        if (activa != null && activa.alClic(mxf, myf, boton)) {
            ultimaInteraccionLocalMs = Util.getMillis();
            return true;
        }
        return false;
    }

    /** Arrastre dentro de la app activa. */
    public boolean alArrastrar(double mxf, double myf, int boton, double dxf, double dyf) {
        // On the desktop appPorId finds no app, so the drag is not absorbed.
        AppOs activa = appPorId(appLocalId);
        return activa != null && activa.alArrastrar(mxf, myf, boton, dxf, dyf);
    }

    /** Suelta el arrastre activo. */
    public boolean alSoltar(double mxf, double myf, int boton) {
        AppOs activa = appPorId(appLocalId);
        return activa != null && activa.alSoltar(mxf, myf, boton);
    }

    /** Activa una app (y, si abre pantalla externa, navega a ella). */
    private boolean activarApp(AppOs app, float tono, Runnable alAbrirMejoras, Runnable alAbrirTier) {
        // The click sound plays for every activation, external or not.
        sonarClic(tono);
        // An external app is reported to the server but does not change the local app. Only ids 3
        // and 4 have callbacks; any other external id just sends the message.
        if (app.abrePantallaExterna()) {
            AccionMaquinaPayload.enviar(pos, 100, app.id());
            if (app.id() == 3) alAbrirMejoras.run();
            else if (app.id() == 4) alAbrirTier.run();
            return true;
        }
        // Switches locally and reports to the server, within the 50 ms throttle.
        cambiarLocal(app.id(), true);
        return true;
    }

    // ---- Programación de apertura ----
    /** Máquina y app que la próxima sesión de la pestaña OS debe abrir; se consume al sincronizar. */
    @Nullable
    private static BlockPos posProgramada;
    /**
     * Static, so every instance shares one pending request; it stays until a session for the same
     * position consumes it.
     */
    private static int appProgramada = 0;

    /** Programa que la pestaña OS de {@code pos} abra directamente la app {@code appId}. */
    public static void programarApertura(BlockPos pos, int appId) {
        // An immutable copy is stored, so a mutable position changed by the caller later does not
        // move the request.
        posProgramada = pos.immutable();
        appProgramada = appId;
    }

}

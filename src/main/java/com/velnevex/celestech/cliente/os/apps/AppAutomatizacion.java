package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.automatizacion.Automatizacion;
import com.velnevex.celestech.automatizacion.Conexiones;
import com.velnevex.celestech.automatizacion.Puerto;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Automatización: las caras exteriores de la máquina, lado a lado, coloreadas con el puerto al
 * que van. Se elige una cara de la rejilla y se conecta a uno de los puertos de la máquina, se
 * desconecta o se marca para expulsar; también se pueden quitar todas las conexiones.
 */
public final class AppAutomatizacion implements AppOs {
    private static final int ACENTO = 0xFF5CA8E6;
    private static final int LIBRE = 0xFF2B3440;

    /** Los lados de la máquina sin girar (mirando al norte), en el orden de las pestañas. */
    private static final Direction[] LADOS = {
            Direction.NORTH, Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.UP, Direction.DOWN};
    /** Nombres de los lados, paralelos a LADOS, con las claves de las caras del tanque. */
    private static final String[] NOMBRES = {"frente", "izquierda", "derecha", "atras", "arriba", "abajo"};

    /**
     * The grid panel spans X0..X1 and the port panel spans P0..P1. Both share the Y0..Y1 rows.
     */
    private static final int X0 = 26, Y0 = 50, X1 = 300, Y1 = 262;
    private static final int P0 = 308, P1 = 574;
    private static final int ALTO_PESTANA = 20;
    private static final int Y_PUERTOS = Y0 + 40, PASO_PUERTO = 26;

    /**
     * Each button is {x0, y0, x1, y1} with an exclusive right and bottom edge, as dentro tests it.
     */
    private static final int[] BOTON_DESCONECTAR = {P0 + 10, Y1 - 70, P0 + 128, Y1 - 48};
    private static final int[] BOTON_EXPULSAR = {P0 + 136, Y1 - 70, P1 - 10, Y1 - 48};
    private static final int[] BOTON_VACIAR = {P0 + 10, Y1 - 42, P1 - 10, Y1 - 20};

    private final BlockPos pos;
    /** Índice en LADOS del lado que se ve. */
    private int lado;
    /** La cara elegida, empaquetada como {@link Automatizacion#cara}; -1 sin elegir. */
    private int elegida = -1;
    /** Primer clic en vaciar arma la confirmación (3 s); el segundo vacía. */
    private long confirmarHasta;

    /** Una cara exterior en la rejilla del lado: columna, fila y la cara empaquetada. */
    private record Celda(int u, int v, int cara, boolean controlador) {}

    /** La rejilla del último dibujo: celdas y su encuadre, para los clics. */
    private List<Celda> celdas = List.of();
    /**
     * These hold the framing of the last draw. alClic hit-tests against it, so clicks match what
     * was last shown.
     */
    private int cx0, cy0, tam, minU, minV;

    public AppAutomatizacion(BlockPos pos) {
        this.pos = pos;
    }

    @Override public int id() { return 2; }
    @Override public String nombre() { return Component.translatable("gui.celestech.os.app.automatizacion").getString(); }
    @Override public int indiceIcono() { return 1; }
    @Override public int colorAcento() { return ACENTO; }

    @Nullable
    private ControladorBE maquina() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof ControladorBE c ? c : null;
    }

    private static boolean dentro(int[] r, double mx, double my) {
        // The right and bottom edges are exclusive, so touching buttons never both match.
        return mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3];
    }

    private static int[] pestana(int i) {
        // With six sides each tab is 274 / 6 = 45 px wide, and 2 px are left as a gap.
        int ancho = (X1 - X0) / LADOS.length;
        return new int[] {X0 + i * ancho, Y0, X0 + (i + 1) * ancho - 2, Y0 + ALTO_PESTANA};
    }

    /**
     * El botón del puerto {@code i} de {@code n}: en una columna hasta 4, en dos a partir de 5,
     * con las filas tan altas como quepan (entre 14 y 26 px) sobre los botones de abajo.
     */
    private static int[] botonPuerto(int i, int n) {
        // n = 0 still gives one row, so the division below never divides by zero.
        int columnas = n > 4 ? 2 : 1;
        int filas = Math.max(1, (n + columnas - 1) / columnas);
        // The rows share the space from Y_PUERTOS down to 6 px above desconectar, which is 96 px.
        // With n = 6 that is 3 rows: 96 / 3 = 32, capped to 26. With n = 10 it is 5 rows of 19 px.
        // Below 14 px the rows can run into the buttons underneath.
        int paso = Math.max(14, Math.min(PASO_PUERTO, (BOTON_DESCONECTAR[1] - 6 - Y_PUERTOS) / filas));
        // The column width is 246 px for one column, or (246 - 6) / 2 = 120 px for two.
        int ancho = (P1 - P0 - 20 - (columnas - 1) * 6) / columnas;
        int x = P0 + 10 + (i % columnas) * (ancho + 6), y = Y_PUERTOS + (i / columnas) * paso;
        return new int[] {x, y, x + ancho, y + paso - 3};
    }

    /**
     * Las caras exteriores de la máquina en el lado elegido: las de las piezas (controlador y
     * paredes) cuyo vecino hacia ese lado no es de la máquina. Si dos piezas caen en la misma
     * celda, se queda la más exterior.
     */
    private List<Celda> calcularCeldas(ControladorBE c) {
        Direction frente = c.frente();
        Direction local = LADOS[lado];
        List<BlockPos> piezas = new ArrayList<>(c.paredes());
        piezas.add(c.getBlockPos());
        Set<BlockPos> todas = new HashSet<>(piezas);
        // La dirección del mundo que corresponde al lado sin girar.
        Direction mundo = Automatizacion.direccion(c, local.get3DDataValue());
        Map<Long, Celda> porCelda = new HashMap<>();
        Map<Long, Integer> hondura = new HashMap<>();
        for (BlockPos p : piezas) {
            // A face is only outer if the neighbouring block on that side is not a piece of this
            // machine.
            if (todas.contains(p.relative(mundo))) continue;
            // The offset is turned back to the unrotated frame, so the same side always shows the
            // same layout whatever the machine's facing.
            BlockPos rel = Multibloque.desgirar(p.subtract(c.getBlockPos()), frente);
            int[] uv = uv(local, rel);
            // Lo más exterior a lo largo del lado tapa lo de detrás.
            int fuera = rel.getX() * local.getStepX() + rel.getY() * local.getStepY() + rel.getZ() * local.getStepZ();
            // The column goes in the high 32 bits and the row in the low 32. The mask stops a
            // negative row from sign-extending over the column.
            long clave = ((long) uv[0] << 32) | (uv[1] & 0xFFFFFFFFL);
            Integer antes = hondura.get(clave);
            // On equal depth the piece seen first keeps the cell.
            if (antes != null && antes >= fuera) continue;
            hondura.put(clave, fuera);
            porCelda.put(clave, new Celda(uv[0], uv[1], Automatizacion.cara(c, p, mundo),
                    p.equals(c.getBlockPos())));
        }
        // HashMap order is not fixed, but each cell carries its own u and v, so the order does not
        // matter.
        return new ArrayList<>(porCelda.values());
    }

    /**
     * Columna y fila de una pieza vista desde fuera por el lado dado: la columna crece hacia la
     * derecha del que mira y la fila hacia abajo de la pantalla.
     */
    private static int[] uv(Direction local, BlockPos rel) {
        // Each case mirrors or swaps axes so the column runs left to right and the row runs top to
        // bottom for someone facing that side.
        return switch (local) {
            case NORTH -> new int[] {-rel.getX(), -rel.getY()};
            case SOUTH -> new int[] {rel.getX(), -rel.getY()};
            case EAST -> new int[] {-rel.getZ(), -rel.getY()};
            case WEST -> new int[] {rel.getZ(), -rel.getY()};
            case UP -> new int[] {rel.getX(), rel.getZ()};
            default -> new int[] {rel.getX(), -rel.getZ()};
        };
    }

    @Nullable
    private Puerto puertoDe(ControladorBE c, int cara) {
        Conexiones.Conexion con = c.conexiones().en(Automatizacion.clave(cara));
        // A connection whose port id the machine no longer has gives null.
        return con == null ? null : c.puerto(con.puerto());
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        ControladorBE c = maquina();
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, X0 - 2, Y0 - 2, X1 + 2, Y1 + 2, 0xFF2C3A49);
            DibujoGui.rect(g, X0, Y0, X1, Y1, 0xFF141B24);
            DibujoGui.rect(g, P0 - 2, Y0 - 2, P1 + 2, Y1 + 2, 0xFF2C3A49);
            DibujoGui.rect(g, P0, Y0, P1, Y1, 0xFF1A232E);
        });
        // Without a controller at pos only the empty frames are drawn, and the cell list from the
        // last draw is kept.
        if (c == null) {
            DibujoGui.vaciar(g);
            return;
        }
        List<Puerto> puertos = c.puertos();
        celdas = calcularCeldas(c);
        // La cara elegida deja de valer si ya no está en este lado.
        if (celdas.stream().noneMatch(k -> k.cara() == elegida)) elegida = -1;
        Puerto actual = elegida < 0 ? null : puertoDe(c, elegida);
        Conexiones.Conexion con = elegida < 0 ? null : c.conexiones().en(Automatizacion.clave(elegida));
        boolean expulsa = con != null && con.expulsar();
        boolean pendiente = System.currentTimeMillis() < confirmarHasta;

        // Encuadre de la rejilla: cabe entera bajo las pestañas, con celdas de hasta 24 px.
        int maxU = Integer.MIN_VALUE, maxV = Integer.MIN_VALUE;
        // With no cells, minU and minV stay at MAX_VALUE. Nothing is drawn from them and nu = nv =
        // 1.
        minU = Integer.MAX_VALUE;
        minV = Integer.MAX_VALUE;
        for (Celda k : celdas) {
            minU = Math.min(minU, k.u()); maxU = Math.max(maxU, k.u());
            minV = Math.min(minV, k.v()); maxV = Math.max(maxV, k.v());
        }
        int nu = celdas.isEmpty() ? 1 : maxU - minU + 1, nv = celdas.isEmpty() ? 1 : maxV - minV + 1;
        int gx0 = X0 + 8, gy0 = Y0 + ALTO_PESTANA + 8, gx1 = X1 - 8, gy1 = Y1 - 22;
        // The grid area is 258 x 162 px. A 5 x 5 face gets 24 px cells, and 20 rows get 8 px
        // cells. Below 4 px the floor wins and the grid can overflow.
        tam = Math.max(4, Math.min(24, Math.min((gx1 - gx0) / nu, (gy1 - gy0) / nv)));
        // The grid is centred in its area, using the clamped size.
        cx0 = (gx0 + gx1 - tam * nu) / 2;
        cy0 = (gy0 + gy1 - tam * nv) / 2;

        DibujoGui.lote(g, () -> {
            // Pestañas de los lados.
            for (int i = 0; i < LADOS.length; i++) {
                int[] r = pestana(i);
                // On a monitor the cursor is not the player's, so hover highlighting is off.
                boolean sel = i == lado, sobre = !enMonitor && dentro(r, mxf, myf);
                DibujoGui.rect(g, r[0], r[1], r[2], r[3], sel ? 0x705CA8E6 : sobre ? 0x405CA8E6 : 0x22FFFFFF);
                DibujoGui.rect(g, r[0], r[3] - 2, r[2], r[3], sel || sobre ? ACENTO : 0x505CA8E6);
            }
            // La rejilla: cada cara con el color de su puerto.
            for (Celda k : celdas) {
                int x = cx0 + (k.u() - minU) * tam, y = cy0 + (k.v() - minV) * tam;
                Puerto p = puertoDe(c, k.cara());
                boolean sel = k.cara() == elegida;
                boolean sobre = !enMonitor && mxf >= x && mxf < x + tam && myf >= y && myf < y + tam;
                if (sel) DibujoGui.rect(g, x, y, x + tam, y + tam, 0xFFFFFFFF);
                int color = p == null ? (sobre ? 0xFF4A5563 : LIBRE) : p.color();
                DibujoGui.rect(g, x + 1, y + 1, x + tam - 1, y + tam - 1, sel ? DibujoGui.mezcla(color, 0xFFFFFFFF, 0.2f) : color);
                Conexiones.Conexion ck = c.conexiones().en(Automatizacion.clave(k.cara()));
                // Las que expulsan llevan una muesca clara en la esquina.
                if (ck != null && ck.expulsar() && tam >= 8) {
                    DibujoGui.rect(g, x + tam - 5, y + 2, x + tam - 2, y + 5, 0xFFEBF1F7);
                }
                // El controlador, con un punto oscuro en el centro.
                if (k.controlador() && tam >= 8) {
                    int m = tam / 2;
                    DibujoGui.rect(g, x + m - 2, y + m - 2, x + m + 2, y + m + 2, 0xFF0A0D12);
                }
            }
            // Un botón por puerto; el de la cara elegida, resaltado.
            for (int i = 0; i < puertos.size(); i++) {
                int[] b = botonPuerto(i, puertos.size());
                Puerto p = puertos.get(i);
                boolean activo = actual != null && actual.id().equals(p.id());
                // The port buttons show hover only with a face chosen, because they only act then.
                boolean sobre = !enMonitor && elegida >= 0 && dentro(b, mxf, myf);
                DibujoGui.rect(g, b[0], b[1], b[2], b[3], activo ? p.color() : sobre ? 0xFF6B7888 : 0xFF2B3440);
                DibujoGui.rect(g, b[0] + 2, b[1] + 2, b[2] - 2, b[3] - 2,
                        activo ? DibujoGui.mezcla(0xFF0A0D12, p.color(), 0.22f) : 0xFF14181F);
                int m = (b[3] - b[1]) / 2;
                DibujoGui.rect(g, b[0] + 6, b[1] + m - 4, b[0] + 14, b[1] + m + 4, p.color());
            }
            boolean hayCara = elegida >= 0;
            int[] d = BOTON_DESCONECTAR;
            // Desconectar looks disabled until the chosen face is connected to a known port.
            DibujoGui.rect(g, d[0], d[1], d[2], d[3], !hayCara || actual == null ? 0xFF232A33
                    : dentro(d, mxf, myf) && !enMonitor ? 0xFF6B7888 : 0xFF3B4450);
            DibujoGui.rect(g, d[0] + 2, d[1] + 2, d[2] - 2, d[3] - 2, 0xFF14181F);
            int[] e = BOTON_EXPULSAR;
            DibujoGui.rect(g, e[0], e[1], e[2], e[3], actual == null ? 0xFF232A33
                    : expulsa ? 0xFF2E7D50 : dentro(e, mxf, myf) && !enMonitor ? 0xFF4A515B : 0xFF2B3440);
            DibujoGui.rect(g, e[0] + 2, e[1] + 2, e[2] - 2, e[3] - 2, expulsa ? 0xFF143622 : 0xFF14181F);
            DibujoGui.rect(g, e[0] + 6, e[1] + 6, e[0] + 16, e[1] + 16, expulsa ? 0xFF58D68D : 0xFF4A515B);
            int[] v = BOTON_VACIAR;
            boolean nada = c.conexiones().todas().isEmpty();
            DibujoGui.rect(g, v[0], v[1], v[2], v[3], nada ? 0xFF232A33
                    : pendiente ? 0xFFE5484D : dentro(v, mxf, myf) && !enMonitor ? 0xFF8A4A4D : 0xFF3B2A2D);
            DibujoGui.rect(g, v[0] + 2, v[1] + 2, v[2] - 2, v[3] - 2, pendiente ? 0xFF3A1417 : 0xFF14181F);
        });
        DibujoGui.vaciar(g);

        // --- texto ---
        for (int i = 0; i < LADOS.length; i++) {
            int[] r = pestana(i);
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.tanque.cara." + NOMBRES[i]).getString(),
                    (r[0] + r[2]) / 2f, r[1] + 6, r[2] - r[0] - 4, i == lado ? 0xFFEBF1F7 : 0xFFC8CDD3, 0.9f);
        }
        TextoFino.centradoAjustado(g, font,
                Component.translatable(celdas.isEmpty() ? "automatizacion.celestech.ui.sin_caras"
                        : "automatizacion.celestech.ui.elige_cara").getString(),
                (X0 + X1) / 2f, Y1 - 14, X1 - X0 - 8, 0xFF7D8896, 0.9f);

        String titulo = elegida < 0
                ? Component.translatable("automatizacion.celestech.ui.titulo").getString()
                : Component.translatable("gui.celestech.tanque.cara_elegida",
                        Component.translatable("gui.celestech.tanque.cara." + NOMBRES[lado]).getString()).getString();
        TextoFino.ajustado(g, font, titulo, P0 + 12, Y0 + 8, P1 - P0 - 24,
                actual != null ? actual.color() : 0xFFEBF1F7, 1.3f);
        TextoFino.ajustado(g, font,
                Component.translatable(puertos.isEmpty() ? "automatizacion.celestech.ui.sin_puertos"
                        : actual == null ? "automatizacion.celestech.ui.libre"
                        : "automatizacion.celestech.ui.conectada", actual == null ? "" : actual.nombre()).getString(),
                P0 + 12, Y0 + 24, P1 - P0 - 24, 0xFF8F9DAE, 0.9f);
        for (int i = 0; i < puertos.size(); i++) {
            int[] b = botonPuerto(i, puertos.size());
            Puerto p = puertos.get(i);
            // Las flechas dicen en qué sentidos deja pasar el puerto.
            String sentido = (p.entra() ? "\u2192" : "") + (p.sale() ? "\u2190" : "");
            int ty = b[1] + (b[3] - b[1]) / 2 - 4;
            TextoFino.ajustado(g, font, p.nombre().getString(), b[0] + 20, ty, b[2] - b[0] - 44,
                    0xFFEBF1F7, 0.9f);
            TextoFino.derecha(g, font, sentido, b[2] - 6, ty, 0xFF8F9DAE, 0.9f);
        }
        TextoFino.centradoAjustado(g, font,
                Component.translatable("automatizacion.celestech.ui.desconectar").getString(),
                (BOTON_DESCONECTAR[0] + BOTON_DESCONECTAR[2]) / 2f, BOTON_DESCONECTAR[1] + 7,
                BOTON_DESCONECTAR[2] - BOTON_DESCONECTAR[0] - 8, actual == null ? 0xFF59616B : 0xFFE9ECEF, 1.0f);
        TextoFino.ajustado(g, font,
                Component.translatable(expulsa ? "gui.celestech.tanque.expulsar.on"
                        : "gui.celestech.tanque.expulsar.off").getString(),
                BOTON_EXPULSAR[0] + 22, BOTON_EXPULSAR[1] + 7, BOTON_EXPULSAR[2] - BOTON_EXPULSAR[0] - 28,
                actual == null ? 0xFF59616B : expulsa ? 0xFFEBF1F7 : 0xFF8A919B, 1.0f);
        TextoFino.centradoAjustado(g, font,
                Component.translatable(pendiente ? "automatizacion.celestech.ui.vaciar.confirmar"
                        : "automatizacion.celestech.ui.vaciar").getString(),
                (BOTON_VACIAR[0] + BOTON_VACIAR[2]) / 2f, BOTON_VACIAR[1] + 7,
                BOTON_VACIAR[2] - BOTON_VACIAR[0] - 8,
                c.conexiones().todas().isEmpty() ? 0xFF59616B : pendiente ? 0xFFFFD0D2 : 0xFFE9B9BB, 1.0f);
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Only the left button acts. Other buttons return false.
        if (boton != 0) return false;
        ControladorBE c = maquina();
        if (c == null) return false;
        for (int i = 0; i < LADOS.length; i++) {
            if (dentro(pestana(i), mxf, myf)) {
                // A new side clears the face, because a face from the old side is not in the new
                // grid.
                if (lado != i) {
                    lado = i;
                    elegida = -1;
                    EscritorioOs.sonarClic(1.1f);
                }
                return true;
            }
        }
        for (Celda k : celdas) {
            int x = cx0 + (k.u() - minU) * tam, y = cy0 + (k.v() - minV) * tam;
            if (mxf >= x && mxf < x + tam && myf >= y && myf < y + tam) {
                elegida = k.cara();
                EscritorioOs.sonarClic(1.15f);
                return true;
            }
        }
        // Port, disconnect and expel buttons only respond with a face chosen. Otherwise the click
        // falls through to vaciar.
        if (elegida >= 0) {
            List<Puerto> puertos = c.puertos();
            for (int i = 0; i < puertos.size(); i++) {
                int[] b = botonPuerto(i, puertos.size());
                if (dentro(b, mxf, myf)) {
                    // The port number plus one goes from bit 27 up, above the face. Zero there, as
                    // sent by desconectar, means no port.
                    AccionMaquinaPayload.enviar(pos, Automatizacion.ACCION_CONECTAR, elegida | (i + 1) << 27);
                    EscritorioOs.sonarClic(1.0f);
                    return true;
                }
            }
            Conexiones.Conexion con = c.conexiones().en(Automatizacion.clave(elegida));
            if (dentro(BOTON_DESCONECTAR, mxf, myf)) {
                // A click on desconectar is still consumed when the face has no connection.
                if (con != null) {
                    AccionMaquinaPayload.enviar(pos, Automatizacion.ACCION_CONECTAR, elegida);
                    EscritorioOs.sonarClic(0.9f);
                }
                return true;
            }
            if (dentro(BOTON_EXPULSAR, mxf, myf)) {
                if (con != null) {
                    AccionMaquinaPayload.enviar(pos, Automatizacion.ACCION_EXPULSAR,
                            elegida | (con.expulsar() ? 0 : 1) << 27);
                    EscritorioOs.sonarClic(1.0f);
                }
                return true;
            }
        }
        if (dentro(BOTON_VACIAR, mxf, myf)) {
            // Sin conexiones el clic se consume sin enviar nada.
            if (c.conexiones().todas().isEmpty()) return true;
            long ahora = System.currentTimeMillis();
            // The second click only empties if it lands within 3000 ms of the first. A late click
            // re-arms instead.
            if (ahora < confirmarHasta) {
                AccionMaquinaPayload.enviar(pos, Automatizacion.ACCION_VACIAR, 0);
                // The timer is reset so a third click starts over rather than emptying again.
                confirmarHasta = 0;
                EscritorioOs.sonarClic(0.8f);
            } else {
                confirmarHasta = ahora + 3000;
                EscritorioOs.sonarClic(1.2f);
            }
            return true;
        }
        return false;
    }
}

/*
 * Face configuration screen for a tank. The left panel shows the block in 3D, and dragging spins
 * it. The right panel holds a 2x2 grid of mode buttons plus eject and drain switches. Clicks
 * become AccionMaquinaPayload messages carrying the block position, an action code and a value.
 * Each frame, dibujar lazily sets the starting spin, builds the view matrix and rebuilds the
 * camera-facing face markers, which alSoltar uses to turn a still click on the 3D view into a face
 * selection. The selected face, the drag flags and the drain confirmation deadline are the state
 * shared between the input handlers and drawing.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.tanque.TanqueBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Caras del tanque: qué modo tiene cada cara, vista 3D giratoria del bloque, y los
 * interruptores de expulsión y vaciado.
 */
public final class AppTanqueCaras implements AppOs {
    /** Colores por modo. */
    public static final int[] COLORES = {0xFF4A515B, 0xFF4FB4FF, 0xFFFF8A1F, 0xFF58E6A8};

    /**
     * Accent colour reported to the OS shell through colorAcento.
     */
    private static final int ACENTO_AUTO = 0xFF5CA8E6;
    /**
     * Faces in display order. An index into this array is what elegida and Punto.cara hold, and
     * NOMBRES uses the same index for its translation key, so both arrays must stay aligned.
     */
    private static final Direction[] CARAS = {
            Direction.UP, Direction.EAST, Direction.NORTH, Direction.WEST, Direction.SOUTH, Direction.DOWN};
    private static final String[] NOMBRES = {"arriba", "izquierda", "frente", "derecha", "atras", "abajo"};

    /**
     * Bounds of the 3D view panel as x0, y0, x1, y1. A left-button press inside them starts a drag
     * instead of hitting a button.
     */
    private static final int X0 = 26, Y0 = 50, X1 = 236, Y1 = 262;
    /**
     * Horizontal extent of the right-hand panel, which shares the vertical bounds Y0 and Y1.
     */
    private static final int P0 = 244, P1 = 574;

    private final TanqueBE tanque;
    private int elegida = 2; // cara frontal
    /**
     * giro starts as NaN so dibujar can set it once from the block's facing. Both angles are in
     * degrees and are read by matriz.
     */
    private float giro = Float.NaN, inclinacion = 24f;
    /**
     * arrastrando marks a press that began inside the 3D view. movido records whether any drag
     * event moved more than one pixel, which separates a rotation from a face-picking click.
     */
    private boolean arrastrando, movido;

    /**
     * Screen position of a camera-facing face marker: cara indexes CARAS, mundo is the direction
     * used for drawing, and sx, sy, sz come from the view matrix.
     */
    private record Punto(int cara, Direction mundo, float sx, float sy, float sz) {}
    /**
     * Replaced on every frame by dibujar and empty until the first frame, so a click before then
     * selects nothing.
     */
    private List<Punto> puntos = List.of();

    public AppTanqueCaras(TanqueBE tanque) {
        this.tanque = tanque;
    }

    @Override
    public int id() { return 2; }

    @Override
    public String nombre() { return Component.translatable("gui.celestech.os.app.automatizacion").getString(); }

    @Override
    public int indiceIcono() { return 1; }

    @Override
    public int colorAcento() { return ACENTO_AUTO; }

    /**
     * Hit test against a rectangle stored as {x0, y0, x1, y1}, inclusive on the left and top and
     * exclusive on the right and bottom.
     */
    private static boolean dentro(int[] r, double mx, double my) {
        return mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3];
    }

    // Selector de modos: cuadrícula 2x2.
    private static final int[] BOTON_EXPULSAR = {256, 216, 562, 238};
    private static final int[] BOTON_VACIAR = {256, 242, 562, 260};

    /**
     * Mode m sits in column m % 2 and row m / 2, each cell 150 by 40 with a 6 px gap; mode 3 gives
     * {412, 154, 562, 194}.
     */
    private static int[] botonModo(int m) {
        int x = 256 + (m % 2) * 156, y = 108 + (m / 2) * 46;
        return new int[] {x, y, x + 150, y + 40};
    }

    private boolean vacio() { return tanque.tanque().isEmpty(); }

    /** Primer clic arma un aviso (3s), el segundo vacía. */
    private long confirmarHasta;

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Only the left button is handled; any other returns false.
        if (boton != 0) return false;
        // A press inside the 3D view only arms a drag; whether it becomes a rotation or a face
        // pick is decided in alSoltar.
        if (mxf >= X0 && mxf < X1 && myf >= Y0 && myf < Y1) {
            arrastrando = true;
            movido = false;
            return true;
        }
        for (int m = 0; m < 4; m++) {
            if (dentro(botonModo(m), mxf, myf)) {
                // Action 1 packs face and mode into one value, the face data value times four plus
                // the mode. NORTH has data value 2, so mode 3 on the front face sends 11.
                com.velnevex.celestech.red.AccionMaquinaPayload.enviar(tanque.getBlockPos(), 1,
                        CARAS[elegida].get3DDataValue() * 4 + m);
                return true;
            }
        }
        if (dentro(BOTON_EXPULSAR, mxf, myf)) {
            // Action 2 sends the opposite of the current eject flag, 0 when it is on and 1 when it
            // is off, so each click requests a toggle.
            com.velnevex.celestech.red.AccionMaquinaPayload.enviar(tanque.getBlockPos(), 2,
                    tanque.expulsar() ? 0 : 1);
            return true;
        }
        if (dentro(BOTON_VACIAR, mxf, myf)) {
            // An empty tank still consumes the click but neither sends anything nor arms the
            // confirmation.
            if (vacio()) return true;
            long ahora = System.currentTimeMillis();
            // A second click inside the window sends action 4 and clears the deadline, so a third
            // click starts over. Otherwise the click only sets a deadline three seconds ahead. The
            // two outcomes play different pitches.
            if (ahora < confirmarHasta) {
                com.velnevex.celestech.red.AccionMaquinaPayload.enviar(tanque.getBlockPos(), 4, 1);
                confirmarHasta = 0;
                com.velnevex.celestech.cliente.os.EscritorioOs.sonarClic(0.8f);
            } else {
                confirmarHasta = ahora + 3000;
                com.velnevex.celestech.cliente.os.EscritorioOs.sonarClic(1.2f);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean alArrastrar(double mxf, double myf, int boton, double dxf, double dyf) {
        if (!arrastrando) return false;
        // Horizontal motion spins at 0.8 degrees per pixel without limit. Vertical motion tilts at
        // the same rate, clamped to ±80 degrees, which keeps the view short of looking straight
        // down or up.
        giro += (float) dxf * 0.8f;
        inclinacion = Mth.clamp(inclinacion + (float) dyf * 0.8f, -80f, 80f);
        // Any event whose combined movement exceeds one pixel marks the gesture as a rotation, so
        // releasing it will not change the selected face.
        if (Math.abs(dxf) + Math.abs(dyf) > 1) movido = true;
        return true;
    }

    @Override
    public boolean alSoltar(double mxf, double myf, int boton) {
        if (!arrastrando) return false;
        arrastrando = false;
        // A release without movement picks the nearest visible marker within 26 px, comparing
        // squared distances to avoid square roots. With no marker that close, the selection stays
        // as it was.
        if (!movido) {
            Punto mejor = null;
            float mejorD = 26f * 26f;
            for (Punto p : puntos) {
                float d = (p.sx() - (float) mxf) * (p.sx() - (float) mxf)
                        + (p.sy() - (float) myf) * (p.sy() - (float) myf);
                if (d < mejorD) {
                    mejor = p;
                    mejorD = d;
                }
            }
            if (mejor != null) {
                elegida = mejor.cara();
                com.velnevex.celestech.cliente.os.EscritorioOs.sonarClic(1.15f);
            }
        }
        return true;
    }

    /**
     * Starting spin is chosen from the block's facing and then offset by 32 degrees; NORTH gives
     * 180 − 32 = 148. Any facing other than SOUTH, NORTH or EAST takes the 90 branch.
     */
    private static float giroInicial(Direction frente) {
        float base = switch (frente) {
            case SOUTH -> 0;
            case NORTH -> 180;
            case EAST -> -90;
            default -> 90; // WEST
        };
        return base - 32f; // encuadre 3/4: se ven frente, una lateral y la cara de arriba
    }

    private Matrix4f matriz() {
        // Pixels per block unit come from the smaller panel side after reserving 18 px for the
        // hint: min(210, 194) × 1.15 / √5.07 ≈ 99.
        float escala = Math.min(X1 - X0, Y1 - Y0 - 18) * 1.15f / (float) Math.sqrt(5.07f);
        // Transforms apply to a point from last to first. The cube is centred on the origin, spun
        // about Y, tilted about X, then scaled with Y negated because screen Y grows downward.
        // Finally it is moved to the panel centre, 7 px above the middle, at depth 200.
        return new Matrix4f()
                .translate((X0 + X1) / 2f, (Y0 + Y1) / 2f - 7f, 200f)
                .scale(escala, -escala, escala)
                .rotateX((float) Math.toRadians(inclinacion))
                .rotateY((float) Math.toRadians(giro))
                .translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        Direction cara = CARAS[elegida];
        int modoElegido = tanque.modoCara(cara);
        boolean expulsa = tanque.expulsar();
        boolean vacio = vacio();
        long ahora = System.currentTimeMillis();
        boolean pendiente = !vacio && ahora < confirmarHasta;
        // Runs on the first frame only; a block state without FACING falls back to NORTH.
        if (Float.isNaN(giro)) {
            giro = giroInicial(tanque.getBlockState().hasProperty(TanqueBlock.FACING)
                    ? tanque.getBlockState().getValue(TanqueBlock.FACING) : Direction.NORTH);
        }
        Matrix4f vista = matriz();

        // Puntos en pantalla de las caras que miran hacia la cámara, para elegirlas con un clic.
        float zCentro = vista.transformPosition(new Vector3f(0.5f, 0.5f, 0.5f)).z;
        List<Punto> nuevos = new ArrayList<>();
        for (int i = 0; i < CARAS.length; i++) {
            Direction mundo = tanque.delMundo(CARAS[i]);
            // Each marker sits 0.51 out from the cube centre along the world direction from
            // delMundo, just past the block surface, so its projected x and y are where that face
            // appears on screen.
            Vector3f c = vista.transformPosition(new Vector3f(
                    0.5f + mundo.getStepX() * 0.51f, 0.5f + mundo.getStepY() * 0.51f,
                    0.5f + mundo.getStepZ() * 0.51f));
            // Opposite faces get opposite offsets, so at most one of each pair passes the depth
            // test and at most three markers are kept.
            if (c.z > zCentro) nuevos.add(new Punto(i, mundo, c.x, c.y, c.z));
        }
        // The list is rebuilt even when enMonitor hides the 3D view.
        puntos = nuevos;

        // Fondos 2D en un lote
        com.velnevex.celestech.cliente.comun.DibujoGui.lote(g, () -> {
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, X0 - 2, Y0 - 2, X1 + 2, Y1 + 2, 0xFF2C3A49);
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, X0, Y0, X1, Y1, 0xFF141B24);
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, P0 - 2, Y0 - 2, P1 + 2, Y1 + 2, 0xFF2C3A49);
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, P0, Y0, P1, Y1, 0xFF1A232E);
        });
        // On a monitor the block is not rendered and a centred message takes its place.
        if (!enMonitor) {
            dibujar3d(g, vista);
        } else {
            com.velnevex.celestech.cliente.comun.TextoFino.centradoAjustado(g, font,
                    Component.translatable("automatizacion.celestech.ui.mira_interfaz").getString(),
                    (X0 + X1) / 2f, Y0 + (Y1 - Y0) / 2f - 6, (X1 - X0) - 20, 0xFF7D8896, 1.1f);
        }

        com.velnevex.celestech.cliente.comun.DibujoGui.lote(g, () -> {
        // --- selector de modos: cuadrícula 2x2, la elegida con su borde de color brillante ---
        for (int m = 0; m < 4; m++) {
            int[] b = botonModo(m);
            // The active mode gets a border in its full colour and an inner fill mixed 22% toward
            // that colour. Other modes get a hover or idle grey border. The small square is the
            // mode's colour swatch in every state.
            boolean activo = m == modoElegido;
            boolean sobre = dentro(b, mxf, myf);
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, b[0], b[1], b[2], b[3],
                    activo ? COLORES[m] : (sobre ? 0xFF6B7888 : 0xFF2B3440));
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, b[0] + 2, b[1] + 2, b[2] - 2, b[3] - 2,
                    activo ? com.velnevex.celestech.cliente.comun.DibujoGui.mezcla(0xFF0A0D12, COLORES[m], 0.22f) : 0xFF14181F);
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, b[0] + 8, b[1] + 14, b[0] + 20, b[1] + 26, COLORES[m]);
        }
        // --- interruptor de expulsión ---
        {
            boolean sobreE = dentro(BOTON_EXPULSAR, mxf, myf);
            int[] e = BOTON_EXPULSAR;
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, e[0], e[1], e[2], e[3],
                    expulsa ? 0xFF2E7D50 : (sobreE ? 0xFF4A515B : 0xFF2B3440));
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, e[0] + 2, e[1] + 2, e[2] - 2, e[3] - 2,
                    expulsa ? 0xFF143622 : 0xFF14181F);
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, e[0] + 8, e[1] + 5, e[0] + 20, e[1] + 17,
                    expulsa ? 0xFF58D68D : 0xFF4A515B);
        }
        // --- vaciado con confirmación ---
        {
            // Hover highlight is off for an empty tank, and the red pending look needs pendiente,
            // which is already false when the tank is empty.
            boolean sobreV = dentro(BOTON_VACIAR, mxf, myf) && !vacio;
            int[] v = BOTON_VACIAR;
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, v[0], v[1], v[2], v[3],
                    vacio ? 0xFF232A33 : (pendiente ? 0xFFE5484D : (sobreV ? 0xFF8A4A4D : 0xFF3B2A2D)));
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, v[0] + 2, v[1] + 2, v[2] - 2, v[3] - 2,
                    pendiente ? 0xFF3A1417 : 0xFF14181F);
            com.velnevex.celestech.cliente.comun.DibujoGui.rect(g, v[0] + 8, v[1] + 4, v[0] + 18, v[1] + 14,
                    vacio ? 0xFF3A414B : 0xFFE5484D);
        }
        });
        com.velnevex.celestech.cliente.comun.DibujoGui.vaciar(g);

        // --- texto ---
        com.velnevex.celestech.cliente.comun.TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.tanque.caras_titulo").getString(),
                X0 + 6, Y0 + 5, 0xFFEBF1F7, 1.1f);
        // The drag hint appears only when the 3D view is drawn.
        if (!enMonitor) {
            com.velnevex.celestech.cliente.comun.TextoFino.centradoAjustado(g, font,
                    Component.translatable("automatizacion.celestech.ui.girar").getString(),
                    (X0 + X1) / 2f, Y1 - 12, X1 - X0 - 8, 0xFF7D8896, 0.9f);
        }
        // The heading names the selected face through NOMBRES[elegida] and is tinted with the
        // colour of that face's current mode.
        com.velnevex.celestech.cliente.comun.TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.tanque.cara_elegida",
                        Component.translatable("gui.celestech.tanque.cara." + NOMBRES[elegida]).getString()).getString(),
                P0 + 12, Y0 + 12, COLORES[modoElegido], 1.5f);
        com.velnevex.celestech.cliente.comun.TextoFino.ajustado(g, font,
                Component.translatable("gui.celestech.tanque.caras_pista").getString(),
                P0 + 12, Y0 + 34, P1 - P0 - 24, 0xFF7D8896, 0.9f);
        for (int m = 0; m < 4; m++) {
            int[] b = botonModo(m);
            com.velnevex.celestech.cliente.comun.TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.tanque.modo." + m).getString(),
                    b[0] + 26, b[1] + 15, b[2] - b[0] - 32, m == modoElegido ? 0xFFEBF1F7 : 0xFFC8CDD3, 1.1f);
        }
        // The note key is built from the selected face's mode, so keys modo_nota.0 to modo_nota.3
        // follow the same mode indices as COLORES.
        com.velnevex.celestech.cliente.comun.TextoFino.ajustado(g, font,
                Component.translatable("gui.celestech.tanque.modo_nota." + modoElegido).getString(),
                P0 + 12, Y1 - 62, P1 - P0 - 24, 0xFF8F9DAE, 0.9f);
        com.velnevex.celestech.cliente.comun.TextoFino.ajustado(g, font,
                Component.translatable(expulsa ? "gui.celestech.tanque.expulsar.on"
                        : "gui.celestech.tanque.expulsar.off").getString(),
                BOTON_EXPULSAR[0] + 28, BOTON_EXPULSAR[1] + 7, BOTON_EXPULSAR[2] - BOTON_EXPULSAR[0] - 46,
                expulsa ? 0xFFEBF1F7 : 0xFF8A919B, 1.05f);
        // The label switches to the confirmation key while a confirmation is pending.
        com.velnevex.celestech.cliente.comun.TextoFino.ajustado(g, font,
                Component.translatable(pendiente ? "gui.celestech.tanque.vaciar.confirmar"
                        : "gui.celestech.tanque.vaciar").getString(),
                BOTON_VACIAR[0] + 26, BOTON_VACIAR[1] + 5, BOTON_VACIAR[2] - BOTON_VACIAR[0] - 36,
                vacio ? 0xFF59616B : (pendiente ? 0xFFFFD0D2 : 0xFFE9B9BB), 1.05f);
    }

    /** Vista 3D del bloque real, con placas de color sobre las caras visibles. */
    private void dibujar3d(GuiGraphics g, Matrix4f vista) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
        float marcoOut = 0.512f, marcoR = 0.46f, marcoIn = 0.05f;

        // Panel corners are mapped through the current pose to find the scissor box. Min and max
        // are taken because the pose may flip axes, and floor and ceil widen the box to whole
        // pixels.
        org.joml.Vector3f a = pose.last().pose().transformPosition(new org.joml.Vector3f(X0, Y0, 0));
        org.joml.Vector3f b = pose.last().pose().transformPosition(new org.joml.Vector3f(X1, Y1, 0));
        // Queued 2D drawing is flushed first so it is not clipped by the scissor enabled next.
        g.flush();
        g.enableScissor((int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
                (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y)));
        pose.pushPose();
        // Multiplying the view matrix into the pose makes block-local coordinates 0 to 1 land
        // inside the panel.
        pose.last().pose().mul(vista);
        com.mojang.blaze3d.platform.Lighting.setupFor3DItems();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = g.bufferSource();
        try {
            // 15728880 is the packed full-bright light value, so the block is lit the same
            // regardless of world light.
            mc.getBlockEntityRenderDispatcher().renderItem(tanque, pose, buffers,
                    15728880, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        } catch (RuntimeException ignorado) {
            // Un fallo al renderizar el bloque no debe impedir dibujar el resto.
        }
        // Ending the batch here draws the block before the plates are queued, so the translucent
        // plates blend over it.
        buffers.endBatch();

        // Placas de color sobre las caras visibles: la seleccionada más brillante y con
        // marco blanco.
        com.mojang.blaze3d.vertex.VertexConsumer vc =
                buffers.getBuffer(net.minecraft.client.renderer.RenderType.gui());
        org.joml.Matrix4f mp = pose.last().pose();
        for (Punto p : puntos) {
            int color = COLORES[tanque.modoCara(CARAS[p.cara()])];
            boolean sel = p.cara() == elegida;
            // Plates sit 0.508 out with half-size 0.40 and alpha 216. The selected plate is mixed
            // 25% toward white and also gets a frame further out, at 0.512, so the frame lies in
            // front of its plate.
            placa(vc, mp, p.mundo(), 0.508f, 0.40f, sel ? com.velnevex.celestech.cliente.comun.DibujoGui.mezcla(color, 0xFFFFFFFF, 0.25f) : color, 216);
            if (sel) marco(vc, mp, p.mundo(), marcoOut, marcoR, marcoIn);
        }
        buffers.endBatch();
        pose.popPose();
        com.mojang.blaze3d.platform.Lighting.setupFor3DItems();
        g.disableScissor();
    }

    /** Placa de color sobre una cara, visible por ambos lados. */
    private static void placa(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f mp,
            Direction d, float fuera, float r, int color, int alfa) {
        // Axis ordinals X=0, Y=1, Z=2 give the normal axis e and the two in-plane axes u and v;
        // for UP, e is 1, so u is Z and v is X.
        int e = d.getAxis().ordinal(), u = (e + 1) % 3, v = (e + 2) % 3;
        float[][] q = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
        int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        for (int lado = 0; lado < 2; lado++) {
            for (int i = 0; i < 4; i++) {
                // The second pass walks the corners in reverse, flipping the winding so the quad
                // also shows from behind.
                float[] s = q[lado == 0 ? i : 3 - i];
                // This is the face centre pushed out by fuera along the normal; the corner offsets
                // then move within the face plane.
                float[] pnt = {0.5f + d.getStepX() * fuera, 0.5f + d.getStepY() * fuera, 0.5f + d.getStepZ() * fuera};
                pnt[u] += s[0];
                pnt[v] += s[1];
                vc.addVertex(mp, pnt[0], pnt[1], pnt[2]).setColor(cr, cg, cb, alfa);
            }
        }
    }

    /** Marco blanco perimetral sobre una cara (cuatro tiras). */
    private static void marco(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f mp,
            Direction d, float fuera, float r, float g) {
        int e = d.getAxis().ordinal(), u = (e + 1) % 3, v = (e + 2) % 3;
        // Four strips of width g lie inside the square of half-size r: bottom, top, left and
        // right, each as {u0, v0, u1, v1}. With r 0.46 and g 0.05, the bottom strip spans v from
        // −0.46 to −0.41. The side strips run the full height, so the corners overlap.
        float[][] tiras = {
                {-r, -r, r, -r + g}, {-r, r - g, r, r}, {-r, -r, -r + g, r}, {r - g, -r, r, r}};
        for (float[] tr : tiras) {
            // Each strip becomes a quad with the same corner order as in placa and is emitted
            // twice with reversed winding, in opaque white.
            float[][] q = {{tr[0], tr[1]}, {tr[2], tr[1]}, {tr[2], tr[3]}, {tr[0], tr[3]}};
            for (int lado = 0; lado < 2; lado++) {
                for (int i = 0; i < 4; i++) {
                    float[] s = q[lado == 0 ? i : 3 - i];
                    float[] pnt = {0.5f + d.getStepX() * fuera, 0.5f + d.getStepY() * fuera, 0.5f + d.getStepZ() * fuera};
                    pnt[u] += s[0];
                    pnt[v] += s[1];
                    vc.addVertex(mp, pnt[0], pnt[1], pnt[2]).setColor(255, 255, 255, 255);
                }
            }
        }
    }

}

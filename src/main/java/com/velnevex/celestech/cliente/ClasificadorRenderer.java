package com.velnevex.celestech.cliente;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.transporte.Clasificador;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * La caja del clasificador: cuerpo macizo, aristas luminosas, un marco de
 * color por cada cara unida y, si arriba queda libre, un panel con una luz
 * por cara unida.
 */
public final class ClasificadorRenderer {

    private static final ResourceLocation BLANCO =
            CelesTech.id("textures/misc/blanco.png");
    private static final float P = 1f / 16f;
    private static final float R = 6f * P;
    /** Grosor de las aristas. */
    private static final float CANTO = 0.75f * P;
    private static final int LUZ_PLENA = 0x00F000F0;

    private ClasificadorRenderer() {}

    public static void dibujar(BlockState estado, PoseStack ps,
                               MultiBufferSource buffers, int luz) {
        int unidos = Clasificador.unidos(estado);
        VertexConsumer vc = buffers.getBuffer(TiposRender.solido(BLANCO));
        Matrix4f m = ps.last().pose();

        float bajo = 2f * P, alto = 14f * P;
        // Cuerpo macizo.
        caja(vc, m, bajo, bajo, bajo, alto, alto, alto, 0xFF2B3038, luz);

        // Las doce aristas, apenas por fuera del cuerpo.
        float h = 0.002f;
        // The edges are pushed 0.002 outside the body so they do not share a plane with it and
        // flicker.
        float lo = bajo - h, hi = alto + h;
        for (int i = 0; i < 4; i++) {
            // Bits 0 and 1 of i choose the low or high corner on each of the two cross axes,
            // giving the four parallel edges of each axis.
            float ex = (i & 1) == 0 ? lo : hi - CANTO;
            float ey = (i & 2) == 0 ? lo : hi - CANTO;
            caja(vc, m, lo, ex, ey, hi, ex + CANTO, ey + CANTO,
                    0xFFF28C28, LUZ_PLENA);
            caja(vc, m, ex, lo, ey, ex + CANTO, hi, ey + CANTO,
                    0xFFF28C28, LUZ_PLENA);
            caja(vc, m, ex, ey, lo, ex + CANTO, ey + CANTO, hi,
                    0xFFF28C28, LUZ_PLENA);
        }

        // Un marco del color de su cara por cada lado unido.
        for (Direction d : Direction.values())
            if (((unidos >> d.get3DDataValue()) & 1) != 0)
                marco(vc, m, d, 0.379f, 0.2f, 0.275f,
                        Clasificador.COLORES[d.get3DDataValue()]);

        // El panel solo va arriba, y solo si esa cara no está unida.
        if (((unidos >> Direction.UP.get3DDataValue()) & 1) != 0) return;
        float techo = alto + 0.003f;
        quadArriba(vc, m, 4.5f * P, 6.5f * P, 11.5f * P, 9.5f * P,
                techo, 0xFF0D1116, LUZ_PLENA);
        // Una luz por cara unida, del color de esa cara, centradas a lo ancho.
        int cuantas = Integer.bitCount(unidos);
        float paso = 1.1f * P;
        // This centres the row of lights: with 3 lights, desde = 0.5 - 1.1/16, and they sit at 0.5
        // - paso, 0.5 and 0.5 + paso.
        float desde = 0.5f - (cuantas - 1) * paso / 2f;
        int z = 0;
        for (Direction d : Direction.values()) {
            if (((unidos >> d.get3DDataValue()) & 1) == 0) continue;
            float cx = desde + z++ * paso;
            quadArriba(vc, m, cx - 0.35f * P, 7.65f * P,
                    cx + 0.35f * P, 8.35f * P, techo + 0.001f,
                    Clasificador.COLORES[d.get3DDataValue()], LUZ_PLENA);
        }
    }

    /**
     * Un marco cuadrado hueco ante la cara {@code dir}, a {@code distancia} del
     * centro, con hueco de medio lado {@code dentro} y borde de medio lado
     * {@code fuera}.
     */
    private static void marco(VertexConsumer vc, Matrix4f m, Direction dir,
                              float distancia, float dentro, float fuera, int color) {
        int eje = dir.getAxis().ordinal();
        // u and v are the other two axes, taken in cyclic order from the face's axis.
        int u = (eje + 1) % 3, v = (eje + 2) % 3;
        float f = 0.5f + dir.getAxisDirection().getStep() * distancia;
        float nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
        // Cuatro brazos alrededor del hueco.
        float[][] brazos = {
                {-fuera, -fuera, fuera, -dentro}, {-fuera, dentro, fuera, fuera},
                {-fuera, -dentro, -dentro, dentro}, {dentro, -dentro, fuera, dentro},
        };
        for (float[] b : brazos) {
            float[][] q = {{b[0], b[1]}, {b[2], b[1]}, {b[2], b[3]}, {b[0], b[3]}};
            // por las dos caras, para que se vea desde fuera y desde dentro
            for (int cara = 0; cara < 2; cara++)
                for (int i = 0; i < 4; i++) {
                    // The second pass walks the vertices in reverse so the quad is also visible
                    // from behind. The normal stays the same on both faces.
                    float[] p = q[cara == 0 ? i : 3 - i];
                    float[] pos = new float[3];
                    pos[eje] = f;
                    pos[u] = 0.5f + p[0];
                    pos[v] = 0.5f + p[1];
                    vertice(vc, m, pos[0], pos[1], pos[2], color, 1f, LUZ_PLENA,
                            nx, ny, nz);
                }
        }
    }

    /** Un quad horizontal a la altura {@code y}, mirando hacia arriba. */
    private static void quadArriba(VertexConsumer vc, Matrix4f m,
                                   float x0, float z0, float x1, float z1, float y,
                                   int color, int luz) {
        vertice(vc, m, x0, y, z0, color, 1f, luz, 0, 1, 0);
        vertice(vc, m, x0, y, z1, color, 1f, luz, 0, 1, 0);
        vertice(vc, m, x1, y, z1, color, 1f, luz, 0, 1, 0);
        vertice(vc, m, x1, y, z0, color, 1f, luz, 0, 1, 0);
    }

    private static void caja(VertexConsumer vc, Matrix4f m,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             int color, int luz) {
        cara(vc, m, color, 1f, luz, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        cara(vc, m, color, 1f, luz, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        cara(vc, m, color, 1f, luz, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        cara(vc, m, color, 1f, luz, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        cara(vc, m, color, 1f, luz, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        cara(vc, m, color, 1f, luz, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    private static void cara(VertexConsumer vc, Matrix4f m, int color, float sombra, int luz,
                             float nx, float ny, float nz, float... p) {
        // p holds four vertices of three coordinates each, so at least 12 values must be passed.
        for (int i = 0; i < 12; i += 3)
            vertice(vc, m, p[i], p[i + 1], p[i + 2], color, sombra, luz, nx, ny, nz);
    }

    private static void vertice(VertexConsumer vc, Matrix4f m,
                                float x, float y, float z,
                                int color, float sombra, int luz,
                                float nx, float ny, float nz) {
        vc.addVertex(m, x, y, z)
                .setColor(((color >> 16) & 0xFF) / 255f * sombra,
                        ((color >> 8) & 0xFF) / 255f * sombra,
                        (color & 0xFF) / 255f * sombra, 1f)
                .setUv(0f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(luz)
                .setNormal(nx, ny, nz);
    }
}

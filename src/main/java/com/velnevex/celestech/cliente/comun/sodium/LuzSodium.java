/*
 * Collects light quads written through the VertexConsumer calls and hands them to Sodium's
 * VertexBufferWriter in batches of up to 256 vertices. For each vertex, addVertex stores the
 * position and resets the UV to the texture centre, setUv may override that UV, and setColor
 * commits the vertex to the parallel arrays, so setColor must come last. When the arrays fill, or
 * when vaciar is called, the vertices are written into a PilaRapida stack frame as EntityVertex
 * records and sent. That frame uses either 36 bytes per vertex or the Iris stride plus per-face
 * extras from EscrituraIris. In additive mode, all-black quads are dropped.
 */
package com.velnevex.celestech.cliente.comun.sodium;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

/**
 * {@link VertexConsumer} que acumula los cuadros de luz y los entrega por tandas
 * al escritor de Sodium.
 */
public final class LuzSodium implements VertexConsumer {
    /** Ganancia de brillo en modo aditivo. */
    private static final float GANANCIA = 1.8f;

    /** Normal fija hacia arriba para todos los vértices. */
    private static final int NORMAL = NormI8.pack(0f, 1f, 0f);

    /**
     * Static counters shared by every instance: cuadros adds n / 4 complete quads per flush,
     * dropped ones included, and cuadrosNegros counts the dropped quads.
     */
    public static long cuadros;
    public static long cuadrosNegros;

    private final VertexBufferWriter escritor;
    private final boolean suma;
    private final boolean conUv;
    private static final int LOTE = 256;
    /**
     * These are parallel arrays indexed by vertex number: three floats per position, two per UV
     * and one packed int per colour.
     */
    private final float[] posiciones = new float[3 * LOTE];
    private final int[] colores = new int[LOTE];
    private final float[] uvs = new float[2 * LOTE];
    private int vertices;
    private final boolean formatoIris;

    private float x;
    private float y;
    private float z;
    /**
     * This default UV is the texture centre, which stays in place whenever conUv is false.
     */
    private float u = 0.5f;
    private float v = 0.5f;

    private LuzSodium(VertexBufferWriter escritor, boolean suma, boolean conUv,
            boolean formatoIris) {
        this.escritor = escritor;
        this.suma = suma;
        this.conUv = conUv;
        this.formatoIris = formatoIris;
    }

    /** {@code null} si el consumidor no admite escritura directa de Sodium. */
    @Nullable
    static LuzSodium de(VertexConsumer destino, boolean suma, boolean conUv) {
        VertexBufferWriter escritor = VertexBufferWriter.tryOf(destino);
        return escritor == null ? null : new LuzSodium(
                escritor, suma, conUv, EscrituraSodium.formatoIris(destino));
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        u = 0.5f;
        v = 0.5f;
        return this;
    }

    @Override
    public VertexConsumer setColor(int rojo, int verde, int azul, int alfa) {
        // Se acumula: descartar un cuadro negro exige conocer sus cuatro vértices.
        if (suma) {
            // Alpha is premultiplied, the gain is applied, and alpha is then forced to 255. For
            // example, red 200 with alpha 128 gives 200 * 128 / 255 ≈ 100.4, and 100.4 * 1.8 ≈
            // 180.7, which rounds to 181; results are capped at 255.
            rojo = Math.min(255, Math.round(rojo * alfa / 255f * GANANCIA));
            verde = Math.min(255, Math.round(verde * alfa / 255f * GANANCIA));
            azul = Math.min(255, Math.round(azul * alfa / 255f * GANANCIA));
            alfa = 255;
        }
        int i = vertices;
        posiciones[3 * i] = x;
        posiciones[3 * i + 1] = y;
        posiciones[3 * i + 2] = z;
        uvs[2 * i] = u;
        uvs[2 * i + 1] = v;
        // The colour is packed with red in the lowest byte and alpha in the highest.
        colores[i] = (alfa & 0xFF) << 24 | (azul & 0xFF) << 16
                | (verde & 0xFF) << 8 | rojo & 0xFF;
        // The batch is flushed as soon as it fills, so the index never goes past LOTE - 1.
        if (++vertices == LOTE) vaciar();
        return this;
    }

    /** Escribe los vértices acumulados en memoria nativa y los envía al escritor. */
    public void vaciar() {
        int n = vertices;
        if (n == 0) return;
        // n holds the count, and the counter is cleared before writing starts.
        vertices = 0;
        if (formatoIris) {
            vaciarIris(n);
            return;
        }
        try (MemoryStack pila = PilaRapida.empujar()) {
            // This allocates 36 bytes per vertex, which is the step that p advances by below.
            long base = pila.nmalloc(n * 36);
            long p = base;
            int escritos = 0;
            for (int q = 0; q < n; q += 4) {
                // En modo aditivo un cuadro negro no aporta nada y se descarta.
                boolean completo = q + 4 <= n;
                // The 0xFFFFFF mask ignores alpha, so the OR is zero only when all four vertices
                // have zero RGB. Only complete quads are tested; a trailing partial quad, which
                // can only occur on an explicit vaciar, is written as it is.
                if (suma && completo && ((colores[q] | colores[q + 1]
                        | colores[q + 2] | colores[q + 3]) & 0xFFFFFF) == 0) {
                    cuadrosNegros++;
                    continue;
                }
                int fin = completo ? q + 4 : n;
                for (int k = q; k < fin; k++) {
                    EntityVertex.write(p, posiciones[3 * k], posiciones[3 * k + 1],
                            posiciones[3 * k + 2], colores[k], uvs[2 * k],
                            uvs[2 * k + 1], OverlayTexture.NO_OVERLAY,
                            15728880, NORMAL);
                    p += 36;
                    escritos++;
                }
            }
            cuadros += n / 4;
            // When every quad was black, nothing is sent.
            if (escritos > 0) PilaRapida.enviar(escritor, pila, base, escritos);
        }
    }

    private void vaciarIris(int n) {
        int stride = EscrituraIris.stride();
        try (MemoryStack pila = PilaRapida.empujar()) {
            long base = pila.nmalloc(n * stride);
            long p = base;
            int escritos = 0;
            // Only complete quads are processed here, so a trailing partial quad is dropped,
            // because EscrituraIris.extrasCara fills data per four-vertex face.
            for (int q = 0; q + 4 <= n; q += 4) {
                if (suma && ((colores[q] | colores[q + 1] | colores[q + 2] | colores[q + 3])
                        & 0xFFFFFF) == 0) {
                    cuadrosNegros++;
                    continue;
                }
                long cara = p;
                for (int k = q; k < q + 4; k++) {
                    EntityVertex.write(p, posiciones[3 * k], posiciones[3 * k + 1],
                            posiciones[3 * k + 2], colores[k], uvs[2 * k],
                            uvs[2 * k + 1], OverlayTexture.NO_OVERLAY,
                            15728880, NORMAL);
                    p += stride;
                    escritos++;
                }
                // Once the four vertices are written, the per-face extras are filled starting at
                // the face's first vertex.
                EscrituraIris.extrasCara(cara, NORMAL);
            }
            cuadros += n / 4;
            if (escritos > 0) {
                PilaRapida.enviar(escritor, pila, base, escritos, EscrituraIris.formato());
            }
        }
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        // Sin UV se queda el centro de la textura.
        if (conUv) {
            this.u = u;
            this.v = v;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // UV1 is ignored, because every vertex gets the fixed overlay and light values when it is
        // written.
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        // The caller's normal is ignored; the constant upward NORMAL is used instead.
        return this;
    }
}

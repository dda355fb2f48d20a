package com.velnevex.celestech.cliente.comun.sodium;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.DescarteMalla;
import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.mixin.BufferBuilderAccessor;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.neoforged.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

/**
 * Escritura directa de vértices con el escritor de Sodium ({@link VertexBufferWriter}), sin pasar por
 * {@code BufferBuilder}. Sólo se usa a través de {@link CompatSodium}, que apaga este camino si algo no
 * enlaza. Con Iris y su formato de entidad, la escritura de cajas pasa a {@link EscrituraIris}.
 */
final class EscrituraSodium {
    /** Vértices máximos por lote. */
    private static final int LOTE_MAX = 512;

    /** Bytes por vértice del formato de entidad. */
    private static final int STRIDE = 36;

    /** Normal transformada, reusada entre caras. */
    private static final Vector3f NORMAL = new Vector3f();
    /** Posición de la cámara que calcula {@code DescarteMalla.camara}, reusada entre llamadas. */
    private static final float[] CAMARA = new float[3];

    /** Si Iris está cargado. */
    private static final boolean IRIS = ModList.get() != null && ModList.get().isLoaded("iris");

    private EscrituraSodium() {}

    /**
     * Si {@code buffer} es un {@code BufferBuilder} con el formato {@code ENTITY} de Iris y la escritura
     * para Iris está encendida.
     */
    static boolean formatoIris(VertexConsumer buffer) {
        if (!IRIS || !Interruptores.escrituraIris) return false;
        if (!(buffer instanceof BufferBuilderAccessor acc)) return false;
        try {
            return EscrituraIris.esSuFormato(acc.celestech$formato());
        } catch (LinkageError e) {
            // Se apaga el camino de Iris y se sigue por el normal.
            apagarIris(e);
            return false;
        }
    }

    private static void apagarIris(LinkageError e) {
        Interruptores.escrituraIris = false;
        CelesTech.LOGGER.warn("Esta versión de Iris no encaja con la escritura directa de CelesTech; "
                + "las máquinas se escriben por el camino normal", e);
    }

    /**
     * Escribe las caras de {@code v5} (cinco floats por vértice: posición y UV; cuatro vértices por
     * cara) transformadas por {@code m}. Salta las caras con {@code visibles} a {@code false}. Devuelve
     * {@code false} si {@code buffer} no admite el escritor de Sodium.
     */
    static boolean escribir(VertexConsumer buffer, float[] v5, float[] n, float[] tangentes, boolean[] visibles, float[] normalesPose, Matrix4f m, Matrix3f nm, int colorArgb, int overlay, int luz) {
        VertexBufferWriter escritor = VertexBufferWriter.tryOf(buffer);
        if (escritor == null) {
            return false;
        }
        // If Iris fails partway, it is switched off and the same faces are written again here in
        // the plain format.
        if (formatoIris(buffer)) {
            try {
                EscrituraIris.escribir(escritor, v5, n, tangentes, visibles, normalesPose, m, nm, colorArgb, overlay,
                        luz);
                return true;
            } catch (LinkageError e) {
                apagarIris(e);
            }
        }
        int color = ColorARGB.toABGR(colorArgb);
        float m00 = m.m00(); float m01 = m.m01(); float m02 = m.m02();
        float m10 = m.m10(); float m11 = m.m11(); float m12 = m.m12();
        float m20 = m.m20(); float m21 = m.m21(); float m22 = m.m22();
        float m30 = m.m30(); float m31 = m.m31(); float m32 = m.m32();
        try (MemoryStack pila = PilaRapida.empujar()) {
            // lote is how many vertices fit per batch, at most LOTE_MAX, chosen by PilaRapida from
            // the stack space.
            int lote = PilaRapida.lote(pila, STRIDE, LOTE_MAX);
            long base = pila.nmalloc(lote * STRIDE);
            long p = base;
            int en = 0;
            int i = 0;
            // Caras escritas en esta llamada.
            CompatSodium.carasEscritas = 0;
            for (int q = 0; q < n.length; q += 3) {
                if (visibles != null && !visibles[q / 3]) {
                    i += 20;
                    continue;
                }
                int normal;
                if (normalesPose != null) {
                    normal = NormI8.pack(normalesPose[q], normalesPose[q + 1], normalesPose[q + 2]);
                } else {
                    nm.transform(n[q], n[q + 1], n[q + 2], NORMAL);
                    normal = NormI8.pack(NORMAL.x, NORMAL.y, NORMAL.z);
                }
                CompatSodium.carasEscritas++;
                for (int k = 0; k < 4; k++) {
                    float x = v5[i];
                    float y = v5[i + 1];
                    float z = v5[i + 2];
                    EntityVertex.write(p, m00 * x + m10 * y + m20 * z + m30,
                            m01 * x + m11 * y + m21 * z + m31,
                            m02 * x + m12 * y + m22 * z + m32,
                            color, v5[i + 3], v5[i + 4], overlay, luz, normal);
                    p += STRIDE;
                    // Unlike the Iris path, a batch is sent mid-face when full; that works because
                    // plain vertices need no per-face extras.
                    if (++en == lote) {
                        PilaRapida.enviar(escritor, pila, base, en);
                        p = base;
                        en = 0;
                    }
                    i += 5;
                }
            }
            if (en > 0) {
                PilaRapida.enviar(escritor, pila, base, en);
            }
        }
        return true;
    }

    /**
     * Escribe una malla de nueve floats por vértice (posición, UV, normal y oclusión ambiental; cuatro
     * vértices por cara). Salta las caras cuyo primer vértice queda por encima de {@code yMax} y, con
     * {@code cull}, las de espaldas: con {@code normalesCara} (tres floats por cara) las compara con la
     * posición de la cámara; sin ellas, con {@code MallasMaquina.deEspaldas}. La oclusión ambiental
     * oscurece el color de cada vértice.
     *
     * @return caras escritas, o {@code -1} si {@code buffer} no admite el escritor de Sodium
     */
    static int escribirMalla(VertexConsumer buffer, float[] d, float[] normalesCara, Matrix4f m, Matrix3f nm, int colorArgb, int overlay, int luz, float yMax, boolean cull) {
        VertexBufferWriter escritor = VertexBufferWriter.tryOf(buffer);
        // Per-face normals pick the camera-based test; without them, culling falls back to
        // MallasMaquina.deEspaldas.
        boolean cullar = cull && normalesCara != null;
        if (cullar) {
            DescarteMalla.camara(m.m00(), m.m01(), m.m02(), m.m10(), m.m11(), m.m12(), m.m20(), m.m21(), m.m22(), m.m30(), m.m31(), m.m32(), CAMARA);
        }
        if (escritor == null) {
            return -1;
        }

        // Unsigned shift, so the alpha stays in 0–255 even when the top bit is set.
        int a = (colorArgb >>> 24) & 0xFF;
        int R = (colorArgb >> 16) & 0xFF;
        int G = (colorArgb >> 8) & 0xFF;
        int B = colorArgb & 0xFF;

        float m00 = m.m00(); float m01 = m.m01(); float m02 = m.m02();
        float m10 = m.m10(); float m11 = m.m11(); float m12 = m.m12();
        float m20 = m.m20(); float m21 = m.m21(); float m22 = m.m22();
        float m30 = m.m30(); float m31 = m.m31(); float m32 = m.m32();
        float n00 = nm.m00(); float n01 = nm.m01(); float n02 = nm.m02();
        float n10 = nm.m10(); float n11 = nm.m11(); float n12 = nm.m12();
        float n20 = nm.m20(); float n21 = nm.m21(); float n22 = nm.m22();

        // Deshace la escala de la matriz de normales para que la normal salga unitaria.
        float escala = (float) (1.0 / Math.sqrt(n00 * n00 + n01 * n01 + n02 * n02));

        // Caras que pasan el descarte.
        int escritos = 0;
        try (MemoryStack pila = PilaRapida.empujar()) {
            int lote = PilaRapida.lote(pila, STRIDE, LOTE_MAX);
            long base = pila.nmalloc(lote * STRIDE);
            long p = base;
            int en = 0;

            for (int i = 0; i < d.length; i += 9) {
                // En el primer vértice de cada cara se decide si se escribe; al saltarla se avanzan los
                // tres vértices restantes.
                if (((i / 9) & 3) == 0) {
                    // Only the first vertex's y is checked, so a face that straddles yMax is kept
                    // whole.
                    if (d[i + 1] > yMax) {
                        i += 27;
                        continue;
                    }
                    if (cullar) {
                        // i / 12 is the face index times 3, which is the face's offset into
                        // normalesCara: i = 36·f, so i / 12 = 3·f.
                        if (DescarteMalla.deEspaldas(normalesCara, i / 12, d, i, CAMARA[0], CAMARA[1], CAMARA[2])) {
                            i += 27;
                            continue;
                        }
                    } else if (cull && MallasMaquina.deEspaldas(d, i, m, nm)) {
                        i += 27;
                        continue;
                    }
                    escritos++;
                }

                float x = d[i];
                float y = d[i + 1];
                float z = d[i + 2];
                float xn = d[i + 5];
                float yn = d[i + 6];
                float zn = d[i + 7];
                float ao = d[i + 8];

                int normal = NormI8.pack(
                        (n00 * xn + n10 * yn + n20 * zn) * escala,
                        (n01 * xn + n11 * yn + n21 * zn) * escala,
                        (n02 * xn + n12 * yn + n22 * zn) * escala
                );

                // Ambient occlusion scales only RGB; alpha is kept. With ao 0.5, R 200 becomes
                // 100.
                int r = (int) (R * ao);
                int g = (int) (G * ao);
                int b = (int) (B * ao);
                int abgr = ColorARGB.toABGR((a << 24) | (r << 16) | (g << 8) | b);

                EntityVertex.write(p, m00 * x + m10 * y + m20 * z + m30,
                        m01 * x + m11 * y + m21 * z + m31,
                        m02 * x + m12 * y + m22 * z + m32,
                        abgr, d[i + 3], d[i + 4], overlay, luz, normal);
                p += STRIDE;

                if (++en == lote) {
                    PilaRapida.enviar(escritor, pila, base, en);
                    p = base;
                    en = 0;
                }
            }

            if (en > 0) {
                PilaRapida.enviar(escritor, pila, base, en);
            }
        }
        // Counts faces, not vertices, and does not include the skipped ones.
        return escritos;
    }

}

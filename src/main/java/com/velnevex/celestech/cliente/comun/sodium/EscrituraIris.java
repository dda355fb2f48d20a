package com.velnevex.celestech.cliente.comun.sodium;

import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormalHelper;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Escritura directa al formato {@link IrisVertexFormats#ENTITY} de Iris.
 *
 * <p>Además de los campos del formato de entidad, rellena por cara los campos extra de Iris: los
 * identificadores de entidad, bloque-entidad e ítem, el centro de los UV y la tangente.
 */
final class EscrituraIris {
    private static final VertexFormat FORMATO = IrisVertexFormats.ENTITY;
    /**
     * Taken from Iris's format, not hard-coded, because the extra fields make a vertex larger than
     * the plain entity format.
     */
    private static final int STRIDE = FORMATO.getVertexSize();
    private static final int ENTIDAD = FORMATO.getOffset(IrisVertexFormats.ENTITY_ID_ELEMENT);
    private static final int MEDIO = FORMATO.getOffset(IrisVertexFormats.MID_TEXTURE_ELEMENT);
    private static final int TANGENTE = FORMATO.getOffset(IrisVertexFormats.TANGENT_ELEMENT);

    /** Vértices máximos por lote. */
    private static final int LOTE_MAX = 512;

    /**
     * Shared scratch vector, so this is not safe to call from several threads at once.
     */
    private static final Vector3f NORMAL = new Vector3f();

    private EscrituraIris() {}

    /** Si el formato es exactamente el {@code ENTITY} de Iris. */
    static boolean esSuFormato(VertexFormat formato) {
        return formato == FORMATO;
    }

    /** Formato {@code ENTITY} de Iris. */
    static VertexFormat formato() {
        return FORMATO;
    }

    /** Bytes por vértice de ese formato. */
    static int stride() {
        return STRIDE;
    }

    /**
     * Rellena los campos extra de Iris de la cara que empieza en {@code v0}, con los identificadores que
     * Iris tiene capturados en ese momento.
     */
    static void extrasCara(long v0, int normalEmpaquetada) {
        extras(v0, normalEmpaquetada, (short) CapturedRenderingState.INSTANCE.getCurrentRenderedEntity(),
                (short) CapturedRenderingState.INSTANCE.getCurrentRenderedBlockEntity(),
                (short) CapturedRenderingState.INSTANCE.getCurrentRenderedItem());
    }

    /**
     * Escribe las caras de {@code v5} (cinco floats por vértice: posición y UV; cuatro vértices por
     * cara) transformadas por {@code m}. Salta las caras con {@code visibles} a {@code false}.
     */
    static void escribir(VertexBufferWriter escritor, float[] v5, float[] n, float[] tangentes, boolean[] visibles, float[] normalesPose, Matrix4f m, Matrix3f nm, int colorArgb, int overlay, int luz) {
        // Without precalculated tangents, each face's tangent is worked out from its written
        // vertices in extras.
        float[] t = (Interruptores.tangentePrecalculada ? tangentes : null);
        int color = ColorARGB.toABGR(colorArgb);
        short entidad = (short) CapturedRenderingState.INSTANCE.getCurrentRenderedEntity();
        short blockEntity = (short) CapturedRenderingState.INSTANCE.getCurrentRenderedBlockEntity();
        short item = (short) CapturedRenderingState.INSTANCE.getCurrentRenderedItem();
        // Pose en doce floats y signo del determinante de su parte lineal.
        float m00 = m.m00(); float m01 = m.m01(); float m02 = m.m02();
        float m10 = m.m10(); float m11 = m.m11(); float m12 = m.m12();
        float m20 = m.m20(); float m21 = m.m21(); float m22 = m.m22();
        float m30 = m.m30(); float m31 = m.m31(); float m32 = m.m32();
        // A negative determinant means a mirroring pose; its sign goes into the tangent's w so the
        // handedness stays correct after the flip.
        float signo = m00 * (m11 * m22 - m21 * m12) - m10 * (m01 * m22 - m21 * m02)
                + m20 * (m01 * m12 - m11 * m02) < 0 ? -1f : 1f;
        try (MemoryStack pila = PilaRapida.empujar()) {
            // tapa is the number of vertices per batch, fixed before allocating tapa * STRIDE
            // bytes on the stack.
            int tapa = PilaRapida.lote(pila, STRIDE, LOTE_MAX);
            long base = pila.nmalloc(tapa * STRIDE);
            long p = base;
            int i = 0;
            // Caras escritas en esta llamada.
            CompatSodium.carasEscritas = 0;
            // n has three floats per face, so q / 3 is the face index; v5 uses 20 floats per face
            // (4 vertices × 5).
            for (int q = 0; q < n.length; q += 3) {
                if (visibles != null && !visibles[q / 3]) {
                    // A hidden face still moves the v5 cursor by its 20 floats so the next faces
                    // line up.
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
                long cara = p;
                for (int k = 0; k < 4; k++) {
                    float x = v5[i];
                    float y = v5[i + 1];
                    float z = v5[i + 2];
                    EntityVertex.write(p, m00 * x + m10 * y + m20 * z + m30,
                            m01 * x + m11 * y + m21 * z + m31,
                            m02 * x + m12 * y + m22 * z + m32,
                            color, v5[i + 3], v5[i + 4], overlay, luz, normal);
                    p += STRIDE;
                    i += 5;
                }
                if (t != null) {
                    // t holds six floats per face (tangent xyz, w, UV centre u,v); 2 * q converts
                    // the normal index, e.g. face 2 → q 6 → offset 12.
                    extrasPrecalculados(cara, t, 2 * q, m00, m01, m02, m10, m11, m12, m20, m21, m22,
                            signo, entidad, blockEntity, item);
                } else {
                    extras(cara, normal, entidad, blockEntity, item);
                }
                // Lote lleno: se envía y se vuelve a empezar.
                if (p - base == tapa * (long) STRIDE) {
                    PilaRapida.enviar(escritor, pila, base, tapa, FORMATO);
                    p = base;
                }
            }
            // Sends the leftover vertices of a final partial batch.
            if (p > base) {
                PilaRapida.enviar(escritor, pila, base, (int) ((p - base) / STRIDE), FORMATO);
            }
        }
    }

    /**
     * Rellena los campos de Iris con la tangente y el centro UV precalculados en {@code t} a partir de
     * {@code o}: la tangente se transforma por la pose, se normaliza y lleva el signo del determinante.
     */
    private static void extrasPrecalculados(long v0, float[] t, int o,
                                            float m00, float m01, float m02, float m10, float m11, float m12,
                                            float m20, float m21, float m22, float signo,
                                            short entidad, short blockEntity, short item) {
        float a = t[o], b = t[o + 1], c = t[o + 2];
        float w = t[o + 3];
        final int tangente;
        // w == 0 marks a face with no usable tangent; -1 is written as the packed value instead.
        if (w == 0) {
            tangente = -1;
        } else {
            float tx = m00 * a + m10 * b + m20 * c;
            float ty = m01 * a + m11 * b + m21 * c;
            float tz = m02 * a + m12 * b + m22 * c;
            float l = tx * tx + ty * ty + tz * tz;
            // A zero length keeps factor 1 to avoid dividing by zero; that case then falls to -1
            // below.
            float k = l == 0 ? 1f : (float) (1 / Math.sqrt(l));
            tx *= k; ty *= k; tz *= k;
            tangente = (tx == 0 && ty == 0 && tz == 0)
                    ? -1
                    : net.irisshaders.iris.vertices.NormI8.pack(tx, ty, tz, w * signo);
        }
        float medioU = t[o + 4], medioV = t[o + 5];
        long v = v0;
        for (int k = 0; k < 4; k++) {
            MemoryUtil.memPutShort(v + ENTIDAD, entidad);
            MemoryUtil.memPutShort(v + ENTIDAD + 2, blockEntity);
            MemoryUtil.memPutShort(v + ENTIDAD + 4, item);
            MemoryUtil.memPutFloat(v + MEDIO, medioU);
            MemoryUtil.memPutFloat(v + MEDIO + 4, medioV);
            MemoryUtil.memPutInt(v + TANGENTE, tangente);
            v += STRIDE;
        }
    }

    /**
     * Rellena los campos de Iris de los cuatro vértices de la cara que empieza en {@code v0}: los
     * identificadores, el centro de los UV (media de los cuatro vértices) y la tangente, calculada con
     * los tres primeros vértices.
     */
    private static void extras(long v0, int normalEmpaquetada, short entidad, short blockEntity, short item) {
        long v1 = v0 + STRIDE;
        long v2 = v1 + STRIDE;
        long v3 = v2 + STRIDE;

        float nx = NormI8.unpackX(normalEmpaquetada);
        float ny = NormI8.unpackY(normalEmpaquetada);
        float nz = NormI8.unpackZ(normalEmpaquetada);

        // Posición en los bytes 0, 4 y 8 y UV en 16 y 20 de cada vértice.
        float v0u = MemoryUtil.memGetFloat(v0 + 16), v0v = MemoryUtil.memGetFloat(v0 + 20);
        float v1u = MemoryUtil.memGetFloat(v1 + 16), v1v = MemoryUtil.memGetFloat(v1 + 20);
        float v2u = MemoryUtil.memGetFloat(v2 + 16), v2v = MemoryUtil.memGetFloat(v2 + 20);

        // Uses vertices 0 to 2 only, which assumes the face is planar.
        int tangente = NormalHelper.computeTangent(
                null,
                nx, ny, nz,
                MemoryUtil.memGetFloat(v0 + 0), MemoryUtil.memGetFloat(v0 + 4), MemoryUtil.memGetFloat(v0 + 8),
                v0u, v0v,
                MemoryUtil.memGetFloat(v1 + 0), MemoryUtil.memGetFloat(v1 + 4), MemoryUtil.memGetFloat(v1 + 8),
                v1u, v1v,
                MemoryUtil.memGetFloat(v2 + 0), MemoryUtil.memGetFloat(v2 + 4), MemoryUtil.memGetFloat(v2 + 8),
                v2u, v2v
        );

        // Example: u of 0, 1, 1, 0 gives a centre of 0.5.
        float medioU = (v0u + v1u + v2u + MemoryUtil.memGetFloat(v3 + 16)) * 0.25f;
        float medioV = (v0v + v1v + v2v + MemoryUtil.memGetFloat(v3 + 20)) * 0.25f;

        long v = v0;
        for (int k = 0; k < 4; k++) {
            MemoryUtil.memPutShort(v + ENTIDAD, entidad);
            MemoryUtil.memPutShort(v + ENTIDAD + 2, blockEntity);
            MemoryUtil.memPutShort(v + ENTIDAD + 4, item);
            MemoryUtil.memPutFloat(v + MEDIO, medioU);
            MemoryUtil.memPutFloat(v + MEDIO + 4, medioV);
            MemoryUtil.memPutInt(v + TANGENTE, tangente);
            v += STRIDE;
        }
    }
}

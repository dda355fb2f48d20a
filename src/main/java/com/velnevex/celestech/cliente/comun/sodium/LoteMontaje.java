package com.velnevex.celestech.cliente.comun.sodium;

import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.BufferBuilderPolygonView;
import net.irisshaders.iris.vertices.ImmediateState;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormI8;
import net.irisshaders.iris.vertices.NormalHelper;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Acumula vértices del montaje en el formato {@code ENTITY} de Iris y los entrega
 * a Sodium por tandas, completando en cada cara los datos extra que pide Iris.
 */
public final class LoteMontaje {
    /** Vértices por tanda. */
    private static final int LOTE = 256;
    /**
     * Bytes per vertex in the Iris ENTITY format; every address below is base plus vertex index
     * times this.
     */
    private static final int STRIDE = IrisVertexFormats.ENTITY.getVertexSize();

    /** Ids de entidad, entidad de bloque y objeto. */
    private static final int ENTIDAD =
            IrisVertexFormats.ENTITY.getOffset(IrisVertexFormats.ENTITY_ID_ELEMENT);

    /** Centro de la textura y tangente, calculados por cara. */
    private static final int MEDIO =
            IrisVertexFormats.ENTITY.getOffset(IrisVertexFormats.MID_TEXTURE_ELEMENT);
    private static final int TANGENTE =
            IrisVertexFormats.ENTITY.getOffset(IrisVertexFormats.TANGENT_ELEMENT);

    /**
     * Native buffer of LOTE * STRIDE bytes; zero until the first successful empezar, then kept for
     * the rest of the program.
     */
    private static long base;
    /**
     * Byte offset of each of the four face vertices from the first one, refilled before every
     * face.
     */
    private static final long[] DESPLAZAMIENTOS = new long[4];
    private static final BufferBuilderPolygonView POLIGONO = new BufferBuilderPolygonView();
    private static final Vector3f NORMAL = new Vector3f();

    private static VertexBufferWriter escritor;
    private static int vertices;
    /**
     * Ids are narrowed to short, so values outside the short range wrap.
     */
    private static short entidad;
    private static short blockEntity;
    private static short item;

    private LoteMontaje() {
    }

    /**
     * Abre un montaje. {@code false} si el montaje rápido está apagado, el
     * consumidor no usa el formato de Iris o no admite escritura directa.
     */
    static boolean empezar(VertexConsumer vc) {
        // Checked before touching native memory, so a rejected consumer never allocates the
        // buffer.
        if (!Interruptores.montajeRapido || !EscrituraSodium.formatoIris(vc)) return false;
        VertexBufferWriter w = VertexBufferWriter.tryOf(vc);
        if (w == null) return false;

        // Memoria nativa reservada una sola vez y reutilizada en cada montaje.
        if (base == 0) base = MemoryUtil.nmemAlloc((long) LOTE * STRIDE);

        escritor = w;
        vertices = 0;

        // Se capturan una vez y se escriben en cada vértice del montaje.
        entidad = (short) CapturedRenderingState.INSTANCE.getCurrentRenderedEntity();
        blockEntity = (short) CapturedRenderingState.INSTANCE.getCurrentRenderedBlockEntity();
        item = (short) CapturedRenderingState.INSTANCE.getCurrentRenderedItem();
        return true;
    }

    /** Escribe un vértice; cada cuatro se completa una cara. */
    static void vertice(float x, float y, float z,
                        int argb, float u, float v,
                        int bordes, int luz,
                        float nx, float ny, float nz) {
        // Precondition: empezar returned true, otherwise base is zero or escritor is stale.
        long p = base + (long) vertices * STRIDE;
        MemoryUtil.memPutFloat(p, x);
        MemoryUtil.memPutFloat(p + 4, y);
        MemoryUtil.memPutFloat(p + 8, z);
        // Llega en ARGB y el formato lo guarda con rojo y azul intercambiados.
        MemoryUtil.memPutInt(p + 12, (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | (argb >> 16 & 0xFF));
        MemoryUtil.memPutFloat(p + 16, u);
        MemoryUtil.memPutFloat(p + 20, v);
        // Overlay y luz se guardan como dos palabras de 16 bits cada uno.
        MemoryUtil.memPutShort(p + 24, (short) (bordes & 0xFFFF));
        // The high word is shifted down before masking; the sign of the int does not leak in
        // because of the 0xFFFF mask.
        MemoryUtil.memPutShort(p + 26, (short) (bordes >> 16 & 0xFFFF));
        MemoryUtil.memPutShort(p + 28, (short) (luz & 0xFFFF));
        MemoryUtil.memPutShort(p + 30, (short) (luz >> 16 & 0xFFFF));
        MemoryUtil.memPutByte(p + 32, normal(nx));
        MemoryUtil.memPutByte(p + 33, normal(ny));
        MemoryUtil.memPutByte(p + 34, normal(nz));
        // The fourth normal byte is padding and is kept at zero.
        MemoryUtil.memPutByte(p + 35, (byte) 0);

        MemoryUtil.memPutShort(p + ENTIDAD, entidad);
        MemoryUtil.memPutShort(p + ENTIDAD + 2, blockEntity);
        MemoryUtil.memPutShort(p + ENTIDAD + 4, item);

        // Con el cuarto vértice se completa la cara; con la tanda llena se envía.
        if (++vertices >> 2 << 2 == vertices) {
            // The face starts four vertices back from the vertex just counted.
            cara(base + (long) (vertices - 4) * STRIDE);
            // LOTE is a multiple of four, so a full batch always ends on a whole face.
            if (vertices == LOTE) enviar();
        }
    }

    /** Durante el render del nivel se sustituyen las normales por la de la cara. */
    static boolean pisaNormales() {
        // Reports the same flag cara reads, so callers know whether their normals will be
        // replaced.
        return ImmediateState.isRenderingLevel;
    }

    /**
     * Entrega lo pendiente y suelta el escritor. La memoria nativa se conserva
     * para el siguiente montaje.
     */
    static void terminar() {
        // A trailing partial face is dropped by enviar and vertices is reset anyway.
        if (vertices > 0) enviar();
        escritor = null;
    }

    private static byte normal(float c) {
        // Example: 1 gives 127, -1 gives -127 stored as 0x81; values beyond the range are clamped
        // first.
        return (byte) ((int) (Math.clamp(c, -1f, 1f) * 127f) & 0xFF);
    }

    /**
     * Completa la cara que empieza en {@code v0}: centro de la textura, tangente
     * y, durante el render del nivel, la normal de la cara.
     */
    private static void cara(long v0) {
        for (int k = 0; k < 4; k++) DESPLAZAMIENTOS[k] = (long) k * STRIDE;
        POLIGONO.setup(v0, DESPLAZAMIENTOS, STRIDE, 4);

        float u = 0;
        float v = 0;
        for (int k = 0; k < 4; k++) {
            u += POLIGONO.u(k);
            v += POLIGONO.v(k);
        }
        u /= 4;
        v /= 4;

        // The face normal is still computed when not rendering the level, because the tangent
        // needs it.
        boolean recalcular = ImmediateState.isRenderingLevel;
        NormalHelper.computeFaceNormal(NORMAL, POLIGONO);
        int normal = recalcular
                ? NormI8.pack(NORMAL.x(), NORMAL.y(), NORMAL.z(), 0f)
                : 0;
        int tangente = NormalHelper.computeTangent(NORMAL.x(), NORMAL.y(), NORMAL.z(), POLIGONO);

        for (long p = v0, k = 0; k < 4; k++, p += STRIDE) {
            MemoryUtil.memPutFloat(p + MEDIO, u);
            MemoryUtil.memPutFloat(p + MEDIO + 4, v);
            // Offset 32 is the packed normal; otherwise the per-vertex normals written earlier
            // stay.
            if (recalcular) MemoryUtil.memPutInt(p + 32, normal);
            MemoryUtil.memPutInt(p + TANGENTE, tangente);
        }
    }

    private static void enviar() {
        // Solo se envían caras completas.
        try (MemoryStack pila = PilaRapida.empujar()) {
            // Example: vertices 6 sends only 4.
            PilaRapida.enviar(escritor, pila, base, vertices & ~3, IrisVertexFormats.ENTITY);
        }
        // Reset even when fewer vertices were sent than were buffered.
        vertices = 0;
    }
}

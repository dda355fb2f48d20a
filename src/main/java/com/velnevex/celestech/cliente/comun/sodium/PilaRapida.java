package com.velnevex.celestech.cliente.comun.sodium;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;

import org.lwjgl.system.MemoryStack;

/**
 * Pila nativa por hilo y envío al escritor de Sodium, resuelto por reflexión.
 */
final class PilaRapida {
    private PilaRapida() {
    }

    /**
     * Null when no send method is found; enviar then fails on the first call.
     */
    private static final MethodHandle ENVIO = buscarEnvio();

    private static MethodHandle buscarEnvio() {
        try {
            // Looks up the method by name first so an absent method yields null instead of a
            // linkage failure.
            String nombre = SondaSodium.nombreDeEnvio(PilaRapida.class.getClassLoader(), SondaSodium.ESCRITOR, SondaSodium.TIPOS_ENVIO);
            if (nombre == null) return null;
            return MethodHandles.publicLookup().findVirtual(VertexBufferWriter.class, nombre,
                    MethodType.methodType(void.class, MemoryStack.class, long.class,
                            int.class, VertexFormat.class));
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * Pila del último hilo que empujó; solo se vuelve a buscar cuando llama
     * otro hilo, así cada hilo usa la suya.
     */
    private static Thread hilo;
    private static MemoryStack pila;

    static MemoryStack empujar() {
        Thread actual = Thread.currentThread();
        if (actual != hilo) {
            pila = MemoryStack.stackGet();
            hilo = actual;
        }
        // Every push must be closed by the caller, hence its use in try-with-resources.
        return pila.push();
    }

    /** Envía con el formato de entidad de Sodium. */
    static void enviar(VertexBufferWriter escritor, MemoryStack pila, long base, int vertices) {
        enviar(escritor, pila, base, vertices, EntityVertex.FORMAT);
    }

    static void enviar(VertexBufferWriter escritor, MemoryStack pila, long base,
                       int vertices, VertexFormat formato) {
        try {
            // Marco propio: lo que el escritor apile se libera al salir.
            try (MemoryStack marco = pila.push()) {
                // invokeExact needs the exact static types void(VertexBufferWriter, MemoryStack,
                // long, int, VertexFormat).
                ENVIO.invokeExact(escritor, marco, base, vertices, formato);
            }
        } catch (RuntimeException | Error e) {
            // Unchecked errors pass through unchanged; only checked ones are wrapped.
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Vértices por tanda según el espacio de la pila: al menos 16, como mucho
     * {@code maximo}, en múltiplos de cuatro.
     */
    static int lote(MemoryStack pila, int stride, int maximo) {
        // Uses a tenth of the free stack bytes; example: pointer 64000, stride 40 gives 160.
        int vertices = Math.max(16, Math.min(maximo, pila.getPointer() / (stride * 10)));
        // Rounds down to a multiple of four; 16 and any maximo of at least 16 keep the result at
        // least 16.
        return vertices & -4;
    }
}

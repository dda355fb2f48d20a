package com.velnevex.celestech.cliente.comun.sodium;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Comprobaciones por nombre de la API de Sodium disponible. */
final class SondaSodium {
    private SondaSodium() {
    }

    /** Comprueba que exista un método público con ese nombre y esos tipos de parámetro. */
    static boolean existeMetodo(ClassLoader cargador, String clase, String metodo,
            String... tipos) {
        try {
            // Loads without initialising, so probing runs no static code of the class.
            for (Method m : Class.forName(clase, false, cargador).getMethods()) {
                if (m.getName().equals(metodo)
                        && Arrays.equals(Arrays.stream(m.getParameterTypes())
                                .map(Class::getName).toArray(String[]::new), tipos)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    static boolean existeCampo(ClassLoader cargador, String clase, String campo) {
        try {
            Class.forName(clase, false, cargador).getField(campo);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Nombres posibles del método de envío, por orden de preferencia. */
    static final String[] NOMBRES_ENVIO = {"push", "sodium$push"};

    /** Tipos por nombre, para no cargar las clases al comprobar. */
    static final String ESCRITOR =
            "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter";
    static final String[] TIPOS_ENVIO = {
            "org.lwjgl.system.MemoryStack", "long", "int",
            "com.mojang.blaze3d.vertex.VertexFormat"};

    /** El nombre con el que envía este jar, o {@code null} si no hay ninguno. */
    static String nombreDeEnvio(ClassLoader cargador, String clase, String... tipos) {
        for (String n : NOMBRES_ENVIO) {
            if (existeMetodo(cargador, clase, n, tipos)) return n;
        }
        return null;
    }

    /** Comprueba envío, {@code tryOf} del escritor y formato de entidad. */
    static boolean escrituraDisponible(ClassLoader cargador) {
        // Each check only runs if the previous one passed.
        return nombreDeEnvio(cargador, ESCRITOR, TIPOS_ENVIO) != null
                && existeMetodo(cargador, ESCRITOR, "tryOf",
                        "com.mojang.blaze3d.vertex.VertexConsumer")
                && existeCampo(cargador,
                        "net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex", "FORMAT");
    }
}

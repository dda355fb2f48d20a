package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;

import java.lang.reflect.Method;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.WorldRenderingPhase;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;

/**
 * Enganche opcional con Iris: indica si hay un pack de shaders activo y permite
 * adaptar los efectos a él.
 *
 * <p>La integración va por reflexión: si Iris no está en la instalación, todo
 * esto devuelve valores neutros. Las clases de Iris sólo se tocan desde
 * {@code FaseIris}, que se carga cuando hace falta.
 */
public final class CompatShaders {

    /**
     * These are resolved once in the static initializer and stay null when Iris is absent. Every
     * method checks for that.
     */
    private static final Object API;
    private static final Method EN_USO;
    private static final Method SOMBRAS;

    static {
        Object api = null;
        Method enUso = null;
        Method sombras = null;
        try {
            // The class is looked up by name so this class still loads when Iris isn't installed.
            Class<?> clase = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = clase.getMethod("getInstance").invoke(null);
            enUso = clase.getMethod("isShaderPackInUse");
            sombras = clase.getMethod("isRenderingShadowPass");
            CelesTech.LOGGER.info("Iris detectado: los efectos de CelesTech se " +
                    "adaptan cuando hay un pack de shaders activo");
        } catch (ReflectiveOperationException | LinkageError noEsta) {
            // Sin Iris en la instalación: enganche inerte.
        }
        API = api;
        EN_USO = enUso;
        SOMBRAS = sombras;
    }

    private CompatShaders() {}

    /** ¿Hay un pack de shaders aplicado ahora mismo? (false sin Iris). */
    public static boolean packActivo() {
        return llamar(EN_USO);
    }

    /**
     * Cambia el interruptor principal de shaders y lo aplica de inmediato.
     * Devuelve si Iris aceptó el cambio; sin Iris no hay nada que encender.
     */
    public static boolean fijarPack(boolean activo) {
        if (API == null) return false;
        try {
            // The lookup is repeated on each call instead of cached, and any reflective failure
            // returns false.
            Object config = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
                    .getMethod("getConfig").invoke(API);
            Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig")
                    .getMethod("setShadersEnabledAndApply", boolean.class)
                    .invoke(config, activo);
            return true;
        } catch (ReflectiveOperationException | LinkageError nopudo) {
            CelesTech.LOGGER.warn("No se pudo cambiar el pack de shaders", nopudo);
            return false;
        }
    }

    /** Nombre del pack activo, o vacío si no hay pack/Iris. */
    public static String nombrePack() {
        if (API == null || !packActivo()) return "";
        try {
            Object nombre = Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("getCurrentPackName").invoke(null);
            return nombre == null ? "" : nombre.toString().strip();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException sinClase) {
            return "";
        }
    }

    /** ¿Se está dibujando una pasada de sombras de Iris? (false sin Iris o si falla la consulta). */
    public static boolean pasadaSombras() {
        return llamar(SOMBRAS);
    }

    /**
     * Ejecuta el dibujo con Iris en la fase de cielo propio si hay un pack
     * activo, y restaura la fase anterior al terminar. Sin pack, dibuja sin más.
     */
    public static void comoCieloDelPack(Runnable dibujo) {
        if (API == null || !packActivo()) { dibujo.run(); return; }
        Object antes = null;
        try {
            // FaseIris is only reached after the API check, so its direct Iris references resolve
            // only when Iris is present.
            antes = FaseIris.poner(); // null → sin pipeline: se dibuja sin cambiar la fase
        } catch (LinkageError | RuntimeException sinIris) {
            // No se pudo cambiar la fase: se dibuja sin ella.
        }
        // The finally block restores the previous phase even if the drawing throws.
        try { dibujo.run(); } finally {
            if (antes != null) FaseIris.devolver(antes);
        }
    }

    /** Acceso directo a Iris, aislado del resto (ver {@link #comoCieloDelPack}). */
    private static final class FaseIris {
        /**
         * The previous phase is returned as Object so the outer class never names an Iris type in
         * a signature.
         */
        static Object poner() {
            WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
            if (pipeline == null) return null;
            WorldRenderingPhase antes = pipeline.getPhase();
            pipeline.setPhase(WorldRenderingPhase.CUSTOM_SKY);
            return antes;
        }

        static void devolver(Object antes) {
            WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
            if (pipeline != null) pipeline.setPhase((WorldRenderingPhase) antes);
        }
    }

    private static boolean llamar(Method metodo) {
        if (metodo == null) return false;
        try {
            // A failing call or a non-boolean result gives false, so callers treat any error as
            // "not active".
            return (boolean) metodo.invoke(API); // null → excepción
        } catch (ReflectiveOperationException | RuntimeException sinIris) {
            return false;
        }
    }
}

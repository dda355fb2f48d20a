package com.velnevex.celestech.cliente.comun.sodium;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.LuzConDiscos;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Compatibilidad con Sodium: visibilidad de cajas, terreno pendiente y escritura directa de vértices
 * con la API de Sodium.
 *
 * <p>La escritura rápida sólo se usa si {@link SondaSodium} la da por disponible. Si al llamarla algo
 * no enlaza, se apaga y las máquinas se dibujan por el camino normal.
 */
public final class CompatSodium {
    /**
     * ModList.get() can be null early in loading, in which case Sodium counts as absent.
     */
    public static final boolean HAY = ModList.get() != null && ModList.get().isLoaded("sodium");

    /** Si se puede usar el escritor de vértices de Sodium. */
    private static boolean escrituraOk = HAY && comprobarEscritura();

    /**
     * Switched off for the rest of the session; every later call takes the normal path without
     * retrying.
     */
    private static void apagarEscritura(LinkageError e) {
        escrituraOk = false;
        CelesTech.LOGGER.error(
                "El escritor de vértices de Sodium no encaja con CelesTech; se apaga "
                        + "y las máquinas se dibujan por el camino normal", e);
    }

    /** {@code true} si el escritor rápido se puede usar. */
    private static boolean comprobarEscritura() {
        boolean ok = SondaSodium.escrituraDisponible(CompatSodium.class.getClassLoader());
        if (!ok) {
            CelesTech.LOGGER.warn(
                    "Esta versión de Sodium no trae el escritor de vértices que usa CelesTech "
                            + "(VertexBufferWriter.push): las máquinas se dibujan por el camino normal, "
                            + "un poco más lento.");
        }
        return ok;
    }

    /**
     * Tamaño máximo (en bloques) por eje hasta el que {@link #seVe} pregunta a Sodium. Por encima se da
     * la caja por visible.
     */
    private static final double MAXIMO = 48.0;

    /**
     * Si una caja alineada se vería según Sodium. Sin Sodium, o con una caja mayor que {@link #MAXIMO}
     * en algún eje, se da por visible.
     */
    public static boolean seVe(AABB caja) {
        if (!HAY) return true;
        // Large boxes skip the Sodium query and are always treated as visible.
        if (caja.getXsize() > MAXIMO || caja.getYsize() > MAXIMO || caja.getZsize() > MAXIMO) return true;
        return VisibilidadSodium.seVe(caja);
    }

    /**
     * Secciones de terreno de Sodium que siguen esperando a que se construya su malla. Sin Sodium,
     * {@code 0} si el terreno está completo y {@code 1} si no.
     */
    public static int terrenoPendiente() {
        // Without Sodium, the vanilla renderer only says whether everything is built, so the count
        // collapses to 0 or 1.
        return HAY ? TerrenoSodium.pendientes() : (Minecraft.getInstance().levelRenderer.hasRenderedAllSections() ? 0 : 1);
    }

    /**
     * Escribe las caras directamente en la memoria de Sodium, sin pasar por {@code BufferBuilder}.
     * Devuelve {@code true} si se ha escrito; con {@code visibles} salta las caras marcadas como no
     * visibles.
     */
    public static boolean escribir(VertexConsumer buffer, float[] vertices, float[] normales, float[] tangentes, boolean[] visibles, float[] normalesPose, Matrix4f pose, Matrix3f normal, int colorArgb, int overlay, int luz) {
        // Checked before any Sodium class is touched, so a failed probe never triggers class
        // loading.
        if (!escrituraOk) return false;
        boolean ok;
        try {
            ok = EscrituraSodium.escribir(buffer, vertices, normales, tangentes, visibles,
                    normalesPose, pose, normal, colorArgb, overlay, luz);
        } catch (LinkageError e) {
            apagarEscritura(e);
            return false;
        }
        // A false result means the buffer does not accept Sodium's writer; it is counted as slow,
        // not treated as an error.
        if (ok) {
            escriturasRapidas++;
        } else {
            escriturasLentas++;
        }
        return ok;
    }

    /**
     * Consumidor de luz que escribe directamente con el escritor de Sodium. {@code null} si la escritura
     * rápida no está disponible o está apagada.
     */
    @Nullable
    public static VertexConsumer luzRapida(VertexConsumer destino, boolean suma, boolean conUv) {
        // Null tells the caller to build its own light consumer instead.
        return escrituraOk && Interruptores.escrituraRapida
                ? LuzSodium.de(destino, suma, conUv)
                : null;
    }

    /**
     * Empieza el montaje rápido sobre {@code vc} si la escritura rápida y el montaje rápido están
     * encendidos, {@code vc} tiene el formato de Iris y {@link LoteMontaje} lo acepta. {@code false} si
     * toca el camino normal.
     *
     * <p>Tras un {@code true}, {@link #verticeMontaje}, {@link #montajePisaNormales()} y
     * {@link #terminarMontaje()} se llaman sin volver a mirar ningún interruptor.
     */
    public static boolean empezarMontaje(VertexConsumer vc) {
        // Any switch being off means the normal path, with nothing opened in LoteMontaje.
        if (!escrituraOk || !Interruptores.escrituraRapida || !Interruptores.montajeRapido) return false;
        try {
            // Short-circuit: LoteMontaje.empezar runs only for the Iris format.
            return EscrituraSodium.formatoIris(vc) && LoteMontaje.empezar(vc);
        } catch (LinkageError e) {
            // Sólo se apaga el montaje rápido; el resto de la escritura sigue.
            Interruptores.montajeRapido = false;
            CelesTech.LOGGER.warn("Esta versión de Iris no encaja con la escritura del montaje de CelesTech; "
                    + "se escribe por el camino normal", e);
            return false;
        }
    }

    /** Añade un vértice al montaje abierto con {@link #empezarMontaje}. */
    public static void verticeMontaje(float x, float y, float z, int argb, float u, float v,
                                      int overlay, int luz, float nx, float ny, float nz) {
        LoteMontaje.vertice(x, y, z, argb, u, v, overlay, luz, nx, ny, nz);
    }

    /** Ver {@link LoteMontaje#pisaNormales()}. */
    public static boolean montajePisaNormales() {
        return LoteMontaje.pisaNormales();
    }

    /** Termina el montaje abierto. */
    public static void terminarMontaje() {
        LoteMontaje.terminar();
    }

    /** Vacía un consumidor de luz ({@link LuzConDiscos} o {@link LuzSodium}). */
    public static void vaciar(VertexConsumer vc) {
        // The HAY check keeps LuzSodium from being resolved when Sodium is missing.
        if (vc instanceof LuzConDiscos d) d.vaciar();
        else if (HAY && vc instanceof LuzSodium l) l.vaciar();
    }

    /** Pone a cero los contadores de cuadros de {@link LuzSodium}. */
    public static void reiniciarCuadros() {
        LuzSodium.cuadros = 0;
        LuzSodium.cuadrosNegros = 0;
    }

    /** Los cuadros que ha mandado el acumulador de luz y los que han salido negros, desde el último
     * reinicio. */
    public static String cuadros() {
        return HAY ? LuzSodium.cuadros + ", " + LuzSodium.cuadrosNegros : "sin Sodium";
    }

    // Contadores de depuración.

    public static long escriturasRapidas;
    public static long escriturasLentas;
    /** Caras escritas por la última llamada a la escritura directa de cajas. */
    public static int carasEscritas;

    /**
     * Escribe una malla con el escritor de Sodium. Salta las caras cuyo primer vértice queda por encima
     * de {@code yMax} y, con {@code cull}, las caras de espaldas. Devuelve el número de caras escritas, o
     * {@code -1} si la escritura rápida no está disponible y hay que usar el camino normal.
     */
    public static int escribirMalla(VertexConsumer buffer, float[] datos, float @Nullable [] normalesCara, Matrix4f pose, Matrix3f normal, int colorArgb, int overlay, int luz, float yMax, boolean cull) {
        // -1 here and on a linkage failure both tell the caller to use the normal path.
        if (escrituraOk && Interruptores.escrituraRapida) {
            try {
                return EscrituraSodium.escribirMalla(buffer, datos, normalesCara, pose, normal, colorArgb, overlay, luz, yMax, cull);
            } catch (LinkageError e) {
                apagarEscritura(e);
                return -1;
            }
        }
        return -1;
    }

}

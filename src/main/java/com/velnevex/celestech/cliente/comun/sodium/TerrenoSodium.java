/*
 * Counts the terrain work still pending in Sodium by reading the private renderSectionManager and
 * taskLists fields through reflection. The count is the builder's scheduled job count plus the
 * size of each collection held in the task lists map. The Field objects are resolved on the first
 * call that finds a renderer and are then reused. On the first reflective or runtime failure, the
 * call logs a warning and returns 0 or 1 from isTerrainRenderComplete. From then on, roto makes
 * every call return 0 without reading.
 */
package com.velnevex.celestech.cliente.comun.sodium;

import com.velnevex.celestech.CelesTech;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

/** Lectura del trabajo de terreno pendiente en Sodium, por reflexión. */
final class TerrenoSodium {
    private TerrenoSodium() {
    }

    private static Field gestor;
    private static Field listas;

    /** Se activa cuando la lectura reflexiva falla; desde entonces no se reintenta. */
    private static boolean roto;

    /** Trabajos programados en el constructor más las tareas en las listas. */
    static int pendientes() {
        SodiumWorldRenderer r = SodiumWorldRenderer.instanceNullable();
        // With no Sodium renderer there is nothing pending, so the result is 0.
        if (r == null || roto) return 0;
        try {
            // A null gestor means the fields are not resolved yet; both are resolved together.
            if (gestor == null) {
                gestor = SodiumWorldRenderer.class.getDeclaredField("renderSectionManager");
                gestor.setAccessible(true);
                listas = RenderSectionManager.class.getDeclaredField("taskLists");
                listas.setAccessible(true);
            }
            RenderSectionManager g = (RenderSectionManager) gestor.get(r);
            if (g == null) return 0;
            int n = g.getBuilder().getScheduledJobCount();
            // Values in the map that are not collections are skipped.
            for (Object l : ((Map<?, ?>) listas.get(g)).values()) {
                if (l instanceof Collection<?> c) n += c.size();
            }
            return n;
        } catch (ReflectiveOperationException | RuntimeException e) {
            roto = true;
            CelesTech.LOGGER.warn("RODAJE: no se pueden leer las colas de Sodium; "
                    + "se espera solo por su constructor", e);
            // The failing call itself falls back to 1 while the terrain render is incomplete, and
            // 0 otherwise.
            return SodiumWorldRenderer.instance().isTerrainRenderComplete() ? 0 : 1;
        }
    }
}

package com.velnevex.celestech.cliente.comun.sodium;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.world.phys.AABB;

/**
 * Visibilidad de una caja según Sodium. Si la consulta falla, la caja se da
 * por visible.
 */
final class VisibilidadSodium {
    private VisibilidadSodium() {
    }

    /**
     * Sodium renderer must exist; otherwise the exception is caught.
     */
    static boolean seVe(AABB caja) {
        try {
            return SodiumWorldRenderer.instance().isBoxVisible(
                    caja.minX, caja.minY, caja.minZ, caja.maxX, caja.maxY, caja.maxZ);
        } catch (RuntimeException ex) {
            // Treating the box as visible errs toward drawing it rather than hiding it.
            return true;
        }
    }
}

package com.velnevex.celestech.cliente.comun;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.WorldRenderingPhase;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;

/**
 * Cambia la fase de renderizado del pipeline de Iris mientras se dibuja y la devuelve
 * después.
 */
final class FaseIris {

    private FaseIris() {}

    /**
     * Marca la fase "block-entities" y devuelve la fase previa para devolverla, o null si
     * no hay pipeline.
     */
    static Object ponerBlockEntities() {
        // Without an active pipeline nothing is changed and null tells devolver there is nothing
        // to restore.
        WorldRenderingPipeline p = Iris.getPipelineManager().getPipelineNullable();
        if (p == null) return null;
        // The previous phase is kept so the caller can put it back after drawing.
        WorldRenderingPhase antes = p.getPhase();
        p.setPhase(WorldRenderingPhase.BLOCK_ENTITIES);
        return antes;
    }

    static void devolver(Object antes) {
        WorldRenderingPipeline p = Iris.getPipelineManager().getPipelineNullable();
        // Any value that is not a WorldRenderingPhase, including null, is ignored, so devolver can
        // always be called.
        if (p != null && antes instanceof WorldRenderingPhase fase) {
            p.setPhase(fase);
        }
    }
}

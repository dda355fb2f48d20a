// Stand-in for Iris's PipelineManager (Iris cannot be had here): holds the shader pack's pipeline while one is applied.
package net.irisshaders.iris.pipeline;

import org.jetbrains.annotations.Nullable;

public class PipelineManager {
    @Nullable
    private WorldRenderingPipeline pipeline;

    @Nullable
    public WorldRenderingPipeline getPipelineNullable() { return pipeline; }

    /** Makes the pack's pipeline (starting in phase NONE) or drops it. */
    public void aplicar(boolean conPack) {
        if (!conPack) { pipeline = null; return; }
        pipeline = new WorldRenderingPipeline() {
            private WorldRenderingPhase fase = WorldRenderingPhase.NONE;
            @Override public WorldRenderingPhase getPhase() { return fase; }
            @Override public void setPhase(WorldRenderingPhase phase) { fase = phase; }
        };
    }
}

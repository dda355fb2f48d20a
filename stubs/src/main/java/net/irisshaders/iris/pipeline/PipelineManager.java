// Stand-in for Iris's PipelineManager (Iris cannot be had here): holds no pipeline.
package net.irisshaders.iris.pipeline;

import org.jetbrains.annotations.Nullable;

public class PipelineManager {
    @Nullable
    private WorldRenderingPipeline pipeline;

    @Nullable
    public WorldRenderingPipeline getPipelineNullable() { return pipeline; }
}

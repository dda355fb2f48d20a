// Stand-in for Iris's main class (Iris cannot be had here): no shader pack is loaded, so there is no pipeline.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.PipelineManager;

public class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    public static PipelineManager getPipelineManager() { return PIPELINE_MANAGER; }

    public static String getCurrentPackName() { return ""; }
}

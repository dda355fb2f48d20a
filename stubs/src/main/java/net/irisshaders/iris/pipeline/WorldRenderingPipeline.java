// Stand-in for Iris's WorldRenderingPipeline (Iris cannot be had here): the current rendering phase.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
    WorldRenderingPhase getPhase();

    void setPhase(WorldRenderingPhase phase);
}

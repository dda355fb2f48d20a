// Stand-in for Minecraft's PreparableReloadListener (the game cannot be had here): something reloaded from the packs in a prepare step and an apply step.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                   ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() { return getClass().getSimpleName(); }

    /** Where every listener waits after preparing, until all have prepared. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}

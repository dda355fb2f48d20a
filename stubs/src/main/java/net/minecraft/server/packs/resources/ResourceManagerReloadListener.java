// Stand-in for Minecraft's ResourceManagerReloadListener (the game cannot be had here): a listener that just reloads on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                                           ProfilerFiller prepareProfiler, ProfilerFiller applyProfiler,
                                           Executor backgroundExecutor, Executor gameExecutor) {
        return barrier.wait((Void) null).thenRunAsync(() -> onResourceManagerReload(manager), gameExecutor);
    }
}

// Stand-in for FML's ParallelDispatchEvent (the loader cannot be had here): queued work runs at once, in order.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.neoforged.fml.ModContainer;

public abstract class ParallelDispatchEvent extends ModLifecycleEvent {
    protected ParallelDispatchEvent(ModContainer container) { super(container); }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Throws escape; NeoForge's future fails instead.
        work.run();
        return CompletableFuture.completedFuture(null);
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        return CompletableFuture.completedFuture(work.get());
    }
}

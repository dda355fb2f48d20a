// Stand-in for Architectury's CompoundEventResult (Architectury cannot be had here): an event answer carrying a value.
package dev.architectury.event;

import org.jetbrains.annotations.Nullable;

public final class CompoundEventResult<T> {
    private static final CompoundEventResult<?> PASS = new CompoundEventResult<>(false, null);

    private final boolean interrupts;
    @Nullable
    private final T object;

    private CompoundEventResult(boolean interrupts, @Nullable T object) {
        this.interrupts = interrupts;
        this.object = object;
    }

    @SuppressWarnings("unchecked")
    public static <T> CompoundEventResult<T> pass() {
        return (CompoundEventResult<T>) PASS;
    }

    public static <T> CompoundEventResult<T> interruptTrue(T object) {
        return new CompoundEventResult<>(true, object);
    }

    public boolean interruptsFurtherEvaluation() {
        return interrupts;
    }

    @Nullable
    public T object() {
        return object;
    }
}

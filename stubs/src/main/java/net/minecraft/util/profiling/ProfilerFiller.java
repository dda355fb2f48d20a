// Stand-in for Minecraft's ProfilerFiller (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util.profiling;

/** Profiler sections; nothing is measured here. */
public interface ProfilerFiller {
    default void startTick() { }
    default void endTick() { }
    default void push(String name) { }
    default void pop() { }
    default void popPush(String name) { pop(); push(name); }
    default void incrementCounter(String name) { }
}

// Stand-in for Minecraft's InactiveProfiler (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() { }
}

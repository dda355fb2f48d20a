// Stand-in for Sodium's ChunkBuilder (Sodium cannot be had here): no chunk jobs are ever scheduled.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

public class ChunkBuilder {
    public int getScheduledJobCount() { return 0; }
}

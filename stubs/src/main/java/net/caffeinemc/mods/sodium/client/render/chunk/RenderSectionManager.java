// Stand-in for Sodium's RenderSectionManager (Sodium cannot be had here): its builder and task lists.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.HashMap;
import java.util.Map;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;

public class RenderSectionManager {
    private final ChunkBuilder builder = new ChunkBuilder();
    private final Map<Object, java.util.Collection<?>> taskLists = new HashMap<>();

    public ChunkBuilder getBuilder() { return builder; }
}

// Stand-in for NeoForge's ChunkTicketLevelUpdatedEvent (the loader cannot be had here): a chunk's ticket level changed.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

public class ChunkTicketLevelUpdatedEvent extends Event {
    private final ServerLevel level;
    private final long chunkPos;
    private final int oldTicketLevel;
    private final int newTicketLevel;

    public ChunkTicketLevelUpdatedEvent(ServerLevel level, long chunkPos, int oldTicketLevel, int newTicketLevel) {
        this.level = level;
        this.chunkPos = chunkPos;
        this.oldTicketLevel = oldTicketLevel;
        this.newTicketLevel = newTicketLevel;
    }

    public ServerLevel getLevel() { return level; }

    public long getChunkPos() { return chunkPos; }

    public int getOldTicketLevel() { return oldTicketLevel; }

    public int getNewTicketLevel() { return newTicketLevel; }
}

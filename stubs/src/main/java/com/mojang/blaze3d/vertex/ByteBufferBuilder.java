// Stand-in for Minecraft's ByteBufferBuilder (the game cannot be had here): the vertex memory of a
// BufferBuilder; nothing is allocated off-heap here.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    /**
     * Allocates nothing, unlike the game.
     */
    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    public int capacity() { return capacity; }

    public void clear() {}

    public void discard() {}

    @Override public void close() {}
}

// Stand-in for Minecraft's IoSupplier (the game cannot be had here): a supplier that may throw IOException.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}

// Stand-in for Minecraft's ResourceManager (the game cannot be had here): the merged view of the loaded packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    /** Every pack's copy of a file, lowest priority first. */
    List<Resource> getResourceStack(ResourceLocation location);

    /** The files under a folder (ids are namespace:folder/...), the top pack's copy of each. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}

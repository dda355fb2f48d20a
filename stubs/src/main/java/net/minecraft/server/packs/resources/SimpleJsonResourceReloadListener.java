// Stand-in for Minecraft's SimpleJsonResourceReloadListener (the game cannot be had here): reads every .json under a data folder into id -> JSON (id without the folder and the extension) and hands the map to apply.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);

    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        scanDirectory(manager, directory, gson, out);
        return out;
    }

    public static void scanDirectory(ResourceManager manager, String directory, Gson gson,
                                     Map<ResourceLocation, JsonElement> output) {
        String prefix = directory + "/";
        for (Map.Entry<ResourceLocation, Resource> e : manager.listResources(directory, l -> l.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(prefix.length(), path.length() - ".json".length()));
            try (Reader reader = e.getValue().openAsReader()) {
                // An empty file gives null here and is stored as a null entry, whereas Minecraft's
                // loader rejects null JSON as a parse error and logs it.
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (output.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
            } catch (IOException | JsonParseException | IllegalArgumentException ex) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, ex);
            }
        }
    }
}

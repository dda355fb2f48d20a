// Stand-in for Minecraft's TagManager (the game cannot be had here): reads data/<ns>/tags/<registry>/**.json of every pack ("replace", "values" with ids, "#tags" and {"id", "required"}), resolves nested tags and binds the result to each registry.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagManager implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagManager.class);

    private final RegistryAccess registryAccess;

    public TagManager(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    /** "tags/block" for vanilla registries, "tags/<namespace>/<path>" for the others. */
    public static String getTagDir(ResourceKey<? extends Registry<?>> registry) {
        ResourceLocation l = registry.location();
        return "tags/" + (l.getNamespace().equals("minecraft") ? l.getPath() : l.getNamespace() + "/" + l.getPath());
    }

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                          ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // Unlike Minecraft's TagManager, which keeps the loaded tags as results that a later step
        // binds to the registries, the actions returned here bind each registry's tags on the game
        // executor as part of the reload itself.
        return CompletableFuture.supplyAsync(() -> registryAccess.registries()
                        .map(e -> load(manager, e.value())).toList(), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(binds -> binds.forEach(Runnable::run), gameExecutor);
    }

    private record Entry(ResourceLocation id, boolean tag, boolean required) {
    }

    /** Reads and resolves one registry's tags; the returned action binds them. */
    private static <T> Runnable load(ResourceManager manager, Registry<T> registry) {
        String dir = getTagDir(registry.key());
        Map<ResourceLocation, List<Entry>> raw = new LinkedHashMap<>();
        for (ResourceLocation file : manager.listResources(dir, l -> l.getPath().endsWith(".json")).keySet()) {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(dir.length() + 1, path.length() - ".json".length()));
            List<Entry> entries = raw.computeIfAbsent(id, k -> new ArrayList<>());
            for (Resource r : manager.getResourceStack(file)) {
                try (Reader reader = r.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // A file is applied entry by entry, so if an entry fails to parse after a
                    // replace or after some values were added, those changes stay; Minecraft
                    // decodes the whole file first and drops all of it on an error.
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement v : json.getAsJsonArray("values")) entries.add(entry(v));
                } catch (Exception ex) {
                    LOGGER.error("Couldn't read tag list {} from {} in pack {}", id, file, r.sourcePackId(), ex);
                }
            }
        }
        Map<ResourceLocation, Optional<Set<Holder<T>>>> resolved = new HashMap<>();
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        for (ResourceLocation id : raw.keySet()) {
            resolve(registry, raw, id, resolved, new HashSet<>())
                    .ifPresent(set -> tags.put(TagKey.create(registry.key(), id), List.copyOf(set)));
        }
        return () -> registry.bindTags(tags);
    }

    private static Entry entry(JsonElement v) {
        String id;
        boolean required = true;
        if (v.isJsonObject()) {
            id = v.getAsJsonObject().get("id").getAsString();
            if (v.getAsJsonObject().has("required")) required = v.getAsJsonObject().get("required").getAsBoolean();
        } else {
            id = v.getAsString();
        }
        boolean tag = id.startsWith("#");
        return new Entry(ResourceLocation.parse(tag ? id.substring(1) : id), tag, required);
    }

    /** The tag's holders, or empty if a required element or tag is missing (or it contains itself). */
    private static <T> Optional<Set<Holder<T>>> resolve(Registry<T> registry, Map<ResourceLocation, List<Entry>> raw,
                                                        ResourceLocation id, Map<ResourceLocation, Optional<Set<Holder<T>>>> done,
                                                        Set<ResourceLocation> visiting) {
        Optional<Set<Holder<T>>> known = done.get(id);
        if (known != null) return known;
        if (!visiting.add(id)) {
            LOGGER.error("Tag {} in {} refers to itself", id, registry.key().location());
            return Optional.empty();
        }
        Set<Holder<T>> out = new LinkedHashSet<>();
        Optional<Set<Holder<T>>> result = Optional.of(out);
        for (Entry e : raw.get(id)) {
            if (e.tag()) {
                Optional<Set<Holder<T>>> inner = raw.containsKey(e.id())
                        ? resolve(registry, raw, e.id(), done, visiting) : Optional.empty();
                if (inner.isPresent()) out.addAll(inner.get());
                else if (e.required()) result = Optional.empty();
            } else {
                Optional<Holder.Reference<T>> h = registry.getHolder(ResourceKey.create(registry.key(), e.id()));
                if (h.isPresent()) out.add(h.get());
                else if (e.required()) result = Optional.empty();
            }
            if (result.isEmpty()) {
                // Stops at the first missing reference and names only that one, whereas Minecraft
                // reports every missing reference of the tag in one message.
                LOGGER.error("Couldn't load tag {} in {}: missing {}{}", id, registry.key().location(), e.tag() ? "#" : "", e.id());
                break;
            }
        }
        visiting.remove(id);
        done.put(id, result);
        return result;
    }
}

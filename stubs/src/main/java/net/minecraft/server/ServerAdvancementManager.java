// Stand-in for Minecraft's ServerAdvancementManager (the game cannot be had here): the advancements
// read from the data/<namespace>/advancement/ JSON files at each reload.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);
    private static final Gson GSON = new GsonBuilder().create();

    private final HolderLookup.Provider registries;
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    public ServerAdvancementManager(HolderLookup.Provider registries) {
        super(GSON, "advancement");
        this.registries = registries;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> object, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, AdvancementHolder> leidos = new LinkedHashMap<>();
        // Minecraft parses with registry-aware ops, and NeoForge skips files whose load conditions
        // fail; this uses plain JsonOps, never reads the registries field, and builds no
        // advancement tree.
        object.forEach((id, json) -> Advancement.CODEC.parse(JsonOps.INSTANCE, json)
                .resultOrPartial(error -> LOGGER.error("Parsing error loading advancement {}: {}", id, error))
                .ifPresent(a -> leidos.put(id, new AdvancementHolder(id, a))));
        advancements = leidos;
        LOGGER.info("Loaded {} advancements", leidos.size());
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return Collections.unmodifiableCollection(advancements.values()); }
}

// Stand-in for Minecraft's DimensionDataStorage (the game cannot be had here): a level's saved data by name, read from and written to its data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    @Nullable
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    /** With a null folder nothing is read or written (the data lives only in memory). */
    public DimensionDataStorage(@Nullable Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /** The data under that name: the one already held, else read from its file, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T t = get(factory, name);
        if (t != null) return t;
        T nuevo = factory.constructor().get();
        set(name, nuevo);
        return nuevo;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && !cache.containsKey(name)) {
            d = leer(factory, name);
            cache.put(name, d);
        }
        return (T) d;
    }

    @Nullable
    private <T extends SavedData> T leer(SavedData.Factory<T> factory, String name) {
        if (dataFolder == null) return null;
        Path f = getDataFile(name);
        if (!Files.exists(f)) return null;
        try {
            CompoundTag raiz = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            // The factory's fix type is ignored here, while Minecraft first upgrades older data
            // with it.
            return factory.deserializer().apply(raiz.getCompound("data"), registries);
        } catch (IOException e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public Path getDataFile(String name) { return dataFolder.resolve(name + ".dat"); }

    public void save() {
        if (dataFolder == null) return;
        cache.forEach((name, data) -> {
            if (data != null) data.save(getDataFile(name), registries);
        });
    }
}

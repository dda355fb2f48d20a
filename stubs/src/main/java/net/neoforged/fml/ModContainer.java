// Stand-in for FML's ModContainer (the loader cannot be had here): one loaded mod, its bus and its configs.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<Class<?>, Supplier<?>> extensiones = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }

    /** The mod's metadata: its id stands for its display name. */
    public net.neoforged.neoforgespi.language.IModInfo getModInfo() {
        return new net.neoforged.neoforgespi.language.IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getDisplayName() { return modId; }
        };
    }

    public String getNamespace() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.registerConfig(type, spec, this, fileName);
    }

    /** Extension points, such as the config screen factory the client asks for. */
    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensiones.put(point, extension);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        registerExtensionPoint(point, (Supplier<T>) () -> extension);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable((Supplier<T>) extensiones.get(point)).map(Supplier::get);
    }
}

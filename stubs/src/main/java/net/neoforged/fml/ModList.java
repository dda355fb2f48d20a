// Stand-in for FML's ModList (the loader cannot be had here): the mods the host counts as loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    /** The game, NeoForge and GeckoLib (a required dependency) always; optional mods as the host says. */
    private final Set<String> cargados = new LinkedHashSet<>(Set.of("minecraft", "neoforge", "geckolib"));
    private final Map<String, ModContainer> contenedores = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return cargados.contains(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(contenedores.get(modId));
    }

    public int size() { return cargados.size(); }

    /** Host: marks a mod (one with no container here, such as an optional mod) as loaded. */
    public void marcarCargado(String modId) { cargados.add(modId); }

    /** Host: adds a loaded mod with its container. */
    public void anadir(ModContainer contenedor) {
        cargados.add(contenedor.getModId());
        contenedores.put(contenedor.getModId(), contenedor);
    }
}

// Stand-in for NeoForge's AddReloadListenerEvent (the loader cannot be had here): collects data reload listeners.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final RegistryAccess registryAccess;

    /**
     * Takes only the registry access; NeoForge's constructor also takes the server's reloadable
     * resources.
     */
    public AddReloadListenerEvent(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }

    public RegistryAccess getRegistryAccess() { return registryAccess; }
}

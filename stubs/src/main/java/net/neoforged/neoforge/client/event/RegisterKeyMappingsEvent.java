// Stand-in for NeoForge's RegisterKeyMappingsEvent (the loader cannot be had here): mods add key mappings (mod bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }

    /** Adds the key to the game's options, as the controls screen lists them. */
    public void register(KeyMapping key) { options.anadirTeclas(key); }
}

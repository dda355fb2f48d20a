// Stand-in for NeoForge's NeoForge class (the loader cannot be had here): the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/**
 * This bus starts live; NeoForge's starts shut down.
 */
public final class NeoForge {
    /** The game bus; mod-bus events (IModBusEvent) are refused on it. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(tipo -> {
                if (IModBusEvent.class.isAssignableFrom(tipo)) {
                    throw new IllegalArgumentException(tipo + " is a mod-bus event, not a game-bus one");
                }
            })
            .build();

    private NeoForge() {}
}

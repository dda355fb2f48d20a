// Stand-in for FML's FMLClientSetupEvent (the loader cannot be had here): posted by the host on each mod's bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(ModContainer container) { super(container); }
}

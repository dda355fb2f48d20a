// Stand-in for FML's FMLCommonSetupEvent (the loader cannot be had here): posted by the host on each mod's bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(ModContainer container) { super(container); }
}

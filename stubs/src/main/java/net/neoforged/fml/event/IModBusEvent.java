// Stand-in for FML's IModBusEvent (the loader cannot be had here): marks events posted on a mod's bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}

// Stand-in for Minecraft's ContainerListener (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world;

public interface ContainerListener {
  void containerChanged(Container container);
}

// Stand-in for Minecraft's ContainerData (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

/** A few integers a menu keeps in step between server and client. */
public interface ContainerData {
  int get(int index);

  void set(int index, int value);

  int getCount();
}

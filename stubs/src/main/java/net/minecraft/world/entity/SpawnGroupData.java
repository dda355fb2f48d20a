// Stand-in for Minecraft's SpawnGroupData (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}

// Stand-in for Minecraft's MoverType (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
